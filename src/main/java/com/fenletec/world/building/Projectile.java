/*
 * Moves one pooled projectile in a straight line at a fixed speed per tick and resolves its hit on
 * arrival. launch converts tile positions to world pixels, records the shooter, the shooting
 * building and the aimed tile or unit, and turns the direction into a per-tick step. Each reset
 * call then advances one step. Once the travelled distance reaches the path length, reset applies
 * damage, spawns an impact effect for kinds 1 and 2, and hands the object back to
 * CityState.projectiles. interpolate gives the arc height, and update and load save and restore
 * the flight state.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.Ability;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Task;

// A projectile in flight towards a building or unit.
public final class Projectile extends Task {

   public float x;
   public float y;
   private float length;
   public float dx;
   public float dy;
   public float progress;
   private float fromValue;
   private float toValue;
   private float delta;
   public float speed;
   private int fromIndex;
   private int toIndex;
   private int sourceIndex;
   private int sourceX;
   private int sourceY;
   private int targetX;
   private int targetY;
   public int kind;
   public int ticks;
   public static final Color shadowColour = Color.fromFloats(0.75F, 0.75F, 0.75F, 1.0F);

   public Projectile(int slot) {
      super(slot);
   }

   public final void launch(
      int kind, int startHeight, int peakHeight, int endHeight, float speed, float fromX, float fromY, Person shooter, Building shooterBuilding, Person targetUnit, int targetTileX, int targetTileY
   ) {
      // Positions become world pixels at tile centres, tile * 72 + 36, with the fractional start
      // rounded; fromX 1.5 gives 108 + 36 = 144.
      int startX = (int)(fromX * 72.0F + 0.5F) + 36;
      int startY = (int)(fromY * 72.0F + 0.5F) + 36;
      this.kind = kind;
      this.ticks = 0;
      if (targetUnit != null) {
         this.sourceX = targetUnit.tileX;
         this.sourceY = targetUnit.tileY;
         // Aim at the next tile when the target is more than halfway through a step.
         if (targetUnit.isMoving() && targetUnit.walkStep < targetUnit.getStepTicks() / 2) {
            this.sourceX = this.sourceX + GameTables.neighborDx[targetUnit.moveDir];
            this.sourceY = this.sourceY + GameTables.neighborDy[targetUnit.moveDir];
         }

         // For a unit shot, sourceIndex holds the target's slot and targetX/targetY are -1. A tile
         // shot stores -1 as sourceIndex and the tile in both coordinate pairs.
         this.sourceIndex = targetUnit.slot;
         this.targetX = -1;
         this.targetY = -1;
      } else {
         this.sourceX = targetTileX;
         this.sourceY = targetTileY;
         this.sourceIndex = -1;
         this.targetX = targetTileX;
         this.targetY = targetTileY;
      }

      int endX = this.sourceX * 72 + 36;
      int endY = this.sourceY * 72 + 36;
      this.dx = (float)(endX - startX);
      this.dy = (float)(endY - startY);
      this.length = (float)Math.sqrt((double)(this.dx * this.dx + this.dy * this.dy));
      // When start and end coincide, the length is 0 and nothing below runs, so done and the
      // previous step and heights stay as they were.
      if (this.length != 0.0F) {
         this.done = false;
         if (shooter != null) {
            this.fromIndex = shooter.slot;
            // The shooter's fleeing flag stays set until reset clears it on arrival.
            shooter.fleeing = true;
         } else {
            this.fromIndex = -1;
         }

         if (shooterBuilding != null) {
            this.toIndex = shooterBuilding.slot;
         } else {
            this.toIndex = -1;
         }

         this.x = (float)startX;
         this.y = (float)startY;
         this.fromValue = (float)startHeight;
         this.toValue = (float)endHeight;
         // delta is the peak measured from the start height; interpolate uses it for the bulge of
         // the arc.
         this.delta = (float)(peakHeight - startHeight);
         // dx and dy are scaled to a length of speed: a 144-pixel flight along x at speed 8 steps
         // 8 pixels per tick and arrives after 18 ticks.
         this.dx = this.dx * speed / this.length;
         this.dy = this.dy * speed / this.length;
         this.speed = speed;
         this.progress = 0.0F;
      }
   }

   @Override
   public final void reset() {
      this.ticks++;
      // progress counts the distance travelled, so arrival is judged by distance, not by comparing
      // positions.
      this.progress += this.speed;
      this.x += this.dx;
      this.y += this.dy;
      if (this.progress >= this.length) {
         // The building and the shooter are looked up again by slot on arrival; either lookup may
         // give null, and each use checks for it.
         Building building = CityState.getBuilding(this.toIndex);
         Person shooter;
         if ((shooter = CityState.getTroop(this.fromIndex)) != null) {
            shooter.fleeing = false;
         }

         Person target;
         // A unit shot does nothing if the target no longer exists. An area-attack shooter or an
         // area-attack building damages the 3-by-3 tiles around the aimed tile. Otherwise the
         // target is hit only if it still stands on the aimed tile, so one that has moved on is
         // missed.
         if (this.sourceIndex >= 0) {
            if ((target = CityState.getTroop(this.sourceIndex)) != null) {
               if (shooter != null && UnitType.canAttackTarget(shooter.kind, Ability.areaAttack)) {
                  Diplomacy.damageArea(shooter, null, this.sourceX - 1, this.sourceY - 1, this.sourceX + 1, this.sourceY + 1);
               } else if (building != null && building.buildingType == BuildingTypes.areaAttackBuilding) {
                  Diplomacy.damageArea(null, building, this.sourceX - 1, this.sourceY - 1, this.sourceX + 1, this.sourceY + 1);
               } else if (target.tileX == this.sourceX && target.tileY == this.sourceY) {
                  target.hit(shooter, building);
               }
            }
         } else if (this.targetX >= 0) {
            Diplomacy.hitTile(shooter, this.targetX, this.targetY, building);
         }

         int worldX;
         int worldY;
         if (this.kind == 1) {
            worldX = this.sourceX * 72 + 36;
            worldY = this.sourceY * 72 + 36;
            // World to screen: tile (1, 0) is world (108, 36), which gives screenX (72 + originX)
            // / 2 and screenY 144 * 36 / 144 - 36 = 0.
            int screenX = (worldX - worldY + Diplomacy.originX) / 2;
            int screenY = (worldY + worldX) * 36 / 144 - 36;
            // The explosion is drawn at twice its tile size and shifted back by one full tile so
            // it stays centred on the point.
            SpriteEffect.spawnFull(
               Textures.explosionFrames,
               screenX - Textures.explosionFrames.tileWidth,
               screenY - Textures.explosionFrames.tileHeight,
               0.0F,
               8,
               4,
               1.0F,
               true,
               false,
               Textures.explosionFrames.tileWidth << 1,
               Textures.explosionFrames.tileHeight << 1,
               false
            );
            // The sound plays only when the tile is visible.
            if (Diplomacy.isTileVisible(this.sourceX, this.sourceY)) {
               ColorMap.spellSounds[2].play(Diplomacy.soundVolume(100.0));
            }
         } else if (this.kind == 2) {
            worldX = this.sourceX * 72 + 36;
            worldY = this.sourceY * 72 + 36;
            int screenX = (worldX - worldY + Diplomacy.originX) / 2;
            int screenY = (worldY + worldX) * 36 / 144 - 36;
            // The spell effect keeps its native size, so it is shifted by half a tile to centre
            // it.
            SpriteEffect.spawnFull(
               Textures.spellEffectFrames[0],
               screenX - Textures.spellEffectFrames[0].tileWidth / 2,
               screenY - Textures.spellEffectFrames[0].tileHeight / 2,
               0.0F,
               14,
               3,
               1.0F,
               true,
               false,
               Textures.spellEffectFrames[0].tileWidth,
               Textures.spellEffectFrames[0].tileHeight,
               false
            );
            if (Diplomacy.isTileVisible(this.sourceX, this.sourceY)) {
               ColorMap.spellSounds[4].play(Diplomacy.soundVolume(100.0));
            }
         }

         // Returns the object to the projectile pool once the hit and effects are done.
         CityState.projectiles.release(this);
      }
   }

   // Height on a parabolic arc after the given distance travelled.
   public final float interpolate(float distance) {
      // Blends linearly from start to end height and adds a parabola that is 0 at both ends and
      // delta at mid-flight: start 10, peak 30, end 10 and length 100 give 10 + 4 * 20 * 50 * 0.5
      // / 100 = 30 at distance 50.
      float fraction = distance / this.length;
      float base = fraction * this.toValue + (1.0F - fraction) * this.fromValue;
      return 4.0F * this.delta * distance * (1.0F - distance / this.length) / this.length + base;
   }

   @Override
   public final void update(ByteStream stream) {
      // load starts at x and does not read back this slot int; every other field follows load's
      // order exactly.
      stream.writeInt(this.slot);
      stream.writeFloat(this.x);
      stream.writeFloat(this.y);
      stream.writeFloat(this.length);
      stream.writeFloat(this.dx);
      stream.writeFloat(this.dy);
      stream.writeFloat(this.progress);
      stream.writeFloat(this.fromValue);
      stream.writeFloat(this.toValue);
      stream.writeFloat(this.delta);
      stream.writeFloat(this.speed);
      stream.writeInt(this.fromIndex);
      stream.writeInt(this.toIndex);
      stream.writeInt(this.sourceIndex);
      stream.writeInt(this.sourceX);
      stream.writeInt(this.sourceY);
      stream.writeInt(this.targetX);
      stream.writeInt(this.targetY);
      stream.writeInt(this.kind);
      stream.writeInt(this.ticks);
   }

   public final void load(ByteStream stream) {
      // Clearing done lets the restored projectile keep moving.
      this.done = false;
      this.x = stream.readFloat();
      this.y = stream.readFloat();
      this.length = stream.readFloat();
      this.dx = stream.readFloat();
      this.dy = stream.readFloat();
      this.progress = stream.readFloat();
      this.fromValue = stream.readFloat();
      this.toValue = stream.readFloat();
      this.delta = stream.readFloat();
      this.speed = stream.readFloat();
      this.fromIndex = stream.readInt();
      this.toIndex = stream.readInt();
      this.sourceIndex = stream.readInt();
      this.sourceX = stream.readInt();
      this.sourceY = stream.readInt();
      this.targetX = stream.readInt();
      this.targetY = stream.readInt();
      this.kind = stream.readInt();
      this.ticks = stream.readInt();
   }
}
