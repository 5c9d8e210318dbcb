/*
 * Recycles Task objects: tasks lists every task created or loaded since clearAll, while tasksById
 * maps the ids currently handed out. acquire takes ids from a rising counter and reuses a done
 * task before asking the subclass's create for a new one. release drops the mapping and marks the
 * task done, leaving it listed. save and load stream the counter and the mapped tasks through
 * update and readTask.
 */
package com.fenletec.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class TaskPool {
   private ArrayList tasks = new ArrayList();
   private HashMap tasksById = new HashMap();
   private int nextId = 0;

   public void clearAll() {
      this.tasks.clear();
      this.tasksById.clear();
      this.nextId = 0;
   }

   /**
    * The task stays in tasks, where acquire can find and reuse it.
    */
   public final void release(Task t) {
      this.tasksById.remove(t.slot);
      t.done = true;
   }

   /**
    * Negative ids give null without a lookup, as do ids with no mapping.
    */
   public final Task getById(int id) {
      return id < 0 ? null : (Task)this.tasksById.get(id);
   }

   public final Task acquire() {
      // The counter rises even when a task is recycled; only clearAll and load set it back.
      int id = this.nextId++;
      Task t = null;

      // reuse a finished task before creating a new one
      for(Iterator it = this.tasks.iterator(); it.hasNext(); ) {
         Task ti;
         if ((ti = (Task)it.next()).done) {
            t = ti;
            t.slot = id;
            break;
         }
      }

      // No done task was found, so the subclass builds one and it is appended at the end of the
      // list.
      if (t == null) {
         int index = this.tasks.size();
         t = this.create(id);
         this.tasks.add(index, t);
      }

      this.tasksById.put(id, t);
      return t;
   }

   public abstract Task create(int id);

   public abstract Task readTask(ByteStream in, int at);

   /**
    * Order written: counter, mapped-task count, then each mapped task's update; load reads them in
    * the same order.
    */
   public final void save(ByteStream w) {
      w.writeInt(this.nextId);
      w.writeInt(this.tasksById.size());
      Iterator it = this.tasksById.values().iterator();

      while(it.hasNext()) {
         Task t;
         (t = (Task)it.next()).update(w);
      }

   }

   public final void load(ByteStream r, int at) {
      this.nextId = r.readInt();
      int n = r.readInt();

      for(int i = 0; i < n; ++i) {
         Task task;
         // Null results are skipped, and loaded tasks are added to whatever the pool already
         // holds.
         if ((task = this.readTask(r, at)) != null) {
            this.tasks.add(task);
            this.tasksById.put(task.slot, task);
         }
      }

   }

   public void updateAll() {
      Iterator it = this.tasks.iterator();

      while(true) {
         Task t;
         do {
            if (!it.hasNext()) {
               return;
            }
         } while((t = (Task)it.next()).done);

         t.reset();
      }
   }

   public final Iterator taskIterator() {
      return this.tasks.iterator();
   }

   // The names the rosters' callers use for the members above.
   public final Task allocate() {
      return this.acquire();
   }

   public final Task get(int id) {
      return this.getById(id);
   }

   public final Iterator iterator() {
      return this.taskIterator();
   }

   public final Iterator iterate() {
      return this.taskIterator();
   }

   public void update() {
      this.updateAll();
   }

   public void clear() {
      this.clearAll();
   }

   /**
    * Gives null when every task is done; otherwise it draws random list positions until one holds
    * a task whose done flag is false.
    */
   public final Task pickRandomIdle() {
      int count = 0;

      Task picked;
      for(Iterator it = this.tasks.iterator(); it.hasNext(); ) {
         if (!((Task)it.next()).done) {
            ++count;
         }
      }

      if (count > 0) {
         // keep drawing until a task that is still running comes up
         while((picked = (Task)this.tasks.get(Utils.randomInRange(0, this.tasks.size() - 1))).done) {
         }

         return picked;
      } else {
         return null;
      }
   }
}
