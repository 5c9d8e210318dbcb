/*
 * Pooled work item: slot holds its id, and done, true from construction, marks it free for reuse.
 */
package com.fenletec.engine;

public abstract class Task {
   public int slot;
   public boolean done;

   public Task(int index) {
      this.slot = index;
      this.done = true;
   }

   public abstract void update(ByteStream out);

   public void reset() {
   }
}
