/*
 * Builds and runs the in-game HUD: a top bar of speed radios, window buttons and six status
 * labels, a bottom bar of category toggles whose building slots appear once unlocked, a column of
 * display toggles by the minimap, three switchable side lists, squad cards and spell buttons.
 * setBounds places every widget, so later scans of the widget list see only what it added. onIdle
 * refreshes the labels each tick and moves the state field between building, squad and spell
 * modes. deselectGroup and syncSettings copy widget choices into static CityState fields, while
 * clicks and keys open windows through the GameScene controller.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.PanelWidget;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.RadioButton;
import com.fenletec.ui.Screen;
import com.fenletec.ui.Selectable;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.ui.Widget;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.Spell;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;

import java.util.Iterator;

/**
 * Only onIdle, enterPlacementMode and exitPlacementMode change the state field after construction.
 * Each of them also updates the category toggles, the spell buttons or updateBottomButtons, so
 * those parts stay in step with the mode.
 */
public final class GameHudPanel extends Screen {

    // 0: building categories, 1: squads selected, 2: spell buttons shown
    private int state;
    /**
     * The tutorial info panel and its details button are created only when a tutorial step is
     * active and are null otherwise. setBounds and placeDetailsPanel test infoPanel alone before
     * touching either one.
     */
    private PanelWidget infoPanel;
    private Button detailsLink;
    /**
     * These tool toggles sit at the left of the category row. getSelectedId checks them before any
     * building slot, and it checks the second tool before the first.
     */
    public CheckBox firstToolToggle;
    public CheckBox secondToolToggle;
    private CheckBox thirdToolToggle;
    /**
     * Each category checkbox joins the bottom bar only if at least one of its slots is unlocked.
     * setCategoriesChecked enables or disables all of them together when the mode changes.
     */
    private CheckBox rawPanel;
    private CheckBox farmingPanel;
    private CheckBox husbandryPanel;
    private CheckBox foodPanel;
    private CheckBox alcoholPanel;
    private CheckBox industryPanel;
    private CheckBox storagePanel;
    private CheckBox infrastructurePanel;
    private CheckBox appealPanel;
    public CheckBox militaryPanel;
    private CheckBox fortificationsPanel;
    /**
     * There is one building slot per building type. The order of placement in setBounds, not the
     * number in the field name, decides the left-to-right position: farmButton3, for example, sits
     * left of farmButton2.
     */
    private ItemSlot rawButton1;
    private ItemSlot rawButton2;
    private ItemSlot rawButton3;
    public ItemSlot rawButton8;
    public ItemSlot rawButton9;
    public ItemSlot rawButton10;
    public ItemSlot rawButton7;
    private ItemSlot rawButton4;
    private ItemSlot rawButton5;
    private ItemSlot rawButton6;
    private ItemSlot farmButton1;
    private ItemSlot farmButton3;
    private ItemSlot farmButton2;
    private ItemSlot farmButton4;
    private ItemSlot farmButton5;
    private ItemSlot farmButton6;
    private ItemSlot farmButton7;
    private ItemSlot farmButton8;
    private ItemSlot farmButton9;
    private ItemSlot farmButton10;
    private ItemSlot husbandryButton1;
    private ItemSlot husbandryButton2;
    private ItemSlot husbandryButton3;
    private ItemSlot husbandryButton4;
    private ItemSlot husbandryButton5;
    private ItemSlot husbandryButton6;
    private ItemSlot husbandryButton7;
    private ItemSlot husbandryButton8;
    private ItemSlot husbandryButton9;
    private ItemSlot foodButton1;
    private ItemSlot foodButton2;
    private ItemSlot foodButton3;
    private ItemSlot foodButton4;
    private ItemSlot foodButton5;
    private ItemSlot foodButton6;
    private ItemSlot foodButton7;
    private ItemSlot alcoholButton1;
    private ItemSlot alcoholButton2;
    private ItemSlot alcoholButton3;
    private ItemSlot alcoholButton4;
    private ItemSlot alcoholButton5;
    private ItemSlot industryButton1;
    private ItemSlot industryButton2;
    private ItemSlot industryButton4;
    private ItemSlot industryButton5;
    private ItemSlot industryButton3;
    private ItemSlot industryButton6;
    private ItemSlot industryButton9;
    private ItemSlot industryButton10;
    private ItemSlot industryButton7;
    private ItemSlot industryButton8;
    private ItemSlot storageButton1;
    private ItemSlot storageButton2;
    public ItemSlot storageButton3;
    private ItemSlot storageButton4;
    public ItemSlot infrastructureButton1;
    public ItemSlot infrastructureButton2;
    public ItemSlot infrastructureButton3;
    public ItemSlot infrastructureButton4;
    public ItemSlot infrastructureButton5;
    public ItemSlot infrastructureButton6;
    private ItemSlot infrastructureButton7;
    private ItemSlot infrastructureButton8;
    public ItemSlot infrastructureButton9;
    public ItemSlot infrastructureButton10;
    public ItemSlot infrastructureButton11;
    public ItemSlot infrastructureButton12;
    private ItemSlot appealButton1;
    private ItemSlot appealButton2;
    private ItemSlot appealButton3;
    public ItemSlot appealButton4;
    private ItemSlot appealButton5;
    private ItemSlot appealButton6;
    private ItemSlot appealButton7;
    private ItemSlot appealButton8;
    private ItemSlot appealButton9;
    private ItemSlot appealButton10;
    private ItemSlot appealButton11;
    private ItemSlot militaryButton1;
    private ItemSlot militaryButton2;
    private ItemSlot militaryButton3;
    private ItemSlot militaryButton4;
    private ItemSlot militaryButton5;
    private ItemSlot militaryButton6;
    public ItemSlot militaryButton7;
    public ItemSlot militaryButton8;
    private ItemSlot fortButton1;
    private ItemSlot fortButton2;
    private ItemSlot fortButton3;
    private ItemSlot fortButton4;
    private ItemSlot fortButton6;
    private ItemSlot fortButton5;
    private ItemSlot fortButton8;
    private ItemSlot fortButton7;
    /**
     * The top-bar window buttons are placed right to left from the screen edge, and onActivate
     * maps each one to a controller call.
     */
    private ToggleButton gameMenuButton;
    private ToggleButton worldMapButton;
    private ToggleButton taxButton;
    private ToggleButton researchButton;
    private ToggleButton economyButton;
    private ToggleButton tradeButton;
    public ToggleButton squadsButton;
    private ToggleButton spellResearchButton;
    /**
     * The status-bar labels are each 170 wide. onIdle rewrites their text every tick, and several
     * of them also act as buttons in onActivate.
     */
    private Button statusLabel;
    public Button moneyLabel;
    private Button loreLabel;
    private Button magicLabel;
    private Button fameLabel;
    private Button dateLabel;
    /**
     * syncSpeedToggles lights the speed radio that matches CityState.gameSpeed, and syncSettings
     * writes the selected radio back into gameSpeed.
     */
    private CheckBox pauseOption;
    private CheckBox speed1Option;
    private CheckBox speed2Option;
    private CheckBox speed3Option;
    private ToggleButton notificationsButton;
    /**
     * The display toggles are stacked above the minimap. Each one mirrors a CityState boolean:
     * deselectGroup writes it on a click and onKey flips it on a key.
     */
    private CheckBox hideBuildingsToggle;
    public CheckBox showProblemsToggle;
    public CheckBox showAppealToggle;
    private CheckBox showHpToggle;
    /**
     * There is one button per spell index. When one is selected, getSelectedId reports it as 1000
     * plus its index.
     */
    private UnitIconButton[] resourceButtons;
    /**
     * The side-list toggles drive CityState.turnCounter. The first selected toggle, in the order
     * stocks, squads, requests, sets it to 1, 2 or 3, and it is 0 when none is selected.
     */
    private CheckBox showStocksToggle;
    private CheckBox showSquadsToggle;
    private CheckBox showRequestsToggle;
    /**
     * All three side lists occupy the same spot under their toggles. syncSettings enables only the
     * one that matches turnCounter.
     */
    private ResourceList stocksPanel;
    private ArmyGrid squadsPanel;
    private RequestListPanel requestsPanel;
    private ToggleButton sendHomeButton;
    private ToggleButton constructionButton;
    private ToggleButton spellsButton;
    /**
     * drawWidgets draws this hint under the top bar while one of three particular building slots
     * is selected.
     */
    private TextLabel rotateHint;
    /**
     * There are sixteen squad cards. onIdle passes them to CityState.armies.showSlots while squads
     * are selected, and clearSlots disables them all.
     */
    private SquadCard[] cardSlots;
    /**
     * The controller is the scene that opens windows and prompts. Its selection is cleared every
     * time syncSettings runs.
     */
    private GameScene controller;

    /**
     * The constructor creates every widget but places none; positions, and entry into the widget
     * list, come later from setBounds. The tutorial test is read here, so infoPanel, detailsLink
     * and the hidden spells button reflect the tutorial state at construction time.
     */
    public GameHudPanel(GameScene controller) {
        super();
        this.state = 0;
        this.controller = controller;
        // Each tool toggle starts enabled only when its building type is enabled by default.
        // setCategoriesChecked overrides this on every mode change.
        this.firstToolToggle = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 0, 0);
        this.firstToolToggle.setEnabled(BuildingTypes.isEnabledDefault(BuildingTypes.firstToolType));
        this.secondToolToggle = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 1, 0);
        this.secondToolToggle.setEnabled(BuildingTypes.isEnabledDefault(BuildingTypes.secondToolType));
        this.thirdToolToggle = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 2, 0);
        this.thirdToolToggle.setEnabled(BuildingTypes.isEnabledDefault(BuildingTypes.thirdToolType));
        // The category checkboxes differ only in their icon tile and tooltip key. Each tooltip is
        // a one-line panel holding the translated category name.
        this.rawPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 3, 0);
        final TextPanel tip1 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip1.addLine(Strings.translate("bc.raw"), 0);
        this.rawPanel.setTooltip(tip1);
        this.farmingPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 4, 0);
        final TextPanel tip2 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip2.addLine(Strings.translate("bc.farming"), 0);
        this.farmingPanel.setTooltip(tip2);
        this.husbandryPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 5, 0);
        final TextPanel tip3 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip3.addLine(Strings.translate("bc.husbandry"), 0);
        this.husbandryPanel.setTooltip(tip3);
        this.foodPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 6, 0);
        final TextPanel tip4 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip4.addLine(Strings.translate("bc.food"), 0);
        this.foodPanel.setTooltip(tip4);
        this.alcoholPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 13, 0);
        final TextPanel tip5 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip5.addLine(Strings.translate("bc.alcohol"), 0);
        this.alcoholPanel.setTooltip(tip5);
        this.industryPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 7, 0);
        final TextPanel tip6 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip6.addLine(Strings.translate("bc.industry"), 0);
        this.industryPanel.setTooltip(tip6);
        this.storagePanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 8, 0);
        final TextPanel tip7 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip7.addLine(Strings.translate("bc.storage"), 0);
        this.storagePanel.setTooltip(tip7);
        this.infrastructurePanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 9, 0);
        final TextPanel tip8 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip8.addLine(Strings.translate("bc.infrastructure"), 0);
        this.infrastructurePanel.setTooltip(tip8);
        this.appealPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 10, 0);
        final TextPanel tip9 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip9.addLine(Strings.translate("bc.appeal"), 0);
        this.appealPanel.setTooltip(tip9);
        this.militaryPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 11, 0);
        final TextPanel tip10 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip10.addLine(Strings.translate("bc.military"), 0);
        this.militaryPanel.setTooltip(tip10);
        this.fortificationsPanel = new CheckBox(Textures.checkFrames, 0, 1, 0, Textures.categoryIcons, 12, 0);
        final TextPanel tip11 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip11.addLine(Strings.translate("bc.fortifications"), 0);
        this.fortificationsPanel.setTooltip(tip11);
        // Each slot takes its building type, a category number from 1 to 11, and the category
        // checkbox it belongs to. syncSettings later enables each slot from the selection of its
        // image2.
        this.rawButton1 = createButton(BuildingTypes.rawType1, 1, this.rawPanel, 0);
        this.rawButton2 = createButton(BuildingTypes.rawType2, 1, this.rawPanel, 0);
        this.rawButton3 = createButton(BuildingTypes.rawType3, 1, this.rawPanel, 0);
        this.rawButton4 = createButton(BuildingTypes.rawType4, 1, this.rawPanel, 0);
        this.rawButton5 = createButton(BuildingTypes.rawType5, 1, this.rawPanel, 0);
        this.rawButton6 = createButton(BuildingTypes.rawType6, 1, this.rawPanel, 0);
        this.rawButton7 = createButton(BuildingTypes.rawType7, 1, this.rawPanel, 0);
        this.rawButton8 = createButton(BuildingTypes.rawType8, 1, this.rawPanel, 0);
        this.rawButton9 = createButton(BuildingTypes.rawType9, 1, this.rawPanel, 0);
        this.rawButton10 = createButton(BuildingTypes.rawType10, 1, this.rawPanel, 0);
        this.farmButton1 = createButton(BuildingTypes.farmType1, 2, this.farmingPanel, 0);
        this.farmButton2 = createButton(BuildingTypes.farmType2, 2, this.farmingPanel, 0);
        this.farmButton3 = createButton(BuildingTypes.farmType3, 2, this.farmingPanel, 0);
        this.farmButton4 = createButton(BuildingTypes.farmType4, 2, this.farmingPanel, 0);
        this.farmButton5 = createButton(BuildingTypes.farmType5, 2, this.farmingPanel, 0);
        this.farmButton6 = createButton(BuildingTypes.farmType6, 2, this.farmingPanel, 0);
        this.farmButton7 = createButton(BuildingTypes.farmType7, 2, this.farmingPanel, 0);
        this.farmButton8 = createButton(BuildingTypes.farmType8, 2, this.farmingPanel, 0);
        this.farmButton9 = createButton(BuildingTypes.farmType9, 2, this.farmingPanel, 0);
        this.farmButton10 = createButton(BuildingTypes.farmType10, 2, this.farmingPanel, 0);
        this.husbandryButton1 = createButton(BuildingTypes.husbandryType1, 6, this.husbandryPanel, 0);
        this.husbandryButton2 = createButton(BuildingTypes.husbandryType2, 6, this.husbandryPanel, 0);
        this.husbandryButton3 = createButton(BuildingTypes.husbandryType3, 6, this.husbandryPanel, 0);
        this.husbandryButton4 = createButton(BuildingTypes.husbandryType4, 6, this.husbandryPanel, 0);
        this.husbandryButton5 = createButton(BuildingTypes.husbandryType5, 6, this.husbandryPanel, 0);
        this.husbandryButton6 = createButton(BuildingTypes.husbandryType6, 6, this.husbandryPanel, 0);
        this.husbandryButton7 = createButton(BuildingTypes.husbandryType7, 6, this.husbandryPanel, 0);
        this.husbandryButton8 = createButton(BuildingTypes.husbandryType8, 6, this.husbandryPanel, 0);
        this.husbandryButton9 = createButton(BuildingTypes.husbandryType9, 6, this.husbandryPanel, 0);
        this.foodButton1 = createButton(BuildingTypes.foodType1, 3, this.foodPanel, 0);
        this.foodButton2 = createButton(BuildingTypes.foodType2, 3, this.foodPanel, 0);
        this.foodButton3 = createButton(BuildingTypes.foodType3, 3, this.foodPanel, 0);
        this.foodButton4 = createButton(BuildingTypes.foodType4, 3, this.foodPanel, 0);
        this.foodButton5 = createButton(BuildingTypes.foodType5, 3, this.foodPanel, 0);
        this.foodButton6 = createButton(BuildingTypes.foodType6, 3, this.foodPanel, 0);
        this.foodButton7 = createButton(BuildingTypes.foodType7, 3, this.foodPanel, 0);
        this.alcoholButton1 = createButton(BuildingTypes.alcoholType1, 8, this.alcoholPanel, 0);
        this.alcoholButton2 = createButton(BuildingTypes.alcoholType2, 8, this.alcoholPanel, 0);
        this.alcoholButton3 = createButton(BuildingTypes.alcoholType3, 8, this.alcoholPanel, 0);
        this.alcoholButton4 = createButton(BuildingTypes.alcoholType4, 8, this.alcoholPanel, 0);
        this.alcoholButton5 = createButton(BuildingTypes.alcoholType5, 8, this.alcoholPanel, 0);
        this.industryButton1 = createButton(BuildingTypes.industryType1, 4, this.industryPanel, 0);
        this.industryButton2 = createButton(BuildingTypes.industryType2, 4, this.industryPanel, 0);
        this.industryButton5 = createButton(BuildingTypes.industryType5, 4, this.industryPanel, 0);
        this.industryButton3 = createButton(BuildingTypes.industryType3, 4, this.industryPanel, 0);
        this.industryButton4 = createButton(BuildingTypes.industryType4, 4, this.industryPanel, 0);
        this.industryButton6 = createButton(BuildingTypes.industryType6, 4, this.industryPanel, 0);
        this.industryButton8 = createButton(BuildingTypes.industryType8, 4, this.industryPanel, 0);
        this.industryButton9 = createButton(BuildingTypes.industryType9, 4, this.industryPanel, 0);
        this.industryButton10 = createButton(BuildingTypes.industryType10, 4, this.industryPanel, 0);
        this.industryButton7 = createButton(BuildingTypes.industryType7, 4, this.industryPanel, 0);
        this.storageButton1 = createButton(BuildingTypes.storageType1, 5, this.storagePanel, 0);
        this.storageButton2 = createButton(BuildingTypes.storageType2, 5, this.storagePanel, 0);
        this.storageButton3 = createButton(BuildingTypes.storageType3, 5, this.storagePanel, 0);
        this.storageButton4 = createButton(BuildingTypes.storageType4, 5, this.storagePanel, 0);
        this.infrastructureButton1 = createButton(BuildingTypes.infrastructureType1, 7, this.infrastructurePanel, 0);
        this.infrastructureButton2 = createButton(BuildingTypes.infrastructureType2, 7, this.infrastructurePanel, 0);
        this.infrastructureButton3 = createButton(BuildingTypes.infrastructureType3, 7, this.infrastructurePanel, 0);
        this.infrastructureButton4 = createButton(BuildingTypes.infrastructureType4, 7, this.infrastructurePanel, 0);
        this.infrastructureButton5 = createButton(BuildingTypes.infrastructureType5, 7, this.infrastructurePanel, 0);
        this.infrastructureButton6 = createButton(BuildingTypes.infrastructureType6, 7, this.infrastructurePanel, 0);
        this.infrastructureButton7 = createButton(BuildingTypes.infrastructureType7, 7, this.infrastructurePanel, 0);
        this.infrastructureButton8 = createButton(BuildingTypes.infrastructureType8, 7, this.infrastructurePanel, 0);
        this.infrastructureButton9 = createButton(BuildingTypes.infrastructureType9, 7, this.infrastructurePanel, 0);
        this.infrastructureButton10 = createButton(BuildingTypes.infrastructureType10, 7, this.infrastructurePanel, 0);
        this.infrastructureButton11 = createButton(BuildingTypes.infrastructureType11, 7, this.infrastructurePanel, 0);
        this.infrastructureButton12 = createButton(BuildingTypes.infrastructureType12, 7, this.infrastructurePanel, 0);
        this.appealButton1 = createButton(BuildingTypes.appealType1, 9, this.appealPanel, 0);
        this.appealButton2 = createButton(BuildingTypes.appealType2, 9, this.appealPanel, 0);
        this.appealButton3 = createButton(BuildingTypes.appealType3, 9, this.appealPanel, 0);
        this.appealButton4 = createButton(BuildingTypes.appealType4, 9, this.appealPanel, 0);
        this.appealButton5 = createButton(BuildingTypes.appealType5, 9, this.appealPanel, 0);
        this.appealButton6 = createButton(BuildingTypes.appealType6, 9, this.appealPanel, 0);
        this.appealButton7 = createButton(BuildingTypes.appealType7, 9, this.appealPanel, 0);
        this.appealButton8 = createButton(BuildingTypes.appealType8, 9, this.appealPanel, 0);
        this.appealButton9 = createButton(BuildingTypes.appealType9, 9, this.appealPanel, 0);
        this.appealButton10 = createButton(BuildingTypes.appealType10, 9, this.appealPanel, 0);
        this.appealButton11 = createButton(BuildingTypes.appealType11, 9, this.appealPanel, 0);
        this.militaryButton1 = createButton(BuildingTypes.militaryType1, 10, this.militaryPanel, 0);
        this.militaryButton2 = createButton(BuildingTypes.militaryType2, 10, this.militaryPanel, 0);
        this.militaryButton3 = createButton(BuildingTypes.militaryType3, 10, this.militaryPanel, 0);
        this.militaryButton4 = createButton(BuildingTypes.militaryType4, 10, this.militaryPanel, 0);
        this.militaryButton5 = createButton(BuildingTypes.militaryType5, 10, this.militaryPanel, 0);
        this.militaryButton6 = createButton(BuildingTypes.militaryType6, 10, this.militaryPanel, 0);
        this.militaryButton7 = createButton(BuildingTypes.militaryType7, 10, this.militaryPanel, 0);
        this.militaryButton8 = createButton(BuildingTypes.militaryType8, 10, this.militaryPanel, 0);
        this.fortButton1 = createButton(BuildingTypes.fortType1, 11, this.fortificationsPanel, 0);
        this.fortButton2 = createButton(BuildingTypes.fortType2, 11, this.fortificationsPanel, 0);
        this.fortButton3 = createButton(BuildingTypes.fortType3, 11, this.fortificationsPanel, 0);
        this.fortButton4 = createButton(BuildingTypes.fortType4, 11, this.fortificationsPanel, 0);
        this.fortButton5 = createButton(BuildingTypes.fortType5, 11, this.fortificationsPanel, 0);
        this.fortButton6 = createButton(BuildingTypes.fortType6, 11, this.fortificationsPanel, 0);
        this.fortButton7 = createButton(BuildingTypes.fortType7, 11, this.fortificationsPanel, 0);
        this.fortButton8 = createButton(BuildingTypes.fortType8, 11, this.fortificationsPanel, 0);
        // The window buttons differ only in the overlay tile index drawn on the shared toggle
        // frames and in their tooltip text.
        this.gameMenuButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 4);
        final TextPanel tip12 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip12.addLine(Strings.translate("hud.game_menu"), 0);
        this.gameMenuButton.setTooltip(tip12);
        this.worldMapButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 19);
        final TextPanel tip13 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip13.addLine(Strings.translate("hud.world_map"), 0);
        this.worldMapButton.setTooltip(tip13);
        this.taxButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 5);
        final TextPanel tip14 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip14.addLine(Strings.translate("hud.tax"), 0);
        this.taxButton.setTooltip(tip14);
        this.researchButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 18);
        final TextPanel tip15 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip15.addLine(Strings.translate("hud.research"), 0);
        this.researchButton.setTooltip(tip15);
        this.spellResearchButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 10);
        final TextPanel tip16 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip16.addLine(Strings.translate("hud.spell_research"), 0);
        this.spellResearchButton.setTooltip(tip16);
        this.economyButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 9);
        final TextPanel tip17 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip17.addLine(Strings.translate("hud.economy"), 0);
        this.economyButton.setTooltip(tip17);
        this.squadsButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 14);
        final TextPanel tip18 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip18.addLine(Strings.translate("hud.squads"), 0);
        this.squadsButton.setTooltip(tip18);
        this.tradeButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 11);
        final TextPanel tip19 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip19.addLine(Strings.translate("hud.trade"), 0);
        this.tradeButton.setTooltip(tip19);
        this.notificationsButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 16);
        final TextPanel tip20 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip20.addLine(Strings.translate("hud.notifications"), 0);
        this.notificationsButton.setTooltip(tip20);
        // The display toggles start from the current CityState flags, so a rebuilt HUD shows the
        // overlays that are already active. The same pairing is used in deselectGroup and onKey:
        // hide buildings with showRoads, problems with showGrid, appeal with showNames, and hp
        // with showOverlay.
        this.hideBuildingsToggle = new CheckBox(Textures.toggleFrames, 0, 1, 200, Textures.toggleOverlay, 6, 0);
        final TextPanel tip21 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip21.addLine(Strings.translate("hud.hide_buildings"), 0);
        this.hideBuildingsToggle.setTooltip(tip21);
        this.hideBuildingsToggle.setSelected(CityState.showRoads);
        this.showProblemsToggle = new CheckBox(Textures.toggleFrames, 0, 1, 201, Textures.toggleOverlay, 8, 0);
        final TextPanel tip22 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip22.addLine(Strings.translate("hud.show_problems"), 0);
        this.showProblemsToggle.setTooltip(tip22);
        this.showProblemsToggle.setSelected(CityState.showGrid);
        this.showAppealToggle = new CheckBox(Textures.toggleFrames, 0, 1, 202, Textures.toggleOverlay, 7, 0);
        final TextPanel tip23 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip23.addLine(Strings.translate("hud.show_appeal"), 0);
        this.showAppealToggle.setTooltip(tip23);
        this.showAppealToggle.setSelected(CityState.showNames);
        this.showHpToggle = new CheckBox(Textures.toggleFrames, 0, 1, 203, Textures.toggleOverlay, 20, 0);
        final TextPanel tip24 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip24.addLine(Strings.translate("hud.show_hp"), 0);
        this.showHpToggle.setTooltip(tip24);
        this.showHpToggle.setSelected(CityState.showOverlay);
        // The speed choices are RadioButtons stored in CheckBox fields, and all four pass 100 as
        // their fourth argument. syncSpeedToggles, called at the end of setBounds, decides which
        // one is lit from CityState.gameSpeed.
        this.pauseOption = new RadioButton(Textures.toggleFrames, 0, 1, 100, Textures.toggleOverlay, 0);
        final TextPanel tip25 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip25.addLine(Strings.translate("hud.pause"), 0);
        this.pauseOption.setTooltip(tip25);
        this.speed1Option = new RadioButton(Textures.toggleFrames, 0, 1, 100, Textures.toggleOverlay, 1);
        final TextPanel tip26 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip26.addLine(Strings.translate("hud.speed1"), 0);
        this.speed1Option.setTooltip(tip26);
        this.speed2Option = new RadioButton(Textures.toggleFrames, 0, 1, 100, Textures.toggleOverlay, 2);
        final TextPanel tip27 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip27.addLine(Strings.translate("hud.speed2"), 0);
        this.speed2Option.setTooltip(tip27);
        this.speed3Option = new RadioButton(Textures.toggleFrames, 0, 1, 100, Textures.toggleOverlay, 3);
        final TextPanel tip28 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip28.addLine(Strings.translate("hud.speed3"), 0);
        this.speed3Option.setTooltip(tip28);
        // Each status label is 170 wide, and onIdle fills in its text. The money label gets an
        // empty tooltip while the status label carries the coins tooltip; this matches onIdle,
        // which writes the coin total into statusLabel and the population into moneyLabel.
        this.moneyLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        this.moneyLabel.setTooltip(new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480));
        this.statusLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        final TextPanel tip29 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip29.addLine(Strings.translate("coins"), 0);
        this.statusLabel.setTooltip(tip29);
        this.loreLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        final TextPanel tip30 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip30.addLine(Strings.translate("lore"), 0);
        this.loreLabel.setTooltip(tip30);
        this.magicLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        final TextPanel tip31 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip31.addLine(Strings.translate("magic"), 0);
        this.magicLabel.setTooltip(tip31);
        this.fameLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        final TextPanel tip32 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip32.addLine(Strings.translate("fame"), 0);
        this.fameLabel.setTooltip(tip32);
        this.dateLabel = new Button(170, Textures.bgStripe.tileHeight, "", Textures.fontSmallRenderer, 0);
        final TextPanel tip33 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip33.addLine(Strings.translate("hud.date"), 0);
        this.dateLabel.setTooltip(tip33);
        // The hint is 300 wide and one small-font line plus 10 pixels tall. drawWidgets draws it
        // directly, centred, rather than through the widget list.
        this.rotateHint = new TextLabel(Strings.translate("hud.rotate"), 0, Textures.fontSmallRenderer, null, 0, 0, 300, Textures.fontSmallRenderer.lineHeight() + 10);
        this.sendHomeButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 15);
        final TextPanel tip34 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip34.addLine(Strings.translate("hud.send_home"), 0);
        this.sendHomeButton.setTooltip(tip34);
        this.constructionButton = new ToggleButton(Textures.toggleFrames, 0, 1, Textures.toggleOverlay, 12);
        final TextPanel tip35 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip35.addLine(Strings.translate("hud.construction"), 0);
        this.constructionButton.setTooltip(tip35);
        // During a tutorial step the spells button uses frame 2 for both of its states and is
        // hidden. onKey also blocks key 16 in that case.
        this.spellsButton = new ToggleButton(Textures.toggleFrames, Tutorial.isValidStep() ? 2 : 0, Tutorial.isValidStep() ? 2 : 1, Textures.toggleOverlay, 10);
        final TextPanel tip36 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip36.addLine(Strings.translate("hud.spells"), 0);
        this.spellsButton.setTooltip(tip36);
        if (Tutorial.isValidStep()) {
            this.spellsButton.setVisible(false);
        }
        // The side-list toggles start selected from CityState.turnCounter, so at most one is on.
        // For example, turnCounter 2 selects only the squads toggle.
        this.showStocksToggle = new CheckBox(Textures.toggleFrames, 0, 1, 300, Textures.toggleOverlay, 13, 0);
        final TextPanel tip37 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip37.addLine(Strings.translate("hud.show_stocks"), 0);
        this.showStocksToggle.setTooltip(tip37);
        this.showStocksToggle.setSelected(CityState.turnCounter == 1);
        this.showSquadsToggle = new CheckBox(Textures.toggleFrames, 0, 1, 300, Textures.toggleOverlay, 14, 0);
        final TextPanel tip38 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip38.addLine(Strings.translate("hud.show_squads"), 0);
        this.showSquadsToggle.setTooltip(tip38);
        this.showSquadsToggle.setSelected(CityState.turnCounter == 2);
        this.showRequestsToggle = new CheckBox(Textures.toggleFrames, 0, 1, 300, Textures.toggleOverlay, 17, 0);
        final TextPanel tip39 = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        tip39.addLine(Strings.translate("hud.show_requests"), 0);
        this.showRequestsToggle.setTooltip(tip39);
        this.showRequestsToggle.setSelected(CityState.turnCounter == 3);
        // The three side lists are created here, but setBounds sizes them because it knows the
        // free height between the top and bottom bars.
        this.stocksPanel = new ResourceList();
        this.squadsPanel = new ArmyGrid();
        this.requestsPanel = new RequestListPanel();
        // Sixteen squad cards are created once and reused. The loops in setBounds and clearSlots
        // also use 16 and must stay in step with this count.
        this.cardSlots = new SquadCard[16];
        for (int idx = 0; idx < 16; ++idx) {
            this.cardSlots[idx] = new SquadCard();
        }
        // There is one spell button per spell index, drawn from spellFrames. setBounds only adds
        // them at 0,0; Spell.updateButtons assigns their real positions.
        this.resourceButtons = new UnitIconButton[Spell.getSpellCount()];
        for (int spellIdx = 0; spellIdx < Spell.getSpellCount(); ++spellIdx) {
            this.resourceButtons[spellIdx] = new UnitIconButton(spellIdx, Spell.getType(spellIdx), 400, Textures.spellFrames);
        }
        // In tutorial mode the HUD gets an info panel built from the tutorial's panel, plus a
        // details button. onActivate makes that button call Tutorial.showStep.
        if (Tutorial.isValidStep()) {
            this.infoPanel = new PanelWidget(Tutorial.getPanel());
            this.detailsLink = new Button(Textures.smallButtonFrames, 0, 1, Strings.translate("details"), Textures.fontSmallRenderer, 0);
        } else {
            this.infoPanel = null;
            this.detailsLink = null;
        }
    }
    
    /**
     * Returns the y of the top-bar buttons. It is a fixed 20 when the virtual width is 1600 or
     * more; otherwise it is 10 plus the stripe height, so a 32-pixel stripe gives 42.
     */
    public static int barHeight() {
        if (GameDisplay.virtualWidth >= 1600) {
            return 20;
        }
        return 10 + Textures.bgStripe.tileHeight;
    }

    @Override
    public final void setBounds(int n, int n2, int newWidth, int newHeight) {
        super.setBounds(n, n2, newWidth, newHeight);
        final int barHeight = barHeight();
        // The speed radios are left out while a tutorial step below 2 is active. This is the same
        // condition that blocks the speed keys in onKey.
        if (!Tutorial.isValidStep() || Tutorial.step >= 2) {
            this.addWidget(this.pauseOption, 20, barHeight);
            // Each radio sits one toggle width plus a 4-pixel gap to the right of the previous
            // one. With 40-wide tiles this gives x = 20, 64, 108 and 152.
            final int n3 = 20 + (Textures.toggleFrames.tileWidth + 4);
            this.addWidget(this.speed1Option, n3, barHeight);
            final int n4 = n3 + (Textures.toggleFrames.tileWidth + 4);
            this.addWidget(this.speed2Option, n4, barHeight);
            final int n5 = n4 + (Textures.toggleFrames.tileWidth + 4);
            this.addWidget(this.speed3Option, n5, barHeight);
        }
        // The window buttons run right to left, starting 20 pixels inside the right edge and
        // stepping one toggle width plus 4 each time, which leaves the economy button leftmost.
        final int n6 = this.width - 20 - Textures.toggleFrames.tileWidth;
        this.addWidget(this.gameMenuButton, n6, barHeight);
        final int n7 = n6 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.worldMapButton, n7, barHeight);
        final int n8 = n7 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.tradeButton, n8, barHeight);
        final int n9 = n8 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.spellResearchButton, n9, barHeight);
        final int n10 = n9 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.researchButton, n10, barHeight);
        final int n11 = n10 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.squadsButton, n11, barHeight);
        final int n12 = n11 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.taxButton, n12, barHeight);
        final int n13 = n12 - (Textures.toggleFrames.tileWidth + 4);
        this.addWidget(this.economyButton, n13, barHeight);
        // The tutorial panel goes 10 pixels below the top-bar buttons, right-aligned, with the
        // details button 4 pixels under it. placeDetailsPanel repeats this calculation on every
        // idle tick.
        if (this.infoPanel != null) {
            final int n14 = barHeight + (10 + this.economyButton.getHeight());
            this.addWidget(this.infoPanel, this.width - 20 - this.infoPanel.getWidth(), n14);
            this.addWidget(this.detailsLink, this.width - 20 - this.detailsLink.getWidth(), n14 + (this.infoPanel.getHeight() + 4));
        }
        // The category toggles sit on a row one check tile above the bottom margin. n15 is the
        // running x along that row and advances by the tile width plus 4 for each toggle added.
        int height2 = GameDisplay.virtualHeight - 20 - Textures.checkFrames.tileHeight;
        int n15 = 20;
        if (BuildingTypes.isUnlocked(BuildingTypes.firstToolType)) {
            this.addWidget(this.firstToolToggle, n15, height2);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        if (BuildingTypes.isUnlocked(BuildingTypes.secondToolType)) {
            this.addWidget(this.secondToolToggle, n15, height2);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        if (BuildingTypes.isUnlocked(BuildingTypes.thirdToolType)) {
            this.addWidget(this.thirdToolToggle, n15, height2);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        // height3 keeps the y of the toggle row. height2 moves up by 68 to the slot row, which is
        // one 64-pixel slot plus a 4-pixel gap above the toggles.
        int height3 = height2;
        height2 -= 4 + 64;
        // For each category, n17 is the slot x and restarts at 20, and n18 records whether any
        // slot was unlocked. Every category's slots share this row and start point, and
        // syncSettings decides which of them are enabled. The last slot of a category needs no x
        // advance.
        int n17 = 20;
        int n18 = 0;
        if (this.placeIfUnlocked(this.rawButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton9, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.rawButton10, n17, height2)) {
            n18 = 1;
        }
        // A category toggle is added only when at least one of its slots was placed, so locked
        // categories leave no gap in the toggle row.
        if (n18 != 0) {
            this.addWidget(this.rawPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        // The farming slots are placed in the order 1, 3, 2 and then 4 onward, so farmButton3
        // appears second on screen.
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.farmButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton9, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.farmButton10, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.farmingPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.husbandryButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.husbandryButton9, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.husbandryPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.foodButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.foodButton7, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.foodPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.alcoholButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.alcoholButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.alcoholButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.alcoholButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.alcoholButton5, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.alcoholPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        // The industry slots are placed in the order 1, 2, 4, 5, 3, 6, 8, 9, 10, 7, and this
        // sequence is their order on screen.
        if (this.placeIfUnlocked(this.industryButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton9, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton10, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.industryButton7, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.industryPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.storageButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.storageButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.storageButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.storageButton4, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.storagePanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.infrastructureButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton9, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton10, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton11, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.infrastructureButton12, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.infrastructurePanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        // Appeal slots 10 and 11 are placed right after slot 1, ahead of slots 2 through 9.
        if (this.placeIfUnlocked(this.appealButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton10, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton11, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton8, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.appealButton9, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.appealPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.militaryButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.militaryButton8, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.militaryPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        n17 = 20;
        n18 = 0;
        if (this.placeIfUnlocked(this.fortButton1, 20, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton2, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton3, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton4, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton5, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton6, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton7, n17, height2)) {
            n17 += 68;
            n18 = 1;
        }
        if (this.placeIfUnlocked(this.fortButton8, n17, height2)) {
            n18 = 1;
        }
        if (n18 != 0) {
            this.addWidget(this.fortificationsPanel, n15, height3);
            n15 += 4 + Textures.checkFrames.tileWidth;
        }
        // Six labels of 170 pixels, 1020 in total, are centred at y 0. On a 1280-wide screen they
        // start at 130, and the last one begins at 980.
        int n19 = (this.width - 1020) / 2;
        this.addWidget(this.statusLabel, n19, 0);
        n19 += 170;
        this.addWidget(this.moneyLabel, n19, 0);
        n19 += 170;
        this.addWidget(this.loreLabel, n19, 0);
        n19 += 170;
        this.addWidget(this.magicLabel, n19, 0);
        n19 += 170;
        this.addWidget(this.fameLabel, n19, 0);
        n19 += 170;
        this.addWidget(this.dateLabel, n19, 0);
        // The minimap is anchored 20 pixels in from the bottom-right corner. The display toggles
        // are stacked upward from its top edge, each one toggle height plus 4 higher, in the order
        // hp, appeal, problems, hide buildings, notifications.
        n19 = this.width - 20 - Diplomacy.minimap.width;
        height3 = this.height - 20 - Diplomacy.minimap.height;
        this.addWidget(Diplomacy.minimap, n19, height3);
        // Every entry in this column is spaced using hideBuildingsToggle's width and height, so
        // all five are laid out as if they were the same size.
        int n20 = this.width - 20 - this.hideBuildingsToggle.getWidth();
        int n21 = Diplomacy.minimap.y - (this.hideBuildingsToggle.getHeight() + 4);
        this.addWidget(this.showHpToggle, n20, n21);
        n21 -= this.hideBuildingsToggle.getHeight() + 4;
        this.addWidget(this.showAppealToggle, n20, n21);
        n21 -= this.hideBuildingsToggle.getHeight() + 4;
        this.addWidget(this.showProblemsToggle, n20, n21);
        n21 -= this.hideBuildingsToggle.getHeight() + 4;
        this.addWidget(this.hideBuildingsToggle, n20, n21);
        n21 -= this.hideBuildingsToggle.getHeight() + 4;
        this.addWidget(this.notificationsButton, n20, n21);
        // The mode buttons start on one shared row, 109 pixels above the bottom button row. Spells
        // and construction are placed at the same spot, and updateBottomButtons then moves them
        // according to the state.
        int n22 = this.height - 20 - 109 - 4 - this.sendHomeButton.getHeight();
        this.addWidget(this.spellsButton, 20, n22);
        this.addWidget(this.constructionButton, 20, n22);
        this.addWidget(this.sendHomeButton, 20 + this.constructionButton.getWidth() + 4, n22);
        this.updateBottomButtons();
        // The side-list space runs from 10 pixels below the speed radios to 10 pixels above the
        // send-home button, minus the toggle row. For example, pause at y 20 and 40 high,
        // send-home at y 600 and toggles 40 high give 70, 590 and 44, for a height of 476.
        final int n23 = this.pauseOption.y + this.pauseOption.getHeight() + 10;
        final int n24 = this.sendHomeButton.y - 10;
        final int n25 = 4 + this.showStocksToggle.getHeight();
        final int n26 = n24 - n23 - n25;
        this.stocksPanel.setAvailableHeight(n26);
        this.squadsPanel.setArmyCount(n26);
        // The requests list is only re-laid out here and receives no height.
        this.requestsPanel.layoutRequests();
        this.addWidget(this.showStocksToggle, 20, n23);
        final int n27 = 20 + (this.showStocksToggle.getWidth() + 4);
        this.addWidget(this.showSquadsToggle, n27, n23);
        final int n28 = n27 + (this.showStocksToggle.getWidth() + 4);
        this.addWidget(this.showRequestsToggle, n28, n23);
        this.addWidget(this.stocksPanel, 20, n23 + n25);
        this.addWidget(this.squadsPanel, 20, n23 + n25);
        this.addWidget(this.requestsPanel, 20, n23 + n25);
        // The cards and spell buttons are added at 0,0; showSlots and Spell.updateButtons position
        // them later.
        for (int cidx = 0; cidx < 16; ++cidx) {
            this.addWidget(this.cardSlots[cidx], 0, 0);
        }
        for (int rb = 0; rb < Spell.getSpellCount(); ++rb) {
            this.addWidget(this.resourceButtons[rb], 0, 0);
        }
        // Syncing last pushes the rebuilt widgets' selections into CityState and enables the
        // correct side list and slots.
        this.syncSpeedToggles();
        this.syncSettings();
    }

    @Override
    public final void deselectGroup(final Widget widget) {
        super.deselectGroup(widget);
        if (widget == this.hideBuildingsToggle) {
            CityState.showRoads = this.hideBuildingsToggle.isSelected();
        } else if (widget == this.showProblemsToggle) {
            CityState.showGrid = this.showProblemsToggle.isSelected();
        } else if (widget == this.showAppealToggle) {
            CityState.showNames = this.showAppealToggle.isSelected();
        } else if (widget == this.showHpToggle) {
            CityState.showOverlay = this.showHpToggle.isSelected();
        } else if (widget == this.showStocksToggle || widget == this.showSquadsToggle || widget == this.showRequestsToggle) {
            if (this.showStocksToggle.isSelected()) {
                CityState.turnCounter = 1;
            } else if (this.showSquadsToggle.isSelected()) {
                CityState.turnCounter = 2;
            } else if (this.showRequestsToggle.isSelected()) {
                CityState.turnCounter = 3;
            } else {
                CityState.turnCounter = 0;
            }
        }
        // The resync runs for any widget, even one not matched above, so slot enabling and game
        // speed follow every group change.
        this.syncSettings();
    }
    
    /**
     * Pushes widget state outward in four steps. Each building slot's enabled flag follows its
     * image2 selection, the selected speed radio sets CityState.gameSpeed, the controller's
     * selection is cleared, and only the side list that matches turnCounter is enabled.
     */
    private void syncSettings() {
        for (final Widget widget : this.widgets) {
            if (widget instanceof ItemSlot) {
                final ItemSlot slot;
                (slot = (ItemSlot) widget).setEnabled(slot.image2.isSelected());
            }
        }
        // If no speed radio is selected, gameSpeed keeps its previous value.
        if (this.pauseOption.isSelected()) {
            CityState.gameSpeed = 0;
        } else if (this.speed1Option.isSelected()) {
            CityState.gameSpeed = 1;
        } else if (this.speed2Option.isSelected()) {
            CityState.gameSpeed = 2;
        } else if (this.speed3Option.isSelected()) {
            CityState.gameSpeed = 3;
        }
        // Because the scene selection is cleared here, any toggle change, mode switch or dismissal
        // that resyncs also drops whatever the scene had selected.
        this.controller.clearSelection();
        this.stocksPanel.setEnabled(CityState.turnCounter == 1);
        this.squadsPanel.setEnabled(CityState.turnCounter == 2);
        this.requestsPanel.setEnabled(CityState.turnCounter == 3);
    }

    @Override
    public final void onActivate(final Pressable pressable) {
        if (pressable == this.gameMenuButton) {
            this.hoverTooltip = null;
            this.controller.openMenu();
            return;
        }
        if (pressable == this.taxButton || pressable == this.moneyLabel) {
            this.hoverTooltip = null;
            this.controller.openCraftPanel();
            return;
        }
        if (pressable == this.economyButton) {
            this.hoverTooltip = null;
            this.controller.openSettingsPanel();
            return;
        }
        if (pressable == this.squadsButton) {
            this.hoverTooltip = null;
            this.controller.openTradePanel(-1);
            return;
        }
        if (pressable == this.researchButton || pressable == this.loreLabel) {
            this.hoverTooltip = null;
            this.controller.openSkillPanel();
            return;
        }
        if (pressable == this.spellResearchButton || pressable == this.magicLabel) {
            this.hoverTooltip = null;
            this.controller.openHousePanel();
            return;
        }
        if (pressable == this.tradeButton) {
            this.hoverTooltip = null;
            this.controller.openTownPanel(-1);
            return;
        }
        if (pressable == this.worldMapButton) {
            this.hoverTooltip = null;
            this.controller.startLoad(-1);
            return;
        }
        // Send home cancels the orders of every squad that is not done and reports idle.
        // CityState.armies.useFirst is called only when at least one squad was changed.
        if (pressable == this.sendHomeButton) {
            boolean b = false;
            final Iterator<?> iterator = CityState.armies.iterator();
            while (iterator.hasNext()) {
                final Squad squad = (Squad) iterator.next();
                if (!squad.done && squad.isIdle()) {
                    squad.cancelOrders();
                    b = true;
                }
            }
            if (b) {
                CityState.armies.useFirst();
            }
            return;
        }
        // The construction button leaves spell or squad mode and, when leaving squad mode, also
        // clears the squad selection.
        if (pressable == this.constructionButton) {
            this.exitPlacementMode(true);
            return;
        }
        // The spells button enters spell mode, and the notifications button opens the newest mail
        // entry. The status and fame labels set EconomyScreen.currentTab to 1 and 11 before
        // opening the economy-settings panel.
        if (pressable == this.spellsButton) {
            this.enterPlacementMode();
        } else if (pressable == this.notificationsButton) {
            this.openSelectedEntry();
        } else if (pressable == this.detailsLink && this.detailsLink != null) {
            Tutorial.showStep();
        } else if (pressable == this.statusLabel) {
            EconomyScreen.currentTab = 1;
            this.hoverTooltip = null;
            this.controller.openSettingsPanel();
        } else if (pressable == this.magicLabel) {
            EconomyScreen.currentTab = 10;
            this.hoverTooltip = null;
            this.controller.openSettingsPanel();
        } else if (pressable == this.fameLabel) {
            EconomyScreen.currentTab = 11;
            this.hoverTooltip = null;
            this.controller.openSettingsPanel();
        } else if (pressable instanceof SquadCard) {
            final Squad army = CityState.getArmy(((SquadCard) pressable).squadIndex);
            if (army != null) {
                CityState.armies.toggleSelect(army, GameDisplay.isCtrlDown() || GameDisplay.isShiftDown(), true);
            }
        }
    }
    
    /**
     * Enables or disables all fourteen tool and category toggles at once. It passes false while
     * squads or spells take over the bottom area and true on return to building mode.
     */
    private void setCategoriesChecked(final boolean b) {
        this.firstToolToggle.setEnabled(b);
        this.secondToolToggle.setEnabled(b);
        this.thirdToolToggle.setEnabled(b);
        this.rawPanel.setEnabled(b);
        this.farmingPanel.setEnabled(b);
        this.husbandryPanel.setEnabled(b);
        this.foodPanel.setEnabled(b);
        this.alcoholPanel.setEnabled(b);
        this.industryPanel.setEnabled(b);
        this.storagePanel.setEnabled(b);
        this.infrastructurePanel.setEnabled(b);
        this.appealPanel.setEnabled(b);
        this.militaryPanel.setEnabled(b);
        this.fortificationsPanel.setEnabled(b);
    }
    
    /**
     * Shows or hides the spell buttons through Spell.updateButtons, anchored at x 20 and 74 pixels
     * above the bottom of the virtual screen, using the region of the first unit.
     */
    private void setResourcePanelVisible(final boolean b) {
        Spell.updateButtons(this.resourceButtons, b, UnitManager.units[0].regionId, 20, GameDisplay.virtualHeight - 20 - 54);
    }
    
    /**
     * Disables all sixteen squad cards.
     */
    private void clearSlots() {
        for (int i = 0; i < 16; ++i) {
            this.cardSlots[i].setEnabled(false);
        }
    }
    
    /**
     * Reapplies the tutorial panel position from setBounds on each idle tick, so a change in panel
     * height moves the details button with it. It does nothing outside tutorials.
     */
    public final void placeDetailsPanel() {
        if (this.infoPanel != null) {
            final int n3;
            final int n2 = (n3 = barHeight() + 10 + this.economyButton.getHeight()) + (this.infoPanel.getHeight() + 4);
            this.infoPanel.x = this.width - 20 - this.infoPanel.getWidth();
            this.infoPanel.y = n3;
            this.detailsLink.x = this.width - 20 - this.detailsLink.getWidth();
            this.detailsLink.y = n2;
        }
    }

    @Override
    public final void onIdle() {
        this.placeDetailsPanel();
        // Any selected squad forces squad mode. The category, spell and sync work runs only on the
        // tick that enters the mode, while updateBottomButtons runs on every tick. Losing the
        // selection while in squad mode falls back to building mode without clearing armies, since
        // nothing is selected any more.
        if (CityState.armies.countSelected() > 0) {
            if (this.state != 1) {
                this.setCategoriesChecked(false);
                this.setResourcePanelVisible(false);
                this.syncSettings();
            }
            this.state = 1;
            this.updateBottomButtons();
        } else if (this.state == 1) {
            this.exitPlacementMode(false);
        }
        // In spell mode an enabled spell button is visible only while its timer is positive and
        // deathCount exceeds its base cost. For example, timer 3, deathCount 500 and cost 400 show
        // it, while deathCount 400 hides it. Hiding a button also drops any selection on it.
        if (this.state == 2) {
            for (int i = 0; i < this.resourceButtons.length; ++i) {
                if (this.resourceButtons[i].isEnabled()) {
                    final boolean b = CityState.unitTimers[i] > 0 && CityState.deathCount > Spell.getBaseGoldCost(i);
                    if (this.resourceButtons[i].isVisible() != b) {
                        this.resourceButtons[i].setVisible(b);
                        if (!b && this.resourceButtons[i].isSelected()) {
                            this.resourceButtons[i].setSelected(false);
                        }
                    }
                }
            }
        }
        // The status text is the formatted coin total. The first selected building slot with a
        // stock index other than -1 then appends that stock's label and amount, and the scan stops
        // there.
        String s = CityState.formatGoldAmount(CityState.coins);
        for (final Widget widget : this.widgets) {
            if (widget instanceof ItemSlot) {
                final ItemSlot slot;
                if ((slot = (ItemSlot) widget).isSelected()) {
                    final byte stockIndex;
                    if ((stockIndex = BuildingTypes.getStockIndex(slot.itemId)) != -1) {
                        s = s + " " + Item.formatLabel(stockIndex, false) + CityState.buildings.formatAmount(stockIndex, 1048576, false, false);
                        break;
                    }
                }
            }
        }
        this.statusLabel.label = s;
        // Negative coins switch the label to colour 2; otherwise it uses colour 0.
        if (CityState.coins < 0) {
            this.statusLabel.labelColor = 2;
        } else {
            this.statusLabel.labelColor = 0;
        }
        // The other labels show counters scaled by integer division; for example, a birthCount of
        // 1999 divided by 200 gives 9.
        this.loreLabel.label = CityState.formatCountTag(CityState.birthCount / 200);
        this.magicLabel.label = CityState.formatPlayerTag(CityState.deathCount / 100);
        this.fameLabel.label = CityState.formatBannerTag(CityState.fame / 100);
        this.moneyLabel.label = CityState.formatRegionTag(CityState.getPopulation());
        this.dateLabel.label = GameTables.monthName(CityState.month) + ", " + CityState.year;
        // Only the enabled side list is re-laid out, checked in the order stocks, squads,
        // requests.
        if (this.stocksPanel.isEnabled()) {
            this.stocksPanel.layoutList();
        } else if (this.squadsPanel.isEnabled()) {
            this.squadsPanel.layoutGrid();
        } else if (this.requestsPanel.isEnabled()) {
            this.requestsPanel.layoutRequests();
        }
        // showSlots receives the cards and the area from x 20 to 20 pixels left of the minimap.
        // When it returns false, squad mode ends and the bottom bar returns to building mode.
        if (this.state == 1) {
            if (!CityState.armies.showSlots(this.cardSlots, 20, this.height - 20 - 109, Diplomacy.minimap.x - 20)) {
                this.state = 0;
                this.setCategoriesChecked(true);
                this.clearSlots();
                this.updateBottomButtons();
            }
        } else if (this.state == 2) {
            // In spell mode Spell.updateButtons runs again on every tick.
            this.setResourcePanelVisible(true);
        }
    }

    @Override
    public final boolean onKey(final int n) {
        if (n == 1) {
            if (this.dismissOverlay()) {
                this.controller.clearSelection();
            } else {
                this.controller.openMenu();
            }
            return true;
        }
        boolean b = false;
        // Breaking out of this labelled block leaves b false, which reports the key as unhandled.
        // The tutorial checks use it to block the speed and spell keys.
        Label_0786: {
            // Three codes toggle pause. From speed 0 they restore previousSpeed and relight the
            // radios; otherwise CityState.pauseGame handles it.
            if (n == 25 || n == 197 || n == 57) {
                if (Tutorial.isValidStep() && Tutorial.step < 2) {
                    break Label_0786;
                }
                if (CityState.gameSpeed == 0) {
                    CityState.gameSpeed = CityState.previousSpeed;
                    this.syncSpeedToggles();
                } else {
                    CityState.pauseGame();
                }
                b = true;
            } else if (n == 26) {
                if (Tutorial.isValidStep() && Tutorial.step < 2) {
                    break Label_0786;
                }
                // Slowing down stops at 0, and reaching 0 this way stores 1 as previousSpeed so
                // that resuming gives speed 1. For example, speed 1 becomes 0 and the pause key
                // then returns to 1. If the speed is already 0, the key is not consumed.
                if (CityState.gameSpeed > 0) {
                    if (--CityState.gameSpeed == 0) {
                        CityState.previousSpeed = 1;
                    }
                    this.syncSpeedToggles();
                    b = true;
                }
            } else if (n == 27) {
                if (Tutorial.isValidStep() && Tutorial.step < 2) {
                    break Label_0786;
                }
                // Speeding up is capped at 3; at 3 the key is not consumed.
                if (CityState.gameSpeed < 3) {
                    ++CityState.gameSpeed;
                    this.syncSpeedToggles();
                    b = true;
                }
            } else if (n == 16) {
                if (Tutorial.isValidStep()) {
                    break Label_0786;
                }
                if (this.state != 2) {
                    this.enterPlacementMode();
                    b = true;
                } else {
                    for (int i = 0; i < this.resourceButtons.length; ++i) {
                        if (this.resourceButtons[i].isSelected()) {
                            this.resourceButtons[i].setSelected(false);
                            break;
                        }
                    }
                    this.exitPlacementMode(false);
                    b = false;
                }
            } else if (n == 20) {
                this.controller.openTownPanel(-1);
                b = true;
            } else if (n == 18) {
                this.controller.openCraftPanel();
                b = true;
            } else if (n == 50) {
                this.controller.startLoad(-1);
                b = true;
            } else if (n == 24) {
                this.controller.openSettingsPanel();
                b = true;
            } else if (n == 22) {
                this.controller.openTradePanel(-1);
                b = true;
            } else if (n == 2) {
                CityState.showRoads = !CityState.showRoads;
                this.hideBuildingsToggle.setSelected(CityState.showRoads);
                b = true;
            } else if (n == 3) {
                CityState.showGrid = !CityState.showGrid;
                this.showProblemsToggle.setSelected(CityState.showGrid);
                b = true;
            } else if (n == 4) {
                CityState.showNames = !CityState.showNames;
                this.showAppealToggle.setSelected(CityState.showNames);
                b = true;
            } else if (n == 5) {
                CityState.showOverlay = !CityState.showOverlay;
                this.showHpToggle.setSelected(CityState.showOverlay);
                b = true;
            } else if (n == 19) {
                if (!(this.fortButton4.isSelected() || this.fortButton3.isSelected() || this.appealButton9.isSelected())) {
                    this.controller.openSkillPanel();
                    return true;
                }
                CityState.dirty = !CityState.dirty;
                b = false;
            } else if (n == 21) {
                this.controller.openHousePanel();
                b = true;
            } else if (n == 44) {
                this.showStocksToggle.setSelected(!this.showStocksToggle.isSelected());
                this.deselectGroup(this.showStocksToggle);
                b = true;
            } else if (n == 45) {
                this.showSquadsToggle.setSelected(!this.showSquadsToggle.isSelected());
                this.deselectGroup(this.showSquadsToggle);
                b = true;
            } else if (n == 46) {
                this.showRequestsToggle.setSelected(!this.showRequestsToggle.isSelected());
                this.deselectGroup(this.showRequestsToggle);
                b = true;
            } else if (n == 49) {
                this.openSelectedEntry();
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Opens the newest mail-history entry as a prompt and clears the tooltip first. When
     * peekHistory returns null, nothing happens.
     */
    private void openSelectedEntry() {
        MailBox entry;
        if ((entry = MailBox.peekHistory()) != null) {
            this.hoverTooltip = null;
            this.controller.openPrompt(entry, true);
        }
    }

    @Override
    public final boolean mousePressed(final int n, final int n2, final boolean leftButton) {
        if (!leftButton && this.dismissOverlay()) {
            this.controller.clearSelection();
            super.mousePressed(n, n2, leftButton);
            return true;
        }
        return super.mousePressed(n, n2, leftButton);
    }
    
    /**
     * Returns the id of what the player is about to place: a tool type first, then the type of the
     * first selected building slot in widget order, then 1000 plus a selected spell index (spell 2
     * gives 1002), and -1 when nothing is selected.
     */
    public final int getSelectedId() {
        if (this.secondToolToggle.isSelected()) {
            return BuildingTypes.secondToolType;
        }
        if (this.firstToolToggle.isSelected()) {
            return BuildingTypes.firstToolType;
        }
        if (this.thirdToolToggle.isSelected()) {
            return BuildingTypes.thirdToolType;
        }
        for (final Widget widget : this.widgets) {
            if (widget instanceof ItemSlot) {
                final ItemSlot slot;
                if ((slot = (ItemSlot) widget).isSelected()) {
                    return slot.itemId;
                }
            }
        }
        for (int i = 0; i < this.resourceButtons.length; ++i) {
            if (this.resourceButtons[i].isSelected()) {
                return 1000 + i;
            }
        }
        return -1;
    }

    /**
     * Clears one layer of selection per call and reports whether anything changed. The first pass
     * takes the first selected widget whose group is between 1 and 99. Failing that, the second
     * pass takes the first selected group-0 widget and resyncs. Selectables whose group is 100 or
     * more are never cleared here.
     */
    public final boolean dismissOverlay() {
        int i = 0;
        boolean b = false;
        while (i < this.widgets.size() && !b) {
            final Widget widget = this.widgets.get(i);
            int n2;
            if (widget instanceof Selectable && (n2 = ((Selectable) widget).getGroup()) > 0 && ((Selectable) widget).isSelected() && n2 < 100) {
                ((Selectable) widget).setSelected(false);
                b = true;
            }
            ++i;
        }
        if (!b) {
            for (final Widget widget2 : this.widgets) {
                if (widget2 instanceof Selectable && ((Selectable) widget2).getGroup() == 0 && ((Selectable) widget2).isSelected()) {
                    ((Selectable) widget2).setSelected(false);
                    b = true;
                    this.syncSettings();
                    break;
                }
            }
        }
        // In spell mode a selected spell button is also deselected. If neither pass nor this check
        // found anything, spell mode itself is left, so repeated calls remove selections before
        // they leave the mode.
        if (this.state == 2) {
            for (int j = 0; j < this.resourceButtons.length; ++j) {
                if (this.resourceButtons[j].isSelected()) {
                    this.resourceButtons[j].setSelected(false);
                    b = true;
                    break;
                }
            }
            if (!b) {
                this.exitPlacementMode(false);
                b = true;
            }
        }
        return b;
    }

    /**
     * Clears all four radios, then selects the one for gameSpeed 0 to 3. Any other value leaves
     * none selected.
     */
    public final void syncSpeedToggles() {
        this.pauseOption.setSelected(false);
        this.speed1Option.setSelected(false);
        this.speed2Option.setSelected(false);
        this.speed3Option.setSelected(false);
        if (CityState.gameSpeed == 0) {
            this.pauseOption.setSelected(true);
        } else if (CityState.gameSpeed == 1) {
            this.speed1Option.setSelected(true);
        } else if (CityState.gameSpeed == 2) {
            this.speed2Option.setSelected(true);
        } else if (CityState.gameSpeed == 3) {
            this.speed3Option.setSelected(true);
        }
    }
    
    @Override
    public final void drawWidgets() {
        for (int i = 0; i < this.width; i += Textures.bgStripe.tileWidth) {
            Textures.bgStripe.drawSprite(0, i + this.offsetX, 0 + this.offsetY);
        }
        if (this.fortButton4.isSelected() || this.fortButton3.isSelected() || this.appealButton9.isSelected()) {
            // The hint is centred horizontally, 10 pixels below the stripe, on a filled background
            // the size of the label.
            final int n = this.offsetX + (this.width - this.rotateHint.getWidth()) / 2;
            final int n2 = 0 + (this.offsetY + Textures.bgStripe.tileHeight + 10);
            Texture2.fillRect(Textures.panelBackground, n, n2, this.rotateHint.getWidth(), this.rotateHint.getHeight());
            this.rotateHint.draw(n, n2);
        }
        // The message is shown only while no window is open and nothing is hovered.
        if (CityState.gameScreen.activeWindow == null && CityState.gameScreen.hoverWidget == null) {
            final String lastMessage;
            if ((lastMessage = MailBox.lastMessage) != null) {
                // The box's right edge sits 2 pixels past the notifications button, and its width
                // is text + 4 + 2 + button width + 10. For example, 200-pixel text and a 40-pixel
                // button give 256, so the box starts 214 pixels left of the button, and the
                // button, drawn afterwards, covers its right end. The text starts 4 pixels in and
                // is centred vertically.
                final int n3 = Textures.fontSmallRenderer.measureWidth(lastMessage) + 4 + 2 + this.notificationsButton.getWidth() + 10;
                final int height = this.notificationsButton.getHeight();
                int n4 = this.notificationsButton.x + this.notificationsButton.getWidth() + 2 - n3 + this.offsetX;
                final int n5 = this.notificationsButton.y + this.offsetY;
                Texture2.fillRect(Textures.panelBackground, n4, n5, n3, height);
                Textures.fontSmallRenderer.drawText(lastMessage, n4 += 4, n5 + (height - Textures.fontSmallRenderer.lineHeight()) / 2, 0, 0);
            }
        }
        super.drawWidgets();
    }
    
    private static ItemSlot createButton(final int n, final int n2, final Selectable selectable, final int ignored) {
        return new ItemSlot(n, n2, selectable, BuildingTypes.getIcon(n), 0, 0);
    }
    
    /**
     * Adds the slot only when its building type is unlocked and returns that flag. The callers use
     * the flag to advance x by 68 and to mark the category as non-empty.
     */
    private boolean placeIfUnlocked(final ItemSlot slot, final int n, final int n2) {
        final boolean unlocked;
        if (unlocked = BuildingTypes.isUnlocked(slot.itemId)) {
            this.addWidget((Widget) slot, n, n2);
        }
        return unlocked;
    }
    
    /**
     * Switches to spell mode. When coming from squad mode it first disables the cards and drops
     * the squad selection; otherwise onIdle would see selected squads and switch straight back.
     */
    private void enterPlacementMode() {
        if (this.state == 1) {
            this.clearSlots();
            CityState.armies.clearSelection();
        }
        this.setCategoriesChecked(false);
        this.setResourcePanelVisible(true);
        this.syncSettings();
        this.state = 2;
        this.updateBottomButtons();
    }
    
    /**
     * Returns to building mode. The argument decides whether a squad selection is dropped when
     * leaving squad mode: true from the construction button, false from the other callers.
     */
    private void exitPlacementMode(final boolean b) {
        this.setCategoriesChecked(true);
        this.setResourcePanelVisible(false);
        if (this.state == 1) {
            this.clearSlots();
            if (b) {
                CityState.armies.clearSelection();
            }
        }
        this.state = 0;
        this.updateBottomButtons();
    }
    
    /**
     * Positions the three mode buttons. n is the bottom button row, 24 plus the send-home height
     * above the screen bottom, and n2 sits above the toggle row and the 64-pixel slot row. For
     * example, a height of 720 with 40-pixel buttons gives n 656 and n2 548. Spell mode puts
     * construction at 547, and squad mode puts construction, spells and send-home at x 20, 64 and
     * 108 on that row.
     */
    private void updateBottomButtons() {
        final int n;
        int n2 = (n = this.height - 20 - 4 - this.sendHomeButton.getHeight()) - this.firstToolToggle.getHeight() - 4 - 64;
        // Each mode enables only its own buttons: spells in building mode, construction in spell
        // mode, and all three in squad mode.
        if (this.state == 0) {
            this.spellsButton.x = 20;
            this.spellsButton.y = n2;
            this.spellsButton.setEnabled(true);
            this.constructionButton.setEnabled(false);
            this.sendHomeButton.setEnabled(false);
        } else if (this.state == 2) {
            this.constructionButton.x = 20;
            this.constructionButton.y = n - 109;
            this.spellsButton.setEnabled(false);
            this.constructionButton.setEnabled(true);
            this.sendHomeButton.setEnabled(false);
        } else if (this.state == 1) {
            n2 = n - 109;
            this.constructionButton.x = 20;
            this.constructionButton.y = n2;
            int width;
            this.spellsButton.x = (width = 20 + (4 + this.constructionButton.getWidth()));
            this.spellsButton.y = n2;
            this.sendHomeButton.x = (width += 4 + this.constructionButton.getWidth());
            this.sendHomeButton.y = n2;
            this.spellsButton.setEnabled(true);
            this.constructionButton.setEnabled(true);
            this.sendHomeButton.setEnabled(true);
        }
    }
}
