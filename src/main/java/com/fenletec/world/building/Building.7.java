package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.SoldierRoster;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.data.UnitType;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameMain;

import java.util.Iterator;

public final class Building extends Task {

	public int tileX;
	public int tileY;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int buildingType;
	public int[] itemSlots;
	public int level;
	public int actionDelay;
	public int hitPoints;
	private int animFrame;
	public int direction;
	public Stockpile inventory = new Stockpile();
	public int[] buildingSlots;
	public int fuel;
	public boolean[] enabledFlags;
	public int abandonTick;
	public int category;
	public int cost;
	public int delayTicks;
	public boolean blocked;
	public int phaseTicks;
	public boolean full;
	private int cachedCount;
	private int cachedYield;
	public byte fallbackOrder;
	public boolean built;
	private int animPhase;
	public boolean spawnRequested;
	public boolean dirty;
	public int phase;
	public int matchingItemCount;
	public int auxCounter;
	public int buildTimer;

	public final int countUnits(byte unitType, Person caller) {
		int slotCount = BuildingTypes.getSlotCount(buildingType);
		int total = 0;
		for (int i = 0; i < slotCount; i++) {
			Person troop;
			if ((troop = CityState.getTroop(itemSlots[i])) != null && troop != caller) {
				if (troop.carriedType != unitType || troop.carriedAmount <= 0) {
					if (troop.job.kind == Factions.delivery && troop.job.itemType == unitType
							&& troop.job.amount > 0) {
						total += troop.job.amount;
					}
				} else {
					total += troop.carriedAmount;
				}
			}
		}
		return total;
	}

	/**
	 * Recruits at most one soldier per call, and only when this type is the queued order and a
	 * committing check passes. Afterwards the order is cleared and re-queued only if a further
	 * recruit is still affordable.
	 */
	private void train(final byte unitId, byte itemType1, int amount1, byte itemType2, int amount2, byte itemType3, int amount3) {
		// The committing canTrain call takes the ingredients from the inventory, so the recruit
		// below must follow it. Only one unit of the first two item types is asked for here;
		// amount1 and amount2 are not used.
		if(unitId == fallbackOrder && canTrain(unitId, itemType1, 1, itemType2, 1, itemType3, amount3, true)) {
			int cost = UnitType.getRange(unitId, UnitManager.units[0].regionId);
			Building building = this;
			Squad squad;
			if((squad = CityState.getArmy(fuel)) == null) {
				squad = CityState.spawnArmy(BuildingTypes.getSquadType(building.buildingType), 0, building.slot);
				building.fuel = squad.id;
			}

			Building building2 = building;
			Squad squad2 = squad;
			int totalXp = 0;
			int members = 0;

			int index;
			Person person;
			for(index = 0; index < 8; ++index) {
				if((person = CityState.getTroop(squad2.members[index])) != null) {
					totalXp += person.xp;
					++members;
				}
			}

			// A new recruit starts with a quarter of the squad's average XP. For example, 3
			// members with 120 XP in total give 120 / (3 << 2) = 10. The check on members avoids
			// dividing by zero for an empty squad.
			if(members > 0) {
				totalXp /= members << 2;
			}

			index = 0;
			// Fills only the first empty slot and then breaks, so each successful call adds one
			// member.
			while(index < 8) {
				if((person = CityState.getTroop(squad2.members[index])) != null) {
					++index;
				} else {
					Person newPerson = CityState.findTroop(building2.tileX, building2.tileY, squad2.side);
					squad2.members[index] = newPerson.id;
					newPerson.groupId = squad2.id;
					newPerson.gainXp(Tech.research(Tech.recruitXp) + totalXp, false);
					Iterator iterator;
					Squad squad1;
					SoldierRoster armys = CityState.armies;
					iterator = armys.iterator();
					boolean fullArcher = false;
					boolean fullAxeman = false;
					boolean fullSpearman = false;
					boolean fullHorseman = false;
					int totalFull = 0;

					// Counts squads that are not disbanded and have 8 or more members, for the two
					// achievements below.
					while(iterator.hasNext()) {
						if(!(squad1 = (Squad)iterator.next()).disbanded && squad1.countMembers() >= 8) {
							++totalFull;
							if(squad1.side == UnitType.archer) {
								fullArcher = true;
							} else if(squad1.side == UnitType.axeman) {
								fullAxeman = true;
							} else if(squad1.side == UnitType.spearman) {
								fullSpearman = true;
							} else if(squad1.side == UnitType.horseman) {
								fullHorseman = true;
							}
						}
					}

					if(fullArcher && fullAxeman && fullHorseman && fullSpearman) {
						Achievements.unlock("UNIT_TYPES");
					}

					// The SQUADS progress is shown at most once at 1 full squad and once at 8. The
					// flags stay false if setProgress reports no change.
					if(CityState.year <= 20 && !Achievements.isUnlocked("SQUADS")) {
						if(totalFull >= 16) {
							Achievements.unlock("SQUADS");
						} else if(!ColorMap.squadsHalfwayShown && totalFull >= 8) {
							ColorMap.squadsHalfwayShown = Achievements.setProgress("SQUADS", totalFull, 16);
						} else if(!ColorMap.squadsStartedShown && totalFull > 0) {
							ColorMap.squadsStartedShown = Achievements.setProgress("SQUADS", totalFull, 16);
						}
					}
					break;
				}
			}

			// In peaceful mode recruits are free, matching the coin check in canTrain.
			if(!CityState.peaceful) {
				CityState.coins -= cost;
				CityState.monthlyCosts[CityState.month] += cost;
				String message;
				CityState.showToast(message = Strings.format("building.training_cost", UnitType.getName(unitId), CityState.formatGoldAmount(-cost)), 2);
				ColorMap.coinsSound.play();
			}

			UnitType.showEffect(unitId, false);
		}

		// Cleared on every call, even when no recruit happened. The order is re-armed below only
		// if the non-committing check still succeeds.
		fallbackOrder = UnitType.noUnit;
		actionDelay = 0;
		if(fallbackOrder == UnitType.noUnit && this.canTrain(unitId, itemType1, 1, itemType2, 1, itemType3, amount3, false)) {
			fallbackOrder = unitId;
			phaseTicks = 0;
			actionDelay = CityState.getTick();
		}

	}

	/**
	 * Fails when coins are short (unless peaceful), when the existing squad is busy or already has
	 * 8 members, or when a new squad would go over the researched squad limit. With commit true,
	 * the item check also takes the items.
	 */
	private boolean canTrain(byte unitType, byte itemType1, int amount1, byte itemType2, int amount2, byte itemType3, int amount3, boolean commit) {
		int cost = UnitType.getRange(unitType, UnitManager.units[0].regionId);
		Squad squad;
		if(CityState.coins >= cost || CityState.peaceful) {
			if((squad = CityState.getArmy(fuel)) != null) {
				if(squad.isBusy()) {
					return false;
				}
				if(squad.memberCount >= 8) {
					return false;
				}
			} else if(CityState.armies.countNonEmpty() >= Tech.research(Tech.maxSquads)) {
				return false;
			}

			return this.inventory.canFitFour(this, (byte)-1, 0, itemType1, amount1, itemType2, amount2, itemType3, amount3, commit);
		} else {
			return false;
		}
	}

	/**
	 * Non-spawning buildings and those with category 0 or less do nothing. On the first call the
	 * building only becomes full, or for a hostile camp the nobles' modifiers change and the type
	 * is disabled. Later calls refill empty slots in proportion to the time elapsed.
	 */
	public final void spawnDueUnits(boolean announce) {
		if(this.category <= 0 || !BuildingTypes.spawnsUnits(this.buildingType)) {
			return;
		}

		if(!full) {
			if(BuildingTypes.isHostileCamp(this.buildingType)) {
				if(!UnitManager.busy) {
					UnitManager.busy = true;

					for(int i = 0; i < UnitManager.unitCount; ++i) {
						Noble noble;
						if(i != 0 && (noble = UnitManager.units[i]).kind == 1) {
							noble.addModifier(i, (byte)13, -100);
						}
					}
				}

				CityState.buildings.setEnabled(buildingType, false);
			} else {
				Building building = this;
				this.full = true;
			}

		} else {
			int slotCount = BuildingTypes.getSlotCount(this.buildingType);
			int spawned = 0;
			// Example: tierCounts 2 gives an interval of 3600 * 2 / 2 = 3600 ticks. With 4 slots
			// and 1800 ticks elapsed, due = 4 * 1800 / 3600 = 2.
			int interval = 3600 * TradeTables.tierCounts[CityState.regionIndex] / 2;
			int due;
			if((due = slotCount * (CityState.getTick() - cachedCount) / interval) > 0) {
				if(due > slotCount) {
					due = slotCount;
				}

				Person occupant;
				for(int i = 0; i < slotCount; ++i) {
					if((occupant = CityState.getTroop(itemSlots[i])) == null) {
						this.spawnUnit(i, announce);
						// Only the first unit spawned in a batch may announce, so one batch
						// produces at most one message.
						announce = false;
						if(++spawned >= due) {
							break;
						}
					}
				}
			}

			// The elapsed time is measured from now even if fewer than `due` slots were empty, so
			// unused time is not carried over.
			cachedCount = CityState.getTick();
			this.cachedYield = this.cachedCount + interval;
		}
	}

	private void updateRaid() {
		if(spawnRequested) {
			this.spawnRequested = false;
			this.spawnDueUnits(this.dirty);
		}

		// Raids are paused while a valid tutorial step is running.
		if(!Tutorial.isValidStep()) {
			int tick = CityState.getTick();
			boolean spawnAll = false;
			if(full) {
				if(this.cachedYield <= tick) {
					spawnAll = true;
				}
			} else if(!BuildingTypes.isHostileCamp(buildingType) && buildingType != BuildingTypes.bossLair && CityState.harvestTick <= tick && Utils.randomInRange(1, 100) == 1) {
				CityState.harvestTick = tick + Utils.randomInRange(3600 * TradeTables.reserveCounts[CityState.regionIndex], 3600 * TradeTables.decayRates[CityState.regionIndex]);
				Building building = this;
				this.full = true;
				spawnAll = true;
			}

			if(spawnAll) {

				int slotCount = BuildingTypes.getSlotCount(buildingType);
				boolean announce = true;

				for(int i = 0; i < slotCount; ++i) {
					Person occupant;
					if((occupant = CityState.getTroop(itemSlots[i])) == null) {
						this.spawnUnit(i, announce);
						announce = false;
					}
				}

				this.cachedCount = CityState.getTick();
				this.cachedYield = this.cachedCount + 3600 * TradeTables.tierCounts[CityState.regionIndex] / 2;
			}

		}
	}

	/**
	 * Places a monster for this lair in a random free tile within 2 tiles of its footprint,
	 * clamped to the map. It gives up silently after 50 failed tries, and the slot stays empty
	 * until a later spawn.
	 */
	private void spawnUnit(final int slotIndex, boolean announce) {
		Person existing = CityState.getTroop(itemSlots[slotIndex]);
		if(existing == null) {
			int startX = Utils.max(0, this.minX - 2);
			int startY = Utils.max(0, this.minY - 2);
			int endX = Utils.min(Diplomacy.mapSize - 1, this.maxX + 2);
			int endY = Utils.min(Diplomacy.mapSize - 1, this.maxY + 2);
			byte unitType;
			int levelValue;
			if(buildingType == BuildingTypes.undeadCrypt) {
				int roll;
				// Stronger types unlock in later years. Their level counts from the unlock year,
				// so a bastion in year 10 gets level 0, which is raised to 1 below.
				if((roll = Utils.randomInRange(1, 7)) == 7 && CityState.year >= 10) {
					unitType = UnitType.bastion;
					levelValue = 25 * (CityState.year - 10) / 100;
				} else if(roll >= 5 && CityState.year >= 5) {
					unitType = UnitType.gate;
					levelValue = 25 * (CityState.year - 5) / 100;
				} else {
					unitType = UnitType.chariot;
					levelValue = 25 * CityState.year / 100;
				}
			} else if(BuildingTypes.isHostileCamp(this.buildingType)) {
				int roll;
				if((roll = Utils.randomInRange(1, 5)) == 5 && CityState.year >= 8) {
					unitType = UnitType.fortification;
					levelValue = 25 * (CityState.year - 8) / 100;
				} else if(roll >= 3 && CityState.year >= 4) {
					unitType = UnitType.stockade;
					levelValue = 25 * (CityState.year - 4) / 100;
				} else {
					unitType = UnitType.gatehouse;
					levelValue = 25 * CityState.year / 100;
				}
			} else if(this.buildingType == BuildingTypes.trollCave) {
				unitType = UnitType.granary;
				levelValue = 25 * CityState.year / 100;
			} else if(buildingType == BuildingTypes.beastDen) {
				unitType = UnitType.palisade;
				levelValue = 25 * CityState.year / 200;
			} else {
				if(buildingType != BuildingTypes.bossLair) {
					return;
				}

				unitType = UnitType.stronghold;
				levelValue = 25 * CityState.year / 75;
			}

			// Levels are clamped to 1..25. For example, a year-30 chariot gets 25 * 30 / 100 = 7,
			// and a boss in year 100 gets 33, which is capped to 25.
			if(levelValue <= 0) {
				levelValue = 1;
			} else if(levelValue > 25) {
				levelValue = 25;
			}

			// XP is always taken from the chariot table, whatever unitType was chosen.
			int xpValue = UnitType.getExperience(UnitType.chariot, levelValue, -1);

			for(int attempt = 0; attempt < 50; ++attempt) {
				int x = Utils.randomInRange(startX, endX);
				int y = Utils.randomInRange(startY, endY);
				if(Diplomacy.isWalkable(x, y, (Person)null, false, false, false, false, UnitType.isFlying(unitType)) && !Diplomacy.isOccupied(x, y, (Person)null)) {
					Person person = CityState.findTroop(x, y, unitType);
					itemSlots[slotIndex] = person.id;
					person.targetId = this.slot;
					person.facing = Utils.randomInRange(0, 7);
					if(!UnitType.hasSpawnEffect(unitType) && unitType != UnitType.palisade) {
						if(unitType == UnitType.hall) {
							// The tile centre (72 per tile, +36) is turned into isometric screen
							// coordinates. For tile (1,0): px = 108, py = 36, sx = (72 + originX)
							// / 2, sy = 144 * 36 / 144 = 36.
							int px = x * 72 + 36;
							int py = y * 72 + 36;
							int sx = (px - py + Diplomacy.originX) / 2;
							int sy = (py + px) * 36 / 144;
							SpriteEffect.spawn(Textures.summonGlow, sx - Textures.summonGlow.width / 2, sy - 18 - Textures.summonGlow.height / 2, 0.1F, 25, 4, 1.0F, false, false, false);
						}
					} else {
						int px = x * 72 + 36;
						int py = y * 72 + 36;
						int sx = (px - py + Diplomacy.originX) / 2;
						int sy = (py + px) * 36 / 144;
						SpriteEffect.spawn(Textures.summonDust, sx - Textures.summonDust.width / 2, sy - 18 - Textures.summonDust.height / 2, 0.1F, 25, 4, 1.0F, false, false, false);
					}

					person.xp = xpValue;
					person.level = levelValue;
					if(announce && GameMain.notificationsEnabled) {
						if(this.buildingType == BuildingTypes.undeadCrypt) {
							// The first undead announcement uses the alert frame and the
							// msg.undead1 text. It also sets messagesEnabled, so later ones use
							// msg.undead2.
							if(CityState.messagesEnabled) {
								MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.undead2", CityState.getLordTitle()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getDialogFrame(), 0, 0);
							} else {
								CityState.messagesEnabled = true;
								MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.undead1", CityState.getLordTitleEx()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getAlertFrame(), 0, 0);
							}
						} else if(this.buildingType == BuildingTypes.trollCave) {
							MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.troll", CityState.getLordTitleEx()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getDialogFrame(), 0, 0);
						}
					}

					if(Diplomacy.isVisible(this.tileX, this.tileY)) {
						UnitType.showEffect(unitType, true);
					}
					break;
				}
			}

		}
	}

	/**
	 * Draws fire on a building whose category is below its maximum integrity. A lower ratio means
	 * more flames.
	 */
	private void drawBuildingIcons(int baseX, int baseY) {
		int count;
		if((count = BuildingTypes.getMaxIntegrity(buildingType)) > 0 && category < count) {
			int iconCount = visibleIconCount(count);

			for(int index = 0; index < iconCount; ++index) {
				int tickPhase;
				// Each flame is offset by slot and index so neighbouring fires do not animate in
				// step. The two layers are half a 20-frame cycle apart.
				int frameA = ((tickPhase = CityState.getTick() / 3 + slot * (index + 1)) + 10) % 20;
				int frameB = tickPhase % 20;
				int iconW = (Textures.fireSheet.width * (index * 15 + 70)) / 100;
				int iconH = (Textures.fireSheet.height * (index * 15 + 70)) / 100;
				int iconX;
				if (BuildingTypes.hasMirroredLayout(buildingType) && level > 0 && animPhase >= 4) {
					// A mirrored layout reflects the offset across the 288-pixel sprite width.
					iconX = baseX + 288 - BuildingTypes.fireOffsetX[buildingType][index] - iconW / 2;
				} else {
					iconX = baseX + BuildingTypes.fireOffsetX[buildingType][index] - iconW / 2;
				}

				int iconY = baseY + BuildingTypes.fireOffsetY[buildingType][index] - (iconH << 2) / 5;
				Textures.fireBase.draw(0, iconX, iconY, false, iconW, iconH);
				Textures.fireSheet.draw(frameB % 5, frameB / 5, iconX, iconY, false, iconW, iconH);
				Textures.fireSheet.draw(frameA % 5, frameA / 5, iconX, iconY, false, iconW, iconH);
			}
		}
	}

	/**
	 * Ratios of 33% or less show 3 flames, up to 67% show 2, and anything above shows 1. For
	 * example, category 5 of 10 gives 50%, so 2 flames.
	 */
	private int visibleIconCount(int total) {
		int pct;
		if((pct = category * 100 / total) <= 33) {
			return 3;
		} else {
			return pct <= 67? 2 : 1;
		}
	}

	/**
	 * Moves a standing unit that is inside the footprint to the first free walkable tile in the
	 * ring one tile out. The scan starts from the max corner. Nothing happens if no tile is free.
	 */
	private void relocateUnit(Person person) {
		int startX = Utils.max(0, minX - 1);
		int startY = Utils.max(0, minY - 1);
		int endX = Utils.min(Diplomacy.mapSize - 1, this.maxX + 1);
		int endY = Utils.min(Diplomacy.mapSize - 1, this.maxY + 1);
		if(!person.isMoving() && person.isInside(this)) {
			for(int x = endX; x >= startX; --x) {
				for(int y = endY; y >= startY; --y) {
					if(Diplomacy.isWalkable(x, y, (Person)null, false, false, false, false, false) && !Diplomacy.isOccupied(x, y, person)) {
						person.moveTo(x, y);
						return;
					}
				}
			}
		}

	}

	/**
	 * Phases below 11 are active. Phase 11 stays active until built is set, and phase 12 and above
	 * are never active.
	 */
	public final boolean isActive() {
		if(phase == 11) {
			return !built;
		} else {
			return phase >= 12? false : true;
		}
	}

	private void drawSprite(int baseX, int baseY, int offX, int offY, int phaseOffset, int row, boolean flipped) {
		// The animation advances every 4 ticks through an 8-frame row.
		int frame = (this.animFrame + phaseOffset) / 4;
		Textures.workerSheet.draw(frame % 8, row, offX + baseX, offY + baseY, flipped);
	}

	private void drawSmoke(int baseX, int baseY, int offX, int offY, int phaseOffset, boolean flipped) {
		// One puff is emitted per 32-tick cycle, at step 12.
		if((this.animFrame + phaseOffset) % 32 == 12) {
			int puffX;
			if(flipped) {
				puffX = baseX + (Textures.workerSheet.width - Textures.smokePuff.width / 2);
			} else {
				puffX = baseX - Textures.smokePuff.width / 2;
			}

			SpriteEffect.spawn(Textures.smokePuff, offX + puffX, offY + baseY - Textures.smokePuff.height / 3, 0.1F, 25, 3, 1.0F, false, false, false);
		}
	}

	public final void countUpgrade(byte itemType) {
		// Counts only items that this building type produces.
		if(buildingType == BuildingTypes.farm && itemType == Item.wheat || buildingType == BuildingTypes.workshop && (itemType == Item.planks || itemType == Item.tools || itemType == Item.nails || itemType == Item.furniture) || buildingType == BuildingTypes.mine && itemType == Item.ore || buildingType == BuildingTypes.quarry && itemType == Item.stone || buildingType == BuildingTypes.lumberCamp && itemType == Item.logs || buildingType == BuildingTypes.smelter && (itemType == Item.iron || itemType == Item.steel) || buildingType == BuildingTypes.weaver && (itemType == Item.cloth || itemType == Item.wool) || buildingType == BuildingTypes.brewery && itemType == Item.ale || buildingType == BuildingTypes.armory && (itemType == Item.sword || itemType == Item.shield || itemType == Item.armor) || buildingType == BuildingTypes.bakery && itemType == Item.bread || buildingType == BuildingTypes.butcher && itemType == Item.meat) {
			++matchingItemCount;
		}

	}
}
