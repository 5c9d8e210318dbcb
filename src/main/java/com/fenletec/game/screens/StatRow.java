/*
 * Draws one fixed 584 by 30 row of three texts (title, value, unit) over a dark fill, at x offsets
 * 4, 208 and 431, vertically centered in the row.
 */
package com.fenletec.game.screens;

import com.fenletec.world.building.Textures;
import com.fenletec.engine.Texture2;
import com.fenletec.ui.Widget;

public final class StatRow extends Widget {
    private String title;
    private String value;
    private String unit;

    public StatRow(String title, String value, String unit) {
        super();
        this.title = title;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public final int getWidth() {
        return 584;
    }

    @Override
    public final int getHeight() {
        return 30;
    }

    @Override
    public final void draw(int left, int top) {
        Texture2.fillRect(Textures.darkPanel, left, top, 700.0F, 30.0F);
        // Centers the small font in the 30 px row: with a 14 px line height, the text starts 8 px
        // below the top.
        int textY = top + (30 - Textures.fontSmallRenderer.lineHeight()) / 2;
        Textures.fontSmallRenderer.drawText(this.title, left + 4, textY, 0, 0);
        Textures.fontSmallRenderer.drawText(this.value, left + 208, textY, 0, 0);
        left += 431;
        Textures.fontSmallRenderer.drawText(this.unit, left, textY, 0, 2);
    }

    @Override
    public final boolean onPress(int mouseX, int mouseY, boolean leftButton) {
        return false;
    }

    @Override
    public final boolean onRelease(int mouseX, int mouseY, boolean leftButton) {
        return false;
    }

    /**
     * Every point is accepted, but both press handlers return false.
     */
    @Override
    public final boolean accepts(int mouseX, int mouseY) {
        return true;
    }
}
