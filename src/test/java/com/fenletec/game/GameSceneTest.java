/*
 * Drives one GameScene, built once for the whole class, through its key handlers, HUD panels,
 * building windows and drawn frames, and checks the static game state in Diplomacy and CityState
 * that they change. The tests share the scene and that static state, so each test first sets the
 * values it later checks. Building windows come from the private createWindowFor, reached by
 * reflection, and tile colours are read back from the frame after TestGame.frames has drawn it.
 */
package com.fenletec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import com.fenletec.TestGame;
import com.fenletec.build.BuildPlannerTest;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.MapTimer;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.engine.Tutorial;
import com.fenletec.game.screens.BuildingPanel;
import com.fenletec.game.screens.BuildingPanel2;
import com.fenletec.game.screens.BuildingWindow;
import com.fenletec.game.screens.GameHudPanel;
import com.fenletec.game.screens.HouseDialog;
import com.fenletec.ui.Button;
import com.fenletec.ui.Screen;
import com.fenletec.ui.ToggleButton;
import com.fenletec.world.building.Building;

// The city view's own jobs: the camera keys, the speed, overlay and side panel keys of the HUD, and
// the building windows a click on a building opens
public class GameSceneTest
{
	static GameScene scene;

	@BeforeClass
	public static void start() throws Exception
	{
		scene = TestGame.newGame(TestGame.plainSettings());
		// The scene runs some frames before the check below, and the tests that follow expect
		// activeWindow to start out null.
		TestGame.frames(20);
		// the opening message
		if (scene.activeWindow != null)
			scene.closeWindow(scene.activeWindow);
	}

	@Test
	public void zoomKeys()
	{
		// Zoom starts at 0 so the checks are exact: key 13 gives 25, two presses of 12 step it to
		// 0 and then to -25, and key 11 brings -25 back to 0.
		Diplomacy.zoomLevel = 0;
		scene.onKeyPressed(13);
		assertEquals(25, Diplomacy.zoomLevel);
		scene.onKeyPressed(12);
		scene.onKeyPressed(12);
		assertEquals(-25, Diplomacy.zoomLevel);
		scene.onKeyPressed(11);
		assertEquals(0, Diplomacy.zoomLevel);
	}

	@Test
	public void speedOverlayAndPanelKeys()
	{
		GameHudPanel hud = scene.mapView;
		// Trace: with previousSpeed 2, key 25 raises speed 0 to 2. Three presses of 27 stop at 3,
		// and four presses of 26 stop at 0. Key 57 gives 1, and key 25 then turns 1 back to 0.
		CityState.gameSpeed = 0;
		CityState.previousSpeed = 2;
		hud.onKey(25);
		assertEquals(2, CityState.gameSpeed);
		for (int i = 0; i < 3; i++)
			hud.onKey(27);
		assertEquals(3, CityState.gameSpeed);
		for (int i = 0; i < 4; i++)
			hud.onKey(26);
		assertEquals(0, CityState.gameSpeed);
		hud.onKey(57);
		assertEquals(1, CityState.gameSpeed);
		hud.onKey(25);
		assertEquals(0, CityState.gameSpeed);
		// The starting value is read first because earlier tests may have flipped it; the HUD
		// toggle must follow the flag.
		boolean appeal = CityState.showNames;
		hud.onKey(4);
		assertEquals(!appeal, CityState.showNames);
		assertEquals(!appeal, hud.showAppealToggle.isSelected());
		// Key 45 leaves turnCounter at 2, and key 46 steps it from 2 to 3 and then wraps it to 0.
		hud.onKey(45);
		assertEquals(2, CityState.turnCounter);
		hud.onKey(46);
		assertEquals(3, CityState.turnCounter);
		hud.onKey(46);
		assertEquals(0, CityState.turnCounter);
	}

	// a building of the type on free ground, and the window a left click on it opens
	private static Screen windowFor(int type, int size) throws Exception
	{
		Tutorial spot = BuildPlannerTest.freeSpot(size, size);
		CityState.placeBuilding(type, spot.offsetX, spot.offsetY, false);
		// createWindowFor is private, so reflection makes it callable; it is invoked with true for
		// the building on the spot just placed.
		Method create = GameScene.class.getDeclaredMethod("createWindowFor", Building.class, boolean.class);
		create.setAccessible(true);
		Screen window = (Screen) create.invoke(scene, Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY), true);
		scene.setActiveWindow(window);
		// The window is made active and two frames run before the caller reads its private
		// widgets.
		TestGame.frames(2);
		return window;
	}

	@Test
	public void buildingWindows() throws Exception
	{
		// the market: power, and the items it accepts
		BuildingWindow store = (BuildingWindow) windowFor(BuildingTypes.MARKET, 3);
		// The window keeps only the building's id, so the Building it edits is looked up through
		// CityState.
		Building building = CityState.getBuilding((Integer) TestGame.field(store, "m_buildingId"));
		store.onActivate((ToggleButton) TestGame.field(store, "m_powerButton"));
		assertTrue(building.dormant);
		Button[] accept = TestGame.field(store, "m_itemNumbersButtons");
		// Entries for items the market doesn't show are null, so the test uses the first non-null
		// button; one press sets that slot to 1.
		int item = 0;
		while (accept[item] == null)
			item++;
		store.onActivate(accept[item]);
		assertEquals(1, building.buildingSlots[item]);
		scene.closeWindow(store);
		// the granary: a slot's mode and limit cycle
		BuildingPanel granary = (BuildingPanel) windowFor(BuildingTypes.GRANARY, 3);
		building = CityState.getBuilding((Integer) TestGame.field(granary, "buildingId"));
		ToggleButton[] modes = TestGame.field(granary, "slotButtons");
		Button[] limits = TestGame.field(granary, "slotValues");
		item = 0;
		while (modes[item] == null)
			item++;
		// Three presses bring the slot's mode to 0, and one press on its limit sets costs to 1.
		for (int i = 0; i < 3; i++)
			granary.onActivate(modes[item]);
		assertEquals(0, building.buildingSlots[item]);
		granary.onActivate(limits[item]);
		assertEquals(1, building.costs[item]);
		scene.closeWindow(granary);
		// Each remaining building type opens its own window class.
		assertTrue(windowFor(BuildingTypes.WOODCUTTER, 3) instanceof BuildingPanel2);
		scene.closeWindow(scene.activeWindow);
		assertTrue(windowFor(BuildingTypes.HOUSE, 2) instanceof HouseDialog);
		scene.closeWindow(scene.activeWindow);
		// Closing every window leaves the shared scene with no active window for the tests after
		// this one.
		assertEquals(null, scene.activeWindow);
	}

	// the status label adds the stock of a picked slot's category item to the coins
	@Test
	public void statusLabelShowsThePickedSlotsStock() throws Exception
	{
		GameHudPanel hud = scene.mapView;
		TestGame.click(hud, TestGame.field(hud, "rawPanel"));
		TestGame.click(hud, TestGame.field(hud, "rawButton1"));
		hud.onIdle();
		// WOODCUTTER maps to a stock item and HOUSE to none (-1); the label ends in that item's
		// text and its stock.
		byte item = BuildingTypes.getStockIndex(BuildingTypes.WOODCUTTER);
		assertEquals(Item.categoryItem0, item);
		assertEquals(-1, BuildingTypes.getStockIndex(BuildingTypes.HOUSE));
		String label = ((Button) TestGame.field(hud, "statusLabel")).label;
		assertTrue(label, label.endsWith(" " + Item.formatLabel(item, false) + CityState.buildings.getStock(item, 1048576, false, false)));
		hud.dismissOverlay();
		hud.dismissOverlay();
	}

	// the colour at a point of the drawn frame
	private static int pixel(int x, int y)
	{
		ByteBuffer rgb = BufferUtils.createByteBuffer(3);
		// GL counts rows from the bottom, so screen row y is read as row height - 1 - y, one pixel
		// as three bytes.
		GL11.glReadPixels(x, Display.getHeight() - 1 - y, 1, 1, 6407, 5121, rgb);
		// Packs the bytes as 0xRRGGBB; each & 255 drops the sign Java gives a byte above 127.
		return (rgb.get(0) & 255) << 16 | (rgb.get(1) & 255) << 8 | rgb.get(2) & 255;
	}

	// a treasure of the map is drawn on its tile (its placeholder is one flat colour) until it is taken
	@Test
	public void theMapDrawsItsTreasuresUntilTaken()
	{
		int x = 0, y = 0;
		// Scans row by row for a treasure tile with no building and no overlay; x wraps to 0 at
		// mapSize and y moves to the next row.
		while (Diplomacy.treasures[x][y] == -1 || Diplomacy.getBuildingAt(x, y) != null || Diplomacy.overlays[x][y] != -1)
			if (++x == Diplomacy.mapSize)
			{
				x = 0;
				y++;
			}
		Diplomacy.zoomLevel = 0;
		Diplomacy.releaseTile(x, y);
		// Isometric projection: a step in x moves 36 right and 18 down, a step in y moves 36 left
		// and 18 down. Tile (2,1) with originX, scrollX and scrollY at 0 gives screenX 36 and
		// screenY 3*18+18 = 72.
		int screenX = (x - y) * 36 + Diplomacy.originX / 2 - Diplomacy.scrollX, screenY = (x + y) * 18 + 18 - Diplomacy.scrollY;
		TestGame.frames(1);
		assertEquals(0x3a64ac, pixel(screenX, screenY));
		MapTimer.remove(x, y);
		TestGame.frames(1);
		assertTrue(pixel(screenX, screenY) != 0x3a64ac);
	}
}
