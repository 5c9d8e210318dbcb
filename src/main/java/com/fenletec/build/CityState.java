/*
 * Runs one city game as static state: calendar and treasury counters, twelve-slot monthly ledgers,
 * entity rosters, siege state and notice timers. initialize runs first and sizes the tables, then
 * startNewGame or loadGame resets the rosters and fills the state, and updateFrame advances the
 * simulation by a number of ticks set by gameSpeed. Ledgers are indexed by month = tick / 3600 %
 * 12, and a slot is cleared when the clock enters that month, so summing a row gives the last
 * twelve months. saveGame writes fields in exactly the order loadGame reads them back. Other
 * classes record goods flows through the add helpers and reach the rosters through the spawn and
 * get helpers.
 */
package com.fenletec.build;

import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Log;
import com.fenletec.engine.FileBuffer;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Sound;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;
import com.fenletec.game.screens.BattleResultWindow;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.ItemStats;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Crafting;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.ItemPack;
import com.fenletec.world.building.ItemSlot;
import com.fenletec.world.building.LabelSlot;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ProductionOrder;
import com.fenletec.world.building.Projectile;
import com.fenletec.world.building.Raider;
import com.fenletec.world.building.RoomPlan;
import com.fenletec.world.building.Settings;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.SquadBadge;
import com.fenletec.world.building.Textures;
import com.fenletec.world.building.TradeTables;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.UnitShield;
import com.fenletec.ui.pathing.PathFinder;
import com.fenletec.data.Ability;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.Spell;
import com.fenletec.data.Tech;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

/**
 * Every member is static, so only one game lives at a time, and a new or loaded game overwrites
 * all of it. Helpers that touch gameScreen need a started game, because only startNewGame and
 * loadGame assign that field.
 */
public final class CityState {

	/**
	 * Simulation clock. Month is tick / 3600 % 12 and year is 1 + tick / 43200, so a month is 3600
	 * ticks and a year 43200. Only advanceTime moves it during play, and loadGame sets it straight
	 * from the save.
	 */
	private static int tick;
	/**
	 * Never negative, because changePopulation clamps it at zero. Other classes read it through
	 * getPopulation.
	 */
	private static int population;
	/**
	 * Treasury. Granted tributes, levies and battle spoils add to it, and monthly loan payments
	 * subtract from it.
	 */
	public static int coins;
	public static int month;
	public static int year;
	public static int births;
	/**
	 * One entry per category label, and each entry starts at 3 in a new game.
	 */
	public static int[] factionStanding;
	/**
	 * Index into GameTables.workforceLevelFactor and growthRates. A new game sets it to 4, and
	 * loads take the saved value.
	 */
	public static int difficulty;
	public static boolean firstTurn;
	public static ProjectileRoster projectiles;
	private static HazardRoster arrows;
	public static UnitRoster troops;
	public static BuildPlanner buildings;
	public static SoldierRoster armies;
	/**
	 * Twelve-slot monthly ledgers indexed by month. resetRegionStats zeroes one slot when the
	 * clock enters that month, so Utils.sum over a row covers the last twelve months.
	 */
	public static int[] taxIncome;
	public static int[] productionTotals;
	public static int[] monthlyCosts;
	/**
	 * Goods ledgers laid out as [item][month]. The Item.food and Item.alcohol rows also collect
	 * other items converted by their food or alcohol value in the add helpers.
	 */
	public static int[][] goodsStock;
	public static int[][] goodsDelivered;
	public static int[][] goodsBought;
	public static int[][] goodsSold;
	public static int[][] goodsDemand;
	public static int[][] goodsSpent;
	public static int emigrants;
	public static int[] tributes;
	public static int[] loanRepayments;
	public static TradeStockList garrisons;
	public static int revolts;
	public static int[] upkeepCosts;
	/**
	 * Drawn at new game between 3600 times reserveCounts and 3600 times decayRates for the region.
	 * In this class it is only saved and loaded.
	 */
	public static int harvestTick;
	public static int cycleOffset;
	/**
	 * Generated once per new game and saved. chancellorLine puts it into the sender line of every
	 * advisor message.
	 */
	private static String chancellorName;
	public static boolean messagesEnabled;
	/**
	 * Picks which sewer message trySpawnSewer sends: the first text once, then the shorter text
	 * for every later sewer.
	 */
	private static boolean sewersReported;
	public static boolean peaceful;
	/**
	 * Together with peaceful, decides Achievements.enabled when a game is loaded. Saves older than
	 * version 32 load it as false, so they never earn achievements.
	 */
	private static boolean fastForwardAllowed;
	/**
	 * Enables trySpawnSewer in updateFrame. It comes from the sewers setting.
	 */
	private static boolean randomSpawns;
	/**
	 * Gates the random house events in the monthly step and makes crimeLevel return 0 when false.
	 */
	public static boolean incomeEnabled;
	public static boolean plagueEnabled;
	public static boolean hardMode;
	public static int[] rebelCounts;
	public static int[] desertions;
	public static int[] lostPopulation;
	public static int taxCollected;
	public static int tributeCollected;
	public static int tradeIncome;
	public static int lootTaken;
	public static int immigration;
	public static int deathsTotal;
	public static int emigrationsTotal;
	public static int visitorsDeparted;
	/**
	 * Tick of the last low-reputation notice. Another such notice needs 7200 ticks to pass since
	 * then.
	 */
	private static int lastLowRepTick;
	/**
	 * Reputation at the last low-reputation notice, starting at 100. A notice fires only when
	 * reputation crosses 75, 50 or 25 downward from above that value, so a reputation that stays
	 * low does not repeat it.
	 */
	private static int lastLowRepValue;
	/**
	 * Ticks of the last notice of each kind. Each notice waits its own gap (14400 or 21600 ticks)
	 * after its stamp before it can fire again.
	 */
	private static int lastMoraleNoticeTick;
	private static int lastFoodNoticeTick;
	private static int lastMedicineNoticeTick;
	private static int lastAlcoholNoticeTick;
	private static int lastUnemploymentNoticeTick;
	private static int lastWorkerNoticeTick;
	private static int lastTaxNoticeTick;
	private static int lastResearchNoticeTick;
	public static RoomPlan roomPlan;
	public static Settings startConfig;
	/**
	 * Chooses between the male and female chancellor text and voice sounds. Loads of saves older
	 * than version 50 assume true.
	 */
	private static boolean useMaleTitles;
	public static FaceSprite advisorPanel = null;
	/**
	 * The first sewer can come at tick 21600, six months in. Each placed sewer pushes this 3600
	 * ticks past the current tick.
	 */
	private static int nextSewerTick;
	/**
	 * Sewers placed so far, capped at 9 by updateFrame. It indexes TradeTables.sewerThresholds.
	 */
	private static int sewerCount;
	public static int turnCounter;
	public static boolean showRoads;
	public static boolean showGrid;
	public static boolean showNames;
	public static boolean showOverlay;
	public static boolean noSiege;
	public static int regionIndex;
	public static int nextDonationTick;
	public static int nextMigrantTick;
	public static int nextRequestTick;
	/**
	 * Active siege, or null. kind is the attacking noble's index, data lists unit types spawned
	 * one per 60 ticks, and last other than -1 starts the end-of-siege countdown.
	 */
	public static ItemPack siege;
	/**
	 * Tick a siege began, or -1. A noble whose siege started no more than 1800 ticks ago can make
	 * the player its vassal.
	 */
	public static int siegeStartTick;
	public static boolean victoryAnnounced;
	/**
	 * Index of the next entry of siege.data to spawn. Once it reaches siege.count, the siege ends
	 * as soon as no attacker troops remain.
	 */
	public static int siegeProgress;
	/**
	 * While not -1, the siege waits for this tick, with a one-month warning on the way. At -1 the
	 * attack waves run.
	 */
	public static int siegeDeadlineTick;
	public static int siegeAttackTick;
	public static boolean oneMonthWarned;
	public static boolean siegeSoundPlayed;
	public static int plagueTick;
	public static int nextRaidTick;
	public static int lastPlagueTick;
	/**
	 * One byte per tech and per spell, zeroed for a new game. unitTimers is zeroed on load for
	 * saves older than version 40.
	 */
	public static byte[] buildingTimers;
	public static byte[] unitTimers;
	public static int birthCount;
	public static int deathCount;
	/**
	 * Kept in hundredths of displayed points: the FAME achievement uses fame / 100, and the siege
	 * message shows reward / 100. totalFame receives the same gains.
	 */
	public static int fame;
	public static int[] salesPerRegion;
	public static int[] purchasesPerRegion;
	/**
	 * Three rows of per-month house output. Row 0 takes the faith, row 1 the knowledge and row 2
	 * the culture that residents produce in the monthly step.
	 */
	public static int[][] residentOutput;
	public static int[][] tradeRevenue;
	/**
	 * Row 2 collects every fame gain, month by month.
	 */
	public static int[][] pointIncome;
	public static int[][] tributeRevenue;
	public static int scoreBonus;
	public static int totalFame;
	public static String gameSeed;
	/**
	 * Set to the smaller of building capacity minus settlers and population / 20. It is recomputed
	 * on each month change and after a load.
	 */
	public static int ranking;
	/**
	 * Index into GameTables.ticksPerSpeed. 0 pauses the simulation, and pauseGame keeps the old
	 * value in previousSpeed.
	 */
	public static int gameSpeed;
	public static int previousSpeed;
	public static int[] prosperity;
	public static int[] happiness;
	/**
	 * Jobs offered, compared with workforce() for the unemployment and worker notices, crime and
	 * EAST_WORKERS.
	 */
	public static int jobCount;
	public static int creatureSoundCooldown;
	public static int clickCooldown;
	/**
	 * Spawn request filled during troops.update. A spawnKind of -1 means no request, and
	 * updateFrame spawns at most one request per tick.
	 */
	public static int spawnX;
	public static int spawnY;
	public static byte spawnKind;
	public static int spawnOwner;
	public static boolean dirty;
	/**
	 * Roster slots of the first shrine, training building, recruit office and market, or -1 when
	 * none exists. The scaleFor methods give a 20% bonus when the matching building has reached
	 * phase 12.
	 */
	private static int focusedBuildingId;
	public static int trainingBuildingId;
	private static int recruitBuildingId;
	public static int marketBuildingId;
	/**
	 * Set by startNewGame and loadGame and cleared by dispose. Toasts, prompts, buttons and the
	 * save indicator all go through it.
	 */
	public static GameScene gameScreen;
	/**
	 * Wall-clock time in milliseconds, taken once per running frame.
	 */
	public static long lastFrameTime;

	/**
	 * Replaces every roster with an empty one and resets the effect, text, mail and order pools,
	 * so nothing from an earlier game survives. The session starts paused because gameSpeed is 0.
	 */
	private static void resetState() {
		gameSpeed = 0;
		previousSpeed = 1;
		creatureSoundCooldown = 0;
		clickCooldown = 0;
		troops = new UnitRoster();
		buildings = new BuildPlanner();
		arrows = new HazardRoster();
		projectiles = new ProjectileRoster();
		garrisons = new TradeStockList();
		armies = new SoldierRoster();
		SpriteEffect.initPool();
		FloatingText.init();
		MailBox.initLists();
		ProductionOrder.initOrders();
	}

	/**
	 * Sets up the game once, before any game starts. Registration runs before allocation because
	 * the arrays are sized from counts the registered types supply: techs, spells, category labels
	 * and items.
	 */
	public static void initialize() {
		Log.write("allocate constants");
		GameTables.initColorsAndEvents();
		Log.write("reload localization");
		GameTables.loadLabelArrays();
		Log.write("load sprites");
		Textures.loadAll();
		Log.write("load sounds");
		ColorMap.loadSounds();
		Log.write("load shields");
		ShieldIcon.loadAssets();
		Log.write("load squad shields");
		UnitShield.loadImages();
		Log.write("load faces");
		FaceSprite.loadTextures();
		Log.write("load names");
		ColorMap.loadNameLists();
		Log.write("init types");
		Factions.registerFactions();
		Ability.registerAll();
		// Eight RGBA colours for TileMap, at indices 0 to 7.
		TileMap.defaultTiles = new Color[8];
		TileMap.defaultTiles[0] = Color.fromFloats(0f, 0.25f, 0.5f, 1f);
		TileMap.defaultTiles[1] = Color.fromFloats(0f, 0.5f, 1f, 1f);
		TileMap.defaultTiles[2] = Color.fromFloats(1f, 0.75f, 0.25f, 1f);
		TileMap.defaultTiles[3] = Color.fromFloats(0.55f, 0.45f, 0.1f, 1f);
		TileMap.defaultTiles[4] = Color.fromFloats(0.35f, 0.75f, 0f, 1f);
		TileMap.defaultTiles[5] = Color.fromFloats(0.25f, 0.55f, 0f, 1f);
		TileMap.defaultTiles[6] = Color.fromFloats(0.35f, 0.35f, 0.15f, 1f);
		TileMap.defaultTiles[7] = Color.fromFloats(0.28f, 0.46f, 0.19f, 1f);
		Item.registerItems();
		GameTables.buildCategoryList();
		GameTables.buildAppealButtons();
		GameTables.buildCultureButtons();
		TradeStockList.initEligible();
		UnitType.initUnits();
		TileType.registerAll();
		BuildingTypes.registerAll();
		Tech.registerTechs();
		Spell.registerSpells();
		LabelSlot.initialize();
		SquadBadge.initialize();
		ItemSlot.items = new ArrayList<>();
		TileMap.initTiles();
		Log.write("load hauler");
		Textures.loadHaulerSprites();
		Log.write("done");
		Texture2.updateAtlasIds();
		// Sized here and only zeroed per game, so techs and spells must not be re-registered with
		// different counts without reallocating these arrays.
		buildingTimers = new byte[Tech.getTechCount()];
		unitTimers = new byte[Spell.getSpellCount()];
		int n = GameTables.categoryLabels.size();
		factionStanding = new int[n];
		prosperity = new int[n];
		happiness = new int[n];
		// Each monthly ledger has one slot per month.
		taxIncome = new int[12];
		productionTotals = new int[12];
		monthlyCosts = new int[12];
		salesPerRegion = new int[12];
		purchasesPerRegion = new int[12];
		tributes = new int[12];
		loanRepayments = new int[12];
		upkeepCosts = new int[12];
		rebelCounts = new int[12];
		desertions = new int[12];
		lostPopulation = new int[12];
		// Goods grids have one row per item and twelve monthly columns. The three-row grids below
		// are indexed by output type, trade or fame, and tribute.
		n = Item.count();
		goodsStock = new int[n][12];
		goodsDelivered = new int[n][12];
		goodsBought = new int[n][12];
		goodsSold = new int[n][12];
		goodsDemand = new int[n][12];
		goodsSpent = new int[n][12];
		residentOutput = new int[3][12];
		tradeRevenue = new int[3][12];
		pointIncome = new int[3][12];
		tributeRevenue = new int[3][12];
		Building.sharedSlotIds = new int[Item.count()];
	}

	/**
	 * Sets up a fresh game from the settings and the chosen noble, and opens the game screen
	 * paused.
	 */
	public static void startNewGame(GameScene scene, Noble noble, Settings settings) {
		resetState();
		startConfig = settings;
		useMaleTitles = settings.chancellorMale;
		gameSeed = settings.seed;
		// An empty seed text is replaced by a random long in text form, and the saved seed is that
		// text.
		if (gameSeed.equals("")) {
			gameSeed = Long.toString(Utils.random.nextLong());
		}
		// The seed text is hashed into a Random that stands in for Utils.random until the setup is
		// done, so map generation and every setup draw repeat for the same seed. The previous
		// generator comes back before the welcome message.
		long seedVal = GameTables.hashString(gameSeed);
		Random seededRandom = new Random(seedVal);
		Random savedRandom = Utils.random;
		Utils.random = seededRandom;
		regionIndex = settings.difficulty;
		peaceful = settings.freeMode;
		fastForwardAllowed = true;
		ColorMap.resetFlags();
		Achievements.enabled = !peaceful;
		Tutorial.initPanel();
		// Step 0 starts the tutorial, and -1 switches it off.
		Tutorial.setStep(settings.tutorial ? 0 : -1, false);
		int techCount = Tech.getTechCount();
		int groupCount = GameTables.categoryLabels.size();
		int k;
		for (k = 0; k < techCount; k++) {
			buildingTimers[k] = 0;
		}
		int spellCount = Spell.getSpellCount();
		for (k = 0; k < spellCount; k++) {
			unitTimers[k] = 0;
		}
		// Sets tick to 0 without announcing anything, so no yearly work or autosave runs. The
		// month and year it derives are overwritten below.
		advanceTime(0, false);
		ranking = 0;
		scoreBonus = 0;
		victoryAnnounced = false;
		population = 0;
		immigration = 0;
		deathsTotal = 0;
		emigrationsTotal = 0;
		taxCollected = 0;
		tributeCollected = 0;
		tradeIncome = 0;
		lootTaken = 0;
		// 21600 ticks is six months, so no sewer can spawn in the first half year.
		nextSewerTick = 21600;
		sewerCount = 0;
		lastLowRepTick = 0;
		// Starting at 100 lets the first fall below 75 produce a notice.
		lastLowRepValue = 100;
		lastMoraleNoticeTick = 0;
		lastFoodNoticeTick = 0;
		lastMedicineNoticeTick = 0;
		lastAlcoholNoticeTick = 0;
		lastUnemploymentNoticeTick = 0;
		lastWorkerNoticeTick = 0;
		lastTaxNoticeTick = 0;
		lastResearchNoticeTick = 0;
		coins = settings.startingCoins;
		birthCount = 0;
		deathCount = 0;
		fame = 0;
		totalFame = 0;
		births = 0;
		emigrants = 0;
		revolts = 0;
		for (k = 0; k < groupCount; k++) {
			factionStanding[k] = 3;
		}
		difficulty = 4;
		firstTurn = true;
		month = 0;
		year = 1;
		// Table values are multiplied by 3600, the ticks in one month, and a tick in that range is
		// drawn.
		harvestTick = Utils.randomInRange(3600 * TradeTables.reserveCounts[regionIndex], 3600 * TradeTables.decayRates[regionIndex]);
		siege = null;
		siegeStartTick = -1;
		cycleOffset = TradeTables.cycleHours[regionIndex] * 3600 + Utils.randomInRange(0, 86400);
		cycleOffset = 0;
		randomSpawns = settings.sewers;
		hardMode = settings.elementals;
		plagueEnabled = settings.plague;
		incomeEnabled = settings.crime;
		// At new game the TradeTables timings get true. Reschedules during play, such as after a
		// siege or on load without a siege, pass false and add the current tick.
		nextMigrantTick = TradeTables.openingTime(regionIndex, true);
		nextDonationTick = TradeTables.closingTime(regionIndex, true);
		nextRequestTick = TradeTables.peakTime(regionIndex, true);
		noSiege = settings.passiveRivals;
		plagueTick = Utils.randomInRange(3600 * TradeTables.plagueFirstMin[regionIndex], 3600 * TradeTables.plagueFirstMax[regionIndex]);
		nextRaidTick = 0;
		lastPlagueTick = 0;
		MapTimer.initEntries();
		// Clears all twelve slots. advanceTime only clears the slot of a month it enters.
		for (k = 0; k < 12; k++) {
			resetRegionStats(k);
		}
		TileMap.generate(16, noble, settings.playerCount, settings.water, settings.locations);
		// The player is always noble 0, so its region, read after map generation, is the starting
		// region.
		int startRegion = UnitManager.units[0].regionId;
		chancellorName = ColorMap.generateName(1, useMaleTitles);
		messagesEnabled = false;
		sewersReported = false;
		roomPlan = RoomPlan.create(settings.mapSize, settings.npcs, startRegion, settings.resources, settings.tutorial, regionIndex);
		Diplomacy.setupMap(roomPlan, settings.water, settings.mapSize, settings.tutorial, startRegion);
		Diplomacy.refresh();
		turnCounter = 0;
		showRoads = false;
		showGrid = true;
		showNames = false;
		showOverlay = true;
		// gameScreen must be set before scene.start and the setters below, because they reach
		// buttons through it.
		gameScreen = scene;
		scene.start();
		// Taxes and coverage are computed before the key buildings are located. Each setter stores
		// the building's slot, or -1, and shows its build button only while none exists.
		buildings.updateTaxes();
		buildings.refreshCoverage();
		setPanelsEnabled(buildings.findFirst(BuildingTypes.castle) != null);
		setFocusedBuilding(buildings.findFirst(BuildingTypes.shrine));
		setTrainingBuilding(buildings.findFirst(BuildingTypes.trainingBuilding));
		setMarketBuilding(buildings.findFirst(BuildingTypes.marketBuilding));
		setRecruitBuilding(buildings.findFirst(BuildingTypes.recruitOffice));
		refreshSlotButtons();
		refreshAdvisor(true, useMaleTitles);
		// Runs while the seeded generator is still installed, so the first unit turn also repeats
		// for the same seed.
		UnitManager.runTurn();
		ColorMap.updateApproval();
		GameWindow.setScreen(gameScreen);
		Tutorial.runSteps();
		Utils.random = savedRandom;
		// A running tutorial gets its own welcome. Otherwise the chancellor welcomes the player
		// with the right title and voice.
		if (Tutorial.isValidStep()) {
			MailBox.queueMessageWith(
				Strings.translate("msg.welcome0"),
				Strings.translate("msg.welcome1"),
				Strings.translate("ok"),
				-1, -1, ColorMap.notifySound, 0, 0);
		} else {
			MailBox.queueMessageWith(
				chancellorLine(),
				Strings.format("msg.welcome2", lordTitle()),
				Strings.translate("ok"),
				-1, -1, advisorSound(), 0, 0);
		}
	}

	/**
	 * Rebuilds a game from a save, reading fields in the order saveGame writes them. Fields that
	 * older save versions lack get defaults, chosen by the version number at the start of the
	 * file.
	 */
	public static void loadGame(GameScene scene, String path) {
		resetState();
		FileBuffer file;
		// The version comes first, and the Noble reader and the roster loaders use it to skip
		// fields missing from older saves.
		int version = (file = FileBuffer.load(path)).readInt();
		// The file head holds the player noble. It is placed in slot 0 below, instead of being
		// read again from the stream.
		Noble player = new Noble(file, version);
		Tutorial.initPanel();
		// skip the save date and time
		for (int k = 0; k < 6; k++) {
			file.readInt();
		}
		month = file.readInt();
		year = file.readInt();
		// The automatic-save flag is read and dropped.
		file.readBoolean();
		ByteStream data;
		// Every field from here on comes from the nested stream that saveGame writes in one block.
		tick = (data = file.readStream()).readInt();
		population = data.readInt();
		coins = data.readInt();
		births = data.readInt();
		emigrants = data.readInt();
		revolts = data.readInt();
		data.readInts(factionStanding);
		difficulty = data.readInt();
		firstTurn = data.readBoolean();
		// Saves before version 48 have no seed, so "N/A" is shown.
		if (version >= 48) {
			gameSeed = data.readString();
		} else {
			gameSeed = "N/A";
		}
		data.readInts(taxIncome);
		data.readInts(productionTotals);
		data.readInts(monthlyCosts);
		data.readInts(salesPerRegion);
		data.readInts(purchasesPerRegion);
		data.readIntGrid(residentOutput);
		data.readIntGrid(tradeRevenue);
		data.readIntGrid(pointIncome);
		data.readIntGrid(tributeRevenue);
		data.readInts(tributes);
		data.readInts(loanRepayments);
		data.readInts(upkeepCosts);
		data.readInts(rebelCounts);
		data.readInts(desertions);
		data.readInts(lostPopulation);
		data.readIntGrid(goodsStock);
		data.readIntGrid(goodsDelivered);
		data.readIntGrid(goodsBought);
		data.readIntGrid(goodsSold);
		data.readIntGrid(goodsDemand);
		data.readIntGrid(goodsSpent);
		plagueEnabled = data.readBoolean();
		incomeEnabled = data.readBoolean();
		randomSpawns = data.readBoolean();
		hardMode = data.readBoolean();
		peaceful = data.readBoolean();
		if (version >= 32) {
			fastForwardAllowed = data.readBoolean();
		} else {
			fastForwardAllowed = false;
		}
		// Both conditions are needed, so peaceful games and saves older than version 32 never earn
		// achievements.
		Achievements.enabled = !peaceful && fastForwardAllowed;
		harvestTick = data.readInt();
		if (version >= 50) {
			useMaleTitles = data.readBoolean();
		} else {
			useMaleTitles = true;
		}
		chancellorName = data.readString();
		messagesEnabled = data.readBoolean();
		sewersReported = data.readBoolean();
		nextDonationTick = data.readInt();
		nextMigrantTick = data.readInt();
		cycleOffset = data.readInt();
		taxCollected = data.readInt();
		tributeCollected = data.readInt();
		tradeIncome = data.readInt();
		lootTaken = data.readInt();
		// saveGame writes the fourteen RoomPlan ints in the order this constructor reads them.
		roomPlan = new RoomPlan(data);
		Diplomacy.load(data, version);
		MapTimer.initEntries();
		MapTimer.loadEntries(data);
		// The map is mapSize × mapSize chunks, and each chunk is 96 tiles wide, so 4 chunks
		// give a 384 × 384 tile grid.
		PathFinder.initialize(TileMap.mapSize = data.readInt(), TileMap.mapSize);
		// Terrain and overlay have one byte per map cell. The height map below is sized by
		// pixelSize, which is assigned in the same statement.
		TileMap.terrain = new byte[TileMap.mapSize][TileMap.mapSize];
		TileMap.overlay = new byte[TileMap.mapSize][TileMap.mapSize];
		data.readByteGrid(TileMap.terrain);
		data.readByteGrid(TileMap.overlay);
		TileMap.heightMap = new byte[TileMap.pixelSize = TileMap.mapSize * 96][TileMap.pixelSize];
		data.readByteGrid(TileMap.heightMap);
		// The noble array always has 20 slots, so at most 20 nobles fit. unitCount of them are
		// filled.
		UnitManager.units = new Noble[20];
		UnitManager.unitCount = data.readInt();
		for (int k = 0; k < UnitManager.unitCount; k++) {
			if (k != 0) {
				UnitManager.units[k] = new Noble(data, version);
			} else {
				UnitManager.units[k] = player;
			}
		}
		if (version >= 32) {
			UnitManager.queuedCount = data.readInt();
		} else {
			// Saves older than version 32 did not store queuedCount, so it is rebuilt by counting
			// non-player nobles of kind 0.
			UnitManager.queuedCount = 0;
			for (int k = 0; k < UnitManager.unitCount; k++) {
				if (k != 0 && UnitManager.units[k].kind == 0) {
					UnitManager.queuedCount++;
				}
			}
		}
		UnitManager.busy = data.readBoolean();
		// Visibility is computed before the chunks are built and the rosters are loaded.
		UnitManager.updateVisibility();
		TileMap.viewX = 0;
		TileMap.viewY = 0;
		TileMap.unitCount = -1;
		TileMap.spawnCount = -1;
		TileMap.buildChunks();
		// The rosters load in the same order saveGame writes them: buildings, troops, raiders,
		// projectiles, stock entries, squads.
		buildings.load(data, version);
		troops.load(data, version);
		arrows.load(data, version);
		projectiles.load(data, version);
		garrisons.load(data, version);
		armies.load(data, version);
		MailBox.load(data);
		ProductionOrder.load(data);
		turnCounter = data.readInt();
		showRoads = data.readBoolean();
		showGrid = data.readBoolean();
		showNames = data.readBoolean();
		showOverlay = data.readBoolean();
		noSiege = data.readBoolean();
		regionIndex = data.readInt();
		int siegeOwner;
		// -1 means no siege. The siege timing fields are saved only with a siege, so without one
		// the next invasion check is scheduled again from the loaded tick.
		if ((siegeOwner = data.readInt()) == -1) {
			siege = null;
			nextRequestTick = tick + TradeTables.peakTime(regionIndex, false);
		} else {
			siege = new ItemPack(siegeOwner, TradeTables.tierTop);
			data.readBytes(siege.data);
			siegeProgress = data.readInt();
			siege.scale = data.readInt();
			nextRequestTick = data.readInt();
			siegeDeadlineTick = data.readInt();
			siegeAttackTick = data.readInt();
			oneMonthWarned = data.readBoolean();
			siegeSoundPlayed = data.readBoolean();
			siege.last = data.readInt();
			siege.sealed = data.readBoolean();
		}
		siegeStartTick = data.readInt();
		scoreBonus = data.readInt();
		// The previous game's face panel is released before the saved one replaces it.
		if (advisorPanel != null) {
			advisorPanel.release();
		}
		Noble owner = UnitManager.units[0];
		advisorPanel = new FaceSprite(data, owner.shield.color, owner.shield.overlay, version);
		plagueTick = data.readInt();
		Tutorial.read(data);
		nextRaidTick = data.readInt();
		// Saves before version 17 have no event stamp, so 0 lets an event happen at once.
		if (version >= 17) {
			lastPlagueTick = data.readInt();
		} else {
			lastPlagueTick = 0;
		}
		data.readBytes(buildingTimers);
		if (version >= 40) {
			data.readBytes(unitTimers);
		} else {
			int spellCount = Spell.getSpellCount();
			for (int k = 0; k < spellCount; k++) {
				unitTimers[k] = 0;
			}
		}
		birthCount = data.readInt();
		deathCount = data.readInt();
		fame = data.readInt();
		immigration = data.readInt();
		deathsTotal = data.readInt();
		emigrationsTotal = data.readInt();
		lastLowRepTick = data.readInt();
		lastLowRepValue = data.readInt();
		lastMoraleNoticeTick = data.readInt();
		lastFoodNoticeTick = data.readInt();
		lastMedicineNoticeTick = data.readInt();
		lastAlcoholNoticeTick = data.readInt();
		lastUnemploymentNoticeTick = data.readInt();
		lastWorkerNoticeTick = data.readInt();
		lastTaxNoticeTick = data.readInt();
		lastResearchNoticeTick = data.readInt();
		victoryAnnounced = data.readBoolean();
		nextSewerTick = data.readInt();
		sewerCount = data.readInt();
		// Saves before version 41 did not track lifetime fame, so it starts equal to current fame.
		if (version >= 41) {
			totalFame = data.readInt();
		} else {
			totalFame = fame;
		}
		// The progress flags arrived in version 31 and the counters in version 35. Older saves
		// reset them, so notices may repeat.
		if (version >= 31) {
			ColorMap.conquerStartNotified = data.readBoolean();
			ColorMap.conquerHalfNotified = data.readBoolean();
			ColorMap.coinsHalfNotified = data.readBoolean();
			ColorMap.populationStartNotified = data.readBoolean();
			ColorMap.populationHalfNotified = data.readBoolean();
			ColorMap.cityHalfNotified = data.readBoolean();
			ColorMap.metropolisHalfNotified = data.readBoolean();
			ColorMap.squadsHalfwayShown = data.readBoolean();
			ColorMap.squadsStartedShown = data.readBoolean();
			ColorMap.tradeHalfNotified = data.readBoolean();
			ColorMap.tradeStartNotified = data.readBoolean();
			ColorMap.fameStartNotified = data.readBoolean();
			ColorMap.fameHalfNotified = data.readBoolean();
			ColorMap.techsHalfwayReported = data.readBoolean();
			ColorMap.techsStartReported = data.readBoolean();
			ColorMap.researchCount = data.readInt();
			ColorMap.housesStartNotified = data.readBoolean();
			ColorMap.housesHalfNotified = data.readBoolean();
			ColorMap.yearsStartNotified = data.readBoolean();
			ColorMap.yearsHalfNotified = data.readBoolean();
		} else {
			ColorMap.resetFlags();
		}
		if (version >= 35) {
			ColorMap.battleCount = data.readInt();
			ColorMap.siegeCount = data.readInt();
			ColorMap.battleHalfNotified = data.readBoolean();
			ColorMap.battleStartNotified = data.readBoolean();
			ColorMap.siegeHalfNotified = data.readBoolean();
			ColorMap.siegeStartNotified = data.readBoolean();
			ColorMap.southStartNotified = data.readBoolean();
			ColorMap.southHalfNotified = data.readBoolean();
			ColorMap.westFood = data.readInt();
			ColorMap.killCount = data.readInt();
			ColorMap.eastCider = data.readInt();
			ColorMap.southWine = data.readInt();
			ColorMap.boughtGoods = data.readInt();
			ColorMap.giftsSent = data.readInt();
			ColorMap.soldGoods = data.readInt();
			ColorMap.luxuries = data.readInt();
			ColorMap.northWeapons = data.readInt();
			ColorMap.westFoodHalfNotified = data.readBoolean();
			ColorMap.westFoodStartNotified = data.readBoolean();
			ColorMap.northFiftyReached = data.readBoolean();
			ColorMap.northFiveReached = data.readBoolean();
			ColorMap.ciderHalfNotified = data.readBoolean();
			ColorMap.ciderStartNotified = data.readBoolean();
			ColorMap.wineHalfNotified = data.readBoolean();
			ColorMap.wineStartNotified = data.readBoolean();
			ColorMap.boughtHalfNotified = data.readBoolean();
			ColorMap.boughtStartNotified = data.readBoolean();
			ColorMap.giftsHalfNotified = data.readBoolean();
			ColorMap.giftsStartNotified = data.readBoolean();
			ColorMap.soldHalfNotified = data.readBoolean();
			ColorMap.soldStartNotified = data.readBoolean();
			ColorMap.luxuriesHalfNotified = data.readBoolean();
			ColorMap.luxuriesStartNotified = data.readBoolean();
			ColorMap.weaponsHalfNotified = data.readBoolean();
			ColorMap.weaponsStartNotified = data.readBoolean();
			ColorMap.recruitHalfNotified = data.readBoolean();
			ColorMap.recruitStartNotified = data.readBoolean();
			ColorMap.eastWorkersSince = data.readInt();
			ColorMap.populationSince = data.readInt();
			ColorMap.reputationSince = data.readInt();
			ColorMap.opinionSince = data.readInt();
			ColorMap.housesSince = data.readInt();
			ColorMap.noPlagueSince = data.readInt();
			ColorMap.noDeathsSince = data.readInt();
			ColorMap.requestsSince = data.readInt();
		} else {
			ColorMap.resetProgress();
			ColorMap.resetYearly();
		}
		// Squads, diplomacy and the key-building lookups run only once all rosters have loaded,
		// because they read each other's entries.
		armies.update();
		Diplomacy.refresh();
		gameScreen = scene;
		scene.start();
		buildings.updateTaxes();
		buildings.refreshCoverage();
		setPanelsEnabled(buildings.findFirst(BuildingTypes.castle) != null);
		setFocusedBuilding(buildings.findFirst(BuildingTypes.shrine));
		setTrainingBuilding(buildings.findFirst(BuildingTypes.trainingBuilding));
		setMarketBuilding(buildings.findFirst(BuildingTypes.marketBuilding));
		setRecruitBuilding(buildings.findFirst(BuildingTypes.recruitOffice));
		refreshSlotButtons();
		// false keeps the face panel read from the save instead of generating a new one.
		refreshAdvisor(false, useMaleTitles);
		ColorMap.updateApproval();
		UnitManager.updateUnits();
		GameWindow.setScreen(gameScreen);
		Tutorial.runSteps();
		// ranking is not saved, so it is rebuilt with the same formula advanceTime uses.
		ranking = Utils.min(buildings.capacity(true, 2) - troops.countOf(UnitType.settler), population / 20);
		// Calls with the loaded tick, so the year is derived again. For example, tick 50400 gives
		// year 1 + 50400 / 43200 = 2 and month 50400 / 3600 % 12 = 2, which matches the saved
		// month, so no ledger slot is cleared.
		advanceTime(tick, false);
	}

	/**
	 * Always refreshes the player's flags. A new face is made only when rebuild is true, releasing
	 * any old one first, because loadGame reads the face from the save.
	 */
	private static void refreshAdvisor(boolean rebuild, boolean male) {
		Noble player;
		Textures.initFlags(player = UnitManager.units[0]);
		if (rebuild) {
			if (advisorPanel != null) {
				advisorPanel.release();
			}
			advisorPanel = FaceSprite.create(player.shield.color, player.shield.overlay, 4, male);
		}
	}

	private static void advanceTime(int newTick, boolean announce) {
		// the year is derived from the tick before the update
		int newYear = 1 + tick / 43200;
		// A year change counts only when announce is true. With the stale tick, moving to tick
		// 43200 still gives year 1 + 43199 / 43200 = 1, and the next tick gives 2.
		boolean yearChanged = announce && year != newYear;
		tick = newTick;
		year = newYear;
		int oldMonth = month;
		// Month changes use the new tick at once. Entering a month clears its ledger slot, so it
		// collects new data.
		if ((month = tick / 3600 % 12) != oldMonth) {
			resetRegionStats(month);
			Iterator iterator = buildings.iterator();
			int fameGain = 0;
			int houses = 0;
			while (iterator.hasNext()) {
				Building building;
				// Entries with done set are skipped. This check recurs in every roster loop below.
				if (!(building = (Building) iterator.next()).done) {
					int value;
					if (building.buildingType == BuildingTypes.statue) {
						value = 100;
					} else if (building.buildingType == BuildingTypes.fountain) {
						value = 200;
					} else if (building.buildingType == BuildingTypes.castle) {
						// Castles give fame in proportion to fill: level 3 of capacity 6 gives 500
						// * 3 / 6 = 250. Monuments give up to 1000, but only at phase 12.
						value = 500 * building.level / BuildingTypes.capacity(building.buildingType);
					} else if (BuildingTypes.isMonument(building.buildingType)) {
						if (building.phase == 12) {
							value = 1000 * building.level / BuildingTypes.capacity(building.buildingType);
						} else {
							value = 0;
						}
					} else {
						if (building.buildingType == BuildingTypes.house) {
							houses++;
						}
						value = 0;
					}
					fameGain += value;
				}
			}
			if (fameGain > 0) {
				// The monthly fame gain gets the 20% shrine bonus when that applies. It goes into
				// fame, totalFame and row 2 of pointIncome for the new month.
				int bonus = scaleForFocus(fameGain);
				fame += bonus;
				totalFame += bonus;
				pointIncome[2][month] += bonus;
			}
			// HOUSES can only be earned in the first ten years. It counts houses still in the
			// house type, with 50 needed and progress notes at 25 and at the first house.
			if (year <= 10 && !Achievements.isUnlocked("HOUSES")) {
				if (houses >= 50) {
					Achievements.unlock("HOUSES");
				} else if (houses >= 25 && !ColorMap.housesHalfNotified) {
					// Each flag takes the result of Achievements.progress, so a note that returns
					// false is tried again on a later month.
					ColorMap.housesHalfNotified = Achievements.progress("HOUSES", houses, 50);
				} else if (houses > 0 && !ColorMap.housesStartNotified) {
					ColorMap.housesStartNotified = Achievements.progress("HOUSES", houses, 50);
				}
			}
			ranking = Utils.min(buildings.capacity(true, 2) - troops.countOf(UnitType.settler), population / 20);
		}
		// Once a year, building counters are cleared, YEARS progress is checked at 10, 50 and 100
		// years, and yearly stats are reset.
		if (yearChanged) {
			Iterator iterator = buildings.iterator();
			while (iterator.hasNext()) {
				Building building;
				if (!(building = (Building) iterator.next()).done) {
					building.clearCounters();
				}
			}
			if (!Achievements.isUnlocked("YEARS")) {
				if (year >= 100) {
					Achievements.unlock("YEARS");
				} else if (year >= 50 && !ColorMap.yearsHalfNotified) {
					ColorMap.yearsHalfNotified = Achievements.progress("YEARS", year, 100);
				} else if (year >= 10 && !ColorMap.yearsStartNotified) {
					ColorMap.yearsStartNotified = Achievements.progress("YEARS", year, 100);
				}
			}
			ColorMap.resetYearly();
			if (GameMain.autosave2Enabled) {
				Noble player = UnitManager.units[0];
				// Automatic saves keep the name without a random suffix, so each year number gets
				// one file, which is replaced if that year is saved again.
				saveGame("./saves/", player.cityName + "_" + player.name + "_auto_year_" + newYear, true);
			}
		}
	}

	/**
	 * Zeroes one month's slot in every monthly ledger, every goods grid and every live stock
	 * entry. Because the slot is reused a year later, ledger sums never reach back more than
	 * twelve months.
	 */
	private static void resetRegionStats(int monthIndex) {
		taxIncome[monthIndex] = 0;
		productionTotals[monthIndex] = 0;
		monthlyCosts[monthIndex] = 0;
		salesPerRegion[monthIndex] = 0;
		purchasesPerRegion[monthIndex] = 0;
		tributes[monthIndex] = 0;
		loanRepayments[monthIndex] = 0;
		upkeepCosts[monthIndex] = 0;
		rebelCounts[monthIndex] = 0;
		desertions[monthIndex] = 0;
		lostPopulation[monthIndex] = 0;
		for (int k = 0; k < 3; k++) {
			residentOutput[k][monthIndex] = 0;
			tributeRevenue[k][monthIndex] = 0;
			pointIncome[k][monthIndex] = 0;
			tradeRevenue[k][monthIndex] = 0;
		}
		int itemCount = Item.count();
		for (int item = 0; item < itemCount; item++) {
			goodsStock[item][monthIndex] = 0;
			goodsDelivered[item][monthIndex] = 0;
			goodsBought[item][monthIndex] = 0;
			goodsSold[item][monthIndex] = 0;
			goodsDemand[item][monthIndex] = 0;
			goodsSpent[item][monthIndex] = 0;
		}
		Iterator iterator = garrisons.iterator();
		while (iterator.hasNext()) {
			ShopStock entry;
			if (!(entry = (ShopStock) iterator.next()).done) {
				entry.resetSlot(monthIndex);
			}
		}
	}

	/**
	 * Runs once per rendered frame. Effects, floating text and prompts update even while paused. A
	 * running game then advances ticksPerSpeed[gameSpeed] ticks, one loop pass per tick, before
	 * the once-per-frame achievement and game-over checks.
	 */
	public static void updateFrame() {
		SpriteEffect.updateAll(true);
		FloatingText.update();
		processInput();
		// Returning after processInput keeps mail and battle windows working while paused.
		if (gameSpeed == 0) {
			return;
		}
		if (creatureSoundCooldown > 0) {
			creatureSoundCooldown--;
		}
		// Compared after all steps, so the monthly achievement checks run once per frame even when
		// several steps cross a month.
		int startMonth = month;
		// Milliseconds, since nanoTime is divided by a million.
		lastFrameTime = System.nanoTime() / 1000000L;
		ColorMap.beginFrame();
		for (int step = 0; step < GameTables.ticksPerSpeed[gameSpeed]; step++) {
			// Compared after the tick's updates, so the monthly house, loan and upkeep pass runs
			// in the step that enters the new month.
			int stepMonth = month;
			advanceTime(tick + 1, true);
			SpriteEffect.updateAll(false);
			troops.playerId = -1;
			projectiles.update();
			spawnKind = -1;
			troops.update();
			troops.markOwned();
			// spawnKind is reset to -1 before troops update. A value of 0 or more afterwards
			// means a unit type was requested at (spawnX, spawnY) during that update, so it
			// is spawned here once.
			if (spawnKind >= 0) {
				Person elemental;
				// Only an elemental result gets the message, the summoned state, the requesting
				// owner and the fog effect. Any other spawned unit is left as added.
				if ((elemental = spawnUnit(spawnX, spawnY, spawnKind)) != null && UnitType.isElemental(elemental.kind)) {
					if (GameMain.monsterMessagesEnabled) {
						MailBox.queueMessageWith(chancellorLine(),
							Strings.format("msg.elemental", lordTitle(), UnitType.getName(spawnKind)),
							Strings.translate("msg.elemental_ok"), spawnX, spawnY, alarmSound(), 0, 0);
					}
					elemental.state = 0;
					elemental.summoned = true;
					elemental.ownerId = spawnOwner;
					// Tiles are 72 world units, so +36 is the tile centre. For tile (2,1) the
					// world point is (180,108) and screenY is (108 + 180) * 36 / 144 = 72, while
					// screenX is (72 + originX) / 2.
					int worldX = spawnX * 72 + 36;
					int worldY = spawnY * 72 + 36;
					int screenX = (worldX - worldY + Diplomacy.originX) / 2;
					int screenY = (worldY + worldX) * 36 / 144;
					SpriteEffect.spawnFull(Textures.fogGreyFrames, screenX - Textures.fogGreyFrames.tileWidth,
						screenY - 18 - Textures.fogGreyFrames.tileHeight, 0.1F, 25, 4, 1.0F, false, false,
						Textures.fogGreyFrames.tileWidth << 1, Textures.fogGreyFrames.tileHeight << 1, false);
				}
				spawnKind = -1;
			}
			// Three siege phases. If last is set, the siege ends after the attacker's truce
			// length. With no deadline, a wave step runs every 60 ticks. Otherwise the deadline is
			// counted down.
			if (siege != null) {
				if (siege.last != -1) {
					if (siege.last + UnitManager.units[siege.kind].truceDuration() < getTick()) {
						siege = null;
					}
				} else if (siegeDeadlineTick == -1) {
					if (tick % 60 == 0) {
						// The siege lifts only when every entry has spawned and no live troop of
						// the attacker remains. The attacker keeps 3/5 of its prestige, so 10000
						// becomes 6000.
						if (siegeProgress >= siege.count) {
							int owner = siege.kind;
							Iterator iterator = troops.iterator();
							boolean attackersLeft = false;
							while (iterator.hasNext()) {
								Person unit;
								if (!(unit = (Person) iterator.next()).done && !unit.dead && unit.ownerId == owner) {
									attackersLeft = true;
									break;
								}
							}
							if (!attackersLeft) {
								Noble attacker;
								if ((attacker = UnitManager.units[owner]) != null) {
									attacker.prestige = attacker.prestige * 3 / 5;
								}
								siege = null;
								siegeStartTick = -1;
								// 25000 in hundredths is 250 fame shown, or 300 with the upgraded
								// shrine.
								int reward = scaleForFocus(25000);
								MailBox.queueMessageWith(chancellorLine(),
									Strings.format("msg.siege_lifted", lordTitleExclaim(), Character.valueOf(Textures.charK),
										Integer.valueOf(reward / 100)),
									Strings.translate("msg.siege_lifted_ok"), -1, -1, ColorMap.victorySound, owner, 0);
								fame += reward;
								totalFame += reward;
								pointIncome[2][month] += reward;
								// The next invasion attempt is scheduled from now.
								nextRequestTick = getTick() + TradeTables.peakTime(regionIndex, false);
								Noble defeated;
								if ((defeated = UnitManager.units[owner]).kind == 2) {
									Achievements.unlock("DRAGON_DEFEND");
								} else if (defeated.kind == 1) {
									Achievements.unlock("GOBLINS_DEFEND");
								} else if (defeated.kind == 3) {
									Achievements.unlock("UNDEAD_DEFEND");
								} else {
									Achievements.unlock("INVADERS_DEFEND");
								}
							}
						} else {
							// Entries equal to UnitType.none still use up a step but spawn
							// nothing. The invasion sound flag is passed only until the first
							// group appears.
							byte unitType = siege.data[siegeProgress];
							siegeProgress++;
							if (unitType != UnitType.none) {
								troops.startInvasion(unitType, siege.scale, !siegeSoundPlayed, siege.kind);
								siegeSoundPlayed = true;
							}
						}
					}
				} else {
					int remaining = siegeDeadlineTick - getTick();
					if (!oneMonthWarned && remaining <= 3600) {
						oneMonthWarned = true;
						MailBox.queueMessageWith(chancellorLine(),
							Strings.format("msg.one_month_left", lordTitleExclaim(), UnitManager.units[siege.kind].name),
							Strings.translate("ok"), -1, -1, warningSound(), siege.kind, 0);
					} else if (remaining <= 0) {
						siegeDeadlineTick = -1;
					}
				}
			}
			// Every 60 ticks, for each noble whose truce time has passed while truceActive is set,
			// one squad member headed home from that noble is placed at the map edge. The labelled
			// break stops the scan after a single unit per check.
			if (tick % 60 == 0) {
				for (int k = 0; k < UnitManager.unitCount; k++) {
					Noble noble;
					if (k != 0 && (noble = UnitManager.units[k]).truceStart >= 0 && noble.truceEnd <= getTick() && noble.truceActive) {
						boolean returning = noble.hasHeir;
						boolean victorious = noble.hasCastle;
						Iterator iterator = armies.iterator();
						boolean anyReturned = false;
						scan:
						while (iterator.hasNext()) {
							Squad squad;
							if (!(squad = (Squad) iterator.next()).done && squad.returningCity == k) {
								for (int slot = 0; slot < 8; slot++) {
									Person unit;
									if ((unit = getUnit(squad.members[slot])) != null && unit.targetId < 0) {
										unit.placeAtMapEdge(returning, victorious, k);
										anyReturned = true;
										break scan;
									}
								}
								// A squad with no member free to place stops returning and is
								// reset.
								squad.returningCity = -1;
								squad.reset();
							}
						}
						// Once nobody is left to place, the truce ends and the noble's panels
						// refresh. Otherwise hasHeir is cleared, so later returns pass false.
						if (!anyReturned) {
							noble.truceStart = -1;
							noble.refreshPanels(k);
						} else {
							noble.hasHeir = false;
						}
					}
				}
			}
			buildings.update();
			if (tick % 300 == 0) {
				Diplomacy.tick();
			}
			if (tick % 600 == 0) {
				arrows.update();
			}
			armies.update();
			// Monthly pass over houses: plague deaths, consumption of needs, upgrades, taxes and
			// resident output. Any change triggers a tax refresh below.
			if (month != stepMonth) {
				boolean changed = false;
				Iterator iterator = buildings.iterator();
				while (iterator.hasNext()) {
					Building house;
					if (!(house = (Building) iterator.next()).done) {
						boolean houseChanged;
						if (BuildingTypes.isHouse(house.buildingType)) {
							boolean shortage = false;
							boolean updated = false;
							int tier = house.getTier();
							if (house.level >= 0) {
								if (house.blocked) {
									int minResidents = TradeTables.shelfCapacity[regionIndex];
									if (house.level > minResidents) {
										int deaths;
										// Blocked houses lose residents but never drop below the
										// region minimum. Level 10 with minimum 2 loses max(1, 10
										// / 2) = 5. Level 3 would lose 4, capped to 3 - 2 = 1.
										if (house.level <= 4) {
											deaths = 4;
										} else {
											deaths = Utils.max(1, house.level / 2);
										}
										if (deaths > house.level - minResidents) {
											deaths = house.level - minResidents;
										}
										lostPopulation[month] += deaths;
										changePopulation(-deaths, false, true);
										house.removeResidents(deaths);
										updated = true;
										ColorMap.noPlagueSince = -1;
										ColorMap.noDeathsSince = -1;
									} else {
										house.blocked = false;
									}
								}
								int culture;
								// Each need is the per-head rate times residents. Any shortfall
								// marks a shortage and calls tickProduction once for that need, so
								// a house short of three goods calls it three times.
								int food = GameTables.foodPerHead(culture = UnitManager.getPlayerUnit().regionId) * house.level;
								if (house.inventory.takeFuel(food, true) < food) {
									shortage = true;
									house.tickProduction();
								}
								int drink = GameTables.drinkPerHead(culture, tier) * house.level;
								if (house.inventory.takeWater(drink, true) < drink) {
									shortage = true;
									house.tickProduction();
								}
								int clothes = GameTables.clothesNeed[tier] * house.level;
								if (house.inventory.takeAmount(Item.clothes, clothes, true) < clothes) {
									shortage = true;
									house.tickProduction();
								}
								int furniture = GameTables.furnitureNeed[tier] * house.level;
								if (house.inventory.takeAmount(Item.itemId27, furniture, true) < furniture) {
									shortage = true;
									house.tickProduction();
								}
								int pottery = GameTables.potteryNeed[tier] * house.level;
								if (house.inventory.takeAmount(Item.itemId33, pottery, true) < pottery) {
									shortage = true;
									house.tickProduction();
								}
								int firewood = GameTables.firewoodNeed[tier] * house.level;
								if (house.inventory.takeAmount(Item.itemId39, firewood, true) < firewood) {
									shortage = true;
									house.tickProduction();
								}
								// Up to 400 medicine is taken each month, and a shortfall does not
								// count as a shortage.
								house.inventory.takeAmount(Item.medicine, 400, true);
								if (house.getAverageValue() < GameTables.milestoneOffsets[tier]) {
									shortage = true;
									house.tickProduction();
								}
								// Only a house with every need met resets hitPoints. If
								// getBlockReason(true) returns 15, it moves to the next building
								// type id.
								if (!shortage) {
									house.hitPoints = 0;
									if (house.getBlockReason(true) == 15) {
										house.buildingType++;
										updated = true;
									}
								}
								// The tax goes into the house as coins. productionTotals gets tax
								// / 900, so 1800 coins count as 2.
								int tax = taxFor(tier, house.level);
								productionTotals[month] += tax / 900;
								house.inventory.addAmount(Item.coins, tax);
								house.farmProgress = house.level * GameTables.faithPerResident[tier];
								house.fatigueLevel = house.level * GameTables.knowledgePerResident[tier]
									* (100 + Tech.bonus(Tech.knowledge)) / 100;
								house.hitCount = house.level * GameTables.culturePerResident[tier]
									* (100 + Tech.bonus(Tech.culture)) / 100;
								residentOutput[0][month] += house.farmProgress;
								residentOutput[1][month] += house.fatigueLevel;
								residentOutput[2][month] += house.hitCount;
							} else if (house.blocked) {
								house.blocked = false;
							}
							houseChanged = shortage || updated;
						} else {
							houseChanged = false;
						}
						if (houseChanged) {
							changed = true;
						}
					}
				}
				// Random house events need the option, no tutorial, coins above 0 and an interval
				// from eventInterval at the current crimeLevel since lastPlagueTick. Up to 50
				// random entries are tried, and only houses with residents and no event in the
				// last 3600 ticks qualify.
				if (incomeEnabled && !Tutorial.isValidStep() && coins > 0
					&& lastPlagueTick + TradeTables.eventInterval(regionIndex, crimeLevel()) <= getTick()) {
					Building target;
					for (int attempt = 0; attempt < 50 && (target = (Building) buildings.randomEntry()) != null; attempt++) {
						if (BuildingTypes.isHouse(target.buildingType) && target.level > 0 && target.lastEventTick + 3600 < getTick()
							&& Crafting.tryStart(target)) {
							// lastPlagueTick stamps the event that started, which spaces the next
							// one.
							lastPlagueTick = getTick();
							break;
						}
					}
				}
				// Plague checks wait for plagueTick and, during the tutorial, for step 11. Each
				// eligible house above the minimum that is not blocked and has no medicine falls
				// ill on a roll of 1 to 100 at or under the region chance.
				if (plagueEnabled && plagueTick <= getTick() && (!Tutorial.isValidStep() || Tutorial.step >= 11)) {
					boolean outbreak = false;
					int minResidents = TradeTables.shelfCapacity[regionIndex];
					int chance = TradeTables.plagueChance[regionIndex];
					Iterator houses = buildings.iterator();
					while (houses.hasNext()) {
						Building house;
						if (!(house = (Building) houses.next()).done) {
							boolean infected;
							if (BuildingTypes.isHouse(house.buildingType) && house.level > minResidents && !house.blocked
								&& house.inventory.takeAmount(Item.medicine, 1, false) <= 0
								&& Utils.randomInRange(1, 100) <= chance) {
								int sick;
								// A quarter of the residents fall sick, at least one, capped so
								// the minimum remains. Level 12 with minimum 2 loses 3. The house
								// is then blocked, and later months remove more through the
								// blocked branch.
								if ((sick = Utils.max(1, house.level / 4)) > house.level - minResidents) {
									sick = house.level - minResidents;
								}
								changePopulation(-sick, false, true);
								house.removeResidents(sick);
								lostPopulation[month] += sick;
								house.blocked = true;
								ColorMap.noPlagueSince = -1;
								ColorMap.noDeathsSince = -1;
								infected = true;
							} else {
								infected = false;
							}
							// Only the first infected house in a pass schedules the next outbreak
							// and sends the message, which points at that house's centre.
							if (infected && !outbreak) {
								outbreak = true;
								plagueTick = getTick() + Utils.randomInRange(3600 * TradeTables.plagueNextMin[regionIndex],
									3600 * TradeTables.plagueNextMax[regionIndex]);
								MailBox.queueMessageWith(chancellorLine(), Strings.format("msg.plague", lordTitle()),
									Strings.translate("msg.plague_ok"), (house.minX + house.maxX) / 2,
									(house.minY + house.maxY) / 2, warningSound(), 0, 0);
							}
						}
					}
					changed = changed || outbreak;
				}
				if (changed) {
					buildings.updateTaxes();
				}
				// Peaceful games skip squad upkeep. Squads at zero morale that are not busy call
				// engage.
				if (!peaceful) {
					Iterator squads = armies.iterator();
					int upkeep = 0;
					int culture = UnitManager.getPlayerUnit().regionId;
					while (squads.hasNext()) {
						Squad squad;
						if (!(squad = (Squad) squads.next()).done) {
							upkeep += squad.consumeStores(culture);
							if (squad.morale <= 0 && !squad.isBusy()) {
								squad.engage();
							}
						}
					}
					if (upkeep > 0) {
						upkeepCosts[month] += upkeep;
						showToast(Strings.format("slist.upkeep", formatCoins(-upkeep)), 2);
						ColorMap.coinsSound.play();
					}
				}
				// Each noble with a positive mood is owed that amount every month. The lender's
				// wealth grows up to 250000, and ruledSince counts the months left, clearing mood
				// when it reaches 0.
				int loanTotal = 0;
				for (int k = 0; k < UnitManager.unitCount; k++) {
					Noble lender;
					if (k != 0 && (lender = UnitManager.units[k]).mood > 0) {
						loanTotal += lender.mood;
						lender.wealth = Utils.min(250000, lender.wealth + lender.mood);
						lender.ruledSince--;
						if (lender.ruledSince <= 0) {
							lender.mood = 0;
						}
					}
				}
				if (loanTotal > 0) {
					coins -= loanTotal;
					loanRepayments[month] += loanTotal;
					showToast(Strings.format("dip.loan_pay", formatCoins(-loanTotal)), 2);
					ColorMap.coinsSound.play();
				}
				Building market;
				int healing;
				// An upgraded market gives up to 20 XP each month to every living soldier and
				// priest, scaled by market fill. Level 5 of capacity 10 gives 10.
				if (isUpgraded(marketBuildingId) && (market = buildings.findFirst(BuildingTypes.marketBuilding)) != null
					&& (healing = 20 * market.level / BuildingTypes.capacity(BuildingTypes.marketBuilding)) > 0) {
					Iterator units = troops.iterator();
					while (units.hasNext()) {
						Person unit;
						if (!(unit = (Person) units.next()).done && !unit.dead
							&& (UnitType.isSoldier(unit.kind) || unit.kind == UnitType.priest)) {
							unit.addXp(healing, true);
						}
					}
				}
			}
			if (tick % 60 == 0) {
				Diplomacy.refresh();
			}
			// Every 900 ticks the player's prestige and wealth are refreshed from troop income and
			// coins before the rival nobles are updated.
			if (tick % 900 == 0) {
				int strength = troops.totalIncome();
				UnitManager.units[0].prestige = strength;
				UnitManager.units[0].wealth = coins;
				// SOUTH_POWER applies only to region 3, with progress notes at 7 and 37 of 75.
				if (UnitManager.units[0].regionId == 3 && !Achievements.isUnlocked("SOUTH_POWER")) {
					int power;
					if ((power = UnitManager.units[0].prestigeScore()) >= 75) {
						Achievements.unlock("SOUTH_POWER");
					} else if (!ColorMap.southHalfNotified && power >= 37) {
						ColorMap.southHalfNotified = Achievements.progress("SOUTH_POWER", power, 75);
					} else if (!ColorMap.southStartNotified && power >= 7) {
						ColorMap.southStartNotified = Achievements.progress("SOUTH_POWER", power, 75);
					}
				}
				for (int k = 0; k < UnitManager.unitCount; k++) {
					if (k != 0) {
						Noble noble = UnitManager.units[k];
						if (!noble.dead) {
							// Rival wealth moves toward age * 250000 / 150 with age capped at 75.
							// In year 30 the target is 50000, and a noble at 20000 gains 250 plus
							// 70 to 210, capped at 250000.
							int age = Utils.min(75, year);
							int goldTarget = age * 250000 / 150;
							if (noble.wealth < goldTarget) {
								noble.wealth += (goldTarget - noble.wealth) / 120;
							}
							noble.wealth += Utils.randomInRange(70, 210);
							if (noble.wealth > 250000) {
								noble.wealth = 250000;
							}
							// Rival prestige moves toward a target that grows with startYear and
							// with age, at most 750 per update.
							int armyTarget = (500000 + noble.startYear * 2000000 / TradeTables.windows[4]) * age / 75;
							if (noble.prestige < armyTarget) {
								int growth = Utils.min(750, (armyTarget - noble.prestige) / 120);
								noble.prestige += growth;
							}
							// A gift from the last 1800 ticks is answered once. Opinion below -60,
							// -20, up to 20, up to 60, or above gives reply 0 to 4, which selects
							// the message key.
							if (noble.lastGoodsType != -1 && noble.lastGiftTime + 1800 >= getTick()) {
								noble.addWealth(noble.lastGoodsType, noble.lastGiftAmount);
								noble.applyModifier(k, (byte) 0, noble.lastGoodsType, noble.lastGiftAmount);
								int opinion = noble.opinionOf(k, 0);
								String goods = formatGoods(noble.lastGoodsType, noble.lastGiftAmount);
								int reply;
								if (opinion < -60) {
									reply = 0;
								} else if (opinion < -20) {
									reply = 1;
								} else if (opinion <= 20) {
									reply = 2;
								} else if (opinion <= 60) {
									reply = 3;
								} else {
									reply = 4;
								}
								String text = Strings.format(new StringBuilder("player.gift_responce").append(reply)
									.toString(), goods);
								String button = Strings.translate(new StringBuilder("player.gift_responce").append(reply)
									.append("_ok").toString());
								MailBox.queueMessageWith(noble.fullName(true) + ":", text, button, -1, -1,
									ColorMap.notifySound, k, k);
								noble.lastGoodsType = -1;
							}
							// The request is granted by a roll against successChance(acceptance).
							// The reply prefers a rival the noble likes more than the player, then
							// its own opinion. Replies 10 and 11 force a refusal.
							if (noble.pendingKind != -1 && noble.supply + 1800 >= getTick()) {
								boolean granted = false;
								int opinion = noble.opinionOf(k, 0);
								int rivalOpinion = noble.relationTo(0);
								int acceptance = noble.successChance(k, 0, noble.pendingKind, noble.reserve);
								if (Utils.randomInRange(1, 100) <= GameTables.successChance(acceptance)) {
									granted = true;
								}
								String goods = formatGoods(noble.pendingKind, noble.reserve);
								int reply;
								if (rivalOpinion > opinion && rivalOpinion > 60) {
									if (granted) {
										reply = 0;
									} else {
										reply = 1;
									}
								} else if (opinion > 60) {
									if (granted) {
										reply = 2;
									} else {
										reply = 3;
									}
								} else if (rivalOpinion > opinion && rivalOpinion > 20) {
									if (granted) {
										reply = 4;
									} else {
										reply = 5;
									}
								} else if (opinion > 20) {
									if (granted) {
										reply = 6;
									} else {
										reply = 7;
									}
								} else if (acceptance <= 0 && opinion < -20) {
									if (rivalOpinion < opinion) {
										granted = false;
										reply = 10;
									} else {
										granted = false;
										reply = 11;
									}
								} else if (granted) {
									reply = 8;
								} else {
									reply = 9;
								}
								String text = Strings.format(new StringBuilder("player.request_responce")
									.append(reply).toString(), goods);
								String button = Strings.translate(new StringBuilder("player.request_responce")
									.append(reply).append("_ok").toString());
								MailBox.queueMessageWith(noble.fullName(true) + ":", text, button, -1, -1,
									ColorMap.notifySound, k, k);
								// Granted coins go to the treasury and this month's tributes.
								// Other goods arrive as a queued delivery, and in both cases the
								// noble's stock drops by the amount.
								if (granted) {
									if (noble.pendingKind == Item.coins) {
										coins += noble.reserve;
										tributes[month] += noble.reserve;
										refreshCoins();
										ColorMap.coinsSound.play();
									} else {
										ProductionOrder.enqueue(Strings.format("msg.goods0", noble.name),
											Strings.format("msg.goods1", lordTitleExclaim(), goods), noble.pendingKind,
											noble.reserve, true, k);
									}
									noble.addWealth(noble.pendingKind, -noble.reserve);
								}
								noble.applyModifier(k, (byte) 1, noble.pendingKind, noble.reserve);
								noble.pendingKind = -1;
							}
							// When the noble's tribute time has come, either it sends a request
							// through setRequest with a 43200-tick deadline, or, when
							// isPlayerState passes, it pays its levies to the player. Both push
							// the next time one year on.
							if (noble.garrison <= getTick()) {
								if (UnitManager.isUnitIdle(k) && UnitManager.countIdleUnits(0) < 4 && noble.requestGoods == -1) {
									noble.garrison = getTick() + 43200;
									String goods = formatGoods(noble.pendingGoods, noble.levies);
									String text = Strings.format("player.tribute_vassal", goods);
									MailBox.queueMessage(noble.fullName(true) + ":", text, ColorMap.notifySound, k);
									noble.setRequest(noble.pendingGoods, noble.levies, 43200);
								} else if (UnitManager.isPlayerState(k)) {
									noble.garrison = getTick() + 43200;
									String goods = formatGoods(noble.pendingGoods, noble.levies);
									String text = Strings.format("player.tribute_liege", goods, lordTitle());
									String button = Strings.translate("player.tribute_liege_ok");
									MailBox.queueMessageWith(noble.fullName(true) + ":", text, button, -1, -1,
										ColorMap.notifySound, k, k);
									if (noble.pendingGoods == Item.coins) {
										coins += noble.levies;
										tributes[month] += noble.levies;
										refreshCoins();
										ColorMap.coinsSound.play();
									} else {
										ProductionOrder.enqueue(Strings.format("msg.goods0", noble.name),
											Strings.format("msg.goods1", lordTitleExclaim(), goods), noble.pendingGoods,
											noble.levies, true, k);
									}
								}
							}
							// A noble whose siege began no more than 1800 ticks ago makes the
							// player its vassal. Invasions are cancelled, any earlier liege tie is
							// cleared, and a random item with a positive price becomes the
							// tribute.
							if (siege != null && siege.kind == k && siegeStartTick >= 0 && siegeStartTick + 1800 >= getTick()) {
								Noble.cancelInvasionsBy(k);
								Noble player;
								if ((player = UnitManager.getPlayerUnit()).liegeIndex != -1) {
									UnitManager.units[player.liegeIndex].requestGoods = -1;
									player.clearLiege(0, false);
								}
								noble.garrison = getTick();
								int itemCount;
								int[] stock = new int[itemCount = Item.count()];
								garrisons.fillPrices(k, stock);
								do {
									noble.pendingGoods = (byte) Utils.randomInRange(0, itemCount - 1);
								} while (stock[noble.pendingGoods] <= 0);
								noble.levies = stock[noble.pendingGoods];
								player.liegeIndex = k;
								player.lastEventTime = getTick();
								player.refreshPanels(0);
								noble.refreshPanels(k);
								String text = Strings.translate("player.surrender");
								String button = Strings.translate("player.surrender_ok");
								MailBox.queueMessageWith(noble.fullName(true) + ":", text, button, -1, -1,
									ColorMap.notifySound, k, k);
								Achievements.unlock("VASSAL");
							}
						}
					}
				}
				// Unless noSiege is set, at most one of gift, request or invasion happens per 900
				// ticks. A scan with false tests whether any noble qualifies, then random nobles
				// other than 0 are tried with true until one acts.
				if (!noSiege) {
					boolean acted = false;
					if (nextMigrantTick <= getTick()) {
						for (int k = 0; k < UnitManager.unitCount; k++) {
							if (k != 0 && UnitManager.units[k].tryGift(k, false, coins)) {
								acted = true;
								break;
							}
						}
						if (acted) {
							int pick;
							while ((pick = Utils.randomInRange(0, UnitManager.unitCount - 1)) == 0
								|| !UnitManager.units[pick].tryGift(pick, true, coins)) {}
						}
					}
					if (!acted && nextDonationTick <= getTick() && UnitManager.countIdleUnits(0) < 4) {
						int roll = Utils.randomInRange(0, 1000);
						for (int k = 0; k < UnitManager.unitCount; k++) {
							if (k != 0 && UnitManager.units[k].tryRequest(k, false, coins, roll)) {
								acted = true;
								break;
							}
						}
						if (acted) {
							int pick;
							while ((pick = Utils.randomInRange(0, UnitManager.unitCount - 1)) == 0
								|| !UnitManager.units[pick].tryRequest(pick, true, coins, roll)) {}
						}
					}
					if (!acted && nextRequestTick <= getTick() && siege == null) {
						// The walls tech works as a percent chance. A roll at or under the bonus
						// cancels the invasion and reschedules it.
						if (Utils.randomInRange(1, 100) > Tech.bonus(Tech.walls)) {
							for (int k = 0; k < UnitManager.unitCount; k++) {
								if (k != 0 && UnitManager.units[k].tryInvasion(k, false)) {
									acted = true;
									break;
								}
							}
							if (acted) {
								int pick;
								while ((pick = Utils.randomInRange(0, UnitManager.unitCount - 1)) == 0
									|| !UnitManager.units[pick].tryInvasion(pick, true)) {}
							}
						} else {
							nextRequestTick = getTick() + TradeTables.peakTime(regionIndex, false);
						}
					}
				}
				garrisons.processPending();
			}
			if (tick % 720 == 0) {
				ColorMap.updateApproval();
			}
			if (tick % 900 == 0) {
				garrisons.updatePrices();
			}
			if (randomSpawns) {
				// Sewers need the option, fewer than 9 placed, no tutorial and nextSewerTick
				// reached. A failed search leaves the tick unchanged, so it is tried again on the
				// next tick.
				if (sewerCount < 9 && !Tutorial.isValidStep() && nextSewerTick <= tick) {
					trySpawnSewer();
				}
			}
			notices: {
				// Checked every 600 ticks outside the tutorial. The labelled break stops after the
				// first notice, so at most one is logged per check, in the order written.
				if (!Tutorial.isValidStep() && tick % 600 == 0) {
					int now = getTick();
					int reputation;
					// Fires when reputation has fallen past 75, 50 or 25 since the last notice and
					// 7200 ticks have passed.
					if (lastLowRepTick + 7200 < now && ((reputation = ColorMap.reputation()) <= 25 && lastLowRepValue > 25
						|| reputation <= 50 && lastLowRepValue > 50 || reputation <= 75 && lastLowRepValue > 75)) {
						lastLowRepTick = now;
						lastLowRepValue = reputation;
						String cause;
						if (emigrationsTotal >= deathsTotal) {
							cause = Strings.translate("not.deaths");
						} else {
							cause = Strings.translate("not.emigration");
						}
						String title = Strings.translate("not.low_rep0");
						MailBox.logMessage(title, Strings.format("not.low_rep1", cause, lordTitle()), -1, -1,
							Textures.charH + " " + title, 0, 0);
					} else if (lastMoraleNoticeTick + 14400 < now && armies.findAvailable() != null) {
						lastMoraleNoticeTick = now;
						String title = Strings.translate("not.low_morale0");
						MailBox.logMessage(title, Strings.format("not.low_morale1", lordTitle()), -1, -1,
							Textures.charM + " " + title, 0, 0);
					} else {
						if (population > 0) {
							if (lastFoodNoticeTick + 14400 < now) {
								byte food = Item.food;
								int balance = Utils.sum(goodsStock[food]) + Utils.sum(goodsBought[food])
									- Utils.sum(goodsSold[food]) - buildings.monthlyUse(food);
								int stored = stockOf(food);
								// The warning fires when the 12-month balance is negative and
								// larger than half the stored amount. For example, a balance of
								// -300 with 700 stored gives 350 - 300 > 0, so no notice; with 500
								// stored it warns.
								if (balance < 0 && stored / 2 + balance < 0) {
									lastFoodNoticeTick = now;
									String title = Strings.translate("not.no_food0");
									MailBox.logMessage(title, Strings.format("not.no_food1", lordTitle()), -1, -1,
										Item.name(food, false) + " " + title, 0, 0);
									break notices;
								}
							}
							if (lastMedicineNoticeTick + 14400 < now) {
								byte medicine = Item.medicine;
								// Medicine ledger sums and stock are scaled by 4800 before being
								// compared with monthlyUse. getBalance divides delivered amounts
								// by the same factor for medicine.
								int balance = (Utils.sum(goodsStock[medicine]) + Utils.sum(goodsBought[medicine])
									- Utils.sum(goodsSold[medicine])) * 4800 - buildings.monthlyUse(medicine);
								int stored = stockOf(medicine) * 4800;
								if (balance < 0 && stored / 2 + balance < 0) {
									lastMedicineNoticeTick = now;
									String title = Strings.translate("not.no_medicine0");
									MailBox.logMessage(title, Strings.format("not.no_medicine1", lordTitle()), -1, -1,
										Item.name(medicine, false) + " " + title, 0, 0);
									break notices;
								}
							}
							if (lastAlcoholNoticeTick + 14400 < now) {
								byte alcohol = Item.alcohol;
								int balance = Utils.sum(goodsStock[alcohol]) + Utils.sum(goodsBought[alcohol])
									- Utils.sum(goodsSold[alcohol]) - buildings.monthlyUse(alcohol);
								int stored = stockOf(alcohol);
								if (balance < 0 && stored / 2 + balance < 0) {
									lastAlcoholNoticeTick = now;
									String title = Strings.translate("not.no_alc0");
									MailBox.logMessage(title, Strings.format("not.no_alc1", lordTitle()), -1, -1,
										Item.name(alcohol, false) + " " + title, 0, 0);
									break notices;
								}
							}
						}
						int workforce = workforce();
						// Unemployment counts when idle workers reach 20%. Workforce 500 with 380
						// jobs gives 120 * 100 / 500 = 24, so it fires. When jobs exceed the
						// workforce, the worker-shortage notice is used instead.
						if (jobCount <= workforce) {
							if (lastUnemploymentNoticeTick + 21600 < now && workforce > 0
								&& (workforce - jobCount) * 100 / workforce >= 20) {
								lastUnemploymentNoticeTick = now;
								String title = Strings.translate("not.unemployment0");
								MailBox.logMessage(title, Strings.format("not.unemployment1", lordTitle()), -1, -1,
									Textures.charH + " " + title, 0, 0);
								break notices;
							}
						} else if (jobCount > 0 && lastWorkerNoticeTick + 14400 < now) {
							lastWorkerNoticeTick = now;
							String title = Strings.translate("not.no_workers0");
							MailBox.logMessage(title, Strings.format("not.no_workers1", lordTitle()), -1, -1,
								Textures.charH + " " + title, 0, 0);
							break notices;
						}
						if (lastTaxNoticeTick + 21600 < now) {
							int collected = Utils.sum(taxIncome);
							int expected;
							// Fires when twelve months of collected tax are at most two thirds of
							// the production total. Totals of 900 give 600 expected.
							if ((expected = (Utils.sum(productionTotals) << 1) / 3) > 0 && collected <= expected) {
								lastTaxNoticeTick = now;
								String title = Strings.translate("not.taxes0");
								MailBox.logMessage(title, Strings.format("not.taxes1", lordTitle()), -1, -1,
									Item.name(Item.coins, false) + " " + title, 0, 0);
								break notices;
							}
						}
						if (lastResearchNoticeTick + 21600 < now && Tech.canAffordAny()) {
							lastResearchNoticeTick = now;
							String title = Strings.translate("not.research0");
							MailBox.logMessage(title, Strings.translate("not.research1"), -1, -1,
								Textures.charI + " " + title, 0, 0);
						}
					}
				}
			}
			if (tick % 120 == 0) {
				Tutorial.runSteps();
			}
		}
		// The achievement and game-over checks below run once per running frame, after all tick
		// steps.
		ColorMap.endFrame();
		boolean monthChanged = month != startMonth;
		if (!Achievements.isUnlocked("COINS")) {
			if (coins >= 500000) {
				Achievements.unlock("COINS");
			} else if (!ColorMap.coinsHalfNotified && coins >= 250000) {
				ColorMap.coinsHalfNotified = Achievements.progress("COINS", coins, 500000);
			}
		}
		if (!Achievements.isUnlocked("POPULATION_1")) {
			if (population >= 5000) {
				Achievements.unlock("POPULATION_1");
			} else if (!ColorMap.populationHalfNotified && population >= 2500) {
				ColorMap.populationHalfNotified = Achievements.progress("POPULATION_1", population, 5000);
			} else if (!ColorMap.populationStartNotified && population >= 1000) {
				ColorMap.populationStartNotified = Achievements.progress("POPULATION_1", population, 5000);
			}
		}
		if (!Achievements.isUnlocked("POPULATION_2")) {
			if (population >= 10000) {
				Achievements.unlock("POPULATION_2");
			} else if (!ColorMap.cityHalfNotified && population >= 5000) {
				ColorMap.cityHalfNotified = Achievements.progress("POPULATION_2", population, 10000);
			}
		}
		if (!Achievements.isUnlocked("POPULATION_3")) {
			if (population >= 20000) {
				Achievements.unlock("POPULATION_3");
			} else if (!ColorMap.metropolisHalfNotified && population >= 10000) {
				ColorMap.metropolisHalfNotified = Achievements.progress("POPULATION_3", population, 20000);
			}
		}
		if (!Achievements.isUnlocked("FAME")) {
			int famePoints;
			if ((famePoints = fame / 100) >= 10000) {
				Achievements.unlock("FAME");
			} else if (!ColorMap.fameHalfNotified && famePoints >= 5000) {
				ColorMap.fameHalfNotified = Achievements.progress("FAME", famePoints, 10000);
			} else if (!ColorMap.fameStartNotified && famePoints >= 1000) {
				ColorMap.fameStartNotified = Achievements.progress("FAME", famePoints, 10000);
			}
		}
		// Sustained achievements store the tick a condition first held in a Since field and reset
		// it to -1 when it breaks. 432000 ticks is ten years, 864000 twenty, 216000 five and
		// 648000 fifteen.
		if (monthChanged) {
			int now = getTick();
			if (!Achievements.isUnlocked("POPULATION_MAINTAIN")) {
				if (population >= 5000) {
					if (ColorMap.populationSince >= 0) {
						if (now - ColorMap.populationSince >= 432000) {
							Achievements.unlock("POPULATION_MAINTAIN");
						}
					} else {
						ColorMap.populationSince = now;
					}
				} else {
					ColorMap.populationSince = -1;
				}
			}
			if (!Achievements.isUnlocked("CITY_REP_MAINTAIN")) {
				if (population >= 1000 && ColorMap.reputation() >= 90) {
					if (ColorMap.reputationSince >= 0) {
						if (now - ColorMap.reputationSince >= 864000) {
							Achievements.unlock("CITY_REP_MAINTAIN");
						}
					} else {
						ColorMap.reputationSince = now;
					}
				} else {
					ColorMap.reputationSince = -1;
				}
			}
			if (!Achievements.isUnlocked("OPINION")) {
				if (UnitManager.queuedCount >= 12 && UnitManager.countEnemiesInRange() >= 12) {
					if (ColorMap.opinionSince >= 0) {
						if (now - ColorMap.opinionSince >= 216000) {
							Achievements.unlock("OPINION");
						}
					} else {
						ColorMap.opinionSince = now;
					}
				} else {
					ColorMap.opinionSince = -1;
				}
			}
			if (UnitManager.getPlayerUnit().regionId == 2 && !Achievements.isUnlocked("EAST_WORKERS")) {
				if (jobCount >= 10000 && workforce() >= 10000) {
					if (ColorMap.eastWorkersSince >= 0) {
						if (now - ColorMap.eastWorkersSince >= 216000) {
							Achievements.unlock("EAST_WORKERS");
						}
					} else {
						ColorMap.eastWorkersSince = now;
					}
				} else {
					ColorMap.eastWorkersSince = -1;
				}
			}
			if (!Achievements.isUnlocked("HOUSES_MAINTAIN")) {
				if (buildings.count(BuildingTypes.house, true) >= 20) {
					if (ColorMap.housesSince >= 0) {
						if (now - ColorMap.housesSince >= 216000) {
							Achievements.unlock("HOUSES_MAINTAIN");
						}
					} else {
						ColorMap.housesSince = now;
					}
				} else {
					ColorMap.housesSince = -1;
				}
			}
			if (plagueEnabled && !Achievements.isUnlocked("NO_PLAGUE")) {
				if (population >= 2000) {
					if (ColorMap.noPlagueSince >= 0) {
						if (now - ColorMap.noPlagueSince >= 432000) {
							Achievements.unlock("NO_PLAGUE");
						}
					} else {
						ColorMap.noPlagueSince = now;
					}
				} else {
					ColorMap.noPlagueSince = -1;
				}
			}
			if (!Achievements.isUnlocked("NO_DEATHS")) {
				if (population >= 1000) {
					if (ColorMap.noDeathsSince >= 0) {
						if (now - ColorMap.noDeathsSince >= 648000) {
							Achievements.unlock("NO_DEATHS");
						}
					} else {
						ColorMap.noDeathsSince = now;
					}
				} else {
					ColorMap.noDeathsSince = -1;
				}
			}
			// Unlike the others, this timer is never reset to -1 here once started.
			if (UnitManager.queuedCount >= 12 && !noSiege && !Achievements.isUnlocked("REQUESTS")) {
				if (ColorMap.requestsSince >= 0) {
					if (now - ColorMap.requestsSince >= 432000) {
						Achievements.unlock("REQUESTS");
					}
				} else {
					ColorMap.requestsSince = now;
				}
			}
		}
		// The game is lost when reputation reaches 0, or when the population has started and then
		// falls to zero. The check returns before the victory check.
		if (ColorMap.populationStarted() && population <= 0 || ColorMap.reputation() <= 0) {
			gameScreen.openNoticePanel(false, false, Strings.format("go.lose", UnitManager.getPlayerUnit().name));
			Achievements.unlock("LOSE");
			return;
		}
		if (!victoryAnnounced && UnitManager.allEnemiesReady()) {
			if (UnitManager.getPlayerUnit().isMale()) {
				gameScreen.openNoticePanel(true, true, Strings.format("go.win", UnitManager.getPlayerUnit().name));
				return;
			}
			gameScreen.openNoticePanel(true, true, Strings.format("go.win_female", UnitManager.getPlayerUnit().name));
		}
	}

	public static int getTick() {
		return tick;
	}

	public static int getTime() {
		return tick;
	}

	public static int getPopulation() {
		return population;
	}

	/**
	 * Clamps the population at zero but counts the full delta. From 3 with delta -5, population
	 * becomes 0 and deathsTotal rises by 5. Gains count as immigration, losses as deaths or
	 * emigrations according to died.
	 */
	public static void changePopulation(int delta, boolean refreshTaxes, boolean died) {
		if ((population += delta) < 0) {
			population = 0;
		}
		if (refreshTaxes) {
			buildings.updateTaxes();
		}
		if (delta > 0) {
			immigration += delta;
			return;
		}
		if (delta < 0) {
			if (died) {
				deathsTotal -= delta;
				return;
			}
			emigrationsTotal -= delta;
		}
	}

	/**
	 * Population times the tech bonus percent and three factors for difficulty, player region and
	 * map region, rounded. 1000 people with no bonus and factors of 1 give 1000.
	 */
	public static int workforce() {
		return (int) (population * (100.0F + Tech.bonus(Tech.workforce))
			* GameTables.workforceLevelFactor[difficulty] * GameTables.regionWorkforceFactor[UnitManager.units[0].regionId]
			* TradeTables.workforceFactor[regionIndex] * 0.01F + 0.5F);
	}

	public static Widget hudCell() {
		return gameScreen.mapView.widgetAt(0, 0);
	}

	// The world map's population bar shows this one-line tooltip.
	public static TextPanel getViewport() {
		TextPanel tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		tooltip.addLine(Strings.translate("population"), 0);
		return tooltip;
	}

	/**
	 * The message bar keeps the kind with the text. Upkeep and loan toasts use kind 2.
	 */
	public static void showToast(String text, int kind) {
		gameScreen.messageBar.add(text, kind);
	}

	/**
	 * The arrays of 20 nobles may hold nulls beyond UnitManager.unitCount, which is why each entry is
	 * checked.
	 */
	public static void dispose() {
		// dispose must follow a started game, because it releases every chunk of mapSize by
		// mapSize and clears gameScreen, after which helpers that touch the screen fail until the
		// next start.
		ColorMap.disposeAll();
		Diplomacy.dispose();
		buildings.clear();
		troops.clear();
		arrows.clear();
		projectiles.clear();
		garrisons.clear();
		for (int x = 0; x < TileMap.mapSize; x++) {
			for (int y = 0; y < TileMap.mapSize; y++) {
				TileMap.chunks[x][y].release();
			}
		}
		for (int k = 0; k < 20; k++) {
			if (UnitManager.units[k] != null) {
				UnitManager.units[k].release();
			}
		}
		armies.clear();
		gameScreen = null;
	}

	/**
	 * Draws the map through Diplomacy, then projectiles, sprite effects and, if enabled, floating
	 * text, all inside one zoom scale. The scroll offsets are divided by the zoom and rounded.
	 */
	public static void render(boolean highlight, int mouseX, int mouseY, boolean placing, int placeType, int placeX, int placeY) {
		Diplomacy.render(mouseX, mouseY, showRoads, showGrid, showNames,
			highlight, placing, placeType, placeX, placeY);
		double zoom;
		Texture2.pushScale((float) (zoom = Diplomacy.zoom()));
		int offsetX = (int) (-Diplomacy.scrollX / zoom + 0.5);
		int offsetY = (int) (-Diplomacy.scrollY / zoom + 0.5);
		Iterator iterator = projectiles.iterator();
		while (iterator.hasNext()) {
			Projectile shot;
			if (!(shot = (Projectile) iterator.next()).done) {
				// A projectile's height comes from interpolate at its progress. The next step's
				// height gives dz, so the trail follows the arc.
				float base = shot.interpolate(shot.progress);
				float dx = shot.dx;
				float dy = shot.dy;
				float dz = shot.interpolate(shot.progress + shot.speed) - base;
				float length;
				// Shots that are not moving are skipped, so the scale never divides by zero.
				if (!((length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz)) <= 0.0F)) {
					// the visible trail is 30 units long in the direction of flight
					float scale = 30.0F / length;
					float stepX = dx * scale;
					float stepY = dy * scale;
					float stepZ = dz * scale;
					// Same projection as tile spawns: screen x is (x - y + originX) / 2 and screen
					// y is (x + y) / 4, raised by the current height.
					float startX = (shot.x - shot.y + Diplomacy.originX) * 0.5F + offsetX;
					float startY = (shot.y + shot.x) * 36.0F * 0.5F / 72.0F + offsetY - base;
					float tipX = shot.x + stepX;
					float tipY = shot.y + stepY;
					float endX = (tipX - tipY + Diplomacy.originX) * 0.5F + offsetX;
					float endY = (tipY + tipX) * 36.0F * 0.5F / 72.0F + offsetY - (base + stepZ);
					if (shot.kind == 1) {
						int frame;
						// Fireballs use frames 1, 2, 3, 2, changing every 4 ticks, drawn at the
						// centre of the trail.
						if ((frame = shot.ticks / 4 % 4 + 1) > 3) {
							frame = 2;
						}
						Textures.fireballFrames.drawSprite(frame, (startX + endX - Textures.fireballFrames.tileWidth) / 2.0F,
							(startY + endY - Textures.fireballFrames.tileHeight) / 2.0F);
						continue;
					}
					if (shot.kind == 2) {
						// Magic missiles appear after 12 ticks and ping-pong through frames 0 to 5
						// and back: ticks / 4 % 10 gives 0 to 9, and 6 to 9 map to 4 down to 1.
						if (shot.ticks >= 12) {
							int frame;
							if ((frame = shot.ticks / 4 % 10) >= 6) {
								frame = 10 - frame;
							}
							Textures.magicMissileFrames.drawSprite(frame, (startX + endX - Textures.magicMissileFrames.tileWidth) / 2.0F,
								(startY + endY - Textures.magicMissileFrames.tileHeight) / 2.0F);
						}
						continue;
					}
					Texture2.drawLine(Projectile.shadowColour, startX, startY, endX, endY, 1.6F);
				}
			}
		}
		SpriteEffect.drawAll(offsetX, offsetY);
		if (showOverlay) {
			FloatingText.render(offsetX, offsetY);
		}
		Texture2.popScale();
	}

	// the height argument is not used; projectiles always start at height 36
	public static Projectile spawnProjectile(int x, int y, int target, int height, float speedX, float speedY, float speedZ,
			Person shooter, Building source, Person victim, int damage, int kind) {
		Projectile shot;
		(shot = (Projectile) projectiles.allocate()).launch(x, y, target, 36, speedX, speedY, speedZ, shooter, source, victim,
			damage, kind);
		return shot;
	}

	/**
	 * Takes a free raider from the pool and sets its type, count, origin tile and interval.
	 */
	public static Raider spawnRaider(byte type, int count, int x, int y, int interval) {
		Raider raider;
		(raider = (Raider) arrows.allocate()).configure(type, count, x, y, interval);
		return raider;
	}

	/**
	 * Ends the spawn points at the tile: a pen's goes with its building.
	 */
	public static void removeRaiders(int x, int y) {
		// Raiders are matched on their origin tile, and each match goes back to the pool.
		Iterator iterator = arrows.iterate();
		while (iterator.hasNext()) {
			Raider raider = (Raider) iterator.next();
			if (!raider.done && raider.originX == x && raider.originY == y) {
				arrows.release(raider);
			}
		}
	}

	// the second argument is not used; squads always start with 0
	public static Squad spawnArmy(byte type, int unused, int home) {
		Squad squad;
		(squad = (Squad) armies.allocate()).init(type, 0, home);
		return squad;
	}

	/**
	 * Adds a troop of the type at the tile and returns it. troops.add decides whether one can be
	 * placed.
	 */
	public static Person spawnUnit(int x, int y, byte type) {
		return troops.add(x, y, type);
	}

	public static Person getUnit(int id) {
		return (Person) troops.get(id);
	}

	public static Person getTroop(int id) {
		return getUnit(id);
	}

	public static Person findTroop(int x, int y, byte type) {
		return spawnUnit(x, y, type);
	}

	public static Building placeBuilding(int type, int x, int y, boolean flip) {
		Building building;
		(building = (Building) buildings.allocate()).placeAt(type, x, y, flip);
		return building;
	}

	public static Building getBuilding(int id) {
		return (Building) buildings.get(id);
	}

	public static Raider getRaider(int id) {
		return (Raider) arrows.get(id);
	}

	public static Squad getSquad(int id) {
		return (Squad) armies.get(id);
	}

	public static Squad getArmy(int id) {
		return getSquad(id);
	}

	public static ShopStock getShopStock(int id) {
		return (ShopStock) garrisons.get(id);
	}

	/**
	 * Writes the game to a file: version 51, the player noble, the save date, month, year and the
	 * automatic flag, then one stream of every field in loadGame's order. Any field added must be
	 * written and read at the same position, with a version check on the read side.
	 */
	public static void saveGame(String directory, String name, boolean automatic) {
		// The saving indicator is shown and the screen redrawn before the slow work, but only
		// while the window is open.
		if (!GameWindow.finished) {
			gameScreen.saving = true;
			GameWindow.redraw();
		}
		String base = directory + FileBuffer.sanitize(name);
		FileBuffer.makeDirectory("./saves");
		String path;
		// Automatic saves reuse their name. Manual saves add a random number, drawing again until
		// no such file exists, so they never overwrite.
		if (automatic) {
			path = base + ".hls";
		} else {
			do {
				path = base + "_" + Utils.randomInRange(0, 2147483646) + ".hls";
			} while (FileBuffer.fileExists(path));
		}
		FileBuffer file;
		(file = FileBuffer.load(path)).writeInt(51);
		Noble player;
		(player = UnitManager.units[0]).writeTo(file);
		Calendar instance = Calendar.getInstance();
		// Calendar.MONTH is zero-based. loadGame reads these six ints and skips them.
		file.writeInt(instance.get(Calendar.MONTH));
		file.writeInt(instance.get(Calendar.DAY_OF_MONTH));
		file.writeInt(instance.get(Calendar.YEAR));
		file.writeInt(instance.get(Calendar.HOUR_OF_DAY));
		file.writeInt(instance.get(Calendar.MINUTE));
		file.writeInt(instance.get(Calendar.SECOND));
		file.writeInt(month);
		file.writeInt(year);
		file.writeBoolean(automatic);
		ByteStream data;
		(data = new ByteStream()).writeInt(tick);
		data.writeInt(population);
		data.writeInt(coins);
		data.writeInt(births);
		data.writeInt(emigrants);
		data.writeInt(revolts);
		data.writeInts(factionStanding);
		data.writeInt(difficulty);
		data.writeBoolean(firstTurn);
		data.writeString(gameSeed);
		data.writeInts(taxIncome);
		data.writeInts(productionTotals);
		data.writeInts(monthlyCosts);
		data.writeInts(salesPerRegion);
		data.writeInts(purchasesPerRegion);
		data.writeIntGrid(residentOutput, 3, 12);
		data.writeIntGrid(tradeRevenue, 3, 12);
		data.writeIntGrid(pointIncome, 3, 12);
		data.writeIntGrid(tributeRevenue, 3, 12);
		data.writeInts(tributes);
		data.writeInts(loanRepayments);
		data.writeInts(upkeepCosts);
		data.writeInts(rebelCounts);
		data.writeInts(desertions);
		data.writeInts(lostPopulation);
		int itemCount = Item.count();
		data.writeIntGrid(goodsStock, itemCount, 12);
		data.writeIntGrid(goodsDelivered, itemCount, 12);
		data.writeIntGrid(goodsBought, itemCount, 12);
		data.writeIntGrid(goodsSold, itemCount, 12);
		data.writeIntGrid(goodsDemand, itemCount, 12);
		data.writeIntGrid(goodsSpent, itemCount, 12);
		data.writeBoolean(plagueEnabled);
		data.writeBoolean(incomeEnabled);
		data.writeBoolean(randomSpawns);
		data.writeBoolean(hardMode);
		data.writeBoolean(peaceful);
		data.writeBoolean(fastForwardAllowed);
		data.writeInt(harvestTick);
		data.writeBoolean(useMaleTitles);
		data.writeString(chancellorName);
		data.writeBoolean(messagesEnabled);
		data.writeBoolean(sewersReported);
		data.writeInt(nextDonationTick);
		data.writeInt(nextMigrantTick);
		data.writeInt(cycleOffset);
		data.writeInt(taxCollected);
		data.writeInt(tributeCollected);
		data.writeInt(tradeIncome);
		data.writeInt(lootTaken);
		RoomPlan plan = roomPlan;
		data.writeInt(plan.variant);
		data.writeInt(plan.style);
		data.writeInt(plan.capacityA);
		data.writeInt(plan.capacityB);
		data.writeInt(plan.slotsA);
		data.writeInt(plan.slotsB);
		data.writeInt(plan.slotsC);
		data.writeInt(plan.slotsF);
		data.writeInt(plan.slotsG);
		data.writeInt(plan.slotsH);
		data.writeInt(plan.slotsI);
		data.writeInt(plan.level);
		data.writeInt(plan.slotsD);
		data.writeInt(plan.slotsE);
		Diplomacy.save(data, UnitManager.units[0].regionId);
		MapTimer.saveEntries(data);
		TileMap.writeState(data);
		buildings.save(data);
		troops.save(data);
		arrows.save(data);
		projectiles.save(data);
		garrisons.save(data);
		armies.save(data);
		MailBox.save(data);
		ProductionOrder.save(data);
		data.writeInt(turnCounter);
		data.writeBoolean(showRoads);
		data.writeBoolean(showGrid);
		data.writeBoolean(showNames);
		data.writeBoolean(showOverlay);
		data.writeBoolean(noSiege);
		data.writeInt(regionIndex);
		// Siege timing fields are written only with a siege. Otherwise -1 tells loadGame to
		// reschedule nextRequestTick.
		if (siege != null) {
			data.writeInt(siege.kind);
			data.writeBytes(siege.data);
			data.writeInt(siegeProgress);
			data.writeInt(siege.scale);
			data.writeInt(nextRequestTick);
			data.writeInt(siegeDeadlineTick);
			data.writeInt(siegeAttackTick);
			data.writeBoolean(oneMonthWarned);
			data.writeBoolean(siegeSoundPlayed);
			data.writeInt(siege.last);
			data.writeBoolean(siege.sealed);
		} else {
			data.writeInt(-1);
		}
		data.writeInt(siegeStartTick);
		data.writeInt(scoreBonus);
		// The face panel must exist here. Both start paths create it before any save can happen.
		advisorPanel.save(data);
		data.writeInt(plagueTick);
		Tutorial.write(data);
		data.writeInt(nextRaidTick);
		data.writeInt(lastPlagueTick);
		data.writeBytes(buildingTimers);
		data.writeBytes(unitTimers);
		data.writeInt(birthCount);
		data.writeInt(deathCount);
		data.writeInt(fame);
		data.writeInt(immigration);
		data.writeInt(deathsTotal);
		data.writeInt(emigrationsTotal);
		data.writeInt(lastLowRepTick);
		data.writeInt(lastLowRepValue);
		data.writeInt(lastMoraleNoticeTick);
		data.writeInt(lastFoodNoticeTick);
		data.writeInt(lastMedicineNoticeTick);
		data.writeInt(lastAlcoholNoticeTick);
		data.writeInt(lastUnemploymentNoticeTick);
		data.writeInt(lastWorkerNoticeTick);
		data.writeInt(lastTaxNoticeTick);
		data.writeInt(lastResearchNoticeTick);
		data.writeBoolean(victoryAnnounced);
		data.writeInt(nextSewerTick);
		data.writeInt(sewerCount);
		data.writeInt(totalFame);
		data.writeBoolean(ColorMap.conquerStartNotified);
		data.writeBoolean(ColorMap.conquerHalfNotified);
		data.writeBoolean(ColorMap.coinsHalfNotified);
		data.writeBoolean(ColorMap.populationStartNotified);
		data.writeBoolean(ColorMap.populationHalfNotified);
		data.writeBoolean(ColorMap.cityHalfNotified);
		data.writeBoolean(ColorMap.metropolisHalfNotified);
		data.writeBoolean(ColorMap.squadsHalfwayShown);
		data.writeBoolean(ColorMap.squadsStartedShown);
		data.writeBoolean(ColorMap.tradeHalfNotified);
		data.writeBoolean(ColorMap.tradeStartNotified);
		data.writeBoolean(ColorMap.fameStartNotified);
		data.writeBoolean(ColorMap.fameHalfNotified);
		data.writeBoolean(ColorMap.techsHalfwayReported);
		data.writeBoolean(ColorMap.techsStartReported);
		data.writeInt(ColorMap.researchCount);
		data.writeBoolean(ColorMap.housesStartNotified);
		data.writeBoolean(ColorMap.housesHalfNotified);
		data.writeBoolean(ColorMap.yearsStartNotified);
		data.writeBoolean(ColorMap.yearsHalfNotified);
		data.writeInt(ColorMap.battleCount);
		data.writeInt(ColorMap.siegeCount);
		data.writeBoolean(ColorMap.battleHalfNotified);
		data.writeBoolean(ColorMap.battleStartNotified);
		data.writeBoolean(ColorMap.siegeHalfNotified);
		data.writeBoolean(ColorMap.siegeStartNotified);
		data.writeBoolean(ColorMap.southStartNotified);
		data.writeBoolean(ColorMap.southHalfNotified);
		data.writeInt(ColorMap.westFood);
		data.writeInt(ColorMap.killCount);
		data.writeInt(ColorMap.eastCider);
		data.writeInt(ColorMap.southWine);
		data.writeInt(ColorMap.boughtGoods);
		data.writeInt(ColorMap.giftsSent);
		data.writeInt(ColorMap.soldGoods);
		data.writeInt(ColorMap.luxuries);
		data.writeInt(ColorMap.northWeapons);
		data.writeBoolean(ColorMap.westFoodHalfNotified);
		data.writeBoolean(ColorMap.westFoodStartNotified);
		data.writeBoolean(ColorMap.northFiftyReached);
		data.writeBoolean(ColorMap.northFiveReached);
		data.writeBoolean(ColorMap.ciderHalfNotified);
		data.writeBoolean(ColorMap.ciderStartNotified);
		data.writeBoolean(ColorMap.wineHalfNotified);
		data.writeBoolean(ColorMap.wineStartNotified);
		data.writeBoolean(ColorMap.boughtHalfNotified);
		data.writeBoolean(ColorMap.boughtStartNotified);
		data.writeBoolean(ColorMap.giftsHalfNotified);
		data.writeBoolean(ColorMap.giftsStartNotified);
		data.writeBoolean(ColorMap.soldHalfNotified);
		data.writeBoolean(ColorMap.soldStartNotified);
		data.writeBoolean(ColorMap.luxuriesHalfNotified);
		data.writeBoolean(ColorMap.luxuriesStartNotified);
		data.writeBoolean(ColorMap.weaponsHalfNotified);
		data.writeBoolean(ColorMap.weaponsStartNotified);
		data.writeBoolean(ColorMap.recruitHalfNotified);
		data.writeBoolean(ColorMap.recruitStartNotified);
		data.writeInt(ColorMap.eastWorkersSince);
		data.writeInt(ColorMap.populationSince);
		data.writeInt(ColorMap.reputationSince);
		data.writeInt(ColorMap.opinionSince);
		data.writeInt(ColorMap.housesSince);
		data.writeInt(ColorMap.noPlagueSince);
		data.writeInt(ColorMap.noDeathsSince);
		data.writeInt(ColorMap.requestsSince);
		file.writeStream(data);
		file.save();
		if (!GameWindow.finished) {
			gameScreen.saving = false;
		}
	}

	/**
	 * Records an amount into this month's slot for the item.
	 */
	public static void addDelivered(byte item, int amount) {
		goodsDelivered[item][month] += amount;
	}

	/**
	 * Records production in this month's slot. The food and alcohol rows also get amount times the
	 * item's food or alcohol value, before the item's own row is updated.
	 */
	public static void addProduced(byte item, int amount) {
		int food;
		if ((food = Item.foodValue((int) item)) > 0) {
			goodsStock[Item.food][month] += food * amount;
			if (UnitManager.units[0].regionId == 1) {
				// West region meals are food * amount / 1200. A food value of 600 times 4 items
				// gives 2.
				int meals = food * amount / 1200;
				ColorMap.westFood += meals;
				if (!Achievements.isUnlocked("WEST_FOOD")) {
					if (ColorMap.westFood >= 5000) {
						Achievements.unlock("WEST_FOOD");
					} else if (!ColorMap.westFoodHalfNotified && ColorMap.westFood >= 2500) {
						ColorMap.westFoodHalfNotified = Achievements.progress("WEST_FOOD", ColorMap.westFood, 5000);
					} else if (!ColorMap.westFoodStartNotified && ColorMap.westFood >= 250) {
						ColorMap.westFoodStartNotified = Achievements.progress("WEST_FOOD", ColorMap.westFood, 5000);
					}
				}
			}
		}
		int alcohol;
		if ((alcohol = Item.alcoholValue((int) item)) > 0) {
			goodsStock[Item.alcohol][month] += alcohol * amount;
			// Cider made in region 2 counts toward EAST_CIDER, with progress notes at 25 and 250
			// of 500.
			if (item == Item.itemId21 && UnitManager.units[0].regionId == 2) {
				ColorMap.eastCider += amount;
				if (!Achievements.isUnlocked("EAST_CIDER")) {
					if (ColorMap.eastCider >= 500) {
						Achievements.unlock("EAST_CIDER");
					} else if (!ColorMap.ciderHalfNotified && ColorMap.eastCider >= 250) {
						ColorMap.ciderHalfNotified = Achievements.progress("EAST_CIDER", ColorMap.eastCider, 500);
					} else if (!ColorMap.ciderStartNotified && ColorMap.eastCider >= 25) {
						ColorMap.ciderStartNotified = Achievements.progress("EAST_CIDER", ColorMap.eastCider, 500);
					}
				}
			}
		}
		goodsStock[item][month] += amount;
		// Items for which isTwoHanded is true always return from this branch, so they never reach
		// the NORTH_WEAPONS count below.
		if (Item.isTwoHanded(item)) {
			ColorMap.luxuries += amount;
			if (!Achievements.isUnlocked("LUXURIES")) {
				if (ColorMap.luxuries >= 1000) {
					Achievements.unlock("LUXURIES");
					return;
				}
				if (!ColorMap.luxuriesHalfNotified && ColorMap.luxuries >= 500) {
					ColorMap.luxuriesHalfNotified = Achievements.progress("LUXURIES", ColorMap.luxuries, 1000);
					return;
				}
				if (!ColorMap.luxuriesStartNotified && ColorMap.luxuries >= 50) {
					ColorMap.luxuriesStartNotified = Achievements.progress("LUXURIES", ColorMap.luxuries, 1000);
				}
			}
			return;
		}
		// The five weapon items made in region 4 count toward NORTH_WEAPONS, with notes at 7 and
		// 75 of 150.
		if ((item == Item.spears || item == Item.axes || item == Item.swords || item == Item.bows || item == Item.crossbows)
			&& UnitManager.units[0].regionId == 4) {
			ColorMap.northWeapons += amount;
			if (!Achievements.isUnlocked("NORTH_WEAPONS")) {
				if (ColorMap.northWeapons >= 150) {
					Achievements.unlock("NORTH_WEAPONS");
					return;
				}
				if (!ColorMap.weaponsHalfNotified && ColorMap.northWeapons >= 75) {
					ColorMap.weaponsHalfNotified = Achievements.progress("NORTH_WEAPONS", ColorMap.northWeapons, 150);
					return;
				}
				if (!ColorMap.weaponsStartNotified && ColorMap.northWeapons >= 7) {
					ColorMap.weaponsStartNotified = Achievements.progress("NORTH_WEAPONS", ColorMap.northWeapons, 150);
				}
			}
		}
	}

	/**
	 * Records sales like addProduced records output, converting food and alcohol. Every sold item
	 * counts toward SELL, with notes at 25 and 250 of 500.
	 */
	public static void addSold(byte item, int amount) {
		int food;
		if ((food = Item.foodValue((int) item)) > 0) {
			goodsSold[Item.food][month] += food * amount;
		}
		int alcohol;
		if ((alcohol = Item.alcoholValue((int) item)) > 0) {
			goodsSold[Item.alcohol][month] += alcohol * amount;
			// Wine sold in region 3 counts toward SOUTH_WINE, with notes at 12 and 125 of 250.
			if (item == Item.wine && UnitManager.units[0].regionId == 3) {
				ColorMap.southWine += amount;
				if (!Achievements.isUnlocked("SOUTH_WINE")) {
					if (ColorMap.southWine >= 250) {
						Achievements.unlock("SOUTH_WINE");
					} else if (!ColorMap.wineHalfNotified && ColorMap.southWine >= 125) {
						ColorMap.wineHalfNotified = Achievements.progress("SOUTH_WINE", ColorMap.southWine, 250);
					} else if (!ColorMap.wineStartNotified && ColorMap.southWine >= 12) {
						ColorMap.wineStartNotified = Achievements.progress("SOUTH_WINE", ColorMap.southWine, 250);
					}
				}
			}
		}
		goodsSold[item][month] += amount;
		ColorMap.soldGoods += amount;
		if (!Achievements.isUnlocked("SELL")) {
			if (ColorMap.soldGoods >= 500) {
				Achievements.unlock("SELL");
				return;
			}
			if (!ColorMap.soldHalfNotified && ColorMap.soldGoods >= 250) {
				ColorMap.soldHalfNotified = Achievements.progress("SELL", ColorMap.soldGoods, 500);
				return;
			}
			if (!ColorMap.soldStartNotified && ColorMap.soldGoods >= 25) {
				ColorMap.soldStartNotified = Achievements.progress("SELL", ColorMap.soldGoods, 500);
			}
		}
	}

	/**
	 * Same conversion into the food and alcohol rows as the other add helpers, for consumption.
	 */
	public static void addSpent(byte item, int amount) {
		int food;
		if ((food = Item.foodValue((int) item)) > 0) {
			goodsSpent[Item.food][month] += food * amount;
		}
		int alcohol;
		if ((alcohol = Item.alcoholValue((int) item)) > 0) {
			goodsSpent[Item.alcohol][month] += alcohol * amount;
		}
		goodsSpent[item][month] += amount;
	}

	public static void addDemand(byte item, int amount) {
		int food;
		if ((food = Item.foodValue((int) item)) > 0) {
			goodsDemand[Item.food][month] += food * amount;
		}
		int alcohol;
		if ((alcohol = Item.alcoholValue((int) item)) > 0) {
			goodsDemand[Item.alcohol][month] += alcohol * amount;
		}
		goodsDemand[item][month] += amount;
	}

	public static void addBought(byte item, int amount) {
		int food;
		if ((food = Item.foodValue((int) item)) > 0) {
			goodsBought[Item.food][month] += food * amount;
		}
		int alcohol;
		if ((alcohol = Item.alcoholValue((int) item)) > 0) {
			goodsBought[Item.alcohol][month] += alcohol * amount;
		}
		goodsBought[item][month] += amount;
	}

	/**
	 * The coin item's name is joined to the number with no space between them.
	 */
	public static String formatCoins(int amount) {
		return Item.name(Item.coins, false) + Integer.toString(amount);
	}

	public static String formatGoldAmount(int amount) {
		return formatCoins(amount);
	}

	public static String formatRegionTag(int amount) {
		return Textures.charH + Integer.toString(amount);
	}

	public static String formatCountTag(int amount) {
		return Textures.charI + Integer.toString(amount);
	}

	public static String formatPlayerTag(int amount) {
		return Textures.charJ + Integer.toString(amount);
	}

	public static String formatBannerTag(int amount) {
		return Textures.charK + Integer.toString(amount);
	}

	public static String formatBadgeTag(int amount) {
		return Textures.charL + Integer.toString(amount);
	}

	/**
	 * Coins use the coin format. Zero of other goods uses the w.res_no text and any other amount
	 * uses w.res_str.
	 */
	public static String formatGoods(byte item, int amount) {
		if (item == Item.coins) {
			return formatCoins(amount);
		}
		if (amount == 0) {
			return Strings.format("w.res_no", Item.name(item, true));
		}
		return Strings.format("w.res_str", Integer.valueOf(amount), Item.name(item, true));
	}

	public static String describeGoods(byte item, int amount) {
		return formatGoods(item, amount);
	}

	public static int stockOf(byte item) {
		return buildings.stock(item);
	}

	/**
	 * Twelve-month net: stock plus bought minus sold, demand, spent and delivered. For medicine
	 * and two-handed items, delivered amounts are divided by 4800 first, so 9600 delivered counts
	 * as 2.
	 */
	public static int getBalance(byte item) {
		int balance = Utils.sum(goodsStock[item]) + Utils.sum(goodsBought[item]) - Utils.sum(goodsSold[item])
			- Utils.sum(goodsDemand[item]) - Utils.sum(goodsSpent[item]);
		int result;
		if (!Item.isTwoHanded(item) && item != Item.medicine) {
			result = balance - Utils.sum(goodsDelivered[item]);
		} else {
			result = balance - Utils.sum(goodsDelivered[item]) / 4800;
		}
		return result;
	}

	/**
	 * True if any ledger for the item is non-zero in the last twelve months. getBalance reads the
	 * same ledgers.
	 */
	public static boolean hasGoods(byte item) {
		if (Utils.sum(goodsStock[item]) != 0) {
			return true;
		}
		if (Utils.sum(goodsBought[item]) != 0) {
			return true;
		}
		if (Utils.sum(goodsSold[item]) != 0) {
			return true;
		}
		if (Utils.sum(goodsDemand[item]) != 0) {
			return true;
		}
		if (Utils.sum(goodsDelivered[item]) != 0) {
			return true;
		}
		if (Utils.sum(goodsSpent[item]) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the running speed in previousSpeed and syncs the speed toggles on screen.
	 */
	public static void pauseGame() {
		previousSpeed = gameSpeed;
		gameSpeed = 0;
		gameScreen.mapView.syncSpeedToggles();
	}

	/**
	 * Handles at most one pending item per frame, in this priority: queued mail, then a new
	 * tutorial step's window, then a noble demand, then a battle. Deliveries still pending block
	 * demands and battles.
	 */
	public static void processInput() {
		MailBox mail;
		// A mail whose target is set plays that target and ends the frame's handling. Mail without
		// one ends it too, because the other branches are skipped.
		if ((mail = MailBox.pollPending()) != null) {
			gameScreen.openPrompt(mail, false);
			if (mail.target != null) {
				mail.target.play();
				return;
			}
		} else if (!Tutorial.begin() && !ProductionOrder.processOrders()) {
			boolean handled = false;
			for (int k = 0; k < UnitManager.unitCount; k++) {
				if (k != 0) {
					Noble noble = UnitManager.units[k];
					boolean resolved;
					// A pending request is resolved at its deadline: it is sent if affordable,
					// otherwise resolveTribute(false). Before the deadline it is sent once while
					// requestOpen, or reminders fire once each at 14400 and at 3600 ticks left.
					if (noble.requestGoods != -1) {
						int available;
						if (noble.requestGoods != Item.coins) {
							available = buildings.countAvailable(noble.requestGoods, noble.requestAmount, false, false);
						} else {
							available = coins;
						}
						boolean canPay = available >= noble.requestAmount;
						if (noble.requestDeadline <= tick) {
							if (canPay) {
								noble.reportDispatch(k, true);
							} else {
								noble.resolveTribute(false, k);
							}
							resolved = true;
						} else if (canPay) {
							if (noble.requestOpen) {
								noble.requestOpen = false;
								noble.reportDispatch(k, true);
								resolved = true;
							} else {
								resolved = false;
							}
						} else if (noble.requestNotified && noble.requestDeadline - tick <= 3600) {
							noble.requestNotified = false;
							noble.reportDispatch(k, false);
							resolved = true;
						} else if (noble.requestReminded && noble.requestDeadline - tick <= 14400) {
							noble.requestReminded = false;
							noble.reportDispatch(k, false);
							resolved = true;
						} else {
							resolved = false;
						}
					} else {
						resolved = false;
					}
					if (resolved) {
						handled = true;
						break;
					}
				}
			}
			if (!handled) {
				boolean battled = false;
				for (int k = 0; k < UnitManager.unitCount; k++) {
					Noble noble;
					// Only nobles whose truce has ended and is not active are fought, and only the
					// first such noble each frame.
					if (k == 0 || (noble = UnitManager.units[k]).truceStart < 0 || noble.truceEnd > tick || noble.truceActive) {
						continue;
					}
					int enemyArmy = noble.prestige;
					int power = 0;
					int soldiers = 0;
					ItemPack defenders = ItemPack.build(k, 256, enemyArmy);
					ItemStats report = new ItemStats(0, k);
					Iterator iterator = armies.iterator();
					while (iterator.hasNext()) {
						Squad squad;
						if (!(squad = (Squad) iterator.next()).done && squad.attackingCity == k) {
							for (int slot = 0; slot < 8; slot++) {
								Person unit;
								if ((unit = getUnit(squad.members[slot])) != null) {
									// Power sums each attacking member's effective health times
									// the squad's morale factor, and soldiers counts the members.
									power += (int) (UnitType.getEffectiveHealth(unit.kind, unit.level) * GameTables.moraleFactor(squad.morale)
										+ 0.5F);
									soldiers++;
								}
							}
						}
					}
					// The chance from the power-to-prestige percent decides the win. With r = odds
					// / 100, a win costs 2(1-r)^2/3 of own troops and (2r^2 + 1)/3 of the enemy. A
					// loss costs (2(1-r)^2 + 1)/3 and 2r^2/3.
					int odds = GameTables.scaledPercent(power, enemyArmy);
					report.limit = odds;
					report.locked = Utils.randomInRange(1, 100) <= GameTables.successChance(odds);
					float ratio = odds / 100.0F;
					float lossWeight = (1.0F - ratio) * (1.0F - ratio);
					float winWeight = ratio * ratio;
					float ownLosses;
					float enemyLosses;
					float lootFactor;
					if (report.locked) {
						ownLosses = lossWeight * 2.0F / 3.0F;
						enemyLosses = (winWeight * 2.0F + 1.0F) / 3.0F;
						lootFactor = 125.0F;
					} else {
						ownLosses = (lossWeight * 2.0F + 1.0F) / 3.0F;
						enemyLosses = winWeight * 2.0F / 3.0F;
						lootFactor = 75.0F;
					}
					// At odds 80, r is 0.8, so a win costs 0.027 of the soldiers. For 10 soldiers
					// that is int(0.27 + 0.5) = 0 casualties.
					int casualties = (int) (soldiers * ownLosses + 0.5F);
					// Casualties are picked by repeated passes. Each member dies with chance
					// getFrequency / 10000, until the count is met or no soldier is left.
					while (soldiers > 0 && casualties > 0) {
						Iterator squads = armies.iterator();
						while (squads.hasNext() && casualties > 0 && soldiers > 0) {
							Squad squad;
							if (!(squad = (Squad) squads.next()).done && squad.attackingCity == k) {
								for (int slot = 0; slot < 8; slot++) {
									Person unit;
									if ((unit = getUnit(squad.members[slot])) != null
										&& Utils.randomInRange(1, 10000) <= UnitType.getFrequency(unit.kind, unit.level)) {
										unit.remove();
										report.record(unit.kind, true, true);
										casualties--;
										soldiers--;
										if (casualties <= 0 || soldiers <= 0) {
											break;
										}
									}
								}
							}
						}
					}
					int survivors = 0;
					Iterator remainingSquads = armies.iterator();
					while (remainingSquads.hasNext()) {
						Squad squad;
						// Survivors are recorded, and squads left with no members are disbanded.
						if (!(squad = (Squad) remainingSquads.next()).done && squad.attackingCity == k) {
							int alive = 0;
							for (int slot = 0; slot < 8; slot++) {
								Person unit;
								if ((unit = getUnit(squad.members[slot])) != null) {
									alive++;
									report.record(unit.kind, true, false);
								}
							}
							if (alive <= 0) {
								squad.disband();
								continue;
							}
							survivors += alive;
						}
					}
					int enemyCount;
					int enemyKills = (int) ((enemyCount = defenders.count) * enemyLosses + 0.5F);
					int killed = 0;
					// Kinds 2 and 3 have a single boss that counts as killed on a win. Other
					// defenders die with a chance of 200000 / effective health per pass until
					// enemyKills is met.
					if (noble.kind == 2) {
						if (report.locked) {
							report.record(UnitType.dragon, false, true);
							killed++;
						}
					} else if (noble.kind == 3) {
						if (report.locked) {
							report.record(UnitType.lich, false, true);
							killed++;
						}
					} else {
						while (enemyCount > 0 && enemyKills > 0) {
							for (int slot = 0; slot < defenders.count; slot++) {
								byte type;
								if ((type = defenders.data[slot]) != UnitType.none && type != UnitType.dragon
									&& type != UnitType.lich) {
									int chance = (int) (200000.0F / UnitType.getEffectiveHealth(type, defenders.scale) + 0.5F);
									if (Utils.randomInRange(1, 100) <= chance) {
										report.record(type, false, true);
										defenders.data[slot] = UnitType.none;
										enemyCount--;
										enemyKills--;
										killed++;
										if (enemyCount <= 0 || enemyKills <= 0) {
											break;
										}
									}
								}
							}
						}
					}
					if (UnitManager.units[0].regionId == 4) {
						ColorMap.addKills(killed);
					}
					for (int slot = 0; slot < defenders.count; slot++) {
						byte type;
						if ((type = defenders.data[slot]) != UnitType.none) {
							report.record(type, false, false);
						}
					}
					float armyLoss = noble.prestige * enemyLosses;
					if (survivors > 0) {
						// Experience is (1 - ownLosses / 2) times the loot factor times the enemy
						// loss in prestige, split per survivor over 2000. A win adds 50 to the
						// report weight and a loss adds 25.
						int experience = (int) ((1.0F - ownLosses * 0.5F) * lootFactor * armyLoss / (survivors * 2000.0F) + 0.5);
						report.weight = experience + (report.locked ? 50 : 25);
						Iterator squads = armies.iterator();
						while (squads.hasNext()) {
							Squad squad;
							if (!(squad = (Squad) squads.next()).done && squad.attackingCity == k) {
								int members = 0;
								for (int slot = 0; slot < 8; slot++) {
									Person unit;
									if ((unit = getUnit(squad.members[slot])) != null) {
										unit.addXp(experience, false);
										members++;
									}
								}
								squad.memberCount = members;
								squad.attackingCity = -1;
								squad.returningCity = k;
								squad.reset();
							}
						}
					} else {
						report.active = false;
					}
					// The enemy loses prestige in proportion to its losses. After a defeat, kind 2
					// keeps at least 300000 and kind 3 at least 100000.
					noble.prestige = Utils.max(0, noble.prestige - (int) (armyLoss + 0.5));
					if (!report.locked) {
						if (noble.kind == 2) {
							if (noble.prestige < 300000) {
								noble.prestige = 300000;
							}
						} else if (noble.kind == 3 && noble.prestige < 100000) {
							noble.prestige = 100000;
						}
					}
					if (report.locked) {
						if (survivors > 0) {
							// Spoils are (survivors + 128) * wealth / 2000 plus the plunder bonus.
							// 32 survivors against 50000 wealth give 4000. Nobles of other kinds
							// pay half of that in coins.
							int spoils = (survivors + 128) * noble.wealth / 2000 * (100 + Tech.bonus(Tech.plunder)) / 100;
							if (noble.kind != 0) {
								int half = spoils / 2;
								report.prices[Item.coins] = half;
								noble.wealth = Utils.max(0, noble.wealth - half);
							} else {
								noble.wealth = Utils.max(0, noble.wealth - spoils);
								if (spoils >= 5000) {
									report.prices[Item.coins] = spoils / 2;
									int goodsValue;
									// A kind 0 noble loses all the spoils. At 5000 or more, half
									// comes as coins and the rest as one or two random goods, each
									// up to 32 units at two times the value over base price plus
									// 250.
									if ((goodsValue = spoils / 2) >= 5000) {
										int portion = goodsValue / 2;
										byte first;
										if ((first = garrisons.pickItem(k, false, false, false)) != -1) {
											report.prices[first] = Utils.min(32, (portion << 1) / (Item.basePrice((int) first) + 250));
										}
										byte second;
										if ((second = garrisons.pickItem(k, false, false, false)) != -1 && second != first) {
											report.prices[second] = Utils.min(32, (portion << 1) / (Item.basePrice((int) second) + 250));
										}
									} else {
										byte first;
										if ((first = garrisons.pickItem(k, false, false, false)) != -1) {
											report.prices[first] = Utils.min(32, (goodsValue << 1) / (Item.basePrice((int) first) + 250));
										}
									}
								} else {
									report.prices[Item.coins] = spoils;
								}
							}
						}
						int gainedFame = noble.ransomValue();
						fame += gainedFame;
						totalFame += gainedFame;
						pointIncome[2][month] += gainedFame;
						if (noble.kind != 0) {
							noble.dead = true;
							if (noble.kind == 2) {
								Achievements.unlock("DRAGON_KILL");
							} else if (noble.kind == 3) {
								Achievements.unlock("UNDEAD_KILL");
							} else if (noble.kind == 1) {
								Achievements.unlock("GOBLINS_KILL");
							}
						} else {
							// A beaten kind 0 noble becomes the player's vassal, paying levies
							// yearly.
							noble.liegeIndex = 0;
							noble.lastEventTime = tick;
							noble.garrison = tick + 43200;
							int itemCount;
							int[] stock = new int[itemCount = Item.count()];
							int coinCap;
							// The tribute coin cap grows with the year and stops at 12000. Year 25
							// gives 4000 + 25 * 8000 / 50 = 8000.
							if ((coinCap = 4000 + year * 8000 / 50) > 12000) {
								coinCap = 12000;
							}
							stock[Item.coins] = coinCap;
							int baseAmount = 16 + 32 * year / 50;
							Iterator stocks = garrisons.iterator();
							while (stocks.hasNext()) {
								ShopStock entry;
								if (!(entry = (ShopStock) stocks.next()).done && entry.itemId == k && !entry.buying) {
									int amount;
									// Cheaper goods give larger levies, capped at 48.
									if ((amount = (16 + 32 * (250 - Item.basePrice((int) entry.quality)) / 225 + baseAmount) / 2) > 48) {
										amount = 48;
									}
									stock[entry.quality] = amount;
								}
							}
							do {
								noble.pendingGoods = (byte) Utils.randomInRange(0, itemCount - 1);
							} while (stock[noble.pendingGoods] <= 0);
							noble.levies = stock[noble.pendingGoods];
							if (noble.startYear > 0) {
								noble.startYear--;
							}
							noble.addModifier(k, (byte) 6, -50);
							Achievements.unlock("CONQUER");
							if (UnitManager.queuedCount >= 12) {
								int conquered = UnitManager.countIdleUnits(0);
								if (!Achievements.isUnlocked("CONQUER_ALL")) {
									if (conquered >= 12) {
										Achievements.unlock("CONQUER_ALL");
									} else if (!ColorMap.conquerHalfNotified && conquered >= 6) {
										ColorMap.conquerHalfNotified = Achievements.progress("CONQUER_ALL", conquered, 12);
									} else if (!ColorMap.conquerStartNotified && conquered > 0) {
										ColorMap.conquerStartNotified = Achievements.progress("CONQUER_ALL", conquered, 12);
									}
								}
							}
						}
					} else {
						if (noble.startYear > 0) {
							// randomInRange(0,3) / 3 is 1 only for 3, so a failed attack lowers
							// startYear with a one-in-four chance.
							noble.startYear -= Utils.randomInRange(0, 3) / 3;
						}
						noble.addModifier(k, (byte) 6, -100);
					}
					// With survivors the squads start a truce and head home. Without them the
					// truce ends at once.
					if (report.active) {
						noble.startTruce(k, true);
						noble.hasHeir = true;
						noble.hasCastle = report.locked;
					} else {
						noble.truceStart = -1;
						noble.refreshPanels(k);
					}
					// The label lists every looted item in item order. Coins are added now and
					// other goods are queued as deliveries.
					report.label = "";
					int itemCount = Item.count();
					for (byte item = 0; item < itemCount; item++) {
						if (report.prices[item] > 0) {
							if (!report.label.equals("")) {
								report.label = report.label.concat(", ");
							}
							String goods = formatGoods(item, report.prices[item]);
							report.label = report.label.concat(goods);
							if (item == Item.coins) {
								coins += report.prices[item];
								refreshCoins();
							} else {
								String text = Strings.format("battle.spoils_msg", lordTitleExclaim(), goods);
								ProductionOrder.enqueue(Strings.translate("loot"), text, item, report.prices[item], false,
									report.slots);
							}
						}
					}
					if (!report.label.equals("")) {
						report.label = Strings.format("battle.spoils", lordTitleExclaim(), report.label);
					}
					GameScene scene = gameScreen;
					// Open windows are closed before the centred 900 by 440 result window becomes
					// active.
					if (scene.activeWindow != null) {
						scene.closeWindow(scene.activeWindow);
					}
					if (scene.hoverWidget != null) {
						scene.closeWindow(scene.hoverWidget);
					}
					BattleResultWindow window;
					(window = new BattleResultWindow(scene, report))
						.setBounds((GameScene.virtualWidth - 900) / 2, (GameScene.virtualHeight - 440) / 2, 900, 440);
					if (report.locked) {
						ColorMap.victorySound.play();
					} else {
						ColorMap.defeatSound.play();
					}
					scene.setActiveWindow(window);
					battled = true;
					break;
				}
				// Tutorial step 18 reveals its building once no battle remains this frame.
				if (!battled && Tutorial.isValidStep() && Tutorial.step == 18) {
					buildings.revealType(BuildingTypes.tutorialBuilding, true);
				}
			}
		}
	}

	public static void setPanelsEnabled(boolean enabled) {
		BuildingTypes.setMilitaryUnlocked(enabled);
		// the military category and the squads button come with the town hall, the bar laid out anew
		gameScreen.mapView.militaryPanel.setVisible(enabled);
		gameScreen.mapView.squadsButton.setVisible(enabled);
		gameScreen.mapView.setBounds(0, 0, GameDisplay.virtualWidth, GameDisplay.virtualHeight);
	}

	/**
	 * Stores the shrine's slot, or -1. The shrine flag and the build button follow it, and the
	 * button shows only while none exists. The three setters below work the same way for their
	 * buildings.
	 */
	public static void setFocusedBuilding(Building building) {
		if (building != null) {
			focusedBuildingId = building.slot;
		} else {
			focusedBuildingId = -1;
		}
		BuildingTypes.setShrineBuilt(focusedBuildingId >= 0);
		gameScreen.mapView.appealButton4.setVisible(focusedBuildingId < 0);
	}

	public static void setTrainingBuilding(Building building) {
		if (building != null) {
			trainingBuildingId = building.slot;
		} else {
			trainingBuildingId = -1;
		}
		BuildingTypes.setTrainingBuilt(trainingBuildingId >= 0);
		gameScreen.mapView.militaryButton7.setVisible(trainingBuildingId < 0);
	}

	public static void setRecruitBuilding(Building building) {
		if (building != null) {
			recruitBuildingId = building.slot;
		} else {
			recruitBuildingId = -1;
		}
		BuildingTypes.setRecruitBuilt(recruitBuildingId >= 0);
		gameScreen.mapView.militaryButton8.setVisible(recruitBuildingId < 0);
	}

	public static void setMarketBuilding(Building building) {
		if (building != null) {
			marketBuildingId = building.slot;
		} else {
			marketBuildingId = -1;
		}
		BuildingTypes.setMarketBuilt(marketBuildingId >= 0);
		gameScreen.mapView.storageButton3.setVisible(marketBuildingId < 0);
	}

	/**
	 * Up to three slots come from the tech bonus. Buttons 8, 9 and 10 appear at 1, 2 and 3 slots,
	 * and button 7 only at 3.
	 */
	public static void refreshSlotButtons() {
		int slots;
		BuildingTypes.setSlotCount(slots = Tech.bonus(Tech.slots));
		gameScreen.mapView.rawButton8.setVisible(slots > 0);
		gameScreen.mapView.rawButton9.setVisible(slots > 1);
		gameScreen.mapView.rawButton10.setVisible(slots > 2);
		gameScreen.mapView.rawButton7.setVisible(slots > 2);
	}

	public static void refreshPanels() {
		refreshCoins();
	}

	/**
	 * Refreshes the map view, and the map controller when one exists, so coin displays update.
	 */
	public static void refreshCoins() {
		gameScreen.mapView.onIdle();
		if (gameScreen.gameSession.mapController != null) {
			gameScreen.gameSession.mapController.onIdle();
		}
	}

	/**
	 * Residents times the tier value and the tax bonus percent, times difficulty, player region
	 * and map region factors, rounded. With factors of 1 and no bonus, 10 residents at tier value
	 * 50 give 500.
	 */
	public static int taxFor(int tier, int residents) {
		return (int) (residents * GameTables.milestoneValues[tier] * (100.0F + Tech.bonus(Tech.taxes))
			* GameTables.growthRates[difficulty] * GameTables.cropYields[UnitManager.units[0].regionId]
			* TradeTables.buyFactors[regionIndex] * 0.01F + 0.5F);
	}

	/**
	 * True only when a siege is active and led by that noble.
	 */
	public static boolean isSiegeTarget(int nobleIndex) {
		if (siege == null) {
			return false;
		}
		if (siege.kind == nobleIndex) {
			return true;
		}
		return false;
	}

	/**
	 * Idle workers from 10% give level idle - 10 and raise the weight from 15 to 25. Coins and
	 * population above 1000 each add up to weight, so the maximum is 100.
	 */
	public static int crimeLevel() {
		if (!incomeEnabled) {
			return 0;
		}
		int level = 0;
		int workforce = workforce();
		int weight = 15;
		int idle;
		// Workforce 1000 with 700 jobs gives 30% idle and level 20. Coins of 25000 add 24000 * 25
		// / 48000 = 12, and a population of 3400 adds 1, for 33.
		if (workforce > 0 && jobCount <= workforce && (idle = Utils.min(60, (workforce - jobCount) * 100 / workforce)) >= 10) {
			level = idle - 10;
			weight = 25;
		}
		if (coins >= 1000) {
			level += Utils.min(48000, coins - 1000) * weight / 48000;
		}
		if (population >= 1000) {
			level += Utils.min(48000, population - 1000) * weight / 48000;
		}
		return level;
	}

	private static void trySpawnSewer() {
		// A sewer needs the population threshold for the next sewer times the region factor.
		if (population >= TradeTables.sewerThresholds[sewerCount] * TradeTables.sewerFactor[regionIndex]) {
			int x = 0;
			int y = 0;
			boolean found = false;
			// Up to 20 random free tiles are tried. The inner loop repeats until a free tile comes
			// up, and a tile is kept only at a distance of 8 to 16 from the nearest building.
			for (int attempt = 0; attempt < 20; attempt++) {
				do {
					x = Utils.randomInRange(0, Diplomacy.mapSize - 1);
					y = Utils.randomInRange(0, Diplomacy.mapSize - 1);
				} while (!Diplomacy.isFree(x, y, false, false, false, false));
				int distance;
				if ((distance = buildings.nearestDistance(x, y, true)) <= 16 && distance >= 8) {
					found = true;
					break;
				}
			}
			if (found) {
				sewerCount++;
				Building sewer = placeBuilding(BuildingTypes.sewer, x, y, false);
				sewer.spawned = true;
				nextSewerTick = tick + 3600;
				if (GameMain.monsterMessagesEnabled) {
					if (sewersReported) {
						MailBox.queueMessageWith(chancellorLine(), Strings.translate("msg.sewers1"),
							Strings.translate("msg.sewers1_ok"), x, y, warningSound(), 0, 0);
						return;
					}
					sewersReported = true;
					MailBox.queueMessageWith(chancellorLine(), Strings.format("msg.sewers0", lordTitleExclaim()),
						Strings.translate("msg.sewers0_ok"), x, y, warningSound(), 0, 0);
				}
			}
		}
	}

	/**
	 * Chooses the male or female sender text with the chancellor's name.
	 */
	public static String chancellorLine() {
		if (useMaleTitles) {
			return Strings.format("msg.chancellor", chancellorName);
		}
		return Strings.format("msg.chancellor_female", chancellorName);
	}

	public static String getChancellorTitle() {
		return chancellorLine();
	}

	/**
	 * Reloads the text tables and every type registered from localized text for a new language,
	 * then stores the language in the settings file. Textures and sounds are not reloaded.
	 */
	public static void reloadContent(String language) {
		Strings.load(language);
		GameTables.loadLabelArrays();
		Factions.registerFactions();
		Ability.registerAll();
		Item.registerItems();
		GameTables.buildCategoryList();
		GameTables.buildAppealButtons();
		GameTables.buildCultureButtons();
		UnitType.initUnits();
		BuildingTypes.reload();
		Tech.registerTechs();
		Spell.registerSpells();
		LabelSlot.initialize();
		SquadBadge.initialize();
		GameWindow.settings.setString("language", 0, Strings.language);
		GameWindow.settings.save();
	}

	/**
	 * Adds 20% when the shrine has reached phase 12, so 25000 becomes 30000. The two methods below
	 * do the same for training and recruiting.
	 */
	public static int scaleForFocus(int value) {
		if (isUpgraded(focusedBuildingId)) {
			return value * 120 / 100;
		}
		return value;
	}

	public static int scaleForTraining(int value) {
		if (isUpgraded(trainingBuildingId)) {
			return value * 120 / 100;
		}
		return value;
	}

	public static int scaleForRecruit(int value) {
		if (isUpgraded(recruitBuildingId)) {
			return value * 120 / 100;
		}
		return value;
	}

	/**
	 * 100 plus 4 per year after the first, so year 6 gives 120.
	 */
	public static int getYearBonus() {
		return (100 + (year - 1 << 2)) * 100 / 100;
	}

	/**
	 * The player's face decides the title: a collar gives "my lord", otherwise "my lady".
	 */
	public static String lordTitle() {
		Noble player;
		if ((player = UnitManager.units[0]).face.hasCollar) {
			return Strings.translate("msg.mylord");
		}
		return Strings.translate("msg.mylady");
	}

	public static String getLordTitle() {
		return lordTitle();
	}

	public static String lordTitleExclaim() {
		Noble player;
		if ((player = UnitManager.units[0]).face.hasCollar) {
			return Strings.translate("msg.mylord_ex");
		}
		return Strings.translate("msg.mylady_ex");
	}

	public static String getLordTitleEx() {
		return lordTitleExclaim();
	}

	/**
	 * A missing building, or one not at phase 12, counts as not upgraded.
	 */
	public static boolean isUpgraded(int buildingId) {
		Building building;
		if ((building = getBuilding(buildingId)) != null) {
			if (building.phase == 12) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The three voices follow useMaleTitles as chancellorLine does, so text and voice always
	 * match.
	 */
	public static Sound advisorSound() {
		if (useMaleTitles) {
			return ColorMap.chancellorReportSound;
		}
		return ColorMap.chancellorReportFemaleSound;
	}

	public static Sound warningSound() {
		if (useMaleTitles) {
			return ColorMap.chancellorInterruptSound;
		}
		return ColorMap.chancellorInterruptFemaleSound;
	}

	public static Sound alarmSound() {
		if (useMaleTitles) {
			return ColorMap.chancellorToArmsSound;
		}
		return ColorMap.chancellorToArmsFemaleSound;
	}

	// The names the message senders use: a report, a warning and a call to arms.
	public static Sound getNoticeFrame() {
		return advisorSound();
	}

	public static Sound getAlertFrame() {
		return warningSound();
	}

	public static Sound getDialogFrame() {
		return alarmSound();
	}

}
