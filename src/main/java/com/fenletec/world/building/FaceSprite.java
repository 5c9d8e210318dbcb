/*
 * Builds and draws a portrait. Kind 0 is a face built from indexed frame layers plus one tinted
 * texture; any other kind shows a single stock portrait frame. loadTextures must run first: it
 * loads the source colour maps and allocates the shared scratch buffers that buildLayer fills for
 * every kind 0 instance. Each kind 0 constructor stores the part indices, then calls buildLayer
 * with the given tints. save writes the same indices back, and release frees the texture the
 * instance owns.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

// Composite head/body avatar image.
public final class FaceSprite {

   private int kind;
   private int partA;
   private int partB;
   private int partC;
   private int partD;
   private int partE;
   public boolean hasCollar;
   private int flagA;
   private int flagB;
   private Texture2 layer;
   public static int gridWidth = 120;
   public static int gridHeight = 120;
   private static Color[][] maleBody;
   private static Color[][] collar;
   private static Color[][] hair;
   private static Color[][] collarF;
   /**
    * Shared 120-by-120 scratch grid that buildLayer overwrites on each call, so layers are built
    * one at a time through it.
    */
   private static Color[][] cells;
   private static float[] samplePixel;
   private static float[] sampleCollar;
   private static float[] bodyColour;
   private static float[] collarColour;

   public static void loadTextures() {
      maleBody = Texture2.loadColorMap("images/faces/male/body.png");
      collar = Texture2.loadColorMap("images/faces/male/collar.png");
      hair = Texture2.loadColorMap("images/faces/female/body.png");
      collarF = Texture2.loadColorMap("images/faces/female/stone.png");
      // buildLayer indexes the colour maps across the whole grid, so each loaded map must be at
      // least gridWidth by gridHeight.
      cells = new Color[gridWidth][gridHeight];

      for (int x = 0; x < gridWidth; x++) {
         for (int y = 0; y < gridHeight; y++) {
            cells[x][y] = new Color();
         }
      }

      samplePixel = new float[4];
      sampleCollar = new float[4];
      bodyColour = new float[3];
      collarColour = new float[3];
   }

   /**
    * Picks random values for partA to partD and for the two flags. partE is the last constructor
    * argument, after the two tints, not next to partD.
    */
   public static FaceSprite create(int bodyTint, int collarTint, int partE, boolean hasCollar) {
      return new FaceSprite(
         0,
         hasCollar,
         Utils.randomInRange(0, 4),
         Utils.randomInRange(0, 4),
         Utils.randomInRange(0, 4),
         Utils.randomInRange(0, 4),
         Utils.randomInRange(0, 3),
         Utils.randomInRange(0, 3),
         bodyTint,
         collarTint,
         partE
      );
   }

   /**
    * Only kind 0 writes its parts; any other kind is the kind int alone. The layout matches what
    * the reader expects for version 46 and later.
    */
   public final void save(ByteStream stream) {
      stream.writeInt(this.kind);
      if (this.kind == 0) {
         stream.writeInt(this.partA);
         stream.writeInt(this.partB);
         stream.writeInt(this.partC);
         stream.writeInt(this.partD);
         stream.writeInt(this.partE);
         stream.writeBoolean(this.hasCollar);
         stream.writeInt(this.flagA);
         stream.writeInt(this.flagB);
      }
   }

   public FaceSprite(ByteStream stream, int bodyTint, int collarTint, int version) {
      this.kind = stream.readInt();
      if (this.kind == 0) {
         this.partA = stream.readInt();
         this.partB = stream.readInt();
         this.partC = stream.readInt();
         this.partD = stream.readInt();
         this.partE = stream.readInt();
         // Older streams lack the collar flag and the two flag ints, so they load as hasCollar
         // true with flags 0, which selects the male frame set in render.
         if (version >= 46) {
            this.hasCollar = stream.readBoolean();
            this.flagA = stream.readInt();
            this.flagB = stream.readInt();
         } else {
            this.hasCollar = true;
            this.flagA = 0;
            this.flagB = 0;
         }

         this.layer = buildLayer(bodyTint, collarTint, this.hasCollar);
      } else {
         // Stock portraits build no layer and keep their part fields at 0, so save writes the kind
         // alone and render draws frame kind minus 1.
         this.layer = null;
         this.hasCollar = true;
      }
   }

   /**
    * Copies every part from source but always sets kind 0. It builds a fresh layer with the new
    * tints, so the copy owns its own texture and the source's texture is untouched.
    */
   public FaceSprite(FaceSprite source, int bodyTint, int collarTint) {
      this.kind = 0;
      this.partA = source.partA;
      this.partB = source.partB;
      this.partC = source.partC;
      this.partD = source.partD;
      this.partE = source.partE;
      this.hasCollar = source.hasCollar;
      this.flagA = source.flagA;
      this.flagB = source.flagB;
      this.layer = buildLayer(bodyTint, collarTint, this.hasCollar);
   }

   public FaceSprite(
      int kind, boolean hasCollar, int partA, int partB, int partC, int partD, int flagA, int flagB, int bodyTint, int collarTint, int partE
   ) {
      this.kind = kind;
      if (this.kind == 0) {
         this.partA = partA;
         this.partB = partB;
         this.partC = partC;
         this.partD = partD;
         this.partE = partE;
         this.hasCollar = hasCollar;
         this.flagA = flagA;
         this.flagB = flagB;
         this.layer = buildLayer(bodyTint, collarTint, this.hasCollar);
      } else {
         this.layer = null;
         this.hasCollar = true;
      }
   }

   /**
    * Frees the owned texture once; later calls do nothing, and render skips the missing layer.
    */
   public final void release() {
      if (this.layer != null) {
         this.layer.release();
         this.layer = null;
      }
   }

   /**
    * Draw order sets the stacking. In the male set the tinted layer goes under the skin, beard,
    * moustache, hair and hat. In the female set it goes on top of them.
    */
   public final void render(int x, int y) {
      Textures.facesBackImage.draw(x, y);
      if (this.kind != 0) {
         Textures.enemyPortraitsFrames.draw(this.kind - 1, x, y);
      } else {
         if (this.hasCollar) {
            if (this.layer != null) {
               this.layer.draw(x, y);
            }

            Textures.maleSkinFrames.draw(this.partA, x, y);
            // partD and partC of 0 mean no beard or moustache. Higher values select frame value
            // minus 1, in the row given by the hair index partB.
            if (this.partD > 0) {
               Textures.maleBeardFrames.draw(this.partD - 1, this.partB, x, y);
            }

            if (this.partC > 0) {
               Textures.maleMoustacheFrames.draw(this.partC - 1, this.partB, x, y);
            }

            Textures.maleHairFrames.draw(this.partB, x, y);
            Textures.maleHatFrames.draw(this.partE, x, y);
         } else {
            Textures.femaleSkinFrames.draw(this.partA, x, y);
            Textures.femaleEyesFrames.draw(this.flagA, x, y);
            Textures.femaleHairFrames.draw(this.flagB, this.partB, x, y);
            Textures.femaleHatFrames.draw(this.partE, x, y);
            if (this.layer != null) {
               this.layer.draw(x, y);
            }
         }
      }
   }

   // Tints the body image and blends the collar image over it.
   private static Texture2 buildLayer(int bodyTint, int collarTint, boolean male) {
      // The red channel of each source pixel serves as a grey shade and is multiplied by the tint
      // colour; the overlay, shaded the same way, is then blended over it by its alpha.
      GameTables.setBackgroundTint(bodyColour, bodyTint);
      GameTables.setBackgroundTint(collarColour, collarTint);
      Color[][] body;
      Color[][] overlay;
      if (male) {
         body = maleBody;
         overlay = collar;
      } else {
         body = hair;
         overlay = collarF;
      }

      for (int x = 0; x < gridWidth; x++) {
         for (int y = 0; y < gridHeight; y++) {
            body[x][y].toFloats(samplePixel);
            float bodyShade = samplePixel[0];
            float bodyAlpha = samplePixel[3];
            overlay[x][y].toFloats(sampleCollar);
            float collarShade = sampleCollar[0];
            float collarAlpha = sampleCollar[3];
            float red;
            float green;
            float blue;
            float alpha;
            if (bodyAlpha > 0.0F) {
               red = bodyColour[0] * bodyShade;
               green = bodyColour[1] * bodyShade;
               blue = bodyColour[2] * bodyShade;
               // Example: a body shade of 0.5 with tint red 0.8 gives red 0.4. An overlay with
               // alpha 0.25, shade 1 and tint red 0.4 then gives 0.1 + 0.3 = 0.4, and alpha
               // becomes 0.25 + 0.75 times the body alpha.
               if (collarAlpha > 0.0F) {
                  red = collarColour[0] * collarShade * collarAlpha + red * (1.0F - collarAlpha);
                  green = collarColour[1] * collarShade * collarAlpha + green * (1.0F - collarAlpha);
                  blue = collarColour[2] * collarShade * collarAlpha + blue * (1.0F - collarAlpha);
                  alpha = collarAlpha + (1.0F - collarAlpha) * bodyAlpha;
               } else {
                  alpha = bodyAlpha;
               }
            } else if (collarAlpha > 0.0F) {
               red = collarColour[0] * collarShade;
               green = collarColour[1] * collarShade;
               blue = collarColour[2] * collarShade;
               alpha = collarAlpha;
            } else {
               // Pixels transparent in both maps become fully clear.
               red = 0.0F;
               green = 0.0F;
               blue = 0.0F;
               alpha = 0.0F;
            }

            cells[x][y].setFloats(red, green, blue, alpha);
         }
      }

      // The texture is built from the shared cells grid, which the next buildLayer call refills.
      return new Texture2(gridWidth, gridHeight, cells, 1, 1);
   }
}
