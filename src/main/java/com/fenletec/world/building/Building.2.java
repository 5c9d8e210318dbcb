package com.fenletec.world.building;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.UnitType;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;

import java.util.Iterator;

public final class Building extends Task {
    public int buildingType;

    public int tileX;

    public int tileY;

    public int minX;

    public int minY;

    public int maxX;

    public int maxY;

    public int level;

    public int actionDelay;

    private int animFrame;

    private int carryCount;

    public int moveCounter;

    public int direction;

    public Stockpile inventory = new Stockpile();

    public boolean blocked;

    public int farmProgress;

    public boolean dormant;

    public boolean full;

    public boolean built;

    public int phase;

    public int screenX;

    public int screenY;

    public byte lastKind;

    private int buildTimer;

    private int idleTimer;

    public int owner;

    public String[] labels;

    public int[] values;

    public int priority;

    public boolean[] flags;

    public int category;

    public int cost;

    public int health;

    private int stepCounter;

    private int waitCounter;

    public byte variant;

    public boolean dirty;

    public int capacity;

    public int storedAmount;

    public int[] amounts;

    public int spriteIndex;

    public int drawOrder;

    public boolean visible;

    public boolean selected;

    @Override
    public final void reset() {
        // A non-negative actionDelay is a countdown, and while it runs nothing else in this method
        // happens for the tick. The building is demolished on the tick the count reaches zero or
        // below, so a value of 0 demolishes on the next call. A negative value skips the countdown
        // entirely.
        if (this.actionDelay >= 0) {
            this.actionDelay--;
            if (this.actionDelay <= 0) {
                this.demolish(true);
            }
            return;
        }

        // An abandoned mine with no unit assigned to it turns into a random ore mine
        if (this.buildingType == BuildingTypes.ABANDONED_MINE && CityState.getTick() % 300 == 0) {
            // This scan runs only on ticks that are multiples of 300. The mine converts only if no
            // live troop of kind hall has this building's slot as its target.
            boolean barindria_exists = false;
            Iterator<Person> it = CityState.troops.iterate();
            while (it.hasNext()) {
                Person t = it.next();
                if (!t.removed && !t.dead && t.kind == UnitType.hall && t.targetId == this.slot) {
                    barindria_exists = true;
                    break;
                }
            }
            if (!barindria_exists) {
                // The old tiles are cleared before placeAt so the new mine type can be laid on the
                // same footprint, anchored at minX/minY.
                this.clearTiles(false);
                String message;
                String building_name;
                // The loop exits only after a type is chosen. In modes 2 and 4, a roll of 2 draws
                // again, so the loop ends once coal or iron comes up.
                while (true) {
                    int rnd = Utils.randomInRange(0, 2);
                    if (rnd == 0) {
                        this.buildingType = BuildingTypes.COAL_MINE;
                        building_name = "amine.coal";
                        break;
                    } else if (rnd == 1) {
                        this.buildingType = BuildingTypes.IRON_MINE;
                        building_name = "amine.iron";
                        break;
                    } else if (UnitManager.units[0].mode != 4 &&
                        UnitManager.units[0].mode != 2) {
                        // Gold is not offered in modes 2 and 4, so those roll again
                        this.buildingType = BuildingTypes.GOLD_MINE;
                        building_name = "amine.gold";
                        break;
                    }
                }
                // buildingType has already been replaced above, so placeAt and the notice below
                // both use the new mine type.
                this.placeAt(this.buildingType, this.minX, this.minY, false);
                message = Strings.format("amine", CityState.getLordTitleEx(), Strings.translate(building_name));
                MailBox.queueMessageWith(CityState.getChancellorTitle(), message, Strings.translate("ok"), this.tileX, this.tileY, CityState.getNoticeFrame(), 0, 0);
            }
        }

        // dailyOutput of 0 or less disables this block. Otherwise category counts upward and stops
        // at that output.
        int type_tiles = BuildingTypes.dailyOutput(this.buildingType);
        if (type_tiles > 0 && this.category < type_tiles) {
            int tk = CityState.getTick();
            // A farm at level 0 shows no production icons or sound. Every other type shows them at
            // any level.
            if (this.visible && (this.level > 0 || this.buildingType != BuildingTypes.FARM)) {
                if (tk % 32 == 0) {
                    // Icons spawn once every 32 ticks. Each icon index i reads its own row entry
                    // in iconOffsetX/iconOffsetY.
                    int num_icons = this.visibleIconCount(type_tiles);
                    // Houses above level 0 carrying 4 or more mirror the icon x position within a
                    // 288-pixel span.
                    boolean add_off = BuildingTypes.isHouse(this.buildingType) && this.level > 0 && this.carryCount >= 4;
                    for (int i = 0; i < num_icons; i++) {
                        int spx;
                        if (add_off) {
                            // For example, an offset of 40 gives screenX + 288 - 40 - 50 = screenX
                            // + 198, where the unmirrored branch gives screenX - 10.
                            spx = this.screenX + 288 - BuildingTypes.iconOffsetX[this.buildingType][i] - 50;
                        } else {
                            spx = this.screenX + BuildingTypes.iconOffsetX[this.buildingType][i] - 50;
                        }
                        SpriteEffect.spawn(Textures.productionIcon, spx, this.screenY + BuildingTypes.iconOffsetY[this.buildingType][i] - 78, 0.8f, 25, 10, 1.0f, true, false, false);
                    }
                }
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(17, this.tileCode());
                }
            }

            // cost holds the tick at which the next unit is counted. The spacing is 14400 /
            // type_tiles in integer division, so an output of 4 gives 3600 ticks and 3 gives 4800.
            if (this.cost <= tk) {
                this.category = this.category + 1;
                // The next time is measured from the current tick, not from the previous cost, so
                // a late check does not bunch up the following increments.
                this.cost = tk + 14400 / type_tiles;
            }
        }

        // Adding slot to the tick staggers buildings, so blocked houses do not all flash together.
        // Each one shows the icon once per 48 ticks.
        if (this.blocked && this.visible && BuildingTypes.isHouse(this.buildingType) && (CityState.getTick() + this.slot) % 48 == 0) {
            // The icon is centered on the point (144, 108) relative to screenX/screenY by
            // subtracting half its width and height.
            SpriteEffect.spawn(Textures.blockedIcon, this.screenX + 144 - Textures.blockedIcon.width / 2, this.screenY + 108 - Textures.blockedIcon.height / 2, 0.2f, 25, 8, 1.0f, false, false, false);
        }

        // Each eligible house has a 1-in-100 chance per tick while ranking is positive. ranking is
        // only spent when a wagon is actually placed.
        if (CityState.ranking > 0 && BuildingTypes.isHouse(this.buildingType) && this.level > 0 && this.getTier() >= 2 && this.hasAdjacentRoute() && Utils.randomInRange(1, 100) == 1) {
            // The candidate tile is any tile in the footprint grown by one on every side. The
            // isFree check below rejects occupied tiles, and that attempt is then dropped with no
            // retry.
            int rnd_x = Utils.randomInRange(this.minX - 1, this.maxX + 1);
            int rnd_y = Utils.randomInRange(this.minY - 1, this.maxY + 1);
            if (Diplomacy.isFree(rnd_x, rnd_y, true)) {
                // The new wagon is bound to this building through targetId.
                Person t = CityState.findTroop(rnd_x, rnd_y, UnitType.wagon);
                t.targetId = this.slot;
                int tl = this.getTier();
                // The tier picks a variant band: up to 3 gives 0-1, up to 5 gives 2-5, up to 8
                // gives 6-11, and higher tiers give 12-17.
                if (tl <= 3) {
                    t.variant = (byte)Utils.randomInRange(0, 1);
                } else if (tl <= 5) {
                    t.variant = (byte)Utils.randomInRange(2, 5);
                } else if (tl <= 8) {
                    t.variant = (byte)Utils.randomInRange(6, 11);
                } else {
                    t.variant = (byte)Utils.randomInRange(12, 17);
                }
                // The facing is one of eight directions, 0 through 7.
                t.facing = Utils.randomInRange(0, 7);
                CityState.ranking--;
            }
        }

        // Effects
        boolean is_on_screen = false;
        // animFrame advances only for the types listed here, so effect timing for other types
        // stays frozen. A market counts only while full.
        if (this.isActive() || this.buildingType == BuildingTypes.MARKET && this.full || this.buildingType == BuildingTypes.ABANDONED_MINE || BuildingTypes.isMonument(this.buildingType) || this.buildingType == BuildingTypes.BATHHOUSE || this.buildingType == BuildingTypes.TAVERN || this.buildingType == BuildingTypes.CHAPEL || this.buildingType == BuildingTypes.BATHHOUSE) {
            // Every modulo test below keys off this counter, so each building's puffs follow its
            // own frame count and not the global tick.
            this.animFrame = this.animFrame + 1;

            if (this.visible) {
                if (this.buildingType == BuildingTypes.SMITHY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokePuff, this.screenX + 44, this.screenY + 18, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.ARMORY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokePuff, this.screenX + 52, this.screenY + 63, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.FOUNDRY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokePuff, this.screenX + 88, this.screenY + 127, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.WEAPONSMITH && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokePuff, this.screenX + 51, this.screenY + 27, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BAKERY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 79, this.screenY + 13, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BREWERY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 85, this.screenY + 10, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.SMOKEHOUSE && this.animFrame % 64 == 60) {
                    SpriteEffect.spawn(Textures.steamPuff, this.screenX + 126, this.screenY + 92, 0.4f, 10, 12, 0.8f, false, false, false);
                } else if (this.buildingType == BuildingTypes.CHANDLERY && this.animFrame % 40 == 32) {
                    SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 93, this.screenY + 8, 0.5f, 10, 12, 0.6f, false, false, false);
                } else if (this.buildingType == BuildingTypes.DYE_HOUSE && this.animFrame % 40 == 32) {
                    SpriteEffect.spawn(Textures.steamPuff, this.screenX + 41, this.screenY + 50, 0.4f, 10, 14, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.FORGE && this.animFrame % 48 == 24) {
                    SpriteEffect.spawn(Textures.smokePuff, this.screenX + 78, this.screenY + 142, 0.6f, 10, 8, 0.8f, false, false, false);
                } else if (this.buildingType == BuildingTypes.KILN && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 55, this.screenY + 27, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BATHHOUSE && this.animFrame % 64 == 32) {
                    SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 56, this.screenY + 62, 0.35f, 10, 14, 0.75f, true, false, false);
                } else if (this.buildingType == BuildingTypes.CASTLE) {
                    // A castle at phase 12 shows only two chimney plumes. Below 12 it shows
                    // construction smoke while dirty.
                    if (this.phase == 12) {
                        if (this.animFrame % 64 == 32) {
                            SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 419, this.screenY + 296, 0.35f, 10, 14, 0.75f, true, false, false);
                            SpriteEffect.spawn(Textures.chimneySmoke, this.screenX + 454, this.screenY + 279, 0.35f, 10, 14, 0.75f, true, false, false);
                        }
                    } else if (this.dirty) {
                        // phase / 4 picks the smoke set: phases 0-3 give 0, 4-7 give 1, and 8 and
                        // above use the fullest set.
                        int smk_phase = this.phase / 4;
                        if (smk_phase == 0) {
                            this.drawSmoke(225, 251, this.screenX, this.screenY, 0, false);
                            this.drawSmoke(301, 402, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(519, 287, this.screenX, this.screenY, 10, false);
                        } else if (smk_phase == 1) {
                            this.drawSmoke(164, 273, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(205, 411, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(370, 237, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(483, 348, this.screenX, this.screenY, 15, false);
                        } else {
                            this.drawSmoke(164, 273, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(205, 411, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(370, 237, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(483, 348, this.screenX, this.screenY, 15, false);
                            this.drawSmoke(390, 26, this.screenX, this.screenY, 20, false);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
                    // Cathedral, palace and fortress show smoke only below phase 12 and while
                    // dirty. At phase 12 they show none.
                    if (this.phase < 12 && this.dirty) {
                        int smk_phase = this.phase / 4;
                        if (smk_phase == 0) {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 10, false);
                        } else if (smk_phase == 1) {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(431, 196, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 15, false);
                        } else {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(218, 196, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 10, true);
                            this.drawSmoke(362, 211, this.screenX, this.screenY, 15, false);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 20, false);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.PALACE) {
                    if (this.phase < 12 && this.dirty) {
                        int smk_phase = this.phase / 4;
                        // The palace always draws three plumes, adds a fourth from set 1 and a
                        // fifth from set 2.
                        this.drawSmoke(62, 281, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(244, 336, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(515, 327, this.screenX, this.screenY, 10, false);
                        if (smk_phase > 0) {
                            this.drawSmoke(402, 266, this.screenX, this.screenY, 15, false);
                        }
                        if (smk_phase >= 2) {
                            this.drawSmoke(188, 180, this.screenX, this.screenY, 20, true);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.FORTRESS && this.phase < 12 && this.dirty) {
                    int smk_phase = this.phase / 4;
                    if (smk_phase == 0) {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 10, false);
                    } else if (smk_phase == 1) {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(410, 307, this.screenX, this.screenY, 10, false);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 15, false);
                    } else {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(153, 328, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 10, true);
                        this.drawSmoke(410, 307, this.screenX, this.screenY, 15, false);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 20, false);
                    }
                }
            }

            if (this.buildingType == BuildingTypes.SMITHY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.ARMORY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SAWMILL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(18, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WEAPONSMITH) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.FOUNDRY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BAKERY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(0, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BATHHOUSE) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
            } else if (BuildingTypes.isMonument(this.buildingType)) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    // At phase 12 only the castle sets is_on_screen, which adds the shared sound 9
                    // below. The other finished monuments stay silent here.
                    if (this.phase == 12) {
                        if (this.buildingType == BuildingTypes.CASTLE) {
                            is_on_screen = true;
                        }
                    } else if (this.dirty) {
                        // The frame offsets 0, 5, 10, 15 and 20 tested here are the same values
                        // passed as the fifth drawSmoke argument above. Each smoke set therefore
                        // has a matching number of construction sound points.
                        int smk_phase = this.phase / 4;
                        boolean hasFx = false;
                        // For a non-negative phase this is always true, so the first three offsets
                        // are always tested.
                        if (smk_phase >= 0) {
                            hasFx = this.animFrame % 32 == 12 || (this.animFrame + 5) % 32 == 12 || (this.animFrame + 10) % 32 == 12;
                        }
                        if (!hasFx && smk_phase > 0) {
                            hasFx = (this.animFrame + 15) % 32 == 12;
                        }
                        if (!hasFx && smk_phase >= 2) {
                            hasFx = (this.animFrame + 20) % 32 == 12;
                        }

                        if (hasFx) {
                            // One of three construction sounds is chosen at random, sourced at the
                            // building's tile.
                            ColorMap.constructionSounds[Utils.randomInRange(0, 2)].play(this.tileCode());
                        }
                    }
                }
            } else if (this.buildingType == BuildingTypes.BREWERY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(1, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SMOKEHOUSE || this.buildingType == BuildingTypes.CHANDLERY || this.buildingType == BuildingTypes.DYE_HOUSE || this.buildingType == BuildingTypes.CHARCOAL_KILN) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
            } else if (this.buildingType == BuildingTypes.FORGE) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WOODCUTTER) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(3, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.QUARRY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(4, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.STONE_MINE || this.buildingType == BuildingTypes.COAL_MINE || this.buildingType == BuildingTypes.IRON_MINE || this.buildingType == BuildingTypes.GOLD_MINE) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(20, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.FISHERY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(5, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.MILL || this.buildingType == BuildingTypes.WINDMILL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(6, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BUTCHER) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(7, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WEAVER || this.buildingType == BuildingTypes.TAILOR) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(8, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.STABLE) {
                // The stable sounds only while its inventory holds itemId53.
                if (Diplomacy.isOnScreen(this.tileX, this.tileY) && this.inventory.hasAny(Item.itemId53)) {
                    ColorMap.raiseSoundLevel(11, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SCHOOL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(12, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.KILN) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(13, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.POTTERY) {
                // Pottery chooses its sound from the last item kind. The non-itemId51 branch also
                // sets is_on_screen, which adds sound 9.
                if (this.lastKind == Item.itemId51) {
                    if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                        ColorMap.raiseSoundLevel(14, this.tileCode());
                    }
                } else {
                    is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                    if (is_on_screen) {
                        ColorMap.raiseSoundLevel(13, this.tileCode());
                    }
                }
            } else if (this.buildingType == BuildingTypes.MARKET && this.full) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(15, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.TAVERN) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(16, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.GLASSWORKS) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(14, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.CHAPEL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(19, this.tileCode());
                }
            }
            // is_on_screen is set only by some branches above. Types that call isOnScreen inline
            // never get sound 9. For the set ones, this adds sound 9 on top of any type-specific
            // level.
            if (is_on_screen) {
                ColorMap.raiseSoundLevel(9, this.tileCode());
            }
        }

        // Wells, fountains and shrines tick after everything else, whether or not they passed the
        // activity check above.
        if (this.buildingType == BuildingTypes.WELL || this.buildingType == BuildingTypes.FOUNTAIN || this.buildingType == BuildingTypes.SHRINE) {
            this.tick();
        }
    }

    /**
     * All sound levels are keyed by the index of the anchor tile (tileX, tileY), not by the
     * footprint bounds.
     */
    private int tileCode() {
        return Diplomacy.tileIndex(this.tileX, this.tileY);
    }
}
