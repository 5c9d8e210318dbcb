/*
 * Keeps a pool of ShopStock entries, each a trade listing for one item id and one good quality
 * that either buys or sells, with a quantity, a price and status flags. Entries come from addEntry
 * or readTask. The other methods walk the pool through taskIterator, skipping done entries and, in
 * most cases, unstocked entries or those with quality -1. UI methods turn the listings into text
 * panels and TradeRow lists, tryTrade sends one emigrant to carry out a trade, and the pricing
 * methods fill or refresh prices. pickItem uses the static eligible array, so initEligible must
 * run before it.
 */
package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.game.screens.TradeRow;
import com.fenletec.ui.TextPanel;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;
import com.fenletec.data.Item;

import java.util.ArrayList;
import java.util.Iterator;

public final class TradeStockList extends TaskPool {

    private static boolean[] eligible;

    /** Allocates the scratch flags used by pickItem, one per item. */
    public static void initEligible() {
        eligible = new boolean[Item.count()];
    }

    /* =========================
       TaskPool API
       ========================= */

    @Override public final Task create(int id) { return new ShopStock(id); }

    /**
     * A pooled object from acquire is reused and reinitialized, so initialize overwrites any state
     * left from its previous use.
     */
    public final ShopStock addEntry(int itemId, byte good, boolean sellToMe,
                                    int price, int stock, int ticks) {
        ShopStock out = (ShopStock) acquire();
        out.initialize(itemId, good, sellToMe, price, stock, ticks);
        return out;
    }

    @Override
    public final Task readTask(ByteStream r, int ver) {
        // The first int in the stream is the id passed to create, followed by the entry's own data
        // read by load; create builds a new ShopStock instead of taking one from the pool.
        ShopStock t = (ShopStock) create(r.readInt());
        t.load(r);
        return t;
    }

    /* =========================
       Randomization
       ========================= */

    public static int randomSize() {
        // A roll of 1 to 3 gives 16, 4 to 6 gives 24, and any higher roll gives 32.
        int r = Utils.randomInRange(1, 7);
        if (r <= 3) return 16;
        if (r <= 6) return 24;
        return 32;
    }

    /* =========================
       UI helpers
       ========================= */

    public final void appendTradeLines(TextPanel pnl, int itemId) {
        String s;

        // Stocked entries they buy -> "They buy:"
        s = "";
        // Each of the four passes filters by done, stock and direction and joins the labels with
        // commas; a section with no match adds no lines.
        boolean anyWant = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity <= 0) continue;
            if (ts.itemId != itemId) continue;
            if (!ts.buying) continue;

            if (anyWant) s += ", ";
            s += Item.formatLabel(ts.quality, true) + " (" + ts.quantity + ")";
            anyWant = true;
        }
        if (anyWant) {
            pnl.addLine(Strings.translate("trlist.they_buy"), 0);
            pnl.addLine(s, 0);
            pnl.addLine("", 0);
        }

        // Stocked entries they sell -> "They sell:"
        s = "";
        boolean anySell = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity <= 0) continue;
            if (ts.itemId != itemId) continue;
            if (ts.buying) continue;

            if (anySell) s += ", ";
            s += Item.formatLabel(ts.quality, true) + " (" + ts.quantity + ")";
            anySell = true;
        }
        if (anySell) {
            pnl.addLine(Strings.translate("trlist.they_sell"), 0);
            pnl.addLine(s, 0);
            pnl.addLine("", 0);
        }

        // Entries they buy without stock -> "They need:"
        s = "";
        boolean anyNeed = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            // The last two sections list entries with zero or negative quantity and show each by
            // its label alone, without a count.
            if (ts.done || ts.quantity > 0) continue;
            if (ts.itemId != itemId) continue;
            if (!ts.buying) continue;

            if (anyNeed) s += ", ";
            s += Item.formatLabel(ts.quality, true);
            anyNeed = true;
        }
        if (anyNeed) {
            pnl.addLine(Strings.translate("trlist.they_need"), 0);
            pnl.addLine(s, 0);
            pnl.addLine("", 0);
        }

        // Entries they sell without stock -> "They have:"
        s = "";
        boolean anyHave = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity > 0) continue;
            if (ts.itemId != itemId) continue;
            if (ts.buying) continue;

            if (anyHave) s += ", ";
            s += Item.formatLabel(ts.quality, true);
            anyHave = true;
        }
        if (anyHave) {
            pnl.addLine(Strings.translate("trlist.they_have"), 0);
            // Unlike the other sections, the last one ends without a blank spacer line.
            pnl.addLine(s, 0);
        }
    }

    public final void tryTrade(Building b) {
        // CityState.emigrants holds the tick until which no new trade may start; a successful call
        // sets it 120 ticks ahead, so at most one emigrant leaves per call.
        if (CityState.emigrants >= CityState.getTick()) return;

        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity <= 0) continue;
            int traded = ts.recentTotal();
            // An entry is skipped until it is announced, once its recent trades reach its
            // quantity, or while its own streak wait is running.
            if (!ts.announced || (traded >= ts.quantity) || (ts.streak >= CityState.getTick())) continue;

            int amt = 0;
            if (ts.buying) {
                // They buy: take one unit at a time from the building inventory
                amt = b.inventory.sellGoods(b, ts.quality, 1, false, ts);
            } else {
                // They sell: reserve as many units as the coins can pay for
                int maxAfford = CityState.coins / ts.price;
                // The amount is whole units only; for example, 250 coins at a price of 60 allow 4
                // units, and fewer coins than the price allow no purchase.
                if (maxAfford > 0) amt = b.inventory.buyGoods(b, ts.quality, maxAfford, false, ts);
            }
            if (amt <= 0) continue;

            // send emigrant
            Person p = null;
            // The current target is tried first; if no emigrant spawns, findTarget picks a new
            // target and spawning is tried once more.
            if (b.targetX >= 0 && b.targetY >= 0) p = b.spawnEmigrant();
            if (p == null) {
                b.findTarget();
                if (b.targetX >= 0 && b.targetY >= 0) p = b.spawnEmigrant();
            }
            if (p != null) {
                p.homeId = ts.slot;
                if (!ts.buying) {
                    p.carriedType = ts.quality;
                    // traded is below quantity at this point, so the load is at least 1; for
                    // example, quantity 10 with 7 traded gives a load of 3.
                    p.carriedAmount = Utils.min(4, ts.quantity - traded);
                }
                CityState.emigrants = CityState.getTick() + 120;
                // The entry's own wait shrinks as its quantity grows: quantity 4 gives 32400 ticks
                // and quantity 40 gives 3240; quantity is above zero here because of the earlier
                // check.
                ts.streak = CityState.getTick() + 129600 / ts.quantity;
                return;
            }
        }
    }

    /**
     * Adds a {@link TradeRow} for each stocked listing, ordered by good,
     * and returns the next row index.
     */
    public final int collectItems(int itemFilter, boolean sellToMe, int row, ArrayList foundRows, int offset) {
        int n = Item.count();
        // Looping over goods on the outside groups the rows by good in item order, and each match
        // takes the next row index; an itemFilter below zero accepts any item id.
        for (byte good = 0; good < n; good++) {
            if (!Item.isPurchasable(good)) continue;

            for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
                ShopStock ts = (ShopStock) it.next();
                if (ts.done || ts.quantity <= 0) continue;
                if (itemFilter < 0 || itemFilter == ts.itemId) {
                    if (ts.quality == good && ts.buying == sellToMe) {
                        foundRows.add(new TradeRow(ts, offset, 30, row));
                        row++;
                    }
                }
            }
        }
        return row;
    }

    /** Trade status for a good: -1 none, 0 they only buy, 1 they only sell, 2 both. */
    public final int getStatus(int good, boolean allSold) {
        boolean anyBuy = false, anySell = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity <= 0) continue;
            // An entry counts only when its announced flag equals allSold.
            if (ts.announced != allSold) continue;
            if (ts.quality != good) continue;
            if (ts.buying) anyBuy = true; else anySell = true;
        }
        if (anySell) return anyBuy ? 2 : 1;     // 2 = both, 1 = selling only
        if (anyBuy)  return 0;                  // buying only
        return -1;                              // none
    }

    public final TextPanel buildTradeText(int good, boolean allSold) {
        String bought = "";
        String sold = "";
        boolean any = false;

        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quantity <= 0 || ts.announced != allSold || ts.quality != good) continue;
            any = true;
            if (ts.buying) sold += (sold.length() > 0 ? ", " : "") + UnitManager.units[ts.itemId].name;
            else bought += (bought.length() > 0 ? ", " : "") + UnitManager.units[ts.itemId].name;
        }
        // Returns null when no entry matches, so the caller gets no panel instead of an empty one.
        if (!any) return null;

        TextPanel pnl = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        if (bought.length() > 0) {
            if (allSold) pnl.addLine(Strings.translate("trlist.buying"), 0);
            else         pnl.addLine(Strings.translate("trlist.can_buy"),  0);
            pnl.addLine(bought, 0);
            pnl.addLine("", 0);
        }
        if (sold.length() > 0) {
            if (allSold) pnl.addLine(Strings.translate("trlist.selling"), 0);
            else         pnl.addLine(Strings.translate("trlist.can_sell"), 0);
            pnl.addLine(sold, 0);
            pnl.addLine("", 0);
        }
        return pnl;
    }

    public final void updatePrices() {
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quality == -1) continue;
            // Entries with quality -1 have no good, so they keep their current price.
            ts.price = UnitManager.units[ts.itemId].giftValue(ts.itemId, ts.quality, ts.buying);
        }
    }

    /** randomly picks a good from itemId that is well-stocked and applicable to orders */
    public final byte pickItem(int itemId, boolean orders, boolean defaults, boolean appliesOnly) {
        boolean found = false;
        int n = Item.count();
        // The shared flags are cleared on every call because earlier calls leave them set.
        for (int i = 0; i < n; i++) eligible[i] = false;

        if (defaults) { eligible[Item.itemId0] = true; found = true; }

        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quality == -1 || ts.buying != orders || ts.itemId != itemId) continue;
            // With appliesOnly, a good qualifies only when its total in CityState.goodsStock is at
            // least 8.
            if (appliesOnly && (Utils.sum(CityState.goodsStock[ts.quality]) < 8)) continue;
            eligible[ts.quality] = true; found = true;
        }
        if (!found) return -1;

        // Re-roll until we hit a valid eligible quality
        while (true) {
            // A draw that lands on an unflagged index is thrown away, so the loop ends only when a
            // flagged index is drawn; found means at least one flag is set.
            int pick = Utils.randomInRange(0, n - 1);
            if (eligible[pick]) return (byte) pick;
        }
    }

    public final int sumWeights(int itemId) {
        int sum = 0;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quality == -1) continue;
            if (ts.itemId != itemId) continue;

            int recent = ts.recentTotal();
            // Each entry adds at most its quantity; for example, 12 recent trades on a quantity of
            // 5 add 5.
            if (recent > ts.quantity) recent = ts.quantity;
            sum += recent;
            // The total is capped at 30, and the method returns as soon as the cap is reached.
            if (sum >= 30) return 30;
        }
        return sum;
    }

    public final void processPending() {
        // 1) try to open an entry
        boolean ok = false;
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            // tryOpen(false) serves as a check across all entries; only when one passes does the
            // loop below call tryOpen(true) on random idle entries until one succeeds.
            if (ts.done || !ts.tryOpen(false)) continue;
            ok = true;
        }
        if (ok) {
            ShopStock t;
            do { t = (ShopStock) pickRandomIdle(); } while (!t.tryOpen(true));
        }

        // 2) if none could be opened, try to decrease one
        if (!ok) {
            // Decreasing is tried only when no entry could be opened, with the same
            // check-then-retry pattern.
            for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
                ShopStock ts = (ShopStock) it.next();
                if (ts.done || !ts.tryDecrease(false)) continue;
                ok = true;
            }
            if (ok) {
                ShopStock t;
                do { t = (ShopStock) pickRandomIdle(); } while (!t.tryDecrease(true));
            }
        }
    }

    public final void clearItemsFor(int itemId) {
        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock ts = (ShopStock) it.next();
            if (ts.done || ts.quality == -1) continue;
            if (ts.itemId != itemId || ts.quantity <= 0) continue;
            // Only stocked entries for this item are closed; done entries and those with quality
            // -1 are left alone.
            ts.close(false);
        }
    }

    public final void fillPrices(int itemId, int[] prices) {
        // Integer math multiplies before it divides: year 25 gives 4000 + 4000 = 8000, and from
        // year 100 on the cap of 12000 applies.
        int p = 4000 + (CityState.year * 8000 / 50);
        if (p > 12000) p = 12000;
        prices[Item.itemId0] = p;

        // For example, year 25 gives 16 + 16 = 32.
        int baseBase = 16 + (CityState.year * 32 / 50);

        for (Iterator<Task> it = taskIterator(); it.hasNext(); ) {
            ShopStock t = (ShopStock) it.next();
            if (t.done || t.quality == -1 || t.itemId != itemId || !t.buying) continue;
            // Only bought goods that have some stock get a price; the other slots keep whatever
            // the caller put in prices.
            if (Utils.sum(CityState.goodsStock[t.quality]) <= 0) continue;

            int q = 16 + ((250 - Item.getValue(t.quality)) / 225);
            // The good's own figure is averaged with the year base and capped at 48; for example,
            // a value of 25 gives 16 + 1 = 17, and with a base of 32 the average is 24.
            q = (q + baseBase) / 2;
            if (q > 48) q = 48;
            prices[t.quality] = q;
        }
    }
}
