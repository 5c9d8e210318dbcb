/*
 * Shows one item as a 64 by 64 check box. draw fills the square white when the box is selected and
 * with a shadow tint otherwise, before the base check box draws on top. The tooltip comes from
 * BuildingTypes.describe for itemId.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.CheckBox;
import com.fenletec.ui.Selectable;
import com.fenletec.ui.TextPanel;
import com.fenletec.data.BuildingTypes;
import com.fenletec.engine.Texture2;
import com.fenletec.world.building.Textures;

public final class ItemSlot extends CheckBox
{
	public int itemId;
	public Selectable image2;
	
	public ItemSlot(int id, int text, Selectable img, Texture2 img2, int s1, int s2)
	{
		super(64, 64, text, img2, s1, 0);
		itemId = id;
		image2 = img;
	}
	
	public final void draw(int x, int y)
	{
		if (isSelected()) Texture2.fillRect(Textures.white, x, y, defaultWidth, defaultHeight);
		else Texture2.fillRect(Textures.shadowTint, x, y, defaultWidth, defaultHeight);
		super.draw(x, y);
	}
	
	public final TextPanel getTooltip(int x, int y) { return BuildingTypes.describe(itemId); }
}
