/*
 * Holds the game's item table, which registerItems builds once and the static getters read by byte
 * id. First it resets the icon slot registry and registers eleven item-grid icons and seven medal
 * frames. Then it registers 54 items in id order, giving each one an icon slot on a large and a
 * small sheet. Last it sets the alias names, the 42-slot item grid, shop stock, toolbar and loot
 * lists. Every getter, isCompatible and rollRandomItem depend on that table and the registered
 * ids, so registerItems must run before any of them.
 */
package com.fenletec.data;

import com.fenletec.ui.IconSlot;
import com.fenletec.ui.TextPanel;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

public final class Item
{
	/**
	 * Index is the item id; the 54 ids fit in a byte, and the list stays null until registerItems
	 * runs.
	 */
	private static ArrayList items;
	
	/**
	 * Price read by getValue, basePrice and isPurchasable.
	 */
	private int value;
	/**
	 * Char returned when the large-sheet icon slot is registered; formatLabel puts it in front of
	 * the name in labels.
	 */
	private char iconIndex;
	private char iconVariant;
	private boolean stackable;
	/**
	 * Also read as a food's food value through foodValue.
	 */
	private int tier;
	private boolean consumable;
	private boolean twoHanded;
	private String name;
	private TextPanel description;
	/**
	 * Also read as a drink's alcohol value through alcoholValue.
	 */
	private int durability;
	/**
	 * Comes from registerItem's rarity argument: -1 or 0 to 3 as registered. isPurchasable rejects
	 * -1, and rollRandomItem only draws categories 0 to 3.
	 */
	private byte category;
	
	
	public static byte[] shopStock;
	public static byte[] toolbarItems;
	/**
	 * Layout of 42 slots holding item ids, where -1 marks an empty slot.
	 */
	public static byte[] itemGrid;
	
	/**
	 * Declared out of order, but registration order makes every itemIdN equal N after
	 * registerItems.
	 */
	public static byte itemId0;
	public static byte itemId1;
	public static byte itemId3;
	public static byte itemId4;
	public static byte itemId5;
	public static byte itemId7;
	public static byte itemId8;
	public static byte itemId9;
	public static byte itemId10;
	public static byte itemId16;
	public static byte itemId17;
	public static byte itemId13;
	public static byte itemId14;
	public static byte itemId15;
	public static byte itemId24;
	public static byte itemId25;
	public static byte itemId26;
	public static byte itemId27;
	public static byte itemId28;
	public static byte itemId29;
	public static byte itemId30;
	public static byte itemId31;
	public static byte itemId32;
	public static byte itemId34;
	public static byte itemId35;
	public static byte itemId37;
	public static byte itemId39;
	public static byte itemId41;
	public static byte itemId42;
	public static byte itemId43;
	public static byte itemId44;
	public static byte itemId45;
	public static byte itemId46;
	public static byte itemId47;
	public static byte itemId48;
	public static byte itemId49;
	public static byte itemId50;
	public static byte itemId51;
	public static byte itemId52;
	public static byte itemId53;
	public static byte itemId2;
	public static byte itemId33;
	public static byte itemId38;
	public static byte itemId6;
	public static byte itemId11;
	public static byte itemId12;
	public static byte itemId18;
	public static byte itemId19;
	public static byte itemId20;
	public static byte itemId21;
	public static byte itemId22;
	public static byte itemId23;
	public static byte itemId36;
	public static byte itemId40;
	// Other names the files use for the same items; registerItems sets them from the ids above.
	public static byte coins, coinsId, gold, GOLD, food, leftHeaderItem, alcohol, alcoholId;
	public static byte rightHeaderItem, houseStockItem, honey, HONEY, mead, MEAD, turnips, TURNIP;
	public static byte VEGETABLES, apple, apples, APPLE, fish, FISH, eggs, EGGS, milk, MILK;
	public static byte workerYield, cheese, CHEESE, water, WATER, primaryInput, hops, HOPS, grain;
	public static byte wheat, GRAIN, produce, secondaryInput, baseMaterial, flour, FLOUR, bakeryInput;
	public static byte millMaterial, bread, BREAD, pig, meat, MEAT, WURST, sharedYield, beer, ale;
	public static byte BEER, ALE, firewood, fuel, wine, WINE, cider, CIDER, malt, medicine, MEDICINE;
	public static byte HERBS, wood, logs, WOOD, LOGS, upgradeMaterialLarge, plank, planks, PLANKS;
	public static byte upgradeMaterialMedium, storeMaterial, furniture, FURNITURE, secondOutputItem;
	public static byte spears, SPEAR, basicGear, axes, AXE, bows, BOW, swords, sword, WEAPONS, clay;
	public static byte CLAY, kilnMaterial, pottery, POTS, thirdOutputItem, feathers, FEATHERS;
	public static byte trebuchetYield, wool, WOOL, peasantYield, cotton, COTTON, cloth, CLOTH;
	public static byte TEXTILE, clothes, CLOTHES, firstOutputItem, storeGoods, PILLOW;
	public static byte fourthOutputItem, singleSlotItem, leather, LEATHER, stone, STONE;
	public static byte upgradeMaterialSmall, ore, ironOre, ORE, IRON_ORE, coal, COAL, iron, IRON;
	public static byte smithyInput, hide, pelt, HIDE, HIDES, healerYield, FUR, ANTLER, sand, lime;
	public static byte straw, reed, thatch, grapes, grape, GRAPES, mushrooms, OLIVES, OIL, SALT;
	public static byte vinegar, pastry, ration, barracksSupply, tonic, varnish, mortar, MORTAR;
	public static byte masonry, glass, nails, roofTile, TILES, BRICKS, bundleMaterial, DYE, GLAZE;
	public static byte ROPE, SCROLLS, SOOT, THREAD, linen, LINEN, flax, FLAX, TIN, COPPER, steel;
	public static byte STEEL, tools, TOOLS, BUCKETS, wellSupply, CANDLES, FEED, RAW_CRYSTAL;
	public static byte FIRE_ESSENCE, WATER_ESSENCE, AIR_ESSENCE, EARTH_ESSENCE, cart, basket, barrel;
	public static byte BARREL, crossbows, armor, ARMOR, CHAINMAIL, upgradedGear, LEATHER_ARMOR;
	public static byte shield, BOOTS, HORSE, bulkCargo, largeBundle, smallBundle, storeBundle;
	public static byte materialBundle, boostTime, categoryItem0, categoryItem1, categoryItem2;
	public static byte categoryItem3, categoryItem4, categoryItem5, categoryItem6, categoryItem7;
	public static byte categoryItem8, categoryItem9, categoryItem10, categoryItem11, categoryItem12;
	public static byte categoryItem13, categoryItem14, categoryItem15, categoryItem16, categoryItem17;
	public static byte categoryItem18, categoryItem19, categoryItem20, categoryItem21, categoryItem22;
	public static byte categoryItem23, categoryItem24, categoryItem25, categoryItem26, categoryItem28;
	public static byte categoryItem29, categoryItem32, categoryItem35, categoryItem36;
	// Item ids in the order a market trader tries them, and the goods a military ruin can drop.
	public static byte[] TRADABLE;
	public static byte[] lootItems;
	
	
	public static void registerItems()
	{
		// The registry is replaced before any slot is registered, and the item icons below go into
		// the same list after these eighteen.
		IconSlot.registry = new ArrayList();
		Textures.charH = IconSlot.register(new IconSlot(Textures.itemGridImage, 0, 0));
		Textures.charI = IconSlot.register(new IconSlot(Textures.itemGridImage, 1, 0));
		Textures.charJ = IconSlot.register(new IconSlot(Textures.itemGridImage, 2, 0));
		Textures.charK = IconSlot.register(new IconSlot(Textures.itemGridImage, 3, 0));
		Textures.charL = IconSlot.register(new IconSlot(Textures.itemGridImage, 4, 0));
		Textures.charM = IconSlot.register(new IconSlot(Textures.itemGridImage, 5, 0));
		Textures.charN = IconSlot.register(new IconSlot(Textures.itemGridImage, 6, 0));
		Textures.charO = IconSlot.register(new IconSlot(Textures.itemGridImage, 7, 0));
		Textures.charP = IconSlot.register(new IconSlot(Textures.itemGridImage, 8, 0));
		Textures.charQ = IconSlot.register(new IconSlot(Textures.itemGridImage, 9, 0));
		Textures.charR = IconSlot.register(new IconSlot(Textures.itemGridImage, 10, 0));
		
		// Seven medal frames fill charBuffer entries 0 to 6, so that array needs at least seven
		// entries.
		for (int gridIndex = 0; gridIndex < 7; gridIndex++)
		{
			Textures.charBuffer[gridIndex] = IconSlot.register(new IconSlot(Textures.medalsFrames, gridIndex, 0));
		}
		
		items = new ArrayList();
		
		// Arguments are value, category, stackable, tier, consumable, twoHanded, durability, name;
		// for example item 4 has value 200, category 1 and durability 12000, which alcoholValue
		// reports.
		itemId0 = registerItem(1, -1, false, 0, true, false, 0, Strings.translate("item.name0"));
		itemId1 = registerItem(0, -1, false, 1, true, false, 0, Strings.translate("item.name1"));
		itemId2 = registerItem(0, -1, false, 0, true, false, 1, Strings.translate("item.name2"));
		// Item 3's tier of 1200 is what foodValue reports for it.
		itemId3 = registerItem(25, 0, true, 1200, true, false, 0, Strings.translate("item.name3"));
		itemId4 = registerItem(200, 1, true, 0, true, false, 12000, Strings.translate("item.name4"));
		itemId5 = registerItem(25, 0, true, 1200, true, false, 0, Strings.translate("item.name5"));
		itemId6 = registerItem(50, 0, true, 2400, true, false, 0, Strings.translate("item.name6"));
		itemId7 = registerItem(75, 0, true, 3600, true, false, 0, Strings.translate("item.name7"));
		itemId8 = registerItem(50, 0, true, 2400, true, false, 0, Strings.translate("item.name8"));
		itemId9 = registerItem(25, 0, true, 0, true, false, 0, Strings.translate("item.name9"));
		itemId10 = registerItem(100, 0, true, 4800, true, false, 0, Strings.translate("item.name10"));
		itemId11 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name11"));
		itemId12 = registerItem(50, 1, true, 0, true, false, 0, Strings.translate("item.name12"));
		itemId13 = registerItem(25, 0, true, 0, true, false, 0, Strings.translate("item.name13"));
		itemId14 = registerItem(60, 0, true, 0, true, false, 0, Strings.translate("item.name14"));
		itemId15 = registerItem(200, 0, true, 9600, true, false, 0, Strings.translate("item.name15"));
		itemId16 = registerItem(25, 0, true, 0, true, false, 0, Strings.translate("item.name16"));
		itemId17 = registerItem(150, 0, true, 7200, true, false, 0, Strings.translate("item.name17"));
		itemId18 = registerItem(240, 1, true, 0, true, false, 14400, Strings.translate("item.name18"));
		itemId19 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name19"));
		itemId20 = registerItem(160, 1, true, 0, true, false, 9600, Strings.translate("item.name20"));
		itemId21 = registerItem(120, 1, true, 0, true, false, 7200, Strings.translate("item.name21"));
		itemId22 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name22"));
		itemId23 = registerItem(100, 2, true, 0, true, false, 0, Strings.translate("item.name23"));
		itemId24 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name24"));
		itemId25 = registerItem(15, 2, true, 0, true, false, 0, Strings.translate("item.name25"));
		itemId26 = registerItem(50, 2, true, 0, true, false, 0, Strings.translate("item.name26"));
		itemId27 = registerItem(125, 3, true, 0, true, true, 0, Strings.translate("item.name27"));
		// Items 28 to 31 are the only ones registered as not consumable.
		itemId28 = registerItem(0, -1, false, 0, false, false, 0, Strings.translate("item.name28"));
		itemId29 = registerItem(0, -1, false, 0, false, false, 0, Strings.translate("item.name29"));
		itemId30 = registerItem(0, -1, false, 0, false, false, 0, Strings.translate("item.name30"));
		itemId31 = registerItem(0, -1, false, 0, false, false, 0, Strings.translate("item.name31"));
		itemId32 = registerItem(75, 2, true, 0, true, false, 0, Strings.translate("item.name32"));
		itemId33 = registerItem(175, 3, true, 0, true, true, 0, Strings.translate("item.name33"));
		itemId34 = registerItem(60, 3, true, 0, true, false, 0, Strings.translate("item.name34"));
		itemId35 = registerItem(25, 3, true, 0, true, false, 0, Strings.translate("item.name35"));
		itemId36 = registerItem(25, 3, true, 0, true, false, 0, Strings.translate("item.name36"));
		itemId37 = registerItem(90, 3, true, 0, true, false, 0, Strings.translate("item.name37"));
		itemId38 = registerItem(150, 3, true, 0, true, true, 0, Strings.translate("item.name38"));
		itemId39 = registerItem(250, 3, true, 0, true, true, 0, Strings.translate("item.name39"));
		itemId40 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name40"));
		itemId41 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name41"));
		itemId42 = registerItem(40, 2, true, 0, true, false, 0, Strings.translate("item.name42"));
		itemId43 = registerItem(100, 2, true, 0, true, false, 0, Strings.translate("item.name43"));
		itemId44 = registerItem(175, 2, true, 0, true, false, 0, Strings.translate("item.name44"));
		itemId45 = registerItem(400, 2, true, 0, true, false, 0, Strings.translate("item.name45"));
		// Item 46 is stackable, but category -1 and value 0 keep it out of isPurchasable and
		// rollRandomItem.
		itemId46 = registerItem(0, -1, true, 0, true, false, 0, Strings.translate("item.name46"));
		itemId47 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name47"));
		itemId48 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name48"));
		itemId49 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name49"));
		itemId50 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name50"));
		itemId51 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name51"));
		itemId52 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name52"));
		itemId53 = registerItem(0, -1, false, 0, true, false, 0, Strings.translate("item.name53"));
		// Other names the files use for these items. Each file names the items in words of its own,
		// so one word may stand for different items in different files: a name stands here for the
		// item its users' rows and recipes show (Building.getActionFlags says what each type makes
		// and takes), and where two files use one word for two items the fewer uses name the item
		// by its id instead.
		coins = coinsId = gold = GOLD = produce = itemId0;
		// Building.tick books coins through the mint's product
		mead = itemId0;
		// Aliases are byte copies made once and do not follow later changes to the itemId fields.
		// Before registerItems runs they all hold 0, which is item 0's id.
		food = leftHeaderItem = fuel = itemId1;
		alcohol = alcoholId = rightHeaderItem = houseStockItem = itemId2;
		hide = HONEY = CANDLES = itemId3;
		leather = MEAD = itemId4;
		fish = turnips = TURNIP = itemId5;
		flax = apples = APPLE = OLIVES = itemId6;
		firewood = FISH = VEGETABLES = itemId7;
		clay = eggs = EGGS = itemId8;
		ironOre = MILK = COPPER = workerYield = itemId9;
		iron = CHEESE = itemId10;
		apple = HOPS = itemId11;
		cider = itemId12;
		wood = GRAIN = FEED = kilnMaterial = baseMaterial = itemId13;
		plank = FLOUR = millMaterial = bakeryInput = itemId14;
		furniture = BREAD = itemId15;
		stone = MEAT = sharedYield = itemId16;
		masonry = WURST = itemId17;
		vinegar = BEER = ALE = ale = itemId18;
		grape = grapes = GRAPES = SALT = itemId19;
		wine = WINE = itemId20;
		linen = CIDER = OIL = itemId21;
		milk = mushrooms = HERBS = itemId22;
		cheese = medicine = MEDICINE = bulkCargo = boostTime = SCROLLS = itemId23;
		water = WATER = wellSupply = BUCKETS = itemId24;
		grain = wheat = logs = LOGS = WOOD = secondaryInput = upgradeMaterialMedium = ORE = itemId25;
		flour = planks = PLANKS = storeMaterial = itemId26;
		bread = FURNITURE = firstOutputItem = itemId27;
		TIN = itemId28;
		HIDE = itemId29;
		FUR = itemId30;
		ANTLER = itemId31;
		sand = LEATHER = HIDES = pelt = healerYield = itemId32;
		glass = BOOTS = POTS = GLAZE = thirdOutputItem = itemId33;
		lime = feathers = FEATHERS = trebuchetYield = itemId34;
		reed = wool = WOOL = THREAD = peasantYield = itemId35;
		straw = cotton = COTTON = ROPE = itemId36;
		thatch = cloth = CLOTH = TEXTILE = LINEN = FLAX = DYE = itemId37;
		basket = clothes = CLOTHES = storeGoods = secondOutputItem = itemId38;
		roofTile = PILLOW = fourthOutputItem = itemId39;
		pig = CLAY = TILES = itemId41;
		meat = STONE = BRICKS = MORTAR = RAW_CRYSTAL = EARTH_ESSENCE = primaryInput
			= upgradeMaterialLarge = bundleMaterial = itemId42;
		malt = coal = COAL = SOOT = FIRE_ESSENCE = itemId43;
		hops = IRON_ORE = ore = WATER_ESSENCE = itemId44;
		beer = IRON = TOOLS = STEEL = steel = tools = nails = smithyInput = upgradeMaterialSmall
			= itemId45;
		honey = AIR_ESSENCE = itemId46;
		ration = singleSlotItem = itemId47;
		mortar = bows = BOW = crossbows = itemId48;
		tonic = swords = sword = axes = AXE = WEAPONS = itemId49;
		pastry = spears = SPEAR = basicGear = itemId50;
		pottery = LEATHER_ARMOR = shield = barracksSupply = itemId51;
		varnish = armor = ARMOR = CHAINMAIL = upgradedGear = itemId52;
		cart = HORSE = BARREL = barrel = itemId53;
		// Stockpile's bundles, stored as their parts: no type makes or takes them, like item 40
		largeBundle = smallBundle = storeBundle = materialBundle = itemId40;
		// categoryItemN equals itemIdN only for the N listed; 27, 30, 31, 33, 34 and 37 onward
		// have no such field.
		categoryItem0 = itemId0;
		categoryItem1 = itemId1;
		categoryItem2 = itemId2;
		categoryItem3 = itemId3;
		categoryItem4 = itemId4;
		categoryItem5 = itemId5;
		categoryItem6 = itemId6;
		categoryItem7 = itemId7;
		categoryItem8 = itemId8;
		categoryItem9 = itemId9;
		categoryItem10 = itemId10;
		categoryItem11 = itemId11;
		categoryItem12 = itemId12;
		categoryItem13 = itemId13;
		categoryItem14 = itemId14;
		categoryItem15 = itemId15;
		categoryItem16 = itemId16;
		categoryItem17 = itemId17;
		categoryItem18 = itemId18;
		categoryItem19 = itemId19;
		categoryItem20 = itemId20;
		categoryItem21 = itemId21;
		categoryItem22 = itemId22;
		categoryItem23 = itemId23;
		categoryItem24 = itemId24;
		categoryItem25 = itemId25;
		categoryItem26 = itemId26;
		categoryItem28 = itemId28;
		categoryItem29 = itemId29;
		categoryItem32 = itemId32;
		categoryItem35 = itemId35;
		categoryItem36 = itemId36;
		
		// The byte loop index is enough for 42 slots; slots 8, 18, 23, 25, 33, 39, 40 and 41 keep
		// -1 after the fills below.
		itemGrid = new byte[42];
		
		for (byte gridIndex = 0; gridIndex < itemGrid.length; gridIndex++)
		{
			itemGrid[gridIndex] = -1;
		}
		
		itemGrid[0] = itemId3;
		itemGrid[1] = itemId5;
		itemGrid[2] = itemId6;
		itemGrid[3] = itemId8;
		itemGrid[4] = itemId7;
		itemGrid[5] = itemId10;
		itemGrid[6] = itemId17;
		itemGrid[7] = itemId15;
		itemGrid[9] = itemId9;
		itemGrid[10] = itemId16;
		itemGrid[11] = itemId13;
		itemGrid[12] = itemId14;
		itemGrid[13] = itemId12;
		itemGrid[14] = itemId21;
		itemGrid[15] = itemId20;
		itemGrid[16] = itemId4;
		itemGrid[17] = itemId18;
		itemGrid[19] = itemId27;
		itemGrid[20] = itemId38;
		itemGrid[21] = itemId33;
		itemGrid[22] = itemId39;
		itemGrid[24] = itemId23;
		itemGrid[26] = itemId25;
		itemGrid[27] = itemId26;
		itemGrid[28] = itemId35;
		itemGrid[29] = itemId36;
		itemGrid[30] = itemId37;
		itemGrid[31] = itemId32;
		itemGrid[32] = itemId34;
		itemGrid[34] = itemId42;
		itemGrid[35] = itemId43;
		itemGrid[36] = itemId44;
		itemGrid[37] = itemId46;
		itemGrid[38] = itemId45;
		
		
		// Seventeen ids, reused below as TRADABLE.
		shopStock = new byte[17];
		shopStock[0] = itemId21;
		shopStock[1] = itemId20;
		shopStock[2] = itemId4;
		shopStock[3] = itemId18;
		shopStock[4] = itemId3;
		shopStock[5] = itemId5;
		shopStock[6] = itemId6;
		shopStock[7] = itemId8;
		shopStock[8] = itemId7;
		shopStock[9] = itemId10;
		shopStock[10] = itemId17;
		shopStock[11] = itemId15;
		shopStock[12] = itemId27;
		shopStock[13] = itemId38;
		shopStock[14] = itemId33;
		shopStock[15] = itemId39;
		shopStock[16] = itemId45;
		
		
		// Ten fixed ids in toolbar order.
		toolbarItems = new byte[10];
		toolbarItems[0] = itemId3;
		toolbarItems[1] = itemId7;
		toolbarItems[2] = itemId16;
		toolbarItems[3] = itemId32;
		toolbarItems[4] = itemId34;
		toolbarItems[5] = itemId35;
		toolbarItems[6] = itemId25;
		toolbarItems[7] = itemId42;
		toolbarItems[8] = itemId43;
		toolbarItems[9] = itemId45;
		
		// Both names refer to the same array object, so a write through either shows under the
		// other.
		TRADABLE = shopStock;
		// Holds ids 50, 49, 48, 49, 48 and 52: axes and swords share id 49 and bows and crossbows
		// share 48, so those two ids each appear twice.
		lootItems = new byte[] { spears, axes, bows, swords, crossbows, armor };
	}
	
	
	/**
	 * items must already exist. The id is the list size before the append, so ids run 0 to 53 in
	 * call order, and the byte cast keeps them positive while under 128.
	 */
	private static byte registerItem(int value, int rarity, boolean stackable, int tier, boolean consumable, boolean twoHanded, int durability, String name)
	{
		// The constructor takes name before durability, unlike this method's parameters, and
		// rarity becomes the category.
		Item item = new Item(value, (byte) rarity, stackable, tier, consumable, twoHanded, name, durability);
		
		int objectId = items.size();
		
		// Icons are laid out 20 per row on the large sheet and 32 per row on the small one
		item.iconIndex  = IconSlot.register(new IconSlot(Textures.itemIconFrames, objectId % 20, objectId / 20));
		// For example item 25 takes column 5, row 1 on the large sheet and column 25, row 0 on the
		// small one.
		item.iconVariant  = IconSlot.register(new IconSlot(Textures.itemIconSmallFrames, objectId % 32, objectId / 32));
		items.add(objectId, item);
		
		return (byte) objectId;
	}
	
	
	private Item(int value, byte category, boolean stackable, int tier, boolean consumable, boolean twoHanded, String name, int durability)
	{
		this.value = value;
		this.stackable = stackable;
		this.tier = tier;
		this.consumable = consumable;
		this.twoHanded = twoHanded;
		this.category = category;
		this.name = name;
		this.durability = durability;
		
		// The description panel holds only the name line.
		description = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		description.addLine(this.name, 0);
	}
	
	
	public static int count()
	{
		return items.size();
	}
	
	
	public static int getValue(int itemId)
	{
		return ((Item)items.get(itemId)).value;
	}
	
	
	public static boolean isStackable(int itemId)
	{
		return ((Item)items.get(itemId)).stackable;
	}
	
	
	/**
	 * Gives the icon char, a space, then the name.
	 */
	public static String getDisplayName(byte itemId)
	{
		return formatLabel(itemId, true);
	}
	
	
	/**
	 * Concatenating the empty string turns the lone icon char into a String. An id of -1, as in an
	 * empty itemGrid slot, throws here and in every other lookup, so callers must skip those
	 * slots.
	 */
	public static String formatLabel(byte itemId, boolean includeName)
	{
		return includeName ? (((Item)items.get(itemId)).iconIndex + " " + getName(itemId)) : (((Item)items.get(itemId)).iconIndex + "");
	}
	
	
	/**
	 * Same result as formatLabel under another name.
	 */
	public static String name(byte itemId, boolean includeName)
	{
		return formatLabel(itemId, includeName);
	}
	
	
	public static TextPanel getDescription(byte itemId)
	{
		return ((Item)items.get(itemId)).description;
	}
	
	
	public static char getIconVariant(byte itemId)
	{
		return ((Item)items.get(itemId)).iconVariant;
	}
	
	
	public static int getTier(int itemId)
	{
		return ((Item)items.get(itemId)).tier;
	}
	
	
	public static int getDurability(int itemId)
	{
		return ((Item)items.get(itemId)).durability;
	}
	
	
	// A food's tier is its food value and a drink's durability its alcohol value; the city's
	// accounts read them under these names.
	public static int foodValue(int itemId)
	{
		return getTier(itemId);
	}
	
	
	public static int alcoholValue(int itemId)
	{
		return getDurability(itemId);
	}
	
	
	/**
	 * Same value as getValue.
	 */
	public static int basePrice(int itemId)
	{
		return getValue(itemId);
	}
	
	
	public static boolean isConsumable(byte itemId)
	{
		return ((Item)items.get(itemId)).consumable;
	}
	
	
	public static boolean isTwoHanded(byte itemId)
	{
		return ((Item)items.get(itemId)).twoHanded;
	}
	
	
	public static String getName(byte itemId)
	{
		return ((Item)items.get(itemId)).name;
	}
	
	
	/**
	 * Returns -1 or a category from 0 to 3 as registered.
	 */
	private static byte getCategory(byte itemId)
	{
		return ((Item)items.get(itemId)).category;
	}
	
	
	/**
	 * Needs both a category of 0 or more and a positive value: item 3 (value 25, category 0)
	 * passes, item 0 (value 1, category -1) fails.
	 */
	public static boolean isPurchasable(int itemId)
	{
		return (getCategory((byte) itemId) >= 0 && getValue((byte) itemId) > 0);
	}
	
	
	/**
	 * The first argument must be the listed product and the second one of its inputs. (itemId15,
	 * itemId14) gives true, while (itemId14, itemId15) gives false because item 14 only lists item
	 * 13.
	 */
	public static boolean isCompatible(int ingredientId1, int ingredientId2)
	{
		if ((ingredientId1 == itemId4 && ingredientId2 == itemId3)
				|| (ingredientId1 == itemId8 && ingredientId2 == itemId13)
				|| (ingredientId1 == itemId10 && ingredientId2 == itemId9)
				|| (ingredientId1 == itemId17 && ingredientId2 == itemId16)
				|| (ingredientId1 == itemId14 && ingredientId2 == itemId13)
				|| (ingredientId1 == itemId15 && (ingredientId2 == itemId13 || ingredientId2 == itemId14))
				|| (ingredientId1 == itemId26 && ingredientId2 == itemId25)
				|| (ingredientId1 == itemId27 && (ingredientId2 == itemId25 || ingredientId2 == itemId26))
				|| (ingredientId1 == itemId37 && (ingredientId2 == itemId35 || ingredientId2 == itemId36))
				|| (ingredientId1 == itemId39 && (ingredientId2 == itemId35 || ingredientId2 == itemId36 || ingredientId2 == itemId37 || ingredientId2 == itemId34))
				|| (ingredientId1 == itemId45 && (ingredientId2 == itemId44 || ingredientId2 == itemId43))
				|| (ingredientId1 == itemId33 && ingredientId2 == itemId32)
				|| (ingredientId1 == itemId38 && (ingredientId2 == itemId35 || ingredientId2 == itemId36 || ingredientId2 == itemId37))
				|| (ingredientId1 == itemId18 && (ingredientId2 == itemId12 || ingredientId2 == itemId13))
				|| (ingredientId1 == itemId21 && ingredientId2 == itemId6))
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns 8 plus eight times categoryId, and 200 times that for item 0. For categoryId 2 that
	 * is 24, or 4800 for item 0.
	 */
	public static int getSlotWeight(int itemId, int categoryId)
	{
		return     itemId == itemId0
				 ? ((8 + (categoryId << 3)) * 200)
				 : (8 + (categoryId << 3));
	}
	
	
	public static int rollRandomItem(int possibleItems, int iconIndex, int iconVariant)
	{
		// Category odds: 0 = 20%, 1 = 30%, 2 = 25%, 3 = 25%
		int roll = Utils.randomInRange(1, 20);
		// For example a roll of 7 fails roll <= 4 but passes roll <= 10, choosing category 1.
		int categoryId = roll <= 4 ? 0 : (roll <= 10 ? 1 : (roll <= 15 ? 2 : 3));
		
		byte itemId;
		boolean isValid;
		
		// The category stays fixed across retries, and only the item is drawn again. The loop ends
		// only when an id below possibleItems has that category and passes both filters. The
		// lowest such ids are 3, 4, 23 and 27 for categories 0 to 3, so possibleItems must reach
		// past them.
		while (true)
		{
			do
			{
				itemId = (byte) Utils.randomInRange(0, possibleItems - 1);
			}
			while (getCategory(itemId) != categoryId);
			
			boolean validItem = true;
			
			// iconIndex 0 skips this filter. Otherwise a listed item is kept only for the values
			// shown, and unlisted items pass any value: with iconIndex 2, item 5 passes and item
			// 20 is rejected.
			if (iconIndex != 0)
			{
				if (itemId == itemId12 || itemId == itemId18)
				{
					validItem = (iconIndex == 1);
				}
				else if (itemId == itemId8 || itemId == itemId13 || itemId == itemId14 || itemId == itemId15)
				{
					validItem = (iconIndex == 1 || iconIndex == 3);
				}
				else if (itemId == itemId5)
				{
					validItem = (iconIndex == 1 || iconIndex == 2);
				}
				else if (itemId == itemId3 || itemId == itemId4 || itemId == itemId9 || itemId == itemId10)
				{
					validItem = (iconIndex == 2);
				}
				else if (itemId == itemId20)
				{
					validItem = (iconIndex == 3);
				}
				else if (itemId == itemId6 || itemId == itemId7 || itemId == itemId21)
				{
					validItem = (iconIndex == 4);
				}
				else if (itemId == itemId36)
				{
					validItem = (iconIndex == 1 || iconIndex == 3);
				}
				else if (itemId == itemId35)
				{
					validItem = (iconIndex == 2 || iconIndex == 4);
				}
			}
			
			if (validItem)
			{
				isValid = true;
				
				// A second filter in the same pattern keyed on iconVariant; both filters must pass
				// or the draw repeats.
				if (iconVariant != 0)
				{
					if (itemId == itemId9)
					{
						isValid = (iconVariant == 2);
					}
					else if (itemId == itemId12)
					{
						isValid = (iconVariant == 1);
					}
					else if (itemId == itemId13 || itemId == itemId14)
					{
						isValid = (iconVariant == 1 || iconVariant == 3);
					}
				}
				
				if (isValid)
				{
					break;
				}
			}
		}
		
		// The id returned always has a category of 0 to 3, so it always has a category other than
		// -1.
		return itemId;
	}
	
	
}
