/*
 * Shows the saved games found under ./saves in a list wrapped by a WidgetHolder, with Back and
 * Load buttons placed around it. setBounds must run before the screen is used, because it places
 * every widget and sizes the list. Each idle tick enables Load only while an entry is selected.
 * Load hands the first selected entry's file path to the game. Back, key 1 or a right click inside
 * the window all go through leave, which notifies the game, releases the info of every listed save
 * and then empties the list.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.Widget;
import com.fenletec.ui.WidgetHolder;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameWorld;
import com.fenletec.world.building.SaveFile;
import com.fenletec.world.building.Textures;
import java.util.ArrayList;

public final class LoadGameScreen extends Screen {
	private IconLabel titleLabel;
	private Button loadButton;
	private Button backButton;
	private IconLabel nameLabel;
	private IconLabel timeLabel;
	private WidgetHolder saveList;
	public GameWorld game;
	
	public LoadGameScreen (final GameWorld pGame, final int width) {
		game = pGame;
		titleLabel = new IconLabel (Strings.translate ("load_game.title"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		nameLabel = new IconLabel (Strings.translate ("load_game.name"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		timeLabel = new IconLabel (Strings.translate ("load_game.time"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		
		loadButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("load"), Textures.fontSmallRenderer, 0);
		backButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("back"), Textures.fontSmallRenderer, 0);
		saveList = new WidgetHolder (new ResearchList (SaveFile.listSaves ("./saves", true), 780, this));
	}

	@Override
	public final void setBounds (int xIn, int yIn, int widthIn, int heightIn) {
		super.setBounds (xIn, yIn, widthIn, heightIn);
		
		// Labels
		int y = 10;
		addWidget (titleLabel, 10, y);
		
		y += Textures.fontBigRenderer.getLineHeight () + 14;
		addWidget (nameLabel, 10, y);
		
		// Right-aligns the time column: with a width of 800, a label 60 pixels wide and a 4-pixel
		// space, timeX is 800 - 25 - 60 - 4 = 711.
		final int timeX = width - 20 - 5 - timeLabel.getWidth () - Textures.fontSmallRenderer.measureWidth(" ");
		addWidget (timeLabel, timeX, y);
		
		// List
		y += Textures.fontSmallRenderer.getLineHeight () + 6;
		
		int listHeight = height - y - backButton.getHeight() - 14 - 10 - 36;
		// Fit as many 36-pixel entries with 6-pixel spacing as the remaining height allows
		int entryCount = 0;
		// The do-while always yields at least one entry and stops only once the budget is no
		// longer positive, so it rounds up: a listHeight of 100 becomes 58, then 16, then -26,
		// giving entryCount 3 and a list laid out 3 * 36 + 2 * 6 = 120 pixels tall.
		do {
			entryCount++;
			listHeight -= 36 + 6;
		} while (listHeight > 0);
		((ResearchList)saveList.getWrapped()).layoutList (10, y, widthIn - 10 * 2, 36 * entryCount + (entryCount - 1) * 6, entryCount);
		addWidget (saveList, 10, y);
		
		// Adds the back and load buttons.
		y = height - backButton.getHeight() - 14;
		addWidget (backButton, 10, y);
		
		final int xBtn = width - loadButton.getWidth() - 10;
		addWidget (loadButton, xBtn, y);
	}
	
	@Override
	public final void onIdle () {
		ResearchList rl = (ResearchList) saveList.getWrapped();
		rl.onIdle ();
		// Load stays disabled until the list reports a selection.
		loadButton.setEnabled (rl.hasSelection ());
	}
	
	@Override
	public final void deselectGroup (Widget deep) {
		super.deselectGroup (deep);
		// Re-running onIdle after a deselection refreshes the Load button at once instead of on
		// the next idle tick.
		onIdle ();
	}
	
	@Override
	public final void onActivate (Pressable source) {
		if (source == backButton) {
			leave();
		} else if (source == loadButton) {
			final ResearchList list = (ResearchList) saveList.getWrapped ();
			SaveFile file = null;
			
			// Only the first selected entry is used; if none is selected, file stays null and
			// nothing happens.
			for (final ResearchEntry entry : (ArrayList<ResearchEntry>) list.entries) {
				if (entry.isSelected ()) {
					file = entry.card;
					break;
				}
			}
			
			if (file != null) {
				game.fadeToFile (file.filePath);
			}
		}
	}
	
	@Override
	public final boolean onKey (int key) {
		// Key code 1 is consumed and closes the screen; any other key is reported as unhandled.
		if(key == 1){
			leave ();
			return true;
		}else{
			return false;
		}
	}

	@Override
	public final boolean mousePressed (int x, int y, boolean leftButton) {
		final int localX = x - offsetX;
		final int localY = y - offsetY;
		
		// A right click inside the window's bounds leaves the screen; other clicks go to the base
		// handling.
		if (!leftButton && localX >= 0 && localY >= 0 && localX < getWidth2() && localY < getHeight()) {	// Clicked within window.
			leave ();
			return true;
		}
		
		return super.mousePressed (x, y, leftButton);
	}

	@Override
	public final void drawWidgets () {
		Textures.drawWindowFrame (offsetX, offsetY, width, height);
		super.drawWidgets ();
		
		// The tooltip is drawn after the frame and the widgets so it lies on top of both.
		if (hoverTooltip != null) {
			hoverTooltip.show (GameDisplay.getMouseX (), GameDisplay.getMouseY ());
		}
	}
	
	private void leave () {
		// The game is told first; then each entry's SaveFile info is released and the list is
		// emptied, so a second call finds nothing left to release.
		game.onInputEvent(this);
		
		final ResearchList list = (ResearchList) saveList.getWrapped ();
		
		for (final ResearchEntry entry : ((ArrayList<ResearchEntry>) list.entries)) {
			final SaveFile file = entry.card;
			file.info.release ();
		}
		
		list.entries.clear ();
	}
}
