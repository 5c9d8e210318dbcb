/*
 * Holds a static list of production orders that are handled one at a time. When auto-accept is on,
 * enqueue adds the items at once. Otherwise it fills an order record, reusing an inactive one
 * before growing the list. processOrders later offers the first due active order's items to the
 * city buildings and opens a message screen with the outcome. initOrders must be called before
 * either, and save and load use the same field order for every order.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameMain;

import java.util.ArrayList;
import java.util.Iterator;

// Pending production orders.
public final class ProductionOrder {

   public boolean urgent;
   public byte kind;
   public int amount;
   public int startedTick;
   public boolean active;
   private String itemName;
   private String detail;
   public boolean keepOpen;
   public int priority;
   private static ArrayList orders;

   public static void initOrders() {
      orders = new ArrayList();
   }

   /**
    * Handles at most one order per call and returns true when it did; false means no active order
    * was due.
    */
   public static boolean processOrders() {
      Iterator iterator = orders.iterator();

      while (iterator.hasNext()) {
         ProductionOrder order;
         // An order is due once the current tick reaches startedTick, which enqueue sets to the
         // tick at which the order was queued.
         if ((order = (ProductionOrder)iterator.next()).active && order.startedTick <= CityState.getTick()) {
            boolean shortfall = false;
            String message = "";
            int accepted;
            if ((accepted = CityState.buildings.addItems(order.kind, order.amount, false, order.keepOpen)) <= 0) {
               // An urgent order with no room at all is deactivated without any message.
               if (order.urgent) {
                  order.active = false;
                  return true;
               }

               message = Strings.translate("it.no_room");
               shortfall = true;
            } else if (accepted < order.amount) {
               // With partial room, an urgent order reports the accepted count without flagging a
               // shortfall, while a normal order flags one; 10 ordered and 4 accepted puts 4 in
               // the message.
               if (order.urgent) {
                  message = Strings.format("it.limited_room2", Integer.valueOf(accepted));
               } else {
                  message = Strings.format("it.limited_room1", Integer.valueOf(accepted));
                  shortfall = true;
               }
            } else {
               message = Strings.translate("it.order");
               // On full acceptance, the count passed on is clamped to the ordered amount.
               accepted = order.amount;
            }

            // Only the urgent no-room case deactivates an order here; the message screen receives
            // the order object itself together with the count and shortfall flag.
            CityState.gameScreen.openMessage(order.itemName, order.detail + " " + message, order, accepted, shortfall);
            return true;
         }
      }

      return false;
   }

   public static void enqueue(String itemName, String detail, byte kind, int amount, boolean keepOpen, int priority) {
      if (GameMain.autoAcceptEnabled) {
         CityState.buildings.addItems(kind, amount, true, keepOpen);
      } else {
         ProductionOrder order = null;
         Iterator iterator = orders.iterator();

         ProductionOrder candidate;
         // The loop does not stop at the first match, so the last inactive order in the list is
         // reused: in [active, inactive, inactive] the third one is taken.
         while (iterator.hasNext()) {
            if (!(candidate = (ProductionOrder)iterator.next()).active) {
               order = candidate;
            }
         }

         if (order == null) {
            order = new ProductionOrder();
            orders.add(order);
         }

         order.kind = kind;
         order.amount = amount;
         order.startedTick = CityState.getTick();
         order.urgent = false;
         order.active = true;
         order.itemName = itemName;
         order.detail = detail;
         order.keepOpen = keepOpen;
         order.priority = priority;
      }
   }

   public ProductionOrder() {
      this.active = false;
   }

   private ProductionOrder(ByteStream stream) {
      this.active = stream.readBoolean();
      this.urgent = stream.readBoolean();
      this.kind = stream.readByte();
      this.amount = stream.readInt();
      this.startedTick = stream.readInt();
      this.itemName = stream.readString();
      this.detail = stream.readString();
      this.keepOpen = stream.readBoolean();
      this.priority = stream.readInt();
   }

   public static void save(ByteStream stream) {
      stream.writeInt(orders.size());

      ProductionOrder order;
      // priority is written in the loop's update clause, after each order's other fields. That
      // makes it the last field of every record, where the reading constructor expects it.
      for (Iterator iterator = orders.iterator(); iterator.hasNext(); stream.writeInt(order.priority)) {
         order = (ProductionOrder)iterator.next();
         stream.writeBoolean(order.active);
         stream.writeBoolean(order.urgent);
         stream.writeByte(order.kind);
         stream.writeInt(order.amount);
         stream.writeInt(order.startedTick);
         stream.writeString(order.itemName);
         stream.writeString(order.detail);
         stream.writeBoolean(order.keepOpen);
      }
   }

   public static void load(ByteStream stream) {
      orders.clear();

      for (int count = stream.readInt(); count > 0; count--) {
         orders.add(new ProductionOrder(stream));
      }
   }
}
