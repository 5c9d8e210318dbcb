package com.fenletec.ui;

import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;

import java.util.ArrayList;

/**
   * Bitmap-шрифт, глифы которого берутся из спрайтового листа.
   */
public final class BitmapFont
{
  //
  // statics
  //

  /** Условные величины, на которые уменьшается ширина каждого глифа, по индексу глифа. */
  private static int[] charWidths= new int[]
  {
      66, 64, 72, 62, 64, 74, 64, 65, 97, 97, 65, 90, 
      34, 65, 61, 63, 64, 82, 73, 77, 64, 57,29, 56, 
      58, 70, 45, 58, 58, 51, 67, 67, 54, 56,101, 83, 
      51, 64, 35, 53, 46, 59, 46, 54, 60, 51,56, 43, 
      14, 44, 46, 59, 59, 65, 66, 66, 53, 67,61, 63, 
      63, 61, 97, 86, 55, 63, 26, 38, 104, 86,86, 82, 
      64, 97, 88, 98, 62, 98, 97, 64, 64, 64,69, 8, 
      89, 62, 90, 69, 69, 80, 104, 80, 61,0,0, 0, 
      69, 67, 97, 68, 64, 67, 67, 47, 69,89, 55, 48, 
      59, 59, 72, 100, 68, 62, 48, 47,48, 51,0,0, 
      0, 0, 0, 0, 0,0, 0, 0
  };

  //
  // vars
  //

  /** Текстура, представляющая спрайт шрифта. */
  private Texture2 sheet;
  
  /** Базовая ширина ячейки глифа. */
  private int baseWidth;
  
  /** Высота строки. */
  private int lineHeight;

  /** Индекс глифа для каждого символа, -1 если глифа нет. */
  private byte[] glyphIndex;

  /** Отступ между буквами. */
  private int kerning;
  
  /** Уменьшение ширины каждого глифа в пикселях. */
  private int[] glyphBearings;

  /** Ширина пробела и неизвестных символов. */
  private int spaceWidth;


  //
  // ctor
  //


  /**
     Создает шрифт по спрайтовому листу.
     * @param _sheet  Текстура с глифами шрифта.
     * @param _size  Размер шрифта (не используется).
   */
  public BitmapFont
    (
    Texture2 _sheet,
    int _size
    )
  {
     sheet = _sheet;


     // calculate size factors
     baseWidth= ( sheet.tileWidth * 100 ) / 100;
     // The multiply by 100 and divide by 100 leaves tile height unchanged; the other factors come
     // out as a third and an eighth of the tile width, in integer division. Example: tile width 24
     // gives spaceWidth 8 and kerning 3.
     lineHeight= ( sheet.tileHeight * 100 ) / 100;
     spaceWidth= ( sheet.tileWidth * 100 ) / 300;
     kerning= ( sheet.tileWidth * 100 ) / 800;

     // create character mapping table
     glyphIndex= new byte[ 65536 ];
     // Every char starts at -1, meaning no glyph; charWidth and drawLine then advance by
     // spaceWidth for it.
     for ( int i= 0; i < glyphIndex.length; i += 1 )
        glyphIndex[ i ]= -1;

     // calculate font glyph bearings
     glyphBearings= new int[ 128 ];
     // Each bearing scales the table entry by tile width / 150, rounded to nearest. Example: entry
     // 66 with tile width 15 gives 66*15*100/15000 = 6.6, stored as 7.
     for ( int i= 0; i < 128; i += 1 )
        glyphBearings[ i ]= (int)(charWidths[i]*sheet.tileWidth*100/15000.0f + 0.5f);


    for ( char i= 'a'; i <= 'z'; i += 1 )
        glyphIndex[ i ]= (byte)( i - 'a' );

    for ( char i= 'A'; i <= 'Z'; i += 1 )
      glyphIndex[ i ]= (byte)( i - 'A' + glyphIndex[ 'z' ] + 1 );

    for ( char i= '0'; i <= '9'; i += 1 )
      glyphIndex[ i ]= (byte)( i - '0' + glyphIndex[ 'Z' ] + 1 );

    // Glyph indices index glyphBearings, which holds 128 entries, so any index assigned here must
    // stay below 128.
    glyphIndex[ '!' ]= (byte)62;
    glyphIndex[ '"' ]= (byte)63;
    glyphIndex[ '#' ]= (byte)64;
    glyphIndex[ '$' ]= (byte)65;
    glyphIndex[ '%' ]= (byte)66;
    glyphIndex[ '&' ]= (byte)67;
    glyphIndex[ '\'' ]= (byte)68;

    glyphIndex[ '(' ]= (byte)69;
    glyphIndex[ ')' ]= (byte)70;
    glyphIndex[ '*' ]= (byte)71;
    glyphIndex[ '+' ]= (byte)72;
    glyphIndex[ ',' ]= (byte)73;
    glyphIndex[ '-' ]= (byte)74;
    glyphIndex[ '.' ]= (byte)75;
    glyphIndex[ '/' ]= (byte)76;
    
    glyphIndex[ ':' ]= (byte)77;
    glyphIndex[ ';' ]= (byte)78;
    glyphIndex[ '<' ]= (byte)79;
    glyphIndex[ '=' ]= (byte)80;
    glyphIndex[ '>' ]= (byte)81;
    glyphIndex[ '?' ]= (byte)82;
    glyphIndex[ '@' ]= (byte)83;
    
    glyphIndex[ '[' ]= (byte)84;
    glyphIndex[ '\\' ]= (byte)85;
    glyphIndex[ ']' ]= (byte)86;
    glyphIndex[ '^' ]= (byte)87;
    glyphIndex[ '_' ]= (byte)88;

    glyphIndex[ '{' ]= (byte)89;
    glyphIndex[ '|' ]= (byte)90;
    glyphIndex[ '}' ]= (byte)91;
    glyphIndex[ '~' ]= (byte)92;

    // Indices 93 to 95 are left unassigned.
    glyphIndex[ 0xE1 ]= (byte)96;
    glyphIndex[ 0xE9 ]= (byte)97;
    glyphIndex[ 0xED ]= (byte)98;
    glyphIndex[ 0xF1 ]= (byte)99;
    glyphIndex[ 0xF3 ]= (byte)100;
    glyphIndex[ 0xFA ]= (byte)101;
    glyphIndex[ 0xFC ]= (byte)102;

    glyphIndex[ 0xC1 ]= (byte)103;
    glyphIndex[ 0xC9 ]= (byte)104;
    glyphIndex[ 0xCD ]= (byte)105;
    glyphIndex[ 0xD1 ]= (byte)106;
    glyphIndex[ 0xD3 ]= (byte)107;
    glyphIndex[ 0xDA ]= (byte)108;
    glyphIndex[ 0xDC ]= (byte)109;

    glyphIndex[ 0xBF ]= (byte)110;
    glyphIndex[ 0xA1 ]= (byte)111;

    glyphIndex[ '\u00E4' ]= (byte)112;
    glyphIndex[ '\u00F6' ]= (byte)113;
    glyphIndex[ '\u00DF' ]= (byte)114;

    glyphIndex[ '\u00C4' ]= (byte)115;
    glyphIndex[ '\u00D6' ]= (byte)116;
    }


  //
  // access / operations
  //

  /** @return  Высота строки шрифта. */
  public final int getLineHeight()
    {
    return lineHeight;
    }

  public final int lineHeight()
    {
    return getLineHeight();
    }

  public final int getHeight()
    {
    return getLineHeight();
    }

  public final int init()
    {
    return getLineHeight();
    }

  /**
     Рассчитывает ширину текста.
     * @param _text  Текст, возможно многострочный.

     * @return  Ширина самой длинной строки текста.
   */
  public final int measureWidth( String _text )
    {
    // A null text throws here. The result is the widest line, with '\n' ending a line and '\r'
    // adding no width.
    int tb= _text.length();
    int w0= 0, w;

    int i, c;
    for ( w= 0, i= 0; i < tb; i += 1 )
        {
        if ( ( c= _text.charAt( i ) ) == '\n' )
            {
            w0= Utils.max( w, w0 );
            w= 0;
            }
        else if ( c != '\r' )
            w += charWidth( (char)c );
        }

    return Utils.max( w, w0 );
    }

  /**
     Ширина одного символа.
     * @param _ch  Символ.

     * @return  Ширина символа в пикселях.
   */
  private int charWidth
    (
    char _ch
    )
    {
    // map capital ẞ to ß
    if ( _ch == 0x1E9E )
       _ch= 0xDF;

    // Chars from 0xFF00 up stand for inline icons, measured by icon tile width; unknown ones fall
    // back to spaceWidth.
    if ( _ch >= 0xFF00 )
    {
        // find icon
        IconSlot is;
        if ( ( is= IconSlot.find( _ch ) ) != null )
            return is.texture.tileWidth;

        return spaceWidth;
    }

    else if ( _ch >= 0 && _ch < glyphIndex.length && _ch != 32 )
    {
        // drawLine advances x by this same per-glyph formula, so measured width and drawn width
        // stay equal.
        if ( _ch == '\n' || _ch == '\r' )
            return 0; // no width

        // find glyph
        byte gi;
        if ( ( gi= glyphIndex[ _ch ] ) < 0 )
            return spaceWidth;

        // return glyph width
        return baseWidth - kerning - glyphBearings[ gi ] - 1;
    }

    else return spaceWidth;
    }

  /**
     Рендеринг текста, строки разделяются символом '\n'.

     * @param _text  Текст для отрисовки.
     * @param _x  Координата X.
     * @param _y  Координата Y верхней строки.
     * @param _color  Цвет текста (строка цветов в спрайте шрифта).
     * @param _align  Выравнивание: 0 - слева, 1 - справа, 2 - по центру.
   */
  public final void drawText
    (
    String _text,
    int _x, int _y,
    int _color,
    int _align
    )
    {
    int w, tb= _text.length(), start, end;

    // w collects the width of the current line only, so drawLine can align each line on its own.
    for ( start= 0, w= 0, end= 0; end < tb; end += 1 )
        {
        char ch= _text.charAt( end );

        if ( ch == '\n' )
            {
            // Empty lines are skipped, but _y still moves down one lineHeight for each '\n'.
            if ( start <= end - 1 )
                drawLine( _text, _x, _y, _color, _align, w, start, end - 1 );
            start= end + 1;
            _y += lineHeight;
            w= 0;
            }

        else if ( ch != '\r' )
            w += charWidth( ch );
        }

    if ( start <= end - 1 )
        drawLine( _text, _x, _y, _color, _align, w, start, end - 1 );
    }

  public final void drawString( String _text, int _x, int _y, int _color, int _align )
    {
    drawText( _text, _x, _y, _color, _align );
    }

  /**
     Рисует одну строку текста из символов с _start по _end.

     * @param _color  Цвет строки.
     * @param _align  Выравнивание: 0 - слева, 1 - справа, 2 - по центру.
     * @param _w  Ширина строки.
   */
  private void drawLine
    (
    String _text,
    int _x, int _y,
    int _color,
    int _align,
    int _w,
    int _start,
    int _end
    )
    {
    int i, x= _x;


    // set color offset
    int color= _color << 2;

    // watch out for alignment
    if ( _align == 1 ) x -= _w;
    else if ( _align == 2 ) x -= _w / 2;

    // process characters
    for ( i= _start; i <= _end; i += 1 )
        {
        char ch= _text.charAt( i );

        // map capital ẞ to ß
        if ( ch == 0x1E9E )
           ch= 0xDF;

        // do normal characters
        if ( ch == '\r' || ch == '\n' )
            continue;
        else if ( ch >= 0xFF00 )
            {
            // find icon
            IconSlot is;
            if ( ( is= IconSlot.find( ch ) ) != null )
                {
                // The icon is centred vertically on the line, as in charWidth, which gives the
                // advance width.
                is.texture.drawSprite( is.width, is.height, x, _y + ( lineHeight - is.texture.tileHeight ) / 2 );
                x += is.texture.tileWidth;
                }

            else
                x += spaceWidth;
            }

        else if ( ch >= 0 && ch < glyphIndex.length )
            {
            // find glyph
            byte gi;
            if ( ( gi= glyphIndex[ ch ] ) < 0 )
                x += spaceWidth;

            else
                {
                // render character
                sheet.drawRegion( gi % 32, color + ( gi / 32 ), x - kerning, _y, false, baseWidth, lineHeight );
                x += baseWidth - kerning - glyphBearings[ gi ] - 1;
                }
            }

        else
            {
            // unknown character
            x += spaceWidth;
            }

        }
    }

  /**
    * Разбивает текст на строки не шире заданной ширины.
    * @param _text  Текст для разбиения.
    * @param _lineWidth  Максимальная ширина строки.

    * @return  Список строк.
  */
  public final ArrayList wrapText
    (
    String _text,
    int _lineWidth
    )
    {
    ArrayList prints= new ArrayList();


    String line= "", word= "";
    int lineWidth= 0, wordWidth= 0;
    char c;

    // terminate the last line
    _text= _text + '\n';

    // wrap words
    for ( int i= 0; i < _text.length(); i += 1 )
        {
        if ( ( c= _text.charAt( i ) ) == '\n' )
            {
            // Width includes one space even when the line is empty, so a lone word must fit within
            // _lineWidth minus spaceWidth.
            if ( lineWidth + spaceWidth + wordWidth <= _lineWidth )
                {
                // now that we know this word fits in the line, we can merge it in...
                if ( lineWidth == 0 )
                    {
                    if ( wordWidth == 0 )
                        {
                        // empty line in the middle of the text
                        if ( i != _text.length() - 1 )
                           prints.add( "" );
                        }
                    else
                        prints.add( word );
                    }

                 else if ( wordWidth == 0 )
                    prints.add( line );

                else
                    prints.add( line + " " + word );
            }

            else
                {
                // we have to wrap the word
                if ( lineWidth > 0 )
                    prints.add( line );
                // A word wider than _lineWidth is emitted on its own line without being split, so
                // lines can exceed the limit.
                if ( wordWidth > 0 )
                    prints.add( word );
                }

            line= "";
            lineWidth= 0;
            word= "";
            wordWidth= 0;
            }

        else if ( c == ' ' )
            {
            if ( lineWidth + spaceWidth + wordWidth <= _lineWidth )
                {
                // now that we know this word fits in the line, we can merge it in...
                if ( lineWidth == 0 )
                    {
                    if ( wordWidth == 0 )
                        {
                        // Leading and repeated spaces are kept as part of the line.
                        line= " ";
                        lineWidth= spaceWidth;
                        }
                    else
                        {
                        line= word;
                        lineWidth= wordWidth;
                        }
                    }

                else if ( wordWidth == 0 )
                    {
                    line= line + " ";
                    lineWidth += spaceWidth;
                    }

                else
                    {
                    line= line + " " + word;
                    lineWidth += spaceWidth + wordWidth;
                    }
                }
            else
                {
                // we have to wrap the word
                if ( lineWidth > 0 )
                    prints.add( line );
                line= word;
                lineWidth= wordWidth;
                }

            word= "";
            wordWidth= 0;
            }
        else
            {
            // append to current word
            word= word + (char)c;
            wordWidth += charWidth( (char)c );
            }
        }

    return prints;
    }
  }
