/*
 * Draws a 68×109 card for the army at squadIndex, looking it up through CityState.getArmy on every
 * draw and tooltip request. The card starts disabled; showSquad assigns the index, moves the card
 * and enables it. It shows a home or marching sprite, a side icon and the member count. If no army
 * is found, only the frame is drawn and no tooltip is given.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Pressable;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.data.UnitType;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;

public final class SquadCard extends Widget
  implements Pressable
{
  private boolean hovered = false;
  public int squadIndex = -1;

  public SquadCard()
  {
    this.enabled = false;
  }

  public final void showSquad(final int memberIndex, int x, int y) {
    this.squadIndex = memberIndex;
    this.x = x;
    this.y = y;
    setEnabled(true);
  }

  @Override
  public final int getWidth() {
    return 68;
  }

  @Override
  public final int getHeight() {
    return 109;
  }

  @Override
  public final void draw(final int x, final int y)
  {
    // Frame 1 is used while the hovered flag is set. onPress sets the flag on a left press, and
    // release, cancel or disabling clears it.
    Textures.squadButtonFrames.drawSprite(this.hovered ? 1 : 0, x, y);

    Squad squad;
    if ((squad = CityState.getArmy(this.squadIndex)) != null)
    {
      int iconX = x + 2;
      int iconY = y + 5;
      if (squad.isAtHome()) {
        if (squad.homeSprite != null)
          squad.homeSprite.draw(iconX, iconY);
      }
      else if (squad.marchSprite != null) {
        squad.marchSprite.draw(iconX, iconY);
      }

      UnitType.drawIcon(squad.side, x + 34, y + 109 - 2);

      // The count sits near the bottom-right corner, 8 pixels in from the right edge and one line
      // height plus 6 above the bottom.
      Textures.fontSmallRenderer.drawText(Integer.toString(squad.memberCount), x + 68 - 8, 
        y + 109 - 6 - Textures.fontSmallRenderer.getLineHeight(), 0, 1);
    }
  }

  @Override
  public final boolean onPress(int x, int y, boolean leftButton)
  {
    if (leftButton)
    {
      this.hovered = true;
      return true;
    }

    return false;
  }

  @Override
  public final boolean onRelease(int x, int y, boolean leftButton)
  {
    // Any left release is consumed, even without a recorded press.
    if (leftButton) {
      if (this.hovered)
        this.hovered = false;
      return true;
    }

    return false;
  }

  @Override
  public final void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    if (!this.enabled) {
      this.hovered = false;
    }
  }

  @Override
  public final boolean accepts(int x, int y)
  {
    return true;
  }

  @Override
  public final void cancelPress(boolean leftButton)
  {
    this.hovered = false;
  }

  @Override
  public final TextPanel getTooltip(int x, int y) {
    Squad squad;
    if ((squad = CityState.getArmy(this.squadIndex)) != null) {
      return squad.panel;
    }
    return null;
  }
}
