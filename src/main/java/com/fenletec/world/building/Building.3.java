package com.fenletec.world.building;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Task;
import com.fenletec.world.data.Behaviors;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.world.data.Jobs;
import com.fenletec.data.UnitType;
import com.fenletec.world.state.Camera;
import com.fenletec.build.CityState;

public final class Building extends Task {

    private static final int RECRUIT_INTERVAL = 3600;

    public int tileX;
    public int tileY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int buildingType;
    public int[] itemSlots;
    public int level;
    public int lastProductionTick;
    private int lastActionTick;
    public byte activeItem;
    public int hitPoints;
    public int orderCount;
    public int priority;
    private int idleTicks;
    private int waitTicks;
    public int groupId;
    public String[] labels;
    public Stockpile inventory = new Stockpile();
    public int[] stockLevels;
    public int fuel;
    public boolean[] enabledFlags;
    public int[] extraValues;
    public int abandonTick;
    public int upgradeLevel;
    public int rotation;
    public int ownerId;
    public boolean blocked;
    public int spawnCount;
    public int spawnLimit;
    public int reserve;
    public int workProgress;
    public boolean selected;
    public boolean full;
    private int lastDeliveryTick;
    private int lastPickupTick;
    public byte lastKind;
    public boolean feastPrepared;
    private int deliveryCooldown;
    public boolean visible;
    public boolean highlighted;
    public int feastCount;
    public int stockAlerts;
    public int pendingCount;
    public int workCycles;
    public int jobFailures;
    public int gatherFailures;
    public int missingInputCount;
    public int missingStockCount;
    public int blockedJobCount;
    public int productionCycles;
    public int noDemandCount;
    public int queuedCount;
    public int loadFailures;
    public int[] history;
    public int supplyCycles;
    public int supplyShortages;
    public int sortKey;
    public int zoneId;
    public int districtId;
    public boolean damaged;
    public static int[] sharedSlotIds;
    public int phaseTicks;
    public boolean alerted;

    // Per-tick update: special building actions, worker dispatch, production and supply requests.
    public final void tick() {
        // Only one of these four special branches runs per tick; each building type matches at
        // most one of them, so the later production code still runs for all of them.
        if (buildingType == BuildingTypes.garrison) {
            if (isConnected() && level > 0) {
                CityState.garrisons.assignGarrison(this);
            }
        } else if (BuildingTypes.isSquadBuilding(buildingType)) {
            Squad squad = CityState.getArmy(fuel);
            if (squad != null && !squad.isBusy() && squad.getMemberCount() > 0
                    && CityState.troops.findAvailablePerson(this, false) != null) {
                squad.deployAround(this);
            }
        } else if (buildingType == BuildingTypes.residence) {
            Person visitor = CityState.getTroop(itemSlots[0]);
            if (visitor != null && visitor.isInside(this)
                    && CityState.troops.findAvailablePerson(this, false) != null) {
                relocateUnit(visitor);
            }
        } else if (!full && BuildingTypes.spawnsCarriers(buildingType) && buildingType != BuildingTypes.raidTarget
                && CityState.incomeEnabled && CityState.cycleOffset <= CityState.getTick()) {
            // findNearestBuilding writes the found route into the shared ColorMap.pathBuffer, and
            // the messenger reads its spawn point and path from that same buffer, so nothing may
            // search again between these lines.
            Building warehouse = CityState.buildings.findNearestBuilding(ColorMap.pathBuffer, this);
            if (warehouse != null) {
                // The result is used with no null check, so findTroop must always return a unit
                // here.
                Person messenger = CityState.findTroop(ColorMap.pathBuffer.x, ColorMap.pathBuffer.y,
                        UnitType.siegeWorkshop);
                messenger.setPath(ColorMap.pathBuffer);
                messenger.targetId = id;
                // Whether a warehouse is found or not, cycleOffset moves forward, which keeps this
                // branch from firing again at once; with no warehouse the retry waits
                // RECRUIT_INTERVAL (3600) ticks.
                CityState.cycleOffset += TradeTables.restockInterval(CityState.regionIndex, CityState.year);
            } else {
                CityState.cycleOffset += RECRUIT_INTERVAL;
            }
        }

        // The three groups share one tick: fillable buildings and raid buildings return before any
        // production or supply step, so only the last group reaches the shared cycles below.
        if (BuildingTypes.isFillable(buildingType)) {
            // A fillable building only tries to fill while hitPoints is zero, it is not blocked,
            // it is connected and its abandon delay has passed; otherwise it falls through and the
            // tick ends with nothing else done.
            if (hitPoints == 0 && !blocked && isConnected() && abandonTick <= CityState.getTick()) {
                tryFillSlot();
                return;
            }
        } else if (BuildingTypes.isRaidType(buildingType)) {
            // A raidTarget is both a raid type and a carrier spawner; it skips updateRaid and
            // drops out of tick without production.
            if (buildingType != BuildingTypes.raidTarget) {
                updateRaid();
                return;
            }
        } else {
            int workTicks = getSecondaryCycleTicks();
            // The secondary cycle fires once lastActionTick + workTicks has been reached; with a
            // zero or negative interval it never fires. lastActionTick is only reset on success,
            // so a failed try is retried on the next tick rather than after a full interval.
            if (workTicks > 0 && lastActionTick + workTicks <= CityState.getTick()) {
                workCycles++;
                // Barracks, archery ranges and siege engines fire projectiles in the final else;
                // every other type dispatches a worker job here.
                if (buildingType != BuildingTypes.barracks && buildingType != BuildingTypes.archeryRange
                        && buildingType != BuildingTypes.siegeEngine) {
                    if (buildingType == BuildingTypes.field) {
                        // Slot 0 holds the id of the worker now out; a new job starts only when no
                        // live unit matches that id, so one building never has two workers on slot
                        // 0.
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            // take with false appears to only count stock, up to the given cap,
                            // without removing it; the same count is then handed to the recipe, so
                            // a field sends at most 2 grain per trip.
                            int produced = inventory.take(this, Item.grain, 2, false);
                            if (produced > 0) {
                                if (Crafting.tryRecipe(Jobs.fieldHarvest, this, 0, Item.grain, produced)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    jobFailures++;
                                }
                            } else {
                                missingStockCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.woodcutter) {
                        // The woodcutter goes out when at least one of its three first toggles is
                        // on; pendingCount counts only successful rounds.
                        if (CityState.getTroop(itemSlots[0]) == null
                                && (enabledFlags[0] || enabledFlags[2] || enabledFlags[1])) {
                            if (Crafting.tryRecipe(Jobs.woodcutterRound, this, 0)) {
                                lastActionTick = CityState.getTick();
                                pendingCount++;
                            } else {
                                gatherFailures++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.hunterLodge) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            // The order in which the trips are tried depends on the month
                            boolean attempted = false;
                            // Each month has its own fixed trip order, and the first trip that
                            // starts wins. Trips that need stock check that stock first, while
                            // forage, river and trap trips need no stock. Months 10 and 11 try
                            // only two stocked trips, so a lodge with neither hide nor wood idles
                            // in those months.
                            if (CityState.month == 0) {
                                if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 1) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 2) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 3) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 4) {
                                // In months 4 to 9, flag 0 gates the fish trip and flag 1 gates
                                // the river or wood trip, while in months 0 to 3 flag 0 gates
                                // foraging, so the meaning of a flag index changes with the
                                // season.
                                if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 5) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 6 || CityState.month == 8) {
                                if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                    if (!attempted && enabledFlags[3])
                                        attempted = Crafting.tryRecipe(Jobs.trapTrip, this, 0);
                                }
                            } else if (CityState.month == 7 || CityState.month == 9) {
                                if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                    if (!attempted && enabledFlags[3])
                                        attempted = Crafting.tryRecipe(Jobs.trapTrip, this, 0);
                                }
                            } else if (CityState.month == 10) {
                                if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                if (!attempted && enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                            } else {
                                if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                if (!attempted && enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                            }
                            // Nothing is counted when every trip fails, so unlike other buildings
                            // a hunter lodge feeds no failure counters.
                            if (attempted) {
                                lastActionTick = CityState.getTick();
                            }
                        }
                    } else if (buildingType == BuildingTypes.mill) {
                        // A mill only sends a firewood run while it already holds rations; the
                        // supply step asks for flour only when it has none.
                        if (CityState.getTroop(itemSlots[0]) == null && inventory.hasAny(Item.ration)) {
                            if (inventory.take(this, Item.firewood, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.firewoodRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    jobFailures++;
                                }
                            } else {
                                missingStockCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.bakery) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.malt, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.maltRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    jobFailures++;
                                }
                            } else {
                                missingStockCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.smithy) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.hops, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.hopsRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    jobFailures++;
                                }
                            } else {
                                missingStockCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.tannery) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.honey, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.honeyRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    jobFailures++;
                                }
                            } else {
                                missingStockCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.workshop) {
                        // A workshop waits until both its workers, in slots 0 and 1, are home; ore
                        // uses slot 0 and reed uses slot 1.
                        if (CityState.getTroop(itemSlots[0]) == null && CityState.getTroop(itemSlots[1]) == null) {
                            boolean needStock = false, jobFailed = false, done = false;
                            if (enabledFlags[0]) {
                                if (inventory.take(this, Item.ironOre, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.oreRun, this, 0)) {
                                        lastActionTick = CityState.getTick();
                                        done = true;
                                    } else {
                                        jobFailed = true;
                                    }
                                } else {
                                    needStock = true;
                                }
                            }
                            // The reed run is tried only if the ore run did not start. Each
                            // failure flag is set at most once, so one cycle adds at most 1 to
                            // blockedJobCount and at most 1 to missingStockCount.
                            if (!done && enabledFlags[1]) {
                                if (inventory.take(this, Item.reed, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.reedRun, this, 1)) {
                                        lastActionTick = CityState.getTick();
                                        done = true;
                                    } else if (!jobFailed) {
                                        jobFailed = true;
                                    }
                                } else if (!needStock) {
                                    needStock = true;
                                }
                            }
                            // Failures are recorded only when neither run started; for example,
                            // ore missing and the reed job refused adds 1 to each counter.
                            if (!done) {
                                if (jobFailed) blockedJobCount++;
                                if (needStock) missingStockCount++;
                            }
                        }
                    } else if (buildingType != BuildingTypes.market && buildingType != BuildingTypes.garrison) {
                        // Wells, stables, dairies, pens and shepherd huts, and a brewery without
                        // cheese, go straight to the generic service run. A brewery with cheese in
                        // stock goes to the type checks below, where no branch matches it, so it
                        // does nothing this cycle.
                        if (buildingType != BuildingTypes.well && buildingType != BuildingTypes.stable
                                && buildingType != BuildingTypes.dairy && buildingType != BuildingTypes.sheepPen
                                && buildingType != BuildingTypes.cowPen && buildingType != BuildingTypes.shepherdHut
                                && (buildingType != BuildingTypes.brewery || !inventory.hasAny(Item.cheese))) {
                            if (buildingType == BuildingTypes.bakehouse) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    boolean acted = false;
                                    // The four stock checks run before the flags, so stone alone
                                    // is enough for any of the three deliveries: each delivery
                                    // needs stone or its own material.
                                    boolean hasStone = inventory.take(this, Item.stone, 1, false) > 0;
                                    boolean hasSand = inventory.take(this, Item.sand, 1, false) > 0;
                                    boolean hasLime = inventory.take(this, Item.lime, 1, false) > 0;
                                    boolean hasReed = inventory.take(this, Item.reed, 1, false) > 0;
                                    boolean jobFailed = false, noInputs = false;
                                    // The flags are tried in the order 2, 1, 0; the first delivery
                                    // that starts ends the cycle. noInputs and jobFailed each add
                                    // at most 1 per cycle.
                                    if (enabledFlags[2]) {
                                        if (!hasStone && !hasSand) {
                                            noInputs = true;
                                        } else if (Crafting.tryRecipe(Jobs.sandDelivery, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                            acted = true;
                                        } else {
                                            jobFailed = true;
                                        }
                                    }
                                    if (!acted) {
                                        if (enabledFlags[1]) {
                                            if (!hasStone && !hasLime) {
                                                if (!noInputs) noInputs = true;
                                            } else if (Crafting.tryRecipe(Jobs.limeDelivery, this, 0)) {
                                                lastActionTick = CityState.getTick();
                                                acted = true;
                                            } else if (!jobFailed) {
                                                jobFailed = true;
                                            }
                                        }
                                        if (!acted && enabledFlags[0]) {
                                            if (!hasStone && !hasReed) {
                                                if (!noInputs) noInputs = true;
                                            } else if (Crafting.tryRecipe(Jobs.reedDelivery, this, 0)) {
                                                lastActionTick = CityState.getTick();
                                                acted = true;
                                            } else if (!jobFailed) {
                                                jobFailed = true;
                                            }
                                        }
                                        if (!acted) {
                                            if (jobFailed) blockedJobCount++;
                                            if (noInputs) missingStockCount++;
                                        }
                                    }
                                }
                            } else if (buildingType == BuildingTypes.chapel) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.pig, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.pigRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            jobFailures++;
                                        }
                                    } else {
                                        missingInputCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.quarryYard) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.flax, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.flaxRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            jobFailures++;
                                        }
                                    } else {
                                        missingStockCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.foundry) {
                                // A foundry only sends grape runs from month 8 on, and a cidery
                                // sends apple runs from month 6 on. Earlier in the year nothing is
                                // counted, not even a shortage.
                                if (CityState.month >= 8 && CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.grape, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.grapeRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            jobFailures++;
                                        }
                                    } else {
                                        missingInputCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.cidery) {
                                if (CityState.month >= 6 && CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.apple, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.appleRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            jobFailures++;
                                        }
                                    } else {
                                        missingInputCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.creamery
                                    && CityState.getTroop(itemSlots[0]) == null) {
                                if (inventory.take(this, Item.cheese, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.cheeseRun, this, 0)) {
                                        lastActionTick = CityState.getTick();
                                    } else {
                                        jobFailures++;
                                    }
                                } else {
                                    missingInputCount++;
                                }
                            }
                        } else if (CityState.getTroop(itemSlots[0]) == null
                                && Crafting.tryRecipe(Jobs.serviceRun, this, 0)) {
                            lastActionTick = CityState.getTick();
                        }
                    } else if (checkAllSlots(0)) {
                        lastActionTick = CityState.getTick();
                    }
                } else {
                    Person target;
                    // A siege engine fires only when the city holds at least 2500 gold. The gold
                    // is taken only after a target is found, so the charge can never drive gold
                    // below zero.
                    if ((buildingType != BuildingTypes.siegeEngine || CityState.gold >= 2500)
                            && (target = CityState.troops.findAvailablePerson(this,
                                    buildingType == BuildingTypes.siegeEngine)) != null) {
                        // Projectiles start from the middle of the building's bounds; for example,
                        // minX 10 and maxX 13 give centerX 11.5.
                        float centerX = (minX + maxX) * 0.5F;
                        float centerY = (minY + maxY) * 0.5F;
                        if (buildingType == BuildingTypes.siegeEngine) {
                            CityState.gold -= 2500;
                            // The siege cost is booked under expense row 1 for the current month,
                            // so expenses must have a column for every month value.
                            CityState.expenses[1][CityState.month] += 2500;
                            CityState.spawnProjectile(1, 150, 186, 36, 12.0F, centerX, centerY, null, this, target,
                                    -1, -1);
                            // The sound plays only when the building's tile is on screen; the shot
                            // is fired either way.
                            if (Camera.isTileVisible(tileX, tileY)) {
                                UnitType.playSound(UnitType.siegeCrew);
                            }
                        } else {
                            CityState.spawnProjectile(0, 90, 126, 36, 18.0F, centerX, centerY, null, this, target,
                                    -1, -1);
                            if (Camera.isTileVisible(tileX, tileY)) {
                                UnitType.playSound(UnitType.archer);
                            }
                        }
                        lastActionTick = CityState.getTick();
                    }
                }
            }

            int cycleTicks = getCycleTicks();
            // The production cycle has its own clock, lastProductionTick, that works apart from
            // the action clock above; both can fire in the same tick.
            if (cycleTicks > 0 && lastProductionTick + cycleTicks <= CityState.getTick()) {
                productionCycles++;
                if (buildingType == BuildingTypes.kiln) {
                    if (CityState.getTroop(itemSlots[0]) == null
                            && inventory.convert(this, (byte) -1, 0, Item.wood, 1, false, true)) {
                        if (Crafting.tryRecipe(Jobs.woodDelivery, this, 0)) {
                            Person carrier = CityState.getTroop(itemSlots[0]);
                            if (carrier != null) {
                                inventory.tryConvert(this, (byte) -1, 0, Item.wood, 1, true);
                                carrier.carriedItem = Item.wood;
                                carrier.carriedCount = 1;
                            }
                        } else {
                            loadFailures++;
                        }
                    }
                } else if (buildingType == BuildingTypes.dock) {
                    if (CityState.getTroop(itemSlots[0]) == null
                            && inventory.convert(this, (byte) -1, 0, Item.fish, 1, false, true)) {
                        if (Crafting.tryRecipe(Jobs.fishDelivery, this, 0)) {
                            Person carrier = CityState.getTroop(itemSlots[0]);
                            if (carrier != null) {
                                inventory.tryConvert(this, (byte) -1, 0, Item.fish, 1, true);
                                carrier.carriedItem = Item.fish;
                                carrier.carriedCount = 1;
                            }
                        } else {
                            loadFailures++;
                        }
                    }
                } else if (buildingType == BuildingTypes.chapel) {
                    // Most converters first settle any pending action, which counts toward
                    // pendingCount. The conversion after it is tried every cycle, even when
                    // nothing was pending.
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    // For example, a chapel turns 1 pig into 2 meat each cycle when it has a pig
                    // and room for the output.
                    inventory.convert(this, Item.meat, 2, Item.pig, 1, true, true);
                } else if (buildingType == BuildingTypes.foundry) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.wine, 1, Item.grape, 1, true, true);
                } else if (buildingType == BuildingTypes.weaver) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.linen, 1, Item.flax, 1, true, true);
                } else if (buildingType == BuildingTypes.cidery) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertPair(this, Item.cider, 1, Item.apple, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.creamery) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertPair(this, Item.cheese, 1, Item.milk, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.vinegarWorks) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertQuad(this, Item.vinegar, 1, Item.cider, 1, Item.wood, 1, Item.grain, 1,
                            Item.water, 1, true, true);
                } else if (buildingType == BuildingTypes.mill) {
                    // The mill and cistern settle pending actions without counting them.
                    processPendingAction();
                    // A mill turns 4 flour into 1 ration, and tryConvert takes no final flag here,
                    // unlike most converters.
                    inventory.tryConvert(this, Item.ration, 1, Item.flour, 4, true);
                } else if (buildingType == BuildingTypes.gristMill) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.flour, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.cistern) {
                    processPendingAction();
                    inventory.tryConvert(this, Item.water, 1, (byte) -1, 0, true);
                } else if (buildingType == BuildingTypes.residence) {
                    if (CityState.getTroop(itemSlots[0]) == null) {
                        // Alternates between waiting one cycle and sending out a new carrier
                        if (lastKind == UnitType.none) {
                            lastKind = UnitType.carrier;
                            workProgress = 0;
                            lastProductionTick = CityState.getTick();
                        } else {
                            Person resident = CityState.findTroop(tileX, tileY, UnitType.carrier);
                            resident.targetId = id;
                            // The carrier's id goes into slot 0, which blocks new carriers while
                            // that unit is alive.
                            itemSlots[0] = resident.id;
                            resident.setBehavior(Behaviors.get(Behaviors.guard), false);
                            lastKind = UnitType.none;
                            lastProductionTick = 0;
                        }
                    } else {
                        lastProductionTick = 0;
                    }
                } else if (buildingType == BuildingTypes.school) {
                    runCraftJob(UnitType.scholar, Item.varnish, 1, Item.tonic, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.library) {
                    runCraftJob(UnitType.scribe, Item.varnish, 1, Item.pastry, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.trainingGround) {
                    runCraftJob(UnitType.archer, Item.pottery, 1, Item.mortar, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.temple) {
                    runCraftJob(UnitType.priest, Item.pottery, 1, Item.pastry, 1, Item.cart, 1);
                } else if (buildingType == BuildingTypes.apothecary) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    // A product is made only when its toggle is on and some building needs it.
                    // Tonic takes priority; pastry is tried only if no tonic was made.
                    boolean tonicNeeded = enabledFlags[0] && CityState.buildings.isNeeded(Item.tonic, this);
                    boolean pastryNeeded = enabledFlags[1] && CityState.buildings.isNeeded(Item.pastry, this);
                    if (!tonicNeeded && !pastryNeeded) {
                        noDemandCount++;
                    } else {
                        boolean made = false;
                        boolean tonicShort = false;
                        boolean pastryShort = false;
                        if (tonicNeeded) {
                            if (!inventory.tryConvert(this, Item.tonic, 1, Item.beer, 2, true)) {
                                tonicShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made && pastryNeeded) {
                            if (!inventory.tryConvertPair(this, Item.pastry, 1, Item.beer, 1, Item.flour, 1, true)) {
                                pastryShort = true;
                            } else {
                                made = true;
                            }
                        }
                        // If the forced tries both fail, one non-committing convert is made for
                        // the first product that was short, tonic before pastry. It moves no stock
                        // but may still raise a shortage signal.
                        if (!made) {
                            if (tonicShort) {
                                inventory.convert(this, Item.tonic, 1, Item.beer, 2, false, true);
                            } else if (pastryShort) {
                                inventory.convertPair(this, Item.pastry, 1, Item.beer, 1, Item.flour, 1, false, true);
                            }
                        }
                    }
                } else if (buildingType == BuildingTypes.potter) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    boolean potteryNeeded = enabledFlags[0] && CityState.buildings.isNeeded(Item.pottery, this);
                    boolean varnishNeeded = enabledFlags[1] && CityState.buildings.isNeeded(Item.varnish, this);
                    if (!potteryNeeded && !varnishNeeded) {
                        noDemandCount++;
                    } else {
                        boolean made = false;
                        boolean potteryShort = false;
                        boolean varnishShort = false;
                        if (potteryNeeded) {
                            // The potter follows the same scheme: pottery costs 4 sand, varnish
                            // costs 2 beer and 2 sand, and pottery is tried first.
                            if (!inventory.tryConvert(this, Item.pottery, 1, Item.sand, 4, true)) {
                                potteryShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made && varnishNeeded) {
                            if (!inventory.tryConvertPair(this, Item.varnish, 1, Item.beer, 2, Item.sand, 2, true)) {
                                varnishShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made) {
                            if (potteryShort) {
                                inventory.convert(this, Item.pottery, 1, Item.sand, 4, false, true);
                            } else if (varnishShort) {
                                inventory.convertPair(this, Item.varnish, 1, Item.beer, 2, Item.sand, 2, false, true);
                            }
                        }
                    }
                } else if (buildingType == BuildingTypes.limeKiln) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    // Lime kilns and cartwrights only produce while demand exists; otherwise
                    // noDemandCount counts the idle cycle.
                    if (CityState.buildings.isNeeded(Item.mortar, this)) {
                        inventory.convertPair(this, Item.mortar, 1, Item.flour, 1, Item.lime, 2, true, true);
                    } else {
                        noDemandCount++;
                    }
                } else if (buildingType == BuildingTypes.cartwright) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    if (CityState.buildings.isNeeded(Item.cart, this)) {
                        inventory.convert(this, Item.cart, 1, Item.wood, 6, true, true);
                    } else {
                        noDemandCount++;
                    }
                } else if (buildingType == BuildingTypes.sawmill) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.plank, 1, Item.wood, 1, true, true);
                } else if (buildingType == BuildingTypes.butcherStall) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.meat, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.maltStall) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.malt, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.hopGarden) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.hops, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.apiary) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.honey, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.carpenter) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertTriple(this, Item.furniture, 1, Item.plank, 1, Item.grain, 1, Item.water, 1,
                            true, true);
                } else if (buildingType == BuildingTypes.smelter) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.iron, 1, Item.ironOre, 1, true, true);
                } else if (buildingType == BuildingTypes.leatherWorks) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertTriple(this, Item.leather, 1, Item.hide, 1, Item.grain, 1, Item.water, 1,
                            true, true);
                } else if (BuildingTypes.hostsFeast(buildingType)) {
                    // A feast hall hosts at most 12 feasts. A prepared feast is counted on the
                    // next cycle, and lastProductionTick is zeroed so the hall retries on every
                    // tick until 16 meat, 8 grain and 4 beer are at hand.
                    if (feastCount < 12) {
                        if (feastPrepared) {
                            feastCount++;
                            feastPrepared = false;
                        }
                        lastProductionTick = 0;
                        if (inventory.tryConvertTriple(this, (byte) -1, 0, Item.meat, 16, Item.grain, 8,
                                Item.beer, 4, true)) {
                            feastPrepared = true;
                            workProgress = 0;
                            lastProductionTick = CityState.getTick();
                        }
                    }
                } else if (buildingType == BuildingTypes.thatcher) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    // Straw is used first, reed only when no straw is at hand
                    if (inventory.convert(this, Item.thatch, 1, (byte) -1, 0, false, true)
                            && !inventory.convert(this, Item.thatch, 1, Item.straw, 1, true, true)) {
                        inventory.convert(this, Item.thatch, 1, Item.reed, 1, true, true);
                    }
                } else if (buildingType == BuildingTypes.masonYard) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertPair(this, Item.masonry, 1, Item.stone, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.alehouse) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertPair(this, Item.beer, 1, Item.hops, 1, Item.malt, 1, true, true);
                } else if (buildingType == BuildingTypes.meadery) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    // The mead output amount comes from Balance.meadOutput, so it is the only
                    // recipe here whose yield is set outside this method.
                    inventory.convertPair(this, Item.mead, Balance.meadOutput, Item.honey, 1, Item.malt, 1, true,
                            true);
                } else if (buildingType == BuildingTypes.malthouse) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.malt, 1, Item.grain, 2, true, true);
                } else if (buildingType == BuildingTypes.roofer) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convertPair(this, Item.roofTile, 1, Item.thatch, 1, Item.lime, 1, true, true);
                } else if (buildingType == BuildingTypes.bakersHut) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.bread, 1, Item.flour, 1, true, true);
                } else if (buildingType == BuildingTypes.glassworks) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.glass, 1, Item.sand, 1, true, true);
                } else if (buildingType == BuildingTypes.basketMaker) {
                    if (processPendingAction()) {
                        pendingCount++;
                    }
                    inventory.convert(this, Item.basket, 1, Item.thatch, 1, true, true);
                }
            }

            // Supply requests for staffed buildings
            if (level > 0) {
                if (buildingType == BuildingTypes.cidery) {
                    checkSlot(Item.grain, 1);
                    return;
                }
                if (buildingType == BuildingTypes.creamery) {
                    checkSlot(Item.grain, 1);
                    return;
                }
                if (buildingType == BuildingTypes.gristMill) {
                    checkSlot(Item.grain, 0);
                    return;
                }
                if (buildingType == BuildingTypes.sawmill) {
                    checkSlot(Item.wood, 0);
                    return;
                }
                if (buildingType == BuildingTypes.carpenter) {
                    // checkSlot seems to return true once it has placed a request, so the chain
                    // stops at the first input that is still missing; the later inputs are asked
                    // for only after the earlier ones are in stock. When an earlier check
                    // succeeds, the branch skips its return and falls out of the if chains, which
                    // ends the tick all the same.
                    if (!checkSlot(Item.plank, 0) && !checkSlot(Item.grain, 0)) {
                        checkSlot(Item.water, 0);
                        return;
                    }
                } else if (buildingType == BuildingTypes.vinegarWorks) {
                    if (!checkSlot(Item.cider, 0) && !checkSlot(Item.wood, 0) && !checkSlot(Item.grain, 0)) {
                        checkSlot(Item.water, 0);
                        return;
                    }
                } else {
                    if (buildingType == BuildingTypes.weaver) {
                        checkSlot(Item.flax, 0);
                        return;
                    }
                    if (buildingType == BuildingTypes.smelter) {
                        checkSlot(Item.ironOre, 0);
                        return;
                    }
                    if (buildingType == BuildingTypes.mill) {
                        // A mill asks for flour only while it has no ration and is not already
                        // working on a ration.
                        if (!inventory.hasAny(Item.ration) && activeItem != Item.ration) {
                            checkSlot(Item.flour, 1);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.leatherWorks) {
                        if (!checkSlot(Item.water, 0) && !checkSlot(Item.grain, 0)) {
                            checkSlot(Item.hide, 0);
                            return;
                        }
                    } else if (BuildingTypes.hostsFeast(buildingType)) {
                        // A feast hall asks for supplies only while isActive returns true.
                        if (isActive() && !checkSlot(Item.meat, 0) && !checkSlot(Item.grain, 0)) {
                            checkSlot(Item.beer, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.thatcher) {
                        if (!checkSlot(Item.reed, 0)) {
                            checkSlot(Item.straw, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.masonYard) {
                        if (!checkSlot(Item.grain, 0)) {
                            checkSlot(Item.stone, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.alehouse) {
                        if (!checkSlot(Item.malt, 0)) {
                            checkSlot(Item.hops, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.meadery) {
                        if (!checkSlot(Item.malt, 0)) {
                            checkSlot(Item.honey, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.school) {
                        if (!checkSlot(Item.tonic, 0)) {
                            checkSlot(Item.varnish, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.library) {
                        if (!checkSlot(Item.pastry, 0)) {
                            checkSlot(Item.varnish, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.trainingGround) {
                        if (!checkSlot(Item.mortar, 0)) {
                            checkSlot(Item.pottery, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.temple) {
                        if (!checkSlot(Item.pastry, 0) && !checkSlot(Item.pottery, 0)) {
                            checkSlot(Item.cart, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.limeKiln) {
                        if (!checkSlot(Item.lime, 0)) {
                            checkSlot(Item.flour, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.apothecary) {
                        if (!checkSlot(Item.beer, 0)) {
                            checkSlot(Item.flour, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.potter) {
                        if (!checkSlot(Item.beer, 0)) {
                            checkSlot(Item.sand, 0);
                            return;
                        }
                    } else {
                        if (buildingType == BuildingTypes.cartwright) {
                            checkSlot(Item.wood, 0);
                            return;
                        }
                        if (buildingType == BuildingTypes.malthouse) {
                            checkSlot(Item.grain, 0);
                            return;
                        }
                        if (buildingType == BuildingTypes.roofer) {
                            if (!checkSlot(Item.thatch, 0)) {
                                checkSlot(Item.lime, 0);
                                return;
                            }
                        } else {
                            if (buildingType == BuildingTypes.bakersHut) {
                                checkSlot(Item.flour, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.glassworks) {
                                checkSlot(Item.sand, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.basketMaker) {
                                checkSlot(Item.thatch, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.brewery) {
                                checkSlot(Item.cheese, 1);
                                return;
                            }
                            if (buildingType == BuildingTypes.kiln) {
                                supplyCycles++;
                                // A kiln always asks for wood on slot 3, then sends a clay run on
                                // slot 1. The lime haul on slot 2 is tried only if the clay run
                                // did not start; its own result is not tracked.
                                checkSlot(Item.wood, 3);
                                boolean dispatched = false;
                                boolean shortOfStock = false;
                                if (CityState.getTroop(itemSlots[1]) == null) {
                                    int amount = inventory.take(this, Item.clay, 3, false);
                                    if (amount > 0) {
                                        dispatched = Crafting.tryRecipe(Jobs.clayRun, this, 1, Item.clay, amount);
                                    } else {
                                        shortOfStock = true;
                                    }
                                }
                                if (!dispatched && CityState.getTroop(itemSlots[2]) == null) {
                                    int amount = inventory.take(this, Item.lime, 3, false);
                                    if (amount > 0) {
                                        Crafting.tryRecipe(Jobs.limeHaul, this, 2, Item.lime, amount);
                                    } else if (!shortOfStock) {
                                        shortOfStock = true;
                                    }
                                }
                                // A shortage counts only when nothing was sent and at least one of
                                // the two inputs was empty, so each cycle adds at most 1.
                                if (!dispatched && shortOfStock) {
                                    supplyShortages++;
                                }
                                return;
                            }
                            if (buildingType == BuildingTypes.dock) {
                                supplyCycles++;
                                checkSlot(Item.fish, 2);
                                if (CityState.getTroop(itemSlots[1]) == null) {
                                    // The dock needs at least 4 stone and sand together before it
                                    // sends a haul; for example, 3 stone and 1 sand is enough.
                                    // Each take is capped at 4, so the sum is at most 8.
                                    int stock = inventory.take(this, Item.stone, 4, false)
                                            + inventory.take(this, Item.sand, 4, false);
                                    if (stock < 4) {
                                        supplyShortages++;
                                        return;
                                    }
                                    Crafting.tryRecipe(Jobs.stoneHaul, this, 1);
                                }
                            } else {
                                if (buildingType == BuildingTypes.well) {
                                    checkAllSlots(1);
                                    return;
                                }
                                if (buildingType == BuildingTypes.bakehouse) {
                                    supplyCycles++;
                                    Person worker = CityState.getTroop(itemSlots[0]);
                                    boolean workerFree = false;
                                    // The worker counts as free if none exists, or if its job has
                                    // no target and it carries nothing. && binds tighter than ||,
                                    // so a missing worker is free no matter what else is true.
                                    if (worker == null || worker.job.targetId == -1
                                            && (worker.carriedItem == -1 || worker.carriedCount <= 0)) {
                                        workerFree = true;
                                    }
                                    if (workerFree) {
                                        boolean sent = false;
                                        boolean noInputs = false;
                                        boolean hasStone = inventory.take(this, Item.stone, 1, false) > 0;
                                        boolean hasSand = inventory.take(this, Item.sand, 1, false) > 0;
                                        boolean hasLime = inventory.take(this, Item.lime, 1, false) > 0;
                                        boolean hasReed = inventory.take(this, Item.reed, 1, false) > 0;
                                        // This uses the same flag order and stone-or-material rule
                                        // as the bakehouse actions above, but with collection
                                        // jobs, and failed jobs are not counted apart.
                                        if (enabledFlags[2]) {
                                            if (!hasStone && !hasSand) {
                                                noInputs = true;
                                            } else {
                                                sent = Crafting.tryRecipe(Jobs.sandCollection, this, 0);
                                            }
                                        }
                                        if (!sent) {
                                            if (enabledFlags[1]) {
                                                if (!hasStone && !hasLime) {
                                                    if (!noInputs) noInputs = true;
                                                } else {
                                                    sent = Crafting.tryRecipe(Jobs.limeCollection, this, 0);
                                                }
                                            }
                                            if (!sent && enabledFlags[0]) {
                                                if (!hasStone && !hasReed) {
                                                    if (!noInputs) noInputs = true;
                                                } else {
                                                    sent = Crafting.tryRecipe(Jobs.reedCollection, this, 0);
                                                }
                                            }
                                            if (!sent && noInputs) {
                                                supplyShortages++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
