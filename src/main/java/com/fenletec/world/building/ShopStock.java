package com.fenletec.world.building;

import java.util.Iterator;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.build.CityState;

/**
 * Trade contract with one partner unit, its traded volume kept in 12 history slots. A quality of
 * -1 marks it cancelled, and a quantity of 0 or less means no open contract.
 */
public final class ShopStock extends Task {

    
	/**
	 * Used as the index into UnitManager.units and as the partner id in mail, so it must be a
	 * valid unit index.
	 */
	public int itemId; // partner unit ID
	public byte quality; // item type	
	public int price; // price	
	public boolean buying; // true if bot is buying	
	public int quantity;  // quantity of goods bot has to buy
	private int totalTraded; // total amount traded
	private int nextTradeTime; // time bot will deal again
	private int[] history; // amounts traded per slot
	
	public int streak;
	public boolean announced; // true if changes are announced by mail

	public ShopStock(int slot) {
		super(slot);
		history = new int[12];
	}

	/**
	 * Resets every field for reuse, so a stale history or total cannot carry over from the
	 * previous contract.
	 */
	public final void initialize(int itemId, byte quality, boolean buying, int quantity, int price, int time) {
		this.done = false;
		this.itemId = itemId;
		this.quality = quality;
		this.buying = buying;
		this.price = price; // price
		this.quantity = quantity;

		this.announced = false;
		this.streak = 0;

		// Next deal will occur within 4 hours to 12 hours
		this.nextTradeTime = time + Utils.randomInRange(14400, 43200);

		// Reset trade volumes
		for (int i = 0; i < 12; i++) {
			this.history[i] = 0;
		}
		
		this.totalTraded = 0; // reset total volume traded
	}

	public final int recentTotal() {
		return Utils.sum(history);
	}

	/**
	 * Clears one history slot only; totalTraded keeps counting across slots.
	 */
	public final void resetSlot(int i) {
		// Nothing traded yet
		history[i] = 0;
	}

	public final void recordTrade(int i, int count) {
		this.history[i] += count;
		this.totalTraded += count;
	}

	/**
	 * The partner is fetched before quantity is cleared, because the closing mail still needs its
	 * name.
	 */
	public final void close(boolean success) {
		// Next deal may happen right away, or 12 hours later on success
		this.nextTradeTime = CityState.getTick();
		if (success)
			this.nextTradeTime += 43200;
		
		// Get partner data
		Noble p = UnitManager.units[this.itemId];
		
		// Stop deal
		this.quantity = 0;

		// Update trade
		if (this.announced) {
			String t;
			if (this.buying) {
				t = Strings.format("tr.closed_buy", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
			} else {
				t = Strings.format("tr.closed_sell", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
			}
			MailBox.logMessage(Strings.translate("tr.closed"), t, -1, -1, Item.formatLabel(this.quality, false) + " " + Strings.translate("tr.closed"), this.itemId, 0);
		}
	}

	/**
	 * With execute false this only reports whether a contract could open or grow, changing no
	 * state.
	 */
	public final boolean tryOpen(boolean execute) {
		// Cancelled
		if (this.quality == -1)
			return false;

		// Too soon
		if (this.nextTradeTime > CityState.getTick())
			return false;

		Noble p = UnitManager.units[this.itemId];

		// Check if city-states at war
		if (p.isAtWar(this.itemId))
			return false;

		// If not previously selling or buying
		if (this.quantity <= 0) {
			// Counts the partner's live contracts (not done, quantity above 0). The list is cast
			// to ShopStock, so it must hold only ShopStock entries.
			int s = 0;
			Iterator iterator = CityState.garrisons.iterator();
			while (iterator.hasNext()) {
				ShopStock tp = (ShopStock) iterator.next();
				if (tp.done)
					continue;

				if (tp.quantity > 0) {
					if (tp.itemId == this.itemId) {
						s++;
					}
				}
			}
			
			// Limit the number of shops
			int allowed = 0;
			// An idle partner allows the full 8 shops.
			if (UnitManager.isUnitIdle(this.itemId))
				allowed = 8;
			else {
				// Opinion is shifted by 79 and each 20 points allows one shop, capped at 8. For
				// example, an opinion of 1 gives 80 / 20 = 4 shops, and -79 or lower gives none.
				int opinion = p.opinionOf(this.itemId, 0) + 79;
				allowed = (opinion <= 0) ? 0 : Utils.min(8, opinion / 20); 
			}
			
			// Open a new contract while below the limit
			if (s < allowed) {
				if (execute) {
					this.nextTradeTime = CityState.getTick() + 43200;
					
					// Get partner data
					p = UnitManager.units[this.itemId];
					
					// Update trade
					this.price = p.giftValue(this.itemId, this.quality, this.buying);
					// A new contract always starts at 16 units and grows or shrinks by 8.
					this.quantity = 16;
					this.announced = false;

					String t;
					if (this.buying) {
						t = Strings.format("tr.new_buy", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
					} else {
						t = Strings.format("tr.new_sell", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
					}
					MailBox.logMessage(Strings.translate("tr.new"), t, -1, -1, Item.formatLabel(this.quality, false) + " " + Strings.translate("tr.new"), this.itemId, 0);
				}
				return true;
			}

			// Limit reached
			return false;


		} else {
			// Current contract fulfilled
			if (Utils.sum(this.history) >= this.quantity) {
				// Trading volume increased
				if (this.quantity < Tech.getCurrentValue(Tech.tradeCapacity)) {
					if (execute) {
						this.nextTradeTime = CityState.getTick() + 43200;
						p = UnitManager.units[this.itemId];

						this.quantity += 8;

						String t;
						if (this.announced) {
							if (this.buying) {
								t = Strings.format("tr.inc_buy", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
							} else {
								t = Strings.format("tr.inc_sell", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
							}
							MailBox.logMessage(Strings.translate("tr.inc"), t, -1, -1, Item.formatLabel(this.quality, false) + " " + Strings.translate("tr.inc"), this.itemId, 0);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shrinks a contract that saw no trade in any history slot. At 16 or less it closes the
	 * contract instead, so quantity never falls below 16 while open.
	 */
	public final boolean tryDecrease(boolean execute) {
		// Cancelled
		if (this.quality == -1)
			return false;

		// No goods
		if (this.quantity <= 0)
			return false;

		// Too soon
		if (this.nextTradeTime > CityState.getTick())
			return false;

		Noble p = UnitManager.units[this.itemId];

		// Check if there is a war
		if (p.isAtWar(this.itemId))
			return false;

		// If current contract is being fulfilled
		if (Utils.sum(this.history) > 0)
			return false;

		// Trading volume decreased
		if (execute) {

			if (this.quantity > 16) {
				this.nextTradeTime = CityState.getTick() + 43200;
				p = UnitManager.units[this.itemId];

				this.quantity -= 8;

				String t;
				if (this.announced) {
					if (this.buying) {
						t = Strings.format("tr.dec_buy", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
					} else {
						t = Strings.format("tr.dec_sell", p.fullName(true), Item.getDisplayName(this.quality), CityState.getLordTitle());
					}
					MailBox.logMessage(Strings.translate("tr.dec"), t, -1, -1, Item.formatLabel(this.quality, false) + " " + Strings.translate("tr.dec"), this.itemId, 0);
				}
			} else
				this.close(true);
		}
		// Returns true even with execute false, which only means a decrease is possible.
		return true;
	}

	@Override
	public final void update(ByteStream stream) {
		// The slot is written first, but load does not read it back, so whoever reads the stream
		// must consume the slot before calling load. Field order here must match load exactly.
		stream.writeInt(this.slot);
        stream.writeInt(this.itemId);
        stream.writeByte(this.quality);
        stream.writeInt(this.price);
        stream.writeBoolean(this.buying);
        stream.writeInt(this.quantity);
        stream.writeBoolean(this.announced);
        stream.writeInt(this.streak);
        stream.writeInts(this.history);
        stream.writeInt(this.totalTraded);
        stream.writeInt(this.nextTradeTime);
	}

	/**
	 * Reads fields in the same order update writes them, minus the leading slot. history must
	 * already be allocated at its 12-slot length.
	 */
	public final void load(ByteStream stream) {
		this.done = false;
		this.itemId = stream.readInt();
		this.quality = stream.readByte();
		this.price = stream.readInt();
		this.buying = stream.readBoolean();
		this.quantity = stream.readInt();
		this.announced = stream.readBoolean();
		this.streak = stream.readInt();
		stream.readInts(this.history);
        this.totalTraded = stream.readInt();
		this.nextTradeTime = stream.readInt();
	}

}
