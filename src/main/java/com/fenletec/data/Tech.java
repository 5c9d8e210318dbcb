/*
 * Defines a fixed table of research techs, held in a static list, and the rules for raising their
 * levels. registerTechs must run first, since every other static method reads that list; it also
 * stores each tech's list index in a public byte id and copies those ids into the named ids the
 * game's rules read. A tech's current level is the CityState.buildingTimers entry at its index,
 * and levelValues turns that level into a bonus. buildMenu fills the UI rows and buttons for one
 * group. research spends coins and birthCount to raise a level, and canAffordAny reports whether
 * any real tech's next level can be paid.
 */
package com.fenletec.data;

import com.fenletec.ui.Button;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.screens.StatRow;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

public final class Tech {
	// Cost multiplier for research levels 1..3
	private static int[] costMultipliers = new int[] { 2, 5, 15 };
	/**
	 * List indexes returned by createTech, in creation order; tech16 is listed last here but still
	 * gets index 16.
	 */
	public static byte tech0, tech1, tech2,
	tech3, tech4, tech5,
	tech6, tech7, tech8,
	tech9, tech10, tech11,
	tech12, tech13, tech14,
	tech15, tech17, tech18,
	tech19, tech20, tech21,
	tech22, tech23, tech24,
	tech25, tech16;
	// The names the game's rules read the techs under; registerTechs sets them to the ids above.
	public static byte maxSquads, recruitXp, COMBAT, TRAINING, conscription, armyLimit, tradeCapacity,
	plunder, walls, marketCapacity, LOGISTICS, ratioBonus, majesty, diplomacy, generosity,
	durationBonus, taxes, workforce, productionBonus, knowledge, culture, terrainCost, slots;
	
	/**
	 * Holds 28 entries after registerTechs: ids 0..25 plus two placeholders. rows, buttons and
	 * CityState.buildingTimers are indexed up to that size.
	 */
	private static ArrayList techs;
	/**
	 * Indexed by level 0..3, so it needs four entries; entry 0 is the value before any research.
	 */
	private int[] levelValues;
	/**
	 * One tooltip per level 1..3; pages[i] describes the value reached at level i+1.
	 */
	private TextPanel[] pages;
	private String name;
	/**
	 * 0, 1 or 2 picks the menu group; -1 marks a placeholder that canAffordAny skips.
	 */
	private int group;
	/**
	 * Scales both costs; 100 leaves the base cost unchanged.
	 */
	private int percent;
	
	public static void registerTechs() {
		techs = new ArrayList();
		tech0 = createTech(Strings.translate("tech.name" + 0), 2, new int[] { 8, 10, 12, 16 }, Strings.translate("tech.desc" + 0),
				125);
		tech1 = createTech(Strings.translate("tech.name" + 1), 2, new int[] { 0, 50, 150, 500 }, Strings.translate("tech.desc" + 1),
				150);
		tech2 = createTech(Strings.translate("tech.name" + 2), 2, new int[] { 0, 15, 30, 50 }, Strings.translate("tech.desc" + 2),
				125);
		tech3 = createTech(Strings.translate("tech.name" + 3), 2, new int[] { 0, 10, 20, 30 }, Strings.translate("tech.desc" + 3),
				100);
		tech4 = createTech(Strings.translate("tech.name" + 4), 2, new int[] { 0, 10, 20, 30 }, Strings.translate("tech.desc" + 4),
				100);
		tech5 = createTech(Strings.translate("tech.name" + 5), 2, new int[] { 0, 1, 2, 3 }, Strings.translate("tech.desc" + 5),
				75);
		tech6 = createTech(Strings.translate("tech.name" + 6), 2, new int[] { 0, 1, 2, 3 }, Strings.translate("tech.desc" + 6),
				125);
		tech7 = createTech(Strings.translate("tech.name" + 7), 2, new int[] { 0, 1, 2, 3 }, Strings.translate("tech.desc" + 7),
				100);
		tech8 = createTech(Strings.translate("tech.name" + 8), 2, new int[] { 0, 1, 2, 3 }, Strings.translate("tech.desc" + 8),
				125);
		tech9 = createTech(Strings.translate("tech.name" + 9), 2, new int[] { 0, 1, 2, 3 }, Strings.translate("tech.desc" + 9),
				125);
		tech10 = createTech(Strings.translate("tech.name" + 10), 1, new int[] { 32, 48, 80, 128 },
				Strings.translate("tech.desc" + 10), 75);
		tech11 = createTech(Strings.translate("tech.name" + 11), 1, new int[] { 0, 5, 10, 15 }, Strings.translate("tech.desc" + 11),
				150);
		tech12 = createTech(Strings.translate("tech.name" + 12), 1, new int[] { 0, 30, 60, 100 },
				Strings.translate("tech.desc" + 12), 150);
		tech13 = createTech(Strings.translate("tech.name" + 13), 1, new int[] { 0, 10, 20, 30 },
				Strings.translate("tech.desc" + 13), 75);
		tech14 = createTech(Strings.translate("tech.name" + 14), 1, new int[] { 0, 15, 30, 50 },
				Strings.translate("tech.desc" + 14), 50);
		tech15 = createTech(Strings.translate("tech.name" + 15), 1, new int[] { 0, 10, 20, 30 },
				Strings.translate("tech.desc" + 15), 100);
		tech16 = createTech(Strings.translate("tech.name" + 16), 1, new int[] { 0, 15, 30, 50 },
				Strings.translate("tech.desc" + 16), 100);
		tech17 = createTech(Strings.translate("tech.name" + 17), 0, new int[] { 0, 5, 10, 20 }, Strings.translate("tech.desc" + 17),
				150);
		tech18 = createTech(Strings.translate("tech.name" + 18), 0, new int[] { 0, 5, 10, 20 }, Strings.translate("tech.desc" + 18),
				150);
		tech19 = createTech(Strings.translate("tech.name" + 19), 0, new int[] { 0, 5, 10, 20 }, Strings.translate("tech.desc" + 19),
				150);
		tech20 = createTech(Strings.translate("tech.name" + 20), 0, new int[] { 0, 5, 10, 15 }, Strings.translate("tech.desc" + 20),
				150);
		tech21 = createTech(Strings.translate("tech.name" + 21), 0, new int[] { 0, 10, 20, 30 }, Strings.translate("tech.desc" + 21),
				100);
		tech22 = createTech(Strings.translate("tech.name" + 22), 0, new int[] { 0, 30, 60, 100 }, Strings.translate("tech.desc" + 22),
				75);
		tech23 = createTech(Strings.translate("tech.name" + 23), 0, new int[] { 0, 15, 30, 50 }, Strings.translate("tech.desc" + 23),
				50);
		tech24 = createTech(Strings.translate("tech.name" + 24), 0, new int[] { 0, 15, 30, 50 }, Strings.translate("tech.desc" + 24),
				75);
		// This tech uses fixed descriptions instead of formatted ones
		String techName = Strings.translate("tech.name" + 25);
		int[] techValues = new int[] { 0, 1, 2, 3 };
		String[] techDescriptions = new String[] { Strings.translate("tech.desc" + 25 + "_" + 0),
				Strings.translate("tech.desc" + 25 + "_" + 0), Strings.translate("tech.desc" + 25 + "_" + 0) };
		Tech tech = new Tech(techName, 0, techValues, techDescriptions, 75);
		int index = techs.size();
		techs.add(index, tech);
		tech25 = (byte) index;
		// Two placeholder techs with group -1 fill indexes 26 and 27.
		createTech("-", -1, new int[] { 0, 0, 0, 0 }, "", 0);
		createTech("-", -1, new int[] { 0, 0, 0, 0 }, "", 0);
		
		maxSquads = tech0;
		recruitXp = tech1;
		COMBAT = tech2;
		TRAINING = tech3;
		conscription = tech4;
		armyLimit = tech10;
		tradeCapacity = tech11;
		plunder = tech12;
		walls = tech13;
		marketCapacity = tech14;
		LOGISTICS = tech15;
		ratioBonus = tech16;
		majesty = tech17;
		diplomacy = tech18;
		generosity = tech19;
		durationBonus = tech20;
		taxes = tech21;
		workforce = productionBonus = tech22;
		knowledge = culture = tech23;
		terrainCost = tech24;
		slots = tech25;
	}
	
	/**
	 * Builds three tooltip pages, each holding the name, a blank line and the matching
	 * description; descriptions needs at least three entries.
	 */
	private Tech(String name, int group, int[] levelValues, String[] descriptions, int percent) {
		this.name = name;
		this.group = group;
		this.levelValues = levelValues;
		this.percent = percent;
		this.pages = new TextPanel[3];
		
		for (int level = 0; level < 3; ++level) {
			TextPanel page;
			(page = this.pages[level] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480))
					.addLine(this.name, 0);
			page.addLine("", 0);
			page.addLine(descriptions[level], 0);
		}
		
	}
	
	/**
	 * Formats each description with the value of the level it would reach, so levelValues[0] never
	 * appears. For tech0 {8,10,12,16}, the pages show 10, 12 and 16. It returns the new index as a
	 * byte, which holds as long as the list stays under 128 entries.
	 */
	private static byte createTech(String name, int group, int[] levelValues, String description, int percent) {
		String[] descriptions = new String[3];
		
		for (int level = 0; level < 3; ++level) {
			descriptions[level] = Utils.format(description, new Object[] { Integer.valueOf(levelValues[level + 1]) });
		}
		
		Tech tech = new Tech(name, group, levelValues, descriptions, percent);
		int index = techs.size();
		techs.add(index, tech);
		return (byte) index;
	}
	
	/**
	 * The tech's level is read from CityState.buildingTimers; with level 2, tech0 gives 12.
	 */
	public static int getCurrentValue(byte techIndex) {
		return getLevelValue(techIndex, CityState.buildingTimers[techIndex]);
	}
	
	public static int bonus(byte techIndex) {
		return getCurrentValue(techIndex);
	}
	
	/**
	 * level must be 0..3, or the array access throws.
	 */
	public static int getLevelValue(byte techIndex, int level) {
		return ((Tech) techs.get(techIndex)).levelValues[level];
	}
	
	/**
	 * Returns 0 for level 0 or any level above 3. Example: level 1 at percent 125 gives
	 * 2*500*125/100 = 1250.
	 */
	private int getPointCost(int level) {
		return level > 0 && level <= 3 ? costMultipliers[level - 1] * 500 * this.percent / 100 : 0;
	}
	
	/**
	 * Same scheme with a base of 72000: level 1 at percent 125 gives 180000. The largest product,
	 * 15*72000*150, is 162000000, which stays inside int before the division.
	 */
	private int getGoldCost(int level) {
		return level > 0 && level <= 3 ? costMultipliers[level - 1] * 72000 * this.percent / 100 : 0;
	}
	
	public static int getTechCount() {
		return techs.size();
	}
	
	/**
	 * Techs outside the requested group get null in both arrays, so callers must skip nulls.
	 */
	public static void buildMenu(int group, StatRow[] rows, Button[] buttons) {
		int count = techs.size();
		
		for (int index = 0; index < count; ++index) {
			Tech tech;
			if ((tech = (Tech) techs.get(index)).group != group) {
				rows[index] = null;
				buttons[index] = null;
			} else {
				byte level = CityState.buildingTimers[index];
				// One mark per level: reached levels use their own mark, the rest the empty one
				String marks = "";
				for (int slot = 0; slot < 3; ++slot) {
					if (slot < level) {
						// At level 2 this builds charBuffer[1], charBuffer[2], charBuffer[0].
						marks = marks + Textures.charBuffer[slot + 1];
					} else {
						marks = marks + Textures.charBuffer[0];
					}
				}
				
				// Below the top level, the row shows the next level's point cost and the gold cost
				// divided by 200 (180000 becomes 900). The button is enabled only when coins and
				// birthCount both cover those costs, the same test research applies.
				if (level < 3) {
					int pointCost = tech.getPointCost(level + 1);
					int goldCost = tech.getGoldCost(level + 1);
					buttons[index] = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("research"),
							Textures.fontSmallRenderer, 0);
					rows[index] = new StatRow(tech.name, marks,
							CityState.formatGoldAmount(pointCost) + ", " + CityState.formatCountTag(goldCost / 200));
					buttons[index].setEnabled(CityState.coins >= pointCost && CityState.birthCount >= goldCost);
					rows[index].setTooltip(tech.pages[level]);
					buttons[index].setTooltip(tech.pages[level]);
				} else {
					buttons[index] = null;
					rows[index] = new StatRow(tech.name, marks, "-");
					rows[index].setTooltip(tech.pages[level - 1]);
				}
			}
		}
	}
	
	/**
	 * Does nothing to state if the tech is already at level 3 or unaffordable. Even then, the
	 * achievement check below still runs.
	 */
	public static void research(int index) {
		Tech tech = (Tech) techs.get(index);
		byte level;
		if ((level = CityState.buildingTimers[index]) < 3) {
			int goldCost = tech.getGoldCost(level + 1);
			int pointCost = tech.getPointCost(level + 1);
			if (goldCost <= CityState.birthCount && pointCost <= CityState.coins) {
				CityState.birthCount -= goldCost;
				CityState.coins -= pointCost;
				CityState.buildingTimers[index]++;
				// Records both costs for the current month, in salesPerRegion and
				// tributeRevenue[0].
				CityState.salesPerRegion[CityState.month] += pointCost;
				CityState.tributeRevenue[0][CityState.month] += goldCost;
				CityState.refreshPanels();
				ColorMap.coinsSound.play();
				// index is an int, so each byte id is widened before comparison; only these four
				// techs trigger an immediate side effect.
				if (index == tech20) {
					CityState.buildings.dispose();
				} else if (index == tech24) {
					CityState.buildings.setPanelsEnabled(true);
					Diplomacy.refresh();
				} else if (index == tech23) {
					CityState.buildings.setPanelsEnabled(false);
				} else if (index == tech25) {
					CityState.refreshSlotButtons();
				}
			}
		}
		
		// Only while year is at most 25: all tech levels, placeholders included, are summed
		// against a target of 50. Reaching 50 unlocks the achievement. Otherwise progress is
		// reported once at 25 or more, or once at more than 0. Each flag keeps setProgress's
		// result, so a false result lets the report try again on a later call.
		if (CityState.year <= 25 && !Achievements.isUnlocked("TECHS")) {
			int totalLevels = 0;
			int count = techs.size();
			
			for (int techIndex = 0; techIndex < count; ++techIndex) {
				totalLevels += CityState.buildingTimers[techIndex];
			}
			
			if (totalLevels >= 50) {
				Achievements.unlock("TECHS");
				return;
			}
			
			if (!ColorMap.techsHalfwayReported && totalLevels >= 25) {
				ColorMap.techsHalfwayReported = Achievements.setProgress("TECHS", totalLevels, 50);
				return;
			}
			
			if (!ColorMap.techsStartReported && totalLevels > 0) {
				ColorMap.techsStartReported = Achievements.setProgress("TECHS", totalLevels, 50);
			}
		}
	}
	
	/**
	 * Returns true as soon as one non-placeholder tech below level 3 passes the same cost test
	 * buildMenu uses for enabling; returns false when no tech is found or none qualifies.
	 */
	public static boolean canAffordAny() {
		int count = techs.size();
		
		for (int index = 0; index < count; ++index) {
			Tech tech;
			byte level;
			if ((tech = (Tech) techs.get(index)).group != -1 && (level = CityState.buildingTimers[index]) < 3) {
				int pointCost = tech.getPointCost(level + 1);
				int goldCost = tech.getGoldCost(level + 1);
				
				if (CityState.coins >= pointCost && CityState.birthCount >= goldCost) {
					return true;
				}
			}
		}
		
		return false;
	}
}
