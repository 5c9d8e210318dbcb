/*
 * Pooled, short-lived animated sprites. spawnFull reuses the first inactive pooled object or
 * appends a new one, updateAll advances the effects of one layer by one tick, and drawAll draws
 * every active effect offset by the camera, whatever its layer. An effect plays frameCount frames,
 * each held for ticksPerFrame ticks, drifting up by its speed every tick. It then deactivates and
 * drops its texture but stays in the pool for reuse. initPool must run before any other method,
 * and the pool only grows.
 */
package com.fenletec.engine;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;

public final class SpriteEffect
{
   private boolean active = false;
   private float x;
   private float y;
   /**
    * Ticks elapsed since spawn, not a frame index; drawAll divides it by ticksPerFrame.
    */
   public int frame;
   private Texture2 sheet;
   private float frameDuration;
   private int frameCount;
   private int ticksPerFrame;
   private float alpha;
   /**
    * spawn fills these from the texture's tile width and height, and every draw call receives them
    * as its last two arguments; the growing path scales them.
    */
   private float velocityX;
   private float velocityY;
   private boolean growing;
   private boolean reversed;
   private boolean worldLayer;
   public float tintR;
   public float tintG;
   public float tintB;
   private static ArrayList pool;

   /**
    * Lifetime is frameCount × ticksPerFrame ticks: 8 frames at 4 ticks each deactivate on the 32nd
    * update.
    */
   public static void updateAll(boolean worldLayerOnly)
   {
      Iterator iter = pool.iterator();
      while (iter.hasNext())
      {
         SpriteEffect effect = (SpriteEffect) iter.next();
         if ((worldLayerOnly == effect.worldLayer) && (effect.active))
         {
            effect.frame++;
            effect.y -= effect.frameDuration;
            if (effect.frame >= effect.frameCount * effect.ticksPerFrame)
            {
               effect.active = false;
               effect.sheet = null;
            }
            // Velocities grow by 0.6% per tick while x and y shift back by half the growth, so x +
            // velocityX/2 stays fixed. For example, velocityX 32 becomes 32.192 and x moves back
            // 0.096; alpha fades by 1% per tick.
            if (effect.growing)
            {
               effect.x += effect.velocityX * 0.5F;
               effect.y += effect.velocityY * 0.5F;
               effect.velocityX *= 1.006F;
               effect.velocityY *= 1.006F;
               effect.x -= effect.velocityX * 0.5F;
               effect.y -= effect.velocityY * 0.5F;
               effect.alpha *= 0.99F;
            }
         }
      }
   }

   public static void drawAll(int cameraX, int cameraY)
   {
      Iterator iter = pool.iterator();
      while (iter.hasNext())
      {
         SpriteEffect effect = (SpriteEffect) iter.next();
         if (effect.active)
         {
            float drawX = effect.x + cameraX;
            float drawY = effect.y + cameraY;
            boolean tinted = false;
            // Color is set only when tint or alpha differs from opaque white, and it is reset to
            // white afterwards so later drawing is unaffected.
            if ((effect.tintR != 1.0F) || (effect.tintG != 1.0F) || (effect.tintB != 1.0F) || (effect.alpha < 1.0F))
            {
               float r = effect.tintR;
               float g = effect.tintG;
               float b = effect.tintB;
               float a = effect.alpha;
               GL11.glColor4f(r, g, b, a);
               tinted = true;
            }
            // With ticksPerFrame 4, frame 13 shows index 3; reversed with 8 frames, it shows 8 - 3
            // - 1 = 4.
            int frameIdx = effect.frame / effect.ticksPerFrame;
            if (effect.reversed)
            {
               frameIdx = effect.frameCount - frameIdx - 1;
            }
            // Sheets with more than one row are addressed as a row-major grid: index 7 in a
            // 3-column sheet is column 1, row 2.
            if ((effect.sheet.rows > 1) && (effect.sheet.columns > 0))
            {
               effect.sheet.drawRegion(frameIdx % effect.sheet.columns, frameIdx / effect.sheet.columns, drawX, drawY, false, effect.velocityX, effect.velocityY);
            }
            else
            {
               effect.sheet.drawSprite(frameIdx, drawX, drawY, false, effect.velocityX, effect.velocityY);
            }
            if (tinted)
            {
               GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            }
         }
      }
   }

   public static void initPool()
   {
      pool = new ArrayList();
   }

   /**
    * Convenience form that takes the velocities from the texture's tile size.
    */
   public static SpriteEffect spawn(Texture2 tex, int startX, int startY, float speed, int numFrames, int speedDivider, float transparency, boolean decelerating, boolean playBackwards, boolean useMinimapLayer)
   {
      return spawnFull(tex, startX, startY, speed, numFrames, speedDivider, transparency, decelerating, false, tex.tileWidth, tex.tileHeight, useMinimapLayer);
   }

   /**
    * Returns the activated effect so the caller can adjust public fields such as the tint, which
    * starts at 1 on every channel.
    */
   public static SpriteEffect spawnFull(Texture2 tex, int startX, int startY, float speed, int numFrames, int speedDivider, float transparency, boolean decelerating, boolean playBackwards, int velX, int velY, boolean useMinimapLayer)
   {
      SpriteEffect effect = null;
      Iterator iter = pool.iterator();
      while (iter.hasNext())
      {
         SpriteEffect poolEffect = (SpriteEffect) iter.next();
         if (!poolEffect.active)
         {
            effect = poolEffect;
            break;
         }
      }
      if (effect == null)
      {
         effect = new SpriteEffect();
         pool.add(effect);
      }
      effect.sheet = tex;
      effect.frame = 0;
      effect.x = startX;
      effect.y = startY;
      effect.active = true;
      effect.frameDuration = speed;
      effect.frameCount = numFrames;
      effect.ticksPerFrame = speedDivider;
      effect.alpha = transparency;
      effect.velocityX = velX;
      effect.velocityY = velY;
      effect.growing = decelerating;
      effect.reversed = playBackwards;
      effect.worldLayer = useMinimapLayer;
      effect.tintR = 1.0F;
      effect.tintG = 1.0F;
      effect.tintB = 1.0F;
      return effect;
   }
}
