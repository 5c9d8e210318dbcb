/*
 * Shows a Noble's shield as a 36×42 pressable widget, with the image drawn enlarged and centred
 * over its box and the Noble's info panel as tooltip. A left press sets a flag that a later left
 * release consumes. Disabling, hiding or cancelling clears the flag.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Pressable;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.Noble;

public final class PortraitButton extends Widget
  implements Pressable
{
  private boolean pressed;
  private Noble image;
  protected int slot;
  private int width;
  private int height;

  private int scaledWidth;
  private int scaledHeight;

  public PortraitButton(Noble image, int slot, int x, int y)
  {
    this.image = image;
    this.slot = slot;
    this.pressed = false;
    this.width = 36;
    this.height = 42;

    // Integer maths enlarges the drawn image: 36*144/104 = 49 wide and 42*168/128 = 55 high.
    this.scaledWidth = (this.width * 144 / 104);
    this.scaledHeight = (this.height * 168 / 128);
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
  public final void draw(final int x, final int y)
  {
    // Offsetting by half the overflow, (49-36)/2 = 6 and (55-42)/2 = 6, keeps the larger image
    // centred on the hit box.
    this.image.shield.drawScaled(
        x - (this.scaledWidth - this.width) / 2,
        y - (this.scaledHeight - this.height) / 2,
        this.scaledWidth,
        this.scaledHeight);
  }

  @Override
  public final boolean onPress(int x, int y, boolean leftButton)
  {
    if (leftButton)
    {
      this.pressed = true;
      return true;
    }
    return false;
  }

  @Override
  public final boolean onRelease(int x, int y, boolean leftButton)
  {
    // A release counts only after a left press was recorded.
    if ((this.pressed) && (leftButton))
    {
      this.pressed = false;
      return true;
    }
    return false;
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
  public final void setVisible(boolean visible)
  {
    super.setVisible(visible);

    if (!this.visible)
      this.pressed = false;
  }

  @Override
  public final void cancelPress(boolean leftButton)
  {
    this.pressed = false;
  }

  @Override
  public final boolean accepts(int x, int y)
  {
    return true;
  }

  @Override
  public final TextPanel getTooltip(int x, int y) {
    return this.image.infoPanel;
  }
}
