/*
 * Shows one building's state in a panel: a title with construction progress, health, staff,
 * status, production progress, stock, product checkboxes and an effectiveness summary. The
 * constructor creates only the widgets that the building type and the first unit's kind call for,
 * and leaves the rest null. setBounds stacks the non-null widgets from the top and then calls
 * onIdle. Each onIdle call fetches the building again by id, rewrites texts and colours, and
 * closes the panel once the building is gone. Checkbox choices go back into the building's
 * enabledFlags in deselectGroup, and keys, clicks and buttons act only when the panel is
 * interactive.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.UnitType;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

/**
 * Building properties panel
 */

public final class BuildingPanel2 extends Screen implements BuildingPanelListener
{

	/**
	 * Constructor
	 * @param id  ID of the building to display
	 * @param in  Control over the building interior
	 * @param gs  Game screen
	 */

	public BuildingPanel2(int id, boolean in, GameScene gs)
	{
		// The building must exist here, because nothing in the constructor handles a missing one.
		// Its phase counts construction in twelfths, so an unfinished building's title shows
		// phase*100/12 percent: phase 6 gives 50, and phase 5 gives 41 after integer division.
		Building b = CityState.getBuilding(id);
		
		// Only the id is stored, and every later method fetches the building again from CityState,
		// so the panel always shows current data and notices when the building is removed.
		this.buildingId = id;
		// This flag decides whether the OK, help and power buttons exist, and whether onKey,
		// mousePressed and onActivate react at all.
		this.interactive = in;
		this.host = gs;

		// Building type name, with the construction progress while unfinished
		if (BuildingTypes.needsConstruction(b.buildingType) && b.phase < 12)
			this.titleLabel = new IconLabel(Strings.format("building.complete", BuildingTypes.getDisplayName(b.buildingType), 
					b.phase * 100 / 12), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		else
			this.titleLabel = new IconLabel(BuildingTypes.getDisplayName(b.buildingType), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

		// Health
		if (BuildingTypes.getMaxHealth(b.buildingType) > 0)
			this.healthLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		else
			this.healthLabel = null;
		
		// Staff
		if (BuildingTypes.getMaxStaff(b.buildingType) > 0)
			this.staffLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		else
			this.staffLabel = null;

		// Status
		this.statusLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		
		// Production rate
		if (BuildingTypes.hasProduction(b.buildingType))
			this.productionLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		else
			this.productionLabel = null;

		// Stock of goods
		if (BuildingTypes.hasStock(b.buildingType))
		{
			// The stock heading is translated once here, while the six item labels start empty and
			// get their text in onIdle.
			this.stockLabel = new IconLabel(Strings.translate("building.stock"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// Six slots match the two-row, three-column grid built in setBounds, and onIdle stops
			// filling them after the sixth matching item.
			this.stockItemLabels = new IconLabel[6];
			for (int i = 0; i < this.stockItemLabels.length; i++)
				this.stockItemLabels[i] = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		}
		else
		{
			// A null field tells setBounds and onIdle to skip that section; the same pattern holds
			// for health, staff, production, buttons and product checkboxes.
			this.stockLabel = null;
			this.stockItemLabels = null;
		}

		// Power button
		if (BuildingTypes.hasToggle(b.buildingType) && in)
		{
			// The button must be assigned before updatePowerButton runs, because that method sets
			// its overlay and tooltip.
			this.toggleButton = new ToggleButton(Textures.buttonSprite, 0, 1, Textures.storageIconsFrames, 0);
			this.updatePowerButton(b);
		}
		else
			this.toggleButton = null;
		
		// OK and help button
		if (this.interactive)
		{
			this.okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
			this.helpButton = new Button(Textures.buttonSprite, 0, 1, "?", Textures.fontSmallRenderer, 0);
			// The help button is still created and placed when the building type has no help, but
			// it is disabled.
			this.helpButton.setEnabled(BuildingTypes.hasHelp(b.buildingType));
		}
		else
		{
			this.okButton = null;
			this.helpButton = null;
		}
		
		// Product selection; the offered products depend on the kind of the first unit
		int kind = UnitManager.units[0].kind;

		// Each checkbox's array slot is the index into b.enabledFlags used by onIdle and
		// deselectGroup, and a slot left null is skipped there and in setBounds, so the shown
		// boxes stack without gaps. For a farm, kind 0 offers all four crops, kind 1 offers
		// turnips, grain and cotton, kind 2 offers turnips and apples, kind 3 offers grain and
		// cotton, and kind 4 offers none.
		if (b.buildingType == BuildingTypes.FARM)
		{
			this.productButtons = new CheckBox[4];
			this.productLabels = new IconLabel[4];
			if (kind != 3 && kind != 4)
			{
				// Turnips
				this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
				this.productLabels[0] = new IconLabel(Strings.translate("grower.turnips"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);				
			}
			if (kind != 2 && kind != 4)
			{
				// Grain
				this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 1);
				this.productLabels[1] = new IconLabel(Strings.translate("grower.grain"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);				
			}
			if (kind == 0 || kind == 2)
			{
				// Apples
				this.productButtons[2] = new CheckBox(Textures.checkSprite, 0, 1, 2);
				this.productLabels[2] = new IconLabel(Strings.translate("grower.apples"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			}
			if (kind != 2 && kind != 4)
			{
				// Cotton
				this.productButtons[3] = new CheckBox(Textures.checkSprite, 0, 1, 3);
				this.productLabels[3] = new IconLabel(Strings.translate("grower.cotton"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);									
			}
		}
		else if (b.buildingType == BuildingTypes.HUNTER)
		{
			// Hunters of kind 3 get only boars, kind 2 gets rabbits and turkeys without boars, and
			// every other kind gets all three.
			this.productButtons = new CheckBox[3];
			this.productLabels = new IconLabel[3];
			if (kind != 3)
			{
				// Rabbits and turkeys
				this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
				this.productLabels[0] = new IconLabel(Strings.translate("hunter.rabbits"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
				this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 1);
				this.productLabels[1] = new IconLabel(Strings.translate("hunter.turkeys"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);				
			}
			if (kind != 2)
			{
				// Boars
				this.productButtons[2] = new CheckBox(Textures.checkSprite, 0, 1, 2);
				this.productLabels[2] = new IconLabel(Strings.translate("hunter.boars"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			}
		}
		else if (b.buildingType == BuildingTypes.SHEPHERD)
		{
			// Slot 0 stays null for kind 4, so such a shepherd shows only the sheep box.
			this.productButtons = new CheckBox[2];
			this.productLabels = new IconLabel[2];
			if (kind != 4)
			{
				// Goats
				this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
				this.productLabels[0] = new IconLabel(Strings.translate("shepherd.goats"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			}
			// All shepherds can raise sheep
			this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 1);
			this.productLabels[1] = new IconLabel(Strings.translate("shepherd.sheep"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		}
		else if (b.buildingType == BuildingTypes.WEAPONSMITH)
		{
			this.productButtons = new CheckBox[2];
			this.productLabels = new IconLabel[2];
			// Weaponsmiths can produce axes
			this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
			this.productLabels[0] = new IconLabel(Strings.translate("weaponsmith.axes"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// Weaponsmiths can produce spears
			this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 1);
			this.productLabels[1] = new IconLabel(Strings.translate("weaponsmith.spears"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		}
		else if (b.buildingType == BuildingTypes.ARMORER)
		{
			this.productButtons = new CheckBox[2];
			this.productLabels = new IconLabel[2];
			// Armorers can produce leather
			this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
			this.productLabels[0] = new IconLabel(Strings.translate("armorer.leather"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// Armorers can produce chainmails
			this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 1);
			this.productLabels[1] = new IconLabel(Strings.translate("armorer.chainmails"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		}
		else if (b.buildingType == BuildingTypes.FORESTER)
		{
			// Foresters can cultivate trees and mushrooms
			this.productButtons = new CheckBox[3];
			// Trees and mushrooms always fill slots 0 and 1, and slot 2 holds flowers only for
			// kinds 0 and 4.
			this.productLabels = new IconLabel[3];
			this.productButtons[0] = new CheckBox(Textures.checkSprite, 0, 1, 0);
			this.productLabels[0] = new IconLabel(Strings.translate("forester.trees"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.productButtons[1] = new CheckBox(Textures.checkSprite, 0, 1, 2);
			this.productLabels[1] = new IconLabel(Strings.translate("forester.mushrooms"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// Flowers
			if (kind == 0 || kind == 4)
			{
				this.productButtons[2] = new CheckBox(Textures.checkSprite, 0, 1, 1);
				this.productLabels[2] = new IconLabel(Strings.translate("forester.flowers"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			}
		}
		else
		{
			// With no checkboxes, setBounds moves the effectiveness label to the left margin
			// instead of half width.
			this.productButtons = null;
			this.productLabels = null;				
		}

		// Effectiveness analysis
		this.effectLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
	}
	
	
	/**
	 * Update the data in the labels
	 */

	@Override
	public void onIdle()
	{
		// The building may have been removed since the last call, so a null result closes the
		// panel and skips every label update.
		Building b = CityState.getBuilding(this.buildingId);
		if (b == null)
		{
			this.close();
			return;
		}
		
		// Health indicator
		if (this.healthLabel != null)
		{
			int maxhp = BuildingTypes.getMaxHealth(b.buildingType);
			// b.category is shown and compared as the current health. With maxhp 100, a value of
			// 50 or less gives colour 2, 51 to 99 gives colour 3, and 100 gives colour 0.
			this.healthLabel.text = Strings.format("building.hp", b.category, maxhp);
			if (b.category <= maxhp / 2)
				this.healthLabel.color = 2;
			else if (b.category < maxhp)
				this.healthLabel.color = 3;
			else
				this.healthLabel.color = 0;			
		}
		
		// Staff indicator
		if (this.staffLabel != null)
		{
			int maxsf = BuildingTypes.getMaxStaff(b.buildingType);
			// b.level is shown as the current staff count: zero or below gives colour 2, a partly
			// staffed building gives 3, and a full one gives 0.
			this.staffLabel.text = Strings.format("building.staff", b.level, maxsf);
			if (b.level <= 0)
				this.staffLabel.color = 2;
			else if (b.level < maxsf)
				this.staffLabel.color = 3;
			else
				this.staffLabel.color = 0;			
		}
		
		// Status indicator
		int sid = b.getBlockReason(false);
		// The block reason indexes both tables, so every value getBlockReason can return must be a
		// valid index into statusLabels and tileKinds.
		this.statusLabel.text = GameTables.statusLabels[sid];
		this.statusLabel.color = GameTables.tileKinds[sid];

		// Production rate indicator
		if (this.productionLabel != null)
		{
			// Progress appears while an item is produced (lastKind not -1), while a unit is
			// trained (fallbackOrder set), or while the built flag is set.
			if (b.lastKind != -1 || b.fallbackOrder != UnitType.noUnit || b.built)
			{
				int totalTime = b.getCycleTicks();
				// Percent is the ticks since actionDelay over the cycle length: a 200-tick cycle
				// that started 50 ticks ago gives 25. A zero-length cycle gives 0, which avoids a
				// division by zero.
				int percentDone = totalTime > 0 ? (CityState.getTick() - b.actionDelay) * 100 / totalTime : 0;
				// The building's phaseTicks only grows here and is capped at 99, so the shown
				// percent never moves backward and never reads 100 while a cycle is still running.
				if (percentDone > b.phaseTicks)
					b.phaseTicks = Utils.min(99, percentDone);
				// When more than one case applies, item production wins over building, and
				// building wins over training.
				if (b.lastKind != -1)
					this.productionLabel.text = Strings.format("building.production", b.phaseTicks, Item.getName(b.lastKind));
				else if (b.built)
					this.productionLabel.text = Strings.format("building.building", b.phaseTicks);
				else
					this.productionLabel.text = Strings.format("building.training", b.phaseTicks, UnitType.getName(b.fallbackOrder));
			}
			else if (b.buildingType == BuildingTypes.WATCHTOWER)
			{
				// A watchtower holds at most one watchman, whose troop id sits in itemSlots[0], so
				// the text is either 1 of 1 or 0 of 1.
				if (CityState.getTroop(b.itemSlots[0]) != null)
					this.productionLabel.text = Strings.format("building.watchmen", 1, 1);
				else
					this.productionLabel.text = Strings.format("building.watchmen", 0, 1);
			}
			else
				this.productionLabel.text = "";
		}
		
		// Stock indicator
		if (this.stockItemLabels != null)
		{
			// Labels are filled in item id order with consumable items whose action flags are
			// non-zero, and items past the sixth are not shown.
			int count = 0;
			for (byte iid = 0; iid < Item.count() && count < this.stockItemLabels.length; iid++)
				if (Item.isConsumable(iid) && b.getActionFlags(iid) != 0)
				{
					this.stockItemLabels[count].text = b.inventory.describe(b, iid, true);
					count++;										
				}
		}
		
		// Product choice
		if (this.productButtons != null)
			for (int i = 0; i < this.productButtons.length; i++)
				if (this.productButtons[i] != null)
					this.productButtons[i].setSelected(b.enabledFlags[i]);
			
		// Building effectiveness
		this.effectLabel.text = getEffectiveness(b);
	}


	/**
	 * Describe the building's effectiveness and what reduces it
	 * @param b  Building
	 * @return   Text for the effectiveness label
	 */

	private static String getEffectiveness(Building b)
	{
		// Types with no expected daily output get an empty effectiveness text.
		int expectedOutput = BuildingTypes.getDailyOutput(b.buildingType);
		if (expectedOutput <= 0)
			return "";

		StringBuilder causes = new StringBuilder();
		// Scale the output counted so far to a full period of 43200 ticks
		int elapsed = CityState.getTick() % 43200;
		// Output is scaled to a full period of 43200 ticks: with an expected output of 10 and 4
		// units made after 21600 ticks, effect is 4*43200*100/(21600*10) = 80. At tick 0 of a
		// period no scaling is possible, so the raw ratio is used, and both cases are capped at
		// 100.
		int effect;
		if (elapsed > 0)
			effect = b.outputCount * 43200 * 100 / (elapsed * expectedOutput);
		else
			effect = b.outputCount * 100 / expectedOutput;
		if (effect > 100)
			effect = 100;

		// This turns true when any cause line is added, which switches the header to the
		// "affected" format followed by the cause lines.
		boolean affected = false;
		// Work-phase failures are shown as a percentage of work attempts: 3 missing-resource
		// failures out of 12 attempts shows 25. The guard keeps the divisor above zero.
		if (b.workAttempts > 0)
		{
			if (b.noResourceCount > 0)
			{
				causes.append(Strings.format("eff.cant_find_res", b.noResourceCount * 100 / b.workAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.noAnimalCount > 0)
			{
				causes.append(Strings.format("eff.cant_find_animal", b.noAnimalCount * 100 / b.workAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.noLocationCount > 0)
			{
				causes.append(Strings.format("eff.cant_find_location", b.noLocationCount * 100 / b.workAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.rawStorageFullCount > 0)
			{
				causes.append(Strings.format("eff.raw_storage_full", b.rawStorageFullCount * 100 / b.workAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.storageFullCount > 0)
			{
				causes.append(Strings.format("eff.storage_full", b.storageFullCount * 100 / b.workAttempts));
				causes.append("\n");
				affected = true;
			}
		}
		// Production-phase failures, including each missing input item, are measured against
		// productionAttempts rather than workAttempts.
		if (b.productionAttempts > 0)
		{
			if (b.noDemandCount > 0)
			{
				causes.append(Strings.format("eff.no_demand", b.noDemandCount * 100 / b.productionAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.productionNoAnimalCount > 0)
			{
				causes.append(Strings.format("eff.cant_find_animal", b.productionNoAnimalCount * 100 / b.productionAttempts));
				causes.append("\n");
				affected = true;
			}
			if (b.productionStorageFullCount > 0)
			{
				causes.append(Strings.format("eff.storage_full", b.productionStorageFullCount * 100 / b.productionAttempts));
				causes.append("\n");
				affected = true;
			}
			int itemCount = Item.count();
			// One line per input item that was missing, in item id order; extraValues must
			// have at least Item.count() entries.
			for (byte iid = 0; iid < itemCount; iid++)
				if (b.extraValues[iid] > 0)
				{
					causes.append(Strings.format("eff.not_enough", Item.formatLabel(iid, true),
							b.extraValues[iid] * 100 / b.productionAttempts));
					causes.append("\n");
					affected = true;
				}
		}
		// Delivery failures use their own attempt counter, and both counters must be positive
		// before any line is added.
		if (b.deliveryAttempts > 0 && b.deliveryStorageFullCount > 0)
		{
			causes.append(Strings.format("eff.storage_full", b.deliveryStorageFullCount * 100 / b.deliveryAttempts));
			causes.append("\n");
			affected = true;
		}
		// Each cause line ends with a newline, and the causes follow the effectiveness header
		// directly.
		return affected ? Strings.format("eff.effectiveness_aff", effect) + causes.toString()
				: Strings.format("eff.effectiveness", effect);
	}

	
	/**
	 * Lay out the child widgets
	 */

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		// The parent records the size first, so this.width and this.height below hold the new
		// bounds.
		super.setBounds(x, y, w, h);
		
		int ypos = 10;

		// Place the title
		this.addWidget(this.titleLabel, 10, ypos);
		// The title uses the big font, and the extra 14 pixels separate it from the indicator
		// rows.
		ypos += Textures.fontBigRenderer.getHeight() + 14;

		// Place the health indicator
		if (this.healthLabel != null)
			this.addWidget(this.healthLabel, this.width / 2, ypos);

		// Place the staff indicator
		if (this.staffLabel != null)
			this.addWidget(this.staffLabel, 10, ypos);
		// Health and staff share one row, with staff at the left margin and health at half width,
		// so the row advances only once.
		ypos += Textures.fontSmallRenderer.getHeight();
		
		// Place the status label
		this.addWidget(this.statusLabel, 10, ypos);
		ypos += Textures.fontSmallRenderer.getHeight();
		
		// Place the production label
		if (this.productionLabel != null)
			this.addWidget(this.productionLabel, 10, ypos);
		// The row after production advances even when there is no production label, which keeps
		// the stock section at the same height for every building type.
		ypos += Textures.fontSmallRenderer.getHeight() + 10;			

		// Place the stock title label
		if (this.stockLabel != null)
			this.addWidget(this.stockLabel, 10, ypos);
		ypos += Textures.fontSmallRenderer.getHeight();
				
		// Place stock indicators
		if (this.stockItemLabels != null)
		{
			// Three columns share the width left after a 10-pixel margin on each side: a width of
			// 320 gives 100-pixel columns.
			int columnWidth = (this.width - 20) / 3;
			// n runs from 0 to 5 across two rows of three, matching the six labels created in the
			// constructor.
			for (int n = 0, i = 0; i < 2; i++, ypos += Textures.fontSmallRenderer.getHeight() + 10)
				for (int j = 0, xpos = 10; j < 3; j++, n++, xpos += columnWidth)
					this.addWidget(this.stockItemLabels[n], xpos, ypos);
		}
		
		// Place product checkboxes
		int checkYOfs = (Textures.checkSprite.tileHeight - Textures.fontSmallRenderer.getHeight()) / 2;
		// The effectiveness label lines up with the first checkbox row's text, next to the
		// checkboxes at half width, or at the left margin when there are none.
		int effectYPos = ypos + checkYOfs;
		if (this.productButtons != null)
		{
			// Labels start 10 pixels to the right of the checkbox sprite, and checkYOfs centres
			// the small font vertically on the sprite.
			int checkXOfs = 10 + Textures.checkSprite.tileWidth;
			for (int i = 0; i < this.productButtons.length; i++)
				if (this.productButtons[i] != null)
				{
					this.addWidget(this.productButtons[i], 10, ypos);
					this.addWidget(this.productLabels[i], checkXOfs + 10, ypos + checkYOfs);
					ypos += Textures.checkSprite.tileHeight + 10;
				}
		}
		
		// Place the OK button
		if (interactive)
		{
			// OK is centred horizontally, 14 pixels above the bottom edge.
			int yok = this.height - this.okButton.getHeight() - 14;
			int xok = (this.width - this.okButton.getWidth()) / 2;
			this.addWidget(this.okButton, xok, yok);

			// Help sits in the top-right corner, and the power button, when present, sits 10
			// pixels to its left.
			int xpos = this.width - 10 - this.helpButton.getWidth();
			this.addWidget(this.helpButton, xpos, 10);
			
			// Place the starup/shutdown button
			if (this.toggleButton != null)
			{
				xpos -= 10 + this.toggleButton.getWidth();
				this.addWidget(this.toggleButton, xpos, 10);
			}
		}
		
		// Place the effectiveness label
		if (this.productButtons != null)
			this.addWidget(this.effectLabel, this.width / 2, effectYPos);
		else
			this.addWidget(this.effectLabel, 10, effectYPos);

		// Initialize widgets
		this.onIdle();
	}		

	
	/**
	 * Handle window buttons
	 */

	@Override
	public void onActivate(Pressable source)
	{
		// A non-interactive panel ignores every button, and a null source is ignored as well.
		if (!this.interactive || source == null)
			return;
			
		// Close the window with the OK button
		if (source == this.okButton)
		{
			this.close();
			return;
		}
		
		// Respond to the toggle button
		if (source == this.toggleButton)
		{
			// The building is fetched again because it may have been removed while the panel was
			// open.
			Building b = CityState.getBuilding(this.buildingId);
			if (b != null)
			{
				// With Ctrl or Shift held the press marks the building type dirty instead of flipping
				// this building's dormant flag; in both cases the building list is refreshed and
				// the icon and labels are redrawn.
				if (GameScene.isModifierDown())
					CityState.buildings.markDirty(b.buildingType);
				else
					b.dormant = !b.dormant;
				// Both branches change building state, so the list is refreshed before the icon
				// and labels are redrawn from it.
				CityState.buildings.refresh();
				this.updatePowerButton(b);
				this.onIdle();
			}
		}
	}		
		
	
	/**
	 * Process keystrokes
	 */

	@Override
	public boolean onKey(int code)
	{
		if (!this.interactive)
			return false;
		// Only key code 1 closes the panel; every other key is reported as not handled so that
		// other handlers can get it.
		if (code == 1)
		{
			this.close();
			return true;
		}
		else
			return false;
	}

	
	/**
	 * Process mouse clicks
	 */

	@Override
	public boolean mousePressed(int x, int y, boolean leftButton)
	{
		if (!this.interactive)
			return false;
		// The offsets turn screen coordinates into panel-local ones for the bounds test.
		int localX = x - offsetX;
		int localY = y - offsetY;
		// A right click inside the panel bounds closes the panel; everything else goes to the
		// widget handling.
		boolean inside = localX >= 0 && localY >= 0 && localX < getWidth2() && localY < getHeight();
		// A right click inside the panel closes it. Left clicks, and right clicks outside the
		// panel, go to the parent's handling.
		if (!leftButton && inside)
		{
			this.close();
			return true;
		}
		else
			return super.mousePressed(x, y, leftButton);
	}	
	
		
	/**
	 * Display the group
	 */

	@Override
	public void drawWidgets()
	{						
		// The frame is drawn first so the widgets appear on top of it, and the tooltip is drawn
		// last so it covers everything at the mouse position.
		Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);
		super.drawWidgets();
		if (this.hoverTooltip != null)
			this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}
	
	
	/**
     * Close the panel
     */

    private void close()
    {
    	// The host scene removes this panel, and every close path in the panel goes through here.
    	this.host.closeWindow(this);
    }

    
    /**
     * Save the changes
     */
    
	@Override
	public void deselectGroup(Widget w)
	{
		// The parent handles the group first; then each non-null checkbox's state is copied into
		// enabledFlags at the same index. If the building is gone, nothing is saved.
		super.deselectGroup(w);

		// Save job settings
        if (this.productButtons != null)
        {
            Building b = CityState.getBuilding(this.buildingId);
            if (b != null)
            {
            	for (int i = 0; i < this.productButtons.length; i++)
            		if (this.productButtons[i] != null)
            			b.enabledFlags[i] = this.productButtons[i].isSelected();
            }
        }			
	}
	
	
	/**
	 * Refresh the power button
	 */

	private void updatePowerButton(Building b)
	{
		// A new tooltip panel is built on every call and replaces the previous one.
		TextPanel desc = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		if (b.dormant)
		{
			// The dormant state shows overlay 7 with the startup text, and the active state shows
			// overlay 6 with the shutdown text, so the tooltip names the action a press would
			// take.
			this.toggleButton.overlayIndex = 7;
			desc.addLine(Strings.translate("building.startup"), 0);
		}
		else
		{
			this.toggleButton.overlayIndex = 6;
			desc.addLine(Strings.translate("building.shutdown"), 0);
		}
		this.toggleButton.setTooltip(desc);
	}

	
	/** Handler to call back when needed */

	private GameScene host;
	
	/** Displayed building ID */

	private int buildingId;
	
	/** Whether the panel is for a interactive window */
	
	private boolean interactive;

	/** Title label */
	
	private IconLabel titleLabel;

	/** Health label */
	
	private IconLabel healthLabel;

	/** Staff label */
	
	private IconLabel staffLabel;

	/** Status label */
	
	private IconLabel statusLabel;

	/** Production label */
	
	private IconLabel productionLabel;

	/** Stock label */
	
	private IconLabel stockLabel;
	
	/** Stocked items' labels */
	
	private IconLabel[] stockItemLabels;

    /** OK button */

    private Button okButton;

	/** Help button */

	private Button helpButton;
	
	/** Power button */

	private ToggleButton toggleButton;

	/** Effectiveness label */
	
	private IconLabel effectLabel;
	
	/** Product selection checkboxes */

	private CheckBox[] productButtons;

	/** Product selection checkboxes' labels */

	private IconLabel[] productLabels;

}
