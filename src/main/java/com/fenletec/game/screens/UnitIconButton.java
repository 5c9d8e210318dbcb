/*
 * A 54×54 check box showing frame iconFrame of its icon over a light or dark shade, depending on
 * selection, with a per-unit tooltip page from Spell.getPage. The icon is dimmed while the unit's
 * entry in CityState.unitTimers is zero or below. The button starts disabled and unchecked.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.CheckBox;
import com.fenletec.ui.TextPanel;
import com.fenletec.engine.Texture2;
import com.fenletec.build.CityState;
import com.fenletec.data.Spell;
import com.fenletec.world.building.Textures;
import org.lwjgl.opengl.GL11;

public final class UnitIconButton extends CheckBox
{
  private int unitId;
  private int iconFrame;

  public UnitIconButton(int unitId, int iconFrame, int unused, Texture2 icon)
  {
    super(54, 54, 400, icon);
    this.unitId = unitId;
    this.iconFrame = iconFrame;
    this.enabled = false;
    this.checked = false;
  }

  @Override
  public final void draw(int x, int y)
  {
    if (isSelected()) {
      Texture2.fillRect(Textures.lightShade, x, y, this.defaultWidth, this.defaultHeight);
    } else {
      Texture2.fillRect(Textures.shadowTint, x, y, this.defaultWidth, this.defaultHeight);
    }

    if (CityState.unitTimers[this.unitId] <= 0) {
      // The icon is tinted to 60% grey, and the colour is reset to white after drawing so that
      // later drawing is not tinted.
      GL11.glColor4f(0.6F, 0.6F, 0.6F, 1.0F);
    }

    this.content.drawRegion(this.iconFrame, this.visible ? 0 : 1, x + this.contentOffsetX, y + this.contentOffsetY, false, this.contentWidth, this.contentHeight);

    if (CityState.unitTimers[this.unitId] <= 0)
      GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
  }

  @Override
  public final TextPanel getTooltip(int x, int y)
  {
    return Spell.getPage(this.unitId, CityState.unitTimers[this.unitId]);
  }
}
