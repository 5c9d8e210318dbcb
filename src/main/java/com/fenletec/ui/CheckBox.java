/*
 * Draws a two-state box, either as one of two sprite frames of a texture or, with no texture, as a
 * fixed-size area, with an optional content image fitted and centred inside it. The fit is worked
 * out once, in the constructor, by layoutContent, and draw reuses the stored size and offsets. A
 * left press flips the checked state. Because it implements Selectable, Screen.deselectGroup
 * clears every other Selectable in the same group when this one becomes checked. Disabling or
 * hiding it unchecks it.
 */
package com.fenletec.ui;

import com.fenletec.engine.Texture2;

public class CheckBox extends Widget implements Selectable {
	private Texture2 image;
	private int offIndex;
	private int onIndex;
	protected boolean checked;
	
	private int group; //same group => only one can be set: mutually exclusive when set
	
	/**
	 * Source texture for the inner image; contentX and contentY give the region of it that is
	 * drawn.
	 */
	protected Texture2 content;
	private int contentX, contentY;	
	
	/**
	 * Size the content is drawn at and its offset from the widget's top-left corner, both filled
	 * in by layoutContent.
	 */
	protected int contentWidth, contentHeight;
	protected int contentOffsetX, contentOffsetY;
	
	/**
	 * Size returned by getWidth and getHeight when there is no image texture.
	 */
	protected int defaultWidth, defaultHeight;
	
	public CheckBox(Texture2 image, int offIndex, int onIndex, int group) {
		this.image = image;
		this.offIndex = 0;
		this.onIndex = 1;
		this.checked = false;
		this.group = group;
		this.content = null;
	}
	
	public CheckBox(Texture2 image, int offIndex, int onIndex, int group, Texture2 content, int contentX, int contentY) {
		this.image = image;
		this.offIndex = offIndex;
		this.onIndex = onIndex;
		this.checked = false;
		this.group = group;
		this.content = content;
		this.contentX = contentX;
		this.contentY = contentY;
		layoutContent();
	}
	
	public CheckBox(int width, int height, int group, Texture2 content, int contentX, int contentY) {
		this.image = null;
		this.checked = false;
		this.group = group;
		this.content = content;
		this.contentX = contentX;
		this.contentY = contentY;
		// Set before layoutContent, because layoutContent reads the box size through getWidth and
		// getHeight.
		this.defaultWidth = 64;
		this.defaultHeight = 64;
		layoutContent();
	}
	
	public CheckBox(int width, int height, int group, Texture2 content) {
		this.image = null;
		this.checked = false;
		this.group = group;
		this.content = content;
		this.defaultWidth = 54;
		this.defaultHeight = 54;
		layoutContent();
	}
	
	/**
	 * Keeps the content's natural size when it fits in the box less 4 pixels in each dimension.
	 * Otherwise it shrinks the content by the smaller of the two scale factors, keeping the aspect
	 * ratio and rounding to the nearest pixel, then centres it. E.g. a 54x54 box leaves 50x50; a
	 * 100x40 tile gives scaleX 0.5 and scaleY 1.25, so 0.5 is used, giving 50x20 at offset (2,
	 * 17).
	 */
	private void layoutContent() {
		if (this.content != null) {
			int availableWidth = getWidth() - 4;
			int availableHeight = getHeight() - 4;
			
			if (content.tileWidth <= availableWidth && content.tileHeight <= availableHeight) {
				contentWidth = content.tileWidth;
				contentHeight = content.tileHeight;
			} else {
				float scaleX = (float) availableWidth/content.tileWidth;
				float scaleY = (float) availableHeight/content.tileHeight;
				if (scaleX >= scaleY) {
					contentWidth = (int)(content.tileWidth*scaleY + 0.5f);
					contentHeight = (int)(content.tileHeight*scaleY + 0.5f);
				} else {
					contentWidth = (int)(content.tileWidth*scaleX + 0.5f);
					contentHeight = (int)(content.tileHeight*scaleX + 0.5f);
				}
			}
			
			contentOffsetX = (getWidth() - contentWidth)/2;
			contentOffsetY = (getHeight() - contentHeight)/2;
		}
	}
	
	@Override public final int getWidth() { 
		if (image != null)
			return image.tileWidth;
		else
			return defaultWidth;
	}
	@Override public final int getHeight() { 
		if (image != null)
			return image.tileHeight;
		else
			return defaultHeight;
	}
	
	@Override
	public void draw(int x, int y) {
		// The on frame shows while checked, and the content is drawn over the frame.
		if (image != null) image.drawSprite(checked ? onIndex : offIndex, x, y);
		if (content != null)
			content.drawRegion(contentX, contentY, x + contentOffsetX, y + contentOffsetY, false, contentWidth, contentHeight);
	}
	
	@Override
	public boolean onPress(int x, int y, boolean leftButton) {
		if (leftButton) {
			// Toggles on every left press; release is ignored.
			checked = !checked;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Always unhandled, so Screen.mouseReleased neither plays the click sound nor calls
	 * deselectGroup for a check box on release.
	 */
	@Override
	public final boolean onRelease(int x, int y, boolean leftButton) {
		return false;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled box cannot stay checked.
		if (!this.enabled) checked = false;
	}
		
	@Override
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!this.visible) checked = false;
	}
	
	@Override public final boolean accepts(int x, int y) { return true; }

	public final boolean isChecked() { return checked; }
	
	//interface Selectable ----------------------------------------------------
		
	@Override public final boolean isSelected() { return checked; }
	@Override public final void setSelected(boolean selected) { checked = selected; }
		
	@Override public final int getGroup() { return group; }
}
