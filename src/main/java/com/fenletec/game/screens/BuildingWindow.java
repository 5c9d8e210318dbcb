/*
 * Shows one city building's details in a window: its name, optional hit-point and staff lines, a
 * status line, and stock rows per item with accept or refuse buttons. In editable mode it adds OK,
 * change-all, help and optional power buttons. The constructor builds widgets based on the
 * building's type, setBounds positions them in two stock columns, and onIdle rewrites their text
 * and colours from the building's current state. Every handler looks the building up again by id
 * from CityState, so a removed building is noticed. After each press that changes state, onIdle
 * runs so the labels show the new values at once.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.build.CityState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

public final class BuildingWindow extends Screen implements BuildingPanelListener {

    /**
     * The building is kept as an id and looked up again on each use, not held as an object; onIdle
     * closes the window once the lookup returns null.
     */
    private int m_buildingId;
    /**
     * When false, no control buttons are created, and the key, press and mouse handlers all ignore
     * input.
     */
    private boolean m_editable;
    private GameScene m_host;

    private IconLabel m_title;
    private IconLabel m_hp;
    private IconLabel m_staff;
    private IconLabel m_status;
    private IconLabel m_stockHeader;
    /**
     * These three arrays are indexed by item number and sized by Item.count(); a null entry means
     * that item has no such widget, and every user checks for null.
     */
    private IconLabel[] m_itemLabels;
    private IconLabel[] m_itemNumbers;
    private Button[] m_itemNumbersButtons;
    private Button m_changeAllButton;
    private Button m_OKbutton;
    private Button m_helpButton;
    private ToggleButton m_powerButton;

    public BuildingWindow(int buildingId, boolean editable, GameScene host) {
        m_buildingId = buildingId;
        // The id must resolve to a building here, because the result is used directly; its type
        // decides which optional rows and buttons exist for the whole life of the window.
        final Building btyp = CityState.getBuilding(m_buildingId);
        m_editable = editable;
        m_host = host;

        m_title = new IconLabel(BuildingTypes.getName(btyp.buildingType),
                0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        // The hit-point label exists only when the type has a positive maximum; onIdle and
        // setBounds skip it when it is null.
        if (BuildingTypes.getMaxHp(btyp.buildingType) > 0)
            m_hp = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        else
            m_hp = null;
        if (BuildingTypes.getMaxStaff(btyp.buildingType) > 0)
            m_staff = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        else
            m_staff = null;
        // The power button needs both a type that can shut down and an editable window;
        // updatePowerButton gives it its icon and tooltip before it is first drawn.
        if (BuildingTypes.canShutDown(btyp.buildingType) && m_editable) {
            m_powerButton = new ToggleButton(Textures.smallButtonFrames, 0, 1, Textures.storageIconsFrames, 0);
            updatePowerButton(btyp);
        } else
            m_powerButton = null;

        m_status = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        m_stockHeader = new IconLabel(Strings.translate("building.stock"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        final int itemCount = Item.count();
        m_itemLabels = new IconLabel[itemCount];
        m_itemNumbers = new IconLabel[itemCount];
        m_itemNumbersButtons = new Button[itemCount];

        for(byte item = 0; item < itemCount; item++) {
            // An item is shown if it has a positive tier, is two-handed, or has positive
            // durability; any other item gets null in all three arrays.
            if (Item.getTier((int) item) > 0 || Item.isTwoHanded(item) || Item.getDurability((int) item) > 0) {
                m_itemLabels[item] = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
                // Only the two header items and two-handed items get a number label; the next test
                // gives every shown item except the two headers an accept button.
                if (item == Item.leftHeaderItem || item == Item.rightHeaderItem || Item.isTwoHanded(item))
                    m_itemNumbers[item] = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
                else
                    m_itemNumbers[item] = null;

                if (item == Item.leftHeaderItem || item == Item.rightHeaderItem)
                    m_itemNumbersButtons[item] = null;
                else
                    m_itemNumbersButtons[item] = new Button(Textures.toggleSprite, 0, 1, "", Textures.fontSmallRenderer, 0);
            } else {
                m_itemLabels[item] = null;
                m_itemNumbers[item] = null;
                m_itemNumbersButtons[item] = null;
            }
        }

        // In a read-only window these stay null; setBounds and onActivate test m_editable before
        // they touch them.
        if (m_editable) {
            m_changeAllButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("change_all"), Textures.fontSmallRenderer, 0);
            m_OKbutton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
            m_helpButton = new Button(Textures.smallButtonFrames, 0, 1, "?", Textures.fontSmallRenderer, 0);
            m_helpButton.setEnabled(BuildingTypes.hasHelp(btyp.buildingType));
        } else {
            m_OKbutton = null;
            m_changeAllButton = null;
            m_helpButton = null;
        }
    }

    /**
     * Rewrites each visible label from the building's current state. It runs after layout and
     * after every change made through the window.
     */
    @Override
    public final void onIdle() {
        Building btyp;
        if ((btyp = CityState.getBuilding(m_buildingId)) == null) {
            close();
            return;
        }

        if (m_hp != null) {
            final int maxcat = BuildingTypes.getMaxHp(btyp.buildingType);
            m_hp.text = Strings.format("building.hp", btyp.category, maxcat);
            // The colour is 2 at or below half the maximum, 3 when below the maximum, and 0 when
            // full; with a maximum of 10, a value of 5 gives 2, 7 gives 3 and 10 gives 0.
            if (btyp.category <= maxcat / 2)
                m_hp.color = 2;
            else if (btyp.category < maxcat)
                m_hp.color = 3;
            else
                m_hp.color = 0;
        }

        if (m_staff != null) {
            final int maxlvl = BuildingTypes.getMaxStaff(btyp.buildingType);
            m_staff.text = Strings.format("building.staff", btyp.level, maxlvl);
            // A level of zero or less gives colour 2; with a maximum of 4, level 3 gives 3 and
            // level 4 gives 0.
            if (btyp.level <= 0)
                m_staff.color = 2;
            else if (btyp.level < maxlvl)
                m_staff.color = 3;
            else
                m_staff.color = 0;
        }

        // The same block-reason index selects both the status text and its colour, so the two
        // tables must stay in step.
        int stat = btyp.getBlockReason(false);
        m_status.text = GameTables.statusLabels[stat];
        m_status.color = GameTables.tileKinds[stat];

        for(byte item = 0; item < Item.count(); item++) {
            if (m_itemLabels[item] != null)
                m_itemLabels[item].text = Item.formatLabel(item, true);
            if (m_itemNumbers[item] != null)
                m_itemNumbers[item].text = btyp.inventory.describe(btyp, item, false);
            if (m_itemNumbersButtons[item] != null) {
                // a slot value of 0 means the item is currently accepted
                if (btyp.buildingSlots[item] == 0)
                    m_itemNumbersButtons[item].label = Strings.translate("storage.accept");
                else
                    m_itemNumbersButtons[item].label = Strings.translate("storage.dont_accept");
            }
        }
    }

    /**
     * Positions widgets from the top down: the title, the hit-point and staff row, the status
     * line, then the left and right stock columns from a shared top, and finally the control
     * buttons. It ends by filling in the text.
     */
    @Override
    public final void setBounds(int x,int y,int w,int h) {
        super.setBounds(x,y,w,h);

        int yindex = 10;

        final int H = Textures.fontSmallRenderer.getLineHeight();
        final int leftX = 10;

        addWidget(m_title, 10, yindex);
        yindex += Textures.fontBigRenderer.getLineHeight() + 14;

        // The hit points sit at half the width on the same row as the staff label, so one line
        // advance covers both.
        if (m_hp != null)
            addWidget(m_hp, width / 2, yindex);

        if (m_staff != null)
            addWidget(m_staff, leftX, yindex);

        yindex += H;

        addWidget(m_status, leftX, yindex);
        yindex += H+10;

        if (m_stockHeader != null)
            addWidget(m_stockHeader, leftX, yindex);
        yindex += H+6;

        // both stock columns start at this height
        final int columnTop = yindex;

        // The left header row puts its number at x 130 and leaves an extra 20 below it.
        byte idx = Item.leftHeaderItem;
        addWidget(m_itemLabels[idx], leftX, yindex);
        addWidget(m_itemNumbers[idx], 130, yindex);
        yindex += H+20;

        for(idx = 0; idx < Item.count(); idx++) {
            if (idx == Item.leftHeaderItem || Item.getTier((int) idx) <= 0) continue;
            addWidget(m_itemLabels[idx], leftX, yindex);
            // The button is centred on the text line; with a line height of 16 and a button height
            // of 12, it sits 2 below the row top.
            addWidget(m_itemNumbersButtons[idx], 190, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);
            yindex += H+6;
        }

        // A 34-pixel gap separates the tier rows from the four output rows.
        yindex += 34;

        // Unlike the tier rows, each output row also shows a number at x 130, so these items need
        // a label, a number and a button all present.
        idx = Item.firstOutputItem;
        addWidget(m_itemNumbers[idx], 130, yindex);
        addWidget(m_itemLabels[idx], leftX, yindex);
        addWidget(m_itemNumbersButtons[idx], 190, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);
        yindex += H+6;

        idx = Item.secondOutputItem;
        addWidget(m_itemNumbers[idx], 130, yindex);
        addWidget(m_itemLabels[idx], leftX, yindex);
        addWidget(m_itemNumbersButtons[idx], 190, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);
        yindex += H+6;

        idx = Item.thirdOutputItem;
        addWidget(m_itemNumbers[idx], 130, yindex);
        addWidget(m_itemLabels[idx], leftX, yindex);
        addWidget(m_itemNumbersButtons[idx], 190, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);
        yindex += H+6;

        idx = Item.fourthOutputItem;
        addWidget(m_itemNumbers[idx], 130, yindex);
        addWidget(m_itemLabels[idx], leftX, yindex);
        addWidget(m_itemNumbersButtons[idx], 190, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);
        yindex += H+6;

        // Resetting to columnTop lines up the right column's top with the left one.
        yindex = columnTop;

        // The right column uses the same offsets as the left: the number is 120 past the label, as
        // 130 is past 10, and the button is 180 past it, as 190 is.
        final int rightX = 370;

        idx = Item.rightHeaderItem;
        addWidget(m_itemLabels[idx], rightX, yindex);
        addWidget(m_itemNumbers[idx], rightX + 120, yindex);
        yindex += H+20;

        for(idx = 0; idx < Item.count(); idx++) {
            if (idx == Item.rightHeaderItem || Item.getDurability((int) idx) <= 0) continue;

            addWidget(m_itemLabels[idx], rightX, yindex);

            addWidget(m_itemNumbersButtons[idx], rightX + 180, yindex + (H - m_itemNumbersButtons[idx].getHeight()) / 2);

            yindex += H+6;
        }

        if (m_editable) {
            // OK and change-all sit 14 above the bottom edge. The help button sits 10 from the
            // top-right corner, and the power button sits 10 to its left: with a width of 600 and
            // a help button 20 wide, help is at x 570, and a power button 30 wide goes to x 530.
            yindex = height - m_changeAllButton.getHeight() - 14;
            addWidget(m_changeAllButton, 10, yindex);
            addWidget(m_OKbutton, width - m_OKbutton.getWidth() - 10, yindex);

            int dex = width - 10 - m_helpButton.getWidth();

            addWidget(m_helpButton, dex, 10);

            if (m_powerButton != null) {
                dex -= 10 + m_powerButton.getWidth();
                addWidget(m_powerButton, dex, 10);
            }
        }

        // Without this call, newly placed labels would stay empty until the next idle tick.
        onIdle();
    }

    @Override
    public final void onActivate(Pressable pressable) {
        // A read-only window ignores every press.
        if (!m_editable || pressable == null) return;

        if (pressable == m_OKbutton) {
            close();
            return;
        }

        if (pressable == m_powerButton) {
            Building btyp;

            if ((btyp = CityState.getBuilding(m_buildingId)) != null) {
                // With the modifier held, dormancy is toggled for every building of this type
                // through the buildings collection; otherwise only this building flips. In both
                // cases recalculate runs before the icon and labels are refreshed.
                if (GameScene.isModifierDown())
                    CityState.buildings.toggleDormantForType(btyp.buildingType);
                else
                    btyp.dormant = !btyp.dormant;

                CityState.buildings.recalculate();

                updatePowerButton(btyp);
                onIdle();
            }

            return;
        }

        if (pressable == m_changeAllButton) {
            // Each item's accept state is inverted on its own rather than all being set to one
            // value: accepted and refused become refused and accepted.
            for(byte i = 0; i < Item.count(); i++) {
                if (m_itemNumbersButtons[i] != null) {
                    toggleStorage(i);
                }
            }
            onIdle();
            return;
        }

        // Any other press is matched against the per-item accept buttons; the first match is
        // toggled and the method returns.
        for(byte i = 0; i < Item.count(); i++) {
            if (pressable == m_itemNumbersButtons[i]) {
                toggleStorage(i);
                onIdle();
                return;
            }
        }
    }

    /**
     * Sets slot 0 to 1 and any other value back to 0. It does nothing if the building no longer
     * exists.
     */
    private void toggleStorage(byte i) {
        Building btyp;
        if ((btyp = CityState.getBuilding(m_buildingId)) == null) return;

        if (btyp.buildingSlots[i] == 0)
            btyp.buildingSlots[i] = 1;
        else
            btyp.buildingSlots[i] = 0;
    }

    @Override
    public final boolean onKey(int key) {
        // Key code 1 closes an editable window and consumes the key; every other key, and any key
        // in a read-only window, is passed back as unhandled.
        if (m_editable && key == 1) {
            close();
            return true;
        }

        return false;
    }

    @Override
    public final boolean mousePressed(int x,int y,boolean leftButton) {
        if (m_editable) {
            // Converts the press into panel-local coordinates by subtracting the window's offset,
            // so the bounds test starts at the panel's corner.
            final int x2 = x-offsetX;
            final int y2 = y-offsetY;

            // A right click inside the panel closes the window. Left clicks and clicks outside go
            // to the base handler. Read-only windows never claim the press.
            if (!leftButton && x2 >= 0 && y2 >= 0 && x2 < getWidth2() && y2 < getHeight())
                close();
            else
                return super.mousePressed(x, y, leftButton);

            return true;
        }

        return false;
    }

    @Override
    public final void drawWidgets() {
        // The frame is drawn first so the widgets appear over it, and the tooltip is drawn last at
        // the mouse position so nothing covers it.
        Textures.drawWindowFrame(offsetX, offsetY, width, height);
        super.drawWidgets();
        if (hoverTooltip != null) hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
    }

    private void close() {
        m_host.closeWindow(this);
    }

    private void updatePowerButton(Building btyp) {
        // A new tooltip panel is built on each call and replaces the old one. A dormant building
        // shows overlay 7 with the startup text; a running one shows overlay 6 with the shutdown
        // text.
        TextPanel tool = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);

        if (btyp.dormant) {
            m_powerButton.overlayIndex = 7;
            tool.addLine(Strings.translate("building.startup"), 0);
        } else {
            m_powerButton.overlayIndex = 6;
            tool.addLine(Strings.translate("building.shutdown"), 0);
        }

        m_powerButton.setTooltip(tool);
    }
}
