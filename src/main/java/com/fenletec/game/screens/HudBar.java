/*
 * Builds the city's top bar: two toggle buttons on the right and six 170 px text labels across the
 * middle, each with its own tooltip. onIdle reformats the label texts from CityState values on
 * every call. setBounds positions the widgets, and drawWidgets tiles the stripe background before
 * the children draw over it. The close toggle and key 1 both call setPhase(1) on the owning map
 * screen. The trade toggle and key 20 both clear the hover tooltip and call openMenu(-1).
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.ToggleButton;
import com.fenletec.build.CityState;
import com.fenletec.engine.Strings;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Textures;

/**
 * 顶部条：关闭按钮、贸易按钮，以及金币、物品、语料、魔法、名望、日期六个标签条。
 */
public final class HudBar extends Screen {

	private ToggleButton closeButton;
	private ToggleButton tradeButton;
	private TextLabel coinsBar;
	private TextLabel itemsBar;
	private TextLabel loreBar;
	private TextLabel magicBar;
	private TextLabel fameBar;
	private TextLabel dateBar;
	private WorldMapScreen town;

	public HudBar(WorldMapScreen town) {
		this.town = town;
		closeButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 12);
		TextPanel textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("hud.close"), 0);
		closeButton.setTooltip(textpanel);

		tradeButton = new ToggleButton(Textures.toggleSprite, 0, 1, Textures.toggleOverlay, 11);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("hud.trade"), 0);
		tradeButton.setTooltip(textpanel);

		// Every label is 170 px wide and one stripe tile high. setBounds uses the same 170 as its
		// step, so the six labels sit edge to edge.
		int i = 170;
		String s = "";
		itemsBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		// The items label uses CityState's viewport as its tooltip instead of a translated text
		// panel.
		itemsBar.setTooltip(CityState.getViewport());
		coinsBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("coins"), 0);
		coinsBar.setTooltip(textpanel);
		loreBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("lore"), 0);
		loreBar.setTooltip(textpanel);
		magicBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("magic"), 0);
		magicBar.setTooltip(textpanel);
		fameBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("fame"), 0);
		fameBar.setTooltip(textpanel);
		dateBar = new TextLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0, i, Textures.bgStripe.tileHeight, 2);
		textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		textpanel.addLine(Strings.translate("hud.date"), 0);
		dateBar.setTooltip(textpanel);
	}

	/**
	 * 布局：关闭按钮放右、贸易按钮再左一格，其余六条（金币/物品/语料/魔法/名望/日期）按间距平铺到中央。
	 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		int i = 20;
		// The close toggle sits 20 px plus one toggle tile width in from the right edge. The trade
		// toggle is then placed one close-button width plus a 10 px gap further left.
		int j = (width - i) - Textures.toggleSprite.tileWidth;
		int k = GameHudPanel.barHeight();
		addWidget(closeButton, j, k);
		j -= 10 + closeButton.getWidth();
		addWidget(tradeButton, j, k);
		int i1 = 170;
		// The six labels span 1020 px and are centred: at width 1280 the first starts at 130, and
		// a bar narrower than 1020 gives a negative start. From left to right the order is coins,
		// items, lore, magic, fame, date.
		int k1 = (width - 6 * i1) / 2;
		addWidget(coinsBar, k1, 0);
		k1 += i1;
		addWidget(itemsBar, k1, 0);
		k1 += i1;
		addWidget(loreBar, k1, 0);
		k1 += i1;
		addWidget(magicBar, k1, 0);
		k1 += i1;
		addWidget(fameBar, k1, 0);
		k1 += i1;
		addWidget(dateBar, k1, 0);
	}

	/**
	 * 回调：关闭按钮 → setPhase(1)；贸易按钮 → 清掉悬停提示并打开索引 -1 的菜单。
	 */
	@Override
	public final void onActivate(Pressable button) {
		if(button == closeButton) {
			town.setPhase(1);
			return;
		}
		if(button == tradeButton) {
			// Drops the toggle's tooltip before the menu opens.
			hoverTooltip = null;
			town.openMenu(-1);
		}
	}

	/**
	 * 回调：把当前数据格式化到六条文本条(金币为负时红色警示、语料、魔法、名望、物品、日期)。
	 */
	@Override
	public final void onIdle() {

		coinsBar.text = CityState.formatGoldAmount(CityState.coins);
		if(CityState.coins < 0) {
			// Colour 2 marks a negative balance. Any value of zero or more resets the colour to 0.
			coinsBar.color = 2;
		} else {
			coinsBar.color = 0;
		}


		// Integer division truncates, so a birthCount of 450 shows as 2. The magic and fame labels
		// below divide by 100 instead.
		loreBar.text = CityState.formatCountTag(CityState.birthCount / 200);

		magicBar.text = CityState.formatPlayerTag(CityState.deathCount / 100);

		fameBar.text = CityState.formatBannerTag(CityState.fame / 100);

		itemsBar.text = CityState.formatRegionTag(CityState.getPopulation());

		// The date reads as the month name, a comma and the year.
		dateBar.text = (new StringBuilder()).append(GameTables.monthName(CityState.month)).append(", ").append(CityState.year).toString();
	}

	/**
	 * 回调：按键 1 → setPhase(1)；按键 20 → 清掉悬停提示并打开贸易菜单。
	 */
	@Override
	public final boolean onKey(int i) {
		if(i == 1) {
			town.setPhase(1);
			return true;
		}
		if(i == 20) {
			hoverTooltip = null;
			town.openMenu(-1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 回调：用条块平铺整行顶条，再画所有子部件(标签/按钮)。
	 */
	public final void drawWidgets() {
		// Tiles from x = 0 in tile-width steps until reaching width, so the last tile may overhang
		// the bar.
		for(int i = 0; i < width; i += Textures.bgStripe.tileWidth) {
			Textures.bgStripe.draw(0, i + offsetX, 0 + offsetY);
		}
		super.drawWidgets();
	}
}
