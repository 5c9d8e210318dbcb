package com.fenletec.game.screens;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;

import com.fenletec.ui.Screen;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;
import com.fenletec.world.building.SaveFile;
import com.fenletec.world.building.Textures;

public final class ResearchList extends Screen
{

    /**
     * HOLDS ONLY RESEARCHENTRY OBJECTS, ONE PER CARD AND IN CARD ORDER; THE CASTS BELOW RELY ON
     * THAT.
     */
    public ArrayList entries;

    private ToggleButton scrollUpButton, scrollDownButton;

    private Color     background;

    /**
     * INCLUSIVE INDICES INTO ENTRIES OF THE FIRST AND LAST ROW SHOWN; WITH NO ENTRIES LASTVISIBLE
     * IS -1.
     */
    private int  firstVisible, lastVisible;
    /**
     * TIMESTAMPS IN MILLISECONDS BEFORE WHICH BUTTON AND KEY REPEATS ARE IGNORED; 0 MEANS READY
     * NOW.
     */
    private long        nextScrollTime, nextKeyTime;

    private LoadGameScreen owner;


    public ResearchList(ArrayList cards, int w, LoadGameScreen loadMenu)
    {
        owner = loadMenu;

        background = Color.fromFloats(0, 0, 0, 0.4f);                   // SEMI-TRANSPARENT BLACK BACKGROUND

        scrollUpButton    = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 2);
        scrollDownButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 3);

        entries = new ArrayList();

        // ADD AN ENTRY FOR EACH CARD
        for (Iterator i = cards.iterator(); i.hasNext(); )
            entries.add(new ResearchEntry((SaveFile) i.next(),
                                    w - 10 - Textures.toggleSprite.tileWidth, 36, 5, 0));

        // PREPARE DATA
        firstVisible   = 0;
        nextScrollTime  =
        nextKeyTime    = 0;
    } // CONSTRUCTOR



    /**
     * SHOWS AT MOST VISIBLE ROWS. X IS IGNORED: THE LIST IS ALWAYS PLACED AT 10.
     */
    public final void layoutList(int x, int y, int w, int h, int visible)
    {
        super.setBounds(10, y, w, h);

        int count = entries.size();
        if (visible >= count)
        {
            firstVisible = 0;
            lastVisible  = count - 1;
        }
        else
        {
            // CLAMPS THE WINDOW SO IT NEVER RUNS PAST THE END. EXAMPLE: 10 ENTRIES, 4 VISIBLE,
            // FIRSTVISIBLE 8 BECOMES MIN(6, 8) = 6, SHOWING 6..9.
            firstVisible = Utils.min(count - visible, firstVisible);
            lastVisible    = firstVisible + visible-1;
        } // IF WE HAD ENOUGH ROOM FOR EVERYTHING


        //  ADD SCROLLING BUTTONS AND THEN LIST ENTRIES
        x = width  - scrollUpButton.getWidth();
        y = height - scrollDownButton.getHeight();
        addWidget(scrollDownButton, x, y);

        y = 0;
        addWidget(scrollUpButton, x, y);

        for (Iterator i = entries.iterator(); i.hasNext(); )
        {
            // WE ALWAYS ADD ALL THE CARDS, THE FIRST AND LAST INDICES SERVE TO SHOW ONLY THE APPROPRIATE ONES
            ResearchEntry c = (ResearchEntry) i.next();

            // ALL ROWS START DISABLED AT 0,0; UPDATEVISIBILITY THEN ENABLES AND STACKS ONLY THOSE
            // IN THE WINDOW. DISABLING ALSO CLEARS THEIR CHECK.
            c.setEnabled(false);
            addWidget(c, 0, 0);
        } // FOR EACH CARD BUTTON

        updateVisibility();
        updateScrollButtons();
    } // METHOD LAYOUTLIST



    /**
     * STACKS THE VISIBLE ROWS FROM THE TOP WITH 6 PIXEL GAPS AND DISABLES THE REST, WHICH ALSO
     * DROPS ANY SELECTION THAT SCROLLS OUT OF VIEW.
     */
    private void updateVisibility()
    {
        // THE ACTUAL POSITION
        int y = 0, i = 0;

        for (Iterator it = entries.iterator(); it.hasNext(); )
        {
            // SHOW OR HIDE CARDS BASED ON THEIR BEING WITHIN THE VISIBLE INDICES
            ResearchEntry c = (ResearchEntry) it.next();
            if ((i >= firstVisible) && (i <= lastVisible))
            {
                c.setEnabled(true);

                // RESTACK CARDS
                c.x = 0;
                c.y = y;

                y += c.getHeight() + 6;
            } // IF THIS CARD IS/WAS VISIBLE
            else
                c.setEnabled(false);

            i++;
        } // FOR EACH CARD
    } // METHOD UPDATEVISIBILITY



    // HANDLES THE SCROLL BUTTONS, THE MOUSE WHEEL AND THE KEYBOARD
    private void handleInput()
    {
        // IF NEEDED, SCROLL CARD LIST UP OR DOWN
        int  count     = entries.size(),
               scrollCount = 0,
               selectCount = 0;
        long     now         = System.currentTimeMillis();

        // A POSITIVE VALUE SCROLLS UP ONE ROW, A NEGATIVE ONE DOWN; ONLY THE SIGN COUNTS.
        int  wheel  = GameDisplay.mouseWheel;

        // CLICKING THE SCROLL BUTTONS (120 MS BETWEEN TICKS)
        if (nextScrollTime <= now)
        {
            if ((scrollUpButton.pressed))
            {
                scrollCount--;
                nextScrollTime = now + 120;
            }
            else if ((scrollDownButton.pressed))
            {
                scrollCount++;
                nextScrollTime = now + 120;
            } // IF A BUTTON IS PRESSED
        } // IF IT'S TIME TO SCROLL

        // SCROLL THROUGH THE LIST BASED ON THE MOUSE WHEEL
        if (wheel > 0)
            scrollCount--;
        else if (wheel < 0)
            scrollCount++;


        // SELECT CARD BASED ON UP/DOWN ARROWS AND HOME/END
        if (Keyboard.isKeyDown(Keyboard.KEY_UP))
        {
            if (nextKeyTime <= now)
            {
                // EITHER MOVE THE SELECTION OR SCROLL UP
                if ((hasSelection()))
                {
                    // WHEN THE SELECTION IS ALREADY ON THE TOP VISIBLE ROW, SCROLL AS WELL SO THE
                    // MOVED SELECTION STAYS IN VIEW.
                    if (((ResearchEntry) entries.get(firstVisible)).isSelected()) // DO THIS FIRST TO STOP FROM OVER-SCROLLING
                        scrollCount--;

                    selectCount--;
                } // IF WE HAVE A SELECTION
                else
                    scrollCount--;

                // BLOCK KEY PRESSES IN THE FUTURE
                nextKeyTime = System.currentTimeMillis() + 120;
            } // IF WE CAN 'CLICK'
        } // IF WE PRESSED UP
        else if ((Keyboard.isKeyDown(Keyboard.KEY_DOWN)))
        {
            if (nextKeyTime <= now)
            {
                if ((hasSelection()))
                {
                    if (((ResearchEntry) entries.get(lastVisible)).isSelected()) // DO THIS FIRST TO STOP FROM OVER-SCROLLING
                        scrollCount++;

                    selectCount++;
                } // IF WE HAVE A SELECTION
                else
                    scrollCount++;

                // BLOCK KEY PRESSES IN THE FUTURE
                nextKeyTime = System.currentTimeMillis() + 120;
            } // IF WE CAN 'CLICK'
        } // IF WE PRESSED DOWN
        else if ((Keyboard.isKeyDown(Keyboard.KEY_HOME)))
        {
            // HOME AND END HAVE NO REPEAT DELAY; THEY ACT ON EVERY CALL WHILE HELD.
            if (count > 0)
            {
                // GO TO THE FIRST PAGE AND SELECT THE FIRST CARD ON THE LIST
                int pageSize = lastVisible - firstVisible + 1;
                firstVisible = 0;
                // KEEPS THE CURRENT PAGE SIZE BUT NEVER PAST THE LAST ENTRY.
                lastVisible   = Utils.min(count-1, pageSize-1);

                // A NEW ROW IS SELECTED ONLY WHEN ONE WAS SELECTED BEFORE.
                if ((clearSelection()))
                    ((ResearchEntry) entries.get(firstVisible)).setSelected(true);

                updateVisibility();
                updateScrollButtons();
            } // IF WE HAD AT LEAST ONE ITEM ON THE LIST
        } // IF WE PRESSED HOME
        else if ((Keyboard.isKeyDown(Keyboard.KEY_END)))
        {
            if (count > 0)
            {
                // GO TO THE LAST PAGE AND SELECT THE LAST CARD ON THE LIST
                int pageSize = lastVisible - firstVisible + 1;
                lastVisible   = count-1;
                // EXAMPLE: 10 ENTRIES WITH A PAGE OF 4 GIVES FIRSTVISIBLE 6 AND LASTVISIBLE 9.
                firstVisible = Utils.max(0, count - pageSize);

                if ((clearSelection()))
                    ((ResearchEntry) entries.get(lastVisible)).setSelected(true);

                updateVisibility();
                updateScrollButtons();
            } // IF WE HAD AT LEAST ONE ITEM ON THE LIST
        } // IF WE PRESSED END
        else
            nextKeyTime = 0;

        // MOVE THE SELECTION RELATIVE TO ITS CURRENT POSITION
        if (selectCount < 0)
        {
            // MOVE THE SELECTION UP ONE ROW
            for (int row = firstVisible; row <= lastVisible; row++)
            {
                ResearchEntry c = (ResearchEntry) entries.get(row);
                // ONLY VISIBLE ROWS ARE SEARCHED; THE SELECTION NEVER MOVES ABOVE ROW 0.
                if (c.isSelected() && (row > 0))
                {
                    c.setSelected(false);
                    ((ResearchEntry) entries.get(row-1)).setSelected(true);

                    break;
                } // IF THIS CARD IS SELECTED AND NOT AT THE TOP
            } // FOR EACH CARD
        } // IF MOVING THE SELECTION UP
        else if (selectCount > 0)
        {
            // MOVE THE SELECTION DOWN ONE ROW
            for (int row = firstVisible; row <= lastVisible; row++)
            {
                ResearchEntry c = (ResearchEntry) entries.get(row);
                // THE SELECTION NEVER MOVES BELOW THE LAST ENTRY.
                if (c.isSelected() && (row < count-1))
                {
                    c.setSelected(false);
                    ((ResearchEntry) entries.get(row+1)).setSelected(true);

                    break;
                } // IF THIS CARD IS SELECTED AND NOT AT THE BOTTOM
            } // FOR EACH CARD
        } // IF MOVING THE SELECTION DOWN


        // APPLY SCROLL
        if ((scrollCount < 0) && (firstVisible > 0))
        {
            firstVisible--;
            lastVisible--;

            updateVisibility();
            updateScrollButtons();
        } // IF WE WANT TO AND WE CAN SCROLL UP
        else if ((scrollCount > 0) && (lastVisible < count-1))
        {
            firstVisible++;
            lastVisible++;

            updateVisibility();
            updateScrollButtons();
        } // IF WE WANT TO AND WE CAN SCROLL DOWN
    } // METHOD HANDLEINPUT



    private void updateScrollButtons()
    {
        int count = entries.size();

        // EACH BUTTON IS ENABLED ONLY WHILE THERE ARE ROWS LEFT TO SCROLL IN ITS DIRECTION.
        scrollUpButton.setEnabled(firstVisible > 0);
        scrollDownButton.setEnabled(lastVisible < count-1);
    } // METHOD UPDATESCROLLBUTTONS





    /**
     * CALLED REPEATEDLY WHILE IDLE, WHICH DRIVES HELD-BUTTON AND HELD-KEY REPEATS.
     */
    @Override
    public final void onIdle()
    {
        // HANDLE BUTTON REPEATS
        handleInput();
    } // METHOD ONIDLE





    @Override
    public final boolean mousePressed(int x, int y, boolean leftButton)
    {
        boolean handled = super.mousePressed(x, y, leftButton);
        if ((handled))
        {
            // RESET THE SCROLL TIMER SO A BUTTON CLICK SCROLLS RIGHT AWAY
            nextScrollTime = 0;
            handleInput();
        } // IF THE BUTTON WENT DOWN

        return handled;
    } // METHOD MOUSEPRESSED





    @Override
    public final boolean mouseReleased(int x, int y, boolean leftButton)
    {
        boolean handled = super.mouseReleased(x, y, leftButton);
        if ((handled))
        {
            // RESET THE SCROLL TIMER AND HANDLE INPUT AGAIN
            nextScrollTime = 0;
            handleInput();
        } // THE SCROLL BUTTON WENT UP

        return handled;
    } // METHOD MOUSERELEASE





    @Override
    public final void drawWidgets()
    {
        // DRAW BACKGROUND
        Texture2.fillRect(background, offsetX, offsetY, width, height);

        // LET EVERYTHING DRAW THEMSELVES
        super.drawWidgets();
    } // METHOD DRAWWIDGETS





    @Override
    public final void deselectGroup(Widget skip)
    {
        // LET THE SUPERCLASS DESELECT FIRST
        super.deselectGroup(skip);

        // RUNS AFTER THE SUPERCLASS HAS DESELECTED THE OTHER ROWS, SO ONLY THE CLICKED ROW KEEPS
        // ITS SELECTION.
        if ((skip instanceof ResearchEntry))
        {
            ResearchEntry card = (ResearchEntry) skip;

            // DID WE HIT AN ITEM TWICE IN A QUARTER SECOND?
            if ((System.currentTimeMillis() - card.lastClickTime <= 250))
                // LOAD THE SAVED GAME OF THIS ITEM
                owner.game.fadeToFile(card.card.filePath);
            else
                card.lastClickTime = System.currentTimeMillis();
        } // IF WE CLICKED ON A LIST ENTRY
    } // METHOD DESELECTGROUP



    public final boolean hasSelection()
    {
        for (Iterator it = entries.iterator(); it.hasNext(); )
            if (((ResearchEntry) it.next()).isSelected())  return true;

        return false;
    } // METHOD HASSELECTION



    /**
     * RETURNS TRUE IF A SELECTION WAS FOUND. STOPS AT THE FIRST ONE, WHICH RELIES ON AT MOST ONE
     * ENTRY BEING SELECTED AT A TIME.
     */
    private boolean clearSelection()
    {
        boolean cleared = false;

        for (Iterator it = entries.iterator(); it.hasNext(); )
        {
            ResearchEntry  card = (ResearchEntry) it.next();
            if ((card.isSelected()))
            {
                cleared = true;
                card.setSelected(false);
                break;  // ONLY ONE SELECTION IS AVAILABLE
            } // IF WE FOUND A SELECTED RADIO BUTTON
        } // FOR EACH CARD

        return cleared;
    } // METHOD CLEARSELECTION


} // RESEARCHLIST CLASS
