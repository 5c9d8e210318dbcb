/*
 * Lets Screen manage keyboard focus for any text widget: checking and dropping focus, hit-testing
 * presses, and passing keys on.
 */
package com.fenletec.ui;

public interface TextInput {
	public boolean isFocused();
	public void unfocus(boolean updating, boolean notifyParent);
	public boolean containsPoint(int x, int y);
	public boolean onKey(int keyCode);
}
