package com.fenletec.ui;

  /**
     Виджет, служащий оболочкой для Экрана.
   */
public final class WidgetHolder
   extends Widget
   {
   // wrapped screen
   private Screen wrapped;


  //
  // ctor
  //


  /**
     Оборачивает Экран в виджет.
     * @param _wrapped  Оборачиваемый Экран.
   */
  public WidgetHolder
    (
    Screen _wrapped
    )
    {
    wrapped= _wrapped;
    }


  //
  // access
  //


  /**
     * @return  Обернутый Экран.
   */
  public final Screen getWrapped()
    {
    return wrapped;
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getWidth() */
  @Override
  public final int getWidth()
    {
    // Width comes from getWidth2 on the screen, while height comes from getHeight.
    return wrapped.getWidth2();
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#getHeight() */
  @Override
  public final int getHeight()
    {
    return wrapped.getHeight();
    }


  //
  // rendering
  //

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#draw(int, int) */
  @Override
  public final void draw
    (
    int _x,
    int _y
    )
    {
    // The screen offset must be set before drawing, because its widgets are drawn relative to it.
    setOffset( _x, _y );
    wrapped.drawWidgets();
    }


  //
  // input
  //

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onPress(int, int, boolean) */
  @Override
  public final boolean onPress
    (
    int _x,
    int _y,
    boolean leftButton
    )
    {
    // Input handlers reset the offset to 0 so the screen resolves coordinates without the draw
    // offset. The coordinates passed in are used as they are.
    setOffset( 0, 0 );
    return wrapped.mousePressed( _x, _y, leftButton );
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#onRelease(int, int, boolean) */
  @Override
  public final boolean onRelease
    (
    int _x,
    int _y,
    boolean leftButton
    )
    {
    setOffset( 0, 0 );
    return wrapped.mouseReleased( _x, _y, leftButton );
    }

  /* (non-Javadoc)
     @see com.fenletec.ui.Widget#accepts(int, int) */
  @Override
  public final boolean accepts
    (
    int _x,
    int _y
    )
    {
    setOffset( 0, 0 );

    // The holder accepts a point only where the wrapped screen has a widget, so gaps between
    // widgets fall through.
    if ( wrapped.widgetAt( _x, _y ) != null )
       return true;

    return false;
    }

  //
  // implementation
  //


  private void setOffset
    (
    int _x,
    int _y
    )
    {
    wrapped.offsetX= _x;
    wrapped.offsetY= _y;
    }
  }
