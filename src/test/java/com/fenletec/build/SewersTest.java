package com.fenletec.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.UnitType;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Settings;

// The sewers option: once the city has the people for it, a sewer opens near the city
// (CityState.trySpawnSewer) and its monsters crawl out (Building.updateRaid)
public class SewersTest
{
	@Test
	public void aSewerSendsOutItsMonsters() throws Exception
	{
		Settings settings = TestGame.plainSettings();
		settings.sewers = true;
		TestGame.newGame(settings);
		// the map's own beast dens stand under the sewer's type
		List<Building> dens = sewers();
		CityState.changePopulation(1000, false, false);
		// the first sewer may open from this tick on (a new game waits 21600 ticks)
		Field next = CityState.class.getDeclaredField("nextSewerTick");
		next.setAccessible(true);
		next.setInt(null, CityState.getTick());
		// CityGrowthTest.runUntil gives up after 3000 frames, so a sewer that never opens fails at
		// opened.get(0).
		CityGrowthTest.runUntil(() -> CityState.buildings.countOf(BuildingTypes.sewer, false) > dens.size());
		List<Building> opened = sewers();
		// removeAll drops the dens, leaving only the sewers opened since.
		opened.removeAll(dens);
		Building sewer = opened.get(0);
		CityGrowthTest.runUntil(() -> CityState.getTroop(sewer.itemSlots[0]) != null);
		Person monster = CityState.getTroop(sewer.itemSlots[0]);
		assertNotNull(monster);
		assertEquals(UnitType.palisade, monster.kind);
		assertEquals(sewer.slot, monster.targetId);
	}

	static List<Building> sewers()
	{
		List<Building> sewers = new ArrayList<>();
		for (Iterator it = CityState.buildings.buildingIterator(); it.hasNext();)
		{
			Building building = (Building) it.next();
			if (building.buildingType == BuildingTypes.sewer)
				sewers.add(building);
		}
		return sewers;
	}
}
