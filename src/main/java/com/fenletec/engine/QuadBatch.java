/*
 * Collects textured rectangles through addQuad and, on the first draw that finds any queued, packs
 * their corner positions and texture coordinates into two float buffers. It records one draw of
 * them into a display list, and from then on replays only that list. The queue is emptied at
 * compile time, so quads added afterwards are not drawn until clear deletes the list and the batch
 * is rebuilt.
 */
package com.fenletec.engine;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class QuadBatch {
   /**
    * -1 means no compiled list; while it stays -1 an empty queue draws nothing and later additions
    * are still picked up.
    */
   private int displayList = -1;
   private ArrayList quads = new ArrayList();

   // Compiles the queued quads into a display list on first use, then replays it.
   public final void draw(int textureId) {
      Texture2.bind(textureId);
      if (this.displayList == -1) {
         int size;
         if ((size = this.quads.size()) > 0 && this.displayList == -1) {
            FloatBuffer vboVertexHandle = BufferUtils.createFloatBuffer(size << 3);
            FloatBuffer vboTextureHandle = BufferUtils.createFloatBuffer(size << 3);
            float[] vertices = new float[8];
            Iterator iterator = this.quads.iterator();

            while (iterator.hasNext()) {
               Quad q = (Quad)iterator.next();
               // Corners go top-left, top-right, bottom-right, bottom-left; for x=10, y=20,
               // width=5, height=8 that is (10,20), (15,20), (15,28), (10,28).
               vertices[0] = q.x;
               vertices[1] = q.y;
               vertices[2] = q.x + q.width;
               vertices[3] = q.y;
               vertices[4] = q.x + q.width;
               vertices[5] = q.y + q.height;
               vertices[6] = q.x;
               vertices[7] = q.y + q.height;
               vboVertexHandle.put(vertices);
               // Flipping swaps only the u values, so corners 0 and 3 take texX+texWidth and
               // corners 1 and 2 take texX; v is the same either way.
               if (q.flipped) {
                  vertices[2] = q.texX;
                  vertices[0] = q.texX + q.texWidth;
                  vertices[6] = q.texX + q.texWidth;
                  vertices[4] = q.texX;
               } else {
                  vertices[0] = q.texX;
                  vertices[2] = q.texX + q.texWidth;
                  vertices[4] = q.texX + q.texWidth;
                  vertices[6] = q.texX;
               }

               vertices[1] = q.texY;
               vertices[3] = q.texY;
               vertices[5] = q.texY + q.texHeight;
               vertices[7] = q.texY + q.texHeight;
               vboTextureHandle.put(vertices);
            }

            vboVertexHandle.position(0);
            vboTextureHandle.position(0);
            this.displayList = GL11.glGenLists(1);
            GL11.glNewList(this.displayList, 4864);
            GL11.glVertexPointer(2, 0, vboVertexHandle);
            GL11.glTexCoordPointer(2, 0, vboTextureHandle);
            // Four vertices per quad, matching the eight floats (four x,y pairs) allocated per
            // quad above.
            GL11.glDrawArrays(7, 0, size << 2);
            GL11.glEndList();
            this.quads.clear();
         }
      }

      if (this.displayList != -1) {
         GL11.glCallList(this.displayList);
      }

   }

   /**
    * Deletes the GL list before forgetting it, so the next draw recompiles from whatever was added
    * since.
    */
   public final void clear() {
      if (this.displayList != -1) {
         GL11.glDeleteLists(this.displayList, 1);
         this.displayList = -1;
      }

      this.quads.clear();
   }

   public final void addQuad(float x, float y, float width, float height, float texX, float texY, float texWidth, float texHeight, boolean flipHorizontally) {
      this.quads.add(new Quad(this, x, y, width, height, texX, texY, texWidth, texHeight, flipHorizontally));
   }
}
