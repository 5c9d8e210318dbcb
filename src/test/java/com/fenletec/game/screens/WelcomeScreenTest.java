package com.fenletec.game.screens;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.game.GameWorld;
import com.fenletec.world.building.GameTables;

// The welcome screen as the main menu first shows it: OK with "don't show again" ticked writes
// welcome_screen : no to config.txt and brings up the main menu.
public class WelcomeScreenTest
{
	@Test
	public void okWritesTheDontShowAgainChoice() throws Exception
	{
		TestGame.load();
		GameWorld menu = new GameWorld();
		WelcomeScreen welcome = new WelcomeScreen(menu);
		// The welcome screen covers the area between the top margin and the bottom limit, at the
		// game's screen size.
		menu.showScreen(welcome, GameWorld.getTopMargin(), GameWorld.getBottomLimit() - GameWorld.getTopMargin(), GameTables.screenWidth, GameTables.screenHeight);
		// Ticked before OK, since OK is what writes the choice.
		TestGame.click(welcome, TestGame.field(welcome, "dontShowCheck"));
		TestGame.click(welcome, TestGame.field(welcome, "okButton"));
		assertTrue(menu.screen instanceof MainMenuScreen);
		assertTrue(new String(Files.readAllBytes(TestGame.dir.resolve("config.txt")), "UTF-8").contains("welcome_screen : no"));
	}
}
