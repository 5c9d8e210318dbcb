package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.engine.FileBuffer;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;

// With autosave_time=yes the running game saves itself when a new year begins (43200 ticks a year).
public class YearlyAutosaveTest
{
	@Test
	public void theNewYearSavesTheGame() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(17);
		// Key 1 is pressed up to ten times to close the windows the new game opens.
		for (int i = 0; i < 10 && scene.activeWindow != null; i++)
			scene.onKeyPressed(1);
		// The expected name; an old file is deleted first so it cannot pass the check.
		File save = new File("saves", FileBuffer.sanitize(UnitManager.units[0].cityName + "_" + UnitManager.units[0].name) + "_auto_year_2.hls");
		save.delete();
		Field tick = CityState.class.getDeclaredField("tick");
		tick.setAccessible(true);
		// Two ticks before 43200, where year 2 begins.
		tick.setInt(null, 43198);
		GameMain.autosave2Enabled = true;
		// At speed 1, up to eight frames cross the two ticks without running far past the year's
		// end.
		CityState.gameSpeed = 1;
		try
		{
			// the month's news that comes up on the way is closed as a player would
			for (int i = 0; i < 8 && CityState.year == 1; i++)
			{
				TestGame.frames(1);
				for (int j = 0; j < 10 && scene.activeWindow != null; j++)
					scene.onKeyPressed(1);
			}
			assertEquals(2, CityState.year);
			assertTrue(save.exists());
		}
		finally
		{
			save.delete();
		}
	}
}
