/*
 * Presses F2 on the main menu at phase 2 and expects exactly one new file in screenshots. Files
 * that weren't there before are deleted afterwards, along with the directory if the test created
 * it.
 */
package com.fenletec.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lwjgl.input.Keyboard;

import com.fenletec.TestGame;

// Keys in the menus: F2 writes a screenshot to screenshots/.
public class GameWorldTest
{
	@Test
	public void f2TakesAScreenshot() throws Exception
	{
		TestGame.load();
		GameWorld menu = new GameWorld();
		menu.showMenu();
		menu.setPhase(2);
		File dir = new File("screenshots");
		boolean made = !dir.exists();
		List<String> before = made ? Arrays.asList() : Arrays.asList(dir.list());
		menu.onKeyPressed(Keyboard.KEY_F2);
		try
		{
			assertEquals(before.size() + 1, dir.list().length);
		}
		finally
		{
			for (File file : dir.listFiles())
				if (!before.contains(file.getName()))
					file.delete();
			if (made)
				dir.delete();
		}
	}
}
