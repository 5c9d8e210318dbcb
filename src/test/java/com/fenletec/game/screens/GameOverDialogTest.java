package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.FileBuffer;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;
import com.fenletec.game.GameWorld;

// The running game ends in a GameOverDialog: a victory once every rival realm is the player's
// vassal (keep playing closes it for good), a defeat once the reputation is gone (back to the
// title, with no autosave).
public class GameOverDialogTest
{
	@Test
	public void victoryCanGoOnAndDefeatGoesBackToTheTitle() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(17);
		OfferDialogTest.closeAll(scene);
		CityState.gameSpeed = 1;
		// Starting at 1 skips the player. Only kind 0 realms count as rivals.
		for (int k = 1; k < UnitManager.unitCount; k++)
			if (UnitManager.units[k].kind == 0)
				UnitManager.units[k].liegeIndex = 0;
		TestGame.frames(1);
		assertTrue(scene.activeWindow instanceof GameOverDialog);
		OfferDialogTest.press(scene, "keep_playing");
		assertNull(scene.activeWindow);
		// Two more frames show the victory dialog does not come back.
		TestGame.frames(2);
		assertNull(scene.activeWindow);
		// defeat: only the way back to the title, which skips the autosave on quit
		ColorMap.approval = 0;
		TestGame.frames(1);
		assertTrue(scene.activeWindow instanceof GameOverDialog);
		assertNull(OfferDialogTest.button(scene.activeWindow, "keep_playing"));
		Field menu = GameMain.class.getDeclaredField("mainMenu"), screen = GameWindow.class.getDeclaredField("screen");
		menu.setAccessible(true);
		screen.setAccessible(true);
		// A fresh main menu lets the switch after the fade-out be checked by identity.
		menu.set(null, new GameWorld());
		GameMain.autosave1Enabled = true;
		String name = FileBuffer.sanitize(UnitManager.units[0].name + "_" + UnitManager.units[0].cityName);
		OfferDialogTest.press(scene, "be_back");
		for (int i = 0; i < 16; i++)
			scene.onCreate();
		assertEquals(menu.get(null), screen.get(null));
		// No quit autosave, even though autosave is on.
		assertFalse(new File("saves", name + "_auto_quit.hls").exists());
	}
}
