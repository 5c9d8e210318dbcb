package com.fenletec.world.building;

import com.fenletec.engine.Color;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

/**
 * Unit Shield icon: a shape tinted with a primary and a secondary
 * color, drawn under an overlay. loadImages() must be called before
 * any instance is created. Uses images/unit_shields/* files.
 */
public final class UnitShield {
	/**
	 * Resources.
	 */
	private static byte[][] shapeMasks;
	/**
	 * Masks are indexed [x][y]; each sheet holds shapes in rows of ten 64x64 cells.
	 */
	private static byte[][] overlayMasks;
	private static byte[][] shapeMasksAtHome;
	private static byte[][] overlayMasksAtHome;
	private static Color[][] colors;
	/**
	 * Scratch pixel grid and buffer reused by every buildTexture call, so textures must be built
	 * one at a time on one thread.
	 */
	private static Color[][] cells;
	private static byte[] pixelBuffer;

	// Tinted shape texture.
	private Texture2 texture;

	// Overlay drawn over the tinted shape.
	private Texture2 overlay;

	/**
	 * Load the masks and the color map. This must be called before
	 * creating UnitShield objects.
	 */
	public static void loadImages() {
		// Shape and overlay masks.
		shapeMasks           = Texture2.loadMask("images/unit_shields/"+
				"shape_mask.png");
		overlayMasks         = Texture2.loadMask("images/unit_shields/"+
				"overlay_mask.png");
		// "At home" versions.
		shapeMasksAtHome     = Texture2.loadMask("images/unit_shields/"+
				"shape_mask_at_home.png");

		overlayMasksAtHome   = Texture2.loadMask("images/unit_shields/"+
				"overlay_mask_at_home.png");

		// Color maps.
		colors        = Texture2.loadColorMap("images/unit_shields/"+
				"colors.png");

		// One 64x64 cell grid allocated once; buildTexture overwrites every entry.
		cells = new Color[64][64];
		for (int c=0; c<64; c++) {
			for (int r=0; r<64; r++) {
				cells[c][r] = new Color();
			}
		}
		pixelBuffer = new byte[4];
	}

	/**
	 * Create a new icon with the two base elements (all the masks
	 * are supposed to be 64x64x{1,4} pixels).
	 */
	private static Texture2 buildTexture(int shape,
			int primary, int secondary, boolean isAtHome) {
		// Shape n sits at column n % 10, row n / 10 of the mask sheet; shape 23 starts at 192,
		// 128.
		final int shapeStartX   = (shape % 10)
				* 64;
		final int shapeStartY   = (shape / 10)
				* 64;

		// Each palette index selects a 64-pixel-wide column band of the color map.
		final int colorsStartX     = primary   * 64;
		final int secondStartX     = secondary * 64;

		for (int x = colorsStartX, y=secondStartX, sx = 0,
				sy=shapeStartX, i=0; i<64;
				i++, x++, y++, sx++, sy++) {
			for (int j=0, k=shapeStartY, l=0;
					j<64; j++, k++,
					l++) {
				// Retrieve primary color.
				int r = Utils.toUnsigned(
						colors[x][j].rgba[0]);
				int g = Utils.toUnsigned(
						colors[x][j].rgba[1]);
				int b = Utils.toUnsigned(
						colors[x][j].rgba[2]);

				// Retrieve secondary color.
				int sa, sr, sg, sb;
				sr = Utils.toUnsigned(
						colors[y][l].rgba[0]);
				sg = Utils.toUnsigned(
						colors[y][l].rgba[1]);
				sb = Utils.toUnsigned(
						colors[y][l].rgba[2]);

				// Get mask level.
				if (isAtHome) {
					// Secondary alpha is the color alpha scaled by the overlay mask: 200 * 128 /
					// 255 gives 100.
					sa = Utils.toUnsigned(
							colors[y][l].rgba[3])
							* Utils.toUnsigned(
									overlayMasksAtHome[sy][k]) / 255;
				} else {
					sa = Utils.toUnsigned(
							colors[y][l].rgba[3])
							* Utils.toUnsigned(
									overlayMasks[sy][k]) / 255;
				}
				// Blend the secondary color over the primary one.
				if (sa > 0) {
					// Linear blend in 0..255; with sa 255 the result is the secondary color, with
					// sa 0 the primary stays.
					r = r * (255-sa) + sr * sa;
					r = r / 255;
					g = g * (255-sa) + sg * sa;
					g = g / 255;
					b = b * (255-sa) + sb * sa;
					b = b / 255;
				}
				// The alpha comes from the shape mask.
				pixelBuffer[0] = (byte) r;
				pixelBuffer[1] = (byte) g;
				pixelBuffer[2] = (byte) b;
				if (isAtHome) {
					// The shape mask, read at the unshifted column sx, gives the final pixel
					// alpha.
					pixelBuffer[3] = shapeMasksAtHome[sx][j];
				} else {
					pixelBuffer[3] = shapeMasks[sx][j];
				}
				cells[i][j].setRgba(pixelBuffer);
			}
		}
		// The Texture2 is built from the shared cells, one sprite of 64x64.
		return new Texture2(64,
				64, cells, 1, 1);
	}

	/**
	 * Instance a new UnitShield.
	 */
	public UnitShield(int shape,
			int primary, int secondary, boolean isAtHome) {
		texture = buildTexture(shape, primary, secondary, isAtHome);
		if (isAtHome) {
			// The overlay textures are shared, so release() frees only the tinted texture.
			overlay = Textures.borderAtHomeImage;
		} else {
			overlay = Textures.unitBorderImage;
		}
		return;
	}

	/**
	 * Draw the icon at given location.
	 */
	public final void draw(int x, int y) {
		texture.drawSprite(0, x, y);
		overlay.drawSprite(0, x, y);
	}

	/**
	 * Draw the icon at given location with a nonstandard size.
	 */
	public final void drawScaled(int x, int y, int w, int h) {
		texture.drawSprite(0, x, y, false, w, h);
		overlay.drawSprite(0, x, y, false, w, h);
	}

	/**
	 * Delete the texture.
	 */
	public final void release() {
		texture.release();
		return;
	}
}
