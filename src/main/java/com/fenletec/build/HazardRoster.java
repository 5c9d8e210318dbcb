/*
 * A task pool whose entries are Raider objects. When loading, readTask reads an int identifier
 * from the stream to create the Raider, and the Raider then reads the rest of its state.
 */
package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.world.building.Raider;

public final class HazardRoster extends TaskPool {
   @Override
    public final Task create(int i) {
      return new Raider(i);
   }

   @Override
    public final Task readTask(ByteStream stream, int i) {
            Raider raider;
      (raider = (Raider)this.create(stream.readInt())).readState(stream);
      return raider;
   }
}
