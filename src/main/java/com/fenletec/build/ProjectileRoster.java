/*
 * A task pool of Projectile objects. readTask takes the next int in the stream as the projectile's
 * identifier, and the new projectile then loads its remaining state from the same stream.
 */
package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.world.building.Projectile;

public final class ProjectileRoster extends TaskPool {
   @Override
    public final Task create(int i) {
      return new Projectile(i);
   }

   @Override
    public final Task readTask(ByteStream stream, int i) {
            Projectile projectile;
      (projectile = (Projectile)this.create(stream.readInt())).load(stream);
      return projectile;
   }
}
