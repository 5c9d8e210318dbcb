package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Button;
import com.fenletec.ui.Screen;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ProductionOrder;

// The city's events as CityState.processInput brings them up, one window at a time: a delivery
// (OfferDialog), a noble's request (DecisionDialog) and the news history (N, MailOfferDialog).
public class OfferDialogTest
{
	@Test
	public void deliveriesAndRequestsComeUpAndAreAnswered() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		// past the fade-in, the welcome mail closed with Esc
		TestGame.frames(17);
		closeAll(scene);
		// A storage building, so the 10 wood of the first delivery fits.
		place(BuildingTypes.storageType1);
		// a delivery that fits: accept stores it
		ProductionOrder.enqueue("Goods", "From a neighbour", Item.wood, 10, true, 1);
		CityState.processInput();
		// A delivery that fits offers no hold on.
		assertNull(button(scene.activeWindow, "hold_on"));
		press(scene, "accept");
		assertEquals(10, CityState.buildings.stock(Item.wood));
		// one too big: hold on brings it back only an hour later; thrown away it is gone
		ProductionOrder.enqueue("Goods", "From a neighbour", Item.wood, 1000000, true, 1);
		CityState.processInput();
		press(scene, "hold_on");
		assertNull(scene.activeWindow);
		// A fresh one, since the held delivery comes back only an hour later.
		ProductionOrder.enqueue("Goods", "From a neighbour", Item.wood, 1000000, true, 1);
		CityState.processInput();
		press(scene, "throw_away");
		assertNull(scene.activeWindow);
		// Neither the held nor the thrown away delivery added to the stock.
		assertEquals(10, CityState.buildings.stock(Item.wood));
		// a noble asks for goods the city has: dispatching pays them and closes the request
		Noble noble = UnitManager.units[1];
		noble.setRequest(Item.wood, 4, 43200);
		CityState.processInput();
		assertTrue(scene.activeWindow instanceof DecisionDialog);
		press(scene, "dispatch");
		// 10 wood less the 4 asked for.
		assertEquals(6, CityState.buildings.stock(Item.wood));
		assertEquals(-1, noble.requestGoods);
		// the noble's answer comes up next
		assertTrue(scene.activeWindow instanceof MailOfferDialog);
		closeAll(scene);
		noble.setRequest(Item.wood, 4, 43200);
		CityState.processInput();
		press(scene, "decline");
		// Declining keeps the wood yet still ends the request.
		assertEquals(6, CityState.buildings.stock(Item.wood));
		assertEquals(-1, noble.requestGoods);
		// the news history opens on N
		closeAll(scene);
		MailBox.logMessage("News", "A neighbour grows", -1, -1, "A neighbour grows", 0, 0);
		scene.onKeyPressed(49);
		assertTrue(scene.activeWindow instanceof MailOfferDialog);
		press(scene, "ok");
		assertNull(scene.activeWindow);
	}

	// a building of the type on the first free ground (3 by 3)
	public static void place(int type)
	{
		// Steps of 3 keep the candidate squares from overlapping. With no free square, nothing is
		// placed.
		for (int x = 10; x < 200; x += 3)
			for (int y = 10; y < 200; y += 3)
			{
				boolean free = true;
				// i % 3 and i / 3 run over the square's nine tiles, row by row.
				for (int i = 0; i < 9; i++)
					free &= Diplomacy.isFree(x + i % 3, y + i / 3, true);
				if (free)
				{
					CityState.placeBuilding(type, x, y, false);
					return;
				}
			}
	}

	// Esc on each window that comes up
	static void closeAll(GameScene scene)
	{
		// At most ten presses, so a window that won't close fails the assert instead of looping
		// for ever.
		for (int i = 0; i < 10 && scene.activeWindow != null; i++)
			scene.onKeyPressed(1);
		assertNull(scene.activeWindow);
	}

	static Button button(Screen window, String key)
	{
		// startsWith, since a label may carry more after its translated text.
		for (Widget widget : window.widgets)
			if (widget instanceof Button && ((Button) widget).label.startsWith(Strings.translate(key)))
				return (Button) widget;
		return null;
	}

	// presses the window's button as a click does
	static void press(GameScene scene, String key)
	{
		Button button = button(scene.activeWindow, key);
		assertTrue(key, button != null);
		// onActivate acts as the click would, without a mouse position.
		scene.activeWindow.onActivate(button);
	}
}
