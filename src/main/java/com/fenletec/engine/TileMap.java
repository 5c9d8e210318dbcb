/*
 * Holds a procedurally generated world map as shared static state, along with a small per-instance
 * key/value text store. load parses a text file into parallel key and value lists; getString and
 * getInt read those lists, setString and setInt change them, and save writes them back to the same
 * path. generate builds the map in stages: it grows a connected set of land chunks in terrain,
 * derives a per-pixel tile index in heightMap from coastal distance and a jittered nearest-point
 * lookup, then places nobles and decorative overlay values. buildChunks, which generate calls,
 * turns heightMap into chunk textures and needs initTiles to have filled tileTypes first.
 * initColors fills and smooths per-type channel tables kept in BuildingTypes, clampView keeps the
 * view origin inside the map, and writeState serialises the map and units in a fixed order.
 */
package com.fenletec.engine;

import com.fenletec.build.CityState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.ui.pathing.PathFinder;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.TradeTables;
import java.util.ArrayList;

/**
 * Instances act as separate key/value stores, while every static member is one world map, view and
 * tile table shared by the whole program.
 */
public class TileMap
{
	/**
	 * Path given to the last load call; save writes back to this same path.
	 */
	private String fileName;
	/**
	 * keys and values are parallel lists: the String at position i in keys owns the String[] at
	 * position i in values, so every insert or removal must touch both at the same index.
	 */
	private ArrayList keys = null;
	private ArrayList values = null;

	/**
	 * Colours looked up by getTile after its type-to-index mapping.
	 */
	public static Color[] defaultTiles;
	/**
	 * Number of chunks per side; generate fixes it at 16.
	 */
	public static int mapSize;
	/**
	 * One byte per chunk, indexed [row][column]; a value above 0 marks land, and 0 or below marks
	 * water.
	 */
	public static byte[][] terrain;
	/**
	 * One byte per chunk for decorations; -1 means none, and generate writes small codes into it
	 * for water and land chunks.
	 */
	public static byte[][] overlay;
	/**
	 * One byte per pixel, holding a tileTypes index from 0 to 26 that generate derives from
	 * coastal distance.
	 */
	public static byte[][] heightMap;
	/**
	 * Colour per heightMap value; buildChunks reads it, so initTiles has to run before generate.
	 */
	public static Color[] tileTypes;
	/**
	 * Side of heightMap in pixels: mapSize * 12 * 8, which is 1536 for 16 chunks.
	 */
	public static int pixelSize;
	/**
	 * viewX and viewY are the pixel origin of the view; clampView sets them, and they go negative
	 * when the map is smaller than the display so that the map is centred.
	 */
	public static int viewX;
	public static int viewY;
	public static int unitCount;
	public static int spawnCount;
	/**
	 * One 96 by 96 texture per chunk, built by buildChunks.
	 */
	public static Texture2[][] chunks;

	// Reads lines of the form "key : value, value, ..."
	public final void load(String path)
	{
		byte[] data;
		fileName = path;
		// When the read returns null nothing changes, so keys and values keep their earlier
		// contents, which are null before the first successful load; get and set calls need a
		// loaded file first.
		if ((data = FileBuffer.readFileBytes(path)) != null)
		{
			ArrayList<String> lines = new ArrayList<>();
			// new String(byte[]) decodes with the platform default charset.
			String text = new String(data);
			String line = "";
			int i = 0;
			while (i < text.length())
			{
				char c;
				// Both '\n' and '\r' end a line, and an empty buffer is never added, so CRLF
				// endings and blank lines produce no entries.
				if ((c = text.charAt(i)) == '\n' || c == '\r')
				{
					if (!line.equals(""))
					{
						lines.add(line.trim());
						line = "";
					}
				} else
				{
					line = line + c;
					// When the last character is not a line break, no terminator follows to flush
					// the pending text, so it is added here; for "a:1\nb:2" this step adds "b:2".
					if (i == text.length() - 1 && !line.equals(""))
					{
						line = line.trim();
						lines.add(line);
					}
				}
				++i;
			}
			// Fresh lists replace any earlier content, so a second load does not merge with the
			// first.
			keys = new ArrayList<>();
			values = new ArrayList<>();
			StringList parts = new StringList();
			for (int li = 0; li < lines.size(); ++li)
			{
				int idx;
				// Lines without a colon are skipped, and only the first colon splits, so "a : b:c"
				// gives the key "a" with the single value "b:c".
				if ((idx = (line = (String) lines.get(li)).indexOf(":")) != -1)
				{
					String key = line.substring(0, idx).trim();
					String rest = line.substring(idx + 1, line.length()).trim();
					// Peels one comma-separated value per pass from rest, trimming each value,
					// until nothing is left.
					while (true)
					{
						String cur;
						if ((idx = rest.indexOf(",")) == -1)
						{
							cur = rest;
							rest = "";
						} else
						{
							cur = rest.substring(0, idx).trim();
							rest = rest.substring(idx + 1, rest.length()).trim();
						}
						// Reading stops at the first empty value, so "k : 1, , 3" keeps only "1",
						// and "k :" yields no values at all.
						if (cur.equals(""))
						{
							break;
						}
						parts.add(cur);
					}
					// Keys with no values are not stored. Duplicate keys are both stored, but
					// indexOf in the getters and setters only ever finds the first one.
					if (parts.size() > 0)
					{
						keys.add(key);
						// The StringList is cleared after each key, so it must hand toArray a
						// separate array; each key then keeps its own values.
						values.add(parts.toArray());
						parts.clear();
					}
				}
			}
			lines.clear();
		}
	}

	/**
	 * Needs a prior load, because it dereferences keys and writes to fileName.
	 */
	public final void save()
	{
		String text = "";
		for (int i = 0; i < keys.size(); ++i)
		{
			String key = (String) keys.get(i);
			String[] vals;
			// Entries whose value array is empty are skipped and produce no line.
			if ((vals = (String[]) values.get(i)).length > 0)
			{
				// Each new line is built from all text so far, and the result then replaces text,
				// so the output accumulates. Keys a=[1] and b=[2,3] give "a : 1", then "a : 1",
				// newline, "b : 2, 3", each followed by the platform line separator from %n.
				String line = text + key + " : " + vals[0];
				for (int j = 1; j < vals.length; ++j)
				{
					line = line + ", " + vals[j];
				}
				text = String.format("%s%n", line);
			}
		}
		// Overwrites the file at the path remembered by load with the bytes of the default
		// charset.
		FileBuffer.writeFileBytes(fileName, text.getBytes());
	}

	/**
	 * Returns def when the key is missing or when idx is at or past the end of its values. For
	 * "size : 4, 8", idx 1 gives "8" and idx 2 gives def.
	 */
	public final String getString(String key, int idx, String def)
	{
		int i;
		if ((i = keys.indexOf(key)) == -1)
		{
			return def;
		} else
		{
			String[] vals;
			if ((vals = (String[]) values.get(i)).length <= idx)
			{
				return def;
			} else
			{
				return vals[idx];
			}
		}
	}

	public final int getInt(String key, int idx, int def)
	{
		// The default goes in as a string so that a missing entry parses back to def itself.
		String s = getString(key, idx, Integer.toString(def));
		int v;
		try
		{
			v = Integer.parseInt(s);
		} catch (NumberFormatException e)
		{
			// Text that is not an integer, such as "abc" or "4.5", also falls back to def.
			v = def;
		}
		return v;
	}

	/**
	 * Writes one value slot, growing the value array or creating the key when needed, so any later
	 * getString with the same key and idx returns val.
	 */
	public final void setString(String key, int idx, String val)
	{
		int i;
		if ((i = keys.indexOf(key)) >= 0)
		{
			String[] vals;
			// When idx lies past the end, a longer array is built: the old values are copied, the
			// gap is padded with "", and val goes at idx. For "k : a", setString("k", 3, "z")
			// gives a, "", "", z.
			if ((vals = (String[]) values.get(i)).length <= idx)
			{
				String[] nvals = new String[idx + 1];
				for (int j = 0; j < idx; ++j)
				{
					if (j < vals.length)
					{
						nvals[j] = vals[j];
					} else
					{
						nvals[j] = "";
					}
				}
				nvals[idx] = val;
				// Removing and reinserting at position i keeps the new array aligned with its key
				// in the parallel lists.
				values.remove(i);
				values.add(i, nvals);
			} else
			{
				vals[idx] = val;
			}
		} else
		{
			// A new key is appended with idx empty strings before val; idx 2 gives "", "", val.
			keys.add(key);
			String[] vals = new String[idx + 1];
			for (i = 0; i < idx; ++i)
			{
				vals[i] = "";
			}
			vals[idx] = val;
			values.add(vals);
		}
	}

	/**
	 * Stores the decimal text of val, which getInt reads back.
	 */
	public final void setInt(String key, int idx, int val)
	{
		setString(key, idx, Integer.toString(val));
	}

	/**
	 * Builds two tables in BuildingTypes with three int columns per type, fills them with fixed
	 * values for the listed types, then smooths every row.
	 */
	public static void initColors()
	{
		int n = BuildingTypes.count();
		// The new arrays replace any earlier ones. Rows for types not listed below stay at zero,
		// and the smoothing keeps them at zero.
		BuildingTypes.channelA = new int[n][3];
		BuildingTypes.channelB = new int[n][3];
		BuildingTypes.channelA[BuildingTypes.typeAK][0] = 159;
		BuildingTypes.channelB[BuildingTypes.typeAK][0] = 43;
		BuildingTypes.channelA[BuildingTypes.typeAK][1] = 241;
		BuildingTypes.channelB[BuildingTypes.typeAK][1] = 110;
		BuildingTypes.channelA[BuildingTypes.typeAK][2] = 119;
		BuildingTypes.channelB[BuildingTypes.typeAK][2] = 173;
		BuildingTypes.channelA[BuildingTypes.typeAL][0] = 43;
		BuildingTypes.channelB[BuildingTypes.typeAL][0] = 102;
		BuildingTypes.channelA[BuildingTypes.typeAL][1] = 113;
		BuildingTypes.channelB[BuildingTypes.typeAL][1] = 124;
		BuildingTypes.channelA[BuildingTypes.typeAL][2] = 143;
		BuildingTypes.channelB[BuildingTypes.typeAL][2] = 60;
		BuildingTypes.channelA[BuildingTypes.typeAI][0] = 266;
		BuildingTypes.channelB[BuildingTypes.typeAI][0] = 51;
		BuildingTypes.channelA[BuildingTypes.typeAI][1] = 94;
		BuildingTypes.channelB[BuildingTypes.typeAI][1] = 92;
		BuildingTypes.channelA[BuildingTypes.typeAI][2] = 187;
		BuildingTypes.channelB[BuildingTypes.typeAI][2] = 142;
		BuildingTypes.channelA[BuildingTypes.typeAJ][0] = 127;
		BuildingTypes.channelB[BuildingTypes.typeAJ][0] = 54;
		BuildingTypes.channelA[BuildingTypes.typeAJ][1] = 250;
		BuildingTypes.channelB[BuildingTypes.typeAJ][1] = 104;
		BuildingTypes.channelA[BuildingTypes.typeAJ][2] = 163;
		BuildingTypes.channelB[BuildingTypes.typeAJ][2] = 177;
		BuildingTypes.channelA[BuildingTypes.typeAE][0] = 70;
		BuildingTypes.channelB[BuildingTypes.typeAE][0] = 83;
		BuildingTypes.channelA[BuildingTypes.typeAE][1] = 138;
		BuildingTypes.channelB[BuildingTypes.typeAE][1] = 106;
		BuildingTypes.channelA[BuildingTypes.typeAE][2] = 88;
		BuildingTypes.channelB[BuildingTypes.typeAE][2] = 140;
		BuildingTypes.channelA[BuildingTypes.typeAF][0] = 88;
		BuildingTypes.channelB[BuildingTypes.typeAF][0] = 78;
		BuildingTypes.channelA[BuildingTypes.typeAF][1] = 145;
		BuildingTypes.channelB[BuildingTypes.typeAF][1] = 93;
		BuildingTypes.channelA[BuildingTypes.typeAF][2] = 52;
		BuildingTypes.channelB[BuildingTypes.typeAF][2] = 120;
		BuildingTypes.channelA[BuildingTypes.typeAG][0] = 45;
		BuildingTypes.channelB[BuildingTypes.typeAG][0] = 58;
		BuildingTypes.channelA[BuildingTypes.typeAG][1] = 151;
		BuildingTypes.channelB[BuildingTypes.typeAG][1] = 66;
		BuildingTypes.channelA[BuildingTypes.typeAG][2] = 101;
		BuildingTypes.channelB[BuildingTypes.typeAG][2] = 94;
		BuildingTypes.channelA[BuildingTypes.typeA][0] = 70;
		BuildingTypes.channelB[BuildingTypes.typeA][0] = 108;
		BuildingTypes.channelA[BuildingTypes.typeA][1] = 147;
		BuildingTypes.channelB[BuildingTypes.typeA][1] = 91;
		BuildingTypes.channelA[BuildingTypes.typeA][2] = 114;
		BuildingTypes.channelB[BuildingTypes.typeA][2] = 133;
		BuildingTypes.channelA[BuildingTypes.typeB][0] = 65;
		BuildingTypes.channelB[BuildingTypes.typeB][0] = 78;
		BuildingTypes.channelA[BuildingTypes.typeB][1] = 153;
		BuildingTypes.channelB[BuildingTypes.typeB][1] = 98;
		BuildingTypes.channelA[BuildingTypes.typeB][2] = 106;
		BuildingTypes.channelB[BuildingTypes.typeB][2] = 123;
		BuildingTypes.channelA[BuildingTypes.typeC2][0] = 75;
		BuildingTypes.channelB[BuildingTypes.typeC2][0] = 91;
		BuildingTypes.channelA[BuildingTypes.typeC2][1] = 146;
		BuildingTypes.channelB[BuildingTypes.typeC2][1] = 108;
		BuildingTypes.channelA[BuildingTypes.typeC2][2] = 111;
		BuildingTypes.channelB[BuildingTypes.typeC2][2] = 138;
		BuildingTypes.channelA[BuildingTypes.typeD][0] = 71;
		BuildingTypes.channelB[BuildingTypes.typeD][0] = 82;
		BuildingTypes.channelA[BuildingTypes.typeD][1] = 150;
		BuildingTypes.channelB[BuildingTypes.typeD][1] = 100;
		BuildingTypes.channelA[BuildingTypes.typeD][2] = 108;
		BuildingTypes.channelB[BuildingTypes.typeD][2] = 130;
		BuildingTypes.channelA[BuildingTypes.typeE2][0] = 63;
		BuildingTypes.channelB[BuildingTypes.typeE2][0] = 87;
		BuildingTypes.channelA[BuildingTypes.typeE2][1] = 141;
		BuildingTypes.channelB[BuildingTypes.typeE2][1] = 98;
		BuildingTypes.channelA[BuildingTypes.typeE2][2] = 106;
		BuildingTypes.channelB[BuildingTypes.typeE2][2] = 134;
		BuildingTypes.channelA[BuildingTypes.typeF2][0] = 78;
		BuildingTypes.channelB[BuildingTypes.typeF2][0] = 82;
		BuildingTypes.channelA[BuildingTypes.typeF2][1] = 149;
		BuildingTypes.channelB[BuildingTypes.typeF2][1] = 107;
		BuildingTypes.channelA[BuildingTypes.typeF2][2] = 103;
		BuildingTypes.channelB[BuildingTypes.typeF2][2] = 130;
		BuildingTypes.channelA[BuildingTypes.typeL][0] = 72;
		BuildingTypes.channelB[BuildingTypes.typeL][0] = 103;
		BuildingTypes.channelA[BuildingTypes.typeL][1] = 153;
		BuildingTypes.channelB[BuildingTypes.typeL][1] = 73;
		BuildingTypes.channelA[BuildingTypes.typeL][2] = 124;
		BuildingTypes.channelB[BuildingTypes.typeL][2] = 130;
		BuildingTypes.channelA[BuildingTypes.typeM][0] = 108;
		BuildingTypes.channelB[BuildingTypes.typeM][0] = 35;
		BuildingTypes.channelA[BuildingTypes.typeM][1] = 134;
		BuildingTypes.channelB[BuildingTypes.typeM][1] = 85;
		BuildingTypes.channelA[BuildingTypes.typeM][2] = 92;
		BuildingTypes.channelB[BuildingTypes.typeM][2] = 112;
		BuildingTypes.channelA[BuildingTypes.typeO2][0] = 148;
		BuildingTypes.channelB[BuildingTypes.typeO2][0] = 63;
		BuildingTypes.channelA[BuildingTypes.typeO2][1] = 83;
		BuildingTypes.channelB[BuildingTypes.typeO2][1] = 89;
		BuildingTypes.channelA[BuildingTypes.typeO2][2] = 126;
		BuildingTypes.channelB[BuildingTypes.typeO2][2] = 118;
		BuildingTypes.channelA[BuildingTypes.typeN][0] = 200;
		BuildingTypes.channelB[BuildingTypes.typeN][0] = 88;
		BuildingTypes.channelA[BuildingTypes.typeN][1] = 130;
		BuildingTypes.channelB[BuildingTypes.typeN][1] = 62;
		BuildingTypes.channelA[BuildingTypes.typeN][2] = 153;
		BuildingTypes.channelB[BuildingTypes.typeN][2] = 112;
		BuildingTypes.channelA[BuildingTypes.typeQ][0] = 68;
		BuildingTypes.channelB[BuildingTypes.typeQ][0] = 67;
		BuildingTypes.channelA[BuildingTypes.typeQ][1] = 146;
		BuildingTypes.channelB[BuildingTypes.typeQ][1] = 86;
		BuildingTypes.channelA[BuildingTypes.typeQ][2] = 111;
		BuildingTypes.channelB[BuildingTypes.typeQ][2] = 117;
		BuildingTypes.channelA[BuildingTypes.typeR][0] = 203;
		BuildingTypes.channelB[BuildingTypes.typeR][0] = 82;
		BuildingTypes.channelA[BuildingTypes.typeR][1] = 84;
		BuildingTypes.channelB[BuildingTypes.typeR][1] = 56;
		BuildingTypes.channelA[BuildingTypes.typeR][2] = 153;
		BuildingTypes.channelB[BuildingTypes.typeR][2] = 108;
		BuildingTypes.channelA[BuildingTypes.typeS][0] = 211;
		BuildingTypes.channelB[BuildingTypes.typeS][0] = 84;
		BuildingTypes.channelA[BuildingTypes.typeS][1] = 145;
		BuildingTypes.channelB[BuildingTypes.typeS][1] = 44;
		BuildingTypes.channelA[BuildingTypes.typeS][2] = 164;
		BuildingTypes.channelB[BuildingTypes.typeS][2] = 116;
		BuildingTypes.channelA[BuildingTypes.typeT][0] = 98;
		BuildingTypes.channelB[BuildingTypes.typeT][0] = 54;
		BuildingTypes.channelA[BuildingTypes.typeT][1] = 200;
		BuildingTypes.channelB[BuildingTypes.typeT][1] = 75;
		BuildingTypes.channelA[BuildingTypes.typeT][2] = 148;
		BuildingTypes.channelB[BuildingTypes.typeT][2] = 102;
		BuildingTypes.channelA[BuildingTypes.typeU][0] = 149;
		BuildingTypes.channelB[BuildingTypes.typeU][0] = 64;
		BuildingTypes.channelA[BuildingTypes.typeU][1] = 85;
		BuildingTypes.channelB[BuildingTypes.typeU][1] = 93;
		BuildingTypes.channelA[BuildingTypes.typeU][2] = 124;
		BuildingTypes.channelB[BuildingTypes.typeU][2] = 124;
		BuildingTypes.channelA[BuildingTypes.typeAu][0] = 68;
		BuildingTypes.channelB[BuildingTypes.typeAu][0] = 68;
		BuildingTypes.channelA[BuildingTypes.typeAu][1] = 161;
		BuildingTypes.channelB[BuildingTypes.typeAu][1] = 99;
		BuildingTypes.channelA[BuildingTypes.typeAu][2] = 118;
		BuildingTypes.channelB[BuildingTypes.typeAu][2] = 127;
		BuildingTypes.channelA[BuildingTypes.typeW][0] = 64;
		BuildingTypes.channelB[BuildingTypes.typeW][0] = 66;
		BuildingTypes.channelA[BuildingTypes.typeW][1] = 161;
		BuildingTypes.channelB[BuildingTypes.typeW][1] = 99;
		BuildingTypes.channelA[BuildingTypes.typeW][2] = 91;
		BuildingTypes.channelB[BuildingTypes.typeW][2] = 127;
		BuildingTypes.channelA[BuildingTypes.typeFAlt][0] = 79;
		BuildingTypes.channelB[BuildingTypes.typeFAlt][0] = 56;
		BuildingTypes.channelA[BuildingTypes.typeFAlt][1] = 162;
		BuildingTypes.channelB[BuildingTypes.typeFAlt][1] = 98;
		BuildingTypes.channelA[BuildingTypes.typeFAlt][2] = 37;
		BuildingTypes.channelB[BuildingTypes.typeFAlt][2] = 113;
		BuildingTypes.channelA[BuildingTypes.typeGAlt][0] = 74;
		BuildingTypes.channelB[BuildingTypes.typeGAlt][0] = 82;
		BuildingTypes.channelA[BuildingTypes.typeGAlt][1] = 130;
		BuildingTypes.channelB[BuildingTypes.typeGAlt][1] = 102;
		BuildingTypes.channelA[BuildingTypes.typeGAlt][2] = 90;
		BuildingTypes.channelB[BuildingTypes.typeGAlt][2] = 136;
		BuildingTypes.channelA[BuildingTypes.typeHAlt][0] = 119;
		BuildingTypes.channelB[BuildingTypes.typeHAlt][0] = 49;
		BuildingTypes.channelA[BuildingTypes.typeHAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeHAlt][1] = 85;
		BuildingTypes.channelA[BuildingTypes.typeHAlt][2] = 144;
		BuildingTypes.channelB[BuildingTypes.typeHAlt][2] = 115;
		BuildingTypes.channelA[BuildingTypes.typeIAlt][0] = 108;
		BuildingTypes.channelB[BuildingTypes.typeIAlt][0] = -30;
		BuildingTypes.channelA[BuildingTypes.typeIAlt][1] = 56;
		BuildingTypes.channelB[BuildingTypes.typeIAlt][1] = 111;
		BuildingTypes.channelA[BuildingTypes.typeIAlt][2] = 163;
		BuildingTypes.channelB[BuildingTypes.typeIAlt][2] = 127;
		BuildingTypes.channelA[BuildingTypes.typeJAlt][0] = 97;
		BuildingTypes.channelB[BuildingTypes.typeJAlt][0] = 130;
		BuildingTypes.channelA[BuildingTypes.typeJAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeJAlt][1] = 171;
		BuildingTypes.channelA[BuildingTypes.typeJAlt][2] = 117;
		BuildingTypes.channelB[BuildingTypes.typeJAlt][2] = 205;
		BuildingTypes.channelA[BuildingTypes.typeKAlt][0] = 97;
		BuildingTypes.channelB[BuildingTypes.typeKAlt][0] = 130;
		BuildingTypes.channelA[BuildingTypes.typeKAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeKAlt][1] = 171;
		BuildingTypes.channelA[BuildingTypes.typeKAlt][2] = 117;
		BuildingTypes.channelB[BuildingTypes.typeKAlt][2] = 205;
		BuildingTypes.channelA[BuildingTypes.typeLAlt][0] = 97;
		BuildingTypes.channelB[BuildingTypes.typeLAlt][0] = 130;
		BuildingTypes.channelA[BuildingTypes.typeLAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeLAlt][1] = 171;
		BuildingTypes.channelA[BuildingTypes.typeLAlt][2] = 117;
		BuildingTypes.channelB[BuildingTypes.typeLAlt][2] = 205;
		BuildingTypes.channelA[BuildingTypes.typeMAlt][0] = 90;
		BuildingTypes.channelB[BuildingTypes.typeMAlt][0] = 132;
		BuildingTypes.channelA[BuildingTypes.typeMAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeMAlt][1] = 167;
		BuildingTypes.channelA[BuildingTypes.typeMAlt][2] = 116;
		BuildingTypes.channelB[BuildingTypes.typeMAlt][2] = 182;
		BuildingTypes.channelA[BuildingTypes.typeNAlt][0] = 94;
		BuildingTypes.channelB[BuildingTypes.typeNAlt][0] = 133;
		BuildingTypes.channelA[BuildingTypes.typeNAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeNAlt][1] = 167;
		BuildingTypes.channelA[BuildingTypes.typeNAlt][2] = 129;
		BuildingTypes.channelB[BuildingTypes.typeNAlt][2] = 203;
		BuildingTypes.channelA[BuildingTypes.typeOAlt][0] = 103;
		BuildingTypes.channelB[BuildingTypes.typeOAlt][0] = 119;
		BuildingTypes.channelA[BuildingTypes.typeOAlt][1] = 192;
		BuildingTypes.channelB[BuildingTypes.typeOAlt][1] = 164;
		BuildingTypes.channelA[BuildingTypes.typeOAlt][2] = 128;
		BuildingTypes.channelB[BuildingTypes.typeOAlt][2] = 187;
		BuildingTypes.channelA[BuildingTypes.typePAlt][0] = 98;
		BuildingTypes.channelB[BuildingTypes.typePAlt][0] = 125;
		BuildingTypes.channelA[BuildingTypes.typePAlt][1] = 191;
		BuildingTypes.channelB[BuildingTypes.typePAlt][1] = 167;
		BuildingTypes.channelA[BuildingTypes.typePAlt][2] = 115;
		BuildingTypes.channelB[BuildingTypes.typePAlt][2] = 202;
		BuildingTypes.channelA[BuildingTypes.typeQAlt][0] = 98;
		BuildingTypes.channelB[BuildingTypes.typeQAlt][0] = 125;
		BuildingTypes.channelA[BuildingTypes.typeQAlt][1] = 191;
		BuildingTypes.channelB[BuildingTypes.typeQAlt][1] = 167;
		BuildingTypes.channelA[BuildingTypes.typeQAlt][2] = 115;
		BuildingTypes.channelB[BuildingTypes.typeQAlt][2] = 202;
		BuildingTypes.channelA[BuildingTypes.typeRAlt][0] = 90;
		BuildingTypes.channelB[BuildingTypes.typeRAlt][0] = 113;
		BuildingTypes.channelA[BuildingTypes.typeRAlt][1] = 180;
		BuildingTypes.channelB[BuildingTypes.typeRAlt][1] = 160;
		BuildingTypes.channelA[BuildingTypes.typeRAlt][2] = 111;
		BuildingTypes.channelB[BuildingTypes.typeRAlt][2] = 200;
		BuildingTypes.channelA[BuildingTypes.typeSAlt][0] = 44;
		BuildingTypes.channelB[BuildingTypes.typeSAlt][0] = 127;
		BuildingTypes.channelA[BuildingTypes.typeSAlt][1] = 185;
		BuildingTypes.channelB[BuildingTypes.typeSAlt][1] = 146;
		BuildingTypes.channelA[BuildingTypes.typeSAlt][2] = 127;
		BuildingTypes.channelB[BuildingTypes.typeSAlt][2] = 89;
		BuildingTypes.channelA[BuildingTypes.typeTAlt][0] = 61;
		BuildingTypes.channelB[BuildingTypes.typeTAlt][0] = 106;
		BuildingTypes.channelA[BuildingTypes.typeTAlt][1] = 187;
		BuildingTypes.channelB[BuildingTypes.typeTAlt][1] = 145;
		BuildingTypes.channelA[BuildingTypes.typeTAlt][2] = 131;
		BuildingTypes.channelB[BuildingTypes.typeTAlt][2] = 71;
		BuildingTypes.channelA[BuildingTypes.typeUAlt][0] = 74;
		BuildingTypes.channelB[BuildingTypes.typeUAlt][0] = 10;
		BuildingTypes.channelA[BuildingTypes.typeUAlt][1] = 18;
		BuildingTypes.channelB[BuildingTypes.typeUAlt][1] = 120;
		BuildingTypes.channelA[BuildingTypes.typeUAlt][2] = 129;
		BuildingTypes.channelB[BuildingTypes.typeUAlt][2] = 120;
		BuildingTypes.channelA[BuildingTypes.typeVAlt][0] = 60;
		BuildingTypes.channelB[BuildingTypes.typeVAlt][0] = 63;
		BuildingTypes.channelA[BuildingTypes.typeVAlt][1] = 150;
		BuildingTypes.channelB[BuildingTypes.typeVAlt][1] = 108;
		BuildingTypes.channelA[BuildingTypes.typeVAlt][2] = 80;
		BuildingTypes.channelB[BuildingTypes.typeVAlt][2] = 143;
		BuildingTypes.channelA[BuildingTypes.typeXAlt][0] = 64;
		BuildingTypes.channelB[BuildingTypes.typeXAlt][0] = 60;
		BuildingTypes.channelA[BuildingTypes.typeXAlt][1] = 136;
		BuildingTypes.channelB[BuildingTypes.typeXAlt][1] = 93;
		BuildingTypes.channelA[BuildingTypes.typeXAlt][2] = 84;
		BuildingTypes.channelB[BuildingTypes.typeXAlt][2] = 128;
		BuildingTypes.channelA[BuildingTypes.typeAC][0] = 54;
		BuildingTypes.channelB[BuildingTypes.typeAC][0] = 15;
		BuildingTypes.channelA[BuildingTypes.typeAC][1] = 146;
		BuildingTypes.channelB[BuildingTypes.typeAC][1] = 49;
		BuildingTypes.channelA[BuildingTypes.typeAC][2] = 106;
		BuildingTypes.channelB[BuildingTypes.typeAC][2] = 83;
		BuildingTypes.channelA[BuildingTypes.typeAD][0] = 107;
		BuildingTypes.channelB[BuildingTypes.typeAD][0] = 44;
		BuildingTypes.channelA[BuildingTypes.typeAD][1] = 182;
		BuildingTypes.channelB[BuildingTypes.typeAD][1] = 74;
		BuildingTypes.channelA[BuildingTypes.typeAD][2] = 132;
		BuildingTypes.channelB[BuildingTypes.typeAD][2] = 120;
		BuildingTypes.channelA[BuildingTypes.typeAE2][0] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAE2][0] = 38;
		BuildingTypes.channelA[BuildingTypes.typeAE2][1] = 150;
		BuildingTypes.channelB[BuildingTypes.typeAE2][1] = 78;
		BuildingTypes.channelA[BuildingTypes.typeAE2][2] = 108;
		BuildingTypes.channelB[BuildingTypes.typeAE2][2] = 116;
		BuildingTypes.channelA[BuildingTypes.typeAF2][0] = 102;
		BuildingTypes.channelB[BuildingTypes.typeAF2][0] = 32;
		BuildingTypes.channelA[BuildingTypes.typeAF2][1] = 190;
		BuildingTypes.channelB[BuildingTypes.typeAF2][1] = 72;
		BuildingTypes.channelA[BuildingTypes.typeAF2][2] = 149;
		BuildingTypes.channelB[BuildingTypes.typeAF2][2] = 104;
		BuildingTypes.channelA[BuildingTypes.typeAG2][0] = 205;
		BuildingTypes.channelB[BuildingTypes.typeAG2][0] = 62;
		BuildingTypes.channelA[BuildingTypes.typeAG2][1] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAG2][1] = 82;
		BuildingTypes.channelA[BuildingTypes.typeAG2][2] = 109;
		BuildingTypes.channelB[BuildingTypes.typeAG2][2] = 115;
		BuildingTypes.channelA[BuildingTypes.typeAH][0] = 204;
		BuildingTypes.channelB[BuildingTypes.typeAH][0] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAH][1] = 40;
		BuildingTypes.channelB[BuildingTypes.typeAH][1] = 92;
		BuildingTypes.channelA[BuildingTypes.typeAH][2] = 123;
		BuildingTypes.channelB[BuildingTypes.typeAH][2] = 117;
		BuildingTypes.channelA[BuildingTypes.typeAI2][0] = 199;
		BuildingTypes.channelB[BuildingTypes.typeAI2][0] = 60;
		BuildingTypes.channelA[BuildingTypes.typeAI2][1] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAI2][1] = 126;
		BuildingTypes.channelA[BuildingTypes.typeAI2][2] = 133;
		BuildingTypes.channelB[BuildingTypes.typeAI2][2] = 162;
		BuildingTypes.channelA[BuildingTypes.typeAJ2][0] = 199;
		BuildingTypes.channelB[BuildingTypes.typeAJ2][0] = 60;
		BuildingTypes.channelA[BuildingTypes.typeAJ2][1] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAJ2][1] = 126;
		BuildingTypes.channelA[BuildingTypes.typeAJ2][2] = 133;
		BuildingTypes.channelB[BuildingTypes.typeAJ2][2] = 162;
		BuildingTypes.channelA[BuildingTypes.typeAK2][0] = 199;
		BuildingTypes.channelB[BuildingTypes.typeAK2][0] = 60;
		BuildingTypes.channelA[BuildingTypes.typeAK2][1] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAK2][1] = 126;
		BuildingTypes.channelA[BuildingTypes.typeAK2][2] = 133;
		BuildingTypes.channelB[BuildingTypes.typeAK2][2] = 162;
		BuildingTypes.channelA[BuildingTypes.typeAL2][0] = 199;
		BuildingTypes.channelB[BuildingTypes.typeAL2][0] = 60;
		BuildingTypes.channelA[BuildingTypes.typeAL2][1] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAL2][1] = 126;
		BuildingTypes.channelA[BuildingTypes.typeAL2][2] = 133;
		BuildingTypes.channelB[BuildingTypes.typeAL2][2] = 162;
		BuildingTypes.channelA[BuildingTypes.typeAo][0] = 175;
		BuildingTypes.channelB[BuildingTypes.typeAo][0] = 25;
		BuildingTypes.channelA[BuildingTypes.typeAo][1] = 47;
		BuildingTypes.channelB[BuildingTypes.typeAo][1] = 70;
		BuildingTypes.channelA[BuildingTypes.typeAo][2] = 97;
		BuildingTypes.channelB[BuildingTypes.typeAo][2] = 129;
		BuildingTypes.channelA[BuildingTypes.typeAp][0] = 175;
		BuildingTypes.channelB[BuildingTypes.typeAp][0] = 25;
		BuildingTypes.channelA[BuildingTypes.typeAp][1] = 47;
		BuildingTypes.channelB[BuildingTypes.typeAp][1] = 70;
		BuildingTypes.channelA[BuildingTypes.typeAp][2] = 97;
		BuildingTypes.channelB[BuildingTypes.typeAp][2] = 129;
		BuildingTypes.channelA[BuildingTypes.typeAq][0] = 106;
		BuildingTypes.channelB[BuildingTypes.typeAq][0] = 22;
		BuildingTypes.channelA[BuildingTypes.typeAq][1] = 38;
		BuildingTypes.channelB[BuildingTypes.typeAq][1] = 51;
		BuildingTypes.channelA[BuildingTypes.typeAq][2] = 89;
		BuildingTypes.channelB[BuildingTypes.typeAq][2] = 89;
		BuildingTypes.channelA[BuildingTypes.typeBe][0] = 60;
		BuildingTypes.channelB[BuildingTypes.typeBe][0] = 40;
		BuildingTypes.channelA[BuildingTypes.typeBe][1] = 100;
		BuildingTypes.channelB[BuildingTypes.typeBe][1] = 100;
		BuildingTypes.channelA[BuildingTypes.typeBe][2] = 40;
		BuildingTypes.channelB[BuildingTypes.typeBe][2] = 150;
		BuildingTypes.channelA[BuildingTypes.typeAr][0] = 106;
		BuildingTypes.channelB[BuildingTypes.typeAr][0] = 22;
		BuildingTypes.channelA[BuildingTypes.typeAr][1] = 38;
		BuildingTypes.channelB[BuildingTypes.typeAr][1] = 51;
		BuildingTypes.channelA[BuildingTypes.typeAr][2] = 89;
		BuildingTypes.channelB[BuildingTypes.typeAr][2] = 89;
		BuildingTypes.channelA[BuildingTypes.typeAt][0] = 98;
		BuildingTypes.channelB[BuildingTypes.typeAt][0] = 185;
		BuildingTypes.channelA[BuildingTypes.typeAt][1] = 252;
		BuildingTypes.channelB[BuildingTypes.typeAt][1] = 166;
		BuildingTypes.channelA[BuildingTypes.typeAt][2] = 220;
		BuildingTypes.channelB[BuildingTypes.typeAt][2] = 73;
		BuildingTypes.channelA[BuildingTypes.typeBa][0] = 371;
		BuildingTypes.channelB[BuildingTypes.typeBa][0] = 78;
		BuildingTypes.channelA[BuildingTypes.typeBa][1] = 191;
		BuildingTypes.channelB[BuildingTypes.typeBa][1] = 179;
		BuildingTypes.channelA[BuildingTypes.typeBa][2] = 421;
		BuildingTypes.channelB[BuildingTypes.typeBa][2] = 243;
		BuildingTypes.channelA[BuildingTypes.typeBb][0] = 200;
		BuildingTypes.channelB[BuildingTypes.typeBb][0] = 134;
		BuildingTypes.channelA[BuildingTypes.typeBb][1] = 455;
		BuildingTypes.channelB[BuildingTypes.typeBb][1] = 158;
		BuildingTypes.channelA[BuildingTypes.typeBb][2] = 313;
		BuildingTypes.channelB[BuildingTypes.typeBb][2] = 258;
		BuildingTypes.channelA[BuildingTypes.typeBc][0] = 345;
		BuildingTypes.channelB[BuildingTypes.typeBc][0] = 239;
		BuildingTypes.channelA[BuildingTypes.typeBc][1] = 442;
		BuildingTypes.channelB[BuildingTypes.typeBc][1] = 325;
		BuildingTypes.channelA[BuildingTypes.typeBc][2] = 207;
		BuildingTypes.channelB[BuildingTypes.typeBc][2] = 364;
		BuildingTypes.channelA[BuildingTypes.typeBd][0] = 215;
		BuildingTypes.channelB[BuildingTypes.typeBd][0] = 98;
		BuildingTypes.channelA[BuildingTypes.typeBd][1] = 452;
		BuildingTypes.channelB[BuildingTypes.typeBd][1] = 137;
		BuildingTypes.channelA[BuildingTypes.typeBd][2] = 315;
		BuildingTypes.channelB[BuildingTypes.typeBd][2] = 198;
		BuildingTypes.channelA[BuildingTypes.typeAv][0] = 39;
		BuildingTypes.channelB[BuildingTypes.typeAv][0] = 113;
		BuildingTypes.channelA[BuildingTypes.typeAv][1] = 151;
		BuildingTypes.channelB[BuildingTypes.typeAv][1] = 98;
		BuildingTypes.channelA[BuildingTypes.typeAv][2] = 91;
		BuildingTypes.channelB[BuildingTypes.typeAv][2] = 67;
		BuildingTypes.channelA[BuildingTypes.typeV2][0] = 80;
		BuildingTypes.channelB[BuildingTypes.typeV2][0] = 79;
		BuildingTypes.channelA[BuildingTypes.typeV2][1] = 196;
		BuildingTypes.channelB[BuildingTypes.typeV2][1] = 73;
		BuildingTypes.channelA[BuildingTypes.typeV2][2] = 140;
		BuildingTypes.channelB[BuildingTypes.typeV2][2] = 76;
		BuildingTypes.channelA[BuildingTypes.typeP][0] = 83;
		BuildingTypes.channelB[BuildingTypes.typeP][0] = 76;
		BuildingTypes.channelA[BuildingTypes.typeP][1] = 203;
		BuildingTypes.channelB[BuildingTypes.typeP][1] = 57;
		BuildingTypes.channelA[BuildingTypes.typeP][2] = 137;
		BuildingTypes.channelB[BuildingTypes.typeP][2] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAy][0] = 83;
		BuildingTypes.channelB[BuildingTypes.typeAy][0] = 76;
		BuildingTypes.channelA[BuildingTypes.typeAy][1] = 203;
		BuildingTypes.channelB[BuildingTypes.typeAy][1] = 57;
		BuildingTypes.channelA[BuildingTypes.typeAy][2] = 137;
		BuildingTypes.channelB[BuildingTypes.typeAy][2] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAz][0] = 83;
		BuildingTypes.channelB[BuildingTypes.typeAz][0] = 76;
		BuildingTypes.channelA[BuildingTypes.typeAz][1] = 203;
		BuildingTypes.channelB[BuildingTypes.typeAz][1] = 57;
		BuildingTypes.channelA[BuildingTypes.typeAz][2] = 137;
		BuildingTypes.channelB[BuildingTypes.typeAz][2] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAx][0] = 83;
		BuildingTypes.channelB[BuildingTypes.typeAx][0] = 76;
		BuildingTypes.channelA[BuildingTypes.typeAx][1] = 203;
		BuildingTypes.channelB[BuildingTypes.typeAx][1] = 57;
		BuildingTypes.channelA[BuildingTypes.typeAx][2] = 137;
		BuildingTypes.channelB[BuildingTypes.typeAx][2] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAw][0] = 97;
		BuildingTypes.channelB[BuildingTypes.typeAw][0] = 124;
		BuildingTypes.channelA[BuildingTypes.typeAw][1] = 158;
		BuildingTypes.channelB[BuildingTypes.typeAw][1] = 94;
		BuildingTypes.channelA[BuildingTypes.typeAw][2] = 65;
		BuildingTypes.channelB[BuildingTypes.typeAw][2] = 62;
		BuildingTypes.channelA[BuildingTypes.typeAA][0] = 103;
		BuildingTypes.channelB[BuildingTypes.typeAA][0] = 72;
		BuildingTypes.channelA[BuildingTypes.typeAA][1] = 80;
		BuildingTypes.channelB[BuildingTypes.typeAA][1] = 126;
		BuildingTypes.channelA[BuildingTypes.typeAA][2] = 49;
		BuildingTypes.channelB[BuildingTypes.typeAA][2] = 137;
		BuildingTypes.channelA[BuildingTypes.typeAO][0] = 42;
		BuildingTypes.channelB[BuildingTypes.typeAO][0] = 45;
		BuildingTypes.channelA[BuildingTypes.typeAO][1] = 108;
		BuildingTypes.channelB[BuildingTypes.typeAO][1] = 57;
		BuildingTypes.channelA[BuildingTypes.typeAO][2] = 71;
		BuildingTypes.channelB[BuildingTypes.typeAO][2] = 81;
		BuildingTypes.channelA[BuildingTypes.typeAP][0] = 99;
		BuildingTypes.channelB[BuildingTypes.typeAP][0] = 47;
		BuildingTypes.channelA[BuildingTypes.typeAP][1] = 33;
		BuildingTypes.channelB[BuildingTypes.typeAP][1] = 63;
		BuildingTypes.channelA[BuildingTypes.typeAP][2] = 75;
		BuildingTypes.channelB[BuildingTypes.typeAP][2] = 91;
		BuildingTypes.channelA[BuildingTypes.typeAQ][0] = 63;
		BuildingTypes.channelB[BuildingTypes.typeAQ][0] = 36;
		BuildingTypes.channelA[BuildingTypes.typeAQ][1] = 100;
		BuildingTypes.channelB[BuildingTypes.typeAQ][1] = 62;
		BuildingTypes.channelA[BuildingTypes.typeAQ][2] = 44;
		BuildingTypes.channelB[BuildingTypes.typeAQ][2] = 90;
		BuildingTypes.channelA[BuildingTypes.typeAR][0] = 209;
		BuildingTypes.channelB[BuildingTypes.typeAR][0] = 82;
		BuildingTypes.channelA[BuildingTypes.typeAR][1] = 176;
		BuildingTypes.channelB[BuildingTypes.typeAR][1] = 136;
		BuildingTypes.channelA[BuildingTypes.typeAR][2] = 163;
		BuildingTypes.channelB[BuildingTypes.typeAR][2] = 67;
		BuildingTypes.channelA[BuildingTypes.typeAS][0] = 137;
		BuildingTypes.channelB[BuildingTypes.typeAS][0] = 86;
		BuildingTypes.channelA[BuildingTypes.typeAS][1] = 61;
		BuildingTypes.channelB[BuildingTypes.typeAS][1] = 104;
		BuildingTypes.channelA[BuildingTypes.typeAS][2] = 97;
		BuildingTypes.channelB[BuildingTypes.typeAS][2] = 150;
		BuildingTypes.channelA[BuildingTypes.typeAT][0] = 96;
		BuildingTypes.channelB[BuildingTypes.typeAT][0] = 83;
		BuildingTypes.channelA[BuildingTypes.typeAT][1] = 69;
		BuildingTypes.channelB[BuildingTypes.typeAT][1] = 114;
		BuildingTypes.channelA[BuildingTypes.typeAT][2] = 136;
		BuildingTypes.channelB[BuildingTypes.typeAT][2] = 104;
		BuildingTypes.channelA[BuildingTypes.typeAU][0] = 109;
		BuildingTypes.channelB[BuildingTypes.typeAU][0] = 78;
		BuildingTypes.channelA[BuildingTypes.typeAU][1] = 55;
		BuildingTypes.channelB[BuildingTypes.typeAU][1] = 96;
		BuildingTypes.channelA[BuildingTypes.typeAU][2] = 91;
		BuildingTypes.channelB[BuildingTypes.typeAU][2] = 146;
		BuildingTypes.channelA[BuildingTypes.typeAV][0] = 43;
		BuildingTypes.channelB[BuildingTypes.typeAV][0] = 44;
		BuildingTypes.channelA[BuildingTypes.typeAV][1] = 102;
		BuildingTypes.channelB[BuildingTypes.typeAV][1] = 80;
		BuildingTypes.channelA[BuildingTypes.typeAV][2] = 65;
		BuildingTypes.channelB[BuildingTypes.typeAV][2] = 106;
		BuildingTypes.channelA[BuildingTypes.typeAW][0] = 104;
		BuildingTypes.channelB[BuildingTypes.typeAW][0] = 86;
		BuildingTypes.channelA[BuildingTypes.typeAW][1] = 151;
		BuildingTypes.channelB[BuildingTypes.typeAW][1] = 108;
		BuildingTypes.channelA[BuildingTypes.typeAW][2] = 117;
		BuildingTypes.channelB[BuildingTypes.typeAW][2] = 167;
		BuildingTypes.channelA[BuildingTypes.typeAX][0] = 114;
		BuildingTypes.channelB[BuildingTypes.typeAX][0] = 92;
		BuildingTypes.channelA[BuildingTypes.typeAX][1] = 200;
		BuildingTypes.channelB[BuildingTypes.typeAX][1] = 113;
		BuildingTypes.channelA[BuildingTypes.typeAX][2] = 139;
		BuildingTypes.channelB[BuildingTypes.typeAX][2] = 146;
		BuildingTypes.channelA[BuildingTypes.typeAY][0] = 82;
		BuildingTypes.channelB[BuildingTypes.typeAY][0] = 58;
		BuildingTypes.channelA[BuildingTypes.typeAY][1] = 147;
		BuildingTypes.channelB[BuildingTypes.typeAY][1] = 120;
		BuildingTypes.channelA[BuildingTypes.typeAY][2] = 92;
		BuildingTypes.channelB[BuildingTypes.typeAY][2] = 178;

		// pull each entry halfway towards the mean of its row
		for (int t = 0; t < n; ++t)
		{
			int sum0 = 0;
			int sum1 = 0;

			for (int c = 0; c < 3; ++c)
			{
				sum0 += BuildingTypes.channelA[t][c];
				sum1 += BuildingTypes.channelB[t][c];
			}

			for (int c = 0; c < 3; ++c)
			{
				// Java int division truncates toward zero. For typeAK channelA {159, 241, 119},
				// the sum is 519 and 519 / 6 = 86, giving 79+86 = 165, 120+86 = 206 and 59+86 =
				// 145. For typeIAlt channelB {-30, 111, 127}, the sum is 208, so the first entry
				// becomes -15 + 34 = 19.
				BuildingTypes.channelA[t][c] = BuildingTypes.channelA[t][c] / 2 + sum0 / 6;
				BuildingTypes.channelB[t][c] = BuildingTypes.channelB[t][c] / 2 + sum1 / 6;
			}
		}

	}

	/**
	 * Returns false for -1. Otherwise, when land is true it returns isLandTile(t), and when land
	 * is false it returns the opposite.
	 */
	public static boolean isValidTile(int t, boolean land)
	{
		if (t == -1)
		{
			return false;
		} else if (land)
		{
			return isLandTile(t);
		} else if (!isLandTile(t))
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean isLandTile(int t)
	{
		// The four ranges together cover 0 through 25, so this returns true for any value in 0..25
		// and false for negatives and anything from 26 up.
		return t == 25 || t == 24 || t >= 0 && t < 12 || t >= 12 && t <= 24;
	}

	public static boolean isWaterTile(int t)
	{
		// True for 0..11 and for 24 and 25, false for every other value.
		return t == 25 || t == 24 || t >= 0 && t < 12;
	}

	// Types below 12 use entry 1, 12..23 use entry 2, 24 and above use (type - 24)
	public static Color getTile(int tileType)
	{
		int ti = tileType;
		// The loop ends after at most two steps. 5 becomes 25 and stops, giving index 1. 15
		// becomes 26 and stops, giving index 2. 30 stops at once, giving index 6.
		while (true)
		{
			if (ti < 12)
			{
				ti = 25;
				continue;
			}
			if (ti >= 24)
			{
				break;
			}
			ti = 26;
		}

		ti -= 24;
		// A type whose index falls outside defaultTiles, such as 60 mapping to 36 with a shorter
		// table, is drawn as Color.BLACK.
		if (ti >= 0 && ti < defaultTiles.length)
		{
			return defaultTiles[ti];
		} else
		{
			return Color.BLACK;
		}
	}

	/**
	 * The first argument is never read. player fills slot 0, nobleCount counts it, battleMap
	 * changes where slot 0 may stand, and treasureHunt adds extra units of kinds 1 to 3.
	 */
	public static void generate(int ignored, Noble player, int nobleCount, boolean battleMap, boolean treasureHunt)
	{
		// 16 chunks per side, each chunk 8 by 8 cells of 12 pixels each. That makes 96 pixels per
		// chunk, the same size buildChunks cuts.
		mapSize = 16;
		PathFinder.initialize(16, mapSize);
		// pixelSize becomes 16 * 12 * 8 = 1536, so heightMap is 1536 by 1536.
		heightMap = new byte[pixelSize = mapSize * 12 * 8][pixelSize];
		viewX = 0;
		TileMap.viewY = 0;
		// unitCount and spawnCount both start at -1.
		unitCount = -1;
		spawnCount = -1;
		// s12 is the number of 12-pixel cells per side, 128 here, which is mapSize * 8.
		int s12 = pixelSize / 12;
		// xposX starts as a 0/1 land mask per cell and later holds each cell's tile index.
		// offsetsY holds signed coast distance. yposX and camerasX hold each cell's jittered point
		// in pixels.
		int[][] xposX = new int[s12][s12];
		int[][] offsetsY = new int[s12][s12];
		int[][] yposX = new int[s12][s12];
		int[][] camerasX = new int[s12][s12];
		int i;
		int goalTiles;

		// Every chunk starts as water (0) with no overlay (-1).
		terrain = new byte[mapSize][mapSize];
		overlay = new byte[mapSize][mapSize];

		for (i = 0; i < mapSize; ++i)
		{
			for (int j = 0; j < mapSize; ++j)
			{
				terrain[i][j] = 0;
				overlay[i][j] = -1;
			}
		}

		// grow a connected group of land chunks from a random seed
		int minTiles = mapSize * mapSize / 3;
		// minTiles is 256 / 3 = 85, so the goal is 85 + 16 / 2 = 93 land chunks, the seed
		// included.
		goalTiles = minTiles + mapSize / 2;
		// Chunk coordinates are drawn from 1 to mapSize - 2, so the outer ring of chunks stays
		// water. Later placement code relies on this when it reads the four neighbours without
		// bounds checks.
		i = Utils.randomInRange(1, mapSize - 2);
		int rx = Utils.randomInRange(1, mapSize - 2);
		terrain[i][rx] = (byte) Utils.randomInRange(2, 4);
		--goalTiles;

		while (goalTiles > 0)
		{
			i = Utils.randomInRange(1, mapSize - 2);
			rx = Utils.randomInRange(1, mapSize - 2);
			// Only an empty chunk that touches existing land through one of its four side
			// neighbours becomes land, so all land chunks form one connected group.
			if (terrain[i][rx] <= 0)
			{
				boolean ok = false;

				for (int k = 0; k < 8; k += 2)
				{
					int tmpX = i + GameTables.neighborDx[k];
					int tmpY = rx + GameTables.neighborDy[k];
					if (tmpX >= 0 && tmpY >= 0 && tmpX < mapSize && tmpY < mapSize && terrain[tmpX][tmpY] > 0)
					{
						ok = true;
						break;
					}
				}

				if (ok)
				{
					terrain[i][rx] = (byte) Utils.randomInRange(2, 4);
					--goalTiles;
				}
			}
		}

		// Marks 42 random cells (85 / 2) as land anywhere on the grid, whatever their chunk, as
		// extra seeds for the growth pass below.
		goalTiles = minTiles / 2;

		while (goalTiles > 0)
		{
			i = Utils.randomInRange(0, s12 - 1);
			rx = Utils.randomInRange(0, s12 - 1);
			if (xposX[i][rx] == 0)
			{
				xposX[i][rx] = 1;
				--goalTiles;
			}
		}

		// mark the centre of each land chunk and the links to neighbouring land chunks
		for (i = 0; i < s12; ++i)
		{
			for (rx = 0; rx < s12; ++rx)
			{
				// cy and cx give the chunk of the current cell. For a land chunk, the 3 by 3 block
				// at offsets 3..5 is set, plus a bar of the same width toward each side neighbour
				// that is land. For chunk (2, 5), baseY is 16 and baseX is 40, so the centre block
				// covers rows 19..21 and columns 43..45.
				int cy = i / 8;
				int cx = rx / 8;
				if (terrain[cy][cx] > 0)
				{
					int baseY = cy << 3;
					int baseX = cx << 3;

					int yyp;
					int xxp;
					for (yyp = 0; yyp <= 2; ++yyp)
					{
						for (xxp = 0; xxp <= 2; ++xxp)
						{
							xposX[yyp + baseY + 3][xxp + baseX + 3] = 1;
						}
					}

					// Offsets 0..2 on the upper side meet the neighbour's offsets 5..7 on its
					// lower side, so two adjacent land chunks get a continuous 3-cell-wide strip
					// between their centres.
					if (cy > 0 && terrain[cy - 1][cx] > 0)
					{
						for (yyp = 0; yyp < 3; ++yyp)
						{
							for (xxp = 0; xxp <= 2; ++xxp)
							{
								xposX[yyp + baseY][xxp + baseX + 3] = 1;
							}
						}
					}

					if (cy < mapSize - 1 && terrain[cy + 1][cx] > 0)
					{
						for (yyp = 5; yyp < 8; ++yyp)
						{
							for (xxp = 0; xxp <= 2; ++xxp)
							{
								xposX[yyp + baseY][xxp + baseX + 3] = 1;
							}
						}
					}

					if (cx > 0 && terrain[cy][cx - 1] > 0)
					{
						for (yyp = 0; yyp <= 2; ++yyp)
						{
							for (xxp = 0; xxp < 3; ++xxp)
							{
								xposX[yyp + baseY + 3][xxp + baseX] = 1;
							}
						}
					}

					if (cx < mapSize - 1 && terrain[cy][cx + 1] > 0)
					{
						for (yyp = 0; yyp <= 2; ++yyp)
						{
							for (xxp = 5; xxp < 8; ++xxp)
							{
								xposX[yyp + baseY + 3][xxp + baseX] = 1;
							}
						}
					}
				}
			}
		}

		// Goal of 85 * 64 * 3 / 5 = 3264 more land cells.
		goalTiles = minTiles * 64 * 3 / 5;

		// cells with more set neighbours are more likely to be set
		while (goalTiles > 0)
		{
			i = Utils.randomInRange(0, s12 - 1);
			rx = Utils.randomInRange(0, s12 - 1);
			if (xposX[i][rx] == 0)
			{
				int ct = 0;

				for (int k = 0; k < 8; ++k)
				{
					int tmpX = i + GameTables.neighborDx[k];
					int tmpY = rx + GameTables.neighborDy[k];
					if (tmpX >= 0 && tmpY >= 0 && tmpX < s12 && tmpY < s12 && xposX[tmpX][tmpY] > 0)
					{
						++ct;
					}
				}

				// ct is raised to the fourth power and compared with a draw from 1 to 256. Four or
				// more set neighbours always succeed. Three succeed with 81 in 256, two with 16,
				// one with 1, and zero never. Growth therefore stays next to existing land and
				// favours filling gaps.
				ct *= ct;
				ct *= ct;
				if (Utils.randomInRange(1, 256) <= ct)
				{
					xposX[i][rx] = 1;
					--goalTiles;
				}
			}
		}

		for (i = 0; i < s12; ++i)
		{
			for (rx = 0; rx < s12; ++rx)
			{
				if (xposX[i][rx] == 0)
				{
					// -100 for water and 100 for land are sentinels beyond any distance the passes
					// below write, so cells those passes never reach keep the sentinel.
					offsetsY[i][rx] = -100;
				} else
				{
					offsetsY[i][rx] = 100;
				}
			}
		}

		int y;
		int x;
		int k;
		boolean ok;

		// distance from the coast, negative at sea
		for (goalTiles = 1; goalTiles >= -10; --goalTiles)
		{
			for (i = 0; i < s12; ++i)
			{
				for (rx = 0; rx < s12; ++rx)
				{
					if (offsetsY[i][rx] < goalTiles)
					{
						ok = false;

						for (k = 0; k < 8; k += 2)
						{
							x = i + GameTables.neighborDx[k];
							y = rx + GameTables.neighborDy[k];
							if (x >= 0 && y >= 0 && x < s12 && y < s12 && offsetsY[x][y] >= goalTiles)
							{
								ok = true;
								break;
							}
						}

						if (ok)
						{
							offsetsY[i][rx] = goalTiles - 1;
						}
					}
				}
			}
		}

		// The same stepping runs inland. Pass g gives each land cell above g that touches a cell
		// at or below g the value g + 1. Coastal land becomes 1 and depth rises up to 15, while
		// deeper land keeps 100.
		for (goalTiles = 0; goalTiles <= 14; ++goalTiles)
		{
			for (i = 0; i < s12; ++i)
			{
				for (rx = 0; rx < s12; ++rx)
				{
					if (offsetsY[i][rx] > goalTiles)
					{
						ok = false;

						for (k = 0; k < 8; k += 2)
						{
							x = i + GameTables.neighborDx[k];
							y = rx + GameTables.neighborDy[k];
							if (x >= 0 && y >= 0 && x < s12 && y < s12 && offsetsY[x][y] <= goalTiles)
							{
								ok = true;
								break;
							}
						}

						if (ok)
						{
							offsetsY[i][rx] = goalTiles + 1;
						}
					}
				}
			}
		}

		for (i = 0; i < s12; ++i)
		{
			for (rx = 0; rx < s12; ++rx)
			{
				// Adds -1, 0 or +1, then clamps water to at most 0 and land to at least 1, so the
				// jitter never changes which side of the coast a cell is on.
				if (offsetsY[i][rx] <= 0)
				{
					offsetsY[i][rx] = Utils.min(0, offsetsY[i][rx] + Utils.randomInRange(0, 2) - 1);
				} else
				{
					offsetsY[i][rx] = Utils.max(1, offsetsY[i][rx] + Utils.randomInRange(0, 2) - 1);
				}
			}
		}

		for (i = 0; i < s12; ++i)
		{
			for (rx = 0; rx < s12; ++rx)
			{
				// Each cell's point lies somewhere inside its own 12-pixel square. For cell (2,
				// 3), for example, the point's row falls in 24..35 and its column in 36..47.
				yposX[i][rx] = Utils.randomInRange(0, 11) + i * 12;
				camerasX[i][rx] = Utils.randomInRange(0, 11) + rx * 12;
				// Shifts the distance by 11 and clamps it to 0..26. Water, at 0 and below, maps to
				// 0..11, and land, at 1 and above, maps to 12..26. Coastal water 0 gives 11,
				// coastal land 1 gives 12, and both sentinels clamp to 0 or 26.
				xposX[i][rx] = offsetsY[i][rx] + 11;
				if (xposX[i][rx] < 0)
				{
					xposX[i][rx] = 0;
				} else if (xposX[i][rx] > 26)
				{
					xposX[i][rx] = 26;
				}
			}
		}

		// each pixel takes the value of the nearest jittered cell point
		for (i = 0; i < pixelSize; ++i)
		{
			for (rx = 0; rx < pixelSize; ++rx)
			{
				// Searches only the 3 by 3 cells around the pixel's own cell, which is enough
				// because every point stays inside its cell. Because the test uses a strict <, the
				// first cell scanned wins a tie.
				y = i / 12;
				x = rx / 12;
				int y0 = Utils.max(0, y - 1);
				int x0 = Utils.max(0, x - 1);
				int y1 = Utils.min(s12 - 1, y + 1);
				int x1 = Utils.min(s12 - 1, x + 1);
				int miniD = Integer.MAX_VALUE;
				int minX = x0;
				int minY = y0;

				for (int yp = y0; yp <= y1; ++yp)
				{
					for (int xp = x0; xp <= x1; ++xp)
					{
						int dy = yposX[yp][xp] - i;
						int dx = camerasX[yp][xp] - rx;
						int d = dy * dy + dx * dx;
						if (d < miniD)
						{
							miniD = d;
							minX = xp;
							minY = yp;
						}
					}
				}

				// The value is within 0..26, so the byte cast keeps it intact, and it indexes
				// tileTypes directly in buildChunks.
				heightMap[i][rx] = (byte) xposX[minY][minX];
			}
		}

		// Needs tileTypes from initTiles, because every heightMap value is looked up in it.
		buildChunks();
		int ac = 0;
		if (treasureHunt)
		{
			// The number of extra treasure-hunt units is drawn from bounds in two TradeTables
			// arrays indexed by CityState.regionIndex; it stays 0 otherwise.
			ac = Utils.randomInRange(TradeTables.rarityTiers[CityState.regionIndex], TradeTables.sliceSteps[CityState.regionIndex]);
		}

		UnitManager.busy = false;
		// There are 20 fixed slots, so nobleCount plus ac must not exceed 20.
		UnitManager.units = new Noble[20];
		UnitManager.unitCount = nobleCount + ac;
		// queuedCount counts only the nobles; unitCount also includes the treasure-hunt units.
		UnitManager.queuedCount = nobleCount;

		for (i = 0; i < nobleCount; ++i)
		{
			Noble n;
			if (i == 0)
			{
				n = player;
			} else
			{
				// k is the number of slots filled so far. The name, title, city and shield checks
				// compare only against these slots.
				k = i;
				int rank = Utils.randomInRange(1, 4);
				// A draw from 0 to 4 above 1 means 2, 3 or 4, so three of the five equally likely
				// values give male.
				boolean male = Utils.randomInRange(0, 4) > 1;

				// A duplicate name loops back here for a new name. Title and city name repeat
				// inside their own do-while loops until they too are unused.
				while (true)
				{
					String name = ColorMap.generateName(1, male);
					ok = false;

					for (x = 0; x < k; ++x)
					{
						if (UnitManager.units[x].name.equals(name))
						{
							ok = true;
							break;
						}
					}

					if (!ok)
					{
						String title;
						do
						{
							title = ColorMap.generateTitle(male);
							ok = false;

							for (y = 0; y < k; ++y)
							{
								if (UnitManager.units[y].title.equals(title))
								{
									ok = true;
									break;
								}
							}
						} while (ok);

						String cityName;
						do
						{
							cityName = ColorMap.generateCityName();
							ok = false;

							for (y = 0; y < k; ++y)
							{
								if (UnitManager.units[y].cityName.equals(cityName))
								{
									ok = true;
									break;
								}
							}
						} while (ok);

						int col1;
						int col2;
						do
						{
							// Icon values: x is drawn from 0..59, and y from either 0..23 or
							// 24..123 on a coin flip, so both ranges are equally likely whatever
							// their sizes.
							x = Utils.randomInRange(0, 59);
							if (Utils.randomInRange(0, 1) == 0)
							{
								y = Utils.randomInRange(0, 23);
							} else
							{
								y = Utils.randomInRange(24, 123);
							}

							col1 = Utils.randomInRange(0, 9);

							// exactly one of the two values must be below 2
							while ((col2 = Utils.randomInRange(0, 9)) <= 1 && col1 <= 1 || col2 >= 2 && col1 >= 2)
							{
							}

							// Only kind 0 shields are compared, and only by their colour pair, so
							// two nobles can share x and y but not col1 and col2.
							ok = false;

							for (int j = 0; j < k; ++j)
							{
								ShieldIcon icon = UnitManager.units[j].shield;
								if (icon.kind == 0 && col1 == icon.color && col2 == icon.overlay)
								{
									ok = true;
									break;
								}
							}
						} while (ok);

						// rank - 1 clamped at 0 turns the rank of 1..4 into 0..3. The last
						// argument comes from TradeTables bounds for the current region.
						n = new Noble(0, name, title, cityName, new ShieldIcon(0, x, y, col1, col2),
								FaceSprite.create(col1, col2, 0, male), Utils.max(0, rank - 1),
								Utils.randomInRange(TradeTables.offsets[CityState.regionIndex], TradeTables.windows[CityState.regionIndex]));
						break;
					}
				}
			}

			UnitManager.units[i] = n;
		}

		// Adds up to one unit each of kinds 1, 2 and 3. A pick whose kind already exists falls
		// through to kind 3 when that one is still missing; otherwise the loop draws again. The
		// loop ends only when ac reaches 0, so it depends on ac being at most 3.
		if (treasureHunt)
		{
			boolean createdFirst = false;
			boolean createdSecond = false;
			boolean createdThird = false;

			while (ac > 0)
			{
				int pick;
				if ((pick = Utils.randomInRange(0, 2)) == 0 && !createdFirst)
				{
					UnitManager.units[nobleCount] = Noble.create(1);
					--ac;
					// This nobleCount is the local parameter; incrementing it moves the next extra
					// unit into the next free slot.
					++nobleCount;
					createdFirst = true;
				} else if (pick == 1 && !createdSecond)
				{
					UnitManager.units[nobleCount] = Noble.create(2);
					--ac;
					++nobleCount;
					createdSecond = true;
				} else if (!createdThird)
				{
					UnitManager.units[nobleCount] = Noble.create(3);
					--ac;
					++nobleCount;
					createdThird = true;
				}
			}
		}

		// place every noble; start over when one cannot reach the first
		do
		{
			ok = false;
			i = 0;

			// The label lets a successful placement jump straight to the next unit from inside the
			// nested retry loop.
			placement:
			while (i < UnitManager.unitCount)
			{
				while (true)
				{
					boolean okay = false;
					// k is the chunk row and x the column, drawn away from the border ring, so k ±
					// 1 and x ± 1 stay inside terrain without bounds checks.
					k = Utils.randomInRange(1, mapSize - 2);
					x = Utils.randomInRange(1, mapSize - 2);
					if (terrain[k][x] > 0)
					{
						// Only the player on a non-battle map gets a chunk whose four side
						// neighbours are all land. Every other unit, and the player on a battle
						// map, needs at least one water side neighbour.
						if (!battleMap && i == 0)
						{
							// inland spot: all four neighbours are land
							okay = true;

							for (int j = 0; j < 8; j += 2)
							{
								int ny = k + GameTables.neighborDx[j];
								int nx = x + GameTables.neighborDy[j];
								if (terrain[ny][nx] <= 0)
								{
									okay = false;
									break;
								}
							}
						} else
						{
							// coastal spot: at least one neighbour is water
							for (int j = 0; j < 8; j += 2)
							{
								int ny = k + GameTables.neighborDx[j];
								int nx = x + GameTables.neighborDy[j];
								if (terrain[ny][nx] <= 0)
								{
									okay = true;
									break;
								}
							}
						}
					}

					if (okay)
					{
						boolean tooClose = false;

						// Rejects any chunk within one row and one column of an earlier unit,
						// diagonals included. With a unit at (5, 5), the chunk (6, 4) is refused
						// and (7, 5) is allowed.
						for (int ii = 0; ii < i; ++ii)
						{
							int dx = Math.abs(k - UnitManager.units[ii].landValue);
							int dy = Math.abs(x - UnitManager.units[ii].troops);
							if (dx <= 1 && dy <= 1)
							{
								tooClose = true;
								break;
							}
						}

						if (!tooClose)
						{
							// landValue stores the chunk row, troops the column, and castle the
							// path to unit 0. Unit 0 keeps a null castle.
							UnitManager.units[i].landValue = k;
							UnitManager.units[i].troops = x;
							UnitManager.units[i].castle = null;
							if (i != 0)
							{
								PathFinder p;
								// Checks that a path exists from the new chunk to unit 0's chunk.
								// When it does not, ok is set and the whole placement restarts
								// from slot 0 with fresh random chunks for every unit, the player
								// included.
								if ((p = PathFinder.findPath(k, x, UnitManager.units[0].landValue, UnitManager.units[0].troops, true))
										== null)
								{
									ok = true;
									break;
								}

								UnitManager.units[i].castle = p;
							}

							++i;
							continue placement;
						}
					}
				}
				// Reached only after a failed path search; it leaves the placement loop so that
				// the do-while runs again.
				break;
			}
		} while (ok);

		for (i = 0; i < mapSize; ++i)
		{
			for (rx = 0; rx < mapSize; ++rx)
			{
				// Bounds are checked here because this scan covers border chunks too. Decorations
				// are written during the scan, so a later chunk that sees one in its eight
				// neighbours is skipped, which keeps water decorations apart except for the pairs
				// written below.
				if (terrain[i][rx] <= 0 && overlay[i][rx] == -1)
				{
					ok = false;

					for (k = 0; k < 8; ++k)
					{
						x = i + GameTables.neighborDx[k];
						y = rx + GameTables.neighborDy[k];
						if (x >= 0 && y >= 0 && x < mapSize && y < mapSize
								&& (overlay[x][y] != -1 || terrain[x][y] > 0))
						{
							ok = true;
							break;
						}
					}

					if (!ok && Utils.randomInRange(1, 6) == 1)
					{
						// A draw from 1 to 3, halved, gives 0, 1 or 1. If the chunk below is also
						// water, a draw from 0 to 4, halved, gives 0, 0, 1, 1 or 2 instead. Half
						// the time 4 is added and 6 becomes 7, so the possible codes are 0, 1, 2,
						// 4, 5 and 7.
						k = Utils.randomInRange(1, 3) / 2;
						if (i < mapSize - 1 && terrain[i + 1][rx] <= 0)
						{
							k = Utils.randomInRange(0, 4) / 2;
						}

						if (Utils.randomInRange(0, 1) == 0)
						{
							k += 4;
							if (k == 6)
							{
								k = 7;
							}
						}

						overlay[i][rx] = (byte) k;
						// Code 2, and 7 made from it, can only come from the branch where the
						// chunk below exists and is water. That makes i + 1 in range, and the
						// lower half receives 3 or 6.
						if (k == 2)
						{
							overlay[i + 1][rx] = (byte) (k + 1);
						} else if (k == 7)
						{
							overlay[i + 1][rx] = (byte) (k - 1);
						}
					}
				}
			}
		}

		for (i = 0; i < mapSize; ++i)
		{
			for (rx = 0; rx < mapSize; ++rx)
			{
				// One land chunk in eight gets a decoration from 8 to 10, except where a placed
				// unit's landValue and troops match the chunk.
				if (terrain[i][rx] > 0 && Utils.randomInRange(1, 8) == 1)
				{
					ok = false;

					for (k = 0; k < UnitManager.unitCount; ++k)
					{
						if (UnitManager.units[k].landValue == i && UnitManager.units[k].troops == rx)
						{
							ok = true;
							break;
						}
					}

					if (!ok)
					{
						x = Utils.randomInRange(8, 10);
						overlay[i][rx] = (byte) x;
					}
				}
			}
		}
	}

	/**
	 * Cuts heightMap into mapSize by mapSize textures of 96 by 96 pixels. Chunk (y, x) covers
	 * pixel rows y*96 to y*96+95 and columns x*96 to x*96+95. This needs heightMap to be mapSize *
	 * 96 on each side and holds only values inside tileTypes.
	 */
	public static void buildChunks()
	{
		chunks = new Texture2[mapSize][mapSize];
		Color[][] data = new Color[96][96];
		int yPos = 0;

		for (int y = 0; y < mapSize; ++y)
		{
			int xPos = 0;

			for (int x = 0; x < mapSize; ++x)
			{
				int yp = yPos;

				for (int yy = 0; yy < 96; ++yy)
				{
					int xp = xPos;

					for (int xx = 0; xx < 96; ++xx)
					{
						// The heightMap value selects a colour, so any value outside 0..26 would
						// index past the 27-entry tileTypes.
						data[yy][xx] = tileTypes[heightMap[yp][xp]];
						++xp;
					}

					++yp;
				}

				chunks[y][x] = new Texture2(96, 96, data, 1, 1);
				xPos += 96;
			}

			yPos += 96;
		}

	}

	/**
	 * Fills 27 entries, one for each tile index 0..26 that generate can write. Several indices
	 * share a single Color object: 1..7, 8..9, 10..11, 12..15, 16..19, 20..22 and 23..25, while 0
	 * and 26 each have their own.
	 */
	public static void initTiles()
	{
		tileTypes = new Color[27];
		tileTypes[0] = Color.fromInts(30, 150, 150, 128);
		tileTypes[1] = Color.fromInts(80, 180, 180, 128);

		for (int i = 2; i <= 7; ++i)
		{
			tileTypes[i] = tileTypes[1];
		}

		tileTypes[8] = Color.fromInts(130, 210, 210, 128);
		tileTypes[9] = tileTypes[8];
		tileTypes[10] = Color.fromInts(180, 240, 240, 128);
		tileTypes[11] = tileTypes[10];
		tileTypes[12] = Color.fromInts(10, 40, 0, 100);
		tileTypes[13] = tileTypes[12];
		tileTypes[14] = tileTypes[12];
		tileTypes[15] = tileTypes[12];
		tileTypes[16] = Color.fromInts(15, 40, 0, 75);
		tileTypes[17] = tileTypes[16];
		tileTypes[18] = tileTypes[16];
		tileTypes[19] = tileTypes[16];
		tileTypes[20] = Color.fromInts(20, 40, 0, 50);
		tileTypes[21] = tileTypes[20];
		tileTypes[22] = tileTypes[20];
		tileTypes[23] = Color.fromInts(25, 40, 0, 25);
		tileTypes[24] = tileTypes[23];
		tileTypes[25] = tileTypes[23];
		tileTypes[26] = Color.fromInts(30, 40, 0, 0);
	}

	public static void clampView(int x, int y)
	{
		int xMin = 0;
		int yMin = 0;
		// The scrollable area is the map plus 192 pixels, which is 1728 when pixelSize is 1536.
		int xMax = pixelSize + 192;
		int yMax = xMax;
		// When the display is at least as wide as that area, the map is centred with a negative
		// origin. A width of 1920 gives viewX = -(1920 - 1728) / 2 = -96, and the requested x is
		// ignored.
		if (GameDisplay.virtualWidth >= xMax)
		{
			TileMap.viewX = -(GameDisplay.virtualWidth - xMax) / 2;
		} else
		{
			TileMap.viewX = x;
			// Otherwise x is clamped into 0..xMax - width. With width 800, x = 1000 becomes 928
			// because 1000 + 800 passes 1728, and x = -5 becomes 0.
			if (x < xMin)
			{
				TileMap.viewX = xMin;
			} else if (TileMap.viewX + GameDisplay.virtualWidth > xMax)
			{
				TileMap.viewX = xMax - GameDisplay.virtualWidth;
			}
		}

		// The vertical case uses the same rules with virtualHeight, and its limit equals the
		// horizontal one because the map is square.
		if (GameDisplay.virtualHeight >= yMax)
		{
			TileMap.viewY = -(GameDisplay.virtualHeight - yMax) / 2;
		} else
		{
			TileMap.viewY = y;
			if (y < yMin)
			{
				TileMap.viewY = yMin;
			} else if (TileMap.viewY + GameDisplay.virtualHeight > yMax)
			{
				TileMap.viewY = yMax - GameDisplay.virtualHeight;
			}
		}

	}

	/**
	 * Writes mapSize, terrain, overlay, the full heightMap, the unit count, every unit from slot 1
	 * on, queuedCount and busy. Anything reading this data must use the same order.
	 */
	public static void writeState(ByteStream bs)
	{
		bs.writeInt(mapSize);
		bs.writeByteArrays(terrain, mapSize, mapSize);
		bs.writeByteArrays(overlay, mapSize, mapSize);
		bs.writeByteArrays(heightMap, pixelSize, pixelSize);
		// The count written includes slot 0, but slot 0's data is not written by the loop.
		bs.writeInt(UnitManager.unitCount);

		for (int i = 0; i < UnitManager.unitCount; ++i)
		{
			if (i != 0)
			{
				UnitManager.units[i].writeTo(bs);
			}
		}

		bs.writeInt(UnitManager.queuedCount);
		bs.writeBoolean(UnitManager.busy);
	}
}
