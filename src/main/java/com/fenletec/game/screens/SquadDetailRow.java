/*
 * Renders one row of a squad table with a dismiss button at its right end. When built with a null
 * squad, it renders the table's header row with per-column tooltips instead. Strength, morale and
 * status texts are computed once in the constructor, while the busy and at-home state is read
 * again on every draw. isVisible (squad present and not busy) picks the button frame, the tooltip
 * text and the status colour, and setVisible is ignored. Every column is shifted left by the
 * dismiss button's tile width.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Pressable;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;

public final class SquadDetailRow extends Widget implements Pressable
{
  private boolean pressed;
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

  public SquadDetailRow(Squad squad, int width, int height) {
    this.width = width;
    this.height = height;
    this.pressed = false;
    this.squad = squad;
    this.tooltip = null;

    if (this.squad != null) {
      // visible comes from isVisible, so it is true only when the squad is not busy, and it
      // decides which tooltip text is built.
      this.visible = isVisible();
      this.levelText = (this.squad.memberCount + " / 8");
      this.nameText = this.squad.describeStatus();

      if (this.visible) {
        this.tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        this.tooltip.addLine(Strings.translate("dismiss"), 0);

        // This compares the morale field itself, not the getMoralePercent value shown in the
        // morale column.
        if (this.squad.morale < 1260) {
          this.tooltip.addLine("", 0);
          this.tooltip.addLine(Strings.translate("dismiss.desc"), 3);
        }
      }
      else {
        this.tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        this.tooltip.addLine(Strings.translate("dismiss.cant"), 2);
      }

      int strength;
      // A non-positive average strength leaves the column blank instead of showing 0 or a negative
      // number.
      if ((strength = this.squad.averageStrength()) > 0)
        this.countText = Integer.toString(strength);
      else {
        this.countText = "";
      }

      int morale = this.squad.getMoralePercent();
      this.moraleText = Integer.toString(morale);

      // The morale percent picks the colour index: below 34 gives 2, 34 to 67 gives 3, and 68 and
      // up gives 1. For example, 50 draws in colour 3.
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

  /**
   * Requests are ignored; visibility always comes from isVisible, which follows the squad's busy
   * state.
   */
  @Override
  public final void setVisible(boolean visible)
  {
  }

  @Override
  public final boolean isVisible()
  {
    if (this.squad == null)
      return false;
    if (!this.squad.isBusy()) {
      return true;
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
  public final void draw(final int x, final int y) {
    int iconHeight = this.height - 2;
    // The icon is square, two pixels shorter than the row.
    int iconWidth = iconHeight * 64 / 64;
    // With a 24-pixel dismiss tile, for example, the icon starts at x + 6 and the name at x + 36.
    int iconX = x + 30 - Textures.dismissButtonSprite.tileWidth;
    int nameX = x + 60 - Textures.dismissButtonSprite.tileWidth;
    int membersX = x + 470 - Textures.dismissButtonSprite.tileWidth;
    int statusX = x + 530 - Textures.dismissButtonSprite.tileWidth;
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

      boolean selectable;
      int buttonFrame;
      // Frame 2 marks the dismiss button as unavailable; otherwise frame 1 shows while pressed.
      if ((selectable = isVisible()) == true) {
        buttonFrame = this.pressed ? 1 : 0;
      }
      else {
        buttonFrame = 2;
      }

      int centerY = y + this.height / 2;
      int buttonX = x + this.width - Textures.dismissButtonSprite.tileWidth;

      Textures.dismissButtonSprite.drawSprite(buttonFrame, buttonX, centerY - 
        Textures.dismissButtonSprite.tileHeight / 2);

      Textures.menuIconFrames.drawSprite(1, buttonX + (Textures.dismissButtonSprite.tileWidth - Textures.menuIconFrames.tileWidth) / 2, centerY - 
        Textures.menuIconFrames.tileHeight / 2);

      if (this.squad.isAtHome()) {
        this.squad.homeSprite.drawScaled(iconX, centerY - iconHeight / 2, iconWidth, iconHeight);
      }
      else {
        this.squad.marchSprite.drawScaled(iconX, centerY - iconHeight / 2, iconWidth, iconHeight);
      }

      y1 = centerY - Textures.fontSmallRenderer.getLineHeight() / 2;
      Textures.fontSmallRenderer.drawText(this.squad.name, nameX, y1, 0, 0);

      Textures.fontSmallRenderer.drawText(this.countText, levelX + 4, y1, 0, 0);
      Textures.fontSmallRenderer.drawText(this.moraleText, moraleX + 1, y1, this.moraleLevel, 0);
      Textures.fontSmallRenderer.drawText(this.levelText, membersX + 1, y1, 0, 0);

      x2 = statusX;
      status = this.nameText;
      // Status text gets colour 2 when the squad is busy.
      color = selectable ? 0 : 2;

      Textures.fontSmallRenderer.drawText(status, x2, y1, color, 0);
    }
  }

  @Override
  public final TextPanel getTooltip(int x, int y) {
    int adjustedX;
    if (this.squad == null) {
      // Adding the tile width back undoes the shift applied to the columns in draw. A local x from
      // 380 - tile width to 404 - tile width therefore hits the level column, which starts at 380
      // - tile width.
      if (((adjustedX = x + Textures.dismissButtonSprite.tileWidth) >= 380) && (adjustedX <= 404))
        return this.levelLabel;
      if ((adjustedX >= 420) && (adjustedX <= 444))
        return this.moraleLabel;
      if ((adjustedX >= 470) && (adjustedX <= 494)) {
        return this.membersLabel;
      }
    }
    else if (isWithinDismissArea(x)) {
      return this.tooltip;
    }

    return null;
  }

  @Override
  public final void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    if (!this.enabled) {
      this.pressed = false;
    }
  }

  @Override
  public final void cancelPress(boolean leftButton)
  {
    this.pressed = false;
  }

  @Override
  public final boolean accepts(int x, int y)
  {
    // Squad rows take input only over the dismiss area. The header row accepts everywhere, but
    // onPress still requires the dismiss area.
    if ((this.squad != null) && (!isWithinDismissArea(x))) {
      return false;
    }
    return true;
  }

  @Override
  public final boolean onPress(int x, int y, boolean leftButton)
  {
    if ((leftButton) && (isWithinDismissArea(x)))
    {
      this.pressed = true;
      return true;
    }

    return false;
  }

  @Override
  public final boolean onRelease(int x, int y, boolean leftButton)
  {
    // A click completes only if the release is also over the dismiss area.
    if ((this.pressed) && (leftButton) && (isWithinDismissArea(x)))
    {
      this.pressed = false;
      return true;
    }

    return false;
  }

  private boolean isWithinDismissArea(int x) {
    // Expects x relative to the row's left edge, matching where draw places the button.
    return x >= this.width - Textures.dismissButtonSprite.tileWidth;
  }
}
