package com.fenletec.ui;

import com.fenletec.build.Diplomacy;
import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

import java.nio.ByteBuffer;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.util.glu.MipMap;

  /**
     Миникарта в виде ромба.
   */
public final class MiniMap
   extends Widget
   {
   // bitmap 
   private ByteBuffer pixels;
   private boolean dirty;
   private int size, byteCount;
   private int textureId;

   // properties
   public int width = 256;
   public int height = 128;
   
   // world size
   private int worldWidth, worldHeight;


  //
  // ctor
  //


  /**
     * @param _size  Размер стороны квадратной текстуры карты.
     * @param dummy1  Не используется.
     * @param dummy2  Не используется.
     * @param _worldWidth  Ширина мира.
     * @param _worldHeight  Высота мира.
     */
  public MiniMap(
     int _size,
     int dummy1,
     int dummy2,
     int _worldWidth,
     int _worldHeight
    )
    {
    // create data bitmap
    worldWidth= _worldWidth;
    worldHeight= _worldHeight;
    size= _size;
    // RGBA uses 4 bytes per pixel. Example: size 128 gives 65536 bytes, all set to opaque black.
    byteCount= ( _size * _size ) << 2;
    pixels= ByteBuffer.allocateDirect( byteCount );
    pixels.position( 0 );
    for ( int i= 0; i < byteCount; i += 4 )
        {
        pixels.put( (byte)0 );
        pixels.put( (byte)0 );
        pixels.put( (byte)0 );
        pixels.put( (byte)255 );
        }

    // create texture
    textureId= -1;
    dirty= true;
    // textureId must be -1 before the first upload so release() skips glDeleteTextures.
    uploadTexture();
    }


  //
  // pixel access
  //


  /**
      * @param _x  Координата пикселя.
      * @param _y  ...
     * @param _color  Цвет пикселя.
     */
  public final void setPixel
    (
    int _x,
    int _y,
    Color _color
    )
    {
    // Coordinates are not bounds-checked; a pixel outside size x size moves the buffer position
    // out of range.
    int addr= ( _x + _y * size ) << 2;

    // check if we really should set the pixel
    pixels.position( addr );
    byte r= _color.rgba[ 0 ];
    byte g= _color.rgba[ 1 ];
    byte b= _color.rgba[ 2 ];
    byte or= pixels.get();
    byte og= pixels.get();
    byte ob= pixels.get();
    // Only RGB is compared and written, and only a change marks the texture for re-upload; alpha
    // stays 255.
    if ( or != r || og != g || ob != b )
        {
        // color changed, set the pixel
        dirty= true;
        pixels.position( addr );
        pixels.put( r );
        pixels.put( g );
        pixels.put( b );
        }
    }

  /** Освобождает текстуру. */
  public final void release()
    {
    if ( textureId != -1 )
        GL11.glDeleteTextures( textureId );
    textureId= -1;
    }


  //
  // implementation
  //



  /**
     Пересоздает текстуру, если пиксели изменились.
   */
  private void uploadTexture()
    {
    // Each change rebuilds the whole texture and its mipmaps on the next draw, not just the
    // changed pixels.
    if ( dirty )
        {
        dirty= false;

        // release any old texture
        release();

        // create texture
        textureId= GL11.glGenTextures();
        Texture2.bind( textureId );

        // initialize texture settings
        GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR );
        GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR );
        GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE );
        GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE );

        // build mipmaps, 4 color components
        pixels.position( 0 );
        MipMap.gluBuild2DMipmaps( GL11.GL_TEXTURE_2D, 4, size, size,
            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels );
        }
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getWidth() */
  @Override
  public final int getWidth()
    {
    return width;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getHeight() */
  @Override
  public final int getHeight()
    {
    return height;
    }


  //
  // rendering and input
  //


  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#draw(int, int) */
  @Override
  public final void draw(
    int _x, int _y
    )
    {
    uploadTexture();
    Texture2.bind( textureId );

    float hw= _x + width * 0.5f;
    float hh= _y + height * 0.5f;

    GL11.glBegin( GL11.GL_QUADS );
    // Texture corners map onto the four diamond points: top, left, bottom, right, so the square
    // map is shown rotated.
    GL11.glTexCoord2f( 0, 0 );
    GL11.glVertex2f( hw, _y );
    GL11.glTexCoord2f( 0, 1 );
    GL11.glVertex2f( _x, hh );
    GL11.glTexCoord2f( 1, 1 );
    GL11.glVertex2f( hw, _y + height );
    GL11.glTexCoord2f( 1, 0 );
    GL11.glVertex2f( _x + width, hh );
    GL11.glEnd();
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onPress(int, int, boolean) */
  @Override
  public final boolean onPress(
    int _x, int _y,
    boolean leftButton
    )
    {
    if ( isInside( _x, _y ) && leftButton )
        return true;

    return false;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onRelease(int, int, boolean) */
  @Override
  public final boolean onRelease(
    int _x, int _y,
    boolean leftButton
    )
    {
    if ( isInside( _x, _y ) && leftButton )
        return true;

    return false;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#accepts(int, int) */
  @Override
  public final boolean accepts( int _x, int _y )
    {
    if ( isInside( _x, _y ) )
        {
        // center the view on the clicked point
        double iz= Diplomacy.getZoom();
        // Clicking or holding the left button recentres the view; the point is scaled into world
        // units, times zoom, minus half the screen.
        if ( Mouse.isButtonDown( 0 ) )
            Diplomacy.setCenter(
                    (int)( _x * worldWidth * iz / width - GameDisplay.virtualWidth / 2 + 0.5 ),
		            (int)( _y * worldHeight * iz / height - GameDisplay.virtualHeight / 2 + 0.5 ));

        return true;
        }

    return false;
    }


  //
  // implementation
  //

  // checks whether the point lies inside the map diamond
  private boolean isInside
    (
    int _x,
    int _y
    )
    {
    int r;

    // Both axes are scaled to r, the larger side, and the point is inside when its distance from
    // the centre, summed over both axes, is at most r/2; edges are included.
    if ( ( r= Utils.max( width, height ) ) / 2 - Math.abs( _x * r / width - r / 2 ) +
         (     r / 2 - Math.abs( _y * r / height - r / 2 ) ) >= r / 2 )
        return true;

    return false;
    }
  }
