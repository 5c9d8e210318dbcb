/*
 * Shows a block of text in a fixed box; the text is wrapped to the box width once, at
 * construction, and centred vertically.
 */
package com.fenletec.ui;

import java.util.ArrayList;

//multi-line text block
public final class TextLabel2 extends Widget {
	private String text;
	private int alignment;
	private BitmapFont font;
	private int offsetY;
	
	private int width, height;
	
	public TextLabel2(String text, int lineSpacing, BitmapFont font, int width, int height) {
		this.text = text;
		this.alignment = 0;
		this.font = font;
		this.width = width;
		this.height = height;
		
		// Text that fits stays on one line; otherwise the wrapped lines are joined with newlines
		// and counted. offsetY centres the lines, e.g. a height of 60 with 3 lines of 12 pixels
		// gives (60 - 36)/2 = 12.
		int numLines = 1;
		if (font.measureWidth(this.text) > this.width) {
			ArrayList wrapped = font.wrapText(this.text, this.width);
			this.text = "";
			numLines = 0;
			for (String line : (ArrayList<String>)wrapped) {
				if (numLines > 0) this.text += "\n";
				this.text += line;
				numLines++;
			}
		}
		
		offsetY = (height - numLines*font.getLineHeight())/2;
	}
	
	@Override public final int getWidth() { return width; }
	@Override public final int getHeight() { return height; }
	
	@Override
	public final void draw(int x, int y) {
		font.drawText(text, x + width/2, y + offsetY, alignment, 2);
	}	
	
	@Override
	public final boolean onPress(int x, int y, boolean leftButton) {
		return false;
	}
	
	@Override
	public final boolean onRelease(int x, int y, boolean leftButton) {
		return false;
	}

	@Override public final boolean accepts(int x, int y) { return true; }
}
