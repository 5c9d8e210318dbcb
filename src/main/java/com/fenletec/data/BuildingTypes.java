package com.fenletec.data;

import com.fenletec.engine.Strings;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Texture2;
import com.fenletec.ui.TextPanel;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

/**
 * The registry of building types. A type is an int id, its position in the registry; every name
 * below holds one of these ids, and several names may hold the same one. The per-type data is
 * fixed when registerAll runs and the static queries read it by id.
 */
public final class BuildingTypes
{
  // Each line names one type: the first name is the one registerAll sets, the others hold
  // the same id. The files name the types in words of their own, and a word may stand for
  // another type than its English says: a name stands for the type whose row in
  // Building.getActionFlags makes and takes what its users' branches make and take.
  public static int WOODCUTTER, field, LUMBERJACK, lumberCamp, rawType1;
  public static int FORESTER, woodcutter, FIFTH_TALL_PANEL_TYPE, rawType2;
  public static int QUARRY, chapel, quarry, rawType3;
  public static int STONE_MINE, butcherStall, MINE, mine, rawType7;
  public static int COAL_MINE, maltStall;
  public static int IRON_MINE, hopGarden;
  public static int GOLD_MINE, apiary;
  public static int bakery, rawType5;
  public static int smithy, rawType6;
  public static int tannery, rawType10;
  public static int HUNTER, bakehouse, SECOND_TALL_PANEL_TYPE, rawType8;
  public static int FISHERY, mill, rawType9;
  public static int creamery, rawType4;
  public static int FARM, hunterLodge, farm, b, FIRST_TALL_PANEL_TYPE, FIELD_BUILDING, farmType1;
  public static int quarryYard, a, farmType2;
  public static int FIELD_FARM, farmType3;
  public static int VINEYARD, farmType4;
  public static int VINEYARD_ROWS, farmType5;
  public static int HOP_FARM, farmType6;
  public static int BEEHIVE, farmType7;
  public static int farmType8;
  public static int farmType9;
  public static int farmType10;
  public static int MILL, sawmill, foodType1;
  public static int limeKiln, SMITHY, ANVIL, foodType2;
  public static int WATERMILL, WINDMILL, foodType3;
  public static int BAKERY, carpenter, foodType4;
  public static int STOVE, aG, foodType5;
  public static int SMOKEHOUSE, masonYard, aF, foodType6;
  public static int smelter, foodType7;
  public static int SAWMILL, gristMill, I, industryType1;
  public static int bakersHut, ai, industryType2;
  public static int alehouse, w, industryType3;
  public static int FOUNDRY, l, industryType4;
  public static int meadery, industryType5;
  public static int CHARCOAL_KILN, malthouse, industryType6;
  public static int WEAVER, thatcher, aE, industryType7;
  public static int TAILOR, basketMaker, industryType8;
  public static int glassworks, industryType9;
  public static int roofer, industryType10;
  public static int STOREHOUSE, market, GRANARY, OVERLAY_3X3, WIDE_PANEL_TYPE, SMALL_GARDEN, H,
      storageType1;
  public static int WORKSHOP, garrison, ORCHARD, largeWithExit, OVERLAY_4X4, WIDE_PANEL_TYPE_ALT,
      LARGE_GARDEN, storageType2;
  public static int well, MARKET, BUILDING_WINDOW, storageType4;
  public static int TRADING_POST;
  public static int POULTRY_FARM, kiln, husbandryType1;
  public static int DAIRY_FARM, husbandryType2;
  public static int SHEPHERD, workshop, THIRD_TALL_PANEL_TYPE, husbandryType3;
  public static int husbandryType4;
  public static int husbandryType5;
  public static int dock, husbandryType6;
  public static int cartwright, STABLE, KILN, husbandryType7;
  public static int BUTCHER, butcher, husbandryType8;
  public static int TANNERY, husbandryType9;
  public static int HOUSE, house, baseHouse, af, RUINS, infrastructureType1;
  public static int WELL, cistern, W, infrastructureType2;
  public static int TREASURY, stable, taxOffice, infrastructureType3;
  public static int shepherdHut, infrastructureType4;
  public static int GRAVEYARD, infrastructureType5;
  public static int Z, infrastructureType6;
  public static int infrastructureType7, type51;
  public static int SCHOOL, dairy, r, infrastructureType8;
  public static int infrastructureType9;
  public static int CLINIC, brewery, BED, s, infrastructureType10;
  public static int Y, infrastructureType11;
  public static int TOWN_HALL, townHall, castle, panelsBuilding, at, infrastructureType12;
  public static int BREWERY, vinegarWorks, U, alcoholType1;
  public static int weaver, alcoholType2;
  public static int leatherWorks, alcoholType3;
  public static int VAT, foundry, alcoholType4;
  public static int cidery, ax, alcoholType5;
  public static int TEMPLE, sheepPen, V, appealType1;
  public static int CHAPEL, d, appealType2;
  public static int TAVERN, cowPen, appealType3;
  public static int SHRINE;
  public static int FOUNTAIN, fountain, e_2, SWITCHABLE_DECOR, appealType5;
  public static int statue, FACING_DECOR, appealType6;
  public static int BENCH, MIRRORABLE_DECOR, appealType7;
  public static int FOUR_VARIANT_DECOR, appealType8;
  public static int THREE_VARIANT_DECOR, appealType9;
  public static int TWO_VARIANT_DECOR, appealType10;
  public static int FIVE_VARIANT_DECOR, appealType11;
  public static int school, militaryType1;
  public static int trainingGround, militaryType2;
  public static int library, militaryType3;
  public static int WEAPONSMITH, apothecary, FOURTH_TALL_PANEL_TYPE, militaryType4;
  public static int ARMORER, potter, POTTERY, SIXTH_TALL_PANEL_TYPE, militaryType5;
  public static int temple, ARMORY, armory, militaryType6;
  public static int WALL, fortType1;
  public static int WALL_SEGMENT, fortType2;
  public static int GATE, DOOR, fortType3, type49;
  public static int TOGGLE_GATE, fortType4, type50;
  public static int WATCHTOWER, barracks, ag, fortType5;
  public static int ARCHER_TOWER, archeryRange, fortType6;
  public static int CANNON_TOWER, siegeEngine, areaAttackBuilding, fortType7;
  public static int MAGE_TOWER, fortType8;
  public static int firstToolType;
  public static int secondToolType;
  public static int thirdToolType;
  public static int FORGE;
  public static int HALL, BARRACKS;
  public static int DEPOT, STORE;
  public static int BATHHOUSE;
  public static int BEACON;
  public static int MONUMENT, CASTLE, shrine, focusedBuilding, ba, appealType4;
  public static int PALACE, trainingBuilding, bb, militaryType7;
  public static int CITADEL, FORTRESS, marketBuilding, bd, storageType3;
  public static int CATHEDRAL, recruitOffice, recruitBuilding, bc, militaryType8;
  public static int CHIMNEY;
  public static int GLASSWORKS;
  public static int CHANDLERY;
  public static int DYE_HOUSE;
  public static int DYE_WORKS;
  public static int SPINNERY;
  public static int PRESS;
  public static int RACK;
  public static int SHELF;
  public static int TABLE;
  public static int CART;
  public static int SHOP;
  public static int STALL;
  public static int PILLAR;
  public static int ROOF;
  public static int ABANDONED_MINE, outpostKind;
  public static int CRYPT, stockpileKind;
  public static int BARROW;
  public static int wallKind;
  public static int GOBLIN_HUT, campKind, raidTarget;
  public static int bossLair, firstKind, tutorialBuilding;
  public static int trollCave, rangeStart;
  public static int undeadCrypt;
  public static int beastDen, sewer, rangeEnd;
  /**
   * These four are house tiers 1 to 4. They are set in registerAll from HOUSE, not by addType.
   */
  public static int HUT, COTTAGE, DWELLING, residence;
  // The names Building's item table gives the producers and the stores
  public static int type1, type2, type3, type4, type5, type6, type7, type8, type9, type10, type11,
      type12, type13, type14, type15, type16, type17, type18, type19, type20, type21,
      type22, type23, type24, type25, type26, type27, type28, type29, type30, type31,
      type32, type33, type34, type35, type36, type37, type38, type39, type40, type41,
      type42, type43, type44, type45, type46, type47, type48;
  // The letters the map colours go by
  public static int typeAK, typeAL, typeAI, typeAJ, typeAE, typeAF, typeAG, typeA, typeB, typeC2,
      typeD, typeE2, typeF2, typeL, typeM, typeO2, typeN, typeQ, typeR, typeS, typeT,
      typeU, typeAu, typeW, typeFAlt, typeGAlt, typeHAlt, typeIAlt, typeJAlt,
      typeKAlt, typeLAlt, typeMAlt, typeNAlt, typeOAlt, typePAlt, typeQAlt, typeRAlt,
      typeSAlt, typeTAlt, typeUAlt, typeVAlt, typeXAlt, typeAC, typeAD, typeAE2,
      typeAF2, typeAG2, typeAH, typeAI2, typeAJ2, typeAK2, typeAL2, typeAo, typeAp,
      typeAq, typeBe, typeAr, typeAt, typeBa, typeBb, typeBc, typeBd, typeAv, typeV2,
      typeP, typeAy, typeAz, typeAx, typeAw, typeAA, typeAO, typeAP, typeAQ, typeAR,
      typeAS, typeAT, typeAU, typeAV, typeAW, typeAX, typeAY;

  /**
   * Per-type spots on the sprite (x in channelA, y in channelB), three for every type;
   * TileMap.initColors makes and fills them.
   */
  public static int[][] channelA, channelB;

  /**
   * Where the production icons and the fires are drawn on a type's sprite, up to three of each.
   */
  public static int[][] iconOffsetX, iconOffsetY, fireOffsetX, fireOffsetY;

  // Flags held by each type
  private static final int HOUSE_FLAG = 1, MILITARY = 2, PRODUCER = 4, GREAT_WORK = 8, HOSTILE = 16,
      ENEMY = 32, GATHER = 64, ROADS = 128, NEEDS_ROAD = 256, CONSTRUCT = 512, PLOT = 1024,
      MIRROR = 2048, CENTER = 4096, TOGGLE = 8192, SWITCH = 16384, POWER = 32768, HELP = 65536,
      STOCK = 1 << 17, GARRISON = 1 << 18, SQUAD = 1 << 19, FEAST = 1 << 20, CARRY = 1 << 21,
      SPAWN = 1 << 22, FILL = 1 << 23, RAID = 1 << 24, COUNTED = 1 << 25, EXCHANGE = 1 << 26,
      BOOST = 1 << 27, UNIQUE = 1 << 28, DEFAULT = 1 << 29;

  // The usual sets of flags
  private static final int WORK = PRODUCER | NEEDS_ROAD | CONSTRUCT | POWER | HELP | STOCK | CARRY
      | BOOST;
  /**
   * HOUSE_FLAG is what makes getSlotCount fall back to the base house and getIconCount report
   * icons for every tier.
   */
  private static final int HOME = HOUSE_FLAG | NEEDS_ROAD | CONSTRUCT | PLOT | MIRROR | HELP | FILL;
  private static final int STORE_FLAGS = NEEDS_ROAD | CONSTRUCT | HELP | STOCK;
  private static final int SERVICE = NEEDS_ROAD | CONSTRUCT | POWER | HELP;
  private static final int DECOR = CONSTRUCT | HELP | CENTER;
  private static final int ARMY = SQUAD | NEEDS_ROAD | CONSTRUCT | POWER | HELP;
  private static final int TOWER = GARRISON | CONSTRUCT | HELP | STOCK;
  private static final int WALLS = ROADS | CONSTRUCT;
  /**
   * GREAT includes UNIQUE, so a great work marked built through the setters below can no longer be
   * placed.
   */
  private static final int GREAT = GREAT_WORK | UNIQUE | CONSTRUCT | HELP | TOGGLE | FEAST;
  /**
   * LAIR lacks CONSTRUCT and NEEDS_ROAD. GATHER widens the area getFootprintRadius gives around
   * it.
   */
  private static final int LAIR = MILITARY | ENEMY | SPAWN | GATHER;

  private static ArrayList registry;

  // Game state the unlock queries read
  private static boolean militaryUnlocked;
  /**
   * This has one entry per type id. registerAll and init replace it with a fresh all-false array.
   */
  private static boolean[] built;
  /**
   * It is added to the places of SQUAD types only, and init resets it to 0.
   */
  private static int slotBonus;
  private static int selectedCategory;
  private static Object selection;

  /**
   * Must run after Textures.loadAll and UnitType.initUnits, and before any lookup or comparison
   * against the type fields: until then every field holds 0. The same call order yields the same
   * ids.
   */
  public static void registerAll()
  {
    // A new list restarts the ids at 0. Every id is the position of its addType call, so
    // inserting, removing or moving a call shifts the id of every later type. It also shifts each
    // later type's "bt.name" key.
    registry = new ArrayList();

    // Raw materials (menu 1). A workplace's cycle is its full staff, so its yield and secondary
    // yield are what the full staff makes and how many rounds its workers go in 12 months.
    WOODCUTTER = addType(1, 0, 3, 4, 120, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.woodcuttersLodgeFrames);
    FORESTER = addType(1, 1, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.forestersLodgeFrames);
    QUARRY = addType(1, 2, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.quarryFrames);
    STONE_MINE = addType(1, 3, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.masonryFrames);
    // The ore mines come from the abandoned mines of the map; the diggers are built
    COAL_MINE = addType(0, 4, 3, 6, 160, 6, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.coalMineFrames);
    IRON_MINE = addType(0, 5, 3, 6, 160, 6, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.ironMineFrames);
    GOLD_MINE = addType(0, 6, 3, 6, 160, 6, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.goldMineFrames);
    HUNTER = addType(1, 7, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.huntersLodgeFrames);
    FISHERY = addType(1, 8, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.fishingQuayFrames);
    creamery = addType(1, 9, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.herbalistsShopFrames);  // herbalist

    // Farming (menu 2): half the farm's rounds sow its fields
    FARM = addType(2, 10, 3, 4, 120, 4, 12, 48, 24, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);
    quarryYard = addType(2, 11, 4, 3, 120, 3, 12, 24, 32, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);  // orchard
    FIELD_FARM = addType(2, 12, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);
    VINEYARD = addType(2, 13, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);
    VINEYARD_ROWS = addType(2, 13, 4, 4, 120, 4, 12, 24, 32, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);
    HOP_FARM = addType(2, 14, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.growersLodgeFrames);
    BEEHIVE = addType(2, 15, 2, 2, 80, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.beekeepersLodgeFrames);
    farmType8 = addType(2, 16, 3, 2, 80, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.gardenCrateFrames);  // small garden
    farmType9 = addType(2, 16, 4, 3, 80, 3, 12, 24, 32, WORK, UnitType.noUnit,
        Textures.gardenCrateFrames);  // large garden
    farmType10 = addType(2, -1, 1, 0, 40, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.scarecrowFrames);  // scarecrow

    // Food (menu 3)
    MILL = addType(3, 17, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit, Textures.millFrames);
    limeKiln = addType(3, 24, 3, 3, 160, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.weaponsmithsShopFrames);  // fletcher
    WATERMILL = addType(3, 17, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.millFrames);
    BAKERY = addType(3, 18, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.bakeryFrames);
    STOVE = addType(3, 18, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.bakeryFrames);  // bakehouse
    SMOKEHOUSE = addType(3, 19, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.smokehouseFrames);
    smelter = addType(3, 20, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.dairyFrames);  // dairy

    // Industry (menu 4)
    SAWMILL = addType(4, 21, 3, 3, 140, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.sawmillFrames);
    bakersHut = addType(4, 22, 3, 4, 140, 4, 12, 24, 24, WORK | SWITCH, UnitType.noUnit,
        Textures.carpentersShopFrames);  // carpenter
    alehouse = addType(4, 23, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.smelteryFrames);  // smelter
    FOUNDRY = addType(4, 23, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.smelteryFrames);
    meadery = addType(4, 24, 3, 3, 200, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.mintFrames);  // mint
    CHARCOAL_KILN = addType(4, 25, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.woodburnersShopFrames);
    WEAVER = addType(4, 26, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.weaversShopFrames);
    TAILOR = addType(4, 27, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.clothiersShopFrames);
    glassworks = addType(4, 28, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.shoemakersShopFrames);  // shoemaker
    roofer = addType(4, 29, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.pillowMakersShopFrames);  // pillow maker

    // Storage (menu 5): the two yards and the market that supplies the houses; a yard holds a
    // unit in each quarter of its cells but the corner ones (Stockpile.storeDirect)
    storageType1 = addType(5, 36, 3, 2, 160, 2, 0, 48, 32, STORE_FLAGS | POWER, UnitType.noUnit,
        Textures.storageYardFrames);
    WORKSHOP = addType(5, 36, 4, 2, 200, 2, 0, 48, 48, STORE_FLAGS | SWITCH, UnitType.noUnit,
        Textures.storageYardFrames);
    well = addType(5, 36, 3, 3, 300, 3, 0, 48, 24, SERVICE | STOCK | UNIQUE, UnitType.mage,
        Textures.marketplaceFrames);  // market
    // With menu 0 it never gets a build button. Its work of -1 gives it no stock item in the HUD.
    TRADING_POST = addType(0, -1, 3, 2, 120, 0, 0, 0, 64, SERVICE | STOCK | EXCHANGE,
        UnitType.noUnit, Textures.peddlersTentFrames);

    // Husbandry (menu 6)
    POULTRY_FARM = addType(6, 30, 3, 4, 100, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.aviaryFrames);
    DAIRY_FARM = addType(6, 31, 3, 3, 100, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.dairyFrames);
    SHEPHERD = addType(6, 32, 3, 2, 100, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.shepherdsLodgeFrames);
    husbandryType4 = addType(6, 32, 3, 2, 100, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.shepherdsLodgeFrames);  // sheep pen
    husbandryType5 = addType(6, 31, 3, 2, 100, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.dairyFrames);  // cow pen
    // the pigsty's keepers feed (slot 0) and slaughter (slot 1), and slot 2 fetches the turnips
    dock = addType(6, 33, 3, 3, 100, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.pigstryFrames);  // pigsty
    cartwright = addType(6, 34, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.stablesFrames);  // horse farm
    BUTCHER = addType(6, 33, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.pigstryFrames);
    TANNERY = addType(6, 28, 3, 2, 100, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.shoemakersShopFrames);

    // Infrastructure (menu 7)
    HOUSE = addType(7, -1, 2, 4, 60, 4, 0, 0, 4, HOME, UnitType.noUnit, Textures.houseFrames[0]);
    // The ten better tiers follow the base house, so a tier is its type minus baseHouse
    for (int tier = 1; tier < Textures.houseFrames.length; tier++)
    {
      // Tier t has staff, cycle and capacity 4 + 2t and health 60 + 20t. For tier 4 that is 12
      // places and 140 hit points, costing 140 * 2 = 280 coins. The tiers are registered with menu
      // 0, so none of them gets a build button. They must be added directly after HOUSE, or HUT to
      // residence below would name other types.
      addType(0, -1, 2, 4 + 2 * tier, 60 + 20 * tier, 4 + 2 * tier, 0, 0, 4 + 2 * tier, HOME,
          UnitType.noUnit, Textures.houseFrames[tier]);
    }
    WELL = addType(7, 39, 1, 1, 60, 1, 12, 0, 0, WORK | CENTER, UnitType.noUnit,
        Textures.wellFrames);
    // The service buildings send walkers of their kind past the houses
    TREASURY = addType(7, 35, 2, 2, 160, 2, 0, 24, 0, SERVICE, UnitType.priest,
        Textures.taxOfficeImage);
    shepherdHut = addType(7, 36, 2, 3, 160, 3, 0, 24, 0, SERVICE | GARRISON, UnitType.oracle,
        Textures.constabularyImage);  // constabulary
    GRAVEYARD = addType(7, -1, 3, 1, 100, 0, 0, 0, 0, SERVICE, UnitType.noUnit,
        Textures.graveyardFrames);
    Z = addType(7, -1, 1, 0, 80, 0, 0, 0, 0, CONSTRUCT | HELP | CENTER, UnitType.noUnit,
        Textures.sewersFrames);
    infrastructureType7 = addType(7, -1, 1, 0, 80, 0, 0, 0, 0, CONSTRUCT | ROADS, UnitType.noUnit,
        Textures.canalFrames);  // canal
    SCHOOL = addType(7, 37, 3, 3, 160, 3, 0, 24, 0, SERVICE, UnitType.recruiter,
        Textures.universityFrames);
    infrastructureType9 = addType(7, -1, 2, 0, 120, 0, 0, 0, 0, SERVICE, UnitType.noUnit,
        Textures.libraryImage);  // library
    CLINIC = addType(7, 38, 2, 2, 120, 2, 0, 24, 0, SERVICE | STOCK, UnitType.sorcerer,
        Textures.apothecaryFrames);
    Y = addType(7, -1, 1, 0, 60, 0, 0, 0, 0, CONSTRUCT | HELP | CENTER,
        UnitType.noUnit, Textures.wellFrames);  // cistern
    TOWN_HALL = addType(7, -1, 4, 4, 600, 0, 0, 0, 12, SERVICE | UNIQUE, UnitType.noUnit,
        Textures.castleFrames);

    // Alcohol (menu 8)
    BREWERY = addType(8, 39, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.beerBreweryFrames);
    weaver = addType(8, 39, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.ciderBreweryFrames);  // cider brewery
    leatherWorks = addType(8, 39, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.meadBreweryFrames);  // mead brewery
    VAT = addType(8, 39, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.wineryFrames);  // winery
    cidery = addType(8, 14, 3, 2, 120, 2, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.oastHouseFrames);  // oast house

    // Appeal (menu 9)
    TEMPLE = addType(9, 37, 3, 2, 200, 2, 0, 24, 16, SERVICE, UnitType.hexer,
        Textures.templeImage);
    CHAPEL = addType(9, -1, 2, 1, 140, 0, 0, 0, 8, SERVICE, UnitType.noUnit, Textures.templeImage);
    TAVERN = addType(9, 37, 3, 2, 140, 2, 0, 24, 12, SERVICE, UnitType.shaman,
        Textures.minstrelsGuildImage);
    SHRINE = addType(0, -1, 3, 3, 300, 0, 0, 0, 20, SERVICE | UNIQUE, UnitType.noUnit,
        Textures.wizardsGuildFrames);
    FOUNTAIN = addType(9, -1, 1, 0, 80, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.wellFrames);
    statue = addType(9, -1, 1, 0, 80, 0, 0, 0, 0, DECOR, UnitType.noUnit, Textures.beauty4Frames);
    BENCH = addType(9, -1, 1, 0, 40, 0, 0, 0, 0, DECOR | MIRROR, UnitType.noUnit,
        Textures.benchFrames);
    FOUR_VARIANT_DECOR = addType(9, -1, 1, 0, 40, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.beauty1Frames);
    THREE_VARIANT_DECOR = addType(9, -1, 1, 0, 40, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.beauty2Frames);
    TWO_VARIANT_DECOR = addType(9, -1, 1, 0, 40, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.beauty3Frames);
    FIVE_VARIANT_DECOR = addType(9, -1, 1, 0, 40, 0, 0, 0, 0, DECOR, UnitType.noUnit,
        Textures.gardenCrateFrames);

    // Military (menu 10): the recruits are trained where their gear is delivered
    school = addType(10, 24, 3, 4, 200, 4, 12, 0, 8, ARMY, UnitType.axeman,
        Textures.barracksFrames);
    trainingGround = addType(10, 24, 3, 4, 200, 4, 12, 0, 8, ARMY, UnitType.archer,
        Textures.fletchersShopFrames);
    library = addType(10, 24, 4, 4, 400, 4, 12, 0, 16, ARMY, UnitType.spearman,
        Textures.arenaFrames);
    WEAPONSMITH = addType(10, 24, 3, 3, 160, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.weaponsmithsShopFrames);
    ARMORER = addType(10, 24, 3, 3, 160, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.armorersShopFrames);
    temple = addType(10, 24, 3, 3, 300, 3, 12, 0, 8, ARMY, UnitType.horseman,
        Textures.barracksFrames);

    // Fortifications (menu 11)
    WALL = addType(11, -1, 1, 0, 200, 0, 0, 0, 0, WALLS, UnitType.noUnit, null);
    WALL_SEGMENT = addType(11, -1, 1, 0, 400, 0, 0, 0, 0, WALLS, UnitType.noUnit, null);
    GATE = addType(11, -1, 3, 0, 300, 0, 0, 0, 0, WALLS, UnitType.noUnit,
        Textures.gatehouseWoodenFrames);
    TOGGLE_GATE = addType(11, -1, 3, 0, 500, 0, 0, 0, 0, WALLS | SWITCH, UnitType.noUnit,
        Textures.gatehouseFrames);
    WATCHTOWER = addType(11, -1, 2, 1, 240, 0, 0, 0, 0, TOWER, UnitType.noUnit,
        Textures.watchTowerFrames);
    ARCHER_TOWER = addType(11, -1, 2, 2, 300, 0, 0, 0, 0, TOWER, UnitType.noUnit,
        Textures.guardTowerWoodenFrames);
    CANNON_TOWER = addType(11, -1, 2, 2, 400, 0, 0, 0, 0, TOWER, UnitType.noUnit,
        Textures.guardTowerFrames);
    MAGE_TOWER = addType(11, -1, 2, 2, 300, 0, 0, 0, 0, TOWER, UnitType.noUnit,
        Textures.magicTowerFrames);

    // Tools: the three toggles left of the categories
    firstToolType = addType(0, -1, 1, 0, 0, 0, 0, 0, 0, ROADS | DEFAULT, UnitType.noUnit, null);
    secondToolType = addType(0, -1, 1, 0, 0, 0, 0, 0, 0, GATHER, UnitType.noUnit, null);
    thirdToolType = addType(0, -1, 1, 0, 0, 0, 0, 0, 0, DEFAULT, UnitType.noUnit, null);

    // Buildings with no button of their own
    FORGE = addType(0, 23, 3, 3, 160, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.armorersShopFrames);
    HALL = addType(0, -1, 3, 4, 220, 0, 0, 0, 8, ARMY, UnitType.berserker, Textures.barracksFrames);
    DEPOT = addType(0, -1, 3, 2, 160, 0, 0, 0, 96, STORE_FLAGS, UnitType.noUnit,
        Textures.storageYardFrames);
    BATHHOUSE = addType(0, -1, 3, 2, 140, 0, 0, 0, 12, SERVICE, UnitType.noUnit,
        Textures.templeImage);
    BEACON = addType(0, 36, 1, 1, 100, 0, 0, 0, 0, SERVICE | CENTER, UnitType.noUnit,
        Textures.watchTowerFrames);

    // The great works, raised in 12 stages from the stone, wood and iron they are brought; each
    // has the button CityState hides once one stands
    MONUMENT = addType(9, 36, 4, 6, 800, 6, 12, 0, 20, GREAT, UnitType.noUnit,
        Textures.castleFrames);
    PALACE = addType(10, 36, 4, 6, 900, 6, 12, 0, 20, GREAT, UnitType.noUnit,
        Textures.universityFrames);
    CITADEL = addType(5, 36, 4, 6, 1000, 6, 12, 0, 20, GREAT, UnitType.noUnit,
        Textures.arenaFrames);
    CATHEDRAL = addType(10, 36, 4, 6, 900, 6, 12, 0, 20, GREAT, UnitType.noUnit,
        Textures.wizardsGuildFrames);

    // Workshops with no button of their own
    CHIMNEY = addType(0, 29, 2, 2, 120, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.woodburnersShopFrames);
    GLASSWORKS = addType(0, 29, 3, 3, 120, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.smelteryFrames);
    CHANDLERY = addType(0, 26, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.pillowMakersShopFrames);
    DYE_HOUSE = addType(0, 26, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.weaversShopFrames);
    DYE_WORKS = addType(0, 26, 3, 3, 100, 3, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.weaversShopFrames);
    SPINNERY = addType(0, 26, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.weaversShopFrames);
    PRESS = addType(0, 39, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit, Textures.wineryFrames);
    RACK = addType(0, 19, 1, 1, 60, 1, 12, 24, 8, WORK, UnitType.noUnit, Textures.smokehouseFrames);
    SHELF = addType(0, -1, 1, 1, 60, 0, 0, 0, 16, STORE_FLAGS, UnitType.noUnit,
        Textures.storageYardFrames);
    TABLE = addType(0, 18, 1, 1, 60, 1, 12, 24, 8, WORK, UnitType.noUnit, Textures.bakeryFrames);
    CART = addType(0, -1, 2, 1, 80, 0, 0, 0, 16, STORE_FLAGS, UnitType.noUnit,
        Textures.minecartFrames);
    SHOP = addType(0, -1, 2, 2, 100, 0, 0, 0, 24, SERVICE | STOCK, UnitType.noUnit,
        Textures.peddlersTentFrames);
    STALL = addType(0, -1, 2, 1, 80, 0, 0, 0, 12, SERVICE | STOCK, UnitType.noUnit,
        Textures.peddlersTentFrames);
    PILLAR = addType(0, -1, 1, 0, 100, 0, 0, 0, 0, DECOR, UnitType.noUnit, Textures.beauty4Frames);
    ROOF = addType(0, 22, 2, 2, 100, 2, 12, 24, 16, WORK, UnitType.noUnit,
        Textures.carpentersShopFrames);

    // What the map holds: graves, mines to claim and the lairs (GATHER and a yield: squads are
    // sent against them). The first entry names no type; it keeps the ids after it.
    addType(0, -1, 2, 0, 0, 0, 0, 0, 0, 0, UnitType.noUnit, null);
    // An unnamed entry with no flags is registered just before this one. Removing it would shift
    // every id from here on.
    ABANDONED_MINE = addType(0, -1, 3, 0, 100, 0, 0, 0, 0, HELP, UnitType.noUnit,
        Textures.abandonedMineFrames);
    CRYPT = addType(0, -1, 3, 0, 200, 0, 0, 0, 0, HELP, UnitType.noUnit, Textures.graveyardFrames);
    BARROW = addType(0, -1, 2, 0, 150, 0, 0, 0, 0, HELP, UnitType.noUnit, Textures.graveyardFrames);
    wallKind = addType(0, -1, 3, 8, 600, 0, 1, 0, 0, LAIR | GARRISON, UnitType.legionary,
        Textures.gatehouseFrames);
    GOBLIN_HUT = addType(0, -1, 3, 6, 300, 0, 1, 0, 0, LAIR | HOSTILE | RAID | CARRY,
        UnitType.raider, Textures.goblinHutFrames);
    bossLair = addType(0, -1, 4, 8, 1200, 0, 1, 0, 0, LAIR, UnitType.shaman,
        Textures.warlocksTowerFrames);
    trollCave = addType(0, -1, 3, 4, 500, 0, 1, 0, 0, LAIR | RAID, UnitType.berserker,
        Textures.trollsLairFrames);
    undeadCrypt = addType(0, -1, 3, 8, 400, 0, 1, 0, 0, LAIR | RAID, UnitType.legionary,
        Textures.graveyardFrames);
    // one tile: CityState.trySpawnSewer opens it on one free tile, which may lie at the map's edge
    beastDen = addType(0, -1, 1, 6, 400, 0, 1, 0, 0, LAIR | RAID, UnitType.warElephant,
        Textures.goblinHutFrames);

    // The diggers send their workers to the ore on the ground
    bakery = addType(1, 4, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.coalDiggerFrames);  // coal digger
    smithy = addType(1, 5, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.ironDiggerFrames);  // iron digger
    tannery = addType(1, 6, 3, 4, 160, 4, 12, 24, 24, WORK, UnitType.noUnit,
        Textures.goldDiggerFrames);  // gold digger

    // The other names of each type
    field = LUMBERJACK = lumberCamp = rawType1 = WOODCUTTER;
    woodcutter = FIFTH_TALL_PANEL_TYPE = rawType2 = FORESTER;
    chapel = quarry = rawType3 = QUARRY;
    butcherStall = MINE = mine = STONE_MINE;
    maltStall = COAL_MINE;
    hopGarden = IRON_MINE;
    apiary = GOLD_MINE;
    rawType5 = bakery;
    rawType6 = smithy;
    // rawType7 to rawType10 are the raw types that Tech.slots opens (CityState.refreshSlotButtons):
    // no tutorial step, food or first squad needs them (meat and leather come from the pigsty,
    // feathers from the poultry farm), and the quarry makes the great works' stone before them
    rawType7 = STONE_MINE;
    bakehouse = SECOND_TALL_PANEL_TYPE = rawType8 = HUNTER;
    mill = rawType9 = FISHERY;
    rawType10 = tannery;
    rawType4 = creamery;
    hunterLodge = farm = b = FIRST_TALL_PANEL_TYPE = FIELD_BUILDING = farmType1 = FARM;
    a = farmType2 = quarryYard;
    farmType3 = FIELD_FARM;
    farmType4 = VINEYARD;
    farmType5 = VINEYARD_ROWS;
    farmType6 = HOP_FARM;
    farmType7 = BEEHIVE;
    sawmill = foodType1 = MILL;
    SMITHY = ANVIL = foodType2 = limeKiln;
    WINDMILL = foodType3 = WATERMILL;
    carpenter = foodType4 = BAKERY;
    aG = foodType5 = STOVE;
    masonYard = aF = foodType6 = SMOKEHOUSE;
    foodType7 = smelter;
    gristMill = I = industryType1 = SAWMILL;
    ai = industryType2 = bakersHut;
    w = industryType3 = alehouse;
    l = industryType4 = FOUNDRY;
    industryType5 = meadery;
    malthouse = industryType6 = CHARCOAL_KILN;
    thatcher = aE = industryType7 = WEAVER;
    basketMaker = industryType8 = TAILOR;
    industryType9 = glassworks;
    industryType10 = roofer;
    // the yards whose 3x3 and 4x4 cells Building draws and Stockpile fills
    market = GRANARY = OVERLAY_3X3 = WIDE_PANEL_TYPE = SMALL_GARDEN = H = storageType1;
    garrison = ORCHARD = largeWithExit = OVERLAY_4X4 = WIDE_PANEL_TYPE_ALT = LARGE_GARDEN
        = storageType2 = WORKSHOP;
    MARKET = BUILDING_WINDOW = storageType4 = well;
    kiln = husbandryType1 = POULTRY_FARM;
    husbandryType2 = DAIRY_FARM;
    workshop = THIRD_TALL_PANEL_TYPE = husbandryType3 = SHEPHERD;
    husbandryType6 = dock;
    STABLE = KILN = husbandryType7 = cartwright;
    butcher = husbandryType8 = BUTCHER;
    husbandryType9 = TANNERY;
    // a house whose residents have all died (Building.damage) is an empty base house again, kept
    // empty for its abandon time, as a house that all its residents leave
    house = baseHouse = af = RUINS = infrastructureType1 = HOUSE;
    cistern = W = infrastructureType2 = WELL;
    // Building's drawing gives the STOREHOUSE a second frame column, which of the buildings' sprites
    // only the well's has (the storage yard's has one)
    STOREHOUSE = WELL;
    stable = taxOffice = infrastructureType3 = TREASURY;
    infrastructureType4 = shepherdHut;
    infrastructureType5 = GRAVEYARD;
    infrastructureType6 = Z;
    type51 = infrastructureType7;
    dairy = r = infrastructureType8 = SCHOOL;
    brewery = BED = s = infrastructureType10 = CLINIC;
    infrastructureType11 = Y;
    townHall = castle = panelsBuilding = at = infrastructureType12 = TOWN_HALL;
    vinegarWorks = U = alcoholType1 = BREWERY;
    alcoholType2 = weaver;
    alcoholType3 = leatherWorks;
    foundry = alcoholType4 = VAT;
    // the tutorial's hop plots are the oast house's
    ax = alcoholType5 = cidery;
    sheepPen = V = appealType1 = TEMPLE;
    d = appealType2 = CHAPEL;
    cowPen = appealType3 = TAVERN;
    fountain = e_2 = SWITCHABLE_DECOR = appealType5 = FOUNTAIN;
    FACING_DECOR = appealType6 = statue;
    MIRRORABLE_DECOR = appealType7 = BENCH;
    appealType8 = FOUR_VARIANT_DECOR;
    appealType9 = THREE_VARIANT_DECOR;
    appealType10 = TWO_VARIANT_DECOR;
    appealType11 = FIVE_VARIANT_DECOR;
    militaryType1 = school;
    militaryType2 = trainingGround;
    militaryType3 = library;
    apothecary = FOURTH_TALL_PANEL_TYPE = militaryType4 = WEAPONSMITH;
    potter = POTTERY = SIXTH_TALL_PANEL_TYPE = militaryType5 = ARMORER;
    ARMORY = armory = militaryType6 = temple;
    fortType1 = WALL;
    fortType2 = WALL_SEGMENT;
    DOOR = fortType3 = type49 = GATE;
    fortType4 = type50 = TOGGLE_GATE;
    barracks = ag = fortType5 = WATCHTOWER;
    archeryRange = fortType6 = ARCHER_TOWER;
    siegeEngine = areaAttackBuilding = fortType7 = CANNON_TOWER;
    fortType8 = MAGE_TOWER;
    BARRACKS = HALL;
    STORE = DEPOT;
    CASTLE = shrine = focusedBuilding = ba = appealType4 = MONUMENT;
    trainingBuilding = bb = militaryType7 = PALACE;
    FORTRESS = marketBuilding = bd = storageType3 = CITADEL;
    recruitOffice = recruitBuilding = bc = militaryType8 = CATHEDRAL;
    outpostKind = ABANDONED_MINE;
    stockpileKind = CRYPT;
    campKind = raidTarget = GOBLIN_HUT;
    // the tutorial's map holds one enemy building, the camp (MapGenerator's grid mode)
    tutorialBuilding = campKind;
    firstKind = bossLair;
    rangeStart = trollCave;
    // CityState.trySpawnSewer's lair: the one that spawnUnit gives no letter of its own, since the
    // sewer sends its own (msg.sewers0/1)
    sewer = rangeEnd = beastDen;
    // These names are computed from HOUSE rather than returned by addType. They stay right only
    // while the tier loop runs directly after HOUSE and Textures.houseFrames has at least five
    // entries.
    HUT = HOUSE + 1;
    COTTAGE = HOUSE + 2;
    DWELLING = HOUSE + 3;
    residence = HOUSE + 4;

    // Building's item table names the producers by what they make and take, then the stores.
    // The ores stand in it twice: first the diggers, then the mines.
    type1 = WOODCUTTER; type2 = FARM; type3 = QUARRY; type4 = HUNTER; type5 = FISHERY;
    type6 = bakery; type7 = smithy; type8 = tannery; type9 = SAWMILL; type10 = limeKiln;
    type11 = WEAPONSMITH; type12 = ARMORER; type13 = cartwright; type14 = school;
    type15 = library; type16 = trainingGround; type17 = temple; type18 = MILL; type19 = STONE_MINE;
    type20 = COAL_MINE; type21 = IRON_MINE; type22 = GOLD_MINE; type23 = BAKERY; type24 = smelter;
    type25 = leatherWorks; type26 = WEAVER; type27 = SMOKEHOUSE; type28 = alehouse;
    type29 = meadery; type30 = CHARCOAL_KILN; type31 = roofer; type32 = bakersHut;
    type33 = glassworks; type34 = TAILOR; type35 = WELL; type36 = POULTRY_FARM; type37 = SHEPHERD;
    type38 = dock; type39 = cidery; type40 = creamery; type41 = VAT; type42 = BREWERY;
    type43 = weaver; type44 = quarryYard; type45 = CLINIC; type46 = storageType1; type47 = WORKSHOP;
    type48 = well;

    // The map colours name the types in their own letters
    typeAK = WOODCUTTER; typeAL = FORESTER; typeAI = QUARRY; typeAJ = STONE_MINE; typeAE = aE;
    typeAF = aF; typeAG = aG; typeA = a; typeB = b; typeC2 = COAL_MINE; typeD = d; typeE2 = e_2;
    typeF2 = IRON_MINE; typeL = l; typeM = GOLD_MINE; typeO2 = HUNTER; typeN = FISHERY;
    typeQ = creamery; typeR = r; typeS = s; typeT = FIELD_FARM; typeU = VINEYARD;
    typeAu = VINEYARD_ROWS; typeW = w; typeFAlt = HOP_FARM; typeGAlt = BEEHIVE; typeHAlt = H;
    typeIAlt = I; typeJAlt = SMALL_GARDEN; typeKAlt = LARGE_GARDEN; typeLAlt = farmType10;
    typeMAlt = MILL; typeNAlt = limeKiln; typeOAlt = WATERMILL; typePAlt = BAKERY;
    typeQAlt = smelter; typeRAlt = CHARCOAL_KILN; typeSAlt = TAILOR; typeTAlt = glassworks;
    typeUAlt = U; typeVAlt = V; typeXAlt = roofer; typeAC = WORKSHOP; typeAD = TRADING_POST;
    typeAE2 = POULTRY_FARM; typeAF2 = af; typeAG2 = ag; typeAH = DAIRY_FARM; typeAI2 = ai;
    typeAJ2 = SHEPHERD; typeAK2 = husbandryType4; typeAL2 = husbandryType5; typeAo = dock;
    typeAp = cartwright; typeAq = BUTCHER; typeBe = TANNERY; typeAr = HUT; typeAt = at;
    typeBa = ba; typeBb = bb; typeBc = bc; typeBd = bd; typeAv = COTTAGE; typeV2 = DWELLING;
    typeP = residence; typeAy = WELL; typeAz = TREASURY; typeAx = ax; typeAw = shepherdHut;
    typeAA = GRAVEYARD; typeAO = Z; typeAP = infrastructureType7; typeAQ = infrastructureType9;
    typeAR = Y; typeAS = weaver; typeAT = leatherWorks; typeAU = VAT; typeAV = cidery;
    typeAW = TAVERN; typeAX = statue; typeAY = BENCH;

    int n = count();
    // The array is sized only after the last registration, so every id has an entry.
    built = new boolean[n];
    // TileMap.initColors holds the spots of each type's sprite: channelA the x, channelB the y
    TileMap.initColors();
    // iconOffsetX and fireOffsetX become the very same array as channelA (likewise the Y pair and
    // channelB), so a write through any one of these names changes the other two. They also share
    // every spot: a type's production icons and fires are drawn at the same places.
    iconOffsetX = fireOffsetX = channelA;
    iconOffsetY = fireOffsetY = channelB;
  }

  /**
   * Takes the names from the current language again; the ids stay as they are.
   */
  public static void reload()
  {
    // This uses the same id-based keys as addType, so the ids must not have changed since
    // registration. Only the name field is rewritten.
    for (int t = 0; t < count(); t++)
    {
      get(t).name = Strings.translate("bt.name" + t);
    }
  }

  /**
   * Starts a game with nothing built or unlocked yet; CityState then sets what the map already
   * holds. The types are the same in every region and with every setting.
   */
  public static void init(int regionId, Object settings)
  {
    militaryUnlocked = false;
    slotBonus = 0;
    // The array is sized from the registry, so registerAll must already have run. It starts every
    // unique type as not yet built.
    built = new boolean[count()];
    // Clears any category and building picked in the previous game.
    select(0, null);
  }

  /**
   * Remembers the build menu category and the building the player has picked; select(0, null)
   * clears both.
   */
  public static void select(int category, Object building)
  {
    selectedCategory = category;
    selection = building;
  }

  public static int count()
  {
    return registry.size();
  }

  /**
   * The registry must already exist, so this is only called from inside registerAll. menu is the
   * build menu category (0 for none) and work the employment category (-1 for none).
   */
  private static int addType(int menu, int work, int size, int staff, int health, int cycle,
                             int yield, int secondaryYield, int capacity, int flags, byte unit,
                             Object sprite)
  {
    // The new entry is appended at the current size, so the returned id always equals its index in
    // the list.
    int ret = registry.size();
    registry.add(ret, new BuildingTypes(menu, work, size, staff, health, cycle, yield,
        secondaryYield, capacity, flags, unit, sprite, Strings.translate("bt.name" + ret)));
    return ret;
  }

  private final int menu;
  private final int work;
  private final int size;
  private final int staff;
  private final int health;
  private final int cycle;
  private final int yield;
  private final int secondaryYield;
  private final int capacity;
  private final int flags;
  private final byte unit;
  private final Object sprite;
  /**
   * The name is not final because reload replaces it when the language changes.
   */
  private String name;

  private BuildingTypes(int menu, int work, int size, int staff, int health, int cycle, int yield,
                        int secondaryYield, int capacity, int flags, byte unit, Object sprite,
                        String name)
  {
    this.menu = menu;
    this.work = work;
    this.size = size;
    this.staff = staff;
    this.health = health;
    this.cycle = cycle;
    this.yield = yield;
    this.secondaryYield = secondaryYield;
    this.capacity = capacity;
    this.flags = flags;
    this.unit = unit;
    this.sprite = sprite;
    this.name = name;
  }

  /**
   * Throws for an id outside 0 to count() - 1, and fails before registerAll has created the
   * registry.
   */
  private static BuildingTypes get(int type)
  {
    return (BuildingTypes) registry.get(type);
  }

  private static boolean has(int type, int flag)
  {
    // When the mask holds several flags, this is true if any one of them is set. getIconCount and
    // getUpkeep depend on that.
    return (get(type).flags & flag) != 0;
  }

  // Names

  public static String getName(int type)
  {
    return get(type).name;
  }

  public static String getDisplayName(int type)
  {
    return getName(type);
  }

  public static String nameOf(int type)
  {
    return getName(type);
  }

  /**
   * The tooltip of a build menu slot: the name, then the full staff and hit points of the type.
   */
  public static TextPanel describe(int type)
  {
    TextPanel panel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
    panel.addLine(getName(type), 0);
    // Both placeholders get the type's full value, because the tooltip describes a type and not a
    // placed building. Types with no staff or no health leave out that line.
    if (getMaxStaff(type) > 0)
    {
      panel.addLine(Strings.format("building.staff", Integer.valueOf(getMaxStaff(type)),
          Integer.valueOf(getMaxStaff(type))), 0);
    }
    if (getMaxHealth(type) > 0)
    {
      panel.addLine(Strings.format("building.hp", Integer.valueOf(getMaxHealth(type)),
          Integer.valueOf(getMaxHealth(type))), 0);
    }
    return panel;
  }

  // Sprites

  /**
   * The first frame of the type's sprite set, or null for types drawn some other way.
   */
  public static Texture2 getSprite(int type)
  {
    Object sprite = get(type).sprite;
    if (sprite instanceof Texture2[])
    {
      Texture2[] frames = (Texture2[]) sprite;
      // An empty frame set is treated like a missing sprite.
      return frames.length > 0 ? frames[0] : null;
    }
    // A null sprite (walls, tools, the unnamed entry) comes back as null. Any object other than a
    // Texture2 or a Texture2[] would make this cast throw ClassCastException.
    return (Texture2) sprite;
  }

  public static Texture2 getIcon(int type)
  {
    return getSprite(type);
  }

  public static int getIconCount(int type)
  {
    // Only producers and houses report icons. The count is the length of the type's spot array, so
    // this depends on initColors having filled a row for the type.
    return has(type, PRODUCER | HOUSE_FLAG) ? iconOffsetX[type].length : 0;
  }

  public static boolean hasEmptyPlot(int type)
  {
    return has(type, PLOT);
  }

  public static boolean hasMirroredLayout(int type)
  {
    return has(type, MIRROR);
  }

  public static boolean isCenteredSprite(int type)
  {
    return has(type, CENTER);
  }

  // Footprint

  public static int sizeOf(int type)
  {
    return get(type).size;
  }

  public static int getFootprint(int type)
  {
    return sizeOf(type);
  }

  public static int getTileSpan(int type)
  {
    return sizeOf(type);
  }

  /**
   * How far around its footprint a building's people go: the monsters of a lair roam the land
   * around it, the others stay at their door.
   */
  public static int getFootprintRadius(int type)
  {
    // A GATHER type's area reaches its side plus 4 tiles beyond each edge. For bossLair (side 4)
    // that is 8, an area 20 tiles across. The GATHER tool type, with side 1, gets 5.
    return has(type, GATHER) ? sizeOf(type) + 4 : 1;
  }

  /**
   * Whether (x, y) lies in the area of a building of this type placed at (minX, minY): its square
   * widened by the footprint radius on every side.
   */
  public static boolean isInFootprint(int type, int minX, int minY, int x, int y)
  {
    int radius = getFootprintRadius(type);
    int size = sizeOf(type);
    // The bounds are half-open on the far side. For side 3 and radius 1 at minX 10, x runs from 9
    // to 13 inclusive, five tiles.
    return x >= minX - radius && x < minX + size + radius
        && y >= minY - radius && y < minY + size + radius;
  }

  public static boolean contains(int type, int minX, int minY, int x, int y)
  {
    return isInFootprint(type, minX, minY, x, y);
  }

  public static boolean isInRegion(int type, int minX, int minY, int x, int y)
  {
    return isInFootprint(type, minX, minY, x, y);
  }

  // Staff, health and room

  public static int getMaxStaff(int type)
  {
    return get(type).staff;
  }

  public static int maxStaff(int type)
  {
    return getMaxStaff(type);
  }

  public static int workerSlots(int type)
  {
    return getMaxStaff(type);
  }

  public static int countSlots(int type)
  {
    return getSlotCount(type);
  }

  /**
   * The staff places, and for squad buildings the extra places research gives. A house keeps the
   * places it was built with through its tiers, one for each group of people on the way in.
   */
  public static int getSlotCount(int type)
  {
    if (has(type, HOUSE_FLAG))
    {
      // Every house tier answers with the base house's 4 places, even though tier t has 4 + 2t
      // staff.
      return getMaxStaff(baseHouse);
    }
    // Only SQUAD types take the research bonus. For example, library has 4 staff, so with a bonus
    // of 2 it has 6 places.
    return getMaxStaff(type) + (has(type, SQUAD) ? slotBonus : 0);
  }

  public static void setSlotCount(int slots)
  {
    slotBonus = slots;
  }

  public static int getMaxHealth(int type)
  {
    return get(type).health;
  }

  public static int getMaxHp(int type)
  {
    return getMaxHealth(type);
  }

  public static int maxHealth(int type)
  {
    return getMaxHealth(type);
  }

  public static int getMaxIntegrity(int type)
  {
    return getMaxHealth(type);
  }

  /**
   * The hit points a damaged building wins back in a day, up to its full health.
   */
  public static int dailyOutput(int type)
  {
    return getMaxHealth(type);
  }

  /**
   * A new building starts at full health; Building keeps its hit points in its category field.
   */
  public static int getCategory(int type)
  {
    return getMaxHealth(type);
  }

  public static int categoryOf(int type)
  {
    // This is the employment category (work). getCategory, by contrast, returns the hit points.
    return get(type).work;
  }

  public static int capacity(int type)
  {
    return get(type).capacity;
  }

  public static int getCapacity(int type)
  {
    return capacity(type);
  }

  public static int getPopulation(int type)
  {
    return capacity(type);
  }

  // Production

  public static int getCycleTicks(int type)
  {
    return get(type).cycle;
  }

  public static int getYield(int type)
  {
    return get(type).yield;
  }

  public static int getSecondaryYield(int type)
  {
    return get(type).secondaryYield;
  }

  public static int getProductionValue(int type)
  {
    return getYield(type);
  }

  /**
   * Units made in a period of 43200 ticks with full staff, rounded up.
   */
  public static int getDailyOutput(int type)
  {
    int cycle = getCycleTicks(type);
    // This guard keeps a cycle of 0 from dividing by zero. The lairs carry a yield of 1 with cycle
    // 0, and storage types have cycles but no PRODUCER flag, so both kinds make 0.
    if (cycle <= 0 || !has(type, PRODUCER))
    {
      return 0;
    }
    // This is the full staff's yield divided by the cycle, rounded up. WOODCUTTER: (12 * 4 + 3) /
    // 4 = 12. dock: (12 * 3 + 1) / 2 = 18, since its cycle of 2 is smaller than its staff of 3.
    return (getYield(type) * getMaxStaff(type) + cycle - 1) / cycle;
  }

  /**
   * Coins a day for the staff of squads, towers and the great works.
   */
  public static int getUpkeep(int type)
  {
    // Ten coins per staff place: 40 for school, 10 for WATCHTOWER, 60 for a great work. wallKind
    // carries GARRISON, so its 8 places count as 80. TOWN_HALL has none of these flags, so it
    // costs nothing despite its staff of 4.
    return has(type, SQUAD | GARRISON | GREAT_WORK) ? 10 * getMaxStaff(type) : 0;
  }

  /**
   * Coins to place one building: its hit points for each tile of its side, so the tools cost
   * nothing.
   */
  public static int getCost(int type)
  {
    // Health is multiplied by the side, not by the area. WOODCUTTER costs 120 * 3 = 360 and
    // TOWN_HALL 600 * 4 = 2400.
    return getMaxHealth(type) * sizeOf(type);
  }

  /**
   * The item whose city stock the HUD shows beside the coins while a slot of the type is picked:
   * the item GameTables.buildCategoryList shows for the type's employment category, or -1 for a
   * type with no category or a category shown without an item.
   */
  public static byte getStockIndex(int type)
  {
    // The table is indexed by the employment category, so it needs an entry for every work value
    // addType receives. The highest is 39 and the table has 40 entries. A larger work value would
    // throw ArrayIndexOutOfBoundsException. A -1 entry means no item is shown. The table is
    // rebuilt on every call.
    byte[] items = {Item.categoryItem0, Item.categoryItem1, Item.categoryItem2, Item.categoryItem3,
        Item.categoryItem4, Item.categoryItem5, Item.categoryItem6, Item.categoryItem7,
        Item.categoryItem8, Item.categoryItem9, Item.categoryItem10, Item.categoryItem11,
        Item.categoryItem12, Item.categoryItem13, Item.categoryItem14, Item.categoryItem15,
        Item.categoryItem16, Item.categoryItem17, Item.categoryItem18, Item.categoryItem19,
        Item.categoryItem20, Item.categoryItem21, Item.categoryItem22, Item.categoryItem23,
        Item.categoryItem24, Item.categoryItem25, Item.categoryItem26, Item.categoryItem2,
        Item.categoryItem28, Item.categoryItem29, -1, -1, Item.categoryItem32, -1, -1,
        Item.categoryItem35, Item.categoryItem36, -1, -1, -1};
    int work = get(type).work;
    // Types registered with work -1 (houses, decor, walls, towers, lairs) get -1 without touching
    // the table.
    return work < 0 ? -1 : items[work];
  }

  // Kinds

  public static boolean isHouse(int type)
  {
    return has(type, HOUSE_FLAG);
  }

  public static boolean isHouseType(int type)
  {
    return isHouse(type);
  }

  /**
   * The houses, as Building and Spell call them: they make the residents (placing one finds the
   * spot its people come from, razing one takes its people from the city) and the spells work
   * on them.
   */
  public static boolean isProducer(int type)
  {
    return isHouse(type);
  }

  public static boolean isProductive(int type)
  {
    return isHouse(type);
  }

  public static boolean hasProduction(int type)
  {
    return has(type, PRODUCER);
  }

  public static boolean isGatherer(int type)
  {
    return has(type, GATHER);
  }

  public static boolean isMonument(int type)
  {
    return has(type, GREAT_WORK);
  }

  public static boolean isMilitary(int type)
  {
    return has(type, MILITARY);
  }

  public static boolean isEnemyBuilding(int type)
  {
    return has(type, ENEMY);
  }

  public static boolean isHostileCamp(int type)
  {
    return has(type, HOSTILE);
  }

  public static boolean isRaidType(int type)
  {
    return has(type, RAID);
  }

  public static boolean spawnsUnits(int type)
  {
    return has(type, SPAWN);
  }

  public static boolean spawnsCarriers(int type)
  {
    return has(type, CARRY);
  }

  public static boolean isBarracks(int type)
  {
    return has(type, SQUAD);
  }

  public static boolean isSquadBuilding(int type)
  {
    return isBarracks(type);
  }

  public static boolean hasSquad(int type)
  {
    return isBarracks(type);
  }

  public static boolean hasGarrison(int type)
  {
    return has(type, GARRISON);
  }

  public static boolean isGarrison(int type)
  {
    return hasGarrison(type);
  }

  /**
   * The unit a building's squad is made of, or UnitType.noUnit for buildings without one.
   */
  public static byte getUnitType(int type)
  {
    return get(type).unit;
  }

  public static byte getSquadType(int type)
  {
    return getUnitType(type);
  }

  public static byte unitTypeFor(int type)
  {
    return getUnitType(type);
  }

  public static byte getSide(int type)
  {
    return getUnitType(type);
  }

  public static int factionOf(int type)
  {
    // This gives the employment category as well, not a side or owner.
    return categoryOf(type);
  }

  public static boolean hostsFeast(int type)
  {
    return has(type, FEAST);
  }

  public static boolean isFillable(int type)
  {
    return has(type, FILL);
  }

  public static boolean isCounted(int type)
  {
    return has(type, COUNTED);
  }

  public static boolean isExchangeType(int type)
  {
    return has(type, EXCHANGE);
  }

  public static boolean isToggleType(int type)
  {
    return has(type, TOGGLE);
  }

  public static boolean isSwitchable(int type)
  {
    return has(type, SWITCH);
  }

  public static boolean hasRoads(int type)
  {
    return has(type, ROADS);
  }

  public static boolean needsRoad(int type)
  {
    return has(type, NEEDS_ROAD);
  }

  public static boolean needsConstruction(int type)
  {
    return has(type, CONSTRUCT);
  }

  public static boolean canUpgrade(int type)
  {
    return needsConstruction(type);
  }

  public static boolean canBoost(int type)
  {
    return has(type, BOOST);
  }

  public static boolean hasPower(int type)
  {
    return has(type, POWER);
  }

  public static boolean canShutDown(int type)
  {
    return hasPower(type);
  }

  public static boolean hasToggle(int type)
  {
    return hasPower(type);
  }

  public static boolean hasStock(int type)
  {
    return has(type, STOCK);
  }

  public static boolean hasHelp(int type)
  {
    return has(type, HELP);
  }

  public static boolean isAvailable(int type)
  {
    return hasHelp(type);
  }

  // Unlocking

  public static boolean isEnabledDefault(int type)
  {
    return has(type, DEFAULT);
  }

  /**
   * The military and fortification menus open with the town hall; each one of a kind building
   * can be placed while none stands.
   */
  public static boolean isUnlocked(int type)
  {
    int menu = get(type).menu;
    // PALACE and CATHEDRAL are registered in menu 10, so they stay locked until the military
    // opens, even while none stands. Types with menu 0 are never held back here.
    if ((menu == 10 || menu == 11) && !militaryUnlocked)
    {
      return false;
    }
    // built is indexed by type id. It is null until registerAll or init has run. A UNIQUE type is
    // refused only once its entry has been set to true.
    return !has(type, UNIQUE) || !built[type];
  }

  public static void setMilitaryUnlocked(boolean unlocked)
  {
    militaryUnlocked = unlocked;
  }

  /**
   * shrine is an alias of MONUMENT, trainingBuilding of PALACE, recruitOffice of CATHEDRAL and
   * marketBuilding of CITADEL. So each of these setters marks one great work.
   */
  public static void setShrineBuilt(boolean b)
  {
    built[shrine] = b;
  }

  public static void setTrainingBuilt(boolean b)
  {
    built[trainingBuilding] = b;
  }

  public static void setRecruitBuilt(boolean b)
  {
    built[recruitOffice] = b;
  }

  public static void setMarketBuilt(boolean b)
  {
    built[marketBuilding] = b;
  }
}
