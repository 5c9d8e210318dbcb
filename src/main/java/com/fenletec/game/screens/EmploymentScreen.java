/*
 * Lets the player set the tax level and a priority for each building category, and shows each
 * category's happiness and prosperity next to the workforce and the estimated tax. All values live
 * in CityState. The arrows change CityState.difficulty within 0 to 4 and factionStanding entries
 * within 0 to 5; CityState.buildings.refresh then recomputes the city and onIdle rewrites every
 * label. Categories without prosperity stay hidden unless show all is ticked. setPage pages the
 * visible ones 20 at a time, and setBounds lays them out in columns of 10. The show all choice
 * lives in a static field, so a new instance opens with the same setting.
 */
package com.fenletec.game.screens;

import static com.fenletec.world.building.Textures.menuIconFrames;
import static com.fenletec.world.building.Textures.buttonSprite;
import static com.fenletec.world.building.Textures.checkSprite;
import static com.fenletec.world.building.Textures.fontBigRenderer;
import static com.fenletec.world.building.Textures.fontSmallRenderer;
import static com.fenletec.world.building.Textures.panelBackground;

import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.data.BuildingTypes;
import com.fenletec.build.CityState;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;
import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;

/** The screen for setting the tax level and the employment priorities. */
public final class EmploymentScreen extends Screen {

	/** The different widgets in this screen. Many of them need to be enabled and
	 * disabled. */
	private IconLabel priorityTitle, taxEmploymentLabel, taxLabel;
	private TextLabel taxLevelName;
	private IconLabel workforceLabel, estimatedTaxLabel;
	private ToggleButton taxDownButton, taxUpButton;
	private Button okButton;
	private IconLabel[] categoryLabels;
	private ToggleButton[] decrementButtons;
	private TextLabel[] priorityNames;
	private ToggleButton[] incrementButtons;
	private IconLabel[] countLabels;
	private ToggleButton prevPageButton;
	private TextLabel pageLabel;
	private ToggleButton nextPageButton;
	private CheckBox autoBox;
	private IconLabel autoLabel;
	private CheckBox showAllBox;
	private IconLabel showAllLabel;

	/** If this screen is shown again, the same state as before will be displayed. */
	private static boolean showAllState = false;
	/**
	 * Zero-based page of visible categories, kept in range by setPage.
	 */
	private int page;

	private GameScene host;

	public EmploymentScreen (GameScene scene) {
		this.host = scene;

		// create title label
		priorityTitle = new IconLabel (Strings.translate ("employment_priorities"),
				0, fontBigRenderer, null, 0, 0, null, 0);

		// create category labels
		int categories = GameTables.categoryLabels.size();
		categoryLabels = new IconLabel [categories];
		priorityNames = new TextLabel [categories];
		countLabels = new IconLabel [categories];
		decrementButtons = new ToggleButton [categories];
		incrementButtons = new ToggleButton [categories];
		for (int i = 0; i < categories; i ++) {
			categoryLabels[i] = new IconLabel (GameTables.getCategoryLabel (i), 0,
					fontSmallRenderer, null, 0, 0, null, 0);
			priorityNames[i] = new TextLabel ("", 0, fontSmallRenderer, null, 0,
					0, 116, buttonSprite.tileHeight);
			countLabels[i] = new IconLabel ("", 0, fontSmallRenderer, null, 0, 0, null, 0);
			decrementButtons[i] = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 0);
			incrementButtons[i] = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 1);

			// create tooltips to show the buildings
			String s = "";
			// Joins, with commas, the names of every building type whose category is i, e.g.
			// "name1, name2". A category with no building types gets no tooltip.
			for (int j = 0; j < BuildingTypes.count(); j ++) if (
					BuildingTypes.categoryOf (j) == i) {
				if (s.equals ("")) s = BuildingTypes.nameOf (j);
				else s += ", " + BuildingTypes.nameOf (j);
			}
			if (!s.equals ("")) {
				TextPanel t = new TextPanel (fontSmallRenderer, panelBackground, 6, 480);
				t.addLine (s, 0);
				this.categoryLabels[i].setTooltip (t);
			}
		}

		// create paging controls
		pageLabel = new TextLabel ("", 0, fontSmallRenderer, null, 0, 0,
				116, buttonSprite.tileHeight);
		prevPageButton = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 0);
		nextPageButton = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 1);

		// create tax label
		taxEmploymentLabel = new IconLabel (Strings.translate ("tax_employment"),
				0, fontBigRenderer, null, 0, 0, null, 0);
		taxLabel = new IconLabel (Strings.translate ("tax"),
				0, fontBigRenderer, null, 0, 0, null, 0);
		taxLevelName = new TextLabel ("", 0, fontSmallRenderer, null, 0, 0,
				116, buttonSprite.tileHeight);
		estimatedTaxLabel = new IconLabel ("", 0, fontSmallRenderer, null, 0, 0, null, 0);
		workforceLabel = new IconLabel ("", 0, fontSmallRenderer, null, 0, 0, null, 0);
		taxDownButton = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 0);
		taxUpButton = new ToggleButton (buttonSprite, 0, 1, menuIconFrames, 1);
		autoBox = new CheckBox (checkSprite, 0, 1, 0);
		this.autoLabel = new IconLabel (
				Strings.translate ("auto"), 0, fontSmallRenderer, null, 0, 0, null, 0);
		// Must exist before the constructor ends with setPage, because setPage reads its
		// selection.
		showAllBox = new CheckBox (checkSprite, 0, 1, 1);
		// The show all box starts from the remembered showAllState.
		showAllBox.setSelected (showAllState);
		showAllLabel = new IconLabel (Strings.translate ("show_all"), 0, fontSmallRenderer,
				null, 0, 0, null, 0);

		// create ok button
		okButton = new Button (
				buttonSprite, 0, 1, Strings.translate ("ok"), fontSmallRenderer, 0);

		// activate the current page
		setPage (0);
	}

	/** Start displaying a different page. This will enable and disable categories as
	 * necessary. The page will be clipped to a valid value. */
	private void setPage (int index) {
		page = index;
		int row = 0;
		int actualRow = 0;
		int categories = GameTables.categoryLabels.size();
		for (int i = 0; i < categories; i ++) {
			boolean enabled;
			// A category counts as a row only when it has positive prosperity or show all is
			// ticked. Hidden categories are disabled on every page.
			if (CityState.prosperity[i] <= 0 && !showAllBox.isSelected()) {
				enabled = false;
			} else {
				// actualRow is the page the next visible category falls on. It advances after
				// every 20th visible row, so visible rows 1 to 20 form page 0 and rows 21 to 40
				// form page 1.
				enabled = actualRow == page;
				row ++;
				if (row % 20 == 0) actualRow ++;
			}

			categoryLabels[i].setEnabled (enabled);
			priorityNames[i].setEnabled (enabled);
			countLabels[i].setEnabled (enabled);
			decrementButtons[i].setEnabled (enabled);
			incrementButtons[i].setEnabled (enabled);
		}

		// adjust the current page to be within range
		int maxPage = (row - 1) / 20;
		pageLabel.text = Integer.toString (page + 1) + " / " + Integer.toString (maxPage + 1);
		prevPageButton.setEnabled (page > 0);
		nextPageButton.setEnabled (page < maxPage);
		// A page past the end recurses one page lower, redoing the enable flags each time, until
		// it reaches maxPage.
		if (page > maxPage) setPage (page - 1);
	}

	@Override
	public void onIdle() {
		// update dynamic labels
		int categories = GameTables.categoryLabels.size();
		for (int i = 0; i < categories; i ++) {
			// The priority, 0 to 5, indexes the label table directly.
			int priority = CityState.factionStanding[i];
			int happiness = CityState.happiness[i];
			int prosperity = CityState.prosperity[i];
			priorityNames[i].text = GameTables.priorityLabels[priority];
			countLabels[i].text = happiness + " / " + prosperity;
			// Arrows are enabled only for categories that setPage enabled, and only while a step
			// stays within 0 to 5.
			decrementButtons[i].setEnabled (categoryLabels[i].isEnabled() && priority > 0);
			incrementButtons[i].setEnabled (
					categoryLabels[i].isEnabled() && priority < 5);

			// determine what color to use
			int color = 0;
			// Colour 2 marks priority 0, or prosperity with no happiness. Colour 3 marks happiness
			// below prosperity, e.g. 3 / 5 at priority 2. Otherwise the colour is 0.
			if (priority == 0 || (happiness <= 0 && prosperity > 0)) color = 2;
			else if (happiness < prosperity) color = 3;
			categoryLabels[i].color = color;
			priorityNames[i].color = color;
			countLabels[i].color = color;
		}

		// Tax level 0 to 4 is shown with the priority label one step higher, so level 0 reads
		// priorityLabels[1].
		taxLevelName.text = GameTables.priorityLabels[CityState.difficulty + 1];
		estimatedTaxLabel.text = Strings.format (
				"estimated_tax", CityState.formatGoldAmount (
						CityState.buildings.estimateTax()));
		int workforce = CityState.workforce();
		if (CityState.jobCount <= workforce) {
			int unemploymentPercent = 0;
			if (workforce > 0) {
				// jobCount holds the jobs, so this is the share without work. Example: workforce
				// 200 with 170 jobs gives 30 * 100 / 200 = 15. Because of the
				// workforce > 0 test, this never divides by zero.
				unemploymentPercent =
						(workforce - CityState.jobCount) * 100 / workforce;
				workforceLabel.text = Strings.format ("employment.workforce1",
						workforce, unemploymentPercent, workforce - CityState.jobCount);
			} else workforceLabel.text = Strings.format ("employment.workforce2", workforce);
			// At 10 or more the label is colored 3: at least 10% of the workforce is without work.
			if (unemploymentPercent >= 10) workforceLabel.color = 3;
			else workforceLabel.color = 0;
		} else {
			// This branch covers more jobs than workers. Example: a workforce of 100 with 130 jobs
			// shows a shortfall of 30, in colour 2.
			workforceLabel.text = Strings.format ("employment.workforce3", workforce,
					CityState.jobCount, CityState.jobCount - workforce);
			workforceLabel.color = 2;
		}
		// The tax arrows follow the same 0 to 4 range that onActivate enforces.
		taxDownButton.setEnabled (CityState.difficulty > 0);
		taxUpButton.setEnabled (CityState.difficulty < 4);
		// The auto box mirrors CityState.firstTurn, which the tax buttons clear and deselectGroup
		// sets.
		autoBox.setSelected (CityState.firstTurn);
	}

	@Override
	public void setBounds (int x, int y, int width, int height) {
		super.setBounds (x, y, width, height);

		// add labels
		int margin = 10;
		int leftColumnX = margin;
		int rightColumnX = leftColumnX + 500;
		int rowY = 0;
		addWidget (taxEmploymentLabel, leftColumnX, margin + rowY);
		rowY += fontBigRenderer.init() + 14;
		addWidget (taxLabel, leftColumnX, margin + rowY);
		rowY += fontBigRenderer.init() + 6;
		// The labels get their current text here, before the tax row is placed.
		this.onIdle();
		addWidget (taxDownButton, leftColumnX, margin + rowY);
		addWidget (taxLevelName, leftColumnX + taxDownButton.getWidth(), margin + rowY);
		addWidget (taxUpButton, leftColumnX + taxDownButton.getWidth() +
				taxLevelName.getWidth(), margin + rowY);
		addWidget (estimatedTaxLabel, leftColumnX + 260,
				margin + rowY + (buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);
		rowY += buttonSprite.tileHeight + 6;
		addWidget (workforceLabel, leftColumnX + 260,
				margin + rowY + (buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);
		// This equals the auto box's x because leftColumnX is still the margin at this point, so
		// the auto label sits 10 pixels to the right of the box.
		int middleColumnX = margin + (buttonSprite.tileWidth -
				autoBox.getWidth()) / 2;
		addWidget (autoBox,	leftColumnX + (buttonSprite.tileWidth - autoBox.getWidth()) / 2,
				margin + rowY);
		addWidget (autoLabel, middleColumnX + autoBox.getWidth() + 10, margin + rowY +
				(buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);
		rowY += buttonSprite.tileHeight + 20;
		addWidget (priorityTitle, leftColumnX, margin + rowY);
		rowY += fontBigRenderer.init() + 6;

		int categories = GameTables.categoryLabels.size();

		// add employment labels, one column at a time
		int y1 = rowY;
		int columnsFilled = 0;
		int rowsInColumn = 0;
		// Uses the same visibility test as setPage, and places every visible category, not only
		// those on the current page.
		for (int i = 0; i < categories; i ++) if (
				CityState.prosperity[i] > 0 || showAllBox.isSelected()) {
			addWidget (categoryLabels[i], leftColumnX, margin + rowY +
					(buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);
			addWidget (countLabels[i], leftColumnX + 150,
					margin + rowY + (buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);
			addWidget (decrementButtons[i], leftColumnX + 150 + 110, margin + rowY);
			addWidget (priorityNames[i], leftColumnX + 150 + 110 +
					decrementButtons[i].getWidth(), margin + rowY);
			addWidget (incrementButtons[i], leftColumnX + 150 + 110 +
					decrementButtons[i].getWidth() + priorityNames[i].getWidth(), margin + rowY);
			rowY += buttonSprite.tileHeight + 3;
			rowsInColumn ++;
			// After every 10 rows the column flips and rowY resets. The first flip goes to the
			// right column 500 pixels over, the next back to the margin. Visible rows 21 onward
			// therefore reuse the slots of rows 1 onward, and setPage enables only the current
			// page's set.
			if (rowsInColumn % 10 == 0) {
				leftColumnX = columnsFilled++ % 2 == 0 ? rightColumnX : margin;
				rowY = y1;
			}
		}

		// add paging controls
		int pagingY = y1 + (10 * (buttonSprite.tileHeight + 3)) + 20;
		// The paging row sits 20 pixels below a full column of 10 rows, however many categories
		// are visible.
		addWidget (prevPageButton, rightColumnX + 260, margin + pagingY);
		addWidget (pageLabel, rightColumnX + 260 + prevPageButton.getWidth(), margin + pagingY);
		addWidget (nextPageButton, rightColumnX + 260 + prevPageButton.getWidth() +
				pageLabel.getWidth(), margin + pagingY);

		// add 'show all' button
		int showY = pagingY + (prevPageButton.getHeight() - showAllBox.getHeight()) / 2;
		// The show all box sits at the left margin, centred vertically against the paging buttons.
		addWidget (showAllBox, margin, margin + showY);
		addWidget (showAllLabel, margin + showAllBox.getWidth() + 10,
				margin + showY + (buttonSprite.tileHeight - fontSmallRenderer.init()) / 2);

		// add button
		int y2 = this.height - okButton.getHeight() - 14;
		int x2 = (this.width - okButton.getWidth()) / 2;
		addWidget (okButton, x2, y2);
	}

	@Override
	public void onActivate (Pressable widget) {
		// Only tax and priority changes set dirty; paging and OK do not refresh the city.
		boolean dirty = false;
		if (widget == okButton) {
			close();
		} else if (widget == taxDownButton) {
			if (CityState.difficulty > 0) {
				dirty = true;
				CityState.difficulty --;
				// A manual tax change turns auto off.
				CityState.firstTurn = false;
			}
		} else if (widget == taxUpButton) {
			if (CityState.difficulty < 4) {
				dirty = true;
				CityState.difficulty ++;
				CityState.firstTurn = false;
			}
		} else if (widget == prevPageButton) {
			if (page > 0) {
				setPage (page - 1);
				this.onIdle();
			}
		} else if (widget == nextPageButton) {
			// This bound is the total category count over 20, not the visible count; setPage then
			// pulls a page that is out of range back.
			if (page < GameTables.categoryLabels.size() / 20) {
				setPage (page + 1);
				this.onIdle();
			}
		} else {
			int categories = GameTables.categoryLabels.size();
			for (int i = 0; i < categories; i ++) {
				if (widget == this.decrementButtons[i]) {
					if (CityState.factionStanding[i] > 0) {
						CityState.factionStanding[i] --;
						dirty = true;
					}
					// The search stops at the first matching button. An arrow already at its limit
					// ends the search without changing anything.
					break;
				}
				if (widget == this.incrementButtons[i]) {
					if (CityState.factionStanding[i] < 5) {
						CityState.factionStanding[i] ++;
						dirty = true;
					}
					break;
				}
			}
		}
		if (dirty) {
			// The city is recomputed from the new settings before onIdle rereads the estimated tax
			// and workforce.
			CityState.buildings.refresh();
			this.onIdle();
		}
	}

	@Override
	public boolean onKey (int key) {
		// Key code 1 closes the screen and consumes the key; other keys go unhandled.
		if (key == 1) {
			close();
			return true;
		}
		return false;
	}

	@Override
	public boolean mousePressed (int x, int y, boolean leftButton) {
		int x2 = x - offsetX, y2 = y - offsetY;
		// A right click inside the screen closes it; left clicks go to the widgets.
		if (!leftButton && x2 >= 0 && y2 >= 0 && x2 < getWidth2() && y2 < getHeight()) {
			close();
			return true;
		}
		if (super.mousePressed (x, y, leftButton)) {
			// After the widgets handle the click, a changed show all box is copied to the static
			// state. The page is then clipped again, and setBounds re-adds the widgets because the
			// set of visible categories has changed.
			if (this.showAllBox.isSelected() != showAllState) {
				showAllState = this.showAllBox.isSelected();
				setPage (page);
				setBounds (offsetX, offsetY, width, height);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean mouseReleased (int x, int y, boolean leftButton) {
		if (super.mouseReleased (x, y, leftButton)) {
			// The same check runs on release, so the change is caught whichever mouse event
			// toggles the box.
			if (this.showAllBox.isSelected() != showAllState) {
				showAllState = this.showAllBox.isSelected();
				setPage (page);
				setBounds (offsetX, offsetY, width, height);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void drawWidgets() {
		// draw window frame
		Textures.drawWindowFrame (offsetX, offsetY, width, height);

		super.drawWidgets();

		// draw tooltip
		if (hoverTooltip != null)
			hoverTooltip.show (GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}

	/** Exit this screen and return to the game. */
	private void close() {
		this.host.closeWindow (this);
	}

	/** When auto is turned on, this will recalculate everything necessary. */
	@Override
	public void deselectGroup (Widget activeWidget) {
		super.deselectGroup (activeWidget);
		// The assignment runs only when autoBox is the active widget, copying its state to
		// CityState.firstTurn whether it is on or off. Refresh and relabelling follow only when it
		// was turned on.
		if (activeWidget == autoBox && (CityState.firstTurn = autoBox.isSelected())) {
			CityState.buildings.refresh();
			this.onIdle();
		}
	}
}
