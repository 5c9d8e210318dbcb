/*
 * Shows one building's details: name and tier, health, population, status, tax, three ratio stats
 * and seven stock values. The constructor creates the labels, mostly with empty text. setBounds
 * lays them out and calls onIdle. On each idle tick onIdle looks the building up again by id,
 * refills every label, and closes the window if the building is gone. When modal, an OK button and
 * a "?" button are added, and key 1, a right click inside the window or OK closes it. A non-modal
 * dialog ignores input. Closing asks the GameScene to remove this window.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.build.CityState;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

public final class HouseDialog extends Screen implements BuildingPanelListener {
    
    /**
     * The owning scene; close asks it to remove this window.
     */
    private GameScene game;

    /**
     * Kept as an id so each onIdle can look the building up again and notice when it disappears.
     */
    private int houseId;
    /**
     * Taken from openColony; decides whether buttons exist and whether input is handled.
     */
    private boolean modal;
    private IconLabel nameLabel;
    private IconLabel hpLabel;
    private IconLabel populationLabel;
    private IconLabel iconLabel;      
    private IconLabel taxLabel;
    private IconLabel loreLabel;
    private IconLabel magicLabel;
    private IconLabel fameLabel;
    private IconLabel stockHeader;
    private IconLabel[] stockNameLabels;
    private IconLabel[] stockValueLabels;
    private Button okButton;
    private Button infoButton;
    
    public HouseDialog(int id, boolean openColony, GameScene game) {
        Building building; 
        // The id must resolve to a building here, because its fields are read with no null check.
        building = CityState.getBuilding(id);
        houseId = id;
        modal = openColony;
        this.game = game;
        // The tier is shown starting at 1, via getTier() + 1.
        nameLabel = new IconLabel(
                Strings.format("house.name",
                BuildingTypes.getName(building.buildingType),
                Integer.valueOf(building.getTier() + 1),
                Integer.valueOf(11)),
                0,
                Textures.fontBigRenderer, null, 0, 0,
                null, 0);
        // Only building types with positive maximum health get a health label; otherwise it stays
        // null, and onIdle and setBounds skip it.
        if (BuildingTypes.getMaxHealth(building.buildingType) > 0) {
            hpLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        } else {
            hpLabel = null;
        }
        populationLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        iconLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        taxLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        loreLabel = new IconLabel(
                "", 0,
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        magicLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        fameLabel = new IconLabel(
                "", 0, 
                Textures.fontSmallRenderer, null, 0, 0, null, 
                0);
        stockHeader = new IconLabel(
                Strings.translate("building.stock"),
                0, Textures.fontSmallRenderer,
                null, 0, 0, null, 0); 
        // Indices 0 to 6 pair each name with a value. The names are fixed here; onIdle fills the
        // values with the same item order.
        stockNameLabels = new IconLabel[7];
        stockValueLabels = new IconLabel[7];
        for (int i = 0; i < 7; i++) {
            stockNameLabels[i] = new IconLabel(
                    "", 0,
                    Textures.fontSmallRenderer,
                    null, 0, 0, null, 0); 
            stockValueLabels[i] = new IconLabel(
                    "", 0,
                    Textures.fontSmallRenderer,
                    null, 0, 0, null, 0);            
        }
        stockNameLabels[0].text = Item.formatLabel(Item.itemId1, true);
        stockNameLabels[1].text = Item.formatLabel(Item.houseStockItem, true);
        stockNameLabels[2].text = Item.formatLabel(Item.itemId27, true);
        stockNameLabels[3].text = Item.formatLabel(Item.itemId38, true);
        stockNameLabels[4].text = Item.formatLabel(Item.itemId33, true);
        stockNameLabels[5].text = Item.formatLabel(Item.itemId39, true);
        stockNameLabels[6].text = Item.formatLabel(Item.itemId23, true);
        // Add modal only controls if neccessary
        if (modal) {
            okButton = new Button(
                    Textures.buttonSprite,
                    0, 1,
                    Strings.translate("ok"),
                    Textures.fontSmallRenderer,
                    0);
            infoButton = new Button(
                    Textures.toggleSprite,
                    0, 1,
                    "?", Textures.fontSmallRenderer,
                    0);
            infoButton.setEnabled(
                    BuildingTypes.isAvailable(building.buildingType));
        } else {
            // Left null when not modal; setBounds touches them only when modal, and onActivate
            // returns early when not modal.
            okButton = null;
            infoButton = null;
        }
    }
    
    @Override
    public final void onIdle() {
        // The building can vanish while the window is open; returning after close avoids reading a
        // null building.
        Building building = CityState.getBuilding(houseId);
        if (building == null) {
            close();
            return;
        }
        if (hpLabel != null) {
            int maxHp = 
                    BuildingTypes.getMaxHealth(building.buildingType);
            // building.category is shown as current health. At or below half of max it uses color
            // 2, below max color 3, and at full color 0. With a max of 5 the half is 2 by integer
            // division: 2 gives color 2 and 4 gives color 3.
            hpLabel.text = Strings.format(
                    "building.hp", 
                    Integer.valueOf(building.category),
                    Integer.valueOf(maxHp));
            if (building.category <= (maxHp / 2)) {
                hpLabel.color = 2;
            } else if (building.category < maxHp) {
                hpLabel.color = 3;
            } else {
                hpLabel.color = 0;
            }
        }
        // maxPopulation is really the free room: capacity minus level. A capacity of 8 with 5
        // people gives 3 and the two-number text; a full house gets the single-number text.
        int population = building.level;
        int maxPopulation = 
                BuildingTypes.getPopulation(building.buildingType) - 
                population;
        if (maxPopulation > 0) {
            populationLabel.text = Strings.format(
                    "house.population1",
                    Integer.valueOf(population),
                    Integer.valueOf(maxPopulation));
        } else {
            populationLabel.text = Strings.format(
                    "house.population2",
                    Integer.valueOf(population));
        }
        // The block reason indexes two parallel tables, one for the status text and one for its
        // color.
        int reason = building.getBlockReason(false);
        iconLabel.text = GameTables.statusLabels[reason];      
        iconLabel.color = GameTables.tileKinds[reason];
        taxLabel.text = Strings.format("house.tax", 
          building.inventory.describe(building, Item.itemId0, true));
        // Each stat is shown as a ratio with an icon: lore out of 200, magic and fame out of 100.
        loreLabel.text = Strings.format(
                "house.lore", 
                GameTables.formatRatio(
                        Textures.charN, 
                        building.farmProgress, 200));
        magicLabel.text = Strings.format(
                "house.magic", 
                GameTables.formatRatio(
                        Textures.charO, 
                        building.fatigueLevel, 100));
        fameLabel.text = Strings.format(
                "house.fame", 
                GameTables.formatRatio(
                        Textures.charK, 
                        building.hitCount, 100));
        // Each value index matches the name set at the same index in the constructor.
        stockValueLabels[0].text = 
                building.inventory.describe(
                        building, Item.itemId1, false);
        stockValueLabels[1].text = 
                building.inventory.describe(
                        building, Item.houseStockItem, false);
        stockValueLabels[2].text = 
                building.inventory.describe(
                        building, Item.itemId27, false);
        stockValueLabels[3].text = 
                building.inventory.describe(
                        building, Item.itemId38, false);
        stockValueLabels[4].text = 
                building.inventory.describe(
                        building, Item.itemId33, false);
        stockValueLabels[5].text = 
                building.inventory.describe(
                        building, Item.itemId39, false);
        stockValueLabels[6].text = 
                building.inventory.describe(
                        building, Item.itemId23, false);
    }
    
    @Override
    public final void setBounds(int left, int top, int width, int height) {
        int xOffset;
        int yOffset;
        int auxYOffset;
        
        super.setBounds(left, top, width, height);
        xOffset = 10;
        yOffset = 10;
        addWidget(nameLabel, xOffset, yOffset);
        // Each following row moves down by a line height, plus 10 for most rows.
        yOffset += 14 + Textures.fontBigRenderer.lineHeight();
        if (hpLabel != null) {
            // Health goes on the population line, two thirds of the way across.
            xOffset = (this.width * 2) / 3;
            addWidget(hpLabel, xOffset, yOffset);
        }
        xOffset = 10;
        addWidget(populationLabel, xOffset, yOffset);
        xOffset = 10;
        yOffset += Textures.fontSmallRenderer.lineHeight();
        addWidget(iconLabel, xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(taxLabel, xOffset, yOffset);
        xOffset = this.width / 2;
        addWidget(loreLabel, xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(magicLabel, xOffset, yOffset);
        xOffset = this.width / 2;
        addWidget(fameLabel, xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockHeader, xOffset, yOffset);
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        // Marks the top of the stock table. Even indices fill the left column (name at 10, value
        // at 130). The position is then reset so odd indices fill the right column.
        auxYOffset = yOffset;
        xOffset = 10;
        addWidget(stockNameLabels[0], xOffset, yOffset);
        xOffset = 130;
        addWidget(stockValueLabels[0], xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockNameLabels[2], xOffset, yOffset);
        xOffset = 130;
        addWidget(stockValueLabels[2], xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockNameLabels[4], xOffset, yOffset);
        xOffset = 130;
        addWidget(stockValueLabels[4], xOffset, yOffset);
        xOffset = 10;
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockNameLabels[6], xOffset, yOffset);
        xOffset = 130;
        addWidget(stockValueLabels[6], xOffset, yOffset);
        yOffset = auxYOffset;
        // Equals width / 2; values in the right column sit 120 pixels to the right of their names.
        xOffset = 10 + (this.width / 2 - 10);
        addWidget(stockNameLabels[1], xOffset, yOffset);
        xOffset = 10 + (this.width / 2 - 10) + 120;
        addWidget(stockValueLabels[1], xOffset, yOffset);
        xOffset = 10 + (this.width / 2 - 10);        
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockNameLabels[3], xOffset, yOffset);
        xOffset = 10 + (this.width / 2 - 10) + 120;
        addWidget(stockValueLabels[3], xOffset, yOffset);
        xOffset = 10 + (this.width / 2 - 10);
        yOffset += 10 + Textures.fontSmallRenderer.lineHeight();
        addWidget(stockNameLabels[5], xOffset, yOffset);
        xOffset = 10 + (this.width / 2 - 10) + 120;
        addWidget(stockValueLabels[5], xOffset, yOffset);
        // Add modal only widgets if neccessary
        if (modal) {
            // OK is centered at the bottom; "?" sits in the top-right corner.
            xOffset = (this.width - okButton.getWidth()) / 2;
            yOffset = this.height - okButton.getHeight() - 14;
            addWidget(okButton, xOffset, yOffset);
            xOffset = this.width - 10 - infoButton.getWidth();
            addWidget(infoButton, xOffset, 10);
        }
        // Fills every label from the building at once, so no label is still empty when the window
        // is first drawn.
        onIdle();
    }
    
    @Override
    public final void onActivate(Pressable button) {
        // A non-modal dialog ignores activations.
        if (!modal)
            return;
        if (button ==  okButton) {
            close();
        }        
    }
    
    @Override
    public final boolean onKey(int keyCode) {
        if (modal) {
            if (keyCode == 1) {
                close();
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean mousePressed(int x, int y, boolean leftButton) {
        if (modal) {
            // A right click inside the window area closes it
            int localX = x - offsetX;
            int localY = y - offsetY;
            // Left clicks and right clicks outside the window go to the superclass.
            if (!leftButton) {
                if ((localX >= 0) && (localY >= 0) && 
                        (localX < getWidth2()) && (localY < getHeight())) {
                    close();
                    return true;
                }
            }
            return super.mousePressed(x, y, leftButton);
        }
        // A non-modal dialog reports every key and mouse press as not handled.
        return false;
    }
    
    @Override
    public final void drawWidgets() {
        Textures.drawWindowFrame(offsetX, offsetY, width, height); 
        super.drawWidgets();
        // The tooltip is drawn last, at the mouse position, so it sits above the widgets.
        if (hoverTooltip != null) {
            hoverTooltip.show(
                    GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }
    }
    
    private void close() {
        // Removing this window is left to the owning GameScene.
        game.closeWindow(this);
    }
}
