/*
 * Confirmation window for disbanding one army, opened with that squad and the scene that owns it.
 * The constructor builds the title, the summary, an optional low-morale warning and two buttons,
 * then centres a 660×256 window; setBounds adds only the title and buttons as widgets, while
 * drawWidgets paints the summary and warning text itself. Pressing yes may make the army engage
 * instead of disbanding, and each way out calls onInputEvent on the owner to remove the window.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.build.CityState;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.TradeTables;
import com.fenletec.world.building.Textures;

public final class DismissDialog extends Screen
{
    private GameScene owner;
    private Squad army;

    private IconLabel titleLabel;
    private TextBlock summaryLabel;
    private TextBlock warningLabel;
    private Button yesButton;
    private Button noButton;

    public DismissDialog(Squad army, GameScene commander)
    {
        // store link to parent scene
        owner = commander;

        // store army details
        this.army = army;

        // display title
        String title = Strings.format("dismiss.confirm1", this.army.name);
        this.titleLabel = new IconLabel(title, 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

        // display summary
        String summary = Strings.format("dismiss.confirm2", this.army.name);
        this.summaryLabel = new TextBlock(summary, Textures.fontSmallRenderer, 0, 2, 620);

        // display warning for armies with low morale
        if (this.army.morale < 1260)
        {
            // The warning is built under the same morale threshold that onActivate uses for its
            // engage roll, so it appears only when that roll is possible.
            String warning = Strings.format("dismiss.confirm3", this.army.getMoralePercent());
            this.warningLabel = new TextBlock(warning, Textures.fontSmallRenderer, 3, 2, 620);
        }
        else
        {
            // drawWidgets checks for null to choose between one centred text block and a stacked
            // pair.
            this.warningLabel = null;
        }

        // setup buttons
        this.yesButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("yes"), Textures.fontSmallRenderer, 0);
        this.noButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("no"), Textures.fontSmallRenderer, 0);

        // adjust size
        this.setBounds((GameDisplay.virtualWidth - 660) / 2, (GameDisplay.virtualHeight - 256) / 2, 660, 256);
    }

    @Override
    public final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);

        // display title
        this.addWidget(this.titleLabel, 10, 10);

        // place buttons next to eachother at bottom
        int y1 = this.height - this.yesButton.getHeight() - 14;
        // The centred space is three button widths wide, and the no button goes two widths after
        // yes, leaving one width of gap; at width 660 with 100-pixel buttons, yes lands at 180 and
        // no at 380.
        int x1 = (this.width - (this.yesButton.getWidth() * 3)) / 2;

        this.addWidget(this.yesButton, x1, y1);
        x1 = x1 + (this.yesButton.getWidth() << 1);
        this.addWidget(this.noButton, x1, y1);
    }

    @Override
    public final void onActivate(Pressable sender)
    {
        if ((sender == null)) return;

        // check which button was pressed
        if ((sender == this.yesButton))
        {
            // roll whether the army engages instead of being dismissed
            boolean engage = false;

            if (this.army.morale < 1260)
            {
                // The engage chance has two stages: a 1–100 roll against the region's costSteps
                // entry, then a roll up to 630*630 that must exceed the squared morale. At morale
                // 315 the bound is 99225 out of 396900, so about three quarters of those second
                // rolls go on to call engage, whose result decides the outcome.
                if (Utils.randomInRange(1, 100) <= TradeTables.costSteps[CityState.regionIndex])
                {
                    int mChance = this.army.morale * this.army.morale;

                    if ((Utils.randomInRange(0, 630 * 630) > mChance))
                    {
                        engage = this.army.engage();
                    }
                }
            }

            // An army that engages is neither disbanded nor followed by the trade panel; only the
            // modal window is removed.
            if (engage)
            {
                // close modal window only
                this.owner.onInputEvent(this);
            }
            else
            {
                // disband army
                this.army.disband();

                close();
            }

            // refresh map view
            this.owner.mapView.syncSpeedToggles();
        }
        else if ((sender == this.noButton))
        {
            close();
        }
    }

    @Override
    public final boolean onKey(int keycode)
    {
        // Key code 1 closes the dialog like the no button; every other key is reported as
        // unhandled.
        if ((keycode == 1))
        {
            close();
            return true;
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

            // Any right click inside the window closes it; left clicks reach the buttons.
            if ((relX >= 0) && (relY >= 0) && (relX < this.getWidth2()) && (relY < this.getHeight2()))
            {
                close();
                return true;
            }
        }

        // Left clicks, and right clicks outside the window, go to the base class, which is how the
        // buttons receive them.
        return super.mousePressed(x, y, leftButton);
    }

    @Override
    public final void drawWidgets()
    {
        int x;
        int y;

        // draw main frame
        Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);

        // draw base class
        super.drawWidgets();

        // display text
        x = (this.titleLabel.y + Textures.fontBigRenderer.init() + 14);
        // The text area runs from 14 pixels below the title's font height to 10 pixels above the
        // yes button; x briefly holds the top edge, and the average of the two, shifted by
        // offsetY, is the vertical centre used below.
        y = (this.yesButton.y - 10);
        y = this.offsetY + (x + y) / 2;

        if ((this.warningLabel != null))
        {
            // With a warning, the summary, a 14-pixel gap and the warning are centred as one
            // block; heights of 40 and 20 put the summary's top (40 + 20 + 14) / 2 = 37 pixels
            // above the centre.
            x = y - (this.summaryLabel.height + this.warningLabel.height + 14) / 2;
            this.summaryLabel.draw(this.offsetX + this.width / 2, x);
            this.warningLabel.draw(this.offsetX + this.width / 2, x + this.summaryLabel.height + 14);
        }
        else
        {
            this.summaryLabel.draw(this.offsetX + this.width / 2, y - this.summaryLabel.height / 2);
        }

        // draw tooltip
        if ((this.hoverTooltip != null))
        {
            this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }
    }

    /**
     * Shared exit for no, key code 1, a right click and a disband: removes the window, then
     * reopens the trade panel with -1.
     */
    private void close()
    {
        // close modal window
        this.owner.onInputEvent(this);

        // reopen trade panel
        this.owner.openTradePanel(-1);
    }
}
