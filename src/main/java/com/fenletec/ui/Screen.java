/*
 * Holds an ordered list of widgets placed inside a rectangle on screen and routes mouse, hover and
 * keyboard events to them. Mouse coordinates are shifted by offsetX, offsetY into widget space,
 * and each enabled, visible widget under the point gets the event. A handled event plays a sound,
 * may activate a Pressable through onActivate, and clears the rest of a Selectable's group. One
 * TextInput at a time holds keyboard focus, and update must be called regularly to drive its caret
 * blink and key repeat.
 */
package com.fenletec.ui;

import com.fenletec.engine.Sound;

import java.util.ArrayList;

import org.lwjgl.input.Keyboard;

//wraps a set of widgets and handle their events
public abstract class Screen {
	public int offsetX, offsetY; //draw position minus x, y coordinates of widgets - x, y offset into wrapped widgets used for mouse events - ie. where in asset the screen starts
	protected int width, height; //in pixels
	
	public ArrayList<Widget> widgets = new ArrayList<Widget>();
	
	public TextPanel hoverTooltip = null;
	
	public static Sound clickSound = null;
	public static Sound hoverSound = null;
	
	//input that receives keyboard events
	private TextInput focused;
	
	private long nextKeyRepeat; //time of the next key repeat
	
	public boolean blinkOn;
	
	public Screen() {
		reset();
	}
	
	/**
	 * Changing bounds also discards every widget and the focus, so widgets must be added after
	 * this call.
	 */
	public void setBounds(int offsetX, int offsetY, int width, int height) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		reset();
	}
	
	public final void reset() {
		widgets.clear();
		
		focused = null;
		hoverTooltip = null;
	}
	
	public final int getWidth2() { return width; }
	public final int getHeight() { return height; }
	public final int getWindowWidth() { return width; }
	public final int getHeight2() { return height; }
	
	public void drawWidgets() {
		for (Widget widget : (ArrayList<Widget>)widgets) {
			if (widget.enabled) widget.draw(widget.x + offsetX, widget.y + offsetY);
		}
	}

	/**
	 * Every matching widget under the point receives the press, not only the top one, and the
	 * result is true if any of them handled it.
	 */
	public boolean mousePressed(int x, int y, boolean leftButton) {
		int wrappedX = x - offsetX;
		int wrappedY = y - offsetY;
		boolean onButton = false;
		
		if (wrappedX >= 0 && wrappedY >= 0 && wrappedX < width && wrappedY < height) {
			for (Widget widget : (ArrayList<Widget>)widgets) {
				if (widget.enabled && widget.isVisible() &&
					widget.x <= wrappedX && widget.y <= wrappedY &&
					widget.x + widget.getWidth() > wrappedX && widget.y + widget.getHeight() > wrappedY) { //mouse over button	
					if (widget.onPress(wrappedX - widget.x,  wrappedY - widget.y, leftButton)) {
						if (hoverSound != null && (widget instanceof Pressable || widget instanceof Selectable)) {							
							hoverSound.playAtFullVolume();
						}
						deselectGroup(widget);
						onButton = true;
					}
				}
			}
		}
		
		// Runs after the widget loop, so a TextField that was just pressed has already made itself
		// focused through focus and keeps the focus. A press anywhere else, even outside the
		// screen's rectangle, drops the focus.
		if (focused != null && !focused.containsPoint(wrappedX, wrappedY)) {
			focused.unfocus(false, false);
			focused = null;
		}
	
		return onButton;
	}
	
	public boolean mouseReleased(int x, int y, boolean leftButton) {
		int wrappedX = x - offsetX;
		int wrappedY = y - offsetY;
		boolean onButton = false;
		
		if (wrappedX >= 0 && wrappedY >= 0 && wrappedX < width && wrappedY < height) {
			for (Widget widget : (ArrayList<Widget>)widgets) {
				if (widget.enabled && widget.isVisible() &&	
					widget.x <= wrappedX && widget.y <= wrappedY &&
					widget.x + widget.getWidth() > wrappedX && widget.y + widget.getHeight() > wrappedY) { //mouse over button
					if (widget.onRelease(wrappedX - widget.x, wrappedY - widget.y, leftButton)) {
						// A handled release on a Pressable counts as its activation, e.g. a
						// ToggleButton released after a left press inside it.
						if (widget instanceof Pressable) {
						    onActivate((Pressable)widget);
						    if (clickSound != null) clickSound.playAtFullVolume();
						} else if (clickSound != null && widget instanceof Selectable) {
							clickSound.playAtFullVolume();
						}
						deselectGroup(widget);
						onButton = true;
					}
				}
			}
		}		
		
		return onButton;
	}
	
	public final void addWidget(Widget widget, int x, int y) {
		widget.x = x;
		widget.y = y;
		widgets.add(widget);
	}
	    
	//returns the last accepting widget under the given screen coordinates and sets its tooltip; cancels presses on widgets not under them
	public Widget widgetAt(int x, int y) {
		hoverTooltip = null;
		Widget hoverWidget = null;
		
		int wrappedX = x - offsetX;
		int wrappedY = y - offsetY;
		
		if (wrappedX >= 0 && wrappedY >= 0 && wrappedX < width && wrappedY < height) {
			for (Widget widget : (ArrayList<Widget>)widgets) {
				if (widget.enabled && widget.x <= wrappedX && widget.y <= wrappedY &&
						widget.x + widget.getWidth() > wrappedX && widget.y + widget.getHeight() > wrappedY) { //mouse over button
					if (widget.accepts(wrappedX - widget.x, wrappedY - widget.y)) {
						hoverWidget = widget;
						hoverTooltip = widget.getTooltip(wrappedX - widget.x, wrappedY - widget.y);
					}
				} else {
					// Moving off a Pressable cancels its pending press, so releasing the button
					// elsewhere does not activate it.
					if (widget instanceof Pressable) ((Pressable)widget).cancelPress(false);
				}
			}
		}
		
		return hoverWidget;
	}
	
	public void deselectGroup(Widget widget) {
		if (widget instanceof Selectable) {
			Selectable selectable = (Selectable)widget;
			// Only acts when the widget ended up selected, so unchecking a CheckBox leaves the
			// others in its group alone.
			if (selectable.isSelected())
				//deselect all other widgets in this screen with the same group id
				for (Widget widget2 : (ArrayList<Widget>)widgets) 
					if (widget2 instanceof Selectable) {
						Selectable selectable2 = (Selectable)widget2;
						if (selectable != selectable2 && selectable2.getGroup() == selectable.getGroup()) {
							selectable2.setSelected(false);
						}
					}
		}
	}
	
	public void onActivate(Pressable pressable) {} //instead of button listener
	
	public boolean onKey(int keyCode) {
		// A fresh key press delays repeat by 250 ms; update then repeats held keys every 75 ms.
		nextKeyRepeat = System.currentTimeMillis() + 250;
		if (focused != null) return focused.onKey(keyCode);
		return false;
	}
	
	public void onIdle() {}
	
	/**
	 * Other focused inputs are unfocused with notifyParent false so they do not call back into
	 * focus. The given input is stored only if it reports itself focused, so a TextField that has
	 * just cleared its own flag leaves no input focused.
	 */
	public final void focus(TextInput input) {
		//enforce 1 focused TextField limit
		for (Widget widget : (ArrayList<Widget>)widgets) 
			if (widget instanceof TextInput) {
				TextInput textInput = (TextInput)widget;
				if (textInput.isFocused() && textInput != input)
					textInput.unfocus(false, false);
			}
		
		if (input.isFocused())
			this.focused = input;
		else
			this.focused = null;
	}
	
	/**
	 * blinkOn flips every 250 ms: at t = 1000, 1000/250 = 4 is even, so the caret is on; at t =
	 * 1300 the result is 5, so it is off.
	 */
	public void update() {
		long t = System.currentTimeMillis();
		
		if (focused != null) {
			blinkOn = (t/250) % 2 == 0;
			
			if (nextKeyRepeat <= t) {
				nextKeyRepeat = t + 75;
				
				//key repeat: pass every held key to the focused input
				for (int k=0; k<256; k++)
					if (Keyboard.isKeyDown(k))
						focused.onKey(k);
			}
		} else {
			// With nothing focused, the repeat time keeps moving ahead, so a newly focused input
			// does not repeat at once.
			nextKeyRepeat = t + 250;
		}		
	}
}
