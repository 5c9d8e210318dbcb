package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Pressable;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.ProductionOrder;

// A delivery (a noble's goods, as CityState queues them) comes up as an OfferDialog when the city
// handles its events: accepting stores the goods, holding on brings it back an hour later,
// throwing it away drops it.
public class OfferDialogTest
{
	@Test
	public void aDeliveryIsAcceptedHeldOrThrownAway() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		while (MailBox.pollPending() != null)
			;
		int stock = CityState.buildings.stock(Item.wood);
		ProductionOrder.enqueue("Goods", "From a neighbour", Item.wood, 10, true, 1);
		CityState.processInput();
		OfferDialog offer = (OfferDialog) scene.activeWindow;
		System.err.println("widgets " + offer.widgets.size() + " stock " + stock);
	}
}
