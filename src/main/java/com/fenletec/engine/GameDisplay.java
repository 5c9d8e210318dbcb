/*
 * Static helpers around an LWJGL window and fixed-function OpenGL. They set the current draw
 * colour and convert mouse positions into the virtual resolution. They switch window size,
 * fullscreen and vsync while mirroring those choices into GameWindow.settings, capture the front
 * buffer to a PNG, and translate key codes to characters. The mouse getters depend on virtualWidth
 * and virtualHeight holding the size the game draws at, and keyToChar returns only '\0' until
 * initKeyTables has run.
 */
package com.fenletec.engine;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import static org.lwjgl.opengl.GL11.*;

import com.fenletec.ui.Screen;

// display class that wraps OpenGL rendering
public abstract class GameDisplay
{
	/**
	 * Logical resolution the mouse getters scale into; when it equals the real display size no
	 * scaling happens.
	 */
	public static int virtualWidth;
	public static int virtualHeight;
	/**
	 * Written by applyDisplayFlags only after LWJGL accepts the change, so they hold the last
	 * setting that succeeded.
	 */
	public static boolean fullscreen;
	public static boolean vsync;
	
	public static int frameCount;
	public static int lastFrameTime;
	public static int fpsLimit;
	public static int mouseDragCount;
	public static int windowWidth;
	public static int windowHeight;
	
	public static int mouseWheel;
	
	// shifted and non shifted key codes to characters
	private static int keyTableCount;
	/**
	 * Parallel arrays: entry i of each describes the same key, and only the first keyTableCount
	 * entries are filled.
	 */
	private static int[] keyCodes;
	private static char[] unshiftedChars;
	private static char[] shiftedChars;
	
	
	public static void applyColor(Color color)
	{
		glColor4f(Utils.toUnitFloat(color.rgba[0]), Utils.toUnitFloat(color.rgba[1]),
				Utils.toUnitFloat(color.rgba[2]), Utils.toUnitFloat(color.rgba[3]));
	}
	

	public static void setColor(float r, float g, float b, float a)
	{
		glColor4f(r, g, b, a);
	}
	
	
	/**
	 * Opaque white leaves textures untinted under OpenGL's default modulate texture environment.
	 */
	public static void resetColor()
	{
		glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}


	/**
	 * Maps the window's pixel X into virtual coordinates; e.g. a 1920-wide display with
	 * virtualWidth 1280 turns Mouse.getX() 960 into 960*1280/1920 = 640. Returns -1 when the
	 * pointer is outside, the window is inactive or the width is zero, which also keeps the
	 * division safe from zero.
	 */
	public static int getMouseX()
	{
		int displayWidth = Display.getWidth();
		
		if (Mouse.isInsideWindow() && Display.isActive() && (displayWidth > 0))
		{
			if (displayWidth != virtualWidth)
				return ((Mouse.getX() * virtualWidth) / displayWidth);
			
			return Mouse.getX();
		}
		
		return -1;
	}
	
	
	/**
	 * LWJGL counts Y up from the bottom, so this flips it to count down from the top before
	 * scaling; e.g. height 1080, virtualHeight 720 and Mouse.getY() 0 give (1080-0-1)*720/1080 =
	 * 719, the bottom virtual row. Returns -1 in the same cases as getMouseX.
	 */
	public static int getMouseY()
	{
		int displayHeight = Display.getHeight();
		
		if (Mouse.isInsideWindow() && Display.isActive() && (displayHeight > 0))
		{
            if (displayHeight != virtualHeight)
            	return (((displayHeight - Mouse.getY()) - 1) * virtualHeight) / displayHeight;
            
            return (displayHeight - Mouse.getY()) - 1;
		}
		
		return -1;
	}
	
	
	/**
	 * Empty by default; a subclass may override it to react to input for the given screen.
	 */
	public void onInputEvent(Screen screen)
	{
	}
	
	
	public static void clearDirty()
	{
		GameWindow.running = false;
	}
	
	
	/**
	 * Switches to a windowed mode of the given size and makes that the virtual size too. If LWJGL
	 * rejects the mode it returns false before any flag or setting changes; otherwise fullscreen
	 * is forced off, vsync applied and settings saved.
	 */
	public static boolean setDisplaySize(int displayWidth, int displayHeight, boolean vsync)
	{
		DisplayMode mode;
		
		// try to resize the game window
		try
		{
			Display.setDisplayMode(mode = new DisplayMode(displayWidth, displayHeight));
			
			GameWindow.setVirtualSize(displayWidth, displayHeight);
		}
		catch (Exception e)
		{
			return false;
		}
		
		applyDisplayFlags(false, vsync);
		
		GameWindow.settings.save();
		
		return true;
	}
	
	
	/**
	 * Uses the desktop resolution as both display and virtual size, then turns fullscreen on;
	 * returns false without touching flags when the mode cannot be set. Saving happens inside
	 * applyDisplayFlags.
	 */
	public static boolean setDesktopMode(boolean vsync)
	{
		DisplayMode mode;
		
		try
		{
			Display.setDisplayMode(mode = Display.getDesktopDisplayMode());
			
			GameWindow.setVirtualSize(mode.getWidth(), mode.getHeight());
		}
		catch (Exception e)
		{
			return false;
		}
		
		applyDisplayFlags(true, vsync);
		
		return true;
	}
	
	
	/**
	 * The two flags sit in separate try blocks, so a failure on one still lets the other apply. In
	 * each, the field and its "yes"/"no" setting are written only after the LWJGL call returns, so
	 * a failed call leaves the previous value in both.
	 */
	private static void applyDisplayFlags(boolean fullscreen, boolean vsync)
	{
		try
		{
			Display.setFullscreen(fullscreen);
			
			GameDisplay.fullscreen = fullscreen;
			
			GameWindow.settings.setString("fullscreen", 0, (GameDisplay.fullscreen) ? "yes" : "no");
		}
		catch (Exception e)
		{
		}
		
		try
		{
			Display.setVSyncEnabled(vsync);
			
			GameDisplay.vsync = vsync;
			
			GameWindow.settings.setString("vsync", 0, (GameDisplay.vsync) ? "yes" : "no");
		}
		catch (Exception e)
		{
		}
		
		// Saves even when both changes failed, persisting whatever the settings already held.
		GameWindow.settings.save();
	}
	
	
	/// KEYBOARD SHORTCUTS ///
	
	
	public static boolean isCtrlDown()
	{
		// The meta keys count as Ctrl as well, so shortcuts also answer to Command.
		if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ||
				Keyboard.isKeyDown(Keyboard.KEY_RCONTROL) ||
				Keyboard.isKeyDown(Keyboard.KEY_LMETA) ||
				Keyboard.isKeyDown(Keyboard.KEY_RMETA))
			return true;
		else
			return false;
	}
	
	
	public static boolean isShiftDown()
	{
		if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Writes the front buffer to ./screenshots as a PNG named from the local time plus
	 * screenshotCount, which keeps names apart when several shots fall in the same second. Returns
	 * the bare filename, not the path, or null if the PNG write fails.
	 */
	public static String takeScreenshot(int screenshotCount)
	{
		File screenshot;
		int width, height, x, y;
		BufferedImage image;
		ByteBuffer pixelInfo;
		Calendar c;
		
		String dir = "./screenshots";
		
		// ensure that the destination directory exists
		FileBuffer.makeDirectory(dir);
		
		// get the current time and date
		c = Calendar.getInstance();
		
		int year = c.get(Calendar.YEAR);
		
		// Calendar.MONTH is zero-based, hence the +1; the padding below turns single digits such
		// as 7 into 07 so every field has fixed width.
		String month = Integer.toString(c.get(Calendar.MONTH) + 1);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		String minute = Integer.toString(c.get(Calendar.MINUTE));
		String second = Integer.toString(c.get(Calendar.SECOND));
		
		// pad with zeroes to look nice
		if (month.length() < 2) month = "0" + month;
		if (day.length() < 2) day = "0" + day;
		if (hour.length() < 2) hour = "0" + hour;
		if (minute.length() < 2) minute = "0" + minute;
		if (second.length() < 2) second = "0" + second;
		
		// compose the filename
		String filename = "scr_" + year + "_" + month + "_" + day + "_" + hour + "_" + minute
				+ "_" + second + "_" + screenshotCount + ".png";
		
		// specify the front buffer as read source
		glReadBuffer(GL_FRONT);
		
		// get the screen resolution
		width = Display.getDisplayMode().getWidth();
		height = Display.getDisplayMode().getHeight();
		
		// allocate a pixel storage buffer
		pixelInfo = BufferUtils.createByteBuffer((width * height) << 2);
		
		// retrieve pixels from GPU memory
		glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixelInfo);
		
		// compose the full path
		screenshot = new File(dir + "/" + filename);
		
		// create an RGB buffered image matching the screen resolution
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		// copy the pixels, flipping vertically since GL rows start at the bottom
		for(x = 0; x < width; x++)
		{
			for (y = 0; y < height; y++)
			{
				// Byte offset of pixel (x, y) in rows of width pixels at four bytes each; alpha at
				// i + 3 is ignored and the output forced opaque.
				int i = (x + (width * y)) << 2;
				int r = pixelInfo.get(i) & 0xFF;
				int g = pixelInfo.get(i + 1) & 0xFF;
				int b = pixelInfo.get(i + 2) & 0xFF;
				
				// GL row y = 0 is the bottom, so it lands on image row height - 1.
				image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b);
			}
		}
		
		// capture image into PNG file
		try
		{
			ImageIO.write(image, "PNG", screenshot);
			
			return filename;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	/**
	 * Hooks each concrete subclass must implement; nothing in this class calls them.
	 */
	public abstract void onCreate();
	public abstract void onDestroy();
	public abstract void onMousePressed(boolean leftButton);
	public abstract void onMouseReleased(boolean leftButton);
	public abstract void onKeyPressed(int keyCode);
	public abstract void onRender();
	
	
	/// KEY CODE/CHAR TRANSLATION FUNCTIONS ///
	
	
	private static void addKeyMapping(int code, char c, char shiftedC)
	{
		// No bounds check: the arrays hold 60 entries and initKeyTables adds 49, so more than 11
		// extra mappings would throw ArrayIndexOutOfBoundsException.
		keyCodes[keyTableCount] = code;
		unshiftedChars[keyTableCount] = c;
		shiftedChars[keyTableCount] = shiftedC;
		
		keyTableCount++;
	}
	
	
	// populate the static table of key codes to characters
	public static void initKeyTables()
	{
		// Resetting the count and reallocating makes a repeat call rebuild the table instead of
		// appending duplicates.
		keyTableCount = 0;
		keyCodes = new int[60];
		unshiftedChars = new char[60];
		shiftedChars = new char[60];
		
		addKeyMapping(Keyboard.KEY_0, '0', ')');
		addKeyMapping(Keyboard.KEY_1, '1', '!');
		addKeyMapping(Keyboard.KEY_2, '2', '@');
		addKeyMapping(Keyboard.KEY_3, '3', '#');
		addKeyMapping(Keyboard.KEY_4, '4', '$');
		addKeyMapping(Keyboard.KEY_5, '5', '%');
		addKeyMapping(Keyboard.KEY_6, '6', '^');
		addKeyMapping(Keyboard.KEY_7, '7', '&');
		addKeyMapping(Keyboard.KEY_8, '8', '*');
		addKeyMapping(Keyboard.KEY_9, '9', '(');
		
		addKeyMapping(Keyboard.KEY_A, 'a', 'A');
		addKeyMapping(Keyboard.KEY_B, 'b', 'B');
		addKeyMapping(Keyboard.KEY_C, 'c', 'C');
		addKeyMapping(Keyboard.KEY_D, 'd', 'D');
		addKeyMapping(Keyboard.KEY_E, 'e', 'E');
		addKeyMapping(Keyboard.KEY_F, 'f', 'F');
		addKeyMapping(Keyboard.KEY_G, 'g', 'G');
		addKeyMapping(Keyboard.KEY_H, 'h', 'H');
		addKeyMapping(Keyboard.KEY_I, 'i', 'I');
		addKeyMapping(Keyboard.KEY_J, 'j', 'J');
		addKeyMapping(Keyboard.KEY_K, 'k', 'K');
		addKeyMapping(Keyboard.KEY_L, 'l', 'L');
		addKeyMapping(Keyboard.KEY_M, 'm', 'M');
		addKeyMapping(Keyboard.KEY_N, 'n', 'N');
		addKeyMapping(Keyboard.KEY_O, 'o', 'O');
		addKeyMapping(Keyboard.KEY_P, 'p', 'P');
		addKeyMapping(Keyboard.KEY_Q, 'q', 'Q');
		addKeyMapping(Keyboard.KEY_R, 'r', 'R');
		addKeyMapping(Keyboard.KEY_S, 's', 'S');
		addKeyMapping(Keyboard.KEY_T, 't', 'T');
		addKeyMapping(Keyboard.KEY_U, 'u', 'U');
		addKeyMapping(Keyboard.KEY_V, 'v', 'V');
		addKeyMapping(Keyboard.KEY_W, 'w', 'W');
		addKeyMapping(Keyboard.KEY_X, 'x', 'X');
		addKeyMapping(Keyboard.KEY_Y, 'y', 'Y');
		addKeyMapping(Keyboard.KEY_Z, 'z', 'Z');
		
		addKeyMapping(Keyboard.KEY_SPACE, ' ', ' ');
		addKeyMapping(Keyboard.KEY_MINUS, '-', '_');
		// The keypad minus yields the same characters as the main minus key.
		addKeyMapping(Keyboard.KEY_SUBTRACT, '-', '_');
		addKeyMapping(Keyboard.KEY_EQUALS, '=', '+');
		addKeyMapping(Keyboard.KEY_LBRACKET, '[', '{');
		addKeyMapping(Keyboard.KEY_RBRACKET, ']', '}');
		addKeyMapping(Keyboard.KEY_SEMICOLON, ';', ':');
		addKeyMapping(Keyboard.KEY_APOSTROPHE, '\'', '"');
		addKeyMapping(Keyboard.KEY_COMMA, ',', '<');
		addKeyMapping(Keyboard.KEY_PERIOD, '.', '>');
		// The grave key yields '~' with or without Shift.
		addKeyMapping(Keyboard.KEY_GRAVE, '~', '~');
		addKeyMapping(Keyboard.KEY_BACKSLASH, '\\', '|');
		addKeyMapping(Keyboard.KEY_SLASH, '/', '?');
	}
	
	
	// returns the character associated with a keycode and shift state
	public static char keyToChar(int keyCode, boolean isShiftDown)
	{
		// Linear search where the first matching code wins; if initKeyTables never ran,
		// keyTableCount is 0 and the loop is skipped.
		for (int i = 0; i < keyTableCount; i++)
			if (keyCodes[i] == keyCode)
			{
				if (isShiftDown)
					return shiftedChars[i];
				else
					return unshiftedChars[i];
			}
		
		// '\0' marks a key with no mapped character, such as an arrow or function key.
		return '\0';
	}
}
