/*
 * Shows the current details of whichever troop sits in one troop slot of CityState. From the
 * troop's kind, the constructor builds one of two label sets: stat labels with tooltips and
 * ability icons for auxiliary units, or a description and a yields line for the rest. setBounds
 * places whichever set exists. onIdle rewrites the label texts on each call and closes the panel
 * once the slot is empty. Every close goes through the GameScene listener, and only a closable
 * panel has an ok button or handles keys and mouse buttons.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.ImageWidget;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.CityState;
import com.fenletec.data.Ability;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.UnitType;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;

// Panel showing a unit's info. Auxiliary units show level, hp, damage, armor, move speed, xp,
// morale and ability icons; other units show their name, status text and yields or carried goods.
// When closable, it has an ok button and closes on escape or a click inside it.
public final class UnitInfoPanel extends Screen {
  /**
   * The troop is looked up again by slot in onIdle and setBounds rather than kept, so the panel
   * follows the slot and notices when it empties.
   */
  private int slotIndex;
  
  /**
   * Null unless closable. Every place that adds or acts on it is guarded by closable.
   */
  private Button okButton;
  private boolean closable;
  
  private IconLabel titleLabel;
  private IconLabel descLabel;
  
  private IconLabel yieldsLabel;
  
  private IconLabel damageLabel;
  private IconLabel hpLabel;
  private IconLabel armorLabel;
  private IconLabel moveSpeedLabel;
  private IconLabel xpLabel;
  private IconLabel moraleLabel;
  /**
   * Fixed ten slots, filled from the front with icons for the abilities the unit can attack, the
   * rest null. setBounds skips the nulls.
   */
  private ImageWidget[] resourceIcons;
  
  private GameScene listener;
  
  public UnitInfoPanel(int troopSlot, boolean closable, GameScene listener) {
    this.listener = listener;
    this.closable = closable;
    // The slot must hold a troop when the panel is built, since p.kind is read below without a
    // null check.
    Person p = CityState.getTroop(troopSlot);
    this.slotIndex = troopSlot;
    
    titleLabel = new IconLabel("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
    
    if (this.closable) {
      okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
    } else {
      okButton = null;
    }
    
    // Only the labels of the chosen branch are created and the others stay null. onIdle and
    // setBounds branch on the same test, so they rely on the troop being auxiliary or not just as
    // it was here.
    if (UnitType.isAuxiliary(p.kind)) {
      // Each level adds 5% to both ends of the damage range, e.g. level 4 gives a factor of 1.2.
      float scale = 1.0f + p.level * 0.05f;
      // The lower end of the range comes from getAttackPower and the upper end from getDefense,
      // both scaled by the same level factor.
      float minDamage = UnitType.getAttackPower(p.kind) * scale;
      float maxDamage = UnitType.getDefense(p.kind) * scale;
      
      // Setup format for damage. No need to update it.
      int dmMin = (int) (minDamage + 0.5f);
      // Rounded to the nearest whole number, so a base of 7 at level 4 gives 8.4, shown as 8.
      int dmMax = (int) (maxDamage + 0.5f);
      damageLabel = new IconLabel(dmMin + " - " + dmMax, 0, Textures.fontBigRenderer, Textures.statIcons, 0, 5, null, 0);
      TextPanel damagePanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      damagePanel.addLine(Strings.translate("damage"), 0);
      damageLabel.setTooltip(damagePanel);
      
      // Setup format for total hp. Will set the label when needed.
      hpLabel = new IconLabel("", 0, Textures.fontBigRenderer, Textures.statIcons, 1, 5, null, 0);
      TextPanel hpPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      hpPanel.addLine(Strings.translate("hp"), 0);
      hpLabel.setTooltip(hpPanel);
      
      // Setup format for armor. No need to update it.
      armorLabel = new IconLabel(Integer.toString(UnitType.getArmor(p.kind)), 0, Textures.fontBigRenderer, Textures.statIcons, 2, 5, null, 0);
      TextPanel armorPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      armorPanel.addLine(Strings.translate("armor"), 0);
      armorPanel.addLine("", 0);
      armorPanel.addLine(Strings.translate("armor.desc"), 0);
      armorLabel.setTooltip(armorPanel);
      
      moveSpeedLabel = new IconLabel(GameTables.speedLabels[UnitType.getSupplyUse(p.kind)], 0, Textures.fontBigRenderer, Textures.statIcons, 3, 5, null, 0);
      TextPanel speedPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      speedPanel.addLine(Strings.translate("move_speed"), 0);
      moveSpeedLabel.setTooltip(speedPanel);

      // Experience is shown only for basic soldiers and mercenaries, and morale only for basic
      // soldiers. onIdle and setBounds skip a null label.
      if (UnitType.isBasicSoldier(p.kind) || p.kind == UnitType.mercenary) {
        xpLabel = new IconLabel("", 0, Textures.fontBigRenderer, Textures.statIcons, 4, 5, null, 0);
        TextPanel xpPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        xpPanel.addLine(Strings.translate("xp.desc"), 0);
        xpLabel.setTooltip(xpPanel);
      } else {
        xpLabel = null;
      }
      
      if (UnitType.isBasicSoldier(p.kind)) {
        moraleLabel = new IconLabel("", 0, Textures.fontBigRenderer, Textures.statIcons, 5, 5, null, 0);
        TextPanel moralePanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        moralePanel.addLine(Strings.translate("morale"), 0);
        moralePanel.addLine("", 0);
        moralePanel.addLine(Strings.translate("morale.desc"), 0);
        moraleLabel.setTooltip(moralePanel);
      } else {
        moraleLabel = null;
      }
      
      int index = 0;
      resourceIcons = new ImageWidget[10];
      for (int i = 0; i < Ability.count(); i++) {
        if (UnitType.canAttackTarget(p.kind, i)) {
          resourceIcons[index++] = Ability.createIcon(i);
        }
      }
      for (; index < 10; index++) resourceIcons[index] = null;
    } else {
      // Non-auxiliary troops get plain small-font labels with no icon or tooltip. onIdle fills in
      // their text.
      yieldsLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
      descLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
    }
  }

  @Override
  public final void onIdle() {
    /*
    Basic info:
      Non-Auxiliary = name, status, yields or carried goods.
      Auxiliary = name, level, hp, experience, morale.
     */
    Person p;
    // If the slot has emptied, the panel closes itself before any label is touched.
    if ((p = CityState.getTroop(slotIndex)) == null) {
      close();
      return;
    }
    if (UnitType.isAuxiliary(p.kind)) {
      // A cost of zero or less picks the p.name1 format and any positive cost picks p.name2. Both
      // take the display name and the level.
      if (UnitType.getCost(p.kind) <= 0) {
        titleLabel.text = Strings.format("p.name1", p.getDisplayName(), p.level);
      } else {
        titleLabel.text = Strings.format("p.name2", p.getDisplayName(), p.level);
      }
      hpLabel.text = p.hp + " / " + UnitType.getBuildTime(p.kind);
      int regionId = -1;
      // The owner unit's regionId feeds the xp threshold. A troop without an owner passes -1.
      if (p.ownerId != -1) regionId = UnitManager.units[p.ownerId].regionId;
      if (xpLabel != null) xpLabel.text = p.xp + " / " + UnitType.getExperience(p.kind, p.level, regionId);
      if (moraleLabel != null) moraleLabel.text = GameTables.formatMorale(p.getStrength());
    } else {
      titleLabel.text = p.getDisplayName();
      String text1, text2;
      if (p.kind == UnitType.settler) {
        // Settlers show stealCount times 50, so a count of 2 gives 100.
        text1 = Strings.format("p.grown", p.stealCount * 50);
      } else if (p.kind == UnitType.trader) {
        // Traders show 33 per stealCount, plus 34 when hasCurse is set. A count of 2 with the
        // curse gives 66 + 34 = 100.
        int amount = p.stealCount * 33;
        if (p.hasCurse) amount += 34;
        text1 = Strings.format("p.grown", amount);
      } else if (p.job.type != -1) {
        text1 = Factions.describe(p.job.type);
      } else {
        if (p.kind == UnitType.slinger || p.kind == UnitType.spyglass) {
          text1 = Strings.translate("p.desc1");
        } else if (p.kind == UnitType.paladin || p.kind == UnitType.spy) {
          text1 = Strings.translate("p.desc2");
        } else if (p.kind == UnitType.peasant) {
          if (!p.hasHorn) {
            // Progress in percent, kept between 0 and 99.
            int completion = (CityState.getTick() - p.spawnTime) * 100 / 10800;
            if (completion >= 100) {
              completion = 99;
            } else if (completion < 0) {
              completion = 0;
            }
            text1 = Strings.format("p.desc3", completion);
          } else {
            text1 = Strings.translate("p.decs4");
          }
        } else if (p.kind == UnitType.worker) {
          if (!p.hasHorn) {
            int completion = (CityState.getTick() - p.spawnTime) * 100 / 10800;
            if (completion >= 100) {
              completion = 99;
            } else if (completion < 0) {
              completion = 0;
            }
            text1 = Strings.format("p.desc5", completion);
          } else {
            text1 = Strings.translate("p.desc6");
          }
        } else if (p.kind == UnitType.shieldbearer && !p.settled) {
          // The shop stock is looked up by homeId. Its buying flag chooses between two texts that
          // both name its quality item, and a missing stock falls back to p.desc9.
          ShopStock squad = CityState.getShopStock(p.homeId);
          if (squad != null) {
            if (squad.buying) {
              text1 = Strings.format("p.desc7", Item.getName(squad.quality));
            } else {
              text1 = Strings.format("p.desc8", Item.getName(squad.quality));
            }
          } else {
            text1 = Strings.translate("p.desc9");
          }
        } else if (p.kind == UnitType.legionary) {
          text1 = Strings.translate("p.desc10");
        } else if (p.kind == UnitType.siegeWorkshop) {
          if (p.settled) {
            text1 = Strings.translate("p.desc10");
          } else {
            text1 = Strings.translate("p.desc11");
          }
        } else if (p.kind == UnitType.wagon) {
          text1 = Strings.translate("p.desc12");
        } else if (UnitType.isEconomic(p.kind) || UnitType.isAuxiliary(p.kind)) {
          text1 = "";
        } else {
          text1 = Strings.translate("p.desc9");
        }
      }
      descLabel.text = text1;
      
      // The fixed yields for these kinds are checked before carried goods, so they win even when
      // the troop carries something. Economic kinds never show carried goods. Other kinds show
      // them only when a type is set and the amount is positive.
      if (p.kind == UnitType.healer) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.sharedYield, true) + " x4" + ", " + Item.formatLabel(Item.healerYield, true) + " x4");
      } else if (p.kind == UnitType.catapult) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.sharedYield, true) + " x1" + ", " + Item.formatLabel(Item.peasantYield, true) + " x1");
      } else if (p.kind == UnitType.ballista) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.sharedYield, true) + " x1" + ", " + Item.formatLabel(Item.healerYield, true) + " x1");
      } else if (p.kind == UnitType.trebuchet) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.sharedYield, true) + " x1" + ", " + Item.formatLabel(Item.trebuchetYield, true) + " x1");
      } else if (p.kind == UnitType.worker && p.hasHorn) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.workerYield, true) + " x1");
      } else if (p.kind == UnitType.peasant && p.hasHorn) {
        text2 = Strings.format("p.yields", Item.formatLabel(Item.peasantYield, true) + " x1");
      } else if (!UnitType.isEconomic(p.kind) && p.carriedType != -1 && p.carriedAmount > 0) {
        text2 = Strings.format("p.carry", Item.formatLabel(p.carriedType, true) + " x" + p.carriedAmount);
      } else {
        text2 = "";
      }
      yieldsLabel.text = text2;
    }
  }

  @Override
  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    
    int x1 = 10, y1 = 10;
    addWidget(titleLabel, x1, y1);
    
    y1 += Textures.fontBigRenderer.getLineHeight() + 14;
    Person p;
    // With the slot empty, only the title and, if closable, the ok button are placed.
    if ((p = CityState.getTroop(slotIndex)) != null) {
      if (UnitType.isAuxiliary(p.kind)) {
        // The second column sits two fifths of the inner width to the right, so a 420 pixel panel
        // gives (400 << 1) / 5 = 160.
        int pw = ((this.width - 20) << 1) / 5;
        
        x1 = 10;
        addWidget(hpLabel, x1, y1);
        addWidget(damageLabel, x1 + pw, y1);
        
        y1 += Textures.statIcons.tileHeight + 10;
        addWidget(armorLabel, x1, y1);
        addWidget(moveSpeedLabel, x1 + pw, y1);

        y1 += Textures.statIcons.tileHeight + 10;
        if (xpLabel != null) addWidget(xpLabel, x1, y1);
        if (moraleLabel != null) addWidget(moraleLabel, x1 + pw, y1);
        
        y1 += Textures.statIcons.tileHeight + 10;
        x1 = 10;
        // Ability icons run left to right, each advancing x by its own width plus 10.
        for (int i = 0; i < 10; i++) {
          if (this.resourceIcons[i] == null) continue;
          addWidget(this.resourceIcons[i], x1, y1);
          x1 += this.resourceIcons[i].getWidth() + 10;
        }
      } else {
        if (descLabel != null) addWidget(descLabel, 10, y1);
        y1 += Textures.fontSmallRenderer.getLineHeight() + 10;
        addWidget(yieldsLabel, 10, y1);
      }
    }
    
    if (closable) {
      // The ok button is centred horizontally, with its bottom 14 pixels above the panel's bottom
      // edge.
      y1 = this.height - okButton.getHeight() - 14;
      x1 = (this.width - okButton.getWidth()) / 2;
      addWidget(okButton, x1, y1);
    }
  }

  @Override
  public final void onActivate(Pressable e) {
    // A panel that is not closable ignores every activation, including those from its own widgets.
    if (!closable) return;
    
    if (e == okButton) {
      close();
    }
  }

  @Override
  public final boolean onKey(int keyCode) {
    // Key code 1 closes a closable panel and is reported as handled. Any other key is reported as
    // unhandled.
    if (closable && keyCode == 1) {
      close();
      return true;
    }
    return false;
  }

  @Override
  public final boolean mouseReleased(int x, int y, boolean leftButton) {
    if (closable) {
      int localX = x - offsetX;
      int localY = y - offsetY;
      // A right button release anywhere inside the panel closes it. A left one, or one outside, is
      // passed to the base handler.
      if (!leftButton && localX >= 0 && localY >= 0 && localX < getWidth2() && localY < getHeight()) {
        close();
        return true;
      }
      return super.mouseReleased(x, y, leftButton);
    }
    return false;
  }

  @Override
  public final boolean mousePressed(int x, int y, boolean leftButton) {
    if (closable) {
      // Presses reach the child widgets only on a closable panel. Otherwise they are reported as
      // unhandled.
      if (super.mousePressed(x, y, leftButton)) return true;
    }
    return false;
  }

  @Override
  public final void drawWidgets() {
    // The frame is drawn first so the widgets land on top of it. The hover tooltip is drawn last,
    // at the mouse position, so nothing covers it.
    Textures.drawWindowFrame(offsetX, offsetY, width, height);
    super.drawWidgets();
    
    if (hoverTooltip != null) {
      hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
    }
  }
  
  /**
   * All closing paths end here and hand the panel to the listener: the ok button, key 1, a
   * non-left button release inside the panel and an emptied slot.
   */
  private void close() {
    listener.closeWindow(this);
  }
}
