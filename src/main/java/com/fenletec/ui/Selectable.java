/*
 * Lets Screen.deselectGroup treat any widget that has a selected flag and a group number as one
 * member of a mutually exclusive group.
 */
package com.fenletec.ui;

public interface Selectable {
	public boolean isSelected();
	public void setSelected(boolean selected);
	public int getGroup();
}
