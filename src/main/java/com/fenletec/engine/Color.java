/*
 * Stores a color as four RGBA bytes and converts it to and from floats in [0, 1] or ints in [0,
 * 255]. fromInts divides by 255 and passes through setFloats, which scales back and rounds, and
 * toFloats reads the bytes back as unsigned values.
 */
package com.fenletec.engine;

//This class deals with colors and translations between
//byte, int, and float based color representations.
public final class Color {

	public static final Color BLACK = Color.fromFloats(0, 0, 0, 1);
	public static final Color RED = Color.fromFloats(1, 0, 0, 1);
	public static final Color GREEN;

	static {

		Color.fromFloats(0, 0, 1, 1);
		GREEN = Color.fromFloats(0, 1, 0, 1);

	}

	public byte[] rgba = new byte[4];

	public Color() {

		rgba[0] = 0;
		rgba[1] = 0;
		rgba[2] = 0;
		rgba[3] = 0;

	}

	public Color(byte[] rgba) {

		int i;

		for (i = 0; i < 4; i++) this.rgba[i] = rgba[i];

	}
	
	public final void setRgba(byte[] rgba) {

		int i;

		for (i = 0; i < 4; i++) this.rgba[i] = rgba[i];

	}

	public static Color fromFloats(float r, float g, float b, float a) {

		Color color = new Color();

		color.setFloats(r, g, b, a);

		return color;

	}
	
	public static Color fromInts(int r, int g, int b, int a) {
		
		return Color.fromFloats(r / 255f, g / 255f, b / 255f, a / 255f);
		
	}

	public final void setFloats(float r, float g, float b, float a) {

		// Scaling by 255 and adding 0.5 before truncating rounds to the nearest value, so 0.5
		// gives 128. Values above 127 wrap to negative bytes, which Utils.toUnsigned undoes when
		// reading.
		int ri = (int)((r * 255) + 0.5f);
		int gi = (int)((g * 255) + 0.5f);
		int bi = (int)((b * 255) + 0.5f);
		int ai = (int)((a * 255) + 0.5f);

		rgba[0] = (byte)ri;
		rgba[1] = (byte)gi;
		rgba[2] = (byte)bi;
		rgba[3] = (byte)ai;

	}

	//Get color as floats
	public final void toFloats(float[] rgba) {

		int r = Utils.toUnsigned(this.rgba[0]);
		int g = Utils.toUnsigned(this.rgba[1]);
		int b = Utils.toUnsigned(this.rgba[2]);
		int a = Utils.toUnsigned(this.rgba[3]);

		//Convert from the range [0, 255] to [0, 1]
		rgba[0] = r / 255f;
		rgba[1] = g / 255f;
		rgba[2] = b / 255f;
		rgba[3] = a / 255f;

	}

}
