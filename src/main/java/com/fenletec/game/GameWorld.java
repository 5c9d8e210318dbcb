/*
 * Runs the title menu as a small fade state machine: phase 0 fades in from black over 16 ticks,
 * phase 2 is active, and phase 1 fades out over 16 ticks and then performs the action in nextMode.
 * onCreate acts as the per-tick update, onRender lays out the current screen, and onDestroy draws
 * the title art, logo, footer, widgets and fade overlay. Input reaches the screen only in the
 * active phase. The title size and first-run flag are static, shared with the static margin
 * helpers used by every layout.
 */
package com.fenletec.game;

import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Sound;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;
import com.fenletec.game.screens.LoadGameScreen;
import com.fenletec.game.screens.MainMenuScreen;
import com.fenletec.game.screens.NewGameMenu;
import com.fenletec.game.screens.SettingsScreen;
import com.fenletec.game.screens.WelcomeScreen;
import com.fenletec.ui.Screen;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Settings;
import com.fenletec.world.building.Textures;

import org.lwjgl.input.Keyboard;

public final class GameWorld extends GameDisplay {

    /**
     * Size the title image is drawn at; fitToScreen recomputes it and onDestroy reads it.
     */
    private static int scaledWidth;
    private static int scaledHeight;
    /**
     * Static so the welcome screen can appear only on the first init in the process.
     */
    private static boolean firstRun = true;
    // 0 = fading in, 1 = fading out, anything else = active
    private int phase;
    /**
     * Ticks spent in the current phase; setPhase resets it, and each fade lasts 16 ticks.
     */
    private int phaseTicks;
    private Color fadeOverlay;
    /**
     * Action taken when a fade-out ends: 0 starts a new game, 2 loads pendingPath, 1 releases
     * textures and sounds.
     */
    public int nextMode;
    public Screen screen;
    /**
     * Player handed to GameMain.launchScreen when a new-game fade-out completes.
     */
    private Noble pendingScreen;
    private String pendingPath;
    private Settings pendingData;

    /**
     * Called on each return to this screen: it resizes the title, starts the music only if it is
     * not already playing, picks the first screen and restarts the fade-in from fully black.
     */
    public final void init() {
        fitToScreen();
        GameWindow.redraw();
        if (!ColorMap.musicSound.isPlaying()) {
            ColorMap.musicSound.playAtFullVolume();
        }
        final boolean welcome;
        // The welcome screen needs both the first run and a welcome_screen value of exactly yes;
        // firstRun is cleared afterwards either way.
        if ((welcome = firstRun
                && GameWindow.settings.getString("welcome_screen", 0, "yes").equals("yes"))) {
            showScreen(new WelcomeScreen(this), getTopMargin(),
                    getBottomLimit() - getTopMargin(), GameTables.screenWidth, GameTables.screenHeight);
        } else {
            showMenu();
        }
        firstRun = false;
        fadeOverlay = new Color();
        nextMode = 0;
        setPhase(0);
    }

    // scales the title image to cover the whole screen, keeping its aspect ratio
    private static void fitToScreen() {
        // Example with a 1024x768 title on an 800x1080 screen: height 768*800/1024 = 600 is too
        // short, so height becomes 1080 and width 1024*1080/768 = 1440; onDestroy centres the
        // overflow. Integer division truncates.
        scaledWidth = virtualWidth;
        scaledHeight = Textures.titleImage.tileHeight * scaledWidth / Textures.titleImage.tileWidth;
        if (scaledHeight < virtualHeight) {
            scaledHeight = virtualHeight;
            scaledWidth = Textures.titleImage.tileWidth * scaledHeight / Textures.titleImage.tileHeight;
        }
    }

    /**
     * Runs once per tick as the update step; nothing happens while GameWindow.finished is set.
     */
    @Override
    public final void onCreate() {
        if (GameWindow.finished)
            return;
        if (phase == 0) {
            phaseTicks++;
            // After 16 ticks the fade-in is done and phase 2 makes the screen active.
            if (phaseTicks >= 16) {
                setPhase(2);
                return;
            }
        } else if (phase == 1) {
            phaseTicks++;
            if (phaseTicks >= 16) {
                // finished stays true while the chosen action runs, so the input and drawing
                // handlers return early; it is cleared again once the switch ends.
                GameWindow.finished = true;
                switch (nextMode) {
                case 0:
                    GameWindow.redraw();
                    GameMain.launchScreen(pendingScreen, pendingData);
                    break;

                case 2:
                    GameWindow.redraw();
                    GameMain.launchFile(pendingPath);
                    break;

                case 1:
                    // Frees the new-game previews, all textures and sounds, and drops the static
                    // click and hover sound references so nothing refers to sounds removed by
                    // Sound.destroyAll.
                    NewGameMenu.disposeShieldPreview();
                    NewGameMenu.disposeCrestPreview();
                    Textures.disposeAll();
                    Screen.clickSound = null;
                    Screen.hoverSound = null;
                    Sound.destroyAll();
                    clearDirty();
                    break;
                }
                GameWindow.finished = false;
            }
            // While fading out, the current screen gets no updates.
            return;
        } else {
            // Active phase: update the screen, run the SettingsScreen repeat tick, refresh the
            // widget under the mouse, then run idle work.
            screen.update();
            if (screen instanceof SettingsScreen) {
                ((SettingsScreen) screen).tickRepeat();
            }
            int mx = getMouseX();
            int my = getMouseY();
            screen.widgetAt(mx, my);
            screen.onIdle();
        }
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Keys are ignored during either fade and while a transition runs.
        if (GameWindow.finished || phase == 0 || phase == 1) {
            return;
        }
        // LWJGL key code 60 is F2; it takes a screenshot with a random number from 0 to
        // 0x3fffffff, and the key never reaches the screen.
        if (keyCode == 60) {
            takeScreenshot(Utils.randomInRange(0, 0x3fffffff));
            return;
        }
        // Every other key goes to the screen first, including the Enter of an Alt+Enter.
        screen.onKey(keyCode);
        // Alt+Enter toggles between windowed and fullscreen
        if (keyCode == 28 && (Keyboard.isKeyDown(56) || Keyboard.isKeyDown(184))) {
            // Toggling keeps the current vsync setting; leaving fullscreen restores the stored
            // window size.
            if (fullscreen) {
                setDisplaySize(windowWidth, windowHeight, vsync);
            } else {
                setDesktopMode(vsync);
            }
        }
    }

    /**
     * Recomputes the title size and lays out the current screen each frame, so a changed display
     * size is picked up.
     */
    @Override
    public final void onRender() {
        fitToScreen();
        int top = getTopMargin();
        int maxHeight = getBottomLimit() - top;
        // The main menu spans the full width of the band between logo and footer, the load screen
        // keeps its own width centred but takes the band's full height, and any other screen is
        // centred at its own size.
        if (screen instanceof MainMenuScreen) {
            screen.setBounds(0, top, virtualWidth, maxHeight);
        } else if (screen instanceof LoadGameScreen) {
            screen.setBounds(
                    (virtualWidth - screen.getWidth2()) / 2, top, screen
                            .getWidth2(), maxHeight);
        } else {
            showScreen(screen, top, maxHeight,
                    screen.getWidth2(), screen.getHeight());
        }
    }

    /**
     * Drawing pass: black fill first, so only black shows while finished is set, then title, logo,
     * two footer lines, the widgets and, during a fade, a black overlay.
     */
    @Override
    public final void onDestroy() {
        Texture2.fillRect(Color.BLACK, 0.0F, 0.0F, virtualWidth, virtualHeight);
        if (GameWindow.finished)
            return;
        // dx is negative when the scaled title is wider than the screen, which centres the crop.
        int dx = (virtualWidth - scaledWidth) / 2;
        int dy;
        // With newTitle set the title is centred vertically; otherwise its bottom edge sits on the
        // screen's bottom.
        if (Textures.newTitle) {
            dy = (virtualHeight - scaledHeight) / 2;
        } else {
            dy = virtualHeight - scaledHeight;
        }
        Textures.titleImage.drawSprite(0, dx, dy, false, scaledWidth, scaledHeight);
        Textures.logoImage.drawSprite(0, (virtualWidth - Textures.logoImage.tileWidth) / 2,
                16.0F);
        // The footer base leaves room for two text lines plus 16 pixels; the second string is
        // drawn one line above the first, from the right side.
        int dbottom = virtualHeight - (Textures.fontSmallRenderer.lineHeight() << 1) - 16;
        Textures.fontSmallRenderer.drawText(Strings.format("game.version", "0.8.6",
                "http://www.studio.example"), 10, dbottom, 0, 0);
        Textures.fontSmallRenderer.drawText(Strings.format("game.developed_by",
                "Ivan Petrov & Oleg Smirnov"), virtualWidth - 10, dbottom
                - Textures.fontSmallRenderer.lineHeight(), 0, 1);
        screen.drawWidgets();
        if (phase == 0) {
            // Fade-in alpha falls from 1 at tick 0 to 1/16 at tick 15, for example 0.75 at tick 4;
            // the fade-out alpha rises from 0 to 15/16.
            fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float) (16 - phaseTicks) / 16F);
            Texture2.fillRect(fadeOverlay, 0.0F, 0.0F, virtualWidth, virtualHeight);
        } else if (phase == 1) {
            fadeOverlay.setFloats(0.0F, 0.0F, 0.0F, (float) phaseTicks / 16F);
            Texture2.fillRect(fadeOverlay, 0.0F, 0.0F, virtualWidth, virtualHeight);
        }
    }

    @Override
    public final void onMousePressed(boolean leftButton) {
        // Mouse presses and releases are dropped during fades and transitions, like keys.
        if (GameWindow.finished || phase == 0 || phase == 1) {
            return;
        } else {
            int mx = getMouseX();
            int mx1 = getMouseY();
            screen.mousePressed(mx, mx1, leftButton);
            return;
        }
    }

    @Override
    public final void onMouseReleased(boolean leftButton) {
        if (GameWindow.finished || phase == 0 || phase == 1) {
            return;
        } else {
            int mx = getMouseX();
            int mx1 = getMouseY();
            screen.mouseReleased(mx, mx1, leftButton);
            return;
        }
    }

    /**
     * Makes the given screen current and centres it horizontally; vertically it is centred in the
     * band when it fits, else on the whole screen. Example: top 100, band 500, height 300 gives y
     * = 100 + 100 = 200.
     */
    public final void showScreen(Screen screen, int top, int maxHeight, int width, int height) {
        this.screen = screen;
        int y;
        if (maxHeight <= height) {
            y = (virtualHeight - height) / 2;
        } else {
            y = top + (maxHeight - height) / 2;
        }
        screen.setBounds((virtualWidth - width) / 2, y, width, height);
    }

    public final void showMenu() {
        int top;
        screen = new MainMenuScreen(this);
        screen.setBounds(0, top = getTopMargin(), virtualWidth, getBottomLimit() - top);
    }

    public final void showDialog() {
        showScreen(new SettingsScreen(this), getTopMargin(),
                getBottomLimit() - getTopMargin(), 800, 600);
    }

    /**
     * Band top: the logo drawn at y 16, plus its height and a 10-pixel gap.
     */
    public static int getTopMargin() {
        return 16 + Textures.logoImage.tileHeight + 10;
    }

    /**
     * Band bottom: 10 pixels above the two footer lines; with height 720 and 12-pixel lines it is
     * 720 - 16 - 24 - 10 = 670.
     */
    public static int getBottomLimit() {
        return (virtualHeight - 16 - (Textures.fontSmallRenderer.lineHeight() << 1)) - 10;
    }

    /**
     * Stores the arguments and starts the fade-out; onCreate launches the game 16 ticks later.
     */
    public final void fadeToScreen(Noble screen, Settings data) {
        pendingScreen = screen;
        pendingData = data;
        nextMode = 0;
        setPhase(1);
    }

    /**
     * Like fadeToScreen, but the fade-out ends by loading the save at fileName.
     */
    public final void fadeToFile(String fileName) {
        pendingPath = fileName;
        nextMode = 2;
        setPhase(1);
    }

    /**
     * An event from any screen sends the user back to the main menu.
     */
    @Override
    public final void onInputEvent(Screen sender) {
        showMenu();
    }

    /**
     * Each phase change restarts the tick count, so each fade runs its full 16 ticks.
     */
    public final void setPhase(int p) {
        phase = p;
        phaseTicks = 0;
    }

}
