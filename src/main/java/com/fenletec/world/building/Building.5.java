package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.data.UnitType;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameMain;

/**
 * A building on the map: its footprint, staff, stock, service timers and
 * statistics counters.
 */
public final class Building extends Task {
    public int tileX;
    public int tileY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int buildingType;
    public int[] itemSlots;
    public int level;
    public int actionDelay;
    private int lastActionTick;
    public byte lastKind;
    public int hitPoints;
    private int animFrame;
    public int carryCount;
    public int moveCounter;
    private int lastSpendTime;
    private int lastBoostTime;
    private int cachedTotal;
    private int lastSellTime;
    private int lastHarvestTick;
    private int lastRepairTick;
    public int direction;
    public String[] labels;
    public Stockpile inventory = new Stockpile();
    public byte[][][][] overlayTable;
    public int[] buildingSlots;
    public int fuel;
    public boolean[] enabledFlags;
    public int[] costs;
    public int pendingAmount;
    public boolean flipped;
    public int abandonTick;
    public int category;
    public int cost;
    public int delayTicks;
    public boolean blocked;
    public int farmProgress;
    public int fatigueLevel;
    public int hitCount;
    public boolean dormant;
    public boolean full;
    private int cachedCount;
    private int cachedYield;
    public byte fallbackOrder;
    public boolean built;
    private int animPhase;
    public boolean flagN;
    public boolean dirty;
    public int phase;
    public int boostUntilTick;
    public int rateCounter;
    public int counterS;
    public int counterT;
    public int counterU;
    public int counterV;
    public int counterW;
    public int counterX;
    public int counterY;
    public int counterZ;
    public int buildTimer;
    public int bonus;
    public int[] extraValues;
    public int callCount;
    public int blockedCount;
    public int screenX;
    public int screenY;
    public boolean dirty2;
    /** Per-item wanted amounts, filled by {@link #checkAllSlots(int)}. */
    public static int[] sharedSlotIds;
    public int vehicleLimit;

    /**
     * If this building wants some of item {@code kind}, sends a carrier from
     * the first free worker slot at or after {@code i}.
     */
    private boolean checkSlot(final byte kind, int i) {
        // The 4 and null arguments are the same as in checkAllSlots, so both ways of sending use
        // the same amount.
        int amount = inventory.takeFor(this, kind, 4, null);
        if (amount > 0) {
            int slots = BuildingTypes.workerSlots(buildingType);
            // Only worker slots from i up to the type's slot count are searched; the first one
            // whose troop is missing sends the carrier.
            for (int j = i; j < slots; j++) {
                if (CityState.getTroop(itemSlots[j]) == null) {
                    return Crafting.sendCarrier(Factions.carrier, this, j, kind, amount);
                }
            }
        }

        return false;
    }

    /**
     * Records for every item how much this building wants, then sends a
     * carrier for all of them from the first free worker slot at or after
     * {@code i}.
     */
    private boolean checkAllSlots(int i) {
        // is_last becomes true when any item is wanted; every entry of sharedSlotIds is rewritten,
        // so no value is left from an earlier call.
        boolean is_last = false;
        int count = Item.count();
        int amount;
        for (byte kind = 0; kind < count; kind++) {
            if ((amount = inventory.takeFor(this, kind, 4, null)) > 0) {
                is_last = true;
                // sharedSlotIds is static and shared by all buildings, so its contents are only
                // valid until the next call to this method.
                sharedSlotIds[kind] = amount;
            } else {
                sharedSlotIds[kind] = 0;
            }
        }

        if (is_last) {
            int slots = BuildingTypes.workerSlots(buildingType);
            for (int j = i; j < slots; j++) {
                if (CityState.getTroop(itemSlots[j]) == null) {
                    return Crafting.sendCarriers(this, j, sharedSlotIds);
                }
            }
        }

        return false;
    }

    /**
     * Returns the tier of this house, counted from the base house type.
     */
    public final int getTier() {
        return buildingType - BuildingTypes.baseHouse;
    }

    /**
     * Counts up this house's decline; once it reaches the tier's limit the
     * house drops a tier, or at tier 0 loses its occupants. Returns true if
     * that happened.
     */
    public final boolean tickProduction() {
        int tier = getTier();
        // hitPoints counts up one per call and is compared with the limit for the current tier, so
        // the house declines only after that many calls.
        if (++hitPoints < GameTables.milestoneLevels[tier]) {
            return false;
        }

        // No change while the tutorial is before step 7
        if (Tutorial.isValidStep() && Tutorial.step < 7) {
            return false;
        }

        if (tier > 0) {
            // Dropping one type number lowers the tier by one, because the tier is the type
            // counted from the base house.
            buildingType--;
            // Occupants beyond the lower tier's staff limit are passed to refill; for example, 12
            // occupants with a new limit of 8 passes 4.
            int extra = level - BuildingTypes.maxStaff(buildingType);
            if (extra > 0) {
                refill(extra);
            }
        } else {
            // At tier 0 the house keeps its type but gives up all occupants and cannot be used
            // again for 10800 ticks from now.
            if (level > 0) {
                refill(level);
                // hitPoints is reset only in this branch; after a tier drop it keeps its value and
                // is compared with the lower tier's limit on the next call.
                hitPoints = 0;
                abandonTick = CityState.getTick() + 10800;
            }
        }

        // Any house left with no occupants returns to the base house type, whatever tier it had.
        if (level <= 0) {
            buildingType = BuildingTypes.baseHouse;
        }

        return true;
    }

    /**
     * Returns a status code telling what holds this building back.
     *
     * @param food when true, the stock amount checks are skipped.
     */
    public final int getBlockReason(final boolean food) {
        // Buildings that are not houses return early with one of 26, 22, 1, 25, 17, 18 or 19, so
        // the stock checks below apply only to houses.
        if (!BuildingTypes.isHouse(buildingType)) {
            if (dormant) {
                return 26;
            }

            if (buildingType == BuildingTypes.largeWithExit) {
                if (carryCount < 0 || moveCounter < 0) {
                    return 22;
                }
            }
            if (!isConnected()) {
                return 1;
            }

            // A barracks whose army is missing reports 25 once the number of armies has reached
            // the level given by research.
            if (BuildingTypes.isBarracks(buildingType) && CityState.getArmy(fuel) == null && CityState.armies.count() >= Tech.research(Tech.tech0)) {
                return 25;
            }

            {
                int businesses = BuildingTypes.maxStaff(buildingType);
                if (businesses > 0) {
                    if (level <= 0) {
                        return 17;
                    } else if (level <= businesses / 2) {
                        return 18;
                    } else {
                        return 19;
                    }
                } else {
                    // A building with no staff limit always reports 19, the same code as a fully
                    // staffed one.
                    return 19;
                }
            }
        }

        if (blocked) {
            return 24;
        }

        // For houses a negative carryCount or moveCounter gives code 0, ahead of the road check.
        if (carryCount < 0 || moveCounter < 0) {
            return 0;
        }

        if (!isConnected()) {
            return 1;
        }
        if (abandonTick > CityState.getTick()) {
            return 23;
        }

        // couldBe records a missing optional good for the current tier; it is returned only after
        // the rating check, so a low rating wins over it.
        int couldBe = -1;
        int tier = getTier();
        // Each requirement is per occupant; for example, 6 occupants with a spacing value of 2
        // needs 4... is wrong, it needs 12 fuel in stock.
        int energyNeeded = level
                * GameTables.spacingByKind(UnitManager.units[0].kind);
        int waterNeeded = level
                * GameTables.spacingFor(UnitManager.units[0].kind, tier);
        if (tier == 0) {
            if (level <= 0) {
                return 16;
            }
            // The calls with 1048576 and false only read the stock; true in the calls further down
            // is what removes goods.
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
        } else if (tier == 1) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (inventory.takeWater(1048576, false) <= 0) {
                // Tier 1 reads water as an optional good, a small amount is enough, while tiers 2
                // and above need water in proportion to occupants.
                couldBe = 5;
            }

        } else if (tier == 2) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (inventory.takeAmount(Item.itemId27, 1048576, false) <= 0) {
                couldBe = 7;
            }

        } else if (tier == 3) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }

        } else if (tier == 4) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (inventory.takeAmount(Item.itemId38, 1048576, false) <= 0) {
                couldBe = 11;
            }

        } else if (tier == 5) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }

        } else if (tier == 6) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (inventory.takeAmount(Item.itemId33, 1048576, false) <= 0) {
                couldBe = 9;
            }

        } else if (tier == 7) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }

        } else if (tier == 8) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }
            if (inventory.takeAmount(Item.itemId39, 1048576, false) <= 0) {
                couldBe = 13;
            }

        } else {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food && inventory
                    .takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }
            if (!food && inventory
                    .takeAmount(Item.itemId39, 1048576, false) <
                    level * GameTables.buyLimits[tier]) {
                return 12;
            }
        }

        {
            int rating = getAverageValue();
            if (rating < GameTables.milestoneOffsets[tier]) {
                return 20;
            }

            if (couldBe != -1) {
                return couldBe;
            }

            // Tier 10 and above return 14 before the next tier's floor is read, which keeps the
            // index tier + 1 within the milestone table.
            if (tier >= 10) {
                return 14;
            }
            if (rating < GameTables.milestoneOffsets[tier + 1]) {
                return 21;
            }
            return 15;
        }
    }

    /**
     * Handles a visit by a walker: service walkers stock or collect from a
     * house, and burglars rob the town hall or the tax office.
     */
    public final void handleUnitEvent(Person person) {
        byte kind = person.kind;

        if (kind == UnitType.mage) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastSpendTime = CityState.getTick();
            Building other = CityState.getBuilding(person.targetId);

            if (other != null) {
                int tier = getTier();

                {
                    int amount;
                    int toTake;

                    // The house is filled only up to the tier's target; when it already holds that
                    // much, toTake is zero or less and nothing is taken.
                    if ((toTake = GameTables.upkeepCosts[tier] -
                            inventory.takeFuel(1048576, false)) > 0) {
                        if ((amount = other.inventory.takeFuel(toTake,
                                true)) > 0) {
                            inventory.addFuel(amount);
                            CityState.addDelivered(Item.itemId1, amount);
                        }
                    }

                    if ((toTake = GameTables.upgradeCosts[tier] -
                            inventory.takeWater(1048576, false)) > 0) {
                        if ((amount = other.inventory.takeWater(toTake,
                                true)) > 0) {
                            inventory.addWater(amount);
                            CityState.addDelivered(Item.water, amount);
                        }
                    }

                    // Unlike fuel and water, the later goods are taken without checking toTake
                    // first, so a zero or negative toTake goes straight to takeAmount.
                    toTake = GameTables.minCapacities[tier] -
                            inventory.takeAmount(Item.itemId27, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId27,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId27, amount);
                        CityState.addDelivered(Item.itemId27, amount);
                    }

                    toTake = GameTables.reserveCapacities[tier] -
                            inventory.takeAmount(Item.itemId38, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId38,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId38, amount);
                        CityState.addDelivered(Item.itemId38, amount);
                    }

                    toTake = GameTables.sellLimits[tier] -
                            inventory.takeAmount(Item.itemId33, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId33,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId33, amount);
                        CityState.addDelivered(Item.itemId33, amount);
                    }

                    toTake = GameTables.warLimits[tier] -
                            inventory.takeAmount(Item.itemId39, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId39,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId39, amount);
                        CityState.addDelivered(Item.itemId39, amount);
                    }
                }

            }

        } else if (kind == UnitType.priest) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastBoostTime = CityState.getTick();
            // Every whole unit in the house goes to the walker as coins and is added to what it
            // already carries.
            int amount = inventory.takeWholeUnits(1048576, true);
            if (amount > 0) {
                person.carriedType = Item.itemId0;
                person.carriedAmount += amount;
            }

        } else if (kind == UnitType.hexer) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastSellTime = CityState.getTick();
            // The counter is turned into an amount, added to the city total and this month's row 0
            // of tradeRevenue, and then cleared so it is not counted twice.
            int amount = CityState.scaleForTraining(farmProgress);
            CityState.birthCount += amount;

            CityState.tradeRevenue[0][CityState.month] += amount;
            farmProgress = 0;

        } else if (kind == UnitType.recruiter) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastHarvestTick = CityState.getTick();
            // Works the same way as the hexer branch, using fatigueLevel and row 1 of
            // tradeRevenue.
            int amount = CityState.scaleForRecruit(fatigueLevel);
            CityState.deathCount += amount;

            CityState.tradeRevenue[1][CityState.month] += amount;
            fatigueLevel = 0;

        } else if (kind == UnitType.shaman) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastRepairTick = CityState.getTick();
            // Works the same way again, using hitCount and row 2, and also raises fame and
            // totalFame.
            int amount = CityState.scaleForFocus(hitCount);
            CityState.fame += amount;
            CityState.totalFame += amount;

            CityState.tradeRevenue[2][CityState.month] += amount;
            hitCount = 0;

        } else if (kind == UnitType.sorcerer) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            cachedTotal = CityState.getTick();
            Building other = CityState.getBuilding(person.targetId);
            if (other != null) {
                int temp;
                // A blocked house is cleared only when it and the other building together hold
                // 4800; goods are removed from both only in that case, and the visit ends without
                // the regular top-up.
                if (blocked) {
                    int here;
                    int there = 0;
                    if ((here = inventory
                            .takeAmount(Item.itemId23, 1048576,
                                    false)) < 4800) {
                        // The first call only checks stock, asking for no more than the shortfall
                        // below 4800.
                        there = other.inventory.takeAmount(Item.itemId23,
                                4800 - here, false);
                    }
                    if (here + there >= 4800) {
                        inventory.takeAmount(Item.itemId23, here, true);
                        other.inventory.takeAmount(Item.itemId23, there, true);
                        // Only the amount from the other building counts as delivered, since the
                        // house's own stock did not move between buildings.
                        CityState.addDelivered(Item.itemId23, there);
                        blocked = false;
                    }
                    return;
                }

                // An unblocked house is topped up to 1200 of the same good.
                if ((temp = 1200 -
                        inventory.takeAmount(Item.itemId23, 1048576,
                                false)) > 0) {
                    if ((temp = other.inventory
                            .takeAmount(Item.itemId23, temp, true)) > 0) {
                        inventory.addAmount(Item.itemId23, temp);
                        CityState.addDelivered(Item.itemId23, temp);
                    }
                }
            }

        } else if (kind == UnitType.oracle) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            direction = CityState.getTick();

        } else if (kind == UnitType.legionary) {
            // A legionary steals only when it carries nothing, and only at the town hall or the
            // tax office.
            if ((person.carriedAmount <= 0) || (person.carriedType == -1)) {
                if ((buildingType != BuildingTypes.townHall) &&
                        (buildingType != BuildingTypes.taxOffice)) {
                    return;
                }
                if (CityState.coins > 0) {
                    // The amount is a random percentage of the coins, taken from the region's
                    // range, and never less than 1; for example, 500 coins at 7% gives 35.
                    int stealAmount = Utils.max(1,
                            CityState.coins *
                                    Utils.randomInRange(
                                            TradeTables.seasonalItems[
                                                    CityState.regionIndex],
                                            TradeTables.rareItems[
                                                    CityState.regionIndex]) / 100);

                    CityState.coins -= stealAmount;
                    // The stolen amount is added to this month's entry in purchasesPerRegion.
                    CityState.purchasesPerRegion[CityState.month] +=
                            stealAmount;

                    person.carriedType = Item.itemId0;
                    person.carriedAmount = stealAmount;
                    if (GameMain.messagesEnabled) {
                        String buildingName;
                        if (buildingType == BuildingTypes.townHall) {
                            buildingName =
                                    Strings.translate("burglars.town_hall");
                        } else {
                            buildingName =
                                    Strings.translate("burglars.tax_office");
                        }
                        String messageText = Strings.format(
                                "msg.burglars", CityState.getLordTitle(),
                                CityState.formatGoldAmount(stealAmount),
                                buildingName);
                        MailBox.queueMessageWith(CityState.getChancellorTitle(),
                                messageText, Strings.translate(
                                        "blast"), person.tileX, person.tileY,
                                CityState.getAlertFrame(), 0, 0);
                    }

                    // The coin sound plays only when the burglar is on screen, but the crime sound
                    // always plays.
                    if (Diplomacy.isOnScreen(person.tileX,
                            person.tileY)) {
                        ColorMap.coinsSound.play();
                    }
                    ColorMap.crimeSound.play();
                }
            }
        }
    }

    /**
     * Returns true if a walkable tile borders this building; house types
     * also count the four diagonal corners.
     */
    public final boolean isBoundaryOpen() {
        // The sides are checked clockwise from above: top, right, bottom, left. The side loops
        // skip any edge that lies off the map.
        int y = minY - 1;
        int x;

        if (y >= 0) {
            for (x = minX; x <= maxX; x++) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        x = maxX + 1;
        if (x < Diplomacy.size) {
            for (y = minY; y <= maxY; y++) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        y = maxY + 1;
        if (y < Diplomacy.size) {
            for (x = maxX; x >= minX; x--) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        x = minX - 1;
        if (x >= 0) {
            for (y = maxY; y >= minY; y--) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        // The corner checks have no bounds test, so isWalkable is given coordinates of -1 or
        // Diplomacy.size when the house is at the map edge.
        if (BuildingTypes.isHouse(buildingType)) {
            if (Diplomacy.isWalkable(minX - 1, minY - 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(maxX + 1, minY - 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(minX - 1, maxY + 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(maxX + 1, maxY + 1,
                    null, true, false, false, false, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if this building needs no road access, or if a walkable
     * tile borders it.
     */
    public final boolean isConnected() {
        if (!BuildingTypes.needsRoad(buildingType)) {
            return true;
        }

        return isBoundaryOpen();
    }

    /**
     * Returns this building's staff size if it is an active, connected
     * building serving the given faction, else 0.
     */
    public final int getYieldFor(final int factionIndex) {
        // Houses, dormant buildings and buildings without road access all give 0.
        if (BuildingTypes.isHouse(buildingType) || dormant || !isConnected()) {
            return 0;
        }

        int factionID = BuildingTypes.factionOf(buildingType);
        if ((factionID < 0) || (CityState.factionStanding[factionID] !=
                factionIndex)) {
            return 0;
        }
        return BuildingTypes.maxStaff(buildingType);
    }

    /**
     * Writes this building to the save stream.
     */
    @Override
    public final void update(final ByteStream out) {
        // The field order here is the save format; inserting, removing or reordering a write
        // shifts every later field for whatever reads the stream back.
        out.writeInt(slot);
        out.writeInt(buildingType);
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(minX);
        out.writeInt(minY);
        out.writeInt(maxX);
        out.writeInt(maxY);
        out.writeInt(level);
        out.writeInt(actionDelay);
        out.writeInt(lastActionTick);
        out.writeByte(lastKind);
        out.writeByte(fallbackOrder);
        out.writeInt(hitPoints);
        out.writeInt(abandonTick);
        out.writeInt(animFrame);
        // Exactly four flags are written whatever the array length, so enabledFlags must hold at
        // least four entries or this throws.
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(enabledFlags[i]);
        }
        if (itemSlots != null) {
            out.writeInt(itemSlots.length);
            for (int i = 0; i < itemSlots.length; i++) {
                out.writeInt(itemSlots[i]);
                // Each slot id is followed by its label, or by a zero int when the label is null;
                // labels must be at least as long as itemSlots.
                if (labels[i] == null) {
                    out.writeInt(0);
                } else {
                    out.writeString(labels[i]);
                }
            }
        } else {
            // A null itemSlots is written as length zero, the same as an empty array, so a reader
            // cannot tell them apart.
            out.writeInt(0);
        }

        inventory.writeTo(out);
        out.writeInts(buildingSlots);

        if (overlayTable != null) {
            out.writeBoolean(true);
            int maxTiles;
            // The overlay grid is 4 by 4 tiles for the large building with an exit and 3 by 3 for
            // every other type; each tile writes four bytes, so 64 or 36 bytes follow the true
            // flag.
            if (buildingType == BuildingTypes.largeWithExit) {
                maxTiles = 4;
            } else {
                maxTiles = 3;
            }
            // The outer loop runs over y and the inner over x, but the array is indexed [x][y]; a
            // reader must use the same order to land each byte on the same tile.
            for (int y = 0; y < maxTiles; y++) {
                for (int x = 0; x < maxTiles; x++) {
                    out.writeByte(overlayTable[x][y][0][0]);
                    out.writeByte(overlayTable[x][y][0][1]);
                    out.writeByte(overlayTable[x][y][1][0]);
                    out.writeByte(overlayTable[x][y][1][1]);
                }
            }
        } else {
            out.writeBoolean(false);
        }

        out.writeInt(carryCount);
        out.writeInt(moveCounter);
        out.writeInt(lastSpendTime);
        out.writeInt(lastBoostTime);
        out.writeInt(fuel);
        out.writeInts(costs);
        out.writeInt(pendingAmount);
        out.writeBoolean(flipped);
        out.writeInt(cachedCount);
        out.writeInt(cachedYield);
        out.writeInt(category);
        out.writeInt(cost);
        out.writeInt(delayTicks);
        out.writeInt(cachedTotal);
        out.writeBoolean(blocked);
        out.writeInt(farmProgress);
        out.writeInt(fatigueLevel);
        out.writeInt(hitCount);
        out.writeInt(lastSellTime);
        out.writeInt(lastHarvestTick);
        out.writeInt(lastRepairTick);
        out.writeInt(direction);
        out.writeBoolean(dormant);
        out.writeBoolean(full);
        out.writeInt(animPhase);
        out.writeBoolean(flagN);
        out.writeBoolean(dirty);
        out.writeInt(phase);
        out.writeBoolean(built);
        out.writeInt(boostUntilTick);
        out.writeInt(rateCounter);
        out.writeInt(counterS);
        out.writeInt(counterT);
        out.writeInt(counterU);
        out.writeInt(counterV);
        out.writeInt(counterW);
        out.writeInt(counterX);
        out.writeInt(counterY);
        out.writeInt(counterZ);
        out.writeInt(buildTimer);
        out.writeInt(bonus);
        out.writeInts(extraValues);
        out.writeInt(callCount);
        out.writeInt(blockedCount);
    }
}
