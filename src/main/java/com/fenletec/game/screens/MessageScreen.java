/*
 * Modal message box with a big-font title, a wrapped small-font body and an OK button. The OK
 * button, key 1 or a right click inside the window closes it: the owning scene is told to close
 * it, then CityState.processInput runs. The body is not a child widget, so drawWidgets draws it by
 * hand between the title and the button.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.ui.IconLabel;
import com.fenletec.build.CityState;
import com.fenletec.engine.Strings;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Textures;

public final class MessageScreen extends Screen {

	private IconLabel messageLabel;
	private Button okButton;
	private TextBlock messageBox;
	private GameScene listener;

	public MessageScreen(GameScene listener1, String s, String s1) {
		listener = listener1;
		messageLabel = new IconLabel(s, 0, Textures.fontBigRenderer, null, 0, 0, null, 0);
		messageBox = new TextBlock(s1, Textures.fontSmallRenderer, 0, 2, 680);
		okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
	}

	/*
	 * 调用链：布局——标题与确定按钮，并把这些控件加入本窗格。
	 */
	@Override
	public final void setBounds(int x, int y, int width1, int height1) {
		super.setBounds(x, y, width1, height1);
		addWidget(messageLabel, 10, 10);
		int j = (width - okButton.getWidth()) / 2;
		int k = height - okButton.getHeight() - 14;
		addWidget(okButton, j, k);
	}

	/*
	 * 调用链：点击确定按钮时关闭。
	 */
	@Override
	public final void onActivate(Pressable button) {
		if(button == null) {
			return;
		}
		if(button == okButton) {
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

	/* 调用链：绘制窗口边框与所有控件，并把消息文本居中画在标题与按钮之间。 */
	@Override
	public final void drawWidgets() {
		Textures.drawWindowFrame(offsetX, offsetY, width, height);
		super.drawWidgets();
		// The body is centred vertically in the gap from below the title to 10 px above OK. With
		// title y 10, font 24 and OK at y 540, the span 48 to 530 has its middle at 289, and the
		// block's top is that minus half its height.
		int i = messageLabel.y + 14 + Textures.fontBigRenderer.getHeight();
		int j = okButton.y - 10;
		j = offsetY + (i + j) / 2;
		int k = offsetX + width / 2;
		messageBox.draw(k, j - messageBox.height / 2);
	}

	/* 关闭：通知监听者，再处理输入。 */
	private void close() {
		// The scene is asked to close this window before CityState input processing runs.
		listener.closeWindow(this);
		CityState.processInput();
	}
}
