package com.fenletec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.engine.FileBuffer;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.screens.PauseMenu;
import com.fenletec.game.screens.SettingsScreen;
import com.fenletec.ui.Button;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.Noble;

// Esc in a game opens the pause menu: save game writes a new save, settings opens the settings,
// return goes back to the game, and quit fades out to the title, saving on the way when
// autosave_quit is on.
public class PauseMenuTest
{
	@Test
	public void savesOpensSettingsReturnsAndQuitsWithAnAutosave() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(17);
		// Key 1 is Esc. The loop stops as soon as no window is open, because Esc with none open
		// would open the pause menu.
		for (int i = 0; i < 10 && scene.activeWindow != null; i++)
			scene.onKeyPressed(1);
		Noble player = UnitManager.units[0];
		// Saves are named from this sanitized player and city. The quit autosave is that name plus
		// _auto_quit.hls.
		String name = FileBuffer.sanitize(player.name + "_" + player.cityName);
		File dir = new File("saves"), quit = new File(dir, name + "_auto_quit.hls");
		// mkdirs is true only when it made the directory, so cleanup removes the directory only
		// then.
		boolean made = dir.mkdirs();
		// Counted first, since saves of the same name may already exist.
		int saves = saves(dir, name);
		try
		{
			press(scene, "save_game");
			assertEquals(saves + 1, saves(dir, name));
			press(scene, "settings");
			assertTrue(scene.activeWindow instanceof SettingsScreen);
			scene.onKeyPressed(1);
			press(scene, "return");
			assertNull(scene.activeWindow);
			// quit to the title: the fade-out ends in the autosave and the main menu
			Field menu = GameMain.class.getDeclaredField("mainMenu");
			menu.setAccessible(true);
			// A fresh main menu lets the screen the quit switches to be checked by identity.
			menu.set(null, new GameWorld());
			GameMain.autosave1Enabled = true;
			press(scene, "quit_title");
			// Sixteen onCreate calls carry the fade-out through to the autosave and the switch to
			// the menu.
			for (int i = 0; i < 16; i++)
				scene.onCreate();
			assertTrue(quit.exists());
			Field screen = GameWindow.class.getDeclaredField("screen");
			screen.setAccessible(true);
			assertEquals(menu.get(null), screen.get(null));
		}
		finally
		{
			for (File file : dir.listFiles())
				if (file.getName().startsWith(name))
					file.delete();
			if (made)
				dir.delete();
		}
	}

	private static int saves(File dir, String name)
	{
		int count = 0;
		for (File file : dir.listFiles())
			if (file.getName().startsWith(name + "_"))
				count++;
		return count;
	}

	// opens the pause menu with Esc when no window is open, then presses its button
	private static void press(GameScene scene, String key)
	{
		// With a window other than the pause menu open, the cast below fails.
		if (scene.activeWindow == null)
			scene.onKeyPressed(1);
		PauseMenu pause = (PauseMenu) scene.activeWindow;
		for (Widget widget : pause.widgets)
			if (widget instanceof Button && ((Button) widget).label.equals(Strings.translate(key)))
				pause.onActivate((Button) widget);
	}
}
