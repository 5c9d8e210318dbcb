/*
 * Shows what a map treasure holds: a title for its type, the formatted amount and a fixed pick-up
 * hint. onIdle picks the title key and the formatter from the type byte and takes the amount from
 * MapTimer.getTime. The panel has no buttons or key handling and swallows every mouse press.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Screen;
import com.fenletec.ui.IconLabel;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.MapTimer;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Textures;

/**
 * Panel for a treasure at map cell (mapX, mapY). Its text is read from Diplomacy.treasures and
 * MapTimer on every idle tick.
 */
public final class TreasureScreen extends Screen {

	private IconLabel titleLabel;
	private IconLabel contentsLabel;
	private IconLabel pickUpLabel;
	/**
	 * Public cell coordinates, also used as indices into Diplomacy.treasures and MapTimer.
	 */
	public int mapX;
	public int mapY;
	private GameScene listener;

	public TreasureScreen(int mapX0, int mapY0, GameScene listener1) {
		listener = listener1;
		mapX = mapX0;
		mapY = mapY0;
		titleLabel = new IconLabel("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		contentsLabel = new IconLabel("", 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		pickUpLabel = new IconLabel(Strings.translate("treasure.pick_up"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
	}

	/*
	 * 调用链：每帧空闲,刷新宝藏内容名称；未知类型时通知关闭。
	 */
	public final void onIdle() {
		// Type 0 is XP, 1 coins, 2 lore, 3 fame, 4 magic and 5 items. The items type also needs
		// the goods kind from MapTimer.getKind.
		byte byte0 = Diplomacy.treasures[mapX][mapY];
		int i = MapTimer.getTime(mapX, mapY);
		if(byte0 == 0) {
			titleLabel.text = Strings.translate("treasure.xp");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.formatBadgeTag(i) });
		} else
		if(byte0 == 1) {
			titleLabel.text = Strings.translate("treasure.coins");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.formatGoldAmount(i) });
		} else
		if(byte0 == 2) {
			titleLabel.text = Strings.translate("treasure.lore");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.formatCountTag(i) });
		} else
		if(byte0 == 3) {
			titleLabel.text = Strings.translate("treasure.fame");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.formatBannerTag(i) });
		} else
		if(byte0 == 4) {
			titleLabel.text = Strings.translate("treasure.magic");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.formatPlayerTag(i) });
		} else
		if(byte0 == 5) {
			titleLabel.text = Strings.translate("treasure.items");
			contentsLabel.text = Strings.format("treasure.contains", new Object[] { CityState.describeGoods(MapTimer.getKind(mapX, mapY), i) });
		} else {

			// Any other byte value, negative ones included, asks the scene to close this panel.
			listener.closeWindow(this);
		}
	}

	/*
	 * 调用链：布局——标题、内容与拾取提示，并把这些控件加入本窗格。
	 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		int i = 10;
		addWidget(titleLabel, 10, 10);
		// The labels stack: the contents sit 14 px plus one big-font height below the title, and
		// the hint sits 10 px plus one small-font height below that.
		i += 14 + Textures.fontBigRenderer.getHeight();
		addWidget(contentsLabel, 10, i);
		i += 10 + Textures.fontSmallRenderer.getHeight();
		addWidget(pickUpLabel, 10, i);
	}

	/**
	 * 调用链：鼠标按下事件。
	 */
	public final boolean mousePressed(int i, int j, boolean leftButton) {
		// Always returns false without calling the base class, so no press reaches the children or
		// closes the panel.
		return false;
	}

	/* 调用链：绘制窗口边框与所有控件。 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
	}
}
