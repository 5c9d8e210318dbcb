package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Task;

// =========================================================================
// Building  –  one placed instance of a building type.
// =========================================================================
//
//  FOOTPRINT:
//  ──────────
//    minX, minY   – first tile of the footprint
//    maxX, maxY   – last tile of the footprint (inclusive)
//  The entrance test uses minX + 1 when flipped, minY + 1 otherwise.
//
public final class Building extends Task {

    // ── Anchor tile ──────────────────────────────────────────────────────────
    public int    tileX;
    public int    tileY;

    // ── Footprint ────────────────────────────────────────────────────────────
    public int    minX;
    public int    minY;
    public int    maxX;
    public int    maxY;

    // ── Identity & slots ─────────────────────────────────────────────────────
    public int    buildingType;
    public int[]  buildingSlots;   // -1 for an empty slot
    public int    level;
    public int    actionDelay;
    private int   itemCount;
    public byte   outputKind;      // pending output item, -1 when none
    public int    hitPoints;
    private int   animFrame;
    public int    extractProgress;
    public int    swapCount;

    // ── Per-unit-type values (see getSkillLevel) ─────────────────────────────
    private int   skillLevel1;
    private int   skillLevel2;
    private int   skillLevel6;
    private int   skillLevel3;
    private int   skillLevel4;
    private int   skillLevel5;
    public int    skillLevel7;

    public String[] insightText;   // text per slot, null when none

    // ── Inventory & per-item data ────────────────────────────────────────────
    public Stockpile inventory = new Stockpile();
    public byte[][][][] tileCorners;  // [x][y][2][2], only for some types
    public int[]  itemStates;      // one entry per item type
    public int    upgradeCount;
    public boolean[] enabledFlags;
    public int[]  itemTotals;      // one entry per item type
    public int    outputAmount;    // amount delivered with outputKind
    public boolean flipped;
    public int    abandonTick;
    public int    fatigueLevel;
    public int    hitCount;
    public int    upgradeFlags;
    public boolean paused;
    public int    catchTimer;
    public int    catchGoal;
    public int    burnCount;
    public int    elapsed;
    public boolean primaryEnabled;
    public boolean secondaryEnabled;
    private int   primaryAux;
    private int   secondaryAux;
    public byte   inputKind;
    public boolean phaseDone;
    private int   animPhase;
    public boolean boosted;
    public boolean reversed;
    public int    phase;
    public int    emitCooldown;

    // ── Counters (reset by clearCounters) ────────────────────────────────────
    public int    throttle;
    public int    stockCounter;
    public int    residue;
    public int    inflowCount;
    public int    outflowCount;
    public int    setDefault;
    public int    output;
    public int    cycleCount;
    public int    buildTimer;
    public int    waterLevel;
    public int    extraCount;
    public int[]  extraValues;     // one entry per item type
    public int    totalCount;
    public int    blockedCount;

    // ── Runtime state (not read from the stream) ─────────────────────────────
    public int    screenX;
    public int    screenY;
    public int    lastEventTime;
    public boolean eventActive;

    // ===================================================================
    // read(ByteStream, version, type)
    //   Loads all persistent state for this building from a save stream.
    // ===================================================================
    public final void read(ByteStream in, int ver, int type) {
        finished = false;
        buildingType = type;

        tileX = in.readInt();  tileY = in.readInt();
        minX = in.readInt();  minY = in.readInt();
        maxX = in.readInt();  maxY = in.readInt();

        level       = in.readInt();
        actionDelay = in.readInt();

        itemCount   = in.readInt();
        outputKind  = in.readByte();
        inputKind   = in.readByte();
        hitPoints   = in.readInt();
        abandonTick = in.readInt();
        animFrame   = in.readInt();

        enabledFlags = new boolean[4];
        for (int i = 0; i < 4; i++)
            enabledFlags[i] = in.readBoolean();

        // Restore per-slot arrays (buildingSlots + insightText)
        int slots = com.fenletec.data.BuildingTypes.countSlots( buildingType );
        if (slots > 0) {
            buildingSlots = new int   [slots];
            insightText   = new String[slots];
            for (int i = 0; i < slots; i++) {
                buildingSlots[i] = -1;
                insightText[i]   = null;
            }
        } else {
            buildingSlots = null;
            insightText   = null;
        }
        int saved = in.readInt();
        // The stored slot count may be smaller than the type's slot count but never larger; slots
        // not stored keep -1 and a null text. A type with no slots accepts only a stored count of
        // 0 or less, since the arrays are null.
        if (saved > Math.max(slots, 0))
            throw new IllegalStateException("slot count " + saved + " exceeds " + Math.max(slots, 0));
        if (saved > 0) {
            for (int i = 0; i < saved; i++) {
                buildingSlots[i] = in.readInt();
                int len = in.readInt();
                // A length of 0 or less stores no string bytes, so the text stays null rather than
                // empty.
                insightText[i] = (len > 0) ? in.readStringOfLength(len) : null;
            }
        }

        // Restore per-item arrays + inventory
        int itemSlotCount = com.fenletec.data.Item.itemCount();
        itemStates = new int[itemSlotCount];
        itemTotals = new int[itemSlotCount];
        // The stream order is fixed: inventory, then itemStates, then the corner flag. Reordering
        // any read here shifts every later field and corrupts the whole load.
        inventory.read(in);
        // itemStates must be sized from the current item count before this read, because readInts
        // fills the whole array; a save written with a different item count would misalign the
        // rest of the stream.
        in.readInts(itemStates);

        // Optional corner data: 4x4 for one building type, 3x3 otherwise
        boolean hasCorners = in.readBoolean();
        if (hasCorners) {
            // Only type47 uses a 4x4 corner grid; every other type with corners uses 3x3, so a 4x4
            // building stores 16 x 4 = 64 bytes and a 3x3 one 9 x 4 = 36.
            int sz = (this.buildingType == com.fenletec.data.BuildingTypes.type47) ? 4
                                            : 3;
            tileCorners = new byte[sz][sz][2][2];
            for (int r = 0; r < sz; r++)
                for (int c = 0; c < sz; c++) {
                    // The stream runs row by row, but the array is indexed [column][row], so
                    // tileCorners[c][r] holds the corner bytes of column c, row r.
                    tileCorners[c][r][0][0] = in.readByte();
                    tileCorners[c][r][0][1] = in.readByte();
                    tileCorners[c][r][1][0] = in.readByte();
                    tileCorners[c][r][1][1] = in.readByte();
                }
        } else {
            tileCorners = null;
        }

        extractProgress = in.readInt();
        swapCount  = in.readInt();

        skillLevel1  = in.readInt();
        skillLevel2  = in.readInt();
        upgradeCount = in.readInt();
        in.readInts(itemTotals);
        outputAmount = in.readInt();
        flipped      = in.readBoolean();

        primaryAux   = in.readInt();
        secondaryAux = in.readInt();
        fatigueLevel = in.readInt();
        hitCount     = in.readInt();
        upgradeFlags = in.readInt();
        skillLevel6  = in.readInt();
        paused       = in.readBoolean();
        catchTimer   = in.readInt();
        catchGoal    = in.readInt();
        burnCount    = in.readInt();
        skillLevel3  = in.readInt();
        skillLevel4  = in.readInt();
        skillLevel5  = in.readInt();
        skillLevel7  = in.readInt();
        primaryEnabled   = in.readBoolean();
        secondaryEnabled = in.readBoolean();

        // Fields from here on depend on the save version; each branch gives older saves a default
        // so later code never sees an unset value.
        if (ver >= 33) {
            animPhase = in.readInt();
        } else {
            // Saves before version 33 carry no animation phase, so one is picked in the range 0 to
            // 7 to keep buildings of the same type from animating in step.
            animPhase = com.fenletec.engine.Utils.randomInRange(0, 7);
        }
        if (ver >= 34) boosted = in.readBoolean();
        else       boosted = false;
        if (ver >= 36) reversed = in.readBoolean();
        else    reversed = false;
        // Before version 37 phase and phaseDone are not read and keep whatever values the object
        // already holds, unlike the neighbouring fields, which get explicit defaults.
        if (ver >= 37) {
            phase = in.readInt();
            phaseDone = in.readBoolean();
        }
        if (ver >= 42) emitCooldown = in.readInt();
        else   emitCooldown = 0;

        // extraValues is created before the version test because clearCounters writes into it and
        // would fail on a null array for saves older than version 47.
        extraValues = new int[com.fenletec.data.Item.itemCount()];

        if (ver >= 47) {
            throttle     = in.readInt();
            stockCounter = in.readInt();
            residue      = in.readInt();
            inflowCount  = in.readInt();
            outflowCount = in.readInt();
            setDefault   = in.readInt();
            output       = in.readInt();
            cycleCount   = in.readInt();
            buildTimer   = in.readInt();
            waterLevel   = in.readInt();
            extraCount   = in.readInt();
            in.readInts(extraValues);
            totalCount   = in.readInt();
            blockedCount = in.readInt();
        } else {
            // Saves before version 47 hold none of these counters, so they all start at zero.
            clearCounters();
        }

        // Reset runtime state
        screenX = -1;  screenY = -1;
        eventActive   = false;
        lastEventTime = 0;
        elapsed       = 0;
    }

    /**
     * Resets every counter loaded in the version 47 block. extraValues must already hold at least
     * Item.itemCount() entries, or the loop indexes past its end.
     */
    public final void clearCounters() {
        throttle = 0;  stockCounter = 0;  residue = 0;
        inflowCount = 0;  outflowCount = 0;  setDefault = 0;
        output = 0;  cycleCount = 0;   buildTimer = 0;   waterLevel = 0;
        extraCount = 0;
        int itemSlotCount = com.fenletec.data.Item.itemCount();
        for (int i = 0; i < itemSlotCount; i++) {
             extraValues[i] = 0;
        }
        totalCount = 0;
        blockedCount = 0;
    }

    // ===================================================================
    // getOverlayType()
    //   Scans the building footprint for overlay markers 3 and 2; 0 if none.
    // ===================================================================
    public final int getOverlayType() {
        // Marker 3 takes priority only within the tile it is found on; the scan goes column by
        // column and returns the first tile holding 3 or 2, so a 2 met before any 3 wins.
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                if (com.fenletec.build.Diplomacy.overlayMap[x][y] == 3) return 3;
                if (com.fenletec.build.Diplomacy.overlayMap[x][y] == 2) return 2;
            }
        return 0;
    }

    // ===================================================================
    // getAverageValue()
    //   Rounded average of the value map across the building footprint.
    // ===================================================================
    public final int getAverageValue() {
        // The footprint is inclusive on both ends, so n is never 0 while maxX >= minX and maxY >=
        // minY; an empty footprint would divide by zero.
        int v = 0, n = 0;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                v += com.fenletec.build.Diplomacy.valueMap[x][y];
                n++;
            }
        // Adding 0.5 before truncating rounds non-negative averages to nearest, for example 7 over
        // 2 tiles gives 3.5 and returns 4.
        return (int) ((float) v / n + 0.5F);
    }

    // ===================================================================
    // getSkillLevel(unitType)
    //   Returns the value kept for *unitType*; for other types returns
    //   the current tick.
    // ===================================================================
    public final int getSkillLevel(byte unitType) {
        if (unitType == com.fenletec.data.UnitType.unitType1) return skillLevel1;
        if (unitType == com.fenletec.data.UnitType.unitType2) return skillLevel2;
        if (unitType == com.fenletec.data.UnitType.unitType3) return skillLevel3;
        if (unitType == com.fenletec.data.UnitType.unitType4) return skillLevel4;
        if (unitType == com.fenletec.data.UnitType.unitType5) return skillLevel5;
        if (unitType == com.fenletec.data.UnitType.unitType6) return skillLevel6;
        if (unitType == com.fenletec.data.UnitType.unitType7) return skillLevel7;
        // Any unit type without its own field gets the current tick instead of a stored level.
        return com.fenletec.build.CityState.getTick();
    }

    // ===================================================================
    // processPendingAction()
    //   Delivers the pending output (outputKind != -1): itemId0 goes to the
    //   city totals (with a sound when the tile is visible), anything else
    //   is handed to the inventory.  Resets actionDelay to 0 either way.
    // ===================================================================
    private boolean processPendingAction() {
        // outputKind -1 means nothing is pending; the delivered amount is always outputAmount.
        if (outputKind != -1) {
            if (outputKind == com.fenletec.data.Item.itemId0) {
                // itemId0 output is counted twice: once as coins and once in the city stock for
                // that item.
                com.fenletec.build.CityState.coins += outputAmount;
                com.fenletec.build.CityState.addStock(com.fenletec.data.Item.itemId0, outputAmount);
                    // The sound plays only when the anchor tile is visible, so off-screen
                    // deliveries stay silent.
                    if (com.fenletec.build.Diplomacy.isOnScreen(tileX, tileY))
                        com.fenletec.engine.ColorMap.coinsSound.play(
                                com.fenletec.build.Diplomacy.scaleVolume(100.0));
            } else {
                inventory.take(this, outputKind, outputAmount, true);
            }
            // Clearing outputKind prevents the same output from being delivered again on the next
            // call.
            outputKind = -1;
            actionDelay = 0;
            return true;
        }
        // actionDelay is reset even when nothing was pending, so every call restarts the delay.
        actionDelay = 0;
        return false;
    }

    // ===================================================================
    // getActionFlags(itemType)
    //   Classifies an item type for this building type; 0 when the
    //   building has no use for it.
    // ===================================================================
    public final int getActionFlags(byte itemType) {

        if (buildingType == com.fenletec.data.BuildingTypes.type1) {
            if (itemType == com.fenletec.data.Item.itemId25)
                return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type2) {
            if( itemType == com.fenletec.data.Item.itemId3        ) return 1;
            if( itemType == com.fenletec.data.Item.itemId13  ) return 1;
            if( itemType == com.fenletec.data.Item.itemId5       ) return 1;
            if( itemType == com.fenletec.data.Item.itemId36    ) return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type3) {
            if (itemType == com.fenletec.data.Item.itemId42)  return 1;
            if (itemType == com.fenletec.data.Item.itemId41)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type4) {
            if (itemType == com.fenletec.data.Item.itemId16)  return 1;
            if (itemType == com.fenletec.data.Item.itemId32)  return 1;
            if (itemType == com.fenletec.data.Item.itemId34) return 1;
            if (itemType == com.fenletec.data.Item.itemId35)  return 1;
            if (itemType == com.fenletec.data.Item.itemId31) return 4;
            if (itemType == com.fenletec.data.Item.itemId29)  return 4;
            if (itemType == com.fenletec.data.Item.itemId30)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type5) {
            if( itemType == com.fenletec.data.Item.itemId7 )  return 1;
            // With no itemId47 in stock and none pending as output, itemId26 is classed 4; once
            // itemId47 is held or pending, itemId26 drops to 1.
            if (itemType == com.fenletec.data.Item.itemId26)
                if( !inventory.hasAny(com.fenletec.data.Item.itemId47) && outputKind != com.fenletec.data.Item.itemId47)
                    return 4;
                else return 1;
            if (itemType == com.fenletec.data.Item.itemId47) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type6) {
            if (itemType == com.fenletec.data.Item.itemId43)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type7) {
            if (itemType == com.fenletec.data.Item.itemId44)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type8) {
            if (itemType == com.fenletec.data.Item.itemId46)   return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type9) {
            if (itemType == com.fenletec.data.Item.itemId26)    return 1;
            if (itemType == com.fenletec.data.Item.itemId25)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type10) {
            if (itemType == com.fenletec.data.Item.itemId48)  return 1;
            if (itemType == com.fenletec.data.Item.itemId26)    return 4;
            if (itemType == com.fenletec.data.Item.itemId34) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type11) {
            if (itemType == com.fenletec.data.Item.itemId50)    return 1;
            if (itemType == com.fenletec.data.Item.itemId49)      return 1;
            // The answer here depends on enabledFlags, which read always allocates with four
            // entries, so indices 0 and 1 are in range.
            if( itemType == com.fenletec.data.Item.itemId26) return enabledFlags[1] ? 4 : 1;
            if( itemType == com.fenletec.data.Item.itemId45) return (!enabledFlags[1] && !enabledFlags[0]) ? 1 : 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type12) {
            if (itemType == com.fenletec.data.Item.itemId51)  return 1;
            if (itemType == com.fenletec.data.Item.itemId52)   return 1;
            if (itemType == com.fenletec.data.Item.itemId45) return enabledFlags[1] ? 4 : 1;
            if (itemType == com.fenletec.data.Item.itemId32)  return (!enabledFlags[1] && !enabledFlags[0]) ? 1 : 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type13) {
            if (itemType == com.fenletec.data.Item.itemId53)  return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type14) {
            if (itemType == com.fenletec.data.Item.itemId49)    return 4;
            if (itemType == com.fenletec.data.Item.itemId52)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type15) {
            if (itemType == com.fenletec.data.Item.itemId50)   return 4;
            if (itemType == com.fenletec.data.Item.itemId52)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type16) {
            if (itemType == com.fenletec.data.Item.itemId48)  return 4;
            if (itemType == com.fenletec.data.Item.itemId51)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type17) {
            if (itemType == com.fenletec.data.Item.itemId50)    return 4;
            if (itemType == com.fenletec.data.Item.itemId51)    return 4;
            if (itemType == com.fenletec.data.Item.itemId53) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type18) {
            if (itemType == com.fenletec.data.Item.itemId14)   return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type19) {
            if (itemType == com.fenletec.data.Item.itemId42)  return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type20) {
            if (itemType == com.fenletec.data.Item.itemId43)    return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type21) {
            if (itemType == com.fenletec.data.Item.itemId44) return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type22) {
            if (itemType == com.fenletec.data.Item.itemId46)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type23) {
            if (itemType == com.fenletec.data.Item.itemId15)  return 1;
            if (itemType == com.fenletec.data.Item.itemId14)     return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
            if (itemType == com.fenletec.data.Item.itemId24)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type24) {
            if (itemType == com.fenletec.data.Item.itemId10)     return 1;
            if (itemType == com.fenletec.data.Item.itemId9) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type25) {
            if (itemType == com.fenletec.data.Item.itemId4)        return 1;
            if (itemType == com.fenletec.data.Item.itemId24)  return 4;
            if (itemType == com.fenletec.data.Item.itemId25)   return 4;
            if (itemType == com.fenletec.data.Item.itemId3) return 4;
        }

        else if (com.fenletec.data.BuildingTypes.isToggleType(buildingType)) {
            // Toggle types swap the class of the same three items between 4 and 1 depending on
            // isActive.
            if( isActive() ) {
                if (itemType == com.fenletec.data.Item.itemId42)   return 4;
                if (itemType == com.fenletec.data.Item.itemId25)     return 4;
                if (itemType == com.fenletec.data.Item.itemId45)  return 4;
            } else {
                if (itemType == com.fenletec.data.Item.itemId42)   return 1;
                if (itemType == com.fenletec.data.Item.itemId25)     return 1;
                if (itemType == com.fenletec.data.Item.itemId45)  return 1;
            }
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type26) {
            if (itemType == com.fenletec.data.Item.itemId37)   return 1;
            if (itemType == com.fenletec.data.Item.itemId35) return 4;
            if (itemType == com.fenletec.data.Item.itemId36)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type27) {
            if (itemType == com.fenletec.data.Item.itemId17)    return 1;
            if (itemType == com.fenletec.data.Item.itemId25)     return 4;
            if (itemType == com.fenletec.data.Item.itemId16)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type28) {
            if (itemType == com.fenletec.data.Item.itemId45)  return 1;
            if (itemType == com.fenletec.data.Item.itemId43)  return 4;
            if (itemType == com.fenletec.data.Item.itemId44)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type29) {
            if (itemType == com.fenletec.data.Item.itemId43)    return 4;
            if (itemType == com.fenletec.data.Item.itemId46)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type30) {
            if (itemType == com.fenletec.data.Item.itemId43)      return 1;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type31 ){
            if( itemType == com.fenletec.data.Item.itemId39)     return 1;
            if( itemType == com.fenletec.data.Item.itemId37) return 4;
            if( itemType == com.fenletec.data.Item.itemId34) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type32) {
            if (itemType == com.fenletec.data.Item.itemId27)  return 1;
            if (itemType == com.fenletec.data.Item.itemId26)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type33) {
            if (itemType == com.fenletec.data.Item.itemId33)    return 1;
            if (itemType == com.fenletec.data.Item.itemId32)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type34) {
            if (itemType == com.fenletec.data.Item.itemId38)   return 1;
            if (itemType == com.fenletec.data.Item.itemId37) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type35) {
            if (itemType == com.fenletec.data.Item.itemId24)   return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type36) {
            if (itemType == com.fenletec.data.Item.itemId8)   return 1;
            if (itemType == com.fenletec.data.Item.itemId34)    return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type37) {
            if (itemType == com.fenletec.data.Item.itemId9)  return 1;
            if (itemType == com.fenletec.data.Item.itemId35)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type38) {
            if (itemType == com.fenletec.data.Item.itemId16)    return 1;
            if (itemType == com.fenletec.data.Item.itemId32)    return 1;
            if (itemType == com.fenletec.data.Item.itemId5)     return 4;
            if (itemType == com.fenletec.data.Item.itemId28)      return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type39) {
            if (itemType == com.fenletec.data.Item.itemId12)    return 1;
            if (itemType == com.fenletec.data.Item.itemId11)  return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type40) {
            if (itemType == com.fenletec.data.Item.itemId23)    return 1;
            if (itemType == com.fenletec.data.Item.itemId22) return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type41) {
            if (itemType == com.fenletec.data.Item.itemId20)  return 1;
            if (itemType == com.fenletec.data.Item.itemId19)  return 4;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type42 ){
            if( itemType == com.fenletec.data.Item.itemId18 )  return 1;
            if( itemType == com.fenletec.data.Item.itemId12 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId13 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId25 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId24 ) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type43) {
            if (itemType == com.fenletec.data.Item.itemId21) return 1;
            if (itemType == com.fenletec.data.Item.itemId6)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type44) {
            if (itemType == com.fenletec.data.Item.itemId6)   return 1;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type45 ){
            if( itemType == com.fenletec.data.Item.itemId23 )   return 4;
        }

        // The next three types answer from the per-item state
        else if (buildingType == com.fenletec.data.BuildingTypes.type46) {
            // itemType indexes itemStates directly, so it must be a non-negative id below
            // Item.itemCount(); a negative byte throws an index error.
            if( itemStates[itemType] == 0){
                // For type46 state 0 maps to 2, state 1 to 1 and every other state to 3; this is
                // the only place that returns 2 or 3.
                return 2;
            } else if( itemStates[itemType] == 1){
                return 1;
            } else return 3;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type47) {
            // For type47 states 0 and 1 both give 1; any other state gives 4.
            if( itemStates[itemType] == 0){
                return 1;
            } else if( itemStates[itemType] == 1){
                return 1;
            } else return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type48) {
            // For type48 only state 0 gives 4; every other state gives 1.
            if( itemStates[itemType] == 0){
                return 4;
            } else return 1;
        }

        else if (com.fenletec.data.BuildingTypes.isExchangeType(buildingType)) {
            if( itemType == com.fenletec.data.Item.itemId1 )  return 4;
            if( itemType == com.fenletec.data.Item.itemId40 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId0 )  return 1;
        }

        // Any item not listed for the building's type falls through to 0, as does any type not
        // matched above.
        return 0;
    }

    // ===================================================================
    // isAdjacent(x, y, includeEntrance)
    //   Only for two types (when includeEntrance is false) and for a
    //   third type regardless; tests x against minX + 1 when flipped,
    //   y against minY + 1 otherwise.
    // ===================================================================
    public final boolean isAdjacent( int x, int y, boolean includeEntrance) {
        boolean stable;
        // type49 and type50 count only when includeEntrance is false; type51 counts for either
        // value of includeEntrance.
        stable = (buildingType == com.fenletec.data.BuildingTypes.type49 || buildingType == com.fenletec.data.BuildingTypes.type50) && !includeEntrance;
        if (!stable && buildingType != com.fenletec.data.BuildingTypes.type51) return false;
        // A flipped building tests the column minX + 1 and ignores y; otherwise it tests the row
        // minY + 1 and ignores x.
        if (flipped) {
            if (x == minX + 1) return true;
        } else {
            if (y == minY + 1) return true;
        }
        // No bound is checked against maxX or maxY, so any coordinate on that column or row
        // matches, including one outside the footprint.
        return false;
    }


}
