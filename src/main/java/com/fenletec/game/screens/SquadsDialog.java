/*
 * Window listing the city's armies in one of two modes, chosen by the realm index passed in. With
 * an index of 0 or more, selectable rows let the player pick armies to attack that city state. The
 * OK button shows only while a row is selected and carries a tooltip with the win estimate and the
 * consequences; confirming assigns the target, starts a truce and changes opinions. With a
 * negative index it is an overview whose rows open a dismiss dialog. Both modes fill a 17-slot
 * array whose first slot has no squad, and close hands control back to the owner.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.build.SoldierRoster;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;
import com.fenletec.data.UnitType;

import java.util.Iterator;

public final class SquadsDialog extends Screen
{
    private IconLabel title;
    private Button okButton;
    private Button cancelButton;

    private SquadListRow[] squadSlots;
    private SquadDetailRow[] overviewSlots;

    private GameDisplay owner;
    private int realmIndex;

    public SquadsDialog(int sUnit, GameDisplay commander)
    {
        // store link to parent scene
        this.owner = commander;
        // A value of 0 or more is both the mode switch and the index into UnitManager.units for
        // the target city state.
        this.realmIndex = sUnit;

        // create display
        this.okButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("ok"), Textures.fontSmallRenderer, 0);

        if ((this.realmIndex >= 0))
        {
            // configure for selecting troops to send
            String s1;

            s1 = Strings.format("squads.select", UnitManager.units[this.realmIndex].cityName);
            this.title = new IconLabel(s1, 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

            // display cancel button
            this.cancelButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("cancel"), Textures.fontSmallRenderer, 0);
            // OK starts hidden in attack mode; deselectGroup shows it through refreshWinSummary
            // once a row is selected.
            this.okButton.setVisible(false);

            // create soldier list
            this.squadSlots = new SquadListRow[17];

            int index;
            Squad w1;

            // add dummy entry for dragging armies to
            SoldierRoster group;

            group = CityState.armies;
            // Slot 0 holds a row with no squad, so up to 16 armies get rows; squads marked done
            // are skipped, the loop stops when the array is full, and index++ gives each row its
            // own slot number.
            this.squadSlots[0] = new SquadListRow(null, 780, 27, 0);
            index = 1;

            Iterator iterator = group.iterator();
            while (iterator.hasNext()) {
                w1 = (Squad) iterator.next();
                if ((w1.done)) continue;

                // add all visible armies to the new list
                this.squadSlots[index] = new SquadListRow(w1, 780, 27, index++);

                // check if there is still room
                if (index >= this.squadSlots.length) break;
            }
        }
        else
        {
            // configure small info window (overview)
            this.title = new IconLabel(Strings.translate("squads.overview"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
            this.cancelButton = null;
            this.okButton.setVisible(true);

            // create soldier list
            this.overviewSlots = new SquadDetailRow[17];

            int index;
            Squad w3;

            // add overview entry for each army
            SoldierRoster group;

            group = CityState.armies;
            // Overview rows take no index; slot 0 again has no squad, and onActivate ignores a
            // click on it.
            this.overviewSlots[0] = new SquadDetailRow(null, 780, 27);
            index = 1;

            Iterator iterator = group.iterator();
            while (iterator.hasNext()) {
                w3 = (Squad) iterator.next();
                if ((w3.done)) continue;

                // add all visible armies to the new list
                this.overviewSlots[index] = new SquadDetailRow(w3, 780, 27);
                index++;

                // check if there is still room
                if (index >= this.overviewSlots.length) break;
            }
        }

        // set up summary and adjust size
        this.refreshWinSummary(this.okButton.isVisible());
        this.setBounds((GameDisplay.virtualWidth - 800) / 2, (GameDisplay.virtualHeight - 600) / 2, 800, 600);
    }

    @Override
    public final boolean onKey(int keycode)
    {
        // The dialog closes on key code 1 only when the base class did not handle the key, and
        // returns true only in that case.
        if (!super.onKey(keycode))
        {
            if ((keycode == 1))
            {
                // cancel
                this.close(false);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean mousePressed(int x, int y, boolean leftButton)
    {
        // close window on a right click within its area
        if (!leftButton)
        {
            int relX = x - this.offsetX;
            int relY = y - this.offsetY;

            // Any right click inside the window closes it without attacking.
            if ((relX >= 0) && (relY >= 0) && (relX < this.getWidth2()) && (relY < this.getHeight2()))
            {
                // Closing with false skips the army marker update in close.
                this.close(false);
                return true;
            }
        }

        return super.mousePressed(x, y, leftButton);
    }

    @Override
    public final void onIdle(){};

    @Override
    public final void setBounds(int x, int y, int width, int height)
    {
        int x1;
        int y1;
        int index1;

        super.setBounds(x, y, width, height);

        // display title
        this.addWidget(this.title, 10, 10);

        // place following widgets
        y1 = 10 + (Textures.fontBigRenderer.init() + 14);

        // add list entries starting at top
        for (index1 = 0; index1 < 17; index1++)
        {
            if ((this.realmIndex >= 0))
            {
                // Rows stack downward with 2 pixels between them, and placement stops at the first
                // empty slot.
                if ((this.squadSlots[index1] == null)) break;

                this.addWidget(this.squadSlots[index1], 10, y1);
                y1 = y1 + (this.squadSlots[index1].getHeight() + 2);
            }
            else
            {
                if ((this.overviewSlots[index1] == null)) break;

                this.addWidget(this.overviewSlots[index1], 10, y1);
                y1 = y1 + (this.overviewSlots[index1].getHeight() + 2);
            }
        }

        // align buttons at bottom
        y1 = this.height - this.okButton.getHeight() - 14;

        if ((this.realmIndex >= 0))
        {
            // Cancel and OK share a centred space three OK-button widths wide, one width apart; at
            // width 800 with 100-pixel buttons, cancel sits at 250 and OK at 450, while the
            // overview centres OK alone at 350.
            x1 = (this.width - (this.okButton.getWidth() * 3)) / 2;
            this.addWidget(this.cancelButton, x1, y1);
            x1 = x1 + (this.okButton.getWidth() << 1);
        }
        else
        {
            x1 = (this.width - this.okButton.getWidth()) / 2;
        }

        this.addWidget(this.okButton, x1, y1);
    }

    @Override
    public final void drawWidgets()
    {
        // draw main frame
        Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);

        // draw base class
        super.drawWidgets();

        // draw tooltip
        if ((this.hoverTooltip != null))
        {
            this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }
    }

    @Override
    public final void deselectGroup(Widget control)
    {
        boolean hasSelection;

        // Only attack mode reacts: OK becomes visible when any row is selected, and the tooltip is
        // rebuilt to match.
        if ((this.realmIndex >= 0))
        {
            // check if any item is selected
            hasSelection = false;

            for (int i = 0; i < 17; i++)
            {
                if ((this.squadSlots[i] == null)) break;

                if (this.squadSlots[i].isSelected())
                {
                    hasSelection = true;
                    break;
                }
            }

            // show/hide button
            this.refreshWinSummary(hasSelection);
        }
    }

    private void refreshWinSummary(boolean isEnabled)
    {
        // show/hide button
        this.okButton.setVisible(isEnabled);

        // reassign summary on item selection
        if ((this.realmIndex >= 0))
        {
            Squad a1;
            Person son;
            int sAmber;
            int prob;

            // NOTE: only used for attacks
            TextPanel txt1 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);

            if ((isEnabled))
            {
                // sum up the fighting power of the selected armies
                prob = 0;

                // Fighting power adds, for each member of every selected squad, the unit's
                // effective health times the squad's morale factor, rounded by adding 0.5 before
                // truncation; health 40 at factor 0.75 adds 30. Member slots with no troop are
                // skipped.
                for (int index1 = 0; index1 < 17; index1++)
                {
                    if ((this.squadSlots[index1] == null)) break;
                    if (!this.squadSlots[index1].isSelected()) continue;

                    a1 = this.squadSlots[index1].squad;

                    // add fighting power of all members
                    for (int i = 0; i < 8; i++)
                    {
                        son = CityState.getTroop(a1.members[i]);
                        if ((son == null)) continue;

                        // derive morale effects on damage output
                        prob += (int) (UnitType.getEffectiveHealth(son.kind, son.level) * GameTables.moraleFactor(a1.morale) + 0.5f);
                    }
                }

                // The summed power becomes a percentage against the target's prestige, and that
                // percentage picks both the label text and the line's second addLine argument.
                prob = GameTables.scaledPercent(prob, UnitManager.units[this.realmIndex].prestige);

                // append minor text variation
                String hint;

                hint = "";
                // Only German text gets an extra word spliced into the format, and only below 50.
                if ((Strings.isGerman)) if ((prob < 50)) hint = " nicht";

                // display summary
                hint = Strings.format("squads.win", GameTables.getProbLabel(prob), hint);
                txt1.addLine(hint, GameTables.getProbWeight(prob));
            }
            else
            {
                // display summary
                txt1.addLine(Strings.translate("squads.none"), 2);
            }

            // display truce duration
            txt1.addLine("", 0);
            // The truce length comes from the target city state and is formatted as a duration.
            sAmber = UnitManager.units[this.realmIndex].truceDuration();
            txt1.addLine(Strings.format("squads.army", GameTables.formatDuration(sAmber, false)), 0);

            // display opinion changes
            txt1.addLine(Strings.format("get.opinion_penalty", OPINION_CHANGE), 2);

            // The extra lines follow the same two cases, isPlayerState and isUnitIdle, that
            // onActivate handles with opinion modifiers and liege changes.
            if ((UnitManager.isPlayerState(this.realmIndex)))
            {
                txt1.addLine("", 0);
                txt1.addLine(Strings.translate("squads.no_vassal_us"), 1);
                txt1.addLine(Strings.format("get.opinion_penalty_liege_attack", OPINION_CHANGE_LIEGE), 2);
            }
            else if ((UnitManager.isUnitIdle(this.realmIndex)))
            {
                txt1.addLine("", 0);
                txt1.addLine(Strings.translate("squads.no_vassal_they"), 2);
                txt1.addLine(Strings.format("get.opinion_penalty_vassal_attack", OPINION_CHANGE_VASSAL), 2);
            }

            // display trade restriction
            txt1.addLine("", 0);
            txt1.addLine(Strings.translate("squads.no_trade"), 2);

            // assign tooltip
            this.okButton.setTooltip(txt1);
        }
    }

    @Override
    public final void onActivate(Pressable activator)
    {
        boolean refresh;
        Squad squad;
        Person son;

        // check prerequisites
        if ((activator == null)) return;

        // check which button was pressed
        if ((activator == this.okButton))
        {
            // OK acts only on selected rows; if none is selected, nothing changes and the window
            // stays open.
            if ((this.realmIndex >= 0))
            {
                // select all selected armies for the attack
                refresh = false;

                for (int i = 0; i < 17; i++)
                {
                    if ((this.squadSlots[i] == null)) break;
                    if (!this.squadSlots[i].isSelected()) continue;

                    // Each chosen squad drops its current orders, takes the target index as
                    // attackingCity, and has each member taken off its tile with tileX set to -1,
                    // then its panel is refreshed.
                    squad = this.squadSlots[i].squad;

                    // assign destination
                    squad.cancelOrders();
                    squad.attackingCity = this.realmIndex;

                    // deassign commanded troops
                    for (int j = 0; j < 8; j++)
                    {
                        son = CityState.getTroop(squad.members[j]);
                        if ((son == null)) continue;

                        son.unregisterTile();
                        son.tileX = -1;
                    }

                    // update troop portrait listing in army button
                    squad.refreshPanel();
                    refresh = true;
                }

                // The city-wide effects run once, however many squads were sent: the truce starts,
                // requestGoods becomes -1 and the garrison entries for the target are cleared.
                if ((refresh))
                {
                    // start truce
                    UnitManager.units[this.realmIndex].startTruce(this.realmIndex, false);
                    UnitManager.units[this.realmIndex].requestGoods = -1;

                    // clear the city state's garrison
                    CityState.garrisons.clearItemsFor(this.realmIndex);

                    // check if player was attacked
                    if ((UnitManager.isPlayerState(this.realmIndex)))
                    {
                        // add opinion modifier for the other city states
                        for (int i = 0; i < UnitManager.unitCount; i++)
                        {
                            // Unit 0 and any unit whose kind is not 0 are skipped; the rest get
                            // modifier code 8 with OPINION_CHANGE_LIEGE.
                            if ((i == 0) || (UnitManager.units[i].kind != 0)) continue;

                            UnitManager.units[i].addModifier(i, (byte) 8, OPINION_CHANGE_LIEGE);
                        }

                        // release liege relation
                        UnitManager.units[0].clearLiege(0, true);
                    }
                    else if ((UnitManager.isUnitIdle(this.realmIndex)))
                    {
                        // add opinion modifier for the other city states
                        for (int i = 0; i < UnitManager.unitCount; i++)
                        {
                            if ((i == 0) || (UnitManager.units[i].kind != 0)) continue;

                            // This is the same loop with code 11 and OPINION_CHANGE_VASSAL, after
                            // which the liege relation is cleared on the target instead of on unit
                            // 0.
                            UnitManager.units[i].addModifier(i, (byte) 11, OPINION_CHANGE_VASSAL);
                        }

                        // release liege relation of the attacked city state
                        UnitManager.units[this.realmIndex].clearLiege(this.realmIndex, false);
                    }

                    // confirm selection
                    this.close(true);
                }
            }
            else
            {
                // close window again (clicked "OK")
                this.close(false);
            }
        }
        else if ((activator == this.cancelButton))
        {
            // cancel
            this.close(false);
        }
        else if ((this.realmIndex < 0))
        {
            // check if an army detail button was clicked on
            for (int i = 0; i < 17; i++)
            {
                // Rows are matched by identity; null slots past the last squad never equal a
                // non-null activator.
                if ((this.overviewSlots[i] == activator))
                {
                    if ((this.overviewSlots[i].squad == null)) return;

                    // show dialog for dismissing an army
                    this.owner.onInputEvent(this);
                    // The owner must be a GameScene here, or the cast throws; this window is
                    // removed before the dismiss dialog becomes active.
                    GameScene scene = (GameScene) this.owner;
                    scene.setActiveWindow(new DismissDialog(this.overviewSlots[i].squad, scene));
                    return;
                }
            }
        }
    }

    /**
     * OPINION_CHANGE only appears in tooltip text, while the liege and vassal values are both
     * shown and applied through addModifier.
     */
    private static int OPINION_CHANGE = -200;
    private static int OPINION_CHANGE_LIEGE = -25;
    private static int OPINION_CHANGE_VASSAL = -20;



    /**
     * track is true only after a confirmed attack and decides whether a WorldMapScreen owner
     * refreshes its army markers; in overview mode close only removes the window.
     */
    private void close(boolean track)
    {
        // close self (modal window)
        this.owner.onInputEvent(this);

        // check if attacking with armies
        if ((this.realmIndex >= 0))
        {
            // reopen associated quest panel
            if ((this.owner instanceof GameScene))
            {
                GameScene scene = (GameScene) this.owner;
                scene.openQuestPanel(this.realmIndex);
            }
            else if ((this.owner instanceof WorldMapScreen))
            {
                // A WorldMapScreen owner reopens the target's details instead of a quest panel.
                WorldMapScreen mapScreen = (WorldMapScreen) this.owner;
                mapScreen.openDetails(this.realmIndex);

                // update army marker display afterwards
                if ((track))
                {
                    mapScreen.updateArmyMarkers();
                }
            }
        }
    }
}
