/*
 * Shows the in-game pause menu: quit, save game, settings, the game seed and a return button,
 * stacked in the middle over a shaded backdrop. Quit, save and settings are passed to the host
 * scene or GameScene.quickSave. The return button, key code 1 or a right click inside the screen
 * close the menu through the host.
 */
package com.fenletec.game.screens;

import static com.fenletec.world.building.Textures.buttonSprite;
import static com.fenletec.world.building.Textures.fontBigRenderer;
import static com.fenletec.world.building.Textures.fontSmallRenderer;
import static com.fenletec.world.building.Textures.shadowTint;

import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.game.GameScene;
import com.fenletec.build.CityState;
import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;

public final class PauseMenu extends Screen {

	private Button returnButton, saveGameButton, settingsButton, quitButton;
	private IconLabel seedValue, seedLabel;

	private GameScene host;

	public PauseMenu (GameScene host) {
		this.host = host;

		// create controls
		quitButton = new Button (buttonSprite, 0, 1, Strings.translate ("quit_title"),
				fontBigRenderer, 0);
		saveGameButton = new Button (buttonSprite, 0, 1, Strings.translate ("save_game"), fontBigRenderer, 0);
		settingsButton = new Button (buttonSprite, 0, 1, Strings.translate ("settings"),
				fontBigRenderer, 0);
		returnButton = new Button (buttonSprite, 0, 1, Strings.translate ("return"),
				fontBigRenderer, 0);
		seedLabel = new IconLabel (Strings.translate ("ng.seed"), 0, fontSmallRenderer, null, 0, 0, null, 0);
		// The seed text is read once here, so the label shows CityState.gameSeed as it was when
		// the menu was built.
		seedValue = new IconLabel (CityState.gameSeed, 0, fontSmallRenderer, null, 0, 0, null, 0);
	}

	@Override
	public void setBounds (int x, int y, int width, int height) {
		super.setBounds (x, y, width, height);

		// add buttons
		int y1 = quitButton.getHeight() / 2;
		int x1 = (this.width - quitButton.getWidth()) / 2;
		// Starting offset from four button heights and four gaps. Example: a height of 600 and 40
		// pixel buttons give a gap of 20 and a start of (600 - 80 - 160) / 2 = 180.
		int y2 = (this.height - 4 * y1 - 4 * quitButton.getHeight()) / 2;
		addWidget (quitButton, x1, y2);
		y2 += quitButton.getHeight() + y1;
		addWidget (saveGameButton, x1, y2);
		y2 += quitButton.getHeight() + y1;
		addWidget (settingsButton, x1, y2);
		y2 += quitButton.getHeight() + y1;
		addWidget (seedLabel, (width - seedLabel.getWidth()) / 2, y2);
		// The seed value goes directly under its label, and the return button follows one gap
		// lower.
		y2 += seedValue.getHeight();
		addWidget (seedValue, (width - seedValue.getWidth()) / 2, y2);
		y2 += seedValue.getHeight() + y1;
		addWidget (returnButton, x1, y2);
	}

	@Override
	public void onActivate (Pressable widget) {
		if (widget == quitButton) {
			// Quit hands off to the host's startTransition with true.
			host.startTransition (true);
		} else if (widget == saveGameButton) {
			GameScene.quickSave();
		} else if (widget == settingsButton) {
			// openInventory opens the settings screen.
			host.openInventory();
		} else if (widget == returnButton) {
			close();
		}
	}

	/**
	 * Nothing on this menu is updated while it is open.
	 */
	@Override
	public void onIdle() {
	}

	@Override
	public void drawWidgets() {
		// The shade reaches 20 pixels past the button column on every side, from the quit button's
		// top to the return button's bottom. It is filled before the widgets so they draw over it.
		int x1 = quitButton.x - 20;
		int y1 = quitButton.y - 20;
		int width = quitButton.getWidth() + 40;
		int height = returnButton.y + returnButton.getHeight() + 20 - y1;
		Texture2.fillRect (shadowTint, offsetX + x1, offsetY + y1, width, height);

		super.drawWidgets();
	}

	@Override
	public boolean onKey (int key) {
		if (key == 1) {
			close();
			return true;
		} else {
			return false;
		}
	}

	/** Exit this screen and return to the game. */
	private void close() {
		host.closeWindow (this);
	}

	@Override
	public boolean mousePressed (int x, int y, boolean leftButton) {
		int x2 = x - offsetX, y2 = y - offsetY;
		// A right click inside the menu closes it; left clicks go to the buttons.
		if (!leftButton && x2 >= 0 && y2 >= 0 && x2 < getWidth2() && y2 < getHeight()) {
			close();
			return true;
		}
		return super.mousePressed (x, y, leftButton);
	}
}
