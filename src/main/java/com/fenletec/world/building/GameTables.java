/*
 * Static lookup tables and shared UI text for the game, held as public static fields that any
 * class can read and, where not final, overwrite. Final arrays hold fixed numbers indexed by
 * direction, tier or level. The other fields stay null until an init method fills them: colours
 * and random event slots, appeal panels, culture, limit and trade panels, translated label arrays,
 * and the category list. Each getter or formatter that reads such a field needs its init method to
 * have run first, or it fails with a NullPointerException. The remaining static helpers turn
 * numbers into text, percentages, bands and directions.
 */
package com.fenletec.world.building;

import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.engine.Color;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;
import com.fenletec.ui.TextPanel;

import java.util.ArrayList;

/**
 * Every member is static, so this is one global store; a write to a non-final field or to an
 * element of any array is seen by all readers.
 */
public final class GameTables {

    public static int startingFunds = 400;
    public static int fontSize = 16;
    public static final int[] ticksPerSpeed = {0, 1, 2, 3};
    /**
     * Pixel offsets per direction index 0..7, read as (hexOffsetX[i], hexOffsetY[i]); index i and
     * i+4 are exact negatives, e.g. index 1 is (72, 0) and index 5 is (-72, 0).
     */
    public static final float[] hexOffsetX = {36, 72, 36, 0, -36, -72, -36, 0};
    public static final float[] hexOffsetY = {-18, 0, 18, 36, 18, 0, -18, -36};
    /**
     * Unit steps for direction indices 0..7, where index i+4 is the negation of index i; index 8
     * is (0, 0), which directionBetween never returns because it scans only 0..7.
     */
    public static final int[] neighborDx = {0, 1, 1, 1, 0, -1, -1, -1, 0};
    public static final int[] neighborDy = {-1, -1, 0, 1, 1, 1, 0, -1, 0};
    /**
     * Maps each direction i to (i + 4) % 8, the index whose neighbour step is the negation of step
     * i.
     */
    public static final int[] oppositeDirection = {4, 5, 6, 7, 0, 1, 2, 3};
    /**
     * The ortho and adjacent pairs hold the same four unit steps in different orders, so an index
     * taken from one table points to a different neighbour in the other.
     */
    public static final int[] orthoDx = {0, 0, 1, -1};
    public static final int[] orthoDy = {1, -1, 0, 0};
    public static final int[] adjacentDx = {1, -1, 0, 0};
    public static final int[] adjacentDy = {0, 0, 1, -1};
    public static final int[] pathStepTable = {0, 1, 2, 3, 2, 1, 0, 4};
    public static final boolean[] firstGroupFlags = {true, true, true, false, false, false, false, true};
    public static final boolean[] secondGroupFlags = {true, true, true, true, false, false, false, true};
    /**
     * Ticks a person takes to walk one tile, by speed class (slowest first, one per speed label)
     * and, for porters, by logistics tech level 0..3.
     */
    public static final int[] speeds = {32, 24, 20, 16, 12, 10, 8};
    public static final int[] porterSpeeds = {16, 14, 12, 10};
    /** Tiles a raider may roam from its camp's origin on each axis; camps spawn within 4. */
    public static final int raiderRange = 8;
    public static int screenWidth = 1024;
    public static int screenHeight = 480;
    public static final double[] priceScales = {1.0, 0.8, 0.7};
    public static final double[] growthScales = {1.25, 1.1, 1.0, 0.9};
    public static final double[] rateScales = {0.5, 0.75, 1.0, 1.5, 2.0};
    public static final int[] tileKinds = {2, 2, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 0, 0, 0, 2, 3, 0, 2, 3, 2, 0, 2, 2, 2};
    /**
     * Index 0 of each limit table is shown as the no-limit button, so only entries from index 1 on
     * appear as numbers, e.g. largeLimitButtons[3] shows 24.
     */
    public static final int[] limitLevelsLarge = {48, 40, 32, 24, 16, 12, 8, 4};
    public static final int[] limitLevelsSmall = {32, 24, 16, 12, 8, 4};
    public static final int[] rowHeights = {24, 22, 20, 18};
    public static final int[] stepSizes = {54, 44, 34, 24, 20, 16, 12};
    public static final int[] faithPerResident = {0, 0, 0, 5, 6, 6, 7, 7, 8, 8, 9};
    public static final int[] knowledgePerResident = {0, 0, 2, 2, 2, 2, 2, 4, 4, 6, 6};
    public static final int[] culturePerResident = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Eleven rising values written as multiples of 60, from 0 up to 24 * 60 = 1440.
     */
    public static final float[] milestoneValues = {0, 3 * 60, 6 * 60, 9 * 60, 10 * 60 + 30, 13 * 60 + 30,
            15 * 60, 18 * 60, 19 * 60 + 30, 22 * 60 + 30, 24 * 60};
    public static int[] milestoneOffsets = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 2, 2, 4, 4, 6, 6, 8};
    public static final int[] milestoneLevels = {8, 8, 7, 7, 6, 6, 5, 4, 3, 2, 1};
    public static final int[] upkeepCosts = {900, 1200, 1800, 2400, 3000, 3600, 4800, 6000, 7200, 9000, 10800};
    public static final int[] upgradeCosts = {0, 1200, 1800, 2400, 3000, 3600, 4800, 6000, 7200, 9600, 12000};
    public static final int[] bonusPoints = {0, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16};
    public static final int[] minCapacities = {0, 0, 480, 960, 1440, 1920, 1920, 2880, 3360, 3840, 4800};
    public static final int[] maxCapacities = {0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12};
    public static final int[] reserveCapacities = {0, 0, 0, 0, 960, 1440, 1440, 1920, 2400, 2880, 3840};
    public static final int[] stockLimits = {0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8};
    public static final int[] sellLimits = {0, 0, 0, 0, 0, 0, 960, 1440, 1920, 1920, 2400};
    public static final int[] buyLimits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8};
    public static final int[] warLimits = {0, 0, 0, 0, 0, 0, 0, 0, 960, 1920, 2400};
    // A house's monthly need per resident, by tier: the same tables the house's upgrade check reads.
    public static final int[] furnitureNeed = bonusPoints;
    public static final int[] clothesNeed = maxCapacities;
    public static final int[] potteryNeed = stockLimits;
    public static final int[] firewoodNeed = buyLimits;
    /**
     * Five steps of 15 from -30 to +30, with the middle index 2 at zero.
     */
    public static final int[] ratioOffsets = {-30, -15, 0, 15, 30};
    /**
     * Symmetric 5x5 table with values in 0..4: row and column 0 are all 2, and the diagonal from 1
     * to 4 is 4.
     */
    public static final int[][] relationMatrix = {{2, 2, 2, 2, 2}, {2, 4, 0, 1, 3}, {2, 0, 4, 3, 1}, {2, 1, 3, 4, 0}, {2, 3, 1, 0, 4}};
    public static final float[] growthRates = {0.76f, 0.86f, 1.00f, 1.19f, 1.39f};
    public static final float[] cropYields = {1.0f, 1.2f, 1.0f, 1.0f, 0.8f};
    public static final float[] workforceLevelFactor = {0.66f, 0.58f, 0.50f, 0.42f, 0.36f};
    public static final float[] regionWorkforceFactor = {1.0f, 1.0f, 1.2f, 0.8f, 1.0f};
    /**
     * The jitter and event arrays are null until initColorsAndEvents fills them.
     */
    public static int[] jitterX;
    public static int[] jitterY;
    public static int[] eventTypes;
    public static int[] eventVariants;
    public static boolean[] eventFlags;
    public static Color redColor;
    public static Color redFadedColor;
    public static Color blueColor;
    public static Color blueFadedColor;
    public static Color whiteFadedColor;
    public static Color whiteColor;
    private static String[] probLabels;
    /**
     * Thirteen weights, one per bucket 0..12 that probBucket returns, matching the thirteen
     * probLabels.
     */
    private static int[] probWeights = {2, 2, 2, 2, 2, 3, 3, 3, 1, 1, 1, 1, 1};
    public static String[] statusLabels;
    private static String[] moraleLabels;
    public static String[] priorityLabels;
    public static String[] sizeLabels;
    public static String[] resourceLabels;
    public static String[] npcLabels;
    public static String[] difficultyLabels;
    public static ArrayList categoryLabels;
    public static String[] colorLabels;
    public static String[] opinionModLabels;
    public static String[] techCategoryLabels;
    public static String[] cultureOpinionLabels;
    public static String[] cultureLabels;
    public static TextPanel[] panelButtons;
    public static TextPanel[] largeLimitButtons;
    public static TextPanel[] smallLimitButtons;
    public static TextPanel[] tradeModeButtons;
    public static TextPanel[] acceptButtons;
    public static TextPanel[] cultureButtons2;
    public static String[] speedLabels;
    /**
     * Each colour gets a full version and a 0.4-alpha version. The jitter and event tables are
     * random, so each call gives a new layout.
     */
    public static void initColorsAndEvents() {
        redColor = Color.fromFloats(1.0f, 0.25f, 0.25f, 1.0f);
        redFadedColor = Color.fromFloats(1.0f, 0.25f, 0.25f, 0.4f);
        blueColor = Color.fromFloats(0.6f, 0.6f, 1.0f, 1.0f);
        blueFadedColor = Color.fromFloats(0.6f, 0.6f, 1.0f, 0.4f);
        whiteColor = Color.fromFloats(1.0f, 1.0f, 1.0f, 1.0f);
        whiteFadedColor = Color.fromFloats(1.0f, 1.0f, 1.0f, 0.4f);
        jitterX = new int[8];
        jitterY = new int[8];
        for (int i = 0; i < 8; i++) {
            // A random value from randomInRange(0, 2), shifted down by one; each axis is drawn
            // separately.
            jitterX[i] = Utils.randomInRange(0, 2) - 1;
            jitterY[i] = Utils.randomInRange(0, 2) - 1;
        }
        eventTypes = new int[100];
        eventVariants = new int[100];
        eventFlags = new boolean[100];
        // Slots 0..3 are fixed as type -1, covering all four pairs of variant 0/1 and flag
        // false/true; random slots start at 4.
        eventTypes[0] = -1;
        eventVariants[0] = 0;
        eventFlags[0] = false;
        eventTypes[1] = -1;
        eventVariants[1] = 1;
        eventFlags[1] = false;
        eventTypes[2] = -1;
        eventVariants[2] = 0;
        eventFlags[2] = true;
        eventTypes[3] = -1;
        eventVariants[3] = 1;
        eventFlags[3] = true;
        for (int i = 4; i < 100; i++) {
            // re-roll "no event" results with some probability
            do {
                eventTypes[i] = Utils.randomInRange(0, 6) - 1;
            } while (eventTypes[i] == -1 && Utils.randomInRange(0, 1) != 0);
            eventVariants[i] = Utils.randomInRange(0, 1);
            eventFlags[i] = Utils.randomInRange(0, 1) == 0;
        }
    }
    /**
     * Takes a 0-based month, so month 0 looks up the key "month1".
     */
    public static String monthName(int month) {
        return Strings.translate("month" + (month + 1));
    }
    public static TextPanel[] appealButtons2;

    /**
     * Builds 21 panels for appeal values -10..10, stored at index value + 10. Negative keys come
     * from string concatenation, so i = 2 gives "const.appeal-2".
     */
    public static void buildAppealButtons() {
        String[] positive = new String[4];
        String[] negative = new String[4];
        for (int i = 1; i <= 4; i++) {
            positive[i - 1] = Strings.translate("const.appeal" + i);
            negative[i - 1] = Strings.translate("const.appeal" + (-i));
        }

        appealButtons2 = new TextPanel[21];
        for (int i = 0; i < 21; i++) {
            appealButtons2[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            int value = i - 10;
            if (value > 0) {
                // Groups values in threes: 1..3 give level 0, 4..6 give 1, 7..9 give 2, and 10
                // gives 3, the last of the four labels.
                int level = (value - 1) / 3;
                appealButtons2[i].addLine(positive[level] + " (+" + value + ")", 0);
            } else if (value < 0) {
                // Mirrors the positive case, e.g. index 5 is value -5, level (5 - 1) / 3 = 1, text
                // negative[1] + " (-5)".
                int level = (-value - 1) / 3;
                appealButtons2[i].addLine(negative[level] + " (" + value + ")", 0);
            } else {
                appealButtons2[i].addLine(Strings.translate("const.appeal0"), 0);
            }
        }
    }
    // ratio rounded to two decimals
    public static String formatRatio(char prefix, int intVal, int base) {
        // Float division; with base 0 the ratio is infinite or NaN, and the int cast then gives
        // Integer.MAX_VALUE or 0.
        float ratio = (float) intVal / (float) base;
        // Adding 0.5 before truncating rounds half up for positive ratios: 2/3 gives 66.67 + 0.5 =
        // 67.17, then 67, then "0.67". Negative ratios round toward zero: -2/3 gives -66.17, then
        // -66.
        int rounded = (int) (ratio * 100 + 0.5f);
        return prefix + Float.toString((float) rounded / 100.0f);
    }
    /**
     * All band checks use inclusive bounds. Column 6 passes both band three and band five, and row
     * 6 passes none of the row bands.
     */
    public static boolean isBandOne(int col) {
        return col >= 0 && col <= 3;
    }
    public static boolean isBandTwo(int row) {
        return row >= 2 && row <= 5;
    }
    public static boolean isBandThree(int col) {
        return col >= 6 && col <= 9;
    }
    public static boolean isBandFour(int row) {
        return row >= 0 && row <= 1 || row >= 10 && row <= 11;
    }
    public static boolean isBandFive(int col) {
        return col >= 4 && col <= 6;
    }
    public static boolean isBandSix(int row) {
        return row >= 7 && row <= 9;
    }
    /**
     * Returns the direction index only for a one-tile step: (5,5) to (6,4) has dx 1 and dy -1,
     * giving 1. Equal or farther points give -1. oppositeDirection of the result is the direction
     * back.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        for (int i = 0; i < 8; i++)
            if (neighborDx[i] == dx && neighborDy[i] == dy) return i;
        return -1;
    }
    /**
     * Region 1 needs 1.5 times the default 24 and region 4 needs 0.75 times it.
     */
    public static int foodPerHead(int region) {
        if (region == 1) return 36;
        if (region == 4) return 18;
        return 24;
    }
    public static int drinkPerHead(int region, int tier) {
        // Houses below tier 2 need no drink, whatever the region.
        if (tier < 2) return 0;
        // Same scale as food, applied to regions 2 and 3 instead.
        if (region == 2) return 36;
        if (region == 3) return 18;
        return 24;
    }
    /**
     * Index 0 of cultureButtons2 is left null, so callers may use only indices 1..4. The same
     * method also builds the limit, trade-mode and accept panels.
     */
    public static void buildCultureButtons() {
        cultureButtons2 = new TextPanel[5];
        for (int i = 1; i < 5; i++)
            cultureButtons2[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 608);
        cultureButtons2[1].addLine(Strings.translate("culture.west"), 0);
        cultureButtons2[2].addLine(Strings.translate("culture.east"), 0);
        cultureButtons2[3].addLine(Strings.translate("culture.south"), 0);
        cultureButtons2[4].addLine(Strings.translate("culture.north"), 0);
        largeLimitButtons = new TextPanel[8];
        smallLimitButtons = new TextPanel[6];
        tradeModeButtons = new TextPanel[3];
        acceptButtons = new TextPanel[3];
        for (int i = 0; i < 3; i++) {
            tradeModeButtons[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            acceptButtons[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        }
        for (int i = 0; i < 8; i++) {
            largeLimitButtons[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            if (i == 0) largeLimitButtons[i].addLine(Strings.translate("const.no_limit"), 0);
            else {
                // Label for a numbered limit, e.g. smallLimitButtons[2] reads limitLevelsSmall[2]
                // = 16.
                String s = Strings.format("const.limit", limitLevelsLarge[i]);
                largeLimitButtons[i].addLine(s, 0);
            }
        }
        for (int i = 0; i < 6; i++) {
            smallLimitButtons[i] = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            if (i == 0) smallLimitButtons[i].addLine(Strings.translate("const.no_limit"), 0);
            else {
                String s = Strings.format("const.limit", limitLevelsSmall[i]);
                smallLimitButtons[i].addLine(s, 0);
            }
        }
        tradeModeButtons[0].addLine(Strings.translate("dont_trade"), 0);
        tradeModeButtons[1].addLine(Strings.translate("buy"), 0);
        tradeModeButtons[2].addLine(Strings.translate("sell"), 0);
        acceptButtons[0].addLine(Strings.translate("accept"), 0);
        acceptButtons[1].addLine(Strings.translate("dont_accept"), 0);
        acceptButtons[2].addLine(Strings.translate("get"), 0);
    }
    /**
     * Writes only elements 0..2 of color, so the array needs at least three entries and any alpha
     * at index 3 is kept. Flags are matched as whole values, not as bits. Flag 6 and any unlisted
     * value leave all three channels at 0.05. For example flag 5 gives (0.25, 0.05, 0.5).
     */
    public static void setBackgroundTint(final float[] color, final int flags) {
        float r = 0.05f, g = 0.05f, b = 0.05f;
        if (flags == 0) { r = 0.95f; g = 0.95f; b = 0.95f; }
        else if (flags == 1) { r = 0.95f; g = 0.95f; }
        else if (flags == 2) { r = 0.95f; }
        else if (flags == 3) { b = 0.95f; }
        else if (flags == 4) { g = 0.5f; }
        else if (flags == 5) { r = 0.25f; b = 0.5f; }
        else if (flags == 7) { r = 0.5f; g = 0.25f; }
        else if (flags == 8) { b = 0.95f; g = 0.95f; }
        else if (flags == 9) { r = 0.95f; g = 0.5f; }
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }
    public static String formatDuration(int totalTicks, boolean exclusive) {
        // Counts units of 3600 ticks and rounds half up, e.g. 5400 ticks is 1.5, which rounds to 2
        // and picks "month.n" with 2.
        float days = (float)totalTicks / 3600.0f;
        int roundedDays = (int)(days + 0.5f);
        // Anything under 1800 ticks, including zero and negative totals, rounds to 0 here.
        if (roundedDays <= 0) return Strings.translate("month.less_one");
        if (roundedDays == 1) {
            if (exclusive) return Strings.translate("month.only_one");
            return Strings.translate("month.one");
        }
        if (exclusive) return Strings.format("month.only_n", roundedDays);
        return Strings.format("month.n", roundedDays);
    }
    /**
     * Each array is filled from keys with suffix 0..length-1, and its length sets which indices
     * are valid elsewhere: seven speed labels for the seven speeds, thirteen prob labels for the
     * buckets 0..12, and six morale labels for the levels 0..5.
     */
    public static void loadLabelArrays() {
        priorityLabels = new String[6];
        for (int i = 0; i < priorityLabels.length; ++i)
            priorityLabels[i] = Strings.translate("const.priority" + i);
        sizeLabels = new String[3];
        for (int i = 0; i < sizeLabels.length; ++i)
            sizeLabels[i] = Strings.translate("const.size" + i);
        resourceLabels = new String[4];
        for (int i = 0; i < resourceLabels.length; ++i)
            resourceLabels[i] = Strings.translate("const.res" + i);
        npcLabels = new String[3];
        for (int i = 0; i < npcLabels.length; ++i)
            npcLabels[i] = Strings.translate("const.npcs" + i);
        difficultyLabels = new String[5];
        for (int i = 0; i < difficultyLabels.length; ++i)
            difficultyLabels[i] = Strings.translate("const.diff" + i);
        colorLabels = new String[10];
        for (int i = 0; i < colorLabels.length; ++i)
            colorLabels[i] = Strings.translate("const.color" + i);
        speedLabels = new String[7];
        for (int i = 0; i < speedLabels.length; ++i)
            speedLabels[i] = Strings.translate("const.speed" + i);
        cultureOpinionLabels = new String[5];
        for (int i = 0; i < cultureOpinionLabels.length; ++i)
            cultureOpinionLabels[i] = Strings.translate("const.culture_opinion" + i);
        cultureLabels = new String[5];
        for (int i = 0; i < cultureLabels.length; ++i)
            cultureLabels[i] = Strings.translate("const.culture" + i);
        moraleLabels = new String[6];
        for (int i = 0; i < moraleLabels.length; ++i)
            moraleLabels[i] = Strings.translate("const.morale" + i);
        statusLabels = new String[27];
        for (int i = 0; i < statusLabels.length; ++i)
            statusLabels[i] = Strings.translate("const.status" + i);
        probLabels = new String[13];
        for (int i = 0; i < probLabels.length; ++i)
            probLabels[i] = Strings.translate("const.prob" + i);
        opinionModLabels = new String[14];
        for (int i = 0; i < opinionModLabels.length; ++i)
            opinionModLabels[i] = Strings.translate("const.opinion_mod" + i);
        techCategoryLabels = new String[4];
        for (int i = 0; i < techCategoryLabels.length; ++i)
            techCategoryLabels[i] = Strings.translate("const.tech_cat" + i);
    }
    /**
     * Builds forty entries whose list index equals the "const.cat" suffix. Each entry is an item
     * label or a charBuffer character, followed by the translated text.
     */
    public static void buildCategoryList() {
        categoryLabels = new ArrayList();
        categoryLabels.add(Item.formatLabel(Item.categoryItem0, false) + Strings.translate("const.cat0"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem1, false) + Strings.translate("const.cat1"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem2, false) + Strings.translate("const.cat2"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem3, false) + Strings.translate("const.cat3"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem4, false) + Strings.translate("const.cat4"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem5, false) + Strings.translate("const.cat5"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem6, false) + Strings.translate("const.cat6"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem7, false) + Strings.translate("const.cat7"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem8, false) + Strings.translate("const.cat8"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem9, false) + Strings.translate("const.cat9"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem10, false) + Strings.translate("const.cat10"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem11, false) + Strings.translate("const.cat11"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem12, false) + Strings.translate("const.cat12"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem13, false) + Strings.translate("const.cat13"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem14, false) + Strings.translate("const.cat14"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem15, false) + Strings.translate("const.cat15"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem16, false) + Strings.translate("const.cat16"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem17, false) + Strings.translate("const.cat17"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem18, false) + Strings.translate("const.cat18"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem19, false) + Strings.translate("const.cat19"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem20, false) + Strings.translate("const.cat20"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem21, false) + Strings.translate("const.cat21"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem22, false) + Strings.translate("const.cat22"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem23, false) + Strings.translate("const.cat23"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem24, false) + Strings.translate("const.cat24"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem25, false) + Strings.translate("const.cat25"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem26, false) + Strings.translate("const.cat26"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem2, false) + Strings.translate("const.cat27"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem28, false) + Strings.translate("const.cat28"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem29, false) + Strings.translate("const.cat29"));
        categoryLabels.add(Textures.charBuffer[0] + Strings.translate("const.cat30"));
        categoryLabels.add(Textures.charBuffer[1] + Strings.translate("const.cat31"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem32, false) + Strings.translate("const.cat32"));
        categoryLabels.add(Textures.charBuffer[2] + Strings.translate("const.cat33"));
        categoryLabels.add(Textures.charBuffer[3] + Strings.translate("const.cat34"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem35, false) + Strings.translate("const.cat35"));
        categoryLabels.add(Item.formatLabel(Item.categoryItem36, false) + Strings.translate("const.cat36"));
        categoryLabels.add(Textures.charBuffer[4] + Strings.translate("const.cat37"));
        categoryLabels.add(Textures.charBuffer[5] + Strings.translate("const.cat38"));
        categoryLabels.add(Textures.charBuffer[6] + Strings.translate("const.cat39"));
    }
    /**
     * The raw list needs a cast. An index outside 0..39 throws IndexOutOfBoundsException, and
     * calling before buildCategoryList throws NullPointerException.
     */
    public static String getCategoryLabel(int index) {
        return (String)categoryLabels.get(index);
    }
    public static String getProbLabel(int prob) {
        return probLabels[probBucket(prob)];
    }
    public static int getProbWeight(int prob) {
        return probWeights[probBucket(prob)];
    }
    /**
     * Zero or less gives 0, values up to 99 fall into bands nine wide (1..9 gives 1, 46..54 gives
     * 6), and 100 or more gives 12. So prob 50 maps to bucket 6 with weight 3.
     */
    private static int probBucket(int prob) {
        if (prob <= 0) return 0;
        if (prob <= 9) return 1;
        if (prob <= 18) return 2;
        if (prob <= 27) return 3;
        if (prob <= 36) return 4;
        if (prob <= 45) return 5;
        if (prob <= 54) return 6;
        if (prob <= 63) return 7;
        if (prob <= 72) return 8;
        if (prob <= 81) return 9;
        if (prob <= 90) return 10;
        if (prob <= 99) return 11;
        return 12;
    }
    public static String formatMorale(int morale) {
        // Each level spans 252 points and level 5 is the cap. 1260 is 5 * 252, so 1260 shows 100.
        // Example: 700 gives level 2 and shows "(55)". Morale of -252 or less gives a negative
        // index.
        int level = Utils.min(5, morale / 252);
        return moraleLabels[level] + " (" + (morale * 100 / 1260) + ")";
    }
    public static float moraleFactor(int morale) {
        // Linear map: morale 0 gives 0.5, 1260 gives 1.0, and -1260 gives 0.
        return (1.0f + (float)morale / 1260.0f) / 2.0f;
    }
    /**
     * Percentage of a in a + b. If a is not positive the result is 0 when b is positive, else 50;
     * a positive a with b not positive gives 100. The result is then scaled by (200 + ratio bonus)
     * / 200, so it can exceed 100: a = 30, b = 10 gives 75, and a bonus of 20 makes it 82.
     */
    public static int scaledPercent(int a, int b) {
        int val;
        if (a <= 0) {
            if (b > 0) val = 0; else val = 50;
        } else if (b <= 0) {
            if (a > 0) val = 100; else val = 50;
        } else {
            val = a * 100 / (a + b);
            if (val < 0) val = 0;
            else if (val > 100) val = 100;
        }
        return val * (200 + Tech.getCurrentValue(Tech.ratioBonus)) / 200;
    }
    /**
     * Maps a value from a straight line to a curve that stays near the ends and meets the line at
     * 49, 50 and 51: x = 25 gives 24*24/48 + 1 = 13, x = 75 gives 100 - 625/49 = 88, x = 1 gives 1
     * and x = 99 gives 100.
     */
    public static int successChance(int x) {
        if (x < 50) return (x - 1) * (x - 1) / 48 + 1;
        else if (x > 50) return 100 - (100 - x) * (100 - x) / 49;
        else return 50;
    }
    /**
     * Each character is weighted by its 1-based position times 2147483647 in long arithmetic,
     * which wraps silently on overflow. For "ab" the sum is (97*1 + 98*2) * 2147483647. A null
     * string throws NullPointerException.
     */
    public static long hashString(String str) {
        long hash = 0;
        for (int i = 0; i < str.length(); i++)
            hash += (long) str.charAt(i) * (i + 1) * 2147483647L;
        return hash;
    }
}
