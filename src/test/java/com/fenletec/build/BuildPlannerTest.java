/*
 * Tests placement through BuildPlanner.placeBuilding, as GameScene calls it with a press tile and
 * a release tile, and the HUD slots that pick the building type. A false fourth argument gives
 * only the hover preview, and the test reads its verdict from Diplomacy.markers; true builds and
 * takes the cost from CityState.coins. All tests share one game started once before the class, so
 * what one test builds stays on the map. Each test therefore asks freeSpot for new ground rather
 * than using fixed tiles.
 */
package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Tech;
import com.fenletec.engine.Tutorial;
import com.fenletec.game.screens.GameHudPanel;
import com.fenletec.world.building.Building;

// Building from the HUD: a category and a slot picked, then the press and release tiles that
// GameScene hands to BuildPlanner.placeBuilding
public class BuildPlannerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The plain settings start the game with 50000 coins, which covers the costs paid in these
		// tests.
		TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(20);
	}

	// the top left tile of a free, buildable rectangle
	public static Tutorial freeSpot(int width, int height)
	{
		// The scan keeps a two-tile margin from every map edge. For a width of 3, x runs from 2 to
		// mapSize - 6.
		for (int x = 2; x < Diplomacy.mapSize - width - 2; x++)
			for (int y = 2; y < Diplomacy.mapSize - height - 2; y++)
			{
				// The inner loops stop at the first tile that is unbuildable or already holds a
				// building, so the spot is only accepted if every tile of the rectangle passes.
				boolean free = true;
				for (int tx = x; tx < x + width && free; tx++)
					for (int ty = y; ty < y + height && free; ty++)
						free = Diplomacy.isBuildable(tx, ty, true, false, false, true) && Diplomacy.getBuildingAt(tx, ty) == null;
				if (free)
					return new Tutorial(x, y);
			}
		// Gives null once the shared map has no fitting rectangle left, and the calling test then
		// fails on a null spot.
		return null;
	}

	@Test
	public void placesThePickedBuildingAndPaysItsCost() throws Exception
	{
		GameHudPanel hud = CityState.gameScreen.mapView;
		TestGame.click(hud, TestGame.field(hud, "rawPanel"));
		TestGame.click(hud, TestGame.field(hud, "rawButton1"));
		int type = hud.getSelectedId();
		assertEquals(BuildingTypes.WOODCUTTER, type);
		Tutorial spot = freeSpot(3, 3);
		// The building is placed from the centre tile of the 3 by 3 rectangle, yet it is looked up
		// below at the rectangle's top left corner.
		Tutorial center = new Tutorial(spot.offsetX + 1, spot.offsetY + 1);
		int coins = CityState.coins;
		// the hover preview names the building and its cost
		CityState.buildings.placeBuilding(type, center, center, false, false);
		assertNotNull(CityState.buildings.pendingPlacement);
		// On free ground the preview leaves a pending placement and marker 3 on the tile.
		assertEquals(3, Diplomacy.markers[center.offsetX][center.offsetY]);
		CityState.buildings.placeBuilding(type, center, center, true, false);
		Building building = Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY);
		assertNotNull(building);
		assertEquals(type, building.buildingType);
		assertEquals(coins - BuildingTypes.getCost(type), CityState.coins);
		hud.dismissOverlay();
	}

	@Test
	public void refusesTakenGroundAndUnaffordableBuildings()
	{
		int type = BuildingTypes.WELL;
		// A 2 by 1 rectangle is asked for so that the tile right of the first well is known to be
		// free for the coin check below.
		Tutorial spot = freeSpot(2, 1);
		CityState.buildings.placeBuilding(type, spot, spot, true, false);
		int coins = CityState.coins;
		// on a building
		CityState.buildings.placeBuilding(type, spot, spot, false, false);
		// A second well on the first one's tile gets marker 2 in preview, and the committed call
		// changes neither the map nor the coins.
		assertEquals(2, Diplomacy.markers[spot.offsetX][spot.offsetY]);
		CityState.buildings.placeBuilding(type, spot, spot, true, false);
		assertEquals(coins, CityState.coins);
		// with too few coins
		Tutorial next = new Tutorial(spot.offsetX + 1, spot.offsetY);
		// One coin short of the price, the well is refused and the coins are left as they were.
		// The old total is put back afterwards because later tests share it.
		CityState.coins = BuildingTypes.getCost(type) - 1;
		CityState.buildings.placeBuilding(type, next, next, true, false);
		assertNull(Diplomacy.getBuildingAt(next.offsetX, next.offsetY));
		assertEquals(BuildingTypes.getCost(type) - 1, CityState.coins);
		CityState.coins = coins;
	}

	@Test
	public void aDragLaysARowAndPaysEach()
	{
		int type = BuildingTypes.WELL;
		Tutorial from = freeSpot(4, 1);
		Tutorial to = new Tutorial(from.offsetX + 3, from.offsetY);
		int coins = CityState.coins;
		// pressed on the first tile, released on the last: GameScene's release call
		CityState.buildings.placeBuilding(type, from, to, true, false);
		for (int x = from.offsetX; x <= to.offsetX; x++)
			assertNotNull(Diplomacy.getBuildingAt(x, from.offsetY));
		// A drag over four tiles lays four wells, so four times the single cost is taken, for
		// example 4 × 10 = 40 if a well cost 10.
		assertEquals(coins - 4 * BuildingTypes.getCost(type), CityState.coins);
	}

	@Test
	public void aOneOfAKindBuildingsSlotHidesWhileItStands()
	{
		Tutorial spot = freeSpot(4, 4);
		spot = new Tutorial(spot.offsetX + 1, spot.offsetY + 1);
		CityState.buildings.placeBuilding(BuildingTypes.marketBuilding, spot, spot, true, false);
		assertFalse(CityState.gameScreen.mapView.storageButton3.isVisible());
		assertTrue(CityState.gameScreen.mapView.infrastructureButton12.isVisible());
		// The same tool that tears down the well in the next test removes the market here, and its
		// slot shows again.
		CityState.buildings.placeBuilding(BuildingTypes.thirdToolType, spot, spot, true, false);
		assertTrue(CityState.gameScreen.mapView.storageButton3.isVisible());
	}

	@Test
	public void theDemolishToolTearsDownTheBuildingsUnderIt()
	{
		Tutorial spot = freeSpot(1, 1);
		CityState.buildings.placeBuilding(BuildingTypes.WELL, spot, spot, true, false);
		Building building = Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY);
		CityState.buildings.placeBuilding(BuildingTypes.thirdToolType, spot, spot, false, false);
		assertEquals(2, Diplomacy.markers[spot.offsetX][spot.offsetY]);
		CityState.buildings.placeBuilding(BuildingTypes.thirdToolType, spot, spot, true, false);
		// The torn-down building is flagged done, and its tile no longer maps to it.
		assertTrue(building.done);
		assertNull(Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY));
	}

	// the town hall opens the military category: its toggle and its buildings join the HUD's bar
	@Test
	public void theTownHallOpensTheMilitaryCategory() throws Exception
	{
		GameHudPanel hud = CityState.gameScreen.mapView;
		Tutorial spot = freeSpot(4, 4);
		Tutorial at = new Tutorial(spot.offsetX + 1, spot.offsetY + 1);
		CityState.buildings.placeBuilding(BuildingTypes.TOWN_HALL, at, at, true, false);
		TestGame.click(hud, TestGame.field(hud, "militaryPanel"));
		TestGame.click(hud, TestGame.field(hud, "militaryButton2"));
		assertEquals(BuildingTypes.trainingGround, hud.getSelectedId());
		hud.dismissOverlay();
		hud.dismissOverlay();
	}

	// the raw category's last four slots open with the levels of Tech.slots: the first at level 1
	@Test
	public void aLevelOfTheSlotsTechOpensTheFirstSlot() throws Exception
	{
		GameHudPanel hud = CityState.gameScreen.mapView;
		TestGame.click(hud, TestGame.field(hud, "rawPanel"));
		TestGame.click(hud, TestGame.field(hud, "rawButton8"));
		assertEquals(-1, hud.getSelectedId());
		// Both values are set to 100000000 before Tech.slots is researched.
		CityState.birthCount = CityState.coins = 100000000;
		Tech.research(Tech.slots);
		TestGame.click(hud, TestGame.field(hud, "rawButton9"));
		// After one level of the tech, slot 9 still selects nothing, but slot 8 now gives the
		// hunter.
		assertEquals(-1, hud.getSelectedId());
		TestGame.click(hud, TestGame.field(hud, "rawButton8"));
		assertEquals(BuildingTypes.HUNTER, hud.getSelectedId());
		hud.dismissOverlay();
		hud.dismissOverlay();
	}
}
