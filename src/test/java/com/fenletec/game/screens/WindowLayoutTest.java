package com.fenletec.game.screens;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.game.GameScene;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextLabel;
import com.fenletec.ui.Widget;

// The HUD and the windows lay their buttons out from the placeholders' tile sizes: with those
// sizes every button lies inside its window (inside the 1024x600 screen) and on no other button.
public class WindowLayoutTest
{
	@Test
	public void everyButtonLiesInsideItsWindowAndOnNoOther() throws Exception
	{
		GameScene scene = CityManagementTest.start();
		CityState.birthCount = 10000000;
		check(scene.mapView);
		// employment with all categories shown: both columns, the paging buttons and the show all box
		scene.onKeyPressed(18);
		Screen window = scene.activeWindow;
		CityManagementTest.click(window, CityManagementTest.field(window, "showAllBox"));
		check(window);
		// Cleared directly, so the next window opens on an empty scene.
		scene.activeWindow = null;
		// research with lore to pay: its buttons at the rows' ends
		scene.onKeyPressed(19);
		check(scene.activeWindow);
		scene.activeWindow = null;
		// a request of four goods they sell besides coins: five rows above Cancel
		for (byte good : new byte[] { Item.itemId1, Item.itemId3, Item.itemId4, Item.itemId5 })
			CityState.garrisons.addEntry(1, good, false, 10, 100, 100000);
		scene.openDetailPanel(1, false);
		check(scene.activeWindow);
	}

	// the screen's shown buttons: inside it and the screen, and apart from each other
	private static void check(Screen screen)
	{
		String name = screen.getClass().getSimpleName();
		for (Widget a : screen.widgets)
		{
			if (!button(a))
				continue;
			// Within the window, with getWidth2 as its width, and inside the 1024x600 screen.
			assertTrue(name + " " + a.x + "," + a.y, a.x >= 0 && a.y >= 0 && a.x + a.getWidth() <= screen.getWidth2() && a.y + a.getHeight() <= screen.getHeight()
					&& screen.offsetX + a.x + a.getWidth() <= 1024 && screen.offsetY + a.y + a.getHeight() <= 600);
			// Two buttons are apart when one lies wholly left of or above the other. Shared edges
			// are allowed.
			for (Widget b : screen.widgets)
				assertTrue(name + " " + a.x + "," + a.y + " on " + b.x + "," + b.y, a == b || !button(b) || a.x >= b.x + b.getWidth() || b.x >= a.x + a.getWidth()
						|| a.y >= b.y + b.getHeight() || b.y >= a.y + a.getHeight());
		}
	}

	private static boolean button(Widget widget)
	{
		// Only enabled, shown widgets that aren't labels or stat rows count as buttons.
		return widget.isEnabled() && widget.isVisible() && !(widget instanceof IconLabel || widget instanceof TextLabel || widget instanceof StatRow);
	}
}
