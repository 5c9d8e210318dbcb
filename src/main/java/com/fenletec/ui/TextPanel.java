/*
 * Builds a padded box of stacked rows and draws it either at a given point or beside the mouse
 * cursor. Each added line becomes a TextBlock row. contentWidth is kept as the widest row, capped
 * at maxWidth, and contentHeight as the sum of row heights, so both must change only through
 * addLine and clear to stay in step with the rows.
 */
package com.fenletec.ui;

import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

import java.util.ArrayList;

//proportional font box/panel with mixed icon/text lines

public final class TextPanel {
	private BitmapFont font;
	public int padding;
	private Color background;
	private int maxWidth;
	
	private ArrayList lines = new ArrayList(); //<Row>
	
	public int contentWidth, contentHeight; //in pixels
	
	public TextPanel(BitmapFont font, Color background, int padding, int maxWidth) {
		this.font = font;
		this.background = background;
		this.padding = 6;
		this.maxWidth = maxWidth;
		clear();
	}
	
	//text line, may contain inline icon characters registered with IconSlot
	public final void addLine(String line, int iconColor) {
		Row textLine = new TextBlock(line, font, iconColor, 0, maxWidth);
		lines.add(textLine);
		
		int lineWidth = Utils.min(textLine.offsetX, maxWidth);
		if (lineWidth > contentWidth) contentWidth = lineWidth;
		contentHeight += textLine.height; 
	}
	
	public final void addBlankLine() {
		addLine("", 0);
	}
	
	public final void show(int cursorX, int cursorY) {	
		// An empty panel draws nothing.
		if (contentWidth > 0 && contentHeight > 0) {
			int width = contentWidth + 2*padding;
			int height = contentHeight + 2*padding;
			
			//position to right of cursor
			cursorX += 10;
			// The box sits 10 pixels right of the cursor with its bottom edge 20 pixels below it,
			// then is clamped to a 10-pixel margin inside the virtual display. E.g. with a
			// 640-wide display, width 200 and cursorX 500, 510 + 210 > 640, so x = 430.
			cursorY += 20 - height;
			
			int x, y;
			if (cursorX < 10) x = 10;
			else if (cursorX + width + 10 > GameDisplay.virtualWidth) x = GameDisplay.virtualWidth - width - 10;
			else x = cursorX;
			
			if (cursorY < 10) y = 10;
			else if (cursorY + height + 10 > GameDisplay.virtualHeight) y = GameDisplay.virtualHeight - height - 10;
			else y = cursorY;
			
			drawAt(x, y);
		}
	}

	public final void drawAt(int x, int y) {
		// The background covers the content plus padding, and rows are stacked downward from the
		// padded corner.
		Texture2.fillRect(background, x, y, contentWidth + 2*padding, contentHeight + 2*padding);
		
		int contentY = y + padding;
		int indentX = x + padding;
		for (Row r : (ArrayList<Row>)lines) {
			r.draw(indentX, contentY);
			contentY += r.height; 
		}
	}
	
	public final void clear() {
		lines.clear();
		contentWidth = 0;
		contentHeight = 0;
	}
}
