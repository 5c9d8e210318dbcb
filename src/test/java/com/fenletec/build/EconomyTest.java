package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.Spell;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Crafting;
import com.fenletec.world.building.Person;
import com.fenletec.world.data.Jobs;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.SquadBadge;

// The economy as Building.tick runs it: goods move from workshop to workshop and into the stores by
// the carriers, the market's walkers supply the houses, and the service buildings' walkers bring in
// what the houses make.
public class EconomyTest
{
	// a new game with the rows of buildings placed as the player places them, each row on a road,
	// on land cleared for them
	static ArrayList<Building> city(int[]... rows) throws Exception
	{
		TestGame.newGame(TestGame.plainSettings());
		CityState.coins = 1000000;
		// the map's lairs stay asleep (Building.updateRaid): a troll's raid emptied the test city
		// now and then
		CityState.harvestTick = Integer.MAX_VALUE;
		// Each row takes five lines, the road on the first and buildings below it; three rows make
		// a block 40 by 15.
		int width = 40, height = rows.length * 5, x0 = -1, y0 = -1;
		// The search starts two tiles in, stops two short of the far edges, and takes the first
		// block that is all land.
		for (int x = 2; x0 < 0 && x < Diplomacy.mapSize - width - 2; x++)
			for (int y = 2; x0 < 0 && y < Diplomacy.mapSize - height - 2; y++)
			{
				boolean land = true;
				// i walks the block row by row: with width 40, i = 85 is the tile (x + 5, y + 2).
				for (int i = 0; i < width * height && land; i++)
					land = Diplomacy.isBuildable(x + i % width, y + i / width, false, false, false, true);
				if (land)
				{
					x0 = x;
					y0 = y;
				}
			}
		// The whole block is cleared before anything is placed.
		for (int i = 0; i < width * height; i++)
			Diplomacy.setTile((byte) -1, (byte) 0, x0 + i % width, y0 + i / width);
		ArrayList<Building> placed = new ArrayList<>();
		for (int r = 0; r < rows.length; r++)
		{
			int y = y0 + 5 * r, x = x0;
			// The row's road runs the full 40 tiles along its first line.
			CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(x, y), new Tutorial(x + width - 1, y), true, false);
			for (int type : rows[r])
			{
				int size = BuildingTypes.getFootprint(type);
				// Integer division puts the placement point at the footprint's centre: size 3 at x
				// gives (x + 1, y + 2), so the building covers x to x + 2 and y + 1 to y + 3, and
				// its corner is the tile read next.
				Tutorial at = new Tutorial(x + (size - 1) / 2, y + 1 + (size - 1) / 2);
				CityState.buildings.placeBuilding(type, at, at, true, false);
				// Indexes run in placement order across all rows: after 20 houses, the woodcutter
				// is 20 and the storehouse 23.
				placed.add(Diplomacy.getBuildingAt(x, y + 1));
				// Buildings abut with no gap, so a row's footprints must add up to no more than
				// 40.
				x += size;
			}
		}
		return placed;
	}

	static int[] houses(int count)
	{
		int[] row = new int[count];
		java.util.Arrays.fill(row, BuildingTypes.baseHouse);
		return row;
	}

	// the game's logic at the top speed until the condition holds, the mails closed as they come
	static void runUntil(int ticks, BooleanSupplier condition)
	{
		GameScene scene = CityState.gameScreen;
		int end = CityState.getTick() + ticks;
		while (CityState.getTick() < end && !condition.getAsBoolean())
		{
			while (scene.activeWindow != null)
				scene.closeWindow(scene.activeWindow);
			CityState.gameSpeed = 3;
			scene.onCreate();
		}
	}

	static int held(Building building, int item)
	{
		// The false argument counts without taking; 1 << 20 (1048576) is a cap above any amount
		// these tests hold.
		return building.inventory.takeAmount((byte) item, 1 << 20, false);
	}

	// logs from the woodcutter are sawn into planks, the planks made into furniture (item 27, a
	// house's need), which the market takes in; the storehouse and the granary take the logs left
	// over
	@Test
	public void aChainOfWorkshopsFillsTheStoresAndTheMarket() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(20), new int[] {BuildingTypes.WOODCUTTER, BuildingTypes.SAWMILL,
			BuildingTypes.type32, BuildingTypes.storageType1, BuildingTypes.MARKET, BuildingTypes.type47});
		// Index 22 is type32, 23 storageType1, 24 MARKET and 25 type47.
		Building store = b.get(23), market = b.get(24), granary = b.get(25);
		runUntil(60000, () -> held(market, 27) > 0 && held(store, 25) > 0 && held(granary, 25) > 0);
		assertTrue(held(market, 27) > 0);
		assertTrue(held(store, 25) > 0 && held(granary, 25) > 0);
		// what each made counts in the city's books
		assertTrue(Utils.sum(CityState.goodsStock[25]) > 0 && Utils.sum(CityState.goodsStock[26]) > 0 && Utils.sum(CityState.goodsStock[27]) > 0);
	}

	// the market's walkers take its food to the houses, which keep their residents through the
	// months: the market's stock stands in for the farms
	@Test
	public void theMarketsWalkersFeedTheHouses() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(12), new int[] {BuildingTypes.MARKET});
		Building market = b.get(12);
		// The houses fill to 40 people before the food goes in, so the count kept below is a full
		// city.
		runUntil(20000, () -> market.level > 0 && CityState.getPopulation() >= 40);
		int residents = CityState.getPopulation();
		// A month is 3600 ticks, so the run below lasts 32400 ticks with a condition that never
		// holds; less than 96000 fuel left afterwards shows the walkers handed some out.
		market.inventory.addFuel(96000);
		// nine months: without food the residents would have left after eight
		runUntil(9 * 3600, () -> false);
		assertTrue(market.inventory.takeFuel(1 << 20, false) < 96000);
		for (int i = 0; i < 12; i++)
			assertTrue(b.get(i).level > 0);
		assertTrue(CityState.getPopulation() >= residents);
	}

	// the temple's walker brings in the lore and the school's the magic that the houses of their
	// tiers make in a month (CityState's upkeep), from the houses it passes
	@Test
	public void theServiceWalkersBringInLoreAndMagic() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(12), new int[] {BuildingTypes.TEMPLE, BuildingTypes.SCHOOL});
		// Waits for both service buildings and the first house to be running before the tiers are
		// changed.
		runUntil(20000, () -> b.get(12).level > 0 && b.get(13).level > 0 && b.get(0).level > 0);
		for (int i = 0; i < 12; i++)
			b.get(i).buildingType = BuildingTypes.baseHouse + 3;
		// The test takes birthCount as the lore and deathCount as the magic; only their growth is
		// checked.
		int lore = CityState.birthCount, magic = CityState.deathCount;
		runUntil(3 * 3600, () -> CityState.birthCount > lore && CityState.deathCount > magic);
		assertTrue(CityState.birthCount > lore);
		assertTrue(CityState.deathCount > magic);
	}

	// the training ground's carriers fetch its goods from the storehouse, and it recruits an
	// archer for them and his coins into a squad of its own, whose badge shows over it
	@Test
	public void theTrainingGroundRecruitsWithGoodsFromTheStores() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(12), new int[] {BuildingTypes.trainingGround, BuildingTypes.storageType1});
		Building ground = b.get(12);
		// One pottery and one mortar in the storehouse, for the ground's carriers to fetch.
		b.get(13).inventory.addAmount(Item.pottery, 1);
		b.get(13).inventory.addAmount(Item.mortar, 1);
		// The ground's fuel field is read as the key of its squad; getArmy gives null until it
		// recruits.
		runUntil(20 * 3600, () -> CityState.getArmy(ground.fuel) != null);
		Squad squad = CityState.getArmy(ground.fuel);
		assertEquals(1, squad.countMembers());
		assertEquals(UnitType.archer, squad.side);
		// The recruit's coins came out of the million set in city().
		assertTrue(CityState.coins < 1000000);
		// the storehouse beside it, drawn holding grain
		b.get(13).inventory.addAmount(Item.GRAIN, 1);
		// Diplomacy.releaseTile on the ground's tile and two frames drawn put the badge into
		// SquadBadge's private list "squads", read by reflection below.
		Diplomacy.releaseTile(ground.tileX, ground.tileY);
		TestGame.frames(2);
		java.lang.reflect.Field badges = SquadBadge.class.getDeclaredField("squads");
		badges.setAccessible(true);
		// The cast is unchecked, and the badge must refer to this very squad.
		assertTrue(((ArrayList<SquadBadge>) badges.get(null)).stream().anyMatch(badge -> badge.unit == squad));
	}

	// the drink spell (13) fills the drink of the houses that drink, from tier 2 up, in its range
	@Test
	public void theDrinkSpellFillsTheHousesThatDrink() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(2));
		b.get(1).buildingType = BuildingTypes.baseHouse + 2;
		// The timer and the counter are set so Spell.castAt can go through at once; its result is
		// asserted.
		CityState.unitTimers[13] = 1;
		CityState.deathCount = 100000;
		assertTrue(Spell.castAt(13, b.get(1).tileX, b.get(1).tileY, true));
		// House 0 stays at the base tier, below tier 2, so it gets no drink.
		assertEquals(0, b.get(0).inventory.takeWater(1 << 20, false));
		assertTrue(b.get(1).inventory.takeWater(1 << 20, false) > 0);
	}

	// a farm sows open land before it sows its harvested fields again, so its fields grow in number
	// over the years (the tutorial's fourth step asks for 72 of them)
	@Test
	public void aFarmSowsOpenLandBeforeItsHarvestedFields() throws Exception
	{
		TestGame.load();
		Building farm = city(houses(8), new int[] {BuildingTypes.FARM}).get(8);
		runUntil(20000, () -> farm.level > 0);
		// Every buildable tile within three of the farm, a 7 by 7 square, becomes a field, leaving
		// open land only beyond it.
		for (int x = farm.tileX - 3; x <= farm.tileX + 3; x++)
			for (int y = farm.tileY - 3; y <= farm.tileY + 3; y++)
				if (Diplomacy.isBuildable(x, y, true, false, false, true))
					Diplomacy.setTile(TileType.pumpkinCrop, (byte) 6, x, y);
		// tryRecipe sends the trip at once from worker slot 0; its target must have overlay -1, so
		// it is none of these fields.
		assertTrue(Crafting.tryRecipe(Jobs.forageTrip, farm, 0));
		Crafting job = CityState.getTroop(farm.itemSlots[0]).job;
		assertEquals(-1, Diplomacy.overlays[job.targetX][job.targetY]);
	}

	// the farm passes over ripe fields it can't walk to, fenced in nearer than the one it can
	@Test
	public void aFarmHarvestsTheNearestFieldItCanReach() throws Exception
	{
		TestGame.load();
		Building farm = city(houses(8), new int[] {BuildingTypes.FARM}).get(8);
		runUntil(20000, () -> farm.level > 0);
		// A 5 by 5 ring of wallTile from x + 3 to x + 7 with a 3 by 3 field inside, x + 4 to x +
		// 6: nearer than the lone field at x + 9, but walled off.
		for (int x = farm.tileX + 3; x <= farm.tileX + 7; x++)
			for (int y = farm.tileY - 2; y <= farm.tileY + 2; y++)
				Diplomacy.setTile(x > farm.tileX + 3 && x < farm.tileX + 7 && Math.abs(y - farm.tileY) < 2 ? TileType.pumpkinCrop : TileType.wallTile,
					(byte) 5, x, y);
		Diplomacy.setTile(TileType.pumpkinCrop, (byte) 5, farm.tileX + 9, farm.tileY);
		assertTrue(Crafting.tryRecipe(Jobs.fishTrip, farm, 0));
		assertEquals(farm.tileX + 9, CityState.getTroop(farm.itemSlots[0]).job.targetX);
	}

	// the oast house (Building.tick's cidery) plants hop plots from month 6 and picks them once
	// they ripen, months later
	@Test
	public void theOastHousePlantsHopPlotsAndPicksThem() throws Exception
	{
		TestGame.load();
		Building oast = city(houses(8), new int[] {BuildingTypes.cidery}).get(8);
		// 14 * 3600 is fourteen months, so a plot sown in month 6 has time to ripen and be picked.
		runUntil(14 * 3600, () -> held(oast, Item.apple) > 0);
		assertTrue(held(oast, Item.apple) > 0);
		assertTrue(Diplomacy.countTiles(TileType.cabinetTile) > 1);
	}

	// the tutorial's twelfth step (index 11) asks for a town hall, which offers no jobs, and a
	// staffed temple
	@Test
	public void aStandingTownHallAndAStaffedTempleEndTheTutorialsTwelfthStep() throws Exception
	{
		TestGame.load();
		city(houses(8), new int[] {BuildingTypes.TOWN_HALL, BuildingTypes.TEMPLE});
		// Step 11 is set directly; the finally block resets it to -1 so later tests start outside
		// the tutorial.
		Tutorial.setStep(11, false);
		try
		{
			runUntil(3600, () -> Tutorial.step != 11);
			assertEquals(12, Tutorial.step);
		}
		finally
		{
			Tutorial.setStep(-1, false);
		}
	}

	// the poultry farm (Building.tick's kiln) sends its grain, egg and feather runs from worker
	// slots 0 to 3, so it has four staff places; its fed birds lay, and the layings are gathered
	@Test
	public void thePoultryFarmRunsItsRounds() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(8), new int[] {BuildingTypes.POULTRY_FARM});
		Building farm = b.get(8);
		// the grain a carrier would bring from the stores
		runUntil(12 * 3600, () -> farm.inventory.take(farm, Item.FEED, 4, true) < 0
			|| Utils.sum(CityState.goodsStock[Item.eggs]) + Utils.sum(CityState.goodsStock[Item.feathers]) > 0);
		assertTrue(farm.deliveryAttempts > 0);
		assertTrue(Utils.sum(CityState.goodsStock[Item.eggs]) + Utils.sum(CityState.goodsStock[Item.feathers]) > 0);
	}

	// the shepherd milks its goats and shears its sheep once their milk and wool have grown
	@Test
	public void theShepherdMilksGoatsAndShearsSheep() throws Exception
	{
		TestGame.load();
		city(houses(8), new int[] {BuildingTypes.SHEPHERD});
		runUntil(12 * 3600, () -> Utils.sum(CityState.goodsStock[Item.MILK]) > 0 && Utils.sum(CityState.goodsStock[Item.wool]) > 0);
		assertTrue(Utils.sum(CityState.goodsStock[Item.MILK]) > 0 && Utils.sum(CityState.goodsStock[Item.wool]) > 0);
	}

	// the pigsty's pen fills with pigs (the tutorial's thirteenth step counts six), which its
	// keeper feeds turnips until one is grown, slaughtered and cut into meat and leather
	@Test
	public void thePigstyRaisesPigsAndSlaughtersAGrownOne() throws Exception
	{
		TestGame.load();
		city(houses(8), new int[] {BuildingTypes.dock, BuildingTypes.storageType1});
		runUntil(12 * 3600, () -> CityState.troops.countOf(UnitType.HEN) >= 6);
		assertTrue(CityState.troops.countOf(UnitType.HEN) >= 6);
		// turnips in the storehouse, which the pigsty's carrier fetches
		CityState.buildings.addItems(Item.turnips, 40, true, false);
		runUntil(12 * 3600, () -> Utils.sum(CityState.goodsStock[Item.LEATHER]) > 0);
		assertTrue(Utils.sum(CityState.goodsStock[Item.MEAT]) > 0 && Utils.sum(CityState.goodsStock[Item.LEATHER]) > 0);
	}

	// a feeding round on its way when the game is saved feeds its pig once the save is loaded
	@Test
	public void aFeedingRoundGoesOnInALoadedGame() throws Exception
	{
		TestGame.load();
		Building pigsty = city(houses(8), new int[] {BuildingTypes.dock, BuildingTypes.storageType1}).get(8);
		CityState.buildings.addItems(Item.turnips, 40, true, false);
		runUntil(12 * 3600, () -> CityState.getTroop(pigsty.itemSlots[0]) != null);
		Path dir = Files.createTempDirectory("saves");
		// saveGame writes "feeding.hls" in dir and launchFile loads it, replacing the world, so
		// the pigsty is looked up again by its tile.
		CityState.saveGame(dir + "/", "feeding", true);
		GameMain.launchFile(dir + "/feeding.hls");
		Building loaded = Diplomacy.getBuildingAt(pigsty.tileX, pigsty.tileY);
		BooleanSupplier fed = () -> {
			for (java.util.Iterator<?> i = CityState.troops.iterator(); i.hasNext();)
				if (((Person) i.next()).stealCount > 0)
					return true;
			return false;
		};
		// The wait also ends if the carrier is gone or its job type is -1, so a dropped round
		// fails at the assertion instead of running the full 3600 ticks.
		runUntil(3600, () -> fed.getAsBoolean() || CityState.getTroop(loaded.itemSlots[0]) == null
			|| CityState.getTroop(loaded.itemSlots[0]).job.type == -1);
		assertTrue(fed.getAsBoolean());
	}

	// the pigsty's carrier fetches its turnips from the storehouse it can reach when the nearest
	// one is fenced in by fields
	@Test
	public void aCarrierPassesOverAStoreItCannotReach() throws Exception
	{
		TestGame.load();
		// Index 0 is the pigsty, 1 the near storehouse on the top row, 2 to 9 the houses and 10
		// the far storehouse two rows down.
		ArrayList<Building> b = city(new int[] {BuildingTypes.dock, BuildingTypes.storageType1}, houses(8), new int[] {BuildingTypes.storageType1});
		Building pigsty = b.get(0), near = b.get(1), far = b.get(10);
		// In a one-tile ring round the near store, the empty or paved tiles turn to wheatTile,
		// cutting the store off from the road.
		for (int x = near.minX - 1; x <= near.maxX + 1; x++)
			for (int y = near.minY - 1; y <= near.maxY + 1; y++)
				if (Diplomacy.getBuildingAt(x, y) == null || Diplomacy.isPaved(x, y, false))
					Diplomacy.setTile(TileType.wheatTile, (byte) 0, x, y);
		// 80 turnips spread by addItems leave some in both stores, which is checked before the
		// run.
		CityState.buildings.addItems(Item.turnips, 80, true, false);
		int stocked = held(far, Item.turnips);
		assertTrue(held(near, Item.turnips) > 0 && stocked > 0);
		runUntil(3600, () -> held(far, Item.turnips) < stocked);
		assertTrue(held(far, Item.turnips) < stocked);
	}

	// a store's carriers fetch the goods it wants in turn: the smelter's iron waits for no round of
	// the turnips that the farms always have
	@Test
	public void aStoresCarriersFetchTheGoodsInTurn() throws Exception
	{
		TestGame.load();
		// Index 8 is the store, 9 the alehouse holding the iron, and 10 and 11 the farms holding
		// turnips.
		ArrayList<Building> b = city(houses(8), new int[] {BuildingTypes.storageType1, BuildingTypes.alehouse, BuildingTypes.FARM, BuildingTypes.FARM});
		Building store = b.get(8);
		b.get(9).inventory.setAmount(Item.IRON, 4);
		b.get(10).inventory.setAmount(Item.turnips, 4);
		b.get(11).inventory.setAmount(Item.turnips, 4);
		runUntil(7200, () -> held(store, Item.IRON) > 0);
		// Eight turnips wait on the farms; at most four in the store shows the iron did not wait
		// for them all.
		assertTrue(held(store, Item.IRON) > 0 && held(store, Item.turnips) <= 4);
	}

	// a storehouse holds as many goods as its cells have room for (Stockpile.storeDirect), so a full
	// one sends no carrier for the smelter's iron, which would be lost on its way in
	@Test
	public void aFullStorehouseLeavesTheGoodsWhereTheyAre() throws Exception
	{
		TestGame.load();
		ArrayList<Building> b = city(houses(8), new int[] {BuildingTypes.storageType1, BuildingTypes.alehouse});
		Building store = b.get(8), smelter = b.get(9);
		store.inventory.take(store, Item.turnips, 40, true);
		smelter.inventory.setAmount(Item.IRON, 4);
		runUntil(7200, () -> held(smelter, Item.IRON) < 4);
		// Two months pass (7200 ticks) and all four bars stay with the smelter.
		assertEquals(4, held(smelter, Item.IRON));
	}

	// the hunter shoots a rabbit; its carcass, brought in whole, is cut into meat and wool
	@Test
	public void theHunterShootsGameAndBringsItsCarcassIn() throws Exception
	{
		TestGame.load();
		Building lodge = city(houses(8), new int[] {BuildingTypes.HUNTER}).get(8);
		// The game is spawned ten tiles east of the lodge.
		CityState.spawnRaider(UnitType.catapult, 6, lodge.tileX + 10, lodge.tileY, 1800).spawn();
		runUntil(6 * 3600, () -> Utils.sum(CityState.goodsStock[Item.MEAT]) > 0);
		assertTrue(Utils.sum(CityState.goodsStock[Item.wool]) > 0);
	}
}
