package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Utils;
import com.fenletec.data.Item;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Timers attached to map tiles, kept in a global list that is allocated
 * by initEntries().
 */
public final class MapTimer {
    private int time;
    private byte kind;
    private int x;
    private int y;
    private static ArrayList entries;

    /* =========================
       Global container & IO
       ========================= */

    public static void initEntries() {
        entries = new ArrayList<MapTimer>();
    }

    public static void saveEntries(ByteStream w) {
        // The count is written first, then time, kind, x and y per entry; loadEntries reads the
        // same order.
        w.writeInt(entries.size());
        for (Object o : entries) {
            MapTimer t = (MapTimer) o;
            w.writeInt(t.time);
            w.writeByte(t.kind);
            w.writeInt(t.x);
            w.writeInt(t.y);
        }
    }

    /**
     * Appends to the list without clearing it, so initEntries must come before loading to avoid
     * duplicates.
     */
    public static void loadEntries(ByteStream r) {
        int n = r.readInt();
        for (int i = 0; i < n; i++) {
            int time = r.readInt();
            byte kind = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            entries.add(new MapTimer(time, kind, x, y));
        }
    }

    /* =========================
       Scheduling & lookup
       ========================= */

    /**
     * Marks a free tile with the given kind and records a timer for it.
     * Kind 5 keeps the given time and item; for other kinds a time <= 0 is
     * replaced by a random default for the kind, then scaled by multiplier
     * (percent).
     */
    public static void schedule(byte kind, byte itemRef,
                                int timeOverride, int x, int y, int multiplier) {
        // Only a tile without a treasure (-1) can be scheduled; an occupied tile is left unchanged
        // and gets no timer.
        if (Diplomacy.treasures[x][y] != -1) return;

        Diplomacy.treasures[x][y] = kind;
        if (kind == 5) {
            // Only kind 5 stores itemRef as the timer's kind; all others store -1.
            entries.add(new MapTimer(timeOverride, itemRef, x, y));
            return;
        }

        if (timeOverride <= 0) {
            int t;
            if (kind == 1) t = Utils.randomInRange(60 * 60, 180 * 60);
            else if (kind == 2) t = Utils.randomInRange(15 * 60, 45 * 60);
            else if (kind == 4) t = Utils.randomInRange(20 * 60, 60 * 60);
            else if (kind == 3) t = Utils.randomInRange(200, 600);
            else if (kind == 0) t = Utils.randomInRange(800, 1200);
            else t = timeOverride;
            // Multiplier is a percentage: 1200 with multiplier 50 becomes 600.
            timeOverride = t * multiplier / 100;
        }

        entries.add(new MapTimer(timeOverride, (byte) -1, x, y));
    }

    private MapTimer(int time, byte kind, int x, int y) {
        this.time = time;
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the first matching timer; a tile without one yields 0.
     */
    public static int getTime(int x, int y) {
        for (Object o : entries) {
            MapTimer t = (MapTimer) o;
            if (t.x == x && t.y == y) return t.time;
        }
        return 0;
    }

    public static byte getKind(int x, int y) {
        for (Object o : entries) {
            MapTimer t = (MapTimer) o;
            if (t.x == x && t.y == y) return t.kind;
        }
        // A tile without a timer reports Item.itemId3.
        return Item.itemId3;
    }

    public static void remove(int x, int y) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            MapTimer t = (MapTimer) it.next();
            // Removes every timer on the tile, not just the first, then clears the tile's treasure.
            if (t.x == x && t.y == y) it.remove();
        }
        Diplomacy.treasures[x][y] = -1;
    }
}
