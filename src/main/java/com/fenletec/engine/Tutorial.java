/*
 * Drives a twenty-step city-building tutorial kept in static state: step is the current step, and
 * started records whether that step's window has been shown. runSteps checks the current step's
 * goals against city counts, advancing through setStep until a goal is unmet, and fills the text
 * panel with one line per goal. setStep with notify rebuilds the HUD panel and refreshes the
 * city's building references; begin then shows the step's message window once. read and write
 * persist step and started in the same order, and initPanel must run before runSteps uses the
 * panel.
 */
package com.fenletec.engine;

import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.ui.TextPanel;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameScene;
import com.fenletec.game.screens.GameHudPanel;
import com.fenletec.game.screens.MessageScreen;
import com.fenletec.world.building.Textures;

public class Tutorial {
   public int offsetX;
   public int offsetY;
   /**
    * Steps 0 to 18 have goals and 19 is the last; a negative value turns the tutorial off, since
    * isValidStep gates both showStep and runSteps.
    */
   public static int step;
   /**
    * Cleared by setStep and set by begin, so each step's window opens only once.
    */
   private static boolean started;
   private static TextPanel textPanel;

   public Tutorial(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   /**
    * Assigns step directly and again through setStep without notify, so no HUD rebuild happens
    * while loading.
    */
   public static void read(ByteStream r) {
      int n = step = r.readInt();
      setStep(n, false);
      // Must come after setStep, which clears started; reading it earlier would let setStep
      // overwrite the saved value.
      started = r.readBoolean();
   }

   /**
    * Writes step and then started, the same order read expects.
    */
   public static void write(ByteStream w) {
      w.writeInt(step);
      w.writeBoolean(started);
   }

   /**
    * runSteps calls methods on textPanel, so this must run first or those calls throw
    * NullPointerException.
    */
   public static void initPanel() {
      textPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
   }

   public static void setStep(int n, boolean notify) {
      step = n;
      // Clearing started on every step change lets begin open the new step's window.
      started = false;
      if (notify) {
         // With notify, this swaps in a fresh GameHudPanel covering the whole virtual display and
         // re-links the city's buildings of types ba, bb, bd and bc.
         BuildingTypes.select(0, null);
         GameScene scene;
         scene = CityState.gameScreen;
         scene.mapView = new GameHudPanel(scene);
         scene.mapView.setBounds(0, 0, GameDisplay.virtualWidth, GameDisplay.virtualHeight);
         // Panels are enabled only while a building of type at exists; find returning null
         // disables them.
         CityState.setPanelsEnabled(CityState.buildings.find(BuildingTypes.at) != null);
         CityState.setFocusedBuilding(CityState.buildings.find(BuildingTypes.ba));
         CityState.setTrainingBuilding(CityState.buildings.find(BuildingTypes.bb));
         CityState.setMarketBuilding(CityState.buildings.find(BuildingTypes.bd));
         CityState.setRecruitBuilding(CityState.buildings.find(BuildingTypes.bc));
         CityState.refreshSlotButtons();
         scene.mapView.onIdle();
      }
   }

   public static boolean isValidStep() {
      return step >= 0;
   }

   /**
    * Returns true only while started is false, that is on the first call after setStep unless read
    * restored started as true.
    */
   public static boolean begin() {
      if (!started) {
         started = true;
         showStep();
         return true;
      } else {
         return false;
      }
   }

   public static void showStep() {
      if (isValidStep()) {
         String title = null;
         String dialog = null;
         String numStr;
         GameScene screen;
         // Titles and texts come from keys built from the step number; for example, step 7 reads
         // tut.title7 and tut.text7.
         if (step >= 0 && step < 19) {
            title = Strings.translate("tut.title" + step);
            dialog = Strings.translate("tut.text" + step);
         } else if (step == 19) {
            ColorMap.victorySound.play();
            dialog = Strings.translate("tut.text_final");
            screen = CityState.gameScreen;
            numStr = dialog;
            boolean yes = true;
            boolean no = false;
            screen.openNoticePanel(yes, no, numStr);
            return;
         }

         if (title != null) {
            GameScene n = CityState.gameScreen;
            // getStepLabel is one-based, so step 4 gives the tut.step text for 5, followed by " /
            // 20: " and the title.
            numStr = getStepLabel() + " / 20: " + title;
            String text = dialog;
            String headerText = numStr;
            screen = n;
            // Any hover window and tile selection are cleared first, so the step window stands
            // alone.
            if (n.hoverWidget != null) {
               screen.closeWindow(n.hoverWidget);
            }

            if (screen.selectedTile != null) {
               screen.clearSelection();
            }

            MessageScreen window;
            window = new MessageScreen(screen, headerText, text);
            // centre the step window on the screen
            window.setBounds((GameScene.virtualWidth - 720) / 2, (GameScene.virtualHeight - 512) / 2, 720, 512);
            screen.setActiveWindow(window);
            // Closing the window gives back the saved speed, capped at 1, also to a paused game:
            // before step 2 there are no speed keys or buttons to start it.
            CityState.previousSpeed = Utils.min(1, CityState.previousSpeed);
            screen.hasQueuedWindow = true;
            ColorMap.notifySound.play();
         }

      }
   }

   /**
    * Formats tut.step with step + 1, so step 0 reads as step 1.
    */
   private static String getStepLabel() {
      return Strings.format("tut.step", new Object[]{step + 1});
   }

   public static TextPanel getPanel() {
      return textPanel;
   }

   // Advances through every step whose goals are met, then lists the goals of the current one.
   public static void runSteps() {
      // Each met goal calls setStep with notify and loops again, so one call can pass several
      // steps that are already satisfied. The loop ends at the first step with an unmet goal, at
      // step 19, or at a step above 19 where no branch matches.
      while(isValidStep()) {
         // The panel is rebuilt on each pass: a header with the step label and a blank line, then
         // the goal lines.
         textPanel.clear();
         textPanel.addLine(Strings.format("tut.tut", new Object[]{getStepLabel()}), 0);
         textPanel.addLine("", 0);
         String s;
         // The second argument of addLine is 1 for a goal already met, 2 for one still open and 0
         // for headings, blanks and notes. Steps 0, 1, 2, 6 and 18 write their single goal line
         // only when it is unmet, so it always carries 2.
         if (step == 0) {
            int count;
            if ((count = CityState.buildings.countWhere(false, 0)) >= 12) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con0_0", new Object[]{count}), 2);
         } else if (step == 1) {
            int count;
            if ((count = CityState.buildings.countWhere(true, 0)) >= 12) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con1_0", new Object[]{count}), 2);
         } else if (step == 2) {
            int pop;
            if ((pop = CityState.getPopulation()) >= 60) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con2_0", new Object[]{pop}), 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.translate("tut.con2_1"), 0);
         } else if (step == 3) {
            // Only farms and crops gate step 3; the wells line gets its own status but never
            // blocks advancing. Example: 3 farms and 70 crop tiles show the farms line with 1 and
            // the crops line with 2, and the step stays.
            int farms = CityState.buildings.countOf(BuildingTypes.b, true);
            int crops = Diplomacy.countTiles(TileType.pumpkinCrop);
            int wells = CityState.buildings.countOf(BuildingTypes.W, false);
            if (farms >= 3 && crops >= 72) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con3_0", new Object[]{farms}), farms >= 3 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con3_1", new Object[]{crops}), crops >= 72 ? 1 : 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.format("tut.con3_2", new Object[]{wells}), wells >= 3 ? 1 : 2);
         } else if (step == 4) {
            int count = CityState.buildings.countOf(BuildingTypes.I, true);
            int power = Utils.sum(CityState.goodsStock[Item.itemId5]);
            if (count > 0 && power >= 2) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con4_0", new Object[]{count}), count > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con4_1", new Object[]{power}), power >= 2 ? 1 : 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.translate("tut.con4_2"), 0);
         } else if (step == 5) {
            int brewhouses = CityState.buildings.countOf(BuildingTypes.U, true);
            boolean owned = CityState.buildings.isOwned(Item.itemId1);
            if (brewhouses > 0 && owned) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con5_0", new Object[]{brewhouses}), brewhouses > 0 ? 1 : 2);
            // The translated done or not-done text fills the ownership line, whose status follows
            // the same flag.
            s = owned ? Strings.translate("tut.done") : Strings.translate("tut.not_done");
            textPanel.addLine(Strings.format("tut.con5_1", new Object[]{s}), owned ? 1 : 2);
         } else if (step == 6) {
            int cottages;
            if ((cottages = CityState.buildings.countWhere(true, 1)) >= 12) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con6_0", new Object[]{cottages}), 2);
         } else if (step == 7) {
            int berryFarms = CityState.buildings.countOf(BuildingTypes.a, true);
            int meatDryers = CityState.buildings.countOf(BuildingTypes.aF, true);
            int soupCauldrons = CityState.buildings.countOf(BuildingTypes.aG, true);
            if (berryFarms > 0 && meatDryers > 0 && soupCauldrons > 0) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con7_0", new Object[]{berryFarms}), berryFarms > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con7_1", new Object[]{meatDryers}), meatDryers > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con7_2", new Object[]{soupCauldrons}), soupCauldrons > 0 ? 1 : 2);
         } else if (step == 8) {
            boolean owned = CityState.buildings.isOwned(Item.itemId23);
            int clothHouses = CityState.buildings.countOf(BuildingTypes.aE, true);
            // Only ownership of Item.itemId23 advances step 8; the count of type aE buildings is
            // listed with a status but is not required.
            if (owned) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.translate("tut.con8_0"), 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.format("tut.con8_1", new Object[]{clothHouses}), clothHouses > 0 ? 1 : 2);
         } else if (step == 9) {
            int positiveFactories = CityState.buildings.countOf(BuildingTypes.ax, true);
            int cabinets = Diplomacy.countTiles(TileType.cabinetTile);
            if (positiveFactories > 0 && cabinets >= 24) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con9_0", new Object[]{positiveFactories}), positiveFactories > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con9_1", new Object[]{cabinets}), cabinets >= 24 ? 1 : 2);
         } else if (step == 10) {
            int count = CityState.buildings.countWhere(true, 0);
            int pop = CityState.getPopulation();
            // Both thresholds are needed: 24 counted buildings with a population of 250 show the
            // first line with 1 and the second with 2, and the step stays.
            if (count >= 24 && pop >= 270) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con10_0", new Object[]{count}), count >= 24 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con10_1", new Object[]{pop}), pop >= 270 ? 1 : 2);
         } else if (step == 11) {
            int schools = CityState.buildings.countOf(BuildingTypes.at, true);
            int churches = CityState.buildings.countOf(BuildingTypes.V, true);
            if (schools > 0 && churches > 0) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con11_0", new Object[]{schools}), schools > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con11_1", new Object[]{churches}), churches > 0 ? 1 : 2);
         } else if (step == 12) {
            int warehouses = CityState.buildings.countOf(BuildingTypes.H, true);
            int traders = CityState.troops.countOf(UnitType.trader);
            int books = CityState.buildings.countOf(BuildingTypes.a, true);
            int schools = CityState.buildings.countOf(BuildingTypes.r, true);
            // All four goals must hold; the traders count comes from troops, not from buildings.
            if (warehouses > 0 && traders >= 6 && books >= 2 && schools > 0) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con12_0", new Object[]{warehouses}), warehouses > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con12_1", new Object[]{traders}), traders >= 6 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con12_2", new Object[]{books}), books >= 2 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con12_3", new Object[]{schools}), schools > 0 ? 1 : 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.translate("tut.con12_4"), 0);
         } else if (step == 13) {
            int clocks = CityState.buildings.countOf(BuildingTypes.a, true);
            int foundries = CityState.buildings.countOf(BuildingTypes.l, true);
            int smelters = CityState.buildings.countOf(BuildingTypes.w, true);
            int clocksStock = Utils.sum(CityState.goodsStock[Item.itemId17]);
            int tinsStock = Utils.sum(CityState.goodsStock[Item.itemId20]);
            int copperStock = Utils.sum(CityState.goodsStock[Item.itemId27]);
            // All six must hold: the three stock sums each need 2, and the building counts need 3,
            // 1 and 1.
            if (clocks >= 3 && foundries > 0 && smelters > 0 && clocksStock >= 2 && tinsStock >= 2 && copperStock >= 2) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con13_0", new Object[]{clocks}), clocks >= 3 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con13_1", new Object[]{foundries}), foundries > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con13_2", new Object[]{smelters}), smelters > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con13_3", new Object[]{clocksStock}), clocksStock >= 2 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con13_4", new Object[]{tinsStock}), tinsStock >= 2 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con13_5", new Object[]{copperStock}), copperStock >= 2 ? 1 : 2);
         } else if (step == 14) {
            // Wells and pits pass false as countOf's second argument, while most other steps pass
            // true.
            int wells = CityState.buildings.countOf(BuildingTypes.Y, false);
            int pits = CityState.buildings.countOf(BuildingTypes.Z, false);
            int oxen = CityState.buildings.countWhere(true, 3);
            if (wells >= 4 && pits >= 2 && oxen >= 12) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con14_0", new Object[]{wells}), wells >= 4 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con14_1", new Object[]{pits}), pits >= 2 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con14_2", new Object[]{oxen}), oxen >= 12 ? 1 : 2);
         } else if (step == 15) {
            int pop = CityState.getPopulation();
            int plazas = CityState.buildings.countOf(BuildingTypes.e_2, true);
            int shrines = CityState.buildings.countOf(BuildingTypes.d, true);
            if (pop >= 400 && plazas >= 4 && shrines >= 4) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con15_0", new Object[]{pop}), pop >= 500 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con15_1", new Object[]{plazas}), plazas >= 4 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con15_2", new Object[]{shrines}), shrines >= 4 ? 1 : 2);
            textPanel.addLine("", 0);
            textPanel.addLine(Strings.translate("tut.con15_3"), 0);
         } else if (step == 16) {
            int almsHouses = CityState.buildings.countOf(BuildingTypes.s, true);
            // Both items are counted with 100 and two false flags; step 16 needs 2 buildings of
            // type s, 16 for Item.itemId45 and 8 for Item.itemId32.
            int ok1 = CityState.buildings.countItems(Item.itemId45, 100, false, false);
            int ok2 = CityState.buildings.countItems(Item.itemId32, 100, false, false);
            if (almsHouses >= 2 && ok1 >= 16 && ok2 >= 8) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con16_0", new Object[]{almsHouses}), almsHouses >= 2 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con16_1", new Object[]{ok1}), ok1 >= 16 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con16_2", new Object[]{ok2}), ok2 >= 8 ? 1 : 2);
         } else if (step == 17) {
            int cooperages = CityState.buildings.countOf(BuildingTypes.ai, true);
            int dormitories = CityState.buildings.countOf(BuildingTypes.af, true);
            int watchtowers = CityState.buildings.countOf(BuildingTypes.ag, true);
            int guards = CityState.troops.countOf(UnitType.axeman);
            // Guards are counted from troops of type axeman, and 8 are needed besides one building
            // of each listed type.
            if (cooperages > 0 && dormitories > 0 && watchtowers > 0 && guards >= 8) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con17_0", new Object[]{cooperages}), cooperages > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con17_1", new Object[]{dormitories}), dormitories > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con17_2", new Object[]{watchtowers}), watchtowers > 0 ? 1 : 2);
            textPanel.addLine(Strings.format("tut.con17_3", new Object[]{guards}), guards >= 8 ? 1 : 2);
         } else if (step == 18) {
            int years;
            // nextRaidTick counts the raiders killed (Person.die).
            if ((years = CityState.nextRaidTick) >= 8) {
               setStep(step + 1, true);
               continue;
            }

            textPanel.addLine(Strings.format("tut.con18_0", new Object[]{years}), years >= 8 ? 1 : 2);
         } else if (step == 19) {
            // Step 19 never advances, so each runSteps call lists the final note and calls the
            // achievement unlock again.
            textPanel.addLine(Strings.translate("tut.con19_0"), 0);
            Achievements.unlock("TUTORIAL");
         }

         // Reached once per call, after the panel's lines are final; a negative step skips the
         // loop and this call entirely.
         CityState.gameScreen.mapView.placeDetailsPanel();
         break;
      }
   }
}
