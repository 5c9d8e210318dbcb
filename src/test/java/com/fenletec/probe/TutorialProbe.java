package com.fenletec.probe;

import org.junit.Test;

import com.fenletec.TestGame;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameScene;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Settings;

// NOT FOR COMMIT: plays the tutorial headless to see where it stalls
public class TutorialProbe
{
	static int x0, y0, row, cx, width = 60;

	static void clearArea(int height)
	{
		for (int x = 2; x < Diplomacy.mapSize - width - 2; x++)
			for (int y = 2; y < Diplomacy.mapSize - height - 2; y++)
			{
				boolean land = true;
				for (int i = 0; i < width * height && land; i++)
					land = Diplomacy.isBuildable(x + i % width, y + i / width, false, false, false, true);
				if (land)
				{
					x0 = x; y0 = y;
					for (int i = 0; i < width * height; i++)
						Diplomacy.setTile((byte) -1, (byte) 0, x0 + i % width, y0 + i / width);
					row = -1; cx = width;
					return;
				}
			}
		throw new RuntimeException("no land");
	}

	static void newRow()
	{
		row++;
		cx = 0;
		int y = y0 + 5 * row;
		CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(x0, y), new Tutorial(x0 + width - 1, y), true, false);
	}

	static void place(int type, int n)
	{
		for (int k = 0; k < n; k++)
		{
			int size = BuildingTypes.getFootprint(type);
			if (cx + size > width)
				newRow();
			int y = y0 + 5 * row;
			Tutorial at = new Tutorial(x0 + cx + (size - 1) / 2, y + 1 + (size - 1) / 2);
			CityState.buildings.placeBuilding(type, at, at, true, false);
			cx += size;
		}
	}

	// farms apart on open land, far below the town's rows, each on its own road
	static int farmRow = 12;
	static void farm(int type, int n)
	{
		for (int k = 0; k < n; k++)
		{
			int y = y0 + 5 * farmRow, x = x0 + 4 + 20 * (k % 3);
			CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(x0, y), new Tutorial(x0 + width - 1, y), true, false);
			CityState.buildings.placeBuilding(BuildingTypes.firstToolType, new Tutorial(x0, y0 + 5 * row), new Tutorial(x0, y), true, false);
			Tutorial at = new Tutorial(x + 1, y + 2);
			CityState.buildings.placeBuilding(type, at, at, true, false);
		}
		farmRow += 4;
	}

	static void run(int ticks)
	{
		GameScene scene = CityState.gameScreen;
		int end = CityState.getTick() + ticks, step = Tutorial.step;
		while (CityState.getTick() < end && Tutorial.step == step)
		{
			while (scene.activeWindow != null)
				scene.closeWindow(scene.activeWindow);
			CityState.gameSpeed = 3;
			CityState.coins = Math.max(CityState.coins, 100000);
			scene.onCreate();
		}
		System.out.println("PROBE step " + step + " -> " + Tutorial.step + " at tick " + CityState.getTick() + " pop " + CityState.getPopulation());
		if (Tutorial.step == step)
			try {
				java.lang.reflect.Field f = com.fenletec.ui.TextPanel.class.getDeclaredField("lines"); f.setAccessible(true);
				java.lang.reflect.Field g = com.fenletec.ui.TextBlock.class.getDeclaredField("lines"); g.setAccessible(true);
				for (Object row : (java.util.List<?>) f.get(Tutorial.getPanel()))
					System.out.println("PROBE   " + g.get(row));
			} catch (Exception e) { throw new RuntimeException(e); }
	}

	static void dump(int type)
	{
		java.util.Iterator<?> it = CityState.buildings.buildingIterator();
		while (it.hasNext())
		{
			Building b = (Building) it.next();
			if (b.buildingType != type) continue;
			int best = 999;
			for (int x = 0; x < Diplomacy.mapSize; x++)
				for (int y = 0; y < Diplomacy.mapSize; y++)
					if (Diplomacy.overlays[x][y] == com.fenletec.data.TileType.wheatTile)
						best = Math.min(best, Math.max(Math.abs(x - b.tileX), Math.abs(y - b.tileY)));
			System.out.println("PROBE b " + b.tileX + "," + b.tileY + " level " + b.level + " done " + b.done + " stock23 " + b.inventory.takeAmount(com.fenletec.data.Item.itemId23, 1 << 20, false) + " wheatDist " + best + " milk " + b.inventory.takeAmount(com.fenletec.data.Item.itemId22, 1 << 20, false) + " logs " + b.inventory.takeAmount(com.fenletec.data.Item.itemId25, 1 << 20, false) + " noRes " + b.noResourceCount + " noLoc " + b.noLocationCount + " connected " + b.isConnected() + " wheat0 " + w0() + " isOwned " + CityState.buildings.isOwned(com.fenletec.data.Item.itemId23));
		}
	}

	static int w0() { int n = 0; for (int x = 0; x < Diplomacy.mapSize; x++) for (int y = 0; y < Diplomacy.mapSize; y++) if (Diplomacy.overlays[x][y] == com.fenletec.data.TileType.wheatTile && Diplomacy.overlayData[x][y] == 0) n++; return n; }

	@Test
	public void probe() throws Exception
	{
		TestGame.load();
		Settings s = new Settings();
		s.mapSize = 0; s.playerCount = 1; s.difficulty = 2; s.tutorial = true; s.plague = true; s.startingCoins = 50000;
		TestGame.newGame(s);
		clearArea(100);
		int M = 3600;
		place(BuildingTypes.af, Integer.getInteger("houses", 24)); place(BuildingTypes.W, 8); place(BuildingTypes.MARKET, 1); place(BuildingTypes.H, 2);
		place(BuildingTypes.WOODCUTTER, 3);
		farm(BuildingTypes.b, 3);
		String only = System.getProperty("steps", "9,11,12,13,14,16,17,18");
		for (String st : only.split(","))
		{
			int n = Integer.parseInt(st);
			Tutorial.setStep(n, true);
			if (n == 9) place(BuildingTypes.ax, 1);
			if (n == 11) { place(BuildingTypes.at, 1); place(BuildingTypes.V, 1); }
			if (n == 12) { place(BuildingTypes.H, 1); place(BuildingTypes.a, 2); place(BuildingTypes.r, 1); place(BuildingTypes.type36, 2); }
			if (n == 13) { place(BuildingTypes.a, 1); place(BuildingTypes.l, 1); place(BuildingTypes.w, 1); }
			if (n == 14) { place(BuildingTypes.Y, 4); place(BuildingTypes.Z, 2); }
			if (n == 16) { place(BuildingTypes.s, 2); }
			if (n == 17) { place(BuildingTypes.ai, 1); place(BuildingTypes.ag, 1); place(BuildingTypes.school, 1); }
			run(12 * M);
		}
	}
}
