/*
 * Keeps a shared, growable pool of short-lived text labels. Each label is spawned at a point,
 * moved by a fixed step in y on every update until it expires, faded out over the second half of
 * its life, and drawn each frame with the caller's offset. init must run before spawn, update or
 * render, because all three iterate the static pool. A label whose text is null is a free slot,
 * and spawn reuses it before growing the pool, so entries are never removed from the list.
 */
package com.fenletec.build;

import com.fenletec.engine.Texture2;
import com.fenletec.ui.BitmapFont;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

public final class FloatingText {
   private BitmapFont font;
   private int color;
   private float posX;
   private float posY;
   /**
    * Null marks a free slot; update sets it back to null once age passes lifetime.
    */
   private String text = null;
   private float fadeStep;
   private int age;
   private int lifetime;
   private float alpha;
   private static ArrayList pool;

   public static void update() {
      for(FloatingText entry : (ArrayList<FloatingText>)pool) {
               FloatingText ft = entry;
         if (entry.text != null) {
            // Moves by fadeStep each update, 0.5 from spawn, so a label shifts 180 units in y over
            // its 360 updates.
            ft.posY -= ft.fadeStep;
            ft.age++;
            // With the spawn lifetime of 360, age 270 gives alpha 1 - (540 - 360) / 360 = 0.5, and
            // age 360 gives 0; the text is cleared on the update where age reaches 361.
            if (ft.age > ft.lifetime) {
               ft.text = null;
            } else if (ft.age > ft.lifetime / 2) {
               // fade out over the second half of the lifetime
               ft.alpha = 1.0F - (float)((ft.age << 1) - ft.lifetime) / ft.lifetime;
            }
         }
      }
   }

   public static void render(int offsetX, int offsetY) {
      for(FloatingText entry : (ArrayList<FloatingText>)pool) {
               int offY = offsetY;
         int offX = offsetX;
         FloatingText ft = entry;
         if (entry.text != null) {
            if (ft.alpha < 1.0F) {
               Texture2.setColorAlpha(ft.alpha);
            }

            // Adding 0.5 before the int cast rounds non-negative positions to the nearest whole
            // pixel.
            ft.font.drawText(ft.text, (int)(ft.posX + 0.5F) + offX, (int)(ft.posY + 0.5F) + offY, ft.color, 2);
            if (ft.alpha < 1.0F) {
               // Restores opaque white after a translucent draw, so later drawing is not left
               // faded.
               GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            }
         }
      }
   }

   public static void init() {
      pool = new ArrayList();
   }

   public static FloatingText spawn(String text, int x, int y, float speed, int layer, BitmapFont font, int color) {
      FloatingText found = null;
      for(FloatingText entry : (ArrayList<FloatingText>)pool) {
         FloatingText candidate;
         if ((candidate = entry).text == null) {
            found = candidate;
            break;
         }
      }

      // No free slot was found, so the pool grows by one entry.
      if (found == null) {
         found = new FloatingText();
         pool.add(found);
      }

      int lifetime = 360;
      float fadeStep = 0.5F;
      found.font = font;
      found.color = color;
      found.posX = x;
      // Subtracts half the font's line height from y, so font must already be set here.
      found.posY = y - found.font.getLineHeight() / 2;
      found.text = text;
      found.fadeStep = fadeStep;
      found.age = 0;
      found.lifetime = lifetime;
      found.alpha = 1.0F;
      return found;
   }
}
