/*
 * Builds and runs the settings screen, where the player changes window size, full screen, vsync,
 * big-screen scale, music and effect volume, autosave and message options, and (outside a game
 * scene) the language. setBounds reads the current values from GameDisplay, GameMain,
 * GameWindow.settings and the LWJGL Display, builds the list of window sizes, and lays out every
 * widget. onIdle turns that state into label text and the enabled state of the arrows and the
 * apply button, and most handlers call it after they change something. Checkbox and resolution
 * changes only take effect through the apply button. Big-screen, volume and language changes take
 * effect at once. leave returns control to whichever GameWorld or GameScene opened the screen.
 */
package com.fenletec.game.screens;

import com.fenletec.build.CityState;
import com.fenletec.world.building.Textures;
import com.fenletec.engine.Cell;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Sound;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameMain;
import com.fenletec.game.GameScene;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Settings screen to set graphics/sound options.
 */

public final class SettingsScreen extends Screen
{
    // Widgets
    private IconLabel titleLabel;
    /**
     * Text labels beside each checkbox. They have no behaviour of their own.
     */
    private IconLabel fullscreenOption;
    private IconLabel vsyncOption;

    private IconLabel autosave1Option;
    private IconLabel autosave2Option;
    private IconLabel monsterMessagesOption;
    private IconLabel crimeMessagesOption;
    private IconLabel autoAcceptOption;
    private Button applyButton;
    private Button backButton;

    private IconLabel windowSizeLabel;
    private TextLabel windowSizeValue;
    private ToggleButton windowSizeNextArrow;
    private ToggleButton windowSizePrevArrow;
    private IconLabel bigScreenLabel;
    private TextLabel bigScreenValue;
    private ToggleButton bigScreenNextArrow;
    private ToggleButton bigScreenPrevArrow;
    private IconLabel bigScreenDescOption;

    private IconLabel musicLabel;
    private TextLabel musicValue;
    private ToggleButton musicNextArrow;
    private ToggleButton musicPrevArrow;

    private IconLabel soundLabel;
    private TextLabel soundValue;
    private ToggleButton soundNextArrow;
    private ToggleButton soundPrevArrow;

    private IconLabel languageLabel;
    private TextLabel languageValue;
    private ToggleButton languageNextArrow;
    private ToggleButton languagePrevArrow;
    private IconLabel voiceOption;

    private IconLabel anaisOption;

    /**
     * Checkboxes hold the unapplied choices. onIdle compares them with the live GameDisplay and
     * GameMain flags to decide whether apply is enabled.
     */
    private CheckBox fullscreenToggle;
    private CheckBox vsyncToggle;
    private CheckBox autosave1Toggle;
    private CheckBox autosave2Toggle;
    private CheckBox monsterMessagesToggle;
    private CheckBox crimeMessagesToggle;
    private CheckBox autoAcceptToggle;

    /**
     * Big-screen scale step, kept between 0 and 2 by the arrow handlers. onIdle shows 0 as the
     * translated "off", 1 as x1.25 and 2 as x1.5.
     */
    private int bigScreenMode;

    /**
     * Position of the selected window size in resolutions. onIdle pulls it back to the last entry
     * if the list shrinks below it.
     */
    private int resolutionIndex;
    /**
     * Raw list whose elements are all Cell objects. getRow holds a width and getColumn a height,
     * and the list is rebuilt on every setBounds call.
     */
    private ArrayList resolutions;
    /**
     * The display that opened this screen. Its runtime type decides whether the language widgets
     * exist and where leave returns.
     */
    private GameDisplay owner;
    /**
     * Earliest System.currentTimeMillis value at which tickRepeat may take the next volume step.
     * At 0 the first step happens at once.
     */
    private long nextRepeatTime;
    /**
     * Milliseconds between volume steps while an arrow is held. At 125 ms, holding for one second
     * gives 8 steps of 5, so up to 40 percentage points.
     */
    private static long REPEAT_DELAY = 125;


    /**
     * Creates a new settings screen.
     *
     * @param owner the display this screen was opened from
     */
    public SettingsScreen(GameDisplay owner)
    {
        // Starting at 0 lets the first held arrow act on the first tickRepeat call.
        this.owner = owner;
        nextRepeatTime = 0;

        // Every label is built from translated text at construction, so a language change only
        // shows up on a newly built screen.
        titleLabel = new IconLabel(Strings.translate("settings"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
        fullscreenOption = new IconLabel(Strings.translate("set.fullscreen") + " (" + Strings.translate("set.fullscreen_desc") + ")", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        vsyncOption = new IconLabel(Strings.translate("set.vsync"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        autosave1Option = new IconLabel(Strings.translate("set.autosave1"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        autosave2Option = new IconLabel(Strings.translate("set.autosave2"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        monsterMessagesOption = new IconLabel(Strings.translate("set.monster_messages"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        crimeMessagesOption = new IconLabel(Strings.translate("set.crime_messages"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        autoAcceptOption = new IconLabel(Strings.translate("set.auto_accept"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        applyButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("apply"), Textures.fontSmallRenderer, 0);
        backButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("back"), Textures.fontSmallRenderer, 0);

        windowSizeLabel = new IconLabel(Strings.translate("set.window_size"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        // Value labels start empty with a fixed width of 116 and the arrow tile's height. Because
        // the width is fixed, the layout does not depend on the text onIdle later puts in them.
        windowSizeValue = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
        windowSizePrevArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 0);
        windowSizeNextArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 1);

        bigScreenLabel = new IconLabel(Strings.translate("set.big_screen"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        bigScreenValue = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
        bigScreenPrevArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 0);
        bigScreenNextArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 1);
        bigScreenDescOption = new IconLabel(Strings.translate("set.big_screen_desc"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        musicLabel = new IconLabel(Strings.translate("set.music"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        musicValue = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
        musicPrevArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 0);
        musicNextArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 1);

        soundLabel = new IconLabel(Strings.translate("set.sound"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
        soundValue = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
        soundPrevArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 0);
        soundNextArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 1);

        // The language row is only built when the owner is not a GameScene. Otherwise these fields
        // stay null, and every later use repeats the same instanceof check.
        if (owner instanceof GameScene == false)
        {
            languageLabel = new IconLabel(Strings.translate("set.lang"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
            languageValue = new TextLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
            languagePrevArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 0);
            languageNextArrow = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 1);

            // The voice label follows the language active when the screen is built. It is
            // translated "set.katya" for de, "set.joaquin" for sp, and blank for any other
            // language.
            if (Strings.language.equals("de"))
            {
                voiceOption = new IconLabel(Strings.translate("set.katya"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
            }
            else if (Strings.language.equals("sp"))
            {
                voiceOption = new IconLabel(Strings.translate("set.joaquin"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
            }
            else
            {
                voiceOption = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
            }
        }

        anaisOption = new IconLabel(Strings.translate("set.anais"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);

        // The last CheckBox argument differs for each box, from 100 to 700.
        fullscreenToggle = new CheckBox(Textures.checkSprite, 0, 1, 100);
        vsyncToggle = new CheckBox(Textures.checkSprite, 0, 1, 200);

        autosave1Toggle = new CheckBox(Textures.checkSprite, 0, 1, 300);
        autosave2Toggle = new CheckBox(Textures.checkSprite, 0, 1, 400);
        monsterMessagesToggle = new CheckBox(Textures.checkSprite, 0, 1, 500);
        crimeMessagesToggle = new CheckBox(Textures.checkSprite, 0, 1, 600);
        autoAcceptToggle = new CheckBox(Textures.checkSprite, 0, 1, 700);

        // Only the auto-accept checkbox carries a tooltip, which drawWidgets shows through
        // hoverTooltip while the mouse hovers over it.
        TextPanel tooltip = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tooltip.addLine(Strings.translate("tt.auto_accept"), 0);
        autoAcceptToggle.setTooltip(tooltip);

        // create initial list of resolutions
        resolutions = new ArrayList();
    }

    /**
     * Sets the position and size of this widget and all of its child widgets.
     *
     * @param newX the x-coordinate relative to the parent's offset coordinates
     * @param newY the y-coordinate relative to the parent's offset coordinates
     * @param newWidth the new width
     * @param newHeight the new height
     */
    @Override
    public final void setBounds(int newX, int newY, int newWidth, int newHeight)
    {
        int x1;
        int y1;
        int labelWidth;
        int labelHeight;
        int offset;

        // Base bounds go first because the bottom buttons are placed from the width and height
        // fields this call sets.
        super.setBounds(newX, newY, newWidth, newHeight);

        x1 = 10;
        y1 = 10;
        addWidget(titleLabel, x1, y1);
        // Rows below the title start one big-font line height plus 14 pixels lower.
        y1 += Textures.fontBigRenderer.getLineHeight() + 14;

        // check current settings
        fullscreenToggle.setSelected(GameDisplay.fullscreen);
        vsyncToggle.setSelected(GameDisplay.vsync);

        // Checkboxes are reset from the live flags every time bounds are set, so unapplied changes
        // are dropped when the screen is laid out again.
        autosave1Toggle.setSelected(GameMain.autosave1Enabled);
        autosave2Toggle.setSelected(GameMain.autosave2Enabled);
        monsterMessagesToggle.setSelected(GameMain.monsterMessagesEnabled);
        crimeMessagesToggle.setSelected(GameMain.crimeMessagesEnabled);
        autoAcceptToggle.setSelected(GameMain.autoAcceptEnabled);

        // big screen
        bigScreenMode = GameWindow.settings.getInt("big_screen", 0, 0);

        // get current screen size
        int currentWidth = Display.getWidth();
        int currentHeight = Display.getHeight();

        // find list of possible screen sizes (min. 1024x600)
        resolutions.clear();
        // The current size goes in first, even when it is below the 1024x600 minimum. That keeps
        // the list from being empty and ensures the index search below finds a match.
        resolutions.add(new Cell(currentWidth, currentHeight));

        try
        {
            // If querying display modes throws, the exception is swallowed and the list holds only
            // the current size. The window-size arrows then stay disabled.
            DisplayMode[] modes = Display.getAvailableDisplayModes();

            for (DisplayMode mode : modes)
            {
                int w = mode.getWidth();
                int h = mode.getHeight();

                // Smaller modes are skipped. For example, an 800x600 mode fails the width test and
                // never enters the list.
                if (w >= 1024 && h >= 600)
                {
                    boolean found = false;

                    // Linear duplicate check on width and height. Modes that differ only in
                    // refresh rate or depth collapse to one entry.
                    for (Cell dim : (ArrayList<Cell>)resolutions)
                    {
                        if (dim.getRow() == w && dim.getColumn() == h)
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        resolutions.add(new Cell(w, h));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        // sort resolutions by size
        Collections.sort(resolutions, Cell.ORDER);

        // find current window size within list of resolutions, and store its index
        resolutionIndex = 0;

        // The search runs after sorting because sorting moves the current size away from position
        // 0. The loop keeps the first matching entry.
        for (int i = 0; i < resolutions.size(); i++)
        {
            Cell cell = (Cell)resolutions.get(i);

            if (cell.getRow() == currentWidth &&
                cell.getColumn() == currentHeight)
            {
                resolutionIndex = i;
                break;
            }
        }

        // Fills the value labels and sets arrow and apply states from the values just read, before
        // the widgets are placed.
        onIdle();

        // text labels are centered vertically next to the arrow buttons
        labelHeight = Textures.toggleSprite.tileHeight;
        // Vertical offset that centres one small-font line inside an arrow-tile-high row. For
        // example, a tile height of 24 and a line height of 16 give 4.
        offset = (labelHeight - Textures.fontSmallRenderer.getLineHeight()) / 2;

        // update window size label - value is set in onIdle()
        labelWidth = windowSizeLabel.getWidth() + 30;
        // The window-size label's width plus 30 sets the x column for every arrow row below, so
        // all value controls line up under it.
        x1 = 10;
        addWidget(windowSizeLabel, x1, y1 + offset);
        x1 = labelWidth + 10;
        addWidget(windowSizePrevArrow, x1, y1);
        x1 += windowSizePrevArrow.getWidth();
        addWidget(windowSizeValue, x1, y1);
        x1 += windowSizeValue.getWidth();
        addWidget(windowSizeNextArrow, x1, y1);
        // Each standard row moves down by the tile height plus 6 pixels.
        y1 += labelHeight + 6;


        // add full screen option
        x1 = 10;
        addWidget(fullscreenToggle, x1, y1);
        x1 += fullscreenToggle.getWidth() + 10;
        addWidget(fullscreenOption, x1, y1 + offset);
        y1 += labelHeight + 6;

        // big resolution screen contents

        // update big screen label - value is set in onIdle()
        x1 = 10;
        addWidget(bigScreenLabel, x1, y1 + offset);
        x1 = labelWidth + 10;
        addWidget(bigScreenPrevArrow, x1, y1);
        x1 += bigScreenPrevArrow.getWidth();
        addWidget(bigScreenValue, x1, y1);
        x1 += bigScreenValue.getWidth();
        addWidget(bigScreenNextArrow, x1, y1);
        // The big-screen description sits 20 pixels right of the next arrow, on the same row.
        x1 += bigScreenNextArrow.getWidth();

        x1 += 20;
        addWidget(bigScreenDescOption, x1, y1 + offset);

        // vsync option
        x1 = 10;
        // The step after the big-screen row uses the small font's line height plus 10 rather than
        // the tile height.
        y1 += Textures.fontSmallRenderer.getLineHeight() + 10;
        addWidget(vsyncToggle, x1, y1);
        x1 += vsyncToggle.getWidth() + 10;
        addWidget(vsyncOption, x1, y1 + offset);


        // update music value and sound value - values are set in onIdle()
        x1 = 10;
        // The extra 30 pixels separate the volume group from the display options above.
        y1 += labelHeight + 30;
        addWidget(musicLabel, x1, y1 + offset);
        x1 = labelWidth + 10;

        addWidget(musicPrevArrow, x1, y1);
        x1 += musicPrevArrow.getWidth();
        addWidget(musicValue, x1, y1);
        x1 += musicValue.getWidth();
        addWidget(musicNextArrow, x1, y1);
        y1 += labelHeight + 10;

        x1 = 10;
        addWidget(soundLabel, x1, y1 + offset);
        x1 = labelWidth + 10;
        addWidget(soundPrevArrow, x1, y1);
        x1 += soundPrevArrow.getWidth();
        addWidget(soundValue, x1, y1);
        x1 += soundValue.getWidth();
        addWidget(soundNextArrow, x1, y1);
        // Another 30-pixel gap before the autosave and message options.
        y1 += labelHeight + 30;

        // autosave option
        x1 = 10;
        addWidget(autosave1Toggle, x1, y1);
        x1 += autosave1Toggle.getWidth() + 10;
        addWidget(autosave1Option, x1, y1 + offset);
        y1 += labelHeight + 6;

        // autosave2 option
        x1 = 10;
        addWidget(autosave2Toggle, x1, y1);
        x1 += autosave2Toggle.getWidth() + 10;
        addWidget(autosave2Option, x1, y1 + offset);

        // right side - message options, starting at the height of the first autosave option

        // monster messages option
        x1 = 430;
        // Undoes the step taken after autosave1. The right column at x 430 therefore starts level
        // with autosave1, crime messages sits level with autosave2, and auto-accept is one row
        // lower.
        y1 -= labelHeight + 6;
        addWidget(monsterMessagesToggle, x1, y1);
        x1 += monsterMessagesToggle.getWidth() + 10;
        addWidget(monsterMessagesOption, x1, y1 + offset);
        y1 += labelHeight + 6;

        // crime messages option
        x1 = 430;
        addWidget(crimeMessagesToggle, x1, y1);
        x1 += crimeMessagesToggle.getWidth() + 10;
        addWidget(crimeMessagesOption, x1, y1 + offset);
        y1 += labelHeight + 6;

        // auto accept option
        x1 = 430;
        addWidget(autoAcceptToggle, x1, y1);
        x1 += autoAcceptToggle.getWidth() + 10;
        addWidget(autoAcceptOption, x1, y1 + offset);

        if (owner instanceof GameScene == false)
        {
            // language
            x1 = 10;
            // The language row goes 30 pixels below the auto-accept row. The voice label sits one
            // row beneath the language label.
            y1 += labelHeight + 30;
            addWidget(languageLabel, x1, y1 + offset);
            addWidget(voiceOption, x1, y1 + labelHeight + 6);

            x1 = labelWidth + 10;
            addWidget(languagePrevArrow, x1, y1);
            x1 += languagePrevArrow.getWidth();
            addWidget(languageValue, x1, y1);
            x1 += languageValue.getWidth();
            addWidget(languageNextArrow, x1, y1);
        }

        // anais option
        x1 = 10;
        // The extra label is placed two rows below the current y1. Without the language row, y1 is
        // still the auto-accept row, so it lands relative to that.
        addWidget(anaisOption, x1, y1 + labelHeight + 20 + labelHeight + 6);

        // back and apply buttons
        x1 = 10;
        // The bottom buttons are anchored to the screen's height and not to the rows above: back
        // 10 pixels from the left and 14 from the bottom.
        y1 = height - backButton.getHeight() - 14;
        addWidget(backButton, x1, y1);
        // Apply is right-aligned with a 10-pixel margin, using the width set by super.setBounds.
        x1 = width - applyButton.getWidth() - 10;
        addWidget(applyButton, x1, y1);
    }

    /**
     * Updates the enabled state or labels of any widgets in the window or screen.
     */
    @Override
    public final void onIdle()
    {
        int maxIndex;
        Cell dim;

        // resolution
        maxIndex = resolutions.size();

        // Before setBounds first fills the list, it is empty and the value label is blanked
        // instead of indexed.
        if (maxIndex > 0)
        {
            // keep the index within the list of resolutions
            if (resolutionIndex >= maxIndex)
            {
                // For example, an index of 5 in a list of 3 becomes 2.
                resolutionIndex = maxIndex - 1;
            }

            dim = (Cell)resolutions.get(resolutionIndex);
            windowSizeValue.text = dim.getRow() + "x" + dim.getColumn();
        }
        else
        {
            windowSizeValue.text = "";
        }

        // if full screen is checked, we can't change window size - otherwise, we can't
        // exceed the maximum amount of resolutions and we can't go below 0 resolutions
        if (fullscreenToggle.isSelected())
        {
            // The full-screen checkbox disables both size arrows, so the chosen size can only
            // change while the box is unchecked.
            windowSizePrevArrow.setEnabled(false);
            windowSizeNextArrow.setEnabled(false);
        }
        else
        {
            // With one entry, maxIndex - 1 is 0, so both arrows are disabled.
            windowSizePrevArrow.setEnabled(resolutionIndex > 0);
            windowSizeNextArrow.setEnabled(resolutionIndex < maxIndex - 1);
        }

        // big resolution screen
        bigScreenPrevArrow.setEnabled(bigScreenMode > 0);
        // Arrows stop at the ends of the 0..2 range that the onActivate handlers also enforce.
        bigScreenNextArrow.setEnabled(bigScreenMode < 2);

        // These labels only show the current mode. The mode is saved to settings directly by the
        // arrow handlers.
        if (bigScreenMode == 2)
        {
            bigScreenValue.text = "x1.5";
        }
        else if (bigScreenMode == 1)
        {
            bigScreenValue.text = "x1.25";
        }
        else
        {
            bigScreenValue.text = Strings.translate("set.off");
        }

        // check if any values have changed
        if (fullscreenToggle.isSelected() != GameDisplay.fullscreen ||
            vsyncToggle.isSelected() != GameDisplay.vsync ||

            autosave1Toggle.isSelected() != GameMain.autosave1Enabled ||
            autosave2Toggle.isSelected() != GameMain.autosave2Enabled ||
            monsterMessagesToggle.isSelected() != GameMain.monsterMessagesEnabled ||
            crimeMessagesToggle.isSelected() != GameMain.crimeMessagesEnabled ||
            autoAcceptToggle.isSelected() != GameMain.autoAcceptEnabled)
        {
            // Any checkbox that differs from its live flag enables apply, whatever the resolution.
            applyButton.setEnabled(true);
        }
        else if (GameDisplay.fullscreen == false && resolutions.size() > 0)
        {
            dim = (Cell)resolutions.get(resolutionIndex);
            // Otherwise, in windowed mode, apply is enabled only if the chosen size differs from
            // the current display. For example, a 1280x720 window with 1600x900 selected enables
            // it. In full screen the chosen size alone never enables apply.
            applyButton.setEnabled(dim.getRow() != Display.getWidth() ||
                                   dim.getColumn() != Display.getHeight());
        }
        else
        {
            // nothing new to apply
            applyButton.setEnabled(false);
        }

        // music and sound volumes
        int volume;

        // music
        volume = Sound.getVolume(true);
        // Volumes are shown as percentages. The arrows are disabled at 0 and at 100, matching the
        // guards in adjustVolume.
        musicPrevArrow.setEnabled(volume > 0);
        musicNextArrow.setEnabled(volume < 100);
        musicValue.text = volume + "%";

        // effects
        volume = Sound.getVolume(false);
        soundPrevArrow.setEnabled(volume > 0);
        soundNextArrow.setEnabled(volume < 100);
        soundValue.text = volume + "%";

        // The language order is en, de, sp. sp disables next, en disables prev, and de enables
        // both.
        if (owner instanceof GameScene == false)
        {
            // language
            if (Strings.language.equals("sp"))
            {
                languagePrevArrow.setEnabled(true);
                languageNextArrow.setEnabled(false);
                languageValue.text = Strings.translate("lang.sp");
            }
            else if (Strings.language.equals("de"))
            {
                languagePrevArrow.setEnabled(true);
                languageNextArrow.setEnabled(true);
                languageValue.text = Strings.translate("lang.de");
            }
            else
            {
                languagePrevArrow.setEnabled(false);
                languageNextArrow.setEnabled(true);
                languageValue.text = Strings.translate("lang.en");
            }
        }
    }

    /**
     * Handles action events generated when a widget is activated.
     *
     * @param button the widget that was activated
     */
    @Override
    public final void onActivate(Pressable button)
    {
        // The arrows are matched by reference in a fixed order. The language arrows are only
        // checked last, and only when the owner is not a GameScene, because otherwise they are
        // null.
        if (button == backButton)
        {
            leave(false);
        }
        else if (button == applyButton)
        {
            // Four paths depend on the current mode and the checkbox. Every path passes the vsync
            // checkbox's state, so vsync is applied even when only the size changes.
            if (GameDisplay.fullscreen)
            {
                // currently in full-screen mode
                if (fullscreenToggle.isSelected() == false && resolutions.size() > 0)
                {
                    // switch to windowed mode at specified resolution
                    Cell dim = (Cell)resolutions.get(resolutionIndex);

                    // Leaving full screen uses the size selected in the list, which onIdle has
                    // kept within range.
                    GameDisplay.setDisplaySize(dim.getRow(), dim.getColumn(), vsyncToggle.isSelected());
                }
                else
                {
                    // stay in full-screen mode at desktop resolution
                    GameDisplay.setDesktopMode(vsyncToggle.isSelected());
                }
            }
            else
            {
                // currently in windowed mode
                if (fullscreenToggle.isSelected())
                {
                    // switch to full-screen mode at desktop resolution
                    GameDisplay.setDesktopMode(vsyncToggle.isSelected());
                }
                else if (resolutions.size() > 0)
                {
                    // stay in windowed mode, but set to specified resolution
                    Cell dim = (Cell)resolutions.get(resolutionIndex);

                    // Staying windowed with the selected size still calls setDisplaySize, so a
                    // vsync-only change is applied through the same call.
                    GameDisplay.setDisplaySize(dim.getRow(), dim.getColumn(), vsyncToggle.isSelected());
                }
                else
                {
                    // stay in windowed mode and don't change resolution
                    GameDisplay.setDisplaySize(Display.getWidth(), Display.getHeight(), vsyncToggle.isSelected());
                }
            }

            // save new values
            GameMain.autosave1Enabled = autosave1Toggle.isSelected();
            GameMain.autosave2Enabled = autosave2Toggle.isSelected();
            // Settings are stored as the strings "yes" and "no" under their keys. The in-memory
            // GameMain flags are set first so both agree before save.
            GameWindow.settings.setString("autosave_quit", 0, GameMain.autosave1Enabled ? "yes" : "no");
            GameWindow.settings.setString("autosave_time", 0, GameMain.autosave2Enabled ? "yes" : "no");

            GameMain.monsterMessagesEnabled = monsterMessagesToggle.isSelected();
            GameMain.crimeMessagesEnabled = crimeMessagesToggle.isSelected();
            GameMain.autoAcceptEnabled = autoAcceptToggle.isSelected();
            GameWindow.settings.setString("monster_messages", 0, GameMain.monsterMessagesEnabled ? "yes" : "no");
            GameWindow.settings.setString("crime_messages", 0, GameMain.crimeMessagesEnabled ? "yes" : "no");
            GameWindow.settings.setString("resources_auto_accept", 0, GameMain.autoAcceptEnabled ? "yes" : "no");
            // One save writes all option keys together. Big-screen and volume changes are saved
            // separately by their own handlers.
            GameWindow.settings.save();

            // update all checkbox values
            fullscreenToggle.setSelected(GameDisplay.fullscreen);
            // The boxes are re-read from GameDisplay after the display call, so they show the mode
            // it actually ended in. The following onIdle then recomputes apply against those
            // values.
            vsyncToggle.setSelected(GameDisplay.vsync);

            autosave1Toggle.setSelected(GameMain.autosave1Enabled);
            autosave2Toggle.setSelected(GameMain.autosave2Enabled);
            monsterMessagesToggle.setSelected(GameMain.monsterMessagesEnabled);
            crimeMessagesToggle.setSelected(GameMain.crimeMessagesEnabled);
            autoAcceptToggle.setSelected(GameMain.autoAcceptEnabled);

            // update all other related widgets
            onIdle();
        }
        else if (button == windowSizeNextArrow)
        {
            // increase window size
            if (resolutionIndex < resolutions.size() - 1)
            {
                // onIdle runs only when the index actually moves, and it refreshes the label, the
                // arrows and the apply state.
                resolutionIndex++;
                onIdle();
            }
        }
        else if (button == windowSizePrevArrow)
        {
            // decrease window size
            if (resolutionIndex > 0)
            {
                resolutionIndex--;
                onIdle();
            }
        }
        else if (button == bigScreenNextArrow)
        {
            // increase setting
            if (bigScreenMode < 2)
            {
                // The big-screen mode is not part of apply. Each step is written to "big_screen"
                // and saved immediately.
                bigScreenMode++;
                onIdle();
                GameWindow.settings.setInt("big_screen", 0, bigScreenMode);
                GameWindow.settings.save();
            }
        }
        else if (button == bigScreenPrevArrow)
        {
            // decrease setting
            if (bigScreenMode > 0)
            {
                bigScreenMode--;
                onIdle();
                GameWindow.settings.setInt("big_screen", 0, bigScreenMode);
                GameWindow.settings.save();
            }
        }
        else if (owner instanceof GameScene == false)
        {
            // Each language arrow reloads content in the target language and then leaves with
            // changeLanguage true. From en, next goes to de. From de, next goes to sp and prev to
            // en. From sp, prev goes to de.
            if (button == languageNextArrow)
            {
                // increase setting
                if (Strings.language.equals("de"))
                {
                    CityState.reloadContent("sp");
                }
                else
                {
                    CityState.reloadContent("de");
                }

                // The screen closes instead of refreshing, because its labels were translated when
                // it was built.
                leave(true);
            }
            else if (button == languagePrevArrow)
            {
                // decrease setting

                if (Strings.language.equals("sp"))
                {
                    CityState.reloadContent("de");
                }
                else
                {
                    CityState.reloadContent("en");
                }

                leave(true);
            }
        }
    }

    /**
     * Adjusts the volume of background music or sound effects up or down by 5%
     * at a time while an arrow button is held down.
     */
    public final void tickRepeat()
    {
        // Each tick handles at most one held arrow, checked in the order music down, music up,
        // sound down, sound up.
        long currentTime = System.currentTimeMillis();

        // nextRepeatTime is only pushed forward inside adjustVolume. If no arrow is held, every
        // later tick passes this check again.
        if (currentTime >= nextRepeatTime)
        {
            if (musicPrevArrow.pressed)
            {
                adjustVolume(musicPrevArrow);
            }
            else if (musicNextArrow.pressed)
            {
                adjustVolume(musicNextArrow);
            }
            else if (soundPrevArrow.pressed)
            {
                adjustVolume(soundPrevArrow);
            }
            else if (soundNextArrow.pressed)
            {
                adjustVolume(soundNextArrow);
            }
        }
    }

    /**
     * Moves one volume by 5 based on which arrow was passed, stores it under "music_volume" or
     * "sound_volume", and saves settings once at the end, only if a step was taken.
     */
    private void adjustVolume(Widget widget)
    {
        boolean setPref = false;
        int volume;
        long currentTime = System.currentTimeMillis();

        if (widget == musicPrevArrow)
        {
            // The delay is reset even when the volume is already at its limit, so a held arrow at
            // 0 or 100 keeps being rechecked every 125 ms without changing anything.
            nextRepeatTime = currentTime + REPEAT_DELAY;
            volume = Sound.getVolume(true);

            if (volume > 0)
            {
                // A step is taken only from above 0, so going down from 5 lands exactly on 0.
                volume -= 5;
                Sound.setVolume(true, volume);
                GameWindow.settings.setInt("music_volume", 0, volume);
                setPref = true;

                // Reaching 0 stops the music outright rather than leaving it playing silently.
                if (volume == 0)
                {
                    if (ColorMap.musicSound.isPlaying())
                    {
                        ColorMap.musicSound.stop();
                    }
                }

                onIdle();
            }
        }
        else if (widget == musicNextArrow)
        {
            nextRepeatTime = currentTime + REPEAT_DELAY;
            volume = Sound.getVolume(true);

            if (volume < 100)
            {
                volume += 5;
                Sound.setVolume(true, volume);
                GameWindow.settings.setInt("music_volume", 0, volume);
                setPref = true;

                if (volume > 0)
                {
                    if (!ColorMap.musicSound.isPlaying())
                    {
                        // Raising the music from 0 restarts the track if it had been stopped.
                        ColorMap.musicSound.playAtFullVolume();
                    }
                }

                onIdle();
            }
        }
        else if (widget == soundPrevArrow)
        {
            nextRepeatTime = currentTime + REPEAT_DELAY;
            volume = Sound.getVolume(false);

            if (volume > 0)
            {
                // Effect volume has no playing sound to stop or start. Only the stored level and
                // the labels change.
                volume -= 5;
                Sound.setVolume(false, volume);
                GameWindow.settings.setInt("sound_volume", 0, volume);
                setPref = true;
                onIdle();
            }
        }
        else if (widget == soundNextArrow)
        {
            nextRepeatTime = currentTime + REPEAT_DELAY;
            volume = Sound.getVolume(false);

            if (volume < 100)
            {
                volume += 5;
                Sound.setVolume(false, volume);
                GameWindow.settings.setInt("sound_volume", 0, volume);
                setPref = true;
                onIdle();
            }
        }

        // Arrows at their limit change nothing and cause no save.
        if (setPref)
        {
            GameWindow.settings.save();
        }
    }

    /**
     * Removes the current selection from the specified group.
     *
     * @param group the group whose selected widget will be deselected
     */
    @Override
    public final void deselectGroup(Widget group)
    {
        // The base class does the deselection first, so onIdle sees the checkbox's new state.
        super.deselectGroup(group);

        // change in selected groups, potentially affects enabled widgets
        if (group == fullscreenToggle ||
            group == vsyncToggle ||
            group == autosave1Toggle ||
            group == autosave2Toggle ||
            group == monsterMessagesToggle ||
            group == crimeMessagesToggle ||
            group == autoAcceptToggle)
        {
            // Refreshes dependent widgets right away. For example, checking full screen disables
            // the size arrows and may enable apply.
            onIdle();
        }
    }

    /**
     * Handles a key press.
     *
     * @param jType the key code
     *
     * @return whether or not the key was handled and should be consumed
     */
    @Override
    public final boolean onKey(int jType)
    {
        // Key code 1 leaves without a language change and consumes the key.
        if (jType == 1)
        {
            leave(false);
            return true;
        }

        // Every other key is reported unhandled so the caller can pass it on.
        return false;
    }

    /**
     * Handles a mouse click.
     *
     * @param mouseX the x-coordinate of the mouse press
     * @param mouseY the y-coordinate of the mouse press
     * @param leftButton whether the left button was pressed
     *
     * @return whether or not the mouse was handled and should be consumed
     */
    @Override
    public final boolean mousePressed(int mouseX, int mouseY, boolean leftButton)
    {
        // A right click that falls inside the inner area leaves the screen; anything else goes to
        // the base class.
        int x = mouseX - offsetX;
        int y = mouseY - offsetY;

        // Mouse coordinates are made relative to the screen by subtracting offsetX and offsetY.
        // The width bound comes from getWidth2 and the height bound from getHeight.
        if (!leftButton && x >= 0 && y >= 0 && x < getWidth2() && y < getHeight())
        {
            leave(false);
            return true;
        }

        // Left clicks, and right clicks outside the area, go to the base class, which dispatches
        // them to the child widgets.
        return super.mousePressed(mouseX, mouseY, leftButton);
    }

    /**
     * Renders this widget and all of its child widgets.
     */
    @Override
    public final void drawWidgets()
    {
        // The frame is drawn first so the child widgets paint over it.
        Textures.drawWindowFrame(offsetX, offsetY, width, height);
        super.drawWidgets();

        // The tooltip is drawn last, at the current mouse position, so it appears above every
        // widget.
        if (hoverTooltip != null)
        {
            hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
        }
    }

    /**
     * Exits this screen.
     *
     * @param changeLanguage whether or not the language has been changed
     */
    private void leave(boolean changeLanguage)
    {
        // Only GameWorld and GameScene owners are handled. For any other owner the call does
        // nothing.
        if (owner instanceof GameWorld)
        {
            // opened from the game world - close this screen
            GameWorld parent = (GameWorld)owner;

            // The menu comes back first; a language change then reopens this screen in the new
            // language.
            parent.onInputEvent(this);

            if (changeLanguage)
            {
                // language changed
                parent.showDialog();
            }
        }
        else if (owner instanceof GameScene)
        {
            // opened from a game scene, so return to the pause menu
            GameScene parent = (GameScene)owner;
            PauseMenu pauseMenu;

            // Returning to a scene builds a new PauseMenu sized to the virtual display and
            // installs it as the scene's active window. This screen is simply replaced there.
            pauseMenu = new PauseMenu(parent);
            pauseMenu.setBounds(0, 0, GameDisplay.virtualWidth, GameDisplay.virtualHeight);
            parent.activeWindow = pauseMenu;

            if (changeLanguage)
            {
                // language changed
                parent.openInventory();
            }
        }
    }

}
