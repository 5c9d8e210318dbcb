/*
 * Renders one selectable row of a squad list, or, for a null squad, the header row with column
 * tooltips. A row can be selected only while its squad has members and is at home. setSelected
 * enforces this, a left press toggles the selection, and disabling clears it. Texts, the morale
 * colour and the reason tooltip are fixed at construction, and the slot is returned as the
 * selection group.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Selectable;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;

public final class SquadListRow extends Widget
  implements Selectable
{
  private int slot;
  private boolean selected;
  private String levelText;
  private String nameText;
  private String countText;
  private String moraleText;
  private int moraleLevel;
  private TextPanel levelLabel;
  private TextPanel moraleLabel;
  private TextPanel membersLabel;
  public Squad squad;
  private int width;
  private int height;

  public SquadListRow(Squad squad, int width, int height, int slot) {
    this.width = width;
    this.height = height;
    this.slot = slot;
    this.selected = false;
    this.squad = squad;
    this.tooltip = null;

    if (this.squad != null) {
      // visible is fixed from isVisible here, and setVisible below ignores later calls.
      this.visible = isVisible();
      this.levelText = (this.squad.memberCount + " / 8");
      this.nameText = this.squad.describeStatus();

      // Only unselectable rows get a tooltip giving the reason, and an empty squad takes
      // precedence over not being at home. Selectable rows keep a null tooltip.
      if (this.squad.memberCount <= 0) {
        this.tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        this.tooltip.addLine(Strings.translate("squad.empty"), 2);
      }
      else if (!this.squad.isAtHome()) {
        this.tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        this.tooltip.addLine(Strings.translate("squad.not_home"), 2);
      }

      int strength;
      // Strength and morale are handled as in SquadDetailRow: strength is blank when not positive,
      // and morale below 34 gets colour 2, below 68 colour 3, else colour 1.
      if ((strength = this.squad.averageStrength()) > 0)
        this.countText = Integer.toString(strength);
      else {
        this.countText = "";
      }

      int morale = this.squad.getMoralePercent();
      this.moraleText = Integer.toString(morale);

      if (morale < 34)
        this.moraleLevel = 2;
      else if (morale < 68)
        this.moraleLevel = 3;
      else
        this.moraleLevel = 1;
    }
    else
    {
      this.visible = false;

      this.levelLabel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      this.levelLabel.addLine(Strings.translate("squad.level"), 0);

      this.moraleLabel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      this.moraleLabel.addLine(Strings.translate("squad.morale"), 0);

      this.membersLabel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      this.membersLabel.addLine(Strings.translate("squad.members"), 0);
    }
  }

  @Override
  public final void setVisible(boolean visible)
  {
  }

  @Override
  public final boolean isVisible()
  {
    if (this.squad != null) {
      // A squad can be selected only while it is at home; memberCount > 0 keeps empty squads
      // out.
      return (this.squad.memberCount > 0) && (this.squad.isAtHome());
    }

    return false;
  }

  @Override
  public final int getWidth()
  {
    return this.width;
  }

  @Override
  public final int getHeight()
  {
    return this.height;
  }

  @Override
  public final void draw(int x, int y) {
    int actualHeight = this.height - 2;
    // The icon is square, two pixels shorter than the row.
    int iconWidth = actualHeight * 64 / 64;
    // There is no button column, so the offsets are used directly: name at 60, level at 380,
    // morale at 420, members at 470 and status at 530.
    int iconX = x + 30;
    int nameX = x + 60;
    int membersX = x + 470;
    int statusX = x + 530;
    int moraleX = membersX - 50;
    int levelX = membersX - 90;
    String status;
    int y1;
    int x2;
    int color;
    if (this.squad == null)
    {
      int rowY = y + (this.height - Textures.fontBigRenderer.getLineHeight());

      Textures.fontBigRenderer.drawText(
        Strings.translate("squad"), x, rowY, 0, 0);

      Textures.fontBigRenderer.drawText(Textures.charR + "", levelX, rowY, 0, 0);
      Textures.fontBigRenderer.drawText(Textures.charM + "", moraleX, rowY, 0, 0);
      Textures.fontBigRenderer.drawText(Textures.charH + "", membersX, rowY, 0, 0);
      Textures.fontBigRenderer.drawText(
        Strings.translate("status"), statusX, rowY, 0, 0);
    }
    else {
      Texture2.fillRect(Textures.panelBackground, x, y, this.width, this.height);

      boolean selectable = isVisible();
      int textY = y + this.height / 2;

      // The check box is drawn only for selectable rows, using frame 1 when selected.
      if (selectable) {
        Textures.checkSprite.drawSprite(this.selected ? 1 : 0, x, textY - 
          Textures.checkSprite.tileHeight / 2);
      }

      if (this.squad.isAtHome()) {
        this.squad.homeSprite.drawScaled(iconX, textY - actualHeight / 2, iconWidth, actualHeight);
      }
      else {
        this.squad.marchSprite.drawScaled(iconX, textY - actualHeight / 2, iconWidth, actualHeight);
      }

      y1 = textY - Textures.fontSmallRenderer.getLineHeight() / 2;
      Textures.fontSmallRenderer.drawText(this.squad.name, nameX, y1, 0, 0);

      Textures.fontSmallRenderer.drawText(this.countText, levelX + 4, y1, 0, 0);
      Textures.fontSmallRenderer.drawText(this.moraleText, moraleX + 1, y1, this.moraleLevel, 0);
      Textures.fontSmallRenderer.drawText(this.levelText, membersX + 1, y1, 0, 0);

      x2 = statusX;
      status = this.nameText;
      // Unselectable rows draw their status in colour 2.
      color = selectable ? 0 : 2;

      Textures.fontSmallRenderer.drawText(status, x2, y1, color, 0);
    }
  }

  @Override
  public final boolean onPress(int x, int y, boolean leftButton)
  {
    if (leftButton)
    {
      // The toggle goes through setSelected, so a press on an unselectable row leaves it
      // unselected.
      setSelected(!this.selected);
      return true;
    }

    return false;
  }

  @Override
  public final boolean onRelease(int x, int y, boolean leftButton)
  {
    // Selection happens on press, so releases are never consumed.
    return false;
  }

  @Override
  public final void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    if (!enabled)
      this.selected = false;
  }

  @Override
  public final boolean accepts(int x, int y)
  {
    return true;
  }

  @Override
  public final boolean isSelected() {
    return this.selected;
  }

  @Override
  public final void setSelected(boolean selected) {
    // Rechecking isVisible stops a squad that has left home or lost its members from being
    // selected, and clears any earlier selection.
    if (isVisible())
      this.selected = selected;
    else
      this.selected = false;
  }

  @Override
  public final int getGroup()
  {
    return this.slot;
  }

  @Override
  public final TextPanel getTooltip(int x, int y) {
    if (this.squad == null) {
      // Header tooltips are hit-tested on local x: 380–404 for level, 420–444 for morale and
      // 470–494 for members, matching where draw places each column.
      if ((x >= 380) && (x <= 404))
        return this.levelLabel;
      if ((x >= 420) && (x <= 444))
        return this.moraleLabel;
      if ((x >= 470) && (x <= 494)) {
        return this.membersLabel;
      }
    }

    // Squad rows show the same tooltip anywhere on the row, and it is null when the row is
    // selectable.
    return this.tooltip;
  }
}
