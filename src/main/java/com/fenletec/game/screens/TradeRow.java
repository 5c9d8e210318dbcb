/*
 * Draws one row of the trade list in one of two forms: a header of four big-font column titles, or
 * an offer row built from a ShopStock. An offer row shows a check box, the item name, the seller's
 * shield and city name, the price and a bought/stock count. The width is split into four equal
 * columns at width/4 steps. Selection is not held in the row but in the offer's announced flag, so
 * it reads and writes the shared ShopStock directly, and header rows can never be selected.
 */
package com.fenletec.game.screens;

import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;
import com.fenletec.data.Item;
import com.fenletec.build.CityState;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.UnitManager;
import com.fenletec.ui.Widget;
import com.fenletec.ui.Selectable;
import com.fenletec.ui.TextPanel;

public final class TradeRow extends Widget implements Selectable {
    /**
     * This is the group number returned by getGroup, assigned by the window when rows are created.
     */
    private int index;
    private int width;
    private int height;
    private String itemName;
    private String location;
    /**
     * The texts are formatted once at construction; later changes to the offer's price or totals
     * do not show until the row is rebuilt.
     */
    private String stockText;
    /**
     * Non-null only for header rows; draw uses it to choose the header form.
     */
    private String[] columns;
    private ShopStock offer;

    public TradeRow(ShopStock offer, int width, int rowHeight, int index) {
        super();
        this.offer = offer;
        this.width = width;
        this.height = 30;
        this.index = index;
        this.columns = null;
        this.itemName = Item.formatLabel(this.offer.quality, true);
        this.location = CityState.formatGoldAmount(this.offer.price);
        this.stockText = this.offer.recentTotal() + " / " + this.offer.quantity;
    }

    public TradeRow(String first, String second, String third, String fourth, int width, int rowHeight, int index) {
        super();
        this.offer = null;
        this.width = width;
        this.height = 30;
        this.index = index;
        this.itemName = null;
        this.location = null;
        this.stockText = null;
        this.columns = new String[4];
        this.columns[0] = first;
        this.columns[1] = second;
        this.columns[2] = third;
        this.columns[3] = fourth;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final void draw(int left, int top) {
        int secondColumn = left + this.width / 4;
        int thirdColumn = secondColumn + this.width / 4;
        int fourthColumn = thirdColumn + this.width / 4;
        if(this.columns != null) {
            // Header text sits at the bottom of the 30 px row: top plus 30 minus the big-font line
            // height.
            int headerY = top + (this.height - Textures.fontBigRenderer.lineHeight());
            Textures.fontBigRenderer.drawText(this.columns[0], left, headerY, 0, 0);
            Textures.fontBigRenderer.drawText(this.columns[1], secondColumn, headerY, 0, 0);
            Textures.fontBigRenderer.drawText(this.columns[2], thirdColumn, headerY, 0, 0);
            Textures.fontBigRenderer.drawText(this.columns[3], fourthColumn, headerY, 0, 0);
        } else {
            Texture2.fillRect(Textures.panelBackground, left, top, this.width, this.height);
            int centerY = top + this.height / 2;
            Textures.checkSprite.drawSprite(this.isSelected()?1:0, left, centerY - Textures.checkSprite.tileHeight / 2);
            left += Textures.checkSprite.tileWidth + 5;
            // The shield is 4 px taller than the row and centered, so it spills 2 px above and
            // below; its width follows 144:168, so a height of 34 gives a width of 29.
            int iconHeight = this.height + 4;
            int iconY = centerY - iconHeight / 2;
            int textY = centerY - Textures.fontSmallRenderer.lineHeight() / 2;
            Textures.fontSmallRenderer.drawText(this.itemName, left, textY, 0, 0);
            // portrait keeps a 144:168 aspect ratio
            int iconWidth = iconHeight * 144 / 168;
            // offer.itemId indexes UnitManager.units to find the seller, whose shield and city
            // name are drawn.
            Noble noble = UnitManager.units[this.offer.itemId];
            noble.shield.drawScaled(secondColumn, iconY, iconWidth, iconHeight);
            Textures.fontSmallRenderer.drawText(noble.cityName, secondColumn + (iconWidth + 5), textY, 0, 0);
            Textures.fontSmallRenderer.drawText(this.location, thirdColumn, textY, 0, 0);
            Textures.fontSmallRenderer.drawText(this.stockText, fourthColumn, textY, 0, 0);
        }

    }

    @Override
    public final boolean onPress(int mouseX, int mouseY, boolean leftButton) {
        // A left click toggles selection; on a header row setSelected does nothing, so the row
        // stays unchecked.
        if(leftButton) {
            this.setSelected(!this.isSelected());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onRelease(int mouseX, int mouseY, boolean leftButton) {
        return false;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public final boolean accepts(int mouseX, int mouseY) {
        return true;
    }

    @Override
    public final boolean isSelected() {
        return this.offer != null?this.offer.announced:false;
    }

    @Override
    public final void setSelected(boolean selected) {
        if(this.offer != null) {
            this.offer.announced = selected;
        }

    }

    @Override
    public final int getGroup() {
        return this.index;
    }

    @Override
    public final TextPanel getTooltip(int localX, int localY) {
        if(this.offer != null) {
            int iconLeft = this.width / 4;
            int iconWidth = (this.height + 4) * 144 / 168;
            // A tooltip is returned only over the shield: x from width/4 to width/4 + 29, the same
            // 34 px high icon as in draw, with y inside the row; elsewhere, and on header rows,
            // there is none.
            if(localX >= iconLeft && localX < iconLeft + iconWidth && localY >= 0 && localY < this.height) {
                return UnitManager.units[this.offer.itemId].infoPanel;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
