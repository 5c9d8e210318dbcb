/*
 * Keeps two static message lists and one lastMessage string. pending is a first-in first-out queue
 * that callers drain one entry at a time with pollPending. history is a newest-first log capped at
 * 20 entries. initLists must run before any other call because both lists start null. save and
 * load handle lastMessage, then pending, then history, writing each entry as the same nine fields;
 * the Sound target is not stored and loads as null.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Sound;
import com.fenletec.engine.Strings;

import java.util.Iterator;
import java.util.LinkedList;

// Notification/mail queue entries carrying a title, a message, and optional target coordinates.
public final class MailBox {

   public String subject;
   public String body;
   public int x;
   public int y;
   public int width;
   public int height;
   public Sound target;
   public String buttonLabel;
   public boolean modal;
   public int kind;
   private static LinkedList history;
   private static LinkedList pending;
   public static String lastMessage;

   public static void initLists() {
      history = new LinkedList();
      pending = new LinkedList();
      lastMessage = null;
   }

   public static void queueMessage(String textMessage, String subject, Sound colour, int modal) {
      // The first argument fills the subject field and the second the body. The int goes into both
      // height and width, and the entry is marked modal with -1 coordinates.
      MailBox message = new MailBox(textMessage, subject, Strings.translate("ok"), -1, -1, colour, modal, modal, true, 0);
      pending.add(message);
   }

   public static void queueMessageWith(
      String subject, String body, String buttonLabel, int x, int y, Sound target, int height, int width
   ) {
      MailBox message = new MailBox(subject, body, buttonLabel, x, y, target, height, width, false, 0);
      pending.add(message);
   }

   public static void queueMessageAt(String subject, String body, int x, int y, int height, int kind) {
      // Uses the dialog frame from CityState as the target, with a width of 0 and no modal flag.
      MailBox message = new MailBox(subject, body, Strings.translate("ok"), x, y, CityState.getDialogFrame(), height, 0, false, kind);
      pending.add(message);
   }

   /**
    * x, y and the last argument are not stored: the entry gets -1 coordinates and no target. The
    * height picks the sound, with any non-zero value playing the trade notification.
    */
   public static void logMessage(String subject, String body, int x, int y, String latest, int height, int unused) {
      MailBox message = new MailBox(subject, body, Strings.translate("ok"), -1, -1, null, height, 0, false, 0);
      history.addFirst(message);
      // A null latest leaves the previous lastMessage in place.
      if (latest != null) {
         lastMessage = latest;
      }

      // Trims from the oldest end, so the 20 newest entries survive.
      while (history.size() > 20) {
         history.removeLast();
      }

      if (height != 0) {
         ColorMap.notifyTradeSound.playAtFullVolume();
      } else {
         ColorMap.notifySound.playAtFullVolume();
      }
   }

   private MailBox(String subject, String body, String buttonLabel, int x, int y, Sound target, int height, int width, boolean modal, int kind) {
      this.subject = subject;
      this.body = body;
      this.x = x;
      this.y = y;
      this.height = height;
      this.width = width;
      this.target = target;
      this.buttonLabel = buttonLabel;
      this.modal = modal;
      this.kind = kind;
   }

   private MailBox(ByteStream stream) {
      this.subject = stream.readString();
      this.body = stream.readString();
      this.x = stream.readInt();
      this.y = stream.readInt();
      this.height = stream.readInt();
      this.width = stream.readInt();
      this.buttonLabel = stream.readString();
      this.modal = stream.readBoolean();
      this.kind = stream.readInt();
      this.target = null;
   }

   public static MailBox pollPending() {
      try {
         // removeFirst throws on an empty queue, and the catch turns that into a null return.
         return (MailBox)pending.removeFirst();
      } catch (Exception e) {
         return null;
      }
   }

   public static MailBox peekHistory() {
      // Reading the history clears lastMessage, even when the history is empty.
      lastMessage = null;

      try {
         return (MailBox)history.getFirst();
      } catch (Exception e) {
         return null;
      }
   }

   public static int historyCount() {
      return history.size();
   }

   public static MailBox historyAt(int index) {
      // No bounds check: an index outside 0 to historyCount() minus 1 throws from LinkedList.get.
      return (MailBox)history.get(index);
   }

   public static void save(ByteStream stream) {
      // load reads an int first and treats 0 or less as no message, so the 0 written here restores
      // lastMessage as null.
      if (lastMessage != null) {
         stream.writeString(lastMessage);
      } else {
         stream.writeInt(0);
      }

      writeList(stream, pending);
      writeList(stream, history);
   }

   private static void writeList(ByteStream stream, LinkedList list) {
      stream.writeInt(list.size());
      Iterator iterator = list.iterator();

      while (iterator.hasNext()) {
         MailBox message;
         stream.writeString((message = (MailBox)iterator.next()).subject);
         stream.writeString(message.body);
         stream.writeInt(message.x);
         stream.writeInt(message.y);
         stream.writeInt(message.height);
         stream.writeInt(message.width);
         stream.writeString(message.buttonLabel);
         stream.writeBoolean(message.modal);
         stream.writeInt(message.kind);
      }
   }

   public static void load(ByteStream stream) {
      int length;
      if ((length = stream.readInt()) > 0) {
         lastMessage = stream.readStringOfLength(length);
      } else {
         lastMessage = null;
      }

      readList(stream, pending);
      readList(stream, history);
   }

   private static void readList(ByteStream stream, LinkedList list) {
      list.clear();

      for (int count = stream.readInt(); count > 0; count--) {
         list.add(new MailBox(stream));
      }
   }
}
