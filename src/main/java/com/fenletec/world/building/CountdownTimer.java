/*
 * Tracks one timed state. start records a state, a value and the current tick. remaining scales
 * that value down as ticks pass and reaches zero when the duration runs out. save and the stream
 * constructor use the same order: a byte, then two ints.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.data.Tech;
import com.fenletec.engine.ByteStream;

// A timed event carrying a state and the tick it started at.
public final class CountdownTimer {

   public byte state;
   private int startValue;
   private int startTick;

   public CountdownTimer() {
      this.state = -1;
   }

   public final void start(byte state, int value) {
      this.state = state;
      this.startValue = value;
      this.startTick = CityState.getTick();
   }

   public final boolean isActive() {
      return this.state != -1;
   }

   public final int remaining() {
      // State 13 keeps the full value. Other states lose value in proportion to the ticks left,
      // rounded to nearest: with no bonus the duration is 86400, so value 10 after 43200 ticks
      // gives 43200 * 10 / 86400 + 0.5, which is 5.
      if (this.state == 13) {
         return this.startValue;
      } else {
         int left;
         if ((left = totalDuration() - CityState.getTick() + this.startTick) > 0) {
            float scaled = (float)(left * this.startValue) / totalDuration();
            return (int)(scaled + 0.5F);
         } else {
            return 0;
         }
      }
   }

   /**
    * The duration is read again on every call, so a change to the bonus percentage moves the
    * remaining share of a running timer; a bonus of 50 gives 129600.
    */
   private static int totalDuration() {
      return 86400 * (100 + Tech.getCurrentValue(Tech.durationBonus)) / 100;
   }

   public final void save(ByteStream stream) {
      stream.writeByte(this.state);
      stream.writeInt(this.startValue);
      stream.writeInt(this.startTick);
   }

   public CountdownTimer(ByteStream stream) {
      this.state = stream.readByte();
      this.startValue = stream.readInt();
      this.startTick = stream.readInt();
   }

   public static boolean isPausedState(byte state) {
      return state == 0 || state == 7;
   }
}
