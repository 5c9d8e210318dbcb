package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.BuildPlanner;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;

import java.util.Iterator;

/**
 * A squad of up to 8 soldiers, with a name, a home building, morale and orders.
 */
public final class Squad extends Task {
    /** Which side this army fights for. */
    public byte side;
    /** A name for the group, randomly put together from a prefix and a suffix. */
    public String name;
    /** Index in {@link UnitManager#units} of the city the group belongs to. */
    private int homeIndex;
    /** Slots of the members of this squad, -1 where empty. */
    public int[] members = new int[8];
    /** ID of the {@link Building} the squad is based at. */
    public int targetId;
    /** Coordinates the squad is headed to, or -1. */
    public int targetX;
    public int targetY;
    /** Slot of a {@link Person} the squad is pursuing, or -1. */
    private int targetUnit;
    public int lastTargetId;
    /** Tick after which the pursued unit's position is checked again. */
    private int nextAttackTick;
    /** Index of the city being attacked, or -1. */
    public int attackingCity;
    /** Index of the city named while the squad is returning, or -1. */
    public int returningCity;
    /** The degree to which the squad is ready for combat, from 0 to 1260. Rises when the squad is paid. */
    public int morale;
    /** <code>true</code> after orders were cancelled, until the squad is gathered at home. */
    public boolean retreating;
    public UnitShield marchSprite;
    public UnitShield homeSprite;
    /** Displays the squad's size, level, and mission status. */
    public TextPanel panel;
    /** Number of living members shown in the squad's panel. */
    public int memberCount;
    /** Set through {@link #setReady}. */
    private boolean ready;
    /** Whether all living members are inside the home building. */
    private boolean atHome;
    /** Mean level of the living {@link Person}s in the squad. */
    private int level;

    public Squad(int slot) {
        super(slot);
    }

    /** Sets the ready flag. */
    public final void setReady(boolean rdy) {
        ready = rdy;
    }

    /** Returns <code>true</code> while the group is attacking or returning from a city. */
    public final boolean isBusy() {
        return (attackingCity >= 0 | returningCity >= 0);
    }

    /** Returns <code>true</code> if the group is not busy and is ready. */
    public final boolean isIdle() {
        if (isBusy()) return false;
        return ready;
    }

    /** Set the group up with no active members. */
    public final void init(byte side, int homeIndex, int targetId) {
        done = false;
        this.side = side;
        // The keys used are squad_pref0 to 49 and squad_suff0 to 59.
        this.name = Strings.translate("squad_pref" + Utils.randomInRange(0, 49)) + " " + Strings.translate("squad_suff" + Utils.randomInRange(0, 59));
        this.homeIndex = homeIndex;
        this.targetId = targetId;
        this.ready = false;
        targetX = -1;
        targetY = -1;
        targetUnit = -1;
        lastTargetId = -1;
        this.memberCount = 0;
        level = 1;
        this.atHome = false;
        panel = null;
        nextAttackTick = CityState.getTick();
        this.attackingCity = -1;
        this.returningCity = -1;
        morale = 1260;
        retreating = false;
        for (int i=0; i < 8; i++) members[i] = -1;
        createSprites();
        refreshPanel();
    }

    /** Prepares icon types for "march" and "home" visualization states. */
    private void createSprites() {
        int typeIndex;
        typeIndex = UnitType.getIndex(side);
        if (typeIndex >= 0) {
            // The squad's sprites take their colors from the home city's shield.
            ShieldIcon icon = UnitManager.units[homeIndex].shield;
            marchSprite = new UnitShield(typeIndex, icon.color, icon.overlay, false);
            homeSprite = new UnitShield(typeIndex, icon.color, icon.overlay, true);
        } else {
            marchSprite = null;
            homeSprite = null;
        }
    }

    /** Generates a {@link TextPanel} with the group's name, size, level, morale, and current objective. */
    public final void refreshPanel() {
        if (panel == null) panel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        else panel.clear();

        String st;
        panel.addLine(name + " (" + UnitType.getDisplayName(side) + ")", 0);
        panel.addLine("", 0);

        st = Strings.format("s.members", memberCount, 8);
        panel.addLine(st, 0);

        st =  Strings.format("s.level", level);
        panel.addLine(st, 0);

        int cl;
        int percentMorale;
        percentMorale = getMoralePercent();
        // Below 34% morale gets style 2, below 68% style 3, and otherwise style 1.
        if      (percentMorale < 34) cl = 2;
        else if (percentMorale < 68) cl = 3;
        else                         cl = 1;
        st = Strings.format("s.morale", GameTables.formatMorale(this.morale));
        panel.addLine(st, cl);

        panel.addLine("", 0);
        panel.addLine(describeStatus(), 0);
    }

    /** Returns a string describing what the squad is doing at the moment (or where it is). */
    public final String describeStatus() {
        if (attackingCity >= 0) return Strings.format("s.attacking", UnitManager.units[attackingCity].cityName);
        if (returningCity >= 0) return Strings.format("s.returning", UnitManager.units[returningCity].cityName);
        if (atHome) return Strings.translate("s.home");
        return Strings.translate("s.away");
    }

    /** Returns the number of living members, as last counted. */
    public final int getMemberCount() {
        return memberCount;
    }
    /** Fires a squad and removes all its members. */
    public final void disband() {
    	Person pn;

    	ready = false;
    	for (int i=0; i < 8; i++) {
    		pn = CityState.getTroop(members[i]);
    		if (pn != null) pn.remove();
    	}
    	releaseSprites();
    	// Members are removed before the squad leaves the armies list.
    	CityState.armies.release(this);
    }

    /** Destroys all the icons associated with this group. */
    public final void releaseSprites() {
        if (marchSprite != null) {
            marchSprite.release();
            marchSprite = null;
        }
        if (homeSprite != null) {
            homeSprite.release();
            homeSprite = null;
        }
    }

    @Override
    public final void update(ByteStream data) {
        data.writeInt(slot);
        data.writeByte(side);
        data.writeString(name);
        data.writeInt(homeIndex);
        // Writes the whole 8-slot array, including the -1 entries.
        data.writeInts(members);
        data.writeInt(targetId);
        data.writeInt(targetX);
        data.writeInt(targetY);
        data.writeInt(targetUnit);
        data.writeInt(nextAttackTick);
        data.writeInt(attackingCity);
        data.writeInt(returningCity);
        data.writeInt(morale);
        // lastTargetId is written after morale, not beside targetUnit, and readState must keep
        // this order.
        data.writeInt(lastTargetId);
        // Written last so that saves older than version 43, which have no flag, can still be read.
        data.writeBoolean(retreating);
    }

    public final void readState(ByteStream data, int version) {
        done = false;
        side = data.readByte();
        name = data.readString();
        homeIndex = data.readInt();
        data.readInts(members);
        targetId = data.readInt();
        targetX = data.readInt();
        targetY = data.readInt();
        targetUnit = data.readInt();
        nextAttackTick = data.readInt();
        attackingCity = data.readInt();
        returningCity = data.readInt();
        morale = data.readInt();
        lastTargetId = data.readInt();
        // The derived fields are recomputed rather than saved, so the members must already be
        // loaded.
        ready = false;
        memberCount = countMembers();
        atHome = isGathered();
        level = averageStrength();
        if (version >= 43) {
            retreating = data.readBoolean();
        } else {
            retreating = false;
        }
        // A squad that is already home cannot still be retreating.
        if (atHome) retreating = false;
        createSprites();
        refreshPanel();
    }

    /** Returns the number of {@link Person}s who are in this squad and still alive. */
    public final int countMembers() {
        int n;
        Person pn;
        n = 0;
        // Collect stats on squad's remaining members
        for (int i=0; i < 8; i++) {
            pn = CityState.getTroop(members[i]);
            if (pn != null) {
                n++;
            }
        }
        return n;
    }

    private boolean isGathered() {
        Building home;
        home = CityState.getBuilding(targetId);
        if (home != null) {
            for (int i=0; i < 8; i++) {
                Person pn;
                pn = CityState.getTroop(members[i]);
                // Members that have died are skipped. The squad counts as gathered only when it
                // has a home building and every living member is in it.
                if ((pn != null) && (Diplomacy.buildingAt(pn.tileX, pn.tileY) != home)) return false;
            }
            return true;
        }
        return false;
    }
        
    /** Checks the squad's state and refreshes its panel when something shown there has changed. */
    @Override
    public final void reset() {
        Building b;
        Building b2;
        Person pn;
        Squad troop;
        int n, n2;
        n = countMembers();
        n2 = level;
        boolean atHome;
        atHome = false;
        // While attacking or returning, the squad is never disbanded or rehomed, and atHome stays
        // false.
        if (!isBusy()) {
            // If group is gone, delete it.
            if (n <= 0) {
                CityState.showToast(Strings.format("s.destroyed", name), 2);
                // disband removes this squad from the armies list, so nothing after this point
                // should rely on it still being listed.
                disband();
            } else {
                // If group's home is gone, take over a free military building of the same side.
                b = CityState.getBuilding(targetId);
                if (b == null) {

                    BuildPlanner planner;
                    byte side;
                    planner = CityState.buildings;
                    side = this.side;
                    b2 = null;
                    b = null;
                    for (Iterator i = planner.buildingIterator(); i.hasNext(); ) {
                        b2 = (Building)i.next();
                        // A free building is a live military building of the same side whose fuel
                        // does not point to an existing squad.
                        if (b2.done) continue;
                        if (!BuildingTypes.isMilitary(b2.buildingType)) continue;
                        if (BuildingTypes.getSide(b2.buildingType) != side) continue;
                        troop = CityState.getArmy(b2.fuel);
                        if (troop == null) {
                            b = b2;
                            break;
                        }
                    }
                    if (b != null) {
                        targetId = b.slot;
                        // The building's fuel field stores the slot of the squad that owns it.
                        b.fuel = this.slot;
                    }
                }
                // Now and then, follow the pursued unit if it has moved.
                if (nextAttackTick <= CityState.getTick()) {
                    pn = CityState.getTroop(targetUnit);
                    if (pn != null) {
                        if ((pn.tileX != targetX) | ((pn.tileY != targetY))) {
                            pursue(pn);
                        }
                    }
                }
            }
            atHome = isGathered();
        }
        if (atHome) retreating = false;
        level = averageStrength();
        // The panel is rebuilt only when the count, the at-home state or the level changes.
        if ((n != memberCount) | (atHome != this.atHome) | (level != n2)) {
            memberCount = n;
            this.atHome = atHome;
            refreshPanel();
        }
    }

    /** Returns <code>true</code> if the group is not busy and is gathered at home. */
    public final boolean isAtHome() {
        if (isBusy()) return false;
        return atHome;
    }

    /** Clears the group's target and marks it as retreating. */
    public final void cancelOrders() {
        targetX = -1;
        targetY = -1;
        targetUnit = -1;
        lastTargetId = -1;
        this.retreating = true;
        resetMovement();
    }

    /** Sets the coordinates the group heads to. */
    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        targetUnit = -1;
        lastTargetId = -1;
        this.retreating = false;
        resetMovement();
    }

    private void resetMovement() {
        Person pn;
        for (int i=0; i < 8; i++) {
            pn = CityState.getTroop(members[i]);
            if (pn != null) {
                pn.path.closed = false;
            }
        }
    }

    /** Pays the squad's upkeep from the treasury and returns the amount paid. Morale falls when it can't be paid in full. */
    public final int consumeStores(int target) {
        int n;
        int morale;
        n = 0;
        int cityPop;
        // Upkeep per member comes from the unit type and target size, so n is the total owed.
        cityPop = UnitType.getSize(side, target);
        morale = this.morale;
        for (int i=0; i < 8; i++) {
            Person pn;
            pn = CityState.getTroop(members[i]);
            if (pn != null) {
                n += cityPop;
            }
        }
        if (n > 0) {
            int total;
            if (CityState.coins < n) {
                total = Utils.max(0, CityState.coins);
                // Morale drops by the base value scaled by the unpaid share. Paying half the total
                // costs half the base value, and morale never goes below 0.
                this.morale = Utils.max(this.morale - (n - total) * TradeTables.baseValues[CityState.regionIndex] / n, 0);
                // Pays what the treasury holds; a negative balance counts as 0.
                CityState.coins -= total;
                if (morale != this.morale) refreshPanel();
                return total;
            }
            // Paid in full: morale rises, up to 1260.
            this.morale = Utils.min(this.morale + TradeTables.baseValues[CityState.regionIndex], 1260);
            CityState.coins -= n;
            if (morale != this.morale) refreshPanel();
            return n;
        }
        return n;
    }

    /** Calls {@link Person#addXp} on every living member except the given one. */
    public final void alertOthers(int explevel, Person exc) {
        Person pn;
        for (int i=0; i < 8; i++) {
            pn = CityState.getTroop(members[i]);
            if ((pn != null) & (pn != exc)) {
                pn.addXp(explevel, true);
            }
        }
    }

    /** Plays the sound of the squad's unit type. */
    public final void toggleLock() {
        UnitType.playSound(side, true);
    }

    /** Moves members standing inside the building to free tiles around it. */
    public final void deployAround(Building b0) {
        Person pn;
        int x, y;
        int x0, y0, x1, y1;
        x0 = Utils.max(0, b0.minX - 1);               y0 = Utils.max(0, b0.minY - 1);
        x1 = Utils.min(Diplomacy.mapSize - 1, b0.maxX + 1);     y1 = Utils.min(Diplomacy.mapSize - 1, b0.maxY + 1);
        for (int id=0; id < 8; id++) {
            pn = CityState.getTroop(members[id]);
            // Members who are already moving are skipped, so they do not get orders twice.
            if ((pn == null) || (pn.isMoving())) continue;
            if (pn.isInside(b0)) {
                boolean success;
                success = false;
                // Scans from the bottom-right corner of the ring around the building, clipped to
                // the map.
                for (x=x1; x >= x0; x--) {
                    for (y=y1; y >= y0; y--) {
                        if ((Diplomacy.canEnter(x, y, null, false, false, false, false, false)) && !(Diplomacy.isOccupiedBy(x, y, pn)))  {
                            pn.moveTo(x, y);
                            success = true;
                            break;
                        }
                    }
                    if (success) break;
                }
                // If no tile is free for one member, none is left for the rest either, so the loop
                // stops.
                if (!success) break;
            }
        }
    }

    public final void pursue(Person enemy) {
        setTarget(enemy.tileX, enemy.tileY);
        targetUnit = enemy.slot;
        // setTarget clears targetUnit, so the unit is set again afterwards.
        nextAttackTick = CityState.getTick() + 180;
    }

    /** Converts absolute morale to percent, rounded down. */
    public final int getMoralePercent() {
        // For example, morale 630 gives 50.
        return (morale * 100 / 1260);
    }

    /** Calculates the average level of the living members, rounded to the nearest whole number. */
    public final int averageStrength() {
        float sum;
        float divisor;
        divisor = 0.0f; sum = 0.0f;
        Person pn;
        for (int i=0; i < 8; i++) {
            pn = CityState.getTroop(members[i]);
            if (pn != null) {
                divisor += 1.0f;
                sum = sum + (float) pn.level;
            }
        }
        if (divisor > 0.0f) {
            // Adding 0.5 before the cast rounds to the nearest level; an empty squad reports 0.
            return (int) (sum / divisor + 0.5f);
        } else {
            return 0;
        }
    }

    /** Passes each living member to {@link Person#rebel}, then disbands the squad.
      * @return  <code>true</code> if any of those calls returned <code>true</code>. */
    public final boolean engage() {
        Building target;
        boolean inside, joined;
        target = CityState.getBuilding(targetId);
        joined = true;
        for (int i=0; i < 8; i++) {
            Person pn;
            pn = CityState.getTroop(members[i]);
            if (pn != null) {
                if (target != null) inside = pn.isInside(target);
                else inside = false;
                // joined is true only for the members up to and including the first call that
                // returns true; after that it is false.
                if (pn.revolt(target, this, inside, joined)) joined = false;
            }
        }
        // The squad is always disbanded, whatever the members did.
        disband();
        if (!joined) return true;
        return false;
    }
}
