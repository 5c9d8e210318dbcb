/*
 * Welcome dialog with a title, body text, a thanks line, an OK button, a don't-show-again check
 * box and two randomly chosen shield icons. Closing by OK, key 1 or a right click inside does four
 * things in turn: it stores the check box state under welcome_screen, saves the settings, releases
 * both icons and hands the screen back to the game. The body's size comes from the GameTables
 * screen dimensions, while positions come from setBounds.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.CheckBox;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.TextLabel2;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.GameWindow;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameWorld;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

public final class WelcomeScreen extends Screen {

	private Button okButton;
	private TextLabel welcomeTitle;
	private TextLabel2 welcomeText;
	private IconLabel thanksLabel;
	private GameWorld game;
	private ShieldIcon leftSprite;
	private ShieldIcon rightSprite;
	private CheckBox dontShowCheck;
	private IconLabel dontShowLabel;

	public WelcomeScreen(GameWorld game1) {
		game = game1;
		okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
		int i = GameTables.screenWidth - 28;
		// The body height is what remains after the margins, the OK button, the title, a 20 px gap
		// and two small-font lines. At 800 by 600, with a 40 px button and fonts of 24 and 16,
		// that is 600 - 42 - 40 - 24 - 20 - 32 = 442.
		int j = GameTables.screenHeight - 42 - okButton.getHeight() - Textures.fontBigRenderer.getHeight() - 20 - (Textures.fontSmallRenderer.getHeight() << 1);
		welcomeTitle = new TextLabel(Strings.translate("welcome.title"), 0, Textures.fontBigRenderer, null, 0, 0, i, Textures.fontBigRenderer.getHeight());
		welcomeText = new TextLabel2(Strings.translate("welcome.text"), 0, Textures.fontSmallRenderer, i, j);
		thanksLabel = new IconLabel(Strings.translate("welcome.thanks"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		dontShowCheck = new CheckBox(Textures.checkSprite, 0, 1, 0);
		dontShowLabel = new IconLabel(Strings.translate("welcome.dont_show"), 0, Textures.fontSmallRenderer, null, 0, 0, null, 0);
		// The icons are picked once per screen and released on close.
		leftSprite = ShieldIcon.random();
		rightSprite = ShieldIcon.random();
	}

	/**
	 * 调用链：布局——标题、正文、确定按钮、致谢与“不再显示”复选框，并把这些控件加入本窗格。
	 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		int i = 10;
		addWidget(welcomeTitle, 10, 10);
		i += 14 + Textures.fontBigRenderer.getHeight();
		addWidget(welcomeText, 14, i);
		i = (width - okButton.getWidth()) / 2;
		int j = height - okButton.getHeight() - 14;
		addWidget(okButton, i, j);
		// The thanks text takes two small-font lines ending 10 px above the OK button.
		i = j - (10 + (Textures.fontSmallRenderer.getHeight() << 1));
		addWidget(thanksLabel, 10, i);
		// The check box and its label are centred vertically on the OK button's row, using
		// okButton.y from the placement above.
		i = okButton.y + ((okButton.getHeight() - dontShowCheck.getHeight()) / 2);
		addWidget(dontShowCheck, 10, i);
		i = okButton.y + ((okButton.getHeight() - dontShowLabel.getHeight()) / 2);
		addWidget(dontShowLabel, 10 + dontShowCheck.getWidth() + 10, i);
	}

	/*
	 * 调用链：点击确定按钮时关闭。
	 */
	@Override
	public final void onActivate(Pressable source) {
		if(source == okButton) {
			close();
		}
	}

	/**
	 * 调用链：按键事件。
	 */
	public final boolean onKey(int i) {
		if(i == 1) {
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

	/* 调用链：每帧空闲,无需刷新。 */
	@Override
	public final void onIdle() {}

	/* 调用链：绘制窗口边框、所有控件、两侧盾牌图标与悬停提示。 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
		int i = offsetY + 28 + Textures.fontBigRenderer.getHeight();
		int j = offsetX + 10;
		leftSprite.draw(j, i);
		// The right icon is drawn 154 px (a 10 px margin plus 144) left of the right edge. It sits
		// at the same height as the left one, 28 px plus one big-font height down.
		j = offsetX + (width - 10 - 144);
		rightSprite.draw(j, i);
		if(hoverTooltip != null) {
			hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
		}
	}

	/* 关闭：保存“不再显示”设置，释放盾牌图标并恢复游戏。 */
	private void close() {
		// A checked box stores "no", otherwise "yes". The settings are written and saved before
		// the icons are released and the game is told.
		GameWindow.settings.setString("welcome_screen", 0, dontShowCheck.isSelected() ? "no" : "yes");
		GameWindow.settings.save();
		leftSprite.release();
		rightSprite.release();
		game.onInputEvent(this);
	}
}
