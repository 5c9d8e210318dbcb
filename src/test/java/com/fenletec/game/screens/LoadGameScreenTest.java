/*
 * Saves 1111 coins as the older file and, just over a second later, 2222 coins as the newer one,
 * then opens the load screen from a fresh main menu. It checks the list order and that Load starts
 * disabled, then selects an entry and loads it. The finally block always deletes both files.
 */
package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Button;
import com.fenletec.ui.WidgetHolder;

// The load screen lists saves/*.hls (as CityState.saveGame writes them) newest first, offers Load
// only with a selection and loads the selected save.
public class LoadGameScreenTest
{
	@Test
	public void listsSavesNewestFirstAndLoadsTheSelectedOne() throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		File dir = new File("saves"), older = new File(dir, "load_test_older.hls"), newer = new File(dir, "load_test_newer.hls");
		boolean made = dir.mkdirs();
		try
		{
			CityState.coins = 1111;
			CityState.saveGame("./saves/", "load_test_older", true);
			// The pause gives the newer save a later time even where file times count whole
			// seconds.
			Thread.sleep(1100);
			CityState.coins = 2222;
			CityState.saveGame("./saves/", "load_test_newer", true);
			// Zeroed so that 2222 after loading can only come from the newer save.
			CityState.coins = 0;
			GameWorld menu = new GameWorld();
			menu.showMenu();
			TestGame.click(menu.screen, TestGame.field(menu.screen, "loadGameButton"));
			LoadGameScreen load = (LoadGameScreen) menu.screen;
			WidgetHolder list = TestGame.field(load, "saveList");
			ResearchList saves = (ResearchList) list.getWrapped();
			assertTrue(((ResearchEntry) saves.entries.get(0)).card.filePath.endsWith("load_test_newer.hls"));
			assertTrue(((ResearchEntry) saves.entries.get(1)).card.filePath.endsWith("load_test_older.hls"));
			Button loadButton = TestGame.field(load, "loadButton");
			load.onIdle();
			assertFalse(loadButton.isEnabled());
			// This click selects the newer save, as the 2222 coins checked at the end show; onIdle
			// then refreshes Load's enabled state before it is pressed.
			TestGame.click(load, list);
			load.onIdle();
			TestGame.click(load, loadButton);
			TestGame.fadeOut(menu);
			assertEquals(2222, CityState.coins);
		}
		finally
		{
			older.delete();
			newer.delete();
			// mkdirs returned true only if this test created the folder, so a saves folder that
			// already existed is kept.
			if (made)
				dir.delete();
		}
	}
}
