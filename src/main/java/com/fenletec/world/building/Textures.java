/*
 * Holds the game's shared sprite sheets, fonts and a few panel colours as static fields. It loads
 * them from image paths at startup and releases part of them at shutdown. loadAll must run first:
 * it initialises Texture2, then builds most sheets through loadImage, loadImageGrid and helpers
 * that turn a short name into a file path plus a grid of columns and rows. loadHaulerSprites,
 * initFlags and loadTerrain fill their own fields outside loadAll; initFlags and loadTerrain
 * release their earlier textures before replacing them, and loadTerrain skips the work while the
 * requested side is unchanged. disposeAll releases the flags, atlases, overlay, fonts, terrain and
 * water frames, and drawWindowFrame paints a panel from the loaded window strips and the frame
 * colours.
 */
package com.fenletec.world.building;

import com.fenletec.data.Item;
import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Log;
import com.fenletec.engine.Texture2;
import com.fenletec.ui.BitmapFont;
import com.fenletec.game.SplashScreen;

/**
 * Holds only static fields and static methods, and every field starts null, zero or false until a
 * loader assigns it. Anything read before loadAll, loadHaulerSprites, initFlags or loadTerrain has
 * run is still null.
 */
public final class Textures {
	/**
	 * drawWindowFrame uses this as the panel fill and draws it before the lines and strips, so
	 * they sit on top of it. Being public and final, other code shares this one instance.
	 */
	public static final Color shadowTint = Color.fromFloats(0.07f, 0.065f, 0.05f, 0.65f);
    /**
     * frameColorLight and frameColorDark are private and read only by drawWindowFrame. It draws
     * them as a pair of adjacent one-pixel lines, light at y + 40 and dark at y + 41, and reuses
     * the dark colour for the line above the bottom strip.
     */
    private static Color frameColorLight = Color.fromFloats(0.7f, 0.65f, 0.5f, 0.75f);
    private static Color frameColorDark = Color.fromFloats(0.0f, 0.0f, 0.0f, 0.4f);
    public static final Color dimOverlay = Color.fromFloats(0.0f, 0.0f, 0.0f, 0.5f);
    public static final Color panelBackground = Color.fromFloats(0.09f, 0.1f, 0.1f, 0.85f);
    public static final Color darkPanel = Color.fromFloats(0.05f, 0.06f, 0.06f, 0.95f);
    public static final Color paleShadow = Color.fromFloats(0.07f, 0.065f, 0.05f, 0.45f);
    public static final Color lightShade = Color.fromFloats(0.0f, 0.0f, 0.0f, 0.3f);
    public static final Color white = Color.fromFloats(1.0f, 1.0f, 1.0f, 1.0f);
    /**
     * charH through charR are eleven single chars with no initialiser, so each holds the zero char
     * until other code assigns it.
     */
    public static char charH;
    public static char charI;
    public static char charJ;
    public static char charK;
    public static char charL;
    public static char charM;
    public static char charN;
    public static char charO;
    public static char charP;
    public static char charQ;
    public static char charR;
    /**
     * The static initializer allocates this with length 7, so it exists before loadAll or any
     * other method runs. Its cells start as the zero char.
     */
    public static char[] charBuffer;
    /**
     * loadAll sets this from the stored "new_title" setting. It is true when the stored value was
     * anything other than "yes", and in that case title_old.png is the image loaded into
     * titleImage.
     */
    public static boolean newTitle;
    public static Texture2 titleImage;
    public static Texture2 categoryIcons;
    /**
     * Holds eight frames, water_0 to water_7. loadAll builds them with the fourth constructor
     * argument true, and disposeAll releases them one by one without clearing the slots.
     */
    public static Texture2[] waterFrames;
    public static Texture2 logoImage;
    public static Texture2 mainMenuShadow;
    public static Texture2 mainMenuShadowDown;
    public static Texture2 mainMenuBack;
    public static Texture2 wellFrames;
    public static Texture2 taxOfficeImage;
    public static Texture2 constabularyImage;
    public static Texture2 townHallImage;
    public static Texture2[] scarecrowFrames;
    public static Texture2[] castleFrames;
    public static Texture2[] universityFrames;
    public static Texture2[] arenaFrames;
    public static Texture2[] wizardsGuildFrames;
    public static Texture2 builderFrames;
    public static Texture2 mapCursor;
    public static Texture2[] treeStumpFrames;
    public static Texture2[] birchStumpFrames;
    public static Texture2[] pineFrames;
    public static Texture2[] cypressFrames;
    public static Texture2 aviaristWalkFrames;
    public static Texture2 aviaristFeedFrames;
    public static Texture2 aviaristGatherFrames;
    public static Texture2 merchantWalkFrames;
    public static Texture2 woodcutterWalkFrames;
    public static Texture2 woodcutterCutFrames;
    public static Texture2 woodcutterDragFrames;
    public static Texture2 growerWalkFrames;
    public static Texture2 growerCarryAppleFrames;
    public static Texture2 growerCarryTurnipFrames;
    public static Texture2 growerCarryGrainFrames;
    public static Texture2 growerCarryCottonFrames;
    public static Texture2 growerGetAppleFrames;
    /**
     * Indexed by Item constants and sized by Item.count(). Only loadHaulerSprites fills it, and
     * any item not listed there keeps a null slot.
     */
    public static Texture2[] haulerCarryFrames;
    public static Texture2 growerGatherFrames;
    public static Texture2 growerPlantFrames;
    public static Texture2 foresterWalkFrames;
    public static Texture2 foresterPlantFrames;
    public static Texture2 foresterDeathFrames;
    public static Texture2[] peddlersTentFrames;
    public static Texture2[] storageYardFrames;
    public static Texture2 stoneFrames;
    public static Texture2 coalFrames;
    public static Texture2 ironOreFrames;
    public static Texture2 goldFrames;
    public static Texture2 appleTreeFrames;
    public static Texture2 appleLeavesFrames;
    public static Texture2 goblinRoadFrames;
    public static Texture2 roadFrames;
    public static Texture2 fancyRoadFrames;
    public static Texture2 smallButtonFrames;
    public static Texture2 spellFrames;
    public static Texture2 checkFrames;
    public static Texture2 labelBackImage;
    public static Texture2 campfireFrames;
    public static Texture2 itemGridImage;
    public static Texture2 buttonSprite;
    // the squads overview's dismiss button has a third, disabled frame, as the menu button has
    public static Texture2 dismissButtonSprite;
    public static Texture2 toggleFrames;
    public static Texture2 menuIconFrames;
    public static Texture2 toggleSprite;
    public static Texture2 techCategoryFrames;
    public static Texture2 toggleOverlay;
    public static Texture2 itemsFrames;
    public static Texture2 itemIconFrames;
    public static Texture2 itemIconSmallFrames;
    public static Texture2 grainPlotFrames;
    public static Texture2 cottonPlotFrames;
    public static Texture2 turnipPlotFrames;
    public static Texture2 grapesPlotFrames;
    public static Texture2 hopsPlotFrames;
    public static Texture2[] woodcuttersLodgeFrames;
    public static Texture2[] forestersLodgeFrames;
    public static Texture2[] herbalistsShopFrames;
    public static Texture2[] masonryFrames;
    public static Texture2[] coalDiggerFrames;
    public static Texture2[] ironDiggerFrames;
    public static Texture2[] goldDiggerFrames;
    public static Texture2[] sawmillFrames;
    public static Texture2 sawmillSawFrames;
    public static Texture2 personShadow;
    public static Texture2 personShadowBig;
    public static Texture2[] treeFrames;
    public static Texture2[] saplingFrames;
    public static Texture2[] birchFrames;
    public static Texture2[] birchSaplingFrames;
    public static Texture2 mainMenuButton;
    public static Texture2[] growersLodgeFrames;
    public static Texture2[] aviaryFrames;
    public static Texture2[] millFrames;
    public static Texture2[] huntersLodgeFrames;
    public static Texture2 millWingsFrames;
    public static Texture2[] shepherdsLodgeFrames;
    public static Texture2[] weaversShopFrames;
    public static Texture2[] woodburnersShopFrames;
    public static Texture2[] ciderBreweryFrames;
    public static Texture2 ciderTankFrames;
    public static Texture2[] beerBreweryFrames;
    public static Texture2 beerTankFrames;
    public static Texture2[] meadBreweryFrames;
    public static Texture2 meadTankFrames;
    public static Texture2[] wineryFrames;
    public static Texture2 wineryTankFrames;
    public static Texture2[] oastHouseFrames;
    public static Texture2[] apothecaryFrames;
    public static Texture2 smokeWhiteFrames;
    public static Texture2[] bakeryFrames;
    public static Texture2 smokeBlackFrames;
    public static Texture2 smokeBlackSmallFrames;
    public static Texture2[] dairyFrames;
    public static Texture2 dairyAnimFrames;
    public static Texture2 horseAnimFrames;
    public static Texture2[] carpentersShopFrames;
    public static Texture2[] pillowMakersShopFrames;
    public static Texture2[] smelteryFrames;
    public static Texture2[] mintFrames;
    public static Texture2 npcSelectionFrames;
    public static Texture2[] smokehouseFrames;
    public static Texture2[] pigstryFrames;
    public static Texture2 checkSprite;
    public static Texture2 fenceFrames;
    public static Texture2 metalFenceFrames;
    public static Texture2 gardenFrames;
    public static Texture2 goblinFenceFrames;
    public static Texture2 stockadeFrames;
    public static Texture2 stoneWallFrames;
    public static Texture2 stoneWallDamagedFrames;
    /**
     * Holds eleven variants, house_0 to house_10, each a 2 by 2 grid. This is the only building
     * set loaded through the four-argument loadBuildingFrames.
     */
    public static Texture2[] houseFrames;
    public static Texture2 housePlotFrames;
    public static Texture2[] goblinHutFrames;
    /**
     * Holds two 6 by 5 grids loaded directly by index: border_0 into slot 0 and border_1 into slot
     * 1.
     */
    public static Texture2[] shieldBorderFrames;
    public static Texture2 stoneTilesFrames;
    public static Texture2 terrainPlants;
    public static Texture2 garbageFrames;
    public static Texture2 waterPlantsFrames;
    /**
     * Has nine slots, but loadAll fills only indexes 0 to 5 and 8. Slots 6 and 7 stay null, so
     * code drawing a selection must not pick those indexes.
     */
    public static Texture2[] selectionFrames;
    public static Texture2 appealFrames;
    public static Texture2 haulerWalkFrames;
    public static Texture2 minerWalkFrames;
    public static Texture2 minerGetStoneFrames;
    public static Texture2 minerCarryStoneFrames;
    public static Texture2 minerCarryIronOreFrames;
    public static Texture2 minerCarryGoldFrames;
    public static Texture2 minerCarryCoalFrames;
    public static Texture2 peddlerWalkFrames;
    public static Texture2 taxCollectorWalkFrames;
    public static Texture2 chickenEatFrames;
    public static Texture2 chickenWalkFrames;
    public static Texture2 goatEatFrames;
    public static Texture2 goatWalkFrames;
    public static Texture2 sheepEatFrames;
    public static Texture2 sheepWalkFrames;
    public static Texture2 sheepEatNakedFrames;
    public static Texture2 sheepWalkNakedFrames;
    public static Texture2 roosterEatFrames;
    public static Texture2 roosterWalkFrames;
    public static Texture2 boarEatFrames;
    public static Texture2 boarWalkFrames;
    public static Texture2 shepherdWalkFrames;
    public static Texture2 shepherdCarryWoolFrames;
    public static Texture2 shepherdCarryMilkFrames;
    public static Texture2 shepherdCarryPigFrames;
    public static Texture2 shepherdCarryTurnipFrames;
    public static Texture2 shepherdGetWoolFrames;
    public static Texture2 shepherdFeedFrames;
    public static Texture2 emigrantWalkFrames;
    public static Texture2 immigrantWalkFrames;
    public static Texture2 emigrantFemaleWalkFrames;
    public static Texture2 immigrantFemaleWalkFrames;
    /**
     * Holds eighteen walk sheets, citizen/walk_0 to walk_17. Each is 8 columns by the 5 rows that
     * loadNpcSprite always uses.
     */
    public static Texture2[] citizenWalkFrames;
    public static Texture2 pigEatFrames;
    public static Texture2 pigWalkFrames;
    public static Texture2 pigletEatFrames;
    public static Texture2 pigletWalkFrames;
    public static Texture2 pigLargeEatFrames;
    public static Texture2 pigLargeWalkFrames;
    public static Texture2 turkeyEatFrames;
    public static Texture2 turkeyWalkFrames;
    public static Texture2 hunterWalkFrames;
    public static Texture2 hunterCarryBoarFrames;
    public static Texture2 hunterCarryTurkeyFrames;
    public static Texture2 hunterCarryRabbitFrames;
    public static Texture2 hunterShootFrames;
    public static Texture2 hunterGetTurkeyFrames;
    public static Texture2 rabbitIdleFrames;
    public static Texture2 rabbitWalkFrames;
    public static Texture2 rabbitDeadImage;
    public static Texture2 turkeyDeadImage;
    public static Texture2 boarDeadImage;
    public static Texture2 beauty1Frames;
    public static Texture2 beauty2Frames;
    public static Texture2 beauty3Frames;
    public static Texture2 beauty4Frames;
    public static Texture2 gardenCrateFrames;
    public static Texture2 benchFrames;
    public static Texture2[] fishingQuayFrames;
    public static Texture2 fishermanWalkFrames;
    public static Texture2 fishermanCarryFishFrames;
    public static Texture2 fishingFrames;
    public static Texture2 fishFrames;
    public static Texture2 eggsImage;
    public static Texture2 feathersImage;
    public static Texture2 aviaristCarryEggsFrames;
    public static Texture2 aviaristCarryFeathersFrames;
    public static Texture2 statusFrames;
    public static Texture2 parchmentImage;
    public static Texture2 mapDecorationsFrames;
    public static Texture2 mapBorderFrames;
    public static Texture2[] marketplaceFrames;
    public static Texture2[] fletchersShopFrames;
    public static Texture2[] weaponsmithsShopFrames;
    public static Texture2[] armorersShopFrames;
    public static Texture2[] stablesFrames;
    public static Texture2[] barracksFrames;
    public static Texture2 tradeRoutesFrames;
    public static Texture2 unitBorderImage;
    public static Texture2 borderAtHomeImage;
    public static Texture2 numberOverlayImage;
    public static Texture2 gatehouseFrames;
    public static Texture2[] gatehouseWoodenFrames;
    public static Texture2[] guardTowerFrames;
    public static Texture2[] guardTowerWoodenFrames;
    public static Texture2[] magicTowerFrames;
    public static Texture2 squadIconsFrames;
    public static Texture2 squadButtonFrames;
    public static Texture2 bridgeFrames;
    public static Texture2 roadblockImage;
    public static Texture2 statIcons;
    public static Texture2 skeletonWalkFrames;
    public static Texture2 skeletonIdleFrames;
    public static Texture2 skeletonFightFrames;
    public static Texture2 skeletonDeathFrames;
    public static Texture2[] graveyardFrames;
    public static Texture2[] trollsLairFrames;
    public static Texture2[] sewersFrames;
    public static Texture2[] warlocksTowerFrames;
    public static Texture2[] watchTowerFrames;
    public static Texture2[] abandonedMineFrames;
    public static Texture2 sparksFrames;
    public static Texture2 fogGreenFrames;
    /**
     * Holds five one-row strips of differing lengths (14, 8, 12, 12 and 8 columns). The frame
     * count must be looked up per index rather than shared.
     */
    public static Texture2[] spellEffectFrames;
    public static Texture2 fogBlueFrames;
    public static Texture2 fogGreyFrames;
    public static Texture2 fogBrownFrames;
    public static Texture2 fireFrames;
    public static Texture2 smokeFrames;
    public static Texture2 aviaristDeathFrames;
    public static Texture2 emigrantDeathFrames;
    public static Texture2 emigrantFemaleDeathFrames;
    public static Texture2 growerDeathFrames;
    public static Texture2 haulerDeathFrames;
    public static Texture2 haulerDeathHorseFrames;
    public static Texture2 hunterDeathFrames;
    public static Texture2 immigrantDeathFrames;
    public static Texture2 immigrantFemaleDeathFrames;
    public static Texture2 merchantDeathFrames;
    public static Texture2 minerDeathFrames;
    public static Texture2 peddlerDeathFrames;
    public static Texture2 taxCollectorDeathFrames;
    public static Texture2 shepherdDeathFrames;
    public static Texture2 woodcutterDeathFrames;
    public static Texture2 fireShadowImage;
    public static Texture2 ruinsFrames;
    public static Texture2 collapseFrames;
    public static Texture2 abilitiesFrames;
    public static Texture2 arrowRedFrames;
    public static Texture2 arrowWhiteFrames;
    /**
     * initFlags builds both flags at run time from tinted copies of flag_0.png and flag_1.png,
     * rather than loading a file as it is. disposeFlags releases and nulls them, while loadAll
     * only nulls them.
     */
    public static Texture2 flagTownHallImage0;
    public static Texture2 flagTownHallImage1;
    /**
     * These five-entry arrays come from loadNpcFrames. Entries 0 to 3 hold the files with suffixes
     * _3 down to _0, and entry 4 holds _4.
     */
    public static Texture2[] stoneElementalWalkFrames;
    public static Texture2[] stoneElementalIdleFrames;
    public static Texture2[] stoneElementalFightFrames;
    public static Texture2[] stoneElementalDeathFrames;
    public static Texture2[] clothiersShopFrames;
    public static Texture2[] shoemakersShopFrames;
    public static Texture2[] coalElementalWalkFrames;
    public static Texture2[] coalElementalIdleFrames;
    public static Texture2[] coalElementalFightFrames;
    public static Texture2[] coalElementalDeathFrames;
    public static Texture2[] ironElementalWalkFrames;
    public static Texture2[] ironElementalIdleFrames;
    public static Texture2[] ironElementalFightFrames;
    public static Texture2[] ironElementalDeathFrames;
    public static Texture2[] goldElementalWalkFrames;
    public static Texture2[] goldElementalIdleFrames;
    public static Texture2[] goldElementalFightFrames;
    public static Texture2[] goldElementalDeathFrames;
    public static Texture2[] stoneElementalBirthFrames;
    public static Texture2[] coalElementalBirthFrames;
    public static Texture2[] ironElementalBirthFrames;
    public static Texture2[] goldElementalBirthFrames;
    public static Texture2 routeImage;
    public static Texture2 beehiveFrames;
    public static Texture2 goblinFlagFrames;
    public static Texture2[] beekeepersLodgeFrames;
    public static Texture2 flowersFrames;
    public static Texture2 mushroomsFrames;
    public static Texture2 beekeeperWalkFrames;
    public static Texture2 beekeeperCarryHoneyFrames;
    public static Texture2 beekeeperCollectFrames;
    public static Texture2 beekeeperDeathFrames;
    public static Texture2 growerCarryGrapesFrames;
    public static Texture2 growerCarryGreenHopsFrames;
    public static Texture2 growerCollectFrames;
    public static Texture2 diplomacyFrames;
    public static Texture2 maleSkinFrames;
    public static Texture2 maleBeardFrames;
    public static Texture2 maleMoustacheFrames;
    public static Texture2 maleHairFrames;
    public static Texture2 maleHatFrames;
    public static Texture2 femaleSkinFrames;
    public static Texture2 femaleEyesFrames;
    public static Texture2 femaleHairFrames;
    public static Texture2 femaleHatFrames;
    public static Texture2 facesBackImage;
    public static Texture2 opinionImage;
    public static Texture2 archerWalkFrames;
    public static Texture2 archerIdleFrames;
    public static Texture2 archerShootFrames;
    public static Texture2 archerDeathFrames;
    public static Texture2 axemanWalkFrames;
    public static Texture2 axemanIdleFrames;
    public static Texture2 axemanFightFrames;
    public static Texture2 axemanDeathFrames;
    public static Texture2 watchmanWalkFrames;
    public static Texture2 watchmanIdleFrames;
    public static Texture2 watchmanFightFrames;
    public static Texture2 watchmanDeathFrames;
    public static Texture2 spearmanWalkFrames;
    public static Texture2 spearmanIdleFrames;
    public static Texture2 spearmanFightFrames;
    public static Texture2 spearmanDeathFrames;
    public static Texture2 horsemanWalkFrames;
    public static Texture2 horsemanIdleFrames;
    public static Texture2 horsemanFightFrames;
    public static Texture2 horsemanDeathFrames;
    public static Texture2 enemyArcherWalkFrames;
    public static Texture2 enemyArcherIdleFrames;
    public static Texture2 enemyArcherShootFrames;
    public static Texture2 enemyArcherDeathFrames;
    public static Texture2 enemyAxemanWalkFrames;
    public static Texture2 enemyAxemanIdleFrames;
    public static Texture2 enemyAxemanFightFrames;
    public static Texture2 enemyAxemanDeathFrames;
    public static Texture2 enemySpearmanWalkFrames;
    public static Texture2 enemySpearmanIdleFrames;
    public static Texture2 enemySpearmanFightFrames;
    public static Texture2 enemySpearmanDeathFrames;
    public static Texture2 enemyHorsemanWalkFrames;
    public static Texture2 enemyHorsemanIdleFrames;
    public static Texture2 enemyHorsemanFightFrames;
    public static Texture2 enemyHorsemanDeathFrames;
    public static Texture2 herbalistWalkFrames;
    public static Texture2 herbalistGatherFrames;
    public static Texture2 herbalistDeathFrames;
    public static Texture2 herbalistCarryMushroomsFrames;
    public static Texture2 pharmacistWalkFrames;
    public static Texture2 pharmacistDeathFrames;
    public static Texture2 storageIconsFrames;
    public static Texture2 tabFrames;
    public static Texture2 libraryImage;
    public static Texture2 templeImage;
    public static Texture2 minstrelsGuildImage;
    public static Texture2 librarianWalkFrames;
    public static Texture2 librarianDeathFrames;
    public static Texture2 priestWalkFrames;
    public static Texture2 priestDeathFrames;
    public static Texture2 medalsFrames;
    public static Texture2 minstrelWalkFrames;
    public static Texture2 minstrelDeathFrames;
    /**
     * terrainTiles, terrainOverlays and terrainPlants are set only by loadTerrain and nulled by
     * disposeTerrain and by loadAll. When present, they belong to the side recorded in
     * terrainSide.
     */
    public static Texture2 terrainTiles;
    public static Texture2 terrainOverlays;
    public static Texture2 constableWalkFrames;
    public static Texture2 constableDeathFrames;
    public static Texture2 burglarWalkFrames;
    public static Texture2 burglarDeathFrames;
    public static Texture2 burglarCarryFrames;
    public static Texture2 loseImage;
    public static Texture2 winImage;
    public static Texture2[] quarryFrames;
    public static Texture2 quarryCraneFrames;
    public static Texture2[] coalMineFrames;
    public static Texture2 minecartFrames;
    public static Texture2[] ironMineFrames;
    public static Texture2 ironGearsFrames;
    public static Texture2[] goldMineFrames;
    public static Texture2 goldGearsFrames;
    public static Texture2 pickupFrames;
    public static Texture2 magicMissileFrames;
    public static Texture2 fireballFrames;
    public static Texture2 explosionFrames;
    public static Texture2 skeletonArcherWalkFrames;
    public static Texture2 skeletonArcherIdleFrames;
    public static Texture2 skeletonArcherShootFrames;
    public static Texture2 skeletonArcherDeathFrames;
    public static Texture2 skeletonRiderWalkFrames;
    public static Texture2 skeletonRiderIdleFrames;
    public static Texture2 skeletonRiderFightFrames;
    public static Texture2 skeletonRiderDeathFrames;
    public static Texture2 goblinWalkFrames;
    public static Texture2 goblinIdleFrames;
    public static Texture2 goblinFightFrames;
    public static Texture2 goblinDeathFrames;
    public static Texture2 goblinCarryFrames;
    public static Texture2 goblinCrossbowmanWalkFrames;
    public static Texture2 goblinCrossbowmanIdleFrames;
    public static Texture2 goblinCrossbowmanShootFrames;
    public static Texture2 goblinCrossbowmanDeathFrames;
    public static Texture2 goblinWolfriderWalkFrames;
    public static Texture2 goblinWolfriderIdleFrames;
    public static Texture2 goblinWolfriderFightFrames;
    public static Texture2 goblinWolfriderDeathFrames;
    public static Texture2 warlockWalkFrames;
    public static Texture2 warlockIdleFrames;
    public static Texture2 warlockShootFrames;
    public static Texture2 warlockDeathFrames;
    /**
     * Holds ten sheets, fly_0 to fly_9, one per file, each 3 columns by 2 rows.
     */
    public static Texture2[] dragonFrames;
    public static Texture2 boggerWalkFrames;
    public static Texture2 boggerIdleFrames;
    public static Texture2 boggerFightFrames;
    public static Texture2 boggerDeathFrames;
    /**
     * These two-entry arrays come from loadTwoFrames. Slot 0 is a 4 by 6 grid from the _0 file and
     * slot 1 a 4 by 4 grid from the _1 file.
     */
    public static Texture2[] skeletonReaperWalkFrames;
    public static Texture2[] skeletonReaperIdleFrames;
    public static Texture2[] skeletonReaperFightFrames;
    public static Texture2[] skeletonReaperDeathFrames;
    public static Texture2[] skeletonReaperCastFrames;
    /**
     * The troll sets also come from loadTwoFrames, but here both files are 4 by 5 grids.
     */
    public static Texture2[] trollWalkFrames;
    public static Texture2[] trollIdleFrames;
    public static Texture2[] trollFightFrames;
    public static Texture2[] trollDeathFrames;
    public static Texture2 treasureFrames;
    public static Texture2 enemyShieldsFrames;
    public static Texture2 enemyPortraitsFrames;
    public static Texture2 achievsActiveFrames;
    public static Texture2 achievsInactiveFrames;
    public static Texture2 canalFrames;
    /**
     * These renderers wrap fontSmall and fontBig. disposeAll releases and nulls those textures but
     * leaves the renderer fields as they are. New fonts and renderers come only from another
     * loadAll call.
     */
    public static BitmapFont fontSmallRenderer;
    public static BitmapFont fontBigRenderer;
    /**
     * Private, so only loadAll creates them and only disposeAll releases them. fontSmall is a 32
     * by 16 grid (512 cells) and fontBig a 32 by 4 grid (128 cells).
     */
    private static Texture2 fontSmall;
    private static Texture2 fontBig;
    /**
     * Header and footer strips for drawWindowFrame; each one's tileHeight sets how tall its band
     * is drawn.
     */
    private static Texture2 windowUpImage;
    private static Texture2 windowDownImage;
    /**
     * An index into loadTerrain's direction table (0 west, 1 east, 2 south, 3 north) for the
     * terrain now loaded, or -1 when none is. No requested side ever maps to -1, so -1 forces the
     * next loadTerrain call to load.
     */
    private static int terrainSide;
    public static Texture2 ghostWalkFrames;
    public static Texture2 ghostIdleFrames;
    public static Texture2 ghostAttackFrames;
    public static Texture2 ghostDeathFrames;
    public static Texture2 mercenarySprites;
    public static Texture2 lancerSprites;
    public static Texture2 paladinSprites;
    public static Texture2 spySprites;
    public static Texture2 levySprites;
    public static Texture2 sapperSprites;
    public static Texture2 engineerSprites;
    public static Texture2 raiderSprites;
    public static Texture2 rangerSprites;
    public static Texture2 slingerSprites;
    public static Texture2 spyglassSprites;
    public static Texture2 shieldbearerSprites;
    public static Texture2 scoutSprites;
    public static Texture2 mageSprites;
    public static Texture2 sorcererSprites;
    public static Texture2 crossbowmanSprites;
    public static Texture2 priestSprites;
    public static Texture2 oracleSprites;
    public static Texture2 legionarySprites;
    public static Texture2 militiaSprites;
    public static Texture2 berserkerSprites;
    public static Texture2 lightCavalrySprites;
    public static Texture2 hexerSprites;
    public static Texture2 conjurerSprites;
    public static Texture2 shamanSprites;
    public static Texture2 palisadeSprites;
    public static Texture2 grassTile;
    public static Texture2 waterTopEdge;
    public static Texture2 waterBottomEdge;
    public static Texture2 troopBarSprite;
    public static Texture2 riverDeepFrames;
    public static Texture2 counterTopFrames;
    public static Texture2 openDoorFrames;
    public static Texture2 fieldFrames;
    public static Texture2 hillFrames;
    public static Texture2 gateFrames;
    public static Texture2 signFrames;
    public static Texture2 lanternFrames;
    public static Texture2 barrelFrames;
    public static Texture2 shimmerFrames;
    public static Texture2 gridIcons;
    public static Texture2 blockedIcon;
    public static Texture2 productionIcon;
    public static Texture2 bgStripe;
    
    
    static {
        // Runs once when the class is first used, before any loader, so charBuffer is never null.
        Textures.charBuffer = new char[7];
    }
    
    /**
     * Must run before any draw call that reads these fields. It calls Texture2.init first, then
     * builds each texture in a fixed order, and also writes the overlay and splash sprites into
     * GameWindow and SplashScreen. It reads and saves the title setting, so GameWindow.settings
     * must already exist. Most sheets go through loadImage, loadImageGrid and the path helpers
     * with the fourth constructor argument false; only the overlay, splash sprites, water frames
     * and fonts use true here.
     */
    public static void loadAll() {
    	// The flag fields are cleared without calling release. The flag textures come back only
    	// through a later initFlags call.
    	Textures.flagTownHallImage0 = null;
    	Textures.flagTownHallImage1 = null;
        // Comes before every Texture2 construction in this method, since all the textures built
        // below follow initialisation of Texture2.
        Texture2.init();
        // GameWindow.overlay is assigned here rather than in GameWindow. It is a single 1 by 1
        // cell with the fourth argument true, and disposeAll is the method that releases and nulls
        // it.
        GameWindow.overlay = new Texture2("images/dummy.png", 1, 1, true);
        // The splash-screen sprites are also created here: the animation as a 3 by 2 grid of six
        // cells and the caption as one cell. disposeAll does not release either of them.
        SplashScreen.titleSprite = new Texture2("images/loading_anim.png", 3, 2, true);
        SplashScreen.captionSprite = new Texture2("images/loading.png", 1, 1, true);
        // Clearing these and setting terrainSide to -1 means the next loadTerrain call, with any
        // valid side, loads fresh terrain, because no mapped side equals -1.
        Textures.terrainTiles = null;
        Textures.terrainOverlays = null;
        Textures.terrainPlants = null;
        Textures.terrainSide = -1;
        // Paths are built from the loop index, giving images/terrain/water_0.png through
        // water_7.png, each a single 1 by 1 cell.
        Textures.waterFrames = new Texture2[8];
        for (int i = 0; i < 8; ++i) {
            Textures.waterFrames[i] = new Texture2(new StringBuilder().append("images/terrain/water_").append(i).append(".png").toString(), 1, 1, true);
        }
        // Each font texture is created just before its BitmapFont, so the renderer is handed a
        // texture that already exists.
        Textures.fontSmall = new Texture2("images/gui/font.png", 32, 16, true);
        Textures.fontSmallRenderer = new BitmapFont(Textures.fontSmall, 100);
        // The big font has the same 32 columns as the small one but only 4 rows, a quarter as many
        // cells.
        Textures.fontBig = new Texture2("images/gui/font_big.png", 32, 4, true);
        Textures.fontBigRenderer = new BitmapFont(Textures.fontBig, 100);
        // loadImage always yields a one-row grid, so the number is a column count: the cursor
        // image is cut into five cells side by side.
        Textures.mapCursor = loadImage("images/mapcursor.png", 5);
        Textures.treeStumpFrames = new Texture2[2];
        for (int i = 0; i < 2; ++i) {
            Textures.treeStumpFrames[i] = loadImage(new StringBuilder().append("images/objects/tree_stump_").append(i).append(".png").toString(), 4);
        }
        Textures.birchStumpFrames = new Texture2[2];
        for (int i = 0; i < 2; ++i) {
            Textures.birchStumpFrames[i] = loadImage(new StringBuilder().append("images/objects/birch_stump_").append(i).append(".png").toString(), 4);
        }
        Textures.pineFrames = new Texture2[6];
        for (int i = 0; i < 6; ++i) {
            Textures.pineFrames[i] = loadImage(new StringBuilder().append("images/objects/pine_").append(i).append(".png").toString(), 4);
        }
        Textures.cypressFrames = new Texture2[3];
        for (int i = 0; i < 3; ++i) {
            Textures.cypressFrames[i] = loadImage(new StringBuilder().append("images/objects/cypress_").append(i).append(".png").toString(), 4);
        }
        Textures.loseImage = loadImage("images/lose.png", 1);
        Textures.winImage = loadImage("images/win.png", 1);
        // This is the two-argument form of loadBuildingFrames. "storage_yard" resolves to
        // images/buildings/storage_yard/storage_yard_0.png as a single 1 by 1 cell in a
        // one-element array.
        Textures.storageYardFrames = loadBuildingFrames(1, "storage_yard");
        // loadNpcSprite adds the images/npcs/ prefix and .png suffix and always cuts 5 rows. This
        // one is therefore images/npcs/woodcutter/walk.png as an 8 by 5 grid of 40 cells.
        Textures.woodcutterWalkFrames = loadNpcSprite("woodcutter/walk", 8);
        Textures.woodcutterCutFrames = loadNpcSprite("woodcutter/cut", 8);
        Textures.woodcutterDragFrames = loadNpcSprite("woodcutter/drag", 8);
        Textures.growerWalkFrames = loadNpcSprite("grower/walk", 8);
        Textures.growerGetAppleFrames = loadNpcSprite("grower/get_apple", 8);
        Textures.growerCarryAppleFrames = loadNpcSprite("grower/carry_apple", 8);
        Textures.growerCarryTurnipFrames = loadNpcSprite("grower/carry_turnip", 8);
        Textures.growerCarryGrainFrames = loadNpcSprite("grower/carry_grain", 8);
        Textures.growerCarryCottonFrames = loadNpcSprite("grower/carry_cotton", 8);
        // The gather and plant sheets skip loadNpcSprite and go through loadImage, so they are 8
        // by 1 strips rather than 8 by 5 grids. Drawing code must not ask them for rows beyond the
        // first.
        Textures.growerGatherFrames = loadImage("images/npcs/grower/gather.png", 8);
        Textures.growerPlantFrames = loadImage("images/npcs/grower/plant.png", 8);
        Textures.aviaristWalkFrames = loadNpcSprite("aviarist/walk", 8);
        Textures.aviaristGatherFrames = loadImage("images/npcs/aviarist/gather.png", 8);
        Textures.aviaristFeedFrames = loadImage("images/npcs/aviarist/feed.png", 8);
        Textures.aviaristCarryEggsFrames = loadNpcSprite("aviarist/carry_eggs", 8);
        Textures.aviaristCarryFeathersFrames = loadNpcSprite("aviarist/carry_feathers", 8);
        Textures.personShadow = loadImage("images/npcs/person_shadow.png", 1);
        Textures.personShadowBig = loadImage("images/npcs/person_shadow_big.png", 1);
        Textures.stoneFrames = loadImage("images/objects/stone.png", 4);
        Textures.appleTreeFrames = loadImage("images/objects/apple_tree.png", 2);
        Textures.appleLeavesFrames = loadImage("images/objects/apple_tree_leaves.png", 5);
        // loadImageGrid takes columns then rows, so water_plants.png is 6 columns by 2 rows, 12
        // cells.
        Textures.waterPlantsFrames = loadImageGrid("images/objects/water_plants.png", 6, 2);
        Textures.garbageFrames = loadImage("images/objects/garbage.png", 10);
        Textures.goblinRoadFrames = loadImageGrid("images/objects/goblin_road.png", 8, 2);
        Textures.roadFrames = loadImageGrid("images/objects/road.png", 8, 2);
        Textures.fancyRoadFrames = loadImageGrid("images/objects/fancy_road.png", 8, 2);
        Textures.fenceFrames = loadImageGrid("images/objects/fence.png", 8, 2);
        Textures.metalFenceFrames = loadImageGrid("images/objects/metal_fence.png", 8, 2);
        Textures.gardenFrames = loadImageGrid("images/objects/garden.png", 9, 2);
        Textures.goblinFenceFrames = loadImageGrid("images/objects/goblin_fence.png", 8, 2);
        Textures.stockadeFrames = loadImageGrid("images/objects/stockade.png", 8, 2);
        Textures.stoneWallFrames = loadImageGrid("images/objects/stone_wall.png", 8, 2);
        Textures.stoneWallDamagedFrames = loadImageGrid("images/objects/stone_wall_damaged.png", 8, 2);
        Textures.smallButtonFrames = loadImage("images/gui/button_small.png", 2);
        Textures.spellFrames = loadImageGrid("images/gui/spells.png", 21, 2);
        Textures.checkFrames = loadImage("images/gui/button_category.png", 2);
        Textures.checkSprite = loadImage("images/gui/checkbox.png", 2);
        Textures.labelBackImage = loadImage("images/gui/label_back.png", 1);
        Textures.itemGridImage = loadImage("images/gui/population_icon.png", 11);
        // Three cells in one row. dismissButtonSprite below is given this same object rather than
        // a separate load.
        Textures.buttonSprite = loadImage("images/gui/button_menu.png", 3);
        // An alias, not a copy: both fields point to one texture, so releasing or changing one
        // affects the other.
        Textures.dismissButtonSprite = Textures.buttonSprite;
        Textures.toggleFrames = loadImage("images/gui/button_hud.png", 3);
        Textures.menuIconFrames = loadImage("images/gui/button_menu_icons.png", 5);
        Textures.toggleSprite = loadImage("images/gui/label_button.png", 3);
        Textures.techCategoryFrames = loadImage("images/gui/tech_categories.png", 4);
        Textures.toggleOverlay = loadImage("images/gui/button_icons.png", 21);
        // The item sheets differ in size: items.png is 16 by 4 (64 cells), item_icons.png 20 by 3
        // (60) and item_icons_small.png 32 by 2 (64). A cell index valid in one sheet is not
        // automatically valid in another.
        Textures.itemsFrames = loadImageGrid("images/items.png", 16, 4);
        Textures.itemIconFrames = loadImageGrid("images/item_icons.png", 20, 3);
        Textures.itemIconSmallFrames = loadImageGrid("images/item_icons_small.png", 32, 2);
        Textures.coalFrames = loadImage("images/objects/coal.png", 4);
        Textures.ironOreFrames = loadImage("images/objects/iron_ore.png", 4);
        Textures.goldFrames = loadImage("images/objects/gold.png", 4);
        Textures.grainPlotFrames = loadImage("images/objects/grain_plot.png", 7);
        Textures.cottonPlotFrames = loadImage("images/objects/cotton_plot.png", 7);
        Textures.turnipPlotFrames = loadImage("images/objects/turnips_plot.png", 7);
        Textures.grapesPlotFrames = loadImage("images/objects/grapes_plot.png", 6);
        Textures.hopsPlotFrames = loadImage("images/objects/hops_plot.png", 6);
        Textures.masonryFrames = loadBuildingFrames(3, "masonry");
        Textures.coalDiggerFrames = loadBuildingFrames(2, "coal_digger");
        Textures.ironDiggerFrames = loadBuildingFrames(2, "iron_digger");
        Textures.goldDiggerFrames = loadBuildingFrames(2, "gold_digger");
        // Trees and saplings load in one loop, so treeFrames[i] and saplingFrames[i] come from
        // files with the same index, for example tree_3.png and sapling_3.png.
        Textures.treeFrames = new Texture2[6];
        Textures.saplingFrames = new Texture2[6];
        for (int i = 0; i < 6; ++i) {
            Textures.treeFrames[i] = loadImage(new StringBuilder().append("images/objects/tree_").append(i).append(".png").toString(), 4);
            Textures.saplingFrames[i] = loadImage(new StringBuilder().append("images/objects/sapling_").append(i).append(".png").toString(), 4);
        }
        Textures.birchFrames = new Texture2[2];
        Textures.birchSaplingFrames = new Texture2[2];
        for (int i = 0; i < 2; ++i) {
            Textures.birchFrames[i] = loadImage(new StringBuilder().append("images/objects/birch_").append(i).append(".png").toString(), 4);
            Textures.birchSaplingFrames[i] = loadImage(new StringBuilder().append("images/objects/birch_sapling_").append(i).append(".png").toString(), 4);
        }
        // Only the well_0 file is loaded, as one two-cell texture rather than an array.
        Textures.wellFrames = loadImage("images/buildings/well/well_0.png", 2);
        Textures.taxOfficeImage = loadImage("images/buildings/tax_office/tax_office.png", 1);
        Textures.constabularyImage = loadImage("images/buildings/constabulary/constabulary.png", 1);
        Textures.townHallImage = loadImage("images/buildings/town_hall/town_hall_0.png", 1);
        Textures.scarecrowFrames = loadBuildingFrames(1, "scarecrow");
        // loadImage with one column gives the same path and 1 by 1 grid that loadBuildingFrames(4,
        // "castle") would. The same holds for the university, arena and wizards' guild loops
        // below.
        Textures.castleFrames = new Texture2[4];
        for (int i = 0; i < 4; ++i) {
            Textures.castleFrames[i] = loadImage(new StringBuilder().append("images/buildings/castle/castle_").append(i).append(".png").toString(), 1);
        }
        // The builder sheet is one 8 by 2 texture, not a per-building array.
        Textures.builderFrames = loadImageGrid("images/buildings/builder.png", 8, 2);
        Textures.universityFrames = new Texture2[4];
        for (int i = 0; i < 4; ++i) {
            Textures.universityFrames[i] = loadImage(new StringBuilder().append("images/buildings/university/university_").append(i).append(".png").toString(), 1);
        }
        Textures.arenaFrames = new Texture2[4];
        for (int i = 0; i < 4; ++i) {
            Textures.arenaFrames[i] = loadImage(new StringBuilder().append("images/buildings/arena/arena_").append(i).append(".png").toString(), 1);
        }
        Textures.wizardsGuildFrames = new Texture2[4];
        for (int i = 0; i < 4; ++i) {
            Textures.wizardsGuildFrames[i] = loadImage(new StringBuilder().append("images/buildings/wizards_guild/wizards_guild_").append(i).append(".png").toString(), 1);
        }
        Textures.mainMenuButton = loadImage("images/gui/main_menu_button.png", 3);
        Textures.woodcuttersLodgeFrames = loadBuildingFrames(2, "woodcutters_lodge");
        Textures.forestersLodgeFrames = loadBuildingFrames(1, "foresters_lodge");
        Textures.herbalistsShopFrames = loadBuildingFrames(5, "herbalists_shop");
        Textures.sawmillFrames = loadBuildingFrames(3, "sawmill");
        // Moving parts such as the saw, the mill wings and the brewery and winery tanks are
        // separate textures beside their building's frame array. Each is loaded right after that
        // array with its own grid size.
        Textures.sawmillSawFrames = loadImageGrid("images/buildings/sawmill/sawmill_saw.png", 8, 1);
        Textures.growersLodgeFrames = loadBuildingFrames(5, "growers_lodge");
        Textures.millFrames = loadBuildingFrames(3, "mill");
        Textures.millWingsFrames = loadImageGrid("images/buildings/mill/mill_wings.png", 3, 2);
        Textures.ciderBreweryFrames = loadBuildingFrames(5, "cider_brewery");
        Textures.ciderTankFrames = loadImageGrid("images/buildings/cider_brewery/cider_brewery_tank.png", 3, 2);
        Textures.beerBreweryFrames = loadBuildingFrames(6, "beer_brewery");
        Textures.beerTankFrames = loadImageGrid("images/buildings/beer_brewery/beer_brewery_tank.png", 3, 2);
        Textures.meadBreweryFrames = loadBuildingFrames(3, "mead_brewery");
        Textures.meadTankFrames = loadImageGrid("images/buildings/mead_brewery/mead_brewery_tank.png", 3, 2);
        Textures.wineryFrames = loadBuildingFrames(3, "winery");
        Textures.wineryTankFrames = loadImageGrid("images/buildings/winery/winery_tank.png", 3, 2);
        Textures.smokeWhiteFrames = loadImage("images/buildings/smoke_white.png", 10);
        Textures.bakeryFrames = loadBuildingFrames(6, "bakery");
        Textures.smokeBlackFrames = loadImage("images/buildings/smoke_black.png", 10);
        Textures.smokeBlackSmallFrames = loadImage("images/buildings/smoke_black_small.png", 10);
        Textures.npcSelectionFrames = loadImage("images/npc_selection.png", 2);
        Textures.smelteryFrames = loadBuildingFrames(5, "smeltery");
        Textures.mintFrames = loadBuildingFrames(4, "mint");
        Textures.pigstryFrames = loadBuildingFrames(4, "pigstry");
        Textures.smokehouseFrames = loadBuildingFrames(5, "smokehouse");
        Textures.woodburnersShopFrames = loadBuildingFrames(4, "woodburners_shop");
        Textures.aviaryFrames = loadBuildingFrames(4, "aviary");
        Textures.dairyFrames = loadBuildingFrames(3, "dairy");
        Textures.dairyAnimFrames = loadImageGrid("images/buildings/dairy/dairy_anim.png", 3, 2);
        Textures.horseAnimFrames = loadImage("images/buildings/stables/horse_anim.png", 8);
        Textures.carpentersShopFrames = loadBuildingFrames(3, "carpenters_shop");
        Textures.pillowMakersShopFrames = loadBuildingFrames(4, "pillow_makers_shop");
        Textures.shepherdsLodgeFrames = loadBuildingFrames(3, "shepherds_lodge");
        Textures.weaversShopFrames = loadBuildingFrames(4, "weavers_shop");
        // The four-argument overload cuts each house file into 2 columns by 2 rows. Every other
        // building set here uses the 1 by 1 default.
        Textures.houseFrames = loadBuildingFrames(11, "house", 2, 2);
        Textures.goblinHutFrames = loadBuildingFrames(4, "goblin_hut");
        Textures.housePlotFrames = loadImage("images/buildings/house/house_plot.png", 1);
        Textures.mainMenuShadow = loadImage("images/gui/main_menu_shadow.png", 1);
        Textures.mainMenuShadowDown = loadImage("images/gui/main_menu_shadow_down.png", 1);
        Textures.mainMenuBack = loadImage("images/gui/main_menu_back.png", 1);
        Textures.logoImage = loadImage("images/gui/logo.png", 1);
        // Alternates between the old and the new title image on each load.
        Textures.newTitle = !GameWindow.settings.getString("new_title", 0, "yes").equals("yes");
        if (Textures.newTitle) {
            Textures.titleImage = loadImage("images/gui/title_old.png", 1);
            GameWindow.settings.setString("new_title", 0, "yes");
        }
        else {
            Textures.titleImage = loadImage("images/gui/title.png", 1);
            GameWindow.settings.setString("new_title", 0, "no");
        }
        // Saved at once, so the next title choice is already recorded even if later loading fails.
        GameWindow.settings.save();
        Textures.shieldBorderFrames = new Texture2[2];
        Textures.shieldBorderFrames[0] = loadImageGrid("images/shields/border_0.png", 6, 5);
        Textures.shieldBorderFrames[1] = loadImageGrid("images/shields/border_1.png", 6, 5);
        Textures.huntersLodgeFrames = loadBuildingFrames(5, "hunters_lodge");
        Textures.windowUpImage = loadImage("images/gui/window_up.png", 1);
        Textures.windowDownImage = loadImage("images/gui/window_down.png", 1);
        // Indexes 6 and 7 fail the i <= 5 || i >= 8 test, so only seven files are read:
        // selection_0 to selection_5 and selection_8.
        Textures.selectionFrames = new Texture2[9];
        for (int i = 0; i < 9; ++i) {
            if (i <= 5 || i >= 8) {
                Textures.selectionFrames[i] = loadImage(new StringBuilder().append("images/buildings/selection_").append(i).append(".png").toString(), 1);
            }
        }
        Textures.appealFrames = loadImage("images/appeal.png", 2);
        Textures.categoryIcons = loadImage("images/gui/icons.png", 14);
        Textures.minerWalkFrames = loadNpcSprite("miner/walk", 8);
        Textures.minerGetStoneFrames = loadNpcSprite("miner/get_stone", 8);
        Textures.minerCarryStoneFrames = loadNpcSprite("miner/carry_stone", 8);
        Textures.minerCarryCoalFrames = loadNpcSprite("miner/carry_coal", 8);
        Textures.minerCarryIronOreFrames = loadNpcSprite("miner/carry_iron_ore", 8);
        Textures.minerCarryGoldFrames = loadNpcSprite("miner/carry_gold", 8);
        Textures.peddlerWalkFrames = loadNpcSprite("peddler/walk", 8);
        Textures.taxCollectorWalkFrames = loadNpcSprite("tax_collector/walk", 8);
        Textures.chickenEatFrames = loadNpcSprite("chicken/eat", 6);
        Textures.chickenWalkFrames = loadNpcSprite("chicken/walk", 4);
        Textures.goatEatFrames = loadNpcSprite("goat/eat", 6);
        Textures.goatWalkFrames = loadNpcSprite("goat/walk", 6);
        Textures.sheepEatFrames = loadNpcSprite("sheep/eat", 6);
        Textures.sheepWalkFrames = loadNpcSprite("sheep/walk", 6);
        Textures.sheepEatNakedFrames = loadNpcSprite("sheep/eat_naked", 6);
        Textures.sheepWalkNakedFrames = loadNpcSprite("sheep/walk_naked", 6);
        Textures.roosterEatFrames = loadNpcSprite("rooster/eat", 6);
        Textures.roosterWalkFrames = loadNpcSprite("rooster/walk", 4);
        Textures.boarEatFrames = loadNpcSprite("boar/eat", 8);
        Textures.boarWalkFrames = loadNpcSprite("boar/walk", 6);
        Textures.emigrantWalkFrames = loadNpcSprite("emigrant/walk", 8);
        Textures.shepherdWalkFrames = loadNpcSprite("shepherd/walk", 8);
        Textures.shepherdCarryWoolFrames = loadNpcSprite("shepherd/carry_wool", 8);
        Textures.shepherdCarryMilkFrames = loadNpcSprite("shepherd/carry_milk", 8);
        Textures.shepherdCarryPigFrames = loadNpcSprite("shepherd/carry_pig", 8);
        Textures.shepherdCarryTurnipFrames = loadNpcSprite("shepherd/carry_turnip", 8);
        Textures.shepherdGetWoolFrames = loadImage("images/npcs/shepherd/get_wool.png", 8);
        Textures.shepherdFeedFrames = loadImage("images/npcs/shepherd/feed.png", 8);
        Textures.immigrantWalkFrames = loadNpcSprite("immigrant/walk", 8);
        Textures.immigrantFemaleWalkFrames = loadNpcSprite("immigrant_female/walk", 8);
        Textures.emigrantFemaleWalkFrames = loadNpcSprite("emigrant_female/walk", 8);
        // Each path is built without .png because loadNpcSprite appends it, giving
        // images/npcs/citizen/walk_0.png to walk_17.png.
        Textures.citizenWalkFrames = new Texture2[18];
        for (int i = 0; i < 18; ++i) {
            Textures.citizenWalkFrames[i] = loadNpcSprite(new StringBuilder().append("citizen/walk_").append(i).toString(), 8);
        }
        Textures.pigEatFrames = loadNpcSprite("pig/eat", 8);
        Textures.pigWalkFrames = loadNpcSprite("pig/walk", 6);
        Textures.pigletEatFrames = loadNpcSprite("piglet/eat", 8);
        Textures.pigletWalkFrames = loadNpcSprite("piglet/walk", 6);
        Textures.pigLargeEatFrames = loadNpcSprite("pig_large/eat", 8);
        Textures.pigLargeWalkFrames = loadNpcSprite("pig_large/walk", 6);
        Textures.turkeyEatFrames = loadNpcSprite("turkey/eat", 8);
        Textures.turkeyWalkFrames = loadNpcSprite("turkey/walk", 8);
        Textures.hunterWalkFrames = loadNpcSprite("hunter/walk", 8);
        Textures.hunterCarryBoarFrames = loadNpcSprite("hunter/carry_boar", 8);
        Textures.hunterCarryTurkeyFrames = loadNpcSprite("hunter/carry_turkey", 8);
        Textures.hunterCarryRabbitFrames = loadNpcSprite("hunter/carry_rabbit", 8);
        Textures.hunterGetTurkeyFrames = loadImage("images/npcs/hunter/get_turkey.png", 8);
        Textures.hunterShootFrames = loadNpcSprite("hunter/shoot", 8);
        Textures.rabbitIdleFrames = loadNpcSprite("rabbit/idle", 8);
        Textures.rabbitWalkFrames = loadNpcSprite("rabbit/walk", 6);
        Textures.rabbitDeadImage = loadImage("images/npcs/rabbit/dead.png", 1);
        Textures.boarDeadImage = loadImage("images/npcs/boar/dead.png", 1);
        Textures.turkeyDeadImage = loadImage("images/npcs/turkey/dead.png", 1);
        Textures.gardenCrateFrames = loadImage("images/buildings/beautification/garden_crate.png", 5);
        Textures.benchFrames = loadImage("images/buildings/beautification/bench.png", 4);
        Textures.beauty1Frames = loadImage("images/buildings/beautification/beauty1.png", 4);
        Textures.beauty2Frames = loadImage("images/buildings/beautification/beauty2.png", 3);
        Textures.beauty3Frames = loadImage("images/buildings/beautification/beauty3.png", 2);
        Textures.beauty4Frames = loadImage("images/buildings/beautification/beauty4.png", 1);
        Textures.peddlersTentFrames = loadBuildingFrames(7, "peddlers_tent");
        Textures.fishingQuayFrames = loadBuildingFrames(4, "fishing_quay");
        Textures.fishermanWalkFrames = loadNpcSprite("fisherman/walk", 8);
        Textures.fishermanCarryFishFrames = loadNpcSprite("fisherman/carry_fish", 8);
        Textures.fishingFrames = loadImage("images/npcs/fisherman/fishing.png", 8);
        Textures.fishFrames = loadImage("images/objects/fish.png", 8);
        Textures.eggsImage = loadImage("images/objects/eggs.png", 1);
        Textures.feathersImage = loadImage("images/objects/feathers.png", 1);
        Textures.statusFrames = loadImageGrid("images/gui/status.png", 10, 3);
        Textures.parchmentImage = loadImage("images/gui/parchment.png", 1);
        Textures.mapDecorationsFrames = loadImage("images/gui/map_decorations.png", 7);
        Textures.mapBorderFrames = loadImageGrid("images/gui/map_border.png", 3, 3);
        Textures.marketplaceFrames = loadBuildingFrames(1, "marketplace");
        Textures.fletchersShopFrames = loadBuildingFrames(4, "fletchers_shop");
        Textures.weaponsmithsShopFrames = loadBuildingFrames(6, "weaponsmiths_shop");
        Textures.armorersShopFrames = loadBuildingFrames(5, "armorers_shop");
        Textures.stablesFrames = loadBuildingFrames(2, "stables");
        Textures.barracksFrames = loadBuildingFrames(8, "barracks");
        Textures.tradeRoutesFrames = loadImage("images/gui/trade_routes.png", 6);
        Textures.unitBorderImage = loadImage("images/unit_shields/border.png", 1);
        Textures.borderAtHomeImage = loadImage("images/unit_shields/border_at_home.png", 1);
        Textures.numberOverlayImage = loadImage("images/unit_shields/number_overlay.png", 1);
        // Only gatehouse_0.png is read, cut into four cells in one row, unlike the wooden
        // gatehouse, which is a one-element array.
        Textures.gatehouseFrames = loadImage("images/buildings/gatehouse/gatehouse_0.png", 4);
        Textures.guardTowerFrames = loadBuildingFrames(1, "guard_tower");
        Textures.guardTowerWoodenFrames = loadBuildingFrames(1, "guard_tower_wooden");
        Textures.magicTowerFrames = loadBuildingFrames(1, "magic_tower");
        Textures.gatehouseWoodenFrames = loadBuildingFrames(1, "gatehouse_wooden");
        Textures.squadIconsFrames = loadImage("images/unit_shields/squad_icons.png", 4);
        Textures.squadButtonFrames = loadImage("images/gui/squad_button.png", 2);
        Textures.enemyArcherWalkFrames = loadNpcSprite("enemy_archer/walk", 8);
        Textures.enemyArcherIdleFrames = loadNpcSprite("enemy_archer/idle", 6);
        Textures.enemyArcherShootFrames = loadNpcSprite("enemy_archer/shoot", 8);
        Textures.enemyArcherDeathFrames = loadNpcSprite("enemy_archer/death", 8);
        Textures.enemyAxemanWalkFrames = loadNpcSprite("enemy_axeman/walk", 8);
        Textures.enemyAxemanIdleFrames = loadNpcSprite("enemy_axeman/idle", 6);
        Textures.enemyAxemanFightFrames = loadNpcSprite("enemy_axeman/fight", 6);
        Textures.enemyAxemanDeathFrames = loadNpcSprite("enemy_axeman/death", 8);
        Textures.enemySpearmanWalkFrames = loadNpcSprite("enemy_spearman/walk", 8);
        Textures.enemySpearmanIdleFrames = loadNpcSprite("enemy_spearman/idle", 6);
        Textures.enemySpearmanFightFrames = loadNpcSprite("enemy_spearman/fight", 6);
        Textures.enemySpearmanDeathFrames = loadNpcSprite("enemy_spearman/death", 8);
        // The horseman sheets differ from the foot soldiers: walk has 6 columns rather than 8, and
        // idle and fight have 6 as well.
        Textures.enemyHorsemanFightFrames = loadNpcSprite("enemy_horseman/fight", 6);
        Textures.enemyHorsemanWalkFrames = loadNpcSprite("enemy_horseman/walk", 6);
        Textures.enemyHorsemanIdleFrames = loadNpcSprite("enemy_horseman/idle", 6);
        Textures.enemyHorsemanDeathFrames = loadNpcSprite("enemy_horseman/death", 8);
        Textures.watchmanWalkFrames = loadNpcSprite("watchman/walk", 8);
        Textures.watchmanIdleFrames = loadNpcSprite("watchman/idle", 8);
        Textures.watchmanFightFrames = loadNpcSprite("watchman/fight", 8);
        Textures.watchmanDeathFrames = loadNpcSprite("watchman/death", 8);
        Textures.archerWalkFrames = loadNpcSprite("archer/walk", 8);
        Textures.archerIdleFrames = loadNpcSprite("archer/idle", 6);
        Textures.archerShootFrames = loadNpcSprite("archer/shoot", 8);
        Textures.archerDeathFrames = loadNpcSprite("archer/death", 8);
        Textures.axemanWalkFrames = loadNpcSprite("axeman/walk", 8);
        Textures.axemanIdleFrames = loadNpcSprite("axeman/idle", 6);
        Textures.axemanFightFrames = loadNpcSprite("axeman/fight", 6);
        Textures.axemanDeathFrames = loadNpcSprite("axeman/death", 8);
        Textures.spearmanWalkFrames = loadNpcSprite("spearman/walk", 8);
        Textures.spearmanIdleFrames = loadNpcSprite("spearman/idle", 6);
        Textures.spearmanFightFrames = loadNpcSprite("spearman/fight", 6);
        Textures.spearmanDeathFrames = loadNpcSprite("spearman/death", 8);
        Textures.horsemanFightFrames = loadNpcSprite("horseman/fight", 6);
        Textures.horsemanWalkFrames = loadNpcSprite("horseman/walk", 6);
        Textures.horsemanIdleFrames = loadNpcSprite("horseman/idle", 6);
        Textures.horsemanDeathFrames = loadNpcSprite("horseman/death", 8);
        Textures.bridgeFrames = loadImage("images/objects/bridge.png", 3);
        Textures.roadblockImage = loadImage("images/objects/roadblock.png", 1);
        Textures.statIcons = loadImage("images/gui/stats.png", 6);
        // The skeleton sheets are wider than most: 12 columns for walk and fight and 9 for death,
        // each still 5 rows.
        Textures.skeletonWalkFrames = loadNpcSprite("skeleton/walk", 12);
        Textures.skeletonIdleFrames = loadNpcSprite("skeleton/idle", 6);
        Textures.skeletonFightFrames = loadNpcSprite("skeleton/fight", 12);
        Textures.skeletonDeathFrames = loadNpcSprite("skeleton/death", 9);
        Textures.trollsLairFrames = loadBuildingFrames(1, "trolls_lair");
        Textures.sewersFrames = loadBuildingFrames(1, "sewers");
        Textures.warlocksTowerFrames = loadBuildingFrames(1, "warlocks_tower");
        Textures.watchTowerFrames = loadBuildingFrames(1, "watch_tower");
        Textures.graveyardFrames = loadBuildingFrames(3, "graveyard");
        Textures.abandonedMineFrames = loadBuildingFrames(1, "abandoned_mine");
        Textures.sparksFrames = loadImage("images/effects/sparks.png", 4);
        // The fog and smoke sheets are 5 by 5 (25 cells), and the fire sheet below is 5 by 4 (20
        // cells).
        Textures.fogGreenFrames = loadImageGrid("images/effects/fog_green.png", 5, 5);
        Textures.fogBlueFrames = loadImageGrid("images/effects/fog_blue.png", 5, 5);
        Textures.fogGreyFrames = loadImageGrid("images/effects/fog_grey.png", 5, 5);
        Textures.fogBrownFrames = loadImageGrid("images/effects/fog_brown.png", 5, 5);
        Textures.fireFrames = loadImageGrid("images/effects/fire.png", 5, 4);
        Textures.smokeFrames = loadImageGrid("images/effects/smoke.png", 5, 5);
        Textures.campfireFrames = loadImage("images/effects/campfire.png", 9);
        Textures.aviaristDeathFrames = loadNpcSprite("aviarist/death", 8);
        Textures.emigrantDeathFrames = loadNpcSprite("emigrant/death", 8);
        Textures.emigrantFemaleDeathFrames = loadNpcSprite("emigrant_female/death", 8);
        Textures.foresterWalkFrames = loadNpcSprite("forester/walk", 8);
        Textures.foresterPlantFrames = loadImage("images/npcs/forester/plant.png", 8);
        Textures.foresterDeathFrames = loadNpcSprite("forester/death", 8);
        Textures.growerDeathFrames = loadNpcSprite("grower/death", 8);
        Textures.haulerDeathFrames = loadNpcSprite("hauler/death", 8);
        Textures.haulerDeathHorseFrames = loadNpcSprite("hauler/death_horse", 8);
        Textures.hunterDeathFrames = loadNpcSprite("hunter/death", 8);
        Textures.immigrantDeathFrames = loadNpcSprite("immigrant/death", 8);
        Textures.immigrantFemaleDeathFrames = loadNpcSprite("immigrant_female/death", 8);
        Textures.merchantWalkFrames = loadNpcSprite("merchant/walk", 6);
        Textures.merchantDeathFrames = loadNpcSprite("merchant/death", 8);
        Textures.minerDeathFrames = loadNpcSprite("miner/death", 8);
        Textures.peddlerDeathFrames = loadNpcSprite("peddler/death", 8);
        Textures.taxCollectorDeathFrames = loadNpcSprite("tax_collector/death", 8);
        Textures.shepherdDeathFrames = loadNpcSprite("shepherd/death", 8);
        Textures.woodcutterDeathFrames = loadNpcSprite("woodcutter/death", 8);
        Textures.fireShadowImage = loadImage("images/effects/fire_shadow.png", 1);
        Textures.ruinsFrames = loadImage("images/objects/ruins.png", 9);
        Textures.collapseFrames = loadImageGrid("images/effects/collapse.png", 4, 2);
        Textures.abilitiesFrames = loadImage("images/gui/abilities.png", 21);
        Textures.medalsFrames = loadImage("images/gui/medals.png", 7);
        Textures.arrowRedFrames = loadImageGrid("images/arrow_red.png", 3, 3);
        Textures.arrowWhiteFrames = loadImageGrid("images/arrow_white.png", 3, 3);
        // loadNpcFrames always cuts 7 columns. The row count varies by action: 2 for walk, idle,
        // fight and birth, and 3 for death.
        Textures.stoneElementalWalkFrames = loadNpcFrames("stone_elemental/walk", 7, 2);
        Textures.stoneElementalIdleFrames = loadNpcFrames("stone_elemental/idle", 7, 2);
        Textures.stoneElementalFightFrames = loadNpcFrames("stone_elemental/fight", 7, 2);
        Textures.stoneElementalDeathFrames = loadNpcFrames("stone_elemental/death", 7, 3);
        Textures.shoemakersShopFrames = loadBuildingFrames(3, "shoemakers_shop");
        Textures.clothiersShopFrames = loadBuildingFrames(3, "clothiers_shop");
        Textures.coalElementalWalkFrames = loadNpcFrames("coal_elemental/walk", 7, 2);
        Textures.coalElementalIdleFrames = loadNpcFrames("coal_elemental/idle", 7, 2);
        Textures.coalElementalFightFrames = loadNpcFrames("coal_elemental/fight", 7, 2);
        Textures.coalElementalDeathFrames = loadNpcFrames("coal_elemental/death", 7, 3);
        Textures.ironElementalWalkFrames = loadNpcFrames("iron_elemental/walk", 7, 2);
        Textures.ironElementalIdleFrames = loadNpcFrames("iron_elemental/idle", 7, 2);
        Textures.ironElementalFightFrames = loadNpcFrames("iron_elemental/fight", 7, 2);
        Textures.ironElementalDeathFrames = loadNpcFrames("iron_elemental/death", 7, 3);
        Textures.goldElementalWalkFrames = loadNpcFrames("gold_elemental/walk", 7, 2);
        Textures.goldElementalIdleFrames = loadNpcFrames("gold_elemental/idle", 7, 2);
        Textures.goldElementalFightFrames = loadNpcFrames("gold_elemental/fight", 7, 2);
        Textures.goldElementalDeathFrames = loadNpcFrames("gold_elemental/death", 7, 3);
        Textures.stoneElementalBirthFrames = loadNpcFrames("stone_elemental/birth", 7, 2);
        Textures.coalElementalBirthFrames = loadNpcFrames("coal_elemental/birth", 7, 2);
        Textures.ironElementalBirthFrames = loadNpcFrames("iron_elemental/birth", 7, 2);
        Textures.goldElementalBirthFrames = loadNpcFrames("gold_elemental/birth", 7, 2);
        Textures.routeImage = loadImage("images/gui/route.png", 1);
        Textures.oastHouseFrames = loadBuildingFrames(4, "oast_house");
        Textures.beehiveFrames = loadImage("images/objects/beehive.png", 2);
        Textures.goblinFlagFrames = loadImage("images/objects/goblin_flag.png", 1);
        Textures.beekeepersLodgeFrames = loadBuildingFrames(2, "beekeepers_lodge");
        Textures.flowersFrames = loadImage("images/objects/flowers.png", 6);
        Textures.mushroomsFrames = loadImageGrid("images/objects/mushrooms.png", 6, 2);
        Textures.beekeeperWalkFrames = loadNpcSprite("beekeeper/walk", 8);
        Textures.beekeeperCarryHoneyFrames = loadNpcSprite("beekeeper/carry_honey", 8);
        Textures.beekeeperCollectFrames = loadNpcSprite("beekeeper/collect", 8);
        Textures.beekeeperDeathFrames = loadNpcSprite("beekeeper/death", 8);
        Textures.growerCarryGrapesFrames = loadNpcSprite("grower/carry_grapes", 8);
        Textures.growerCarryGreenHopsFrames = loadNpcSprite("grower/carry_green_hops", 8);
        Textures.growerCollectFrames = loadImage("images/npcs/grower/collect.png", 8);
        Textures.diplomacyFrames = loadImage("images/gui/diplomacy.png", 3);
        Textures.maleSkinFrames = loadImage("images/faces/male/skin.png", 5);
        // The face parts mix one-row strips (skin, hair, hat and eyes at 4 or 5 cells) with 4 by 5
        // grids for beard, moustache and female hair.
        Textures.maleBeardFrames = loadImageGrid("images/faces/male/beard.png", 4, 5);
        Textures.maleMoustacheFrames = loadImageGrid("images/faces/male/moustache.png", 4, 5);
        Textures.maleHairFrames = loadImage("images/faces/male/hair.png", 5);
        Textures.maleHatFrames = loadImage("images/faces/male/hat.png", 5);
        Textures.femaleSkinFrames = loadImage("images/faces/female/skin.png", 5);
        Textures.femaleEyesFrames = loadImage("images/faces/female/eyes.png", 4);
        Textures.femaleHairFrames = loadImageGrid("images/faces/female/hair.png", 4, 5);
        Textures.femaleHatFrames = loadImage("images/faces/female/hat.png", 5);
        Textures.facesBackImage = loadImage("images/faces/back.png", 1);
        Textures.opinionImage = loadImage("images/gui/opinion.png", 1);
        Textures.herbalistWalkFrames = loadNpcSprite("herbalist/walk", 8);
        Textures.herbalistGatherFrames = loadImage("images/npcs/herbalist/gather.png", 8);
        Textures.herbalistDeathFrames = loadNpcSprite("herbalist/death", 8);
        Textures.herbalistCarryMushroomsFrames = loadNpcSprite("herbalist/carry_mushrooms", 8);
        Textures.apothecaryFrames = loadBuildingFrames(3, "apothecary");
        Textures.pharmacistWalkFrames = loadNpcSprite("pharmacist/walk", 8);
        Textures.pharmacistDeathFrames = loadNpcSprite("pharmacist/death", 8);
        Textures.storageIconsFrames = loadImage("images/gui/storage_icons.png", 8);
        Textures.tabFrames = loadImage("images/gui/label_button_small.png", 2);
        Textures.libraryImage = loadImage("images/buildings/library/library.png", 1);
        Textures.templeImage = loadImage("images/buildings/temple/temple.png", 1);
        Textures.librarianWalkFrames = loadNpcSprite("librarian/walk", 8);
        Textures.librarianDeathFrames = loadNpcSprite("librarian/death", 8);
        Textures.priestWalkFrames = loadNpcSprite("priest/walk", 8);
        Textures.priestDeathFrames = loadNpcSprite("priest/death", 8);
        Textures.minstrelWalkFrames = loadNpcSprite("minstrel/walk", 8);
        Textures.minstrelDeathFrames = loadNpcSprite("minstrel/death", 8);
        Textures.minstrelsGuildImage = loadImage("images/buildings/minstrels_guild/minstrels_guild.png", 1);
        Textures.constableWalkFrames = loadNpcSprite("constable/walk", 8);
        Textures.constableDeathFrames = loadNpcSprite("constable/death", 8);
        Textures.burglarWalkFrames = loadNpcSprite("burglar/walk", 8);
        Textures.burglarCarryFrames = loadNpcSprite("burglar/carry", 8);
        Textures.burglarDeathFrames = loadNpcSprite("burglar/death", 8);
        Textures.quarryFrames = loadBuildingFrames(2, "quarry");
        Textures.quarryCraneFrames = loadImageGrid("images/buildings/quarry/quarry_crane.png", 4, 3);
        Textures.coalMineFrames = loadBuildingFrames(2, "coal_mine");
        Textures.minecartFrames = loadImage("images/buildings/minecart.png", 10);
        Textures.ironMineFrames = loadBuildingFrames(2, "iron_mine");
        Textures.ironGearsFrames = loadImage("images/buildings/iron_mine/iron_gears.png", 8);
        Textures.goldMineFrames = loadBuildingFrames(2, "gold_mine");
        Textures.goldGearsFrames = loadImage("images/buildings/gold_mine/gold_gears.png", 8);
        Textures.skeletonArcherWalkFrames = loadNpcSprite("skeleton_archer/walk", 12);
        Textures.skeletonArcherIdleFrames = loadNpcSprite("skeleton_archer/idle", 8);
        Textures.skeletonArcherShootFrames = loadNpcSprite("skeleton_archer/shoot", 8);
        Textures.skeletonArcherDeathFrames = loadNpcSprite("skeleton_archer/death", 8);
        Textures.skeletonRiderWalkFrames = loadNpcSprite("skeleton_rider/walk", 8);
        Textures.skeletonRiderIdleFrames = loadNpcSprite("skeleton_rider/idle", 8);
        Textures.skeletonRiderFightFrames = loadNpcSprite("skeleton_rider/fight", 8);
        Textures.skeletonRiderDeathFrames = loadNpcSprite("skeleton_rider/death", 8);
        Textures.warlockWalkFrames = loadNpcSprite("warlock/walk", 8);
        Textures.warlockIdleFrames = loadNpcSprite("warlock/idle", 8);
        Textures.warlockShootFrames = loadNpcSprite("warlock/shoot", 8);
        Textures.warlockDeathFrames = loadNpcSprite("warlock/death", 8);
        // Each path is built from the loop index, fly_0.png to fly_9.png under
        // images/npcs/dragon/.
        Textures.dragonFrames = new Texture2[10];
        for (int i = 0; i < 10; ++i) {
            Textures.dragonFrames[i] = loadImageGrid(new StringBuilder().append("images/npcs/dragon/fly_").append(i).append(".png").toString(), 3, 2);
        }
        Textures.goblinWalkFrames = loadNpcSprite("goblin/walk", 8);
        Textures.goblinIdleFrames = loadNpcSprite("goblin/idle", 6);
        Textures.goblinFightFrames = loadNpcSprite("goblin/fight", 6);
        Textures.goblinDeathFrames = loadNpcSprite("goblin/death", 8);
        Textures.goblinCarryFrames = loadNpcSprite("goblin/carry", 8);
        Textures.goblinCrossbowmanWalkFrames = loadNpcSprite("goblin_crossbowman/walk", 8);
        Textures.goblinCrossbowmanIdleFrames = loadNpcSprite("goblin_crossbowman/idle", 6);
        Textures.goblinCrossbowmanShootFrames = loadNpcSprite("goblin_crossbowman/shoot", 8);
        Textures.goblinCrossbowmanDeathFrames = loadNpcSprite("goblin_crossbowman/death", 8);
        Textures.goblinWolfriderWalkFrames = loadNpcSprite("goblin_wolfrider/walk", 6);
        Textures.goblinWolfriderIdleFrames = loadNpcSprite("goblin_wolfrider/idle", 6);
        Textures.goblinWolfriderFightFrames = loadNpcSprite("goblin_wolfrider/fight", 6);
        Textures.goblinWolfriderDeathFrames = loadNpcSprite("goblin_wolfrider/death", 8);
        Textures.boggerWalkFrames = loadNpcSprite("bogger/walk", 8);
        Textures.boggerIdleFrames = loadNpcSprite("bogger/idle", 8);
        Textures.boggerFightFrames = loadNpcSprite("bogger/fight", 8);
        Textures.boggerDeathFrames = loadNpcSprite("bogger/death", 8);
        // loadTwoFrames reads skeleton_reaper/walk_0.png as 4 by 6 and walk_1.png as 4 by 4.
        Textures.skeletonReaperWalkFrames = loadTwoFrames("skeleton_reaper/walk", 4, 6, 4);
        Textures.skeletonReaperIdleFrames = loadTwoFrames("skeleton_reaper/idle", 4, 6, 4);
        Textures.skeletonReaperFightFrames = loadTwoFrames("skeleton_reaper/fight", 4, 6, 4);
        Textures.skeletonReaperDeathFrames = loadTwoFrames("skeleton_reaper/death", 4, 6, 4);
        Textures.skeletonReaperCastFrames = loadTwoFrames("skeleton_reaper/cast", 4, 6, 4);
        Textures.trollWalkFrames = loadTwoFrames("troll/walk", 4, 5, 5);
        Textures.trollIdleFrames = loadTwoFrames("troll/idle", 4, 5, 5);
        Textures.trollFightFrames = loadTwoFrames("troll/fight", 4, 5, 5);
        Textures.trollDeathFrames = loadTwoFrames("troll/death", 4, 5, 5);
        Textures.stoneTilesFrames = loadImage("images/objects/stone_tiles.png", 8);
        Textures.treasureFrames = loadImage("images/objects/treasure.png", 6);
        Textures.pickupFrames = loadImage("images/effects/pickup.png", 6);
        Textures.magicMissileFrames = loadImage("images/effects/magic_missile.png", 8);
        Textures.fireballFrames = loadImage("images/effects/fireball.png", 6);
        Textures.explosionFrames = loadImageGrid("images/effects/explosion.png", 4, 4);
        Textures.enemyShieldsFrames = loadImage("images/enemy_shields.png", 3);
        Textures.enemyPortraitsFrames = loadImage("images/enemy_portraits.png", 3);
        // Both achievement sheets are 8 by 7 (56 cells), so one cell index addresses the same grid
        // position in either sheet.
        Textures.achievsActiveFrames = loadImageGrid("images/gui/achievs_active.png", 8, 7);
        Textures.achievsInactiveFrames = loadImageGrid("images/gui/achievs_inactive.png", 8, 7);
        Textures.ghostWalkFrames = loadNpcSprite("ghost/walk", 8);
        Textures.ghostIdleFrames = loadNpcSprite("ghost/idle", 8);
        Textures.ghostAttackFrames = loadNpcSprite("ghost/attack", 8);
        // Loaded with loadImageGrid rather than loadNpcSprite, so the ghost death sheet is 8
        // columns by 1 row while the other ghost sheets have 5 rows.
        Textures.ghostDeathFrames = loadImageGrid("images/npcs/ghost/death.png", 8, 1);
        Textures.spellEffectFrames = new Texture2[5];
        Textures.spellEffectFrames[0] = loadImageGrid("images/effects/spell_effect_0.png", 14, 1);
        Textures.spellEffectFrames[1] = loadImageGrid("images/effects/spell_effect_1.png", 8, 1);
        Textures.spellEffectFrames[2] = loadImageGrid("images/effects/spell_effect_2.png", 12, 1);
        Textures.spellEffectFrames[3] = loadImageGrid("images/effects/spell_effect_3.png", 12, 1);
        Textures.spellEffectFrames[4] = loadImageGrid("images/effects/spell_effect_4.png", 8, 1);
        // The canal sheet is a 4 by 5 grid of 20 cells under the canal building folder.
        Textures.canalFrames = loadImageGrid("images/buildings/canal/canal.png", 4, 5);
        // These unit sheets all come from an idle file in their own folder, each 8 by 5.
        // priestSprites reads priest/idle, while priestWalkFrames reads priest/walk.
        Textures.mercenarySprites = loadNpcSprite("mercenary/idle", 8);
        Textures.lancerSprites = loadNpcSprite("lancer/idle", 8);
        Textures.paladinSprites = loadNpcSprite("paladin/idle", 8);
        Textures.spySprites = loadNpcSprite("spy/idle", 8);
        Textures.levySprites = loadNpcSprite("levy/idle", 8);
        Textures.sapperSprites = loadNpcSprite("sapper/idle", 8);
        Textures.engineerSprites = loadNpcSprite("engineer/idle", 8);
        Textures.raiderSprites = loadNpcSprite("raider/idle", 8);
        Textures.rangerSprites = loadNpcSprite("ranger/idle", 8);
        Textures.slingerSprites = loadNpcSprite("slinger/idle", 8);
        Textures.spyglassSprites = loadNpcSprite("spyglass/idle", 8);
        Textures.shieldbearerSprites = loadNpcSprite("shieldbearer/idle", 8);
        Textures.scoutSprites = loadNpcSprite("scout/idle", 8);
        Textures.mageSprites = loadNpcSprite("mage/idle", 8);
        Textures.sorcererSprites = loadNpcSprite("sorcerer/idle", 8);
        Textures.crossbowmanSprites = loadNpcSprite("crossbowman/idle", 8);
        Textures.priestSprites = loadNpcSprite("priest/idle", 8);
        Textures.oracleSprites = loadNpcSprite("oracle/idle", 8);
        Textures.legionarySprites = loadNpcSprite("legionary/idle", 8);
        Textures.militiaSprites = loadNpcSprite("militia/idle", 8);
        Textures.berserkerSprites = loadNpcSprite("berserker/idle", 8);
        Textures.lightCavalrySprites = loadNpcSprite("light_cavalry/idle", 8);
        Textures.hexerSprites = loadNpcSprite("hexer/idle", 8);
        Textures.conjurerSprites = loadNpcSprite("conjurer/idle", 8);
        Textures.shamanSprites = loadNpcSprite("shaman/idle", 8);
        Textures.palisadeSprites = loadNpcSprite("palisade/idle", 8);
        Textures.grassTile = loadImage("images/gui/map_grass.png", 1);
        Textures.waterTopEdge = loadImage("images/gui/map_water_top.png", 1);
        Textures.waterBottomEdge = loadImage("images/gui/map_water_bottom.png", 1);
        Textures.troopBarSprite = loadImage("images/gui/troop_bar.png", 1);
        Textures.riverDeepFrames = loadImageGrid("images/objects/river_deep.png", 8, 2);
        Textures.counterTopFrames = loadImage("images/objects/counter_top.png", 1);
        Textures.openDoorFrames = loadImage("images/objects/open_door.png", 6);
        Textures.fieldFrames = loadImage("images/objects/field.png", 8);
        Textures.hillFrames = loadImage("images/objects/hill.png", 1);
        Textures.gateFrames = loadImage("images/objects/gate.png", 1);
        Textures.signFrames = loadImage("images/objects/sign.png", 1);
        Textures.lanternFrames = loadImage("images/objects/lantern.png", 1);
        Textures.barrelFrames = loadImage("images/objects/barrel.png", 1);
        Textures.shimmerFrames = loadImage("images/effects/shimmer.png", 8);
        // gridIcons comes from garden_icons.png as 16 by 4. The blocked and production icons are
        // each 5 by 5.
        Textures.gridIcons = loadImageGrid("images/objects/garden_icons.png", 16, 4);
        Textures.blockedIcon = loadImageGrid("images/effects/blocked.png", 5, 5);
        Textures.productionIcon = loadImageGrid("images/effects/production.png", 5, 5);
        Textures.bgStripe = loadImage("images/gui/hud_back.png", 1);
    }
    
    /**
     * Kept apart from loadAll and must be called before any hauler is drawn, since
     * haulerCarryFrames and haulerWalkFrames stay null until then. Each call builds a fresh array
     * and new textures. Item.count() must exceed every Item constant used below, or the assignment
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void loadHaulerSprites() {
        Textures.haulerCarryFrames = new Texture2[Item.count()];
        // Leaves every slot null before the listed items are filled. An item with no carry sheet
        // reads as null, and callers must check for it.
        for (int i = 0, length = Textures.haulerCarryFrames.length; i < length; ++i) {
            Textures.haulerCarryFrames[i] = null;
        }
        // Each sheet is stored at its item's index. If two Item constants shared a value, the
        // later assignment would win.
        Textures.haulerCarryFrames[Item.APPLE] = loadNpcSprite("hauler/carry_apple", 8);
        Textures.haulerCarryFrames[Item.BREAD] = loadNpcSprite("hauler/carry_bread", 8);
        Textures.haulerCarryFrames[Item.CIDER] = loadNpcSprite("hauler/carry_cider", 8);
        Textures.haulerCarryFrames[Item.TEXTILE] = loadNpcSprite("hauler/carry_textile", 8);
        Textures.haulerCarryFrames[Item.EGGS] = loadNpcSprite("hauler/carry_eggs", 8);
        Textures.haulerCarryFrames[Item.FEATHERS] = loadNpcSprite("hauler/carry_feathers", 8);
        Textures.haulerCarryFrames[Item.FLOUR] = loadNpcSprite("hauler/carry_flour", 8);
        Textures.haulerCarryFrames[Item.GRAIN] = loadNpcSprite("hauler/carry_grain", 8);
        Textures.haulerCarryFrames[Item.LOGS] = loadNpcSprite("hauler/carry_logs", 8);
        Textures.haulerCarryFrames[Item.MEAT] = loadNpcSprite("hauler/carry_meat", 8);
        Textures.haulerCarryFrames[Item.MILK] = loadNpcSprite("hauler/carry_milk", 8);
        Textures.haulerCarryFrames[Item.PILLOW] = loadNpcSprite("hauler/carry_pillow", 8);
        Textures.haulerCarryFrames[Item.PLANKS] = loadNpcSprite("hauler/carry_planks", 8);
        Textures.haulerCarryFrames[Item.WOOL] = loadNpcSprite("hauler/carry_wool", 8);
        Textures.haulerCarryFrames[Item.WURST] = loadNpcSprite("hauler/carry_wurst", 8);
        Textures.haulerCarryFrames[Item.COAL] = loadNpcSprite("hauler/carry_coal", 8);
        Textures.haulerCarryFrames[Item.IRON] = loadNpcSprite("hauler/carry_iron", 8);
        Textures.haulerCarryFrames[Item.LEATHER] = loadNpcSprite("hauler/carry_leather", 8);
        Textures.haulerCarryFrames[Item.TURNIP] = loadNpcSprite("hauler/carry_turnip", 8);
        Textures.haulerCarryFrames[Item.IRON_ORE] = loadNpcSprite("hauler/carry_iron_ore", 8);
        Textures.haulerCarryFrames[Item.GOLD] = loadNpcSprite("hauler/carry_gold", 8);
        Textures.haulerCarryFrames[Item.FURNITURE] = loadNpcSprite("hauler/carry_furniture", 8);
        Textures.haulerCarryFrames[Item.CHEESE] = loadNpcSprite("hauler/carry_cheese", 8);
        Textures.haulerCarryFrames[Item.STONE] = loadNpcSprite("hauler/carry_stone", 8);
        Textures.haulerCarryFrames[Item.FISH] = loadNpcSprite("hauler/carry_fish", 8);
        Textures.haulerCarryFrames[Item.WATER] = loadNpcSprite("hauler/carry_water", 8);
        Textures.haulerCarryFrames[Item.AXE] = loadNpcSprite("hauler/carry_axe", 8);
        Textures.haulerCarryFrames[Item.BOW] = loadNpcSprite("hauler/carry_bow", 8);
        Textures.haulerCarryFrames[Item.CHAINMAIL] = loadNpcSprite("hauler/carry_chainmail", 8);
        Textures.haulerCarryFrames[Item.LEATHER_ARMOR] = loadNpcSprite("hauler/carry_leather_armor", 8);
        Textures.haulerCarryFrames[Item.SPEAR] = loadNpcSprite("hauler/carry_spear", 8);
        // The horse carry sheet has 6 columns; every other carry sheet here has 8.
        Textures.haulerCarryFrames[Item.HORSE] = loadNpcSprite("hauler/carry_horse", 6);
        Textures.haulerCarryFrames[Item.BOOTS] = loadNpcSprite("hauler/carry_boots", 8);
        Textures.haulerCarryFrames[Item.CLOTHES] = loadNpcSprite("hauler/carry_clothes", 8);
        Textures.haulerCarryFrames[Item.BEER] = loadNpcSprite("hauler/carry_beer", 8);
        Textures.haulerCarryFrames[Item.MEAD] = loadNpcSprite("hauler/carry_mead", 8);
        Textures.haulerCarryFrames[Item.HONEY] = loadNpcSprite("hauler/carry_honey", 8);
        Textures.haulerCarryFrames[Item.HOPS] = loadNpcSprite("hauler/carry_hops", 8);
        Textures.haulerCarryFrames[Item.WINE] = loadNpcSprite("hauler/carry_wine", 8);
        Textures.haulerCarryFrames[Item.MEDICINE] = loadNpcSprite("hauler/carry_medicine", 8);
        Textures.haulerCarryFrames[Item.COTTON] = loadNpcSprite("hauler/carry_cotton", 8);
        // haulerWalkFrames is set only here, not in loadAll.
        Textures.haulerWalkFrames = loadNpcSprite("hauler/walk", 8);
    }
    
    /**
     * Requires loadAll to have run: the overlay, both fonts and all eight water frames are
     * dereferenced without null checks. Since the overlay and fonts are nulled here, a second call
     * throws NullPointerException. The flags and terrain are null-checked, so they may be absent.
     * Textures made by loadImage and loadImageGrid get no release call here beyond
     * Texture2.destroyAtlases.
     */
    public static void disposeAll() {
        disposeFlags();
        Texture2.destroyAtlases();
        // The overlay is the dummy texture that loadAll assigned to GameWindow. After this,
        // GameWindow.overlay is null until loadAll runs again.
        GameWindow.overlay.release();
        GameWindow.overlay = null;
        Textures.fontSmall.release();
        Textures.fontSmall = null;
        Textures.fontBig.release();
        Textures.fontBig = null;
        // Nulls the terrain and resets terrainSide to -1, so the first loadTerrain after a reload
        // loads files whatever side it asks for.
        disposeTerrain();
        // The water textures are released, but the array keeps its references, unlike the fonts
        // and overlay, which are nulled.
        for (int i = 0; i < 8; ++i) {
            Textures.waterFrames[i].release();
        }
    }
    
    /**
     * Each flag is released and nulled only when present, so calling this when no flags exist, or
     * a second time, does nothing further.
     */
    private static void disposeFlags() {
        if (Textures.flagTownHallImage0 != null) {
            Textures.flagTownHallImage0.release();
            Textures.flagTownHallImage0 = null;
        }
        if (Textures.flagTownHallImage1 != null) {
            Textures.flagTownHallImage1.release();
            Textures.flagTownHallImage1 = null;
        }
    }
    
    // The column count is always 7; the second argument is ignored.
    private static Texture2[] loadNpcFrames(final String path, final int vColumns, final int rows) {
        // The first four files load in reverse: slot k, for k from 0 to 3, reads suffix 3 - k, and
        // slot 4 reads _4. With "coal_elemental/death" and 3 rows, slot 0 is
        // images/npcs/coal_elemental/death_3.png as a 7 by 3 grid and slot 3 is death_0.png.
        final Texture2[] frames = new Texture2[5];
        frames[0] = loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append("_3.png").toString(), 7, rows);
        frames[1] = loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append("_2.png").toString(), 7, rows);
        frames[2] = loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append("_1.png").toString(), 7, rows);
        frames[3] = loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append("_0.png").toString(), 7, rows);
        frames[4] = loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append("_4.png").toString(), 7, rows);
        return frames;
    }
    
    /**
     * Every NPC sheet from here has 5 rows; only the column count varies. For example,
     * ("skeleton/walk", 12) gives images/npcs/skeleton/walk.png as 12 by 5, 60 cells.
     */
    private static Texture2 loadNpcSprite(final String path, final int vColumns) {
        return loadImageGrid(new StringBuilder().append("images/npcs/").append(path).append(".png").toString(), vColumns, 5);
    }
    
    // The column count is always 4; the second argument is ignored.
    private static Texture2[] loadTwoFrames(final String name, final int columns, final int rows0, final int rows1) {
        // Loads two sheets, _0 and _1, each with its own row count. ("troll/idle", 4, 5, 5) gives
        // troll/idle_0.png and troll/idle_1.png, both 4 by 5.
        final Texture2[] result = new Texture2[2];
        result[0] = loadImageGrid(new StringBuilder().append("images/npcs/").append(name).append("_0.png").toString(), 4, rows0);
        result[1] = loadImageGrid(new StringBuilder().append("images/npcs/").append(name).append("_1.png").toString(), 4, rows1);
        return result;
    }
    
    /**
     * Builds one texture per index, using the name twice in the path. A count of 0 returns an
     * empty array, and a negative count throws NegativeArraySizeException.
     */
    private static Texture2[] loadBuildingFrames(final int count, final String name, final int vColumns, final int rows) {
        final Texture2[] result = new Texture2[count];
        // With count 3 and "sawmill", the loop reads images/buildings/sawmill/sawmill_0.png,
        // sawmill_1.png and sawmill_2.png in that order.
        for (int i = 0; i < count; ++i) {
            result[i] = loadImageGrid(new StringBuilder().append("images/buildings/").append(name).append("/").append(name).append("_").append(i).append(".png").toString(), vColumns, rows);
        }
        return result;
    }
    
    /**
     * Shorthand for single-cell building images: each file becomes one 1 by 1 grid.
     */
    private static Texture2[] loadBuildingFrames(final int count, final String name) {
        return loadBuildingFrames(count, name, 1, 1);
    }
    
    /**
     * Draws a panel in layers, back to front: the tinted fill, a light and dark divider 40 pixels
     * below the top, the header strip at the top, the footer strip flush with the bottom, and a
     * dark line just above the footer. windowUpImage and windowDownImage come from loadAll, so
     * this must not be called before it. The strips are drawn after the divider, so a header strip
     * taller than 40 pixels would cover it.
     */
    public static void drawWindowFrame(final int x, final int y, final int width, final int height) {
        // The fill starts one pixel below y and is two pixels shorter. With y = 50 and height =
        // 200, it covers rows 51 to 248 (height 198), leaving the panel's first and last rows
        // unfilled. A height below 2 gives a negative fill height.
        Texture2.fillRect(Textures.shadowTint, x, y + 1, width, height - 2);
        // The light and dark lines sit on adjacent rows, y + 40 and y + 41, across the full width,
        // forming a two-tone rule.
        Texture2.drawLine(Textures.frameColorLight, x, y + 40, x + width, y + 40, 1.0f);
        Texture2.drawLine(Textures.frameColorDark, x, y + 40 + 1, x + width, y + 40 + 1, 1.0f);
        // Drawn at the frame's full width and the strip's own tileHeight, so the header keeps its
        // height whatever the panel size.
        Textures.windowUpImage.drawSprite(0, x, y, false, width, Textures.windowUpImage.tileHeight);
        // Placed so its bottom edge meets y + height. With y = 50, height = 200 and a footer
        // tileHeight of 30, it starts at row 220.
        Textures.windowDownImage.drawSprite(0, x, y + height - Textures.windowDownImage.tileHeight, false, width, Textures.windowDownImage.tileHeight);
        // Drawn one row above the footer's top edge; with the numbers above, that is row 219.
        Texture2.drawLine(Textures.frameColorDark, x, y + height - Textures.windowDownImage.tileHeight - 1, x + width, y + height - Textures.windowDownImage.tileHeight - 1, 1.0f);
    }
    
    /**
     * Public one-row loader: the count is a column count, so ("images/gui/icons.png", 14) gives 14
     * cells side by side, and ("images/lose.png", 1) a single cell. The fourth constructor
     * argument is always false.
     */
    public static Texture2 loadImage(final String path, final int vColumns) {
        return new Texture2(path, vColumns, 1, false);
    }
    
    /**
     * The private two-dimensional counterpart of loadImage. Columns come first, so (path, 5, 4) is
     * 5 across by 4 down, 20 cells.
     */
    private static Texture2 loadImageGrid(final String path, final int vColumns, final int rows) {
        return new Texture2(path, vColumns, rows, false);
    }
    
    /**
     * Rebuilds both town-hall flag textures from the given noble's shield. disposeFlags runs
     * first, so earlier flags are released before the fields are overwritten. Each flag image is
     * read as a ColorMap, recoloured in place by tintGrid and turned into a 6 by 1 texture. A null
     * noble or shield throws after the old flags are already gone, leaving both fields null.
     */
    public static void initFlags(final Noble noble) {
        Log.write("init flags");
        disposeFlags();
        // shield.color picks the tint for flag_0, and shield.overlay below picks it for flag_1.
        final int colorIndex0 = noble.shield.color;
        final ColorMap image0 = new ColorMap("images/buildings/town_hall/flag_0.png");
        // Runs before the Texture2 is built from image0.grid, since the texture is made from the
        // grid's colours as they stand at that moment.
        tintGrid(image0.grid, image0.width, image0.height, colorIndex0);
        // Built from the ColorMap's width, height and tinted grid, and cut into 6 columns by 1
        // row; the second flag uses the same layout.
        Textures.flagTownHallImage0 = new Texture2(image0.width, image0.height, image0.grid, 6, 1);
        final int colorIndex2 = noble.shield.overlay;
        final ColorMap image2 = new ColorMap("images/buildings/town_hall/flag_1.png");
        tintGrid(image2.grid, image2.width, image2.height, colorIndex2);
        Textures.flagTownHallImage1 = new Texture2(image2.width, image2.height, image2.grid, 6, 1);
        Log.write("done");
    }
    
    /**
     * Recolours every cell in place. It takes the mean of the first three components as a
     * brightness, multiplies the tint's three factors by it, and keeps the fourth component
     * unchanged. For example, (0.6, 0.3, 0.0) has mean 0.3, so with factors (1.0, 0.5, 0.2) it
     * becomes (0.3, 0.15, 0.06). A cell of (1, 1, 1) becomes exactly the tint, and (0, 0, 0) stays
     * (0, 0, 0).
     */
    private static void tintGrid(final Color[][] grid, final int width, final int height, final int tintIndex) {
        final float[] tmp = new float[4];
        final float[] tint = new float[3];
        // Fills the three tint factors for tintIndex; every cell below uses these same three
        // values.
        GameTables.setBackgroundTint(tint, tintIndex);
        // The grid is indexed [column][row]: the outer loop runs over width and the inner over
        // height. The grid must therefore have at least width entries, each at least height long.
        for (int j = 0; j < width; ++j) {
            for (int i = 0; i < height; ++i) {
                grid[j][i].toFloats(tmp);
                // All three components weigh the same in this mean, so two cells with equal
                // component sums end up the same shade.
                final float avg = (tmp[0] + tmp[1] + tmp[2]) / 3.0f;
                tmp[0] = tint[0] * avg;
                tmp[1] = tint[1] * avg;
                tmp[2] = tint[2] * avg;
                // toFloats set tmp[3] and nothing in the loop changes it, so the fourth component
                // passes through as it was.
                grid[j][i].setFloats(tmp[0], tmp[1], tmp[2], tmp[3]);
            }
        }
    }
    
    /**
     * Releases whichever terrain textures exist and nulls them. terrainSide goes back to -1 even
     * if none existed.
     */
    private static void disposeTerrain() {
        if (Textures.terrainTiles != null) {
            Textures.terrainTiles.release();
            Textures.terrainTiles = null;
        }
        if (Textures.terrainOverlays != null) {
            Textures.terrainOverlays.release();
            Textures.terrainOverlays = null;
        }
        if (Textures.terrainPlants != null) {
            Textures.terrainPlants.release();
            Textures.terrainPlants = null;
        }
        Textures.terrainSide = -1;
    }
    
    /**
     * side - 1, clamped to 0, maps 1 to west, 2 to east, 3 to south and 4 to north; 0 or any
     * negative value also maps to west. Loading is skipped when the mapped side matches
     * terrainSide, so repeated calls for the same side do nothing. A side above 4 throws
     * ArrayIndexOutOfBoundsException at dirs[side2], after disposeTerrain has already cleared the
     * old textures.
     */
    public static void loadTerrain(final int side) {
        int side2 = side - 1;
        if (side2 < 0) {
            side2 = 0;
        }
        // Example: after loadTerrain(3), terrainSide is 2, so a second loadTerrain(3) returns at
        // once, while loadTerrain(4) disposes the old terrain and loads north.
        if (Textures.terrainSide != side2) {
            // The old textures are released before the new ones load, so at most one side's
            // terrain textures are held at a time.
            disposeTerrain();
            // This order fixes the mapping from side2 to folder; reordering it changes which
            // terrain every side loads.
            final String[] dirs = { "west", "east", "south", "north" };
            // The fourth argument is true, unlike loadImage. Tiles are a 6 by 12 grid, overlays 9
            // by 18 and plants 8 by 7, all from the chosen direction folder.
            Textures.terrainTiles = new Texture2(new StringBuilder().append("images/terrain/").append(dirs[side2]).append("/tiles.png").toString(), 6, 12, true);
            Textures.terrainOverlays = new Texture2(new StringBuilder().append("images/terrain/").append(dirs[side2]).append("/overlays.png").toString(), 9, 18, true);
            Textures.terrainPlants = new Texture2(new StringBuilder().append("images/terrain/").append(dirs[side2]).append("/plants.png").toString(), 8, 7, true);
            // Recorded last, so if any of the three constructors throws, terrainSide stays -1 and
            // the next call tries again.
            Textures.terrainSide = side2;
        }
    }
}
