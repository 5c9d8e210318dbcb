package com.fenletec;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import com.fenletec.build.CityState;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Screen;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Settings;
import com.fenletec.world.building.ShieldIcon;

// The game as GameMain loads it (config, strings, a window on the test display, CityState.initialize),
// loaded once per test run, and games started and run as the program starts and runs them.
public final class TestGame
{
	public static Path dir;

	public static void load() throws Exception
	{
		// dir also serves as the loaded flag. It is set before the steps that can throw, so a load
		// that fails partway is not retried by later calls.
		if (dir != null)
			return;
		dir = Files.createTempDirectory("game");
		// The settings load from a copy in a temp directory, not from dist/config.txt itself.
		Files.copy(Paths.get("dist/config.txt"), dir.resolve("config.txt"));
		GameWindow.settings = new TileMap();
		GameWindow.settings.load(dir.resolve("config.txt").toString());
		Strings.load("dist/en");
		Achievements.init();
		GameDisplay.setDisplaySize(1024, 600, false);
		Display.create();
		GL11.glEnable(3553);
		GL11.glEnable(3042);
		GL11.glBlendFunc(770, 771);
		GL11.glMatrixMode(5889);
		// This must match the 1024 by 600 display size above, so one unit is one pixel, with y
		// growing downward.
		GL11.glOrtho(0.0, 1024, 600, 0.0, 1.0, -1.0);
		GL11.glMatrixMode(5888);
		// no loading frames: there is no splash screen here
		GameWindow.finished = false;
		CityState.initialize();
	}

	// a new game with the given options, started as the main menu starts it
	public static GameScene newGame(Settings settings) throws Exception
	{
		load();
		ShieldIcon shield = new ShieldIcon(0, 1, 2, 3, 4);
		FaceSprite face = new FaceSprite(0, true, 0, 0, 0, 0, 0, 0, 3, 4, 0);
		GameMain.launchScreen(new Noble(0, ColorMap.generateName(1, true), ColorMap.generateTitle(true), "Testford", shield, face, 0, 0), settings);
		// This is the screen that launchScreen has just set up.
		return CityState.gameScreen;
	}

	// the options of a plain game: a small map, no tutorial
	public static Settings plainSettings()
	{
		Settings settings = new Settings();
		settings.difficulty = 2;
		settings.playerCount = 2;
		settings.startingCoins = 50000;
		settings.seed = "test";
		return settings;
	}

	// a left click on a widget of a screen, pressed and released as GameWindow passes them on
	public static void click(Screen screen, Widget widget)
	{
		// The point is one pixel in from the widget's top left corner, so the press lands inside
		// the widget and not on its edge.
		int x = screen.offsetX + widget.x + 1, y = screen.offsetY + widget.y + 1;
		screen.mousePressed(x, y, true);
		screen.mouseReleased(x, y, true);
	}

	// a screen's own (private) widget or value, by its field name
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception
	{
		// This finds only fields declared on the owner's own class, not inherited ones. A wrong
		// name throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong T fails with ClassCastException where the caller
		// assigns the result.
		return (T) field.get(owner);
	}

	// the main menu's ticks until its fade-out has run the chosen action (a game started or loaded)
	public static void fadeOut(GameWorld menu)
	{
		for (int i = 0; i < 17; i++)
			menu.onCreate();
	}

	// runs frames of the game loop as GameWindow.renderFrame does: one logic tick, then drawing
	public static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Logic runs before drawing, as in the real loop, so each frame draws the state of its
			// own tick.
			CityState.gameScreen.onCreate();
			CityState.gameScreen.onDestroy();
		}
	}
}
