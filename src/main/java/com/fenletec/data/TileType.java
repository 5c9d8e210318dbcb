/*
 * Keeps a registry of tile types, each a fixed set of properties, and maps a byte tile id to those
 * properties and to drawn sprites. registerAll must run before anything else: it assigns every
 * public id field in registration order, points the alias fields at existing ids and fills the
 * corner lookup. The static queries index the registry by id and treat -1 as empty ground with
 * fixed defaults. drawTile branches on the id to pick frame sets, frame indices, offsets and an
 * overlay, then draws the base sprite, the overlay and a selection highlight. Prices are each
 * type's base value scaled by a terrain cost level read from CityState.
 */
package com.fenletec.data;

import com.fenletec.engine.Color;
import com.fenletec.engine.Texture2;
import com.fenletec.build.CityState;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

public final class TileType
{
  /**
   * Each field holds the registry index addTile returned, or 0 until registerAll runs. bushTile is
   * registered first and so is id 0, which means that before registration every field compares
   * equal to bushTile.
   */
  public static byte bushTile, grassTile, sandTile, cropTile, treeTile, stoneFloor, darkStone,
      dirtPath, goldOre;
  public static byte wallTile, plankFloor, hayBale, pumpkinCrop, fenceTile, gateTile, brickWall,
      cliffWall, signPost, lanternTile, barrelTile, windowTile, doorTile, shelfTile;
  //Water types
  public static byte waterTile, riverTile;
  public static byte furnitureTile, counterTile, iconTile, chestTile, cabinetTile, openDoor;
  public static byte fieldTile, plantTile, vineTile, hedgeTile, shrubTile, wheatTile, tableTile;
  public static byte fruitTree, orchardTree, appleTree, pearTree;
  public static byte flowerBed, flowerBedBlooming, mossTile, reedTile, hillTile, shrineTile,
      fountainTile;
  public static byte cornerTile;
  // Names other files use: the wooden and stone walls are the two priced (hit point) tiles, and
  // the stump and young sapling are the birch stump and the pine sapling.
  public static byte stockadeTile, WOODEN_WALL, stoneWallTile, STONE_WALL, stumpTile,
      youngSaplingTile, DEEP_WATER;
  // Ground marks left by grazing animals and by wounded game
  public static byte GRAZED_GRASS, BARE_EARTH, BLOOD_SMALL, BLOOD, BLOOD_LARGE;

  /**
   * Room corner tile lookup, indexed by four binary flags
   */
  public static byte[][][][] cornerLookup = new byte[2][2][2][2];

  /**
   * Raw list of TileType objects in id order, so an id is simply its list index. It is null until
   * registerAll, and any lookup made before then throws NullPointerException.
   */
  private static ArrayList registry;

  /**
   * Ids come from call order: the first addTile call gets 0, the next 1, and so on up to 49 for
   * cornerTile. Moving or inserting a call renumbers every later tile, so any byte tile value held
   * elsewhere would then name a different tile. Calling this again builds a fresh list with the
   * same ids, because the order does not change.
   */
  public static void registerAll()
  {
    // A new list on each call, so a repeated registerAll does not append a second copy of every
    // tile and shift the ids.
    registry = new ArrayList();

    // Nature types
    bushTile = addTile(false, true, 1, Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    grassTile = addTile(true, true, 0, Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    sandTile = addTile(true, true, 0, Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    cropTile = addTile(true, true, 1, Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);

    // Stone types
    stoneFloor = addTile(false, false, 1,
        Color.fromFloats(0.65f, 0.65f, 0.65f, 1), true, false, true, 0);
    darkStone = addTile(false, false, 1,
        Color.fromFloats(0.1f, 0.1f, 0.1f, 1), true, false, true, 0);
    dirtPath = addTile(false, false, 1,
        Color.fromFloats(0.25f, 0.15f, 0.05f, 1), true, false, true, 0);
    goldOre = addTile(false, false, 1,
        Color.fromFloats(1f, 0.8f, 0.15f, 1), true, false, true, 0);

    treeTile = addTile(true, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);

    wallTile = addTile(true, true, 0,
        Color.fromFloats(0.8f, 0.8f, 0.8f, 1), false, false, false, 0);
    hayBale = addTile(true, true, 2,
        Color.fromFloats(0.8f, 0.8f, 0.0f, 1), true, false, false, 0);
    pumpkinCrop = addTile(true, true, 2,
        Color.fromFloats(1f, 0.5f, 0.0f, 1), true, false, false, 0);

    // A null colour is stored as is; getColor then returns null for this id, the same result it
    // gives for -1.
    fenceTile = addTile(true, true, 0, null, true, true, false, 0);
    gateTile = addTile(true, true, 0, null, true, true, false, 0);
    brickWall = addTile(true, true, 1,
        Color.fromFloats(1f, 0.0f, 0.0f, 1), false, false, true, 0);
    signPost = addTile(true, true, 0, null, true, true, false, 0);
    lanternTile = addTile(true, true, 0, null, true, true, false, 0);
    barrelTile = addTile(true, true, 0, null, true, true, false, 0);

    windowTile = addTile(true, false, 0, null, false, true, false, 0);
    shelfTile = addTile(true, false, 0, null, true, true, false, 0);

    // Water types
    waterTile = addTile(false, true, 1,
        Color.RED, true, false, true, 40); // Lakes
    // The last argument is the base value that getScaledValue and getPrice scale. Only the two
    // water types are registered with a non-zero one, so every other id prices at 0.
    riverTile = addTile(false, true, 1,
        Color.RED, true, false, true, 160); // Rivers

    // Room item types
    furnitureTile = addTile(true, true, 0,
        Color.RED, false, false, true, 0);
    counterTile = addTile(true, true, 2,
        Color.fromFloats(0.8f, 0.8f, 0.8f, 1), false, false, true, 0);
    iconTile = addTile(true, true, 0, null, false, false, true, 0);

    chestTile = addTile(true, true, 2,
        Color.fromFloats(0.5f, 0.5f, 0.0f, 1), true, false, false, 0);
    cabinetTile = addTile(true, true, 2,
        Color.fromFloats(0.5f, 0.0f, 0.5f, 1), true, false, false, 0);
    openDoor = addTile(true, true, 0,
        Color.fromFloats(1f, 1f, 0.0f, 1), false, true, false, 0);

    // Crops and plants
    fieldTile = addTile(false, true, 1,
        Color.fromFloats(2, 0.0f, 0.0f, 1), true, false, true, 0);
    plantTile = addTile(false, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    vineTile = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    hedgeTile = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    shrubTile = addTile(true, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    doorTile = addTile(true, false, 0, null, false, true, false, 0);
    wheatTile = addTile(true, true, 0,
        Color.fromFloats(0.5f, 0.0f, 0.0f, 1), true, true, false, 0);
    tableTile = addTile(true, true, 2,
        Color.fromFloats(0.9f, 0.9f, 0.9f, 1), true, false, false, 0);

    // Fruits
    fruitTree = addTile(false, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    orchardTree = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    appleTree = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    pearTree = addTile(true, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);

    // Terrain features
    flowerBed = addTile(false, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    flowerBedBlooming = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    mossTile = addTile(true, true, 0,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    reedTile = addTile(true, true, 1,
        Color.fromFloats(0.0f, 0.2f, 0.0f, 1), true, false, true, 0);
    cliffWall = addTile(true, true, 1,
        Color.fromFloats(1f, 0.0f, 0.0f, 1), false, false, true, 0);
    plankFloor = addTile(true, true, 0,
        Color.fromFloats(0.8f, 0.8f, 0.8f, 1), false, false, false, 0);
    hillTile = addTile(false, true, 1,
        Color.fromFloats(2, 0.0f, 0.0f, 1), true, false, true, 0);

    shrineTile = addTile(true, true, 1,
        Color.fromFloats(1f, 0.0f, 0.0f, 1), false, false, true, 0);
    fountainTile = addTile(false, true, 1,
        Color.fromFloats(1f, 0.0f, 0.0f, 1), false, false, true, 0);

    // Special
    cornerTile = addTile(true, false, 0,
        Color.fromFloats(0.8f, 0.8f, 0.8f, 1), false, true, false, 0);

    // What Person leaves on the ground: feathers and eggs from the poultry, and the carcasses of a
    // rabbit, a boar (FOX) and a turkey (BOAR) hit on open ground; TileInfoPanel names them so.
    GRAZED_GRASS = fenceTile;
    // These aliases do not register anything new. They reuse existing ids, so a check against
    // BARE_EARTH is the same test as a check against gateTile.
    BARE_EARTH = gateTile;
    BLOOD_SMALL = signPost;
    BLOOD = lanternTile;
    BLOOD_LARGE = barrelTile;

    // The chained assignment gives both names waterTile's id, and the next line gives both wall
    // names riverTile's id. This is why isWater, isBlocking's swimming test and the river pricing
    // also apply to these wall names.
    stockadeTile = WOODEN_WALL = waterTile;
    stoneWallTile = STONE_WALL = riverTile;
    stumpTile = orchardTree;
    youngSaplingTile = openDoor;
    DEEP_WATER = doorTile;

    //Create room corner lookup
    cornerLookup[0][0][0][0] = 0;
    // Each of the 16 flag combinations maps to a different value from 0 to 15, with all flags
    // clear giving 0 and all set giving 15. Until this runs, every entry is 0 by Java array
    // defaults.
    cornerLookup[0][0][0][1] = 4;
    cornerLookup[0][0][1][0] = 1;
    cornerLookup[0][0][1][1] = 7;
    cornerLookup[0][1][0][0] = 3;
    cornerLookup[0][1][0][1] = 13;
    cornerLookup[0][1][1][0] = 6;
    cornerLookup[0][1][1][1] = 9;
    cornerLookup[1][0][0][0] = 2;
    cornerLookup[1][0][0][1] = 12;
    cornerLookup[1][0][1][0] = 5;
    cornerLookup[1][0][1][1] = 10;
    cornerLookup[1][1][0][0] = 11;
    cornerLookup[1][1][0][1] = 14;
    cornerLookup[1][1][1][0] = 8;
    cornerLookup[1][1][1][1] = 15;
  }

  /**
   * Creates the type and appends it, returning its index as the id. The cast to byte would wrap
   * past 127 registrations into negative ids; with 50 tiles the ids stay between 0 and 49.
   */
  private static byte addTile(boolean blocking, boolean transparent, int lightLevel,
                                          Color color, boolean walkable, boolean opaque, boolean safe,
                                          int baseValue)
  {
    TileType tt = new TileType(blocking, transparent, lightLevel, color, walkable, opaque, safe,
        baseValue);
    // The size read before the add is the slot the new entry takes, so add(ret, tt) appends at the
    // end, and ret is that entry's id.
    int ret = registry.size();
    registry.add(ret, tt);
    return (byte)ret;
  }

  /**
   * Per-type properties, set once in the constructor and read only through the static lookups
   * below.
   */
  private boolean blocking;
  private boolean transparent;
  private int lightLevel;
  private Color color;
  private boolean walkable;
  private boolean opaque;
  private boolean safe;
  private int baseValue;

  /**
   * Private, so tiles exist only through addTile and always carry a registry index.
   */
  private TileType(boolean blocking, boolean transparent, int lightLevel,
                          Color color, boolean walkable, boolean opaque, boolean safe,
                          int baseValue)
  {
    this.blocking = blocking;
    this.transparent = transparent;
    this.lightLevel = lightLevel;
    this.color = color;
    this.walkable = walkable;
    this.opaque = opaque;
    this.safe = safe;
    this.baseValue = baseValue;
  }

  /**
   * Swimming turns both water ids into blockers before -1 is checked. Otherwise open ground (-1)
   * never blocks, and every other id returns its registered blocking flag.
   */
  public static boolean isBlocking(byte val, boolean swimming)
  {
    if (swimming && (val == riverTile || val == waterTile))
      return true;
    if (val == -1)
      return false;

    // No range check is made. Any id other than -1 must be one that addTile returned, or
    // ArrayList.get throws IndexOutOfBoundsException.
    TileType tt = (TileType)registry.get(val);
    return tt.blocking;
  }

  /**
   * Draws one tile at cell (x, y). The id picks a branch that either draws directly and returns,
   * or sets mySprite, frame myTid, row roffset, mirroring and an optional overlay for the shared
   * code at the end. rand2 is used directly as an index into the GameTables arrays, so it must be
   * non-negative and within them. LoS is read only for rivers, loc_z only for walls, month_length
   * only for treeTile, and view_mode only by the four plant branches.
   */
  public static void drawTile(byte type, byte icon, boolean sel, int rand1, int rand2, int LoS,
                              int loc_z, int x, int y, boolean trans, boolean coloring, int timer,
                              int month_length, int view_mode, Color color)
  {
    // decoSprite stays null unless a branch sets an overlay, and the shared tail code skips the
    // overlay when it is null.
    Texture2 mySprite, decoSprite = null;
    int myTid = 0, decoTid = 0, roffset = 0;
    boolean reverse = false;

    //Select the sprites by tile type
    if (type == bushTile)
    {
      // A negative entry means no overlay, so the base stump is drawn alone.
      int overlay = GameTables.eventTypes[rand2];
      mySprite = Textures.treeStumpFrames[GameTables.eventVariants[rand2]];
      if (overlay >= 0)
      {
        decoSprite = Textures.treeFrames[overlay];
        // The overlay cycles through four frames and advances once every 10 ticks. Adding rand2
        // offsets the phase per tile, so for example timer 95 with rand2 7 gives 102 / 10 % 4 = 2.
        decoTid = (timer + rand2) / 10 % 4;
      }
      reverse = GameTables.eventFlags[rand2];
    }
    //Stump-based tiles (rand2 chooses the sprite)
    else if (type == grassTile)
    {
      mySprite = Textures.treeStumpFrames[GameTables.eventVariants[rand2]];
      myTid = 1;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == sandTile)
    {
      mySprite = Textures.treeStumpFrames[GameTables.eventVariants[rand2]];
      myTid = 2;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == cropTile)
    {
      mySprite = Textures.treeStumpFrames[GameTables.eventVariants[rand2]];
      myTid = 3;
      int overlay = GameTables.eventTypes[rand2];
      if (overlay >= 0)
      {
        decoSprite = Textures.saplingFrames[overlay];
        decoTid = (timer + rand2) / 10 % 4;
      }
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == fruitTree)
    {
      y -= 20;
      // Only the low two bits of rand2 matter here. For example, rand2 7 gives varietal 3, so
      // variant index 3 / 2 = 1 and birch frame 3 % 2 = 1.
      int varietal = rand2 % 4;
      mySprite = Textures.birchStumpFrames[GameTables.eventVariants[varietal / 2]];
      decoSprite = Textures.birchFrames[varietal % 2];
      // Counting 0 to 5 and folding values above 3 back as 6 minus the value gives the ping-pong
      // sequence 0,1,2,3,2,1; for example, 4 becomes 2 and 5 becomes 1.
      decoTid = (timer + rand2) / 10 % 6;
      if (decoTid > 3)
        decoTid = 6 - decoTid;

      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == orchardTree)
    {
      y -= 20;
      int varietal = rand2 % 4;
      mySprite = Textures.birchStumpFrames[GameTables.eventVariants[varietal / 2]];
      myTid = 1;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == appleTree)
    {
      y -= 20;
      int varietal = rand2 % 4;
      mySprite = Textures.birchStumpFrames[GameTables.eventVariants[varietal / 2]];
      myTid = 2;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == pearTree)
    {
      y -= 20;
      int varietal = rand2 % 4;
      mySprite = Textures.birchStumpFrames[GameTables.eventVariants[varietal / 2]];
      myTid = 3;
      decoSprite = Textures.birchSaplingFrames[varietal % 2];
      decoTid = (timer + rand2) / 10 % 6;
      if (decoTid > 3)
        decoTid = 6 - decoTid;

      reverse = GameTables.eventFlags[rand2];
    }
    //Bush-based tiles (rand2 chooses the sprite)
    else if (type == plantTile)
    {
      y -= 10; //Shift up 10
      int divisor = 3;
      // Only in view mode 4 does the plant pick from six pine frames instead of three, so the same
      // rand2 can select a different frame in that mode.
      if (view_mode == 4)
        divisor = 6;
      mySprite = Textures.pineFrames[rand2 % divisor];
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == vineTile)
    {
      y -= 10; //Shift up 10
      int divisor = 3;
      if (view_mode == 4)
        divisor = 6;
      mySprite = Textures.pineFrames[rand2 % divisor];
      myTid = 1;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == hedgeTile)
    {
      y -= 10; //Shift up 10
      int divisor = 3;
      if (view_mode == 4)
        divisor = 6;
      mySprite = Textures.pineFrames[rand2 % divisor];
      myTid = 2;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == shrubTile)
    {
      y -= 10; //Shift up 10
      int divisor = 3;
      if (view_mode == 4)
        divisor = 6;
      mySprite = Textures.pineFrames[rand2 % divisor];
      myTid = 3;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == flowerBed)
    {
      y -= 10; //Shift up 10
      mySprite = Textures.cypressFrames[rand2 % 3];
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == flowerBedBlooming)
    {
      y -= 10; //Shift up 10
      mySprite = Textures.cypressFrames[rand2 % 3];
      myTid = 1;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == mossTile)
    {
      y -= 10; //Shift up 10
      mySprite = Textures.cypressFrames[rand2 % 3];
      myTid = 2;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == reedTile)
    {
      y -= 10; //Shift up 10
      mySprite = Textures.cypressFrames[rand2 % 3];
      myTid = 3;
      reverse = GameTables.eventFlags[rand2];
    }
    else if (type == windowTile)
    {
      //Draw special outdoor tiles using different format
      if (icon >= 56)
        Textures.flowersFrames.drawSprite(icon - 56, x, y, rand2 % 2 == 0);
      else
        Textures.terrainPlants.drawSprite(icon % 8, icon / 8, x, y, rand2 % 2 == 0);
      // Outdoor plants draw straight from the icon and return, skipping the shared offset, shake
      // and highlight code. Icons below 56 are split into column icon % 8 and row icon / 8, so
      // icon 19 draws column 3, row 2.
      return;
    }
    else if (type == cornerTile)
    {
      Textures.stoneTilesFrames.drawSprite(rand2 % 8, x, y, false);
      return;
    }
    else if (type == doorTile)
    {
      // The icon is split over six columns, so icon 8 draws column 2, row 1. Even rand2 values
      // mirror the sprite.
      Textures.waterPlantsFrames.drawSprite(icon % 6, icon / 6, x, y, rand2 % 2 == 0);
      return;
    }
    else if (type == openDoor)
    {
      Textures.openDoorFrames.drawSprite(icon, x, y, rand2 % 2 == 0);
      return;
    }
    else if (type == wheatTile)
    {
      mySprite = Textures.mushroomsFrames;
      // rand2 sets both the frame and the mirroring. For example, rand2 9 gives frame 9 / 2 % 6 =
      // 4 and is not mirrored, because 9 is odd; the icon selects the row through roffset.
      myTid = rand2 / 2 % 6;
      y -= 10; //Shift up 10
      roffset = icon;
      reverse = rand2 % 2 == 0;
    }
    else if (type == iconTile)
    {
      Textures.garbageFrames.drawSprite(icon, x, y);
      return;
    }
    else if (type == stoneFloor)
    {
      mySprite = Textures.stoneFrames;
      // Two icon values share each frame, so icons 4 and 5 both draw frame 2.
      myTid = icon / 2;
      reverse = rand2 % 2 == 0;
    }
    else if (type == darkStone)
    {
      mySprite = Textures.coalFrames;
      myTid = icon / 2;
      reverse = rand2 % 2 == 0;
    }
    else if (type == dirtPath)
    {
      mySprite = Textures.ironOreFrames;
      myTid = icon / 2;
      reverse = rand2 % 2 == 0;
    }
    else if (type == goldOre)
    {
      mySprite = Textures.goldFrames;
      myTid = icon / 2;
      reverse = rand2 % 2 == 0;
    }
    else if (type == treeTile)
    {
      mySprite = Textures.appleTreeFrames;
      decoSprite = Textures.appleLeavesFrames;
      y -= 10; //Shift up 10 so that the trunk is higher and overlays the floor tiles
      // An icon of 0 keeps frame 0 for the trunk and frame 0 for the overlay, which is still drawn
      // because decoSprite is set. A positive icon picks the overlay frame from the month-length
      // band tests, checked in order, and frame 4 needs icon 2.
      if (icon > 0)
      {
        myTid = 1;
        //Conditionally set decoTid using month_length
        if (GameTables.isBandFive(month_length))
          decoTid = 2;
        else if (GameTables.isBandSix(month_length))
          decoTid = 3;
        else if (icon == 2 && GameTables.isBandFour(month_length))
          decoTid = 4;
        else
          decoTid = 1;
      }
    }
    else if (type == furnitureTile)
    {
      // Moves y down so the sprite's bottom sits 8 pixels below the usual cell base, whatever the
      // frame height.
      y += 36 - Textures.bridgeFrames.tileHeight + 8;

      //Measure from the top to maintain alignment with top edge
      if (icon >= 3)
      {
        // Icons 3 and up reuse frames icon - 3 but pass true to drawSprite. The x shift centres
        // the frame in the 72-pixel cell; for example, a 48-wide frame starts at x + 12.
        Textures.bridgeFrames.drawSprite(icon - 3, x + (72 -
            Textures.bridgeFrames.tileWidth) / 2, y, true);
      }
      else
      {
        Textures.bridgeFrames.drawSprite(icon, x + (72 -
            Textures.bridgeFrames.tileWidth) / 2, y);
      }
      return;
    }
    else if (type == wallTile)
    {
      //Draw wall sprites based on height parameter
      //(Icon choice)
      if (loc_z >= 2)
      {
        // Icons 0 to 7 draw row 0 and icons above 7 draw row 1 at icon - 8, so icon 10 is frame 2
        // of row 1. The same split is used by every wall-like branch below.
        if (icon > 7)
          Textures.stoneWallFrames.drawSprite(icon - 8, 1, x, y);
        else
          Textures.stoneWallFrames.drawSprite(icon, 0, x, y);
      }
      else
      {
        if (icon > 7)
          Textures.stockadeFrames.drawSprite(icon - 8, 1, x, y);
        else
          Textures.stockadeFrames.drawSprite(icon, 0, x, y);
      }

      return;
    }
    else if (type == plankFloor)
    {
      //(Icon choice)
      if (icon > 7)
        Textures.fancyRoadFrames.drawSprite(icon - 8, 1, x, y);
      else
        Textures.fancyRoadFrames.drawSprite(icon, 0, x, y);

      return;
    }
    else if (type == counterTile)
    {
      //Draw wall sprites if trans is set, counter sprites otherwise
      if (trans) //(Icon choice)
      {
        if (icon > 7)
          Textures.stockadeFrames.drawSprite(icon - 8, 1, x, y);
        else
          Textures.stockadeFrames.drawSprite(icon, 0, x, y);
      }
      else
      {
        //Draw counter sprites, aligning to wall format
        y += 36 - Textures.counterTopFrames.tileHeight + 4;

        Textures.counterTopFrames.drawSprite(0, x + (72 -
            Textures.counterTopFrames.tileWidth) / 2, y);
      }
      return;
    }
    else if (type == brickWall)
    {
      //(Icon choice)
      if (icon > 7)
        Textures.goblinFenceFrames.drawSprite(icon - 8, 1, x, y + 36 -
            Textures.goblinFenceFrames.tileHeight);
      else
        Textures.goblinFenceFrames.drawSprite(icon, 0, x, y + 36 -
            Textures.goblinFenceFrames.tileHeight);

      return;
    }
    else if (type == cliffWall)
    {
      //(Icon choice)
      if (icon > 7)
        Textures.metalFenceFrames.drawSprite(icon - 8, 1, x, y + 36 -
            Textures.metalFenceFrames.tileHeight);
      else
        Textures.metalFenceFrames.drawSprite(icon, 0, x, y + 36 -
            Textures.metalFenceFrames.tileHeight);

      return;
    }
    else if (type == shrineTile)
    {
      //(Icon choice)
      if (icon > 7)
        Textures.stoneWallDamagedFrames.drawSprite(icon - 8, 1, x, y + 36 -
            Textures.stoneWallDamagedFrames.tileHeight);
      else
        Textures.stoneWallDamagedFrames.drawSprite(icon, 0, x, y + 36 -
            Textures.stoneWallDamagedFrames.tileHeight);

      return;
    }
    else if (type == fountainTile)
    {
      //(Icon choice)
      if (icon == 0)
      {
        //Variant chosen by rand2
        int tid = rand2 % 3;
        // A negative rand2 gives a remainder of 0 or less and lands here. Remainders 1 and 2
        // become frames 7 and 8 of row 1.
        if (tid <= 0)
        {
          Textures.gardenFrames.drawSprite(0, 0, x, y + 36 -
              Textures.gardenFrames.tileHeight);
        }
        else
        {
          tid += 6;
          Textures.gardenFrames.drawSprite(tid, 1, x, y + 36 -
              Textures.gardenFrames.tileHeight);
        }
      }
      else if (icon > 8)
        Textures.gardenFrames.drawSprite(icon - 9, 1, x, y + 36 -
            Textures.gardenFrames.tileHeight);
      else
        Textures.gardenFrames.drawSprite(icon, 0, x, y + 36 -
            Textures.gardenFrames.tileHeight);

      return;
    }
    else if (type == waterTile)
    {
      //(Icon choice)
      if (icon > 7)
      {
        Textures.roadFrames.drawSprite(icon - 8, 1, x, y + 36 -
            Textures.roadFrames.tileHeight);
        if (coloring)
        {
          Textures.roadFrames.drawColored(icon - 8, 1, x, y + 36 -
              Textures.roadFrames.tileHeight, false, color);
        }
      }
      else
      {
        Textures.roadFrames.drawSprite(icon, 0, x, y + 36 -
            Textures.roadFrames.tileHeight);
        if (coloring)
        {
          Textures.roadFrames.drawColored(icon, 0, x, y + 36 -
              Textures.roadFrames.tileHeight, false, color);
        }
      }

      return;
    }
    else if (type == riverTile)
    {
      //Pick shallow or deep frames from LoS
      Texture2 frameSet = null;
      // The threshold is half the current river price. With a price of 160 it is 80, so LoS 80
      // draws shallow frames and LoS 81 deep ones. A price that scales to 0 or 1 makes any
      // positive LoS deep.
      if (LoS <= getPrice(type) / 2)
        frameSet = Textures.goblinRoadFrames;
      else
        frameSet = Textures.riverDeepFrames;

      //(Icon choice)
      if (icon > 7)
      {
        frameSet.drawSprite(icon - 8, 1, x, y + 36 - frameSet.tileHeight);
        if (coloring)
        {
          frameSet.drawColored(icon - 8, 1, x, y + 36 - frameSet.tileHeight, false, color);
        }
      }
      else
      {
        frameSet.drawSprite(icon, 0, x, y + 36 - frameSet.tileHeight);
        if (coloring)
        {
          frameSet.drawColored(icon, 0, x, y + 36 - frameSet.tileHeight, false, color);
        }
      }

      return;
    }
    else if (type == shelfTile)
    {
      mySprite = Textures.fishFrames;
      // Eight frames, each held for 4 ticks, offset per tile by rand2.
      myTid = (timer + rand2) / 4 % 8;
      y -= 10; //Shift up 10
    }
    else if (type == hayBale)
    {
      mySprite = Textures.grainPlotFrames;
      // trans forces frame 0. Otherwise a positive icon is the frame, and an icon of 0 or less
      // draws nothing, returning before the highlight, so a selected empty plot shows no
      // highlight.
      if (trans)
        myTid = 0;
      else if (icon > 0)
        myTid = icon;
      else
        return;

      y -= 10; //Shift up 10
    }
    else if (type == tableTile)
    {
      mySprite = Textures.cottonPlotFrames;
      if (trans)
        myTid = 0;
      else if (icon > 0)
        myTid = icon;
      else
        return;

      y -= 10; //Shift up 10
    }
    else if (type == pumpkinCrop)
    {
      mySprite = Textures.turnipPlotFrames;
      if (trans)
        myTid = 0;
      else if (icon > 0)
        myTid = icon;
      else
        return;

      y -= 10; //Shift up 10
    }
    else if (type == chestTile)
    {
      mySprite = Textures.grapesPlotFrames;
      // Unlike the plots above, an icon of 0 is still drawn here, as frame 1, because the icon is
      // offset by one.
      if (trans)
        myTid = 0;
      else
        myTid = icon + 1;

      y -= 10; //Shift up 10
    }
    else if(type == fieldTile)
    {
      mySprite = Textures.fieldFrames;
      myTid = icon;
      y -= 10; //Shift up 10
    }
    else if(type == hillTile)
    {
      mySprite = Textures.hillFrames;
      myTid = 0;
    }
    else if (type == cabinetTile)
    {
      mySprite = Textures.hopsPlotFrames;
      if (trans)
        myTid = 0;
      else
        myTid = icon + 1;

      y -= 10; //Shift up 10
    }
    else if (type == fenceTile)
    {
      mySprite = Textures.fenceFrames;
      y -= 10; //Shift up 10
    }
    else if (type == gateTile)
    {
      mySprite = Textures.gateFrames;
      y -= 10; //Shift up 10
    }
    else if (type == signPost)
    {
      mySprite = Textures.signFrames;
    }
    else if (type == lanternTile)
    {
      mySprite = Textures.lanternFrames;
    }
    else if (type == barrelTile)
    {
      mySprite = Textures.barrelFrames;
    }
    else //Unsupported tile id
      return;

    //Common offset for every sprite-drawn tile
    y += 10;

    // Centres the base sprite in the 72-pixel cell. This runs after the common y += 10, which
    // cancels the earlier y -= 10 shifts and moves unshifted tiles down 10, while the tree
    // branches end up 10 higher.
    int destX = x + (72 - mySprite.tileWidth) / 2;
    // Bottom-aligns the sprite to y + 36. For example, a 50-pixel frame with y at 100 starts at
    // 86.
    int destY = y + 36 - mySprite.tileHeight;

    //Shake plants for a short while after the time given in rand1
    if ((type == plantTile || type == flowerBed) && rand1 >= 0)
    {
      // For timer at or after rand1, the value falls in 0 to 15 and changes every 2 ticks. Only 4
      // to 11 shake, using jitter entries 0 to 7, so ticks 8 to 23 of each 32-tick cycle move the
      // sprite. When timer is before rand1, the remainder is negative and nothing moves.
      int animTimer = (timer - rand1) % 32 / 2;
      if (animTimer >= 4 && animTimer < 12)
      {
        animTimer -= 4;
        destX += GameTables.jitterX[animTimer];
        destY += GameTables.jitterY[animTimer];
      }
    }

    mySprite.drawSprite(myTid, roffset, destX, destY, reverse);
    if (coloring)
      mySprite.drawColored(myTid, roffset, destX, destY, reverse, color);
    // The overlay is positioned from the base sprite's size, not its own, so both share the same
    // origin.
    if (decoSprite != null)
    {
      //Shake the overlay the same way
      if ((type == bushTile || type == treeTile || type == fruitTree)
          && rand1 >= 0)
      {
        // The base sprites of these three types are not in the first shake test, so only their
        // overlay moves. A plantTile or flowerBed has no overlay, so the offset is never applied
        // twice.
        int animTimer = (timer - rand1) % 32 / 2;
        if (animTimer >= 4 && animTimer < 12)
        {
          animTimer -= 4;
          destX += GameTables.jitterX[animTimer];
          destY += GameTables.jitterY[animTimer];
        }
      }
      //Draw the overlay on top of the base sprite
      decoSprite.drawSprite(decoTid, destX, destY);
      // The coloured pass uses row 0 and no mirroring regardless of roffset or reverse.
      if (coloring)
        decoSprite.drawColored(decoTid, 0, destX, destY, false, color);
    }

    //Selection highlight
    if (sel)
    {
      float red = 0.4f, green = 1f, blue = 0.2f, opacity = 0.65f;

      // The tint is set on OpenGL state before the highlight sprite is drawn.
      GL11.glColor4f(red, green, blue, opacity);
      // Eight frames, each shown for 5 game ticks, with rand2 * 3 shifting the phase per tile. The
      // 120-by-120 highlight is centred on the base sprite: a 72-wide sprite puts it 24 pixels
      // left of destX.
      Textures.spellEffectFrames[1].drawSprite((CityState.getTick() + rand2 * 3) / 5 % 8,
          destX + ((mySprite.tileWidth - 120) / 2),
          destY + ((mySprite.tileHeight - 120) / 2), false, 120, 120);
      // Resets the colour to opaque white; without this, every later draw would keep the tint.
      GL11.glColor4f(1, 1, 1, 1);
    }
  }

  /**
   * Returns true only when varietal names the same type as type. Some groups also need a specific
   * tribe value, and treeTile also needs the isBandFour test on timer. The first group accepts
   * only varietal equal to bushTile's id, even when type is plantTile, fruitTree or flowerBed. Any
   * type not listed returns false.
   */
  public static boolean matchesKind(byte type, byte tribe, byte varietal, int timer)
  {
    if (type == bushTile || type == plantTile || type == fruitTree || type == flowerBed)
      return (varietal == bushTile ? true : false);
    else if (type == treeTile)
      return (tribe == 2 && varietal == treeTile &&
          GameTables.isBandFour(timer) ? true : false);
    else if (type == hayBale)
      return (tribe == 5 && varietal == hayBale ? true : false);
    else if(type == tableTile)
      return (tribe == 5 && varietal == tableTile ? true : false);
    else if(type == wheatTile)
      return (tribe == 0 && varietal == wheatTile ? true : false);
    else if(type == pumpkinCrop)
      return (tribe == 5 && varietal == pumpkinCrop ? true : false);
    else if (type == chestTile)
      return (tribe == 3 && varietal == chestTile ? true : false);
    else if (type == cabinetTile)
      return (tribe == 3 && varietal == cabinetTile ? true : false);
    else if (type == fieldTile)
      return (tribe == 1 && varietal == fieldTile ? true : false);
    else if (type == stoneFloor)
      return (varietal == stoneFloor ? true : false);
    else if (type == darkStone)
      return (varietal == darkStone ? true : false);
    else if (type == dirtPath)
      return (varietal == dirtPath ? true : false);
    else if (type == goldOre)
      return (varietal == goldOre ? true : false);
    else if (type == gateTile)
      return (varietal == gateTile ? true : false);
    else if (type == fenceTile)
      return (varietal == fenceTile ? true : false);
    else if (type == signPost)
      return (varietal == signPost ? true : false);
    else if (type == lanternTile)
      return (varietal == lanternTile ? true : false);
    else if (type == barrelTile)
      return (varietal == barrelTile ? true : false);
    else if (type == shelfTile)
      return (varietal == shelfTile ? true : false);
    else
      return false;
  }

  /**
   * Open ground, with no overlay: the free grass where animals walk and graze.
   */
  public static boolean isGrass(byte val)
  {
    // Only -1 counts; no registered id does.
    return val == -1;
  }

  public static boolean isTransparent(byte val)
  {
    // -1 reads as not transparent.
    if (val == -1)
      return false;

    TileType tt = (TileType)registry.get(val);
    return tt.transparent;
  }

  public static int getLightLevel(byte val)
  {
    // -1 is not special-cased here, so passing it reaches registry.get(-1), which throws
    // IndexOutOfBoundsException.
    TileType tt = (TileType)registry.get(val);
    return tt.lightLevel;
  }

  public static Color getColor(byte val)
  {
    if (val == -1)
      return null;

    TileType tt = (TileType)registry.get(val);
    return tt.color;
  }

  public static boolean isWalkable(byte val)
  {
    if (val == -1)
      return false;

    TileType tt = (TileType)registry.get(val);
    return tt.walkable;
  }

  public static boolean isOpaque(byte val)
  {
    // -1 reads as opaque and safe, the reverse of the transparent and walkable defaults above.
    if (val == -1)
      return true;

    TileType tt = (TileType)registry.get(val);
    return tt.opaque;
  }

  public static boolean isSafe(byte val)
  {
    // The same default as isOpaque: empty ground counts as safe.
    if (val == -1)
      return true;

    TileType tt = (TileType)registry.get(val);
    return tt.safe;
  }

  public static boolean isWater(byte val)
  {
    // Six ids count as water here. Because of the aliases, stockadeTile, WOODEN_WALL,
    // stoneWallTile and STONE_WALL do too.
    return val == brickWall || val == waterTile || val == riverTile || val == cliffWall ||
        val == shrineTile || val == fountainTile;
  }

  public static int getScaledValue(byte val, int techLevel)
  {
    if (val == -1)
      return 0;

    TileType type = (TileType)registry.get(val);
    // The level value is added as a percentage, and the integer division truncates. For example, a
    // base of 40 with a level value of 25 gives 40 * 125 / 100 = 50, and a base of 160 with 10
    // gives 176. A base of 0 stays 0 at any level.
    return type.baseValue * (100 + Tech.getLevelValue(Tech.terrainCost, techLevel)) / 100;
  }

  public static int getPrice(byte val)
  {
    // The tech level passed on is whatever CityState holds in buildingTimers at index
    // Tech.terrainCost.
    return getScaledValue(val, CityState.buildingTimers[Tech.terrainCost]);
  }

  public static boolean isFloor(byte val)
  {
    // Lists 18 ids. The aliases also make stumpTile (orchardTree) and youngSaplingTile (openDoor)
    // count, and -1 does not.
    return (val == bushTile || val == grassTile || val == sandTile ||
        val == cropTile || val == plantTile || val == vineTile ||
        val == hedgeTile || val == shrubTile || val == fruitTree ||
        val == orchardTree || val == appleTree || val == pearTree ||
        val == flowerBed || val == flowerBedBlooming || val == mossTile ||
        val == reedTile || val == openDoor || val == wheatTile);
  }
}
