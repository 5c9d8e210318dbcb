/*
 * A fixed 800 by 600 panel, centred on the virtual display, that lists trade rows through a
 * TradeWindow wrapped in a WidgetHolder. setBounds works out how many 30 px rows fit and passes
 * that count to the list; onIdle and widgetAt forward to the wrapped list. Closing notifies the
 * owner first. For a route index of zero or more it then asks a GameScene owner for its quest
 * panel, or a WorldMapScreen owner for details. Finally it clears the list rows.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Widget;
import com.fenletec.ui.WidgetHolder;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.world.building.Textures;

/**
 * 贸易路线面板：标题、路线列表窗格与确定按钮，固定为 800×600 并居中显示。
 */
public final class TradeRouteScreen extends Screen {

	private IconLabel title;
	private Button okButton;
	private WidgetHolder routeList;
	private GameDisplay owner;
	private int routeIndex;

	/** @param routeIndex 路线索引，小于 0 时使用通用标题，关闭时也不通知所有者打开详情 */
	public TradeRouteScreen(int routeIndex, GameDisplay owner) {
		this.owner = owner;
		this.routeIndex = routeIndex;
		if (routeIndex >= 0) {
			// A non-negative index is used directly into UnitManager.units, so it must lie within
			// that array.
			String s = UnitManager.units[routeIndex].name;
			title = new IconLabel(Strings.format("trade.routes1", s), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		} else
			title = new IconLabel(Strings.translate("trade.routes2"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
		routeList = new WidgetHolder(new TradeWindow(routeIndex, 780));
		// Layout runs inside the constructor, so the title, button and list must be built before
		// this call.
		setBounds((GameDisplay.virtualWidth - 800) / 2, (GameDisplay.virtualHeight - 600) / 2, 800, 600);
	}

	/* 调用链：布局——标题、可见行数窗格、确定按钮，并把这些控件加入本窗格。 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		int i = 10;
		addWidget(title, i, 10);
		i += 14 + Textures.fontBigRenderer.getHeight();
		// Space left for rows after the title, the OK button, the margins and one reserved 30 px
		// row.
		int j = height - i - okButton.getHeight() - 14 - 10 - 30;
		// 每行 30 像素加 6 像素间距，计算可放下的行数（至少一行）
		int k;
		for (k = 0; (j -= 36) > 0; k++)
			;
		// Adds back the reserved row. With height 600, big font 24 and a 40 px button, j starts at
		// 458 and twelve 36 px steps stay positive. So k is 13 and the list is 30 * 13 + 6 * 12 =
		// 462 px tall.
		k++;
		((TradeWindow) routeList.getWrapped()).setListBounds(10, i, width1 - 20, 30 * k + 6 * (k - 1), k);
		addWidget(routeList, 10, i);
		i = height - okButton.getHeight() - 14;
		addWidget(okButton, (width - okButton.getWidth()) / 2, i);
	}

	/* 调用链：每帧空闲，刷新交易列表。 */
	@Override
	public final void onIdle() {
		((TradeWindow) routeList.getWrapped()).onIdle();
	}

	/* 调用链：点击确定按钮时关闭。 */
	@Override
	public final void onActivate(Pressable pressable) {
		if (pressable == okButton)
			close();
	}

	/* 调用链：按键事件。 */
	@Override
	public final boolean onKey(int i) {
		if (i == 1) {
			close();
			return true;
		} else
			return false;
	}

	/* 调用链：鼠标按下事件。 */
	@Override
	public final boolean mousePressed(int x, int y, boolean leftButton) {
		int i = x - offsetX;
		int j = y - offsetY;
		// A right click inside the panel closes it. Any other
		// press goes to the base class.
		if (!leftButton && i >= 0 && j >= 0 && i < getWidth2() && j < getHeight()) {
			close();
			return true;
		} else
			return super.mousePressed(x, y, leftButton);
	}

	/* 调用链：绘制窗口边框与所有控件。 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
	}

	/** 关闭：通知所有者；有路线索引时让所有者打开对应内容，最后清空列表行。 */
	private void close() {
		owner.onInputEvent(this);
		if (routeIndex >= 0) {

			if (owner instanceof GameScene) {
				GameScene game1 = (GameScene) owner;
				game1.openQuestPanel(routeIndex);
			} else
			if (owner instanceof WorldMapScreen) {
				WorldMapScreen worldScene = (WorldMapScreen) owner;
				worldScene.openDetails(routeIndex);
			}
		}
		((TradeWindow) routeList.getWrapped()).rows.clear();
	}

	/*
	 * 调用链：悬停查询，先清除列表的悬停提示。
	 */
	@Override
	public final Widget widgetAt(int i, int j) {
		TradeWindow panel = (TradeWindow) routeList.getWrapped();
		// Clears the list's tooltip before each hit test so a stale one is not kept.
		panel.hoverTooltip = null;
		return super.widgetAt(i, j);
	}
}
