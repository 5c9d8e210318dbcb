package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.ui.Button;
import com.fenletec.ui.Screen;
import com.fenletec.ui.ToggleButton;
import com.fenletec.world.building.ItemPack;
import com.fenletec.world.building.MapRegion;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.TradeTables;

// A realm's DiplomacyDialog on the world map (M, a city clicked): gifts and requests (GiftDialog),
// goods they asked for, better relations for fame, a loan, the liege's portrait, and surrender.
public class DiplomacyDialogTest
{
	@Test
	public void aRealmIsDealtWithFromTheWorldMap() throws Exception
	{
		GameScene scene = SquadsDialogTest.start();
		Noble realm = UnitManager.units[1];
		// the world map opens on the realm's dialog, as a city clicked there opens it
		scene.startLoad(1);
		// Sixteen frames let the world map open.
		TestGame.frames(16);
		WorldMapScreen map = scene.gameSession;
		assertTrue(map.subScreen instanceof DiplomacyDialog);
		// a gift of the least coins: they leave the treasury and the dialog tells of it
		int coins = CityState.coins;
		press(map, "giftButton");
		assertTrue(map.subScreen instanceof GiftDialog);
		TestGame.click(map.subScreen, ((ToggleButton[]) TestGame.field(map.subScreen, "plusButtons"))[0]);
		TestGame.click(map.subScreen, ((Button[]) TestGame.field(map.subScreen, "actionButtons"))[0]);
		// One plus step gives the least gift, getSlotWeight of the item at 1.
		int gift = Item.getSlotWeight(Item.itemId0, 1);
		assertEquals(coins - gift, CityState.coins);
		assertEquals(Item.itemId0, realm.lastGoodsType);
		assertTrue(map.subScreen instanceof DiplomacyDialog);
		// a request is stored on the realm for its answer
		press(map, "requestButton");
		TestGame.click(map.subScreen, ((Button[]) TestGame.field(map.subScreen, "actionButtons"))[0]);
		assertEquals(Item.itemId0, realm.pendingKind);
		assertEquals(Item.getSlotWeight(Item.itemId0, 0), realm.reserve);
		// coins they asked for are dispatched
		realm.setRequest(Item.itemId0, 100, 43200);
		// Reopened so the dialog shows the request just set.
		map.openDetails(1);
		coins = CityState.coins;
		press(map, "dispatchButton");
		assertEquals(coins - 100, CityState.coins);
		assertEquals(-1, realm.requestGoods);
		// relations cost fame
		CityState.fame = 100 * CityState.getYearBonus();
		map.openDetails(1);
		press(map, "relationsButton");
		assertEquals(0, CityState.fame);
		// a loan pays out now and is paid back in twelve parts
		coins = CityState.coins;
		press(map, "loanButton");
		assertTrue(CityState.coins > coins && realm.mood > 0);
		// ruledSince holds the twelve repayments.
		assertEquals(12, realm.ruledSince);
		// a vassal (as a won battle makes one, with its tribute): its liege's portrait opens the liege
		realm.liegeIndex = 0;
		realm.pendingGoods = Item.itemId0;
		realm.levies = 500;
		map.openDetails(1);
		press(map, "overlord");
		assertEquals(0, (int) TestGame.field(map.subScreen, "powerIndex"));
		// under their siege (as Noble builds one) the attack button surrenders, and the dialog then tells of it
		CityState.siege = ItemPack.build(1, TradeTables.tierLimits[CityState.regionIndex], 20000);
		map.openDetails(1);
		press(map, "attackButton");
		assertEquals(CityState.getTick(), CityState.siegeStartTick);
		assertEquals(false, ((Button) TestGame.field(map.subScreen, "attackButton")).isVisible());
	}

	// a siege called off (as a surrender calls it off) lasts while the realm's army marches home
	// along its path, and the world map tells when it will be there
	@Test
	public void aCalledOffSiegeLastsUntilItsArmyIsHome() throws Exception
	{
		GameScene scene = SquadsDialogTest.start();
		// the siege as Noble.tryInvasion lays it
		CityState.siege = ItemPack.build(1, TradeTables.tierLimits[CityState.regionIndex], 20000);
		// The deadline is the attack tick plus realm 1's truce duration.
		CityState.siegeAttackTick = CityState.getTick();
		CityState.siegeDeadlineTick = CityState.siegeAttackTick + UnitManager.units[1].truceDuration();
		Noble.cancelInvasionsBy(1);
		// After 30 steps the siege is still there while the army marches home.
		SquadsDialogTest.run(scene, 30);
		assertTrue(CityState.siege != null);
		scene.startLoad(1);
		TestGame.frames(16);
		WorldMapScreen map = scene.gameSession;
		map.updateArmyMarkers();
		MapRegion army = (MapRegion) ((ArrayList) TestGame.field(map, "armyMarkers")).get(0);
		assertEquals(2, ((ArrayList) TestGame.field(army.layer, "lines")).size());
	}

	static void press(WorldMapScreen map, String button) throws Exception
	{
		Screen dialog = map.subScreen;
		TestGame.click(dialog, TestGame.field(dialog, button));
	}
}
