/*
 * Simulates one map unit (worker, animal, soldier, monster, trader or visitor) and draws it.
 * reset() is the per-tick step. It advances the animation clock ticks, resolves timed states in a
 * fixed order (dying, recovering, dead, resting, gathering, attacking), moves the person half a
 * tile at a time, and, when idle, runs the behaviour chosen by kind. Attacks start in meleeAttack,
 * rangedAttack and attackDirection, which set pursuing, and a later tick of reset() delivers the
 * blow through hit(); damage() is the route for damage with no attacker. The tile position is
 * mirrored into the shared Diplomacy.occupants grid by moveTo and unregisterTile, and update() and
 * read() must handle the fields in the same order for saves to load.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameMain;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.FloatingText;
import com.fenletec.build.MapTimer;
import com.fenletec.ui.pathing.PathState;
import com.fenletec.data.Ability;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.Spell;
import com.fenletec.data.Tech;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.world.data.Behaviors;

import java.util.Iterator;

public final class Person extends Task {
	public int tileX; // Current position in tile coordinates
	public int tileY;
	/**
	 * Direction of the step in progress, or -1 while standing still; isMoving, draw and
	 * getElevation all read it.
	 */
	public int moveDir;
	public int facing; // Direction the person is facing
	/**
	 * UnitType id; nearly every branch in reset, hit and draw switches on it.
	 */
	public byte kind;
	/**
	 * Mostly a building id looked up through CityState.getBuilding, used as workplace, destination
	 * or home; -1 when none.
	 */
	public int targetId;
	/**
	 * Current work order; a type of -1 means no job.
	 */
	public Crafting job = new Crafting();
	public byte carriedType; // If someone is carrying an item, what type of item
	/**
	 * Units of carriedType on hand; a trader's loading keeps it at 4 or less.
	 */
	public int carriedAmount;
	/**
	 * Idle ticks left before the next decision. resetCooldown sets it and the idle branches of
	 * reset count it down once per tick.
	 */
	private int cooldown;
	/**
	 * For animals, the counter that canProduce and the grazing and breeding rules in reset read
	 * and clear.
	 */
	public int stealCount;
	/**
	 * Start of the 10800-unit wait that canProduce checks.
	 */
	public int lastActTime;
	/**
	 * Time set when the person is reset for reuse; stags and does gain hasHorn 10800 units after
	 * it.
	 */
	public int spawnTime;
	public boolean hasHorn;
	/**
	 * For hens, set once the first chick has been queued; later production turns the hen into a
	 * rooster instead.
	 */
	public boolean hasCurse;
	/**
	 * Used as the amount a farmhand passes to harvest when it reaches a house; saved with the
	 * person.
	 */
	public int bonusDamage;
	/**
	 * -1 lets idle animals act when their cooldown runs out; any other value holds them.
	 */
	public int waitTime;
	public PathState path = new PathState();
	/**
	 * Animation and state clock; reset explains when it wraps and when it restarts at 0.
	 */
	public int ticks;
	/**
	 * Base name, generated on first use by getBaseName and saved with the person.
	 */
	private String cachedName;
	/**
	 * Id of the raider group this person belongs to, or -1; canStepInDirection and remove look the
	 * group up with it.
	 */
	public int unitId;
	/**
	 * True while an attack animation runs; reset delivers the blow or shot at its tick and clears
	 * this flag at the end tick.
	 */
	private boolean pursuing;
	/**
	 * While set, reset skips all behaviour, and one-shot animations stop advancing.
	 */
	public boolean fleeing;
	/**
	 * Slot of the person under attack, or -1 when the attack aims at a tile.
	 */
	private int pursueTargetId;
	public int nextThinkTime;
	/**
	 * For traders, the id of the shop stock, looked up with getShopStock.
	 */
	public int homeId;
	/**
	 * For traders and goblins, set once they have finished their errand and are heading away or
	 * home.
	 */
	public boolean settled;
	/**
	 * Ticks into the current step, from 0 up to getStepTicks().
	 */
	public int walkStep;
	/**
	 * Squad id for soldiers; getSquad(groupId) supplies home, target, morale and retreat orders.
	 */
	public int groupId;
	/**
	 * Saved and loaded with the person.
	 */
	private int rallyX;
	private int rallyY;
	public int hp;
	public int xp;
	public int level;
	/**
	 * Time at which regenerate next adds 1 hp; setRegenTime computes it.
	 */
	private int nextRegenTime;
	public boolean dead;
	/**
	 * Which search produced the current path, or -1 for none; the enemy branch of reset and wander
	 * set it.
	 */
	private int pathPhase;
	public boolean resting;
	/**
	 * Time the person was reset for reuse; elementals expire after a lifetime that depends on
	 * difficulty, familiars after 3600 units.
	 */
	private int lastSpecialTime;
	/**
	 * Index of the owning noble in UnitManager.units, or -1 for none.
	 */
	public int ownerId;
	/**
	 * Set once the current attack's blow or shot has been delivered, so it happens only once per
	 * attack.
	 */
	private boolean arrived;
	/**
	 * Tile aimed at by the current tile attack.
	 */
	private int targetTileX;
	private int targetTileY;
	/**
	 * Fade-out state of a teleport. For a dragon it is also the defeated state, with hp held at 1.
	 */
	private boolean dying;
	/**
	 * Fade-in after a teleport; cleared once ticks passes 30.
	 */
	private boolean recovering;
	/**
	 * Tile where a teleporting person reappears, checked again for room when the fade-out ends.
	 */
	private int teleportX;
	private int teleportY;
	/**
	 * True during the 48-tick raising of the death mark at gatherX, gatherY.
	 */
	private boolean gathering;
	private int gatherX;
	private int gatherY;
	/**
	 * Recruiter flag that alertHelper reads and sets.
	 */
	public boolean hasSpawnedHelper;
	/**
	 * End times of the freeze (A), strength buff (B) and weakness curse (C); 0 when never set.
	 */
	public int effectUntilA;
	public int effectUntilB;
	public int effectUntilC;
	public byte variant; // Model variety for visitors
	/**
	 * Screen anchor stored by draw, used to place hit numbers and pickup effects.
	 */
	public int screenX;
	public int screenY;
	/**
	 * Set by draw; read clears it, because the anchor is stale after loading.
	 */
	public boolean onScreen;
	/**
	 * Cached full name used in messages; setName clears it.
	 */
	private String displayName;
	/**
	 * A value of 2 makes a highlighted person draw with the red target tint.
	 */
	public byte targetMark;
	public Behaviors behavior;
	public int state;
	public boolean summoned;
	/**
	 * Last tile chosen by tryPlaceAt, shared by all persons; placeAtMapEdge reads spawnX to tell
	 * whether any tile was found.
	 */
	private static int spawnX;
	private static int spawnY;

	/**
	 * slot is the index this person holds in its pool; occupant grids, troop lookups, squad member
	 * lists and pursueTargetId all store that number.
	 */
	public Person(int slot) {
		super(slot);
	}

	/**
	 * Sets up a pooled person for reuse as kind k at tile (tx, ty). tileX and tileY are set to -1
	 * first, so that the closing moveTo skips unregisterTile and only registers the new tile. hp
	 * starts at the kind's maximum and level at 1; every effect timer, target and carried item is
	 * cleared. spawnTime, nextThinkTime and lastSpecialTime take the current time, so horn growth
	 * and lifetimes count from now.
	 */
	public final void reset(int tx, int ty, byte k) {
		done = false;
		tileX = -1;
		tileY = -1;
		stopMoving();
		facing = 0;
		kind = k;
		ticks = 0;
		ownerId = 0;
		unitId = -1;
		hasSpawnedHelper = false;
		effectUntilA = 0;
		effectUntilB = 0;
		effectUntilC = 0;
		fleeing = false;
		pursuing = false;
		pursueTargetId = -1;
		arrived = false;
		gathering = false;
		dying = false;
		recovering = false;
		teleportX = -1;
		teleportY = -1;
		gatherX = -1;
		gatherY = -1;
		onScreen = false;
		cachedName = null;
		displayName = null;
		targetId = -1;
		carriedType = -1;
		carriedAmount = 0;
		cooldown = 0;
		stealCount = 0;
		lastActTime = 0;
		spawnTime = CityState.getTime();
		hasHorn = false;
		hasCurse = false;
		bonusDamage = 0;
		waitTime = -1;
		nextThinkTime = CityState.getTime();
		homeId = -1;
		settled = false;
		targetMark = 0;
		walkStep = 0;
		hp = UnitType.getMaxHp(kind);
		xp = 0;
		level = 1;
		pathPhase = -1;
		dead = false;
		resting = false;
		lastSpecialTime = CityState.getTime();
		// Neither at home nor wounded: the first regeneration comes 60 units from now with
		// FAST_REGEN and 180 without.
		setRegenTime(false, false);
		moveTo(tx, ty);
	}

	/**
	 * Sets the base name and drops the cached display name, so that getDisplayName rebuilds it
	 * from the new base name.
	 */
	public final void setName(String s1) {
		cachedName = s1;
		displayName = null;
	}

	/**
	 * Marks the person as having no job and opens the path, so followPath no longer walks the old
	 * route. hit calls it on a hunter after each hit the hunter lands.
	 */
	public final void clearJob() {
		job.type = -1;
		path.closed = false;
	}

	// The behaviour given by the building that sent this person; settled as given
	public final void setBehavior(Behaviors b, boolean settled) {
		behavior = b;
		this.settled = settled;
	}

	/**
	 * Takes the person out of the world. It lowers the spawn count of its raider group, releases
	 * its job, clears its entry in the occupant grid and hands its slot back to CityState.troops.
	 * Callers in this class return right after calling it.
	 */
	public final void remove() {
		Raider raider;
		// unitId is -1 when the person belongs to no raider group.
		if (unitId >= 0 && (raider = CityState.getRaider(unitId)) != null) {
			raider.spawnCount--;
		}
		job.release(this);
		unregisterTile();
		CityState.troops.release(this);
	}

	/**
	 * Copies another route into this person's own PathState field by field, so that it stays apart
	 * from ColorMap.pathBuffer, which later searches fill again. Only the first count waypoints
	 * are copied. An empty source still copies closed and the indices.
	 */
	public final void setPath(PathState source) {
		PathState s1 = path;
		s1.closed = source.closed;
		s1.originX = source.originX;
		s1.originY = source.originY;
		s1.targetX = source.targetX;
		s1.targetY = source.targetY;
		s1.count = source.count;
		s1.tailIndex = source.tailIndex;
		s1.headIndex = source.headIndex;
		if (source.count > 0) {
			System.arraycopy(source.xs, 0, s1.xs, 0, source.count);
			System.arraycopy(source.ys, 0, s1.ys, 0, source.count);
		}
	}

	/**
	 * Schedules the next point of regeneration. The factor is 1 with FAST_REGEN and 3 without,
	 * times 4 away from home and times 2 when wounded, then times 15 (180 / 12). A plain unit hit
	 * in the field waits 3 × 4 × 2 × 15 = 360 units; a FAST_REGEN unit unhurt at home waits 15.
	 */
	private void setRegenTime(boolean atHome, boolean wounded) {
		int scale;
		if (UnitType.hasAbility(kind, Ability.FAST_REGEN)) {
			scale = 1;
		} else {
			scale = 3;
		}
		if (!atHome) {
			scale <<= 2;
		}
		if (wounded) {
			scale <<= 1;
		}
		nextRegenTime = CityState.getTime() + scale * 180 / 12;
	}

	/**
	 * Per-tick update. It returns early for a soldier whose squad is busy and for a frozen person,
	 * then advances ticks and checks the states in priority order. An active dying, recovering,
	 * dead, resting, gathering or attack state uses up the tick and returns, so only one of them
	 * runs per call. A person that reaches the idle branch with no step in progress runs the
	 * behaviour for its kind.
	 */
	@Override
	public final void reset() {
		Squad squad;
		if (UnitType.isSoldier(kind) && (squad = CityState.getSquad(groupId)) != null && squad.isBusy()) {
			return;
		}
		if (isFrozen()) {
			return;
		}
		// Looping animations keep ticks in 0..71, since 72 wraps to 0. One-shot animations count
		// up without wrapping and stop while fleeing, so the timers below read ticks since the
		// state began.
		if (!UnitType.hasOneShotAnimation(kind)) {
			ticks++;
			while (ticks >= 72) {
				ticks -= 72;
			}
		} else if (!fleeing) {
			ticks++;
		}
		// A dying person waits until ticks passes 30. A dragon then cancels its owner's invasions
		// and refreshes the panels of the player and of the owner. Any other person switches to
		// recovering and reappears on the stored teleport tile if that tile is still free.
		if (dying) {
			if (ticks > 30) {
				if (kind == UnitType.DRAGON) {
					Noble.cancelInvasionsBy(ownerId);
					UnitManager.getPlayerUnit().refreshPanels(0);
					UnitManager.units[ownerId].refreshPanels(ownerId);
					return;
				}
				dying = false;
				recovering = true;
				if (UnitType.hasOneShotAnimation(kind)) {
					ticks = 0;
				}
				if (canTeleportTo(teleportX, teleportY)) {
					moveTo(teleportX, teleportY);
				}
			}
			return;
		}
		// Recovering lasts until ticks passes 30 again; draw fades a warlock back in over the same
		// span.
		if (recovering) {
			if (ticks > 30) {
				recovering = false;
			}
			return;
		}
		if (dead) {
			// Wait for the death animation to finish
			if (kind == UnitType.SPIRIT) {
				if (ticks < 36) {
					return;
				}
			} else if (UnitType.isElemental(kind)) {
				if (ticks < 340) {
					return;
				}
			} else if (kind != UnitType.REAPER && kind != UnitType.TROLL) {
				if (ticks < 32) {
					return;
				}
			} else if (ticks < 272) {
				return;
			}
			// A mark is left only by a kind not listed here and not flying, standing on a tile
			// inside the map that is not deep water.
			if (kind != UnitType.FAMILIAR && kind != UnitType.WARLOCK && kind != UnitType.DRAGON
					&& kind != UnitType.REAPER && !UnitType.isElemental(kind) && kind != UnitType.TROLL
					&& kind != UnitType.RECRUITER && !UnitType.isFlying(kind) && tileX >= 0 && tileY >= 0
					&& tileX < Diplomacy.mapSize && tileY < Diplomacy.mapSize
					&& Diplomacy.overlays[tileX][tileY] != TileType.DEEP_WATER) {
				// Leave a death mark that can later be raised as a spirit
				byte markKind;
				// A porter with barrels on board leaves the cart kind in its mark rather than its
				// own kind.
				if (kind == UnitType.PORTER && carriedType == Item.BARREL && carriedAmount > 0) {
					markKind = UnitType.PORTER_CART;
				} else {
					markKind = kind;
				}
				// Packs kind and facing into one number: the kind shifted left by 3 bits plus a
				// facing of 0..7, with a negative facing clamped to 0. Kind 5 facing 3 gives 43,
				// and readers get the kind back as mark / 8. The mark can be raised until 14400
				// units from now.
				Diplomacy.deathMarks[tileX][tileY] = (markKind << 3) + Utils.max(facing, 0);
				Diplomacy.deathMarkExpiry[tileX][tileY] = CityState.getTime() + 14400;
			}
			// Town people (not enemies, not animals, not familiars) produce a toast. Civilians
			// also cost one resident from a house and one point of population.
			if (!UnitType.isEnemy(kind) && !UnitType.isAnimal(kind) && kind != UnitType.FAMILIAR) {
				CityState.showToast(Strings.format("person.struck", getDisplayName()), 2);
				if (UnitType.isCivilian(kind)) {
					// remaining counts the residents still to take. With 1 it empties one slot in
					// the first house with a level above 0, in list order.
					int remaining = 1;
					Iterator iterator = CityState.buildings.iterator();
					while (iterator.hasNext()) {
						Building house;
						if ((house = (Building) iterator.next()).done || !BuildingTypes.isHouse(house.buildingType)
								|| house.level <= 0) {
							continue;
						}
						int removed = Utils.min(house.level, remaining);
						remaining -= removed;
						house.removeResidents(removed);
						if (remaining <= 0) {
							break;
						}
					}
					CityState.changePopulation(-1, true, true);
					CityState.lostPopulation[CityState.month]++;
					ColorMap.noDeathsSince = -1;
					Building workplace;
					// Clears the label of every slot in the workplace whose itemSlots entry holds
					// this person's slot, so no slot keeps pointing at the dead worker.
					if ((workplace = CityState.getBuilding(targetId)) != null && workplace.labels != null) {
						int slots = BuildingTypes.getSlotCount(workplace.buildingType);
						for (int i1 = 0; i1 < slots; i1++) {
							if (workplace.itemSlots[i1] == slot) {
								workplace.labels[i1] = null;
							}
						}
					}
				}
			}
			ShopStock stock;
			if (kind == UnitType.TRADER && (stock = CityState.getShopStock(homeId)) != null) {
				// Killing the trader gives the owning noble an opinion modifier of -30.
				UnitManager.units[stock.itemId].addModifier(stock.itemId, (byte) 7, -30);
			}
			// dropLoot reads the carried goods and the tile first; remove then frees the slot.
			dropLoot();
			remove();
			return;
		}
		// Resting keeps the person still until ticks reaches 70; meanwhile draw plays an
		// elemental's birth animation.
		if (resting) {
			if (ticks >= 70) {
				resting = false;
			}
			return;
		}
		// Ambient sounds share one global cooldown. An animal in view calls with odds of 1 in 2000
		// per tick, cavalry outside buildings with 1 in 4000, and each sound sets the cooldown to
		// a random 0..120.
		if (CityState.creatureSoundCooldown <= 0) {
			if (UnitType.isAnimal(kind)) {
				if (Utils.random(1, 2000) == 1 && Diplomacy.isVisible(tileX, tileY)) {
					UnitType.playAmbientSound(kind);
					CityState.creatureSoundCooldown = Utils.random(0, 120);
				}
			} else if ((kind == UnitType.CAVALRY || kind == UnitType.REBEL_CAVALRY)
					&& Utils.random(1, 4000) == 1 && Diplomacy.getBuildingAt(tileX, tileY) == null
					&& Diplomacy.isVisible(tileX, tileY)) {
				UnitType.playAmbientSound(kind);
				CityState.creatureSoundCooldown = Utils.random(0, 120);
			}
		}
		// Gathering resolves at tick 48. If the mark is still there, unexpired and raisable, and
		// no other spawn is pending (spawnKind < 0), a spirit owned by this person's owner is
		// queued on that tile. The mark is then erased so it cannot be raised twice.
		if (gathering) {
			if (ticks >= 48) {
				int mark;
				if ((mark = Diplomacy.deathMarks[gatherX][gatherY]) >= 0
						&& Diplomacy.deathMarkExpiry[gatherX][gatherY] >= CityState.getTime()
						&& CityState.spawnKind < 0 && UnitType.isRaisable((byte) (mark / 8))) {
					CityState.spawnX = gatherX;
					CityState.spawnY = gatherY;
					CityState.spawnKind = UnitType.SPIRIT;
					CityState.spawnOwner = ownerId;
					Diplomacy.deathMarks[gatherX][gatherY] = -1;
					if (Diplomacy.isVisible(tileX, tileY)) {
						UnitType.showEffect(CityState.spawnKind, true);
						// Converts the tile centre to screen space. px and py are the centre in
						// 72-unit world pixels, half their difference (plus originX) gives the
						// screen x, and their sum / 4 gives the screen y. Tile (2, 1) gives px
						// 180, py 108, sx (72 + originX) / 2 and sy 72.
						int px = gatherX * 72 + 36;
						int py = gatherY * 72 + 36;
						int sx = (px - py + Diplomacy.originX) / 2;
						int sy = (py + px) * 36 / 144;
						SpriteEffect.spawn(Textures.fogGreenFrames, sx - Textures.fogGreenFrames.tileWidth / 2,
								sy - 18 - Textures.fogGreenFrames.tileHeight / 2, 0.1F, 25, 4, 1.0F, false, false, false);
					}
				}
				gathering = false;
				if (UnitType.hasOneShotAnimation(kind)) {
					ticks = 0;
				}
			}
			return;
		}
		// An attack in progress. Melee kinds deliver their blow once, at a tick that depends on
		// kind, and arrived stops a second hit. The attack ends at a later tick, which frees the
		// person to decide again.
		if (pursuing) {
			if (kind != UnitType.HUNTER && !UnitType.hasAbility(kind, Ability.RANGED)) {
				if (!arrived) {
					int hitTick;
					if (UnitType.isElemental(kind)) {
						hitTick = 40;
					} else if (kind == UnitType.OGRE || kind == UnitType.TROLL) {
						hitTick = 30;
					} else if (kind == UnitType.REAPER || kind == UnitType.GIANT) {
						hitTick = 24;
					} else if (kind == UnitType.WOLF) {
						hitTick = 18;
					} else if (kind == UnitType.WAR_DOG) {
						hitTick = 16;
					} else {
						hitTick = 12;
					}
					// A kind with none of the special timings, started at ticks 0 by meleeAttack,
					// strikes at tick 12 and is free again at 36. Elementals strike at 40 and end
					// at 56.
					if (ticks == hitTick) {
						arrived = true;
						// With pursueTargetId >= 0 the target person must still exist when the
						// blow lands. With -1 the blow goes to the tile in the facing direction
						// through Diplomacy.attackTile.
						if (pursueTargetId >= 0) {
							Person other;
							if ((other = CityState.getTroop(pursueTargetId)) != null) {
								if (Diplomacy.isVisible(other.tileX, other.tileY)) {
									UnitType.playAttackSound(kind);
								}
								other.hit(this, null);
							}
						} else {
							Diplomacy.attackTile(this, tileX + GameTables.neighborDx[facing], tileY + GameTables.neighborDy[facing], null);
						}
					}
				}
				// The end tick stays after the hit tick for every pairing here, so the blow always
				// lands before the attack ends.
				int endTick;
				if (UnitType.isElemental(kind)) {
					endTick = 56;
				} else if (UnitType.hasSlowAttack(kind) || kind == UnitType.OGRE || kind == UnitType.TROLL) {
					endTick = 48;
				} else if (kind == UnitType.WAR_DOG || kind == UnitType.RECRUITER) {
					endTick = 32;
				} else {
					endTick = 36;
				}
				if (ticks >= endTick) {
					pursuing = false;
					if (UnitType.hasOneShotAnimation(kind)) {
						ticks = 0;
					}
				}
				return;
			}
			// A ranged attack fires one projectile when ticks equals fireTick. The dragon sets
			// fireTick to the current ticks, so it breathes on the first tick of its attack; its
			// range is 54 instead of 108 and its attack ends at 71.
			int range = 108;
			int fireTick;
			int endTick;
			int speed;
			int projectileType;
			if (kind == UnitType.WARLOCK) {
				fireTick = 15;
				endTick = 32;
				speed = 12;
				projectileType = 1;
			} else if (kind == UnitType.DRAGON) {
				fireTick = ticks;
				endTick = 71;
				speed = 16;
				projectileType = 2;
				range = 54;
			} else {
				fireTick = 35;
				endTick = 48;
				speed = 18;
				projectileType = 0;
			}
			if (ticks == fireTick && !arrived) {
				// Projectiles start at height 36; a shaman's start at 12.
				int height = 36;
				if (kind == UnitType.SHAMAN) {
					height -= 24;
				}
				arrived = true;
				// A projectile aimed at a person is given that person. A tile attack
				// (pursueTargetId -1) sends it to targetTileX, targetTileY, which rangedAttackAt
				// set.
				if (pursueTargetId >= 0) {
					Person other;
					if ((other = CityState.getTroop(pursueTargetId)) != null) {
						CityState.spawnProjectile(projectileType, height, range, 36, speed, tileX, tileY, this, null, other,
								-1, -1);
						if (Diplomacy.isVisible(tileX, tileY)) {
							UnitType.playAttackSound(kind);
						}
					}
				} else {
					CityState.spawnProjectile(projectileType, height, range, 36, speed, tileX, tileY, this, null, null,
							targetTileX, targetTileY);
					if (Diplomacy.isVisible(tileX, tileY)) {
						UnitType.playAttackSound(kind);
					}
				}
			}
			if (ticks >= endTick) {
				pursuing = false;
				if (UnitType.hasOneShotAnimation(kind)) {
					ticks = 0;
				}
			}
		} else if (!fleeing) {
			if (isMoving()) {
				Building workplace;
				// A gardener heading for a workplace it is not inside plays the paddle sound once
				// every 32 ticks while in view.
				if (kind == UnitType.GARDENER && ticks % 32 == 1 && Diplomacy.isVisible(tileX, tileY)
						&& (workplace = CityState.getBuilding(targetId)) != null && !isInside(workplace)) {
					ColorMap.paddleSound.playAt(Diplomacy.getVolume(100.0));
				}
				// walkStep counts the ticks of the current step. The tile changes halfway, at
				// stepTicks / 2 + 1, so occupancy and treasure pickup follow the sprite across the
				// tile boundary; the step ends at stepTicks. With stepTicks 16, the person enters
				// the next tile at step 9 and stops at step 16.
				walkStep++;
				int stepTicks = getStepTicks();
				if (walkStep == stepTicks / 2 + 1) {
					moveTo(tileX + GameTables.neighborDx[moveDir], tileY + GameTables.neighborDy[moveDir]);
				} else if (walkStep >= stepTicks) {
					stopMoving();
				}
			}
			if (!isMoving()) {
				// Idle animals run on cooldown. While it counts down nothing happens. On the tick
				// it reaches 0 with waitTime -1, the species action below runs and returns without
				// a new cooldown, so on the next tick the else branch tries a random step (1 in 3)
				// before resetCooldown starts the next wait.
				if (UnitType.isAnimal(kind)) {
					if (cooldown > 0) {
						cooldown--;
						if (cooldown != 0) {
							return;
						}
						if (waitTime == -1) {
							if (kind == UnitType.SHEEP) {
								// A sheep that has produced (stealCount > 0) and stands on grass
								// grazes it: the counter is cleared and the tile may change.
								if (stealCount > 0 && TileType.isGrass(Diplomacy.overlays[tileX][tileY])) {
									stealCount = 0;
									// A ram within 4 tiles (squared distance at most 16) means the
									// grass becomes grazed grass or bare earth, half each. Offset
									// (3, 2) counts, with 13; offset (4, 1) gives 17 and does not.
									// Without a ram the tile becomes grazed grass half the time
									// and otherwise stays.
									boolean ramNearby = false;
									Iterator iterator = CityState.troops.iterator();
									while (iterator.hasNext()) {
										Person other;
										if ((other = (Person) iterator.next()).done || other.kind != UnitType.RAM) {
											continue;
										}
										int ddx = other.tileX - tileX;
										int ddy = other.tileY - tileY;
										if (ddx * ddx + ddy * ddy <= 16) {
											ramNearby = true;
											break;
										}
									}
									if (ramNearby) {
										if (Utils.random(0, 1) != 0) {
											Diplomacy.setTile(TileType.GRAZED_GRASS, (byte) Utils.random(0, 2), tileX, tileY);
											return;
										}
										Diplomacy.setTile(TileType.BARE_EARTH, (byte) Utils.random(0, 2), tileX, tileY);
										return;
									}
									if (Utils.random(0, 1) != 0) {
										Diplomacy.setTile(TileType.GRAZED_GRASS, (byte) Utils.random(0, 2), tileX, tileY);
										return;
									}
									return;
								}
								return;
							}
							if (kind == UnitType.RAM) {
								if (stealCount > 0 && TileType.isGrass(Diplomacy.overlays[tileX][tileY])) {
									stealCount = 0;
									if (Utils.random(0, 1) != 0) {
										Diplomacy.setTile(TileType.GRAZED_GRASS, (byte) Utils.random(0, 2), tileX, tileY);
										return;
									}
								}
								return;
							}
							if (kind == UnitType.STAG) {
								// Stags and does gain hasHorn once 10800 units have passed since
								// spawnTime; draw then uses the other sprite set.
								if (!hasHorn && spawnTime + 10800 <= CityState.getTime()) {
									hasHorn = true;
									return;
								}
								return;
							}
							if (kind == UnitType.DOE) {
								if (!hasHorn && spawnTime + 10800 <= CityState.getTime()) {
									hasHorn = true;
									return;
								}
								return;
							}
							if (kind == UnitType.HEN) {
								// A hen first spends its product on a chick. With stealCount > 0
								// and no spawn pending, it queues a chick on its tile and sets
								// hasCurse, which marks the chick as made. After that, a
								// stealCount above 1 turns it into a rooster.
								if (!hasCurse) {
									if (stealCount > 0 && CityState.spawnKind < 0) {
										hasCurse = true;
										CityState.spawnX = tileX;
										CityState.spawnY = tileY;
										CityState.spawnKind = UnitType.CHICK;
										CityState.spawnOwner = -1;
										return;
									}
									return;
								}
								if (stealCount > 1) {
									setKind(UnitType.ROOSTER);
									return;
								}
								return;
							}
							// A chick with 2 or more in its counter becomes a hen, and the counter
							// starts over.
							if (kind == UnitType.CHICK && stealCount >= 2) {
								stealCount = 0;
								setKind(UnitType.HEN);
								return;
							}
							return;
						}
					} else if (waitTime == -1 && Utils.random(0, 2) == 0 && stepInDirection(Utils.random(0, 7))) {
						return;
					}
					resetCooldown();
					return;
				}
				// A visitor strolls while it stays within 23 tiles of its destination on both
				// axes. It keeps its heading while the tile ahead is walkable, and otherwise turns
				// to a random direction that is neither ahead nor behind. If no step is possible,
				// or the destination is gone, it is counted as departed and removed.
				if (kind == UnitType.VISITOR) {
					Building destination;
					if ((destination = CityState.getBuilding(targetId)) != null
							&& Diplomacy.isWalkable(tileX, tileY, true)) {
						int nx = tileX + GameTables.neighborDx[facing];
						int ny = tileY + GameTables.neighborDy[facing];
						if (Math.abs(nx - destination.tileX) < 24 && Math.abs(ny - destination.tileY) < 24
								&& Diplomacy.isWalkable(nx, ny, true) && stepInDirection(facing)) {
							return;
						}
						// Checking first guarantees that the random loop below has a direction it
						// can accept, so the loop ends once it draws that direction.
						boolean canTurn = false;
						for (int dir = 0; dir < 7; dir++) {
							if (dir != facing && dir != GameTables.oppositeDirection[facing]) {
								int tx = tileX + GameTables.neighborDx[dir];
								int ty = tileY + GameTables.neighborDy[dir];
								if (Math.abs(tx - destination.tileX) < 24 && Math.abs(ty - destination.tileY) < 24
										&& Diplomacy.isWalkable(tx, ty, true) && canStepInDirection(dir, false)) {
									canTurn = true;
									break;
								}
							}
						}
						if (canTurn) {
							// Pick random directions until one of the free ones comes up
							while (true) {
								int dir;
								if ((dir = Utils.random(0, 7)) != facing && dir != GameTables.oppositeDirection[facing]) {
									int tx = tileX + GameTables.neighborDx[dir];
									int ty = tileY + GameTables.neighborDy[dir];
									if (Math.abs(tx - destination.tileX) < 24 && Math.abs(ty - destination.tileY) < 24
											&& Diplomacy.isWalkable(tx, ty, true) && canStepInDirection(dir, true)) {
										return;
									}
								}
							}
						}
					}
					CityState.visitorsDeparted++;
					remove();
					return;
				}
				// Pilgrims skip straight to the final else: they follow their path and are removed
				// when it ends.
				if (kind != UnitType.PILGRIM && kind != UnitType.PILGRIM_FEMALE) {
					// A trader walks its path. At the end it trades with an adjacent shop while
					// its stock is announced and has quantity, then paths to the next supplier or
					// consumer. When there is nothing left to do it settles and leaves by the map
					// edge.
					if (kind == UnitType.TRADER) {
						if (!followPath(false)) {
							ShopStock stock = CityState.getShopStock(homeId);
							if (!settled && stock != null && stock.quantity > 0) {
								// amount limits one trade. With stock.buying the trader loads
								// goods from the shop, up to the unreserved quantity (quantity
								// minus recentTotal), keeping 4 or fewer carried. Otherwise it
								// unloads as many carried units as CityState.coins / price pays
								// for: coins 250 at price 60 allow 4, so a trader carrying 3
								// unloads 3.
								int amount = 0;
								if (stock.announced) {
									if (stock.buying) {
										if (carriedType == stock.quality || carriedType == -1) {
											int available = stock.quantity - stock.recentTotal();
											if (carriedType != -1) {
												amount = Utils.min(available, 4 - carriedAmount);
											} else {
												amount = Utils.min(available, 4);
											}
										}
									} else if (carriedType == stock.quality) {
										amount = Utils.min(CityState.coins / stock.price, carriedAmount);
									}
								}
								if (amount > 0) {
									byte itemType = stock.quality;
									// Tries the 8 neighbours in order and trades with the first
									// adjacent building that moves any goods; a successful trade
									// returns, so the next tick can trade again.
									for (int dir = 0; dir < 8; dir++) {
										Building shop;
										if ((shop = Diplomacy.getBuildingAt(tileX + GameTables.neighborDx[dir],
												tileY + GameTables.neighborDy[dir])) != null) {
											if (stock.buying) {
												int sold;
												if ((sold = shop.inventory.sellGoods(shop, itemType, amount, true, stock)) > 0) {
													carriedType = itemType;
													carriedAmount += sold;
													if (Diplomacy.isVisible(tileX, tileY)) {
														ColorMap.coinsSound.playAt(Diplomacy.getVolume(100.0));
													}
													return;
												}
											} else {
												int bought;
												if ((bought = shop.inventory.buyGoods(shop, itemType, amount, true, stock)) > 0) {
													carriedAmount -= bought;
													if (carriedAmount <= 0) {
														carriedAmount = 0;
														carriedType = -1;
														if (Diplomacy.isVisible(tileX, tileY)) {
															ColorMap.coinsSound.playAt(Diplomacy.getVolume(100.0));
															return;
														}
													}
													return;
												}
											}
										}
									}
									// findSupplier or findConsumer is given path; when a building
									// is found the following ticks walk there through followPath.
									Building next;
									if (stock.buying) {
										next = CityState.buildings.findSupplier(path, tileX, tileY, itemType, stock);
									} else {
										next = CityState.buildings.findConsumer(path, tileX, tileY, itemType, stock);
									}
									if (next != null) {
										return;
									}
								}
							}
							settled = true;
							// Within 2 tiles of the border the trader is removed at once.
							// Otherwise it needs an exit path, and without one it is removed where
							// it stands.
							if (tileX <= 1 || tileY <= 1 || tileX >= Diplomacy.mapSize - 2 || tileY >= Diplomacy.mapSize - 2) {
								remove();
								return;
							}
							if (!ColorMap.findExitPath(path, tileX, tileY, null)) {
								remove();
							}
						}
						return;
					}
					// A goblin that has settled and is back inside its home is removed. Before
					// settling it robs an adjacent market, and if it stole nothing it paths toward
					// storage. Once settled it walks home, and it is removed if no route exists.
					if (kind == UnitType.GOBLIN) {
						Building home;
						if ((home = CityState.getBuilding(targetId)) != null) {
							if (settled && isInside(home)) {
								remove();
								return;
							}
							if (!followPath(false)) {
								if (!settled) {
									// Steal from an adjacent market
									boolean stole = false;
									for (int dir = 0; dir < 8; dir++) {
										Building market;
										if ((market = Diplomacy.getBuildingAt(tileX + GameTables.neighborDx[dir],
												tileY + GameTables.neighborDy[dir])) != null && market.buildingType == BuildingTypes.MARKET) {
											// Tries each tradable item in order and takes a random
											// 1..4 of the first item the market yields.
											// carriedAmount is replaced, not added to.
											int index = 0;
											while (index < Item.TRADABLE.length) {
												byte item = Item.TRADABLE[index];
												int taken;
												if ((taken = market.inventory.take(market, item, Utils.random(1, 4), true)) <= 0) {
													index++;
													continue;
												}
												carriedType = item;
												carriedAmount = taken;
												if (GameMain.monsterMessagesEnabled) {
													String s1 = Strings.format("msg.goblin_thief", Item.getName(item),
															getBaseName());
													MailBox.queueMessageWith(CityState.getChancellorTitle(), s1, Strings.get("blast"), tileX,
															tileY, CityState.getAlertFrame(), 0, 0);
												}
												ColorMap.pickUpSound.playAt(Diplomacy.getVolume(100.0));
												stole = true;
												break;
											}
											if (stole) {
												break;
											}
										}
									}
									if (!stole && CityState.buildings.findPathToStorage(path, tileX, tileY) != null
											&& followPath(false)) {
										return;
									}
								}
								settled = true;
								if (!walkTo(home, false, true)) {
									remove();
								}
							}
							return;
						}
						remove();
						return;
					}
					if (UnitType.isEnemy(kind)) {
						// Elementals expire once elementalLifetimes[difficulty] × 360 units have
						// passed since lastSpecialTime; a table value of 5 gives 1800.
						if (UnitType.isElemental(kind)
								&& lastSpecialTime + Balance.elementalLifetimes[CityState.difficulty] * 3600 / 10 <= CityState
										.getTime()) {
							die(false, null, null);
							return;
						}
						regenerate(false);
						if (cooldown > 0) {
							cooldown--;
							return;
						}
						// A recruiter that has not spawned its helper only wanders and does not
						// look for targets. Whether or not the wander succeeds, the branch returns
						// without a cooldown.
						if (kind == UnitType.RECRUITER && !hasSpawnedHelper) {
							if (!wander(true)) {
								return;
							}
						} else {
							if (UnitType.hasAbility(kind, Ability.SOUL_HARVESTER)) {
								// Look for a fresh death mark to raise
								int minX = Utils.max(0, tileX - 16);
								int minY = Utils.max(0, tileY - 16);
								int maxX = Utils.min(Diplomacy.mapSize - 1, tileX + 16);
								int maxY = Utils.min(Diplomacy.mapSize - 1, tileY + 16);
								// Scans the 33 × 33 box around the person but skips marks near it:
								// distX and distY must both exceed 3, so a mark 10 tiles east on
								// the same row is never chosen.
								for (int x1 = minX; x1 <= maxX; x1++) {
									for (int y1 = minY; y1 <= maxY; y1++) {
										int distX = Math.abs(x1 - tileX);
										int distY = Math.abs(y1 - tileY);
										int mark;
										if (distX > 3 && distY > 3 && (mark = Diplomacy.deathMarks[x1][y1]) >= 0
												&& Diplomacy.deathMarkExpiry[x1][y1] >= CityState.getTime()
												&& UnitType.isRaisable((byte) (mark / 8))) {
											int ddx = x1 - tileX;
											int ddy = y1 - tileY;
											// The rounded distance is passed as the third argument
											// to directionIndex.
											facing = Utils.directionIndex(ddx, ddy, (int) (Math.sqrt(ddx * ddx + ddy * ddy) + 0.5));
											// Starts the 48-tick gathering state that reset turns
											// into a spirit. The mark is checked again at that
											// point, since it may expire meanwhile.
											gathering = true;
											gatherX = x1;
											gatherY = y1;
											if (UnitType.hasOneShotAnimation(kind)) {
												ticks = 0;
											}
											if (Diplomacy.isVisible(tileX, tileY)) {
												ColorMap.gatherSound.playAt(Diplomacy.getVolume(100.0));
											}
											resetCooldown();
											return;
										}
									}
								}
							}
							// Target priority runs as follows. First an adjacent enemy person.
							// Then, for any kind but the ogre, an adjacent tower. Ranged kinds
							// then try four searches for people and buildings within reach. If all
							// of these fail, the person follows or builds a path in phases 0 to 3,
							// and finally wanders.
							search: {
								Person adjacent;
								if ((adjacent = findAdjacentEnemy()) == null
										|| (UnitType.hasAbility(kind, Ability.RANGED) ? !rangedAttack(adjacent)
												: !meleeAttack(adjacent))) {
									int dir;
									if (kind != UnitType.OGRE && (dir = findAdjacentBuildingTarget(true, null, false)) >= 0) {
										attackDirection(dir);
									} else {
										Person enemy;
										Building building;
										if (!UnitType.hasAbility(kind, Ability.RANGED)
												|| ((enemy = CityState.troops.findEnemy(this, 144, false, true)) == null
														|| !rangedAttack(enemy))
														&& ((building = CityState.buildings.findAttackTarget(this, true, false)) == null
																|| !rangedAttackAt(building.tileX, building.tileY))
														&& ((enemy = CityState.troops.findEnemy(this, 144, false, false)) == null
																|| !rangedAttack(enemy))
														&& ((building = CityState.buildings.findAttackTarget(this, false, false)) == null
																|| !rangedAttackAt(building.tileX, building.tileY))) {
											// pathPhase records which search built the current
											// path. 0 and 2 come from the two troop searches, 1
											// and 3 from the two building searches, and 4 from
											// wander. A phase's path is followed while it lasts;
											// when it ends the phase returns to -1 and a cooldown
											// starts.
											if (pathPhase == 0) {
												if (!followPath(true)) {
													path.closed = false;
													pathPhase = -1;
													resetCooldown();
												}
												return;
											}
											int searchRadius;
											int pathRadius;
											// Invaders search people with 144 but may path to
											// buildings across almost the whole map, (mapSize −
											// 48)², which is 6400 for mapSize 128. Others search
											// with 576 and path within 4096.
											if (isInvader()) {
												searchRadius = 144;
												pathRadius = (Diplomacy.mapSize - 48) * (Diplomacy.mapSize - 48);
											} else {
												searchRadius = 576;
												pathRadius = 4096;
											}
											// When findEnemy succeeds with its path flag set,
											// setPath takes the route from ColorMap.pathBuffer.
											if (CityState.troops.findEnemy(this, searchRadius, true, true) != null) {
												setPath(ColorMap.pathBuffer);
												if (followPath(true)) {
													pathPhase = 0;
													return;
												}
											}
											if (kind != UnitType.OGRE) {
												if (pathPhase == 1) {
													if (!followPath(true)) {
														path.closed = false;
														pathPhase = -1;
														resetCooldown();
													}
													return;
												}
												if (CityState.buildings.findPathToTarget(path, this, true, false, pathRadius) != null
														&& followPath(true)) {
													pathPhase = 1;
													return;
												}
												// With no path to a building, an adjacent building
												// that findAdjacentBuildingTarget accepts is
												// attacked. break leaves the labelled block, so
												// resetCooldown still runs.
												int wallDir;
												if ((wallDir = findAdjacentBuildingTarget(false, null, false)) >= 0) {
													attackDirection(wallDir);
													break search;
												}
											}
											if (pathPhase == 2) {
												if (!followPath(true)) {
													path.closed = false;
													pathPhase = -1;
													resetCooldown();
												}
												return;
											}
											if (CityState.troops.findEnemy(this, 144, true, false) != null) {
												setPath(ColorMap.pathBuffer);
												if (followPath(true)) {
													pathPhase = 2;
													return;
												}
											}
											if (kind != UnitType.OGRE) {
												// Phase 3 is continued only while its path is still
												// closed.
												if (pathPhase == 3 && path.closed) {
													if (!followPath(true)) {
														path.closed = false;
														pathPhase = -1;
														resetCooldown();
													}
													return;
												}
												if (CityState.buildings.findPathToTarget(path, this, false, false, pathRadius) != null
														&& followPath(true)) {
													pathPhase = 3;
													return;
												}
											}
											// Elementals and noble units do not wander here; they
											// fall through to the cooldown.
											if (!UnitType.isElemental(kind) && !UnitType.isNobleUnit(kind) && wander(true)) {
												return;
											}
										}
									}
								}
							}
							resetCooldown();
						}
						return;
					}
					if (UnitType.isSoldier(kind) || kind == UnitType.WAR_DOG || kind == UnitType.FAMILIAR) {
						Building target = null;
						Squad ownSquad;
						Building home;
						// A war dog is bound to its targetId building and does nothing while that
						// building is missing. A familiar has no home. A soldier takes its home
						// and target from its squad and is removed if the squad is gone.
						if (kind == UnitType.WAR_DOG) {
							ownSquad = null;
							if ((home = CityState.getBuilding(targetId)) == null) {
								return;
							}
						} else if (kind == UnitType.FAMILIAR) {
							// Familiars vanish after an hour
							if (lastSpecialTime + 3600 <= CityState.getTime()) {
								die(false, null, null);
								return;
							}
							ownSquad = null;
							home = null;
						} else {
							if ((ownSquad = CityState.getSquad(groupId)) == null) {
								remove();
								return;
							}
							home = CityState.getBuilding(ownSquad.targetId);
							target = CityState.getBuilding(ownSquad.lastTargetId);
						}
						// A person inside its home skips every attack search below and only
						// follows squad orders.
						boolean atHome = false;
						if (home != null) {
							atHome = isInside(home);
						}
						if (kind != UnitType.FAMILIAR) {
							regenerate(atHome);
						}
						if (cooldown > 0) {
							cooldown--;
							return;
						}
						// Only search for paths while the frame still has time left
						boolean canPath = System.nanoTime() / 1000000L - CityState.lastFrameTime <= 8L;
						// A retreating squad walks home. A cooldown starts once the person is
						// home, or when a search was allowed but found no route; when the frame
						// budget is spent, the next tick simply tries again.
						if (ownSquad != null && home != null && ownSquad.retreating) {
							if (atHome || !walkTo(home, true, canPath) && canPath) {
								resetCooldown();
								return;
							}
						} else {
							// Familiars search and path far wider (1024) than soldiers (256 and
							// 144); ranged soldiers outside home cut their search to 144.
							int searchRadius = 256;
							int pathRadius = 144;
							if (kind == UnitType.FAMILIAR) {
								pathRadius = 1024;
								searchRadius = 1024;
							}
							if (!atHome) {
								if (UnitType.hasAbility(kind, Ability.RANGED)) {
									searchRadius = 144;
									Person enemy;
									if ((enemy = findAdjacentEnemy()) == null) {
										enemy = CityState.troops.findEnemy(this, 144, false, false);
									}
									if (enemy != null && rangedAttack(enemy)) {
										resetCooldown();
										return;
									}
								} else {
									Person enemy;
									if ((enemy = findAdjacentEnemy()) != null && meleeAttack(enemy)) {
										resetCooldown();
										return;
									}
								}
								// A path toward a found enemy is taken from ColorMap.pathBuffer,
								// and only while the frame budget allows the search.
								if (canPath && CityState.troops.findEnemy(this, searchRadius, true, false) != null) {
									setPath(ColorMap.pathBuffer);
									if (followPath(true)) {
										return;
									}
								}
								if (kind != UnitType.WAR_DOG) {
									// The squad's ordered target is attacked first if it touches
									// the person. Next comes any adjacent building that
									// findAdjacentBuildingTarget accepts with requireFull. After
									// that ranged kinds shoot at the target or another found
									// building, and melee kinds path to one.
									if (target != null) {
										for (int dir = 0; dir < 8; dir++) {
											if (Diplomacy.getBuildingAt(tileX + GameTables.neighborDx[dir], tileY + GameTables.neighborDy[dir]) == target) {
												attackDirection(dir);
												resetCooldown();
												return;
											}
										}
									}
									int dir;
									if ((dir = findAdjacentBuildingTarget(false, null, true)) >= 0) {
										attackDirection(dir);
										resetCooldown();
										return;
									}
									if (UnitType.hasAbility(kind, Ability.RANGED)) {
										if (target != null && rangedAttackAt(target.tileX, target.tileY)) {
											resetCooldown();
											return;
										}
										Building building;
										if ((building = CityState.buildings.findAttackTarget(this, false, true)) != null
												&& rangedAttackAt(building.tileX, building.tileY)) {
											resetCooldown();
											return;
										}
									} else if (canPath
											&& CityState.buildings.findPathToTarget(path, this, false, true, pathRadius) != null
											&& followPath(true)) {
										return;
									}
								}
							}
							// With a rally point set, the person follows its path there. If it has
							// no path: from home it searches a route and moves straight to the
							// route's origin; elsewhere canReachFrom fills the path from its
							// current tile.
							if (ownSquad != null) {
								if (ownSquad.targetX >= 0 && ownSquad.targetY >= 0) {
									if (followPath(true) || !canPath) {
										return;
									}
									if (atHome) {
										if (ColorMap.findPathToRally(path, home, ownSquad.targetX, ownSquad.targetY, this, target)) {
											moveTo(path.originX, path.originY);
											return;
										}
										resetCooldown();
										return;
									}
									if (ColorMap.canReachFrom(path, ownSquad.targetX, ownSquad.targetY, this, target, false)
											&& followPath(true)) {
										return;
									}
								} else if (!atHome && home != null) {
									if (walkTo(home, true, canPath)) {
										return;
									}
									if (!canPath) {
										return;
									}
								}
							} else if (!atHome && home != null && (walkTo(home, true, canPath) || !canPath)) {
								return;
							}
							// An idle familiar steps to a random neighbour with no building one
							// time in three.
							if (kind == UnitType.FAMILIAR && Utils.random(0, 2) == 0) {
								int direction = Utils.random(0, 7);
								int newX = tileX + GameTables.neighborDx[direction];
								int newY = tileY + GameTables.neighborDy[direction];
								if (Diplomacy.getBuildingAt(newX, newY) == null && stepToward(newX, newY, true)) {
									return;
								}
							}
							// With no frame budget no cooldown is set, so the person decides again
							// next tick instead of waiting.
							if (canPath) {
								resetCooldown();
							}
						}
						return;
					}
					// Laborers whose workplace still exists, and thieves, call interact on every
					// adjacent building on each idle tick.
					if ((UnitType.isLaborer(kind) || kind == UnitType.THIEF)
							&& (CityState.getBuilding(targetId) != null || kind == UnitType.THIEF)) {
						for (int dir = 0; dir < 8; dir++) {
							Building adjacent;
							if ((adjacent = Diplomacy.getBuildingAt(tileX + GameTables.neighborDx[dir], tileY + GameTables.neighborDy[dir])) != null) {
								adjacent.interact(this);
							}
						}
					}
					// State 2 from job.getState means ready. A timed job (endTime > 0) finishes
					// once its time is reached and is cancelled if it leaves state 2. An untimed
					// job finishes at state 2, keeps going at state 1 and is cancelled in any
					// other state.
					if (job.type != -1) {
						if (job.endTime > 0) {
							if (job.getState(this) == 2) {
								if (job.endTime <= CityState.getTime()) {
									job.finish(this);
								}
							} else {
								job.cancel(this);
							}
						} else {
							byte state;
							if ((state = job.getState(this)) == 2) {
								job.finish(this);
							} else if (state == 1) {
								boolean handled = false;
								// Hunt, fight and escort jobs shoot at their target person and are
								// cancelled when that person is gone. Other jobs in state 1 are
								// cancelled when the path is open or cannot be followed.
								if (job.type == Factions.HUNT || job.type == Factions.FIGHT || job.type == Factions.ESCORT) {
									Person prey;
									if ((prey = CityState.getTroop(job.targetPersonId)) != null) {
										handled = rangedAttack(prey);
									} else {
										job.cancel(this);
										handled = true;
									}
								}
								if (!handled && (!path.closed || !followPath(false))) {
									job.cancel(this);
								}
							} else {
								job.cancel(this);
							}
						}
						// Work sounds for a job in view play on one fixed tick of each 32-tick
						// cycle: tick 8 for mining, cooking and the crafting group, tick 12 for
						// the smelting group.
						if (Diplomacy.isVisible(tileX, tileY)) {
							if (job.type == Factions.MINE) {
								if (ticks % 32 == 8) {
									ColorMap.mineSounds[Utils.random(0, 2)].playAt(Diplomacy.getVolume(100.0));
									return;
								}
								return;
							}
							if (job.type != Factions.BAKE && job.type != Factions.BREW && job.type != Factions.FORGE
									&& job.type != Factions.SAW && job.type != Factions.WEAVE && job.type != Factions.ROAST) {
								if (job.type == Factions.COOK) {
									if (ticks % 32 == 8) {
										ColorMap.gatherApplesSounds[Utils.random(0, 2)].playAt(Diplomacy.getVolume(100.0));
										return;
									}
									return;
								}
								// Reads as: return unless the job is smelt, purify, refine or
								// grind and ticks % 32 is 12.
								if (job.type != Factions.SMELT && job.type != Factions.PURIFY && job.type != Factions.REFINE
										&& job.type != Factions.GRIND || ticks % 32 != 12) {
									return;
								}
								ColorMap.mineSounds[Utils.random(0, 2)].playAt(Diplomacy.getVolume(100.0));
								return;
							}
							if (ticks % 32 == 8) {
								ColorMap.shearSound.playAt(Diplomacy.getVolume(100.0));
								return;
							}
						}
						return;
					}
					// A thief with no job leaves the map as a settled trader does: removed near
					// the border, otherwise sent along an exit path, and removed if there is none.
					if (kind == UnitType.THIEF) {
						if (!followPath(false)) {
							if (tileX <= 1 || tileY <= 1 || tileX >= Diplomacy.mapSize - 2 || tileY >= Diplomacy.mapSize - 2) {
								remove();
								return;
							}
							if (!ColorMap.findExitPath(path, tileX, tileY, null)) {
								remove();
							}
						}
						return;
					}
					// Any other kind walks to its targetId building. Once inside it hands over
					// what it carries and is removed; if the building is gone or unreachable, it
					// is removed where it stands.
					Building destination;
					if ((destination = CityState.getBuilding(targetId)) != null) {
						if (isInside(destination)) {
							if (kind == UnitType.TAX_COLLECTOR && destination.buildingType == BuildingTypes.TREASURY
									&& carriedType == Item.GOLD && carriedAmount > 0) {
								CityState.coins += carriedAmount;
								CityState.taxIncome[CityState.month] += carriedAmount;
								String str = Strings.format("person.collected_tax", CityState.formatGoldAmount(carriedAmount));
								CityState.showToast(str, 0);
								if (UnitManager.getPlayerUnit().regionId == 1) {
									ColorMap.taxCollected += carriedAmount;
									if (!Achievements.isUnlocked("WEST_TAX")) {
										if (ColorMap.taxCollected >= 250000) {
											Achievements.unlock("WEST_TAX");
										} else if (!ColorMap.taxHalfReported && ColorMap.taxCollected >= 125000) {
											ColorMap.taxHalfReported = Achievements.setProgress("WEST_TAX",
													ColorMap.taxCollected, 250000);
										} else if (!ColorMap.taxTenthReported && ColorMap.taxCollected >= 12500) {
											ColorMap.taxTenthReported = Achievements.setProgress("WEST_TAX",
													ColorMap.taxCollected, 250000);
										}
									}
								}
								carriedAmount = 0;
								carriedType = -1;
								ColorMap.coinsSound.play();
							} else if (carriedType != -1) {
								destination.inventory.take(destination, carriedType, carriedAmount, true);
								destination.onItemDelivered(carriedType);
							} else if ((kind == UnitType.FARMHAND || kind == UnitType.FARMHAND_FEMALE) && bonusDamage > 0
									&& BuildingTypes.isHouse(destination.buildingType)) {
								destination.harvest(bonusDamage);
							}
							remove();
							return;
						}
						if (walkTo(destination, false, true)) {
							return;
						}
					}
				} else if (followPath(false)) {
					return;
				}
				remove();
			}
		}
	}

	/**
	 * Starts a melee attack on a person next to this one. If directionBetween gives no direction
	 * (a negative value), nothing changes and false is returned, so the caller tries its other
	 * options.
	 */
	private boolean meleeAttack(Person target) {
		int dir;
		if ((dir = GameTables.directionBetween(tileX, tileY, target.tileX, target.tileY)) >= 0) {
			facing = dir;
			pursueTargetId = target.slot;
			pursuing = true;
			arrived = false;
			// every blow starts its swing, so that the hit's tick comes before the blow's end
			ticks = 0;
			return true;
		}
		return false;
	}

	/**
	 * Starts a melee attack on the neighbouring tile in direction dir, used against buildings and
	 * walls. pursueTargetId -1 sends the blow to Diplomacy.attackTile at the hit tick; the tile is
	 * also recorded in targetTileX, targetTileY.
	 */
	private void attackDirection(int dir) {
		facing = dir;
		pursueTargetId = -1;
		pursuing = true;
		arrived = false;
		targetTileX = tileX + GameTables.neighborDx[dir];
		targetTileY = tileY + GameTables.neighborDy[dir];
		ticks = 0;
	}

	/**
	 * Aims at the target's tile, then switches the target from that tile to the person so the
	 * projectile is given the person. rangedAttackAt has just set pursueTargetId to -1, so this
	 * order of steps matters.
	 */
	public final boolean rangedAttack(Person target) {
		if (rangedAttackAt(target.tileX, target.tileY)) {
			pursueTargetId = target.slot;
			return true;
		}
		return false;
	}

	/**
	 * Starts a ranged attack on a tile within 12. Distance is the Euclidean one, rounded: offset
	 * (3, 4) gives 5, and (8, 9) gives 12 (sqrt 145 ≈ 12.04). (9, 9) rounds to 13 and is refused,
	 * as is the person's own tile at distance 0.
	 */
	private boolean rangedAttackAt(int x, int y) {
		int i1 = x - tileX;
		int i2 = y - tileY;
		int distance;
		if ((distance = (int) (Math.sqrt(i1 * i1 + i2 * i2) + 0.5)) > 0 && distance <= 12) {
			facing = Utils.directionIndex(i1, i2, distance);
			pursueTargetId = -1;
			pursuing = true;
			arrived = false;
			targetTileX = x;
			targetTileY = y;
			// Looping kinds keep their ticks, so the shot fires when the 0..71 clock next reaches
			// fireTick.
			if (UnitType.hasOneShotAnimation(kind)) {
				ticks = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * hit uses this to ignore blows during a teleport fade and after death.
	 */
	public final boolean isAlive() {
		// Not dead and not in the middle of vanishing or reappearing
		if (!dead && !dying && !recovering) {
			return true;
		}
		return false;
	}

	/**
	 * Acts only for a recruiter that has not spawned its helper. With a targetId it sets
	 * CityState.troops.playerId to that id and, when call is set, marks the troops as owned; with
	 * no targetId it records the helper as spawned. hit and damage call it with false.
	 */
	public final void alertHelper(boolean call) {
		if (kind == UnitType.RECRUITER && !hasSpawnedHelper) {
			if (targetId >= 0) {
				CityState.troops.playerId = targetId;
				if (call) {
					CityState.troops.markOwned();
					return;
				}
			} else {
				hasSpawnedHelper = true;
			}
		}
	}

	/**
	 * Resolves one blow, from a person or, with attacker null, from a building such as a tower.
	 * Mortal kinds lose hp by the formula below; non-mortal kinds die at once, and animals among
	 * them are removed outright. The method then shows effects, informs a hunter's lodge, and may
	 * start a teleport.
	 */
	public final void hit(Person attacker, Building source) {
		if (!isAlive()) {
			return;
		}
		alertHelper(false);
		// Small game leaves blood on grass: a small mark for a rabbit, a normal one for a fox, a
		// large one for a boar.
		if (TileType.isGrass(Diplomacy.overlays[tileX][tileY])) {
			if (kind == UnitType.RABBIT) {
				Diplomacy.setTile(TileType.BLOOD_SMALL, (byte) 0, tileX, tileY);
			} else if (kind == UnitType.FOX) {
				Diplomacy.setTile(TileType.BLOOD, (byte) 0, tileX, tileY);
			} else if (kind == UnitType.BOAR) {
				Diplomacy.setTile(TileType.BLOOD_LARGE, (byte) 0, tileX, tileY);
			}
		}
		boolean killed = false;
		int damage = 0;
		if (UnitType.isMortal(kind)) {
			float multiplier = 1.0F;
			byte attackerKind;
			int strength;
			// A building's attack uses the archer kind and strength 1260, the same value
			// getStrength returns outside a squad. Cannon towers double the result and mage towers
			// multiply it by 1.5.
			if (attacker != null) {
				attackerKind = attacker.kind;
				strength = attacker.getStrength();
			} else {
				attackerKind = UnitType.ARCHER;
				strength = 1260;
				if (source != null) {
					if (source.buildingType == BuildingTypes.CANNON_TOWER) {
						multiplier = 2.0F;
					} else if (source.buildingType == BuildingTypes.MAGE_TOWER) {
						multiplier = 1.5F;
					}
				}
			}
			// Attackers of a non-mortal kind deal no damage here.
			if (UnitType.isMortal(attackerKind)) {
				boolean magical = false;
				if (attacker != null && (attacker.kind == UnitType.DRAGON || attacker.kind == UnitType.WARLOCK)) {
					magical = true;
				}
				if (source != null && source.buildingType == BuildingTypes.MAGE_TOWER) {
					magical = true;
				}
				int dealt;
				// Evasive targets dodge one blow in 4 unless the attacker has TRUE_STRIKE. A dodge
				// deals 0 and gives no xp.
				if (UnitType.hasAbility(kind, Ability.EVASIVE) && !UnitType.hasAbility(attackerKind, Ability.TRUE_STRIKE)
						&& Utils.random(1, 4) == 1) {
					dealt = 0;
				} else {
					// Damage starts from the attacker's power ratio and is then scaled by
					// matchups: piercing against unarmored ×1.25, crushing against armored ×1.25,
					// ranged against shielded ×0.5, holy against undead ×1.5. Magic is cancelled
					// by immunity or halved by resistance, and physical blows are halved by
					// physical resistance.
					float value = UnitType.getPowerRatio(attackerKind, strength);
					if (UnitType.hasAbility(attackerKind, Ability.PIERCING) && UnitType.hasAbility(kind, Ability.UNARMORED)
							&& !UnitType.hasAbility(kind, Ability.ARMORED)) {
						value *= 1.25F;
					}
					if (UnitType.hasAbility(attackerKind, Ability.CRUSHING) && UnitType.hasAbility(kind, Ability.ARMORED)) {
						value *= 1.25F;
					}
					if (UnitType.hasAbility(attackerKind, Ability.RANGED) && UnitType.hasAbility(kind, Ability.SHIELDED)) {
						value *= 0.5F;
					}
					if (UnitType.hasAbility(attackerKind, Ability.HOLY) && UnitType.hasAbility(kind, Ability.UNDEAD)) {
						value *= 1.5F;
					}
					if (magical) {
						if (UnitType.hasAbility(kind, Ability.MAGIC_IMMUNE)) {
							value = 0.0F;
						} else if (UnitType.hasAbility(kind, Ability.MAGIC_RESISTANT)) {
							value *= 0.5F;
						}
					} else if (UnitType.hasAbility(kind, Ability.PHYSICAL_RESISTANT)) {
						value *= 0.5F;
					}
					if ((UnitType.isSoldier(attackerKind) || kind == UnitType.WAR_DOG) && UnitType.isNobleUnit(kind)) {
						value *= 1.0F + Tech.getCurrentValue(Tech.COMBAT) / 100.0F;
					}
					// Each attacker level adds 5 %, and the attacker's own strength buff and
					// weakness curse scale the result by their spell values.
					if (attacker != null) {
						value *= 1.0F + attacker.level * 0.05F;
						if (attacker.hasStrengthBuff()) {
							value *= 1.0F + Spell.getCurrentLevelValue(Spell.spellIdBolt) / 100.0F;
						}
						if (attacker.hasWeaknessCurse()) {
							value *= 1.0F - Spell.getCurrentLevelValue(Spell.spellIdBlessing) / 100.0F;
						}
					}
					// Each defender level removes 5 %, the defender's buff and curse work the
					// other way round, and each armor point removes 8 % of a non-magic blow. Value
					// 20, multiplier 1, defender level 3 and armor 2 give 20 × 0.85 × 0.84 =
					// 14.28, rounded to 14; any result that rounds to 0 still deals 1.
					float taken = value * multiplier * (1.0F - level * 0.05F);
					if (hasStrengthBuff()) {
						taken *= 1.0F - Spell.getCurrentLevelValue(Spell.spellIdBolt) / 100.0F;
					}
					if (hasWeaknessCurse()) {
						taken *= 1.0F + Spell.getCurrentLevelValue(Spell.spellIdBlessing) / 100.0F;
					}
					// Armor does not protect against magic
					if (!magical) {
						taken *= 1.0F - UnitType.getArmor(kind) * 0.08F;
					}
					int amount;
					if ((amount = (int) (taken + 0.5F)) <= 0) {
						amount = 1;
					}
					// Being wounded pushes regeneration back to the longest wait: wounded and away
					// from home.
					setRegenTime(false, true);
					// removed is capped at the hp left, so the damage number shown never exceeds
					// what the person had.
					int removed = Utils.min(hp, amount);
					hp -= removed;
					if (hp <= 0) {
						// Dragons never reach 0 hp here. They are held at 1 and enter the dying
						// state, which reset() later resolves into withdrawing.
						if (kind == UnitType.DRAGON) {
							hp = 1;
							if (!dying) {
								ticks = 0;
								dying = true;
								dropLoot();
								MailBox.queueMessageWith(getDisplayName() + ":", Strings.get("msg.dragon_death"),
										Strings.get("msg.well_see"), tileX, tileY, null, ownerId, ownerId);
							}
						} else {
							if (kind == UnitType.REAPER) {
								MailBox.queueMessageWith(getDisplayName() + ":", Strings.get("msg.reaper_death"),
										Strings.get("msg.well_see"), tileX, tileY, null, ownerId, ownerId);
							}
							hp = 0;
						}
						// A kill gives the attacker xp equal to the victim's upkeep, and a
						// soldier's squad gets a quarter of that value through alertOthers.
						if (attacker != null) {
							int reward = UnitType.getUpkeep(kind);
							attacker.addXp(reward, true);
							Squad squad;
							if (UnitType.isSoldier(attacker.kind) && (squad = CityState.getSquad(attacker.groupId)) != null) {
								squad.alertOthers(reward / 4, attacker);
							}
						}
					} else {
						// A blow that does not kill gives 1 xp to each side.
						if (attacker != null) {
							attacker.addXp(1, true);
						}
						addXp(1, true);
					}
					dealt = removed;
				}
				damage = dealt;
				// A dragon's hp was held at 1, so only other kinds reach die here.
				if (hp <= 0) {
					die(true, attacker, source);
					killed = true;
				}
			}
		} else {
			// Non-mortal kinds have no hp, so the first blow ends them. Non-animals die. Animals
			// are removed at once with no death animation, counting toward NORTH_HUNT when a
			// hunter kills them while the player is in region 4: progress at 5 and 50, unlock at
			// 100.
			if (!UnitType.isAnimal(kind)) {
				die(true, attacker, source);
			} else {
				if (attacker != null && attacker.kind == UnitType.HUNTER && UnitManager.units[0].regionId == 4) {
					ColorMap.animalsHunted++;
					if (!Achievements.isUnlocked("NORTH_HUNT")) {
						if (ColorMap.animalsHunted >= 100) {
							Achievements.unlock("NORTH_HUNT");
						} else if (!ColorMap.huntHalfReported && ColorMap.animalsHunted >= 50) {
							ColorMap.huntHalfReported = Achievements.setProgress("NORTH_HUNT", ColorMap.animalsHunted, 100);
						} else if (!ColorMap.huntFirstReported && ColorMap.animalsHunted >= 5) {
							ColorMap.huntFirstReported = Achievements.setProgress("NORTH_HUNT", ColorMap.animalsHunted, 100);
						}
					}
				}
				remove();
			}
			killed = true;
		}
		// Hit effect and damage number
		if (Diplomacy.isVisible(tileX, tileY)) {
			// Sparks are shown for ordinary blows; warlock, dragon and mage-tower blows show none.
			// Blows with no attacker person, and blows from hunters or ranged kinds, play the
			// arrow sound.
			Texture2 effect = Textures.sparksFrames;
			if (attacker != null && (attacker.kind == UnitType.WARLOCK || attacker.kind == UnitType.DRAGON)) {
				effect = null;
			} else if (source != null && source.buildingType == BuildingTypes.MAGE_TOWER) {
				effect = null;
			} else if (attacker == null || attacker.kind == UnitType.HUNTER
					|| UnitType.hasAbility(attacker.kind, Ability.RANGED)) {
				ColorMap.arrowHitSound.playAt(Diplomacy.getVolume(100.0));
			}
			if (killed) {
				UnitType.showHit(kind);
			}
			// screenX and screenY come from the last draw. Adding the scroll divided by zoom
			// places the effect, 42 px above the anchor, or 78 px for a dragon.
			if (onScreen) {
				double zoom = Diplomacy.getZoom();
				int sx = (int) (screenX + Diplomacy.scrollX / zoom + 0.5);
				int sy = (int) (screenY + Diplomacy.scrollY / zoom + 0.5);
				sy -= 42;
				if (kind == UnitType.DRAGON) {
					sy -= 36;
				}
				if (effect != null) {
					SpriteEffect.spawn(effect, sx - effect.tileWidth / 2, sy, 0.0F, effect.columns, 4, 0.75F, false, false,
							false);
				}
				// Damage numbers use colour 0 for enemies and colour 2 for the city's people.
				if (UnitType.isMortal(kind) && damage > 0 && CityState.showOverlay) {
					if (UnitType.isEnemy(kind)) {
						FloatingText.spawn(Integer.toString(-damage), sx, sy, 0.5F, 360, Textures.fontSmallRenderer, 0);
					} else {
						FloatingText.spawn(Integer.toString(-damage), sx, sy, 0.5F, 360, Textures.fontSmallRenderer, 2);
					}
				}
			}
		}
		// After any hit by a hunter, the hunter's job is cleared and its lodge is informed, so
		// each shot ends the hunter's current job.
		if (attacker != null && attacker.kind == UnitType.HUNTER) {
			attacker.clearJob();
			Building lodge;
			if ((lodge = CityState.getBuilding(attacker.targetId)) != null) {
				lodge.notifyHunt();
			}
		}
		// Teleport chance is 1 in 4 on a non-lethal melee hit while idle. The person fades out
		// through the dying state and reappears in reset() once ticks passes 30.
		if (!killed && attacker != null && UnitType.hasAbility(kind, Ability.TELEPORTING)
				&& !UnitType.hasAbility(attacker.kind, Ability.RANGED) && isAlive() && !pursuing && !resting
				&& !fleeing && !isMoving() && Utils.random(1, 4) == 1) {
			// Vanish and reappear at a random nearby tile
			int minX = Utils.max(0, tileX - 8);
			int minY = Utils.max(0, tileY - 8);
			int maxX = Utils.min(Diplomacy.mapSize - 1, tileX + 8);
			int maxY = Utils.min(Diplomacy.mapSize - 1, tileY + 8);
			int newX = Utils.random(minX, maxX);
			int newY = Utils.random(minY, maxY);
			if (canTeleportTo(newX, newY)) {
				dying = true;
				teleportX = newX;
				teleportY = newY;
				ticks = 0;
				// A regeneration time of 0 lets the next regenerate call heal at once.
				nextRegenTime = 0;
			}
		}
	}

	/**
	 * Applies amount directly as damage with no attacker: no armor, level or matchup scaling.
	 * Magic resistance halves it (with a minimum of 1), and magic immunity ignores it.
	 */
	public final void damage(int amount, boolean z) {
		alertHelper(false);
		if (UnitType.hasAbility(kind, Ability.MAGIC_RESISTANT)) {
			if ((amount /= 2) <= 0) {
				amount = 1;
			}
		} else if (UnitType.hasAbility(kind, Ability.MAGIC_IMMUNE)) {
			return;
		}
		hp -= amount;
		if (onScreen) {
			double zoom = Diplomacy.getZoom();
			int sx = (int) (screenX + Diplomacy.scrollX / zoom + 0.5);
			int sy = (int) (screenY + Diplomacy.scrollY / zoom + 0.5);
			sy -= 42;
			if (kind == UnitType.DRAGON) {
				sy -= 36;
			}
			if (CityState.showOverlay) {
				FloatingText.spawn(Integer.toString(-amount), sx, sy, 0.5F, 360, Textures.fontSmallRenderer, 0);
			}
		}
		// At 0 hp a dragon again holds 1 hp and enters dying once. Other kinds die with loot but
		// no killer or building, so no kill is counted.
		if (hp <= 0) {
			if (kind == UnitType.DRAGON) {
				hp = 1;
				if (!dying) {
					ticks = 0;
					dying = true;
					dropLoot();
					MailBox.queueMessageWith(getDisplayName() + ":", Strings.get("msg.dragon_death"), Strings.get("msg.well_see"),
							tileX, tileY, null, ownerId, ownerId);
					return;
				}
			} else {
				if (kind == UnitType.REAPER) {
					MailBox.queueMessageWith(getDisplayName() + ":", Strings.get("msg.reaper_death"), Strings.get("msg.well_see"),
							tileX, tileY, null, ownerId, ownerId);
				}
				hp = 0;
				die(true, null, null);
			}
		}
	}

	/**
	 * A tile qualifies when canEnter allows it for this faction and nobody stands on it. It is
	 * used to pick a teleport target and again to check that tile when the person reappears.
	 */
	private boolean canTeleportTo(int x, int y) {
		if (Diplomacy.canEnter(x, y, null, false, false, false, false, UnitType.isEnemy(kind))
				&& !Diplomacy.isOccupied(x, y, null)) {
			return true;
		}
		return false;
	}

	/**
	 * Bounds are inclusive, so standing on any tile of the footprint counts as inside.
	 */
	public final boolean isInside(Building building) {
		if (tileX >= building.minX && tileX <= building.maxX && tileY >= building.minY && tileY <= building.maxY) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the idle wait: 64 ticks for rabbits, 128 for sheep, rams, boars and other mortal kinds,
	 * and 256 for everything else.
	 */
	private void resetCooldown() {
		if (kind != UnitType.SHEEP && kind != UnitType.RAM && kind != UnitType.BOAR) {
			if (kind == UnitType.RABBIT) {
				cooldown = 64;
				return;
			}
			if (UnitType.isMortal(kind)) {
				cooldown = 128;
				return;
			}
			cooldown = 256;
			return;
		}
		cooldown = 128;
	}

	/**
	 * Moves the person's entry in Diplomacy.occupants: it clears the old entry, then writes slot
	 * into the first free (-1) place of the 40 on the new tile. Soldiers also collect any treasure
	 * on the new tile; because reset changes tiles halfway through a step, the pickup happens as
	 * the sprite crosses over.
	 */
	public final void moveTo(int tx, int ty) {
		unregisterTile();
		this.tileX = tx;
		this.tileY = ty;
		for (int i1 = 0; i1 < 40; i1++) {
			if (Diplomacy.occupants[this.tileX][this.tileY][i1] == -1) {
				Diplomacy.occupants[this.tileX][this.tileY][i1] = slot;
				break;
			}
		}
		byte treasure;
		if (UnitType.isSoldier(kind) && (treasure = Diplomacy.treasures[this.tileX][this.tileY]) != -1) {
			// Soldiers pick up treasure they walk over
			int amount = MapTimer.getTime(this.tileX, this.tileY);
			// MapTimer holds the amount, and the treasure code selects the reward. 1 adds gold and
			// lowers purchasesPerRegion. 2, 4 and 3 add scaled birthCount, deathCount or fame,
			// each logged in pointIncome. 0 gives xp, and 5 queues an item order.
			String suffix = null;
			if (treasure == 1) {
				CityState.coins += amount;
				CityState.purchasesPerRegion[CityState.month] -= amount;
				suffix = Item.formatLabel(Item.GOLD, false);
			} else if (treasure == 2) {
				int gained = CityState.scaleForTraining(amount * 200);
				CityState.birthCount += gained;
				CityState.pointIncome[0][CityState.month] += gained;
				suffix = new StringBuilder().append(Textures.charP).toString();
			} else if (treasure == 4) {
				int gained = CityState.scaleForRecruit(amount * 100);
				CityState.deathCount += gained;
				CityState.pointIncome[1][CityState.month] += gained;
				suffix = new StringBuilder().append(Textures.charQ).toString();
			} else if (treasure == 3) {
				int gained = CityState.scaleForFocus(amount * 100);
				CityState.fame += gained;
				CityState.totalFame += gained;
				CityState.pointIncome[2][CityState.month] += gained;
				suffix = new StringBuilder().append(Textures.charN).toString();
			} else if (treasure == 0) {
				Squad squad;
				// In a squad with more than one member, alertOthers receives amount / memberCount,
				// for example 30 when 90 is split among 3; a lone soldier gets all of it as xp.
				if ((squad = CityState.getSquad(groupId)) != null && squad.memberCount > 1) {
					squad.alertOthers(amount / squad.memberCount, null);
				} else {
					addXp(amount, true);
				}
				suffix = new StringBuilder().append(Textures.charR).toString();
			} else if (treasure == 5) {
				byte item = MapTimer.getKind(this.tileX, this.tileY);
				String message = Strings.format("person.found_bag", CityState.getLordTitle(), getDisplayName(),
						CityState.describeGoods(item, amount));
				ProductionOrder.enqueue(Strings.get("treasure.items"), message, item, amount, false, 0);
			}
			// The treasure is removed before the effects, so it cannot be collected a second time.
			MapTimer.remove(this.tileX, this.tileY);
			if (Diplomacy.isVisible(this.tileX, this.tileY) && onScreen) {
				double zoom = Diplomacy.getZoom();
				int sx = (int) (screenX + Diplomacy.scrollX / zoom);
				int baseY = (int) (screenY + Diplomacy.scrollY / zoom);
				int sy = baseY - Textures.sparksFrames.tileHeight / 2;
				SpriteEffect.spawn(Textures.pickupFrames, sx - Textures.pickupFrames.tileWidth / 2,
						sy - Textures.pickupFrames.tileHeight / 2, 0.0F, 6, 4, 1.0F, false, false, false);
				if (CityState.showOverlay && treasure != 5) {
					int textY = sy - Textures.sparksFrames.tileHeight / 2;
					FloatingText.spawn(new StringBuilder("+").append(Integer.toString(amount)).append(suffix).toString(),
							sx, textY, 0.5F, 360, Textures.fontSmallRenderer, 0);
				}
				ColorMap.treasureSound.playAt(Diplomacy.getVolume(100.0));
			}
		}
	}

	/**
	 * Clears this person's first entry in its tile's occupant list. tileX -1 marks a person not
	 * yet placed. tileX and tileY themselves are left unchanged.
	 */
	public final void unregisterTile() {
		if (tileX != -1) {
			for (int i1 = 0; i1 < 40; i1++) {
				if (Diplomacy.occupants[tileX][tileY][i1] == slot) {
					Diplomacy.occupants[tileX][tileY][i1] = -1;
					return;
				}
			}
		}
	}

	/**
	 * stopMoving sets moveDir to -1 and startMove sets a direction.
	 */
	public final boolean isMoving() {
		// Check that a move direction exists
		if (moveDir != -1) {
			return true;
		}
		return false;
	}

	public final void stopMoving() {
		moveDir = -1;
		walkStep = 0;
	}

	/**
	 * Continues the current path if it still gives a step. Otherwise, when canPath allows a
	 * search, porters and laborers try a route with their extra flags first, and then everyone
	 * tries the plain route. false means no step could be started, and callers treat that as
	 * unreachable.
	 */
	private boolean walkTo(Building destination, boolean avoid, boolean canPath) {
		if (followPath(avoid)) {
			return true;
		}
		if (canPath) {
			boolean laborer = UnitType.isLaborer(kind);
			if ((kind == UnitType.PORTER || laborer)
					&& ColorMap.routeWithFlags(path, tileX, tileY, destination, true, UnitType.isFlying(kind), false,
							laborer)
					&& followPath(avoid)) {
				return true;
			}
			if (ColorMap.routeWithFlags(path, tileX, tileY, destination, false, UnitType.isFlying(kind), false, false)
					&& followPath(avoid)) {
				return true;
			}
		}
		return false;
	}

	private boolean stepInDirection(int dir) {
		return canStepInDirection(dir, true);
	}

	/**
	 * Checks a one-tile step in dir and starts it when start is set. Members of a raider group
	 * must stay within GameTables.raiderRange of the group's origin on both axes.
	 */
	private boolean canStepInDirection(int dir, boolean start) {
		int nx = tileX + GameTables.neighborDx[dir];
		int ny = tileY + GameTables.neighborDy[dir];
		Raider raider;
		if ((raider = CityState.getRaider(unitId)) != null
				&& (nx < raider.originX - GameTables.raiderRange || nx > raider.originX + GameTables.raiderRange
						|| ny < raider.originY - GameTables.raiderRange || ny > raider.originY + GameTables.raiderRange)) {
			return false;
		}
		if (Diplomacy.canEnter(nx, ny, null, false, UnitType.isFlying(kind), UnitType.isLaborer(kind), false,
				UnitType.isEnemy(kind))) {
			// Animals stay on free grass
			if (UnitType.isAnimal(kind) && (!TileType.isGrass(Diplomacy.overlays[nx][ny])
					|| Diplomacy.getObjectAt(nx, ny) != null)) {
				return false;
			}
			if (start) {
				startMove(dir);
			}
			return true;
		}
		return false;
	}

	private void startMove(int dir) {
		moveDir = dir;
		facing = dir;
	}

	/**
	 * Takes the waypoint at headIndex and starts a step toward it, skipping waypoints equal to the
	 * current tile; true means a step started. With avoid set and the waypoint blocked, it
	 * sidesteps to a random free neighbour (not backward, not onto the blocked waypoint) and opens
	 * the path, so the owner searches again later. Any other failure stops movement and returns
	 * false.
	 */
	public final boolean followPath(boolean avoid) {
		while (path.closed && path.headIndex < path.count) {
			int px = path.xs[path.headIndex];
			int py = path.ys[path.headIndex];
			path.headIndex++;
			if (tileX == px && tileY == py) {
				continue;
			}
			if (stepToward(px, py, true)) {
				return true;
			}
			if (avoid) {
				// Blocked: step aside in a random free direction
				boolean canDetour = false;
				// Checks first that some sidestep exists, so the random loop below is sure to find
				// one.
				for (int dir = 0; dir < 8; dir++) {
					if (dir != GameTables.oppositeDirection[facing]) {
						int nx = tileX + GameTables.neighborDx[dir];
						int ny = tileY + GameTables.neighborDy[dir];
						if ((nx != px || ny != py) && nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize
								&& stepToward(nx, ny, false)) {
							canDetour = true;
						}
					}
				}
				if (canDetour) {
					path.closed = false;
					while (true) {
						int dir;
						if ((dir = Utils.random(0, 7)) != GameTables.oppositeDirection[facing]) {
							int nx = tileX + GameTables.neighborDx[dir];
							int ny = tileY + GameTables.neighborDy[dir];
							if (nx == px && ny == py || nx < 0 || ny < 0 || nx >= Diplomacy.mapSize || ny >= Diplomacy.mapSize
									|| !stepToward(nx, ny, true)) {
								continue;
							}
							return true;
						}
					}
				}
			}
			break;
		}
		stopMoving();
		return false;
	}

	/**
	 * Accepts a neighbouring tile when three things hold. canEnter must allow it, given the
	 * person's own building (the squad's home for soldiers, targetId otherwise) as the one it may
	 * enter. Mortal kinds also need the tile free of others. And directionBetween must give a
	 * direction.
	 */
	private boolean stepToward(int x, int y, boolean start) {
		Squad squad;
		int dir;
		if (Diplomacy.canEnter(x, y,
				UnitType.isSoldier(kind)
						? (squad = CityState.getSquad(groupId)) != null ? CityState.getBuilding(squad.targetId) : null
						: CityState.getBuilding(targetId),
				false, UnitType.isFlying(kind), UnitType.isLaborer(kind), false, UnitType.isEnemy(kind))
				&& (!UnitType.isMortal(kind) || !Diplomacy.isOccupied(x, y, this))
				&& (dir = GameTables.directionBetween(tileX, tileY, x, y)) != -1) {
			if (start) {
				startMove(dir);
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the person at (x, y) plus the camera offset. It picks a sheet, frame and row from kind
	 * and state, slides the sprite between tiles while walking, and draws the shadow, selection
	 * ring, sprite, spell aura and health bar. It also stores the screen anchor that hit, damage
	 * and moveTo use for effects; any tint set along the way is reset before the health bar.
	 */
	public final void draw(float x, float y, float offsetX, float offsetY, boolean selected, boolean highlighted) {
		boolean workOffset = false;
		int row = 0;
		boolean drawShadow = true;
		boolean tinted;
		// A highlighted person with targetMark 2 gets the red target tint, darker when frozen. Any
		// other frozen person gets an ice-blue tint.
		if (highlighted && targetMark == 2) {
			if (isFrozen()) {
				GameDisplay.setColor(0.4F, 0.2F, 0.25F, 0.4F);
			} else {
				GameDisplay.applyColor(GameTables.redFadedColor);
			}
			tinted = true;
		} else if (isFrozen()) {
			GameDisplay.setColor(0.4F, 0.8F, 1.0F, 1.0F);
			tinted = true;
		} else {
			tinted = false;
		}
		// Most sheets use secondGroupFlags to mirror certain facings; work animations drawn from
		// one row switch to firstGroupFlags.
		boolean mirrored = GameTables.secondGroupFlags[facing];
		int frame;
		Texture2 sprite;
		// Animal frames come from ticks divided by a speed that depends on kind and state. Adding
		// slot offsets animals of one kind so a herd does not move in step: a walking hen at ticks
		// 30 with slot 5 shows frame (7 + 5) % 6 = 0.
		if (UnitType.isAnimal(kind)) {
			if (isMoving()) {
				if (kind == UnitType.SHEEP) {
					frame = ticks / 4 % 4;
					sprite = Textures.chickenWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.RAM) {
					frame = ticks / 4 % 4;
					sprite = Textures.roosterWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.DOE) {
					frame = ticks / 4 % 6;
					sprite = Textures.goatWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.STAG) {
					frame = ticks / 4 % 6;
					if (hasHorn) {
						sprite = Textures.sheepWalkFrames;
						row = GameTables.pathStepTable[facing];
					} else {
						sprite = Textures.sheepWalkNakedFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else if (kind == UnitType.CHICK) {
					frame = (ticks / 4 + slot) % 6;
					sprite = Textures.pigletWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.HEN) {
					frame = (ticks / 4 + slot) % 6;
					sprite = Textures.pigWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.ROOSTER) {
					frame = (ticks / 4 + slot) % 6;
					sprite = Textures.pigLargeWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.BOAR) {
					frame = (ticks / 4 + slot) % 8;
					sprite = Textures.turkeyWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else if (kind == UnitType.RABBIT) {
					frame = (ticks / 2 + slot) % 6;
					sprite = Textures.rabbitWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 4 % 6;
					sprite = Textures.boarWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.SHEEP) {
				frame = (ticks / 2 + slot) % 6;
				sprite = Textures.chickenEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.RAM) {
				frame = (ticks / 2 + slot) % 6;
				sprite = Textures.roosterEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.DOE) {
				frame = (ticks / 6 + slot) % 6;
				sprite = Textures.goatEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.STAG) {
				frame = (ticks / 6 + slot) % 6;
				if (hasHorn) {
					sprite = Textures.sheepEatFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.sheepEatNakedFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.CHICK) {
				frame = (ticks / 8 + slot) % 8;
				sprite = Textures.pigletEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.HEN) {
				frame = (ticks / 8 + slot) % 8;
				sprite = Textures.pigEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.ROOSTER) {
				frame = (ticks / 8 + slot) % 8;
				sprite = Textures.pigLargeEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.BOAR) {
				frame = (ticks / 4 + slot) % 8;
				sprite = Textures.turkeyEatFrames;
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.RABBIT) {
				frame = (ticks / 6 + slot) % 8;
				sprite = Textures.rabbitIdleFrames;
				row = GameTables.pathStepTable[facing];
			} else {
				frame = (ticks / 8 + slot) % 8;
				sprite = Textures.boarEatFrames;
				row = GameTables.pathStepTable[facing];
			}
		} else {
			// The default for people is frame = ticks / 4 % 8, eight frames per 32 ticks; the
			// branches below override it for sheets of other lengths.
			frame = ticks / 4 % 8;
			mirrored = GameTables.secondGroupFlags[facing];
			if (kind == UnitType.MINER) {
				if (dead) {
					sprite = Textures.woodcutterDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type == Factions.MINE) {
					sprite = Textures.woodcutterCutFrames;
					row = GameTables.pathStepTable[facing];
					workOffset = true;
				} else if (carriedType == Item.ORE && carriedAmount > 0) {
					sprite = Textures.woodcutterDragFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.woodcutterWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.DIGGER) {
				if (dead) {
					sprite = Textures.beekeeperDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type == Factions.DIG) {
					sprite = Textures.beekeeperCollectFrames;
					row = GameTables.pathStepTable[facing];
					workOffset = true;
				} else if (carriedType == Item.STONE && carriedAmount > 0) {
					sprite = Textures.beekeeperCarryHoneyFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.beekeeperWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.COOK) {
				if (dead) {
					sprite = Textures.growerDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type == Factions.COOK) {
					sprite = Textures.growerGetAppleFrames;
					row = GameTables.pathStepTable[facing];
					workOffset = true;
				} else if (job.type != Factions.CHOP && job.type != Factions.FETCH_WATER && job.type != Factions.GATHER) {
					if (job.type != Factions.HARVEST && job.type != Factions.PLANT) {
						if (job.type != Factions.BAKE && job.type != Factions.BREW && job.type != Factions.ROAST) {
							if (carriedAmount > 0) {
								if (carriedType == Item.FLOUR) {
									sprite = Textures.growerCarryAppleFrames;
									row = GameTables.pathStepTable[facing];
								} else if (carriedType == Item.COAL) {
									sprite = Textures.growerCarryTurnipFrames;
									row = GameTables.pathStepTable[facing];
								} else if (carriedType == Item.FISH) {
									sprite = Textures.growerCarryGrainFrames;
									row = GameTables.pathStepTable[facing];
								} else if (carriedType == Item.HERBS) {
									sprite = Textures.growerCarryCottonFrames;
									row = GameTables.pathStepTable[facing];
								} else if (carriedType == Item.SALT) {
									sprite = Textures.growerCarryGrapesFrames;
									row = GameTables.pathStepTable[facing];
								} else if (carriedType == Item.EGGS) {
									sprite = Textures.growerCarryGreenHopsFrames;
									row = GameTables.pathStepTable[facing];
								} else {
									sprite = Textures.growerWalkFrames;
									row = GameTables.pathStepTable[facing];
								}
							} else {
								sprite = Textures.growerWalkFrames;
								row = GameTables.pathStepTable[facing];
							}
						} else {
							sprite = Textures.growerGatherFrames;
							mirrored = GameTables.firstGroupFlags[facing];
						}
					} else {
						sprite = Textures.growerPlantFrames;
						mirrored = GameTables.firstGroupFlags[facing];
					}
				} else {
					sprite = Textures.growerCollectFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				}
			} else if (kind == UnitType.BREWER) {
				if (dead) {
					sprite = Textures.herbalistDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type == Factions.FERMENT) {
					sprite = Textures.herbalistGatherFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				} else if (carriedAmount > 0) {
					if (carriedType == Item.HOPS) {
						sprite = Textures.herbalistCarryMushroomsFrames;
						row = GameTables.pathStepTable[facing];
					} else {
						sprite = Textures.herbalistWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else {
					sprite = Textures.herbalistWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.WEAVER) {
				if (dead) {
					sprite = Textures.foresterDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type == Factions.WEAVE) {
					sprite = Textures.foresterPlantFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				} else {
					sprite = Textures.foresterWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.SMITH) {
				if (dead) {
					sprite = Textures.shepherdDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type != Factions.HAMMER && job.type != Factions.CAST && job.type != Factions.SHARPEN
						&& job.type != Factions.TEMPER && job.type != Factions.POLISH) {
					if (job.type == Factions.FORGE) {
						sprite = Textures.shepherdGetWoolFrames;
						mirrored = GameTables.firstGroupFlags[facing];
					} else if (carriedAmount > 0) {
						if (carriedType == Item.IRON) {
							sprite = Textures.shepherdCarryWoolFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.COPPER) {
							sprite = Textures.shepherdCarryMilkFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.TIN) {
							sprite = Textures.shepherdCarryPigFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.COAL) {
							sprite = Textures.shepherdCarryTurnipFrames;
							row = GameTables.pathStepTable[facing];
						} else {
							sprite = Textures.shepherdWalkFrames;
							row = GameTables.pathStepTable[facing];
						}
					} else {
						sprite = Textures.shepherdWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else {
					sprite = Textures.shepherdFeedFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				}
			} else if (kind == UnitType.CARPENTER) {
				if (dead) {
					sprite = Textures.aviaristDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type != Factions.HAMMER && job.type != Factions.CAST) {
					if (job.type == Factions.SAW) {
						sprite = Textures.aviaristGatherFrames;
						mirrored = GameTables.firstGroupFlags[facing];
					} else if (carriedAmount > 0) {
						if (carriedType == Item.WOOD) {
							sprite = Textures.aviaristCarryEggsFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.PLANKS) {
							sprite = Textures.aviaristCarryFeathersFrames;
							row = GameTables.pathStepTable[facing];
						} else {
							sprite = Textures.aviaristWalkFrames;
							row = GameTables.pathStepTable[facing];
						}
					} else {
						sprite = Textures.aviaristWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else {
					sprite = Textures.aviaristFeedFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				}
			} else if (kind == UnitType.PORTER) {
				if (dead) {
					if (carriedType == Item.BARREL && carriedAmount > 0) {
						sprite = Textures.haulerDeathHorseFrames;
						row = GameTables.pathStepTable[facing];
					} else {
						sprite = Textures.haulerDeathFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else if (carriedType == -1 || carriedAmount <= 0) {
					sprite = Textures.haulerWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					// Porters use one carry sheet per item type and fall back to the walk sheet
					// when that type has none; the barrel sheet has 6 frames.
					sprite = Textures.haulerCarryFrames[carriedType];
					row = GameTables.pathStepTable[facing];
					if (carriedType == Item.BARREL) {
						frame = ticks / 4 % 6;
					}
					if (sprite == null) {
						sprite = Textures.haulerWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				}
			} else if (kind == UnitType.REFINER) {
				if (dead) {
					sprite = Textures.minerDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type != Factions.GRIND && job.type != Factions.SMELT && job.type != Factions.REFINE
						&& job.type != Factions.PURIFY) {
					if (carriedAmount > 0) {
						if (carriedType == Item.RAW_CRYSTAL) {
							sprite = Textures.minerCarryStoneFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.FIRE_ESSENCE) {
							sprite = Textures.minerCarryCoalFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.WATER_ESSENCE && carriedAmount > 0) {
							sprite = Textures.minerCarryIronOreFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.AIR_ESSENCE && carriedAmount > 0) {
							sprite = Textures.minerCarryGoldFrames;
							row = GameTables.pathStepTable[facing];
						} else {
							sprite = Textures.minerWalkFrames;
							row = GameTables.pathStepTable[facing];
						}
					} else {
						sprite = Textures.minerWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else {
					sprite = Textures.minerGetStoneFrames;
					row = GameTables.pathStepTable[facing];
					workOffset = true;
				}
			} else if (kind == UnitType.HUNTER) {
				if (dead) {
					sprite = Textures.hunterDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.hunterShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (job.type != Factions.SKIN && job.type != Factions.TRAP && job.type != Factions.TRACK) {
					if (carriedAmount > 0) {
						if (carriedType == Item.HIDE) {
							sprite = Textures.hunterCarryBoarFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.FUR) {
							sprite = Textures.hunterCarryTurkeyFrames;
							row = GameTables.pathStepTable[facing];
						} else if (carriedType == Item.ANTLER) {
							sprite = Textures.hunterCarryRabbitFrames;
							row = GameTables.pathStepTable[facing];
						} else {
							sprite = Textures.hunterWalkFrames;
							row = GameTables.pathStepTable[facing];
						}
					} else {
						sprite = Textures.hunterWalkFrames;
						row = GameTables.pathStepTable[facing];
					}
				} else {
					sprite = Textures.hunterGetTurkeyFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				}
			} else if (kind == UnitType.GARDENER) {
				if (job.type == Factions.TILL) {
					sprite = Textures.fishingFrames;
					mirrored = GameTables.firstGroupFlags[facing];
				} else if (carriedAmount > 0 && carriedType == Item.VEGETABLES) {
					sprite = Textures.fishermanCarryFishFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.fishermanWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
				drawShadow = false;
			} else if (kind == UnitType.PRIEST) {
				if (dead) {
					sprite = Textures.priestDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.priestWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.SCHOLAR) {
				if (dead) {
					sprite = Textures.librarianDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.librarianWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.TAX_COLLECTOR) {
				if (dead) {
					sprite = Textures.taxCollectorDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.taxCollectorWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.BARD) {
				if (dead) {
					sprite = Textures.minstrelDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.minstrelWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.THIEF) {
				if (dead) {
					sprite = Textures.burglarDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (carriedAmount > 0) {
					sprite = Textures.burglarCarryFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.burglarWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.GUARD) {
				if (dead) {
					sprite = Textures.constableDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.constableWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.HEALER) {
				if (dead) {
					sprite = Textures.pharmacistDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.pharmacistWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.NOBLEMAN) {
				if (dead) {
					sprite = Textures.peddlerDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.peddlerWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.PILGRIM) {
				if (dead) {
					sprite = Textures.immigrantDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.immigrantWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.PILGRIM_FEMALE) {
				if (dead) {
					sprite = Textures.immigrantFemaleDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.immigrantFemaleWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.FARMHAND) {
				if (dead) {
					sprite = Textures.emigrantDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.emigrantWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.VISITOR) {
				frame = ticks / 6 % 8;
				sprite = Textures.citizenWalkFrames[variant];
				row = GameTables.pathStepTable[facing];
			} else if (kind == UnitType.FARMHAND_FEMALE) {
				if (dead) {
					sprite = Textures.emigrantFemaleDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.emigrantFemaleWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.TRADER) {
				if (dead) {
					sprite = Textures.merchantDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.merchantWalkFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 4 % 6;
					drawShadow = false;
				}
			} else if (kind == UnitType.ARCHER) {
				if (dead) {
					sprite = Textures.archerDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.archerShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.archerWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.archerIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.REBEL_ARCHER) {
				if (dead) {
					sprite = Textures.enemyArcherDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.enemyArcherShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.enemyArcherWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.enemyArcherIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.WAR_DOG) {
				if (dead) {
					sprite = Textures.watchmanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					sprite = Textures.watchmanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.watchmanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.watchmanIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.SWORDSMAN) {
				if (dead) {
					sprite = Textures.axemanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.axemanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 5 % 8;
					sprite = Textures.axemanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.axemanIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.REBEL_SWORDSMAN) {
				if (dead) {
					sprite = Textures.enemyAxemanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.enemyAxemanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 5 % 8;
					sprite = Textures.enemyAxemanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.enemyAxemanIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.SPEARMAN || kind == UnitType.FAMILIAR) {
				if (dead) {
					sprite = Textures.spearmanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.spearmanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.spearmanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.spearmanIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.REBEL_SPEARMAN) {
				if (dead) {
					sprite = Textures.enemySpearmanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.enemySpearmanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.enemySpearmanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.enemySpearmanIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.CAVALRY) {
				if (dead) {
					sprite = Textures.horsemanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.horsemanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 6 % 6;
					sprite = Textures.horsemanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 6 % 6;
					sprite = Textures.horsemanIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.REBEL_CAVALRY) {
				if (dead) {
					sprite = Textures.enemyHorsemanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.enemyHorsemanFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 6 % 6;
					sprite = Textures.enemyHorsemanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 6 % 6;
					sprite = Textures.enemyHorsemanIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.SPIRIT) {
				if (dead) {
					frame = ticks / 4 % 9;
					sprite = Textures.skeletonDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 4 % 12;
					sprite = Textures.skeletonFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 2 % 12;
					sprite = Textures.skeletonWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 12 % 6;
					sprite = Textures.skeletonIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.RECRUITER) {
				if (dead) {
					sprite = Textures.ghostDeathFrames;
					row = 0;
				} else if (pursuing) {
					sprite = Textures.ghostAttackFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.ghostWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.ghostIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.OGRE) {
				if (dead) {
					sprite = Textures.skeletonRiderDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.skeletonRiderFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.skeletonRiderWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 8 % 8;
					sprite = Textures.skeletonRiderIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.GOBLIN) {
				if (dead) {
					sprite = Textures.goblinDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (carriedAmount > 0 && carriedType != -1) {
					sprite = Textures.goblinCarryFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.goblinWalkFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.GOBLIN_WARRIOR) {
				if (dead) {
					sprite = Textures.goblinDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.goblinFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.goblinWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 8 % 6;
					sprite = Textures.goblinIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.WOLF) {
				if (dead) {
					sprite = Textures.goblinWolfriderDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 6;
					sprite = Textures.goblinWolfriderFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 4 % 6;
					sprite = Textures.goblinWolfriderWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 8 % 6;
					sprite = Textures.goblinWolfriderIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.GIANT) {
				if (dead) {
					sprite = Textures.boggerDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.boggerFightFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 2 % 8;
					sprite = Textures.boggerWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					frame = ticks / 8 % 8;
					sprite = Textures.boggerIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (kind == UnitType.TROLL) {
				// Troll sheets hold 8 frames per facing as two rows of 4, split over two textures.
				// row = facing row × 2, plus 1 for frames 4..7, and rows above 4 continue on the
				// second texture. Facing row 3 at frame 5 gives row 7, which is texture 1, row 2,
				// frame 1.
				Texture2[] sheets;
				int sheetFrame;
				if (dead) {
					sheets = Textures.trollDeathFrames;
					// After 32 ticks dead the last frame holds. From tick 152 it fades over 120
					// ticks and reaches 0 at 272, when reset removes the body.
					if (ticks >= 32) {
						drawShadow = false;
						sheetFrame = 7;
						int fade;
						if ((fade = ticks - 32 - 120) > 0) {
							Texture2.setColorAlpha(1.0F - fade / 120.0F);
							tinted = true;
						}
					} else {
						sheetFrame = ticks / 4 % 8;
					}
				} else if (pursuing) {
					sheetFrame = ticks / 6 % 8;
					sheets = Textures.trollFightFrames;
				} else if (isMoving()) {
					sheetFrame = ticks / 6 % 8;
					sheets = Textures.trollWalkFrames;
				} else {
					sheetFrame = ticks / 8 % 8;
					sheets = Textures.trollIdleFrames;
				}
				row = GameTables.pathStepTable[facing] << 1;
				if (sheetFrame > 3) {
					row++;
				}
				if (row > 4) {
					sprite = sheets[1];
					row -= 5;
				} else {
					sprite = sheets[0];
				}
				frame = sheetFrame % 4;
			} else if (kind == UnitType.REAPER) {
				// Facing rows 0..2 use texture 0 and rows 3 and up use texture 1 (sheet = row /
				// 3); each facing takes two rows of 4 frames. Facing row 4 at frame 5 gives sheet
				// 1, row 8 − 5 = 3, frame 1.
				int sheet = GameTables.pathStepTable[facing] / 3;
				if (dead) {
					sprite = Textures.skeletonReaperDeathFrames[sheet];
					if (ticks >= 32) {
						drawShadow = false;
						frame = 7;
						int fade;
						if ((fade = ticks - 32 - 120) > 0) {
							Texture2.setColorAlpha(1.0F - fade / 120.0F);
							tinted = true;
						}
					}
				} else if (gathering) {
					frame = ticks / 6 % 8;
					sprite = Textures.skeletonReaperCastFrames[sheet];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.skeletonReaperFightFrames[sheet];
				} else if (isMoving()) {
					frame = ticks / 6 % 8;
					sprite = Textures.skeletonReaperWalkFrames[sheet];
				} else {
					frame = ticks / 8 % 8;
					sprite = Textures.skeletonReaperIdleFrames[sheet];
				}
				if (sheet > 0) {
					if (frame >= 4) {
						row = (GameTables.pathStepTable[facing] << 1) - 5;
					} else {
						row = (GameTables.pathStepTable[facing] << 1) - 6;
					}
				} else if (frame >= 4) {
					row = (GameTables.pathStepTable[facing] << 1) + 1;
				} else {
					row = GameTables.pathStepTable[facing] << 1;
				}
				frame %= 4;
			} else if (kind == UnitType.SERPENT) {
				if (dead) {
					sprite = Textures.skeletonArcherDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.skeletonArcherShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					frame = ticks / 4 % 12;
					sprite = Textures.skeletonArcherWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.skeletonArcherIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 8;
				}
			} else if (kind == UnitType.SHAMAN) {
				if (dead) {
					sprite = Textures.goblinCrossbowmanDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					frame = ticks / 6 % 8;
					sprite = Textures.goblinCrossbowmanShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.goblinCrossbowmanWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.goblinCrossbowmanIdleFrames;
					row = GameTables.pathStepTable[facing];
					frame = ticks / 6 % 6;
				}
			} else if (kind == UnitType.DRAGON) {
				if (dying) {
					Texture2.setColorAlpha(1.0F - ticks / 30.0F);
					tinted = true;
				}
				// A dragon has 12 frames per facing over two textures of 3 frames by 2 rows. ticks
				// 60 gives 10: texture 1 (4 left over), row 1, frame 1. The texture is
				// dragonFrames[facing row × 2 + sheet].
				int sheet = 0;
				row = 0;
				if ((frame = ticks / 6 % 12) >= 6) {
					frame -= 6;
					sheet++;
				}
				if (frame >= 3) {
					frame -= 3;
					row = 1;
				}
				sprite = Textures.dragonFrames[(GameTables.pathStepTable[facing] << 1) + sheet];
			} else if (kind == UnitType.WARLOCK) {
				// Dying fades the warlock out and recovering fades it in, each over 30 ticks,
				// matching the 30-tick teleport states in reset.
				if (dying) {
					Texture2.setColorAlpha(1.0F - ticks / 30.0F);
					tinted = true;
					frame = 0;
					sprite = Textures.warlockIdleFrames;
					row = GameTables.pathStepTable[facing];
				} else if (recovering) {
					Texture2.setColorAlpha(ticks / 30.0F);
					tinted = true;
					frame = 0;
					sprite = Textures.warlockIdleFrames;
					row = GameTables.pathStepTable[facing];
				} else if (dead) {
					sprite = Textures.warlockDeathFrames;
					row = GameTables.pathStepTable[facing];
				} else if (pursuing) {
					sprite = Textures.warlockShootFrames;
					row = GameTables.pathStepTable[facing];
				} else if (isMoving()) {
					sprite = Textures.warlockWalkFrames;
					row = GameTables.pathStepTable[facing];
				} else {
					sprite = Textures.warlockIdleFrames;
					row = GameTables.pathStepTable[facing];
				}
			} else if (UnitType.isElemental(kind)) {
				// Elemental sheets have 7 frames per row: row = sheetFrame / 7 and frame =
				// sheetFrame % 7, so sheetFrame 10 is row 1, frame 3. The 20-frame death holds its
				// last frame from tick 100 and fades between ticks 220 and 340.
				int sheetFrame;
				if (dead) {
					if (ticks >= 100) {
						drawShadow = false;
						sheetFrame = 19;
						int fade;
						if ((fade = ticks - 100 - 120) > 0) {
							Texture2.setColorAlpha(1.0F - fade / 120.0F);
							tinted = true;
						}
					} else {
						sheetFrame = ticks / 5 % 20;
					}
					if (kind == UnitType.FIRE_ELEMENTAL) {
						sprite = Textures.coalElementalDeathFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.WATER_ELEMENTAL) {
						sprite = Textures.ironElementalDeathFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.AIR_ELEMENTAL) {
						sprite = Textures.goldElementalDeathFrames[GameTables.pathStepTable[facing]];
					} else {
						sprite = Textures.stoneElementalDeathFrames[GameTables.pathStepTable[facing]];
					}
				} else if (resting) {
					sheetFrame = ticks / 5 % 14;
					if (kind == UnitType.FIRE_ELEMENTAL) {
						sprite = Textures.coalElementalBirthFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.WATER_ELEMENTAL) {
						sprite = Textures.ironElementalBirthFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.AIR_ELEMENTAL) {
						sprite = Textures.goldElementalBirthFrames[GameTables.pathStepTable[facing]];
					} else {
						sprite = Textures.stoneElementalBirthFrames[GameTables.pathStepTable[facing]];
					}
				} else if (pursuing) {
					sheetFrame = ticks / 4 % 14;
					if (kind == UnitType.FIRE_ELEMENTAL) {
						sprite = Textures.coalElementalFightFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.WATER_ELEMENTAL) {
						sprite = Textures.ironElementalFightFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.AIR_ELEMENTAL) {
						sprite = Textures.goldElementalFightFrames[GameTables.pathStepTable[facing]];
					} else {
						sprite = Textures.stoneElementalFightFrames[GameTables.pathStepTable[facing]];
					}
				} else if (isMoving()) {
					sheetFrame = ticks / 5 % 14;
					if (kind == UnitType.FIRE_ELEMENTAL) {
						sprite = Textures.coalElementalWalkFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.WATER_ELEMENTAL) {
						sprite = Textures.ironElementalWalkFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.AIR_ELEMENTAL) {
						sprite = Textures.goldElementalWalkFrames[GameTables.pathStepTable[facing]];
					} else {
						sprite = Textures.stoneElementalWalkFrames[GameTables.pathStepTable[facing]];
					}
				} else {
					sheetFrame = ticks / 10 % 14;
					if (kind == UnitType.FIRE_ELEMENTAL) {
						sprite = Textures.coalElementalIdleFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.WATER_ELEMENTAL) {
						sprite = Textures.ironElementalIdleFrames[GameTables.pathStepTable[facing]];
					} else if (kind == UnitType.AIR_ELEMENTAL) {
						sprite = Textures.goldElementalIdleFrames[GameTables.pathStepTable[facing]];
					} else {
						sprite = Textures.stoneElementalIdleFrames[GameTables.pathStepTable[facing]];
					}
				}
				row = sheetFrame / 7;
				frame = sheetFrame % 7;
			} else {
				sprite = Textures.haulerWalkFrames;
				row = GameTables.pathStepTable[facing];
			}
		}
		// Working sprites are placed at x −24 when facing 5 and at +24 when facing 1.
		if (workOffset) {
			if (facing == 5) {
				x = -24.0F;
			} else if (facing == 1) {
				x = 24.0F;
			}
		}
		// Starting height at minus the ground elevation raises the sprite by the tile's height.
		float height = 0.0F - getElevation();
		// While stepping, the sprite slides along moveDir. Before the halfway tile change,
		// progress runs from 0 to 0.5 forward of the old tile; after it, negative values place the
		// sprite behind the new tile. With stepTicks 16, walkStep 4 gives 0.25 and walkStep 12
		// gives −0.25 from the new tile.
		if (isMoving()) {
			int stepTicks = getStepTicks();
			float progress;
			if (walkStep <= stepTicks / 2) {
				progress = (float) walkStep / stepTicks;
			} else {
				progress = (float) (walkStep - stepTicks) / stepTicks;
			}
			x += GameTables.hexOffsetX[moveDir] * progress;
			height += GameTables.hexOffsetY[moveDir] * progress;
		}
		float drawX = x + offsetX;
		float drawY = height + offsetY;
		// Records the anchor 36 px right and 18 px down from the draw origin, for the effects
		// placed by hit, damage and moveTo.
		onScreen = true;
		screenX = (int) drawX + 36;
		screenY = (int) drawY + 18;
		// Sprites are centred in the 72-px tile width; baseY is the feet line, 33 px below the
		// origin.
		float spriteX = drawX + (72 - sprite.tileWidth) / 2;
		float baseY = drawY + 33.0F;
		if (drawShadow) {
			if (!UnitType.isElemental(kind) && kind != UnitType.GIANT && kind != UnitType.TROLL
					&& kind != UnitType.DRAGON) {
				Textures.personShadow.drawSprite(0, spriteX + (sprite.tileWidth - Textures.personShadow.tileWidth) / 2,
						baseY - Textures.personShadow.tileHeight, false);
			} else {
				Textures.personShadowBig.drawSprite(0, spriteX + (sprite.tileWidth - Textures.personShadowBig.tileWidth) / 2,
						baseY - Textures.personShadowBig.tileHeight + 12.0F, false);
			}
		}
		// Selected enemies get selection frame 1 and other selected persons frame 0. Soldiers of
		// an idle squad also show frame 0.
		if (selected) {
			if (UnitType.isEnemy(kind)) {
				Textures.npcSelectionFrames.drawSprite(1, spriteX + (sprite.tileWidth - Textures.npcSelectionFrames.tileWidth) / 2,
						baseY - Textures.npcSelectionFrames.tileHeight);
			} else {
				Textures.npcSelectionFrames.drawSprite(0, spriteX + (sprite.tileWidth - Textures.npcSelectionFrames.tileWidth) / 2,
						baseY - Textures.npcSelectionFrames.tileHeight);
			}
		}
		Squad squad;
		if (UnitType.isSoldier(kind) && (squad = CityState.getSquad(groupId)).isIdle()) {
			Textures.npcSelectionFrames.drawSprite(0, spriteX + (sprite.tileWidth - Textures.npcSelectionFrames.tileWidth) / 2,
					baseY - Textures.npcSelectionFrames.tileHeight);
		}
		float spriteY = baseY + (UnitType.getShadowHeight(kind) - sprite.tileHeight);
		// Familiars draw in a translucent green-blue. When dead their alpha falls with the frame:
		// 0.55 at frame 0, 0 at frame 7.
		if (kind == UnitType.FAMILIAR) {
			if (dead) {
				GameDisplay.setColor(0.25F, 1.0F, 0.75F, (7 - frame) * 0.55F / 7.0F);
			} else {
				GameDisplay.setColor(0.25F, 1.0F, 0.75F, 0.55F);
			}
			tinted = true;
		}
		sprite.draw(frame, row, spriteX, spriteY, mirrored);
		// Only one aura is drawn, checked in this order: freeze, weakness, strength. The aura
		// cycles through 8 frames, one per 5 units of time, offset by slot × 3 so that neighbours
		// differ.
		if (isFrozen()) {
			GameDisplay.setColor(0.5F, 0.9F, 1.0F, 0.65F);
			Textures.spellEffectFrames[1].drawSprite((CityState.getTime() + slot * 3) / 5 % 8, spriteX + (sprite.tileWidth - 100) / 2,
					spriteY + (sprite.tileHeight - 100) / 2, false, 100.0F, 100.0F);
			tinted = true;
		} else if (hasWeaknessCurse()) {
			GameDisplay.setColor(0.9F, 0.5F, 1.0F, 0.65F);
			Textures.spellEffectFrames[1].drawSprite((CityState.getTime() + slot * 3) / 5 % 8, spriteX + (sprite.tileWidth - 100) / 2,
					spriteY + (sprite.tileHeight - 100) / 2, false, 100.0F, 100.0F);
			tinted = true;
		} else if (hasStrengthBuff()) {
			GameDisplay.setColor(1.0F, 0.9F, 0.6F, 0.65F);
			Textures.spellEffectFrames[1].drawSprite((CityState.getTime() + slot * 3) / 5 % 8, spriteX + (sprite.tileWidth - 100) / 2,
					spriteY + (sprite.tileHeight - 100) / 2, false, 100.0F, 100.0F);
			tinted = true;
		}
		if (tinted) {
			GameDisplay.resetColor();
		}
		if (UnitType.isMortal(kind) && CityState.showOverlay) {
			// Health bar
			float barX = spriteX + (sprite.tileWidth - 36) / 2;
			float barY = spriteY + UnitType.getLabelOffset(kind);
			Texture2.fillRect(Textures.dimOverlay, barX - 1.0F, barY - 1.0F, 38.0F, 5.0F);
			Texture2.fillRect(Textures.dimOverlay, barX, barY, 36.0F, 3.0F);
			int width;
			// The fill width is hp × 36 / maxHp px: 25 of 100 hp fills 9 px, and 2 of 100 rounds
			// down to 0, so no fill is drawn.
			if ((width = hp * 36 / UnitType.getMaxHp(kind)) > 0) {
				if (UnitType.isEnemy(kind)) {
					Texture2.fillRect(Color.RED, barX, barY, width, 3.0F);
					return;
				}
				Texture2.fillRect(Color.GREEN, barX, barY, width, 3.0F);
			}
		}
	}

	/**
	 * Sheep and rams can produce with stealCount 0 once 10800 units have passed since lastActTime.
	 * Hens and chicks allow one earlier product (stealCount below 2) with the same wait. Other
	 * kinds return false.
	 */
	public final boolean canProduce() {
		if (kind != UnitType.SHEEP && kind != UnitType.RAM) {
			if (kind == UnitType.HEN) {
				if (stealCount < 2 && lastActTime + 10800 <= CityState.getTime()) {
					return true;
				}
				return false;
			}
			if (kind == UnitType.CHICK) {
				if (stealCount < 2 && lastActTime + 10800 <= CityState.getTime()) {
					return true;
				}
				return false;
			}
			return false;
		}
		if (stealCount <= 0 && lastActTime + 10800 <= CityState.getTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Built on first use and cached until setName clears it. Kinds with a name type, except
	 * reapers and dragons, are formatted from their base name and type name. Porters add their
	 * workplace's building name and traders the name of the noble at stock.itemId; all other kinds
	 * use the base name alone.
	 */
	public final String getDisplayName() {
		if (displayName == null) {
			if (UnitType.getNameType(kind) > 0 && kind != UnitType.REAPER && kind != UnitType.DRAGON) {
				displayName = Strings.format("person.name", getBaseName(), UnitType.getTypeName(kind));
				if (kind == UnitType.PORTER) {
					Building workplace;
					if ((workplace = CityState.getBuilding(targetId)) != null) {
						displayName = displayName + " (" + BuildingTypes.getName(workplace.buildingType) + ")";
					}
				} else {
					ShopStock stock;
					if (kind == UnitType.TRADER && (stock = CityState.getShopStock(homeId)) != null) {
						displayName = displayName + " (" + UnitManager.units[stock.itemId].name + ")";
					}
				}
			} else {
				displayName = getBaseName();
			}
		}
		return displayName;
	}

	/**
	 * Generates the base name on first use and keeps it, so the name stays the same until setName
	 * or setKind clears it.
	 */
	private String getBaseName() {
		if (cachedName == null) {
			cachedName = generateName();
		}
		return cachedName;
	}

	/**
	 * Kinds without a name type get a formatted type name; the rest get a name generated from
	 * their name type and isMale.
	 */
	public final String generateName() {
		int nameType;
		if ((nameType = UnitType.getNameType(kind)) <= 0) {
			return Strings.format("person.type_name", UnitType.getTypeName(kind));
		}
		return ColorMap.generateName(nameType, isMale());
	}

	/**
	 * The two female kinds are female. Visitors are male for variants 0, 2, 3, 6..8 and 12..14 and
	 * female otherwise. All other kinds are male.
	 */
	public final boolean isMale() {
		if (kind != UnitType.FARMHAND_FEMALE && kind != UnitType.PILGRIM_FEMALE) {
			if (kind == UnitType.VISITOR) {
				if (variant != 0 && variant != 2 && variant != 3 && (variant < 6 || variant > 8)
						&& (variant < 12 || variant > 14)) {
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Changes kind and drops the cached base name, so the next lookup generates one for the new
	 * kind.
	 */
	private void setKind(byte k) {
		kind = k;
		cachedName = null;
	}

	/**
	 * Writes the full state for a save. read must take the fields in exactly this order; it starts
	 * at kind, so slot, written first here, is not read there. Job details follow only when
	 * job.type is not -1, and the three effect timers go last in C, B, A order, which read
	 * mirrors.
	 */
	@Override
	public final void update(ByteStream out) {
		out.writeInt(slot);
		out.writeByte(kind);
		out.writeByte(variant);
		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeInt(moveDir);
		out.writeInt(facing);
		out.writeByte(carriedType);
		out.writeInt(carriedAmount);
		out.writeInt(cooldown);
		out.writeInt(stealCount);
		out.writeInt(lastActTime);
		out.writeInt(spawnTime);
		out.writeBoolean(hasHorn);
		out.writeBoolean(hasCurse);
		out.writeInt(bonusDamage);
		out.writeInt(waitTime);
		out.writeInt(ticks);
		// A missing name is written as int 0. read takes a positive leading int as the string
		// length and anything else as no name.
		if (cachedName == null) {
			out.writeInt(0);
		} else {
			out.writeString(cachedName);
		}
		// The path is saved only while it is closed and headIndex is within count; otherwise a
		// single false is written and the loaded person starts with an open path.
		if (path.closed && path.headIndex <= path.count) {
			out.writeBoolean(path.closed);
			out.writeInt(path.count);
			out.writeInt(path.tailIndex);
			out.writeInt(path.headIndex);
			out.writeInt(path.originX);
			out.writeInt(path.originY);
			out.writeInt(path.targetX);
			out.writeInt(path.targetY);
			for (int i1 = 0; i1 < path.count; i1++) {
				out.writeInt(path.xs[i1]);
				out.writeInt(path.ys[i1]);
			}
		} else {
			out.writeBoolean(false);
		}
		out.writeInt(targetId);
		out.writeInt(job.type);
		if (job.type != -1) {
			out.writeInt(job.endTime);
			out.writeInt(job.buildingId);
			out.writeInt(job.targetX);
			out.writeInt(job.targetY);
			out.writeByte(job.itemType);
			out.writeBoolean(job.started);
			out.writeInt(job.amount);
			out.writeInt(job.targetPersonId);
			out.writeInt(job.progress);
		}
		out.writeInt(unitId);
		out.writeBoolean(pursuing);
		out.writeBoolean(fleeing);
		out.writeInt(pursueTargetId);
		out.writeInt(nextThinkTime);
		out.writeInt(homeId);
		out.writeBoolean(settled);
		out.writeInt(walkStep);
		out.writeInt(groupId);
		out.writeInt(rallyX);
		out.writeInt(rallyY);
		out.writeInt(hp);
		out.writeInt(xp);
		out.writeInt(level);
		out.writeInt(nextRegenTime);
		out.writeBoolean(dead);
		out.writeBoolean(resting);
		out.writeInt(pathPhase);
		out.writeInt(lastSpecialTime);
		out.writeInt(ownerId);
		out.writeBoolean(arrived);
		out.writeInt(targetTileX);
		out.writeInt(targetTileY);
		out.writeBoolean(dying);
		out.writeBoolean(recovering);
		out.writeInt(teleportX);
		out.writeInt(teleportY);
		out.writeBoolean(gathering);
		out.writeInt(gatherX);
		out.writeInt(gatherY);
		out.writeBoolean(hasSpawnedHelper);
		out.writeInt(effectUntilC);
		out.writeInt(effectUntilB);
		out.writeInt(effectUntilA);
	}

	/**
	 * Restores the state written by update. version gates fields added over time: variant from 49,
	 * gathering from 30, hasSpawnedHelper from 38, effect timers from 45. Older saves get default
	 * values for variant and gathering. onScreen is cleared because screenX and screenY are stale
	 * until the next draw.
	 */
	public final void read(ByteStream in, int version) {
		done = false;
		kind = in.readByte();
		if (version >= 49) {
			variant = in.readByte();
		} else {
			variant = 0;
		}
		tileX = in.readInt();
		tileY = in.readInt();
		moveDir = in.readInt();
		facing = in.readInt();
		carriedType = in.readByte();
		carriedAmount = in.readInt();
		cooldown = in.readInt();
		stealCount = in.readInt();
		lastActTime = in.readInt();
		spawnTime = in.readInt();
		hasHorn = in.readBoolean();
		hasCurse = in.readBoolean();
		bonusDamage = in.readInt();
		waitTime = in.readInt();
		ticks = in.readInt();
		int nameLength;
		if ((nameLength = in.readInt()) > 0) {
			cachedName = in.readStringOfLength(nameLength);
		} else {
			cachedName = null;
		}
		path.closed = in.readBoolean();
		if (path.closed) {
			path.count = in.readInt();
			path.tailIndex = in.readInt();
			path.headIndex = in.readInt();
			path.originX = in.readInt();
			path.originY = in.readInt();
			path.targetX = in.readInt();
			path.targetY = in.readInt();
			// Only count waypoints are read, into the arrays the path already has.
			for (int i2 = 0; i2 < path.count; i2++) {
				path.xs[i2] = in.readInt();
				path.ys[i2] = in.readInt();
			}
		}
		targetId = in.readInt();
		job.type = in.readInt();
		if (job.type != -1) {
			job.endTime = in.readInt();
			job.buildingId = in.readInt();
			job.targetX = in.readInt();
			job.targetY = in.readInt();
			job.itemType = in.readByte();
			job.started = in.readBoolean();
			job.amount = in.readInt();
			job.targetPersonId = in.readInt();
			job.progress = in.readInt();
		}
		unitId = in.readInt();
		pursuing = in.readBoolean();
		fleeing = in.readBoolean();
		pursueTargetId = in.readInt();
		nextThinkTime = in.readInt();
		homeId = in.readInt();
		settled = in.readBoolean();
		walkStep = in.readInt();
		groupId = in.readInt();
		rallyX = in.readInt();
		rallyY = in.readInt();
		hp = in.readInt();
		xp = in.readInt();
		level = in.readInt();
		nextRegenTime = in.readInt();
		dead = in.readBoolean();
		resting = in.readBoolean();
		pathPhase = in.readInt();
		lastSpecialTime = in.readInt();
		ownerId = in.readInt();
		arrived = in.readBoolean();
		targetTileX = in.readInt();
		targetTileY = in.readInt();
		dying = in.readBoolean();
		recovering = in.readBoolean();
		teleportX = in.readInt();
		teleportY = in.readInt();
		if (version >= 30) {
			gathering = in.readBoolean();
			gatherX = in.readInt();
			gatherY = in.readInt();
		} else {
			gathering = false;
			gatherX = -1;
			gatherY = -1;
		}
		if (version >= 38) {
			hasSpawnedHelper = in.readBoolean();
		}
		if (version >= 45) {
			effectUntilC = in.readInt();
			effectUntilB = in.readInt();
			effectUntilA = in.readInt();
		}
		onScreen = false;
	}

	/**
	 * Heals 1 hp once nextRegenTime has passed. This applies to mortal kinds without NO_REGEN that
	 * are not elementals and are below max hp. setRegenTime then schedules the next point, sooner
	 * at home: a plain unit at home regains one hp every 45 units (3 × 15).
	 */
	private void regenerate(boolean atHome) {
		if (nextRegenTime <= CityState.getTime() && UnitType.isMortal(kind)
				&& !UnitType.hasAbility(kind, Ability.NO_REGEN) && !UnitType.isElemental(kind)
				&& hp < UnitType.getMaxHp(kind)) {
			setRegenTime(atHome, false);
			hp++;
		}
	}

	/**
	 * Height used for drawing. Flyers use 0 and standing persons their tile's height. Walking
	 * persons blend the two tiles weighted by walkStep: with stepTicks 16 at walkStep 4 it is (to
	 * × 4 + from × 12) / 16.
	 */
	private int getElevation() {
		if (UnitType.isFlying(kind)) {
			return 0;
		}
		if (isMoving()) {
			int stepTicks = getStepTicks();
			int fromX;
			int fromY;
			int toX;
			int toY;
			// Mirrors the halfway tile swap in reset(). Once past half, "from" is the previous
			// tile behind the current one. Before half, "to" is the tile ahead.
			if (walkStep > stepTicks / 2) {
				fromX = this.tileX - GameTables.neighborDx[moveDir];
				fromY = this.tileY - GameTables.neighborDy[moveDir];
				toX = this.tileX;
				toY = this.tileY;
			} else {
				fromX = this.tileX;
				fromY = this.tileY;
				toX = this.tileX + GameTables.neighborDx[moveDir];
				toY = this.tileY + GameTables.neighborDy[moveDir];
			}
			return (Diplomacy.getHeight(toX, toY) * walkStep + Diplomacy.getHeight(fromX, fromY) * (stepTicks - walkStep))
					/ stepTicks;
		}
		return Diplomacy.getHeight(this.tileX, this.tileY);
	}

	/**
	 * Marks the person dead and restarts a one-shot animation; the effects below happen only on
	 * the first call. With dropsLoot, elementals queue a random amount of their essence as a loot
	 * delivery, and noble units cost their owner prestige, which does not fall below 0. Raider
	 * deaths advance nextRaidTick, and kills by archers, spearmen, soldiers or towers feed the
	 * regional achievements.
	 */
	private void die(boolean dropsLoot, Person killer, Building source) {
		if (!dead) {
			if (dropsLoot) {
				if (kind == UnitType.EARTH_ELEMENTAL) {
					int amount = Utils.random(16, 28);
					String s1 = Strings.format("msg.enemy_loot", CityState.getLordTitle(),
							CityState.describeGoods(Item.EARTH_ESSENCE, amount));
					ProductionOrder.enqueue(Strings.get("loot"), s1, Item.EARTH_ESSENCE, amount, false, 0);
				} else if (kind == UnitType.FIRE_ELEMENTAL) {
					int amount = Utils.random(14, 22);
					String s1 = Strings.format("msg.enemy_loot", CityState.getLordTitle(),
							CityState.describeGoods(Item.FIRE_ESSENCE, amount));
					ProductionOrder.enqueue(Strings.get("loot"), s1, Item.FIRE_ESSENCE, amount, false, 0);
				} else if (kind == UnitType.WATER_ELEMENTAL) {
					int amount = Utils.random(6, 14);
					String s1 = Strings.format("msg.enemy_loot", CityState.getLordTitle(),
							CityState.describeGoods(Item.WATER_ESSENCE, amount));
					ProductionOrder.enqueue(Strings.get("loot"), s1, Item.WATER_ESSENCE, amount, false, 0);
				} else if (kind == UnitType.AIR_ELEMENTAL) {
					int amount = Utils.random(10, 18);
					String s1 = Strings.format("msg.enemy_loot", CityState.getLordTitle(),
							CityState.describeGoods(Item.AIR_ESSENCE, amount));
					ProductionOrder.enqueue(Strings.get("loot"), s1, Item.AIR_ESSENCE, amount, false, 0);
				} else if (UnitType.isNobleUnit(kind) && ownerId != -1) {
					Noble noble;
					(noble = UnitManager.units[ownerId]).prestige = Utils.max(0,
							noble.prestige - UnitType.getMoraleLoss(kind, level));
				}
			}
			if (UnitType.isRaider(kind)) {
				CityState.nextRaidTick++;
			}
			int region = UnitManager.units[0].regionId;
			if (killer != null) {
				if (killer.kind == UnitType.ARCHER && region == 1) {
					ColorMap.archerKills++;
					if (!Achievements.isUnlocked("WEST_ARCHERS")) {
						if (ColorMap.archerKills >= 100) {
							Achievements.unlock("WEST_ARCHERS");
						} else if (!ColorMap.archerHalfReported && ColorMap.archerKills >= 50) {
							ColorMap.archerHalfReported = Achievements.setProgress("WEST_ARCHERS", ColorMap.archerKills, 100);
						} else if (!ColorMap.archerFirstReported && ColorMap.archerKills > 0) {
							ColorMap.archerFirstReported = Achievements.setProgress("WEST_ARCHERS", ColorMap.archerKills, 100);
						}
					}
				} else if ((killer.kind == UnitType.SPEARMAN || killer.kind == UnitType.FAMILIAR)
						&& UnitType.hasAbility(kind, Ability.ARMORED) && region == 2) {
					ColorMap.spearmanKills++;
					if (!Achievements.isUnlocked("EAST_SPEARMEN")) {
						if (ColorMap.spearmanKills >= 50) {
							Achievements.unlock("EAST_SPEARMEN");
						} else if (!ColorMap.spearmanHalfReported && ColorMap.spearmanKills >= 25) {
							ColorMap.spearmanHalfReported = Achievements.setProgress("EAST_SPEARMEN",
									ColorMap.spearmanKills, 50);
						} else if (!ColorMap.spearmanFirstReported && ColorMap.spearmanKills > 0) {
							ColorMap.spearmanFirstReported = Achievements.setProgress("EAST_SPEARMEN",
									ColorMap.spearmanKills, 50);
						}
					}
				}
				// && binds tighter than ||, so this counts a kill by any soldier, or by a war dog
				// when the region is 4.
				if (UnitType.isSoldier(killer.kind) || killer.kind == UnitType.WAR_DOG && region == 4) {
					ColorMap.addKills(1);
				}
			} else if (source != null
					&& (source.buildingType == BuildingTypes.CANNON_TOWER || source.buildingType == BuildingTypes.ARCHER_TOWER)
					&& region == 4) {
				ColorMap.addKills(1);
			}
		}
		dead = true;
		if (UnitType.hasOneShotAnimation(kind)) {
			ticks = 0;
		}
	}

	/**
	 * If the person has a home and stands outside its footprint, it follows or searches a path
	 * home (phase 4). Otherwise, one time in three, it steps to a random neighbour that has no
	 * building. Returns true while a home path was being followed, even if it has just ended, or
	 * when a step started.
	 */
	private boolean wander(boolean z) {
		Building home;
		if ((home = CityState.getBuilding(targetId)) != null
				&& !BuildingTypes.contains(home.buildingType, home.minX, home.minY, tileX, tileY)) {
			if (path.closed) {
				if (!followPath(true)) {
					path.closed = false;
					pathPhase = -1;
					resetCooldown();
				}
				return true;
			}
			if (ColorMap.findPathHome(path, this, home, false) && followPath(true)) {
				pathPhase = 4;
				return true;
			}
		}
		if (Utils.random(0, 2) == 0) {
			int direction = Utils.random(0, 7);
			int newX = tileX + GameTables.neighborDx[direction];
			int newY = tileY + GameTables.neighborDy[direction];
			if (Diplomacy.getBuildingAt(newX, newY) == null && stepToward(newX, newY, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first person of the opposing faction found on the 8 neighbours, scanning
	 * directions 0..7, or null.
	 */
	private Person findAdjacentEnemy() {
		for (int dir = 0; dir < 8; dir++) {
			int nx = tileX + GameTables.neighborDx[dir];
			int ny = tileY + GameTables.neighborDy[dir];
			Person other;
			if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize
					&& (other = Diplomacy.getPersonAt(nx, ny, UnitType.getEnemyFaction(kind))) != null) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Returns the first direction whose neighbour is a building of the other side with max hp
	 * above 0 and category above 0. With towersOnly only cannon, archer and mage towers count, and
	 * with requireFull only full buildings. Returns -1 when none is found.
	 */
	private int findAdjacentBuildingTarget(boolean towersOnly, Building ignored, boolean requireFull) {
		for (int dir = 0; dir < 8; dir++) {
			int nx = tileX + GameTables.neighborDx[dir];
			int ny = tileY + GameTables.neighborDy[dir];
			Building building;
			if ((building = Diplomacy.getBuildingAt(nx, ny)) != null) {
				if ((!towersOnly || building.buildingType == BuildingTypes.CANNON_TOWER || building.buildingType == BuildingTypes.ARCHER_TOWER
						|| building.buildingType == BuildingTypes.MAGE_TOWER) && BuildingTypes.getMaxHp(building.buildingType) > 0
						&& building.category > 0 && BuildingTypes.isEnemyBuilding(building.buildingType) != UnitType.isEnemy(kind)
						&& (!requireFull || building.full)) {
					return dir;
				}
			} else {
				byte tile;
				// Enemies searching for towers also take an adjacent wooden or stone wall tile.
				if (UnitType.isEnemy(kind) && towersOnly && nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize
						&& ny < Diplomacy.mapSize && ((tile = Diplomacy.overlays[nx][ny]) == TileType.WOODEN_WALL
								|| tile == TileType.STONE_WALL)) {
					return dir;
				}
			}
		}
		return -1;
	}

	/**
	 * Raiders and familiars gain no xp. Soldiers and war dogs scale the amount: amount × percent ×
	 * (100 + TRAINING) / 10000, so 10 xp with an upgraded training building (120) and tech 25
	 * gives 15. Levels stop at 25, the loop can raise several levels in one call, and only
	 * non-enemies announce a level-up.
	 */
	public final void addXp(int amount, boolean notify) {
		if (!UnitType.isRaider(kind) && kind != UnitType.FAMILIAR) {
			if (UnitType.isSoldier(kind) || kind == UnitType.WAR_DOG) {
				int percent;
				if (CityState.isUpgraded(CityState.trainingBuildingId)) {
					percent = 120;
				} else {
					percent = 100;
				}
				amount = amount * percent * (100 + Tech.getCurrentValue(Tech.TRAINING)) / 10000;
			}
			if (level < 25) {
				xp += amount;
				int region = -1;
				if (ownerId != -1) {
					region = UnitManager.units[ownerId].regionId;
				}
				boolean leveled = false;
				// getExperience gives the xp total for the next level, depending on kind, level
				// and the owner's region; region is -1 when there is no owner.
				while (xp >= UnitType.getExperience(kind, level, region) && level < 25) {
					level++;
					leveled = true;
				}
				if (leveled && notify && !UnitType.isEnemy(kind)) {
					CityState.showToast(Strings.format("person.level_up", getDisplayName(), Integer.valueOf(level)), 0);
					if (Diplomacy.isVisible(tileX, tileY)) {
						ColorMap.levelUpSound.playAt(Diplomacy.getVolume(100.0));
					}
				}
			}
		}
	}

	private void dropLoot() {
		int lootType = -1;
		// Reapers, trolls, warlocks and elementals map a roll of 1..7 to a loot type. Dragons roll
		// 0..9 instead and double chance to 200. Thieves drop carried gold and goblins their
		// carried item, both with chance 100.
		int roll = Utils.random(1, 7);
		int amount = 0;
		byte item = -1;
		int chance = 100;
		boolean stolenGoods = false;
		if (kind == UnitType.REAPER) {
			if (roll <= 2) {
				lootType = 0;
			} else if (roll <= 4) {
				lootType = 3;
			} else if (roll == 5) {
				lootType = 2;
			} else if (roll == 6) {
				lootType = 4;
			} else {
				lootType = 1;
			}
		} else if (kind == UnitType.TROLL) {
			if (roll <= 4) {
				lootType = 1;
			} else if (roll <= 6) {
				lootType = 0;
			} else {
				lootType = 3;
			}
			Achievements.unlock("TROLL");
		} else if (kind == UnitType.WARLOCK) {
			if (roll <= 2) {
				lootType = 4;
			} else if (roll <= 4) {
				lootType = 2;
			} else if (roll == 5) {
				lootType = 0;
			} else if (roll == 6) {
				lootType = 3;
			} else {
				lootType = 1;
			}
			Achievements.unlock("WARLOCK");
		} else if (UnitType.isElemental(kind)) {
			if (roll <= 4) {
				lootType = 0;
			} else if (roll <= 6) {
				lootType = 3;
			} else {
				lootType = 1;
			}
			Achievements.unlock("ELEMENTAL");
		} else if (kind == UnitType.THIEF) {
			if (carriedType == Item.GOLD && carriedAmount > 0) {
				lootType = 1;
				amount = carriedAmount;
			}
			stolenGoods = true;
		} else if (kind == UnitType.GOBLIN) {
			if (carriedType != -1 && carriedAmount > 0) {
				lootType = 5;
				amount = carriedAmount;
				item = carriedType;
			}
			stolenGoods = true;
		} else if (kind == UnitType.DRAGON) {
			int dragonRoll;
			if ((dragonRoll = Utils.random(0, 9)) <= 2) {
				lootType = 0;
			} else if (dragonRoll <= 5) {
				lootType = 3;
			} else if (dragonRoll <= 7) {
				lootType = 1;
			} else if (dragonRoll <= 8) {
				lootType = 4;
			} else {
				lootType = 2;
			}
			chance = 200;
		}
		if (lootType != -1) {
			MapTimer.schedule((byte) lootType, item, amount, tileX, tileY, chance);
		}
		// Catching a thief or goblin counts toward THIEVES: progress is reported at the first
		// catch and at 12, and the achievement unlocks at 25.
		if (stolenGoods) {
			ColorMap.thievesCaught++;
			if (!Achievements.isUnlocked("THIEVES")) {
				if (ColorMap.thievesCaught >= 25) {
					Achievements.unlock("THIEVES");
					return;
				}
				if (!ColorMap.thievesHalfReported && ColorMap.thievesCaught >= 12) {
					ColorMap.thievesHalfReported = Achievements.setProgress("THIEVES", ColorMap.thievesCaught, 25);
					return;
				}
				if (!ColorMap.thievesFirstReported && ColorMap.thievesCaught > 0) {
					ColorMap.thievesFirstReported = Achievements.setProgress("THIEVES", ColorMap.thievesCaught, 25);
				}
			}
		}
	}

	/**
	 * Puts a person on a free border tile on the side that its noble's route arrives from. The
	 * last segment of the noble's castle route is compared with the player's home point (landValue
	 * × 96 + 48, troops × 96 + 48) to choose an edge or a corner. The search then tries that side,
	 * moving inward one ring at a time for up to 3 rings; tryPlaceAt moves the person on the first
	 * hit. When success is set, a message points at the tile.
	 */
	public final void placeAtMapEdge(boolean success, boolean prepareAttack, int targetNobleId) {
		int dirX = -1;
		int dirY = -1;
		Noble noble;
		if ((noble = UnitManager.units[targetNobleId]).castle != null) {
			// Pick the map side the noble's route arrives from
			int currentX = ((Tutorial) noble.castle.segments.get(noble.castle.segmentCount - 1)).offsetX;
			int currentY = ((Tutorial) noble.castle.segments.get(noble.castle.segmentCount - 1)).offsetY;
			Noble player;
			int homeX = (player = UnitManager.units[0]).landValue * 96 + 48;
			int homeY = player.troops * 96 + 48;
			// Larger x and larger y give dirX 1, dirY 0; larger x on the same y gives the corner
			// (1, -1). A noble without a castle keeps (-1, -1).
			if (currentX > homeX) {
				if (currentY > homeY) {
					dirX = 1;
					dirY = 0;
				} else if (currentY < homeY) {
					dirX = 0;
					dirY = -1;
				} else {
					dirX = 1;
					dirY = -1;
				}
			} else if (currentX < homeX) {
				if (currentY > homeY) {
					dirX = 0;
					dirY = 1;
				} else if (currentY < homeY) {
					dirX = -1;
					dirY = 0;
				} else {
					dirX = -1;
					dirY = 1;
				}
			} else if (currentY > homeY) {
				dirX = 1;
				dirY = 1;
			}
		}
		// spawnX -1 means nothing has been placed yet; tryPlaceAt overwrites it on success.
		spawnX = -1;
		int low = 0;
		int mid = Diplomacy.mapSize / 2;
		int high = Diplomacy.mapSize - 1;
		// Along a chosen edge, tiles are tried from the middle outward, then the side edges, and
		// each of the 3 passes moves low and high one tile inward.
		search: for (int ring = 0; ring < 3; ring++) {
			if (dirX == 0) {
				int edgeY;
				if (dirY < 0) {
					edgeY = low;
				} else {
					edgeY = high;
				}
				for (int x1 = mid; x1 <= high; x1++) {
					if (tryPlaceAt(x1, edgeY)) {
						break search;
					}
				}
				for (int x1 = mid; x1 >= low; x1--) {
					if (tryPlaceAt(x1, edgeY)) {
						break search;
					}
				}
				int first = low;
				int last = high;
				if (dirY < 0) {
					for (int y1 = low; y1 <= high; y1++) {
						if (tryPlaceAt(low, y1) || tryPlaceAt(high, y1)) {
							break search;
						}
					}
					for (; first != mid && last != mid; first++, last--) {
						if (tryPlaceAt(first, low) || tryPlaceAt(last, low)) {
							break search;
						}
					}
				} else {
					for (int y1 = high; y1 >= low; y1--) {
						if (tryPlaceAt(low, y1) || tryPlaceAt(high, y1)) {
							break search;
						}
					}
					for (; first != mid && last != mid; first++, last--) {
						if (tryPlaceAt(first, high) || tryPlaceAt(last, high)) {
							break search;
						}
					}
				}
			} else if (dirY == 0) {
				int edgeX;
				if (dirX < 0) {
					edgeX = low;
				} else {
					edgeX = high;
				}
				for (int y1 = mid; y1 <= high; y1++) {
					if (tryPlaceAt(edgeX, y1)) {
						break search;
					}
				}
				for (int y1 = mid; y1 >= low; y1--) {
					if (tryPlaceAt(edgeX, y1)) {
						break search;
					}
				}
				int first = low;
				int last = high;
				if (dirX < 0) {
					for (int x1 = low; x1 <= high; x1++) {
						if (tryPlaceAt(x1, low) || tryPlaceAt(x1, high)) {
							break search;
						}
					}
					for (; first != mid && last != mid; first++, last--) {
						if (tryPlaceAt(low, first) || tryPlaceAt(low, last)) {
							break search;
						}
					}
				} else {
					for (int x1 = high; x1 >= low; x1--) {
						if (tryPlaceAt(x1, low) || tryPlaceAt(x1, high)) {
							break search;
						}
					}
					for (; first != mid && last != mid; first++, last--) {
						if (tryPlaceAt(high, first) || tryPlaceAt(high, last)) {
							break search;
						}
					}
				}
			} else {
				int startX;
				int stepX;
				if (dirX < 0) {
					startX = low;
					stepX = 1;
				} else {
					startX = high;
					stepX = -1;
				}
				int startY;
				int stepY;
				if (dirY < 0) {
					startY = low;
					stepY = 1;
				} else {
					startY = high;
					stepY = -1;
				}
				int y2 = startY;
				for (int x2 = startX; x2 >= low && y2 >= low && x2 <= high && y2 <= high; x2 += stepX, y2 += stepY) {
					if (tryPlaceAt(x2, startY) || tryPlaceAt(startX, y2)) {
						break search;
					}
				}
				int x3 = startX;
				int y3 = startY;
				int farY;
				if (startY == low) {
					farY = high;
				} else {
					farY = low;
				}
				int farX;
				if (startX == low) {
					farX = high;
				} else {
					farX = low;
				}
				for (; x3 >= low && y3 >= low && x3 <= high && y3 <= high; x3 += stepX, y3 += stepY) {
					if (tryPlaceAt(x3, farY) || tryPlaceAt(farX, y3)) {
						break search;
					}
				}
			}
			low++;
			high--;
		}
		if (spawnX < 0) {
			// Fall back to any free tile near the map border
			int minX = 0;
			int minY = 0;
			int maxX = Diplomacy.mapSize - 1;
			int maxY = Diplomacy.mapSize - 1;
			boolean found = false;
			// Fallback search over up to 4 rings, outermost first: the top and bottom rows, then
			// the left and right columns.
			for (int ring = 0; ring < 4; ring++) {
				for (int x1 = minX; x1 <= maxX; x1++) {
					if (tryPlaceAt(x1, minY)) {
						found = true;
						break;
					}
					if (tryPlaceAt(x1, maxY)) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
				for (int y1 = minY; y1 <= maxY; y1++) {
					if (tryPlaceAt(minX, y1)) {
						found = true;
						break;
					}
					if (tryPlaceAt(maxX, y1)) {
						found = true;
						break;
					}
				}
				minX++;
				minY++;
				maxX--;
				maxY--;
			}
		}
		if (spawnX >= 0 && success) {
			if (prepareAttack) {
				String s1 = Strings.format("msg.forces_return1", CityState.getLordTitle(),
						UnitManager.units[targetNobleId].name);
				MailBox.queueMessageWith(CityState.getChancellorTitle(), s1, Strings.get("ok"), spawnX, spawnY,
						CityState.getNoticeFrame(), targetNobleId, 0);
				return;
			}
			String s1 = Strings.format("msg.forces_return2", CityState.getLordTitle(),
					UnitManager.units[targetNobleId].name);
			MailBox.queueMessageWith(CityState.getChancellorTitle(), s1, Strings.get("ok"), spawnX, spawnY, CityState.getNoticeFrame(),
					targetNobleId, 0);
		}
	}

	/**
	 * Places the person on a free, enterable tile with a random facing and stores that tile in the
	 * static spawnX and spawnY, which placeAtMapEdge checks to learn whether any placement
	 * happened.
	 */
	private boolean tryPlaceAt(int tx, int ty) {
		if (Diplomacy.canEnter(tx, ty, null, false, false, false, false, UnitType.isEnemy(kind))
				&& !Diplomacy.isOccupied(tx, ty, null)) {
			moveTo(tx, ty);
			facing = Utils.random(0, 7);
			Person.spawnX = tx;
			Person.spawnY = ty;
			return true;
		}
		return false;
	}

	/**
	 * Turns a soldier into its rebel counterpart; any kind other than archer, spearman or cavalry
	 * becomes a rebel swordsman. With relocate, it first looks for a free tile in the building's
	 * box widened by one tile, starting from the largest x and y; if none is free nothing changes
	 * and false is returned. Otherwise it leaves its squad (member entries cleared, owner and
	 * group set to -1), heals to the rebel kind's max hp and drops its path. notify adds a message
	 * and unlocks REVOLT.
	 */
	public final boolean revolt(Building building, Squad squad, boolean relocate, boolean notify) {
		boolean placed = true;
		if (relocate) {
			placed = false;
			int minX = Utils.max(0, building.minX - 1);
			int minY = Utils.max(0, building.minY - 1);
			int maxX = Utils.min(Diplomacy.mapSize - 1, building.maxX + 1);
			int maxY = Utils.min(Diplomacy.mapSize - 1, building.maxY + 1);
			for (int x1 = maxX; x1 >= minX; x1--) {
				for (int y1 = maxY; y1 >= minY; y1--) {
					if (Diplomacy.canEnter(x1, y1, null, false, false, false, false, UnitType.isEnemy(kind))
							&& !Diplomacy.isOccupied(x1, y1, null)) {
						moveTo(x1, y1);
						placed = true;
						break;
					}
				}
				if (placed) {
					break;
				}
			}
		}
		if (placed) {
			if (kind == UnitType.ARCHER) {
				kind = UnitType.REBEL_ARCHER;
			} else if (kind == UnitType.SPEARMAN) {
				kind = UnitType.REBEL_SPEARMAN;
			} else if (kind == UnitType.CAVALRY) {
				kind = UnitType.REBEL_CAVALRY;
			} else {
				kind = UnitType.REBEL_SWORDSMAN;
			}
			path.closed = false;
			ownerId = -1;
			groupId = -1;
			hp = UnitType.getMaxHp(kind);
			for (int i1 = 0; i1 < 8; i1++) {
				if (squad.members[i1] == slot) {
					squad.members[i1] = -1;
				}
			}
			if (notify) {
				String s1 = Strings.format("msg.revolt", CityState.getLordTitle(), squad.name);
				MailBox.queueMessageWith(CityState.getChancellorTitle(), s1, Strings.get("msg.traitors"), tileX, tileY,
						CityState.getDialogFrame(), 0, 0);
				Achievements.unlock("REVOLT");
			}
			return true;
		}
		return false;
	}

	/**
	 * Squad morale when the person belongs to a squad, otherwise 1260, the same value hit uses for
	 * building attacks.
	 */
	public final int getStrength() {
		Squad squad;
		if ((squad = CityState.getSquad(groupId)) != null) {
			return squad.morale;
		}
		return 1260;
	}

	/**
	 * Ticks per one-tile step. Porters and carts use porterSpeeds indexed by the logistics timer,
	 * a goblin carrying loot uses speed class 2, and everyone else the speed class of their kind.
	 */
	public final int getStepTicks() {
		if (kind != UnitType.PORTER && kind != UnitType.PORTER_CART) {
			if (kind == UnitType.GOBLIN && carriedType != -1 && carriedAmount > 0) {
				return GameTables.speeds[2];
			}
			return GameTables.speeds[UnitType.getSpeedClass(kind)];
		}
		return GameTables.porterSpeeds[CityState.buildingTimers[Tech.LOGISTICS]];
	}

	/**
	 * Each effect timer holds the time its effect ends: 0 means never set, and the effect lasts up
	 * to and including that time.
	 */
	public final boolean isFrozen() {
		if (effectUntilA > 0 && CityState.getTime() <= effectUntilA) {
			return true;
		}
		return false;
	}

	/**
	 * While the buff lasts, hit raises this person's outgoing damage and lowers incoming damage by
	 * the spell value.
	 */
	public final boolean hasStrengthBuff() {
		if (effectUntilB > 0 && CityState.getTime() <= effectUntilB) {
			return true;
		}
		return false;
	}

	/**
	 * While the curse lasts, hit lowers this person's outgoing damage and raises incoming damage
	 * by the spell value.
	 */
	public final boolean hasWeaknessCurse() {
		if (effectUntilC > 0 && CityState.getTime() <= effectUntilC) {
			return true;
		}
		return false;
	}

	/**
	 * Noble units, and anyone owned by a noble other than 0, count as invaders; persons with owner
	 * -1 or 0 do not.
	 */
	public final boolean isInvader() {
		if (!UnitType.isNobleUnit(kind) && (ownerId < 0 || ownerId == 0)) {
			return false;
		}
		return true;
	}
}
