package com.fenletec.ui;

/**
 * Всплывающая строка текста.
 */
public final class FloatingText
    {
    // display properties
    public String text;
    public BitmapFont font;
    public int color;
    public float x, y;


  //
  // ctor
  //


  /**
     Создает всплывающую строку.
     * @param _text  Текст.
     * @param _font  Шрифт.
     * @param _color  Цвет текста.
     * @param _x  Координата X центра строки.
     * @param _y  Координата Y строки.
   */
  public FloatingText
    (
    String _text,
    BitmapFont _font,
    int _color,
    int _x,
    int _y
    )
    {
    text= _text;
    font= _font;
    color= _color;
    // x is the centre of the string, since the queue draws it with centre alignment.
    x= _x;
    y= _y;
    }
  }
