/*
 * Accumulates strings in insertion order and copies them out as an array, with size and clear
 * working on the same backing list.
 */
package com.fenletec.engine;

import java.util.ArrayList;
import java.util.Iterator;

public final class StringList {
   private ArrayList items = new ArrayList();

   public final void add(String str) {
      this.items.add(str);
   }

   // An empty list yields a single empty string rather than an empty array.
   public final String[] toArray() {
      String[] strings;
      if (this.items.isEmpty()) {
         strings = new String[1];
         strings[0] = "";
      } else {
         strings = new String[this.items.size()];
         int i = 0;

         String str;
         // The loop's update clause stores each string after the body fetches it, filling indices
         // 0 to size-1 in order.
         for (Iterator iterator = this.items.iterator(); iterator.hasNext(); strings[i++] = str) {
            str = (String)iterator.next();
         }
      }

      return strings;
   }

   public final int size() {
      return this.items.size();
   }

   public final void clear() {
      this.items.clear();
   }
}
