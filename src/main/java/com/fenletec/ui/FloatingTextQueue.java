package com.fenletec.ui;

import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;

import java.util.Iterator;
import java.util.Vector;

/**
 * Очередь всплывающих строк текста, плывущих вверх по экрану.
 */
public final class FloatingTextQueue
    {
    // ui font
    private BitmapFont font;
    /**
     * New lines stack downward from baseY minus one lineHeight.
     */
    private int baseY;

    // text queue management
    private Vector entries;


  //
  // ctor
  //


  /**
     Создает очередь всплывающего текста.
     * @param _font  Шрифт строк.
     * @param _baseY  Базовая координата Y для новых строк.
   */
  public FloatingTextQueue
    (
    BitmapFont _font,
    int _baseY
    )
    {
    entries= new Vector();
    font= _font;
    baseY= _baseY;
    }


  //
  // simple text list operations
  //


  /**
     Добавляет строку под самой нижней из имеющихся; хранится не более 10 строк.
   */
  public final void add
    (
    String _text,
    int _color
    )
    {
    // remove text from list if too much
    while ( entries.size() >= 10 )
        {
        // compress other lines
        entries.removeElementAt( 0 );
        for ( Iterator i= entries.iterator(); i.hasNext(); )
            {
            FloatingText ft= (FloatingText)( i.next() );
            ft.y -= font.getLineHeight();
            }
        }

    // find highest Y value
    double maxy= baseY - font.getLineHeight();
    for ( Iterator i= entries.iterator(); i.hasNext(); )
        {
        FloatingText ft= (FloatingText)( i.next() );
        if ( ft.y > maxy )
            maxy= ft.y;
        }

    // create text entry
    FloatingText ft= new FloatingText(
            _text, font, _color, GameDisplay.virtualWidth / 2, (int)( maxy + 0.5 ) + font.getLineHeight()
            );

    // and add text
    entries.add( ft );
    }


  //
  // all texts operations
  //


  /** Сдвигает строки вверх и удаляет ушедшие за экран. */
  public final void update()
    {
    for ( Iterator i= entries.iterator(); i.hasNext(); )
        {
        FloatingText ft= (FloatingText)( i.next() );

        // float everything slowly upwards
        ft.y -= 0.6;

        // check if text is off-screen
        if ( ft.y < -ft.font.getLineHeight() )
            i.remove();
        }
    }

  //
  // rendering
  //

  /** Рисует строки, уходящие за верхний край, с затуханием. */
  public final void draw()
    {
    for ( Iterator i= entries.iterator(); i.hasNext(); )
        {
        boolean isAlpha= false;
        FloatingText ft= (FloatingText)( i.next() );

        // check if text is in fade space
        if ( ft.y < 0 )
            {
            // fade out
            float alpha= 1.0f + ft.y / ft.font.getLineHeight();
            if ( alpha < 1.0f )
                {
                Texture2.setColorAlpha( alpha );
                isAlpha= true;
                }
            }

        ft.font.drawText( ft.text, (int)( ft.x + 0.5f ), (int)( ft.y + 0.5f ), ft.color, 2 );

        // reset alpha
        if ( isAlpha )
            Texture2.setColorAlpha( 1.0f );
        }
    }
  }
