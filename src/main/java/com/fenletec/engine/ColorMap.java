/*
 * Decodes a PNG resource into a grid of Color values, and also hosts several static subsystems
 * that share no state with that grid: achievement counters with their notification flags and reset
 * routines, random name, title and city-name generation from word lists, loading of every game
 * sound with a per-frame pass that starts, re-levels and stops looping slot sounds, a tile route
 * search, and a town approval score. The static parts need set-up calls first: loadNameLists
 * before any generate method, loadSounds before the frame methods, and initGrid before any route
 * search. Every route search shares one set of static arrays that are stamped with a search
 * counter instead of being cleared, so one search must finish before another starts. A search
 * fills outward from one cell, breadth-first or in cost order, until it takes a cell stamped as a
 * goal off its queue, then walks the distance field back to write a PathState.
 */
package com.fenletec.engine;

import com.fenletec.ui.Screen;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.ui.pathing.PathState;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Person;

import de.matthiasmann.twl.utils.PNGDecoder;
import de.matthiasmann.twl.utils.PNGDecoder.Format;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Each instance holds only the decoded pixels and their size; every other member is static and
 * shared by the whole program.
 */
public class ColorMap {

    /**
     * Indexed [x][y], so the first index runs along the width. It stays null if loading fails
     * before the array is built, and if loading fails while filling, the later cells stay null.
     */
    public Color[][] grid;
    public int width;
    public int height;
    /**
     * Cleared only by resetFlags, unlike the flags further down, which resetProgress clears as
     * well.
     */
    public static boolean conquerStartNotified, conquerHalfNotified, coinsHalfNotified;
    public static boolean populationStartNotified, populationHalfNotified, cityHalfNotified, metropolisHalfNotified =false;
    public static boolean squadsHalfwayShown, squadsStartedShown, tradeHalfNotified, tradeStartNotified, fameStartNotified, fameHalfNotified, techsHalfwayReported, techsStartReported = false;
    /**
     * Zeroed only by resetFlags, so it survives both resetProgress and resetYearly.
     */
    public static int researchCount = 0;
    public static boolean housesStartNotified, housesHalfNotified, yearsStartNotified, yearsHalfNotified = false;
    /**
     * battleCount and siegeCount are zeroed per game by resetProgress but not by resetYearly.
     */
    public static int battleCount = 0;
    public static int siegeCount = 0;
    public static boolean battleHalfNotified, battleStartNotified, siegeHalfNotified, siegeStartNotified, southStartNotified, southHalfNotified = false;
    /**
     * These nine counters are zeroed by both resetProgress and resetYearly, so they count within
     * one year of one game.
     */
    public static int westFood = 0;
    public static int eastCider = 0;
    public static int southWine = 0;
    public static int boughtGoods = 0;
    public static int giftsSent = 0;
    public static int killCount = 0;
    public static int soldGoods = 0;
    public static int luxuries = 0;
    public static int northWeapons = 0;
    /**
     * Cleared by resetProgress but not by resetYearly, so they stay set when resetYearly zeroes
     * the counters.
     */
    public static boolean westFoodHalfNotified, westFoodStartNotified, ciderHalfNotified, ciderStartNotified, wineHalfNotified, wineStartNotified, boughtHalfNotified, boughtStartNotified, giftsHalfNotified = false;
    /**
     * northFiftyReached and northFiveReached are the progress marks addKills checks for the kill
     * achievement.
     */
    public static boolean giftsStartNotified, northFiftyReached, northFiveReached = false;
    public static boolean soldHalfNotified, soldStartNotified, luxuriesHalfNotified, luxuriesStartNotified, weaponsHalfNotified, weaponsStartNotified, recruitHalfNotified, recruitStartNotified = false;
    public static int eastWorkersSince;
    public static int populationSince;
    public static int reputationSince;
    public static int opinionSince;
    public static int housesSince;
    public static int noPlagueSince;
    public static int noDeathsSince;
    public static int requestsSince;
    // Progress of the unit and tax achievements that Person counts.
    public static int animalsHunted, archerKills, spearmanKills, taxCollected, thievesCaught;
    /**
     * Report flags for the counters above, cleared together with them in resetProgress.
     */
    public static boolean huntFirstReported, huntHalfReported, archerFirstReported, archerHalfReported, spearmanFirstReported, spearmanHalfReported;
    public static boolean taxTenthReported, taxHalfReported, thievesFirstReported, thievesHalfReported;

    /**
     * Looks the resource up from the classpath root, decodes it to RGBA and copies each pixel into
     * grid. Any exception is logged and swallowed, so callers get an object whose grid may be null
     * and must check it before use.
     */
    public ColorMap(final String fileName) {
        Log.write(new StringBuilder().append("loading color sprite: ").append(fileName).toString());
        this.grid = null;
        try {
            // The lookup goes through Texture2's class, and the leading slash makes the name
            // absolute rather than relative to that class's package.
            final InputStream resourceAsStream = Texture2.class.getResourceAsStream(new StringBuilder().append("/").append(fileName).toString());
            final PNGDecoder pngDecoder = new PNGDecoder(resourceAsStream);
            this.width = pngDecoder.getWidth();
            this.height = pngDecoder.getHeight();
            // Four bytes per pixel in RGBA order: a 64 by 32 image needs 8192 bytes, and each row
            // is width << 2 bytes long, which is the stride passed to decode.
            final ByteBuffer allocateDirect = ByteBuffer.allocateDirect(4 * this.width * this.height);
            pngDecoder.decode(allocateDirect, this.width << 2, Format.RGBA);
            // After decode has written the pixels, flip moves the limit to the end of the written
            // bytes and the position to zero, so every offset set below lies within the limit.
            allocateDirect.flip();
            this.grid = new Color[this.width][this.height];
            // One four-byte array serves every pixel; get refills it before each Color is built.
            final byte[] array = new byte[4];
            for (int i = 0; i < this.width; i++) {
                for (int j = 0; j < this.height; j++) {
                    // Shift binds looser than + and *, so the offset is (j * width + i) * 4, the
                    // first byte of pixel (i, j) in row-major order. For width 10, pixel (3, 2)
                    // starts at byte 92. The outer loop runs over columns, so consecutive reads
                    // jump a whole row apart.
                    allocateDirect.position(j * this.width + i << 2);
                    allocateDirect.get(array);
                    this.grid[i][j] = new Color(array);
                }
            }
            Log.write("loaded");
        } catch (final Exception ex) {
            Log.write(new StringBuilder().append("can't load: ").append(fileName).append(", ").append(ex.toString()).toString());
        }
    }

    /**
     * Full reset. Clears the session flags and the counter here, then everything resetProgress and
     * resetYearly cover. The session flags are reset nowhere else in this class.
     */
    public static void resetFlags() {
        conquerStartNotified = false; conquerHalfNotified = false; coinsHalfNotified = false;
        populationStartNotified = false; populationHalfNotified= false; cityHalfNotified = false; metropolisHalfNotified =false;
        squadsHalfwayShown = false; squadsStartedShown=false; tradeHalfNotified=false; tradeStartNotified=false; fameStartNotified=false; fameHalfNotified=false; techsHalfwayReported=false; techsStartReported = false;
        researchCount = 0;
        housesStartNotified=false; housesHalfNotified=false; yearsStartNotified=false; yearsHalfNotified = false;
        // Runs before resetYearly. resetProgress already zeroes the same stat counters, so this
        // order only matters if one of the two changes.
        resetProgress();
        resetYearly();
    }

    /**
     * Resets per-game state. The ...Since ticks go to -1, not 0, unlike the counters.
     */
    public static void resetProgress() {
        // Clears battle and siege counts with their flags, the nine yearly counters and their
        // flags, the tick fields, and the unit and tax counters; resetFlags calls this, so a full
        // reset includes all of it.
        battleCount = 0;
        siegeCount = 0;
        battleHalfNotified = false; battleStartNotified = false; siegeHalfNotified=false; siegeStartNotified = false; southStartNotified = false; southHalfNotified = false;
        westFood = 0;
        eastCider = 0;
        southWine = 0;
        boughtGoods= 0;
        giftsSent= 0;
        killCount= 0;
        soldGoods= 0;
        luxuries= 0;
        northWeapons= 0;
        westFoodHalfNotified = false; westFoodStartNotified = false; ciderHalfNotified = false; ciderStartNotified = false; wineHalfNotified = false; wineStartNotified = false; boughtHalfNotified = false; boughtStartNotified = false; giftsHalfNotified = false;
        giftsStartNotified = false; northFiftyReached = false; northFiveReached = false;
        soldHalfNotified = false; soldStartNotified = false; luxuriesHalfNotified = false; luxuriesStartNotified = false; weaponsHalfNotified = false; weaponsStartNotified = false; recruitHalfNotified = false; recruitStartNotified = false;
        eastWorkersSince =-1;
        populationSince = -1;
        reputationSince = -1;
        opinionSince = -1;
        housesSince = -1;
        noPlagueSince = -1;
        noDeathsSince = -1;
        requestsSince = -1;
        // The Person-counted counters and their report flags are cleared per game, never by
        // resetYearly.
        animalsHunted = 0; archerKills = 0; spearmanKills = 0; taxCollected = 0; thievesCaught = 0;
        huntFirstReported = false; huntHalfReported = false; archerFirstReported = false; archerHalfReported = false; spearmanFirstReported = false; spearmanHalfReported = false;
        taxTenthReported = false; taxHalfReported = false; thievesFirstReported = false; thievesHalfReported = false;
    }

    /**
     * Zeroes only the nine yearly counters, which resetProgress also clears; their notification
     * flags and every other counter keep their values.
     */
    public static void resetYearly() {
        westFood = 0;
        eastCider = 0;
        southWine = 0;
        boughtGoods= 0;
        giftsSent= 0;
        killCount= 0;
        soldGoods= 0;
        luxuries= 0;
        northWeapons= 0;
    }

    /**
     * Adds to the yearly kill counter and updates the kill achievement. Once the achievement is
     * unlocked only the counter changes. Otherwise at most one branch runs per call, checked from
     * the highest threshold down: 100 or more unlocks, 50 or more reports progress once, 5 or more
     * reports progress once.
     */
    public static void addKills(final int kills) {
        killCount+=kills;
        if(!Achievements.isUnlocked("NORTH_KILLS")) {
            if (killCount >= 100) {
                Achievements.unlock("NORTH_KILLS");
            } else if(!northFiftyReached && killCount >= 50) {
                // The flag takes setProgress's return value, so a false result means the same mark
                // is tried again on the next call. A jump from 0 to 60 kills in one call runs only
                // this branch; the five-kill mark is then reported on the following call, because
                // northFiftyReached is true by then.
                northFiftyReached = Achievements.setProgress("NORTH_KILLS", killCount, 100);
            } else if(!northFiveReached && killCount >= 5) {
                // resetYearly zeroes killCount but not these flags, so after a yearly reset a mark
                // already reached this game is skipped while the counter climbs back.
                northFiveReached = Achievements.setProgress("NORTH_KILLS", killCount, 100);
            }
        }
    }

    /**
     * Raw lists of strings filled by loadNameLists; they stay null until it runs, and every
     * generate method casts their entries to String.
     */
    private static ArrayList cityPrefixes, citySuffixes, namePrefixes, nameSuffixes, nameSuffixesFemale, goblinPrefixes, goblinSuffixes, vowels, magicPrefixes, magicSuffixes;

    /**
     * Must run before generateName, generateCityName or generateMagicName, which index these lists
     * directly. Each list comes from its own text resource under names/ through
     * FileBuffer.loadLines.
     */
    public static void loadNameLists() {
        namePrefixes = FileBuffer.loadLines("names/name_pref.txt");
        nameSuffixes = FileBuffer.loadLines("names/name_suff.txt");
        nameSuffixesFemale = FileBuffer.loadLines("names/name_suff_female.txt");
        goblinPrefixes = FileBuffer.loadLines("names/goblin_name_pref.txt");
        goblinSuffixes = FileBuffer.loadLines("names/goblin_name_suff.txt");
        cityPrefixes = FileBuffer.loadLines("names/city_pref.txt");
        citySuffixes = FileBuffer.loadLines("names/city_suff.txt");
        vowels = FileBuffer.loadLines("names/vowels.txt");
        magicPrefixes = FileBuffer.loadLines("names/magic_name_pref.txt");
        magicSuffixes = FileBuffer.loadLines("names/magic_name_suff.txt");
    }

    // type 3 builds a goblin name, type 2 a magic name, anything else a human name
    public static String generateName(final int type, final boolean male) {
        // Each branch redraws both parts until their join passes its letter rules, so the lists
        // must hold at least one passing pair. Every prefix needs at least two characters and
        // every suffix at least one, since charAt reads those positions.
        if (type == 3) {
            String prefix;
            String suffix;
            char lastChar;
            char secondLastChar;
            char firstChar;
            // A goblin pair is rejected when the prefix's last letter equals the suffix's first,
            // or when neither the suffix's first letter nor the prefix's second-to-last letter is
            // a vowel. Prefix "grak" with suffix "nul" passes, since k differs from n and a is a
            // vowel, and "graknul" goes to capitalize.
            do {
                prefix = (String) goblinPrefixes.get(Utils.randomInRange(0, goblinPrefixes.size() - 1));
                suffix = (String) goblinSuffixes.get(Utils.randomInRange(0, goblinSuffixes.size() - 1));
                lastChar = prefix.charAt(prefix.length() - 1);
                secondLastChar = prefix.charAt(prefix.length() - 2);
                firstChar = suffix.charAt(0);
            }
            while (lastChar == firstChar || (!isVowel(firstChar) && !isVowel(secondLastChar)));
            return Utils.capitalize(prefix+suffix);
        }
        if (type == 2) {
            return generateMagicName();
        }
        // Human names take their suffix from the male or the female list; the prefix list is
        // shared by both.
        ArrayList suffixes;
        if (male) {
            suffixes = nameSuffixes;
        } else {
            suffixes = nameSuffixesFemale;
        }
        String prefix;
        String suffix;
        char lastChar;
        char firstChar;
        // The loop rejects a join that repeats a letter, puts two vowels together, forms c or w
        // before h or s, or forms h or x before s.
        do {
            prefix = (String) namePrefixes.get(Utils.randomInRange(0, namePrefixes.size() - 1));
            suffix = (String) suffixes.get(Utils.randomInRange(0, suffixes.size() - 1));
            lastChar = prefix.charAt(prefix.length() - 1);
            firstChar = suffix.charAt(0);
        }
        while (lastChar == firstChar || (isVowel(lastChar) && isVowel(firstChar)) || ((lastChar == 'c' || lastChar == 'w') && (firstChar == 'h' || firstChar == 's')) || ((lastChar == 'h' || lastChar == 'x') && firstChar == 's'));
        // After the loop, up to one letter is inserted at the join. A prefix ending in b, l, m or
        // n after a vowel, followed by l, r, t, w, h, s or f, doubles its last letter: "alan" and
        // "ford" give "alannford".
        if ((lastChar == 'b' || lastChar == 'l' || lastChar == 'm' || lastChar == 'n') && (firstChar == 'l' || firstChar == 'r' || firstChar == 't' || firstChar == 'w' || firstChar == 'h' || firstChar == 's' || firstChar == 'f') && isVowel(prefix.charAt(prefix.length() - 2))) {
            prefix=Utils.capitalize(prefix+lastChar+suffix);
        } else if (isVowel(firstChar) && isVowel(prefix.charAt(prefix.length() - 2)) && lastChar != 'c' && lastChar != 'x') {
            prefix=Utils.capitalize(prefix+lastChar+suffix);
        } else if (lastChar == 'w' && !isVowel(firstChar)) {
            prefix=Utils.capitalize(prefix+"s"+suffix);
        } else {
            prefix=Utils.capitalize(prefix+suffix);
        }
        // prefix is reused to hold the finished, capitalised name.
        return prefix;
    }

    /**
     * Builds an optional leading vowel, then prefix, vowel, prefix, then a run of suffixes whose
     * length comes from randomInRange(1, 3), and appends "us" before capitalising.
     */
    private static String generateMagicName() {
        String leadingVowel = "";
        // The leading vowel is added only when randomInRange(0, 2) returns 0; otherwise the name
        // starts directly with a prefix.
        if (Utils.randomInRange(0, 2) == 0) {
            leadingVowel = (String) vowels.get(Utils.randomInRange(0, vowels.size() - 1));
        }
        String name = leadingVowel + (String) magicPrefixes.get(Utils.randomInRange(0, magicPrefixes.size() - 1)) + (String) vowels.get(Utils.randomInRange(0, vowels.size() - 1)) + (String) magicPrefixes.get(Utils.randomInRange(0, magicPrefixes.size() - 1));
        int count = Utils.randomInRange(1, 3);
        while (count > 0) {
            name += (String) magicSuffixes.get(Utils.randomInRange(0, magicSuffixes.size() - 1));
            --count;
        }
        return Utils.capitalize(name + "us");
    }

    /**
     * Only lowercase letters match, so an uppercase vowel counts as a consonant, and y counts as a
     * vowel. Word-list entries are tested as stored, before capitalize runs.
     */
    private static boolean isVowel(final char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y';
    }

    /**
     * Returns a translated article, one space and a capitalised translated title. The title key is
     * "title" or "title_female" followed by the number from randomInRange(0, 201), so the string
     * tables need an entry for every number that call can return.
     */
    public static String generateTitle(final boolean male) {
        String article;
        String title;
        if (male) {
            article = Strings.translate("title_art");
            title = Utils.capitalize(Strings.translate("title" + Utils.randomInRange(0, 201)));
        } else {
            article = Strings.translate("title_female_art");
            title = Utils.capitalize(Strings.translate("title_female" + Utils.randomInRange(0, 201)));
        }
        return article + " " + title;
    }

    /**
     * Only the suffix is redrawn; the prefix is fixed on the first draw, so the suffix list must
     * hold an entry whose first letter differs from that prefix's last letter. Each prefix and
     * each suffix needs at least one character.
     */
    public static String generateCityName() {
        final String prefix = (String) cityPrefixes.get(Utils.randomInRange(0, cityPrefixes.size() - 1));
        final char lastChar = prefix.charAt(prefix.length() - 1);
        String suffix;
        do {
            suffix = (String) citySuffixes.get(Utils.randomInRange(0, citySuffixes.size() - 1));
        }
        while (lastChar == suffix.charAt(0));
        return Utils.capitalize(prefix+suffix);
    }

    /**
     * Sound handles are null until loadSounds fills them; the array fields hold numbered variants
     * read by loadSoundVariants.
     */
    public static Sound musicSound;
    public static Sound[] chickenSounds;
    public static Sound[] roosterSounds;
    public static Sound[] goatSounds;
    public static Sound[] sheepSounds;
    public static Sound[] pigSounds;
    public static Sound[] boarSounds;
    public static Sound[] turkeySounds;
    public static Sound[] rabbitSounds;
    public static Sound boarDieSound;
    public static Sound turkeyDieSound;
    public static Sound rabbitDieSound;
    public static Sound clickUpSound;
    public static Sound clickDownSound;
    public static Sound[] cutTreeSounds;
    public static Sound plantSound;
    public static Sound gatherSound;
    public static Sound[] gatherApplesSounds;
    public static Sound[] mineSounds;
    public static Sound shearSound;
    public static Sound milkSound;
    public static Sound pickUpSound;
    public static Sound coinsSound;
    public static Sound arrowShootSound;
    public static Sound arrowHitSound;
    public static Sound paddleSound;
    public static Sound buildSound;
    public static Sound demolishSound;
    public static Sound archerReadySound;
    public static Sound archerSelectSound;
    public static Sound archerYesSound;
    public static Sound axemanReadySound;
    public static Sound axemanSelectSound;
    public static Sound axemanYesSound;
    public static Sound spearmanReadySound;
    public static Sound spearmanSelectSound;
    public static Sound spearmanYesSound;
    public static Sound horsemanReadySound;
    public static Sound horsemanSelectSound;
    public static Sound horsemanYesSound;
    public static Sound skeletonReadySound;
    public static Sound skeletonSelectSound;
    public static Sound skeletonDeathSound;
    public static Sound chancellorReportSound;
    public static Sound chancellorInterruptSound;
    public static Sound chancellorToArmsSound;
    public static Sound chancellorReportFemaleSound;
    public static Sound chancellorInterruptFemaleSound;
    public static Sound chancellorToArmsFemaleSound;
    public static Sound[] npcSelectSounds;
    public static Sound[] npcSelectFemaleSounds;
    public static Sound enemySelectSound;
    public static Sound goblinSelectSound;
    public static Sound boggerSelectSound;
    public static Sound trollSelectSound;
    public static Sound burglarSelectSound;
    public static Sound warlockSelectSound;
    public static Sound goblinDieSound;
    public static Sound boggerDieSound;
    public static Sound trollDieSound;
    public static Sound warlockDieSound;
    public static Sound elementalDieSound;
    public static Sound boggerAttackSound;
    public static Sound boggerReadySound;
    public static Sound trollReadySound;
    public static Sound warlockReadySound;
    public static Sound goblinReadySound;
    public static Sound elementalReadySound;
    public static Sound crimeSound;
    public static Sound launchSound;
    public static Sound treasureSound;
    public static Sound victorySound;
    public static Sound defeatSound;
    public static Sound[] axeSounds;
    public static Sound[] spearSounds;
    public static Sound[] swordSounds;
    public static Sound[] horseSounds;
    public static Sound destroySound;
    public static Sound[] dieSounds;
    public static Sound levelUpSound;
    public static Sound animateSound;
    public static Sound[] spellSounds;
    public static Sound notifySound;
    public static Sound notifyTradeSound;

    /**
     * Looping slot sounds indexed 0 to 20; callers reach them only through raiseSoundLevel and the
     * frame methods.
     */
    private static Sound[] buildingSounds;
    /**
     * Loudest level requested for each slot in the current frame; beginFrame zeroes it and
     * endFrame acts on it.
     */
    private static int[] buildingSoundLevels;

    public static void loadSounds() {
        // Sound.init gets the music volume, the sound volume and whether activate_sounds equals
        // "yes", and runs before any load. The music and the 21 slot sounds are the only loads
        // passing true as the second argument; only the music passes true as the third.
        Sound.init(GameWindow.settings.getInt("music_volume", 0, 50), GameWindow.settings.getInt("sound_volume", 0, 50), GameWindow.settings.getString("activate_sounds", 0, "yes").equals("yes"));
        musicSound=Sound.load("sounds/music.wav", true, true, 0.5f, 1);

        // loadSoundVariants numbers files from zero: count 3 here loads chicken_0.wav,
        // chicken_1.wav and chicken_2.wav.
        chickenSounds = loadSoundVariants("sounds/animals/chicken", 1.0f, 3, 2);
        roosterSounds = loadSoundVariants("sounds/animals/rooster", 1.0f, 3, 1);
        goatSounds = loadSoundVariants("sounds/animals/goat", 1.0f, 3, 2);
        sheepSounds = loadSoundVariants("sounds/animals/sheep", 1.0f, 3, 2);
        pigSounds = loadSoundVariants("sounds/animals/pig", 1.0f, 3, 2);
        boarSounds = loadSoundVariants("sounds/animals/boar", 1.0f, 3, 2);
        turkeySounds = loadSoundVariants("sounds/animals/turkey", 1.0f, 3, 2);
        rabbitSounds = loadSoundVariants("sounds/animals/rabbit",1.0f, 3, 2);
        boarDieSound = Sound.load("sounds/animals/boar_die.wav", false, false, 1.0f, 1);
        turkeyDieSound = Sound.load("sounds/animals/turkey_die.wav", false, false, 1.0f, 1);
        rabbitDieSound = Sound.load("sounds/animals/rabbit_die.wav", false, false, 1.0f, 1);
        cutTreeSounds=loadSoundVariants("sounds/actions/cut_tree", 0.75f, 3, 4);
        plantSound=Sound.load("sounds/actions/plant.wav", false, false, 0.25f, 2);
        gatherSound=Sound.load("sounds/actions/gather.wav", false, false, 0.25f, 2);
        gatherApplesSounds=loadSoundVariants("sounds/actions/gather_apples", 0.4f, 3, 2);
        mineSounds=loadSoundVariants("sounds/actions/mine", 0.75f, 3, 4);
        shearSound=Sound.load("sounds/actions/shear.wav", false, false, 0.5f, 2);
        milkSound=Sound.load("sounds/actions/milk.wav", false, false, 0.5f, 2);
        pickUpSound=Sound.load("sounds/actions/pick_up.wav", false, false, 0.5f, 2);
        coinsSound=Sound.load("sounds/actions/coins.wav", false, false, 1.0f, 2);

        arrowShootSound=Sound.load("sounds/actions/arrow_shoot.wav", false, false, 1.25f, 4);
        arrowHitSound=Sound.load("sounds/actions/arrow_hit.wav", false, false, 1.0f, 4);
        paddleSound=Sound.load("sounds/actions/paddle.wav", false, false, 0.3f, 3);

        // There are 21 building loop slots, indexed 0 to 20. beginFrame, disposeAll
        // and endFrame all hard-code 21, so all four places must change together.
        buildingSounds=new Sound[21];
        buildingSoundLevels=new int[21];

        // Slot numbers are not assigned in listing order; each number is the index a caller passes
        // to raiseSoundLevel, so moving a sound to another slot changes what every caller of that
        // index hears.
        buildingSounds[6]=Sound.load("sounds/buildings/carpenter.wav", true, false, 0.7f, 1);
        buildingSounds[5]=Sound.load("sounds/buildings/sawmill.wav", true, false, 0.35f, 1);
        buildingSounds[9]=Sound.load("sounds/buildings/furnace.wav", true, false, 0.4f, 1);
        buildingSounds[7]=Sound.load("sounds/buildings/weaver.wav", true, false, 0.65f, 1);
        buildingSounds[2]=Sound.load("sounds/buildings/boiling.wav", true, false, 0.9f, 1);
        buildingSounds[8]=Sound.load("sounds/buildings/tailor.wav", true, false, 1.0f, 1);
        buildingSounds[3]=Sound.load("sounds/buildings/masonry.wav", true, false, 0.65f, 1);
        buildingSounds[1]=Sound.load("sounds/buildings/smeltery.wav", true, false, 0.75f, 1);
        buildingSounds[4]=Sound.load("sounds/buildings/mill.wav", true, false, 0.75f, 1);
        buildingSounds[0]=Sound.load("sounds/buildings/bakery.wav", true, false, 0.85f, 1);
        // Slot 10 holds the ambient loop, which endFrame treats differently from the
        // other slots.
        buildingSounds[10]=Sound.load("sounds/ambient.wav", true, false, 0.65f, 1);
        buildingSounds[11]=Sound.load("sounds/buildings/stables.wav", true, false, 1.0f, 1);
        buildingSounds[12]=Sound.load("sounds/buildings/fletcher.wav", true, false, 1.0f, 1);
        buildingSounds[13]=Sound.load("sounds/buildings/smith.wav", true, false, 0.65f, 1);
        buildingSounds[14]=Sound.load("sounds/buildings/armorer_leather.wav", true, false, 0.6f, 1);
        buildingSounds[15]=Sound.load("sounds/buildings/graveyard.wav", true, false, 0.4f, 1);
        buildingSounds[16]=Sound.load("sounds/buildings/fountain.wav", true, false, 0.4f, 1);
        buildingSounds[17]=Sound.load("sounds/buildings/fire.wav", true, false, 0.5f, 1);
        buildingSounds[18]=Sound.load("sounds/buildings/winery.wav", true, false, 0.9f, 1);
        buildingSounds[19]=Sound.load("sounds/buildings/beehive.wav", true, false, 0.6f, 1);
        buildingSounds[20]=Sound.load("sounds/buildings/mine.wav", true, false, 0.5f, 1);

        buildSound=Sound.load("sounds/buildings/build.wav", false, false, 0.7f, 2);
        demolishSound=Sound.load("sounds/buildings/demolish.wav", false, false, 0.65f, 2);

        clickUpSound=Sound.load("sounds/ui/click_up.wav", false, false, 0.75f, 2);
        clickDownSound=Sound.load("sounds/ui/click_down.wav", false, false, 0.75f, 2);

        archerReadySound=Sound.load("sounds/npcs/archer_ready.wav", false, false, 0.8f, 1);
        archerSelectSound=Sound.load("sounds/npcs/archer_select.wav", false, false, 0.8f, 1);
        archerYesSound=Sound.load("sounds/npcs/archer_yes.wav", false, false, 0.8f, 1);
        axemanReadySound=Sound.load("sounds/npcs/axeman_ready.wav", false, false, 1.0f, 1);
        axemanSelectSound=Sound.load("sounds/npcs/axeman_select.wav", false, false, 1.0f, 1);
        axemanYesSound=Sound.load("sounds/npcs/axeman_yes.wav", false, false, 1.0f, 1);
        spearmanReadySound=Sound.load("sounds/npcs/spearman_ready.wav", false, false, 0.8f, 1);
        spearmanSelectSound=Sound.load("sounds/npcs/spearman_select.wav", false, false, 0.8f, 1);
        spearmanYesSound=Sound.load("sounds/npcs/spearman_yes.wav", false, false, 0.8f, 1);
        horsemanReadySound=Sound.load("sounds/npcs/horseman_ready.wav", false, false, 0.8f, 1);
        horsemanSelectSound=Sound.load("sounds/npcs/horseman_select.wav", false, false, 0.8f, 1);
        horsemanYesSound=Sound.load("sounds/npcs/horseman_yes.wav", false, false, 0.8f, 1);
        skeletonReadySound=Sound.load("sounds/npcs/skeleton_ready.wav", false, false, 0.8f, 1);
        skeletonSelectSound=Sound.load("sounds/npcs/skeleton_select.wav", false, false, 0.8f, 1);
        skeletonDeathSound=Sound.load("sounds/npcs/skeleton_death.wav", false, false, 0.8f, 1);
        chancellorReportSound=Sound.load("sounds/npcs/chancellor_report.wav", false, false, 0.8f, 1);
        chancellorInterruptSound=Sound.load("sounds/npcs/chancellor_interrupt.wav", false, false, 0.8f, 1);
        chancellorToArmsSound=Sound.load("sounds/npcs/chancellor_to_arms.wav", false, false, 0.8f, 1);
        // Six select variants, npc_select_0 to npc_select_5; the female set below also has six, at
        // a lower volume.
        npcSelectSounds=loadSoundVariants("sounds/npcs/npc_select", 0.8f, 6, 1);

        npcSelectFemaleSounds=loadSoundVariants("sounds/npcs/npc_select_female", 0.6f, 6, 1);
        chancellorReportFemaleSound=Sound.load("sounds/npcs/chancellor_report_female.wav", false, false, 0.6f, 1);
        chancellorInterruptFemaleSound=Sound.load("sounds/npcs/chancellor_interrupt_female.wav", false, false, 0.6f, 1);
        chancellorToArmsFemaleSound=Sound.load("sounds/npcs/chancellor_to_arms_female.wav", false, false, 0.6f, 1);
        enemySelectSound=Sound.load("sounds/npcs/enemy_select.wav", false, false, 0.8f, 1);
        goblinSelectSound=Sound.load("sounds/npcs/goblin_select.wav", false, false, 0.8f, 1);
        boggerSelectSound=Sound.load("sounds/npcs/bogger_select.wav", false, false, 0.8f, 1);
        trollSelectSound=Sound.load("sounds/npcs/troll_select.wav", false, false, 0.8f, 1);
        burglarSelectSound=Sound.load("sounds/npcs/burglar_select.wav", false, false, 0.8f, 1);
        warlockSelectSound=Sound.load("sounds/npcs/warlock_select.wav", false, false, 0.8f, 1);
        goblinDieSound=Sound.load("sounds/npcs/goblin_die.wav", false, false, 0.8f, 1);
        boggerDieSound=Sound.load("sounds/npcs/bogger_die.wav", false, false, 0.8f, 1);
        trollDieSound=Sound.load("sounds/npcs/troll_die.wav", false, false, 0.8f, 1);
        warlockDieSound=Sound.load("sounds/npcs/warlock_die.wav", false, false, 0.8f, 1);
        elementalDieSound=Sound.load("sounds/npcs/elemental_die.wav", false, false, 0.8f, 1);
        boggerAttackSound=Sound.load("sounds/npcs/bogger_attack.wav", false, false, 0.8f, 2);
        boggerReadySound=Sound.load("sounds/npcs/bogger_ready.wav", false, false, 0.8f, 1);
        trollReadySound=Sound.load("sounds/npcs/troll_ready.wav", false, false, 0.8f, 1);
        warlockReadySound=Sound.load("sounds/npcs/warlock_ready.wav", false, false, 0.8f, 1);
        goblinReadySound=Sound.load("sounds/npcs/goblin_ready.wav", false, false, 0.8f, 1);
        elementalReadySound=Sound.load("sounds/npcs/elemental_ready.wav", false, false, 0.8f, 1);

        crimeSound=Sound.load("sounds/actions/crime.wav", false, false, 0.9f, 1);
        launchSound=Sound.load("sounds/actions/launch.wav", false, false, 0.5f, 2);
        treasureSound=Sound.load("sounds/actions/treasure.wav", false, false, 0.9f, 1);
        victorySound=Sound.load("sounds/victory.wav", false, false, 0.7f, 1);
        defeatSound=Sound.load("sounds/defeat.wav", false, false, 0.7f, 1);

        axeSounds=loadSoundVariants("sounds/npcs/axe", 0.8f, 2, 4);
        spearSounds=loadSoundVariants("sounds/npcs/spear", 0.8f, 3, 4);
        swordSounds=loadSoundVariants("sounds/npcs/sword", 0.8f, 4, 3);
        horseSounds=loadSoundVariants("sounds/npcs/horse", 0.75f, 3, 1);

        destroySound=Sound.load("sounds/buildings/destroy.wav", false, false, 1.25f, 2);
        levelUpSound=Sound.load("sounds/actions/levelup.wav", false, false, 1.1f, 2);
        dieSounds=loadSoundVariants("sounds/npcs/die", 1.0f, 4, 4);
        animateSound=Sound.load("sounds/npcs/animate.wav", false, false, 1.2f, 1);
        notifySound=Sound.load("sounds/ui/notify.wav", false, false, 1.6f, 2);
        notifyTradeSound=Sound.load("sounds/ui/notify_trade.wav", false, false, 0.8f, 1);

        // Seven spell sounds, each with its own volume, indexed by position as spell_0 to spell_6.
        spellSounds= new Sound[7];
        spellSounds[0]=Sound.load("sounds/spells/spell_0.wav", false, false, 1.6f, 1);
        spellSounds[1]=Sound.load("sounds/spells/spell_1.wav", false, false, 2f, 1);
        spellSounds[2]=Sound.load("sounds/spells/spell_2.wav", false, false, 1.25f, 2);
        spellSounds[3]=Sound.load("sounds/spells/spell_3.wav", false, false, 2f, 1);
        spellSounds[4]=Sound.load("sounds/spells/spell_4.wav", false, false, 2f, 2);
        spellSounds[5]=Sound.load("sounds/spells/spell_5.wav", false, false, 1.6f, 1);
        spellSounds[6]=Sound.load("sounds/spells/spell_6.wav", false, false, 1.75f, 1);

        // These assignments read the two click sounds loaded above, so they must stay after those
        // loads; placed earlier, Screen would receive null.
        Screen.clickSound=clickUpSound;
        Screen.hoverSound=clickDownSound;
    }

    /**
     * First step of each frame's sound pass: zero every slot level, then let sources call
     * raiseSoundLevel, then call endFrame. Without this reset a slot would keep last frame's level
     * and never stop. Needs loadSounds to have run, as the level array is created there.
     */
    public static void beginFrame() {
        for (int i=0; i<21; i++) {
            buildingSoundLevels[i]=0;
        }
    }

    /**
     * Keeps the highest level asked for this frame: requests of 30 and then 55 leave 55, and a
     * later 20 changes nothing. index must lie in 0 to 20, and a level of 0 or less leaves the
     * slot silent at endFrame.
     */
    public static void raiseSoundLevel(int index, int level) {
        if (buildingSoundLevels[index]<level) {
            buildingSoundLevels[index]=level;
        }
    }

    /**
     * Stops every slot, the ambient loop included; a later endFrame restarts the ambient loop.
     */
    public static void disposeAll() {
        for (int i=0; i<21; i++) {
            buildingSounds[i].stop();
        }
    }

    // index 10 is the ambient loop, which always keeps playing
    public static void endFrame() {
        // For every slot but the ambient one there are four cases: playing with no level stops,
        // playing with a level takes it as volume, stopped with a level starts at that level,
        // stopped with no level stays stopped. A slot raised to 40, then to 20, then not at all
        // starts at 40, drops to 20, then stops.
        for (int i=0; i<21; i++) {
            // The ambient slot ignores its level and restarts at 100 whenever it is found not
            // playing.
            if (i==10) {
                if (!buildingSounds[i].isPlaying()) {
                    buildingSounds[i].play(100);
                }
            } else {
                if (buildingSounds[i].isPlaying()) {
                    if (buildingSoundLevels[i]<=0) {
                        buildingSounds[i].stop();
                    } else {
                        buildingSounds[i].setVolumePercent(buildingSoundLevels[i]);
                    }
                } else {
                    if (buildingSoundLevels[i]>0) {
                        buildingSounds[i].play(buildingSoundLevels[i]);
                    }
                }
            }
        }
    }

    /**
     * Loads baseName_0.wav up to baseName_(count-1).wav with the same volume and last argument; a
     * count of 0 gives an empty array.
     */
    public static Sound[] loadSoundVariants(final String baseName, final float volume, final int count, final int channels) {
        final Sound[] array = new Sound[count];
        for (int i = 0; i < count; ++i) {
            array[i] = Sound.load(baseName + "_" + i + ".wav", false, false, volume, channels);
        }
        return array;
    }

    /**
     * Shared PathState created by initGrid, which callers can pass to the searches below.
     */
    public static PathState pathBuffer;
    /**
     * Border cell where the last successful findExitPath ended; only findExitPath sets these.
     */
    public static int pathEndX;
    public static int pathEndY;

    /**
     * Size of the stamp arrays, fixed by initGrid. Several searches clamp against
     * Diplomacy.mapSize instead, so the two must agree.
     */
    private static int gridWidth;
    private static int gridHeight;

    /**
     * Generation number of the current search. Instead of clearing the grids, each search
     * increments it and compares stamps against it, so a cell counts as visited or as a goal only
     * when its stamp equals the current value.
     */
    private static int searchId;

    /**
     * visitStamp marks cells reached by any fill of the current search; blockedStamp marks the
     * goal cells a fill stops at; distance holds each cell's step count from the fill's start.
     */
    private static int[][] visitStamp;
    private static int[][] blockedStamp;
    private static int[][] distance;


    /**
     * Summed movementCost from the fill's start; it orders the queue in cost-ordered fills and
     * picks the walk-back step there.
     */
    private static int[][] cost;
    /**
     * passId changes on every fill, and passStamp marks the cells of the latest fill, the only
     * cells the walk back may step on.
     */
    private static int passId;
    private static int[][] passStamp;
    /**
     * Number of entries in the three queue arrays; floodFill sets it to 0 at each start.
     */
    private static int queueSize;

    private static int[] queueX;
    private static int[] queueY;
    private static int[] queueCost;

    /**
     * Temporary copy space for shifting the queue tail during a sorted insert.
     */
    private static int[] scratch;
    /**
     * Cell count of the grid. A cell is stamped on first reach and never queued twice within one
     * search, so the queue and reach arrays never need more entries than this.
     */
    private static int queueCapacity;
    /**
     * Separate generation number for reachStamp, used by the outward walks in searchBySlot,
     * searchAroundBuilding and searchPersonRoute.
     */
    private static int searchIdShort;

    /**
     * Marks cells already added to the walk list in reachX and reachY during the current outward
     * walk.
     */
    private static int[][] reachStamp;
    private static int reachCount;
    private static int[] reachX;
    private static int[] reachY;
    /**
     * Neighbour offset tables and their entry count; a dirStep of 2 uses only the even entries.
     */
    private static int[] dirX;
    private static int[] dirY;
    private static int dirCount;

    /**
     * straightOnly sets every step cost to 1 and switches isPassable to its paved-or-open test.
     * avoidBlocking makes floodFill keep its queue in cost order and take the cheapest step back.
     * The remaining options go to Diplomacy.canEnter unchanged.
     */
    private static int dirStep;
    private static boolean straightOnly;
    private static boolean orthogonalOnly;
    private static boolean passOption;
    private static boolean orthogonalPassOption;
    private static boolean personPassOption;
    private static boolean advancedUnit;
    private static boolean avoidBlocking;

    /**
     * Must run before any search and again whenever the map size changes. Ids start at -1 so the
     * first increment gives 0, which no stamp holds yet since every stamp starts at -1. distance
     * and cost start at Integer.MAX_VALUE, written as its literal.
     */
    public static void initGrid(final int x_size, final int y_size) {
        searchId = -1;
        searchIdShort = -1;
        passId = -1;
        gridWidth = x_size;
        gridHeight = y_size;
        queueCapacity = gridWidth * gridHeight;
        visitStamp = new int[gridWidth][gridHeight];
        blockedStamp = new int[gridWidth][gridHeight];
        distance = new int[gridWidth][gridHeight];
        cost = new int[gridWidth][gridHeight];
        reachStamp = new int[gridWidth][gridHeight];
        passStamp = new int[gridWidth][gridHeight];
        for (int i = 0; i < gridWidth; ++i) {
            for (int j = 0; j < gridHeight; ++j) {
                visitStamp[i][j] = -1;
                blockedStamp[i][j] = -1;
                distance[i][j] = 2147483647;
                cost[i][j] = 2147483647;
                reachStamp[i][j] = -1;
                passStamp[i][j] = -1;
            }
        }
        queueX = new int[queueCapacity];
        queueY = new int[queueCapacity];
        queueCost = new int[queueCapacity];
        scratch = new int[queueCapacity];
        reachX = new int[queueCapacity];
        reachY = new int[queueCapacity];
        // Replaces any earlier shared PathState, so a reference a caller kept to the old one no
        // longer points at the shared buffer.
        pathBuffer = new PathState();
    }

    /**
     * Appends at the tail without a bounds check; every caller tests queueSize against
     * queueCapacity first.
     */
    private static void enqueue(final int x, final int y, final int totalCost) {
        queueX[queueSize] = x;
        queueY[queueSize] = y;
        queueCost[queueSize] = totalCost;
        ++queueSize;
    }

    // Expands from (targetX, targetY) until a cell marked in blockedStamp is reached, then walks the
    // distance field back from that cell to fill in the path.
    private static boolean floodFill(final PathState path, final int targetX, int targetY, final Building starting, final boolean reserved) {
        // closed ends true only when a full path was written, so a failed or stuck fill leaves it
        // false.
        if (path != null) {
            path.closed = false;
        }
        // passId changes on every fill, while searchId stays the same across several fills of one
        // search (findExitPath, searchPersonRoute). So cells visited by an earlier fill are still
        // skipped, but the walk back cannot use them.
        ++passId;
        // The fill starts at the cell named as target and searches outward for a goal cell; the
        // resulting path therefore runs from that goal back to this start cell.
        visitStamp[targetX][targetY] = searchId;
        passStamp[targetX][targetY] = passId;
        distance[targetX][targetY] = 0;
        cost[targetX][targetY] = 0;
        queueSize = 0;
        enqueue(targetX, targetY, 0);

        int currentIndex = 0;
        while (currentIndex < queueSize) {
            int x = queueX[currentIndex];
            int y = queueY[currentIndex];
            int nextDistance = distance[x][y] + 1;
            int currentCost = cost[x][y];
            ++currentIndex;
            // Goals are detected when a cell is taken off the queue, not when it is added. In
            // cost-ordered fills the queue is sorted, so the first goal taken is the cheapest one
            // queued. If the start cell is itself a goal, as when markFill gets a start equal to
            // the target, it is taken first and the path has no entries.
            if (blockedStamp[x][y] == searchId) {
                int startX = targetX;
                int startY = targetY;
                int endX = x;
                int endY = y;
                // With a path, the found goal becomes the origin, the fill start becomes the
                // target, and tailIndex takes the goal's summed cost.
                if (path != null) {
                    path.originX = endX;
                    path.originY = endY;
                    path.targetX = startX;
                    path.targetY = startY;
                    path.headIndex = 0;
                    path.count = 0;
                    path.closed = true;
                    path.tailIndex = cost[endX][endY];

                    int currentX = endX;
                    int currentY = endY;
                    int adjX = -1;
                    int adjY = -1;
                    int prevX = -1;
                    int prevY = -1;

                    // Walks from the goal toward the fill start, each time moving to a cell of the
                    // latest fill whose distance is one less. Every cell stepped onto is written,
                    // so a goal at distance 3 gives three entries, the last being the fill start.
                    while (currentX != startX || currentY != startY) {
                        // If a pass found no neighbour one step closer, the position did not
                        // change; this check then marks the path unfinished and stops instead of
                        // looping.
                        if (prevX == currentX && prevY == currentY) {
                            path.closed = false;
                            break;
                        }
                        prevX = currentX;
                        prevY = currentY;
                        int prevDist = distance[currentX][currentY] - 1;
                        // This branch serves plain eight-direction fills. Even table entries are
                        // the straight moves, matching movementCost, which charges them less.
                        if (!avoidBlocking && dirCount > 4 && dirStep < 2) {
                            boolean stepped = false;

                            // straight neighbours first, diagonals only if none fits
                            for (int dir = 0; dir < dirCount; dir += 2) {
                                int nX = currentX + dirX[dir];
                                int nY = currentY + dirY[dir];
                                if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && passStamp[nX][nY] == passId && distance[nX][nY] == prevDist) {
                                    path.xs[path.headIndex] = nX;
                                    path.ys[path.headIndex] = nY;
                                    ++path.headIndex;
                                    currentX = nX;
                                    currentY = nY;
                                    stepped = true;
                                    break;
                                }
                            }

                            if (!stepped) {
                                for (int dir = 1; dir < dirCount; dir += 2) {
                                    int nX = currentX + dirX[dir];
                                    int nY = currentY + dirY[dir];
                                    if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && passStamp[nX][nY] == passId && distance[nX][nY] == prevDist) {
                                        path.xs[path.headIndex] = nX;
                                        path.ys[path.headIndex] = nY;
                                        ++path.headIndex;
                                        currentX = nX;
                                        currentY = nY;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Serves orthogonal fills, four-entry tables and cost-ordered fills.
                            // Without cost ordering the first neighbour one step closer is taken;
                            // with it every such neighbour is compared and the lowest summed cost
                            // wins, ties going to the earlier direction, so neighbours costing 8
                            // and 6 give the one at 6.
                            int bestCost = Integer.MAX_VALUE;

                            for (int dir = 0; dir < dirCount; dir += dirStep) {
                                int nX = currentX + dirX[dir];
                                int nY = currentY + dirY[dir];
                                if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && passStamp[nX][nY] == passId && distance[nX][nY] == prevDist) {
                                    if (!avoidBlocking) {
                                        path.xs[path.headIndex] = nX;
                                        path.ys[path.headIndex] = nY;
                                        ++path.headIndex;
                                        currentX = nX;
                                        currentY = nY;
                                        break;
                                    }

                                    if (cost[nX][nY] < bestCost) {
                                        adjX = nX;
                                        adjY = nY;
                                        bestCost = cost[nX][nY];
                                    }
                                }
                            }

                            if (avoidBlocking) {
                                path.xs[path.headIndex] = adjX;
                                path.ys[path.headIndex] = adjY;
                                ++path.headIndex;
                                currentX = adjX;
                                currentY = adjY;
                            }
                        }
                    }

                    // the walk above counted the cells in headIndex; followers read them from 0 to count
                    path.count = path.headIndex;
                    path.headIndex = 0;
                    return path.closed;
                }

                // Without a path the fill only reports that a goal can be reached.
                return true;
            }
            // Cells are expanded only below distance 4096, so a goal 4096 or more steps away is
            // never found; the capacity test is a second guard.
            if (queueSize < queueCapacity && nextDistance < 4096) {
                // One loop in direction order covers cost-ordered, orthogonal and four-entry
                // fills; otherwise the two loops further down queue straight neighbours before
                // diagonal ones.
                if (avoidBlocking || dirCount <= 4 || dirStep >= 2) {
                    for (int dir = 0; dir < dirCount; dir += dirStep) {
                        int nX = x + dirX[dir];
                        int nY = y + dirY[dir];
                        // A goal cell is accepted even when impassable; any other cell must pass
                        // isPassable and, when reserved is true, must not be reserved. A cell gets
                        // its distance, cost and stamps on first reach only.
                        if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && queueSize < queueCapacity && visitStamp[nX][nY] != searchId && (blockedStamp[nX][nY] == searchId || (isPassable(nX, nY, starting) && (!reserved || !Diplomacy.isReserved(nX, nY))))) {
                            visitStamp[nX][nY] = searchId;
                            passStamp[nX][nY] = passId;
                            distance[nX][nY] = nextDistance;
                            // Cost grows by movementCost of the step into the new cell, with the
                            // direction index telling straight from diagonal.
                            int newCost = currentCost + movementCost(nX, nY, dir);
                            cost[nX][nY] = newCost;
                            if (avoidBlocking) {
                                // keep the queue sorted by cost
                                boolean inserted = false;
                                // Only the part not yet taken, from currentIndex on, is searched.
                                // The new cell goes before the first entry with a higher cost, so
                                // equal costs keep arrival order: pending costs 4, 6, 6, 8 with a
                                // new 6 become 4, 6, 6, 6, 8. distance still counts steps, which
                                // the walk back relies on.
                                for (int j = currentIndex; j < queueSize; ++j) {
                                    if (queueCost[j] > newCost) {
                                        // For each of the three arrays the tail from j on is
                                        // copied to scratch and back one slot to the right,
                                        // freeing slot j.
                                        int tailLength = queueSize - j;
                                        System.arraycopy(queueX, j, scratch, 0, tailLength);
                                        System.arraycopy(scratch, 0, queueX, j + 1, tailLength);
                                        System.arraycopy(queueY, j, scratch, 0, tailLength);
                                        System.arraycopy(scratch, 0, queueY, j + 1, tailLength);
                                        System.arraycopy(queueCost, j, scratch, 0, tailLength);
                                        System.arraycopy(scratch, 0, queueCost, j + 1, tailLength);
                                        queueX[j] = nX;
                                        queueY[j] = nY;
                                        queueCost[j] = newCost;
                                        ++queueSize;
                                        inserted = true;
                                        break;
                                    }
                                }

                                // No pending entry costs more, so the cell goes at the end.
                                if (!inserted) {
                                    enqueue(nX, nY, newCost);
                                }
                            } else {
                                enqueue(nX, nY, newCost);
                            }
                        }
                    }
                    continue;
                }


                // All neighbours of one cell get the same distance; queuing straight ones first
                // only decides which of them is taken off first.
                for (int i = 0; i < dirCount; i += 2) {
                    final int nX = x + dirX[i];
                    final int nY = y + dirY[i];
                    if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && queueSize < queueCapacity && visitStamp[nX][nY] != searchId) {
                        if (blockedStamp[nX][nY] == searchId || (isPassable(nX, nY, starting) && (!reserved || !Diplomacy.isReserved(nX, nY)))) {
                            visitStamp[nX][nY] = searchId;
                            passStamp[nX][nY] = passId;
                            distance[nX][nY] = nextDistance;
                            final int newCost = currentCost + movementCost(nX, nY, i);
                            cost[nX][nY] = newCost;
                            enqueue(nX, nY, newCost);
                        }
                    }
                }
                for (int i = 1; i < dirCount; i += 2) {
                    final int nX = x + dirX[i];
                    final int nY = y + dirY[i];
                    if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && queueSize < queueCapacity && visitStamp[nX][nY] != searchId) {
                        if (blockedStamp[nX][nY] == searchId || (isPassable(nX, nY, starting) && (!reserved || !Diplomacy.isReserved(nX, nY)))) {
                            visitStamp[nX][nY] = searchId;
                            passStamp[nX][nY] = passId;
                            distance[nX][nY] = nextDistance;
                            final int newCost = currentCost + movementCost(nX, nY, i);
                            cost[nX][nY] = newCost;
                            enqueue(nX, nY, newCost);
                        }
                    }
                }
            }
        }
        // The queue ran out without taking a goal, and closed stays false.
        return false;
    }

    /**
     * Stamps the start cell as a goal and fills from the target, so the path leads from the start
     * toward the target. The start cell need not be passable, since goal cells skip that test, and
     * reserved is always false here.
     */
    private static boolean markFill(final PathState path, final int startX, final int startY, final int targetX, final int targetY, final Building starting) {
        blockedStamp[startX][startY] = searchId;
        return floodFill(path, targetX, targetY, starting, false);
    }

    /**
     * Straight steps cost less than diagonal ones and paved cells half as much: 2 and 3 on paving,
     * 4 and 6 off it, or 1 for any step in straight-only mode. Three unpaved straight steps cost
     * 12, while a paved diagonal plus two paved straight steps cost 7.
     */
    private static int movementCost(final int x, final int y, final int dirIndex) {
        if (straightOnly) {
            return 1;
        }
        if (Diplomacy.isPaved(x, y, true)) {
            if (dirIndex % 2 == 0) {
                return 2;
            }
            return 3;
        } else {
            if (dirIndex % 2 == 0) {
                return 4;
            }
            return 6;
        }
    }

    /**
     * Straight-only searches accept a paved cell or one isOpenTile accepts; all others ask
     * Diplomacy.canEnter with the building and the current option flags.
     */
    private static boolean isPassable(final int x, final int y, final Building starting) {
        if (straightOnly) {
            return Diplomacy.isPaved(x, y, false) || Diplomacy.isOpenTile(x, y, true, false, false, true);
        }
        return Diplomacy.canEnter(x, y, starting, orthogonalOnly, passOption, orthogonalPassOption, personPassOption, advancedUnit);
    }

    /**
     * Looks for a route from the start cell to a map border cell, trying border cells clockwise:
     * the top row left to right, the right column downward, the bottom row right to left, then the
     * left column upward. Each try is a cost-ordered fill from that border cell back to the start.
     */
    public static boolean findExitPath(final PathState path, final int startX, final int startY, final Building starting) {
        ++searchId;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = true;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;


        // All tries share one searchId, so a border cell already reached by an earlier failed fill
        // is skipped: it lies in the same region, which could not reach the start.
        for (int i = 0; i < gridWidth; ++i) {
            if (visitStamp[i][0] != searchId && isPassable(i, 0, null) && markFill(path, startX, startY, i, 0, starting)) {
                pathEndX = i;
                pathEndY = 0;
                return true;
            }
        }
        // Corners already tried are not revisited: this column starts at y 1, the bottom row at
        // width minus 2 and the left column at height minus 2.
        int i = gridWidth - 1;
        for (int j = 1; j < gridHeight; ++j) {
            if (visitStamp[i][j] != searchId && isPassable(i, j, null) && markFill(path, startX, startY, i, j, starting)) {
                pathEndX = i;
                pathEndY = j;
                return true;
            }
        }
        int j = gridHeight - 1;
        for (int x = gridWidth - 2; x >= 0; --x) {
            if (visitStamp[x][j] != searchId && isPassable(x, j, null) && markFill(path, startX, startY, x, j, starting)) {
                pathEndX = x;
                pathEndY = j;
                return true;
            }
        }
        for (int k = gridHeight - 2; k >= 0; --k) {
            if (visitStamp[0][k] != searchId && isPassable(0, k, null) && markFill(path, startX, startY, 0, k, starting)) {
                pathEndX = 0;
                pathEndY = k;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new search and fixes the flags for a following routeTo. Orthogonal searches step by
     * 2 so only even entries are used, and they never run cost-ordered; orthogonalPassOption is
     * set only when orthogonal is true as well.
     */
    public static void setSearchFlags(final boolean orthogonal, final boolean withPassOption, final boolean costOrdered, final boolean withOrthogonalPassOption) {
        ++searchId;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        straightOnly = false;
        orthogonalOnly = orthogonal;
        passOption = withPassOption;
        avoidBlocking = (costOrdered && !orthogonal);
        orthogonalPassOption = (orthogonal && withOrthogonalPassOption);
        personPassOption = false;
        advancedUnit = false;
        if (orthogonal) {
            dirStep = 2;
        } else {
            dirStep = 1;
        }
    }

    public static boolean routeWithFlags(final PathState path, final int x, final int y, final Building building, final boolean orthogonal, final boolean withPassOption, final boolean costOrdered, final boolean withOrthogonalPassOption) {
        setSearchFlags(orthogonal, withPassOption, costOrdered, withOrthogonalPassOption);
        return routeTo(path, x, y, building);
    }

    /**
     * Fails at once if (x, y) is impassable; otherwise fills from the building's tile and finds
     * the path from (x, y) to it. It starts no new search, so call it after setSearchFlags or
     * resetSearchState: a second call under the same searchId skips every cell the first fill
     * reached.
     */
    public static boolean routeTo(final PathState path, final int x, final int y, final Building target) {
        return isPassable(x, y, null) && markFill(path, x, y, target.tileX, target.tileY, target);
    }

    /**
     * Starts a new search with plain eight-direction breadth-first settings and every option off,
     * for callers such as tryMove that set none of their own.
     */
    public static void resetSearchState() {
        ++searchId;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
    }

    /**
     * Runs under the flags and searchId already in place. With reserved false the start may not
     * equal the target and the last entry is dropped, so the path stops beside the target; with
     * reserved true both ends must be passable and the path keeps the target cell.
     */
    public static boolean tryMove(final PathState path, final int x, final int y, final int targetX, final int targetY, final boolean reserved) {
        // A start equal to the target would give an empty path, and dropping its last entry would
        // leave count at -1.
        if (!reserved && x == targetX && y == targetY) {
            return false;
        }
        if (isPassable(x, y, null) && (!reserved || isPassable(targetX, targetY, null)) && markFill(path, x, y, targetX, targetY, null)) {
            if (!reserved && path != null) {
                // The last entry is the target cell itself, and decrementing count drops it.
                --path.count;
            }
            return true;
        }
        return false;
    }

    public static boolean findAnchorSpot(final PathState path, final int startX, final int startY, final Building starting, final byte kind, final boolean reverse, final boolean withPassOption, final int direction) {
        // Looks for a spot by kind, matched through TileType.matchesKind, from a start cell inside
        // the building; the tile-kind test is switched off with -1.
        return searchBySlot(path, startX, startY, starting, kind, (byte) -1, (byte) 0, reverse, withPassOption, direction);
    }

    public static boolean findSpotBySlot(final PathState path, final int x, final int y, final Building building, final byte slot, final byte flags, final boolean reversed) {
        // Looks for a spot whose overlay equals slot and whose overlay data is 0, always in
        // reverse mode with no pass option and direction 0.
        return searchBySlot(path, x, y, building, (byte) (-1), slot, (byte) 0, true, false, 0);
    }

    public static boolean findSpotNear(final PathState path, final Building starting, final byte kind, final boolean reverse, final boolean withPassOption, final int direction) {
        // Same test as findAnchorSpot, but the walk starts from the cells around the building
        // instead of one given cell.
        return searchAroundBuilding(path, starting, kind, (byte) (-1), (byte) 0, reverse, withPassOption, direction);
    }

    public static boolean findSpotNearest(final PathState path, final Building building, final byte slot, final byte reverse, final boolean idk) {
        // Same test as findSpotBySlot, started from the cells around the building.
        return searchAroundBuilding(path, building, (byte) (-1), slot, (byte) 0, true, false, 0);
    }

    private static boolean searchBySlot(final PathState path, final int startX, final int startY, final Building target, final byte kind, final byte tileKind, final byte tileHeight, final boolean reverse, final boolean withPassOption, final int direction) {
        // Walks outward from the start over passable cells of the target building's footprint and
        // stops at the first spot isSpotValid accepts. In reverse mode a reached cell must itself
        // be the spot, and the path leads to it. Otherwise neighbours of reached cells are tested
        // and need not be passable; the path leads to the reached cell beside the spot, then
        // targetX and targetY are set to the spot.
        ++searchId;
        ++searchIdShort;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = withPassOption;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
        reachCount = 0;
        // If the start is impassable or outside the footprint the walk list stays empty and the
        // method returns false.
        if (isPassable(startX, startY, null) && BuildingTypes.isInFootprint(target.buildingType, target.minX, target.minY, startX, startY)) {
            reachStamp[startX][startY] = searchIdShort;
            reachX[reachCount] = startX;
            reachY[reachCount] = startY;
            ++reachCount;
        }
        for (int index = 0; index < reachCount; ++index) {
            int x = reachX[index];
            int y = reachY[index];
            // Reverse mode tests the start cell too, as it is the first list entry.
            if (reverse && isSpotValid(x, y, kind, tileKind, tileHeight, direction)) {
                return markFill(path, startX, startY, x, y, null);
            }
            for (int dir = 0; dir < dirCount; dir += dirStep) {
                int nX = x + dirX[dir];
                int nY = y + dirY[dir];
                // Neighbours outside the footprint are never tested or walked onto.
                if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && BuildingTypes.isInFootprint(target.buildingType, target.minX, target.minY, nX, nY) && reachStamp[nX][nY] != searchIdShort) {
                    if (!reverse && isSpotValid(nX, nY, kind, tileKind, tileHeight, direction)) {
                        // markFill runs under the searchId set at the top, separate from the
                        // walk's searchIdShort stamps.
                        final boolean fill = markFill(path, startX, startY, x, y, null);
                        if (fill && path != null) {
                            path.targetX = nX;
                            path.targetY = nY;
                        }
                        return fill;
                    }
                    // Only passable neighbours extend the walk; an impassable one can still be the
                    // spot, as tested just above.
                    if (isPassable(nX, nY, null) && reachCount < queueCapacity) {
                        reachStamp[nX][nY] = searchIdShort;
                        reachX[reachCount] = nX;
                        reachY[reachCount] = nY;
                        ++reachCount;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like searchBySlot, but the walk starts from every passable cell in the one-tile ring around
     * the building, scanned from the high corner down. The final route is made by planRoute, so
     * it runs from that ring.
     */
    private static boolean searchAroundBuilding(final PathState path, final Building building, final byte kind, final byte tileKind, final byte tileHeight, final boolean reverse, final boolean withPassOption, final int direction) {
        ++searchId;
        ++searchIdShort;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = withPassOption;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
        // The seed area is the building's rectangle widened by one tile per side and clamped to
        // the map, interior included; passable cells are added from the high corner downward,
        // which fixes the order spots are tested in.
        int minX = Utils.max(0, building.minX - 1);
        int minY = Utils.max(0, building.minY - 1);
        int maxX = Utils.min(Diplomacy.mapSize-1, building.maxX+1);
        int maxY = Utils.min(Diplomacy.mapSize-1, building.maxY+1);
        reachCount = 0;
        for (int x = maxX; x >= minX; --x) {
            for (int y = maxY; y >= minY; --y) {
                if (isPassable(x, y, null)) {
                    reachStamp[x][y] = searchIdShort;
                    reachX[reachCount] = x;
                    reachY[reachCount] = y;
                    ++reachCount;
                }
            }
        }
        for (int index = 0; index < reachCount; ++index) {
            int x = reachX[index];
            int y = reachY[index];
            if (reverse && isSpotValid(x, y, kind, tileKind, tileHeight, direction)) {
                // Reverse mode keeps the spot as the last path entry, since reverse is true here
                // and goes to planRoute as reserved.
                return planRoute(path, building, x, y, reverse, false, withPassOption);
            }
            for (int dir = 0; dir < dirCount; dir += dirStep) {
                int nX = x + dirX[dir];
                int nY = y + dirY[dir];
                if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && BuildingTypes.isInFootprint(building.buildingType, building.minX, building.minY, nX, nY) && reachStamp[nX][nY] != searchIdShort) {
                    if (!reverse && isSpotValid(nX, nY, kind, tileKind, tileHeight, direction)) {
                        // planRoute gets reserved true, so the path ends on the walk cell next to
                        // the spot; targetX and targetY are then replaced with the spot itself.
                        final boolean radius = planRoute(path, building, x, y, true, false, withPassOption);
                        if (radius && path != null) {
                            path.targetX = nX;
                            path.targetY = nY;
                        }
                        return radius;
                    }
                    if (isPassable(nX, nY, null) && reachCount < queueCapacity) {
                        reachStamp[nX][nY] = searchIdShort;
                        reachX[reachCount] = nX;
                        reachY[reachCount] = nY;
                        ++reachCount;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isSpotValid(final int x, final int y, final byte kind, final byte tileKind, final byte tileHeight, final int direction) {
        // Any occupancy value of 0 or more rejects the cell. With a kind, the overlay must match
        // it for the current month, and gates, fences and plants may also reject a direction;
        // without a kind, overlay and overlay data must equal tileKind and tileHeight exactly.
        if (Diplomacy.occupancy[x][y] >= 0) {
            return false;
        }
        if (kind != -1) {
            if (!TileType.matchesKind(Diplomacy.overlays[x][y], Diplomacy.overlayData[x][y], kind, CityState.month)) {
                return false;
            }
            // For a gate or fence, directions from 1 up to its overlay data are rejected: with
            // data 2, directions 1 and 2 fail and 3 passes. Direction 0 or below is never rejected
            // here.
            if ((Diplomacy.overlays[x][y] == TileType.gateTile || Diplomacy.overlays[x][y] == TileType.fenceTile) && direction > 0 && direction < Diplomacy.overlayData[x][y] + 1) {
                return false;
            }
            // A plant rejects only direction 1.
            if (Diplomacy.overlays[x][y] == TileType.plantTile && direction > 0 && direction < 2) {
                return false;
            }
        } else if (Diplomacy.overlays[x][y] != tileKind || Diplomacy.overlayData[x][y] != tileHeight) {
            return false;
        }
        return true;
    }

    public static boolean placeRandom(final PathState path, final Building starting, final boolean flag) {
        // Draws random cells in the building's footprint range until one lies inside the
        // footprint, so that range must contain a footprint cell. Nothing is redrawn after that: a
        // floor overlay anywhere in the 3 by 3 block around the cell, or a cell isOpenTile
        // rejects, returns false.
        int radius = BuildingTypes.getFootprintRadius(starting.buildingType);
        int rangeMin = Utils.max(0, starting.minX - radius);
        int rangeMin2 = Utils.max(0, starting.minY - radius);
        int rangeMax = Utils.min(Diplomacy.mapSize-1, starting.maxX+radius);
        int rangeMax2 = Utils.min(Diplomacy.mapSize-1, starting.maxY+radius);
        int x;
        int y;
        do {
            x = Utils.randomInRange(rangeMin, rangeMax);
            y = Utils.randomInRange(rangeMin2, rangeMax2);
        }
        while (!BuildingTypes.isInFootprint(starting.buildingType, starting.minX, starting.minY, x, y));
        // The 3 by 3 block is clamped to the map, so fewer cells are tested at an edge.
        rangeMin = Utils.max(0, x - 1);
        rangeMin2 = Utils.max(0, y - 1);
        rangeMax = Utils.min(Diplomacy.mapSize-1, x + 1);
        rangeMax2 = Utils.min(Diplomacy.mapSize-1, y + 1);
        for (int i = rangeMin; i <= rangeMax; ++i) {
            for (int j = rangeMin2; j <= rangeMax2; ++j) {
                if (TileType.isFloor(Diplomacy.overlays[i][j])) {
                    return false;
                }
            }
        }
        // The route ends one step short of the chosen cell, because planRoute is called with
        // reserved true.
        return Diplomacy.isOpenTile(x, y, false, false, false, false) && planRoute(path, starting, x, y, true, false, false);
    }

    public static boolean placeRandomNear(final PathState path, final int startX, final int startY, final Building starting, final boolean flag) {
        // Picks a cell the same way as placeRandom, then starts a new plain search and moves from
        // (startX, startY) to it with reserved true, so both ends must be passable and the path
        // ends on the chosen cell.
        int radius = BuildingTypes.getFootprintRadius(starting.buildingType);
        int rangeMin = Utils.max(0, starting.minX - radius);
        int rangeMin2 = Utils.max(0, starting.minY - radius);
        int rangeMax = Utils.min(Diplomacy.mapSize-1, starting.maxX+radius);
        int rangeMax2 = Utils.min(Diplomacy.mapSize-1, starting.maxY+radius);
        int x;
        int y;
        do {
            x = Utils.randomInRange(rangeMin, rangeMax);
            y = Utils.randomInRange(rangeMin2, rangeMax2);
        }
        while (!BuildingTypes.isInFootprint(starting.buildingType, starting.minX, starting.minY, x, y));
        rangeMin = Utils.max(0, x - 1);
        rangeMin2 = Utils.max(0, y - 1);
        rangeMax = Utils.min(Diplomacy.mapSize-1, x + 1);
        rangeMax2 = Utils.min(Diplomacy.mapSize-1, y + 1);
        for (int i = rangeMin; i <= rangeMax; ++i) {
            for (int j = rangeMin2; j <= rangeMax2; ++j) {
                if (TileType.isFloor(Diplomacy.overlays[i][j])) {
                    return false;
                }
            }
        }
        if (Diplomacy.isOpenTile(x, y, false, false, false, false)) {
            resetSearchState();
            return tryMove(path, startX, startY, x, y, true);
        }
        return false;
    }

    public static boolean straightLineMove(final PathState path, final int x1, final int y1, final int x2, final int y2) {
        // Uses one of two four-entry tables, the orthogonal one when the horizontal gap exceeds
        // the vertical one and the adjacent one otherwise, ties included: (0, 0) to (5, 2) takes
        // the orthogonal table, (0, 0) to (3, 3) the adjacent one. Every step costs 1, passability
        // is the paved-or-open test, and the path runs from (x1, y1) to (x2, y2).
        ++searchId;
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            dirX = GameTables.orthoDx;
            dirY = GameTables.orthoDy;
        } else {
            dirX = GameTables.adjacentDx;
            dirY = GameTables.adjacentDy;
        }
        dirCount = 4;
        dirStep = 1;
        straightOnly = true;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
        return markFill(path, x1, y1, x2, y2, null);
    }

    public static boolean planRoute(final PathState path, final Building starting, final int x, final int y, final boolean reserved, final boolean costOrdered, final boolean withPassOption) {
        // Stamps every passable cell of the building's rectangle widened by one tile as a goal,
        // then fills from (x, y), so the path runs from beside or inside the building to (x, y).
        // reserved requires (x, y) to be passable and keeps it as the last entry; without it the
        // last entry is dropped and the path stops next to (x, y).
        ++searchId;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = withPassOption;
        // costOrdered selects floodFill's sorted queue and cheapest walk back.
        avoidBlocking = costOrdered;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
        boolean found = false;
        if (!reserved || isPassable(x, y, null)) {
            int minX = Utils.max(0, starting.minX - 1);
            int minY = Utils.max(0, starting.minY - 1);
            int maxX = Utils.min(Diplomacy.mapSize-1, starting.maxX+1);
            int maxY = Utils.min(Diplomacy.mapSize-1, starting.maxY+1);
            for (int i = maxX; i >= minX; --i) {
                for (int j = maxY; j >= minY; --j) {
                    if (isPassable(i, j, null)) {
                        blockedStamp[i][j] = searchId;
                        found = true;
                    }
                }
            }
            // With no passable goal cell no fill runs and the result is false.
            if (found && floodFill(path, x, y, null, false)) {
                if (!reserved && path != null) {
                    --path.count;
                }
                return true;
            }
        }
        return false;
    }

    public static boolean routeBetweenBuildings(final PathState path, final Building origin, final Building target, final boolean orthogonal, final boolean withOrthogonalPassOption) {
        // Stamps the passable cells around and inside origin as goals and fills from target's
        // tile, giving a path from near origin to that tile, which is kept. Here
        // orthogonalPassOption follows its argument even when orthogonal is false, unlike in
        // setSearchFlags.
        ++searchId;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        if (orthogonal) {
            dirStep = 2;
            orthogonalOnly = true;
        } else {
            dirStep = 1;
            orthogonalOnly = false;
        }
        advancedUnit = false;
        straightOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = withOrthogonalPassOption;
        personPassOption = false;
        int minX = Utils.max(0, origin.minX - 1);
        int minY = Utils.max(0, origin.minY - 1);
        int maxX = Utils.min(Diplomacy.mapSize-1, origin.maxX+1);
        int maxY = Utils.min(Diplomacy.mapSize-1, origin.maxY+1);
        for (int i = maxX; i >= minX; --i) {
            for (int j = maxY; j >= minY; --j) {
                if (isPassable(i, j, null)) {
                    blockedStamp[i][j] = searchId;
                }
            }
        }
        return floodFill(path, target.tileX, target.tileY, target, false);
    }

    public static boolean canReachFrom(final PathState path, final int x, final int y, final Person person, final Building starting, final boolean withPersonOption) {
        // Makes the person's tile the goal, sets the person options and leaves the direction
        // tables to searchPersonRoute. The path runs from the person's tile to the first cell of
        // the walk from (x, y) from which a fill succeeds.
        ++searchId;
        // The goal stamp must come after the increment above, or it would belong to the previous
        // search and be ignored.
        blockedStamp[person.tileX][person.tileY] = searchId;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = withPersonOption;
        advancedUnit = UnitType.isAdvanced(person.kind);
        return searchPersonRoute(path, x, y, person, starting);
    }

    public static boolean findPathToRally(final PathState path, final Building origin, final int x, final int y, final Person person, final Building target) {
        // Goals are the cells around and inside origin that are passable and not blocked for the
        // person; with none, false comes back without a walk, and passability during the walk is
        // checked against target.
        ++searchId;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = false;
        advancedUnit = false;
        int minX = Utils.max(0, origin.minX - 1);
        int minY = Utils.max(0, origin.minY - 1);
        int maxX = Utils.min(Diplomacy.mapSize-1, origin.maxX+1);
        int maxY = Utils.min(Diplomacy.mapSize-1, origin.maxY+1);
        boolean found = false;
        for (int i = maxX; i >= minX; --i) {
            for (int j = maxY; j >= minY; --j) {
                if (isPassable(i, j, null) && !Diplomacy.isBlockedFor(i, j, person)) {
                    blockedStamp[i][j] = searchId;
                    found = true;
                }
            }
        }
        return found && searchPersonRoute(path, x, y, person, target);
    }

    public static boolean searchPersonRoute(final PathState path, final int x, final int y, final Person person, final Building building) {
        // Walks outward from (x, y) and, at each passable cell not blocked for the person, tries a
        // fill with reserved true toward the goals set by the caller; the first success wins. It
        // starts no new searchId, so the walk skips cells reached by earlier fills of the same
        // search, all of which failed.
        ++searchIdShort;
        dirX = GameTables.neighborDx;
        dirY = GameTables.neighborDy;
        dirCount = 8;
        dirStep = 1;
        reachCount = 0;
        reachStamp[x][y] = searchIdShort;
        reachX[reachCount] = x;
        reachY[reachCount] = y;
        ++reachCount;
        for (int index = 0; index < reachCount; ++index) {
            int curX = reachX[index];
            int curY = reachY[index];
            // Reaching a goal cell ends the walk with false instead of a path.
            if (blockedStamp[curX][curY] == searchId) {
                break;
            }
            if (isPassable(curX, curY, building) && !Diplomacy.isBlockedFor(curX, curY, person) && floodFill(path, curX, curY, building, true)) {
                return true;
            }
            for (int dir = 0; dir < dirCount; dir += dirStep) {
                int nX = curX + dirX[dir];
                int nY = curY + dirY[dir];
                // Cells blocked for the person still extend the walk; they are only skipped as
                // fill starts.
                if (nX >= 0 && nY >= 0 && nX < gridWidth && nY < gridHeight && reachStamp[nX][nY] != searchIdShort && visitStamp[nX][nY] != searchId && isPassable(nX, nY, building) && reachCount < queueCapacity) {
                    reachStamp[nX][nY] = searchIdShort;
                    reachX[reachCount] = nX;
                    reachY[reachCount] = nY;
                    ++reachCount;
                }
            }
        }
        return false;
    }

    public static void setPersonFlags(final boolean withPersonOption, final boolean advanced) {
        // Starts a new search and sets the person options, leaving direction tables and goals to
        // the calls that follow.
        ++searchId;
        straightOnly = false;
        orthogonalOnly = false;
        passOption = false;
        avoidBlocking = false;
        orthogonalPassOption = false;
        personPassOption = withPersonOption;
        advancedUnit = advanced;
    }

    public static boolean findPathHome(final PathState path, final Person person, final Building building, final boolean flag) {
        // Routes the person toward the building with the person option off and advancedUnit taken
        // from the person's kind.
        setPersonFlags(false,UnitType.isAdvanced(person.kind));
        return routePersonNear(path, person, building);
    }

    public static boolean routePersonNear(final PathState path, final Person person, final Building building) {
        // Uses the searchId set by the caller, so setPersonFlags or another increment must come
        // first. Makes the person's tile the goal and tries each passable cell around and inside
        // the building, from the high corner down, as a walk start; each try is a full
        // searchPersonRoute, and cells reached by earlier failed tries are skipped.
        int personX = person.tileX;
        int personY = person.tileY;
        blockedStamp[personX][personY] = searchId;
        int minX = Utils.max(0, building.minX - 1);
        int minY = Utils.max(0, building.minY - 1);
        int maxX = Utils.min(Diplomacy.mapSize-1, building.maxX+1);
        int maxY = Utils.min(Diplomacy.mapSize-1, building.maxY+1);
        for (int i = maxX; i >= minX; --i) {
            for (int j = maxY; j >= minY; --j) {
                if (visitStamp[i][j] != searchId && isPassable(i, j, null) && !Diplomacy.isBlockedFor(i, j, null) && searchPersonRoute(path, i, j, person, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * approval is the population-based factor; approvalScore multiplies it by the employment
     * factor and drives isReady and randomDelay.
     */
    public static float approval;
    private static float approvalScore;
    /**
     * Translated message for the main problem, or null when the score is above 0.75 or during the
     * early tutorial.
     */
    public static String statusKey;

    public static void updateApproval() {
        float approval_temp = 0.0f;
        float status_score=1.0f;

        // Before tutorial step 16 both values are held at 1 and statusKey is cleared.
        if (Tutorial.isValidStep() && Tutorial.step<16) {
            approval=1.0f;
            approvalScore=1.0f;
        } else {
            if (CityState.immigration>0) {
                // Share of arrivals still in town, with a fame term added to both sides: 200
                // arrivals, 20 deaths and 30 departures with no fame term give 150 / 200 = 0.75.
                // The numerator is held at 0 or more.
                approval_temp = Utils.max(0, CityState.immigration-CityState.deathsTotal-CityState.emigrationsTotal+CityState.totalFame/1000);
                approval=approval_temp/(CityState.immigration+CityState.totalFame/1000);
            } else {
                approval=1.0f;
            }
            // Below 500 arrivals the value is blended toward 1 by how far short the town is: at
            // 200 arrivals frac is 0.4, so 0.75 becomes 0.75 * 0.4 + 0.6 = 0.9.
            if (CityState.immigration<500) {
                float frac=(float)CityState.immigration/500.0f;
                approval=approval*frac+1.0f-frac;
            }
            // During an invasion the score is forced to 0, which makes isReady false.
            if (isInvaderState()) {
                approvalScore=0.0f;
                statusKey = Strings.translate("im.invaders");
                return;
            }
            int capacity = CityState.workforce();
            if (CityState.jobCount<=capacity && capacity>0) {
                // This reduces to jobCount/capacity, the employed share. With 90 jobs and a capacity
                // of 120, the factor is 0.75. It stays 1 when the jobs are more than the capacity or
                // the capacity is 0.
                status_score=1.0f-((float)(capacity - CityState.jobCount)/(float)capacity);
            }
            // An approval of 0.9 with an employment factor of 0.75 gives a score of 0.675.
            approvalScore=approval*status_score;

            // Above 0.75 no problem is reported. Otherwise the smaller factor names it: 0.9
            // approval against 0.75 employment reports unemployment, and a tie reports approval.
            if (approvalScore>0.75f) {
                statusKey = null;
                return;
            } else {
                if (approval<=status_score) {
                    statusKey = Strings.translate("im.approval");
                } else {
                    statusKey = Strings.translate("im.unemployment");
                }
                return;
            }
        }
        // Reached only on the tutorial path.
        statusKey = null;
    }

    /**
     * approval as a rounded percentage: 0.876 gives 88.
     */
    public static int reputation() {
        return (int)(approval*100.0f+0.5f);
    }

    /**
     * Rounds approvalScore to a percent and returns 60 plus (regionIndex * 25 + 100 - percent) * 4
     * * 60 / 200 in integer arithmetic. Region 0 at 80 percent gives 60 + 24 = 84; region 1 at 50
     * percent gives 60 + 90 = 150. A lower score or a higher region index gives a larger value.
     */
    public static int randomDelay() {
        int perc=(int)(approvalScore*100.0f+0.5f);
        return 60+(((CityState.regionIndex*25+100)-perc)<<2)*60/200;
    }

    /**
     * False before the first updateApproval, during an invasion, or when either approval or the
     * employment factor is 0, since the score is their product.
     */
    public static boolean isReady() {
        return approvalScore>0.0f;
    }

    /**
     * True once anyone has moved in, so an empty town only counts as lost after that.
     */
    public static boolean populationStarted() {
        return CityState.immigration > 0;
    }

    /**
     * True only when a siege object exists and both the deadline tick and the siege's last field
     * equal -1.
     */
    public static boolean isInvaderState() {
        if (CityState.siege!=null && CityState.siegeDeadlineTick==-1 && CityState.siege.last==-1) {
            return true;
        }
        return false;
    }

}
