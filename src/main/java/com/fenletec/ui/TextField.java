/*
 * A one-line text box that gains keyboard focus when pressed. It loses focus on Escape, Return, a
 * press elsewhere on its Screen, or being disabled or hidden. Focus changes go through the owning
 * Screen's focus method, which records the field and unfocuses any other. Typed characters are
 * appended, Backspace removes the last one, and the caret is drawn while focused and the Screen's
 * blinkOn is set.
 */
package com.fenletec.ui;

import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.Textures;

import org.lwjgl.input.Keyboard;

public final class TextField extends Widget implements Pressable, TextInput {
	private int width;
	private int height;
	
	public String text;
	private int textColor;
	private BitmapFont font;
	
	private Screen container;
	private boolean focused;

	public TextField(int width, int height, String initialText, BitmapFont font, int textColor, Screen container) {
		this.width = width;
		this.height = height;
		this.text = initialText;
		this.font = font;
		this.textColor = 0;
		this.focused = false;
		this.container = container;
	}
		
	@Override public final int getWidth() { return width; }
	@Override public final int getHeight() { return height; }
	
	@Override
	public final void draw(int x, int y) {
		if (focused)
			Texture2.fillRect(Textures.paleShadow, x, y, width, height);
		else
			Texture2.fillRect(Textures.lightShade, x, y, width, height);
		
		// Text is inset 4 pixels and centred vertically, e.g. a height of 30 with a 14-pixel line
		// puts the text 8 pixels down.
		if (container.blinkOn && focused)
			font.drawText(text + "|", x + 4, y + (height - font.getLineHeight())/2, textColor, 0);
		else
			font.drawText(text, x + 4, y + (height - font.getLineHeight())/2, textColor, 0);
	}	
	
	@Override public final void cancelPress(boolean updating) {}
	
	@Override
	public final boolean onPress(int x, int y, boolean leftButton) {
		// The flag is set before calling focus because Screen.focus only records inputs that
		// report themselves focused.
		if (!focused) {
			focused = true;
			container.focus(this);
		}
		return true;
	}
	
	@Override
	public final boolean onRelease(int x, int y, boolean leftButton) {
		return true;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Clearing the flag and then calling focus makes the Screen drop its focused input.
		if (!this.enabled && focused) {
			focused = false;
			container.focus(this);
		}
	}
	
	@Override
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!this.visible && focused) {
			focused = false;
			container.focus(this);
		}
	}
	
	@Override public final boolean accepts(int x, int y) { return true; }
	
	//interface TextInput -----------------------------------------------------
	
	@Override public final boolean isFocused() { return focused; }
	
	@Override 
	public final void unfocus(boolean updating, boolean notifyParent) {
		if (focused) {
			focused = false;
			if (notifyParent) container.focus(this);
		}
	}
	
	@Override 
	public final boolean onKey(int keyCode) {
		if (keyCode == Keyboard.KEY_BACK) {
			// Backspace on empty text changes nothing but still counts as handled.
			int length = text.length();
			if (length == 1) text = "";
			else if (length > 1) text = text.substring(0, length - 1);
			return true;
		} else if (keyCode == Keyboard.KEY_ESCAPE ||
				   keyCode == Keyboard.KEY_RETURN) {
			unfocus(false, true);
			return true;
		} else {
			char character = GameDisplay.keyToChar(keyCode, GameDisplay.isShiftDown());
			// A keyToChar result of 0 or below means the key has no character, so the key is
			// reported as unhandled.
			if (character > 0) {
				text += character;
				return true;
			} 
			return false;
		}
	}
	
	@Override 
	public final boolean containsPoint(int x, int y) {
		return x >= this.x &&  y >= this.y && x < this.x + width && y < this.y + height;
	}
}
