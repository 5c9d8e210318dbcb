package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.ImageWidget;
import com.fenletec.world.building.Textures;

// The achievements screen shows the 50 entries of achievs.txt, the unlocked ones lit, and counts
// them.
public class AchievementsScreenTest
{
	@Test
	public void showsAchievsTxtWithItsCount() throws Exception
	{
		TestGame.load();
		// a header int, then one flag byte per achievement: 0, 7 and 49 unlocked
		byte[] flags = new byte[54];
		flags[3] = 51;
		flags[4] = flags[4 + 7] = flags[4 + 49] = 1;
		File file = new File("achievs.txt");
		Files.write(file.toPath(), flags);
		try
		{
			Achievements.init();
		}
		finally
		{
			// The file is deleted right after init, even if init throws, so none is left in the
			// working directory.
			file.delete();
		}
		try
		{
			GameWorld menu = new GameWorld();
			menu.showMenu();
			TestGame.click(menu.screen, TestGame.field(menu.screen, "achievementsButton"));
			ImageWidget[] cells = TestGame.field(menu.screen, "achievementCells");
			assertEquals(50, cells.length);
			for (int i = 0; i < 50; i++)
				assertSame(i == 0 || i == 7 || i == 49 ? Textures.achievsActiveFrames : Textures.achievsInactiveFrames, cells[i].image);
			// The count is the three flags set above.
			assertEquals(3, (int) TestGame.field(menu.screen, "unlockedCount"));
		}
		finally
		{
			// none unlocked again (there is no achievs.txt now) for the tests after this one
			Achievements.init();
		}
	}
}
