package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Tutorial;
import com.fenletec.game.GameScene;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.IconLabel;

// The main menu's tutorial starts a game with the tutorial's own steps: once the welcome mail is
// read, the first step's window comes up, and once that is read the game's clock runs (at speed 1:
// the speed keys come only with step 3).
public class MainMenuScreenTest
{
	@Test
	public void tutorialStartsAtItsFirstStep() throws Exception
	{
		TestGame.load();
		GameWorld menu = new GameWorld();
		menu.showMenu();
		TestGame.click(menu.screen, TestGame.field(menu.screen, "tutorialButton"));
		TestGame.fadeOut(menu);
		GameScene scene = CityState.gameScreen;
		assertEquals(0, Tutorial.step);
		// The first processInput brings up the welcome mail, and the step's window waits until
		// that is closed.
		CityState.processInput();
		assertTrue(scene.activeWindow instanceof MailOfferDialog);
		scene.closeWindow(scene.activeWindow);
		CityState.processInput();
		assertTrue(scene.activeWindow instanceof MessageScreen);
		assertTrue(((IconLabel) TestGame.field(scene.activeWindow, "messageLabel")).text.endsWith(Strings.translate("tut.title0")));
		scene.closeWindow(scene.activeWindow);
		// The tick is read after the last window closes, so its rise comes from the running clock.
		int tick = CityState.getTick();
		TestGame.frames(20);
		assertEquals(1, CityState.gameSpeed);
		assertTrue(CityState.getTick() > tick);
		// Tutorial.step is static, so it is reset here and later tests in the same run don't carry
		// this step.
		Tutorial.setStep(-1, false);
	}
}
