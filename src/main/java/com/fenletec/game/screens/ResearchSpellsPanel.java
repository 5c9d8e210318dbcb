/*
 * Builds a window listing spell rows, each with an upgrade button, under a title and column
 * headers. setBounds places the rows top-down and pins the OK button to the bottom centre.
 * Pressing an upgrade button calls Spell.upgradeSpell and only marks the panel dirty; the next
 * onIdle rebuilds the rows and reruns the layout. OK, key code 1 and a non-left click inside the
 * window all close it through the owner.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.data.Spell;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Textures;

public final class ResearchSpellsPanel extends Screen
{
  private IconLabel titleLabel;
  private Button okButton;
  private IconLabel nameHeader;
  private IconLabel levelHeader;
  private IconLabel costHeader;
  private StatRow[] spells;
  private Button[] spellButtons;
  private GameScene owner;
  private boolean needsRefresh;

  public ResearchSpellsPanel(GameScene _owner)
  {
    this.owner = _owner;
    this.needsRefresh = false;

    this.titleLabel = new IconLabel(Strings.translate("research_spells"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

    this.okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);

    this.nameHeader = new IconLabel(Strings.translate("name"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

    this.levelHeader = new IconLabel(Strings.translate("level"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

    this.costHeader = new IconLabel(Strings.translate("cost"), 0, Textures.fontBigRenderer, null, 0, 0, null, 0);

    rebuildSpells();
  }

  @Override
  public final void onIdle()
  {
    // Rebuilding happens here rather than in onActivate. rebuildSpells calls reset() and replaces
    // the row arrays, so setBounds must run again to place the new rows within the current bounds.
    if (this.needsRefresh) {
      this.needsRefresh = false;
      rebuildSpells();
      setBounds(this.offsetX, this.offsetY, this.width, this.height);
    }
  }

  private void rebuildSpells() {
    reset();

    int points = UnitManager.units[0].regionId;

    int count;
    // With no spells both arrays stay null, which setBounds and onActivate check for.
    if ((count = Spell.getSpellCount()) > 0) {
      this.spells = new StatRow[count];
      this.spellButtons = new Button[count];
      Spell.fillMenuEntries(points, this.spells, this.spellButtons);
    } else {
      this.spells = null;
      this.spellButtons = null;
    }
  }

  @Override
  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);

    int rowY = 10;
    int columnX = rowY;

    addWidget(this.titleLabel, columnX, rowY);

    // The header row sits one big-font line plus 14 pixels below the title. Spell rows start a
    // further line plus 6 pixels below the headers.
    addWidget(this.nameHeader, columnX, rowY += Textures.fontBigRenderer
      .getLineHeight() + 14);
    addWidget(this.levelHeader, 251 - this.levelHeader.getWidth() / 2, rowY);
    // This centres the cost header in an 862-pixel span from the left margin, around x = 441.
    addWidget(this.costHeader, columnX + (862 - this.costHeader.getWidth()) / 2, rowY);
    rowY += Textures.fontBigRenderer.getLineHeight() + 6;

    if (this.spells != null) {
      for (int k = 0; k < this.spells.length; k++)
        if (this.spells[k] != null) {
          addWidget(this.spells[k], columnX, rowY);
          if (this.spellButtons[k] != null) {
            // The button overlaps the row's right end by 12 pixels and is centred vertically on
            // the row.
            addWidget(this.spellButtons[k], columnX + this.spells[k]
              .getWidth() - 12, rowY + (this.spells[k].getHeight() - this.spellButtons[k]
              .getHeight()) / 2);
          }

          rowY += this.spells[k].getHeight() + 3;
        }
    }

    rowY = this.height - this.okButton.getHeight() - 14;
    columnX = (this.width - this.okButton.getWidth()) / 2;
    addWidget(this.okButton, columnX, rowY);
  }

  @Override
  public final void onActivate(Pressable source) {
    if (source == this.okButton) {
      close();
    } else if ((source != null) && (this.spellButtons != null))
    {
      // The button's array index is the spell index passed to upgradeSpell, so spellButtons[i]
      // must belong to spell i as filled by fillMenuEntries.
      for (int i = 0; i < this.spellButtons.length; i++)
        if (source == this.spellButtons[i]) {
          Spell.upgradeSpell(i);
          this.needsRefresh = true;
          return;
        }
    }
  }

  @Override
  public final boolean onKey(int key)
  {
    if (key == 1) {
      close();
      return true;
    }

    return false;
  }

  @Override
  public final boolean mousePressed(int x, int y, boolean leftButton)
  {
    int localX = x - this.offsetX;
    int localY = y - this.offsetY;

    // A non-left click inside the window closes it; other clicks go to the base handling.
    if ((!leftButton) && (localX >= 0) && (localY >= 0) && (localX < getWidth2()) && (localY < getHeight())) {
      close();
      return true;
    }

    return super.mousePressed(x, y, leftButton);
  }

  @Override
  public final void drawWidgets()
  {
    Textures.drawWindowFrame(this.offsetX, this.offsetY, this.width, this.height);

    super.drawWidgets();

    // The tooltip is drawn after the widgets, so it appears on top, at the mouse position.
    if (this.hoverTooltip != null)
      this.hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
  }

  private void close()
  {
    // Hands this window back to the owner, which closes it and restores the game speed.
    this.owner.closeWindow(this);
  }
}
