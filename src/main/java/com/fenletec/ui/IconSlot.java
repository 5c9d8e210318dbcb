/*
 * Keeps a shared list of icons and gives each one a character code equal to its list index plus
 * 65280. An icon can then be written into text as that character and looked up again from it.
 */
package com.fenletec.ui;

import com.fenletec.engine.Texture2;

import java.util.ArrayList;

public final class IconSlot {
	public static ArrayList registry;
	public Texture2 texture;
	private char code; //inline character that stands for this icon in text
	public int width;
	public int height;
	
	public static char register(IconSlot slot) {
		slot.code = (char)(registry.size() + 65280);
		registry.add(slot);
		return slot.code;
	}

	public IconSlot(Texture2 texture, int width, int height) {
		this.texture = texture;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Reverses register: the third slot registered gets 65282, and find(65282) returns the slot at
	 * index 2. Codes outside the registered range give null.
	 */
	public static IconSlot find(char code) {
		int index = code - 65280;
		if (index >= 0 && index < registry.size()) {
			return (IconSlot)registry.get(index);
		} else {
			return null;
		}
	}
}
