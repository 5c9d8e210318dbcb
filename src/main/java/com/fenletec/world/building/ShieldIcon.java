package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

/**
 * An icon made up of parts: a colored shield with an overlay pattern, and a figure drawn on top.
 * Generated shields are rendered into textures.
 */
public final class ShieldIcon {
    /** Where to start rendering the "overlay pattern" for each possible shield. */
    private static final int[] yOffsets = {
            10, 2, 10, 10, 10, 10,
            20, 12, 20, 20, 20, 20,
            18, 8, 18, 18, 18, 18,
            18, 6, 18, 18, 18, 18,
            14, 2, 14, 14, 14, 14,
            16, 6, 16, 16, 16, 16,
            18, 10, 18, 18, 18, 18,
            16, 10, 16, 16, 16, 16,
            22, 12, 22, 22, 22, 22,
            18, 6, 18, 18, 18, 18};

    /** Defines the edges of each possible shield. */
    private static byte shapeMask1[][];
    /** Defines the edges of a second type of shield. */
    private static byte shapeMask2[][];
    /** Defines the shape of amorphic "overlay" parts on shields. */
    private static byte overlayMask[][];
    /** Defines the shape of pictorial "overlay" parts on shields. */
    private static byte overlayPics[][];
    /** Defines the colors of the parts. */
    private static Color colorPalette[][];
    /** Pixels of the shield being rendered. */
    private static Color tiles[][];
    /** 4 bytes (RGB and opacity) for one pixel. */
    private static byte[] pixelBuf;

    /**
     * 0: Generic shield, rendered from its parts.
     * <p>
     * If kind is > 0, sprite number kind - 1 in Textures.enemyShieldsFrames is drawn instead.
     **/
    public int kind;
    /**
     * Values 0 to 59: the column is shieldId % 6 and the row is shieldId / 6 on the unit sheets,
     * and it also indexes yOffsets.
     */
    public int shieldId;                // which of the generic human figures is on icon
    /**
     * Values 0 to 23 pick a mask cell in an 8-by-3 grid of 96x120 cells; values 24 to 123 pick an
     * 82x82 picture in a grid 10 cells wide.
     */
    public int shape;                   // how the shield is shaped
    /**
     * Row index in colorPalette: each color takes up 96 rows starting at color * 96.
     */
    public int color;                   // color of surface
    public int overlay;                 // color of symbol on shield
    private Texture2 image;      // bitmap once rendered

    public static void loadAssets() {
        shapeMask1 = Texture2.loadMask("images/shields/shape_mask1.png");
        shapeMask2 = Texture2.loadMask("images/shields/shape_mask2.png");
        overlayMask = Texture2.loadMask("images/shields/overlay_mask.png");
        overlayPics = Texture2.loadMask("images/shields/overlay_pics.png");
        colorPalette = Texture2.loadColorMap("images/shields/colors.png");
        // One shared buffer reused for every render, so render is not re-entrant. loadAssets must
        // run before any kind-0 icon is built.
        tiles = new Color[144][168];
        for (int y=0; y < 144; y++) {
            for (int x=0; x < 168; x++) {
                tiles[y][x] = new Color();
            }
        }
        pixelBuf = new byte[4];
    }

    /** Draws an icon based on its attributes, collecting and rendering its parts. */
    private static Texture2 render(int shieldId, int shape, int color, int overlay) {
        int dx, ox, a;
        boolean shapeType;

        int xA, yA, xB, yB, xEnd, yEnd, cA, cB, srcX, srcY;
        // Draw shield onto 144x168 rgba grid
        xA     = (shieldId % 6) * 144;
        // Each source cell is 144x168, so shieldId 7 starts at (144, 168).
        yA     = (shieldId / 6) * 168;
        xB     = 0; xEnd = 0;
        yB     = 0; yEnd = 0;
        shapeType = shape >= 24;
        if (shape >= 24) {
            // Pictorial overlay: one 82x82 cell of the overlay pictures
            yB = (shape - 24) / 10 * 82;            yEnd = yB + 82;
            xB = (shape - 24) % 10 * 82;            xEnd = xB + 82;
            // The picture source is shifted by 7 columns and by a row offset for each shield, so
            // the symbol sits on the shield body.
            srcX = xB - 7;
            srcY = yB - yOffsets[shieldId];
        } else {
            srcX = (shape % 8) * 96;
            srcY = (shape / 8) * 120;
        }
        // Stepped once per column, giving one palette row per output column of 96.
        cA     = (color * 96);          cB = (overlay * 96);
        dx     = xA + 24;            ox = srcX;

        byte[][] map;
        map = shapeMask1;
        int ofst;
        ofst = 0;

        // Shields 30 and up use the second mask sheet, read 840 rows higher. That is five
        // 168-pixel rows, which matches ids 30 to 59 filling rows 5 to 9.
        if (shieldId >= 30) {
            map = shapeMask2;
            ofst = -840;
        }
        // Only the 96x120 area starting at (24, 24) is written; the border of tiles keeps whatever
        // an earlier render left there.
        for (int wX=24; wX < 120; wX++) {
            int uX, sX;
            uX = 0; sX = 0;
            int a0, b0;
            a0 = (yA+24+ofst);
            b0 = srcY;
            for (int u=24; u < 144; u++) {
                int r, g, b, sR, sG, sB;
                Color icn = colorPalette[cA][uX];       r = Utils.unsignedByte(icn.rgba[0]);
                icn = colorPalette[cA][uX];             g = Utils.unsignedByte(icn.rgba[1]);
                icn = colorPalette[cA][uX];             b = Utils.unsignedByte(icn.rgba[2]);
                icn = colorPalette[cB][sX];             sR = Utils.unsignedByte(icn.rgba[0]);
                icn = colorPalette[cB][sX];             sG = Utils.unsignedByte(icn.rgba[1]);
                icn = colorPalette[cB][sX];             sB = Utils.unsignedByte(icn.rgba[2]);

                if (shapeType) {
                    // Outside the chosen 82x82 picture cell the overlay is fully transparent, so
                    // neighbouring pictures never bleed in.
                    if ((b0 >= yB) & (b0 < yEnd) & (ox >= xB) & (ox < xEnd)) {
                        icn = colorPalette[cB][sX];         a = Utils.unsignedByte(icn.rgba[3]);
                        a = a * Utils.unsignedByte(overlayPics[ox][b0]) / 255;
                    } else a = 0;
                } else {
                    icn = colorPalette[cB][sX];         a = Utils.unsignedByte(icn.rgba[3]);
                    a = a * Utils.unsignedByte(overlayMask[ox][b0]) / 255;
                }
                // Draw icon color mixed with background with opacity of overlay's shadow
                if (a > 0) {
                    // Linear blend. With a = 255 the overlay color replaces the base color; with a
                    // = 128 the result is about half of each.
                    r = (r * (255 - a) + sR * a) / 255;
                    g = (g * (255 - a) + sG * a) / 255;
                    b = (b * (255 - a) + sB * a) / 255;
                }

                // Write pixel to image (RGBA format)
                pixelBuf[0] = (byte) r;
                pixelBuf[1] = (byte) g;
                pixelBuf[2] = (byte) b;
                // Set alpha channel using the mask
                pixelBuf[3] = map[dx][a0];

                tiles[wX][u].setRgba(pixelBuf);
                uX++;           sX++;
                a0++;           b0++;
            }
            cA++;           cB++;
            dx++;           ox++;
        }
        Texture2 tex;
        tex = new Texture2(144, 168, tiles, 1, 1);

        return tex;
    }

    public ShieldIcon(ShieldIcon src) {
        // The copy is always kind 0 and re-renders its own texture, even when src has a nonzero
        // kind.
        kind = 0;
        this.shieldId = src.shieldId;
        this.shape = src.shape;
        this.color = src.color;
        this.overlay = src.overlay;
        this.image = render(this.shieldId, this.shape, this.color, this.overlay);
    }

    public ShieldIcon(int kind, int shieldId, int shape, int color, int overlay) {
        this.kind = kind;
        if (this.kind == 0) {
            this.shieldId = shieldId;
            this.shape = shape;
            this.color = color;
            this.overlay = overlay;
            this.image = render(this.shieldId, this.shape, this.color, this.overlay);
        } else {
            // Sprite-sheet icons hold no texture; draw uses kind - 1 in shieldSheet instead.
            this.image = null;
        }
    }

    /** Draws this shield icon at the given location. */
    public final void draw(int x, int y) {
        if (kind != 0) {
            int i;
            i = kind - 1;
            // Centers the sheet sprite inside the 144x168 box used by rendered icons.
            Textures.enemyShieldsFrames.drawSprite(i, x + (144 - Textures.enemyShieldsFrames.tileWidth) / 2, y + (168 - Textures.enemyShieldsFrames.tileHeight) / 2);
        } else {
            if (image != null) image.drawSprite(x, y);
            int row;
            int col;
            col = shieldId % 6;
            row = shieldId / 6;
            // Rows 0 to 4 are on the first unit sheet and rows 5 to 9 on the second, shifted back
            // by 5.
            if (row < 5) Textures.shieldBorderFrames[0].drawSprite(col, row, x, y);
            else         Textures.shieldBorderFrames[1].drawSprite(col, row - 5, x, y);
        }
    }

    /** Draws this shield icon at the given location, scaled to the provided size. */
    public final void drawScaled(int x, int y, int width, int height) {
        int i;
        int w, h;

        if (kind != 0) {
            i = kind - 1;
            // Scales the sprite by the same ratio as the box, then centers it in that box.
            w = Textures.enemyShieldsFrames.tileWidth * width / 144;
            h = Textures.enemyShieldsFrames.tileHeight * height / 168;
            Textures.enemyShieldsFrames.drawSprite(i, x + (width - w) / 2, y + (height - h) / 2, false, w, h);
        } else {
            if (image != null) image.drawSprite(0, x, y, false, width, height);
            int row;
            int col;
            col = shieldId % 6;
            row = shieldId / 6;
            if (row < 5) Textures.shieldBorderFrames[0].drawRegion(col, row, x, y, false, width, height);
            else         Textures.shieldBorderFrames[1].drawRegion(col, row - 5, x, y, false, width, height);
        }
    }

    /**
     * Frees the rendered texture. It is safe to call twice because the image is cleared after
     * release.
     */
    public final void release() {
        if (image != null) {
            image.release();
            image = null;
        }
    }

    public ShieldIcon(ByteStream is) {
        // The fields are read in the same order the constructor takes them; non-zero kinds store
        // no other fields.
        this.kind = is.readInt();
        if (this.kind == 0) {
            this.shieldId = is.readInt();
            this.shape = is.readInt();
            this.color = is.readInt();
            this.overlay = is.readInt();
            this.image = render(this.shieldId, this.shape, this.color, this.overlay);
        } else {
            this.image = null;
        }
    }

    /** Creates a random shield icon. */
    public static ShieldIcon random() {
        int color, overlay, shield, shape;
        // Generate a random shield
        shield = Utils.randomInRange(0, 59);
        shape = Utils.randomInRange(0, 1);
        // Half the time a mask pattern (0 to 23) and half the time a picture (24 to 123).
        if (shape == 0) shape = Utils.randomInRange(0, 23); else shape = Utils.randomInRange(24, 123);
        color = Utils.randomInRange(0, 9);
        // Re-roll the overlay until exactly one of the two colors is 0 or 1.
        do {
            overlay = Utils.randomInRange(0, 9);
        } while ((overlay <= 1) & (color <= 1) | (overlay >= 2) & (color >= 2));
        return new ShieldIcon(0, shield, shape, color, overlay);
    }
}
