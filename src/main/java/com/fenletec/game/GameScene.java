/*
 * Runs the in-city play screen: each tick it scrolls the map, routes input to either a modal
 * window or the world, previews building placement and spells, and finds what the cursor hovers; a
 * separate pass draws the city, HUD, tooltips and fades. A state field gates all of this, fading
 * in for 16 ticks, then playing, then fading out for 16 ticks before handing control to the world
 * map session or back to the main menu. Two window slots share the screen: activeWindow is modal,
 * takes input first, stops per-tick world updates and pauses game speed, while hoverWidget is an
 * info panel opened with the secondary button that lives only while that button is held. Building
 * placement is split across calls: a primary press stores a drag anchor in selectedTile, each tick
 * previews the rectangle, and the release commits it.
 */
package com.fenletec.game;

import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.ui.FloatingTextQueue;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.LabelSlot;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.ProductionOrder;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.SquadBadge;
import com.fenletec.world.building.Textures;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Spell;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.SoldierRoster;
import com.fenletec.game.screens.BuildingPanel2;
import com.fenletec.game.screens.BuildingPanel;
import com.fenletec.game.screens.BuildingPanelListener;
import com.fenletec.game.screens.BuildingWindow;
import com.fenletec.game.screens.DecisionDialog;
import com.fenletec.game.screens.DiplomacyDialog;
import com.fenletec.game.screens.EconomyScreen;
import com.fenletec.game.screens.EmploymentScreen;
import com.fenletec.game.screens.GameHudPanel;
import com.fenletec.game.screens.GameOverDialog;
import com.fenletec.game.screens.GiftDialog;
import com.fenletec.game.screens.HouseDialog;
import com.fenletec.game.screens.HudBar;
import com.fenletec.game.screens.MailOfferDialog;
import com.fenletec.game.screens.OfferDialog;
import com.fenletec.game.screens.PauseMenu;
import com.fenletec.game.screens.ResearchPanel;
import com.fenletec.game.screens.ResearchSpellsPanel;
import com.fenletec.game.screens.SettingsScreen;
import com.fenletec.game.screens.SquadsDialog;
import com.fenletec.game.screens.TileInfoPanel;
import com.fenletec.game.screens.TradeRouteScreen;
import com.fenletec.game.screens.TreasureScreen;
import com.fenletec.game.screens.UnitInfoPanel;

import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class GameScene extends GameDisplay {
	/**
	 * Phase of the screen: 0 fades in, 1 fades out, and any other value (setState(2)) is normal
	 * play; key and mouse handlers return at once during 0 and 1.
	 */
	private int state;
	/**
	 * Ticks since the last setState; both fades end when this reaches 16, and the overlay alpha is
	 * derived from it.
	 */
	private int fadeTicks;
	private Color fadeOverlay;
	public GameHudPanel mapView;
	/**
	 * Tile under the mouse, recomputed every play tick; it starts at -1,-1 so the map bounds
	 * checks reject it until the first update.
	 */
	private Tutorial cursorTile;
	/**
	 * Anchor of a building drag, set on a primary press while a building id below 1000 is selected
	 * and cleared after the release places it.
	 */
	public Tutorial selectedTile;
	public FloatingTextQueue messageBar;
	/**
	 * True while a placement or spell preview is live; onDestroy then falls back to the pending
	 * placement text as the tooltip.
	 */
	public boolean actionPending;
	/**
	 * The three hover slots are reset to -1 each play tick and at most one is set, in the order
	 * squad badge, building, person.
	 */
	public int hoverBuildingId;
	public int hoverNpcId;
	private int hoverItemId;
	/**
	 * Modal window: it receives keys and clicks before the map, and while it is set onCreate skips
	 * CityState.updateFrame, so the city does not advance.
	 */
	public Screen activeWindow;
	/**
	 * Records that setActiveWindow paused a running game, so onInputEvent knows to restore
	 * previousSpeed when the window closes.
	 */
	public boolean hasQueuedWindow;
	/**
	 * Info panel opened by a secondary press; onCreate closes it on the first tick the secondary
	 * button is no longer down.
	 */
	public Screen hoverWidget;
	/**
	 * While set, onDestroy draws the saving box in place of any window or hover panel.
	 */
	public boolean saving;
	/**
	 * 0 or 2 from startTransition, 1 from startLoad; read only when the fade-out finishes.
	 */
	private int exitMode;
	public WorldMapScreen gameSession;
	/**
	 * Set at the end of start; onDestroy draws the HUD, minimap outline and HUD tooltip only after
	 * it.
	 */
	private boolean initialized;

	public final void start() {
		// Building data is set up from the player's region (units[0]) before any HUD widget is
		// built; start ends with setState(0), so every session begins with a fade-in.
		BuildingTypes.init(UnitManager.units[0].regionId, CityState.startConfig);
		mapView = new GameHudPanel(this);
		mapView.setBounds(0, 0, virtualWidth, virtualHeight);
		cursorTile = new Tutorial(-1, -1);
		selectedTile = null;
		// The queue is given the big and small font line heights summed as its second argument.
		messageBar = new FloatingTextQueue(Textures.fontSmallRenderer, Textures.fontBigRenderer.getLineHeight() + Textures.fontSmallRenderer.getLineHeight());
		actionPending = false;
		hoverBuildingId = -1;
		hoverNpcId = -1;
		hoverItemId = -1;
		activeWindow = null;
		hoverWidget = null;
		fadeOverlay = new Color();
		hasQueuedWindow = false;
		saving = false;
		gameSession = new WorldMapScreen(this);
		initialized = true;
		Diplomacy.refreshView();
		// Any leftover placement is dropped before the HUD's first onIdle, so the new session
		// starts with no preview.
		CityState.buildings.clearPlacement();
		mapView.onIdle();
		setState(0);
	}

	/**
	 * Per-tick update: during a fade it only counts ticks, and in play it scrolls, updates the
	 * window or world, previews the selected action and finds the hovered object.
	 */
	@Override
	public final void onCreate() {
		if(GameWindow.finished) return;
		if(state == 0) {
			// After 16 ticks of fade-in the screen enters play state 2 and input is accepted.
			if(++fadeTicks >= 16) {
				setState(2);
			}

		} else if(state == 1) {
			if(++fadeTicks >= 16) {
				// exitMode 1 rebuilds the world map session's HUD and overlay, clamps its view,
				// resets its phase and refreshes army markers before switching the window to it.
				if(exitMode == 1) {
					WorldMapScreen session = gameSession;
					UnitManager.updateUnits();
					session.mapController = new HudBar(session);
					session.mapController.setBounds(0, 0, virtualWidth, virtualHeight);
					session.fadeOverlay = new Color();
					session.subScreen = null;
					TileMap.clampView(TileMap.viewX, TileMap.viewY);
					session.mapController.onIdle();
					session.setPhase(0);
					session.updateArmyMarkers();
					// selectedArmy comes from startLoad; its details open once and it is reset to
					// -1 so a later return does not reopen them.
					if(session.selectedArmy >= 0) {
						session.openDetails(session.selectedArmy);
						session.selectedArmy = -1;
					}

					GameWindow.setScreen(gameSession);
				} else {
					// finished is raised before saving and disposal so every handler here returns
					// early meanwhile, and lowered only after returnToMenu.
					GameWindow.finished = true;
					GameWindow.redraw();
					// exitMode 2 comes from startTransition(false) and is the only way the
					// auto-save is skipped when autosave1Enabled is set.
					if(GameMain.autosave1Enabled && exitMode != 2) {
						Noble player = UnitManager.units[0];
						// The auto-save name is the player's name and city joined by an
						// underscore, plus the _auto_quit suffix; quickSave uses the same base
						// name without the suffix and with false as the last argument.
						String saveName = player.name + "_" + player.cityName;
						CityState.saveGame("./saves/", saveName + "_auto_quit", true);
					}

					CityState.dispose();
					GameMain.returnToMenu();
					GameWindow.finished = false;
				}
			}
		} else {
			int mouseX = getMouseX();
			int mouseY = getMouseY();
			if(this.activeWindow == null) {
				// The wheel zooms only when no modal window is open, so a window can use the wheel
				// itself.
				Diplomacy.zoomBy(mouseWheel, 20);
			}

			// scroll while the cursor rests on a screen edge
			double edgeStepX = 50 * virtualWidth / 2560.0D;
			// Steps scale with the virtual size: at a width of 1280, 50*1280/2560.0 gives 25
			// pixels per tick. The int product is formed before the division by a double.
			double edgeStepY = 50 * virtualHeight / 1600.0D;
			// Only the exact border pixel (0 or size-1) scrolls; one pixel inside does nothing.
			if(mouseX == 0) {
				Diplomacy.scrollX -= (int)edgeStepX;
			} else if(mouseX == virtualWidth - 1) {
				Diplomacy.scrollX += (int)edgeStepX;
			}

			if(mouseY == 0) {
				Diplomacy.scrollY -= (int)edgeStepY;
			} else if(mouseY == virtualHeight - 1) {
				Diplomacy.scrollY += (int)edgeStepY;
			}

			// Scroll is applied and cursorTile recomputed after the edge pass, then again after
			// the key pass, so the tile always matches the final scroll of the tick.
			Diplomacy.setScroll(Diplomacy.scrollX, Diplomacy.scrollY);
			this.cursorTile = Diplomacy.tileAt(mouseX, mouseY);
			// scroll with the arrow keys or WASD
			double keyStepX = 40 * virtualWidth / 2560.0D;
			double keyStepY = 40 * virtualHeight / 1600.0D;
			// The if/else pairs mean left wins over right and up over down when both are held.
			if(Keyboard.isKeyDown(203) || Keyboard.isKeyDown(30)) {
				Diplomacy.scrollX = (int)(Diplomacy.scrollX - keyStepX);
			} else if(Keyboard.isKeyDown(205) || Keyboard.isKeyDown(32)) {
				Diplomacy.scrollX = (int)(Diplomacy.scrollX + keyStepX);
			}

			if(Keyboard.isKeyDown(200) || Keyboard.isKeyDown(17)) {
				Diplomacy.scrollY = (int)(Diplomacy.scrollY - keyStepY);
			} else if(Keyboard.isKeyDown(208) || Keyboard.isKeyDown(31)) {
				Diplomacy.scrollY = (int)(Diplomacy.scrollY + keyStepY);
			}

			Diplomacy.setScroll(Diplomacy.scrollX, Diplomacy.scrollY);
			this.cursorTile = Diplomacy.tileAt(mouseX, mouseY);
			this.messageBar.update();
			// With a window open the tick does no world update, placement preview or hover
			// detection.
			if(this.activeWindow != null) {
				if(this.activeWindow instanceof SettingsScreen) {
					((SettingsScreen)this.activeWindow).tickRepeat();
				}

				// Only these two window types get a per-tick onIdle here.
				if(this.activeWindow instanceof TradeRouteScreen || this.activeWindow instanceof ResearchSpellsPanel) {
					this.activeWindow.onIdle();
				}

				this.activeWindow.widgetAt(mouseX, mouseY);
				// A cursor outside the window's rectangle can still drive the minimap; the return
				// skips everything else this tick.
				if(mouseX < this.activeWindow.offsetX || mouseY < this.activeWindow.offsetY || mouseX >= this.activeWindow.offsetX + this.activeWindow.getWindowWidth() || mouseY >= this.activeWindow.offsetY + this.activeWindow.getHeight()) {
					this.dragScrollBar(mouseX, mouseY);
					return;
				}
			} else {
				CityState.updateFrame();
				// Cleared every tick before the preview below runs; onDestroy shows it only while
				// actionPending is true.
				CityState.buildings.pendingPlacement = null;
				if(this.activeWindow == null) {
					// Holding the secondary button keeps the hover panel updated; hoverWidget is
					// checked again after onIdle before its bounds are read.
					if(Mouse.isButtonDown(1) && this.hoverWidget != null) {
						this.hoverWidget.onIdle();
						if(this.hoverWidget != null && (mouseX < this.hoverWidget.offsetX || mouseY < this.hoverWidget.offsetY || mouseX >= this.hoverWidget.offsetX + this.hoverWidget.getWindowWidth() || mouseY >= this.hoverWidget.offsetY + this.hoverWidget.getHeight())) {
							this.dragScrollBar(mouseX, mouseY);
						}
					} else {
						// Once the secondary button is up, the hover panel is closed through
						// onInputEvent, which also clears the placement.
						if(this.hoverWidget != null) {
							this.onInputEvent(this.hoverWidget);
						}

						int selectedId;
						if((selectedId = this.mapView.getSelectedId()) != -1) {
							// ids from 1000 upwards select a spell instead of a building
							if(selectedId >= 1000) {
								int tileX = this.cursorTile.offsetX;
								int tileY = this.cursorTile.offsetY;
								// Ids from 1000 upward map to spell ids by subtracting 1000, so
								// 1003 previews spell 3; the last argument false marks a preview,
								// and the press handler passes true to cast.
								int spellId = selectedId - 1000;
								// Tile marks and troop moves are reset first so the previous
								// tick's preview does not linger.
								Diplomacy.refreshTiles();
								CityState.troops.resetMoves();
								if(tileX >= 0 && tileX < Diplomacy.mapSize && tileY >= 0 && tileY < Diplomacy.mapSize) {
									Spell.castAt(spellId, tileX, tileY, false);
								}

								this.actionPending = true;
							} else if(this.selectedTile != null) {
								// With an anchor set, the preview spans from the anchor to the
								// cursor tile.
								CityState.buildings.placeBuilding(selectedId, this.selectedTile, this.cursorTile, false, true);
								this.actionPending = true;
							} else {
								CityState.buildings.placeBuilding(selectedId, this.cursorTile, this.cursorTile, false, false);
								// A single-tile preview counts as pending only when the cursor is
								// not over a HUD widget.
								this.actionPending = this.mapView.widgetAt(mouseX, mouseY) == null;
							}
						} else {
							this.actionPending = false;
						}

						this.hoverBuildingId = -1;
						this.hoverNpcId = -1;
						this.hoverItemId = -1;
						// Hover detection is skipped while dragging a placement or while the
						// cursor is over the HUD.
						if(this.isTileFree(mouseX, mouseY, selectedId)) {
							double scale = Diplomacy.getScale();
							SquadBadge badge;
							// Badges are looked up in scaled screen space without the scroll
							// offset; at scale 2.0 a mouseX of 301 gives (int)(150.5+0.5) = 151.
							if((badge = SquadBadge.findAt((int)(mouseX / scale + 0.5D), (int)(mouseY / scale + 0.5D))) != null && badge.unit != null) {
								this.hoverItemId = badge.unit.slot;
							} else {
								Building building;
								if((building = Diplomacy.buildingAt(this.cursorTile.offsetX, this.cursorTile.offsetY)) != null) {
									this.hoverBuildingId = building.slot;
								} else {
									Person person;
									if((person = Diplomacy.findPersonAt(mouseX, mouseY, this.cursorTile.offsetX, this.cursorTile.offsetY)) != null) {
										this.hoverNpcId = person.slot;
									}
								}
							}
						}
					}

					// The HUD gets its per-tick update only when no window is open.
					this.mapView.onIdle();
				}
			}
		}
	}

	public static void quickSave() {
		Noble player = UnitManager.units[0];
		String saveName = player.name + "_" + player.cityName;
		CityState.saveGame("./saves/", saveName, false);
	}

	/**
	 * Ctrl or Shift held: a building window's power toggle then applies to every building of the
	 * type, as squad selection adds with either key.
	 */
	public static boolean isModifierDown() {
		return isCtrlDown() || isShiftDown();
	}

	/**
	 * Converts the point to coordinates relative to the HUD and, if it lies inside the visible
	 * minimap, passes the minimap-local point to accepts.
	 */
	private void dragScrollBar(int mouseX, int mouseY) {
		mouseX -= this.mapView.offsetX;
		mouseY -= this.mapView.offsetY;
		if(Diplomacy.minimap.isVisible() && Diplomacy.minimap.x <= mouseX && Diplomacy.minimap.y <= mouseY && Diplomacy.minimap.x + Diplomacy.minimap.getWidth() > mouseX && Diplomacy.minimap.y + Diplomacy.minimap.getHeight() > mouseY) {
			Diplomacy.minimap.accepts(mouseX - Diplomacy.minimap.x, mouseY - Diplomacy.minimap.y);
		}
	}

	/**
	 * Keys are ignored while fading or finished; the screenshot key works with or without a
	 * window, and the rest go to the window, quick save, Escape handling or the HUD.
	 */
	@Override
	public final void onKeyPressed(int keyCode) {
		if(!GameWindow.finished && this.state != 0 && this.state != 1) {
			// Key 60 (F2 in LWJGL) saves a screenshot named with the game tick and reports success
			// as message kind 0 or failure as kind 2; it returns either way.
			if(keyCode == 60) {
				String fileName;
				if((fileName = this.takeScreenshot(CityState.getTick())) != null) {
					this.messageBar.add(Strings.format("game.screenshot_taken", fileName), 0);
					return;
				}

				this.messageBar.add(Strings.translate("game.screenshot_failed"), 2);
				return;
			}

			// While a hover panel is held open by the secondary button, all other keys are
			// swallowed.
			if(Mouse.isButtonDown(1) && this.hoverWidget != null) {
				return;
			}

			if(this.activeWindow == null) {
				// Zoom keys step by 1 with a step of 25; they do not return, so the key also
				// reaches the HUD below.
				if(keyCode == 78 || keyCode == 13) {
					Diplomacy.zoomBy(1, 25);
				} else if(keyCode == 74 || keyCode == 12) {
					Diplomacy.zoomBy(-1, 25);
				} else if(keyCode == 11) {
					// The scale is read before zoomLevel is reset, so applyZoom gets the scale
					// from before the reset.
					double scale = Diplomacy.getScale();
					Diplomacy.zoomLevel = 0;
					Diplomacy.applyZoom(scale);
				}
			}

			// Enter with either Alt key toggles between the stored window size and desktop mode.
			if(keyCode == 28 && (Keyboard.isKeyDown(56) || Keyboard.isKeyDown(184))) {
				if(this.fullscreen) {
					this.setDisplaySize(this.windowWidth, this.windowHeight, this.vsync);
					return;
				}

				this.setDesktopMode(this.vsync);
				return;
			}

			if(this.activeWindow != null) {
				this.activeWindow.onKey(keyCode);
			} else if(keyCode == 31 && this.isCtrlDown()) {
				quickSave();
			} else if(keyCode == 1) {
				if(!CityState.armies.clearSelection()) {
					if(this.selectedTile != null) {
						this.clearSelection();
					} else {
						this.mapView.onKey(keyCode);
					}
				}
			} else {
				this.mapView.onKey(keyCode);
			}

		}
	}

	/**
	 * Dropping the anchor also clears tile marks and troop moves, the same reset the spell preview
	 * uses.
	 */
	public final void clearSelection() {
		this.selectedTile = null;
		Diplomacy.refreshTiles();
		CityState.troops.resetMoves();
	}

	public final void openMenu() {
		PauseMenu menu;
		(menu = new PauseMenu(this)).setBounds(0, 0, virtualWidth, virtualHeight);
		this.setActiveWindow(menu);
	}

	/**
	 * Each dialog opener closes any hover panel and drag first, then centers a 660x256 box; at a
	 * width of 1920 it starts at x = (1920-660)/2 = 630.
	 */
	public final void openPrompt(MailBox mail, boolean showActions) {
		if(this.hoverWidget != null) this.onInputEvent(this.hoverWidget);
		if(this.selectedTile != null) this.clearSelection();

		MailOfferDialog d = new MailOfferDialog(this, mail, showActions);
		d.setBounds((virtualWidth - 660) / 2, (virtualHeight - 256) / 2, 660, 256);
		this.setActiveWindow(d);
	}

	public final void openMessage(String title, String text, ProductionOrder order, int kind, boolean quest) {
		if(this.hoverWidget != null) this.onInputEvent(this.hoverWidget);
		if(this.selectedTile != null) this.clearSelection();

		OfferDialog d = new OfferDialog(this, title, text, order, kind, quest);
		d.setBounds((virtualWidth - 660) / 2, (virtualHeight - 256) / 2, 660, 256);
		this.setActiveWindow(d);
	}

	public final void openChoice(String title, String text, int kind, boolean quest) {
		if(this.hoverWidget != null) this.onInputEvent(this.hoverWidget);
		if(this.selectedTile != null) this.clearSelection();

		DecisionDialog d = new DecisionDialog(this, title, text, kind, quest);
		d.setBounds((virtualWidth - 660) / 2, (virtualHeight - 256) / 2, 660, 256);
		this.setActiveWindow(d);
	}

	/**
	 * Assigns activeWindow directly instead of going through setActiveWindow, so game speed and
	 * the HUD tooltip are left unchanged.
	 */
	public final void openInventory() {
		this.activeWindow = new SettingsScreen(this);
		this.activeWindow.setBounds((virtualWidth - 800) / 2, (virtualHeight - 600) / 2, 800, 600);
	}

	/**
	 * true leads to exitMode 0 and false to exitMode 2; both start the fade-out with setState(1).
	 */
	public final void startTransition(boolean allowAutoSave) {
		if(allowAutoSave) {
			this.exitMode = 0;
		} else {
			this.exitMode = 2;
		}

		this.setState(1);
	}

	/**
	 * Draw pass: the city with its highlight, HUD and minimap outline, the message bar, one window
	 * or panel or tooltip, then the fade overlay on top.
	 */
	@Override
	public final void onDestroy() {
		if(GameWindow.finished) return;
		int tileX = -1;
		int tileY = -1;
		int highlightType = -1;
		boolean highlight = false;
		if(this.activeWindow != null) {
			// Building outlines are highlighted while a building panel is open or hovered, or
			// while a tile panel shows a field tile, which also picks the field building type for
			// the highlight.
			highlight = this.activeWindow instanceof BuildingPanelListener;
		}

		if(!highlight && this.hoverWidget != null) {
			highlight = this.hoverWidget instanceof BuildingPanelListener;
			if(!highlight && this.hoverWidget instanceof TileInfoPanel) {
				TileInfoPanel tilePanel = (TileInfoPanel)this.hoverWidget;
				if(Diplomacy.overlays[tilePanel.row][tilePanel.column] == TileType.fieldTile) {
					highlight = true;
					highlightType = BuildingTypes.FIELD_BUILDING;
				}
			}
		}

		// The highlighted tile is the cursor tile when nothing is open, the tile of a hovered tile
		// panel or treasure, and -1,-1 otherwise.
		if(this.activeWindow == null && this.hoverWidget == null) {
			tileX = this.cursorTile.offsetX;
			tileY = this.cursorTile.offsetY;
		} else if(this.hoverWidget != null && this.hoverWidget instanceof TileInfoPanel) {
			TileInfoPanel tilePanel;
			tileX = (tilePanel = (TileInfoPanel)this.hoverWidget).row;
			tileY = tilePanel.column;
		} else if(this.hoverWidget != null && this.hoverWidget instanceof TreasureScreen) {
			TreasureScreen treasure;
			tileX = (treasure = (TreasureScreen)this.hoverWidget).mapX;
			tileY = treasure.mapY;
		}

		// The fourth argument is true only when both HUD tool toggles are off; the tile pair is
		// passed twice.
		CityState.render(highlight, tileX, tileY, !this.mapView.firstToolToggle.isChecked() && !this.mapView.secondToolToggle.isChecked(), tileX, tileY, highlightType);
		TextPanel tooltip = null;
		if(this.initialized) {
			// The minimap outline converts the scroll offset into minimap pixels: scrollX is
			// shifted left 8 (times 256) and scrollY left 7 (times 128), then divided by the
			// scaled map size. A 192-tile map is 13824 wide at scale 1.0, so a scrollX of 1728 moves
			// the outline 1728*256/13824 = 32 pixels right of minimap.x. The width and height below use the
			// same 256 and 128 factors, so the outline and its offset stay in step.
			this.mapView.drawWidgets();
			double scale = Diplomacy.getScale();
			// outline of the visible area on the minimap
			int rectX = (int)((double)Diplomacy.minimap.x + (double)(Diplomacy.scrollX << 8) / (Diplomacy.tileWidth * scale) + 0.5D);
			int rectY = (int)((double)Diplomacy.minimap.y + (double)(Diplomacy.scrollY << 7) / (Diplomacy.tileHeight * scale) + 0.5D);
			int rectWidth = (int)(256.0D * (double)virtualWidth / (Diplomacy.tileWidth * scale) + 0.5D);
			int rectHeight = (int)(128.0D * (double)virtualHeight / (Diplomacy.tileHeight * scale) + 0.5D);
			Texture2.drawRect(Textures.white, rectX, rectY, rectWidth, rectHeight);
			tooltip = this.mapView.hoverTooltip;
		}

		// Tooltip priority: the HUD's hover text, then the pending placement, then, with nothing
		// open, the squad label, the problem label and the appeal panel.
		if(tooltip == null && this.actionPending) {
			tooltip = CityState.buildings.pendingPlacement;
		}

		this.messageBar.draw();
		int mouseX = this.getMouseX();
		int mouseY = this.getMouseY();
		// Saving hides any window and draws a centered 200x80 box with the saving text.
		if(this.saving) {
			Texture2.fillRect(Textures.dimOverlay, (virtualWidth - 200) / 2, (virtualHeight - 80) / 2, 200.0F, 80.0F);
			Textures.fontSmallRenderer.drawText(Strings.translate("game.saving"), virtualWidth / 2, (virtualHeight - Textures.fontSmallRenderer.getLineHeight()) / 2, 0, 2);
		} else if(this.activeWindow != null) {
			this.activeWindow.drawWidgets();
		} else if(this.hoverWidget != null) {
			this.hoverWidget.drawWidgets();
		} else {
			double scale = Diplomacy.getScale();
			// Tooltip lookups use scaled screen space rounded to the nearest unit, without the
			// scroll offset.
			int worldX = (int)((double)mouseX / scale + 0.5D);
			int worldY = (int)((double)mouseY / scale + 0.5D);
			if(tooltip == null) {
				tooltip = SquadBadge.labelAt(worldX, worldY);
			}

			if(tooltip == null && this.mapView.showProblemsToggle.isChecked()) {
				tooltip = LabelSlot.textAt(worldX, worldY);
			}

			// The appeal panel is shown only when the cursor is not over a HUD widget.
			if(tooltip == null && this.mapView.showAppealToggle.isChecked() && this.mapView.widgetAt(mouseX, mouseY) == null) {
				tooltip = Diplomacy.panelAt(this.cursorTile.offsetX, this.cursorTile.offsetY);
			}
		}

		if(tooltip != null) {
			tooltip.show(mouseX, mouseY);
		}

		// Fade-in alpha falls from 1 to 0 and fade-out alpha rises: at fadeTicks 4 they are 12/16
		// = 0.75 and 4/16 = 0.25.
		if(this.state == 0) {
			this.fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float)(16 - this.fadeTicks) / 16.0F);
			Texture2.fillRect(this.fadeOverlay, 0.0F, 0.0F, (float)virtualWidth, (float)virtualHeight);
		} else if(this.state == 1) {
			this.fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float)this.fadeTicks / 16.0F);
			Texture2.fillRect(this.fadeOverlay, 0.0F, 0.0F, (float)virtualWidth, (float)virtualHeight);
		}
	}

	/**
	 * Press handling: a modal window takes the click; otherwise the secondary button opens an info
	 * panel and the primary button anchors drags, casts spells, orders squads or opens windows.
	 */
	@Override
	public final void onMousePressed(boolean leftButton) {
		if(!GameWindow.finished && this.state != 0 && this.state != 1) {
			if(Mouse.isButtonDown(1) && this.hoverWidget != null) {
				return;
			}

			int mouseX = this.getMouseX();
			int mouseY = this.getMouseY();
			double scale = Diplomacy.getScale();
			// Unlike the hover lookups, this adds the scroll offset before scaling; it positions
			// the arrow effects spawned below.
			int worldX = (int)(((double)mouseX + (double)Diplomacy.scrollX) / scale + 0.5D);
			int worldY = (int)(((double)mouseY + (double)Diplomacy.scrollY) / scale + 0.5D);
			if(this.activeWindow != null) {
				this.activeWindow.mousePressed(mouseX, mouseY, leftButton);
			} else {
				if(!leftButton) {
					boolean hadHoverWidget = this.hoverWidget != null;
					// The secondary press opens a panel for the first match: hovered building,
					// hovered person (with its voice sound), walkable tile, then a tile with a
					// treasure.
					if(this.isTileFree(mouseX, mouseY, this.mapView.getSelectedId())) {
						Building building;
						if((building = CityState.getBuilding(this.hoverBuildingId)) != null) {
							this.hoverWidget = this.createWindowFor(building, false);
						} else {
							Person person;
							if((person = CityState.getTroop(this.hoverNpcId)) != null) {
								this.hoverWidget = new UnitInfoPanel(this.hoverNpcId, false, this);
								this.hoverWidget.setBounds((virtualWidth - 512) / 2, (virtualHeight - 300) / 2, 512, 300);
								UnitType.playSound(person.kind, person.isMale());
							} else if(this.cursorTile.offsetX >= 0 && this.cursorTile.offsetY >= 0 && this.cursorTile.offsetX < Diplomacy.mapSize && this.cursorTile.offsetY < Diplomacy.mapSize) {
								if(TileType.isWalkable(Diplomacy.overlays[this.cursorTile.offsetX][this.cursorTile.offsetY])) {
									this.hoverWidget = new TileInfoPanel(this.cursorTile.offsetX, this.cursorTile.offsetY, this);
									this.hoverWidget.setBounds((virtualWidth - 600) / 2, (virtualHeight - 256) / 2, 600, 256);
								} else if(Diplomacy.treasures[this.cursorTile.offsetX][this.cursorTile.offsetY] != -1) {
									this.hoverWidget = new TreasureScreen(this.cursorTile.offsetX, this.cursorTile.offsetY, this);
									this.hoverWidget.setBounds((virtualWidth - 600) / 2, (virtualHeight - 256) / 2, 600, 256);
								}
							}
						}
					}

					// With no panel opened, the secondary press acts like Escape: it clears army
					// selection, then the drag anchor, and otherwise passes to the HUD.
					if(this.hoverWidget == null) {
						if(hadHoverWidget) {
							CityState.buildings.clearPlacement();
						}

						if(!CityState.armies.clearSelection()) {
							if(this.selectedTile != null) {
								this.clearSelection();
							} else {
								this.mapView.mousePressed(mouseX, mouseY, leftButton);
							}
						}
					}
				} else if(!this.mapView.mousePressed(mouseX, mouseY, leftButton) && this.cursorTile.offsetX >= 0 && this.cursorTile.offsetY >= 0 && this.cursorTile.offsetX < Diplomacy.mapSize && this.cursorTile.offsetY < Diplomacy.mapSize) {
					int selectedId;
					// Pressing the primary button with a building selected only stores the drag
					// anchor. Placement happens on release in onMouseReleased.
					if((selectedId = this.mapView.getSelectedId()) != -1 && selectedId < 1000 && this.selectedTile == null) {
						this.selectedTile = new Tutorial(this.cursorTile.offsetX, this.cursorTile.offsetY);
						return;
					}

					// Everything below needs no hover panel; selectedId may be -1 or a building id
					// that already has an anchor, and both go to the squad and object branch.
					if(this.hoverWidget == null) {
						boolean handled = false;
						// A press casts the spell for real (last argument true) and closes the
						// HUD's selection overlay.
						if(selectedId >= 1000) {
							if(this.cursorTile.offsetX >= 0 && this.cursorTile.offsetX < Diplomacy.mapSize && this.cursorTile.offsetY >= 0 && this.cursorTile.offsetY < Diplomacy.mapSize) {
								Spell.castAt(selectedId - 1000, this.cursorTile.offsetX, this.cursorTile.offsetY, true);
								this.mapView.dismissOverlay();
								// the spell is no longer selected, so its preview marks are cleared
								Diplomacy.refreshTiles();
							}

						} else {
							Squad hoveredSquad;
							// A hovered squad badge toggles that squad's selection; Ctrl or Shift
							// adds to the selection.
							if((hoveredSquad = CityState.getArmy(this.hoverItemId)) != null) {
								CityState.armies.toggleSelect(hoveredSquad, this.isCtrlDown() || this.isShiftDown(), true);
								return;
							}

							Building building = CityState.getBuilding(this.hoverBuildingId);
							int selectedCount = CityState.armies.countSelected();
							if(building != null) {
								Squad buildingSquad;
								// With exactly one squad selected, clicking a building whose fuel
								// names an idle army cancels that army's orders and shows a white
								// arrow.
								if(selectedCount == 1 && (buildingSquad = CityState.getArmy(building.fuel)) != null && buildingSquad.isIdle()) {
									buildingSquad.cancelOrders();
									handled = true;
								}

								if(handled) {
									SpriteEffect.spawn(Textures.arrowWhiteFrames, worldX - Textures.arrowWhiteFrames.tileWidth / 2, worldY - Textures.arrowWhiteFrames.tileHeight / 2, 0.0F, 9, 2, 1.0F, false, false, true);
									CityState.armies.useFirst();
								} else if(BuildingTypes.isGatherer(building.buildingType) && BuildingTypes.getYield(building.buildingType) > 0) {
									// send every idle, unlocked squad to the building
									SoldierRoster roster = CityState.armies;
									Iterator squads = roster.iterator();
									boolean ordered = false;

									while(squads.hasNext()) {
										Squad squad;
										if(!(squad = (Squad)squads.next()).done && squad.isIdle()) {
											squad.setTarget(building.tileX, building.tileY);
											squad.lastTargetId = building.slot;
											ordered = true;
										}
									}

									if(ordered) {
										roster.useFirst();
									}

									handled = ordered;
									if(ordered) {
										SpriteEffect.spawn(Textures.arrowRedFrames, worldX - Textures.arrowRedFrames.tileWidth / 2, worldY - Textures.arrowRedFrames.tileHeight / 2, 0.0F, 9, 2, 1.0F, false, false, true);
									}
								}

								// If no squad was ordered, the click opens the building's editable
								// window.
								if(!handled) {
									this.setActiveWindow(this.createWindowFor(building, true));
									handled = true;
								}
							}

							Person person;
							if(!handled && (person = CityState.getTroop(this.hoverNpcId)) != null) {
								Squad personSquad;
								// A basic soldier selects its army when that army is busy or a
								// modifier key is held; otherwise the click falls through to the
								// next cases.
								if(UnitType.isBasicSoldier(person.kind) && (personSquad = CityState.getArmy(person.groupId)) != null && (!personSquad.isIdle() || this.isCtrlDown() || this.isShiftDown())) {
									CityState.armies.toggleSelect(personSquad, this.isCtrlDown() || this.isShiftDown(), false);
									handled = true;
								}

								// An advanced unit is pursued by every squad that is not done and
								// idle, and alertHelper(true) is called on it when any squad was
								// ordered.
								if(!handled && UnitType.isAdvanced(person.kind)) {
									// send every idle, unlocked squad after the unit
									SoldierRoster roster = CityState.armies;
									Iterator squads = roster.iterator();
									boolean ordered = false;

									while(squads.hasNext()) {
										Squad squad;
										if(!(squad = (Squad)squads.next()).done && squad.isIdle()) {
											squad.pursue(person);
											ordered = true;
										}
									}

									if(ordered) {
										roster.useFirst();
									}

									handled = ordered;
									if(ordered) {
										person.alertHelper(true);
										SpriteEffect.spawn(Textures.arrowRedFrames, worldX - Textures.arrowRedFrames.tileWidth / 2, worldY - Textures.arrowRedFrames.tileHeight / 2, 0.0F, 9, 2, 1.0F, false, false, true);
									}
								}

								// Any other person opens an editable unit panel, which gets one
								// onIdle right away.
								if(!handled) {
									this.setActiveWindow(new UnitInfoPanel(person.slot, true, this));
									this.activeWindow.setBounds((virtualWidth - 512) / 2, (virtualHeight - 300) / 2, 512, 300);
									this.activeWindow.onIdle();
									UnitType.playSound(person.kind, person.isMale());
									handled = true;
								}
							}

							// A move order needs at least one selected squad and an enterable
							// cursor tile; it goes to every squad that is not done and idle.
							if(!handled && selectedCount > 0 && Diplomacy.canEnter(this.cursorTile.offsetX, this.cursorTile.offsetY, null, false, false, false, false, false)) {
								// move every idle, unlocked squad to the clicked tile
								int targetX = this.cursorTile.offsetX;
								int targetY = this.cursorTile.offsetY;
								SoldierRoster roster = CityState.armies;
								Iterator squads = roster.iterator();
								boolean ordered = false;

								while(squads.hasNext()) {
									Squad squad;
									if(!(squad = (Squad)squads.next()).done && squad.isIdle()) {
										squad.setTarget(targetX, targetY);
										ordered = true;
									}
								}

								if(ordered) {
									roster.useFirst();
								}

								if(ordered) {
									SpriteEffect.spawn(Textures.arrowWhiteFrames, worldX - Textures.arrowWhiteFrames.tileWidth / 2, worldY - Textures.arrowWhiteFrames.tileHeight / 2, 0.0F, 9, 2, 1.0F, false, false, true);
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * A primary release with a building selected and an anchor set commits the placement (fourth
	 * argument true) and clears the anchor; other releases go to the window or HUD.
	 */
	@Override
	public final void onMouseReleased(boolean leftButton) {
		if(!GameWindow.finished && this.state != 0 && this.state != 1) {
			if(Mouse.isButtonDown(1) && this.hoverWidget != null) {
				return;
			}

			int mouseX = this.getMouseX();
			int mouseY = this.getMouseY();
			int selectedId;
			if(this.activeWindow != null) {
				this.activeWindow.mouseReleased(mouseX, mouseY, leftButton);
			} else if(leftButton && (selectedId = this.mapView.getSelectedId()) != -1 && selectedId < 1000 && this.selectedTile != null) {
				CityState.buildings.placeBuilding(selectedId, this.selectedTile, this.cursorTile, true, false);
				this.clearSelection();
			} else {
				this.mapView.mouseReleased(mouseX, mouseY, leftButton);
			}

		}
	}

	public final void openSkillPanel() {
		ResearchPanel panel;
		(panel = new ResearchPanel(this)).setBounds((virtualWidth - 720) / 2, (virtualHeight - 600) / 2, 720, 600);
		this.setActiveWindow(panel);
	}

	public final void openHousePanel() {
		ResearchSpellsPanel panel;
		(panel = new ResearchSpellsPanel(this)).setBounds((virtualWidth - 720) / 2, (virtualHeight - 600) / 2, 720, 600);
		this.setActiveWindow(panel);
	}

	public final void openCraftPanel() {
		EmploymentScreen screen;
		(screen = new EmploymentScreen(this)).setBounds((virtualWidth - 960) / 2, (virtualHeight - 600) / 2, 960, 600);
		this.setActiveWindow(screen);
	}

	public final void openSettingsPanel() {
		EconomyScreen screen;
		(screen = new EconomyScreen(this)).setBounds((virtualWidth - 640) / 2, (virtualHeight - 480) / 2, 640, 480);
		this.setActiveWindow(screen);
	}

	/**
	 * Opening a window clears the HUD tooltip and, if the game is running, saves the speed and
	 * sets it to 0.
	 */
	public final void setActiveWindow(Screen window) {
		this.activeWindow = window;
		this.mapView.hoverTooltip = null;
		// pause the game while a window is open
		if(CityState.gameSpeed > 0) {
			CityState.previousSpeed = CityState.gameSpeed;
			CityState.gameSpeed = 0;
			this.hasQueuedWindow = true;
			this.mapView.syncSpeedToggles();
		} else {
			// When the game is already paused nothing is saved, so closing this window leaves the
			// speed at 0.
			this.hasQueuedWindow = false;
		}
	}

	/**
	 * Window type and size follow the building type: 700x600, 1024x600 for the two wide types,
	 * 640x480 for houses, and 600x480 or 600x256 for the rest.
	 */
	private Screen createWindowFor(Building building, boolean editable) {
		int buildingId = building.slot;
		int type;
		Screen window;
		int width;
		int height;
		if((type = building.buildingType) == BuildingTypes.BUILDING_WINDOW) {
			window = new BuildingWindow(buildingId, editable, this);
			width = 700;
			height = 600;
		} else if(type != BuildingTypes.WIDE_PANEL_TYPE && type != BuildingTypes.WIDE_PANEL_TYPE_ALT) {
			if(BuildingTypes.isHouseType(type)) {
				window = new HouseDialog(buildingId, editable, this);
				width = 640;
				height = 480;
			} else {
				window = new BuildingPanel2(buildingId, editable, this);
				// Producing buildings and the six tall panel types get the 480-high panel; all
				// others get 256.
				if(BuildingTypes.getProductionValue(type) > 0 || type == BuildingTypes.FIRST_TALL_PANEL_TYPE || type == BuildingTypes.SECOND_TALL_PANEL_TYPE || type == BuildingTypes.THIRD_TALL_PANEL_TYPE || type == BuildingTypes.FOURTH_TALL_PANEL_TYPE || type == BuildingTypes.FIFTH_TALL_PANEL_TYPE || type == BuildingTypes.SIXTH_TALL_PANEL_TYPE) {
					width = 600;
					height = 480;
				} else {
					width = 600;
					height = 256;
				}
			}
		} else {
			window = new BuildingPanel(buildingId, editable, this);
			width = 1024;
			height = 600;
		}

		// The build sound plays for every window made here, including the hover panel opened by a
		// secondary press.
		ColorMap.buildSound.play();
		// Centered on the virtual screen: a 640x480 house dialog at 1920x1080 starts at (640,
		// 300).
		window.setBounds((virtualWidth - width) / 2, (virtualHeight - height) / 2, width, height);
		return window;
	}

	/**
	 * After refreshView, the scroll is shifted using fpsLimit, mouseDragCount and the virtual
	 * size, the HUD is resized and any modal window is re-centered with its own width and height.
	 */
	@Override
	public final void onRender() {
		if(GameWindow.finished) return;
		Diplomacy.refreshView();
		Diplomacy.setScroll(Diplomacy.scrollX + fpsLimit / 2 - virtualWidth / 2, Diplomacy.scrollY + mouseDragCount / 2 - virtualHeight / 2);
		this.mapView.setBounds(0, 0, virtualWidth, virtualHeight);
		if(this.activeWindow != null) {
			this.activeWindow.setBounds((virtualWidth - this.activeWindow.getWindowWidth()) / 2, (virtualHeight - this.activeWindow.getHeight()) / 2, this.activeWindow.getWindowWidth(), this.activeWindow.getHeight());
		}

	}

	/**
	 * The argument picks the slot to close: the hover panel if it matches, otherwise the modal
	 * window, with the saved speed restored when hasQueuedWindow is set.
	 */
	@Override
	public final void onInputEvent(Screen widget) {
		if(widget == this.hoverWidget) {
			this.hoverWidget = null;
		} else {
			this.activeWindow = null;
			if(this.hasQueuedWindow) {
				CityState.gameSpeed = CityState.previousSpeed;
				this.mapView.syncSpeedToggles();
			}
		}

		// Both cases drop any pending building placement.
		CityState.buildings.clearPlacement();
	}

	public final void closeWindow(Screen window) {
		this.onInputEvent(window);
	}

	/**
	 * Returns false while a building drag is in progress or the cursor is over a HUD widget, which
	 * blocks both hover detection and the secondary-press panels.
	 */
	private boolean isTileFree(int mouseX, int mouseY, int productionId) {
		if((productionId != -1 && this.selectedTile != null) || this.mapView.widgetAt(mouseX, mouseY) != null) return false;
		return true;
	}

	/**
	 * Stores the army slot for the world map session, then fades out with exitMode 1; onCreate
	 * opens that army's details after the switch.
	 */
	public final void startLoad(int slot) {
		this.gameSession.selectedArmy = slot;
		this.exitMode = 1;
		this.setState(1);
	}

	/**
	 * These openers set no bounds; onRender centers activeWindow using its own width and height.
	 */
	public final void openTownPanel(int id) {
		this.setActiveWindow(new TradeRouteScreen(id, this));
	}

	public final void openTradePanel(int id) {
		this.setActiveWindow(new SquadsDialog(id, this));
	}

	public final void openQuestPanel(int id) {
		this.setActiveWindow(new DiplomacyDialog(id, this));
	}

	public final void openNoticePanel(boolean primary, boolean secondary, String message) {
		this.setActiveWindow(new GameOverDialog(this, primary, message, secondary));
	}

	public final void openDetailPanel(int id, boolean editable) {
		this.setActiveWindow(new GiftDialog(id, editable, this));
	}

	/**
	 * Resetting fadeTicks with every state change makes each fade run its full 16 ticks.
	 */
	private void setState(int newState) {
		this.state = newState;
		this.fadeTicks = 0;
	}
}
