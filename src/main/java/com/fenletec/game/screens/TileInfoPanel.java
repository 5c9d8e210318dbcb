/*
 * Shows a small read-only info window for one map cell. On each idle call it reads that cell's
 * overlay type and stage byte from the shared Diplomacy grids. It then fills four labels with
 * translated title, detail, yield and hint text. Growth percentages come from the gap between the
 * current tick and the cell's planted tick, clamped to a range. setBounds stacks the labels down
 * the left edge by font line height, and drawWidgets paints the frame under them. When the cell
 * holds a type with no branch, the panel asks the scene to close it.
 */
package com.fenletec.game.screens;

import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Screen;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;

public final class TileInfoPanel extends Screen {

    private IconLabel titleLabel;
    private IconLabel detailLabel;
    private IconLabel yieldLabel;
    private IconLabel hintLabel;
    /**
     * row and column are public and read again on every onIdle, so reassigning them points the
     * panel at another cell without rebuilding it; they index the Diplomacy grids row first, so
     * both must lie inside those arrays or the lookups throw.
     */
    public int row;
    public int column;
    /**
     * The scene is kept only so the panel can close itself when its cell matches no known type.
     */
    private GameScene world;

    public TileInfoPanel(int row, int column, GameScene world) {
        this.world = world;
        this.row = row;
        this.column = column;
        // Labels start with empty text and are filled by the first onIdle; only the title uses the
        // big font, and setBounds relies on that for its spacing.
        this.titleLabel = new IconLabel("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        this.detailLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        this.yieldLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        this.hintLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
    }

    @Override
    public final void onIdle() {
        byte tileType = Diplomacy.overlays[this.row][this.column];
        // The stage byte means different things per type: a growth step for crops and trees, a
        // ready flag for hives and mushrooms, and one less than the yield count for ores and
        // birds.
        byte stage = Diplomacy.overlayData[this.row][this.column];
        this.hintLabel.text = "";
        if (tileType == TileType.bushTile) {
            this.titleLabel.text = Strings.translate("obj.tree1");
            this.detailLabel.text = Strings.translate("obj.tree2");
            this.yieldLabel.text = Item.formatLabel(Item.wood, true) + " x1";
        } else if (tileType == TileType.plantTile) {
            this.titleLabel.text = Strings.translate("obj.pine1");
            this.detailLabel.text = Strings.translate("obj.pine2");
            this.yieldLabel.text = Item.formatLabel(Item.wood, true) + " x2";
        } else if (tileType == TileType.flowerBed) {
            this.titleLabel.text = Strings.translate("obj.cypress1");
            this.detailLabel.text = Strings.translate("obj.cypress2");
            this.yieldLabel.text = Item.formatLabel(Item.wood, true) + " x1";
        } else if (tileType == TileType.fruitTree) {
            this.titleLabel.text = Strings.translate("obj.birch1");
            this.detailLabel.text = Strings.translate("obj.birch2");
            this.yieldLabel.text = Item.formatLabel(Item.wood, true) + " x1";
        } else if (tileType == TileType.treeTile) {
            // Stage 0 is the sapling, whose growth runs over 21600 ticks.
            if (stage == 0) {
                // Sapling growth as a percentage, capped below 100
                int percent = (CityState.getTick() - Diplomacy.plantedTick[this.row][this.column]) * 100 / 21600;
                // With 10800 ticks elapsed this gives 10800*100/21600 = 50; a planted tick later
                // than now gives a negative value, which is raised to 0.
                if (percent >= 100) {
                    percent = 99;
                } else if (percent < 0) {
                    percent = 0;
                }

                this.titleLabel.text = Strings.translate("obj.apple_sapling");
                this.detailLabel.text = Strings.format("obj.grown", new Object[]{percent});
                this.yieldLabel.text = "";
            } else {
                this.titleLabel.text = Strings.translate("obj.apple1");
                this.detailLabel.text = "";
                // Apples are listed only when the tree is at stage 2 and GameTables.isBandFour
                // accepts the current month; fertilizing doubles the count from x1 to x2, and any
                // other case shows no yield.
                if (stage == 2 && GameTables.isBandFour(CityState.month)) {
                    if (Diplomacy.fertilized[this.row][this.column]) {
                        this.yieldLabel.text = Item.formatLabel(Item.apples, true) + " x2";
                    } else {
                        this.yieldLabel.text = Item.formatLabel(Item.apples, true) + " x1";
                    }
                } else {
                    this.yieldLabel.text = "";
                }
            }

            this.hintLabel.text = Strings.translate("obj.apple2");
        } else if (tileType == TileType.stoneFloor) {
            this.titleLabel.text = Strings.translate("obj.stone1");
            this.detailLabel.text = Strings.translate("obj.stone2");
            // Ore yield is stage + 1, so stage 0 shows x1 and stage 2 shows x3.
            this.yieldLabel.text = Item.formatLabel(Item.stone, true) + " x" + (stage + 1);
        } else if (tileType == TileType.darkStone) {
            this.titleLabel.text = Strings.translate("obj.coal1");
            this.detailLabel.text = Strings.translate("obj.coal2");
            this.yieldLabel.text = Item.formatLabel(Item.coal, true) + " x" + (stage + 1);
        } else if (tileType == TileType.dirtPath) {
            this.titleLabel.text = Strings.translate("obj.iron1");
            this.detailLabel.text = Strings.translate("obj.iron2");
            this.yieldLabel.text = Item.formatLabel(Item.iron, true) + " x" + (stage + 1);
        } else if (tileType == TileType.goldOre) {
            this.titleLabel.text = Strings.translate("obj.gold1");
            this.detailLabel.text = Strings.translate("obj.gold2");
            this.yieldLabel.text = Item.formatLabel(Item.gold, true) + " x" + (stage + 1);
        } else if (tileType == TileType.hayBale) {
            this.titleLabel.text = Strings.translate("obj.grain1");
            this.detailLabel.text = "";
            // Stage 5 is harvestable, and fertilizing doubles the yield; stage 6 shows its own
            // message; stages 1 to 4 show stage*20 percent, so stage 3 reads 60; stage 0 and
            // negative bytes show nothing.
            if (stage == 5) {
                if (Diplomacy.fertilized[this.row][this.column]) {
                    this.yieldLabel.text = Item.formatLabel(Item.grain, true) + " x2";
                } else {
                    this.yieldLabel.text = Item.formatLabel(Item.grain, true) + " x1";
                }
            } else if (stage == 6) {
                this.yieldLabel.text = Strings.translate("obj.grain2");
            } else if (stage > 0) {
                this.yieldLabel.text = Strings.format("obj.ready", new Object[]{stage * 20});
            } else {
                this.yieldLabel.text = "";
            }

            this.hintLabel.text = Strings.translate("obj.grain3");
        } else if (tileType == TileType.tableTile) {
            this.titleLabel.text = Strings.translate("obj.cotton1");
            this.detailLabel.text = "";
            // Cotton uses the same stage rules as grain: 5 harvestable, 6 its own message, 1 to 4
            // in 20 percent steps.
            if (stage == 5) {
                if (Diplomacy.fertilized[this.row][this.column]) {
                    this.yieldLabel.text = Item.formatLabel(Item.cotton, true) + " x2";
                } else {
                    this.yieldLabel.text = Item.formatLabel(Item.cotton, true) + " x1";
                }
            } else if (stage == 6) {
                this.yieldLabel.text = Strings.translate("obj.cotton2");
            } else if (stage > 0) {
                this.yieldLabel.text = Strings.format("obj.ready", new Object[]{stage * 20});
            } else {
                this.yieldLabel.text = "";
            }

            this.hintLabel.text = Strings.translate("obj.cotton3");
        } else if (tileType == TileType.pumpkinCrop) {
            this.titleLabel.text = Strings.translate("obj.turnips1");
            this.detailLabel.text = "";
            // Turnips follow the grain stage rules as well, with their own message at stage 6 and
            // their own hint.
            if (stage == 5) {
                if (Diplomacy.fertilized[this.row][this.column]) {
                    this.yieldLabel.text = Item.formatLabel(Item.turnips, true) + " x2";
                } else {
                    this.yieldLabel.text = Item.formatLabel(Item.turnips, true) + " x1";
                }
            } else if (stage == 6) {
                this.yieldLabel.text = Strings.translate("obj.turnips2");
            } else if (stage > 0) {
                this.yieldLabel.text = Strings.format("obj.ready", new Object[]{stage * 20});
            } else {
                this.yieldLabel.text = "";
            }

            this.hintLabel.text = Strings.translate("obj.turnips3");
        } else if (tileType == TileType.cabinetTile) {
            this.titleLabel.text = Strings.translate("obj.hops1");
            this.detailLabel.text = "";
            // Hops have four steps: stage 3 is harvestable; 0 to 2 show (stage+1)*25, which is 25,
            // 50 or 75; anything above 3 shows no yield.
            if (stage == 3) {
                if (Diplomacy.fertilized[this.row][this.column]) {
                    this.yieldLabel.text = Item.formatLabel(Item.hops, true) + " x2";
                } else {
                    this.yieldLabel.text = Item.formatLabel(Item.hops, true) + " x1";
                }
            } else if (stage > 3) {
                this.yieldLabel.text = "";
            } else {
                this.yieldLabel.text = Strings.format("obj.ready", new Object[]{(stage + 1) * 25});
            }

            this.hintLabel.text = Strings.translate("obj.hops2");
        } else if (tileType == TileType.chestTile) {
            this.titleLabel.text = Strings.translate("obj.grapes1");
            this.detailLabel.text = "";
            // Grapes use the hops rules exactly, with 3 as the harvest stage and 25 percent steps
            // before it.
            if (stage == 3) {
                if (Diplomacy.fertilized[this.row][this.column]) {
                    this.yieldLabel.text = Item.formatLabel(Item.grapes, true) + " x2";
                } else {
                    this.yieldLabel.text = Item.formatLabel(Item.grapes, true) + " x1";
                }
            } else if (stage > 3) {
                this.yieldLabel.text = "";
            } else {
                this.yieldLabel.text = Strings.format("obj.ready", new Object[]{(stage + 1) * 25});
            }

            this.hintLabel.text = Strings.translate("obj.grapes2");
        } else if (tileType == TileType.fieldTile) {
            this.titleLabel.text = Strings.translate("obj.beehive1");
            this.detailLabel.text = Strings.translate("obj.beehive2");
            // Stage 1 means honey is ready; otherwise progress is measured against the hive's own
            // growth period rather than a fixed constant.
            if (stage == 1) {
                this.yieldLabel.text = Item.formatLabel(Item.honey, true) + " x1";
            } else {
                int period;
                // A period of zero or less shows a separate message instead, which also keeps the
                // division below from dividing by zero.
                if ((period = Diplomacy.growthPeriod(this.row, this.column)) <= 0) {
                    this.yieldLabel.text = Strings.translate("obj.beehive3");
                } else {
                    int percent = (CityState.getTick() - Diplomacy.plantedTick[this.row][this.column]) * 100 / period;
                    // With a period of 3600 and 900 ticks elapsed this gives 25; the result is
                    // clamped to 0..99 like the sapling figure.
                    if (percent >= 100) {
                        percent = 99;
                    } else if (percent < 0) {
                        percent = 0;
                    }

                    this.yieldLabel.text = Strings.format("obj.ready", new Object[]{percent});
                }
            }
        } else if (tileType == TileType.hillTile) {
            this.titleLabel.text = Strings.translate("obj.gflag0");
            this.detailLabel.text = Strings.translate("obj.gflag1");
            this.yieldLabel.text = "";
        } else if (tileType == TileType.fenceTile) {
            this.titleLabel.text = Strings.translate("obj.feathers1");
            this.detailLabel.text = Strings.translate("obj.feathers2");
            // Birds use the same stage + 1 count as ores.
            this.yieldLabel.text = Item.formatLabel(Item.feathers, true) + " x" + (stage + 1);
        } else if (tileType == TileType.gateTile) {
            this.titleLabel.text = Strings.translate("obj.eggs1");
            this.detailLabel.text = Strings.translate("obj.eggs2");
            this.yieldLabel.text = Item.formatLabel(Item.eggs, true) + " x" + (stage + 1);
        } else if (tileType == TileType.signPost) {
            this.titleLabel.text = Strings.translate("obj.rabbit1");
            this.detailLabel.text = Strings.translate("obj.rabbit2");
            // Hunted animals show a fixed pair of items and ignore the stage byte.
            this.yieldLabel.text = Item.formatLabel(Item.meat, true) + " x1, " + Item.formatLabel(Item.pelt, true) + " x1";
        } else if (tileType == TileType.lanternTile) {
            this.titleLabel.text = Strings.translate("obj.boar1");
            this.detailLabel.text = Strings.translate("obj.boar2");
            this.yieldLabel.text = Item.formatLabel(Item.meat, true) + " x1, " + Item.formatLabel(Item.hide, true) + " x1";
        } else if (tileType == TileType.barrelTile) {
            this.titleLabel.text = Strings.translate("obj.turkey1");
            this.detailLabel.text = Strings.translate("obj.turkey2");
            this.yieldLabel.text = Item.formatLabel(Item.meat, true) + " x1, " + Item.formatLabel(Item.feathers, true) + " x1";
        } else if (tileType == TileType.shelfTile) {
            this.titleLabel.text = Strings.translate("obj.fish1");
            this.detailLabel.text = Strings.translate("obj.fish2");
            // Fish show a literal range, so the stage byte is not read here.
            this.yieldLabel.text = Item.formatLabel(Item.fish, true) + " x1-3";
        } else if (tileType == TileType.riverTile || tileType == TileType.hedgeTile || tileType == TileType.stumpTile || tileType == TileType.grassTile) {
            this.titleLabel.text = Strings.translate("obj.stump1");
            this.detailLabel.text = Strings.translate("obj.stump2");
            this.yieldLabel.text = "";
        } else if (tileType == TileType.sandTile || tileType == TileType.youngSaplingTile || tileType == TileType.appleTree || tileType == TileType.mossTile) {
            this.titleLabel.text = Strings.translate("obj.sapling");
            // First half of sapling growth: 0..49 percent
            int percent = (CityState.getTick() - Diplomacy.plantedTick[this.row][this.column]) * 50 / 16200;
            // 8100 ticks elapsed gives 8100*50/16200 = 25, and anything from 16200 ticks on is
            // held at 49, so this half never reaches 50.
            if (percent >= 50) {
                percent = 49;
            } else if (percent < 0) {
                percent = 0;
            }

            this.detailLabel.text = Strings.format("obj.grown", new Object[]{percent});
            this.yieldLabel.text = "";
        } else if (tileType == TileType.cropTile || tileType == TileType.shrubTile || tileType == TileType.pearTree || tileType == TileType.reedTile) {
            this.titleLabel.text = Strings.translate("obj.sapling");
            // Second half of sapling growth: 50..99 percent
            int percent = 50 + (CityState.getTick() - Diplomacy.plantedTick[this.row][this.column]) * 50 / 16200;
            // 8100 ticks elapsed gives 50 + 25 = 75; the value stops at 99, and only a planted
            // tick far enough in the future can push it down to the 0 floor.
            if (percent >= 100) {
                percent = 99;
            } else if (percent < 0) {
                percent = 0;
            }

            this.detailLabel.text = Strings.format("obj.grown", new Object[]{percent});
            this.yieldLabel.text = "";
        } else if (tileType == TileType.wheatTile) {
            this.titleLabel.text = Strings.translate("obj.mushrooms1");
            // Stage 1 is still growing over 7200 ticks, so 3600 elapsed reads 50; any other stage
            // shows the ready text and one mushroom.
            if (stage == 1) {
                int percent = (CityState.getTick() - Diplomacy.plantedTick[this.row][this.column]) * 100 / 7200;
                if (percent >= 100) {
                    percent = 99;
                } else if (percent < 0) {
                    percent = 0;
                }

                this.detailLabel.text = Strings.format("obj.grown", new Object[]{percent});
                this.yieldLabel.text = "";
            } else {
                this.detailLabel.text = Strings.translate("obj.mushrooms2");
                this.yieldLabel.text = Item.formatLabel(Item.mushrooms, true) + " x1";
            }
        } else {
            // Shared by both wall branches; the type's price from TileType.getPrice doubles as its
            // maximum hit points.
            int maxHp;
            int hp;
            if (tileType == TileType.stockadeTile) {
                this.titleLabel.text = Strings.translate("obj.stockade");
                maxHp = TileType.getPrice(tileType);
                hp = Diplomacy.buildingHp[this.row][this.column];
                this.detailLabel.text = Strings.format("building.hp", new Object[]{hp, maxHp});
                // With maxHp 100: hp 50 or less sets color 2, hp 51 to 99 sets color 3, and full
                // hp sets 0; integer halving means maxHp 101 also switches at 50.
                if (hp <= maxHp / 2) {
                    this.detailLabel.color = 2;
                } else if (hp < maxHp) {
                    this.detailLabel.color = 3;
                } else {
                    this.detailLabel.color = 0;
                }

                this.yieldLabel.text = "";
            } else if (tileType == TileType.stoneWallTile) {
                // Stone walls use the same hp text and color thresholds as the stockade, with
                // their own title.
                this.titleLabel.text = Strings.translate("obj.stone_wall");
                maxHp = TileType.getPrice(tileType);
                hp = Diplomacy.buildingHp[this.row][this.column];
                this.detailLabel.text = Strings.format("building.hp", new Object[]{hp, maxHp});
                if (hp <= maxHp / 2) {
                    this.detailLabel.color = 2;
                } else if (hp < maxHp) {
                    this.detailLabel.color = 3;
                } else {
                    this.detailLabel.color = 0;
                }

                this.yieldLabel.text = "";
            } else {
                // Nothing to show for this tile any more
                this.world.closeWindow(this);
            }
        }
    }

    @Override
    public final void setBounds(int x, int y, int width, int height) {
        // The incoming y goes to the superclass first and is then reused as a layout cursor
        // starting at 10.
        super.setBounds(x, y, width, height);
        this.addWidget(this.titleLabel, 10, 10);
        // Each gap is a font's line height plus padding: with a big line of 20 and a small line of
        // 12, the four labels land at y 10, 44, 66 and 92.
        y = 10 + (Textures.fontBigRenderer.getLineHeight() + 14);
        this.addWidget(this.detailLabel, 10, y);
        y += Textures.fontSmallRenderer.getLineHeight() + 10;
        this.addWidget(this.yieldLabel, 10, y);
        y += Textures.fontSmallRenderer.getLineHeight() + 14;
        this.addWidget(this.hintLabel, 10, y);
    }

    @Override
    public final boolean mousePressed(int x, int y, boolean leftButton) {
        // Every press is reported as not handled by this panel.
        return false;
    }

    @Override
    public final void drawWidgets() {
        // The frame is drawn before the child widgets so the labels paint on top of it, using the
        // offsets Screen holds for this panel.
        Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);
        super.drawWidgets();
    }
}
