package com.fenletec.world.building;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

import com.fenletec.engine.Color;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.UnitManager;
import com.fenletec.ui.TextPanel;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;

/**
 * SquadBadge slot of the selected-building squad list. A badge
 * represents one squad, or, when it has no squad, the building's
 * unit type. Hover labels come from the squad's own panel.
 */
public final class SquadBadge {

    // Shared text shown when hovering a badge without a squad.
    private static TextPanel noSquadLabel;

    /**
     * Pool of badges, reused across frames; entries are never removed, only marked inactive, so
     * the list only grows to the largest number shown at once.
     */
    private static ArrayList<SquadBadge> squads;

    private boolean active;

    private int left;
    private int top;
    private int width;
    private int height;

    private Building army;

    // The squad represented by this slot (null = building badge).
    public Squad unit;

    static {
        Color.fromFloats(0.0F, 0.0F, 0.0F, 0.5F);
    }

    /**
     * Reuses the first inactive badge before allocating, so call deactivateAll() before rebuilding
     * the list each frame or the pool keeps growing.
     */
    public static SquadBadge obtain(Squad u, Building b, int x, int y) {
        // If there is a free element in the array, use it.
        for (SquadBadge a : squads) {
            if (!a.active) {
                a.setup(u, b, x, y);
                return a;
            }
        }

        // Create a new object and place it in the array.
        SquadBadge a = new SquadBadge();
        a.setup(u, b, x, y);
        // Appending at size() is the same as add(a); new badges go last, so earlier badges win hit
        // tests in findAt.
        squads.add(squads.size(), a);
        return a;
    }

    /**
     * (x, y) is the badge center; the box is 64 wide and either 64 tall, or 32 plus the frame tile
     * height when a squad is shown.
     */
    private void setup(Squad u, Building b, int x, int y) {
        this.army = b;
        active = true;

        width = 64;
        if (u != null) {
            // Room for the frame under the icon.
            height = 32 + Textures.numberOverlayImage.tileHeight;
        } else {
            height = 64;
        }
        // Integer halving: with width 64 and x 100, left is 68.
        left = x - width / 2;
        top = y - height / 2;

        this.unit = u;
    }

    public static void initialize() {
        squads = new ArrayList<>();

        noSquadLabel = new TextPanel(
                Textures.fontSmallRenderer, Textures.panelBackground,
                6, 480);
        String s = Strings.translate("s.no_squad");
        noSquadLabel.addLine(s, 0);
    }

    public static void deactivateAll() {
        for (SquadBadge a : squads) {
            a.active = false;
        }
    }

    public static void renderAll() {
        for (SquadBadge a : squads) {
            if (!a.active) {
                continue;
            }
            // A badge with neither a squad nor a building draws nothing but still takes hover
            // hits.
            if (a.unit != null) {
                SquadBadge.render(a.unit, a.left, a.top, a.width);
            } else if (a.army != null) {
                // Empty slot: show the building's own unit icon as a badge.
                int idx = UnitType.getIndex(
                        BuildingTypes.unitTypeFor(a.army.buildingType));
                // A negative index means the building's unit type has no icon, so nothing is
                // drawn.
                if (idx >= 0)
                    Textures.squadIconsFrames.drawSprite(idx, a.left, a.top);
            }
        }
    }

    // Returns the panel of the badge under (x, y), or null if no
    // badge is hit.
    public static TextPanel labelAt(int x, int y) {
        // Returns the squad's own panel, which may itself be null; badges without a squad share
        // noSquadLabel, which is null before initialize().
        SquadBadge a = null;
        a = findAt(x, y);
        if (a == null) {
            return null;
        }
        if (a.unit != null) {
            return a.unit.panel;
        } else if (noSquadLabel != null) {
            return noSquadLabel;
        } else {
            return null;
        }
    }

    /**
     * Returns the first active badge whose half-open box [left, left+width) x [top, top+height)
     * holds the point.
     */
    public static SquadBadge findAt(int x, int y) {
        for (SquadBadge a : squads) {
            if ((!a.active)
                    || (x < a.left) || (y < a.top)
                    || (x >= a.left + a.width) || (y >= a.top + a.height)) {
                continue;
            }
            return a;
        }
        return null;
    }

    /**
     * The shield fills the top 64 pixels, the frame starts 32 pixels down, and the count text sits
     * 2 pixels above y + 64.
     */
    public static void render(Squad u, int x, int y, int width) {
        // Squads that are not idle are drawn faded.
        final boolean faded = !u.isIdle();
        // Only a faded draw changes the color, so the reset at the end runs under the same
        // condition.
        if (faded) {
            Texture2.setColorAlpha(0.65F);
        }

        // Draw buttons frame.
        Textures.numberOverlayImage.drawSprite(0,
                x + (width - Textures.numberOverlayImage.tileWidth) / 2,
                y + 32);

        // Draw the squad's shield, plus a small shield in the corner.
        if (u.isAtHome()) {
            if (u.homeSprite != null) {
                u.homeSprite.draw(x, y);
                // An attack target takes precedence over a return target; negative ids mean none.
                if (u.attackingCity >= 0) {
                    drawPortrait(u.attackingCity, x, y);
                } else if (u.returningCity >= 0) {
                    drawPortrait(u.returningCity, x, y);
                }
            }
        } else {
            if (u.marchSprite != null) {
                u.marchSprite.draw(x, y);
                if (u.attackingCity >= 0) {
                    drawPortrait(u.attackingCity, x, y);
                } else if (u.returningCity >= 0) {
                    drawPortrait(u.returningCity, x, y);
                }
            }
        }
        // Squad size "n/8".
        Textures.fontSmallRenderer.drawText(
                Integer.toString(u.memberCount) + "/8",
                x + width / 2, y + 64 - 2, 0, 2);

        // Restore default color.
        if (faded)
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * The small shield is 42x49, anchored to the bottom-right of the 64x64 badge: at x 0 it starts
     * at 22, 15.
     */
    private static void drawPortrait(int id, int x, int y) {
        int bw = 42;
        int bh = 49;
        ShieldIcon s = UnitManager.units[id].shield;
        if (s != null) {
            s.drawScaled(
                    x + 64 - bw, y + 64 - bh, bw, bh);
        }
    }
}
