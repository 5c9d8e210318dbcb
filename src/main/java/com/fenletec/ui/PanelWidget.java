/*
 * Wraps a TextPanel as a widget whose size is the panel's content plus padding on each side, the
 * same box drawAt fills. Presses and releases over it are reported as handled, with no other
 * effect.
 */
package com.fenletec.ui;

public final class PanelWidget extends Widget {
	private TextPanel p;
	
	public PanelWidget(TextPanel p) {
		this.p = p;
	}
	
	@Override public final int getWidth() { return p.contentWidth + 2*p.padding; }
	@Override public final int getHeight() { return p.contentHeight + 2*p.padding; }
		
	@Override
	public final void draw(int x, int y) {
		p.drawAt(x, y);
	}	
	
	@Override
	public final boolean onPress(int x, int y, boolean leftButton) {
		return true;
	}
	
	@Override
	public final boolean onRelease(int x, int y, boolean leftButton) {
		return true;
	}

	@Override public final boolean accepts(int x, int y) { return true; }
}
