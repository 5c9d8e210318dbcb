package com.fenletec.game.screens;

import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.build.SoldierRoster;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.SquadBadge;
import com.fenletec.world.building.Textures;

import java.util.Iterator;

/**
 * Grid of badges for non-disbanded, non-empty squads from CityState.armies. The field "rows" is
 * used as the number of cells per line, and "columns" as the number of lines.
 */
public final class ArmyGrid extends Widget
{
    private int contentWidth, contentHeight;
    private int columns = 0, rows = 0;
    private int armyCount = 0;

    private TextPanel tooltip2 = null;

    private int selectedIndex = -1;

    public ArmyGrid()
    {
        // Static cell size, shared by every ArmyGrid instance. Each new instance resets it.
        cellWidth = 64;
        cellHeight = 32 + Textures.unitBorderImage.tileHeight;
    }

    public final void setArmyCount(int count)
    {
        this.armyCount = count;
        // A new count invalidates the previous selection, because indices may no longer match.
        this.selectedIndex = -1;
        this.layoutGrid();
    }

    public final void layoutGrid()
    {
        this.tooltip2 = null;

        // When the count is zero or less, columns, rows and the content size keep their old
        // values.
        if ((this.armyCount <= 0)) return;

        // calculate numbers of cols and rows
        int min = CityState.armies.countNonEmpty();
        int max;
        int fitting;

        this.columns = 0;
        this.rows = 0;

        if ((min <= 0))
        {
            // nothing to display
            this.contentWidth = 0;
            this.contentHeight = 0;
            return;
        }

        // calculate numbers of columns and rows for given height
        max = this.cellHeight + 6;

        // armyCount acts as an available extent here. The 20 is the two 10-pixel margins and the 6
        // offsets the last gap. For example, (200 - 20 + 6) / (cellHeight + 6) gives the number of
        // cells that fit.
        fitting = (this.armyCount - 20 + 6) / max;
        if ((fitting <= 0)) fitting = 1;

        // Ceiling division of the squad count by the cells that fit. This gives the cells per
        // line, clamped to at least 1.
        this.rows = min / fitting;

        if ((min % fitting > 0))
        {
            this.rows++;
        }
        else
        {
            if ((this.rows <= 0)) this.rows = 1;
        }

        // Ceiling division again: the number of lines needed to hold min squads at "rows" per
        // line.
        this.columns = min / this.rows;

        if ((min % this.rows > 0))
        {
            this.columns++;
        }
        else
        {
            if ((this.columns <= 0)) this.columns = 1;
        }

        // Width comes from "rows" and height from "columns". Each includes 10-pixel margins and
        // 6-pixel gaps between cells.
        this.contentWidth = 10 + (this.cellWidth * this.rows) + 6 * (this.rows - 1) + 10;
        this.contentHeight = 10 + (this.cellHeight * this.columns) + 6 * (this.columns - 1) + 10;
    }

    @Override
    public final int getWidth()
    {
        return this.contentWidth;
    }

    @Override
    public final int getHeight()
    {
        return this.contentHeight;
    }

    public static int cellWidth;
    public static int cellHeight;

    @Override
    public final void draw(int x, int y)
    {
        // reject call if army list is empty
        if ((this.armyCount <= 0) || (this.columns <= 0) || (this.rows <= 0)) return;

        // draw list background
        Texture2.fillRect(Textures.panelBackground, x, y, this.contentWidth, this.contentHeight);

        // show armies
        int columns = this.columns;
        int rows = this.rows;
        int baseX = x;
        int baseY = y;

        // display all composition slots
        int x1;
        int y1;
        SoldierRoster group = CityState.armies;
        Squad w1;
        int nCol;

        x1 = baseX + 10;
        y1 = baseY + 10;
        nCol = 0;

        Iterator iterator = group.iterator();
        while (iterator.hasNext()) {
            w1 = (Squad) iterator.next();

            // skip empty entries
            if ((w1.done)) continue;
            // The skip rules must match countNonEmpty, or the badges overflow the computed panel
            // size.
            if ((w1.memberCount <= 0)) continue;

            // draw cell
            SquadBadge.render(w1, x1, y1, this.cellWidth);

            // advance to next column
            nCol++;

            // Wrap after "rows" badges. This matches the layout in layoutGrid.
            if ((nCol >= rows))
            {
                x1 = baseX + 10;
                y1 += this.cellHeight + 6;
                nCol = 0;
            }
            else
            {
                x1 += this.cellWidth + 6;
            }
        }
    }

    @Override
    public final boolean onPress(int x, int y, boolean leftButton)
    {
        // reject call if army list is empty
        if ((this.armyCount <= 0) || (this.columns <= 0) || (this.rows <= 0)) return false;

        SoldierRoster group = CityState.armies;
        Squad w1;
        Squad w4;
        int index1;
        boolean selected;
        boolean locked;
        int nCol;
        Squad w5;

        // check if the press was handled internally (if yes, no action is required)
        int cols = this.columns;
        w1 = group.findAt(x, y, this.rows);
        // A press on empty space still counts as handled.
        if ((w1 == null)) return true;

        if (GameDisplay.isShiftDown())
        {
            // select/deselect multiple
            group = CityState.armies;
            w4 = CityState.getArmy(this.selectedIndex);

            // No previous anchor, or the same squad pressed again: toggle just this squad.
            if (w4 == null || w4 == w1)
            {
                // requested group is empty or one entry is selected twice
                w1.setReady(!w1.isIdle());

                // isIdle is read back as the ready/selected state. The anchor is kept only while
                // the squad stays selected.
                if (!w1.isIdle())
                    index1 = -1;
                else
                {
                    w1.toggleLock();
                    index1 = w1.slot;
                }
            }
            else
            {
                // both entries are valid, select range
                nCol = 0;
                locked = false;
                Iterator iterator = group.iterator();
                while (iterator.hasNext()) {
                    w5 = (Squad) iterator.next();

                    // skip empty entries
                    if (w5.done) continue;

                    // Captures the state before any change, so the lock goes only to a squad that
                    // newly became selected.
                    selected = w5.isIdle(); //remember last state

                    // check if to (de)select
                    if ((w5 == w1 || w5 == w4))
                    {
                        // identified one of the two ends, start/stop selection
                        if ((nCol == 0))
                        {
                            // start range selection
                            nCol = 1;
                        }
                        else if ((nCol == 1))
                        {
                            // stop selection after processing this element
                            nCol = 2;
                        }

                        // Both endpoints always end up selected. Squads between them are selected
                        // and all others are cleared.
                        w5.setReady(true);
                    }
                    else
                    {
                        // set selection state within range
                        w5.setReady(nCol == 1);
                    }

                    // lock the first entry that became selected
                    if (w5.isIdle() && !selected && !locked)
                    {
                        w5.toggleLock();
                        locked = true;
                    }
                }

                // The pressed squad becomes the anchor for the next shift-click range.
                index1 = w1.slot;
            }

            this.selectedIndex = index1;
        }
        else
        {
            // select or swap entry
            this.selectedIndex = group.toggleSelect(w1, GameDisplay.isCtrlDown(), true);
        }

        return true;
    }

    @Override
    public final boolean onRelease(int x, int y, boolean leftButton)
    {
        // reject call if army list is empty
        if ((this.armyCount <= 0) || (this.columns <= 0) || (this.rows <= 0)) return false;

        return true;
    }

    @Override
    public final boolean accepts(int x, int y)
    {
        // reject call if army list is empty
        if ((this.armyCount <= 0) || (this.columns <= 0) || (this.rows <= 0)) return false;

        SoldierRoster group = CityState.armies;
        Squad w1;

        // identify shown army under cursor (if any)
        int cols = this.columns;
        w1 = group.findAt(x, y, this.rows);
        // The tooltip is kept from the last hit. Hovering over empty space does not clear it, and
        // only layoutGrid resets it.
        if ((w1 != null)) this.tooltip2 = w1.panel;

        return true;
    }

    @Override
    public final TextPanel getTooltip(int x, int y)
    {
        return this.tooltip2;
    }
}
