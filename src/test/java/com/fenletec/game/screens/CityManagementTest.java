package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Spell;
import com.fenletec.data.Tech;
import com.fenletec.data.UnitType;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.RadioButton;
import com.fenletec.ui.Screen;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.ui.WidgetHolder;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.ShopStock;

// The windows that run the city's economy, opened by their keys as the HUD opens them and worked
// by clicks on their widgets: employment and tax (E), economy (O), research (R), spells (Y, Q) and
// trade routes (T).
public class CityManagementTest
{
	@Test
	public void taxAutoTaxAndPriorities() throws Exception
	{
		GameScene scene = start();
		// a woodcutter (category 0) and a quarry (category 2), four jobs each
		place(BuildingTypes.WOODCUTTER);
		place(BuildingTypes.QUARRY);
		// enough people that tax level 2 staffs all 8 jobs but level 3 does not
		CityState.difficulty = 2;
		while (CityState.workforce() < 8)
			CityState.changePopulation(1, false, false);
		CityState.difficulty = 4;
		CityState.buildings.refresh();
		assertTrue(CityState.firstTurn);
		assertEquals(2, CityState.difficulty);
		assertEquals(8, CityState.jobCount);
		scene.onKeyPressed(18);
		EmploymentScreen screen = (EmploymentScreen) scene.activeWindow;
		// tax up turns auto off, and fewer people work
		click(screen, field(screen, "taxUpButton"));
		assertEquals(3, CityState.difficulty);
		assertFalse(CityState.firstTurn);
		int workforce = CityState.workforce();
		assertTrue(workforce < 8 && workforce >= 4);
		// category 0 raised to the top priority is staffed first; the button stops at 5
		ToggleButton[] up = field(screen, "incrementButtons");
		ToggleButton[] down = field(screen, "decrementButtons");
		for (int i = 0; i < 3; i++)
			click(screen, up[0]);
		assertEquals(5, CityState.factionStanding[0]);
		assertFalse(up[0].isEnabled());
		assertEquals(4, CityState.happiness[0]);
		assertEquals(workforce - 4, CityState.happiness[2]);
		// priority 0 gets nobody
		for (int i = 0; i < 5; i++)
			click(screen, down[0]);
		assertEquals(0, CityState.factionStanding[0]);
		assertEquals(0, CityState.happiness[0]);
		assertEquals(4, CityState.happiness[2]);
		// auto back on sets the tax again
		click(screen, field(screen, "autoBox"));
		assertTrue(CityState.firstTurn);
		assertEquals(2, CityState.difficulty);
		// show all stays ticked when the window opens again
		click(screen, field(screen, "showAllBox"));
		click(screen, field(screen, "okButton"));
		assertNull(scene.activeWindow);
		scene.onKeyPressed(18);
		screen = (EmploymentScreen) scene.activeWindow;
		assertTrue(((CheckBox) field(screen, "showAllBox")).isSelected());
		click(screen, field(screen, "showAllBox"));
	}

	@Test
	public void economyTabs() throws Exception
	{
		GameScene scene = start();
		CityState.taxIncome[CityState.month] = 1234;
		CityState.pointIncome[2][CityState.month] = 500;
		// the money label opens the treasury tab, the fame label the fame tab
		scene.mapView.onActivate(field(scene.mapView, "statusLabel"));
		EconomyScreen screen = (EconomyScreen) scene.activeWindow;
		assertEquals(1, EconomyScreen.currentTab);
		assertEquals("1234", ((IconLabel[]) field(screen, "rowValues"))[0].text);
		screen.onKey(1);
		scene.mapView.onActivate(field(scene.mapView, "fameLabel"));
		screen = (EconomyScreen) scene.activeWindow;
		assertEquals(Strings.translate("fame"), ((IconLabel) field(screen, "heading")).text);
		assertEquals("5", ((IconLabel[]) field(screen, "rowValues"))[2].text);
		// O opens the last tab again; a click on another tab shows it
		screen.onKey(1);
		scene.onKeyPressed(24);
		screen = (EconomyScreen) scene.activeWindow;
		assertEquals(11, EconomyScreen.currentTab);
		RadioButton[] tabs = field(screen, "tabs");
		click(screen, tabs[5]);
		assertEquals(5, EconomyScreen.currentTab);
		assertEquals(8, ((IconLabel[]) field(screen, "rowValues")).length);
		TestGame.frames(1);
	}

	@Test
	public void researchIsPaidInLoreAndCoinsAndRefusedWhenShort() throws Exception
	{
		GameScene scene = start();
		scene.onKeyPressed(19);
		ResearchPanel panel = (ResearchPanel) scene.activeWindow;
		Button[] buttons = field(panel, "queueBars");
		int tech = 0;
		while (buttons[tech] == null)
			tech++;
		// no lore: the button is off and the research itself refuses
		assertFalse(buttons[tech].isEnabled());
		int coins = CityState.coins;
		Tech.research(tech);
		assertEquals(0, CityState.buildingTimers[tech]);
		assertEquals(coins, CityState.coins);
		// with lore it is researched; the lore cost is 144 times the coin cost
		CityState.birthCount = 10000000;
		panel.onKey(1);
		scene.onKeyPressed(19);
		panel = (ResearchPanel) scene.activeWindow;
		buttons = field(panel, "queueBars");
		assertTrue(buttons[tech].isEnabled());
		click(panel, buttons[tech]);
		assertEquals(1, CityState.buildingTimers[tech]);
		int cost = coins - CityState.coins;
		assertTrue(cost > 0);
		assertEquals(10000000 - 144 * cost, CityState.birthCount);
		// one lore short of the next level: refused, and the rebuilt row's button is off
		int nextCost = cost * 5 / 2;
		CityState.birthCount = 144 * nextCost - 1;
		Tech.research(tech);
		assertEquals(1, CityState.buildingTimers[tech]);
		panel.onKey(1);
		scene.onKeyPressed(19);
		assertFalse(((Button[]) field(scene.activeWindow, "queueBars"))[tech].isEnabled());
		// the techs that the building list takes leave the military category to the town hall
		CityState.birthCount = CityState.coins = 100000000;
		Tech.research(Tech.terrainCost);
		assertFalse(scene.mapView.militaryPanel.isVisible());
		// the second tab holds the battle odds tech's row
		click(scene.activeWindow, ((RadioButton[]) field(scene.activeWindow, "slots"))[1]);
		assertTrue(((Button[]) field(scene.activeWindow, "queueBars"))[Tech.ratioBonus] != null);
	}

	@Test
	public void spellsAreResearchedAndCastForMagic() throws Exception
	{
		GameScene scene = start();
		// a culture the new game menu offers (1 to 4): each unlocks its own spells
		UnitManager.units[0].regionId = 1;
		CityState.gameSpeed = 1;
		scene.onKeyPressed(21);
		ResearchSpellsPanel panel = (ResearchSpellsPanel) scene.activeWindow;
		Button[] buttons = field(panel, "spellButtons");
		int spell = 0;
		while (buttons[spell] == null)
			spell++;
		assertFalse(buttons[spell].isEnabled());
		// with magic the spell is researched, then upgraded
		CityState.deathCount = 10000000;
		panel.onKey(1);
		assertNull(scene.activeWindow);
		assertEquals(1, CityState.gameSpeed);
		scene.onKeyPressed(21);
		panel = (ResearchSpellsPanel) scene.activeWindow;
		click(panel, ((Button[]) field(panel, "spellButtons"))[spell]);
		assertEquals(1, CityState.unitTimers[spell]);
		int magic = CityState.deathCount;
		panel.onIdle();
		click(panel, ((Button[]) field(panel, "spellButtons"))[spell]);
		assertEquals(2, CityState.unitTimers[spell]);
		assertTrue(CityState.deathCount < magic);
		panel.onKey(1);
		// Q shows the spell's button; a cast on a tile it takes costs the level 1 magic cost
		scene.onKeyPressed(16);
		TestGame.frames(1);
		UnitIconButton[] spellButtons = field(scene.mapView, "resourceButtons");
		assertTrue(spellButtons[spell].isVisible());
		int x = Diplomacy.mapSize / 2, y = Diplomacy.mapSize / 2;
		while (x < Diplomacy.mapSize - 1 && !Spell.castAt(spell, x, y, false))
			x++;
		magic = CityState.deathCount;
		assertTrue(Spell.castAt(spell, x, y, true));
		assertEquals(magic - Spell.getBaseGoldCost(spell), CityState.deathCount);
		// magic does no harm to a warlock
		Person warlock = CityState.spawnUnit(x, y, UnitType.WARLOCK);
		int hp = warlock.hp;
		warlock.damage(10, true);
		assertEquals(hp, warlock.hp);
	}

	@Test
	public void tradeOffersAreToggledPerRealm() throws Exception
	{
		GameScene scene = start();
		scene.onKeyPressed(20);
		TradeRouteScreen screen = (TradeRouteScreen) scene.activeWindow;
		WidgetHolder list = field(screen, "routeList");
		ArrayList<?> rows = ((TradeWindow) list.getWrapped()).rows;
		// the first offer's row: the world may hold no buy offers, so it may be a sell row
		int first = 1;
		while (field(rows.get(first), "offer") == null)
			first++;
		ShopStock offer = field(rows.get(first), "offer");
		assertFalse(offer.announced);
		// a click on its row takes the offer, a second click drops it
		int x = screen.offsetX + list.x + 5, y = screen.offsetY + list.y + 36 + 30 * (first - 1) + 15;
		screen.mousePressed(x, y, true);
		assertTrue(offer.announced);
		screen.mousePressed(x, y, true);
		assertFalse(offer.announced);
		screen.onKey(1);
		// a realm's window lists only that realm's offers
		screen = new TradeRouteScreen(1, scene);
		rows = ((TradeWindow) ((WidgetHolder) field(screen, "routeList")).getWrapped()).rows;
		int offers = 0;
		for (Object row : rows)
			if ((offer = field(row, "offer")) != null)
			{
				assertEquals(1, offer.itemId);
				offers++;
			}
		assertTrue(offers > 0);
	}

	// a new game past its fade-in, with the welcome mail put away
	static GameScene start() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		while (MailBox.pollPending() != null)
			;
		TestGame.frames(20);
		scene.activeWindow = null;
		return scene;
	}

	// a building of the type on the first free ground, with a road along its top: workplaces
	// offer their jobs once they reach a road
	static void place(int type)
	{
		int size = BuildingTypes.sizeOf(type);
		for (int x = 10; x < 200; x += size)
			for (int y = 10; y < 200; y += size)
			{
				boolean free = true;
				for (int i = 0; i < size * (size + 1); i++)
					free &= Diplomacy.isFree(x + i % size, y + i / size, true);
				if (free)
				{
					CityState.placeBuilding(BuildingTypes.firstToolType, x, y, false);
					CityState.placeBuilding(type, x, y + 1, false);
					return;
				}
			}
	}

	// a press and release on the middle of the widget, as GameScene hands them to the window
	static void click(Screen screen, Widget widget)
	{
		int x = screen.offsetX + widget.x + widget.getWidth() / 2;
		int y = screen.offsetY + widget.y + widget.getHeight() / 2;
		screen.mousePressed(x, y, true);
		screen.mouseReleased(x, y, true);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
