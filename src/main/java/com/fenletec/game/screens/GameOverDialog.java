/*
 * Shows the end-of-game window: a centered 840x559 frame with a win or lose image, the given
 * message and one or two buttons. The constructor builds the widgets and then calls setBounds,
 * which places them using their sizes. OK starts the game's transition. Keep playing marks the
 * victory as announced in CityState and closes only this window.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextBlock;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.game.GameScene;
import com.fenletec.build.CityState;
import com.fenletec.world.building.Textures;

public final class GameOverDialog extends Screen {
  
  private GameScene game;
  
  private boolean victory;
  private IconLabel titleLabel;
  private TextBlock messageLabel;
  private Button okButton;
  private Button keepPlayingButton;
  
  
  /**
   * Create a GameOverDialog.
   */
  public GameOverDialog(GameScene screen, boolean victory, String text, boolean canKeepPlaying) {
    game = screen;
    this.victory = victory;
    titleLabel = new IconLabel(
      Strings.translate("game_over"), 0,
      Textures.fontBigRenderer, null, 0, 0, null, 0);
    // Stays null unless this is a victory and the caller allows play to continue; setBounds and
    // onActivate depend on that null.
    keepPlayingButton = null;
    if (this.victory) {
      messageLabel = new TextBlock(
        text, Textures.fontSmallRenderer, 0, 2, 800);
      okButton = new Button(
        Textures.buttonSprite, 0, 1,
        Strings.translate("ok"), Textures.fontSmallRenderer,
        0);
      if (canKeepPlaying) {
        keepPlayingButton = new Button(
          Textures.buttonSprite, 0, 1,
          Strings.translate("keep_playing"), 
          Textures.fontSmallRenderer, 0);
      }
    } else {
      messageLabel = new TextBlock(
        text, Textures.fontSmallRenderer, 0, 2, 800);
      okButton = new Button(
        Textures.buttonSprite, 0, 1,
        Strings.translate("be_back"), Textures.fontSmallRenderer,
        0);
    }
    // Runs after every widget exists, because setBounds reads their sizes. For example, a virtual
    // width of 1024 gives x = (1024 - 840) / 2 = 92.
    setBounds(
      (GameDisplay.virtualWidth - 840) / 2, 
      (GameDisplay.virtualHeight - 559) / 2, 
      840, 559);
  }
  

  /**
   * Implements Screen.setBounds().
   */
  @Override
  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    int xOffset = 0;
    int yOffset = 0;
    // title
    xOffset = (width - titleLabel.getWidth()) / 2;
    yOffset = 10;
    addWidget(titleLabel, xOffset, yOffset);
    // ok and keep playing buttons
    yOffset = this.height - okButton.getHeight() - 14;
    if (keepPlayingButton != null) {
      // Reserves three button widths: OK on the left, a one-button gap, then keep playing. With a
      // width of 840 and 200-pixel buttons, OK sits at 120 and keep playing at 520.
      xOffset = (this.width - okButton.getWidth() * 3) / 2;
      addWidget(okButton, xOffset, yOffset);
      xOffset += okButton.getWidth() << 1;
      addWidget(keepPlayingButton, xOffset, yOffset);
    } else {
      xOffset = (this.width - okButton.getWidth()) / 2;
      addWidget(okButton, xOffset, yOffset);
    }
  }


  /**
   * Implements Screen.onActivate().
   */
  @Override
  public final void onActivate(Pressable button) {
    // The early return also stops a null press from matching a null keepPlayingButton.
    if (button == null) {
      return;
    }
    if (button == okButton) {
      game.startTransition(false);
      return;
    }
    if (button == keepPlayingButton) {
      // Only this dialog closes, so the game goes on; the flag lives in shared CityState, not in
      // the dialog.
      CityState.victoryAnnounced = true;
      game.closeWindow(this);
      return;
    }
  }

  
  /**
   * Implements Screen.drawWidgets().
   */
  @Override
  public final void drawWidgets() {
    Textures.drawWindowFrame(offsetX, offsetY, width, height);
    Texture2 image;
    if (victory) {
      image = Textures.winImage;
    } else {
      image = Textures.loseImage;
    }
    // The image is centered horizontally 42 pixels below the top. The message gets the window's
    // horizontal midpoint. The widgets are drawn last, over the frame and the image.
    image.drawSprite(
      offsetX + (width - image.tileWidth) / 2,  offsetY + 42);
    messageLabel.draw(offsetX + (width / 2), offsetY + 80);
    super.drawWidgets();
  }
}
