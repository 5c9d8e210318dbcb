/*
 * Lets the player send goods to, or request goods from, the noble at
 * UnitManager.units[playerIndex], one good per row, with up to five rows. Row 0 is always coins.
 * The other rows come from open CityState.garrisons entries for this partner and direction. Each
 * row holds a step count in quantities; Item.getSlotWeight turns it into the actual amount. The
 * constructor builds the rows and calls setBounds, which places them and calls refresh. Every
 * later press also reruns refresh to update the enabled states and tooltips. Pressing a row's
 * action button either pays the goods or records a pending request, then close reopens the
 * partner's panel on the parent.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.data.Item;
import com.fenletec.build.CityState;
import com.fenletec.build.TradeStockList;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;

import java.util.Iterator;

public final class GiftDialog extends Screen {

  /**
   * The parent display; close notifies it and reopens the partner's panel on it.
   */
  private GameDisplay screen;
  
  /**
   * Index into UnitManager.units; it is also compared with ShopStock.itemId when rows are
   * collected.
   */
  private int playerIndex;
  private boolean sending;
  /**
   * Parallel per-row arrays share one index; a good id of -1 marks an empty row whose widgets are
   * null.
   */
  private byte[] goodIds;
  private int[] stockLevels;
  /**
   * Step counts, not amounts: refresh keeps them between 0 and 3 by disabling minus at 0 and plus
   * at 3.
   */
  private int[] quantities;
  
  private IconLabel titleLabel;
  private IconLabel resourceLabel;
  private IconLabel stocksLabel;
  private IconLabel amountLabel;
  private IconLabel[] resourceNameLabels;
  private IconLabel[] amountLabels;
  private TextLabel[] valueFields;
  private ToggleButton[] minusButtons;
  private ToggleButton[] plusButtons;
  private Button[] actionButtons;
  private Button cancelButton;
  
  
  /**
   * Create a GiftDialog.
   */
  public GiftDialog(int noble, boolean send, GameDisplay target) {
    int width = 512;
    int height = 350;
    ShopStock stock = null;
    screen = target;
    playerIndex = noble;
    sending = send;
    // Used only for the city name in the title.
    Noble target2 = UnitManager.units[playerIndex];
    // Create widgets
    String whatBtnText;
    if (sending) {
      titleLabel = new IconLabel(
        Strings.format("gift.send_to", target2.cityName),
        0, Textures.fontBigRenderer,
        null, 0, 0, null, 0);
      whatBtnText = Strings.translate("send");
    } else {
      titleLabel = new IconLabel(
        Strings.format("gift.request_from", target2.cityName),
        0, Textures.fontBigRenderer,
        null, 0, 0, null, 0);
      whatBtnText = Strings.translate("request");
    }
    resourceLabel = new IconLabel(
      Strings.translate("resource"), 0, 
      Textures.fontBigRenderer, null, 0, 0,
      null, 0);
    stocksLabel = new IconLabel(
      Strings.translate("stocks"), 0, 
      Textures.fontBigRenderer, null, 0, 0,
      null, 0);
    amountLabel = new IconLabel(
      Strings.translate("amount"), 0, 
      Textures.fontBigRenderer, null, 0, 0,
      null, 0);
    // Collect data
    goodIds = new byte[5];      
    stockLevels = new int[5];
    quantities = new int[5];
    resourceNameLabels = new IconLabel[5];
    amountLabels = new IconLabel[5];
    valueFields = new TextLabel[5];
    minusButtons = new ToggleButton[5];
    plusButtons = new ToggleButton[5];
    actionButtons = new Button[5];
    for (int i = 0; i < 5; i++) {
      goodIds[i] = -1;
      quantities[0] = 0;
    }
    // Row 0 is the coin row; its stock is CityState.coins rather than a count of goods in
    // buildings.
    goodIds[0] = Item.itemId0;
    stockLevels[0] = CityState.coins;
    TradeStockList list = CityState.garrisons;
    // Starts at 1 because row 0 is taken, and the loop stops at the limit of 5, so at most four
    // entries are added. resources and goods both point at goodIds, so the writes below fill
    // goodIds.
    int count = 1;
    int partner = playerIndex;
    byte[] resources = goodIds;
    boolean involved = sending;
    byte[] goods = resources;
    int limit = 5;
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      stock = (ShopStock)iterator.next();
      if (stock.done) {
        continue;
      }
      // Skip entries for the other direction or another partner
      if (stock.buying != involved) {
        continue;
      }
      if (stock.itemId != partner) {
        continue;
      }
      // A quality of -1 would look like an empty row, so such entries are skipped.
      if (stock.quality == -1) {
        continue;
      }      
      // The entry's quality is stored as the row's good id.
      goods[count] = stock.quality;
      count++;
      if (count >= limit) {
        break;
      }
    }
    for (int i = 0; i < 5; i++) {
      // Empty rows keep null widgets, and setBounds tests resourceNameLabels for null to skip
      // them.
      if (goodIds[i] == -1) {
        resourceNameLabels[i] = null;
        amountLabels[i] = null;
        valueFields[i] = null;
        minusButtons[i] = null;
        plusButtons[i] = null;
        actionButtons[i] = null;
        continue;
      }
      if (goodIds[i] != Item.itemId0) {
        // Non-coin rows show the total of that good counted across CityState.buildings.
        stockLevels[i] = CityState.buildings.countGoods(
          goodIds[i], 
          1048576, false, false);          
      }
      resourceNameLabels[i] = new IconLabel(
        Item.formatLabel(goodIds[i], true), 0, 
        Textures.fontSmallRenderer, null, 0, 0,
        null, 0);
      amountLabels[i] = new IconLabel(
        Integer.toString(stockLevels[i]), 0,
        Textures.fontSmallRenderer, null, 0, 0,
        null, 0);
      // The field is 70 wide, which matches the 70-pixel column that setBounds leaves between the
      // minus and plus buttons.
      valueFields[i] = new TextLabel(
        Integer.toString(Item.getSlotWeight(goodIds[i], quantities[i])), 0,
        Textures.fontSmallRenderer, null, 0, 0,
        70, Textures.toggleSprite.tileHeight);
      minusButtons[i] = new ToggleButton(
        Textures.toggleSprite, 0, 1,
        Textures.toggleOverlay, 0);
      plusButtons[i] = new ToggleButton(
        Textures.toggleSprite, 0, 1,
        Textures.toggleOverlay, 1);          
      actionButtons[i] = new Button(
        Textures.smallButtonFrames, 0, 1,
        whatBtnText, Textures.fontSmallRenderer, 
        0);      
    }
    cancelButton = new Button(
      Textures.buttonSprite, 0, 1,
      Strings.translate("cancel"), Textures.fontSmallRenderer,
      0);
    // Must follow widget creation; setBounds also runs refresh, which sets the first enabled
    // states and tooltips.
    setBounds(
      (GameDisplay.virtualWidth - width) / 2, 
      (GameDisplay.virtualHeight - height) / 2, 
      width, height);
  }
  

  /**
   * Implements Screen.onIdle().
   */
  @Override
  public final void onIdle() {
  }
  

  /**
   * Implements Screen.setBounds().
   */
  @Override
  public final void setBounds(int x, int y, int width, int height) {
    int xOffset = 0;
    int yOffset = 0;

    super.setBounds(x, y, width, height);
    // Title
    xOffset = 10;
    yOffset = 10;
    addWidget(titleLabel, xOffset, yOffset);
    // Table headers
    yOffset += 14 + Textures.fontBigRenderer.lineHeight();
    addWidget(resourceLabel, 10, yOffset);
    // Right-aligned to x = 180, the same edge used for each row's stock figure.
    xOffset = 180 - stocksLabel.getWidth();
    addWidget(stocksLabel, xOffset, yOffset);
    // Centers the header over the 70-wide value field, which starts right after a toggle-width
    // minus button at x = 205.
    xOffset = 205 + Textures.toggleSprite.tileWidth + 
      ((70 - amountLabel.getWidth()) / 2);
    addWidget(amountLabel, xOffset, yOffset);
    // Table rows
    yOffset += 10 + Textures.fontBigRenderer.lineHeight();
    for (int i = 0; i < 5; i++) {
      // Align by center
      int nameY = yOffset + 
        ((Textures.smallButtonFrames.tileHeight -
          Textures.fontSmallRenderer.lineHeight()) / 2);
      int buttonY = yOffset + 
        ((Textures.smallButtonFrames.tileHeight -
          Textures.toggleSprite.tileHeight) / 2);
      // A populated row?
      if (resourceNameLabels[i] == null) {
        continue;
      }
      addWidget(resourceNameLabels[i], 10, nameY);
      addWidget(amountLabels[i], 
        180 - amountLabels[i].getWidth(), nameY);
      addWidget(minusButtons[i], 205, buttonY);
      addWidget(valueFields[i], 
        205 + minusButtons[i].getWidth(), buttonY);
      addWidget(plusButtons[i], 
        205 + minusButtons[i].getWidth() + 70, buttonY);
      addWidget(actionButtons[i], 365, yOffset);
      // The row advances only for populated rows, so empty rows leave no gap.
      yOffset += Textures.smallButtonFrames.tileHeight + 6;  
      // Disable the row when the stock cannot cover the smallest gift
      if ((sending) && 
          (stockLevels[i] < Item.getSlotWeight(goodIds[i], 0))) {
        minusButtons[i].setEnabled(false);
        valueFields[i].setEnabled(false);
        plusButtons[i].setEnabled(false);
        actionButtons[i].setEnabled(false);
      }
    }
    // Center cancel button
    xOffset = (this.width - cancelButton.getWidth()) / 2;
    yOffset = this.height - cancelButton.getHeight() - 14;
    addWidget(cancelButton, xOffset, yOffset);
    // Synchronise parameters
    refresh();
  }


  /**
   * Implements Screen.onActivate().
   */
  @Override
  public final void onActivate(Pressable button) {
    if (button == cancelButton) {
      close();
      return;
    }
    // A null press does nothing and skips refresh.
    if (button != null) {
      for (int i = 0; i < 5; i++) {
        // Minus and plus only change the step. The loop goes on, and refresh afterwards re-enables
        // or disables the buttons, which is what keeps steps within range.
        if (button == minusButtons[i]) {
          quantities[i] -= 1;
          continue;
        }
        if (button == plusButtons[i]) {
          quantities[i] += 1;
        } else if (button == actionButtons[i]) {
          // Send the gift, or record the request with the current tick
          Noble target = UnitManager.units[playerIndex];
          byte resource = goodIds[i];
          // The amount comes from the row's step at the moment of the press.
          int update = Item.getSlotWeight(goodIds[i], quantities[i]);
          if (sending) {
            target.payGoods(resource, update, true);
          } else {
            // A request moves no goods here; it only stores the good, the amount and the current
            // tick on the noble.
            target.pendingKind = resource;
            target.reserve = update;
            target.supply = CityState.getTick();
          }
          close();
          return;
        }
      }
      // Runs after any non-null press that did not close, even one that matched no row.
      refresh();
    }
  }

  
  /**
   * Implements Screen.drawWidgets().
   */
  @Override
  public final void drawWidgets() {
    Textures.drawWindowFrame(offsetX, offsetY, width, height);
    super.drawWidgets();
    if (hoverTooltip != null) {
      hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
    }
  }


  /**
   * Implements Screen.onKey().
   */
  @Override
  public final boolean onKey(int key) {
    // Key 1 closes the dialog if no widget took it
    if (!super.onKey(key)) {
      if (key == 1) {
        close();
        return true;
      }
    }
    return false;
  }


  /**
   * Implements Screen.mousePressed().
   */
  @Override
  public final boolean mousePressed(int x, int y, boolean leftButton) {
    // A right click inside the window area closes it
    int localX = x - offsetX;
    int localY = y - offsetY;
    // Bounds use getWidth2() and getHeight(). A right click outside them, and any left click, go
    // to the superclass.
    if (!leftButton) {
      // A right click anywhere inside the window closes it; left clicks reach the widgets.
      if ((localX >= 0) && (localY >= 0) && (localX < getWidth2()) && 
          (localY < getHeight())) {
        close();
        return true;
      }
    }
    return super.mousePressed(x, y, leftButton);
  }


  /**
   * Update controls and active buttons.
   */
  private void refresh() {
    for (int i = 0; i < 5; i++) {
      if (goodIds[i] == -1) {
        continue;
      }
      // Rows disabled in setBounds are skipped so they stay disabled.
      if ((sending) && 
          (stockLevels[i] < Item.getSlotWeight(goodIds[i], 0))) {
        continue;
      }
      minusButtons[i].setEnabled(quantities[i] > 0);
      // Plus stays enabled below step 3: always when requesting, and when sending only if stock
      // covers the next step's amount. For example, at step 2 with 40 in stock and a next amount
      // of 50, plus is disabled.
      if (quantities[i] < 3) {
        plusButtons[i].setEnabled((!sending) || 
          (stockLevels[i] >= Item.getSlotWeight(goodIds[i], quantities[i] + 1)));
      } else {
        plusButtons[i].setEnabled(false);
      }
      // The field shows the amount, not the step.
      valueFields[i].text = 
        Integer.toString(Item.getSlotWeight(goodIds[i], quantities[i]));
      // Show the expected outcome as a tooltip
      TextPanel tooltip = new TextPanel(
        Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      int amount = Item.getSlotWeight(goodIds[i], quantities[i]);
      if (sending) {
        // When sending, a positive modifierAmount of kind 0 shows the bonus line; otherwise the
        // no-bonus line is shown.
        int tip = UnitManager.units[playerIndex].modifierAmount(
          (byte)0, goodIds[i], amount, true);
        if (tip > 0) {
          tooltip.addLine(
            Strings.format("get.opinion_bonus", Integer.valueOf(tip)),
            1);
        } else {
          tooltip.addLine(
            Strings.translate("get.no_opinion_bonus"),
            2);
        }
      } else {
        // For a request, successChance picks a label and weight from GameTables. In German, "
        // nicht" is appended when the value is under 50.
        int opinion = UnitManager.units[playerIndex].successChance(
          playerIndex, 0, goodIds[i], amount);
        String suffix = "";
        if ((Strings.isGerman) && (opinion < 50)) {
          suffix = " nicht";
        }
        tooltip.addLine(
          Strings.format("gift.accept", GameTables.getProbLabel(opinion), suffix),
          GameTables.getProbWeight(opinion));
        // Opinion penalty of the request
        tooltip.addLine("", 0);
        int tip = UnitManager.units[playerIndex].modifierAmount(
          (byte)1, goodIds[i], amount, false);
        tooltip.addLine(
          Strings.format("get.opinion_penalty", Integer.valueOf(tip)),
          2);
      }
      actionButtons[i].setTooltip(tooltip);
    }
  }


  /**
   * Close the window and reopen the partner's panel on the parent screen.
   */
  private void close() {
    // The parent is notified first; a GameScene then reopens its quest panel and a WorldMapScreen
    // its details for this noble. Any other parent gets only the notification.
    screen.onInputEvent(this);
    if (screen instanceof GameScene) {
      ((GameScene)screen).openQuestPanel(playerIndex);
    } else if (screen instanceof WorldMapScreen) {
      ((WorldMapScreen)screen).openDetails(playerIndex);
    }
  }  
}
