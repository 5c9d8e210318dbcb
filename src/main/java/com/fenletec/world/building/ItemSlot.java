package com.fenletec.world.building;

import java.util.ArrayList;

// An inventory slot: the item placed in it and the amount.
public final class ItemSlot {

   /**
    * count starts at 0 and is not kept in line with item by this class.
    */
   public Building item;
   public int count = 0;
   public static ArrayList items;
}
