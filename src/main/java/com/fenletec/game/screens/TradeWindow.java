/*
 * Shows a scrollable list of TradeRow widgets for buying and selling, with scroll buttons on its
 * right edge. The constructor refreshes unit data, then builds the rows in order: a buy header,
 * buy offers from CityState.garrisons.collectItems, a blank spacer, a sell header and sell offers,
 * numbering groups as it goes. setListBounds sets the visible window firstVisible..lastVisible,
 * and positionRows enables and stacks only those rows. handleScrollInput runs on every idle tick
 * and after handled clicks, moving the window from wheel, buttons and keys.
 */
package com.fenletec.game.screens;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;

import com.fenletec.world.building.Textures;
import com.fenletec.build.CityState;
import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.ui.Screen;

public final class TradeWindow extends Screen {
    /**
     * Holds the TradeRow widgets in display order; collectItems appends offer rows to this list.
     */
    public ArrayList rows;
    private ToggleButton scrollUpButton;
    private ToggleButton scrollDownButton;
    private Color background;
    /**
     * This is the inclusive index range of shown rows; scrolling moves both ends together, so the
     * span stays the visible row count.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * These are the earliest times for the next repeat step from a held scroll button or key,
     * giving one step per 120 ms.
     */
    private long nextScrollTime;
    private long nextKeyTime;

    public TradeWindow(int unitId, int extra) {
        super();
        // A negative id refreshes all units; otherwise only that unit's panels are refreshed.
        if(unitId < 0) {
            UnitManager.updateUnits();
        } else {
            UnitManager.units[unitId].refreshPanels(unitId);
        }

        this.background = Color.fromFloats(0.0F, 0.0F, 0.0F, 0.4F);
        this.scrollUpButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.menuIconFrames, 2);
        this.scrollDownButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.menuIconFrames, 3);
        this.rows = new ArrayList();
        // Rows are narrowed by one toggle-sprite width so the scroll buttons fit beside them.
        int rowWidth = 770 - Textures.toggleSprite.tileWidth;
        this.rows.add(new TradeRow(Strings.translate("trade.buy"), Strings.translate("trade.from"), Strings.translate("trade.price"), Strings.translate("trade.bought"), rowWidth, 30, 0));
        // collectItems receives the first free group and returns the next one, which the spacer
        // row takes; the sell header and sell offers get the following numbers.
        int group = CityState.garrisons.collectItems(unitId, false, 1, this.rows, rowWidth);
        this.rows.add(new TradeRow("", "", "", "", rowWidth, 30, group));
        ++group;
        this.rows.add(new TradeRow(Strings.translate("trade.sell"), Strings.translate("trade.to"), Strings.translate("trade.price"), Strings.translate("trade.sold"), rowWidth, 30, group));
        ++group;
        CityState.garrisons.collectItems(unitId, true, group, this.rows, rowWidth);
        this.firstVisible = 0;
        this.nextScrollTime = 0L;
        this.nextKeyTime = 0L;
    }

    public final void setListBounds(int left, int top, int panelWidth, int panelHeight, int visibleRows) {
        // The panel is placed at x 10.
        super.setBounds(10, top, panelWidth, panelHeight);
        int rowCount;
        // For example, 20 rows with 8 visible and firstVisible 15 clamps to 12 and shows rows
        // 12..19; with 25 visible, all 20 show as 0..19.
        if(visibleRows >= (rowCount = this.rows.size())) {
            this.firstVisible = 0;
            this.lastVisible = rowCount - 1;
        } else {
            this.firstVisible = Utils.min(rowCount - visibleRows, this.firstVisible);
            this.lastVisible = this.firstVisible + visibleRows - 1;
        }

        int buttonX = this.width - this.scrollUpButton.getWidth();
        int buttonY = this.height - this.scrollDownButton.getHeight();
        this.addWidget(this.scrollDownButton, buttonX, buttonY);
        this.addWidget(this.scrollUpButton, buttonX, 0);
        Iterator iterator = this.rows.iterator();

        while(iterator.hasNext()) {
            Widget row;
            (row = (Widget)iterator.next()).setEnabled(false);
            this.addWidget(row, 0, 0);
        }

        this.positionRows();
        this.updateScrollButtons();
    }

    private void positionRows() {
        int rowIndex = 0;
        int offsetY = 0;
        Iterator iterator = this.rows.iterator();

        while(iterator.hasNext()) {
            Widget row;
            // Rows outside the window are disabled; visible ones stack from y 0 with 6 px between
            // them.
            if(rowIndex < this.firstVisible || rowIndex > this.lastVisible) {
                (row = (Widget)iterator.next()).setEnabled(false);
            } else {
                row = (Widget)iterator.next();
                row.setEnabled(true);
                row.x = 0;
                row.y = offsetY;
                offsetY += row.getHeight() + 6;
            }

            ++rowIndex;
        }

    }

    private void handleScrollInput() {
        int size = this.rows.size();
        long now = System.currentTimeMillis();
        int scroll;
        // A positive wheel value scrolls up one row and a negative one scrolls down.
        if((scroll = GameDisplay.mouseWheel) > 0) {
            scroll = -1;
        } else if(scroll < 0) {
            scroll = 1;
        } else {
            scroll = 0;
        }

        // Held buttons step once per 120 ms; a handled click resets nextScrollTime, so the first
        // step is immediate.
        if(this.nextScrollTime <= now) {
            if(this.scrollUpButton.pressed) {
                --scroll;
                this.nextScrollTime = now + 120L;
            } else if(this.scrollDownButton.pressed) {
                ++scroll;
                this.nextScrollTime = now + 120L;
            }
        }

        // 200/208/199/207: up, down, home and end keys
        if(Keyboard.isKeyDown(200)) {
            if(this.nextKeyTime <= now) {
                --scroll;
                this.nextKeyTime = System.currentTimeMillis() + 120L;
            }
        } else if(Keyboard.isKeyDown(208)) {
            if(this.nextKeyTime <= now) {
                ++scroll;
                this.nextKeyTime = System.currentTimeMillis() + 120L;
            }
        } else if(Keyboard.isKeyDown(199)) {
            if(size > 0) {
                // Home and End keep the current visible count while jumping to the start or end of
                // the list.
                int visibleCount = this.lastVisible - this.firstVisible + 1;
                this.firstVisible = 0;
                this.lastVisible = Utils.min(size - 1, visibleCount - 1);
                this.positionRows();
                this.updateScrollButtons();
            }
        } else if(Keyboard.isKeyDown(207)) {
            if(size > 0) {
                int visibleCount = this.lastVisible - this.firstVisible + 1;
                this.lastVisible = size - 1;
                this.firstVisible = Utils.max(0, size - visibleCount);
                this.positionRows();
                this.updateScrollButtons();
            }
        } else {
            // With no navigation key down the key delay clears, so the next key press acts at
            // once.
            this.nextKeyTime = 0L;
        }

        // Inputs add up, but at most one row moves per call: wheel up plus the up button gives -2
        // yet still scrolls one row.
        if(scroll < 0 && this.firstVisible > 0) {
            --this.firstVisible;
            --this.lastVisible;
            this.positionRows();
            this.updateScrollButtons();
        } else if(scroll > 0 && this.lastVisible < size - 1) {
            ++this.firstVisible;
            ++this.lastVisible;
            this.positionRows();
            this.updateScrollButtons();
        }

    }

    private void updateScrollButtons() {
        int size = this.rows.size();
        // Each button is enabled only when there are rows beyond that edge.
        this.scrollUpButton.setEnabled(this.firstVisible > 0);
        this.scrollDownButton.setEnabled(this.lastVisible < size - 1);
    }

    @Override
    public final void onIdle() {
        this.handleScrollInput();
    }

    @Override
    public final boolean mousePressed(int mouseX, int mouseY, boolean leftButton) {
        boolean handled;
        if(handled = super.mousePressed(mouseX, mouseY, leftButton)) {
            // After the widgets handle a press, the repeat delay is cleared and scrolling runs at
            // once, so a click on a scroll button moves the list without waiting for the next idle
            // tick.
            this.nextScrollTime = 0L;
            this.handleScrollInput();
        }

        return handled;
    }

    @Override
    public final boolean mouseReleased(int mouseX, int mouseY, boolean leftButton) {
        boolean handled;
        if(handled = super.mouseReleased(mouseX, mouseY, leftButton)) {
            // A handled release also clears the delay and reruns scrolling right away.
            this.nextScrollTime = 0L;
            this.handleScrollInput();
        }

        return handled;
    }

    @Override
    public final void drawWidgets() {
        // A black fill at 0.4 alpha sits behind the rows, and the hover tooltip is drawn last so
        // it appears on top.
        Texture2.fillRect(this.background, this.offsetX, this.offsetY, this.width, this.height);
        super.drawWidgets();
        if(this.hoverTooltip != null) {
            this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }

    }
}
