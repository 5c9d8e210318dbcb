package com.fenletec.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.BuildPlannerTest;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.game.GameScene;
import com.fenletec.ui.Button;
import com.fenletec.ui.Widget;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Squad;
import com.fenletec.world.building.Textures;

// Squads as the city holds them: selected and ordered by clicks on the map (a tile, a lair, a
// monster) and home by the HUD's button, listed in the overview (U)
// and dismissed (DismissDialog), and sent against a realm from its DiplomacyDialog (SquadsDialog)
// until the battle's result comes up (BattleResultWindow).
public class SquadsDialogTest
{
	@Test
	public void squadsMoveGoHomeAndAreDismissed() throws Exception
	{
		GameScene scene = start();
		// Two squads, so the map orders can be shown to reach only the selected one.
		Squad squad = recruit(4), other = recruit(2);
		// a click on its badge selects it: only selected squads take the orders clicked on the map
		clickMap(scene, 0, 0, squad.slot, -1, -1);
		assertEquals(1, CityState.armies.countSelected());
		Person soldier = CityState.getTroop(squad.members[0]);
		// A tile four left of and four below the first soldier, moved left until it can be
		// entered.
		int x = soldier.tileX - 4, y = soldier.tileY + 4;
		while (!Diplomacy.canEnter(x, y, null, false, false, false, false, false))
			x--;
		clickMap(scene, x, y, -1, -1, -1);
		// the soldiers walk to the tile (paths are followed from their first cell); the way there
		// is longer on some maps than on others
		for (int i = 0; i < 3000 && Math.abs(soldier.tileX - x) + Math.abs(soldier.tileY - y) > 3; i++)
			run(scene, 1);
		assertTrue(Math.abs(soldier.tileX - x) + Math.abs(soldier.tileY - y) <= 3);
		// The unselected squad got no target.
		assertEquals(-1, other.targetX);
		// a lair clicked is the squad's target, one of its monsters the unit it pursues
		Tutorial spot = BuildPlannerTest.freeSpot(4, 4);
		Building lair = CityState.placeBuilding(BuildingTypes.bossLair, spot.offsetX, spot.offsetY, false);
		clickMap(scene, lair.tileX, lair.tileY, -1, lair.slot, -1);
		assertTrue(squad.lastTargetId == lair.slot && squad.targetX == lair.tileX && scene.activeWindow == null);
		Person monster = CityState.findTroop(spot.offsetX + 5, spot.offsetY, UnitType.stronghold);
		clickMap(scene, monster.tileX, monster.tileY, -1, -1, monster.slot);
		// targetUnit is read back as an Integer, so the slot is boxed to compare.
		assertEquals(Integer.valueOf(monster.slot), TestGame.field(squad, "targetUnit"));
		// the HUD's send home button calls the squad back: it gathers in its building again
		TestGame.click(scene.mapView, (Widget) TestGame.field(scene.mapView, "sendHomeButton"));
		assertTrue(squad.retreating && squad.targetX == -1);
		// the way home is longer on some maps than on others
		for (int i = 0; i < 3000 && !squad.isAtHome(); i++)
			run(scene, 1);
		assertTrue(squad.isAtHome());
		// the overview lists both; the first detail row opens the dismissal, yes disbands
		scene.openTradePanel(-1);
		SquadDetailRow[] rows = TestGame.field(scene.activeWindow, "overviewSlots");
		// With two squads, rows 1 and 2 are filled and row 3 is empty.
		assertTrue(rows[2] != null && rows[3] == null);
		// its dismiss button sits at the row's right end
		int bx = scene.activeWindow.offsetX + rows[1].x + rows[1].getWidth() - Textures.dismissButtonSprite.tileWidth / 2, by = scene.activeWindow.offsetY + rows[1].y + 5;
		scene.activeWindow.mousePressed(bx, by, true);
		scene.activeWindow.mouseReleased(bx, by, true);
		assertTrue(scene.activeWindow instanceof DismissDialog);
		squad.morale = 1260;
		TestGame.click(scene.activeWindow, (Button) TestGame.field(scene.activeWindow, "yesButton"));
		assertTrue(squad.done);
		// The disbanded squad's soldier is gone from the troops.
		assertNull(CityState.getTroop(soldier.slot));
		// Dismissal returns to the overview.
		assertTrue(scene.activeWindow instanceof SquadsDialog);
		assertFalse(other.done);
	}

	@Test
	public void aSquadSentAtACampBringsItDown() throws Exception
	{
		GameScene scene = start();
		Squad squad = recruit(8);
		clickMap(scene, 0, 0, squad.slot, -1, -1);
		Tutorial spot = BuildPlannerTest.freeSpot(4, 3);
		// The camp sits one tile right of the spot, leaving the spot's first column for the eight
		// soldiers, stacked three rows deep by i % 3.
		Building camp = CityState.placeBuilding(BuildingTypes.campKind, spot.offsetX + 1, spot.offsetY, false);
		// the squad stands beside it, and two raiders beside the squad
		for (int i = 0; i < 8; i++)
			CityState.getTroop(squad.members[i]).moveTo(spot.offsetX, spot.offsetY + i % 3);
		// Read before the raiders appear; it has to be exactly 2 higher once the camp falls.
		int killed = CityState.nextRaidTick;
		CityState.findTroop(spot.offsetX - 1, spot.offsetY, UnitType.GOBLIN_WARRIOR);
		CityState.findTroop(spot.offsetX - 1, spot.offsetY + 2, UnitType.GOBLIN_WARRIOR);
		clickMap(scene, camp.tileX, camp.tileY, -1, camp.slot, -1);
		// the soldiers' blows kill the raiders and take the camp's hit points; with none left it
		// falls
		for (int i = 0; i < 3000 && !camp.done; i++)
			run(scene, 1);
		assertEquals(killed + 2, CityState.nextRaidTick);
		assertTrue(camp.done);
		// A fallen camp no longer holds its tile.
		assertNull(Diplomacy.getBuildingAt(camp.tileX, camp.tileY));
	}

	@Test
	public void anAttackMarchesAndEndsInABattle() throws Exception
	{
		GameScene scene = start();
		Squad squad = recruit(8);
		scene.openQuestPanel(1);
		// Realm 1's panel, whose attack button opens the squad choice.
		TestGame.click(scene.activeWindow, (Button) TestGame.field(scene.activeWindow, "attackButton"));
		assertTrue(scene.activeWindow instanceof SquadsDialog);
		SquadListRow[] rows = TestGame.field(scene.activeWindow, "squadSlots");
		// Row 1 is the only squad's row.
		TestGame.click(scene.activeWindow, rows[1]);
		TestGame.click(scene.activeWindow, (Button) TestGame.field(scene.activeWindow, "okButton"));
		Noble realm = UnitManager.units[1];
		assertEquals(1, squad.attackingCity);
		// The attack sets a truce start but leaves the truce inactive.
		assertTrue(realm.truceStart >= 0 && !realm.truceActive);
		assertTrue(scene.activeWindow instanceof DiplomacyDialog);
		// Closes the DiplomacyDialog, as start() closes windows.
		scene.onInputEvent(scene.activeWindow);
		// the march's time is up: the battle is fought and its result shown
		realm.truceEnd = CityState.getTick();
		for (int i = 0; i < 200 && !(scene.activeWindow instanceof BattleResultWindow); i++)
		{
			CityState.gameSpeed = 1;
			TestGame.frames(1);
		}
		assertTrue(scene.activeWindow instanceof BattleResultWindow);
		assertEquals(-1, squad.attackingCity);
		TestGame.frames(2);
	}

	static GameScene start() throws Exception
	{
		GameScene scene = TestGame.newGame(TestGame.plainSettings());
		TestGame.frames(17);
		while (scene.activeWindow != null)
			scene.onInputEvent(scene.activeWindow);
		return scene;
	}

	// a squad as the barracks recruits one (Building.runCraftJob): the squad, its soldiers inside
	static Squad recruit(int soldiers)
	{
		Building hall = (Building) CityState.buildings.buildingIterator().next();
		// Each new squad's building goes 8 tiles further down for every squad already there, so
		// homes don't land on each other.
		Building home = CityState.placeBuilding(BuildingTypes.library, hall.tileX + 8, hall.tileY + 8 * CityState.armies.countNonEmpty(), false);
		Squad squad = CityState.spawnArmy(BuildingTypes.getSquadType(home.buildingType), 0, home.slot);
		// fuel holds the squad's slot, linking the building to the squad.
		home.fuel = squad.slot;
		for (int i = 0; i < soldiers; i++)
		{
			Person soldier = CityState.findTroop(home.tileX, home.tileY, squad.side);
			squad.members[i] = soldier.slot;
			soldier.groupId = squad.slot;
		}
		// Reset only after the members are filled in.
		squad.reset();
		return squad;
	}

	// a left click on the map tile (x, y) as GameWindow passes it on, over the squad badge,
	// building or unit the scene's hover code found there (-1: none)
	static void clickMap(GameScene scene, int x, int y, int badge, int building, int unit) throws Exception
	{
		Tutorial tile = TestGame.field(scene, "cursorTile");
		tile.offsetX = x;
		tile.offsetY = y;
		// hoverItemId has no public access, hence reflection.
		Field hoverItem = GameScene.class.getDeclaredField("hoverItemId");
		hoverItem.setAccessible(true);
		hoverItem.setInt(scene, badge);
		scene.hoverBuildingId = building;
		scene.hoverNpcId = unit;
		// Press and release together make the click.
		scene.onMousePressed(true);
		scene.onMouseReleased(true);
	}

	// game time with the welcome mails and news closed as they come
	static void run(GameScene scene, int frames)
	{
		for (int i = 0; i < frames; i++)
		{
			// Windows are closed before every frame, so none holds the game up.
			while (scene.activeWindow != null)
				scene.onInputEvent(scene.activeWindow);
			CityState.gameSpeed = 3;
			TestGame.frames(1);
		}
	}
}
