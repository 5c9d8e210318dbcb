/*
 * Shows the strategic world map: a per-tick update, a draw pass, input handlers, and army markers
 * built from the current siege and squad state. updateArmyMarkers turns each army's progress along
 * a city's route into a MapRegion through addArmyMarker. The draw pass reads that list for
 * sprites, hover tests and tooltips. phase drives a 16-tick fade-in, then free interaction, then a
 * 16-tick fade-out that hands control back to the host scene. While subScreen is set it receives
 * input and draws above the map; otherwise the HudBar in mapController does.
 */
package com.fenletec.game;

import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.ColorMap;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.MapRegion;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;
import com.fenletec.build.CityState;
import com.fenletec.build.SoldierRoster;
import com.fenletec.ui.pathing.PathFinder;
import com.fenletec.game.screens.DiplomacyDialog;
import com.fenletec.game.screens.GiftDialog;
import com.fenletec.game.screens.HudBar;
import com.fenletec.game.screens.TradeRouteScreen;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;

public final class WorldMapScreen extends GameDisplay {
   /**
    * Counts update ticks and is never reset; the draw pass divides it by 5 so sprite frames
    * advance every fifth tick.
    */
   private int animFrame;
   /**
    * Ticks spent in the current fade phase; setPhase resets it to 0 and the update loop ends the
    * fade once it reaches 16.
    */
   private int fadeTimer;
   /**
    * MapRegion markers; updateArmyMarkers clears and refills the list, and drawing, hovering and
    * clicking all read it.
    */
   private ArrayList armyMarkers;
   /**
    * 0 is fade-in, 1 is fade-out back to the host, and any other value is the interactive map; it
    * starts at 0, so a new screen fades in.
    */
   private int phase;
   private GameScene host;
   public Color fadeOverlay;
   public HudBar mapController;
   public Screen subScreen;
   /**
    * Starts at -1.
    */
   public int selectedArmy;

   public WorldMapScreen(GameScene screen) {
      this.host = screen;
      // Neither mapController nor fadeOverlay is assigned here; the update path and the fades
      // dereference them, so the owner must set both before the first tick.
      this.mapController = null;
      this.selectedArmy = -1;
      this.armyMarkers = new ArrayList();
      this.animFrame = 0;
   }

   /**
    * Rebuilds armyMarkers from scratch. It adds at most one marker for the active siege, then at
    * most one per city for the player's unfinished squads. Each army's position is its elapsed
    * share of a time span, scaled onto the route's segment list.
    */
   public final void updateArmyMarkers() {
      this.armyMarkers.clear();
      int player;
      if(CityState.siege != null) {
         // The siege army follows the route stored on the besieging city, siege.kind.
         PathFinder path = UnitManager.units[CityState.siege.kind].castle;
         if(path != null) {
            player = path.segments.size();
            if(player > 0) {
               int marker;
               // A non-negative siege.last means the siege army is going home; otherwise it is
               // still on its way in.
               if(CityState.siege.last >= 0) {
                  marker = UnitManager.units[CityState.siege.kind].truceDuration();
                  int i;
                  i = CityState.getTick() - CityState.siege.last;
                  int nextPtIdx = i > marker?marker:i;
                  // Elapsed ticks since siege.last, clamped to 0..truceDuration.
                  int elapsed = nextPtIdx < 0?0:nextPtIdx;

                  // the returning army walks the path backwards
                  int m;
                  // The index runs from the last segment down to 0. With 10 segments, a duration
                  // of 100 and 30 ticks elapsed, m = 9 - 300/100 = 6; at full elapsed time m = -1,
                  // which the clamp below turns into 0.
                  m = player - 1 - player * elapsed / marker;

                  int prePtIdx;
                  if(m > player - 1) {
                     prePtIdx = player - 1;
                  } else if(m < 0) {
                     prePtIdx = 0;
                  } else {
                     prePtIdx = m;
                  }

                  Tutorial nextPt = (Tutorial)path.segments.get(prePtIdx);
                  Tutorial prePt = null;
                  if(prePtIdx > 0) {
                     prePt = (Tutorial)path.segments.get(prePtIdx - 1);
                  }

                  // Target is the besieging city and source is 0; the true flag selects the
                  // "returning" tooltip texts.
                  this.addArmyMarker(CityState.siege.data[0], prePt, nextPt, CityState.siege.kind, 0, true);
               } else {
                  int j;
                  // With no attack tick set, the marker waits on the last segment, and
                  // addArmyMarker shows the "invading" text.
                  if(CityState.siegeAttackTick < 0) {
                     j = player - 1;
                  } else {
                     marker = CityState.siegeAttackTick - CityState.siegeDeadlineTick;
                     j = CityState.getTick() - CityState.siegeDeadlineTick;
                     int clamped = j > marker?marker:j;
                     j = clamped < 0?0:clamped;
                     int scaled;
                     // Progress from siegeDeadlineTick to siegeAttackTick. With 10 segments, a
                     // span of 200 and 50 ticks elapsed, 500/200 = 2, so the army is drawn on
                     // segment 2 coming from segment 1.
                     scaled = player * j / marker;
                     j = scaled > player - 1?player - 1:scaled;
                  }

                  Tutorial nextPt2 = (Tutorial)path.segments.get(j);
                  Tutorial prePt2 = null;
                  if(j > 0) {
                     prePt2 = (Tutorial)path.segments.get(j - 1);
                  }

                  this.addArmyMarker(CityState.siege.data[0], prePt2, nextPt2, CityState.siege.kind, 0, false);
               }
            }
         }
      }

      // self is just this, used for the calls inside the loop.
      SoldierRoster roster = CityState.armies;
      WorldMapScreen self = this;
      // one marker per city, however many squads march on it
      boolean[] seen = new boolean[UnitManager.unitCount];

      // Clears the flags explicitly, although a new boolean array already starts false.
      for(int cityIdx = 0; cityIdx < UnitManager.unitCount; ++cityIdx) {
         seen[cityIdx] = false;
      }

      Iterator iterator = roster.iterator();

      while(iterator.hasNext()) {
         Squad squad = (Squad)iterator.next();
         // Finished squads get no marker.
         if(!squad.done) {
            // attackingCity >= 0 marks an outward march; otherwise returningCity is checked, and a
            // squad with neither gets no marker.
            int t = squad.attackingCity;
            int act;
            if(t >= 0) {
               // The first unfinished squad in roster order decides the marker's side for that
               // city; later squads for the same city are skipped.
               if(!seen[t]) {
                  seen[t] = true;
                  Noble attackedCity = UnitManager.units[t];
                  if(attackedCity.castle != null) {
                     act = attackedCity.castle.segments.size();
                     if(act > 0) {
                        int marker2 = attackedCity.truceEnd - attackedCity.truceStart;
                        int k = CityState.getTick() - attackedCity.truceStart;
                        // Converts elapsed time into remaining time, so the index falls from the
                        // route's far end toward 0 as the march goes on. After truceEnd, remaining
                        // is 0 and the army reaches segment 0. Before truceStart, remaining
                        // exceeds the span and the cap keeps it on the last segment.
                        k = k > marker2?0:marker2 - k;
                        // With 8 segments, a span of 80 and 20 ticks elapsed, remaining is 60 and
                        // 8*60/80 = 6. The marker is on segment 6, coming from segment 7.
                        k = act * k / marker2;
                        k = k > act - 1?act - 1:k;
                        Tutorial viewX = (Tutorial)attackedCity.castle.segments.get(k);
                        Tutorial viewY = null;
                        if(k < act - 1) {
                           viewY = (Tutorial)attackedCity.castle.segments.get(k + 1);
                        }

                        // Here "from" is the next-higher segment, because outward marches run
                        // toward index 0. Target 0 and source t select the player-army tooltip
                        // texts.
                        self.addArmyMarker(squad.side, viewY, viewX, 0, t, false);
                     }
                  }
               }
            } else {
               t = squad.returningCity;
               if(t >= 0 && !seen[t]) {
                  seen[t] = true;
                  Noble returnCity = UnitManager.units[t];
                  if(returnCity.castle != null) {
                     act = returnCity.castle.segments.size();
                     if(act > 0) {
                        int marker1 = returnCity.truceEnd - returnCity.truceStart;
                        int elapsed = CityState.getTick() - returnCity.truceStart;
                        // Only the upper end is clamped. Before truceStart the index would go
                        // negative, and get would then throw.
                        elapsed = elapsed > marker1?marker1:elapsed;
                        // Return trips move toward higher indices; with 8 segments, a span of 80
                        // and 40 ticks elapsed, the index is 4, coming from 3.
                        elapsed = act * elapsed / marker1;
                        elapsed = elapsed > act - 1?act - 1:elapsed;
                        Tutorial viewX1 = (Tutorial)returnCity.castle.segments.get(elapsed);
                        Tutorial viewY1 = null;
                        if(elapsed > 0) {
                           viewY1 = (Tutorial)returnCity.castle.segments.get(elapsed - 1);
                        }

                        self.addArmyMarker(squad.side, viewY1, viewX1, 0, t, true);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Builds one marker at segment `to`. The marker records the target city (siege) or source city
    * (squad), the direction flag, and the army type; it also picks a facing and sprite sheet and
    * fills a tooltip panel. `to` must not be null. A null `from` gives the default facing 3.
    */
   public final void addArmyMarker(byte armyType, Tutorial from, Tutorial to, int target, int source, boolean returning) {
      MapRegion marker = new MapRegion();
      marker.offsetX = target;
      marker.offsetY = source;
      // visible and flags hold the returning flag and army type; the draw pass reads flags to
      // choose the animation layout.
      marker.visible = returning;
      marker.flags = armyType;
      marker.solid = false;
      // facing from the direction of travel; solid marks a mirrored sprite
      if(from != null) {
         // Leftward moves get rows 0 (up), 1 (level) or 2 (down). Rightward moves use the same
         // rows with solid set, so one sheet serves both sides. Purely vertical moves get row 4
         // going up and row 3 going down or not moving.
         if(from.offsetX > to.offsetX) {
            if(from.offsetY > to.offsetY) {
               marker.type = 0;
            } else if(from.offsetY < to.offsetY) {
               marker.type = 2;
            } else {
               marker.type = 1;
            }
         } else if(from.offsetX < to.offsetX) {
            marker.solid = true;
            if(from.offsetY > to.offsetY) {
               marker.type = 0;
            } else if(from.offsetY < to.offsetY) {
               marker.type = 2;
            } else {
               marker.type = 1;
            }
         } else if(from.offsetY > to.offsetY) {
            marker.type = 4;
         } else {
            marker.type = 3;
         }
      } else {
         marker.type = 3;
      }

      // palace and cathedral animations span two textures, so they need two slots; every other
      // type uses one.
      if(armyType != UnitType.palace && armyType != UnitType.cathedral) {
         marker.tiles = new Texture2[1];
      } else {
         marker.tiles = new Texture2[2];
      }

      if(armyType == UnitType.eliteArcher) {
         marker.tiles[0] = Textures.enemyArcherWalkFrames;
      } else if(armyType == UnitType.eliteSpearman) {
         marker.tiles[0] = Textures.enemySpearmanWalkFrames;
      } else if(armyType == UnitType.eliteHorseman) {
         marker.tiles[0] = Textures.enemyHorsemanWalkFrames;
      } else if(armyType == UnitType.eliteAxeman) {
         marker.tiles[0] = Textures.enemyAxemanWalkFrames;
      } else if(armyType == UnitType.archer) {
         marker.tiles[0] = Textures.archerWalkFrames;
      } else if(armyType == UnitType.spearman) {
         marker.tiles[0] = Textures.spearmanWalkFrames;
      } else if(armyType == UnitType.horseman) {
         marker.tiles[0] = Textures.horsemanWalkFrames;
      } else if(armyType == UnitType.chariot) {
         marker.tiles[0] = Textures.skeletonWalkFrames;
      } else if(armyType == UnitType.bastion) {
         marker.tiles[0] = Textures.skeletonRiderWalkFrames;
      } else if(armyType == UnitType.gate) {
         marker.tiles[0] = Textures.skeletonArcherWalkFrames;
      } else if(armyType == UnitType.cathedral) {
         marker.tiles[0] = Textures.trollWalkFrames[0];
         marker.tiles[1] = Textures.trollWalkFrames[1];
      } else if(armyType == UnitType.gatehouse) {
         marker.tiles[0] = Textures.goblinWalkFrames;
      } else if(armyType == UnitType.stockade) {
         marker.tiles[0] = Textures.goblinCrossbowmanWalkFrames;
      } else if(armyType == UnitType.fortification) {
         marker.tiles[0] = Textures.goblinWolfriderWalkFrames;
      } else if(armyType == UnitType.palace) {
         // Dragon frames come in pairs per facing: facing 3 uses frames 6 and 7.
         marker.tiles[0] = Textures.dragonFrames[marker.type << 1];
         marker.tiles[1] = Textures.dragonFrames[(marker.type << 1) + 1];
      } else {
         marker.tiles[0] = Textures.merchantWalkFrames;
      }

      // Anchors the marker in map coordinates, shifted by the 96-pixel margin the draw pass puts
      // before the first map cell.
      marker.id = to.offsetX + 96;
      marker.level = to.offsetY + 96;
      // The hit box is 40 pixels wide and runs from 40 above the anchor to 12 below it. Hit tests
      // add the view offset to the mouse position, since these bounds are in map coordinates.
      marker.minX = marker.id - 20;
      marker.maxX = marker.id + 20;
      marker.minY = marker.level - 40;
      marker.maxY = marker.level + 12;
      marker.layer = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
      String n;
      // A non-zero target selects the siege texts, which name that city. Squad markers pass target
      // 0 and name the source city instead.
      if(marker.offsetX != 0) {
         if(returning) {
            Noble city = UnitManager.units[marker.offsetX];
            n = Strings.format("army.returning", city.cityName);
            marker.layer.addLine(n, 0);
            // Remaining ticks until the siege army arrives home; the second line is shown only
            // while that is not negative.
            int timeLeft = CityState.siege.last + city.truceDuration() - CityState.getTick();
            if(timeLeft >= 0) {
               String duration = GameTables.formatDuration(timeLeft, false);
               marker.layer.addLine(Strings.format("army.be_there", duration), 0);
            }
         } else if(CityState.siegeAttackTick < 0) {
            n = Strings.format("army.invading", UnitManager.units[marker.offsetX].cityName);
            marker.layer.addLine(n, 0);
         } else {
            n = Strings.format("army.marching", UnitManager.units[marker.offsetX].cityName);
            marker.layer.addLine(n, 0);
            String duration = GameTables.formatDuration(CityState.siegeAttackTick - CityState.getTick(), false);
            marker.layer.addLine(Strings.format("army.be_here", duration), 0);
         }
      } else {
         Noble city = UnitManager.units[marker.offsetY];
         // A non-negative timeLeft means the player's army is still travelling. On an outward
         // march, once truceEnd has passed, it is shown as attacking.
         int timeLeft = city.truceEnd - CityState.getTick();
         if(returning) {
            n = Strings.format("army.our_returning", city.cityName);
            marker.layer.addLine(n, 0);
            if(timeLeft >= 0) {
               n = GameTables.formatDuration(timeLeft, false);
               marker.layer.addLine(Strings.format("army.be_here", n), 0);
            }
         } else if(timeLeft >= 0) {
            n = Strings.format("army.our_marching", city.cityName);
            marker.layer.addLine(n, 0);
            String duration = GameTables.formatDuration(timeLeft, false);
            marker.layer.addLine(Strings.format("army.be_there", duration), 0);
         } else {
            n = Strings.format("army.our_attacking", city.cityName);
            marker.layer.addLine(n, 0);
         }
      }

      this.armyMarkers.add(marker);
   }

   @Override
   public final void onCreate() {
      if(!GameWindow.finished) {
         ++this.animFrame;
         if(this.phase == 0) {
            ++this.fadeTimer;
            // After 16 ticks of fade-in the map becomes interactive.
            if(this.fadeTimer >= 16) {
               this.setPhase(2);
            }
         } else if(this.phase == 1) {
            ++this.fadeTimer;
            if(this.fadeTimer >= 16) {
               // The host is started and shown before the CityState building shortcuts are looked
               // up again. find results, or null when a building is missing, go straight into the
               // setters.
               this.host.start();
               GameWindow.setScreen(this.host);
               CityState.setPanelsEnabled(CityState.buildings.find(BuildingTypes.panelsBuilding) != null);
               CityState.setFocusedBuilding(CityState.buildings.find(BuildingTypes.focusedBuilding));
               CityState.setTrainingBuilding(CityState.buildings.find(BuildingTypes.trainingBuilding));
               CityState.setMarketBuilding(CityState.buildings.find(BuildingTypes.marketBuilding));
               CityState.setRecruitBuilding(CityState.buildings.find(BuildingTypes.recruitBuilding));
               CityState.refreshSlotButtons();
            }
         } else {
            int mouseY = this.getMouseY();
            int mouseX = this.getMouseX();
            // The hover indices are cleared each frame, and -1 means nothing is hovered.
            TileMap.unitCount = TileMap.spawnCount = -1;
            // scroll when the cursor touches a screen edge
            double k = 50 * this.virtualWidth / 2560;
            double j = 50 * this.virtualHeight / 1600;
            if(mouseX == 0) {
               TileMap.viewX -= (int)k;
            } else if(mouseX == this.virtualWidth - 1) {
               TileMap.viewX += (int)k;
            }

            if(mouseY == 0) {
               TileMap.viewY -= (int)j;
            } else if(mouseY == this.virtualHeight - 1) {
               TileMap.viewY += (int)j;
            }

            // arrow keys and WASD
            double i = 40 * this.virtualWidth / 2560;
            double l = 40 * this.virtualHeight / 1600;
            // Left and right, and up and down, are each checked as an else-if, so left wins over
            // right and up over down when both are held.
            if(Keyboard.isKeyDown(203) || Keyboard.isKeyDown(30)) {
               TileMap.viewX = (int)((double)TileMap.viewX - i);
            } else if(Keyboard.isKeyDown(205) || Keyboard.isKeyDown(32)) {
               TileMap.viewX = (int)((double)TileMap.viewX + i);
            }

            if(Keyboard.isKeyDown(200) || Keyboard.isKeyDown(17)) {
               TileMap.viewY = (int)((double)TileMap.viewY - l);
            } else if(Keyboard.isKeyDown(208) || Keyboard.isKeyDown(31)) {
               TileMap.viewY = (int)((double)TileMap.viewY + l);
            }

            // Keeps the view inside the map after edge and key scrolling.
            TileMap.clampView(TileMap.viewX, TileMap.viewY);
            TileMap.unitCount = TileMap.spawnCount = -1;

            // Hit boxes repeat the draw pass's geometry at the normal icon size. City centre =
            // grid*96 + 48 + 96 - view, and the icon box is 72x84 around it. The first hit breaks
            // out of the loop, so lower-indexed cities win where boxes overlap.
            for(int troopBar = 0; troopBar < UnitManager.unitCount; ++troopBar) {
               Noble spawnBtn = UnitManager.units[troopBar];
               if(!spawnBtn.dead) {
                  // city icon
                  int left = spawnBtn.landValue * 96 + 48 - TileMap.viewX + 96 - 36;
                  int top = spawnBtn.troops * 96 + 48 - TileMap.viewY + 96 - 42;
                  if(mouseX >= left && mouseX < left + 72 && mouseY >= top && mouseY < top + 84) {
                     TileMap.unitCount = troopBar;
                     break;
                  }

                  // name label below the icon
                  top += 84;
                  left -= 54;
                  if(mouseX >= left && mouseX < left + 180 && mouseY >= top && mouseY < top + Textures.fontBigRenderer.lineHeight()) {
                     TileMap.unitCount = troopBar;
                     break;
                  }

                  // City 0 has no opinion badge, drawn or hit-tested; a badge hit sets spawnCount
                  // instead of unitCount.
                  if(troopBar != 0) {
                     // opinion badge above the label
                     int badgeTop = top - (6 + Textures.troopBarSprite.tileHeight);
                     // After the -54 shift above, +125 puts the badge 35 pixels right of the
                     // centre, where the draw pass places it.
                     left += 125;
                     if(mouseX >= left && mouseX < left + Textures.troopBarSprite.tileWidth && mouseY >= badgeTop && mouseY < badgeTop + Textures.troopBarSprite.tileHeight) {
                        TileMap.spawnCount = troopBar;
                        break;
                     }
                  }
               }
            }

            // The HUD always gets the hover position. While a sub-screen is open it gets it too,
            // but only a TradeRouteScreen also receives the idle tick.
            this.mapController.widgetAt(mouseX, mouseY);
            if(this.subScreen != null) {
               this.subScreen.widgetAt(mouseX, mouseY);
               if(this.subScreen instanceof TradeRouteScreen) {
                  this.subScreen.onIdle();
               }
            } else {
               this.mapController.onIdle();
            }
         }

      }
   }

   @Override
   public final void onKeyPressed(int keyCode) {
      if(!GameWindow.finished) {
         if(this.phase == 0 || this.phase == 1) {
            return;
         }

         if(keyCode == 60) {
            this.takeScreenshot(CityState.getTick());
            return;
         }

         // Alt+Enter toggles the display mode
         if(keyCode == 28 && (Keyboard.isKeyDown(56) || Keyboard.isKeyDown(184))) {
            // Leaving fullscreen restores the stored window size; entering it uses the desktop
            // mode.
            if(this.fullscreen) {
               this.setDisplaySize(this.windowWidth, this.windowHeight, this.vsync);
            } else {
               this.setDesktopMode(this.vsync);
            }

            return;
         }

         if(this.subScreen != null) {
            this.subScreen.onKey(keyCode);
         } else {
            this.mapController.onKey(keyCode);
         }
      }

   }

   @Override
   public final void onDestroy() {
      if(!GameWindow.finished) {
         Texture2.fillRect(Color.BLACK, 0.0F, 0.0F, this.virtualWidth, this.virtualHeight);
         TextPanel focused = null;
         boolean noFocus = true;
         int mouseY = this.getMouseY();
         int mouseX = this.getMouseX();
         Iterator hoverIter = this.armyMarkers.iterator();

         // Hovering any army marker suppresses the enlarged city icon below.
         while(hoverIter.hasNext()) {
            MapRegion hoverMarker = (MapRegion)hoverIter.next();
            if(hoverMarker.contains(mouseX + TileMap.viewX, mouseY + TileMap.viewY)) {
               noFocus = false;
               break;
            }
         }

         // first visible grass tile offset
         int startX = -TileMap.viewX;

         int startY;
         // Moves the start left by whole tiles until it is at or before the screen edge. With a
         // view of -250 and 64-pixel tiles, startX goes 250, 186, 122, 58, -6.
         for(startY = -TileMap.viewY; startX > 0; startX -= Textures.grassTile.tileWidth) {
            ;
         }

         while(startY > 0) {
            startY -= Textures.grassTile.tileHeight;
         }

         for(int tileX = startX; tileX < this.virtualWidth; tileX += Textures.grassTile.tileWidth) {
            if(tileX > -Textures.grassTile.tileWidth) {
               for(int selected = startY; selected < this.virtualHeight; selected += Textures.grassTile.tileHeight) {
                  if(selected > -Textures.grassTile.tileHeight) {
                     Textures.grassTile.drawSprite(0, tileX, selected);
                  }
               }
            }
         }

         // The water edges sit at the tiled background's top and below the map plus both 96-pixel
         // borders. Each step swaps the flip flag so neighbouring edge tiles alternate.
         int bottomEdgeY = startY + TileMap.pixelSize + 192 - Textures.waterBottomEdge.tileHeight;
         boolean flipped = false;

         for(int edgeX = startX; edgeX < this.virtualWidth; edgeX += Textures.waterTopEdge.tileWidth) {
            Textures.waterTopEdge.drawSprite(0, edgeX, startY, flipped);
            Textures.waterBottomEdge.drawSprite(0, edgeX, bottomEdgeY, flipped);
            flipped = !flipped;
         }

         // The parchment covers map coordinates 96 up to pixelSize. The do-while loops draw at
         // least one tile even if pixelSize is 96 or less.
         int fillX = 96;
         do {
            int fillY = 96;
            do {
               Textures.parchmentImage.drawSprite(0, fillX - TileMap.viewX, fillY - TileMap.viewY);
            } while((fillY += Textures.parchmentImage.tileHeight) < TileMap.pixelSize);
         } while((fillX += Textures.parchmentImage.tileWidth) < TileMap.pixelSize);

         // top and bottom border rows, corners included
         int borderX = -TileMap.viewX;
         int borderBottomY = -TileMap.viewY + TileMap.pixelSize + 96;
         Textures.mapBorderFrames.drawSprite(0, 0, borderX, -TileMap.viewY);
         Textures.mapBorderFrames.drawSprite(0, 2, borderX, borderBottomY);
         borderX += 96;

         for(int i = 0; i < TileMap.mapSize; ++i) {
            Textures.mapBorderFrames.drawSprite(1, 0, borderX, -TileMap.viewY);
            Textures.mapBorderFrames.drawSprite(1, 2, borderX, borderBottomY);
            borderX += 96;
         }

         Textures.mapBorderFrames.drawSprite(2, 0, borderX, -TileMap.viewY);
         Textures.mapBorderFrames.drawSprite(2, 2, borderX, borderBottomY);

         // left and right border columns
         int borderY = -TileMap.viewY + 96;
         int borderRightX = -TileMap.viewX + TileMap.pixelSize + 96;

         for(int i = 0; i < TileMap.mapSize; ++i) {
            Textures.mapBorderFrames.drawSprite(0, 1, -TileMap.viewX, borderY);
            Textures.mapBorderFrames.drawSprite(2, 1, borderRightX, borderY);
            borderY += 96;
         }

         int cellX = -TileMap.viewX + 96;

         for(int col = 0; col < TileMap.mapSize; ++col) {
            // Cells entirely left of or above the screen are skipped. The loops break once the
            // next cell starts past the right or bottom edge.
            if(cellX > -96) {
               int cellY = -TileMap.viewY + 96;

               for(int row = 0; row < TileMap.mapSize; ++row) {
                  if(cellY > -96) {
                     TileMap.chunks[col][row].drawSprite(0, cellX, cellY);
                     byte overlay = TileMap.overlay[col][row];
                     // Negative means no decoration. Values 0 to 7 draw frames 0 to 3, mirrored
                     // for 4 to 7. Values of 8 and up draw frame value-4, so 8 gives frame 4.
                     if(overlay >= 0) {
                        if(overlay < 8) {
                           Textures.mapDecorationsFrames.drawSprite(overlay % 4, cellX, cellY, overlay >= 4);
                        } else {
                           Textures.mapDecorationsFrames.drawSprite(overlay - 4, cellX, cellY);
                        }
                     }
                  }

                  cellY += 96;
                  if(cellY >= this.virtualHeight) {
                     break;
                  }
               }
            }

            cellX += 96;
            if(cellX >= this.virtualWidth) {
               break;
            }
         }

         // Each live city's route points are drawn as dots centred on the point.
         for(int cityIdx = 0; cityIdx < UnitManager.unitCount; ++cityIdx) {
            if(!UnitManager.units[cityIdx].dead) {
               PathFinder path = UnitManager.units[cityIdx].castle;
               if(path != null) {
                  Iterator pointIter = path.segments.iterator();

                  while(pointIter.hasNext()) {
                     Tutorial point = (Tutorial)pointIter.next();
                     int pointX = point.offsetX - TileMap.viewX + 96 - Textures.routeImage.tileWidth / 2;
                     int pointY = point.offsetY - TileMap.viewY + 96 - Textures.routeImage.tileHeight / 2;
                     Textures.routeImage.drawSprite(0, pointX, pointY);
                  }
               }
            }
         }

         for(int cityIdx = 0; cityIdx < UnitManager.unitCount; ++cityIdx) {
            if(!UnitManager.units[cityIdx].dead) {
               int iconWidth;
               int iconHeight;
               int liegeWidth;
               int liegeHeight;
               // enlarge the hovered city unless an army marker is hovered
               if(noFocus && cityIdx == TileMap.unitCount) {
                  iconWidth = 90;
                  iconHeight = 105;
                  liegeWidth = 45;
                  liegeHeight = 52;
               } else {
                  iconWidth = 72;
                  iconHeight = 84;
                  liegeWidth = 36;
                  liegeHeight = 42;
               }

               Noble city = UnitManager.units[cityIdx];
               int x = city.landValue * 96 + 48 - TileMap.viewX + 96;
               int z = city.troops * 96 + 48 - TileMap.viewY + 96;
               city.shield.drawScaled(x - iconWidth / 2, z - iconHeight / 2, iconWidth, iconHeight);
               // The liege's shield sits in the icon's bottom-right corner, inset 5 pixels.
               if(city.liegeIndex != -1) {
                  UnitManager.units[city.liegeIndex].shield.drawScaled(x + iconWidth / 2 - liegeWidth - 5, z + iconHeight / 2 - liegeHeight - 5, liegeWidth, liegeHeight);
               }

               // z moves to the label's top edge, 42 below the centre, matching the hit box in the
               // update.
               z += 42;
               Texture2.fillRect(Textures.panelBackground, x - 90, z, 180.0F, Textures.fontBigRenderer.lineHeight());
               Textures.fontBigRenderer.drawText(city.cityName, x, z, 0, 2);
               if(cityIdx != 0) {
                  int barY = z - (6 + Textures.troopBarSprite.tileHeight);
                  x += 35;
                  Textures.troopBarSprite.drawSprite(x, barY);
                  int textX = x + Textures.troopBarSprite.tileWidth / 2;
                  int textY = barY + (Textures.troopBarSprite.tileHeight - Textures.fontSmallRenderer.lineHeight()) / 2;
                  // The opinion value is drawn with style 1 when positive, 2 when negative and 0
                  // when zero.
                  int opinion = city.opinionOf(cityIdx, 0);
                  if(opinion > 0) {
                     Textures.fontSmallRenderer.drawText(Integer.toString(opinion), textX, textY, 1, 2);
                  } else if(opinion < 0) {
                     Textures.fontSmallRenderer.drawText(Integer.toString(opinion), textX, textY, 2, 2);
                  } else {
                     Textures.fontSmallRenderer.drawText(Integer.toString(opinion), textX, textY, 0, 2);
                  }
               }
            }
         }

         Iterator markerIter = this.armyMarkers.iterator();

         while(markerIter.hasNext()) {
            MapRegion marker = (MapRegion)markerIter.next();
            int viewX = TileMap.viewX;
            int viewY = TileMap.viewY;
            boolean hovered = marker.contains(mouseX + TileMap.viewX, mouseY + TileMap.viewY);
            int markerX = marker.id - viewX;
            int markerY = marker.level - viewY;
            // The cursor sprite is drawn centred 26 pixels above the marker anchor.
            Textures.mapCursor.drawSprite(0, markerX - Textures.mapCursor.tileWidth / 2, markerY - Textures.mapCursor.tileHeight / 2 - 18 - 8);
            if(hovered) {
               // The hover frame is 1 for the siege marker and 0 for player squads.
               int flag = marker.offsetX != 0?1:0;
               Textures.diplomacyFrames.drawSprite(flag, markerX - Textures.diplomacyFrames.tileWidth / 2, markerY - Textures.diplomacyFrames.tileHeight / 2);
            }

            // Lifts the sprite so its base lines up with the anchor, using the type's label offset
            // and the first texture's height.
            markerY += UnitType.getLabelOffset(marker.flags) - marker.tiles[0].tileHeight + 9;
            markerX -= marker.tiles[0].tileWidth / 2;
            if(marker.flags == UnitType.palace) {
               // Dragon: 12 frames in two textures, each 3 columns by 2 rows; frames 6 to 11 come
               // from the second texture.
               int frame = this.animFrame / 5 % 12;
               if(frame < 6) {
                  marker.tiles[0].drawSprite(frame % 3, frame / 3, markerX, markerY, marker.solid);
               } else {
                  frame -= 6;
                  marker.tiles[1].drawSprite(frame % 3, frame / 3, markerX, markerY, marker.solid);
               }
            } else if(marker.flags == UnitType.cathedral) {
               // Troll: 8 frames, 4 columns by 2 rows per facing. Facings 0 to 2 come from the
               // first texture, rows 2*type; facings 3 and 4 from the second, rows 2*(type-3).
               int frame = this.animFrame / 5 % 8;
               if(marker.type < 3) {
                  marker.tiles[0].drawSprite(frame % 4, frame / 4 + (marker.type << 1), markerX, markerY, marker.solid);
               } else {
                  marker.tiles[1].drawSprite(frame % 4, frame / 4 + (marker.type - 3 << 1), markerX, markerY, marker.solid);
               }
            } else {
               // Other types cycle the columns of their sheet, with the facing as the row.
               marker.tiles[0].drawSprite(this.animFrame / 5 % marker.tiles[0].columns, marker.type, markerX, markerY, marker.solid);
            }
         }

         this.mapController.drawWidgets();
         // While a sub-screen is open no tooltip is chosen. Otherwise priority goes to the HUD
         // tooltip, then a hovered army marker, then the hovered city's info panel, then its
         // opinion badge panel.
         if(this.subScreen != null) {
            this.subScreen.drawWidgets();
         } else {
            if(this.mapController.hoverTooltip == null) {
               markerIter = this.armyMarkers.iterator();

               while(markerIter.hasNext()) {
                  MapRegion marker = (MapRegion)markerIter.next();
                  if(marker.contains(mouseX + TileMap.viewX, mouseY + TileMap.viewY)) {
                     focused = marker.layer;
                     break;
                  }
               }

               if(focused == null) {
                  if(TileMap.unitCount != -1) {
                     focused = UnitManager.units[TileMap.unitCount].infoPanel;
                  } else if(TileMap.spawnCount != -1) {
                     focused = UnitManager.units[TileMap.spawnCount].opinionPanel;
                  }
               }
            } else {
               focused = this.mapController.hoverTooltip;
            }
         }

         if(focused != null) {
            focused.show(mouseX, mouseY);
         }

         // fade in on phase 0, fade out on phase 1
         if(this.phase == 0) {
            // Alpha falls from 1 to 1/16 during fade-in and rises from 0 to 15/16 during fade-out.
            this.fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float)(16 - this.fadeTimer) / 16.0F);
            Texture2.fillRect(this.fadeOverlay, 0.0F, 0.0F, this.virtualWidth, this.virtualHeight);
         } else if(this.phase == 1) {
            this.fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float)this.fadeTimer / 16.0F);
            Texture2.fillRect(this.fadeOverlay, 0.0F, 0.0F, this.virtualWidth, this.virtualHeight);
         }

      }
   }

   @Override
   public final void onMousePressed(boolean leftButton) {
      if(!GameWindow.finished) {
         if(this.phase == 0 || this.phase == 1) {
            return;
         }

         int mouseY = this.getMouseY();
         int mouseX = this.getMouseX();
         if(this.subScreen != null) {
            this.subScreen.mousePressed(mouseX, mouseY, leftButton);
         } else if(!this.mapController.mousePressed(mouseX, mouseY, leftButton)) {
            boolean onMarker = false;
            Iterator markerIter = this.armyMarkers.iterator();

            while(markerIter.hasNext()) {
               MapRegion marker = (MapRegion)markerIter.next();
               if(marker.contains(mouseX + TileMap.viewX, mouseY + TileMap.viewY)) {
                  onMarker = true;
                  break;
               }
            }

            if(!onMarker && TileMap.unitCount >= 0) {
               this.openDetails(TileMap.unitCount);
               ColorMap.clickDownSound.play();
            }
         }
      }

   }

   @Override
   public final void onMouseReleased(boolean leftButton) {
      if(!GameWindow.finished) {
         if(this.phase == 0 || this.phase == 1) {
            return;
         }

         int mouseY = this.getMouseY();
         int mouseX = this.getMouseX();
         if(this.subScreen != null) {
            this.subScreen.mouseReleased(mouseX, mouseY, leftButton);
         } else {
            this.mapController.mouseReleased(mouseX, mouseY, leftButton);
         }
      }

   }

   @Override
   public final void onRender() {
      if(!GameWindow.finished) {
         // keep the view centred on the same point after a resize; fpsLimit and mouseDragCount
         // still hold the previous display size here
         int centerX = TileMap.viewX + this.fpsLimit / 2;
         int centerY = TileMap.viewY + this.mouseDragCount / 2;
         // Clamping again keeps a grown screen from showing beyond the map.
         TileMap.clampView(centerX - this.virtualWidth / 2, centerY - this.virtualHeight / 2);
         this.mapController.setBounds(0, 0, this.virtualWidth, this.virtualHeight);
         if(this.subScreen != null) {
            // The sub-screen keeps its own size and is centred on the screen.
            this.subScreen.setBounds((this.virtualWidth - this.subScreen.getWidth2()) / 2, (this.virtualHeight - this.subScreen.getHeight()) / 2, this.subScreen.getWidth2(), this.subScreen.getHeight());
         }

      }
   }

   /**
    * Each open method replaces any sub-screen already shown; this one opens a TradeRouteScreen for
    * the given index.
    */
   public final void openMenu(int index) {
      this.subScreen = new TradeRouteScreen(index, this);
   }

   public final void openDetails(int index) {
      this.subScreen = new DiplomacyDialog(index, this);
   }

   public final void openTroopView(int cityIndex, boolean desperate) {
      this.subScreen = new GiftDialog(cityIndex, desperate, this);
   }

   @Override
   public final void onInputEvent(Screen widget) {
      this.subScreen = null;
   }

   /**
    * Resetting the timer starts the new phase's fade count from 0.
    */
   public final void setPhase(int newPhase) {
      this.phase = newPhase;
      this.fadeTimer = 0;
   }
}
