package com.fenletec.ui;

import com.fenletec.engine.Texture2;

/**
 * Pressing selects and never deselects, so one of the group stays on.
 */
public final class RadioButton extends CheckBox {
	public RadioButton(Texture2 image, int offIndex, int onIndex, int group, Texture2 content, int contentX) {
		// Tile indices are always 0 and 1; the constructor arguments are not used.
		super(image, 0, 1, group, content, contentX, 0);
	}
	
	public RadioButton(Texture2 image, int offIndex, int onIndex, int group, Texture2 content, int contentX, int contentY) {
		// This overload puts the button in the group that is passed.
		super(image, 0, 1, group, content, contentX, contentY);
	}
	
	@Override
	public final boolean onPress(int x, int y, boolean leftButton) {
		if (leftButton) {			
			setSelected(true); //pressing an already selected button keeps it selected
			return true;
		} else {
			return false;
		}
	}
}
