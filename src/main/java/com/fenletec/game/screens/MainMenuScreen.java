/*
 * Builds the title menu: six full-size buttons stacked in a centred column over a shaded panel,
 * each opening another screen or changing the game's phase. setBounds places the column and must
 * run before drawWidgets, which reads the placed button positions to size the shadow. onActivate
 * dispatches on the pressed button. Quit switches the phase, new game and achievements go through
 * showScreen, and load game is stored directly as the game's screen. Settings opens a dialog, and
 * tutorial rolls a random ruler and starts a fixed single-player game.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameWorld;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Settings;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

public final class MainMenuScreen extends Screen {
	private Button newGameButton;
	private Button tutorialButton;
	private Button loadGameButton;
	private Button achievementsButton;
	private Button settingsButton;
	private Button quitButton;
	private GameWorld game;
	
	public MainMenuScreen (final GameWorld pGame) {
		game = pGame;
		newGameButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("new_game"), Textures.fontBigRenderer, 0);
		tutorialButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("tutorial"), Textures.fontBigRenderer, 0);
		loadGameButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("load_game"), Textures.fontBigRenderer, 0);
		achievementsButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("achievements"), Textures.fontBigRenderer, 0);
		settingsButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("settings"), Textures.fontBigRenderer, 0);
		quitButton = new Button (Textures.buttonSprite, 0, 1, Strings.translate ("quit"), Textures.fontBigRenderer, 0);
	}

	@Override
	public final void setBounds (int xIn, int yIn, int widthIn, int heightIn) {
		super.setBounds (xIn, yIn, widthIn, heightIn);
		
		int yBtn, xBtn; 
		// Every button is placed with newGameButton's width and height, so the column lines up
		// only because all six use the same sprite; the gap is half a button height.
		final int spacing = newGameButton.getHeight() / 2;
		
		xBtn = (width - newGameButton.getWidth()) / 2;
		// With 40-pixel buttons, 20-pixel gaps and a height of 560, yBtn starts at (560 - 100 -
		// 200) / 2 = 130. The six buttons and six gap units below it, counting the doubled gap
		// before Quit, end the column at 130 + 240 + 120 = 490.
		yBtn = (height - spacing * 5 - newGameButton.getHeight() * 5) / 2;
		
		addWidget (newGameButton, xBtn, yBtn);
		yBtn += newGameButton.getHeight() + spacing;
		
		addWidget (tutorialButton, xBtn, yBtn);
		yBtn += newGameButton.getHeight() + spacing;
		
		addWidget (loadGameButton, xBtn, yBtn);
		yBtn += newGameButton.getHeight() + spacing;
		
		addWidget (achievementsButton, xBtn, yBtn);
		yBtn += newGameButton.getHeight() + spacing;
		
		addWidget (settingsButton, xBtn, yBtn);
		// The doubled gap sets Quit apart from the other five buttons.
		yBtn += newGameButton.getHeight() + spacing * 2;
		
		addWidget (quitButton, xBtn, yBtn);
	}

	@Override
	public final void onActivate (Pressable source) {
		if (source == quitButton) {
			game.nextMode = 1;
			game.setPhase (1);
		} else if (source == newGameButton) {
			game.showScreen (new NewGameMenu (game), GameWorld.getTopMargin(), GameWorld.getBottomLimit() - GameWorld.getTopMargin(), 640, 560);
		} else if (source == tutorialButton) {
			final int minute = Utils.randomInRange (0, 59);
			int hour = 0;
			
			// A first draw of 0 picks the hour from 0 to 23; any other value picks it from 24 to
			// 123.
			if (Utils.randomInRange (0, 1) == 0) {
				hour = Utils.randomInRange (0, 23);
			} else {
				hour = Utils.randomInRange (24, 123);
			}
			
			int femaleSprite = Utils.randomInRange (0, 9);
			int maleSprite = 0;
			
			// maleSprite is rerolled until exactly one of the two sprites is below 2. A
			// femaleSprite of 5 loops until maleSprite is below 2, and a femaleSprite of 0 loops
			// until maleSprite is 2 or more.
			do {
				maleSprite = Utils.randomInRange (0, 9);
			} while( (maleSprite > 1 && femaleSprite > 1) || (maleSprite < 2 && femaleSprite < 2) );
			
			final int eyes = Utils.randomInRange (0, 4);
			final int brow = Utils.randomInRange (0, 4);
			final int nose = Utils.randomInRange (0, 4);
			final int mouth = Utils.randomInRange (0, 4);
			final int chin = Utils.randomInRange (0, 3);
			final int hair = Utils.randomInRange (0, 3);
			final String name = ColorMap.generateName (1, true);
			final String title = ColorMap.generateTitle (true);
			final String cityName = ColorMap.generateCityName();

			final ShieldIcon traits = new ShieldIcon (0, minute, hour, femaleSprite, maleSprite);
			final FaceSprite face = new FaceSprite (0, true, eyes, brow, nose, mouth, hair, chin, femaleSprite, maleSprite, 0);
			// The tutorial always starts from these fixed settings: one player, difficulty 2,
			// 50000 starting coins, plague on, and water, crime, elementals, locations and sewers
			// off. Only the ruler's looks, name, title and city are random.
			final Settings settings = new Settings ();
			settings.mapSize = 0;
			settings.playerCount = 1;
			settings.water = false;
			settings.passiveRivals = false;
			settings.difficulty = 2;
			settings.tutorial = true;
			settings.plague = true;
			settings.resources = 0;
			settings.startingCoins = 50000;
			settings.crime = false;
			settings.freeMode = false;
			settings.elementals = false;
			settings.locations = false;
			settings.sewers = false;
			settings.npcs = 0;
			settings.seed = "";
			settings.netFreeMode = false;
			
			game.fadeToScreen (new Noble (0, name, title, cityName, traits, face, 0, 0), settings);
		} else if (source == loadGameButton) {
			// The load screen is kept in game.screen and centred horizontally at a width of
			// 800, instead of being passed to showScreen.
			game.screen = new LoadGameScreen (game, 800);
			// With a virtual width of 1280 the screen sits at x = 240 and spans from the top
			// margin down to the bottom limit.
			game.screen.setBounds ((GameWorld.virtualWidth - 800) / 2, GameWorld.getTopMargin(), 800, GameWorld.getBottomLimit() - GameWorld.getTopMargin());
		} else if (source == achievementsButton) {
			game.showScreen (new AchievementsScreen (game), GameWorld.getTopMargin(), GameWorld.getBottomLimit() - GameWorld.getTopMargin(), 800, 560);
		} else if (source == settingsButton) {
			game.showDialog ();
		}
	}
	
	@Override
	public final void onIdle () {
	
	}
	
	@Override
	public final boolean mousePressed (int x, int y, boolean leftButton) {
		return super.mousePressed (x, y, leftButton);
	}
	
	@Override
	public final void drawWidgets () {
		// The shadow pads the button column by 20 pixels on each side, from 20 above New Game to
		// 20 below Quit. With New Game at (300, 130) and 200 pixels wide, the shadow starts at
		// (280, 110) and is 240 wide. Button coordinates are relative to the screen, so the offset
		// is added when filling.
		final int x = newGameButton.x - 20;
		final int y = newGameButton.y - 20;
		final int w = newGameButton.getWidth() + 20 * 2;
		final int h = quitButton.y + quitButton.getHeight() + 20 - y;
		
		// Filling before super.drawWidgets keeps the buttons drawn over the shadow.
		Texture2.fillRect (Textures.shadowTint, x + offsetX, y + offsetY, w, h);
		super.drawWidgets ();
	}
}
