/*
 * Shows a noble's request as a screen with a title, body text, the advisor panel on the left, the
 * noble's shield on the right, and a row of dispatch, optional hold on and decline buttons. The
 * constructor refreshes the noble's panels and builds the button tooltips from the shared units
 * array. setBounds places the title and buttons, and drawWidgets centres the portrait and text in
 * the space between them. A button press either resolves the request, responds to it, or just
 * closes, and close then hands control back to the host scene.
 */
package com.fenletec.game.screens;

import static com.fenletec.engine.UnitManager.units;
import static com.fenletec.build.CityState.advisorPanel;
import static com.fenletec.world.building.Textures.buttonSprite;
import static com.fenletec.world.building.Textures.fontBigRenderer;
import static com.fenletec.world.building.Textures.fontSmallRenderer;
import static com.fenletec.world.building.Textures.panelBackground;

import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.build.CityState;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;
import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;

/** A dialog in which the player answers a noble's request by dispatching, holding on
 * or declining. */
public final class DecisionDialog extends Screen {

	private IconLabel titleLabel;
	private TextBlock bodyText;
	private Button holdOnButton, dispatchButton, declineButton;
	private ShieldIcon portrait;

	private GameScene host;
	/**
	 * Index into the shared units array; every call on the noble passes it back again.
	 */
	private int index;

	public DecisionDialog (GameScene host, String title, String text, int index,
	                       boolean holdOn) {
		this.host = host;
		this.index = index;

		// This runs before the noble is read below, so the dialog uses refreshed panels.
		units[this.index].refreshPanels (this.index);

		// init widgets
		titleLabel = new IconLabel (title, 0, fontBigRenderer, null, 0, 0, null, 0);
		// Text column width for a 640 pixel window: what remains after the advisor panel grid
		// width and the 115 pixel portrait.
		int textWidth = 640 - FaceSprite.gridWidth - 115;
		bodyText = new TextBlock (text, fontSmallRenderer, 0, 2, textWidth);
		Noble noble = units[this.index];
		portrait = noble.shield;
		dispatchButton = new Button (buttonSprite, 0, 1, Strings.translate ("dispatch"),
				fontSmallRenderer, 0);
		if (holdOn) {
			holdOnButton = new Button (buttonSprite, 0, 1, Strings.translate ("hold_on"),
					fontSmallRenderer, 0);
		} else {
			holdOnButton = null;
		}
		declineButton = new Button (buttonSprite, 0, 1,
				Strings.translate ("decline"), fontSmallRenderer, 0);

		// get tooltips
		if (UnitManager.isPlayerState (this.index)) {
			// For the player's own state, only decline gets a tooltip, listing two fixed opinion
			// penalties of -50 and -25.
			TextPanel t = new TextPanel (fontSmallRenderer, panelBackground, 6, 480);
			t.addLine (Strings.format ("get.opinion_penalty", -50), 2);
			t.addLine (Strings.format ("get.opinion_penalty_liege", -25), 2);
			declineButton.setTooltip (t);
		} else {
			// dispatch
			TextPanel t = new TextPanel (fontSmallRenderer, panelBackground, 6, 480);
			// The dispatch bonus and the decline penalty below both come from modifierAmount on
			// the requested goods and amount; they differ only in the byte kind, 5 here and 4
			// below.
			int amount = noble.modifierAmount ((byte) 5,
					noble.requestGoods, noble.requestAmount, false);
			t.addLine (Strings.format ("get.opinion_bonus", amount), 1);
			dispatchButton.setTooltip (t);

			// decline
			t = new TextPanel (fontSmallRenderer, panelBackground, 6, 480);
			amount = noble.modifierAmount ((byte) 4,
					noble.requestGoods, noble.requestAmount, false);
			t.addLine (Strings.format ("get.opinion_penalty", amount), 2);
			declineButton.setTooltip (t);
		}
	}

	@Override
	public void setBounds (int x, int y, int width, int height) {
		super.setBounds (x, y, width, height);

		addWidget (titleLabel, 10, 10);

		// place the buttons, including hold on if available
		int y1 = this.height - 7 - declineButton.getHeight() - 7;
		// x1 is both the gap between buttons and half of each side margin, so the margins plus the
		// buttons add up to 6 * x1 + 3 * width. Example: a width of 640 and 150 pixel buttons give
		// x1 = 31 and buttons at 62, 243 and 424. The first slot stays empty when there is no hold
		// on button.
		int x1 = (this.width - 3 * declineButton.getWidth()) / 6;
		if (holdOnButton != null) addWidget (holdOnButton, 2*x1, y1);
		addWidget (dispatchButton, 2*x1 + x1 + declineButton.getWidth(), y1);
		addWidget (declineButton, 2*x1 + 2*(x1 + declineButton.getWidth()), y1);
	}

	@Override
	public void onActivate (Pressable widget) {
		if (widget == declineButton) {
			// Declining resolves the tribute with false and then closes.
			units[index].resolveTribute (false, index);
			close();
		} else if (widget == holdOnButton && holdOnButton != null) {
			// Hold on closes without answering the request. The null test stops a null widget from
			// matching when no hold on button exists.
			close();
		} else if (widget == dispatchButton) {
			// Dispatch responds to the request instead of resolving it with false.
			units[index].respondTribute (index);
			close();
		}
	}

	@Override
	public boolean onKey (int key) {
		return false;
	}

	@Override
	public void drawWidgets() {
		Textures.drawWindowFrame (offsetX, offsetY, width, height);
		super.drawWidgets();

		// draw portrait and text
		int center = offsetY + ((declineButton.y - 10) +
				(titleLabel.y + fontBigRenderer.init() + 14)) / 2;
		// The vertical centre lies halfway between 14 pixels below the title and 10 pixels above
		// the buttons. Both the advisor panel and the 134 pixel high portrait are centred on it.
		advisorPanel.render (offsetX + 10, center - FaceSprite.gridHeight / 2);
		if (portrait != null)
			portrait.drawScaled (offsetX + width - 10 - 115, center - 67, 115, 134);
		// Unlike the constructor's 640 based width, this one follows the real window width less 20
		// pixels of margins. The text is drawn at the middle of that column, raised by half its
		// height.
		int textWidth = width - 20 - FaceSprite.gridWidth - 115;
		bodyText.draw (offsetX + 10 + FaceSprite.gridWidth + textWidth / 2,
				center - bodyText.height / 2);

		// draw tooltip
		if (hoverTooltip != null)
			hoverTooltip.show (GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}

	/** Exit this screen and return to the game. */
	private void close() {
		// CityState.processInput runs only after the window has been removed from the host.
		host.closeWindow (this);
		CityState.processInput();
	}

	@Override
	public Widget widgetAt (int x, int y) {
		Widget w = super.widgetAt (x, y);
		if (w == null && portrait != null) {
			x -= offsetX;
			y -= offsetY;
			// The hit box is the drawn 115 by 134 portrait inset by 15 pixels at the left and top,
			// giving an 84 by 103 area. It uses the same centre formula as drawWidgets, in
			// screen-relative coordinates. The noble's infoPanel becomes the tooltip only when no
			// widget lies under the pointer.
			int x1 = width - 10 - 115 + 15;
			int y1 = ((declineButton.y - 10) +
					(titleLabel.y + fontBigRenderer.init() + 14)) / 2 - 67 + 15;
			if (x >= x1 && y >= y1 && x < x1 + 84 && y < y1 + 103)
				hoverTooltip = units[index].infoPanel;
		}
		return w;
	}
}
