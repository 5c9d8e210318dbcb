package com.fenletec.ui;

import com.fenletec.engine.Texture2;

/**
 * Widget for a text label with an optional icon.
 */
public final class IconLabel
    extends Widget
    {
    // display properties
    public String text;
    public int color;
    private BitmapFont font;
    private Texture2 icon;
    private int iconIndex, spacing;
    private Texture2 background;
    private int backgroundFrame;


  //
  // ctor
  //


  /**
     * Create an icon label widget. The background arguments are not used.
     * 
     * @param _text  Icon label text.
     * @param _color  Text color.
     * @param _font  Text font.
     * @param _icon  Icon image.
     * @param _iconIndex  Icon image frame index.
     * @param _spacing  Pixels between icon and text.
     * @param _background  Not used.
     * @param _backgroundFrame  Not used.
   */
  public IconLabel
    (
    String _text,
    int _color,
    BitmapFont _font,
    Texture2 _icon,
    int _iconIndex,
    int _spacing,
    Texture2 _background,
    int _backgroundFrame
    )
    {
    text= _text;
    color= _color;
    font= _font;
    icon= _icon;
    iconIndex= _iconIndex;
    spacing= _spacing;
    // Background is always null here, so the background branches in getWidth, getHeight and draw
    // never run.
    background= null;
    backgroundFrame= 0;
    }


  //
  // implementation
  //


  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getWidth() */
  @Override
  public final int getWidth()
    {
    if ( background != null )
       return background.tileWidth;
    // Width is the text plus spacing plus icon; spacing counts only when an icon is present.
    if ( icon != null )
       return font.measureWidth( text ) + spacing + icon.tileWidth;
    return font.measureWidth( text );
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getHeight() */
  @Override
  public final int getHeight()
    {
    if ( background != null )
       return background.tileHeight;
    return font.getLineHeight();
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#draw(int, int) */
  @Override
  public final void draw(
    int _x,
    int _y
    )
    {
    if ( background != null )
       {
       // draw background
       background.drawSprite( backgroundFrame, _x, _y );

       // center contents on background
       int w= font.measureWidth( text );
       if ( icon != null ) w += icon.tileWidth + spacing;
       _x += ( background.tileWidth - w ) / 2;
       _y += ( background.tileHeight - font.getLineHeight() ) / 2;
       }

    // if we have an icon, draw that first
    if ( icon != null )
       {
       // The icon is centred vertically on the text line, then the text starts after the icon and
       // the spacing.
       icon.drawSprite( iconIndex, _x, _y + ( font.getLineHeight() - icon.tileHeight ) / 2 );
       _x += icon.tileWidth + spacing;
       }

    // draw text
    font.drawText( text, _x, _y, color, 0 );
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onPress(int, int, boolean) */
  @Override
  public final boolean onPress(
    int _x, int _y,
    boolean leftButton
    )
    {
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
    return false;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#accepts(int, int) */
  @Override
  public final boolean accepts(
    int _x, int _y
    )
    {
    // The label always accepts hit tests but never consumes presses or releases.
    return true;
    }
  }
