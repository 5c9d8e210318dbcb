/*
 * A sprite button that shows its down frame between a left press and the matching left release,
 * with an optional icon centred over it. Because it is Pressable, Screen treats a handled release
 * as activation. Screen.widgetAt calls cancelPress when the pointer leaves the button, so a
 * release elsewhere does not activate it.
 */
package com.fenletec.ui;

import com.fenletec.engine.Texture2;

public final class ToggleButton extends Widget implements Pressable {
	private Texture2 image;
	private int offIndex;
	private int onIndex;
	public boolean pressed;
	
	private Texture2 overlay; //overlay image for drawing icon in the centre of button
	public int overlayIndex;  //index of the icon to overlay
	
	public ToggleButton(Texture2 image, int offIndex, int onIndex) {
		this.image = image;
		this.offIndex = offIndex;
		this.onIndex = onIndex;
		this.pressed = false;
		this.overlay = null;
	}
	
	public ToggleButton(Texture2 image, int offIndex, int onIndex, Texture2 overlay, int overlayIndex) {
		this.image = image;
		this.offIndex = offIndex;
		this.onIndex = onIndex;
		this.pressed = false;
		this.overlay = overlay;
		this.overlayIndex = overlayIndex;		
	}
	
	@Override public final int getWidth() { return image.tileWidth; }
	@Override public final int getHeight() { return image.tileHeight; }
	
	@Override
	public final void draw(int x, int y) {
		image.drawSprite(pressed ? onIndex : offIndex, x, y);
		if (overlay != null)
			overlay.drawSprite(overlayIndex, x + (image.tileWidth - overlay.tileWidth)/2, y + (image.tileHeight - overlay.tileHeight)/2);
	}
	
	@Override
	public final boolean onPress(int x, int y, boolean leftButton) {
		if (leftButton) {
			// Only a left press latches the down state; other presses are reported as not
			// handled.
			pressed = true;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean onRelease(int x, int y, boolean leftButton) {
		// Only a left release that follows a press still latched on this button counts as handled.
		if (pressed && leftButton) {
			pressed = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling clears any latched press so the button cannot be activated later.
		if (!this.enabled) pressed = false;
	}
	
	@Override
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!this.visible) pressed = false;
	}
	
	@Override
	public final void cancelPress(boolean updating) {
		pressed = false;
	}
	
	@Override public final boolean accepts(int x, int y) { return true; }
}
