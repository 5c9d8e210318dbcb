package com.fenletec.ui;

import com.fenletec.engine.Texture2;

/**
 * Button widget for ui pages.
 */
public final class Button 
    extends Widget
    implements Pressable
    {
    // dimensions
    private Texture2 sprite;
    private int upFrame, pressedFrame, disabledFrame;
    private int width, height;

    // button label
    public String label;
    public int labelColor;
    private BitmapFont font;
    
    /** Нажата ли кнопка. */
    private boolean pressed;


  //
  // ctor
  //


  /**
     Создает Виджет-кнопку со спрайтом.
     * Кадры: 0 - обычный, 1 - нажатый, 0 - неактивный; цвет надписи 0.

     * @param _image  Спрайт кнопки.
     * @param _upFrame  Не используется.
     * @param _pressedFrame  Не используется.
     * @param _label  Надпись кнопки.
     * @param _font  Шрифт надписи.
     * @param _labelColor  Не используется.
   */
  public Button
    (
    Texture2 _image,
    int _upFrame,
    int _pressedFrame,
    String _label,
    BitmapFont _font,
    int _labelColor
    )
    {
    sprite= _image;
    // Frame and color arguments are ignored: frames are fixed at 0 normal, 1 pressed, 0 disabled,
    // and the label color is 0.
    upFrame= 0;
    pressedFrame= 1;
    disabledFrame= 0;

    pressed= false;

    label= _label;
    font= _font;
    labelColor= 0;

    width= sprite.tileWidth;
    height= sprite.tileHeight;
    }

  /**
     * Создает Виджет-кнопку со спрайтом.
     * Кадры: 0 - обычный, 1 - нажатый, 2 - неактивный; цвет надписи 0.
     * @param _image  Спрайт кнопки.
     * @param _upFrame  Не используется.
     * @param _pressedFrame  Не используется.
     * @param _disabledFrame  Не используется.
     * @param _label  Надпись кнопки.
     * @param _font  Шрифт надписи.
     * @param _labelColor  Не используется.
 */
  public Button
    (
      Texture2 _image,
      int _upFrame,
      int _pressedFrame,
      int _disabledFrame,
      String _label,
      BitmapFont _font,
      int _labelColor
    )
  {
    sprite= _image;
    upFrame= 0;
    pressedFrame= 1;
    // This overload differs only by a separate disabled frame, 2.
    disabledFrame= 2;

    pressed= false;

    label= _label;
    font= _font;
    labelColor= 0;

    width= sprite.tileWidth;
    height= sprite.tileHeight;
  }

  /**
     Прозрачная кнопка шириной 170 пикселей; цвет надписи 0.
     @param _width  Не используется.
     @param _height  Высота кнопки.
     @param _label  Надпись кнопки.
     @param _font  Шрифт надписи.
     @param _labelColor  Не используется.
  */
  public Button
    (
      int _width, int _height,
      String _label,
      BitmapFont _font,
      int _labelColor
      )
      {
      // Width is fixed at 170 whatever _width is; with no sprite, draw shows only the label.
      width= 170;
      height= _height;

      sprite= null;

      pressed= false;

      label= _label;
      font= _font;
      labelColor= 0;
      }


  //
  // access
  //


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
  // rendering
  //


  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#draw(int, int) */
  @Override
  public final void draw(
    int _x, int _y
    )
    {
    // draw button sprite
    if ( sprite != null )
        {
        // The disabled frame is chosen by the visible flag, not by enabled.
        if ( visible )
	        sprite.drawSprite( ( pressed ) ? ( pressedFrame ) : ( upFrame ), _x, _y );
	    else
	        sprite.drawSprite( ( disabledFrame ), _x, _y );
        }

    // draw centered label
    if ( label != null )
        font.drawText( label, _x + width / 2, _y + ( height - font.getLineHeight() ) / 2, labelColor, 2 );
    }


  //
  // input
  //


  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onPress(int, int, boolean) */
  @Override
  public final boolean onPress(
    int _x, int _y,
    boolean leftButton
    )
    {
    // press button on a left click
    if ( leftButton )
        {
        // The press is taken only for the left button; otherwise false lets the event pass on.
        pressed= true;
        return true;
        }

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
    // A release counts only if this button saw the press and it is the left button.
    if ( pressed && leftButton )
        {
        pressed= false;
        return true;
        }

    return false;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#setEnabled(boolean) */
  @Override
  public final void setEnabled(boolean b)
  {
    super.setEnabled(b);
    // Disabling or hiding clears the pressed state so no press is left hanging into a later
    // release.
    if ( !enabled )
    {
      pressed= false;
    }
  }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#setVisible(boolean) */
  @Override
  public final void setVisible(boolean b)
  {
    super.setVisible(b);
    if ( !visible )
    {
      pressed= false;
    }
  }
  /* (non-Javadoc)
     @see com.fenletec.ui.Pressable#cancelPress(boolean) */
  @Override
  public final void cancelPress
    (
    boolean _status
    )
    {
    // The flag is ignored; any cancel clears the pressed state.
    pressed= false;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#accepts(int, int) */
  @Override
  public final boolean accepts(
    int _x, int _y
    )
    {
    return true;
    }
  }
