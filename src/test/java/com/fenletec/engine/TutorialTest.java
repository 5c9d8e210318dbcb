/*
 * Runs a tutorial game from step 18 by hand. A few processInput calls bring the camp on screen,
 * and eight goblins killed outright let runSteps move on to step 19. Later calls open the
 * GameOverDialog, and the finally block resets the step and the achievements.
 */
package com.fenletec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameScene;
import com.fenletec.game.screens.GameOverDialog;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Settings;

// The tutorial's last task: step 18 shows the map's camp, and once 8 raiders are killed, the
// closing step unlocks TUTORIAL and shows the victory.
public class TutorialTest
{
	@Test
	public void step18ShowsTheCampAndEightRaidersKilledEndWithTheVictory() throws Exception
	{
		Settings settings = TestGame.plainSettings();
		settings.tutorial = true;
		GameScene scene = TestGame.newGame(settings);
		Tutorial.setStep(18, false);
		try
		{
			Building camp = CityState.buildings.findFirst(BuildingTypes.campKind);
			// After this call the camp is expected to be off screen, so the check after the loop
			// shows step 18 bringing it into view.
			Diplomacy.releaseTile(0, 0);
			assertFalse(Diplomacy.isOnScreen(camp.tileX, camp.tileY));
			for (int i = 0; i < 3; i++)
			{
				if (scene.activeWindow != null)
					scene.closeWindow(scene.activeWindow);
				CityState.processInput();
			}
			assertTrue(Diplomacy.isOnScreen(camp.tileX, camp.tileY));
			for (int i = 0; i < 8; i++)
				CityState.spawnUnit(20, 20, UnitType.GOBLIN).damage(10000, false);
			Tutorial.runSteps();
			assertEquals(19, Tutorial.step);
			for (int i = 0; i < 5 && !(scene.activeWindow instanceof GameOverDialog); i++)
			{
				if (scene.activeWindow != null)
					scene.closeWindow(scene.activeWindow);
				CityState.processInput();
			}
			assertTrue(scene.activeWindow instanceof GameOverDialog);
			assertTrue(Achievements.isUnlocked("TUTORIAL"));
		}
		finally
		{
			Tutorial.setStep(-1, false);
			// Deletes the saved unlocks and reloads them, so TUTORIAL does not stay unlocked for
			// later tests.
			new File("achievs.txt").delete();
			Achievements.init();
		}
	}
}
