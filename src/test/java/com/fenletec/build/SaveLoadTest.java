package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.UnitType;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameMain;
import com.fenletec.game.screens.OfferDialogTest;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.ProductionOrder;

// A game saved through CityState.saveGame and loaded back through loadGame (as the load screen
// loads it) is the same city: saved once more, it writes the same bytes.
public class SaveLoadTest
{
	@Test
	public void aSavedCityLoadsBackTheSame() throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		// Thirty frames, so the new game is running before anything is placed.
		TestGame.frames(30);
		// stores with goods on their cells, a delivery waiting and the news
		OfferDialogTest.place(BuildingTypes.storageType1);
		OfferDialogTest.place(BuildingTypes.WORKSHOP);
		// their staff counted, as the player's placement counts it
		CityState.buildings.refresh();
		CityState.buildings.addItems(Item.wood, 12, true, false);
		CityState.buildings.addItems(Item.grain, 12, true, false);
		ProductionOrder.enqueue("Goods", "From a neighbour", Item.wood, 10, true, 1);
		MailBox.logMessage("News", "A neighbour grows", -1, -1, "A neighbour grows", 0, 0);
		Path dir = Files.createTempDirectory("saves");
		CityState.saveGame(dir + "/", "first", true);
		// Read after the save and before the load, which replaces them.
		int coins = CityState.coins, fame = CityState.fame;
		String city = UnitManager.units[0].cityName;
		GameMain.launchFile(dir + "/first.hls");
		assertEquals(coins, CityState.coins);
		assertEquals(fame, CityState.fame);
		assertEquals(city, UnitManager.units[0].cityName);
		// 12 wood and 12 grain went in, so 24 must come back.
		assertEquals(24, CityState.buildings.stock(Item.wood) + CityState.buildings.stock(Item.grain));
		CityState.saveGame(dir + "/", "second", true);
		// Only the unzipped data blocks are compared; -1 from Arrays.mismatch means no byte
		// differs.
		byte[] first = Files.readAllBytes(dir.resolve("first.hls")), second = Files.readAllBytes(dir.resolve("second.hls"));
		// the first byte where they differ, if any
		assertEquals(-1, Arrays.mismatch(data(first), data(second)));
		// The reloaded game must also run a few frames.
		TestGame.frames(10);
	}

	// residents who die (the plague, a civilian struck down) leave an empty base house, which the
	// callers count out of the population once, and which a save keeps
	@Test
	public void aHouseWhoseResidentsDiedLoadsBackEmpty() throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		Tutorial spot = BuildPlannerTest.freeSpot(4, 3);
		CityState.buildings.placeBuilding(BuildingTypes.baseHouse, spot, spot, true, false);
		CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(spot.offsetX, spot.offsetY + 2), new Tutorial(spot.offsetX + 3, spot.offsetY + 2), true, false);
		Building house = Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY);
		CityGrowthTest.runUntil(() -> house.level > 0);
		int people = CityState.getPopulation();
		// Removing as many residents as the house's level empties it.
		house.removeResidents(house.level);
		// no one moves out: the dead walk nowhere
		assertEquals(people, CityState.getPopulation());
		assertEquals(0, CityState.troops.countOf(UnitType.PILGRIM) + CityState.troops.countOf(UnitType.PILGRIM_FEMALE));
		Path dir = Files.createTempDirectory("saves");
		CityState.saveGame(dir + "/", "empty", true);
		GameMain.launchFile(dir + "/empty.hls");
		Building loaded = Diplomacy.getBuildingAt(spot.offsetX, spot.offsetY);
		assertEquals(BuildingTypes.baseHouse, loaded.buildingType);
		assertEquals(0, loaded.level);
	}

	// a save with no siege under way holds no time for the realms' next demand: the loaded game
	// sets a full wait from its own tick, not what the game played before left behind
	@Test
	public void aGameLoadedWithoutASiegeWaitsForTheNextDemand() throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(10);
		Path dir = Files.createTempDirectory("saves");
		CityState.saveGame(dir + "/", "calm", true);
		// Zeroed before the load: had the loaded game kept this value, the check below would fail.
		CityState.nextRequestTick = 0;
		GameMain.launchFile(dir + "/calm.hls");
		assertTrue(CityState.nextRequestTick > CityState.getTick());
	}

	// the game's data block, unzipped
	private static byte[] data(byte[] file) throws Exception
	{
		int at = 0;
		// Skips to the first zip local header, "PK" followed by the bytes 3 and 4.
		while (!(file[at] == 'P' && file[at + 1] == 'K' && file[at + 2] == 3 && file[at + 3] == 4))
			at++;
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file, at, file.length - at));
		// Only the first entry is read.
		zip.getNextEntry();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		// read gives -1 at the end of the entry, which ends the loop.
		for (int count; (count = zip.read(buffer)) > 0;)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}

