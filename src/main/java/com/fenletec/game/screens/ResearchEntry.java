package com.fenletec.game.screens;

import com.fenletec.ui.Selectable;
import com.fenletec.ui.Widget;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.SaveFile;
import com.fenletec.world.building.Textures;

/**
 *  RESEARCH ENTRY. PRESENTED ON A LIST WHICH OFFERS SCROLL BUTTONS.
 */
public final class ResearchEntry extends Widget implements Selectable
{

    /**
     * PUBLIC SO THE OWNING LIST CAN READ THE SAVE DATA AND TRACK DOUBLE CLICKS.
     */
    public SaveFile   card;
    public long       lastClickTime;

    private int  width, height, barWidth, barHeight, checkInset;
    private boolean     checked;
    private int         index;


    /**
     * ROW SIZE IS FIXED: HEIGHT IS ALWAYS 36 AND THE ICON INSET IS ALWAYS 5, WHATEVER IS PASSED IN
     * FOR H AND INSET.
     */
    public ResearchEntry(SaveFile c, int w, int h, int inset, int index)
    {
        width   = w;
        height = barHeight = 36;
        // KEEPS THE 144:168 ICON ASPECT AT THE ROW HEIGHT. EXAMPLE: 144 * 36 / 168 = 30 WITH
        // INTEGER DIVISION.
        barWidth = 144 * barHeight / 168;
        checkInset = 5;

        card   = c;
        // THE GROUP IS ALWAYS 0, SO EVERY ENTRY SHARES ONE RADIO GROUP AND THE SCREEN CAN DESELECT
        // THE REST.
        this.index  = 0;
        checked   = false;
        lastClickTime = 0;
    } // CONSTRUCTOR



    // ==================================================================================
    // *                                    INTERFACE                                   *
    // ==================================================================================

    @Override
    public final int  getWidth()   { return width; }



    // ----------------------------------------------------------------------------------

    @Override
    public final int  getHeight()  { return height; }



    // ----------------------------------------------------------------------------------

    @Override
    public final void draw(int x, int y)
    {
        // DRAW BACKGROUND, ICON AND TITLE
        if (checked)
            Texture2.fillRect(Textures.paleShadow, x, y, width, height);
        else
            Texture2.fillRect(Textures.lightShade, x, y, width, height);

        // DRAW THE ENTRY'S ICON
        card.info.shield.drawScaled(x, y, barWidth, barHeight);

        // CENTRES ONE LINE OF SMALL TEXT VERTICALLY IN THE ROW; THE TITLE STARTS RIGHT AFTER THE
        // ICON.
        y += (height - Textures.fontSmallRenderer.getLineHeight()) / 2;
        Textures.fontSmallRenderer.drawText(card.title, x + barWidth, y, 0, 0);
        // THE LAST ARGUMENT RIGHT-ALIGNS THE TIME TEXT, ENDING CHECKINSET PIXELS FROM THE RIGHT
        // EDGE.
        Textures.fontSmallRenderer.drawText(card.clockText, x + width - checkInset, y, 0, 1);
    } // METHOD DRAW



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean onRelease(int x, int y, boolean leftButton)
    {
        // RELEASES ARE NEVER CONSUMED BY AN ENTRY.
        return false;
    } // METHOD ONRELEASE



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean onPress(int x, int y, boolean leftButton)
    {
        // ONLY THE LEFT BUTTON TOGGLES THE CHECK HERE; RIGHT PRESSES ARE LEFT TO THE SCREEN'S
        // HANDLING.
        if (leftButton)
        {
            checked = !checked;
            return true;
        }
        else
            return false;
    } // METHOD ONPRESS



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean accepts(int x, int y)
    {
        // ANY POINT GIVEN IS ACCEPTED; HIT TESTING RELIES ON THE SCREEN'S BOUNDS CHECK.
        return true;
    } // METHOD ACCEPTS



    // ----------------------------------------------------------------------------------

    @Override
    public final void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        // A DISABLED ENTRY CANNOT STAY SELECTED
        if (!enabled)   checked = false;
    } // METHOD SETENABLED



    // ==================================================================================
    // *                                   ACCESSORS                                    *
    // ==================================================================================

    /**
     *  RADIO BUTTON OVERRIDE.
     *  @return TRUE IF THIS RADIO BUTTON IS SELECTED.
     */
    @Override
    public final boolean isSelected()  { return checked; }



    // ----------------------------------------------------------------------------------

    /**
     *  RADIO BUTTON OVERRIDE.
     *  CHANGES THE SELECTED STATE OF THIS RADIO BUTTON.
     *  @param select TRUE IF THIS BUTTON IS BEING SELECTED.
     */
    @Override
    public final void setSelected(boolean select)   { checked = select; }



    // ----------------------------------------------------------------------------------

    /**
     *  RADIO BUTTON OVERRIDE.
     *  @return THIS BUTTON'S GROUP ID.
     */
    @Override
    public final int getGroup()     { return index; }


} // RESEARCHENTRY CLASS
