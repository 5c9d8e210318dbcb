package com.fenletec.ui;

import com.fenletec.engine.Texture2;

/**
 * Виджет-картинка.
 */
public final class ImageWidget
    extends Widget
    {
    public Texture2 image;
    private int offsetX, offsetY;


  //
  // ctor
  //


  /**
     Создает виджет с кадром картинки.
     * @param _image  Картинка.
     * @param _frame  Индекс кадра.
     */
  public ImageWidget(
    Texture2 _image,
    int _frame
    )
    {
    image= _image;
    // In this overload _frame is stored as the first sprite coordinate, with the second fixed at
    // 0.
    offsetX= _frame;
    offsetY= 0;
    }

    /**
     * Создает виджет с кадром картинки.
     * @param _image  Картинка.
     * @param _x  Первая координата кадра.
     * @param _y  Вторая координата кадра.
     */
  public ImageWidget(
    Texture2 _image,
    int _x,
    int _y
    )
    {
    // The frame is selected by its two sprite coordinates.
    image= _image;
    offsetX= _x;
    offsetY= _y;
    }


  //
  // access
  //


  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getWidth() */
  @Override
  public final int getWidth()
    {
    if ( image != null )
        return image.tileWidth;
    return 0;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getHeight() */
  @Override
  public final int getHeight()
    {
    if ( image != null )
        return image.tileHeight;
    return 0;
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
    if ( image != null )
        image.drawSprite( offsetX, offsetY, _x, _y );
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
    return true;
    }
  }
