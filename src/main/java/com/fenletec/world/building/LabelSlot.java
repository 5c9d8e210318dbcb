package com.fenletec.world.building;

import java.util.ArrayList;
import java.util.Iterator;

import com.fenletec.engine.Color;
import com.fenletec.engine.Texture2;
import com.fenletec.ui.TextPanel;

/// Sprite tile that shows a label when hovered.
public final class LabelSlot {

    /**
     * Pool of slots reused across frames; entries are only deactivated, never removed.
     */
    private static ArrayList<LabelSlot> tiles;

    private boolean active;

    private int left;
    private int top;
    private int right;
    private int bottom;

    private Texture2 sprite;
    private int index;   // Frame index on the sprite sheet (column index % 10, row index / 10).

    static {
        Color.fromFloats(0.0F, 0.0F, 0.0F, 0.5F);
    }

    /**
     * dummy is passed to setup, which does not use it.
     */
    public static LabelSlot obtain(
            Texture2 sprite, int dummy, int index, int x, int y) {
        LabelSlot a = null;

        // If there is a free element in the array, use it.
        for (Iterator i = tiles.iterator(); i.hasNext(); ) {
            a = (LabelSlot) (i.next());
            if (a.active) continue;
            a.setup(sprite, dummy, index, x, y);
            return a;
        }

        // Create a new object and place it in the array.
        a = new LabelSlot();
        a.setup(sprite, dummy, index, x, y);
        tiles.add(tiles.size(), a);
        return a;
    }

    private void setup(Texture2 sprite, int dummy, int index,
                       int x, int y) {
        this.index = index;
        active = true;

        // Position.
        this.sprite = sprite;
        // (x, y) is the tile center; with tile width 32 and x 100, left is 84 and right 116.
        left = x - this.sprite.tileWidth / 2;
        right = left + this.sprite.tileWidth;
        top = y - this.sprite.tileHeight / 2;
        bottom = top + this.sprite.tileHeight;
    }

    public static void initialize() {
        tiles = new ArrayList<>();

        // Create text panels for renderer.
        GameTables.panelButtons = new TextPanel[
                GameTables.statusLabels.length];
        // One panel per status label, indexed the same as a slot's index.
        for (int i = 0; i < GameTables.panelButtons.length; i++) {
            final TextPanel t = new TextPanel(
                    Textures.fontSmallRenderer, Textures.panelBackground,
                    6, 480);
            GameTables.panelButtons[i] = t;
            t.addLine(GameTables.statusLabels[i], GameTables.tileKinds[i]);
        }
    }

    public static void deactivateAll() {
        for (LabelSlot a : tiles) {
            a.active = false;
        }
    }

    public static void renderAll() {
        for (LabelSlot a : tiles) {
            if (!a.active)
                continue;

            // The sheet has ten columns: index 23 draws column 3, row 2.
            a.sprite.drawSprite(a.index % 10, a.index / 10, a.left, a.top);
        }
    }

    public static TextPanel textAt(int x, int y) {
        // Return the panel of the first active slot under (x, y).
        TextPanel p = null;
        for (LabelSlot a : tiles) {
            if ((!a.active)
                    || (x < a.left) || (y < a.top)
                    || (x >= a.right) || (y >= a.bottom)
                    || (a.index < 0)) {
                continue;
            }
            p = GameTables.panelButtons[a.index];
            if (p != null)
                return p;
        }
        return null;
    }
}
