package com.fenletec.ui;

import com.fenletec.engine.Utils;

import java.util.ArrayList;
import java.util.Iterator;

  /**
     Блок текста, разбитого на строки по заданной ширине.
   */
public final class TextBlock
    extends Row
    {
   // parameters
   private ArrayList lines;
   private BitmapFont font;
   private int fontRow;
   private int alignment;


  //
  // ctor
  //


  /**
     Создает текстовый блок.
     * @param _text  Текст блока.
     * @param _font  Шрифт текста.
     * @param _fontRow  Цвет текста шрифта.
     * @param _alignment  Способ выравнивания строк.
     * @param _maxWidth  Максимальная ширина строки.
   */
  public TextBlock
    (
    String _text,
    BitmapFont _font,
    int _fontRow,
    int _alignment,
    int _maxWidth
    )
    {
    // Everything the block holds is derived in configure, so calling it again replaces both lines
    // and size.
    configure( _text, _font, _fontRow, _alignment, _maxWidth );
    }


  //
  // configuration
  //

  /**
     Задает текст и параметры блока, пересчитывает строки и размеры.
   */
  public final void configure
    (
    String _text,
    BitmapFont _font,
    int _fontRow,
    int _alignment,
    int _maxWidth
    )
    {
    fontRow= _fontRow;
    font= _font;
    alignment= _alignment;

    lines= _font.wrapText( _text, _maxWidth );
    // offsetX is reused here to hold the widest wrapped line, which serves as the block width.
    offsetX= 0;
    for ( Iterator i= lines.iterator(); i.hasNext(); )
        {
        String line= (String)( i.next() );
        int w= _font.measureWidth( line );
        if ( w > offsetX )
            offsetX= w;
        }

    // Even with no lines the block keeps one line of height.
    height= _font.getLineHeight() * Utils.max( 1, lines.size() );
    }


  //
  // rendering
  //

  /* (non-Javadoc)
     @see com.fenletec.ui.Row#draw(int, int) */
  @Override
  public final void draw(
    int _x, int _y
    )
    {
    // Each wrapped line advances by one lineHeight. With alignment 1 or 2, _x acts as the right
    // edge or the centre.
    for ( Iterator i= lines.iterator(); i.hasNext(); _y += font.getLineHeight() )
        {
        String line= (String)( i.next() );
        font.drawText( line, _x, _y, fontRow, alignment );
        }
    }
  }
