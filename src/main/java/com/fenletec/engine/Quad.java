package com.fenletec.engine;

/**
 * One textured quad queued in a QuadBatch until the batch compiles its display list.
 */
final class Quad {
   float x;
   float y;
   float width;
   float height;
   float texX;
   float texY;
   float texWidth;
   float texHeight;
   boolean flipped;

   /**
    * The batch is taken but not kept; the quad holds only its place, its texture rectangle and the
    * flip flag.
    */
   Quad(QuadBatch batch, float x, float y, float width, float height, float texX, float texY, float texWidth, float texHeight, boolean flipped) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.texX = texX;
      this.texY = texY;
      this.texWidth = texWidth;
      this.texHeight = texHeight;
      this.flipped = flipped;
   }
}
