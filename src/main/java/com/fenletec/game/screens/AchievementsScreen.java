/*
 * Shows a grid of 50 achievement icons, each with a tooltip giving its name and description, under
 * a title that depends on whether Steam is available, with an unlocked count in the corner.
 * refresh() rereads Steam availability and each unlock flag. It swaps the cell images and caches
 * the count that drawWidgets prints. onIdle calls refresh() again only when availability differs
 * from the stored mode. The OK button, key 1 when the base class leaves it unhandled, or a right
 * click inside the window hands the screen back to the game.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.ImageWidget;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.TextPanel;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.game.GameWorld;
import com.fenletec.world.building.Textures;

public final class AchievementsScreen extends Screen {

	private IconLabel titleLabel;
	private Button okButton;
	private ImageWidget[] achievementCells;
	private GameWorld game;
	/**
	 * Steam availability seen at the last refresh. onIdle compares against it, so unlock flags are
	 * reread only when availability flips.
	 */
	private boolean steamMode;
	private int unlockedCount;

	public AchievementsScreen(GameWorld game1) {
		game = game1;
		titleLabel = new IconLabel("", 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
		// Cell index i is achievement i. The same index picks the translation keys, the unlock
		// flag and the grid slot.
		achievementCells = new ImageWidget[50];
		for(int i = 0; i < 50; i++) {
			achievementCells[i] = new ImageWidget(null, i % 8, i / 8);
			TextPanel textpanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
			textpanel.addLine(Strings.translate((new StringBuilder()).append("ach.name").append(i).toString()), 0);
			textpanel.addLine("", 0);
			textpanel.addLine(Strings.translate((new StringBuilder()).append("ach.desc").append(i).toString()), 0);
			achievementCells[i].setTooltip(textpanel);
		}
		// Runs once here so the title, images and count are set before the first draw.
		refresh();
	}

	/* 调用链：布局——确定按钮、标题与 5 行 10 列的成就格，并把这些控件加入本窗格。 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		int i = height - okButton.getHeight() - 14;
		int j = (width - okButton.getWidth()) / 2;
		addWidget(okButton, j, i);
		addWidget(titleLabel, 10, 10);
		// The grid starts 66 px plus one big-font height from the top of the window.
		i = 10 + (56 + Textures.fontBigRenderer.getHeight());
		int k = Textures.achievsActiveFrames.tileWidth;
		// Centres ten cells of tile width k, with 90 px allowed for spacing. For k = 64 and width
		// 800, x starts at (800 - 640 - 90) / 2 = 35.
		j = (width - k * 10 - 90) / 2;
		for(int l = 0; l < 5; l++) {
			int i1 = j;
			for(int j1 = 0; j1 < 10; j1++) {
				// Cells are placed row by row: row l, column j1 is cell j1 + l * 10, and each
				// column step advances k + 10 px.
				addWidget(achievementCells[j1 + l * 10], i1, i);
				i1 += k + 10;
			}

			i += k + 10;
		}

	}

	/* 按 Steam 是否可用设置标题，并更新各成就图标与已解锁数。 */
	private void refresh() {
		if(Achievements.isSteamAvailable()) {
			steamMode = true;
			titleLabel.text = Strings.translate("ach.achievements_steam");
		} else {
			steamMode = false;
			titleLabel.text = Strings.translate("ach.achievements_local");
		}
		int i = 0;
		for(int j = 0; j < 50; j++) {
			if(Achievements.isUnlockedAt(j)) {
				i++;
				achievementCells[j].image = Textures.achievsActiveFrames;
			} else {
				achievementCells[j].image = Textures.achievsInactiveFrames;
			}
		}

		unlockedCount = i;
	}

	/**
	 * 调用链：每帧空闲,Steam 状态变化时刷新。
	 */
	public final void onIdle() {
		if(Achievements.isSteamAvailable() != steamMode) {
			refresh();
		}
	}

	/* 调用链：点击确定按钮时关闭。 */
	@Override
	public final void onActivate(Pressable button) {
		if(button == okButton) {
			close();
		}
	}

	/**
	 * 调用链：按键事件。
	 */
	public final boolean onKey(int i) {
		if(!super.onKey(i) && i == 1) {
			close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 调用链：鼠标按下事件。
	 */
	public final boolean mousePressed(int i, int j, boolean leftButton) {
		int k = i - offsetX;
		int l = j - offsetY;
		// A right click inside the window closes it. Any other
		// press goes to the base class.
		if(!leftButton && k >= 0 && l >= 0 && k < getWidth2() && l < getHeight()) {
			close();
			return true;
		} else {
			return super.mousePressed(i, j, leftButton);
		}
	}

	/* 调用链：绘制窗口边框、所有控件、已解锁计数与悬停提示。 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
		int i = offsetX + width - 10;
		int j = offsetY + titleLabel.y + (titleLabel.getHeight() - Textures.fontBigRenderer.getHeight()) / 2;
		// The count, such as 12 / 50, is drawn 10 px in from the right edge and vertically centred
		// on the title label.
		Textures.fontBigRenderer.drawText((new StringBuilder()).append(unlockedCount).append(" / 50").toString(), i, j, 0, 1);
		// The tooltip is shown after all widgets so it lies on top of the grid.
		if(hoverTooltip != null) {
			hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
		}
	}

	/* 关闭：恢复游戏。 */
	private void close() {
		game.onInputEvent(this);
	}
}
