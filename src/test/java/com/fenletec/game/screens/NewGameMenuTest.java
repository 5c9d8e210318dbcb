package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Button;
import com.fenletec.ui.TextField;
import com.fenletec.world.building.RoomPlan;

// New game in its three steps through the menu's own handlers: an empty city name, an empty ruler
// name or title, and coins that aren't a number in 10000..200000 each hide Next behind their
// warning; Start stores the choices in config.txt and starts the game they describe.
public class NewGameMenuTest
{
	private NewGameMenu menu;
	private Button next;

	@Test
	public void stepsCheckTheirFieldsAndStartTheChosenGame() throws Exception
	{
		TestGame.load();
		GameWorld world = new GameWorld();
		world.showMenu();
		TestGame.click(world.screen, TestGame.field(world.screen, "newGameButton"));
		menu = (NewGameMenu) world.screen;
		next = TestGame.field(menu, "nextButton");
		// A blank is bad too: a name of spaces only counts as empty.
		check("cityNameField", " ", "warnCityName", "Testburg");
		// Moves the map size off its start value; the index it ends at is read back below.
		TestGame.click(menu, TestGame.field(menu, "mapSizeLeft"));
		next();
		check("rulerNameField", "", "warnRulerName", "Aldric");
		check("titleField", "", "warnTitle", "Baroness");
		next();
		check("coinsField", "abc", "warnCoins", "10000");
		// 9999 and 200001 lie one outside the range while 10000 and 200000 pass, so both ends are
		// inclusive.
		check("coinsField", "9999", "warnCoins", "200000");
		check("coinsField", "200001", "warnCoins", "10000");
		((TextField) TestGame.field(menu, "coinsField")).text = "12345";
		((TextField) TestGame.field(menu, "seedField")).text = "menu";
		TestGame.click(menu, TestGame.field(menu, "freeModeCheckbox"));
		TestGame.click(menu, TestGame.field(menu, "difficultyRight"));
		// Read after the clicks, so the checks below compare with what the menu holds.
		int difficulty = TestGame.field(menu, "difficulty"), mapSize = TestGame.field(menu, "mapSize");
		next();
		TestGame.fadeOut(world);
		assertEquals("Aldric", UnitManager.units[0].name);
		assertEquals("Testburg", UnitManager.units[0].cityName);
		assertEquals(12345, CityState.coins);
		// mapSize is an index into RoomPlan.widths, not a width.
		assertEquals(RoomPlan.widths[mapSize], Diplomacy.mapSize);
		assertEquals(difficulty, CityState.regionIndex);
		assertTrue(CityState.peaceful);
		String config = new String(Files.readAllBytes(TestGame.dir.resolve("config.txt")), "UTF-8");
		// Each line is matched with its newline, so a value that only starts with the expected one
		// fails.
		for (String line : new String[] { "city_name : Testburg", "name : Aldric", "title : Baroness", "starting_coins : 12345", "free_mode : yes", "seed : menu", "map_size : " + mapSize })
			assertTrue(line, config.contains(line + "\n"));
	}

	// the field's bad value hides Next (a click goes nowhere) and shows the warning; the good one
	// brings Next back
	private void check(String field, String bad, String warning, String good) throws Exception
	{
		TextField text = TestGame.field(menu, field);
		// The step before the click: a click on the hidden Next must leave it unchanged.
		int step = TestGame.field(menu, "step");
		text.text = bad;
		menu.update();
		assertFalse(bad, next.isVisible());
		// The warning is the widget Next gives as its tooltip.
		assertSame(TestGame.field(menu, warning), next.getTooltip(0, 0));
		TestGame.click(menu, next);
		assertEquals(step, (int) TestGame.field(menu, "step"));
		text.text = good;
		menu.update();
		assertTrue(next.isVisible());
	}

	private void next()
	{
		// Update first, so Next's visibility follows the fields just set.
		menu.update();
		TestGame.click(menu, next);
	}
}
