/*
 * Presents one production offer from a unit, together with an advisor, that unit's portrait and a
 * text notice, and up to three choices: hold, accept and throw away. The constructor decides which
 * buttons exist from canAfford and allowHold. setBounds places them in fixed slots, and onActivate
 * updates the shared ProductionOrder before close hands the dialog back to the parent scene and
 * processes city input. Hovering the portrait sets the unit's info panel as the tooltip, which
 * drawWidgets shows last.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ProductionOrder;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

public final class OfferDialog extends Screen {
	private IconLabel titleLabel;
	private TextBlock bodyText;
	private Button holdButton;
	private Button acceptButton;
	private Button throwAwayButton;
	private ShieldIcon portrait;
	private GameScene parent;
	private ProductionOrder offer;
	
	public OfferDialog (final GameScene parent, final String title, final String notice, final ProductionOrder pOffer, final int canAfford, final boolean allowHold) {
		// The offer's priority is used as an index into UnitManager.units, so it must be a valid
		// unit index; the same unit supplies the portrait and the hover panel.
		final Noble unitHistory = UnitManager.units[pOffer.priority];
		unitHistory.refreshPanels (pOffer.priority);
		
		this.parent = parent;
		offer = pOffer;
		
		titleLabel = new IconLabel (title, 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		
		// The text wraps to 640 minus the advisor grid width and the 115-pixel portrait.
		bodyText = new TextBlock (notice, Textures.fontSmallRenderer, 0, 2, 640 - FaceSprite.gridWidth - 115);
		portrait = UnitManager.units[pOffer.priority].shield;
		
		// No Accept button exists when canAfford is zero or less. A canAfford below the offer's
		// amount puts canAfford and the item kind on the button's label.
		if (canAfford > 0) {
			if (canAfford < pOffer.amount) {
				acceptButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("accept") + " " + canAfford+ Item.formatLabel (pOffer.kind, false), Textures.fontSmallRenderer, 0);
			} else {
				acceptButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("accept"), Textures.fontSmallRenderer, 0);
			}
		} else {
			acceptButton = null;
		}
		
		if (allowHold) {
			holdButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("hold_on"), Textures.fontSmallRenderer, 0);
		} else {
			holdButton = null;
		}
		
		throwAwayButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("throw_away"), Textures.fontSmallRenderer, 0);
	}

	@Override
	public final void setBounds (int xIn, int yIn, int widthIn, int heightIn) {
		super.setBounds (xIn, yIn, widthIn, heightIn);
		
		// Labels
		addWidget (titleLabel, 10, 10);
		
		// Buttons
		final int y = height - throwAwayButton.getHeight() - 14;
		// The row always holds three equal-width slots, whether or not hold or accept exist. With
		// a width of 640 and 120-pixel buttons, xDiv is (640 - 360) / 6 = 46, so the slots start
		// at 92, 258 and 424.
		final int xDiv = (width - 3 * throwAwayButton.getWidth ()) / 6;
		int x = xDiv * 2;
		
		if (holdButton != null) {
			addWidget (holdButton, x, y);
		}
		
		x += xDiv + throwAwayButton.getWidth ();
		
		if (acceptButton != null) {
			addWidget (acceptButton, x, y);
		}
		
		x += xDiv + throwAwayButton.getWidth ();
		
		addWidget (throwAwayButton, x, y);
	}
	
	@Override
	public final void onActivate (Pressable source) {
		if (source == throwAwayButton) {
			offer.active = false;
			close ();
		} else if (source == holdButton && holdButton != null) {
			offer.urgent = true;
			// Holding marks the offer urgent and sets startedTick 3600 ticks past the current
			// tick.
			offer.startedTick = CityState.getTick () + 3600;
			close ();
		} else if (source == acceptButton && acceptButton != null) {
			CityState.buildings.acceptOffer (offer.kind, offer.amount, true, offer.keepOpen);
			offer.active = false;
			close ();
		}
	}

	@Override
	public final boolean onKey (int key) {
		return false;
	}
	
	@Override
	public final void drawWidgets () {
		Textures.drawWindowFrame (offsetX, offsetY, width, height);
		super.drawWidgets ();
		
		final int uy = titleLabel.y + Textures.fontBigRenderer.getLineHeight () + 14;
		final int db = throwAwayButton.y - 10;
		// Advisor, portrait and text are centred vertically between a point 14 pixels below the
		// title line and a point 10 pixels above the buttons.
		final int centerY = offsetY + (uy + db) / 2;
		
		// Draw advisor
		CityState.advisorPanel.render (offsetX + 10, centerY - FaceSprite.gridHeight / 2);
		
		// Draw portrait
		if (portrait != null) {
			// The 115 by 134 portrait sits 10 pixels in from the right edge, with its centre at
			// centerY.
			portrait.drawScaled (offsetX + width - 10 - 115, centerY - 67, 115, 134);
		}
		
		final int availableWidth = width - 10 * 2 - FaceSprite.gridWidth - 115;
		// The x passed is the midpoint of the space between the advisor grid and the portrait.
		bodyText.draw (offsetX + 10 + FaceSprite.gridWidth + availableWidth / 2, centerY - bodyText.height / 2);
		
		if (hoverTooltip != null) {
			hoverTooltip.show (GameDisplay.getMouseX (), GameDisplay.getMouseY ());
		}
	}
	
	private void close () {
		parent.closeWindow (this);
		CityState.processInput ();
	}
	
	@Override
	public final Widget widgetAt (int gx, int gy) {
		Widget found = super.widgetAt (gx, gy);
		
		if (found == null && portrait != null) {
			gx -= offsetX;
			gy -= offsetY;
			
			// These values must match drawWidgets. The hover box starts 15 pixels inside the
			// portrait's left and top edges and is 84 by 103 pixels, so the portrait's outer
			// margin does not show the panel.
			final int upx = width - 10 - 115 + 15;
			final int uy = titleLabel.y + Textures.fontBigRenderer.getLineHeight() + 14;
			final int db = throwAwayButton.y - 10;
			final int upy = (uy + db) / 2 - 67 + 15;
			
			if (gx >= upx && gy >= upy
			&& gx < upx + 84
			&& gy < upy + 103) {
				// Only the tooltip changes here; found is still returned as null.
				hoverTooltip = UnitManager.units[offer.priority].infoPanel;
			}
		}
		
		return found;
	}
}
