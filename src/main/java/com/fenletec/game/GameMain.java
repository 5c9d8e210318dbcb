/*
 * Writes a log, loads config.txt and the chosen language, applies window settings, then builds the
 * game window. initGame puts up a splash screen, initializes CityState, reads the message and
 * autosave flags, and swaps the splash for the one main-menu world it keeps for the rest of the
 * run. The static launch helpers start a new game or load a save on a fresh GameScene, and
 * returnToMenu brings back that same menu world.
 */
package com.fenletec.game;

import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Log;
import com.fenletec.engine.Strings;
import com.fenletec.engine.TileMap;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Settings;
import com.fenletec.build.CityState;

public class GameMain extends GameWindow
{

    public static boolean autosave1Enabled;
    public static boolean autosave2Enabled;
    public static boolean monsterMessagesEnabled;
    public static boolean crimeMessagesEnabled;
    public static boolean autoAcceptEnabled;
    private static GameWorld mainMenu;
    private static SplashScreen splash;

    /**
     * Order matters: the log opens first so each later step is recorded, and config and
     * localization are loaded before the window object is built on the last line.
     */
    public static void main(String args[])
    {
        Log.start("log.txt");
        Log.write("loading config");
        settings = new TileMap();
        settings.load("./config.txt");
        // Only the exact value no removes the borders; the LWJGL property is set before the window
        // is constructed below.
        if(settings.getString("window_borders", 0, "yes").equals("no"))
        {
            System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
        }
        // Reads big_screen as an integer, 0 when absent, straight into the engine's render scale.
        GameWindow.renderScale = settings.getInt("big_screen", 0, 0);
        Log.write("loading localization");
        Strings.load(settings.getString("language", 0, "en"));
        new GameMain();
    }

    @Override
    protected final void initGame()
    {
        Log.write("main init");
        SplashScreen splashScreen;
        // The splash is made current with its frame counter at 0 before CityState.initialize runs,
        // so it is what shows while initialization works.
        splash = splashScreen = new SplashScreen();
        splashScreen.frame = 0;
        GameWindow.redraw();
        GameWindow.setScreen(splash);
        CityState.initialize();
        // Each flag is true only for the exact value yes; all default to yes except
        // resources_auto_accept, which defaults to no, so auto-accept stays off unless set.
        autosave1Enabled = settings.getString("autosave_quit", 0, "yes").equals("yes");
        autosave2Enabled = settings.getString("autosave_time", 0, "yes").equals("yes");
        monsterMessagesEnabled = settings.getString("monster_messages", 0, "yes").equals("yes");
        crimeMessagesEnabled = settings.getString("crime_messages", 0, "yes").equals("yes");
        autoAcceptEnabled = settings.getString("resources_auto_accept", 0, "no").equals("yes");
        Log.write("starting main menu");
        // The menu becomes the current screen before init runs; init then picks the welcome screen
        // or the menu and starts its fade-in.
        mainMenu = new GameWorld();
        GameWindow.setScreen(mainMenu);
        mainMenu.init();
        // the splash sprites are no longer needed once the menu is up
        if(SplashScreen.titleSprite != null)
        {
            SplashScreen.titleSprite.release();
            SplashScreen.titleSprite = null;
        }
        if(SplashScreen.captionSprite != null)
        {
            SplashScreen.captionSprite.release();
            SplashScreen.captionSprite = null;
        }
        splash = null;
        Log.write("done");
        // GameWorld skips its update, input and title drawing while finished is true, so clearing
        // it lets the menu run.
        GameWindow.finished = false;
    }

    /**
     * Builds a fresh GameScene and hands it to CityState with the chosen player and settings;
     * GameWorld calls this when its fade-out ends.
     */
    public static void launchScreen(Noble player, Settings data)
    {
        CityState.startNewGame(new GameScene(), player, data);
    }

    public static void launchFile(String path)
    {
        CityState.loadGame(new GameScene(), path);
    }

    /**
     * Reuses the single menu built in initGame; init restarts the fade-in, and because firstRun is
     * already cleared it goes to the main menu.
     */
    public static void returnToMenu()
    {
        GameWindow.setScreen(mainMenu);
        mainMenu.init();
    }

    @Override
    public final String getTitle()
    {
        return "Fenletec";
    }

}
