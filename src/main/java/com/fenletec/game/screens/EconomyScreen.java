/*
 * Shows a twelve-tab statistics window for the city. The constructor builds one radio button per
 * tab, each with an icon and a one-line tooltip, then loadTab creates the row labels and empty
 * value labels for the selected tab. setBounds calls onIdle and then places the widgets, and
 * onIdle fills in value texts and colours from sums over CityState arrays. currentTab is static,
 * so a new window opens on the tab shown last. When the parent mouse handling consumes a click,
 * selectAvailableTab compares the radio buttons with currentTab, reloads the tab and runs
 * setBounds again.
 */
package com.fenletec.game.screens;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.RadioButton;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.CityState;
import com.fenletec.world.building.Textures;
import com.fenletec.data.Item;

/**
 * This view is part of the city management console. One tab at a time it
 * lists the city's population, treasury, goods, lore, magic and fame figures.
 */
public final class EconomyScreen extends Screen {

	/* indicates which tab of the console is currently selected */
	public static int currentTab = 0;
	private IconLabel title;
	/**
	 * Parallel to rowValues: loadTab sizes rowValues to this array's length, and index i of both
	 * arrays forms one row.
	 */
	private IconLabel[] rowLabels;
	private IconLabel[] rowValues;
	private IconLabel heading;
	private IconLabel reputationLabel;
	private IconLabel approvalLabel;
	/**
	 * Created only on tab 0 and only when ColorMap.statusKey is non-null, so setBounds checks it
	 * for null before placing it.
	 */
	private IconLabel noteLabel;
	private IconLabel crimeLabel;
	private IconLabel percentLabel;
	private Button okButton;
	/**
	 * Index 0 is population, 1 is treasury, 2 to 8 are goods, and the last three are lore, magic
	 * and fame; loadTab and onIdle choose their branch from this order, partly through tabs.length
	 * - 3.
	 */
	private RadioButton[] tabs;

	private GameScene navigator;

	public EconomyScreen(GameScene navigator) {
		this.navigator = navigator;
		title = new IconLabel(Strings.translate("eco.title"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		okButton = new Button(Textures.buttonSprite, 0, 1, 
			Strings.translate("ok"), Textures.fontSmallRenderer, 0);
		// Reordering these tabs also means changing the index tests in loadTab and onIdle, which
		// rely on these positions.
		tabs = new RadioButton[12];
		tabs[0] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.storageIconsFrames, 0);
		TextPanel tooltip;
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("population"), 0);
		tabs[0].setTooltip(tooltip);
		// The item id is split into id % 20 and id / 20, so an id of 45 gives 5 and 2, a position
		// in a frame grid twenty wide.
		tabs[1] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId0 % 20, Item.itemId0 / 20);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("treasury"), 0);
		tabs[1].setTooltip(tooltip);
		tabs[2] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId1 % 20, Item.itemId1 / 20);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("food"), 0);
		tabs[2].setTooltip(tooltip);
		tabs[3] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.alcoholId % 20, Item.alcoholId / 20);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("alcohol"), 0);
		tabs[3].setTooltip(tooltip);
		tabs[4] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId23 % 20, Item.itemId23 / 20);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("medicine"), 0);
		tabs[4].setTooltip(tooltip);
		// Tabs 5 to 8 label their tooltip with the item's capitalised name, the same text onIdle
		// puts in the heading for these tabs.
		tabs[5] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId27 % 20, Item.itemId27 / 20);
		(tooltip 
			= new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480))
				.addLine(Utils.capitalize(Item.getName(Item.itemId27)), 0);
		tabs[5].setTooltip(tooltip);
		tabs[6] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId38 % 20, Item.itemId38 / 20);
		(tooltip 
			= new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480))
				.addLine(Utils.capitalize(Item.getName(Item.itemId38)), 0);
		tabs[6].setTooltip(tooltip);
		tabs[7] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId33 % 20, Item.itemId33 / 20);
		(tooltip 
			= new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480))
				.addLine(Utils.capitalize(Item.getName(Item.itemId33)), 0);
		tabs[7].setTooltip(tooltip);
		tabs[8] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.itemIconFrames, Item.itemId39 % 20, Item.itemId39 / 20);
		(tooltip 
			= new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480))
				.addLine(Utils.capitalize(Item.getName(Item.itemId39)), 0);
		tabs[8].setTooltip(tooltip);
		tabs[9] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.storageIconsFrames, 1, 0);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("lore"), 0);
		tabs[9].setTooltip(tooltip);
		tabs[10] = new RadioButton(Textures.tabFrames, 0, 1, 0,	Textures.storageIconsFrames, 2, 0);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("magic"), 0);
		tabs[10].setTooltip(tooltip);
		tabs[11] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.storageIconsFrames, 3, 0);
		(tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480)).addLine(Strings.translate("fame"), 0);
		tabs[11].setTooltip(tooltip);
		
		// The radio for the stored tab is selected before loading so that the button state matches
		// currentTab; selectAvailableTab relies on that match to detect a change.
		this.tabs[currentTab].setSelected(true);
		this.loadTab(currentTab);
	}

	/**
	 * Stores the tab and rebuilds the heading, row labels and blank value labels for it; onIdle
	 * writes exactly 4, 10, 4 or 8 values, matching the row counts created here for each tab
	 * group.
	 */
	private void loadTab(int tab) {

		currentTab = tab;
		this.reset();
		// The heading starts empty because onIdle sets its text for each tab.
		this.heading = new IconLabel("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		if (currentTab == 0) {
			this.rowLabels = new IconLabel[4];
			this.rowLabels[0] = new IconLabel(Strings.translate("eco.pop1"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[1] = new IconLabel(Strings.translate("eco.pop2"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[2] = new IconLabel(Strings.translate("eco.pop3"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[3] = new IconLabel(Strings.translate("eco.pop4"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.reputationLabel = new IconLabel(Strings.translate("eco.reputation"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// Rounds the approval fraction to the nearest percent: 0.684 gives 68.4 + 0.5 = 68.9,
			// truncated to 68, which falls in the >= 59 band and gives index 2.
			int pct = (int) (ColorMap.approval * 100.0F + 0.5F);
			int index;
			if (pct >= 90) index = 5;
			else if (pct >= 79) index = 4;
			else if (pct >= 69) index = 3;
			else if (pct >= 59) index = 2;
			else if (pct >= 50) index = 1;
			else if (pct >= 41) index = 0;
			else if (pct >= 32) index = -1;
			else if (pct >= 23) index = -2;
			else if (pct >= 15) index = -3;
			else if (pct >= 7) index = -4;
			else index = -5;

			// The message key is "approval" joined with the index, so negative indices give keys
			// such as "approval-3". The colour is chosen from the raw fraction rather than pct:
			// 0.685 rounds to 69 and index 3, yet 0.685 < 0.69, so it takes colour 3.
			this.approvalLabel = new IconLabel(
				Strings.format("approval" + index, pct), ColorMap.approval >= 0.69F ? 
					1 : ColorMap.approval >= 0.23F ? 3 : 2, 
						Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// The status key is shown as it stands, without translation, in colour 2.
			if (ColorMap.statusKey != null) this.noteLabel = new IconLabel(ColorMap.statusKey, 2, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.crimeLabel = new IconLabel(Strings.translate("eco.crime"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.percentLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			// pct is reused for the building percentage. For example, 55 is above 40 and at most
			// 60, so it gives "perc3" in colour 3; 20 or less gives colour 1, and above 60 gives
			// colour 2.
			if ((pct = CityState.buildings.getPercent()) <= 20) {
				this.percentLabel.text = Strings.format("perc1", pct);
				this.percentLabel.color = 1;
			} else if (pct <= 40) {
				this.percentLabel.text = Strings.format("perc2", pct);
				this.percentLabel.color = 3;
			} else if (pct <= 60) {
				this.percentLabel.text = Strings.format("perc3", pct);
				this.percentLabel.color = 3;
			} else if (pct <= 80) {
				this.percentLabel.text = Strings.format("perc4", pct);
				this.percentLabel.color = 2;
			} else {
				this.percentLabel.text = Strings.format("perc5", pct);
				this.percentLabel.color = 2;
			}
		} else if (currentTab == 1) {
			this.rowLabels = new IconLabel[10];
			this.rowLabels[0] = new IconLabel(Strings.translate("eco.coins1"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[1] = new IconLabel(Strings.translate("eco.coins2"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[2] = new IconLabel(Strings.translate("eco.coins3"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[3] = new IconLabel(Strings.translate("eco.coins4"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[4] = new IconLabel(Strings.translate("eco.coins5"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[5] = new IconLabel(Strings.translate("eco.coins6"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[6] = new IconLabel(Strings.translate("eco.coins7"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[7] = new IconLabel(Strings.translate("eco.coins8"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[8] = new IconLabel(Strings.translate("eco.coins9"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[9] = new IconLabel(Strings.translate("eco.coins10"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		} else if (currentTab >= tabs.length - 3) {
			this.rowLabels = new IconLabel[4];
			this.rowLabels[0] = new IconLabel(Strings.translate("eco.pts1"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[1] = new IconLabel(Strings.translate("eco.pts2"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[2] = new IconLabel(Strings.translate("eco.pts3"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[3] = new IconLabel(Strings.translate("eco.pts4"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		} else {
			// Reached by the goods tabs 2 to 8.
			this.rowLabels = new IconLabel[8];
			this.rowLabels[0] = new IconLabel(Strings.translate("eco.res1"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[1] = new IconLabel(Strings.translate("eco.res2"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[2] = new IconLabel(Strings.translate("eco.res3"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[3] = new IconLabel(Strings.translate("eco.res4"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[4] = new IconLabel(Strings.translate("eco.res5"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[5] = new IconLabel(Strings.translate("eco.res6"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[6] = new IconLabel(Strings.translate("eco.res7"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			this.rowLabels[7] = new IconLabel(Strings.translate("eco.res8"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		}

		// The value labels start empty; onIdle fills them, and setBounds right-aligns them by
		// width.
		this.rowValues = new IconLabel[rowLabels.length];
		for (int i = 0; i < this.rowLabels.length; ++i)
			this.rowValues[i] = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

	}

	@Override
	public final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Values are filled in before placement so that the widths used to right-align them
		// reflect the current numbers.
		onIdle();
		addWidget(title, 10, 10);

		// Centres the strip of tabs. With a width of 800, twelve tabs 40 wide and 10 gaps: 480 +
		// 110 = 590, and (800 - 590) / 2 = 105.
		int tabX = (width - tabs[0].getWidth() * tabs.length - 10 * (tabs.length - 1)) / 2;
		// Puts the tabs below the title, which sits at y 10, by one big line height plus 14.
		int tabY = 10 + (Textures.fontBigRenderer.getLineHeight() + 14);
		for (int i = 0; i < tabs.length; ++i) {
			addWidget(tabs[i], tabX, tabY);
			tabX += tabs[i].getWidth() + 10;
		}
		// The x parameter is reused as the left edge of a 320-pixel column centred in the window.
		x = (width - 320) / 2;
		tabY += tabs[0].getHeight() + 14 + 10;
		addWidget(heading, x, tabY);
		int lineY = tabY + Textures.fontBigRenderer.getLineHeight() + 6;
		int lineHeight = Textures.fontSmallRenderer.getLineHeight() + 3;
		// The gap after the last row is 20 instead of 3, which separates the rows from whatever
		// follows.
		int lastLineHeight = Textures.fontSmallRenderer.getLineHeight() + 20;
		for (int i = 0; i < rowLabels.length; ++i) {
			addWidget(rowLabels[i], x, lineY);
			// Right-aligns the value against the column's right edge at x + 320.
			addWidget(rowValues[i], x + 320 - rowValues[i].getWidth(), lineY);
			lineY += (i == rowLabels.length - 1) ? lastLineHeight : lineHeight;
		}
		if (currentTab == 0) {
			addWidget(reputationLabel, x, lineY);
			addWidget(approvalLabel, x + 320 - approvalLabel.getWidth(), lineY);
			// The optional note sits one line below the approval row, and the crime row then moves
			// down by the larger gap.
			if (noteLabel != null) addWidget(noteLabel, x, lineY += lineHeight);
			addWidget(crimeLabel, x, lineY += lastLineHeight);
			addWidget(percentLabel, x + 320 - percentLabel.getWidth(), lineY);
		}
		// The OK button is centred horizontally, 14 pixels above the bottom edge.
		addWidget(okButton, (width - okButton.getWidth()) / 2, height - okButton.getHeight() - 14);
	}

	/* value colours: 1 marks a gain, 2 a loss, 0 neither */
	@Override
	public final void onIdle() {
		if (currentTab == 0) {
			this.heading.text = Strings.translate("population");
			// Population: the net row is the first sum minus the other two. Sums of 12, 5 and 3
			// show 12, -5 and -3, with a net of 4 in colour 1.
			int income = 0 + Utils.sum(CityState.rebelCounts);
			if (Utils.sum(CityState.rebelCounts) > 0) this.rowValues[0].color = 1;
			else this.rowValues[0].color = 0;
			this.rowValues[0].text = Integer.toString(Utils.sum(CityState.rebelCounts));

			income -= Utils.sum(CityState.desertions);
			// The shown value is the negated sum, so colour 2 applies only when the sum is
			// positive.
			if (-Utils.sum(CityState.desertions) < 0) this.rowValues[1].color = 2;
			else this.rowValues[1].color = 0;
			this.rowValues[1].text = Integer.toString(-Utils.sum(CityState.desertions));

			income -= Utils.sum(CityState.lostPopulation);
			if (-Utils.sum(CityState.lostPopulation) < 0) this.rowValues[2].color = 2;
			else this.rowValues[2].color = 0;
			this.rowValues[2].text = Integer.toString(-Utils.sum(CityState.lostPopulation));

			if (income < 0) this.rowValues[3].color = 2;
			else if (income > 0) this.rowValues[3].color = 1;
			else this.rowValues[3].color = 0;
			this.rowValues[3].text = Integer.toString(income);
		} else if (currentTab == 1) {
			this.heading.text = Strings.translate("treasury");
			// gold is a running balance: it starts with the goods stock of Item.itemId0, then adds
			// tax income and each signed row below. With tax 100, stock 500, monthly 30, upkeep
			// 20, sales 10, purchases 5, tributes 40 and loans 15, the total is 560.
			int income = 0 + Utils.sum(CityState.taxIncome);
			if (Utils.sum(CityState.taxIncome) > 0) this.rowValues[0].color = 1;
			else this.rowValues[0].color = 0;
			this.rowValues[0].text = Integer.toString(Utils.sum(CityState.taxIncome));

			// This row is displayed but not added to the gold balance.
			this.rowValues[1].text = Integer.toString(Utils.sum(CityState.productionTotals));
			int gold;
			if ((gold = Utils.sum(CityState.goodsStock[Item.itemId0])) > 0) this.rowValues[2].color = 1;
			else this.rowValues[2].color = 0;
			this.rowValues[2].text = Integer.toString(gold);
			gold += income;
			// When peaceful, rows 3 and 4 read "free" and their costs are left out of the balance.
			if (CityState.peaceful) {
				this.rowValues[3].text = Strings.translate("free");
				this.rowValues[3].color = 0;
			} else {
				gold += -Utils.sum(CityState.monthlyCosts);
				this.rowValues[3].text = Integer.toString(-Utils.sum(CityState.monthlyCosts));
				if (-Utils.sum(CityState.monthlyCosts) < 0) this.rowValues[3].color = 2;
				else this.rowValues[3].color = 0;
			}
			if (CityState.peaceful) {
				this.rowValues[4].text = Strings.translate("free");
				this.rowValues[4].color = 0;
			} else {
				gold += -Utils.sum(CityState.upkeepCosts);
				this.rowValues[4].text = Integer.toString(-Utils.sum(CityState.upkeepCosts));
				if (-Utils.sum(CityState.upkeepCosts) < 0) this.rowValues[4].color = 2;
				else this.rowValues[4].color = 0;
			}
			gold += -Utils.sum(CityState.salesPerRegion);
			this.rowValues[5].text = Integer.toString(-Utils.sum(CityState.salesPerRegion));
			if (-Utils.sum(CityState.salesPerRegion) < 0) this.rowValues[5].color = 2;
			else this.rowValues[5].color = 0;
			gold += -Utils.sum(CityState.purchasesPerRegion);
			this.rowValues[6].text = Integer.toString(-Utils.sum(CityState.purchasesPerRegion));
			// Unlike the other cost rows, this one turns colour 1 when the summed purchases are
			// negative.
			if (-Utils.sum(CityState.purchasesPerRegion) < 0) this.rowValues[6].color = 2;
			else if (-Utils.sum(CityState.purchasesPerRegion) > 0) this.rowValues[6].color = 1;
			else this.rowValues[6].color = 0;
			gold += Utils.sum(CityState.tributes);
			if (Utils.sum(CityState.tributes) > 0) this.rowValues[7].color = 1;
			else this.rowValues[7].color = 0;
			this.rowValues[7].text = Integer.toString(Utils.sum(CityState.tributes));
			gold += -Utils.sum(CityState.loanRepayments);
			this.rowValues[8].text = Integer.toString(-Utils.sum(CityState.loanRepayments));
			if (-Utils.sum(CityState.loanRepayments) < 0) this.rowValues[8].color = 2;
			else this.rowValues[8].color = 0;
			// Row 9 shows the resulting balance: colour 2 if negative, 1 if positive, otherwise 0.
			this.rowValues[9].text = Integer.toString(gold);
			if (gold < 0) this.rowValues[9].color = 2;
			else if (gold > 0) this.rowValues[9].color = 1;
			else this.rowValues[9].color = 0;
		} else if (currentTab >= tabs.length - 3) {
			// Maps tabs 9, 10 and 11 to 0, 1 and 2. Lore is divided by 200 and the others by 100,
			// with integer division, so a lore sum of 950 shows 4 and a sum of 150 shows 0 in
			// colour 0.
			int indicator = currentTab - tabs.length + 3;
			int divisor = 1;
			if (indicator == 0) {
				this.heading.text = Strings.translate("lore");
				divisor = 200;
			} else if (indicator == 1) {
				this.heading.text = Strings.translate("magic");
				divisor = 100;
			} else if (indicator == 2) {
				this.heading.text = Strings.translate("fame");
				divisor = 100;
			}

			this.rowValues[0].text = Integer.toString(Utils.sum(CityState.residentOutput[indicator]) / divisor);
			if (Utils.sum(CityState.tradeRevenue[indicator]) / divisor > 0) 	this.rowValues[1].color = 1;
			else this.rowValues[1].color = 0;
			this.rowValues[1].text = Integer.toString(Utils.sum(CityState.tradeRevenue[indicator]) / divisor);
			if (Utils.sum(CityState.pointIncome[indicator]) / divisor > 0) this.rowValues[2].color = 1;
			else this.rowValues[2].color = 0;
			this.rowValues[2].text = Integer.toString(Utils.sum(CityState.pointIncome[indicator]) / divisor);
			// Unary minus applies before the division, and Java truncates toward zero, so a sum of
			// 250 gives -250 / 100 = -2.
			if (-Utils.sum(CityState.tributeRevenue[indicator]) / divisor < 0) this.rowValues[3].color = 2;
			else this.rowValues[3].color = 0;
			this.rowValues[3].text = Integer.toString(-Utils.sum(CityState.tributeRevenue[indicator]) / divisor);
		} else {
			// kg divides stock-like amounts and cubits divides deliveries, production and
			// consumption. Tab 2 uses 1200 for both and tab 3 uses 2400, while tabs 4 to 8 show
			// raw counts with a production unit of 4800.
			byte goodId;
			int cubits;
			int kg;
			if (currentTab == 2) {
				goodId = Item.itemId1; cubits = 1200; kg = 1200;
			} else if (currentTab == 3) {
				goodId = Item.alcoholId; cubits = 2400; kg = 2400;
			} else {
				if (currentTab == 4) goodId = Item.itemId23;
				else if (currentTab == 5) goodId = Item.itemId27;
				else if (currentTab == 6) goodId = Item.itemId38;
				else if (currentTab == 7) goodId = Item.itemId33;
				else goodId = Item.itemId39;
				cubits = 4800; kg = 1;
			}
			this.heading.text = Utils.capitalize(Item.getName(goodId));
			if (Utils.sum(CityState.goodsStock[goodId]) / kg > 0) this.rowValues[0].color = 1;
			else this.rowValues[0].color = 0;
			this.rowValues[0].text = Integer.toString(Utils.sum(CityState.goodsStock[goodId]) / kg);
			if (Utils.sum(CityState.goodsBought[goodId]) / kg > 0) this.rowValues[1].color = 1;
			else this.rowValues[1].color = 0;
			this.rowValues[1].text = Integer.toString(Utils.sum(CityState.goodsBought[goodId]) / kg);
			// Combines two sums with different divisors: deliveries of 9600 at 4800 give -2, and a
			// demand of 3 with divisor 1 gives 3, for -5 in colour 2.
			int quantity = -Utils.sum(CityState.goodsDelivered[goodId]) / cubits
					- Utils.sum(CityState.goodsDemand[goodId]) / kg;
			this.rowValues[2].text = Integer.toString(quantity);
			if (quantity < 0) this.rowValues[2].color = 2;
			else this.rowValues[2].color = 0;
			quantity = -Utils.sum(CityState.goodsSold[goodId]) / kg;
			this.rowValues[3].text = Integer.toString(quantity);
			if (quantity < 0) this.rowValues[3].color = 2;
			else this.rowValues[3].color = 0;
			quantity = -Utils.sum(CityState.goodsSpent[goodId]) / kg;
			this.rowValues[4].text = Integer.toString(quantity);
			if (quantity < 0) this.rowValues[4].color = 2;
			else if (quantity > 0) this.rowValues[4].color = 1;
			else this.rowValues[4].color = 0;

			// Production and consumption are divided by cubits, not kg, and prefixed with "~ ".
			this.rowValues[5].text = "~ " + Integer.toString(CityState.buildings.getProduction(goodId) / cubits);
			this.rowValues[6].text = "~ " + Integer.toString(CityState.buildings.getConsumption(goodId) / cubits);
			this.rowValues[7].text = Integer.toString(CityState.stockOf(goodId) / kg);
		}
	}

	@Override
	public final void onActivate(Pressable trigger) {
		// Only the OK button acts here; tab changes are picked up in the mouse handlers.
		if (trigger == okButton) close();
	}

	@Override
	public final boolean onKey(int code) {
		// key code 1 closes the screen like the OK button
		if (code == 1) {
			// Returning true reports the key as handled.
			close();
			return true;
		}
		return false;
	}

	@Override
	public final boolean mouseReleased(int x, int y, boolean leftButton) {
		// A tab is only re-checked when the parent took the click.
		boolean taken = super.mouseReleased(x, y, leftButton);
		if (taken)
			selectAvailableTab();
		return taken;
	}

	@Override
	public final boolean mousePressed(int x, int y, boolean leftButton) {
		// Converts the pointer to coordinates relative to the window's top-left corner.
		int localX = x - this.offsetX;
		int localY = y - this.offsetY;
		// a right click inside the screen area closes it
		if (!leftButton && localX >= 0 && localY >= 0 && localX < getWidth2() && localY < getHeight()) {
			close();
			return true;
		}
		else if (super.mousePressed(x, y, leftButton)) {
			selectAvailableTab(); return true;
		} else return false;
	}
	
	@Override
	public final void drawWidgets() {
		// The frame is drawn first so that the widgets paint over it.
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
		// The hover tooltip follows the mouse pointer and is redrawn there on every draw.
		if (hoverTooltip != null)
			hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}

	private void close() {
		// Closing is delegated to the GameScene that opened this window.
		navigator.closeWindow(this);
	}

	/**
	 * Acts on the first selected tab whose index differs from currentTab. If the selected tab is
	 * still currentTab, nothing is rebuilt. Otherwise the tab is reloaded and laid out again at
	 * the current position and size.
	 */
	private void selectAvailableTab() {
		for (int i = 0; i < tabs.length; ++i) {
			if (tabs[i].isSelected() && i != currentTab) {
				loadTab(i);
				setBounds(offsetX, offsetY, width, height); break;
			}
		}
	}

}
