/*
 * Builds a battle result window from an ItemStats record. The constructor chooses victory or
 * defeat texts by result.locked and maps result.limit onto one of four description keys. It
 * creates the message, xp and fame labels only when their data exist, and leaves them null
 * otherwise. setBounds then places the labels and centers the text block by counting which labels
 * exist, while drawWidgets paints the frame, two shield panels and the per-type counts from
 * buyUnits and sellUnits. okButton, key code 1 and a right click all end in listener.closeWindow,
 * and widgetAt picks the hoverTooltip that drawWidgets shows.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.Widget;
import com.fenletec.data.UnitType;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.ItemStats;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

public final class BattleResultWindow extends Screen 
{
	private IconLabel titleLabel;
	private IconLabel subtitleLabel;
	private IconLabel messageLabel;
	private IconLabel descriptionLabel;
	private IconLabel xpBonusLabel;
	private IconLabel fameBonusLabel;
	private IconLabel attackerCasualtiesLabel;
	private IconLabel defenderCasualtiesLabel;
	private Button okButton;
	
	private ItemStats result;
	
	private GameScene listener;
	
	private ShieldIcon attackerPanel;
	private ShieldIcon defenderPanel;
	
	public BattleResultWindow(GameScene grml, ItemStats battle)
	{
		listener = grml;
		result = battle;
		String desc;
		// Both result.total and result.slots index UnitManager.units directly, so each must be a
		// valid index or the lookups throw ArrayIndexOutOfBoundsException.
		attackerPanel = UnitManager.units[result.total].shield;
		defenderPanel = UnitManager.units[result.slots].shield;
		UnitManager.units[result.total].refreshPanels(result.total);
		UnitManager.units[result.slots].refreshPanels(result.slots);
		if (result.locked)
		{
			titleLabel = new IconLabel(Strings.translate("battle.victory1"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
			subtitleLabel = new IconLabel(Strings.format("battle.victory2", UnitManager.units[result.slots].name), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
			// A null result.label would throw NullPointerException here; an empty one leaves
			// messageLabel null, so setBounds skips its row.
			if (!result.label.equals("")) messageLabel = new IconLabel(result.label, 0, Textures.fontSmallRenderer, null, 0, 0, null, 0); else messageLabel = null;
			// The bands are at most 25, 26 to 50, 51 to 75, and above 75, so a limit of 60 picks
			// victory_desc3 and any negative value falls into the first band.
			if (result.limit <= 25) desc = Strings.translate("battle.victory_desc1"); else if (result.limit <= 50) desc = Strings.translate("battle.victory_desc2");
			else if (result.limit <= 75) desc = Strings.translate("battle.victory_desc3"); else desc = Strings.translate("battle.victory_desc4");
			// The fame figure is the defender's ransomValue() divided by 100 with integer
			// division, so 250 shows 2 and anything under 100 shows 0.
			fameBonusLabel = new IconLabel(Strings.format("battle.fame_bonus", Character.valueOf(Textures.charK), Integer.valueOf(UnitManager.units[result.slots].ransomValue() / 100)), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		} else {
			titleLabel = new IconLabel(Strings.translate("battle.defeat1"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
			subtitleLabel = new IconLabel(Strings.format("battle.defeat2", UnitManager.units[result.slots].name), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
			okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("blast"), Textures.fontSmallRenderer, 0);
			messageLabel = null;
			// The defeat branch uses the same four limit bands as the victory branch, with defeat
			// keys.
			if (result.limit <= 25) desc = Strings.translate("battle.defeat_desc1"); else if (result.limit <= 50) desc = Strings.translate("battle.defeat_desc2");
			else if (result.limit <= 75) desc = Strings.translate("battle.defeat_desc3"); else desc = Strings.translate("battle.defeat_desc4");
			fameBonusLabel = null;
		}
		descriptionLabel = new IconLabel(desc, 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		// Only a positive weight produces the xp line; zero or negative leaves xpBonusLabel null.
		if (result.weight > 0) xpBonusLabel = new IconLabel(Strings.format("battle.xp_bonus", Integer.valueOf(result.weight)), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0); else xpBonusLabel = null;
		attackerCasualtiesLabel = new IconLabel(Strings.translate("battle.attacker_casualties"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		defenderCasualtiesLabel = new IconLabel(Strings.translate("battle.defender_casualties"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
	}
	
	public final void onIdle() { }
	
	public final void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		int line = 10;
		addWidget(titleLabel, (width - titleLabel.getWidth()) / 2, line);
		// Skips past the big title line plus a 4 pixel gap.
		line += Textures.fontBigRenderer.lineHeight() + (14 - 10);
		final int lineHeight = Textures.fontSmallRenderer.lineHeight();
		final int lineSpace = Textures.fontSmallRenderer.lineHeight() / 2;
		// The row count starts at 2 and grows by one for each of description, message and fame
		// that is non-null. With lineHeight 16, lineSpace 8 and a count of 4, the offset is (168 -
		// 96) / 2 = 36.
		int lineForce = 2;
		if (descriptionLabel != null) lineForce++;
		if (messageLabel != null) lineForce++;
		if (fameBonusLabel != null) lineForce++;
		// center the text block vertically within the 168 pixel area
		line += (168 - (lineHeight + lineSpace) * lineForce) / 2;
		addWidget(subtitleLabel, (width - subtitleLabel.getWidth()) / 2, line);
		line += lineHeight + lineSpace;
		addWidget(descriptionLabel, (width - descriptionLabel.getWidth()) / 2, line);
		if (xpBonusLabel != null)
		{
			line += lineHeight + lineSpace;
			addWidget(xpBonusLabel, (width - xpBonusLabel.getWidth()) / 2, line);
		}
		if (messageLabel != null)
		{
			line += lineHeight + lineSpace;
			addWidget(messageLabel, (width - messageLabel.getWidth()) / 2, line);
		}
		if (fameBonusLabel != null)
		{
			line += lineHeight + lineSpace;
			addWidget(fameBonusLabel, (width - fameBonusLabel.getWidth()) / 2, line);
		}
		// The casualty row sits at a fixed position below the 168 pixel area, whatever number of
		// text rows was placed above.
		line = 10 + (Textures.fontBigRenderer.lineHeight() + 14 - 10) + 168;
		addWidget(attackerCasualtiesLabel, 20, line);
		addWidget(defenderCasualtiesLabel, width - 20 - defenderCasualtiesLabel.getWidth(), line);
		// The OK button is centered horizontally, 14 pixels above the bottom edge; the parameter x
		// is simply reused.
		line = height - okButton.getHeight() - 14;
		x = (width - okButton.getWidth()) / 2;
		addWidget(okButton, x, line);
	}
	
	public final void drawWidgets()
	{
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		// Both shield panels start just below the title band; the right one sits 144 pixels in
		// from the right edge.
		int line = offsetY + Textures.fontBigRenderer.lineHeight() + 14;
		if (attackerPanel != null) attackerPanel.draw(offsetX, line);
		if (defenderPanel != null) defenderPanel.draw(offsetX + width - 144, line);
		// The unit rows start 248 pixels plus one small line plus 10 below the panel top.
		line += 248 + Textures.fontSmallRenderer.lineHeight() + 10;
		int count = UnitType.count();
		int unitX = offsetX + 20;
		boolean both = false;
		// Types are walked in ascending order, and each type with a positive buyUnits count is
		// drawn 72 pixels further right. both records whether anything was drawn, so that "none"
		// appears at a quarter of the width otherwise.
		for (byte type = 0 ; type < count ; ++type)
		{
			if (result.buyUnits[type] > 0)
			{
				UnitType.drawIcon(type, unitX + 36, line);
				Textures.fontSmallRenderer.drawText(Integer.toString(result.buyUnits[type]), unitX + 36, line + 10, 0, 2);
				unitX += 72;
				both = true;
			}
		}
		if (!both)
		{
			int labelX = offsetX + width / 4;
			Textures.fontSmallRenderer.drawText(Strings.translate("none"), labelX, line - 35, 0, 2);
		}
		unitX = offsetX + width - 20;
		both = false;
		// This mirrors the left group: starting from the right edge and walking types downward
		// places the highest drawn type nearest that edge.
		for (byte type = (byte)(count - 1) ; type >= 0 ; --type)
		{
			if (result.sellUnits[type] > 0)
			{
				UnitType.drawIcon(type, unitX - 36, line);
				Textures.fontSmallRenderer.drawText(Integer.toString(result.sellUnits[type]), unitX - 36, line + 10, 0, 2);
				unitX -= 72;
				both = true;
			}
		}
		if (!both)
		{
			int labelX = offsetX + width * 3 / 4;
			Textures.fontSmallRenderer.drawText(Strings.translate("none"), labelX, line - 35, 0, 2);
		}
		// Base widgets draw after the custom graphics so they sit on top, and the tooltip comes
		// last so it covers everything.
		super.drawWidgets();
		if (hoverTooltip != null) hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}
	
	public final void onActivate(Pressable opl)
	{
		// Only okButton closes the window; any other pressable is ignored.
		if ((opl != null) && (opl == okButton)) close();
	}
	
	public final boolean onKey(int key)
	{
		// Key 1 closes the window only when the base screen did not consume the key, and true is
		// returned only in that case.
		if (!super.onKey(key) && key == 1)
		{
			close();
			return true;
		}
		return false;
	}
	
	public final boolean mousePressed(int x, int y, boolean leftButton)
	{
		// Local coordinates are needed for the bounds test against getWidth2 and getHeight2.
		x -= offsetX;
		y -= offsetY;
		// A right click inside the window closes it; other presses are passed on in screen
		// coordinates.
		if ((!leftButton) && (x >= 0) && (y >= 0) && (x < getWidth2()) && (y < getHeight2()))
		{
			close();
			return true;
		}
		return super.mousePressed(x + offsetX, y + offsetY, leftButton);
	}
	
	private void close() { listener.closeWindow(this); }
	
	/**
	 * Widgets take precedence; hoverTooltip is recomputed only when no widget lies under the
	 * pointer.
	 */
	public final Widget widgetAt(int x, int y)
	{
		Widget result;
		if ((result = super.widgetAt(x, y)) == null)
		{
			x -= offsetX;
			y -= offsetY;
			hoverTooltip = null;
			// hovering over a side's shield panel shows that side's details
			int line = Textures.fontBigRenderer.lineHeight() + 14 + 19;
			// The hit box is 106 by 130 pixels, starting 19 pixels in and 19 pixels below the
			// title band. this.result is required because the local variable result hides the
			// field.
			if ((attackerPanel != null) && (x >= 19) && (y >= line) && (x < 19 + 106) && (y < line + 130)) hoverTooltip = UnitManager.units[this.result.total].infoPanel;
			if ((hoverTooltip == null) && (defenderPanel != null))
			{
				// Shifting x by the right panel's offset lets the same box test serve the right
				// panel.
				x -= width - 144;
				if ((x >= 19) && (y >= line) && (x < 19 + 106) && (y < line + 130)) hoverTooltip = UnitManager.units[this.result.slots].infoPanel;
			}
		}
		return result;
	}
}
