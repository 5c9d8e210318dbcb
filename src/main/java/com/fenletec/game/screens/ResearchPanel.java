package com.fenletec.game.screens;

import org.lwjgl.input.Keyboard;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.RadioButton;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.data.Tech;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

/**
 *  RESEARCH PANEL. PRESENTS THE AVAILABLE TECHS IN GROUPS, ONE TAB PER GROUP.
 */
public final class ResearchPanel extends Screen
{

    /**
     * STATIC, SO THE CHOSEN TAB SURVIVES CLOSING AND REOPENING THE PANEL; IT MUST STAY WITHIN 0..2
     * TO INDEX THE SLOTS ARRAY.
     */
    private static int selectedSlot = 0;

    private IconLabel researchButton;
    private Button okButton;

    private IconLabel nameLabel, levelLabel, costLabel;

    private RadioButton[] slots;

    private StatRow[] queueItems;
    private Button[] queueBars;

    private GameScene manager;

    /**
     * SET AFTER A RESEARCH CLICK SO THE NEXT REFRESH REBUILDS THE LIST EVEN THOUGH THE SAME TAB IS
     * STILL SELECTED.
     */
    private boolean slotChanged;


    public ResearchPanel(GameScene m)
    {
        manager = m;

        slotChanged = false;

        researchButton = new IconLabel(Strings.translate("research"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);

        nameLabel  = new IconLabel(Strings.translate("name"),  0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        levelLabel = new IconLabel(Strings.translate("level"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        costLabel  = new IconLabel(Strings.translate("cost"),  0, Textures.fontBigRenderer, null, 0, 0, null, 0);

        // ONE TAB PER CATEGORY; GAMETABLES.TECHCATEGORYLABELS MUST HOLD AT LEAST THIS MANY LABELS.
        slots = new RadioButton[3];

        for (int t = 0; t < slots.length; t++)
        {
            // THE LAST ARGUMENT IS THE TAB'S OWN INDEX, SO REFRESHSELECTION CAN MATCH A SELECTED
            // BUTTON TO ITS SLOT.
            slots[t] = new RadioButton(Textures.tabFrames, 0, 1, 0, Textures.techCategoryFrames, t);

            TextPanel       tip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            tip.addLine(GameTables.techCategoryLabels[t], 0);

            slots[t].setTooltip(tip);
        } // FOR EACH SLOT
        // MARK THE REMEMBERED TAB AND BUILD ITS ROWS BEFORE SETBOUNDS FIRST PLACES THEM.
        slots[selectedSlot].setSelected(true);
        selectSlot(selectedSlot);
    } // CONSTRUCTOR



    /**
     * REBUILDS THE ROW AND BUTTON ARRAYS FOR THE GIVEN TAB. THE CALLER MUST CALL SETBOUNDS
     * AFTERWARDS TO PLACE THE NEW WIDGETS.
     */
    private void selectSlot(int id)
    {
        selectedSlot = id;

        // DROPS THE OLD WIDGETS FIRST, SO STALE ROWS FROM THE PREVIOUS TAB ARE NOT LEFT ON SCREEN.
        reset();
        int num = Tech.getTechCount();
        if (num > 0)
        {
            // BOTH ARRAYS ARE SIZED TO THE FULL TECH COUNT; BUILDMENU MAY LEAVE ENTRIES NULL FOR
            // TECHS OUTSIDE THIS TAB, WHICH SETBOUNDS SKIPS.
            queueItems = new StatRow[num];
            queueBars = new Button[num];

            Tech.buildMenu(selectedSlot, queueItems, queueBars);
        }
        else
        {
            // NULL RATHER THAN EMPTY ARRAYS; SETBOUNDS AND ONACTIVATE BOTH TEST FOR NULL BEFORE
            // USE.
            queueItems = null;
            queueBars = null;
        } // IF THERE ARE ANY TECHS
    } // SELECTSLOT METHOD



    // ==================================================================================
    // *                                    OVERRIDES                                   *
    // ==================================================================================

    @Override
    public final void onIdle()
    {
        // mandatory override
    } // METHOD ONIDLE



    // ----------------------------------------------------------------------------------

    @Override
    public final void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);

        int ypos  = 10;

        addWidget(researchButton, 10, ypos);
        ypos += Textures.fontBigRenderer.getLineHeight() + 14;

        // CENTRES THE ROW OF TABS WITH 10 PIXEL GAPS. EXAMPLE: WIDTH 600, TABS 100 WIDE GIVES (600
        // - 300 - 20) / 2 = 140 FOR THE FIRST TAB.
        int mid = (width - slots[0].getWidth() * slots.length - 10 * (slots.length-1)) / 2;
        for (int t = 0; t < slots.length; t++)
        {
            addWidget(slots[t], mid, ypos);
            mid += slots[t].getWidth() + 10;
        } // ADD TABS
        ypos += slots[0].getHeight() + 10;

        // DRAW COLUMN SUBTITLES
        addWidget(nameLabel,  10, ypos);
        // CENTRES THE LEVEL HEADER ON X = 251 AND THE COST HEADER IN A 862 PIXEL SPAN STARTING AT
        // 10; THESE FIXED COLUMNS ASSUME THE ROW WIDGETS USE THE SAME GEOMETRY.
        addWidget(levelLabel, 251 - levelLabel.getWidth()/2, ypos);
        addWidget(costLabel,  10 + (862 - costLabel.getWidth()) / 2, ypos);
        ypos += Textures.fontBigRenderer.getLineHeight() + 6;


        if (queueItems != null)
            for (int t = 0, count = Tech.getTechCount(); t < count; t++)
            {
                if (queueItems[t] != null)
                {
                    addWidget(queueItems[t], 10, ypos);

                    // ADD BUTTONS
                    if (queueBars[t] != null)
                        addWidget(queueBars[t], 10 + queueItems[t].getWidth()  - 12,
                                                  ypos + (queueItems[t].getHeight() - queueBars[t].getHeight()) / 2);

                    ypos += queueItems[t].getHeight() + 3;
                } // IF THIS TECH HAS A ROW
            } // FOR EACH QUEUE ITEM


        // OK BUTTON AT THE BOTTOM
        ypos = height - okButton.getHeight() - 14;
        mid  = (width - okButton.getWidth()) / 2;
        addWidget(okButton, mid, ypos);
    } // METHOD SETBOUNDS



    // ----------------------------------------------------------------------------------

    @Override
    public final void onActivate(Pressable clicked)
    {
        // THE OK BUTTON IS CHECKED BEFORE THE NULL TEST; BOTH CLOSE AND RETURN WITHOUT TOUCHING
        // THE RESEARCH BUTTONS.
        if (clicked == okButton)
        {
            close();
            return;
        } // IF WE HIT THE OK BUTTON

        if (clicked == null)  return;

        if (queueBars == null)  return;


        // DID WE HIT ONE OF THE RESEARCH BUTTONS?
        for (int t = 0, count = Tech.getTechCount(); t < count; t++)
        {
            if (clicked == queueBars[t])
            {
                // ONLY THE FLAG IS SET HERE; THE ROWS ARE REBUILT ON THE NEXT MOUSE EVENT THROUGH
                // REFRESHSELECTION, NOT IMMEDIATELY.
                Tech.research(t);
                slotChanged = true;
                return;
            } // IF THIS IS THE RIGHT BUTTON
        } // FOR EACH ITEM ON THE LIST

    } // METHOD ONACTIVATE



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean onKey(int key)
    {
        if (key == Keyboard.KEY_ESCAPE)
        {
            close();
            return true;
        } // IF WE HIT THE ESCAPE KEY


        // OTHERWISE THE KEY IS NOT HANDLED HERE
        return false;
    } // METHOD ONKEY



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean mousePressed(int x, int y, boolean leftButton)
    {
        // POSITION RELATIVE TO THE PANEL
        int relX = x - offsetX;
        int relY = y - offsetY;

        // A RIGHT CLICK INSIDE THE PANEL AREA CLOSES THE PANEL; LEFT CLICKS GO TO THE WIDGETS.
        if ((!leftButton) && (relX >= 0) && (relY >= 0) && (relX < getWidth2()) && (relY < getHeight()))
        {
            close();
            return true;
        } // IF THE CLICK FELL WITHIN THE CLOSING AREA

        boolean found = super.mousePressed(x, y, leftButton);
        if (found)  refreshSelection();

        return found;
    } // METHOD MOUSEPRESSED



    // ----------------------------------------------------------------------------------

    @Override
    public final void drawWidgets()
    {
        Textures.drawWindowFrame(offsetX, offsetY, width, height);

        super.drawWidgets();

        // THE TOOLTIP IS DRAWN LAST SO IT SITS ABOVE EVERY WIDGET.
        if (hoverTooltip != null)
            hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
    } // METHOD DRAWWIDGETS



    // ----------------------------------------------------------------------------------

    @Override
    public final boolean mouseReleased(int x, int y, boolean leftButton)
    {
        boolean found = super.mouseReleased(x, y, leftButton);
        if (found)  refreshSelection();

        return found;
    } // METHOD MOUSERELEASED



    /**
     * REBUILDS WHEN A DIFFERENT TAB BECAME SELECTED OR A RESEARCH CLICK SET SLOTCHANGED; OTHERWISE
     * NOTHING CHANGES.
     */
    private void refreshSelection()
    {
        for (int i = 0; i < slots.length; i++)
        {
            RadioButton rb = slots[i];
            if ((rb.isSelected()) && ((i != selectedSlot) || (slotChanged)))
            {
                // CLEARED BEFORE REBUILDING SO ONE RESEARCH CLICK TRIGGERS ONLY ONE REBUILD.
                slotChanged = false;

                selectSlot(i);
                // REAPPLIES THE CURRENT BOUNDS TO RE-ADD THE WIDGETS THAT SELECTSLOT REMOVED.
                setBounds(offsetX, offsetY, width, height);
                return;
            } // IF WE FOUND THE SELECTED RADIO BUTTON
        } // FOR EACH RADIO BUTTON
    } // METHOD REFRESHSELECTION



    private void close()
    {
        manager.closeWindow(this);
    } // METHOD CLOSE


} // RESEARCHPANEL CLASS
