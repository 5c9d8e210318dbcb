/*
 * Panel of stock and balance for each stackable item type the city holds or has goods of, arranged
 * in columns that fit a given height. setAvailableHeight stores the height and runs layoutList,
 * which fills the parallel names, values, valueKinds and present arrays and works out the rows per
 * column and the panel size. draw and getTooltip walk the same arrays in index order and start a
 * new column after rowsPerColumn shown rows. Nothing is laid out or drawn until a positive height
 * has been set.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;
import com.fenletec.world.building.Textures;

public final class ResourceList extends Widget
{
    private final static int ROW_WIDTH = 164;
    private final static int ROW_GAP = 32;

    private int contentWidth, contentHeight;
    private String[] names;
    private String[] values;
    private int[] valueKinds;
    private boolean[] present;
    private int rowsPerColumn;
    private int availableHeight;

    public ResourceList()
    {
        // The arrays are indexed by item type and sized once from Item.count(), which layoutList,
        // draw and getTooltip read again as their loop bound.
        int count = Item.count();
        this.names = new String[count];
        this.values = new String[count];
        this.valueKinds = new int[count];
        this.present = new boolean[count];

        this.rowsPerColumn = 0;
        this.availableHeight = 0;
    }

    public final void setAvailableHeight(int value)
    {
        this.availableHeight = value;
        this.layoutList();
    }

    public final void layoutList()
    {
        int count, rowHeight, currentRow;
        int currentY;

        // reject empty list data
        if (this.availableHeight <= 0) return;

        // calculate list size
        this.rowsPerColumn = 0;
        this.contentHeight = 0;
        count = Item.count();
        // Each row is the label tile height plus 6, so a 26-pixel tile gives 32-pixel rows.
        rowHeight = Textures.labelBackImage.tileHeight + 6;
        currentY = 10 + 4;
        currentRow = 0;
        this.contentWidth = ROW_WIDTH;

        byte index1;
        int value;

        // add all item types
        for (index1 = 0; index1 < count; index1++)
        {
            // hide entry by default
            this.present[index1] = false;
            // Hiding every entry first means a type dropped here also disappears from draw and
            // getTooltip after a relayout.
            if (!Item.isStackable(index1)) continue;

            value = CityState.buildings.getStock(index1, 1048576, false, false);

            // A type with zero stock still shows when hasGoods reports goods for it.
            if ((value == 0) && !CityState.hasGoods(index1))
            {
                // remove item types with no stock
                continue;
            }

            // display item
            this.present[index1] = true;

            // check if to add new line
            if ((currentY + rowHeight > this.availableHeight))
            {
                // save column height and start with new column
                this.contentHeight = currentY;
                // A row that would pass availableHeight starts a new column, and the panel grows
                // by 196 pixels; with height 200 and 32-pixel rows, rows start at 14, 46, 78, 110
                // and 142, and the sixth wraps because 174 + 32 = 206 exceeds 200.
                this.rowsPerColumn = currentRow;
                currentY = 10 + 4;
                currentRow = 0;
                this.contentWidth += ROW_WIDTH + ROW_GAP;
            }

            // add entry
            this.names[index1] = Item.getIconVariant(index1) + " " + Integer.toString(value);
            // value switches here from the stock, already written into the name, to the city's
            // balance for this type.
            value = CityState.getBalance(index1);

            if (value > 0)
            {
                // display production excess
                this.valueKinds[index1] = 1;
                this.values[index1] = "+" + Integer.toString(value);
            }
            else if (value < 0)
            {
                // display production shortage
                this.valueKinds[index1] = 2;
                this.values[index1] = Integer.toString(value);
            }
            else
            {
                this.values[index1] = "";
            }

            // advance to next line
            currentY += rowHeight;
            currentRow++;
        }

        // adjust borders
        this.rowsPerColumn = Utils.max(currentRow, this.rowsPerColumn);
        this.contentHeight = Utils.max(currentY, this.contentHeight);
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

    @Override
    public final void draw(int x, int y)
    {
        // reject call if list is empty
        if ((this.rowsPerColumn <= 0) || (this.availableHeight <= 0)) return;

        // draw list background
        Texture2.fillRect(Textures.panelBackground, x, y, this.contentWidth, this.contentHeight);

        // loop over dataset to draw all entries
        byte index1;
        int count;
        int column;
        int x1;
        int x2;
        int y1;

        index1 = 0;
        count = Item.count();
        x1 = x + 10;
        x2 = x + ROW_WIDTH - 10;

        // Each outer pass draws one column, its text offset down by half the difference between
        // the label tile height and the font height.
        while (index1 < count)
        {
            // start at top of column
            y1 = y + 10 + (Textures.labelBackImage.tileHeight - Textures.fontSmallRenderer.init()) / 2;
            column = 0;

            // column counts shown rows rather than indices, so hidden types take no space and
            // every column holds up to rowsPerColumn entries.
            while ((index1 < count) && (column < this.rowsPerColumn))
            {
                if ((this.present[index1]))
                {
                    // display entry
                    Textures.fontSmallRenderer.drawText(this.names[index1], x1, y1, 0, 0);
                    // Values are drawn at x2, 10 pixels before the row's end, with valueKinds as
                    // the third drawText argument (1 for a surplus, 2 for a shortage).
                    Textures.fontSmallRenderer.drawText(this.values[index1], x2, y1, this.valueKinds[index1], 1);

                    // advance
                    y1 += (Textures.labelBackImage.tileHeight + 6);
                    column++;
                }

                index1++;
            }

            // advance to next column
            x1 += ROW_WIDTH + ROW_GAP;
            x2 += ROW_WIDTH + ROW_GAP;
        }
    }

    /**
     * The widget claims every press, release and hover that reaches it.
     */
    @Override
    public final boolean onPress(int x, int y, boolean leftButton)
    {
        return true;
    }

    @Override
    public final boolean onRelease(int x, int y, boolean leftButton)
    {
        return true;
    }

    @Override
    public final boolean accepts(int x, int y)
    {
        return true;
    }

    @Override
    public final TextPanel getTooltip(int x, int y)
    {
        // reject call if list is empty
        if ((this.rowsPerColumn <= 0) || (this.availableHeight <= 0)) return null;

        // loop over dataset to find the entry under the cursor
        byte index1;
        int count;
        int column;
        int x1;
        int y1;

        index1 = 0;
        count = Item.count();
        // Hit testing repeats the draw walk without the widget origin, so x and y are taken
        // relative to the widget's top-left corner.
        x1 = 10;

        while (index1 < count)
        {
            // start at top of column
            y1 = 10 + (Textures.labelBackImage.tileHeight - Textures.fontSmallRenderer.init() - 6) / 2;
            column = 0;

            while ((index1 < count) && (column < this.rowsPerColumn))
            {
                if ((this.present[index1]))
                {
                    // check if mouse hovers over row
                    if ((x >= x1) && (x < x1 + ROW_WIDTH))
                    {
                        // Each row's hit band is the tile height plus 3 tall, starting from an
                        // offset that subtracts 6 more than draw's text offset.
                        if ((y >= y1) && (y < y1 + (Textures.labelBackImage.tileHeight + 3)))
                        {
                            // The first shown row under the cursor returns its item type's
                            // description panel.
                            return Item.getDescription(index1);
                        }
                    }

                    // advance
                    y1 += (Textures.labelBackImage.tileHeight + 6);
                    column++;
                }

                index1++;
            }

            // advance to next column
            x1 += ROW_WIDTH + ROW_GAP;
        }

        // no hit found
        return null;
    }
}
