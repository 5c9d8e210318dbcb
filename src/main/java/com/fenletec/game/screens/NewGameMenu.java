/*
 * A three-step setup screen for starting a new game: step 1 covers the realm (city name, shield,
 * culture), step 2 the ruler (name, title, gender, face) and step 3 the game rules. The
 * constructor loads the last saved choices from GameWindow.settings into plain fields and clamps
 * several of them. setBounds places the widgets of all three steps on shared rows, and updateStep
 * enables only the current step's widgets. Button presses arrive in onActivate and checkbox
 * changes in deselectGroup; both update the fields, call onIdle to refresh the value labels, and
 * rebuild the static shield and face previews when needed. On the last step, Next writes every
 * choice back to settings, saves them, and hands a Settings and a Noble to game.fadeToScreen.
 */
package com.fenletec.game.screens;

import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameWorld;
import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextField;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.RoomPlan;
import com.fenletec.world.building.Settings;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

/**
 * The choices live in the primitive fields below, apart from the three names, coins and seed,
 * whose field text is read directly. Widgets only display the fields, so the fields are what get
 * saved and passed to the new game.
 */
public final class NewGameMenu extends Screen {

	private IconLabel newGameLabel;
	private IconLabel stepTitle;
	/**
	 * Shows the current step as "n / 3"; updateStep sets it.
	 */
	private TextLabel stepCounter;

	/**
	 * updateStep switches nextButton's label between next and start. updateStartButton hides it
	 * whenever the current step's input is rejected.
	 */
	private Button nextButton, backButton;

	private IconLabel cityNameLabel;
	private TextField cityNameField;
	/**
	 * Built from the same sprite as the arrow buttons, but with 4 as the last argument instead of
	 * 0 or 1. It is handled in onActivate as a plain push that regenerates the city name.
	 */
	private ToggleButton cityNameRandomButton;

	private IconLabel shieldShapeLabel;
	private TextLabel shieldShapeValue;
	/**
	 * Each left/right pair steps its value down or up; left buttons pass 0 and right buttons pass
	 * 1 as the last constructor argument.
	 */
	private ToggleButton shieldShapeLeft, shieldShapeRight;

	private IconLabel shieldColorLabel;
	private TextLabel shieldColorValue;
	private ToggleButton shieldColorLeft, shieldColorRight;

	private IconLabel shieldOverlayLabel;
	private TextLabel shieldOverlayValue;
	private ToggleButton shieldOverlayLeft, shieldOverlayRight;

	private IconLabel overlayColorLabel;
	private TextLabel overlayColorValue;
	private ToggleButton overlayColorLeft, overlayColorRight;

	private ToggleButton shieldRandomButton;

	private IconLabel cultureLabel;
	private TextLabel cultureValue;
	private ToggleButton cultureLeft, cultureRight;

	/**
	 * While unchecked, the shield color and overlay color must sit on opposite sides of index 1:
	 * one in 0–1 and the other in 2–9. shiftShieldColor, shiftOverlayColor, randomizeShield and
	 * deselectGroup enforce this.
	 */
	private CheckBox allColorsCheckbox;
	private IconLabel allColorsLabel;

	private IconLabel rulerNameLabel;
	private TextField rulerNameField;

	private IconLabel titleLabel;
	private TextField titleField;

	private ToggleButton rulerNameRandomButton, titleRandomButton;

	private IconLabel skinLabel;
	private TextLabel skinValue;
	private ToggleButton skinLeft, skinRight;

	private IconLabel hairLabel;
	private TextLabel hairValue;
	private ToggleButton hairLeft, hairRight;

	private IconLabel moustacheLabel;
	private TextLabel moustacheValue;
	private ToggleButton moustacheLeft, moustacheRight;

	private IconLabel beardLabel;
	private TextLabel beardValue;
	private ToggleButton beardLeft, beardRight;

	private ToggleButton randomAppearanceButton;

	private IconLabel eyesLabel;
	private TextLabel eyesValue;
	private ToggleButton eyesLeft, eyesRight;

	private IconLabel haircutLabel;
	private TextLabel haircutValue;
	private ToggleButton haircutLeft, haircutRight;

	/**
	 * Switches which rows are active on step 2: moustache and beard when male, eyes and haircut
	 * otherwise. The paired rows share the same positions.
	 */
	private CheckBox maleCheckbox;
	private IconLabel rulerMaleLabel;

	private CheckBox chancellorMaleCheckbox;
	private IconLabel chancellorMaleLabel;

	private IconLabel difficultyLabel;
	private TextLabel difficultyValue;
	private ToggleButton difficultyLeft, difficultyRight;

	private IconLabel mapSizeLabel;
	private TextLabel mapSizeValue;
	private ToggleButton mapSizeLeft, mapSizeRight;

	private IconLabel coinsLabel;
	private TextField coinsField;

	private IconLabel seedLabel;
	private TextField seedField;

	private IconLabel resourcesLabel;
	private TextLabel resourcesValue;
	private ToggleButton resourcesLeft, resourcesRight;

	private CheckBox waterCheckbox;
	private IconLabel waterLabel;

	private CheckBox freeModeCheckbox;
	private IconLabel freeModeLabel;

	private IconLabel rivalsLabel;
	private TextLabel rivalsValue;
	private ToggleButton rivalsLeft, rivalsRight;

	private CheckBox passiveRivalsCheckbox;
	private IconLabel passiveRivalsLabel;

	private CheckBox plagueCheckbox;
	private IconLabel plagueLabel;

	private CheckBox crimeCheckbox;
	private IconLabel crimeLabel;

	private CheckBox sewersCheckbox;
	private IconLabel sewersLabel;

	private CheckBox elementalsCheckbox;
	private IconLabel elementalsLabel;

	private CheckBox locationsCheckbox;
	private IconLabel locationsLabel;

	private IconLabel npcsLabel;
	private TextLabel npcsValue;
	private ToggleButton npcsLeft, npcsRight;

	/**
	 * Shows the percentage computed at the end of onIdle's step 3 branch.
	 */
	private TextLabel overallDifficultyText;
	/**
	 * Holds a translated warning while free mode is on and is empty otherwise; onIdle sets it.
	 */
	private TextLabel freeModeWarning;

	// ------------------------------------------------------------------------
	
	private static ShieldIcon shieldPreview = null;
	/**
	 * Both previews are static so that the public static dispose methods can release them without
	 * an instance. Every refresh releases the old object before building its replacement.
	 */
	private static FaceSprite crestPreview = null;

	/**
	 * Ranges kept by the arrows: shape 0–59, overlay 0–123, and both colors 0–9, which index
	 * GameTables.colorLabels.
	 */
	private int shieldShape, shieldColor, shieldOverlay, overlayColor;
	/**
	 * mapSize indexes RoomPlan.widths and GameTables.sizeLabels. resources can reach -1 and is
	 * always read as resources + 1 in the tables. npcs runs 0–2 and difficulty 0–4.
	 */
	private int mapSize, resources, npcs, difficulty;
	private boolean freeMode, water, passiveRivals, allColors;
	/**
	 * Runs 1–4. It is passed as is to Noble and as culture - 1, floored at 0, to FaceSprite.
	 */
	private int culture;
	private GameWorld game;
	/**
	 * Appearance indices: skin tone, hair color, moustache and beard run 0–4, while haircut and
	 * eyes color run 0–3.
	 */
	private int skinTone;
	private int hairColor;
	private int moustache;
	private int beard;
	private boolean male;
	private boolean chancellorMale;
	private int haircut;
	private int eyesColor;
	/**
	 * Counts groups of three rivals, 0–4. onIdle shows rivals * 3 and the start code uses rivals *
	 * 3 + 1 players.
	 */
	private int rivals;
	private boolean plague;
	private boolean crime;
	private boolean sewers;
	private boolean elementals;
	private boolean locations;

	/**
	 * Current wizard step, 1 to 3.
	 */
	private int step;

	/**
	 * Tooltips attached to nextButton by updateStartButton, one for each kind of rejected input.
	 * They are static fields but are rebuilt by every constructor call.
	 */
	private static TextPanel
		warnCityName,
		warnRulerName,
		warnTitle,
		warnCoins;

	/**
	 * Builds every widget, then loads the saved choices, then calls onIdle, refreshPreviews and
	 * updateStep. That last sequence brings the labels, previews, enabled states and checkbox
	 * selections in line with the loaded values.
	 */
	public NewGameMenu(GameWorld game) {
		this.game = game;
		// Every new instance opens on the realm step, whatever step was last shown.
		step = 1;

		warnCityName = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		warnCityName.addLine(Strings.translate("ng.warning.city_name"), 2);

		warnRulerName = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		warnRulerName.addLine(Strings.translate("ng.warning.ruler_name"), 2);

		warnTitle = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		warnTitle.addLine(Strings.translate("ng.warning.title"), 2);

		warnCoins = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		warnCoins.addLine(Strings.translate("ng.warning.coins"), 2);

		// The 116 width matches the value labels, so the counter lines up with the same column
		// metrics.
		stepCounter = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);
		stepTitle = new IconLabel("", 0,
			Textures.fontBigRenderer, null, 0, 0, null, 0);
		overallDifficultyText = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 232, Textures.toggleSprite.tileHeight);
		freeModeWarning = new TextLabel("", 2,
			Textures.fontSmallRenderer, null, 0, 0, 232, Textures.toggleSprite.tileHeight);

		newGameLabel = new IconLabel(Strings.translate("ng.new_game"), 0,
			Textures.fontBigRenderer, null, 0, 0, null, 0);

		rulerNameLabel = new IconLabel(Strings.translate("ng.ruler_name"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		rulerNameField = new TextField(240, Textures.toggleSprite.tileHeight, "",
			Textures.fontSmallRenderer, 0, this);

		titleLabel = new IconLabel(Strings.translate("ng.title"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		titleField = new TextField(240, Textures.toggleSprite.tileHeight, "",
			Textures.fontSmallRenderer, 0, this);

		cityNameLabel = new IconLabel(Strings.translate("ng.city_name"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		cityNameField = new TextField(240, Textures.toggleSprite.tileHeight, "",
			Textures.fontSmallRenderer, 0, this);
		// The five random buttons share one construction and differ only in the branch onActivate
		// runs for them.
		cityNameRandomButton = new ToggleButton(Textures.toggleSprite, 0, 1,
			Textures.toggleOverlay, 4);

		shieldRandomButton = new ToggleButton(Textures.toggleSprite, 0, 1, 
			Textures.toggleOverlay, 4);

		randomAppearanceButton = new ToggleButton(Textures.toggleSprite, 0, 1,
			Textures.toggleOverlay, 4);

		rulerNameRandomButton = new ToggleButton(Textures.toggleSprite, 0, 1,
			Textures.toggleOverlay, 4);

		titleRandomButton = new ToggleButton(Textures.toggleSprite, 0, 1,
			Textures.toggleOverlay, 4);

		// ----------

		shieldShapeLabel = new IconLabel(Strings.translate("ng.shield_shape"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		shieldShapeValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		shieldColorLabel = new IconLabel(Strings.translate("ng.shield_color"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		shieldColorValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		shieldOverlayLabel = new IconLabel(Strings.translate("ng.overlay"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		shieldOverlayValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		overlayColorLabel = new IconLabel(Strings.translate("ng.overlay_color"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		overlayColorValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		cultureLabel = new IconLabel(Strings.translate("ng.culture"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		cultureValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		mapSizeLabel = new IconLabel(Strings.translate("ng.map_size"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		mapSizeValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		resourcesLabel = new IconLabel(Strings.translate("ng.resources"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		resourcesValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		rivalsLabel = new IconLabel(Strings.translate("ng.rivals"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		rivalsValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		difficultyLabel = new IconLabel(Strings.translate("ng.difficulty"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		difficultyValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		npcsLabel = new IconLabel(Strings.translate("ng.npcs"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		npcsValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		// ----------

		skinLabel = new IconLabel(Strings.translate("ng.skin"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		skinValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		hairLabel = new IconLabel(Strings.translate("ng.hair"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		hairValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		moustacheLabel = new IconLabel(Strings.translate("ng.moustache"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		moustacheValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		beardLabel = new IconLabel(Strings.translate("ng.beard"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		beardValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		eyesLabel = new IconLabel(Strings.translate("ng.eyes"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		eyesValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		haircutLabel = new IconLabel(Strings.translate("ng.haircut"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		haircutValue = new TextLabel("", 0,
			Textures.fontSmallRenderer, null, 0, 0, 116, Textures.toggleSprite.tileHeight);

		// ----------

		maleCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 200);
		// Checkbox selections are not set here; updateStep copies the boolean fields into them
		// once they are loaded.
		rulerMaleLabel = new IconLabel(Strings.translate("ng.ruler_male"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);

		// ----------

		chancellorMaleCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 201);
		chancellorMaleLabel = new IconLabel(Strings.translate("ng.chancellor_male"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);

		// ----------

		allColorsCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 100);
		allColorsLabel = new IconLabel(Strings.translate("ng.all_colors"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		// Each tooltip panel is a local object held only by the checkbox it is attached to.
		TextPanel allColorsTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		allColorsTip.addLine(Strings.translate("ng.all_colors_tt"), 0);
		allColorsCheckbox.setTooltip(allColorsTip);

		// ----------

		freeModeCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 1);
		freeModeLabel = new IconLabel(Strings.translate("ng.free"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel freeTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		freeTip.addLine(Strings.translate("ng.free_tt"), 0);
		freeModeCheckbox.setTooltip(freeTip);

		// ----------

		waterCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 2);
		waterLabel = new IconLabel(Strings.translate("ng.water"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel waterTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		waterTip.addLine(Strings.translate("ng.water_tt"), 0);
		waterCheckbox.setTooltip(waterTip);

		// ----------

		passiveRivalsCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 3);
		passiveRivalsLabel = new IconLabel(Strings.translate("ng.passive_rivals"), 0,
			Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel passiveRivalsTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		passiveRivalsTip.addLine(Strings.translate("ng.passive_rivals_tt"), 0);
		passiveRivalsCheckbox.setTooltip(passiveRivalsTip);

		// ----------

		plagueCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 4);
		plagueLabel = new IconLabel(Strings.translate("ng.plague"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel plagueTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		plagueTip.addLine(Strings.translate("ng.plague_tt"), 0);
		plagueCheckbox.setTooltip(plagueTip);

		// ----------

		crimeCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 5);
		crimeLabel = new IconLabel(Strings.translate("ng.crime"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel crimeTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		crimeTip.addLine(Strings.translate("ng.crime_tt"), 0);
		crimeCheckbox.setTooltip(crimeTip);

		// ----------

		sewersCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 6);
		sewersLabel = new IconLabel(Strings.translate("ng.sewers"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel sewersTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		sewersTip.addLine(Strings.translate("ng.sewers_tt"), 0);
		sewersCheckbox.setTooltip(sewersTip);

		// ----------

		elementalsCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 7);
		elementalsLabel = new IconLabel(Strings.translate("ng.elementals"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel elementalsTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		elementalsTip.addLine(Strings.translate("ng.elementals_tt"), 0);
		elementalsCheckbox.setTooltip(elementalsTip);

		// ----------

		locationsCheckbox = new CheckBox(Textures.checkSprite, 0, 1, 8);
		locationsLabel = new IconLabel(Strings.translate("ng.locations"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		TextPanel locationsTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		locationsTip.addLine(Strings.translate("ng.locations_tt"), 0);
		locationsCheckbox.setTooltip(locationsTip);

		// ----------
		
		nextButton = new Button(Textures.buttonSprite, 0, 1,
				2, Strings.translate("start"), Textures.fontSmallRenderer, 0);
		// nextButton is built labelled start, but the updateStep call at the end of the
		// constructor relabels it for step 1.
		backButton  = new Button(Textures.buttonSprite, 0, 1,
				Strings.translate("back"), Textures.fontSmallRenderer, 0);

		// Arrow buttons start enabled; onIdle and updateStep set their real enabled state from the
		// field ranges and the step.
		shieldShapeLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		shieldShapeRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		shieldColorLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		shieldColorRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		shieldOverlayLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		shieldOverlayRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		overlayColorLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		overlayColorRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		skinLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		skinRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		hairLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		hairRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		moustacheLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		moustacheRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);
		beardLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		beardRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		cultureLeft  = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		cultureRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		eyesLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		eyesRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		haircutLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		haircutRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		resourcesLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		resourcesRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		rivalsLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		rivalsRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		difficultyLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		difficultyRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		mapSizeLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		mapSizeRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		npcsLeft = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 0);
		npcsRight = new ToggleButton(Textures.toggleSprite, 0,
				1, Textures.toggleOverlay, 1);

		// ----------

		TextPanel difficultyTip = new TextPanel(
				Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		// One tooltip panel is shared by both difficulty arrows.
		difficultyTip.addLine(Strings.translate("ng.difficulty_tt"), 0);
		difficultyLeft.setTooltip(difficultyTip);
		difficultyRight.setTooltip(difficultyTip);

		// ----------

		cityNameField.text = GameWindow.settings.getString("city_name", 0, null);
		// When no stored city name comes back (null), a generated one is used instead, so the
		// field never starts null.
		if (cityNameField.text == null) {
			cityNameField.text = ColorMap.generateCityName();
		}

		// A stored index at or past the end of RoomPlan.widths falls back to 2 rather than to the
		// default 1. For example, with a five-entry table a stored 5 becomes 2.
		mapSize = GameWindow.settings.getInt("map_size", 0, 1);
		if (mapSize >= RoomPlan.widths.length) {
			mapSize = 2;
		}
		// Booleans are stored as "yes"/"no" strings, and any stored value other than "yes" reads
		// as false. The defaults here are free mode off and water on.
		freeMode = GameWindow.settings.getString("free_mode", 0, "no").equals("yes");
		water = GameWindow.settings.getString("water", 0, "yes").equals("yes");
		// Only the upper bound is clamped: a stored 5 becomes 2, and lower values pass through
		// unchanged.
		resources = GameWindow.settings.getInt("resources", 0, 1);
		if (resources >= 2) {
			resources = 2;
		}
		// Defaults to 3, shown as 9 rivals; anything above 4 is capped to 4.
		rivals = GameWindow.settings.getInt("rivals", 0, 3);
		if (rivals > 4) {
			rivals = 4;
		}
		passiveRivals = GameWindow.settings.getString("passive_rivals", 0, "no").equals("yes");
		allColors = GameWindow.settings.getString("all_colors", 0, "no").equals("yes");
		// Values outside 0–4 fall back to 1, which is also the default.
		difficulty = GameWindow.settings.getInt("difficulty", 0, 1);
		if (difficulty > 4 || difficulty < 0) {
			difficulty = 1;
		}

		plague = GameWindow.settings.getString("plague", 0, "yes").equals("yes");
		sewers = GameWindow.settings.getString("sewers", 0, "yes").equals("yes");
		elementals = GameWindow.settings.getString("elementals", 0, "yes").equals("yes");
		crime = GameWindow.settings.getString("crime", 0, "yes").equals("yes");

		// The NPC level is capped at 2 to fit GameTables.npcLabels as used in onIdle.
		npcs = GameWindow.settings.getInt("npcs", 0, 0);
		if (npcs >= 2) {
			npcs = 2;
		}

		locations = GameWindow.settings.getString("locations", 0, "yes").equals("yes");

		coinsLabel = new IconLabel(Strings.translate("ng.coins"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		coinsField = new TextField(152, Textures.toggleSprite.tileHeight, "",
				Textures.fontSmallRenderer, 0, this);
		// Defaults to 50000 and is clamped into 10000–200000 before it reaches the field. For
		// example, a stored 5000 shows as 10000.
		int coins = GameWindow.settings.getInt("starting_coins", 0, 50000);
		if (coins < 10000) {
			coins = 10000;
		} else if (coins > 200000) {
			coins = 200000;
		}
		coinsField.text = Integer.toString(coins);

		seedLabel = new IconLabel(Strings.translate("ng.seed"), 0,
				Textures.fontSmallRenderer, null, 0, 0, null, 0);
		seedField = new TextField(152, Textures.toggleSprite.tileHeight, "",
				Textures.fontSmallRenderer, 0, this);
		// An empty default leaves the seed field blank.
		String seed = GameWindow.settings.getString("seed", 0, "");
		seedField.text = seed;

		// ----------

		shieldShape = GameWindow.settings.getInt("shield_shape", 0, -1);
		// -1 is the "not stored" marker that sends the shield to randomizeShield below.
		shieldOverlay = GameWindow.settings.getInt("shield_overlay", 0, -1);
		shieldColor = GameWindow.settings.getInt("shield_color", 0, -1);
		overlayColor = GameWindow.settings.getInt("overlay_color", 0, -1);

		// The shield is rerolled if any part is missing, or if both colors fall on the same side
		// of index 1. For example, shield color 0 with overlay color 1 gives both at most 1, so
		// the shield is rerolled. This check ignores allColors.
		if ((shieldShape < 0) || (shieldOverlay < 0) ||
			(shieldColor < 0) || (overlayColor < 0) ||
			(shieldColor <= 1 && overlayColor <= 1) ||
			(shieldColor > 1 && overlayColor > 1))
		{
			randomizeShield();
		}

		// Culture outside 1–4 falls back to 1.
		culture = GameWindow.settings.getInt("culture", 0, 1);
		if (culture <= 0 || culture > 4) {
			culture = 1;
		}
		// A random default is drawn for each appearance value even when one is stored; it is used
		// only when the key is missing. Stored values are not range-checked here.
		skinTone = GameWindow.settings.getInt("skin_tone", 0, Utils.randomInRange(0, 4));
		hairColor = GameWindow.settings.getInt("hair_color", 0, Utils.randomInRange(0, 4));
		moustache = GameWindow.settings.getInt("moustache", 0, Utils.randomInRange(0, 4));
		beard = GameWindow.settings.getInt("beard", 0, Utils.randomInRange(0, 4));
		// A missing key means a male ruler and a female chancellor.
		male = GameWindow.settings.getString("male", 0, "yes").equals("yes");
		chancellorMale = GameWindow.settings.getString("chancellor_male", 0, "no").equals("yes");
		haircut = GameWindow.settings.getInt("haircut", 0, Utils.randomInRange(0, 3));
		eyesColor = GameWindow.settings.getInt("eyes_color", 0, Utils.randomInRange(0, 3));

		// ----------

		rulerNameField.text = GameWindow.settings.getString("name", 0, null);
		// The generated name depends on male, so male must already be loaded at this point.
		if (rulerNameField.text == null) {
			rulerNameField.text = ColorMap.generateName(1, male);
		}

		// ----------

		titleField.text = GameWindow.settings.getString("title", 0, null);
		// The title also depends on male, so this ordering matters here too.
		if (titleField.text == null) {
			titleField.text = ColorMap.generateTitle(male);
		}

		// ----------

		onIdle();
		refreshPreviews();
		updateStep();
	}

	/**
	 * Switches the screen to the current step. It relabels nextButton, sets the counter and title,
	 * enables only that step's widgets and pushes the boolean fields into the checkboxes.
	 * setBounds puts widgets of all three steps on the same rows, so this enable pass is what
	 * separates them.
	 */
	private void updateStep() {
		if (step < 3) {
			nextButton.label = Strings.translate("next");
		} else {
			nextButton.label = Strings.translate("start");
		}

		// For example, step 2 shows "2 / 3".
		stepCounter.text = step + " / 3";

		if (step == 1) {
			stepTitle.text = Strings.translate("ng.realm_setup");
		} else if (step == 2) {
			stepTitle.text = Strings.translate("ng.ruler_setup");
		} else if (step == 3) {
			stepTitle.text = Strings.translate("ng.game_setup");
		}

		cityNameLabel.setEnabled(step == 1);
		cityNameField.setEnabled(step == 1);
		cityNameRandomButton.setEnabled(step == 1);

		shieldShapeLabel.setEnabled(step == 1);
		shieldShapeValue.setEnabled(step == 1);
		shieldShapeLeft.setEnabled(step == 1);
		shieldShapeRight.setEnabled(step == 1);

		shieldColorLabel.setEnabled(step == 1);
		shieldColorValue.setEnabled(step == 1);
		shieldColorLeft.setEnabled(step == 1);
		shieldColorRight.setEnabled(step == 1);

		shieldOverlayLabel.setEnabled(step == 1);
		shieldOverlayValue.setEnabled(step == 1);
		shieldOverlayLeft.setEnabled(step == 1);
		shieldOverlayRight.setEnabled(step == 1);

		overlayColorLabel.setEnabled(step == 1);
		overlayColorValue.setEnabled(step == 1);
		overlayColorLeft.setEnabled(step == 1);
		overlayColorRight.setEnabled(step == 1);

		shieldRandomButton.setEnabled(step == 1);

		cultureLabel.setEnabled(step == 1);
		cultureValue.setEnabled(step == 1);
		cultureLeft.setEnabled(step == 1);
		cultureRight.setEnabled(step == 1);

		allColorsCheckbox.setEnabled(step == 1);
		allColorsLabel.setEnabled(step == 1);

		rulerNameLabel.setEnabled(step == 2);
		rulerNameField.setEnabled(step == 2);
		titleLabel.setEnabled(step == 2);
		titleField.setEnabled(step == 2);
		rulerNameRandomButton.setEnabled(step == 2);
		titleRandomButton.setEnabled(step == 2);

		skinLabel.setEnabled(step == 2);
		skinValue.setEnabled(step == 2);
		skinLeft.setEnabled(step == 2);
		skinRight.setEnabled(step == 2);

		hairLabel.setEnabled(step == 2);
		hairValue.setEnabled(step == 2);
		hairLeft.setEnabled(step == 2);
		hairRight.setEnabled(step == 2);

		// Moustache and beard are active only for a male ruler, and eyes and haircut only for a
		// female one. setBounds puts each of these pairs on one shared row, so exactly one of each
		// pair is enabled on step 2.
		moustacheLabel.setEnabled(male && step == 2);
		moustacheValue.setEnabled(male && step == 2);
		moustacheLeft.setEnabled(male && step == 2);
		moustacheRight.setEnabled(male && step == 2);

		beardLabel.setEnabled(male && step == 2);
		beardValue.setEnabled(male && step == 2);
		beardLeft.setEnabled(male && step == 2);
		beardRight.setEnabled(male && step == 2);

		eyesLabel.setEnabled(!male && step == 2);
		eyesValue.setEnabled(!male && step == 2);
		eyesLeft.setEnabled(!male && step == 2);
		eyesRight.setEnabled(!male && step == 2);

		haircutLabel.setEnabled(!male && step == 2);
		haircutValue.setEnabled(!male && step == 2);
		haircutLeft.setEnabled(!male && step == 2);
		haircutRight.setEnabled(!male && step == 2);

		randomAppearanceButton.setEnabled(step == 2);
		maleCheckbox.setEnabled(step == 2);

		rulerMaleLabel.setEnabled(step == 2);

		chancellorMaleCheckbox.setEnabled(step == 2);
		chancellorMaleLabel.setEnabled(step == 2);

		mapSizeLabel.setEnabled(step == 3);
		mapSizeValue.setEnabled(step == 3);
		mapSizeLeft.setEnabled(step == 3);
		mapSizeRight.setEnabled(step == 3);

		resourcesLabel.setEnabled(step == 3);
		resourcesValue.setEnabled(step == 3);
		resourcesLeft.setEnabled(step == 3);
		resourcesRight.setEnabled(step == 3);

		npcsLabel.setEnabled(step == 3);
		npcsValue.setEnabled(step == 3);
		npcsLeft.setEnabled(step == 3);
		npcsRight.setEnabled(step == 3);

		waterCheckbox.setEnabled(step == 3);
		waterLabel.setEnabled(step == 3);

		plagueCheckbox.setEnabled(step == 3);
		plagueLabel.setEnabled(step == 3);

		sewersCheckbox.setEnabled(step == 3);
		sewersLabel.setEnabled(step == 3);

		crimeCheckbox.setEnabled(step == 3);
		crimeLabel.setEnabled(step == 3);

		elementalsCheckbox.setEnabled(step == 3);
		elementalsLabel.setEnabled(step == 3);

		locationsCheckbox.setEnabled(step == 3);
		locationsLabel.setEnabled(step == 3);

		freeModeCheckbox.setEnabled(step == 3);
		freeModeLabel.setEnabled(step == 3);

		rivalsLabel.setEnabled(step == 3);
		rivalsValue.setEnabled(step == 3);
		rivalsLeft.setEnabled(step == 3);
		rivalsRight.setEnabled(step == 3);

		passiveRivalsCheckbox.setEnabled(step == 3);
		passiveRivalsLabel.setEnabled(step == 3);

		coinsLabel.setEnabled(step == 3);
		coinsField.setEnabled(step == 3);

		seedLabel.setEnabled(step == 3);
		seedField.setEnabled(step == 3);

		difficultyLabel.setEnabled(step == 3);
		difficultyValue.setEnabled(step == 3);
		difficultyLeft.setEnabled(step == 3);
		difficultyRight.setEnabled(step == 3);

		overallDifficultyText.setEnabled(step == 3);

		freeModeWarning.setEnabled(step == 3);

		// The checkboxes are reset from the fields on every step change, which keeps the fields as
		// the source of truth; deselectGroup copies user changes back.
		freeModeCheckbox.setSelected(freeMode);
		waterCheckbox.setSelected(water);
		plagueCheckbox.setSelected(plague);
		elementalsCheckbox.setSelected(elementals);
		locationsCheckbox.setSelected(locations);
		crimeCheckbox.setSelected(crime);
		sewersCheckbox.setSelected(sewers);
		passiveRivalsCheckbox.setSelected(passiveRivals);
		allColorsCheckbox.setSelected(allColors);
		maleCheckbox.setSelected(male);
		chancellorMaleCheckbox.setSelected(chancellorMale);
	}

	/**
	 * Lays out every widget against the new size. The bottom bar is placed first, then the
	 * headers, then the rows of each step, each step starting again at the same titleRow. Label x
	 * is 10, controls start at 170, and random buttons sit at 420, past the 240-wide text fields.
	 */
	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);

		int yOff;
		// Bottom bar: back at the left margin and next at the right margin, both 14 pixels above
		// the bottom edge.
		yOff = this.height - backButton.getHeight() - 14;
		addWidget(backButton, 10, yOff);

		int okPosX = this.width - nextButton.getWidth() - 10;
		addWidget(nextButton, okPosX, yOff);

		// The counter is centred horizontally and centred vertically on the back button's height.
		int counterX = (this.width - stepCounter.getWidth()) / 2;
		int counterY = yOff + (backButton.getHeight() - stepCounter.getHeight()) / 2;
		addWidget(stepCounter, counterX, counterY);

		int overallX = (this.width - overallDifficultyText.getWidth()) / 2;
		// The overall difficulty line sits 10 pixels above the counter, centred the same way.
		int overallY = counterY - overallDifficultyText.getHeight() - 10;
		addWidget(overallDifficultyText, overallX, overallY);

		yOff = 10;

		addWidget(newGameLabel, 10, yOff);
		// Each big-font header advances the cursor by one line height plus 14.
		yOff += Textures.fontBigRenderer.getLineHeight() + 14;

		addWidget(stepTitle, 10, yOff);
		yOff += Textures.fontBigRenderer.getLineHeight() + 14;

		// Refreshes the value texts and arrow states before the rows are placed.
		onIdle();

		final int h = Textures.toggleSprite.tileHeight;
		// Centres a small-font label on a toggle-height row. For example, a tile height of 24 and
		// a line height of 16 give an offset of 4.
		int labelOffset = (h - Textures.fontSmallRenderer.getLineHeight()) / 2;
		// The value label starts just after the left arrow at x 170, and the right arrow just
		// after the value label. For example, a 20-wide arrow and the 116-wide label give leftX
		// 190 and rightX 306.
		final int leftX = 160 + shieldShapeLeft.getWidth() + 10;
		final int rightX = leftX + shieldShapeValue.getWidth();

		// --------- step 1: realm ---------

		int titleRow = yOff;

		// titleRow is kept so the step 2 and step 3 columns restart at the same y as step 1.
		addWidget(cityNameLabel, 10, yOff + labelOffset);
		addWidget(cityNameField, 160 + 10, yOff);
		addWidget(cityNameRandomButton, 160 + 250 + 10, yOff);
		// Groups are separated by h + 20, while rows inside a group use h + 6.
		yOff += h + 20;

		addWidget(shieldShapeLabel, 10, yOff + labelOffset);
		addWidget(shieldShapeLeft, 160 + 10, yOff);
		addWidget(shieldShapeValue, leftX, yOff);
		addWidget(shieldShapeRight, rightX, yOff);
		yOff += h + 6;

		addWidget(shieldColorLabel, 10, yOff + labelOffset);
		addWidget(shieldColorLeft, 160 + 10, yOff);
		addWidget(shieldColorValue, leftX, yOff);
		addWidget(shieldColorRight, rightX, yOff);
		yOff += h + 6;

		addWidget(shieldOverlayLabel, 10, yOff + labelOffset);
		addWidget(shieldOverlayLeft, 160 + 10, yOff);
		addWidget(shieldOverlayValue, leftX, yOff);
		addWidget(shieldOverlayRight, rightX, yOff);
		yOff += h + 6;

		addWidget(overlayColorLabel, 10, yOff + labelOffset);
		addWidget(overlayColorLeft, 160 + 10, yOff);
		addWidget(overlayColorValue, leftX, yOff);
		addWidget(overlayColorRight, rightX, yOff);
		yOff += h + 6;

		addWidget(allColorsLabel, 10, yOff + labelOffset);
		addWidget(allColorsCheckbox, 160 + 10, yOff);
		yOff += h + 20;

		addWidget(cultureLabel, 10, yOff + labelOffset);
		addWidget(cultureLeft, 160 + 10, yOff);
		addWidget(cultureValue, leftX, yOff);
		addWidget(cultureRight, rightX, yOff);

		// Centres the shield random button across the four shield rows. It uses the midpoint
		// between the top of the shape row and the bottom of the overlay color row. For example,
		// 100 and 190 + 24 with a 24-high button give y 145.
		addWidget(shieldRandomButton, 160 + 250 + 10,
			(shieldShapeLeft.y + overlayColorLeft.y + overlayColorLeft.getHeight() - shieldRandomButton.getHeight()) / 2);

		// --------- step 2: ruler ---------

		yOff = titleRow;

		// Step 2 reuses the step 1 positions, which is only workable because updateStep enables
		// one step at a time.
		addWidget(rulerNameLabel, 10, yOff + labelOffset);
		addWidget(rulerNameField, 160 + 10, yOff);
		addWidget(rulerNameRandomButton, 160 + 250 + 10, yOff);
		yOff += h + 6;

		addWidget(titleLabel, 10, yOff + labelOffset);
		addWidget(titleField, 160 + 10, yOff);
		addWidget(titleRandomButton, 160 + 250 + 10, yOff);
		yOff += h + 20;

		addWidget(rulerMaleLabel, 10, yOff + labelOffset);
		addWidget(maleCheckbox, 160 + 10, yOff);
		yOff += h + 6;

		addWidget(chancellorMaleLabel, 10, yOff + labelOffset);
		addWidget(chancellorMaleCheckbox, 160 + 10, yOff);
		yOff += h + 20;

		addWidget(skinLabel, 10, yOff + labelOffset);
		addWidget(skinLeft, 160 + 10, yOff);
		addWidget(skinValue, leftX, yOff);
		addWidget(skinRight, rightX, yOff);
		yOff += h + 6;

		addWidget(hairLabel, 10, yOff + labelOffset);
		addWidget(hairLeft, 160 + 10, yOff);
		addWidget(hairValue, leftX, yOff);
		addWidget(hairRight, rightX, yOff);
		yOff += h + 6;

		// Moustache and haircut occupy the same row, and beard and eyes the next one. The male
		// flag decides which of each pair is enabled.
		addWidget(moustacheLabel, 10, yOff + labelOffset);
		addWidget(moustacheLeft, 160 + 10, yOff);
		addWidget(moustacheValue, leftX, yOff);
		addWidget(moustacheRight, rightX, yOff);
		addWidget(haircutLabel, 10, yOff + labelOffset);
		addWidget(haircutLeft, 160 + 10, yOff);
		addWidget(haircutValue, leftX, yOff);
		addWidget(haircutRight, rightX, yOff);
		yOff += h + 6;

		addWidget(beardLabel, 10, yOff + labelOffset);
		addWidget(beardLeft, 160 + 10, yOff);
		addWidget(beardValue, leftX, yOff);
		addWidget(beardRight, rightX, yOff);
		addWidget(eyesLabel, 10, yOff + labelOffset);
		addWidget(eyesLeft, 160 + 10, yOff);
		addWidget(eyesValue, leftX, yOff);
		addWidget(eyesRight, rightX, yOff);

		// Centres the appearance random button between the skin row's top and the beard row's
		// bottom, the same way as the shield button.
		addWidget(randomAppearanceButton, 160 + 250 + 10,
			(skinLeft.y + beardLeft.y + beardLeft.getHeight() - randomAppearanceButton.getHeight()) / 2);

		// --------- step 3: game ---------

		yOff = titleRow;

		// Step 3 has two columns: arrow selectors on the left at x 170, and checkboxes on the
		// right aligned to the window's right edge.
		addWidget(difficultyLabel, 10, yOff + labelOffset);
		addWidget(difficultyLeft, 160 + 10, yOff);
		addWidget(difficultyValue, leftX, yOff);
		addWidget(difficultyRight, rightX, yOff);

		// Checkboxes sit 55 pixels plus one checkbox tile in from the right edge, with their
		// labels 160 pixels further left. For example, width 800 and tile width 24 give rightest
		// 721 and rightLabelX 561.
		final int rightest = this.width - 10 - Textures.checkSprite.tileWidth - 45;
		final int rightLabelX = rightest - 170 + 10;

		addWidget(waterLabel, rightLabelX, yOff + labelOffset);
		addWidget(waterCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(mapSizeLabel, 10, yOff + labelOffset);
		addWidget(mapSizeLeft, 160 + 10, yOff);
		addWidget(mapSizeValue, leftX, yOff);
		addWidget(mapSizeRight, rightX, yOff);

		addWidget(plagueLabel, rightLabelX, yOff + labelOffset);
		addWidget(plagueCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(seedLabel, 10, yOff + labelOffset);
		addWidget(seedField, 160 + 10, yOff);

		addWidget(crimeLabel, rightLabelX, yOff + labelOffset);
		addWidget(crimeCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(rivalsLabel, 10, yOff + labelOffset);
		addWidget(rivalsLeft, 160 + 10, yOff);
		addWidget(rivalsValue, leftX, yOff);
		addWidget(rivalsRight, rightX, yOff);

		addWidget(sewersLabel, rightLabelX, yOff + labelOffset);
		addWidget(sewersCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(coinsLabel, 10, yOff + labelOffset);
		addWidget(coinsField, 160 + 10, yOff);

		addWidget(elementalsLabel, rightLabelX, yOff + labelOffset);
		addWidget(elementalsCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(resourcesLabel, 10, yOff + labelOffset);
		addWidget(resourcesLeft, 160 + 10, yOff);
		addWidget(resourcesValue, leftX, yOff);
		addWidget(resourcesRight, rightX, yOff);

		addWidget(locationsLabel, rightLabelX, yOff + labelOffset);
		addWidget(locationsCheckbox, rightest, yOff);
		yOff += h + 20;

		addWidget(npcsLabel, 10, yOff + labelOffset);
		addWidget(npcsLeft, 160 + 10, yOff);
		addWidget(npcsValue, leftX, yOff);
		addWidget(npcsRight, rightX, yOff);

		addWidget(passiveRivalsLabel, rightLabelX, yOff + labelOffset);
		addWidget(passiveRivalsCheckbox, rightest, yOff);
		yOff += h + 20;

		// Free mode gets a row of its own below the last selector row.
		addWidget(freeModeLabel, rightLabelX, yOff + labelOffset);
		addWidget(freeModeCheckbox, rightest, yOff);
	}

	/**
	 * Refreshes the value texts and arrow enabled states for the current step only. On step 3 it
	 * also computes the overall difficulty percentage. Other methods call it after every change to
	 * the fields.
	 */
	@Override
	public final void onIdle() {

		if (step == 1) {
			// Values are shown one-based: shape 0 reads "1 / 60" and overlay 123 reads "124 /
			// 124".
			shieldShapeValue.text = (shieldShape + 1) + " / 60";
			shieldColorValue.text = GameTables.colorLabels[shieldColor];
			shieldOverlayValue.text = (shieldOverlay + 1) + " / 124";
			overlayColorValue.text = GameTables.colorLabels[overlayColor];
			cultureValue.text = GameTables.cultureLabels[culture];
			shieldShapeLeft.setEnabled(shieldShape > 0);
			shieldShapeRight.setEnabled(shieldShape < 59);
			// Probing with mod false only checks the 0–9 range and changes nothing; a -1 result
			// disables the arrow at that end.
			shieldColorLeft.setEnabled(shiftShieldColor(-1, false) >= 0);
			shieldColorRight.setEnabled(shiftShieldColor(1, false) >= 0);
			overlayColorLeft.setEnabled(shiftOverlayColor(-1, false) >= 0);
			overlayColorRight.setEnabled(shiftOverlayColor(1, false) >= 0);
			shieldOverlayLeft.setEnabled(shieldOverlay > 0);
			shieldOverlayRight.setEnabled(shieldOverlay < 123);
			cultureLeft.setEnabled(culture > 1);
			cultureRight.setEnabled(culture < 4);

		} else if (step == 2) {
			// Shown one-based against the ranges the arrows keep: out of 5 for skin, hair,
			// moustache and beard, and out of 4 for eyes and haircut.
			skinValue.text = (skinTone + 1) + " / 5";
			hairValue.text = (hairColor + 1) + " / 5";
			moustacheValue.text = (moustache + 1) + " / 5";
			beardValue.text = (beard + 1) + " / 5";
			eyesValue.text = (eyesColor + 1) + " / 4";
			haircutValue.text = (haircut + 1) + " / 4";

			skinLeft.setEnabled(skinTone > 0);
			skinRight.setEnabled(skinTone < 4);
			hairLeft.setEnabled(hairColor > 0);
			hairRight.setEnabled(hairColor < 4);
			// Gender gating matches updateStep, so the arrows of inactive rows stay disabled even
			// away from their limits.
			moustacheLeft.setEnabled(male && moustache > 0);
			moustacheRight.setEnabled(male && moustache < 4);
			beardLeft.setEnabled(male && beard > 0);
			beardRight.setEnabled(male && beard < 4);
			eyesLeft.setEnabled(!male && eyesColor > 0);
			eyesRight.setEnabled(!male && eyesColor < 3);
			haircutLeft.setEnabled(!male && haircut > 0);
			haircutRight.setEnabled(!male && haircut < 3);

		} else if (step == 3) {
			difficultyValue.text = GameTables.difficultyLabels[difficulty];
			mapSizeValue.text = GameTables.sizeLabels[mapSize];
			// resources runs -1 to 2, so the table index is 0 to 3.
			resourcesValue.text = GameTables.resourceLabels[resources + 1];

			mapSizeLeft.setEnabled(mapSize > 0);
			mapSizeRight.setEnabled(mapSize < RoomPlan.widths.length - 1);
			// The left arrow stays enabled at 0, which lets resources reach -1; at -1 it disables.
			resourcesLeft.setEnabled(resources >= 0);
			resourcesRight.setEnabled(resources < 2);
			difficultyLeft.setEnabled(difficulty > 0);
			difficultyRight.setEnabled(difficulty < 4);

			npcsValue.text = GameTables.npcLabels[npcs];
			npcsLeft.setEnabled(npcs > 0);
			npcsRight.setEnabled(npcs < 2);

			// Each rival step is three rivals: 2 shows "6", and 0 shows the translated none.
			if (rivals <= 0) {
				rivalsValue.text = Strings.translate("none");
			} else {
				rivalsValue.text = Integer.toString(rivals * 3);
			}

			rivalsLeft.setEnabled(rivals > 0);
			rivalsRight.setEnabled(rivals < 4);

			// The overall difficulty is a multiplier starting at 1.0. Each hazard switched off
			// shrinks it, free mode halves it and passive rivals scale it by 0.6. The npc,
			// resource and difficulty tables then scale it. For example, plague and crime off
			// gives 0.85 × 0.95 = 0.8075 before the table factors.
			double mod = 1;
			if (!plague) {
				mod *= 0.85;
			}
			if (!crime) {
				mod *= 0.95;
			}
			if (!sewers) {
				mod *= 0.90;
			}
			if (!elementals) {
				mod *= 0.85;
			}
			if (!locations) {
				mod *= 0.85;
			}
			// freeModeWarning is set here, so it updates whenever onIdle runs on step 3.
			if (freeMode) {
				mod *= 0.5;
				freeModeWarning.text = Strings.translate("ng.ahievs_warning");
			} else {
				freeModeWarning.text = "";
			}
			if (passiveRivals) {
				mod *= 0.6;
			}
			mod *= GameTables.priceScales[npcs];
			mod *= GameTables.growthScales[resources + 1];
			mod *= GameTables.rateScales[difficulty];

			// The clamp applies to the formula only and leaves the field text untouched.
			// Unparsable text comes back as -1 and is treated as 10000.
			int coins = getStartingCoins();
			if (coins < 10000) {
				coins = 10000;
			} else if (coins > 200000) {
				coins = 200000;
			}
			// Fewer coins raise the factor and more lower it, with the curve continuous at 50000
			// (factor 1.0). 10000 gives 1 + 200/200 = 2.0 and 200000 gives 0.5. 125000 gives 0.5 +
			// 273.9/774.6 ≈ 0.854.
			if (coins < 50000) {
				mod *= 1.0 + Math.sqrt(50000 - coins) / Math.sqrt(40000);
			} else if (coins > 50000) {
				mod *= 0.5 + (Math.sqrt(200000 - coins) / (Math.sqrt(150000) * 2.0));
			}

			// Rounded to the nearest whole percent: a multiplier of 0.8075 shows as 81.
			overallDifficultyText.text = Strings.format("ng.overall_difficulty", (int) (mod * 100 + 0.5));
		}
	}

	/**
	 * Dispatches on the identity of the pressed widget, so at most one branch runs. Preview
	 * rebuilds are collected in two flags and done once at the end. Shield changes rebuild both
	 * previews, while face-only changes rebuild just the face.
	 */
	@Override
	public final void onActivate(Pressable w) {
		boolean updatePreview = false;
		boolean updateShieldPreview = false;

		// Back on the first step leaves the screen; otherwise it returns to the previous step.
		if (w == backButton) {
			if (step <= 1)
				exitToMenu();
			else {
				step--;
				updateStep();
			}
		} else if (w == nextButton) {
			// Next on the last step saves every choice, then starts the game; on earlier steps it
			// only advances.
			if (step >= 3) {
				// ---- write preferences ----

				GameWindow.settings.setString("name", 0, rulerNameField.text);
				// Names are stored as typed, untrimmed, whereas the seed below is trimmed.
				GameWindow.settings.setString("title", 0, titleField.text);
				GameWindow.settings.setString("city_name", 0, cityNameField.text);

				GameWindow.settings.setInt("shield_shape", 0, shieldShape);
				GameWindow.settings.setInt("shield_overlay", 0, shieldOverlay);
				GameWindow.settings.setInt("shield_color", 0, shieldColor);
				GameWindow.settings.setInt("overlay_color", 0, overlayColor);
				GameWindow.settings.setInt("difficulty", 0, difficulty);
				GameWindow.settings.setInt("map_size", 0, mapSize);
				// This stores the freshly parsed field value, which is not clamped here.
				GameWindow.settings.setInt("starting_coins", 0, getStartingCoins());
				GameWindow.settings.setString("seed", 0, seedField.text.trim());
				GameWindow.settings.setInt("resources", 0, resources);
				GameWindow.settings.setInt("npcs", 0, npcs);

				GameWindow.settings.setString("free_mode", 0, freeMode ? "yes" : "no");
				GameWindow.settings.setString("water", 0, water ? "yes" : "no");

				GameWindow.settings.setString("plague", 0, plague ? "yes" : "no");
				GameWindow.settings.setString("crime", 0, crime ? "yes" : "no");
				GameWindow.settings.setString("sewers", 0, sewers ? "yes" : "no");
				GameWindow.settings.setString("elementals", 0, elementals ? "yes" : "no");
				GameWindow.settings.setString("locations", 0, locations ? "yes" : "no");

				GameWindow.settings.setString("passive_rivals", 0, passiveRivals ? "yes" : "no");

				GameWindow.settings.setInt("culture", 0, culture);
				GameWindow.settings.setInt("skin_tone", 0, skinTone);
				GameWindow.settings.setInt("hair_color", 0, hairColor);
				GameWindow.settings.setInt("moustache", 0, moustache);
				GameWindow.settings.setInt("beard", 0, beard);
				GameWindow.settings.setInt("rivals", 0, rivals);
				GameWindow.settings.setString("all_colors", 0, allColors ? "yes" : "no");
				GameWindow.settings.setInt("eyes_color", 0, eyesColor);
				GameWindow.settings.setInt("haircut", 0, haircut);
				GameWindow.settings.setString("male", 0, male ? "yes" : "no");
				GameWindow.settings.setString("chancellor_male", 0, chancellorMale ? "yes" : "no");

				// Persisting here is what lets the constructor restore these choices the next time
				// the screen opens.
				GameWindow.settings.save();

				// ---- start game ----

				Settings newGameSettings = new Settings();
				newGameSettings.mapSize = mapSize;
				// One more than the rival count onIdle displays. For example, rivals 3 shows 9
				// rivals and gives playerCount 10.
				newGameSettings.playerCount = rivals * 3 + 1;
				newGameSettings.freeMode = freeMode;
				newGameSettings.water = water;
				newGameSettings.resources = resources;
				newGameSettings.passiveRivals = passiveRivals;
				// Games started from this screen always get netFreeMode false.
				newGameSettings.netFreeMode = false;
				newGameSettings.difficulty = difficulty;
				newGameSettings.startingCoins = getStartingCoins();
				newGameSettings.crime = crime;
				newGameSettings.sewers = sewers;
				newGameSettings.plague = plague;
				newGameSettings.elementals = elementals;
				newGameSettings.seed = seedField.text.trim();
				newGameSettings.locations = locations;
				newGameSettings.npcs = npcs;
				newGameSettings.chancellorMale = chancellorMale;

				// The Noble receives the current static preview objects, and they are not released
				// on this path.
				game.fadeToScreen(new Noble(0,
					rulerNameField.text, // name
					titleField.text, // title
					cityNameField.text, // city name
					shieldPreview, // shield preview
					crestPreview, // crest preview
					culture, // culture id
					0),
					newGameSettings);
			} else {
				step++;
				updateStep();
			}
		} else if (w == rulerNameRandomButton) {
			// The new name follows the current gender. updateStartButton re-checks the blank-name
			// rule at once instead of waiting for the next update.
			rulerNameField.text = ColorMap.generateName(1, male);
			onIdle();
			updateStartButton();
		} else if (w == titleRandomButton) {
			titleField.text = ColorMap.generateTitle(male);
			onIdle();
			updateStartButton();
		} else if (w == cityNameRandomButton) {
			cityNameField.text = ColorMap.generateCityName();
			onIdle();
			updateStartButton();
		} else if (w == shieldRandomButton) {
			// randomizeShield rebuilds the previews and calls onIdle itself, so neither flag is
			// set.
			randomizeShield();
		} else if (w == randomAppearanceButton) {
			// All six appearance values are rerolled, including the pair hidden for the current
			// gender, so switching gender later shows random values.
			skinTone = Utils.randomInRange(0, 4);
			hairColor = Utils.randomInRange(0, 4);
			moustache = Utils.randomInRange(0, 4);
			beard = Utils.randomInRange(0, 4);
			haircut = Utils.randomInRange(0, 3);
			eyesColor = Utils.randomInRange(0, 3);
			updatePreview = true;
		} else if (w == skinLeft) {
			// Each bounds check mirrors the arrow's enabled limit in onIdle, so a press at a limit
			// changes nothing and rebuilds nothing.
			if (skinTone > 0) {
				skinTone--;
				updatePreview = true;
			}
		} else if (w == hairLeft) {
			if (hairColor > 0) {
				hairColor--;
				updatePreview = true;
			}
		} else if (w == moustacheLeft) {
			if (moustache > 0) {
				moustache--;
				updatePreview = true;
			}
		} else if (w == beardLeft) {
			if (beard > 0) {
				beard--;
				updatePreview = true;
			}
		} else if (w == skinRight) {
			if (skinTone < 4) {
				skinTone++;
				updatePreview = true;
			}
		} else if (w == hairRight) {
			if (hairColor < 4) {
				hairColor++;
				updatePreview = true;
			}
		} else if (w == moustacheRight) {
			if (moustache < 4) {
				moustache++;
				updatePreview = true;
			}
		} else if (w == beardRight) {
			if (beard < 4) {
				beard++;
				updatePreview = true;
			}
		} else if (w == eyesLeft) {
			if (eyesColor > 0) {
				eyesColor--;
				updatePreview = true;
			}
		} else if (w == eyesRight) {
			if (eyesColor < 3) {
				eyesColor++;
				updatePreview = true;
			}
		} else if (w == haircutLeft) {
			if (haircut > 0) {
				haircut--;
				updatePreview = true;
			}
		} else if (w == haircutRight) {
			if (haircut < 3) {
				haircut++;
				updatePreview = true;
			}
		} else if (w == shieldShapeLeft) {
			// Shape and overlay changes set the shield flag, which rebuilds the shield preview and
			// then the face preview.
			if (shieldShape > 0) {
				shieldShape--;
				updateShieldPreview = true;
			}
		} else if (w == shieldShapeRight) {
			if (shieldShape < 59) {
				shieldShape++;
				updateShieldPreview = true;
			}
		} else if (w == shieldOverlayLeft) {
			if (shieldOverlay > 0) {
				shieldOverlay--;
				updateShieldPreview = true;
			}
		} else if (w == shieldOverlayRight) {
			if (shieldOverlay < 123) {
				shieldOverlay++;
				updateShieldPreview = true;
			}
		} else if (w == shieldColorLeft) {
			// With mod true the shift may also move overlayColor to keep the color rule. A -1
			// result means shieldColor would leave 0–9, and the color stays as it was.
			int color = shiftShieldColor(-1, true);
			if (color >= 0) {
				shieldColor = color;
				updateShieldPreview = true;
			}
		} else if (w == shieldColorRight) {
			int color = shiftShieldColor(1, true);
			if (color >= 0) {
				shieldColor = color;
				updateShieldPreview = true;
			}
		} else if (w == overlayColorLeft) {
			int color = shiftOverlayColor(-1, true);
			if (color >= 0) {
				overlayColor = color;
				updateShieldPreview = true;
			}
		} else if (w == overlayColorRight) {
			int color = shiftOverlayColor(1, true);
			if (color >= 0) {
				overlayColor = color;
				updateShieldPreview = true;
			}
		} else if (w == cultureLeft) {
			// Culture feeds FaceSprite, so only the face preview is rebuilt.
			if (culture > 1) {
				culture--;
				updatePreview = true;
			}
		} else if (w == cultureRight) {
			if (culture < 4) {
				culture++;
				updatePreview = true;
			}
		} else if (w == mapSizeLeft) {
			// Game-rule values have no preview, so an onIdle refresh of the labels and the
			// difficulty percentage is enough.
			if (mapSize > 0) {
				mapSize--;
				onIdle();
			}
		} else if (w == mapSizeRight) {
			if (mapSize < RoomPlan.widths.length - 1) {
				mapSize++;
				onIdle();
			}
		} else if (w == difficultyLeft) {
			if (difficulty > 0) {
				difficulty--;
				onIdle();
			}
		} else if (w == difficultyRight) {
			if (difficulty < 4) {
				difficulty++;
				onIdle();
			}
		} else if (w == rivalsLeft) {
			if (rivals > 0) {
				rivals--;
				onIdle();
			}
		} else if (w == rivalsRight) {
			if (rivals < 4) {
				rivals++;
				onIdle();
			}
		} else if (w == resourcesLeft) {
			// The >= 0 test lets resources step down to -1, the lowest value the resource tables
			// cover through resources + 1.
			if (resources >= 0) {
				resources--;
				onIdle();
			}
		} else if (w == resourcesRight) {
			if (resources < 2) {
				resources++;
				onIdle();
			}
		} else if (w == npcsLeft) {
			if (npcs > 0) {
				npcs--;
				onIdle();
			}
		} else if (w == npcsRight) {
			if (npcs < 2) {
				npcs++;
				onIdle();
			}
		}

		// The shield flag wins over the face flag because refreshPreviews also rebuilds the face,
		// which takes both shield colors.
		if (updateShieldPreview) {
			onIdle();
			refreshPreviews();
		} else if (updatePreview) {
			onIdle();
			refreshCrestPreview();
		}
	}

	/**
	 * Releases the old shield sprite, builds a new one from the four shield values, then rebuilds
	 * the face, which depends on the shield colors too.
	 */
	private void refreshPreviews() {
		disposeShieldPreview();
		shieldPreview = new ShieldIcon(0, shieldShape, shieldOverlay,
			shieldColor, overlayColor);
		refreshCrestPreview();
	}

	/**
	 * Safe to call repeatedly: the reference is cleared after release, so a second call does
	 * nothing.
	 */
	public static void disposeShieldPreview() {
		if (shieldPreview != null) {
			shieldPreview.release();
			shieldPreview = null;
		}
	}

	/**
	 * Keys the superclass handles, such as typing into a text field, re-check the next button's
	 * visibility. An unhandled key code 1 leaves the screen and returns true. Every other path
	 * returns false, including keys the superclass handled.
	 */
	@Override
	public final boolean onKey(int keyCode) {
		if (super.onKey(keyCode)) {
			updateStartButton();
		} else {
			if (keyCode == 1) {
				exitToMenu();
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the frame, then the widgets, then the current step's preview. The hover tooltip is
	 * drawn last so it lies above everything else.
	 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();

		if (step == 1) {
			// The shield is centred horizontally in the space right of the shield random button,
			// and vertically across the shield rows, with 144 × 168 as its box. For example, width
			// 800 with the button at x 420 and 24 wide gives x offsetX + 550.
			int shapeX = offsetX + (width + shieldRandomButton.x + shieldRandomButton.getWidth() - 144) / 2;
			int shapeY = offsetY + (shieldShapeLeft.y + overlayColorLeft.y + overlayColorLeft.getHeight() - 168) / 2;
			if (shieldPreview != null) {
				shieldPreview.draw(shapeX, shapeY);
			}
			// The culture image is drawn under the culture row at the left margin, indexed by
			// culture 1–4.
			GameTables.cultureButtons2[culture].drawAt(
				offsetX + 10, offsetY + cultureValue.y + cultureValue.getHeight() + 10);
		} else if (step == 2) {
			// The face is centred the same way, in the space right of the appearance random
			// button, using FaceSprite's grid size.
			int cx = offsetX + (width + randomAppearanceButton.x + randomAppearanceButton.getWidth() - FaceSprite.gridWidth) / 2;
			int cy = offsetY + (skinLeft.y + beardLeft.y + beardLeft.getHeight() - FaceSprite.gridHeight) / 2;
			if (crestPreview != null) {
				crestPreview.render(cx, cy);
			}
		}

		if (hoverTooltip != null) {
			hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
		}
	}

	/**
	 * Rebuilds the face from gender, the six appearance values, both shield colors and a
	 * zero-based culture. culture 1 becomes 0 and culture 4 becomes 3, and Utils.max keeps the
	 * index from going negative.
	 */
	private void refreshCrestPreview() {
		disposeCrestPreview();
		crestPreview = new FaceSprite(
			0, male, skinTone, hairColor,
			moustache, beard, eyesColor, haircut,
			shieldColor, overlayColor, Utils.max(0, culture - 1));
	}

	/**
	 * Same release-and-clear pattern as disposeShieldPreview.
	 */
	public static void disposeCrestPreview() {
		if (crestPreview != null) {
			crestPreview.release();
			crestPreview = null;
		}
	}

	/**
	 * Leaving is delegated entirely to game.onInputEvent, which receives this screen.
	 */
	private void exitToMenu() {
		game.onInputEvent(this);
	}

	/**
	 * Returns shieldColor + delta, or -1 if that leaves 0–9; it never assigns shieldColor itself,
	 * so callers do. With mod true it adjusts overlayColor to keep the pair valid. Without
	 * allColors, overlay jumps to 2 or 1 onto the opposite side: moving shield 2 → 1 with overlay
	 * 0 sets overlay 2. With allColors, only equal colors are separated, by pushing overlay the
	 * same way.
	 */
	private int shiftShieldColor(int delta, boolean mod) {
		int newColor = shieldColor + delta;

		if (newColor >= 0 && newColor <= 9) {
			if (mod) {
				if (! allColors) {
					if (newColor <= 1 && overlayColor <= 1) {
						overlayColor = 2;
					} else if (newColor > 1 && overlayColor > 1) {
						overlayColor = 1;
					}
				} else {
					// At the ends overlay bounces back instead of wrapping. For example, shield 8
					// → 9 with overlay 9 gives overlay 10, which becomes 8; shield 1 → 0 with
					// overlay 0 gives overlay 1.
					if (newColor == overlayColor) {
						overlayColor += delta;
						if (overlayColor > 9) {
							overlayColor = 8;
						} else if (overlayColor < 0) {
							overlayColor = 1;
						}
					}
				}
			}

			return newColor;
		} else {
			return -1;
		}
	}

	/**
	 * Mirror of shiftShieldColor with the roles swapped: it returns the candidate overlay color or
	 * -1, and may move shieldColor to keep the pair valid.
	 */
	private int shiftOverlayColor(int delta, boolean mod) {
		int newColor = overlayColor + delta;

		if (newColor >= 0 && newColor <= 9) {
			if (mod) {
				if (! allColors) {
					if (newColor <= 1 && shieldColor <= 1) {
						shieldColor = 2;
					} else if (newColor > 1 && shieldColor > 1) {
						shieldColor = 1;
					}
				} else {
					if (newColor == shieldColor) {
						shieldColor += delta;
						if (shieldColor > 9) {
							shieldColor = 8;
						} else if (shieldColor < 0) {
							shieldColor = 1;
						}
					}
				}
			}

			return newColor;
		} else {
			return -1;
		}
	}

	/**
	 * The overlay is drawn from 0–23 half the time and from 24–123 otherwise, so each low overlay
	 * is far likelier than each high one. The colors always land on opposite sides of index 1,
	 * even when allColors is on.
	 */
	private void randomizeShield() {
		shieldShape = Utils.randomInRange(0, 59);
		if (Utils.randomInRange(0, 1) == 0) {
			shieldOverlay = Utils.randomInRange(0, 23);
		} else {
			shieldOverlay = Utils.randomInRange(24, 123);
		}
		shieldColor = Utils.randomInRange(0, 9);
		do {
			overlayColor = Utils.randomInRange(0, 9);
		} while (overlayColor <= 1 && shieldColor <= 1 || overlayColor >= 2 && shieldColor >= 2);
		refreshPreviews();
		onIdle();
	}

	/**
	 * After the superclass handles the group, copies every checkbox's selection into its field. It
	 * then enforces the color rule when allColors is off and applies any gender change.
	 */
	@Override
	public final void deselectGroup(Widget invoker) {
		super.deselectGroup(invoker);

		freeMode = freeModeCheckbox.isSelected();
		water = waterCheckbox.isSelected();
		passiveRivals = passiveRivalsCheckbox.isSelected();
		allColors = allColorsCheckbox.isSelected();

		plague = plagueCheckbox.isSelected();
		sewers = sewersCheckbox.isSelected();
		elementals = elementalsCheckbox.isSelected();
		locations = locationsCheckbox.isSelected();
		crime = crimeCheckbox.isSelected();

		// This local shadows the field. Comparing it with this.male below runs the
		// gender-dependent refresh only on a real change.
		boolean male = maleCheckbox.isSelected();
		chancellorMale = chancellorMaleCheckbox.isSelected();

		if (! allColors) {
			boolean updateShield = false;
			// Turning allColors off can leave an invalid pair, so the overlay color is rerolled
			// until it sits opposite the shield color. For example, shield 4 with overlay 7
			// rerolls until the overlay is 0 or 1.
			while (overlayColor <= 1 && shieldColor <= 1 || overlayColor >= 2 && shieldColor >= 2) {
				updateShield = true;
				overlayColor = Utils.randomInRange(0, 9);
			}
			if (updateShield) {
				refreshPreviews();
				onIdle();
			}
		}

		if (this.male != male) {
			this.male = male;
			// updateStep swaps the enabled appearance rows, the face is rebuilt for the new
			// gender, and onIdle reapplies the arrow limits that updateStep overwrote.
			updateStep();
			refreshCrestPreview();
			onIdle();
		}
	}

	@Override
	public final void update() {
		super.update();
		// Re-checking on every update keeps the next button in line with typing, whatever path
		// changed the fields.
		updateStartButton();
	}

	/**
	 * Hides next and sets a warning tooltip when the current step's input is rejected. The checks
	 * are a blank city name on step 1, a blank ruler name then a blank title on step 2, and coins
	 * outside 10000–200000 on step 3. Only the first failing check sets its tooltip.
	 */
	private void updateStartButton() {
		int coins = getStartingCoins();

		// Trimming makes whitespace-only names count as blank.
		if (step == 1 && cityNameField.text.trim().equals("")) {
			nextButton.setTooltip(warnCityName);
			nextButton.setVisible(false);
		} else if (step == 2 && rulerNameField.text.trim().equals("")) {
			nextButton.setTooltip(warnRulerName);
			nextButton.setVisible(false);
		} else if (step == 2 && titleField.text.trim().equals("")) {
			nextButton.setTooltip(warnTitle);
			nextButton.setVisible(false);
		} else if (step == 3 && (coins < 10000 || coins > 200000)) {
			nextButton.setTooltip(warnCoins);
			nextButton.setVisible(false);
		} else {
			nextButton.setTooltip(null);
			nextButton.setVisible(true);
		}
	}

	/**
	 * Parses the trimmed coins text. Any parse exception leaves -1, for example with empty text;
	 * "75000 " parses to 75000.
	 */
	private int getStartingCoins() {
		int coins = -1;
		try {
			coins = Integer.parseInt(coinsField.text.trim());
		} catch (Exception e) {}
		return coins;
	}
}
