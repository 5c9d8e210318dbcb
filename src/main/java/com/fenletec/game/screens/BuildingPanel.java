/*
 * Shows one city building's details in a window: its title, health and staff counts, a
 * block-status line and, for granaries and workshops, a grid of per-item rows. Each row has a fill
 * bar, a mode toggle, a stock-limit button and, for workshops, trade arrows. The constructor
 * decides which widgets exist from the building type and the editable flag. setBounds places
 * whichever are non-null, and onIdle rewrites their texts, colors and tooltips from the live
 * Building. Clicks in onActivate change the building's slot modes, limit levels or dormant flag
 * directly, then call onIdle so the display matches at once; the panel closes itself through the
 * host scene.
 */
package com.fenletec.game.screens;

import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.build.CityState;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;

public final class BuildingPanel extends Screen implements BuildingPanelListener {
    /**
     * Only the id is kept, and every handler looks the building up again through CityState, so a
     * removed building is noticed and onIdle closes the panel.
     */
    private int buildingId;
    private IconLabel titleLabel;
    private IconLabel hpLabel;
    private IconLabel staffLabel;
    private IconLabel statusLabel;
    /**
     * Per-item arrays are indexed by item slot and sized by Item.count(); an entry is null when
     * the building shows no row for that item, and handlers check for null before use.
     */
    private IconLabel[] slotLabels;
    private TextLabel[] slotBars;
    private ToggleButton[] slotButtons;
    private Button[] slotValues;
    /**
     * The arrow arrays only get entries for workshops; for other types they stay all null, so
     * setBounds adds no arrows.
     */
    private ToggleButton[] upArrows;
    private ToggleButton[] downArrows;
    private Button changeAllButton;
    private Button okButton;
    private Button modeLabel;
    private ToggleButton powerButton;
    /**
     * When false the panel is view-only: no OK, change-all, mode or power buttons are built, and
     * onActivate ignores every widget.
     */
    private boolean editable;
    private GameScene host;

    public BuildingPanel(int buildingId, boolean editable, GameScene host) {
        super();
        this.buildingId = buildingId;
        Building building = CityState.getBuilding(buildingId);
        this.editable = editable;
        this.host = host;
        boolean workshop = building.buildingType == BuildingTypes.WORKSHOP;
        this.titleLabel = new IconLabel(BuildingTypes.nameOf(building.buildingType), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        // The health and staff labels exist only when the type has a positive maximum; onIdle and
        // setBounds skip them when null.
        if(BuildingTypes.maxHealth(building.buildingType) > 0) {
            this.hpLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        } else {
            this.hpLabel = null;
        }

        if(BuildingTypes.maxStaff(building.buildingType) > 0) {
            this.staffLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        } else {
            this.staffLabel = null;
        }

        // The power toggle needs both a powered type and an editable panel; updatePowerButton sets
        // its icon and tooltip right away so it is correct before the first onIdle.
        if(BuildingTypes.hasPower(building.buildingType) && this.editable) {
            this.powerButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.storageIconsFrames, 0);
            this.updatePowerButton(building);
        } else {
            this.powerButton = null;
        }

        this.statusLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        int itemCount = Item.count();
        this.slotLabels = new IconLabel[itemCount];
        this.slotBars = new TextLabel[itemCount];
        this.slotButtons = new ToggleButton[itemCount];
        this.slotValues = new Button[itemCount];
        this.upArrows = new ToggleButton[itemCount];
        this.downArrows = new ToggleButton[itemCount];

        for(int slot = 0; slot < itemCount; ++slot) {
            // A row is built only for stackable items in a granary or purchasable items in a
            // workshop; every other combination, including any other building type, leaves the
            // row's entries null.
            if((building.buildingType != BuildingTypes.GRANARY || !Item.isStackable(slot)) && (building.buildingType != BuildingTypes.WORKSHOP || !Item.isPurchasable(slot))) {
                this.slotLabels[slot] = null;
                this.slotBars[slot] = null;
                this.slotButtons[slot] = null;
                this.slotValues[slot] = null;
            } else {
                this.slotLabels[slot] = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
                // The bar label is 26 wide and one small-font line tall; its width sets the x of
                // the toggle placed after it in setBounds.
                this.slotBars[slot] = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 26, Textures.fontSmallRenderer.lineHeight(), 1);
                this.slotButtons[slot] = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.storageIconsFrames, 0);
                this.slotValues[slot] = new Button(Textures.smallButtonFrames, 0, 1, "", Textures.fontSmallRenderer, 0);
                if(workshop) {
                    // getStatus returns -1 when there is no arrow for this direction. That
                    // leaves the array entry null, so setBounds skips placing it.
                    int frame = CityState.garrisons.getStatus(slot, true);
                    if(frame != -1) {
                        this.upArrows[slot] = new ToggleButton(Textures.tradeRoutesFrames, frame, frame);
                        this.upArrows[slot].setTooltip(CityState.garrisons.buildTradeText(slot, true));
                    } else {
                        this.upArrows[slot] = null;
                    }

                    frame = CityState.garrisons.getStatus(slot, false);
                    if(frame != -1) {
                        // the lower arrow frames follow the upper ones in the sheet
                        this.downArrows[slot] = new ToggleButton(Textures.tradeRoutesFrames, frame + 3, frame + 3);
                        this.downArrows[slot].setTooltip(CityState.garrisons.buildTradeText(slot, false));
                    } else {
                        this.downArrows[slot] = null;
                    }
                }
            }
        }

        if(this.editable) {
            this.changeAllButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("change_all"), Textures.fontSmallRenderer, 0);
            this.okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
            this.modeLabel = new Button(Textures.toggleSprite, 0, 1, "?", Textures.fontSmallRenderer, 0);
            this.modeLabel.setEnabled(BuildingTypes.isSwitchable(building.buildingType));
        } else {
            this.changeAllButton = null;
            this.okButton = null;
            this.modeLabel = null;
        }

    }

    @Override
    public final void onIdle() {
        Building building;
        // A null result means the building is gone, so the panel closes instead of showing stale
        // data.
        if((building = CityState.getBuilding(this.buildingId)) == null) {
            this.close();
        } else {
            String text;
            if(this.hpLabel != null) {
                int maxHealth = BuildingTypes.maxHealth(building.buildingType);
                text = Strings.format("building.hp", Integer.valueOf(building.category), Integer.valueOf(maxHealth));
                int color;
                this.hpLabel.text = text;
                // Thresholds use integer halving: with a maximum of 100, a category of 50 gives
                // color 2, 75 gives 3 and 100 gives 0.
                if(building.category <= maxHealth / 2) {
                    color = 2;
                } else if(building.category < maxHealth) {
                    color = 3;
                } else {
                    color = 0;
                }

                this.hpLabel.color = color;
            }

            if(this.staffLabel != null) {
                int maxStaff = BuildingTypes.maxStaff(building.buildingType);
                text = Strings.format("building.staff", Integer.valueOf(building.level), Integer.valueOf(maxStaff));
                int color;
                this.staffLabel.text = text;
                // Staff uses the same scheme, but the low band is only zero or less: with a
                // maximum of 4, 0 gives color 2, 1 to 3 give 3 and 4 gives 0.
                if(building.level <= 0) {
                    color = 2;
                } else if(building.level < maxStaff) {
                    color = 3;
                } else {
                    color = 0;
                }

                this.staffLabel.color = color;
            }

            // The block reason indexes both the status text table and the color table, so both
            // must cover every reason returned.
            int reason = building.getBlockReason(false);
            this.statusLabel.text = GameTables.statusLabels[reason];
            this.statusLabel.color = GameTables.tileKinds[reason];
            int limit = 0;

            for(byte slot = 0; slot < Item.count(); ++slot) {
                if(this.slotLabels[slot] != null) {
                    this.slotLabels[slot].text = Item.formatLabel(slot, true);
                    this.slotBars[slot].text = building.inventory.describe(building, slot, false);
                    // cycleSlotMode keeps the mode in 0..2; workshops use overlay frames 3..5 and
                    // granaries 0..2, so the two types show different icons for the same mode.
                    int mode = building.buildingSlots[slot];
                    TextPanel tooltip = null;
                    if(building.buildingType == BuildingTypes.WORKSHOP) {
                        this.slotButtons[slot].overlayIndex = mode + 3;
                        this.slotButtons[slot].setTooltip(GameTables.tradeModeButtons[mode]);
                        // costs[slot] is a level index that newStockLevel keeps in 0..7 for
                        // workshops and 0..5 for granaries; it picks both the shown limit and its
                        // tooltip from the large or small tables.
                        limit = GameTables.limitLevelsLarge[building.costs[slot]];
                        tooltip = GameTables.largeLimitButtons[building.costs[slot]];
                    } else if(building.buildingType == BuildingTypes.GRANARY) {
                        this.slotButtons[slot].overlayIndex = mode;
                        this.slotButtons[slot].setTooltip(GameTables.acceptButtons[mode]);
                        limit = GameTables.limitLevelsSmall[building.costs[slot]];
                        tooltip = GameTables.smallLimitButtons[building.costs[slot]];
                    }

                    // Level 0 shows a dash instead of the table value at index 0.
                    if(building.costs[slot] == 0) {
                        this.slotValues[slot].label = "-";
                    } else {
                        this.slotValues[slot].label = Integer.toString(limit);
                    }

                    this.slotValues[slot].setTooltip(tooltip);
                }
            }

        }
    }

    @Override
    public final void setBounds(int left, int top, int panelWidth, int panelHeight) {
        // Layout is in local coordinates with a 10 px margin: title on top, then staff at the left
        // and health at mid-width on one row, then status, then the item grid.
        super.setBounds(left, top, panelWidth, panelHeight);
        int column = 10;
        this.addWidget(this.titleLabel, 10, 10);
        // For example, with a big-font line height of 20 the staff/health row starts at y 44.
        int rowY = 10 + (Textures.fontBigRenderer.lineHeight() + 14);
        if(this.hpLabel != null) {
            this.addWidget(this.hpLabel, this.width / 2, rowY);
        }

        if(this.staffLabel != null) {
            this.addWidget(this.staffLabel, 10, rowY);
        }

        rowY += Textures.fontSmallRenderer.lineHeight();
        this.addWidget(this.statusLabel, 10, rowY);
        rowY += Textures.fontSmallRenderer.lineHeight() + 10;
        // The grid has three columns across the width minus both margins, and each column holds up
        // to 14 rows before wrapping back to firstRowY.
        int columnWidth = (this.width - 20) / 3;
        int rowsInColumn = 0;
        int firstRowY = rowY;

        for(int index = 0; index < Item.itemGrid.length; ++index) {
            byte slot;
            // -1 marks an empty row in the grid; slots without widgets take no row
            if((slot = Item.itemGrid[index]) == -1 || this.slotLabels[slot] != null) {
                if(slot != -1 && this.slotLabels[slot] != null) {
                    this.addWidget(this.slotLabels[slot], column, rowY);
                    // Widgets in a row go left to right: label, bar at a fixed 124 px offset,
                    // toggle, value button, then arrows; each is centered vertically against the
                    // small-font line height.
                    int barX = column + 124;
                    this.addWidget(this.slotBars[slot], barX, rowY);
                    // The 5 - 4 leaves a net 1 px gap after the bar.
                    int buttonX = barX + (this.slotBars[slot].getWidth() + 5 - 4);
                    this.addWidget(this.slotButtons[slot], buttonX, rowY + (Textures.fontSmallRenderer.lineHeight() - this.slotButtons[slot].getHeight()) / 2);
                    int valueX = buttonX + (this.slotButtons[slot].getWidth() + 5);
                    this.addWidget(this.slotValues[slot], valueX, rowY + (Textures.fontSmallRenderer.lineHeight() - this.slotValues[slot].getHeight()) / 2);
                    int arrowX = valueX + (this.slotValues[slot].getWidth() + 5);
                    if(this.downArrows[slot] != null) {
                        this.addWidget(this.downArrows[slot], arrowX, rowY + (Textures.fontSmallRenderer.lineHeight() - this.downArrows[slot].getHeight()) / 2);
                    }

                    // The step happens even without a down arrow, so up arrows stay in one column
                    // across rows.
                    arrowX += Textures.tradeRoutesFrames.tileWidth + 5;
                    if(this.upArrows[slot] != null) {
                        this.addWidget(this.upArrows[slot], arrowX, rowY + (Textures.fontSmallRenderer.lineHeight() - this.upArrows[slot].getHeight()) / 2);
                    }
                }

                rowY += Textures.fontSmallRenderer.lineHeight() + 10;
                ++rowsInColumn;
                // For example, a grid of 30 counted rows puts 14 in the first column, 14 in the
                // second and 2 in the third.
                if(rowsInColumn >= 14) {
                    column += columnWidth;
                    rowY = firstRowY;
                    rowsInColumn = 0;
                }
            }
        }

        if(this.editable) {
            // Editable-only buttons go as follows: change-all at the bottom left and OK centered,
            // both 14 px above the bottom, the mode button at the top right, and the power toggle,
            // when built, just left of it.
            int buttonY = this.height - this.changeAllButton.getHeight() - 14;
            this.addWidget(this.changeAllButton, 10, buttonY);
            this.addWidget(this.okButton, (this.width - this.okButton.getWidth()) / 2, buttonY);
            int modeX = this.width - 10 - this.modeLabel.getWidth();
            this.addWidget(this.modeLabel, modeX, 10);
            if(this.powerButton != null) {
                int powerX = modeX - (10 + this.powerButton.getWidth());
                this.addWidget(this.powerButton, powerX, 10);
            }
        }

        // Fills all texts right after placement so the first frame does not show empty labels.
        this.onIdle();
    }

    @Override
    public final void onActivate(Pressable widget) {
        // A view-only panel ignores all activations, so the null editable-only buttons are never
        // compared.
        if(this.editable && widget != null) {
            if(widget == this.okButton) {
                this.close();
            } else {
                byte slot;
                if(widget == this.powerButton) {
                    Building building;
                    if((building = CityState.getBuilding(this.buildingId)) != null) {
                        // With the modifier held, the call goes to CityState.buildings for the
                        // whole building type instead of flipping only this building's dormant
                        // flag.
                        if(GameScene.isModifierDown()) {
                            CityState.buildings.setPowerForType(building.buildingType);
                        } else {
                            building.dormant = !building.dormant;
                        }

                        // After either change the building list is notified, then the toggle's
                        // icon and tooltip and the labels are refreshed to the new state.
                        CityState.buildings.notifyChanged();
                        this.updatePowerButton(building);
                        this.onIdle();
                    }
                } else if(widget == this.changeAllButton) {
                    // Change-all advances the mode of every shown row by one step, so rows keep
                    // their relative offsets instead of all being set to the same mode.
                    for(slot = 0; slot < Item.count(); ++slot) {
                        if(this.slotButtons[slot] != null) {
                            this.cycleSlotMode(slot);
                        }
                    }

                    this.onIdle();
                } else {
                    // This is a linear search over the slot arrays: the first slot whose toggle or
                    // value button is the pressed widget gets handled, then the method returns.
                    slot = 0;

                    while(true) {
                        if(slot >= Item.count()) {
                            break;
                        }

                        if(widget == this.slotButtons[slot]) {
                            this.cycleSlotMode(slot);
                            this.onIdle();
                            return;
                        }

                        if(widget == this.slotValues[slot]) {
                            newStockLevel(this, slot);
                            this.onIdle();
                            return;
                        }

                        ++slot;
                    }

                }
            }
        }
    }

    /**
     * Advances the slot's limit level by one and wraps it: a workshop at level 7 goes to 8 and is
     * reset to 0, a granary wraps after level 5, and other types are left alone.
     */
    private static void newStockLevel(BuildingPanel panel, byte slot) {
        Building building;
        if((building = CityState.getBuilding(panel.buildingId)) != null) {
            if(building.buildingType == BuildingTypes.WORKSHOP) {
                ++building.costs[slot];
                int level = building.costs[slot];
                int[] levels = GameTables.limitLevelsLarge;
                if(level >= 8) {
                    building.costs[slot] = 0;
                }
            } else if(building.buildingType == BuildingTypes.GRANARY) {
                ++building.costs[slot];
                int level = building.costs[slot];
                int[] levels = GameTables.limitLevelsSmall;
                if(level >= 6) {
                    building.costs[slot] = 0;
                }
            }
        }
    }

    /**
     * Cycles the slot mode 0, 1, 2, then back to 0.
     */
    private void cycleSlotMode(byte slot) {
        Building building;
        if((building = CityState.getBuilding(this.buildingId)) != null) {
            ++building.buildingSlots[slot];
            if(building.buildingSlots[slot] > 2) {
                building.buildingSlots[slot] = 0;
            }

        }
    }

    @Override
    public final boolean onKey(int key) {
        if(this.editable && key == 1) {
            this.close();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean mousePressed(int mouseX, int mouseY, boolean leftButton) {
        // Coordinates become panel-local for the bounds test, and the original screen coordinates
        // are restored before passing to Screen.
        mouseX -= this.offsetX;
        mouseY -= this.offsetY;
        // Any non-left press inside the panel closes it, even on a view-only panel.
        if(!leftButton && mouseX >= 0 && mouseY >= 0 && mouseX < this.getWidth2() && mouseY < this.getHeight2()) {
            this.close();
            return true;
        } else {
            return super.mousePressed(mouseX + this.offsetX, mouseY + this.offsetY, leftButton);
        }
    }

    @Override
    public final void drawWidgets() {
        // The frame is drawn first, the widgets over it, and the hover tooltip last so it appears
        // on top.
        Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);
        super.drawWidgets();
        if(this.hoverTooltip != null) {
            this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }

    }

    private void close() {
        this.host.closeWindow(this);
    }

    private void updatePowerButton(Building building) {
        // A fresh tooltip panel is built on every call and replaces the previous one.
        TextPanel tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        // Dormant buildings show overlay 7 with a start-up hint; running ones show overlay 6 with
        // a shut-down hint.
        if(building.dormant) {
            this.powerButton.overlayIndex = 7;
            tooltip.addLine(Strings.translate("building.startup"), 0);
        } else {
            this.powerButton.overlayIndex = 6;
            tooltip.addLine(Strings.translate("building.shutdown"), 0);
        }

        this.powerButton.setTooltip(tooltip);
    }
}
