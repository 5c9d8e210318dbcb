/*
 * Draws one row per unit whose requestGoods is set, showing its shield image, a request line, the
 * time left and how much of the requested goods or coins the city holds. draw recomputes the
 * height through layoutRequests on every call. onPress, onRelease, accepts and getTooltip all
 * treat a zero height as having no rows, so while no request is active the panel draws nothing and
 * ignores input. Clicks and tooltips map a y position back to a unit through
 * UnitManager.findUnitAt.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.UnitManager;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Textures;

// Panel listing the active requests: one row per request with its image, the request text,
// the time left and the amount we have. A double click on a row opens that request.
public final class RequestListPanel extends Widget {
  /**
   * Fixed width used for the background, the hit tests and getWidth.
   */
  private int panelWidth = 480;
  private int contentHeight;

  /**
   * Each row is three small-font lines tall, with a 10 pixel gap above every row and below the
   * last. For two units and a line height of 16 this gives 10 * 3 + 16 * 3 * 2 = 126.
   */
  public final void layoutRequests() {
    int total = UnitManager.countActiveUnits();
    if (total > 0) {
      this.contentHeight = 10 * (total + 1) + Textures.fontSmallRenderer.getLineHeight() * 3 * total;
    } else {
      this.contentHeight = 0;
    }
  }
  
  @Override
  public final int getWidth() {
    return this.panelWidth;
  }
  
  @Override
  public final int getHeight() {
    return this.contentHeight;
  }

  @Override
  public final void draw(int x, int y) {
    // Recomputed every frame so the background and getHeight follow the current count of active
    // units.
    layoutRequests();
    if (this.contentHeight > 0) {
      Noble request;
      Texture2.fillRect(Textures.panelBackground, x, y, this.panelWidth, this.contentHeight);
      int x1, y1;
      x1 = x + 10;
      y1 = y + 10;
      
      for (int i = 0; i < UnitManager.unitCount; i++) {
        if (UnitManager.units[i].requestGoods != -1) {
          request = UnitManager.units[i];
          int rowTop = y1;
          
          int h = Textures.fontSmallRenderer.getLineHeight() * 3;
          // The image is scaled to the row height at a 144 by 168 ratio, so a 48 pixel row gives
          // 48 * 144 / 168 = 41 pixels of width.
          int w = h * 144 / 168;
          // The image starts at the panel's left edge, the text right after it.
          x1 -= 10;
          request.shield.drawScaled(x1, y1, w, h);
          x1 += w;
          
          String str;
          if (UnitManager.isPlayerState(i)) {
            str = Strings.format("player.request.text_tribute", CityState.describeGoods(request.requestGoods, request.requestAmount), request.cityName);
            Textures.fontSmallRenderer.drawString(str, x1, y1, 0, 0);
          } else {
            str = Strings.format("player.request.text", CityState.describeGoods(request.requestGoods, request.requestAmount), request.cityName);
            Textures.fontSmallRenderer.drawString(str, x1, y1, 0, 0);
          }
          
          int m;
          y1 += Textures.fontSmallRenderer.getLineHeight();
          // Ticks left become a whole count, rounded to the nearest 3600 ticks. With 9000 ticks
          // left, 2.5 + 0.5 gives 3, and an overdue request gives zero or less.
          m = (int) ((float) (request.requestDeadline - CityState.getTick()) / 3600f + 0.5f);
          if (m <= 0) {
            str = Strings.translate("player.request.month0");
            Textures.fontSmallRenderer.drawString(str, x1, y1, 2, 0);
          } else if (m == 1) {
        	str = Strings.translate("player.request.month1");
            Textures.fontSmallRenderer.drawString(str, x1, y1, 2, 0);
          } else {
        	str = Strings.format("player.request.month2", m);
            Textures.fontSmallRenderer.drawString(str, x1, y1, (m <= 4 ? 3 : 0), 0);
          }
          
          int hasAmount;
          int f;
          y1 += Textures.fontSmallRenderer.getLineHeight();
          f = request.requestGoods;
          // Goods are counted across the city's buildings. A request for itemId0 is measured
          // against the coin total instead.
          if (f != Item.itemId0) {
            hasAmount = CityState.buildings.countGoods(f, request.requestAmount, false, false);
          } else {
            hasAmount = CityState.coins;
          }
          str = Strings.format("we_have", hasAmount);
          Textures.fontSmallRenderer.drawString(str, x1, y1, 0, 0);
          
          // Stepping from rowTop rather than adding to y1 keeps every row exactly three lines plus
          // the 10 pixel gap, the same size layoutRequests assumes.
          y1 = rowTop + Textures.fontSmallRenderer.getLineHeight() * 3;
          x1 = x + 10;
          y1 += 10;
        }
      }
    }
  }
  
  @Override
  public final boolean onPress(int x, int y, boolean leftButton) {
    if (this.contentHeight > 0) {
      int i;
      if (leftButton) {
        // A left click opens the request row found at y. The press is consumed whenever rows
        // exist, even when nothing is hit.
        if (y >= 10 && x >= 0 && x < this.panelWidth && (i = UnitManager.findUnitAt(y, 10)) >= 0) {
           CityState.gameScreen.startLoad(i);
        }
      }
      
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean onRelease(int x, int y, boolean leftButton) {
    // Releases are consumed whenever rows exist, the same as presses.
    if (this.contentHeight > 0) return true;
    return false;
  }
  
  @Override
  public final boolean accepts(int x, int y) {
    if (this.contentHeight > 0) return true;
    return false;
  }
  
  @Override
  public final TextPanel getTooltip(int x, int y) {
    int i;
    if (this.contentHeight > 0 && y >= 10 && x >= 0 && x < this.panelWidth) {
      i = UnitManager.findUnitAt(y, 10);
      // A negative index means no request row lies under y, so the tooltip is null.
      if (i >= 0) return UnitManager.units[i].infoPanel;
    }
    
    return null;
  }
}
