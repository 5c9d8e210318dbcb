/*
 * Each test opens Settings from a fresh main menu. The first toggles the crime messages flag,
 * applies it and restores the in-memory flag afterwards. The second steps the language arrows
 * forward and back, checking the active language, config.txt and the translated new_game text
 * against the dist table.
 */
package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Button;

// Settings from the main menu: Apply is offered only for a change and writes the flags to
// config.txt; the language arrows switch among en, de and sp, each showing its own text.
public class SettingsScreenTest
{
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own menu.
	 */
	private GameWorld menu = new GameWorld();

	@Test
	public void applyWritesTheChangedFlags() throws Exception
	{
		SettingsScreen settings = open();
		Button apply = TestGame.field(settings, "applyButton");
		// Nothing has changed yet, so Apply starts disabled.
		assertFalse(apply.isEnabled());
		boolean crime = GameMain.crimeMessagesEnabled;
		try
		{
			TestGame.click(settings, TestGame.field(settings, "crimeMessagesToggle"));
			assertTrue(apply.isEnabled());
			TestGame.click(settings, apply);
			assertEquals(!crime, GameMain.crimeMessagesEnabled);
			assertFalse(apply.isEnabled());
			assertTrue(config().contains("crime_messages : " + (crime ? "no" : "yes") + "\n"));
		}
		finally
		{
			// Only the field is restored; config.txt keeps the toggled value written by Apply.
			GameMain.crimeMessagesEnabled = crime;
		}
	}

	@Test
	public void languageArrowsSwitchAmongEnDeSp() throws Exception
	{
		// the string tables are read from the working folder, as the game reads them
		for (String language : new String[] { "en", "de", "sp" })
			Files.copy(Paths.get("dist/" + language + ".tsv"), Paths.get(language + ".tsv"), StandardCopyOption.REPLACE_EXISTING);
		try
		{
			open();
			// Each pair is the arrow to click and the language expected after it: next goes en to
			// de to sp, prev goes back through de to en, so the walk needs en at the start.
			for (String[] step : new String[][] { { "languageNextArrow", "de" }, { "languageNextArrow", "sp" }, { "languagePrevArrow", "de" }, { "languagePrevArrow", "en" } })
			{
				SettingsScreen settings = (SettingsScreen) menu.screen;
				TestGame.click(settings, TestGame.field(settings, step[0]));
				assertEquals(step[1], Strings.language);
				assertTrue(config().contains("language : " + step[1] + "\n"));
				// A switch replaces the screen with a new SettingsScreen, which is why the screen
				// is fetched again at each step.
				assertTrue(menu.screen instanceof SettingsScreen && menu.screen != settings);
				assertEquals(translation(step[1], "new_game"), Strings.translate("new_game"));
			}
		}
		finally
		{
			for (String language : new String[] { "en", "de", "sp" })
				new File(language + ".tsv").delete();
		}
	}

	private SettingsScreen open() throws Exception
	{
		TestGame.load();
		menu.showMenu();
		TestGame.click(menu.screen, TestGame.field(menu.screen, "settingsButton"));
		return (SettingsScreen) menu.screen;
	}

	private static String config() throws Exception
	{
		return new String(Files.readAllBytes(TestGame.dir.resolve("config.txt")), "UTF-8");
	}

	// the key's text in the language's own table
	private static String translation(String language, String key) throws Exception
	{
		// Lines hold a key, a tab and the text, so the text is everything after the key's tab;
		// null means the key has no line in that table.
		for (String line : Files.readAllLines(Paths.get("dist/" + language + ".tsv")))
			if (line.startsWith(key + "\t"))
				return line.substring(key.length() + 1);
		return null;
	}
}
