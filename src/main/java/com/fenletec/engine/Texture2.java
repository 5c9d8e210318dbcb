/*
 * Loads sprite-sheet images and draws their tiles, plus filled rectangles, lines and outlines,
 * through immediate-mode OpenGL calls. A sheet is either one whole GL texture cut into a
 * column-by-row grid (the dummy path through Slick's TextureLoader, or the Color-array
 * constructor), or is split tile by tile by loadAtlas and placeSprite. That split trims each
 * tile's transparent border and copies it into TextureAtlas objects shared in the static atlases
 * list. init must run before any atlas load creates that list, updateAtlasIds passes each atlas
 * its list index through upload, and drawRegion maps a tile to texture coordinates by whichever
 * layout the sheet uses. A static bound-texture cache and a static scale, set by pushScale and
 * read by the visibility test, are shared by every instance.
 */
package com.fenletec.engine;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;
import org.newdawn.slick.util.ResourceLoader;

public class Texture2 {
   /**
    * Current uniform scale from pushScale; inView multiplies coordinates by it, and it is 1.0
    * outside a pushScale/popScale pair.
    */
   protected static float scale;
   /**
    * Shared by every atlas-loaded sheet and filled in creation order; it is created only by init,
    * so init must run before the first atlas load.
    */
   private static ArrayList atlases;
   /**
    * The id last passed to glBindTexture through bind or unbind; -1 after init so the first real
    * bind always reaches GL. Any bind that bypasses bind/unbind leaves this cache stale, and bind
    * may then skip a needed call.
    */
   private static int boundTexture;
   /**
    * Own GL texture for whole-texture sheets; loadAtlas sets it to -1, release sets it back to -1,
    * and drawRegion draws nothing from a whole-texture sheet while it is -1.
    */
   public int textureId;
   private int imageWidth;
   private int imageHeight;
   /**
    * For atlas sheets loadAtlas fixes these at 1024, the divisor that turns atlas pixel offsets
    * into texture coordinates.
    */
   public int textureWidth;
   public int textureHeight;
   public int columns;
   public int rows;
   public int tileWidth;
   public int tileHeight;
   /**
    * Indexed [column][row]. A null array means whole-texture mode; a null entry means that tile
    * was fully transparent or could not be placed, and drawRegion skips it.
    */
   private TextureAtlas[][] atlasRefs;
   /**
    * Top-left pixel of each trimmed tile inside its atlas, copied from the region allocate
    * returns.
    */
   private int[][] offsetX;
   private int[][] offsetY;
   /**
    * Transparent margin cut from the tile's left and top, and the size of what remains, in source
    * pixels; drawRegion uses them to put the trimmed quad where the untrimmed tile would be.
    */
   private int[][] trimLeft;
   private int[][] trimTop;
   private int[][] trimmedWidth;
   private int[][] trimmedHeight;

   public static void init() {
      atlases = new ArrayList();
      boundTexture = -1;
   }

   /**
    * dummy selects the whole-texture path: the image becomes one texture and tiles are cut from it
    * by grid. A failure is only logged, and the size fields that drawRegion checks stay 0, so
    * nothing is drawn for this sheet.
    */
   public Texture2(String file, int columns, int rows, boolean dummy) {
      if (dummy) {
         this.columns = columns;
         this.rows = rows;
         this.atlasRefs = null;
         Log.write("loading dummy: " + file);

         try {
            Texture e = TextureLoader.getTexture("PNG", ResourceLoader.getResourceAsStream(file));
            this.textureId = e.getTextureID();
            this.imageWidth = e.getImageWidth();
            this.imageHeight = e.getImageHeight();
            this.textureWidth = e.getTextureWidth();
            this.textureHeight = e.getTextureHeight();
            // Binding first makes the glTexParameteri calls below apply to this texture.
            bind(this.textureId);
            byte[] data1 = e.getTextureData();
            ByteBuffer data = ByteBuffer.allocateDirect(data1.length);
            data.put(data1);
            data.rewind();
            GL11.glTexParameteri(3553, 10241, 9729);
            GL11.glTexParameteri(3553, 10240, 9729);
            GL11.glTexParameteri(3553, 10242, 33071);
            GL11.glTexParameteri(3553, 10243, 33071);
            // Tile size comes from the image size, while drawRegion divides by the texture size to
            // get texture coordinates.
            this.tileWidth = this.imageWidth / this.columns;
            this.tileHeight = this.imageHeight / this.rows;
            Log.write("loaded");
         } catch (Exception ex) {
            Log.write("error: " + ex.toString());
         }
      } else {
         this.loadAtlas(file, columns, rows);
      }

   }

   /**
    * Decodes the whole PNG into one RGBA buffer, then hands every grid cell to placeSprite. A
    * decode failure returns with atlasRefs null and textureId -1; an image over 1024 on either
    * side is also left with atlasRefs null. In both cases drawRegion draws nothing for the sheet.
    */
   private void loadAtlas(String file, int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      this.textureWidth = 1024;
      this.textureHeight = 1024;
      this.textureId = -1;
      Log.write("loading: " + file);
      boolean loaded = false;

      ByteBuffer data;
      try {
         InputStream e = Texture2.class.getResourceAsStream("/" + file);
         PNGDecoder decoder = new PNGDecoder(e);
         this.imageWidth = decoder.getWidth();
         this.imageHeight = decoder.getHeight();
         // A size that isn't a multiple of the grid is only reported; the integer division below
         // drops the leftover pixels, so 100 pixels wide with 3 columns gives 33-pixel tiles and
         // ignores the last pixel column.
         if (this.imageWidth % columns != 0 || this.imageHeight % rows != 0) {
            System.out.println("Image size is invalid: " + file);
         }

         this.tileWidth = this.imageWidth / this.columns;
         this.tileHeight = this.imageHeight / this.rows;
         data = ByteBuffer.allocateDirect(4 * this.imageWidth * this.imageHeight);
         // Four bytes per pixel with a row stride of imageWidth*4; flip then sets the limit to the
         // bytes written and the position back to 0 for the reads in placeSprite.
         decoder.decode(data, this.imageWidth << 2, PNGDecoder.Format.RGBA);
         data.flip();
         e.close();
      } catch (Exception ex) {
         Log.write("can\'t load: " + file + ", " + ex.toString());
         return;
      }

      if (this.imageWidth <= 1024 && this.imageHeight <= 1024) {
         this.atlasRefs = new TextureAtlas[columns][rows];
         this.offsetX = new int[columns][rows];
         this.offsetY = new int[columns][rows];
         this.trimLeft = new int[columns][rows];
         this.trimTop = new int[columns][rows];
         this.trimmedWidth = new int[columns][rows];
         this.trimmedHeight = new int[columns][rows];

         for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
               // Tile (col,row) starts at pixel (col*tileWidth, row*tileHeight); with 32-pixel
               // tiles, tile (2,1) starts at (64,32).
               loaded = placeSprite(this.atlasRefs, this.offsetX, this.offsetY, this.trimLeft, this.trimTop, this.trimmedWidth, this.trimmedHeight, col, row, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, this.imageWidth, this.imageHeight, data);
               if (!loaded) {
                  // A tile that fails stays null so drawRegion skips it instead of reading offsets
                  // that were never set.
                  this.atlasRefs[col][row] = null;
                  System.out.println("Can\'t add sprite to texture atlas! (" + file + "), " + col + ", " + row);
               }
            }
         }
      } else {
         System.out.println("Image is too big!");
         this.atlasRefs = null;
      }

      Log.write("loaded");
      // When GameWindow.finished is set, a frame is rendered after each sheet load, as
      // updateAtlasIds also does after each atlas.
      if (GameWindow.finished) {
         GameWindow.renderFrame(true);
      }

   }

   // Trims the fully transparent border of one tile and copies the rest into the first atlas with room,
   // creating a new atlas when none fits.
   private static boolean placeSprite(TextureAtlas[][] atlasRefs, int[][] offsetX, int[][] offsetY, int[][] trimLeft, int[][] trimTop, int[][] trimmedWidth, int[][] trimmedHeight, int col, int row, int fromX, int fromY, int tileWidth, int tileHeight, int imageWidth, int imageHeight, ByteBuffer data) {
      // left, right, top and bottom end up as the first and last columns and rows, relative to the
      // tile, that hold a pixel with nonzero alpha.
      int left = 0;
      int top = 0;
      int right = 0;
      int bottom = 0;
      boolean found = false;

      int x;
      int y;
      boolean filled;
      for (x = 0; x < tileWidth; ++x) {
         found = false;

         for (y = 0; y < tileHeight; ++y) {
            // Byte 3 of each RGBA pixel is its alpha; with imageWidth 64, fromX 32, fromY 0, x 1
            // and y 2, the pixel index is 33 + 128 = 161 and the alpha byte is at 647.
            data.position(4 * (fromX + x + (fromY + y) * imageWidth) + 3);
            filled = data.get() != 0;
            if (filled) {
               found = true;
               break;
            }
         }

         if (found) {
            left = x;
            break;
         }
      }

      // No column with any nonzero alpha means the whole tile is transparent, so nothing is stored
      // and the caller nulls its entry.
      if (!found) {
         return false;
      } else {
         found = false;

         // Scanning from the right edge inward finds the last such column; left 4 and right 23
         // give spriteWidth 20.
         for (x = tileWidth - 1; x >= 0; --x) {
            found = false;

            for (y = 0; y < tileHeight; ++y) {
               data.position(4 * (fromX + x + (fromY + y) * imageWidth) + 3);
               filled = data.get() != 0;
               if (filled) {
                  found = true;
                  break;
               }
            }

            if (found) {
               right = x;
               break;
            }
         }

         if (!found) {
            return false;
         } else {
            int spriteWidth = right - left + 1;
            if (spriteWidth <= 0) {
               return false;
            } else {
               found = false;

               // Rows are scanned the same way, top down for top and bottom up for bottom.
               for (y = 0; y < tileHeight; ++y) {
                  found = false;

                  for (x = 0; x < tileWidth; ++x) {
                     data.position(4 * (fromX + x + (fromY + y) * imageWidth) + 3);
                     filled = data.get() != 0;
                     if (filled) {
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     top = y;
                     break;
                  }
               }

               if (!found) {
                  return false;
               } else {
                  found = false;

                  for (y = tileHeight - 1; y >= 0; --y) {
                     found = false;

                     for (x = 0; x < tileWidth; ++x) {
                        data.position(4 * (fromX + x + (fromY + y) * imageWidth) + 3);
                        filled = data.get() != 0;
                        if (filled) {
                           found = true;
                           break;
                        }
                     }

                     if (found) {
                        bottom = y;
                        break;
                     }
                  }

                  if (!found) {
                     return false;
                  } else {
                     // From here on tileHeight holds the trimmed height, so the original tile
                     // height is no longer available in this method.
                     tileHeight = bottom - top + 1;
                     if (tileHeight <= 0) {
                        return false;
                     } else {
                        trimLeft[col][row] = left;
                        trimTop[col][row] = top;
                        trimmedWidth[col][row] = spriteWidth;
                        trimmedHeight[col][row] = tileHeight;
                        // First fit: the trimmed pixels go into the earliest atlas whose allocate
                        // returns a region, and that region's offsets are recorded.
                        Iterator iterator = atlases.iterator();

                        while (iterator.hasNext()) {
                           TextureAtlas region1 = (TextureAtlas)iterator.next();
                           Tutorial region2;
                           if ((region2 = region1.allocate(fromX + left, fromY + top, spriteWidth, tileHeight, imageWidth, imageHeight, data)) != null) {
                              atlasRefs[col][row] = region1;
                              offsetX[col][row] = region2.offsetX;
                              offsetY[col][row] = region2.offsetY;
                              return true;
                           }
                        }

                        // A new atlas is created and kept in the list only when none has room; if
                        // allocate still refuses the sprite, false is returned and the empty atlas
                        // stays.
                        TextureAtlas newAtlas = new TextureAtlas();
                        atlases.add(newAtlas);
                        Log.write("created atlas: " + atlases.size());
                        Tutorial newRegion = null;
                        if ((newRegion = newAtlas.allocate(fromX + left, fromY + top, spriteWidth, tileHeight, imageWidth, imageHeight, data)) != null) {
                           atlasRefs[col][row] = newAtlas;
                           offsetX[col][row] = newRegion.offsetX;
                           offsetY[col][row] = newRegion.offsetY;
                           return true;
                        } else {
                           return false;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Builds a whole-texture sheet from a Color grid indexed [x][y], padding it into a buffer sized
    * by Utils.nextPowerOfTwo of each side. An oversized result is only reported; the texture is
    * still created.
    */
   public Texture2(int width, int height, Color[][] data, int columns, int rows) {
      this.imageWidth = width;
      this.imageHeight = height;
      this.columns = columns;
      this.rows = 1;
      this.tileWidth = this.imageWidth / this.columns;
      this.tileHeight = this.imageHeight / this.rows;
      this.textureId = -1;
      this.atlasRefs = null;
      this.textureWidth = Utils.nextPowerOfTwo(this.imageWidth);
      this.textureHeight = Utils.nextPowerOfTwo(this.imageHeight);
      if (this.textureWidth > 1024 || this.textureHeight > 1024) {
         System.out.println("Image is too big!");
      }

      // allocateDirect zero-fills, so texels outside the image stay all zero.
      ByteBuffer dataBB = ByteBuffer.allocateDirect((this.textureWidth * this.textureHeight) << 2);

      for (int x = 0; x < this.imageWidth; ++x) {
         for (int y = 0; y < this.imageHeight; ++y) {
            // The row stride is textureWidth, not imageWidth, so each image row starts a padded
            // texture row: pixel (x,y) starts at byte (y*textureWidth + x)*4.
            dataBB.position(((y * this.textureWidth + x) << 2));
            Color c = data[x][y];
            dataBB.put(c.rgba);
         }
      }

      this.textureId = GL11.glGenTextures();
      bind(this.textureId);
      // Rewinding before glTexImage2D makes GL read from the buffer's start rather than from just
      // past the last written pixel.
      dataBB.position(0);
      GL11.glTexParameteri(3553, 10242, 33071);
      GL11.glTexParameteri(3553, 10243, 33071);
      GL11.glTexParameteri(3553, 10241, 9729);
      GL11.glTexParameteri(3553, 10240, 9729);
      GL11.glTexImage2D(3553, 0, 32856, this.textureWidth, this.textureHeight, 0, 6408, 5121, dataBB);
   }

   /**
    * Skips the GL call when the id is already bound or is -1, so consecutive draws from the same
    * texture issue no binds.
    */
   public static void bind(int textureId) {
      if (boundTexture != textureId && textureId != -1) {
         GL11.glBindTexture(3553, textureId);
         boundTexture = textureId;
      }

   }

   /**
    * Binds 0 and records it, keeping the cache in step with GL.
    */
   public static void unbind() {
      GL11.glBindTexture(3553, 0);
      boundTexture = 0;
   }

   /**
    * Each atlas receives its position in the list, 0 for the first one created.
    */
   public static void updateAtlasIds() {
      int i = 0;

      for (Iterator iterator = atlases.iterator(); iterator.hasNext(); ++i) {
         TextureAtlas atlas = (TextureAtlas)iterator.next();
         atlas.upload(i);
         if (GameWindow.finished) {
            GameWindow.renderFrame(true);
         }
      }

   }

   /**
    * Atlas textures are shared by all sheets, so they are freed here rather than in release.
    * Existing atlasRefs still point at these objects, and their textureId of -1 makes drawRegion
    * skip them; the emptied list means later loads start fresh atlases.
    */
   public static void destroyAtlases() {
      Iterator iterator = atlases.iterator();

      while (iterator.hasNext()) {
         TextureAtlas atlas = (TextureAtlas)iterator.next();
         if (atlas.textureId != -1) {
            GL11.glDeleteTextures(atlas.textureId);
            atlas.textureId = -1;
         }
      }

      atlases.clear();
   }

   /**
    * The drawSprite and draw overloads default row to 0, flipping to off and size to one tile, and
    * all end in drawRegion.
    */
   public final void drawSprite(float x, float y) {
      this.drawRegion(0, 0, x, y, false, this.tileWidth, this.tileHeight);
   }

   public final void drawSprite(int column, float x, float y) {
      this.drawRegion(column, 0, x, y, false, this.tileWidth, this.tileHeight);
   }

   public final void drawSprite(int column, int row, float x, float y) {
      this.drawRegion(column, row, x, y, false, this.tileWidth, this.tileHeight);
   }

   public final void drawSprite(int column, float x, float y, boolean flipHorizontally) {
      this.drawRegion(column, 0, x, y, flipHorizontally, this.tileWidth, this.tileHeight);
   }

   public final void drawSprite(int column, int row, float x, float y, boolean flipHorizontally) {
      this.drawRegion(column, row, x, y, flipHorizontally, this.tileWidth, this.tileHeight);
   }

   public final void drawSprite(int column, float x, float y, boolean flipHorizontally, float width, float height) {
      this.drawRegion(column, 0, x, y, false, width, height);
   }

   public final void draw(float x, float y) {
      this.drawSprite(x, y);
   }

   public final void draw(int column, float x, float y) {
      this.drawSprite(column, x, y);
   }

   public final void draw(int column, int row, float x, float y) {
      this.drawSprite(column, row, x, y);
   }

   public final void draw(int column, int row, float x, float y, boolean flipHorizontally) {
      this.drawSprite(column, row, x, y, flipHorizontally);
   }

   public final void draw(int column, float x, float y, boolean flipHorizontally, float width, float height) {
      this.drawSprite(column, x, y, flipHorizontally, width, height);
   }

   public final void draw(int column, int row, float x, float y, boolean flipHorizontally, float width, float height) {
      this.drawRegion(column, row, x, y, flipHorizontally, width, height);
   }

   public static void setColorAlpha(float alpha) {
      GL11.glColor4f(1.0F, 1.0F, 1.0F, alpha);
   }

   /**
    * Draws the tile twice: first in opaque white with blend factors 770,1, then with 770,771
    * restored and tinted by color at half its alpha via Utils.toUnitFloat.
    * GameDisplay.applyColor(color) then runs with color as the last step.
    */
   public final void drawColored(int column, int row, float x, float y, boolean flipHorizontally, Color color) {
      GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      GL11.glBlendFunc(770, 1);
      this.drawSprite(column, row, x, y, flipHorizontally);
      GL11.glBlendFunc(770, 771);
      GL11.glColor4f(Utils.toUnitFloat(color.rgba[0]), Utils.toUnitFloat(color.rgba[1]), Utils.toUnitFloat(color.rgba[2]), Utils.toUnitFloat(color.rgba[3]) * 0.5F);
      this.drawSprite(column, row, x, y, flipHorizontally);
      GameDisplay.applyColor(color);
   }

   /**
    * Both paths end in one quad whose corners go top-left, bottom-left, bottom-right, top-right,
    * with u1 on the left edge and u2 on the right, so flipping is a swap of u1 and u2. Zero
    * texture or tile sizes mean a failed load, and nothing is drawn.
    */
   public final void drawRegion(int column, int row, float x, float y, boolean flipHorizontally, float width, float height) {
      if (this.textureWidth > 0 && this.textureHeight > 0 && this.tileWidth > 0 && this.tileHeight > 0) {
         float x2 = x + width;
         float y2 = y + height;
         if (inView(x, y, x2, y2)) {
            float u1 = 0.0F;
            float u2 = 0.0F;
            float v1 = 0.0F;
            float v2 = 0.0F;
            if (this.atlasRefs != null) {
               if (this.atlasRefs[column][row] == null || this.atlasRefs[column][row].textureId == -1) {
                  return;
               }

               // Coordinates are inset half a texel on each side so samples stay inside this
               // sprite's own pixels rather than its atlas neighbours'; offsetX 100 with
               // trimmedWidth 20 on a 1024 atlas gives u from 100.5/1024 to 119.5/1024.
               v1 = (this.offsetY[column][row] + 0.5F) / this.textureHeight;
               v2 = (this.offsetY[column][row] + this.trimmedHeight[column][row] - 0.5F) / this.textureHeight;
               // The screen rectangle shrinks to the trimmed part at the requested scale: with
               // tileWidth 32, width 64, trimLeft 4 and trimmedWidth 20, x moves right by 8 and
               // the quad is 40 wide.
               y += this.trimTop[column][row] * height / this.tileHeight;
               y2 = y + this.trimmedHeight[column][row] * height / this.tileHeight;
               if (flipHorizontally) {
                  u2 = (this.offsetX[column][row] + 0.5F) / this.textureWidth;
                  u1 = (this.offsetX[column][row] + this.trimmedWidth[column][row] - 0.5F) / this.textureWidth;
                  // Mirrored, the right margin becomes the left offset: with the same numbers the
                  // margin is 32-20-4 = 8 pixels, so x moves right by 16.
                  x += (this.tileWidth - this.trimmedWidth[column][row] - this.trimLeft[column][row]) * width / this.tileWidth;
                  x2 = x + this.trimmedWidth[column][row] * width / this.tileWidth;
               } else {
                  u1 = (this.offsetX[column][row] + 0.5F) / this.textureWidth;
                  u2 = (this.offsetX[column][row] + this.trimmedWidth[column][row] - 0.5F) / this.textureWidth;
                  x += this.trimLeft[column][row] * width / this.tileWidth;
                  x2 = x + this.trimmedWidth[column][row] * width / this.tileWidth;
               }

               bind(this.atlasRefs[column][row].textureId);
            } else {
               if (this.textureId == -1) {
                  return;
               }

               // Whole-texture sheets use uniform grid cells: tileWidth 32 on a 128-wide texture
               // gives u 0.25, so column 2 spans u 0.5 to 0.75.
               float u = (float)this.tileWidth / this.textureWidth;
               float v = (float)this.tileHeight / this.textureHeight;
               v1 = v * row;
               v2 = v1 + v;
               if (flipHorizontally) {
                  u2 = u * column;
                  u1 = u2 + u;
               } else {
                  u1 = u * column;
                  u2 = u1 + u;
               }

               bind(this.textureId);
            }

            GL11.glBegin(7);
            GL11.glTexCoord2f(u1, v1);
            GL11.glVertex2f(x, y);
            GL11.glTexCoord2f(u1, v2);
            GL11.glVertex2f(x, y2);
            GL11.glTexCoord2f(u2, v2);
            GL11.glVertex2f(x2, y2);
            GL11.glTexCoord2f(u2, v1);
            GL11.glVertex2f(x2, y);
            GL11.glEnd();
         }

      }
   }

   /**
    * Like drawLine and drawRect, this turns 3553 off around the shape, turns it back on afterwards
    * and resets the colour to opaque white, so a following drawRegion is not tinted by color.
    */
   public static void fillRect(Color color, float x, float y, float width, float height) {
      float x2 = x + width;
      float y2 = y + height;
      if (inView(x, y, x2, y2)) {
         GL11.glDisable(3553);
         GameDisplay.applyColor(color);
         GL11.glBegin(7);
         GL11.glVertex2f(x, y);
         GL11.glVertex2f(x, y2);
         GL11.glVertex2f(x2, y2);
         GL11.glVertex2f(x2, y);
         GL11.glEnd();
         GL11.glEnable(3553);
         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      }

   }

   public static void drawLine(Color color, float x1, float y1, float x2, float y2, float lineWidth) {
      if (inView(x1, y1, x2, y2)) {
         GL11.glDisable(3553);
         GameDisplay.applyColor(color);
         GL11.glLineWidth(lineWidth);
         GL11.glBegin(1);
         GL11.glVertex2f(x1, y1);
         GL11.glVertex2f(x2, y2);
         GL11.glEnd();
         GL11.glEnable(3553);
         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      }

   }

   public static void drawRect(Color color, float x, float y, float width, float height) {
      float x2 = x + width;
      float y2 = y + height;
      if (inView(x, y, x2, y2)) {
         GameDisplay.applyColor(color);
         GL11.glDisable(3553);
         GL11.glLineWidth(1.0F);
         GL11.glBegin(3);
         GL11.glVertex2f(x, y);
         GL11.glVertex2f(x2, y);
         GL11.glVertex2f(x2, y2);
         GL11.glVertex2f(x, y2);
         GL11.glVertex2f(x, y);
         GL11.glEnd();
         GL11.glEnable(3553);
         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      }

   }

   // Rough visibility test against the scaled virtual screen.
   private static boolean inView(float x, float y, float x2, float y2) {
      // With scale 2 and virtualWidth 800, a quad starting at x 450 is culled because 900 exceeds
      // 800; a quad ending at x -1 is culled on the left.
      return x2 * scale >= 0.0F && y2 * scale >= 0.0F && x * scale <= GameDisplay.virtualWidth && y * scale <= GameDisplay.virtualHeight;
   }

   /**
    * Frees only this sheet's own texture; atlas textures are shared and go through destroyAtlases.
    */
   public final void release() {
      if (this.textureId != -1) {
         GL11.glDeleteTextures(this.textureId);
         this.textureId = -1;
      }

   }

   /**
    * Returns the alpha byte of every pixel, indexed [x][y], or null after logging when the file
    * can't be read or decoded. Java bytes are signed, so alpha above 127 comes back negative.
    */
   public static byte[][] loadMask(String file) {
      Log.write("loading mask: " + file);

      try {
         InputStream e = Texture2.class.getResourceAsStream("/" + file);
         PNGDecoder decoder = new PNGDecoder(e);
         int imageWidth = decoder.getWidth();
         int imageHeight = decoder.getHeight();
         ByteBuffer data = ByteBuffer.allocateDirect(4 * imageWidth * imageHeight);
         decoder.decode(data, imageWidth << 2, PNGDecoder.Format.RGBA);
         data.flip();
         byte[][] mask = new byte[imageWidth][imageHeight];

         for (int x = 0; x < imageWidth; ++x) {
            for (int y = 0; y < imageHeight; ++y) {
               // Shift binds looser than +, so this is ((y*imageWidth + x) << 2) + 3, the alpha
               // byte of pixel (x,y).
               data.position((y * imageWidth + x << 2) + 3);
               mask[x][y] = data.get();
            }
         }

         Log.write("loaded");
         return mask;
      } catch (Exception ex) {
         Log.write("can\'t load: " + file + ", " + ex.toString());
         return null;
      }
   }

   /**
    * Same decoding as loadMask, but each pixel's four RGBA bytes go to new Color, giving a grid
    * indexed [x][y] in the layout the Color-array constructor reads; null on failure.
    */
   public static Color[][] loadColorMap(String file) {
      Log.write("loading color: " + file);

      try {
         InputStream e = Texture2.class.getResourceAsStream("/" + file);
         PNGDecoder decoder = new PNGDecoder(e);
         int imageWidth = decoder.getWidth();
         int imageHeight = decoder.getHeight();
         ByteBuffer data = ByteBuffer.allocateDirect(4 * imageWidth * imageHeight);
         decoder.decode(data, imageWidth << 2, PNGDecoder.Format.RGBA);
         data.flip();
         Color[][] mask = new Color[imageWidth][imageHeight];
         byte[] pixel = new byte[4];

         for (int x = 0; x < imageWidth; ++x) {
            for (int y = 0; y < imageHeight; ++y) {
               data.position(y * imageWidth + x << 2);
               data.get(pixel);
               mask[x][y] = new Color(pixel);
            }
         }

         Log.write("loaded");
         return mask;
      } catch (Exception ex) {
         Log.write("can\'t load: " + file + ", " + ex.toString());
         return null;
      }
   }

   /**
    * Pushes the current GL matrix, scales x and y by scaleVal and records scaleVal for inView;
    * each call must be paired with popScale.
    */
   public static void pushScale(float scaleVal) {
      GL11.glPushMatrix();
      GL11.glScalef(scaleVal, scaleVal, 1.0F);
      scale = scaleVal;
   }

   /**
    * Resets scale to 1.0 rather than to an outer value, so inView is only exact when pushScale
    * calls are not nested.
    */
   public static void popScale() {
      GL11.glPopMatrix();
      scale = 1.0F;
   }

   static {
      // Starting at 1.0 lets inView work before any pushScale.
      scale = 1.0F;
   }
}
