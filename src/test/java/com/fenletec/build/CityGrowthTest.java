package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.engine.Tutorial;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;

// The city at work: houses on a road fill with people who walk in from the map's edge, and a
// staffed workplace sends its worker out for its goods
public class CityGrowthTest
{
	/**
	 * Set once for the class, so both tests share one city, and the woodcutter's worker can come
	 * from the houses' immigrants.
	 */
	static Building house, woodcutter;

	@BeforeClass
	public static void start() throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		// An 8 by 6 free spot: houses at (x, y) and (x + 2, y), a road along row y + 2 from x to x
		// + 7, and the woodcutter below it at (x + 1, y + 4).
		Tutorial spot = BuildPlannerTest.freeSpot(8, 6);
		int x = spot.offsetX, y = spot.offsetY;
		CityState.buildings.placeBuilding(BuildingTypes.baseHouse, spot, spot, true, false);
		CityState.buildings.placeBuilding(BuildingTypes.baseHouse, new Tutorial(x + 2, y), new Tutorial(x + 2, y), true, false);
		CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(x, y + 2), new Tutorial(x + 7, y + 2), true, false);
		CityState.buildings.placeBuilding(BuildingTypes.WOODCUTTER, new Tutorial(x + 1, y + 4), new Tutorial(x + 1, y + 4), true, false);
		house = Diplomacy.getBuildingAt(x, y);
		woodcutter = Diplomacy.getBuildingAt(x + 1, y + 4);
	}

	// the game's logic runs at the top speed until the condition holds, with the mails that pause
	// it closed as they come
	static void runUntil(java.util.function.BooleanSupplier condition)
	{
		GameScene scene = CityState.gameScreen;
		CityState.gameSpeed = 3;
		// At most 3000 frames; running out ends the loop quietly, so the assertions after each
		// call report it.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
		{
			while (scene.activeWindow != null)
				scene.closeWindow(scene.activeWindow);
			scene.onCreate();
		}
	}

	@Test
	public void housesOnARoadFillWithImmigrants()
	{
		assertEquals(0, house.level);
		// Also waits until no FARMHAND or FARMHAND_FEMALE unit is left on the map, so every
		// arrival has settled before the counts are compared.
		runUntil(() -> house.level > 0 && CityState.troops.countOf(com.fenletec.data.UnitType.FARMHAND) + CityState.troops.countOf(com.fenletec.data.UnitType.FARMHAND_FEMALE) == 0);
		assertEquals(BuildingTypes.getCycleTicks(BuildingTypes.baseHouse), house.level);
		assertTrue(CityState.getPopulation() >= house.level);
		assertEquals(CityState.getPopulation(), CityState.immigration);
	}

	@Test
	public void aStaffedWoodcutterFetchesWoodFromATree()
	{
		// The false argument only counts, so the same log is still there for the assertion below.
		runUntil(() -> woodcutter.inventory.takeAmount(Item.itemId25, 1, false) > 0);
		assertTrue(woodcutter.level > 0);
		assertEquals(1, woodcutter.inventory.takeAmount(Item.itemId25, 1, false));
		// the woodcutter holds it for the city: it counts in the city's stock
		assertTrue(CityState.buildings.stock(Item.itemId25) >= 1);
	}
}
