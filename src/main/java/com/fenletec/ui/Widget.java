package com.fenletec.ui;

//base class for everything displaying in the gui 
public abstract class Widget {
	/**
	 * Set by Screen.addWidget.
	 */
	public int x, y; //wrt container's top-left corner
	
	protected TextPanel tooltip = null;
	
	/**
	 * Disabled widgets are neither drawn nor sent input; invisible ones are drawn but not sent
	 * presses.
	 */
	protected boolean enabled = true;
	protected boolean visible = true;
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public abstract void draw(int x, int y);
	
	//returns if press actually affected widget, triggering a sound to be played
	//a press is any mouse down event in the widget's bounds which the widget needs notification of for e.g. visual update e.g. down state of button
	//widget will get notified of every pressed event in its bounds (i.e. up/down, left/middle/right etc) so this method can be used for updating state e.g. button down image
	//whether press *actually* affects the control i.e. triggers an event e.g. activating the button is given by the leftButton flag (true for the left button), this way a widget can outline the press area by delivering all down events in its bounds with leftButton = false 
	abstract public boolean onPress(int x, int y, boolean leftButton);
	
	//as above but for a up event
	abstract public boolean onRelease(int x, int y, boolean leftButton);
	
	//returns if the given point, relative to the widget, counts as hovering over it
	abstract public boolean accepts(int x, int y);
	
	public final boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	
	/**
	 * Subclasses may override to return a tooltip only for part of their area.
	 */
	public TextPanel getTooltip(int x, int y) { return tooltip; } //for when we only want tooltip to show over a certain part of the control
	
	public final void setTooltip(TextPanel tooltip) { this.tooltip = tooltip; }
	
	public boolean isVisible() { return visible; }
	
	public void setVisible(boolean visible) { this.visible = visible; }
}
