/*
 * Shows a black loading screen with an animated title and a caption centred around two-thirds of
 * the height, driven by a frame counter that each onCreate call advances. The sprites are static;
 * GameMain releases and clears them once the menu is up.
 */
package com.fenletec.game;

import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.ui.Screen;

public final class SplashScreen extends GameDisplay
{

    public static Texture2 titleSprite;
    public static Texture2 captionSprite;
    public int frame;

    @Override
    public final void onCreate()
    {
        frame++;
    }

    @Override
    public final void onKeyPressed(int keyCode)
    {
    }

    @Override
    public final void onDestroy()
    {
        Texture2.fillRect(Color.BLACK, 0.0F, 0.0F, virtualWidth, virtualHeight);
        int cx = virtualWidth / 2;
        // Example: a 720-pixel-high screen puts the title at y 480.
        int y = (virtualHeight << 1) / 3;
        if(titleSprite != null)
        {
            // animated title: 6 frames laid out 3 per row, each shown for 3 ticks
            final int frame;
            // Example: frame 10 gives 10/3 = 3, so column 0 of row 1; frame 18 wraps back to 0.
            titleSprite.drawSprite((frame = this.frame / 3 % 6) % 3, frame / 3, cx - titleSprite.tileWidth / 2, y, true);
            // The caption sits 5 pixels below the title.
            y += titleSprite.tileHeight + 5;
            captionSprite.drawSprite(0, 0, cx - captionSprite.tileWidth / 2, y);
        }
    }

    @Override
    public final void onMousePressed(boolean leftButton)
    {
    }

    @Override
    public final void onMouseReleased(boolean leftButton)
    {
    }

    @Override
    public final void onRender()
    {
    }

    @Override
    public final void onInputEvent(Screen sender)
    {
    }
}
