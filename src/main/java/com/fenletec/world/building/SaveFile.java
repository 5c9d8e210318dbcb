package com.fenletec.world.building;

import com.fenletec.engine.FileBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One of the player's saved games, as shown in the load-game screen.
 */
public final class SaveFile implements Comparable {
    /** The basic data in the file: who ruled how much of what. */
    public Noble info;
    /** Human-readable "name of city, month, year" line shown in the save list. */
    public String title;
    /** Time of save, as "hour:minute day month, year". */
    public String clockText;
    /** Where to load this game from, should it be chosen. */
    public String filePath;
    /** Saves with more recent timestamps compare as smaller. */
    private long timestamp;
    private boolean autosave;
    /** False for saves from a version we can't read. */
    private boolean valid;
    /** Sorts a list of {@link SaveFile}s by date, most recent first. */
    private static Comparator timeOrder = new SaveFileComparator();

    /**
     * Lists every ".hls" file in the user directory and returns the readable ones, most recent
     * first. The devMode flag is not read here.
     */
    public static ArrayList listSaves(String userDir, boolean devMode) {
        ArrayList phases;
        phases = FileBuffer.listFiles(userDir, ".hls");
        ArrayList result;
        result = new ArrayList();
        for (String savePath : (ArrayList<String>)phases) {
            SaveFile sf;
            sf = new SaveFile(savePath);
            // Files whose version is below 27 stay out of the list; their other fields are never
            // filled in.
            if (sf.valid == true) result.add(sf);
        }
        // timeOrder calls compareTo, which puts larger timestamps first, so the newest save comes
        // out at index 0.
        Collections.sort(result, timeOrder);
        return result;
    }

    /** Reads one saved file and summarizes what to show of it in the save list. */
    private SaveFile(String path) {
        // See if the file is readable
        filePath = path;
        FileBuffer is;
        is = FileBuffer.load(filePath);
        int version;
        version = is.readInt();
        // Versions below 27 return before anything else is read, leaving info, title, clockText
        // and timestamp unset.
        if (version < 27) {
            valid = false; // Save file made with obsolete engine version
            return; // cannot be read
        }
        valid = true;

        // Noble reads its part of the stream first, so the clock fields below come only after it,
        // in this fixed order.
        info = new Noble(is, version);

        // Convert time into single integer for sorting purposes
        long month;     month   = is.readInt();
        long day;       day     = is.readInt();
        long year;      year    = is.readInt();
        long hour;      hour    = is.readInt();
        long minute;    minute  = is.readInt();
        long second;    second  = is.readInt();
        int dateMonth;  dateMonth = is.readInt();
        int dateYear;   dateYear = is.readInt();
        autosave = is.readBoolean();

        // Describe city, etc.
        title = info.name + " of " + info.cityName + " " + GameTables.monthName(dateMonth).substring(0,3) + ", " + dateYear;
        if (autosave) title = title + " (autosave)";
        // Mixed-radix count that treats every month as 31 days; it is only used for ordering, so
        // gaps are harmless. For example, 1 Feb at 00:00:00 is 31*86400 seconds past 1 Jan at
        // 00:00:00.
        timestamp = second + 60 * (minute + 60 * (hour + 24 * (day + 31 * (month + 12 * year))));

        // The hour is padded with a space and the minute with a zero, so 9:05 reads " 9:05".
        String hourSt;      hourSt = Long.toString(hour);       if (hourSt.length() < 2)    hourSt = " " + hourSt;
        String minuteSt;    minuteSt = Long.toString(minute);   if (minuteSt.length() < 2)  minuteSt = "0" + minuteSt;
        clockText = hourSt + ":" + minuteSt + " " + day + " " + GameTables.monthName((int)month).substring(0,3) + ", " + year;
    }

    @Override
    public final int compareTo(Object bObj) {
        SaveFile b = (SaveFile)bObj;
        long timeB = b.timestamp;
        // Reversed order: the save with the larger timestamp sorts first.
        if (timeB > this.timestamp) return +1;
        if (this.timestamp > timeB) return -1;
        return 0;
    }
}
