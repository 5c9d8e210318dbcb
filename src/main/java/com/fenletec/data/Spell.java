/*
 * Defines a fixed table of 28 spells and every rule for researching, previewing and casting them
 * on the tile map. registerSpells builds the table once, in order; every static accessor then
 * looks spells up by the byte id it returned. The research level of each spell lives outside this
 * class, in CityState.unitTimers[id], and getLevelValue reads it. castAt sweeps a circular area
 * through applyToTile, scatters extra random hits with scatterHits for unit- and tile-placing
 * spells, then charges the tier-1 gold cost from CityState.deathCount. Preview calls pass
 * apply=false and only write Diplomacy.markers.
 */
package com.fenletec.data;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.game.screens.StatRow;
import com.fenletec.game.screens.UnitIconButton;
import com.fenletec.ui.Button;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.FloatingText;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.MapGenerator;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Textures;
import com.fenletec.world.building.TradeTables;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cannot be instantiated from outside; the only instances are those built by addSpell and kept in
 * allSpells.
 */
public final class Spell {
	/**
	 * Each id holds the list position that addSpell returned, so ids run 0..27 in registration
	 * order. castAt tests id ranges such as "<= spellIdChill" and "spellIdSplit..spellIdChill", so
	 * reordering the registrations changes which spells those tests select.
	 */
	private static byte spellIdStrike;
	public static byte spellIdBolt;
	private static byte spellIdFrost;
	private static byte spellIdSnare;
	private static byte spellIdRecall;
	private static byte spellIdSplit;
	private static byte spellIdSplitMax;
	private static byte spellIdVolley;
	private static byte spellIdBlaze;
	private static byte spellIdFreeze;
	private static byte spellIdChill;
	private static byte spellIdSpark;
	private static byte spellIdSurge;
	private static byte spellIdFlare;
	private static byte spellIdWall;
	private static byte spellIdTide;
	private static byte spellIdSleep;
	private static byte spellIdRadiance;
	private static byte spellIdSpin;
	private static byte spellIdStorm;
	public static byte spellIdBlessing;
	public static byte spellIdWard;
	private static byte spellIdMend;
	private static byte spellIdRally;
	private static byte spellIdRoot;
	private static byte spellIdHealAura;
	private static byte spellIdTrap;
	private static byte spellIdSummon;

	/**
	 * Cost multiplier per research tier, indexed by tier-1. Its length of 3 is why no spell may
	 * have a levelCount above 3.
	 */
	private static int[] levelMultipliers;

	/**
	 * Raw list indexed by spell id. It stays null until registerSpells runs, so every static
	 * accessor needs that call first.
	 */
	private static ArrayList allSpells;
	
	// circleMasks[r] marks the cells of a (2r+1) square that lie within distance sqrt(r*r+1) of its centre
	private static final boolean[][][] circleMasks;
	
	static {
		levelMultipliers = new int[] { 1, 2, 3 };
		// Only radii 2..12 are filled; slots 0 and 1 stay null. A range of 1 must therefore take
		// castAt's single-tile path, and ranges above 12 have no mask.
		circleMasks = new boolean[13][][];
		
		for (int radius = 2; radius <= 12; ++radius) {
			int size = (radius << 1) + 1;
			// Worked example for radius 2: the limit is sqrt(5)≈2.236, so offset (2,1) at distance
			// 2.236 is inside and corner (2,2) at 2.83 is outside, which leaves 21 of the 25
			// cells.
			double limit = Math.sqrt((radius * radius) + 1);
			
			Spell.circleMasks[radius] = new boolean[size][size];
			// Rows follow dx and columns follow dy, matching the [dx+range][dy+range] lookups in
			// castAt and scatterHits.
			int dx = -radius;
			for (int row = 0; row < size; ++row) {
				int dy = -radius;
				for (int col = 0; col < size; ++col) {
					double distance = Math.sqrt((dx * dx) + (dy * dy));
					Spell.circleMasks[radius][row][col] = (distance <= limit) ? true : false;
					++dy;
				}
				++dx;
			}
		}
	}

	/**
	 * Translated display name, shown as the first line of each panel and in menu rows.
	 */
	private String name;
	/**
	 * Tooltip listing every tier's effect text, built once in the constructor.
	 */
	private TextPanel descriptionPage;
	/**
	 * One panel per research level: index 0 is the unresearched page and index n shows tier n's
	 * values.
	 */
	private TextPanel[] pages;
	/**
	 * Radius of the castAt sweep in tiles. 1 means only the clicked tile is handled.
	 */
	private int range;
	/**
	 * Index into ColorMap.spellSounds, played after a successful cast.
	 */
	private int soundIndex;
	/**
	 * Opaque category number, only exposed through getType.
	 */
	private int type;
	/**
	 * Base price factor. Worked for 500 at tier 1: 2000 mana and 50000 gold.
	 */
	private int costScale;
	private int levelCount;
	/**
	 * Primary per-tier values, read with index researchLevel-1. Null when the spell has no numbers
	 * to insert into its text.
	 */
	private int[] levelValues;
	/**
	 * Second per-tier values. Split spells use them as scatter counts and Trap uses them as the
	 * troop level.
	 */
	private int[] secondaryLevelValues;
	/**
	 * Four flags indexed by menuLevel-1 that decide on which menu level the spell appears.
	 */
	private boolean[] levelUnlocked;

	/**
	 * Must run before anything else here, and only once, because it replaces allSpells. The
	 * constructors also read Textures.fontSmallRenderer and Textures.panelBackground at that
	 * point.
	 */
	public static void registerSpells() {
		allSpells = new ArrayList();
		// Arguments in order: name, type, range, soundIndex, menu-level flags, levelCount, primary
		// values, secondary values, description, costScale. Keys are built as "spell.name"+n and
		// "spell.desc"+n with n matching the id.
		Spell.spellIdStrike = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(0).toString()), 0, 6, 6, new boolean[]{true, false, false, false}, 3, new int[]{4, 6, 8}, null, Strings.translate(new StringBuilder("spell.desc").append(0).toString()), 500);
		Spell.spellIdBolt = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(1).toString()), 0, 6, 6, new boolean[]{false, true, false, false}, 3, new int[]{12, 18, 24}, null, Strings.translate(new StringBuilder("spell.desc").append(1).toString()), 300);
		Spell.spellIdFrost = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(2).toString()), 0, 6, 6, new boolean[]{false, false, true, false}, 3, new int[]{12, 18, 24}, null, Strings.translate(new StringBuilder("spell.desc").append(2).toString()), 300);
		Spell.spellIdSnare = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(3).toString()), 0, 6, 6, new boolean[]{false, false, false, true}, 3, new int[]{12, 18, 24}, null, Strings.translate(new StringBuilder("spell.desc").append(3).toString()), 300);
		// Single-tier spell with no values, so its text is used unformatted. Its range of 1 sends
		// it down castAt's single-tile path.
		Spell.spellIdRecall = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(4).toString()), 1, 1, 6, new boolean[]{false, false, false, true}, 1, null, null, Strings.translate(new StringBuilder("spell.desc").append(4).toString()), 600);
		// The secondary values (8,12,16) cap the second scatter batch; for SplitMax they also cap
		// the third batch.
		Spell.spellIdSplit = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(5).toString()), 2, 6, 6, new boolean[]{true, true, true, false}, 3, new int[]{12, 18, 24}, new int[]{8, 12, 16}, Strings.translate(new StringBuilder("spell.desc").append(5).toString()), 200);
		Spell.spellIdSplitMax = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(6).toString()), 2, 6, 6, new boolean[]{false, false, false, true}, 3, new int[]{12, 18, 24}, new int[]{8, 12, 16}, Strings.translate(new StringBuilder("spell.desc").append(6).toString()), 300);
		Spell.spellIdVolley = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(7).toString()), 3, 6, 6, new boolean[]{true, false, false, false}, 3, new int[]{4, 6, 8}, null, Strings.translate(new StringBuilder("spell.desc").append(7).toString()), 1000);
		Spell.spellIdBlaze = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(8).toString()), 3, 6, 6, new boolean[]{false, true, false, false}, 3, new int[]{8, 12, 16}, null, Strings.translate(new StringBuilder("spell.desc").append(8).toString()), 1000);
		Spell.spellIdFreeze = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(9).toString()), 3, 6, 6, new boolean[]{false, false, true, false}, 3, new int[]{8, 12, 16}, null, Strings.translate(new StringBuilder("spell.desc").append(9).toString()), 1000);
		Spell.spellIdChill = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(10).toString()), 3, 6, 6, new boolean[]{false, false, false, true}, 3, new int[]{6, 9, 12}, null, Strings.translate(new StringBuilder("spell.desc").append(10).toString()), 1250);
		Spell.spellIdSpark = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(11).toString()), 4, 9, 1, new boolean[]{true, false, true, false}, 3, new int[]{2, 4, 6}, null, Strings.translate(new StringBuilder("spell.desc").append(11).toString()), 400);
		Spell.spellIdSurge = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(12).toString()), 5, 9, 1, new boolean[]{true, false, false, true}, 3, new int[]{2, 4, 6}, null, Strings.translate(new StringBuilder("spell.desc").append(12).toString()), 300);
		Spell.spellIdFlare = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(13).toString()), 6, 9, 1, new boolean[]{false, true, false, true}, 3, new int[]{2, 4, 6}, null, Strings.translate(new StringBuilder("spell.desc").append(13).toString()), 300);
		// Single-tier spell of range 1 with no values, like Recall above.
		Spell.spellIdWall = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(14).toString()), 7, 6, 1, new boolean[]{true, true, true, false}, 1, null, null, Strings.translate(new StringBuilder("spell.desc").append(14).toString()), 1000);
		Spell.spellIdTide = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(15).toString()), 8, 9, 1, new boolean[]{false, false, true, true}, 3, new int[]{2, 4, 6}, null, Strings.translate(new StringBuilder("spell.desc").append(15).toString()), 1000);
		Spell.spellIdSleep = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(16).toString()), 9, 6, 3, new boolean[]{true, true, false, false}, 1, null, null, Strings.translate(new StringBuilder("spell.desc").append(16).toString()), 750);
		Spell.spellIdRadiance = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(17).toString()), 10, 9, 1, new boolean[]{false, true, true, false}, 3, new int[]{4, 6, 8}, null, Strings.translate(new StringBuilder("spell.desc").append(17).toString()), 1000);
		// Range 1, so it never needs a circle mask.
		Spell.spellIdSpin = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(18).toString()), 11, 1, 1, new boolean[]{false, false, true, true}, 1, null, null, Strings.translate(new StringBuilder("spell.desc").append(18).toString()), 750);
		Spell.spellIdStorm = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(19).toString()), 12, 9, 1, new boolean[]{true, true, false, false}, 3, new int[]{12, 24, 36}, null, Strings.translate(new StringBuilder("spell.desc").append(19).toString()), 750);
		Spell.spellIdBlessing = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(20).toString()), 13, 4, 5, new boolean[]{false, true, false, false}, 3, new int[]{16, 24, 32}, null, Strings.translate(new StringBuilder("spell.desc").append(20).toString()), 400);
		Spell.spellIdWard = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(21).toString()), 14, 4, 3, new boolean[]{false, false, true, true}, 3, new int[]{16, 24, 32}, null, Strings.translate(new StringBuilder("spell.desc").append(21).toString()), 400);
		Spell.spellIdMend = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(22).toString()), 15, 4, 3, new boolean[]{true, true, true, true}, 3, new int[]{15, 30, 45}, null, Strings.translate(new StringBuilder("spell.desc").append(22).toString()), 600);
		Spell.spellIdRally = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(23).toString()), 16, 4, 4, new boolean[]{true, true, false, false}, 3, new int[]{10, 20, 30}, null, Strings.translate(new StringBuilder("spell.desc").append(23).toString()), 600);
		Spell.spellIdRoot = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(24).toString()), 17, 1, 2, new boolean[]{false, false, true, false}, 3, new int[]{50, 75, 100}, null, Strings.translate(new StringBuilder("spell.desc").append(24).toString()), 400);
		Spell.spellIdHealAura = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(25).toString()), 18, 4, 5, new boolean[]{true, false, false, false}, 3, new int[]{15, 30, 45}, null, Strings.translate(new StringBuilder("spell.desc").append(25).toString()), 750);
		// Primary values (4,6,8) cap how many troops are scattered; the secondary values (1,5,10)
		// set the level of each troop placed.
		Spell.spellIdTrap = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(26).toString()), 19, 6, 6, new boolean[]{true, true, true, true}, 3, new int[]{4, 6, 8}, new int[]{1, 5, 10}, Strings.translate(new StringBuilder("spell.desc").append(26).toString()), 750);
		Spell.spellIdSummon = Spell.addSpell(Strings.translate(new StringBuilder("spell.name").append(27).toString()), 20, 4, 0, new boolean[]{false, false, false, true}, 3, new int[]{6, 9, 12}, null, Strings.translate(new StringBuilder("spell.desc").append(27).toString()), 400);
	}

	/**
	 * Builds the two kinds of text panel at once, so names, values and the Strings formats must
	 * all be ready when registerSpells calls it.
	 */
	private Spell(String name, int type, int range, int soundIndex, boolean[] levelUnlocked, int levelCount, int[] levelValues, int[] secondaryLevelValues, String description, int costScale) {
		this.name = name;
		this.levelUnlocked = levelUnlocked;
		this.levelCount = levelCount;
		this.levelValues = levelValues;
		this.secondaryLevelValues = secondaryLevelValues;
		this.costScale = costScale;
		this.type = type;
		this.range = range;
		this.soundIndex = soundIndex;
		
		String text;
		// With one tier the panel shows a single formatted line from index 0 of each value table,
		// with no level heading.
		if (levelCount < 2) {
			text = description;
			if (levelValues != null) {
				if (secondaryLevelValues != null) {
					text = Utils.format(description, new Object[]{Integer.valueOf(levelValues[0]), Integer.valueOf(secondaryLevelValues[0])});
				}
				else {
					text = Utils.format(description, new Object[]{Integer.valueOf(levelValues[0])});
				}
			}
		}
		else {
			// With several tiers the text is a "spell.level" heading per tier followed by that
			// tier's formatted description. For Bolt it is three blocks formatted with 12, 18 and
			// 24.
			text = "";
			for (int level = 0; level < levelCount; ++level) {
				text = new StringBuilder(text).append(Strings.format("spell.level", Integer.valueOf(level + 1))).toString();
				if (levelValues != null) {
					if (secondaryLevelValues != null) {
						text = new StringBuilder(text).append(Utils.format(description, new Object[]{Integer.valueOf(levelValues[level]), Integer.valueOf(secondaryLevelValues[level])})).toString();
					}
					else {
						text = new StringBuilder(text).append(Utils.format(description, new Object[]{Integer.valueOf(levelValues[level])})).toString();
					}
				}
				else {
					text = new StringBuilder(text).append(description).toString();
				}
				
				// Blank-line separators go between blocks only, never after the last one.
				if (level < levelCount - 1) text = new StringBuilder(text).append("\n\n").toString();
			}
		}

		this.descriptionPage = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		TextPanel panel = this.descriptionPage;
		panel.addLine(name, 0);
		panel = this.descriptionPage;
		panel.addLine("", 0);
		this.descriptionPage.addLine(text, 0);

		// levelCount+1 pages, so getPage accepts tiers 0..levelCount. A larger tier throws.
		this.pages = new TextPanel[levelCount + 1];
		for (int level = 0; level <= levelCount; ++level) {
			this.pages[level] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
			TextPanel page = this.pages[level];
			page.addLine(name, 0);
			page = this.pages[level];
			page.addLine("", 0);
			if (level > 0) {
				if (levelValues != null) {
					if (secondaryLevelValues != null) {
						this.pages[level].addLine(Utils.format(description, new Object[]{Integer.valueOf(levelValues[level - 1]), Integer.valueOf(secondaryLevelValues[level - 1])}), 0);
					}
					else {
						this.pages[level].addLine(Utils.format(description, new Object[]{Integer.valueOf(levelValues[level - 1])}), 0);
					}
				}
				else {
					this.pages[level].addLine(description, 0);
				}
				page = this.pages[level];
				page.addLine("", 0);
				page = this.pages[level];
				Object[] args = new Object[1];
				// Every researched page quotes the tier-1 gold cost divided by 100, because castAt
				// always charges getBaseGoldCost regardless of research level.
				args[0] = CityState.formatPlayerTag(this.getGoldCost(1) / 100);
				page.addLine(Strings.format("spell.casting_cost", args), 0);
			}
			else {
				// Page 0 keeps the not-researched notice, drawn with style argument 2 instead of
				// 0.
				this.pages[level].addLine(Strings.translate("spell.not_researched"), 2);
			}
		}
	}

	/**
	 * Appends the spell and returns its list position as the id. Ids stay below 128, so the byte
	 * cast keeps them positive.
	 */
	private static byte addSpell(String name, int type, int range, int soundIndex, boolean[] levelUnlocked, int levelCount, int[] levelValues, int[] secondaryLevelValues, String description, int costScale) {
		Spell spell = new Spell(name, type, range, soundIndex, levelUnlocked, levelCount, levelValues, secondaryLevelValues, description, costScale);
		int id = Spell.allSpells.size();
		Spell.allSpells.add(id, spell);
		return (byte)id;
	}

	public static int getType(int index) {
		return ((Spell)Spell.allSpells.get(index)).type;
	}

	public static TextPanel getPage(int index, int tier) {
		return ((Spell)Spell.allSpells.get(index)).pages[tier];
	}

	/**
	 * Returns 0 outside tiers 1..levelCount. Worked for Bolt (costScale 300) at tier 2: 2*300=600,
	 * shifted left 2 gives 2400.
	 */
	private int getManaCost(int tier) {
		if (tier <= 0) return 0;
		if (tier > this.levelCount) return 0;
		return (Spell.levelMultipliers[tier - 1] * this.costScale ) << 2;
	}

	/**
	 * Same bounds as getManaCost. Worked for Bolt at tier 2: 2*300*100 = 60000, which callers
	 * divide by 100 for display.
	 */
	private int getGoldCost(int tier) {
		if (tier <= 0) return 0;
		if (tier > this.levelCount) return 0;
		return Spell.levelMultipliers[tier - 1] * this.costScale * 100;
	}

	public static int getBaseGoldCost(int index) {
		return ((Spell)Spell.allSpells.get(index)).getGoldCost(1);
	}

	public static int getSpellCount() {
		return Spell.allSpells.size();
	}

	/**
	 * Menu level 0 never shows anything. Levels 1..4 map onto levelUnlocked[0..3], and higher
	 * levels throw.
	 */
	private boolean isLevelUnlocked(int level) {
		if (level == 0) return false;
		return this.levelUnlocked[level - 1];
	}

	/**
	 * Fills both arrays at the spell's id, so each must be at least getSpellCount() long. Entries
	 * for spells hidden on this menu level are set to null, and callers must skip them.
	 */
	public static void fillMenuEntries(int menuLevel, StatRow[] rows, Button[] buttonRows) {
		String levelStars;
		int spellCount = Spell.allSpells.size();

		for (int index = 0; index < spellCount; ++index) {
			Spell spell = (Spell)Spell.allSpells.get(index);

			if (!spell.isLevelUnlocked(menuLevel)) {
				rows[index] = null;
				buttonRows[index] = null;
			}
			else {
				// The current research level of this spell, 0 when unresearched.
				byte spellLevel = CityState.unitTimers[index];

				levelStars = "";
				// One glyph per tier: researched tiers use charBuffer[i+4], the rest use
				// charBuffer[0]. For levelCount 3 and level 1 this gives charBuffer[4],
				// charBuffer[0], charBuffer[0].
				for (int i = 0; i < spell.levelCount; ++i) {
					if (i >= spellLevel) {
						levelStars = new StringBuilder(levelStars).append(Textures.charBuffer[0]).toString();
					}
					else {
						levelStars = new StringBuilder(levelStars).append(Textures.charBuffer[(i + 4)]).toString();
					}
				}

				// Fully researched: no button, and "-" in place of a cost.
				if (spellLevel >= spell.levelCount) {
					buttonRows[index] = null;
					rows[index] = new StatRow(spell.name, levelStars, "-");
					rows[index].setTooltip(spell.descriptionPage);
				}
				else {
					// Costs are for the next tier. Level 1 of Strike asks tier 2: 4000 mana and
					// 100000 gold.
					int manaCost = spell.getManaCost(spellLevel + 1);
					int goldCost = spell.getGoldCost(spellLevel + 1);
					buttonRows[index] = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("research"), Textures.fontSmallRenderer, 0);
					rows[index] = new StatRow(spell.name, levelStars, new StringBuilder(CityState.formatGoldAmount(manaCost)).append(", ").append(CityState.formatPlayerTag(goldCost / 100)).toString());
					// The button is enabled only when both stocks reach their cost. upgradeSpell
					// checks again, so a stale button cannot overspend.
					buttonRows[index].setEnabled((CityState.coins >= manaCost) && (CityState.deathCount >= goldCost));
					rows[index].setTooltip(spell.descriptionPage);
					buttonRows[index].setTooltip(spell.descriptionPage);
				}
			}
		}
	}

	/**
	 * Buys the next tier for one spell. It is a no-op when already at max or when either stock is
	 * short.
	 */
	public static void upgradeSpell(int index) {
		Spell spell = (Spell)Spell.allSpells.get(index);
		byte currentLevel = CityState.unitTimers[index];
		if (currentLevel >= spell.levelCount) return;

		int goldCost = spell.getGoldCost(currentLevel + 1);
		int manaCost = spell.getManaCost(currentLevel + 1);
		// Both costs are checked before either is deducted, so a failed purchase leaves the stocks
		// untouched.
		if (goldCost > CityState.deathCount || manaCost > CityState.coins) return;

		CityState.deathCount -= goldCost;
		CityState.coins -= manaCost;
		// Raising the level changes what getLevelValue returns from now on for every cast of this
		// spell.
		++CityState.unitTimers[index];
		// Spending is recorded per month: the mana cost in salesPerRegion and the gold cost in
		// tributeRevenue[1].
		CityState.salesPerRegion[CityState.month] += manaCost;
		CityState.tributeRevenue[1][CityState.month] += goldCost;
		CityState.refreshPanels();
		ColorMap.coinsSound.play();
	}

	/**
	 * Lays out the cast buttons of spells shown on this menu level, left to right from startX, 58
	 * px apart. buttonRow needs an entry for every spell id.
	 */
	public static void updateButtons(UnitIconButton[] buttonRow, boolean gameReady, int menuLevel, int startX, int y) {
		int spellCount = Spell.allSpells.size();

		for (int i = 0; i < spellCount; ++i) {
			Spell spell = (Spell)Spell.allSpells.get(i);

			if (!spell.isLevelUnlocked(menuLevel)) {
				// Hidden spells are only disabled; their position and visibility stay as they
				// were.
				buttonRow[i].setEnabled(false);
			}
			else {
				buttonRow[i].setEnabled(gameReady);
				buttonRow[i].x = startX;
				buttonRow[i].y = y;
				// Visible only once researched and while deathCount is strictly above the tier-1
				// gold cost.
				buttonRow[i].setVisible((CityState.unitTimers[i] > 0) && (CityState.deathCount > spell.getGoldCost(1)));
				startX += 58;
			}
		}
	}

	/**
	 * With apply=false it only previews, writing Diplomacy.markers, and returns whether anything
	 * would be hit. With apply=true it also applies the spell and charges for it, but only when at
	 * least one tile was hit.
	 */
	public static boolean castAt(int spellIndex, int tileX, int tileY, boolean apply) {
		Spell spell = (Spell)Spell.allSpells.get(spellIndex);
		boolean success;
		int range = spell.range;

		// Range 1 has no circle mask, so exactly one tile is processed.
		if (range == 1) {
			success = spell.applyToTile(spellIndex, tileX, tileY, apply, true, 0);
		}
		else {
			// Spells that place units or tiles only count valid tiles here; the hits are scattered afterwards
			boolean applyEach = (spellIndex <= Spell.spellIdChill) || (spellIndex == Spell.spellIdTrap) ? false : apply;

			// Resets the once-per-cast flag on every building whose done flag is false before the
			// sweep, so each building reacts to these spells once per cast however many of its
			// tiles lie inside the circle.
			if (apply && ((spellIndex == Spell.spellIdSpark)
					|| (spellIndex == Spell.spellIdSurge)
					|| (spellIndex == Spell.spellIdFlare)
					|| (spellIndex == Spell.spellIdTide)
					|| (spellIndex == Spell.spellIdStorm)
					|| (spellIndex == Spell.spellIdRadiance))) {
				Iterator buildingIterator = CityState.buildings.buildingIterator();

				while (buildingIterator.hasNext()) {
					Building building = (Building)buildingIterator.next();

					if (!building.done) {
						building.alerted = false;
					}
				}
			}

			// Walks the (2·range+1) square around the centre, skipping cells off the map or
			// outside the mask. For unit and tile spells this pass only counts and marks valid
			// tiles; for the others it applies the effect directly.
			int hits = 0;
			int dx = -range;

			while (dx <= range) {
				int dy = -range;

				while (dy <= range) {
					int x = tileX + dx;
					int y = tileY + dy;
					// The bounds test runs before the mask and applyToTile, so no array is indexed
					// with an off-map coordinate.
					if (((x >= 0) && (x < Diplomacy.mapSize)) && ((y >= 0) && (y < Diplomacy.mapSize)) 
							&& (Spell.circleMasks[range][(dx + range)][(dy + range)]) 
							&& (spell.applyToTile(spellIndex, x, y, applyEach, true, 0))) {
						++hits;
					}
					++dy;
				}
				++dx;
			}

			// Placing spells are applied here in random scattered batches. The Recall id lies
			// inside none of these ranges, which is fine because its range of 1 never reaches this
			// branch.
			if (((spellIndex <= Spell.spellIdSnare) || ((spellIndex >= Spell.spellIdSplit) && (spellIndex <= Spell.spellIdChill)) || (spellIndex == Spell.spellIdTrap)) && apply && (hits > 0)) {
				int remaining = hits;
				// Batches are capped by the number of valid tiles found, so scatterHits can always
				// find enough free tiles.
				int count = Utils.min(remaining, spell.getLevelValue(spellIndex));
				spell.scatterHits(spellIndex, tileX, tileY, range, count, 0);

				// Worked example with 20 valid tiles and Split at level 2: 18 random tiles first,
				// then the remaining 2 (below the cap of 12) as the second kind. SplitMax tries a
				// third batch from what remains.
				if ((spellIndex == Spell.spellIdSplit) || (spellIndex == Spell.spellIdSplitMax)) {
					remaining -= count;
					count = Utils.min(remaining, spell.getSecondaryLevelValue(spellIndex));
					if (count > 0) {
						spell.scatterHits(spellIndex, tileX, tileY, range, count, 1);

						if (spellIndex == Spell.spellIdSplitMax) {
							remaining -= count;
							count = Utils.min(remaining, spell.getSecondaryLevelValue(spellIndex));
							if (count > 0) {
								spell.scatterHits(spellIndex, tileX, tileY, range, count, 2);
							}
						}
					}
				}
			}

			// The preview and the real cast agree on success, because both depend on the same
			// counting pass.
			success = hits > 0;
		}

		// Only the tier-1 cost is charged, whatever the research level.
		if ((success) && (apply)) {
			ColorMap.spellSounds[((Spell)Spell.allSpells.get(spellIndex)).soundIndex].play();
			int cost = Spell.getBaseGoldCost(spellIndex);
			CityState.deathCount -= cost;
			CityState.tributeRevenue[1][CityState.month] += cost;
			CityState.refreshPanels();
		}

		return success;
	}

	// Applies the spell to random tiles inside the circle until the requested number of tiles was changed
	private void scatterHits(int spellIndex, int tx, int ty, int range, int extraCount, int scatterMode) {
		// Counts only tiles that actually changed. Each applied hit occupies its tile, so batches
		// never place twice on the same tile.
		int placed = 0;

		// Loops until the target is met. castAt keeps extraCount no larger than the valid tiles it
		// counted.
		while (placed < extraCount) {
			int dx = Utils.randomInRange(-range, range);
			int dy = Utils.randomInRange(-range, range);
			int x = tx + dx;
			int y = ty + dy;
			// Off-map or off-circle draws are simply redrawn.
			if ((x >= 0) && (x < Diplomacy.mapSize) && (y >= 0) && (y < Diplomacy.mapSize)) {
				if (!Spell.circleMasks[range][(dx + range)][(dy + range)]) continue;
				// markFailures is false here, so scattering never overwrites the preview markers.
				if (!this.applyToTile(spellIndex, x, y, true, false, scatterMode)) continue;

				placed++;
			}
		}
	}

	/**
	 * Dispatches on spell id. It returns whether the tile is a valid target. With apply=true it
	 * changes the game state, otherwise, when markFailures is set, it marks the tile: 3 for valid,
	 * 2 for an invalid placement, 1 for no target.
	 */
	private boolean applyToTile(int spellIndex, int tileX, int tileY, boolean apply, boolean markFailures, int scatterMode) {
		// Strike, Bolt and Frost each place one fixed troop type through castUnitSpell.
		if (spellIndex == Spell.spellIdStrike) {
			return Spell.castUnitSpell(UnitType.healer, tileX, tileY, apply, markFailures);
		}
		if (spellIndex == Spell.spellIdBolt) {
			return Spell.castUnitSpell(UnitType.tower, tileX, tileY, apply, markFailures);
		}
		if (spellIndex == Spell.spellIdFrost) {
			return Spell.castUnitSpell(UnitType.keep, tileX, tileY, apply, markFailures);
		}
		if (spellIndex == Spell.spellIdSnare) {
			// Snare picks tower or keep with equal chance on each tile, including during preview.
			if (Utils.randomInRange(0, 1) == 0) {
				return Spell.castUnitSpell(UnitType.tower, tileX, tileY, apply, markFailures);
			}
			else {
				return Spell.castUnitSpell(UnitType.keep, tileX, tileY, apply, markFailures);
			}
		}
		// Uses the same placement test as castUnitSpell, but places a warElephant and also sets
		// its level.
		if (spellIndex == Spell.spellIdTrap) {
			if ((Diplomacy.isPlaceable(tileX, tileY, null, false, false, false, false, false)) && (TileType.isOpaque(Diplomacy.overlays[tileX][tileY]))) {
				if (apply) {
					Person troop = CityState.findTroop(tileX, tileY, UnitType.warElephant);
					troop.facing = Utils.randomInRange(0, 7);
					// The troop level is the secondary value (1, 5 or 10); xp comes from
					// UnitType.getExperience for level-1 in the first unit's region.
					int troopLevel = ((Spell)Spell.allSpells.get(spellIndex)).getSecondaryLevelValue(spellIndex);
					troop.xp = UnitType.getExperience(UnitType.warElephant, troopLevel - 1, UnitManager.units[0].regionId);
					troop.level = troopLevel;
					Spell.spawnEffect(0, 4, tileX, tileY, 0.15f, 1, 0.75f, 0, 100, 1, true);
				}
				else if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 3;
				}

				return true;
			}
			else {
				if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 2;
				}

				return false;
			}
		}

		// Valid only on water tiles whose overlay is -1 or doorTile; the tile is turned into
		// shelfTile with facing 0.
		if (spellIndex == Spell.spellIdRecall) {
			if ((TileMap.isWaterTile(Diplomacy.tileTypes[tileX][tileY])) && ((Diplomacy.overlays[tileX][tileY] == -1) || (Diplomacy.overlays[tileX][tileY] == TileType.doorTile))) {
				if (apply) {
					Diplomacy.setTile(TileType.shelfTile, (byte)0, tileX, tileY);
					Spell.spawnEffect(0, 4, tileX, tileY, 1, 1, 1, 0, 100, 1, true);
				}
				else if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 3;
				}

				return true;
			}
			else {
				if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 2;
				}

				return false;
			}
		}

		// The tile kind depends on the scatter batch: batch 0 draws a region tile from
		// MapGenerator, batch 1 uses wheatTile, and batch 2 uses openDoor.
		if ((spellIndex == Spell.spellIdSplit) || (spellIndex == Spell.spellIdSplitMax)) {
			byte tileKind;
			if (scatterMode == 0) {
				tileKind = MapGenerator.pickRandomTile(UnitManager.units[0].regionId);
			}
			else {
				if (scatterMode == 1) {
					tileKind = TileType.wheatTile;
				}
				else {
					tileKind = TileType.openDoor;
				}
			}

			return Spell.castTileSpell(tileKind, 0, tileX, tileY, apply, markFailures, 0.15f, 1, 0.2f);
		}
		// Volley, Blaze, Freeze and Chill each set one fixed tile kind with a random facing of
		// 0..7.
		if (spellIndex == Spell.spellIdVolley) {
			return Spell.castTileSpell(TileType.fieldTile, Utils.randomInRange(0, 7), tileX, tileY, apply, markFailures, 1, 0.5f, 0);
		}
		if (spellIndex == Spell.spellIdBlaze) {
			return Spell.castTileSpell(TileType.stoneFloor, Utils.randomInRange(0, 7), tileX, tileY, apply, markFailures, 1, 0.5f, 0);
		}
		if (spellIndex == Spell.spellIdFreeze) {
			return Spell.castTileSpell(TileType.darkStone, Utils.randomInRange(0, 7), tileX, tileY, apply, markFailures, 1, 0.5f, 0);
		}
		if (spellIndex == Spell.spellIdChill) {
			return Spell.castTileSpell(TileType.dirtPath, Utils.randomInRange(0, 7), tileX, tileY, apply, markFailures, 1, 0.5f, 0);
		}
		// Scans every occupant slot, so several troops on one tile can be affected, but the effect
		// sprite is spawned only for the first.
		if (spellIndex == Spell.spellIdSleep) {
			boolean affected = false;
			int slot = 0;

			while (slot < 40) {
				Person troop;
				// Empty slots are skipped through CityState.getTroop returning null.
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null) {
					if ((troop.kind == UnitType.builder) || (troop.kind == UnitType.caravan)) {
						// Builders and caravans are affected only when stealCount is at most 0,
						// and they get stealCount=1.
						if (troop.stealCount <= 0) {
							if (apply) {
								troop.stealCount = 1;
								if (!affected) {
									Spell.spawnEffect(2, 4, tileX, tileY, 1, 0.15f, 0, -32, 100, 0.9f, true);
								}
							}
							else if (markFailures) {
								Diplomacy.markers[tileX][tileY] = 3;
								troop.targetMark = 3;
							}

							affected = true;
						}
					}
					else if ((troop.kind == UnitType.peasant) || (troop.kind == UnitType.worker)) {
						// Peasants and workers are affected only when they lack the horn flag.
						if (!troop.hasHorn) {
							if (apply) {
								troop.hasHorn = true;
								if (!affected) {
									Spell.spawnEffect(2, 4, tileX, tileY, 1, 0.15f, 0, -32, 100, 0.9f, true);
								}
							}
							else if (markFailures) {
								Diplomacy.markers[tileX][tileY] = 3;
								troop.targetMark = 3;
							}

							affected = true;
						}
					}
					else if (((troop.kind == UnitType.settler) || (troop.kind == UnitType.trader)) && (troop.stealCount < 2)) {
						// Settlers and traders are raised to stealCount=2 when below it.
						if (apply) {
							troop.stealCount = 2;
							if (!affected) {
								Spell.spawnEffect(2, 4, tileX, tileY, 1, 0.15f, 0, -32, 100, 0.9f, true);
							}
						}
						else if (markFailures) {
							Diplomacy.markers[tileX][tileY] = 3;
							troop.targetMark = 3;
						}

						affected = true;
					}
				}
				slot++;
			}

			// Marker 1 means the tile held no eligible troop.
			if (!affected) {
				if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 1;
				}

				return false;
			}
			else {
				return true;
			}
		}
		// Targets soldiers, mercenaries and war elephants that have no strength buff and are not
		// immune. It sets effectUntilB to a tick deadline.
		if (spellIndex == Spell.spellIdWard) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null
						&& (UnitType.isBasicSoldier(troop.kind) || troop.kind == UnitType.mercenary || troop.kind == UnitType.warElephant)
						&& !troop.hasStrengthBuff() && !UnitType.canAttackTarget(troop.kind, Ability.immune)) {
					if (apply) {
						if (!affected) {
							Spell.spawnEffect(3, 4, tileX, tileY, 1, 0.9f, 0.6f, -32, 100, 0.8f, false);
						}

						// Resistant kinds get 1800 ticks and all others 3600.
						if (UnitType.canAttackTarget(troop.kind, Ability.resistant)) {
							troop.effectUntilB = CityState.getTick() + 1800;
						}
						else {
							troop.effectUntilB = CityState.getTick() + 3600;
						}
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		// Targets the same kinds as Ward, but only those whose hp is below UnitType.getBuildTime
		// for their kind, which is used here as the hp ceiling.
		if (spellIndex == Spell.spellIdMend) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null
						&& (UnitType.isBasicSoldier(troop.kind) || troop.kind == UnitType.mercenary || troop.kind == UnitType.warElephant)
						&& troop.hp < UnitType.getBuildTime(troop.kind)
						&& !UnitType.canAttackTarget(troop.kind, Ability.immune)) {
					if (apply) {
						if (!affected) {
							Spell.spawnEffect(3, 4, tileX, tileY, 0.3f, 1, 1, -32, 100, 0.8f, false);
						}

						// Every eligible troop receives the tier value (15, 30 or 45).
						int heal = this.getLevelValue(spellIndex);
						boolean skipHeal = false;

						// Resistant kinds get half the heal, never less than 1: 15 becomes 7 and 1
						// would become 1.
						if (UnitType.canAttackTarget(troop.kind, Ability.resistant)) {
							heal /= 2;

							if (heal <= 0) {
								heal = 1;
							}
						}
						else if (UnitType.canAttackTarget(troop.kind, Ability.immune)) {
							skipHeal = true;
						}

						if (!skipHeal) {
							// The heal is capped at the missing hp. With a cap of 100, hp 90 and
							// heal 30, only 10 is added and "+10" is shown.
							int healed = Utils.min(UnitType.getBuildTime(troop.kind) - troop.hp, heal);
							troop.hp += healed;
							if (troop.onScreen) {
								// Converts the troop's screen position by the scroll divided by
								// the cell scale and rounds by adding 0.5. The text then sits 42
								// px above, and 36 px more for granary.
								double scale = Diplomacy.cellSize();
								int textX = (int)(troop.screenX + Diplomacy.scrollX / scale + 0.5);
								int textY = (int)(troop.screenY + Diplomacy.scrollY / scale + 0.5);
								textY -= 42;

								if (troop.kind == UnitType.granary) {
									textY -= 36;
								}

								if (CityState.showOverlay) {
									FloatingText.spawn(new StringBuilder("+").append(Integer.toString(healed)).toString(), textX, textY, 0.5f, 360, Textures.fontSmallRenderer, 0);
								}
							}
						}
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		// Targets casters that are not immune and not under a weakness curse, setting effectUntilC
		// with the same 1800/3600 split as Ward.
		if (spellIndex == Spell.spellIdBlessing) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null && UnitType.isCaster(troop.kind)
						&& !UnitType.canAttackTarget(troop.kind, Ability.immune) && !troop.hasWeaknessCurse()) {
					if (apply) {
						if (!affected) {
							Spell.spawnEffect(3, 4, tileX, tileY, 0.9f, 0.5f, 1, -32, 100, 0.8f, false);
						}

						if (UnitType.canAttackTarget(troop.kind, Ability.resistant)) {
							troop.effectUntilC = CityState.getTick() + 1800;
						}
						else {
							troop.effectUntilC = CityState.getTick() + 3600;
						}
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		if (spellIndex == Spell.spellIdRoot) {
			boolean affected = false;
			int slot = 0;

			// Only the first matching caster on the tile is hit
			while (slot < 40) {
				// Empty, non-caster and immune slots are passed over until one match is found.
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) == null || !UnitType.isCaster(troop.kind)
						|| UnitType.canAttackTarget(troop.kind, Ability.immune)) {
					slot++;
					continue;
				}

				if (apply) {
					Spell.spawnEffect(4, 4, tileX, tileY, 1, 0.5f, 1, -32, 100, 0.9f, false);
					// Deals the tier value (50, 75 or 100) to that single caster.
					troop.damage(this.getLevelValue(spellIndex), true);
				}
				else if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 3;
					troop.targetMark = 3;
				}

				affected = true;
				break;
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		// Hits every non-immune caster that has the vulnerable ability, with the tier damage 15,
		// 30 or 45.
		if (spellIndex == Spell.spellIdHealAura) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null && UnitType.isCaster(troop.kind)
						&& !UnitType.canAttackTarget(troop.kind, Ability.immune) && UnitType.canAttackTarget(troop.kind, Ability.vulnerable)) {
					if (apply) {
						if (!affected) {
							Spell.spawnEffect(4, 4, tileX, tileY, 1, 1, 0.3f, -32, 100, 0.9f, false);
						}

						troop.damage(this.getLevelValue(spellIndex), true);
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		// Damages every non-immune caster on the tile by 10, 20 or 30 per tier.
		if (spellIndex == Spell.spellIdRally) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null && UnitType.isCaster(troop.kind)
						&& !UnitType.canAttackTarget(troop.kind, Ability.immune)) {
					if (apply) {
						if (!affected) {
							// Same isometric conversion as spawnEffect, but the glow sprite is
							// spawned directly with its own size and frame settings.
							int centerX = tileX * 72 + 36;
							int centerY = tileY * 72 + 36;
							int screenX = (centerX - centerY + Diplomacy.originX) / 2;
							int screenY = (centerY + centerX) * 36 / 144;
							SpriteEffect glow = SpriteEffect.spawnFull(Textures.spellEffectFrames[0], screenX - 50, screenY - 50 - 32, 0.0f, 14, 3, 1, true, false, 100, 100, true);
							glow.frame = Utils.randomInRange(0, 8);
						}

						troop.damage(this.getLevelValue(spellIndex), true);
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}
		// Targets non-immune casters that are not frozen, setting effectUntilA with the 1800/3600
		// split.
		if (spellIndex == Spell.spellIdSummon) {
			boolean affected = false;

			for (int slot = 0; slot < 40; slot++) {
				Person troop;
				if ((troop = CityState.getTroop(Diplomacy.occupants[tileX][tileY][slot])) != null && UnitType.isCaster(troop.kind)
						&& !UnitType.canAttackTarget(troop.kind, Ability.immune) && !troop.isFrozen()) {
					if (apply) {
						if (!affected) {
							Spell.spawnEffect(3, 4, tileX, tileY, 0.4f, 0.8f, 1, -32, 100, 0.8f, false);
						}

						if (UnitType.canAttackTarget(troop.kind, Ability.resistant)) {
							troop.effectUntilA = CityState.getTick() + 1800;
						}
						else {
							troop.effectUntilA = CityState.getTick() + 3600;
						}
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
						troop.targetMark = 3;
					}

					affected = true;
				}
			}

			if (!affected && markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return affected;
		}

		// Valid only on tiles not yet fertilized whose overlay is one of six listed kinds; it sets
		// the fertilized flag.
		if (spellIndex == Spell.spellIdWall) {
			byte tileKind;
			if (!Diplomacy.fertilized[tileX][tileY] && (((tileKind = Diplomacy.overlays[tileX][tileY]) == TileType.hayBale) || (tileKind == TileType.pumpkinCrop) || (tileKind == TileType.treeTile) || (tileKind == TileType.tableTile) || (tileKind == TileType.cabinetTile) || (tileKind == TileType.chestTile))) {
				if (apply) {
					Diplomacy.fertilized[tileX][tileY] = true;
					Spell.spawnEffect(2, 4, tileX, tileY, 0.25f, 0.8f, 0.15f, -16, 80, 0.9f, true);
				}
				else if (markFailures) {
					Diplomacy.markers[tileX][tileY] = 3;
				}

				return true;
			}

			if (markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return false;
		}

		Building building;
		// Building spells act on whatever building covers the tile; tiles without one count as no
		// target.
		if ((spellIndex == Spell.spellIdSpark) || (spellIndex == Spell.spellIdSurge) || (spellIndex == Spell.spellIdFlare) || (spellIndex == Spell.spellIdTide) || (spellIndex == Spell.spellIdStorm) || (spellIndex == Spell.spellIdRadiance) || (spellIndex == Spell.spellIdSpin)) {
			if ((building = Diplomacy.buildingAt(tileX, tileY)) != null) {
				// Buildings already alerted during this cast get no second effect
				boolean applyNow = apply && ((spellIndex == Spell.spellIdSpin) || !building.alerted);
				boolean affected = false;

				// Worked rounding: the product is scaled by 0.01 times the tier value and 0.5 is
				// added before truncation, so 149.6 becomes 150 produce. Buildings with level 0 or
				// tier 0 are skipped.
				if (spellIndex == Spell.spellIdSpark) {
					int tier;
					int amount;
					if (BuildingTypes.isProductive(building.buildingType) && (building.level > 0) && ((tier = building.getTier()) > 0)
							&& ((amount = (int)((building.level * GameTables.milestoneValues[tier] * (100.0f + Tech.getCurrentValue(Tech.productionBonus)) * GameTables.growthRates[2] * GameTables.cropYields[UnitManager.units[0].regionId] * TradeTables.buyFactors[CityState.regionIndex]) * 0.01f * this.getLevelValue(spellIndex) + 0.5f)) > 0)) {
						if (applyNow) {
							building.inventory.addAmount(Item.produce, amount);
						}

						affected = true;
					}
				}
				else if (spellIndex == Spell.spellIdSurge) {
					// Fuel added is food per head for the region times building capacity times the
					// tier value (2, 4 or 6).
					if (BuildingTypes.isProductive(building.buildingType)) {
						building.getTier();
						int race = UnitManager.units[0].regionId;
						int amount = GameTables.foodPerHead(race) * BuildingTypes.getCapacity(building.buildingType) * this.getLevelValue(spellIndex);
						if (amount > 0) {
							if (applyNow) {
								building.inventory.addFuel(amount);
							}

							affected = true;
						}
					}
				}
				else if (spellIndex == Spell.spellIdFlare) {
					// Same scheme as Surge, but using drink per head for the building's tier, and
					// adding water.
					if (BuildingTypes.isProductive(building.buildingType)) {
						int tier = building.getTier();
						int race = UnitManager.units[0].regionId;
						int amount = GameTables.drinkPerHead(race, tier) * BuildingTypes.getCapacity(building.buildingType) * this.getLevelValue(spellIndex);
						if (amount > 0) {
							if (applyNow) {
								building.inventory.addWater(amount);
							}

							affected = true;
						}
					}
				}
				else if (spellIndex == Spell.spellIdTide) {
					// Clears blocked and sets boostTime to 4800*value/12: 800 at value 2 and 2400
					// at value 6.
					if (BuildingTypes.isProductive(building.buildingType)) {
						if (applyNow) {
							if (building.blocked) {
								building.blocked = false;
							}

							building.inventory.setAmount(Item.boostTime, 4800 * this.getLevelValue(spellIndex) / 12);
						}

						affected = true;
					}
				}
				else if (spellIndex == Spell.spellIdStorm) {
					int capacity;
					int amount;
					// The harvest is capacity*(value*10+5)/1000. With capacity 200 and value 12
					// this is 25, then it is clipped so level plus amount does not exceed
					// capacity.
					if (BuildingTypes.isProductive(building.buildingType) && ((amount = (capacity = BuildingTypes.getCapacity(building.buildingType)) * (this.getLevelValue(spellIndex) * 10 + 5) / 1000) > 0)) {
						if (building.level + amount > capacity) {
							amount = capacity - building.level;
						}

						if (amount > 0) {
							if (applyNow) {
								building.harvest(amount);
							}

							affected = true;
						}
					}
				}
				else if (spellIndex == Spell.spellIdRadiance) {
					// Sets boostUntilTick to now plus 3600 ticks per tier value, overwriting any
					// earlier deadline.
					if (BuildingTypes.canBoost(building.buildingType)) {
						if (applyNow) {
							building.boostUntilTick = CityState.getTick() + 3600 * this.getLevelValue(spellIndex);
						}
						affected = true;
					}
				}
				else if ((spellIndex == Spell.spellIdSpin) && (BuildingTypes.canUpgrade(building.buildingType)) && (building.phase < 12)) {
					// Takes up to 16 large, 8 medium and 4 small upgrade materials. applyNow
					// decides whether takeWithRules commits the take or only reports what it could
					// take. Negative returns count as 0.
					int reserved = 0 + Utils.max(0, building.inventory.takeWithRules(building, Item.upgradeMaterialLarge, 16, applyNow, true, null));
					reserved += Utils.max(0, building.inventory.takeWithRules(building, Item.upgradeMaterialMedium, 8, applyNow, true, null));
					reserved += Utils.max(0, building.inventory.takeWithRules(building, Item.upgradeMaterialSmall, 4, applyNow, true, null));
					affected = reserved > 0;
				}

				// Effects are applied above; this block only handles the visuals, the alerted flag
				// and the preview marker.
				if (affected) {
					if (apply) {
						// Effects are drawn only for buildings with dirty2 set. Setting alerted,
						// drawn or not, is what blocks the repeat effect on the other tiles of
						// the same building.
						if (building.dirty2) {
							// Spin draws its effect on every covered tile and never sets alerted.
							if (spellIndex == Spell.spellIdSpin) {
								Spell.spawnCenteredEffect(2, 6, (building.screenX + 324), (building.screenY + 266), 1, 0.4f, 0.2f, 250, 1, true);
							}
							else if (!building.alerted) {
								building.alerted = true;
								if (spellIndex == Spell.spellIdSpark) {
									Spell.spawnCenteredEffect(2, 6, (building.screenX + 144), (building.screenY + 144), 1, 1, 0, 200, 1, true);
								}
								else if (spellIndex == Spell.spellIdSurge) {
									Spell.spawnCenteredEffect(2, 6, (building.screenX + 144), (building.screenY + 144), 0.5f, 1, 0, 200, 1, true);
								}
								else if (spellIndex == Spell.spellIdFlare) {
									Spell.spawnCenteredEffect(2, 6, (building.screenX + 144), (building.screenY + 144), 1, 0.5f, 0, 200, 1, true);
								}
								else if (spellIndex == Spell.spellIdTide) {
									Spell.spawnCenteredEffect(2, 6, (building.screenX + 144), (building.screenY + 144), 0, 1, 1, 200, 1, true);
								}
								else if (spellIndex == Spell.spellIdStorm) {
									Spell.spawnCenteredEffect(2, 6, (building.screenX + 144), (building.screenY + 144), 0, 1, 0.5f, 200, 1, true);
								}
								else if (spellIndex == Spell.spellIdRadiance) {
									Texture2 sprite;
									if ((sprite = BuildingTypes.getSprite(building.buildingType)) != null) {
										Spell.spawnCenteredEffect(2, 6, ((building.screenX) + ((sprite.tileWidth) / 2)), ((building.screenY) + ((sprite.tileHeight) / 2)), 1, 0.8f, 0.5f, 200, 1, true);
									}
								}
							}
						}
						else if (spellIndex != Spell.spellIdSpin) {
							// Off-screen buildings still get alerted, so later tiles of the sweep
							// skip them.
							building.alerted = true;
						}
					}
					else if (markFailures) {
						Diplomacy.markers[tileX][tileY] = 3;
					}

					// Preview and real cast both report true, even when applyNow was false because
					// the building was already alerted.
					return true;
				}
			}

			if (markFailures) {
				Diplomacy.markers[tileX][tileY] = 1;
			}

			return false;
		}

		// Any id not listed above is treated as a valid target.
		return true;
	}

	/**
	 * The primary value for the spell's current tier, or 0 when unresearched.
	 */
	public static int getCurrentLevelValue(int spellIndex) {
		return ((Spell)Spell.allSpells.get(spellIndex)).getLevelValue(spellIndex);
	}

	/**
	 * The tier is read from CityState.unitTimers using the spellIndex argument, so callers must
	 * pass this spell's own id.
	 */
	private int getLevelValue(int spellIndex) {
		if ((CityState.unitTimers[spellIndex] > 0) && (this.levelValues != null)) {
			return this.levelValues[CityState.unitTimers[spellIndex] - 1];
		}

		return 0;
	}

	/**
	 * Same lookup on the secondary table. Spells without one return 0.
	 */
	private int getSecondaryLevelValue(int spellIndex) {
		if ((CityState.unitTimers[spellIndex] > 0) && (this.secondaryLevelValues != null)) {
			return this.secondaryLevelValues[CityState.unitTimers[spellIndex] - 1];
		}

		return 0;
	}

	/**
	 * The placement test needs a placeable tile whose overlay TileType.isOpaque accepts. On apply,
	 * the Person that CityState.findTroop returns for the tile and type gets a random facing of
	 * 0..7 and a red-tinted effect.
	 */
	private static boolean castUnitSpell(byte unitType, int tileX, int tileY, boolean apply, boolean markFailures) {
		if ((Diplomacy.isPlaceable(tileX, tileY, null, false, false, false, false, false)) && (TileType.isOpaque(Diplomacy.overlays[tileX][tileY]))) {
			if (apply) {
				Person troop = CityState.findTroop(tileX, tileY, unitType);
				troop.facing = Utils.randomInRange(0, 7);
				Spell.spawnEffect(0, 4, tileX, tileY, 1, 0.15f, 0.15f, 0, 100, 1, true);
			}
			else if (markFailures) {
				Diplomacy.markers[tileX][tileY] = 3;
			}

			return true;
		}

		if (markFailures) {
			Diplomacy.markers[tileX][tileY] = 2;
		}

		return false;
	}

	/**
	 * Uses the six-argument isPlaceable overload. On apply it writes the tile kind and facing,
	 * then spawns the caller's tint.
	 */
	private static boolean castTileSpell(byte tileKind, int facing, int tileX, int tileY, boolean apply, boolean markFailures, float r, float g, float b) {
		if (Diplomacy.isPlaceable(tileX, tileY, false, false, false, true)) {
			if (apply) {
				Diplomacy.setTile(tileKind, (byte)facing, tileX, tileY);
				Spell.spawnEffect(0, 4, tileX, tileY, r, g, b, 0, 100, 1, true);
			}
			else if (markFailures) {
				Diplomacy.markers[tileX][tileY] = 3;
			}

			return true;
		}

		if (markFailures) {
			Diplomacy.markers[tileX][tileY] = 2;
		}

		return false;
	}

	private static void spawnEffect(int effectIndex, int column, int tileX, int tileY, float r, float g, float b, int yOffset, int sizePercent, float brightness, boolean horizontalFlip) {
		// Tile centre converted to isometric screen coordinates
		int centerX = (tileX * 72) + 36;
		int centerY = (tileY * 72) + 36;
		// Worked for tile (1,0): the centre is (108,36), so screenX=(72+originX)/2 and
		// screenY=144*36/144=36.
		int screenX = ((centerX - centerY) + Diplomacy.originX) / 2;
		int screenY = ((centerY + centerX) * 36) / 144;
		// Size in pixels is 1.2 times the percentage: 100 gives 120. The sprite is centred on the
		// tile, then shifted by yOffset.
		int size = (sizePercent * 120) / 100;
		SpriteEffect effect = SpriteEffect.spawnFull(Textures.spellEffectFrames[effectIndex], screenX - size / 2, screenY - size / 2 + yOffset, 0, Textures.spellEffectFrames[effectIndex].columns, 4, brightness, false, horizontalFlip, size, size, true);
		// A random start frame of 0..8 keeps effects spawned together from animating in step.
		effect.frame = Utils.randomInRange(0, 8);
		effect.tintR = r;
		effect.tintG = g;
		effect.tintB = b;
	}
	
	/**
	 * The coordinates are already screen pixels, such as building.screenX+144, not tile indices. A
	 * sizePercent of 200 gives a 240 px sprite centred on that point.
	 */
	private static void spawnCenteredEffect(int effectIndex, int column, int tileX, int tileY, float r, float g, float b, int sizePercent, float brightness, boolean horizontalFlip) {
		int size = (sizePercent * 120) / 100;
		// This always uses frame set 2 with fixed brightness and flip, so only the position, size
		// and tint come from the arguments.
		SpriteEffect effect = SpriteEffect.spawnFull(Textures.spellEffectFrames[2], tileX - size / 2, tileY - size / 2, 0, Textures.spellEffectFrames[2].columns, 6, 1, false, true, size, size, true);
		effect.frame = Utils.randomInRange(0, 8);
		effect.tintR = r;
		effect.tintG = g;
		effect.tintB = b;
	}
}
