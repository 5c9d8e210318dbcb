package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.build.CityState;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

/**
 * Modal dialog that shows one mail entry: the sender as title, the advisor, the text, the sender's
 * portrait when the entry names a noble, and the entry's own button. With showActions the entry
 * is taken from the history, and back and next step through the older and newer entries.
 */
public final class MailOfferDialog extends Screen {
	private IconLabel titleLabel;
	private TextBlock bodyText;
	private Button okButton;
	private Button backButton;
	private Button nextButton;
	private ShieldIcon portrait;
	private GameScene parent;
	// Position of the shown entry in the history, newest first.
	private int historyIndex;
	
	public MailOfferDialog (final GameScene parent, final MailBox mail, final boolean showActions) {
		this.parent = parent;
		
		titleLabel = new IconLabel ("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		// The text wraps inside a 640-wide window, less the advisor face and the 115-pixel
		// portrait column.
		bodyText = new TextBlock ("", Textures.fontSmallRenderer, 0, 2, 640 - FaceSprite.gridWidth - 115);
		okButton = new Button (Textures.buttonSprite, 0, 1, mail.buttonLabel, Textures.fontSmallRenderer, 0);
		
		if (showActions) {
			backButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("back"), Textures.fontSmallRenderer, 0);
			nextButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("next"), Textures.fontSmallRenderer, 0);
		}
		
		historyIndex = 0;
		show (mail);
	}
	
	// Fills the widgets from an entry; width holds the sending noble's index, 0 for none.
	private void show (final MailBox mail) {
		titleLabel.text = mail.subject;
		bodyText.configure (mail.body, Textures.fontSmallRenderer, 0, 2, 640 - FaceSprite.gridWidth - 115);
		okButton.label = mail.buttonLabel;
		
		// A noble index counts only while it lies inside the unit table and names a live slot;
		// anything else, including 0, shows no portrait.
		if (mail.width > 0 && mail.width < UnitManager.unitCount && UnitManager.units[mail.width] != null) {
			portrait = UnitManager.units[mail.width].shield;
		} else {
			portrait = null;
		}
		
		if (backButton != null) {
			// Back needs an older entry and next a newer one, so with a single entry in the
			// history both are disabled.
			backButton.setEnabled (historyIndex < MailBox.historyCount () - 1);
			nextButton.setEnabled (historyIndex > 0);
		}
	}

	@Override
	public final void setBounds (int xIn, int yIn, int widthIn, int heightIn) {
		super.setBounds (xIn, yIn, widthIn, heightIn);
		
		addWidget (titleLabel, 10, 10);
		
		final int y = height - okButton.getHeight () - 14;
		
		if (backButton == null) {
			addWidget (okButton, (width - okButton.getWidth ()) / 2, y);
			return;
		}
		
		// Same three slots as the offer dialog: back, the entry's button, next.
		final int xDiv = (width - 3 * okButton.getWidth ()) / 6;
		int x = xDiv * 2;
		addWidget (backButton, x, y);
		x += xDiv + okButton.getWidth ();
		addWidget (okButton, x, y);
		x += xDiv + okButton.getWidth ();
		addWidget (nextButton, x, y);
	}
	
	@Override
	public final void onActivate (Pressable source) {
		if (source == null) {
			return;
		}
		
		if (source == okButton) {
			close ();
		} else if (source == backButton && historyIndex < MailBox.historyCount () - 1) {
			historyIndex++;
			show (MailBox.historyAt (historyIndex));
		} else if (source == nextButton && historyIndex > 0) {
			historyIndex--;
			show (MailBox.historyAt (historyIndex));
		}
	}

	@Override
	public final boolean onKey (int key) {
		if (key == 1) {
			close ();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean mousePressed (int x, int y, boolean leftButton) {
		// A right press inside the window closes it, as in the message screen.
		if (!leftButton && x - offsetX >= 0 && y - offsetY >= 0 && x - offsetX < getWidth2 () && y - offsetY < getHeight ()) {
			close ();
			return true;
		}
		
		return super.mousePressed (x, y, leftButton);
	}
	
	@Override
	public final void drawWidgets () {
		Textures.drawWindowFrame (offsetX, offsetY, width, height);
		super.drawWidgets ();
		
		// The advisor, portrait and text are centred on the band between the title and the
		// buttons.
		final int uy = titleLabel.y + Textures.fontBigRenderer.getLineHeight () + 14;
		final int db = okButton.y - 10;
		// uy and db are relative to the window, so offsetY is added once. For a title at y 10,
		// line height 20 and buttons at y 300: uy 44, db 290, centerY offsetY + 167.
		final int centerY = offsetY + (uy + db) / 2;
		
		CityState.advisorPanel.render (offsetX + 10, centerY - FaceSprite.gridHeight / 2);
		
		if (portrait != null) {
			// The portrait is drawn 115 by 134 and centred on centerY (67 is half of 134), 10
			// pixels in from the right edge.
			portrait.drawScaled (offsetX + width - 10 - 115, centerY - 67, 115, 134);
		}
		
		final int availableWidth = width - 10 * 2 - FaceSprite.gridWidth - 115;
		// The x given is the middle of the band between the advisor face and the portrait column.
		bodyText.draw (offsetX + FaceSprite.gridWidth + 10 + availableWidth / 2, centerY - bodyText.height / 2);
	}
	
	private void close () {
		parent.closeWindow (this);
		CityState.processInput ();
	}
}
