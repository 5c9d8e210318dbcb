/*
 * Spawns troops of one faction around a fixed point, one at a time, until a population cap is
 * reached. configure sets the cap, origin and base interval and starts the clock. Each reset call
 * checks whether enough ticks have passed and, if so, calls spawn, which tries random nearby
 * tiles. update and readState carry the same fields in the same order, except that update writes
 * the slot and readState does not read it back.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Task;
import com.fenletec.engine.Utils;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.TileType;

/**
 * Automatically spawns raiding parties at a city.
 */
public final class Raider extends Task {
    /** Individuals spawned so far. */
    public int spawnCount;
    /** Who the spawns belongs to. */
    private byte faction;
    /** Maximum allowed population. */
    private int maxSpawns;
    /** Center of the area where raiders appear. */
    public int originX;
    public int originY;
    /** When the raiders most recently appeared. */
    private int lastTick;
    /** Amount of time between appearances of raiding parties. */
    private int interval;

    public Raider(int slot) {
        super(slot);
    }

    public final void configure(byte faction, int pop, int x, int y, int interval) {
        done = false;
        spawnCount = 0;
        this.faction = faction;
        this.maxSpawns = pop;
        originX = x;
        originY = y;
        // Starting the clock here delays the first spawn by roughly one interval.
        lastTick = CityState.getTick();
        this.interval = interval;
    }

    @Override
    public final void reset() {
        int tick;
        tick = CityState.getTick();
        int timeUntil;
        timeUntil = interval;
        // Once more than two have spawned, the wait grows with the count. For example, with
        // maxSpawns 40 and interval 100, a spawnCount of 20 gives 100 + 10*700*100/(30*100) = 333
        // ticks.
        if (spawnCount > 2) timeUntil = interval + (spawnCount - maxSpawns / 4) * 700 * interval / ((maxSpawns - maxSpawns / 4) * 100);
        if (tick >= lastTick + timeUntil) {
            // The clock restarts even when spawn finds no free tile, so a failed attempt still
            // waits a full period.
            lastTick = tick;
            spawn();
        }
    }

    public final void spawn() {
        boolean success;
        success = false;
        if (spawnCount < maxSpawns) {
            // Find an empty spot in the surrounding area
            for (int attempts=0; attempts < 32; attempts++) {
                // Up to 32 random tiles around the origin are tried, and if none qualifies,
                // nothing spawns.
                int x;      x = originX + Utils.randomInRange(-4, 4);
                int y;      y = originY + Utils.randomInRange(-4, 4);
                // Place a single soldier
                if ((Diplomacy.canEnter(x, y, null, false, false, false,false, true)) && (TileType.isOpaque(Diplomacy.overlays[x][y]))) {
                    Person pn;
                    pn = CityState.findTroop(x, y, faction);
                    pn.unitId = slot;
                    pn.facing = Utils.randomInRange(0, 7);
                    spawnCount++;
                    success = true;
                }
                if (success) break;
            }
        }
    }

    @Override
    public final void update(ByteStream data) {
        data.writeInt(slot);
        data.writeInt(spawnCount);
        data.writeByte(faction);
        data.writeInt(maxSpawns);
        data.writeInt(originX);
        data.writeInt(originY);
        data.writeInt(lastTick);
        data.writeInt(interval);
    }

    public final void readState(ByteStream data) {
        done = false;
        spawnCount = data.readInt();
        faction = data.readByte();
        maxSpawns = data.readInt();
        originX = data.readInt();
        originY = data.readInt();
        lastTick = data.readInt();
        interval = data.readInt();
    }
}
