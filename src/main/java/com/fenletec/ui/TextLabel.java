package com.fenletec.ui;

import com.fenletec.engine.Texture2;

/**
 * Виджет текстовой метки фиксированного размера с опциональной иконкой.
 */
public final class TextLabel
    extends Widget
    {
    /** Текст метки. */
    public String text;

    /** Цвет метки. */
    public int color;
    /** Шрифт, в котором рендерится метка. */
    private BitmapFont font;
    /** Опциональная иконка перед текстом. */
    private Texture2 icon;
    /** Индекс картинки на тайлах иконки. */
    private int iconIndex;
    /**
     * Отступ между иконкой и текстом.
     * Это только если <b>icon != null</b>.
     */
    private int spacing;
    /** Выравнивание текста: 0 - слева, 1 - справа, 2 - по центру. */
    private int align;
    /** Ширина метки на странице. */
    private int width;
    /** Высота метки на странице. */
    private int height;

    /**
     * Создает метку с заданным цветом и выравниванием по левому краю.
     * Иконка, её индекс и отступ не используются.

     * @param _text  Текст метки.
     * @param _color  Цвет метки.
     * @param _font  Шрифт, в котором рендерится метка.
     * @param _icon  Не используется.
     * @param _iconIndex  Не используется.
     * @param _spacing  Не используется.
     * @param _width  Ширина метки на странице.
     * @param _height  Высота метки на странице.
     */
    public TextLabel(
        String _text, 
        int _color, 
        BitmapFont _font,
        Texture2 _icon,
        int _iconIndex,
        int _spacing,
        int _width,
        int _height
        )
        {
        // Icon, icon index and spacing arguments are ignored here: icon stays null, so draw()
        // never takes its icon branches for labels built this way.
        text = _text;
        color = _color;
        font = _font;
        align = 0;
        icon = null;
        iconIndex = 0;
        spacing = 0;
        width = _width;
        height = _height;
        }

    /**
     * Создает метку с заданным выравниванием.
     * Цвет всегда 0; иконка, её индекс и отступ не используются.

     * @param _text  Текст метки.
     * @param _font  Шрифт, в котором рендерится метка.
     * @param _width  Ширина метки на странице.
     * @param _height  Высота метки на странице.
     * @param _align  Способ выравнивания: 0 - слева, 1 - справа, 2 - по центру.
     */
    public TextLabel(
        String _text,
        int dummy1,
        BitmapFont _font,
        Texture2 dummy2,
        int dummy3,
        int dummy4,
        int _width,
        int _height,
        int _align
        )
        {
        // Color is forced to 0 and the icon arguments are ignored, so this overload differs from
        // the first only by honouring _align.
        text = _text;
        color = 0;
        font = _font;
        align = _align;
        icon = null;
        iconIndex = 0;
        spacing = 0;
        width = _width;
        height = _height;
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
        
    /* (non-Javadoc)
       @see com.fenletec.ui.Widget#draw(int, int) */
    @Override
    public final void draw(int _x, int _y)
        {
        // Content width is measured first so the starting point can centre it; with icon null this
        // is just the text width.
        int w = font.measureWidth(text);
        if (icon != null)
            w += icon.tileWidth + spacing;

        // x starts at the left edge, at the right edge minus the content width for align 1, or
        // centred for align 2. Example: width 100 and text 40 give x = _x + 60 for align 1.
        int x = _x + (align == 1 ? width - w : align == 2 ? (width - w) / 2 : 0),
            y = _y + (height - font.getLineHeight()) / 2;

        if (align == 1)
            {
            if (icon != null)
	            {
	            // With align 1 the icon goes at x + width minus its own width, spacing and text
	            // width, measured from x.
	            icon.drawSprite(
	                iconIndex,
	                x + width - icon.tileWidth - spacing - font.measureWidth(text),
	                y + (font.getLineHeight() - icon.tileHeight) / 2
	                );
	
	            // The text is then drawn right after the icon at x, not next to where
	            // the icon was placed.
	            x += icon.tileWidth + spacing;
	            }
            font.drawText(text, x, y, color, 0);
            }
        else if (align == 2)
            {
            if (icon != null)
	            {
	            icon.drawSprite(
	                iconIndex,
	                x + (width - icon.tileWidth - spacing - font.measureWidth(text)) / 2,
	                y + (font.getLineHeight() - icon.tileHeight) / 2
	                );
	
	            x += icon.tileWidth + spacing;
	            }
            font.drawText(text, x, y, color, 0);
            }
        else
            {
            // For align 0 and any unknown value, the icon and text are drawn left to right from
            // the left edge.
            if (icon != null)
            {
            icon.drawSprite(
                iconIndex,
                x,
                y + (font.getLineHeight() - icon.tileHeight) / 2
                );

            x += icon.tileWidth + spacing;
            }
            font.drawText(text, x, y, color, 0);
            }
        }

    /* (non-Javadoc)
       @see com.fenletec.ui.Widget#onPress(int, int, boolean) */
    @Override
    public final boolean onPress(int _x, int _y, boolean leftButton)
        {
        return false;
        }
        
    /* (non-Javadoc)
       @see com.fenletec.ui.Widget#onRelease(int, int, boolean) */
    @Override
    public final boolean onRelease(int _x, int _y, boolean leftButton)
        {
        return false;
        }
        
    /* (non-Javadoc)
       @see com.fenletec.ui.Widget#accepts(int, int) */
    @Override
    public final boolean accepts(int _x, int _y)
        {
        // Always accepting hit tests lets the label take input even though its press and release
        // handlers do nothing.
        return true;
        }
    }
