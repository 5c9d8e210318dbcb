package com.fenletec.world.building;

import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Task;
import com.fenletec.engine.Texture2;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;

/**
 * A placed building on the map grid; drawBuilding renders its sprite, construction stages,
 * inventory-driven parts and animated overlays for one map cell.
 */
public final class Building extends Task {
    public int tileX;
    public int tileY;
    public int minX;
    public int minY;
    public int buildingType;
    /**
     * Slot 0 is passed to CityState.getTroop by the well and depot; a null troop there shows the
     * idle part.
     */
    public int[] itemSlots;
    public int level;
    private int animFrame;
    public int direction;
    public String[] names;
    public Inventory inventory = new Inventory();
    /**
     * Indexed [col][row][a][b] for garden cells; each byte is a grid icon index (column = value %
     * 16, row = value / 16), or -1 for an empty quarter.
     */
    public byte[][][][] overlayTable;
    public int fuel;
    public boolean[] slotFlags;
    public boolean flipped;
    public boolean full;
    public boolean built;
    private int animPhase;
    /**
     * Monument, palace, citadel and cathedral use phase / 4 as the construction stage; phase 12 is
     * treated as finished, so stages 0 to 2 are drawn while under construction.
     */
    public int phase;
    public int progress;
    public int screenX;
    public int screenY;
    public boolean dirty2;

    /**
     * Draws this building for the map cell (cellX, cellY) with its base at (baseX, baseY).
     * Returns false when a multi-tile building is not drawn from this cell.
     */
    public final boolean drawBuilding(int cellX, int cellY, int baseX, int baseY, boolean drawTinted, boolean showOverlay, boolean selected, boolean showLabel) {
        int tileSpan;
        int frameCol;
        int frameRow;
        boolean mirrored;
        Texture2 sprite = null;
        if ((tileSpan = BuildingTypes.getTileSpan(this.buildingType)) > 1) {
            // A building spanning several tiles is drawn once, from the cell on the anti-diagonal
            // where (cellX - minX) + (cellY - minY) == tileSpan - 1. For a 3-tile building that is
            // any cell whose offsets sum to 2; other cells return false so the sprite is not drawn
            // repeatedly.
            if ((cellX - this.minX) + (cellY - this.minY) != tileSpan - 1) {
                return false;
            }
            // Shifts the base up by half a tile height per extra tile, e.g. a span of 3 moves it
            // up by 36 * 2 / 2 = 36 pixels.
            baseY -= (36 * (tileSpan - 1)) / 2;
        }
        // Each step along x from minX moves 72 pixels on screen, so subtracting brings drawX back
        // to the building's left edge whatever cell on the diagonal is drawing.
        int drawX = baseX - (72 * (cellX - this.minX));
        // The sprite's bottom sits one 36-pixel tile height per spanned tile below the base, e.g.
        // 108 pixels for a span of 3.
        int bottomY = baseY + (tileSpan * 36);
        // An empty plot is shown until the building reaches level 1, taking precedence over the
        // staged and normal sprites.
        if (BuildingTypes.hasEmptyPlot(this.buildingType) && this.level <= 0) {
            sprite = Textures.emptyPlot;
        } else if (this.buildingType == BuildingTypes.MONUMENT) {
            // phase / 4 picks the stage frame; phase must stay below the length of the frame array
            // times 4 or this index goes out of range.
            sprite = Textures.stageFramesA[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.PALACE) {
            sprite = Textures.stageFramesB[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.CITADEL) {
            sprite = Textures.stageFramesC[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
            sprite = Textures.stageFramesD[this.phase / 4];
        } else {
            sprite = BuildingTypes.getSprite(this.buildingType);
        }
        // Types with no sprite draw nothing but still report that this cell was handled.
        if (sprite == null) {
            return true;
        }
        boolean tinted = false;
        if (selected) {
            // The selection frame is chosen by span, so selectionFrames needs an entry for every
            // span a building type can have.
            Textures.selectionFrames[tileSpan - 1].drawSprite(drawX, bottomY - Textures.selectionFrames[tileSpan - 1].tileHeight);
        }
        // color is reused by the drawTinted pass below, so it must hold whatever tint was applied
        // here.
        Color color = GameTables.whiteColor;
        if (selected && showOverlay) {
            int overlayType;
            // Overlay type 2 tints red and 3 tints blue; when selected every other type gets the
            // faded white tint, while unselected buildings of other types are left untinted.
            if ((overlayType = getOverlayType()) == 2) {
                color = GameTables.redFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else if (overlayType == 3) {
                color = GameTables.blueFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else {
                color = GameTables.whiteFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            }
        } else if (selected) {
            color = GameTables.whiteFadedColor;
            GameDisplay.applyColor(color);
            tinted = true;
        } else if (showOverlay) {
            int overlayType2;
            if ((overlayType2 = getOverlayType()) == 2) {
                color = GameTables.redColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else if (overlayType2 == 3) {
                color = GameTables.blueColor;
                GameDisplay.applyColor(color);
                tinted = true;
            }
        }
        // Leveled plot buildings use animPhase 0 to 3 for frames on a 2-column grid and 4 to 7 for
        // the same frames mirrored, e.g. animPhase 5 gives column 1, row 0, mirrored.
        if (BuildingTypes.hasEmptyPlot(this.buildingType) && this.level > 0) {
            if (this.animPhase >= 4) {
                mirrored = true;
                frameCol = (this.animPhase - 4) % 2;
                frameRow = (this.animPhase - 4) / 2;
            } else {
                mirrored = false;
                frameCol = this.animPhase % 2;
                frameRow = this.animPhase / 2;
            }
        } else {
            frameRow = 0;
            frameCol = 0;
            mirrored = false;
        }
        // Decor variants are chosen from a per-tile seed, so the same cell always shows the same
        // variant across frames.
        if (this.buildingType == BuildingTypes.FOUR_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 4;
        } else if (this.buildingType == BuildingTypes.FIVE_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 5;
        } else if (this.buildingType == BuildingTypes.FACING_DECOR) {
            // Facing decor turns toward the first path found, checking +y, +x, -y, -x in that
            // order, and falls back to a seeded variant when no path touches it.
            if (Diplomacy.isPathAt(this.tileX, this.tileY + 1, true)) {
                frameCol = 0;
            } else if (Diplomacy.isPathAt(this.tileX + 1, this.tileY, true)) {
                frameCol = 1;
            } else if (Diplomacy.isPathAt(this.tileX, this.tileY - 1, true)) {
                frameCol = 2;
            } else if (Diplomacy.isPathAt(this.tileX - 1, this.tileY, true)) {
                frameCol = 3;
            } else {
                frameCol = Diplomacy.tileSeeds[cellX][cellY] % 4;
            }
        } else if (this.buildingType == BuildingTypes.THREE_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 3;
        } else if (this.buildingType == BuildingTypes.TWO_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 2;
        } else if (this.buildingType == BuildingTypes.SWITCHABLE_DECOR) {
            if (this.flipped) {
                frameCol = 2;
            }
        } else if (this.buildingType == BuildingTypes.MIRRORABLE_DECOR) {
            if (this.flipped) {
                mirrored = true;
            }
        } else if (this.buildingType == BuildingTypes.STOREHOUSE && this.inventory.hasAny(Item.GRAIN)) {
            frameCol = 1;
        } else if (BuildingTypes.isCenteredSprite(this.buildingType)) {
            // Centred sprites are placed within a 216-pixel-wide footprint and raised 18 pixels.
            drawX += (216 - sprite.tileWidth) / 2;
            bottomY -= 18;
        } else if (this.buildingType == BuildingTypes.CART) {
            bottomY += 8;
        } else if (this.buildingType == BuildingTypes.TOGGLE_GATE) {
            frameCol = this.flipped ? 1 : 0;
            frameRow = 4;
        } else if (this.buildingType == BuildingTypes.WALL_SEGMENT) {
            // The frame depends on which neighbouring segments exist
            int minusX = Diplomacy.hasSegmentAt(this.minX - 3, this.minY, false) ? 1 : 0;
            int minusY = Diplomacy.hasSegmentAt(this.minX, this.minY - 3, true) ? 1 : 0;
            int plusY = Diplomacy.hasSegmentAt(this.minX, this.minY + 3, true) ? 1 : 0;
            int plusX = Diplomacy.hasSegmentAt(this.minX + 3, this.minY, false) ? 1 : 0;
            byte segmentFrame = TileType.segmentFrames[minusX][minusY][plusY][plusX];
            frameCol = segmentFrame % 4;
            frameRow = segmentFrame / 4;
        }
        int drawY = bottomY - sprite.tileHeight;
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            // Flag animation advances every 8 ticks and loops through 6 frames.
            int tick = (CityState.getTick() / 8) % 6;
            Textures.flagTownHallImage0.drawSprite(tick, drawX + 260, drawY + 105);
            Textures.flagTownHallImage1.drawSprite(tick, drawX + 260, drawY + 105);
        }
        // When isActive2 holds, these types show a fixed alternate part in place of their normal
        // sprite; other types draw their first frame unmirrored.
        if (isActive2()) {
            if (this.buildingType == BuildingTypes.WALL) {
                Textures.wallParts[5].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.DOOR) {
                Textures.doorParts[4].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.ROOF) {
                Textures.roofParts[3].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.CHIMNEY) {
                Textures.chimneyParts[4].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.PILLAR) {
                Textures.pillarParts[3].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.GATE) {
                Textures.gateParts[5].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.BED) {
                Textures.bedParts[4].drawSprite(0, drawX, drawY);
            } else {
                sprite.drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType != BuildingTypes.SHRINE || !this.full) {
            sprite.drawSprite(frameCol, frameRow, drawX, drawY, mirrored);
        } else {
            Textures.glowFrames[1].drawSprite(frameCol, drawX, drawY);
        }
        double textureScaleForValidCoords = Diplomacy.getScale();
        // Records the building's on-screen position by adding the projection offset divided by the
        // current scale and rounding to the nearest pixel; dirty2 flags that it was just
        // refreshed.
        this.screenX = (int) (drawX + (Diplomacy.projectionX / textureScaleForValidCoords) + 0.5d);
        this.screenY = (int) (drawY + (Diplomacy.projectionY / textureScaleForValidCoords) + 0.5d);
        this.dirty2 = true;
        // Anchor point for the squad badge and the label: horizontally centred, one third of the
        // way down the sprite.
        int centerX = drawX + (sprite.tileWidth / 2);
        int centerY = drawY + (sprite.tileHeight / 3);
        if (BuildingTypes.hasSquad(this.buildingType)) {
            // For squad-bearing buildings the fuel field holds the army id passed to
            // CityState.getArmy.
            Squad obtain = CityState.getArmy(this.fuel);
            SquadBadge.obtain(obtain, this, centerX, (((centerY + (Textures.labelFont.tileHeight / 2)) - 5) - Textures.flagPole.tileHeight));
        }
        if (showLabel) {
            int blockReason = getBlockReason(false);
            // A label is only queued when the block reason maps to a non-zero entry in tileKinds.
            if (GameTables.tileKinds[blockReason] != 0) {
                LabelSlot.obtain(Textures.labelFont, this.id, blockReason, centerX, centerY);
            }
        }
        if (drawTinted) {
            // Repeats the sprite using the tint chosen above, with the same frame and mirroring as
            // the base draw.
            sprite.drawColored(frameCol, frameRow, drawX, drawY, mirrored, color);
        }
        // Dwellings get icons only once built to level 1 or higher; other types get them whenever
        // the type defines any icons.
        boolean drawIcons = BuildingTypes.getIconCount(this.buildingType) > 0 && (this.level > 0 || this.buildingType != BuildingTypes.DWELLING);
        if (this.buildingType == BuildingTypes.BEACON) {
            // 36-frame cycle shown as 9 frames held 4 ticks each.
            Textures.indicatorFrames.drawSprite((this.animFrame % 36) / 4, drawX + ((sprite.tileWidth - Textures.indicatorFrames.tileWidth) / 2), drawY + ((sprite.tileHeight - Textures.indicatorFrames.tileHeight) / 2) + 18);
        } else if (this.buildingType == BuildingTypes.MONUMENT) {
            // Phase 12 counts as finished and shows only the indicators; the scaffolding parts
            // below are drawn only while built and still in stages 0 to 2.
            if (this.phase == 12) {
                Textures.indicatorFrames.drawSprite((this.animFrame % 36) / 4, drawX + 422, drawY + 307);
                Textures.indicatorFrames.drawSprite((this.animFrame % 36) / 4, drawX + 457, drawY + 290);
            } else if (this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(225, 251, drawX, drawY, 0, 0, false);
                    drawSprite(301, 402, drawX, drawY, 5, 0, true);
                    drawSprite(519, 287, drawX, drawY, 10, 1, false);
                } else if (stage == 1) {
                    drawSprite(164, 273, drawX, drawY, 0, 0, true);
                    drawSprite(205, 411, drawX, drawY, 5, 0, true);
                    drawSprite(370, 237, drawX, drawY, 10, 0, false);
                    drawSprite(483, 348, drawX, drawY, 15, 1, false);
                } else {
                    drawSprite(164, 273, drawX, drawY, 0, 0, true);
                    drawSprite(205, 411, drawX, drawY, 5, 0, true);
                    drawSprite(370, 237, drawX, drawY, 10, 0, false);
                    drawSprite(483, 348, drawX, drawY, 15, 1, false);
                    drawSprite(390, 26, drawX, drawY, 20, 1, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.PALACE) {
            if (this.phase < 12 && this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(274, 384, drawX, drawY, 5, 0, true);
                    drawSprite(454, 312, drawX, drawY, 10, 1, false);
                } else if (stage == 1) {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(274, 384, drawX, drawY, 5, 0, true);
                    drawSprite(431, 196, drawX, drawY, 10, 0, false);
                    drawSprite(454, 312, drawX, drawY, 15, 1, false);
                } else {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(218, 196, drawX, drawY, 5, 0, true);
                    drawSprite(274, 384, drawX, drawY, 10, 0, true);
                    drawSprite(362, 211, drawX, drawY, 15, 0, false);
                    drawSprite(454, 312, drawX, drawY, 20, 1, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
            if (this.phase < 12 && this.built) {
                int stage = this.phase / 4;
                drawSprite(62, 281, drawX, drawY, 0, 1, true);
                drawSprite(244, 336, drawX, drawY, 5, 0, true);
                drawSprite(515, 327, drawX, drawY, 10, 1, false);
                if (stage > 0) {
                    drawSprite(402, 266, drawX, drawY, 15, 0, false);
                }
                if (stage >= 2) {
                    drawSprite(188, 180, drawX, drawY, 20, 0, true);
                }
            }
        } else if (this.buildingType == BuildingTypes.CITADEL) {
            if (this.phase < 12 && this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(268, 303, drawX, drawY, 5, 0, true);
                    drawSprite(482, 256, drawX, drawY, 10, 0, false);
                } else if (stage == 1) {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(268, 303, drawX, drawY, 5, 0, true);
                    drawSprite(410, 307, drawX, drawY, 10, 0, false);
                    drawSprite(482, 256, drawX, drawY, 15, 0, false);
                } else {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(153, 328, drawX, drawY, 5, 0, true);
                    drawSprite(268, 303, drawX, drawY, 10, 0, true);
                    drawSprite(410, 307, drawX, drawY, 15, 0, false);
                    drawSprite(482, 256, drawX, drawY, 20, 0, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.TABLE) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.tableParts[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.RACK) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.rackParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.rackParts[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 16) / 2;
            Textures.rackOverlay.drawSprite(frame, 0, drawX + 10, drawY + 109);
        } else if (this.buildingType == BuildingTypes.SHELF) {
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.shelfParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.shelfParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOL)) {
                Textures.shelfParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.GATE) {
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.gateParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.gateParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.MILK)) {
                Textures.gateParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.gateParts[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BENCH) {
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.benchParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.benchParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.benchParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.benchParts[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.STOVE) {
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.stoveParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FLOUR)) {
                Textures.stoveParts[1].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 36) / 6;
            Textures.stoveTop.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.CART) {
            if (this.inventory.hasAny(Item.GRAPES)) {
                Textures.cartParts[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            // 192-tick cycle gives 24 steps of 8 ticks; steps 12 to 23 are reflected (23 - step)
            // so the wheels roll forward and back over frames 0 to 11.
            if ((frame = (this.animFrame % 192) / 8) > 11) {
                frame = 23 - frame;
            }
            Textures.cartWheels.drawSprite(frame % 4, frame / 4, drawX + 39, drawY - 17);
        } else if (this.buildingType == BuildingTypes.MILL) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.millParts[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            // 288-tick cycle gives 36 steps of 8 ticks; the first 20 turn the sails there and back
            // over frames 0 to 9, e.g. step 14 shows frame 5, and the remaining 16 hold frame 0.
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.millSails.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                Textures.millSails.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.FORGE) {
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.forgeParts[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                Textures.forgeFire.drawSprite(0, drawX + 67, drawY + 63);
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.millSails.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                // During the sail rest, steps 20 to 35 become 0 to 15 and are reflected after 7 so
                // the fire runs frames 0 to 7 and back.
                int fireFrame = frame - 20;
                if (fireFrame > 7) {
                    fireFrame = 15 - fireFrame;
                }
                Textures.forgeFire.drawSprite(fireFrame, drawX + 67, drawY + 63);
                Textures.millSails.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.KILN) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.kilnParts[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                Textures.kilnFire.drawSprite(0, drawX + 38, drawY + 55);
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.millSails.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                int fireFrame = frame - 20;
                if (fireFrame > 7) {
                    fireFrame = 15 - fireFrame;
                }
                Textures.kilnFire.drawSprite(fireFrame, drawX + 38, drawY + 55);
                Textures.millSails.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.ANVIL) {
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.anvilParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.anvilParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.anvilParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.anvilParts[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SHRINE) {
            // Skipped when a tint is already applied so the glow's alpha does not combine with the
            // overlay color.
            if (this.full && !tinted) {
                // Pulsing glow: alpha rises and falls over 180 frames
                int pulse;
                // pulse runs 1 to 90 and back to 1 over 180 frames; squaring and dividing by 8100
                // (90 squared) eases the alpha from near 0 up to 1.0 at the peak.
                if ((pulse = (this.animFrame % 180) + 1) > 90) {
                    pulse = 181 - pulse;
                }
                Texture2.setColorAlpha(0.0f + ((pulse * pulse) / 8100.0f));
                Textures.glowFrames[2].drawSprite(0, drawX, drawY);
                // Restores the color right away because the pulse alpha is set outside the tinted
                // flag that gates the reset at the end.
                GameDisplay.resetColor();
            }
        } else if (this.buildingType == BuildingTypes.WELL) {
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.wellParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ROPE)) {
                Textures.wellParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.BUCKETS) && CityState.getTroop(this.itemSlots[0]) == null) {
                Textures.wellParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BEEHIVE) {
            if (this.inventory.hasAny(Item.HONEY)) {
                Textures.beehiveParts[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.STALL) {
            if (this.inventory.hasAny(Item.FISH)) {
                Textures.stallParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.BREAD)) {
                Textures.stallParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.stallParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.stallParts[4].drawSprite(0, drawX, drawY);
            }
            // 48-tick cycle: six frames held 8 ticks each on a 3-column grid.
            int frame = (this.animFrame % 48) / 8;
            Textures.stallGoods.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.SHOP) {
            if (this.inventory.hasAny(Item.DYE)) {
                Textures.shopParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.shopParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLOTH)) {
                Textures.shopParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.shopParts[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.shopParts[5].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.shopGoods.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.PRESS) {
            if (this.inventory.hasAny(Item.OLIVES)) {
                Textures.pressParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.OIL)) {
                Textures.pressParts[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.pressOil.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.DYE_WORKS) {
            if (this.inventory.hasAny(Item.FLAX)) {
                Textures.dyeParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.dyeParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.DYE)) {
                Textures.dyeParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BED) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.bedParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.LINEN)) {
                Textures.bedParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEATHERS)) {
                Textures.bedParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.MINE) {
            if (this.inventory.hasAny(Item.HONEY)) {
                Textures.mineParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GOLD)) {
                Textures.mineParts[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.mineCarts.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.DEPOT) {
            if (this.inventory.hasAny(Item.LINEN)) {
                Textures.depotParts[1].drawSprite(0, drawX, drawY);
            }
            if (CityState.getTroop(this.itemSlots[0]) == null) {
                Textures.depotParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.COTTAGE) {
            if (this.inventory.hasAny(Item.FURNITURE)) {
                Textures.cottageParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.POTS)) {
                Textures.cottageParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.LEATHER)) {
                Textures.cottageParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CANDLES)) {
                Textures.cottageParts[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.THREAD)) {
                Textures.cottageParts[5].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GLAZE)) {
                Textures.cottageParts[6].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.TANNERY) {
            if (this.inventory.hasAny(Item.LEATHER)) {
                Textures.tanneryParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.tanneryParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.POTTERY) {
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.potParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GLAZE)) {
                Textures.potParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SPINNERY) {
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.spinParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.THREAD)) {
                Textures.spinParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.CLINIC) {
            if (this.inventory.hasAny(Item.HERBS)) {
                Textures.clinicParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.clinicParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BARRACKS) {
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.barracksParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.barracksParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ARMOR)) {
                Textures.barracksParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.GRANARY) {
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.granaryParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.granaryParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CANDLES)) {
                Textures.granaryParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SMITHY) {
            if (this.inventory.hasAny(Item.STEEL)) {
                Textures.smithyParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HERBS)) {
                Textures.smithyParts[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.smithyFire.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.TAVERN) {
            // The ale sign animates through 8 frames, each shown for 8 ticks.
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.tavernParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ALE)) {
                Textures.tavernSigns.drawSprite((this.animFrame / 8) % 8, drawX + 187, drawY + 100);
            }
        } else if (this.buildingType == BuildingTypes.WALL) {
            if (this.inventory.hasAny(Item.MORTAR)) {
                Textures.wallParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FLOUR)) {
                Textures.wallParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.wallParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.wallParts[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.DOOR) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.doorParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.doorParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.doorParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.TEMPLE) {
            if (this.inventory.hasAny(Item.MEAT)) {
                Textures.templeParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.templeParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.templeParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.PILLAR) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.pillarParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.pillarParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.CHIMNEY) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.chimneyParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.chimneyParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.SOOT)) {
                Textures.chimneyParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HALL) {
            if (this.inventory.hasAny(Item.SCROLLS)) {
                Textures.hallParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.hallParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.hallParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.ROOF) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.roofParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.roofParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HUT) {
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.hutParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.MEAT)) {
                Textures.hutParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FISH)) {
                Textures.hutParts[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ARMOR)) {
                Textures.hutParts[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VAT) {
            if (this.inventory.hasAny(Item.GRAPES)) {
                Textures.vatParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WINE)) {
                Textures.vatParts[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VINEYARD) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.vineyardParts[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VINEYARD_ROWS) {
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.vineyardRows[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.ORCHARD) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.orchardParts[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.FIELD_FARM) {
            if (this.inventory.hasAny(Item.WOOL)) {
                Textures.farmParts[7].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.farmParts[6].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.DAIRY_FARM) {
            if (this.inventory.hasAny(Item.MILK)) {
                Textures.farmParts[5].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.farmParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.POULTRY_FARM) {
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.farmParts[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.farmParts[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HOP_FARM) {
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.farmParts[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.farmParts[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ALE)) {
                Textures.tavernSigns.drawSprite((this.animFrame / 8) % 8, drawX + 105, drawY + 172);
            }
        } else if (this.buildingType != BuildingTypes.SMALL_GARDEN && this.buildingType != BuildingTypes.LARGE_GARDEN) {
            if (this.buildingType == BuildingTypes.BATHHOUSE) {
                int halfWidth = Textures.steamFrames.tileWidth / 2;
                int halfHeight = Textures.steamFrames.tileHeight / 2;
                int leftPuff = (this.animFrame / 6) % 25;
                // Three steam puffs share the 25-frame (5 by 5) sheet, offset by 50 and 100 ticks
                // so they are out of step with each other.
                Textures.steamFrames.drawSprite(leftPuff % 5, leftPuff / 5, drawX + halfWidth, ((drawY - 72) - halfHeight) + sprite.tileHeight);
                int rightPuff = ((this.animFrame + 50) / 6) % 25;
                Textures.steamFrames.drawSprite(rightPuff % 5, rightPuff / 5, ((drawX + sprite.tileWidth) - (halfWidth << 1)) - 36, ((drawY - 72) - halfHeight) + sprite.tileHeight);
                int centerPuff = ((this.animFrame + 100) / 6) % 25;
                Textures.steamFrames.drawSprite(centerPuff % 5, centerPuff / 5, (drawX + (sprite.tileWidth / 2)) - halfWidth, ((drawY + sprite.tileHeight) - halfHeight) - 36);
            }
        } else {
            // Each garden cell is drawn as four quarter tiles; -1 marks an empty quarter
            int iconOffsetX = -(Textures.gridIcons.tileWidth / 2);
            int iconOffsetY = 18 - Textures.gridIcons.tileHeight;
            int rowX = drawX + ((72 * tileSpan) / 2);
            int rowY = (drawY - (36 * tileSpan)) + sprite.tileHeight + -4;
            // Large gardens lay out a 4 by 4 grid and small ones 3 by 3; overlayTable has to be at
            // least that size.
            for (int row = 0; row < (this.buildingType == BuildingTypes.LARGE_GARDEN ? 4 : 3); row++) {
                int iconX = rowX;
                int iconY = rowY;
                int col = 0;
                while (col < (this.buildingType == BuildingTypes.LARGE_GARDEN ? 4 : 3)) {
                    byte topQuarter;
                    if ((topQuarter = this.overlayTable[col][row][0][0]) != -1) {
                        Textures.gridIcons.drawSprite(topQuarter % 16, topQuarter / 16, iconX + iconOffsetX, iconY + iconOffsetY);
                    }
                    byte leftQuarter;
                    if ((leftQuarter = this.overlayTable[col][row][0][1]) != -1) {
                        Textures.gridIcons.drawSprite(leftQuarter % 16, leftQuarter / 16, (iconX - 18) + iconOffsetX, iconY + 9 + iconOffsetY);
                    }
                    byte rightQuarter;
                    if ((rightQuarter = this.overlayTable[col][row][1][0]) != -1) {
                        Textures.gridIcons.drawSprite(rightQuarter % 16, rightQuarter / 16, iconX + 18 + iconOffsetX, iconY + 9 + iconOffsetY);
                    }
                    byte bottomQuarter;
                    if ((bottomQuarter = this.overlayTable[col][row][1][1]) != -1) {
                        Textures.gridIcons.drawSprite(bottomQuarter % 16, bottomQuarter / 16, iconX + iconOffsetX, iconY + 18 + iconOffsetY);
                    }
                    // Moving along a column steps half a tile right and down in isometric space;
                    // the next row starts half a tile left and down.
                    iconY += 18;
                    iconX += 36;
                    col++;
                }
                rowX -= 36;
                rowY += 18;
            }
        }
        if (drawIcons) {
            drawBuildingIcons(drawX, drawY);
        }
        if (this.buildingType == BuildingTypes.FOUNTAIN && this.level > 0) {
            // Fountain shimmer is drawn at 35% alpha; frames are offset by the building id so
            // fountains animate out of step.
            Texture2.setColorAlpha(0.35f);
            Textures.shimmerFrames.drawSprite(((CityState.getTick() + this.id) / 8) % 8, (drawX + 73) - (Textures.shimmerFrames.tileWidth / 2), (drawY + 41) - (Textures.shimmerFrames.tileHeight / 2));
            // Marks the color as changed so the alpha is reset at the end.
            tinted = true;
        }
        if (isBoosted()) {
            GameDisplay.setColor(1.0f, 1.0f, 0.5f, 0.65f);
            // The boost effect is a 180 by 180 sprite centred on the building, advancing every 5
            // ticks and offset by the building id.
            Textures.spellEffectFrames[1].drawSprite(((CityState.getTick() + this.id) / 5) % 8, drawX + ((sprite.tileWidth - 180) / 2), drawY + ((sprite.tileHeight - 180) / 2), false, 180.0f, 180.0f);
            tinted = true;
        }
        // Resets the display color once when any tint, alpha or boost color was set, so later
        // draws are not affected.
        if (tinted) {
            GameDisplay.resetColor();
        }
        return true;
    }
}
