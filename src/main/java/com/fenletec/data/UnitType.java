/*
 * Holds the table of unit kinds. initUnits appends one record per kind to a static list in a fixed
 * order, and each kind's id is its position in that list. The id is stored as a byte in a public
 * static field and then copied into alias fields. Each record keeps a translated name and two
 * numbers; other properties come from static methods that compare a kind id against the id fields,
 * often through group predicates such as isSiege or isLargeUnit. Stat methods add Tech upgrades
 * and level scaling, and the sound and sprite methods pick ColorMap and Textures assets through
 * the same comparisons. initUnits must run before anything else, because until then the list is
 * null and the id fields read 0.
 */
package com.fenletec.data;

import com.fenletec.build.Diplomacy;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Utils;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

/**
 * Only register creates instances, and the constructor is private with final fields, so each
 * record is fixed once made and is reached through the static getters by its id.
 */
public final class UnitType {   
	
	/**
	 * Marks the absence of a kind. No record has this id, so passing it to a getter that indexes
	 * the list throws IndexOutOfBoundsException.
	 */
	public static byte noUnit = -1;
	/**
	 * These fields hold 0 until initUnits assigns them, so any comparison made before
	 * initialization matches kind 0 for every one of them.
	 */
	public static byte militia, levy, scout, raider;
	public static byte peasant, worker, builder, caravan, settler, trader, healer;
	public static byte lancer, crossbowman, slinger, paladin, mage, priest;
	public static byte catapult, ballista, trebuchet;
	public static byte ranger, herald, shieldbearer;
	public static byte axeman, spearman, archer, horseman, chariot, berserker;
	public static byte tower, fort, castle, keep;
	public static byte lightCavalry, eliteAxeman, eliteSpearman, eliteArcher, eliteHorseman;
	public static byte engineer, sapper, sorcerer, hexer, conjurer, shaman, oracle, legionary;
	public static byte palisade, gatehouse, stockade, fortification, gate, bastion, cathedral;
	public static byte granary, mercenary, stronghold, siegeWorkshop, palace, hall, warElephant, spyglass, spy, wagon;
	// The names the city's people, walkers and armies use for the types above; initUnits sets each
	// to the id of the type it names.
	public static byte SHEEP, RAM, STAG, DOE, CHICK, HEN, ROOSTER, RABBIT, BOAR, FOX, ARCHER;
	public static byte SWORDSMAN, SPEARMAN, CAVALRY, REBEL_ARCHER, defaultRegionUnit, REBEL_SWORDSMAN;
	public static byte region4Unit, REBEL_SPEARMAN, region2Unit, REBEL_CAVALRY, region3Unit, FAMILIAR;
	public static byte WAR_DOG, DRAGON, dragon, kind2Unit, REAPER, lich, kind3LeadUnit, TROLL;
	public static byte WARLOCK, siegeCrew, THIEF, RECRUITER, FIRE_ELEMENTAL, WATER_ELEMENTAL;
	public static byte AIR_ELEMENTAL, EARTH_ELEMENTAL, SPIRIT, kind1Unit, SERPENT, kind1SecondUnit;
	public static byte GIANT, kind1ThirdUnit, OGRE, GOBLIN, GOBLIN_WARRIOR, kind3Unit, SHAMAN;
	public static byte kind3SecondUnit, WOLF, kind3ThirdUnit, TRADER, PILGRIM, PILGRIM_FEMALE;
	public static byte FARMHAND, FARMHAND_FEMALE, VISITOR, TAX_COLLECTOR, unitType1, PRIEST;
	public static byte unitType2, BARD, unitType3, SCHOLAR, recruiter, scholar, unitType4, HEALER;
	public static byte unitType5, GUARD, unitType6, NOBLEMAN, scribe, unitType7, MINER, DIGGER, COOK;
	public static byte BREWER, WEAVER, SMITH, CARPENTER, PORTER_CART, PORTER, carrier, REFINER;
	public static byte HUNTER, GARDENER;
	/**
	 * Holds the same -1 value as noUnit.
	 */
	public static byte none = -1;

    /**
     * Raw list of UnitType records, where a record's index is its kind id. It is null until
     * initUnits runs. Calling initUnits again builds a new list and assigns the same ids in the
     * same order.
     */
    private static ArrayList units;
    
	/**
	 * The order of the register calls fixes every id: militia gets 0, levy 1, and so on up to
	 * wagon at 62, which matches the numeric suffix of each pt.name key. Inserting or moving a
	 * line renumbers every later kind.
	 */
	static public void initUnits() {
		units = new ArrayList();
		
		militia = register(1, 0, Strings.translate("pt.name" + 0));
		levy = register(1, 0, Strings.translate("pt.name" + 1));		
		scout = register(1, 0, Strings.translate("pt.name" + 2)); 
		raider = register(1, 0, Strings.translate("pt.name" + 3));
		peasant = register(0, 0, Strings.translate("pt.name" + 4));
		worker = register(0, 0, Strings.translate("pt.name" + 5)); 		
		builder = register(0, 0, Strings.translate("pt.name" + 6)); 
		caravan = register(0, 0, Strings.translate("pt.name" + 7));
		settler = register(0, 0, Strings.translate("pt.name" + 8));
		trader = register(0, 0, Strings.translate("pt.name" + 9));
		healer = register(0, 0, Strings.translate("pt.name" + 10));
		
		lancer = register(1, 0, Strings.translate("pt.name" + 11));	
		crossbowman = register(1, 0, Strings.translate("pt.name" + 12));	
		slinger = register(1, 0, Strings.translate("pt.name" + 13));	
		paladin = register(1, 0, Strings.translate("pt.name" + 14));
		mage = register(1, 0, Strings.translate("pt.name" + 15));
		priest = register(1, 0, Strings.translate("pt.name" + 16));

		catapult = register(0, 0, Strings.translate("pt.name" + 17));
		ballista = register(0, 0, Strings.translate("pt.name" + 18));		
		trebuchet = register(0, 0, Strings.translate("pt.name" + 19));

		ranger = register(1, 0, Strings.translate("pt.name" + 20));
		
		herald = register(1, 0, Strings.translate("pt.name" + 21));		
		shieldbearer = register(1, 0, Strings.translate("pt.name" + 22));		
		axeman = register(1, 2250, Strings.translate("pt.name" + 23));
		spearman = register(1, 2500, Strings.translate("pt.name" + 24));
		archer = register(1, 1750, Strings.translate("pt.name" + 25));
		horseman = register(1, 5500, Strings.translate("pt.name" + 26));
		chariot = register(0, 1250, Strings.translate("pt.name" + 27));
		berserker = register(1, 0, Strings.translate("pt.name" + 28));

		tower = register(0, 12500, Strings.translate("pt.name" + 29));				
		fort = register(0, 20000, Strings.translate("pt.name" + 30));
		castle = register(0, 30000, Strings.translate("pt.name" + 31));
		keep = register(0, 40000, Strings.translate("pt.name" + 32));
		
		lightCavalry = register(1, 0, Strings.translate("pt.name" + 33));	
		
		eliteAxeman = register(1, 2250, Strings.translate("pt.name" + 34));
		eliteSpearman = register(1, 2500, Strings.translate("pt.name" + 35));
		eliteArcher = register(1, 1750, Strings.translate("pt.name" + 36));
		eliteHorseman = register(1, 5500, Strings.translate("pt.name" + 37));
		
		engineer = register(1, 0, Strings.translate("pt.name" + 38));
		sapper = register(1, 0, Strings.translate("pt.name" + 39));
		sorcerer = register(1, 0, Strings.translate("pt.name" + 40));
		hexer = register(1, 0, Strings.translate("pt.name" + 41));
		conjurer = register(1, 0, Strings.translate("pt.name" + 42));
		shaman = register(1, 0, Strings.translate("pt.name" + 43));
		oracle = register(1, 0, Strings.translate("pt.name" + 44));
		legionary = register(1, 0, Strings.translate("pt.name" + 45));
		
		palisade = register(0, 500, Strings.translate("pt.name" + 46));
		gate = register(0, 1500, Strings.translate("pt.name" + 47));	
		bastion = register(0, 4500, Strings.translate("pt.name" + 48));
		cathedral = register(2, 80000, Strings.translate("pt.name" + 49));
		gatehouse = register(3, 1250, Strings.translate("pt.name" + 50));	
		stockade = register(3, 1750, Strings.translate("pt.name" + 51));
		fortification = register(3, 5250, Strings.translate("pt.name" + 52));
		granary = register(0, 20000, Strings.translate("pt.name" + 53));
		mercenary = register(1, 750, Strings.translate("pt.name" + 54));

		stronghold = register(2, 25000, Strings.translate("pt.name" + 55));
		siegeWorkshop = register(3, 0, Strings.translate("pt.name" + 56));
		palace = register(2, 250000, Strings.translate("pt.name" + 57));
		hall = register(0, 4000, Strings.translate("pt.name" + 58));
		warElephant = register(1, 2500, Strings.translate("pt.name" + 59));	
		spyglass = register(1, 0, Strings.translate("pt.name" + 60));		
		spy = register(1, 0, Strings.translate("pt.name" + 61));
		wagon = register(1, 0, Strings.translate("pt.name" + 62));
		
		// These alias assignments read the ids set above, so they must stay after the last
		// register call. A chained assignment such as the one for DRAGON gives every name in the
		// chain the same id.
		SHEEP = builder;
		RAM = caravan;
		STAG = peasant;
		DOE = worker;
		CHICK = settler;
		HEN = trader;
		ROOSTER = healer;
		RABBIT = catapult;
		// Person draws BOAR as the turkey and FOX as the boar, as the sounds go by trebuchet and ballista
		BOAR = trebuchet;
		FOX = ballista;
		ARCHER = archer;
		SWORDSMAN = axeman;
		SPEARMAN = spearman;
		CAVALRY = horseman;
		// The four rebel names land on the four kinds isVeteran tests, so isNobleUnit holds for
		// exactly these.
		REBEL_ARCHER = defaultRegionUnit = eliteArcher;
		REBEL_SWORDSMAN = region4Unit = eliteAxeman;
		REBEL_SPEARMAN = region2Unit = eliteSpearman;
		REBEL_CAVALRY = region3Unit = eliteHorseman;
		FAMILIAR = warElephant;
		WAR_DOG = mercenary;
		DRAGON = dragon = kind2Unit = palace;
		REAPER = lich = kind3LeadUnit = cathedral;
		TROLL = granary;
		WARLOCK = siegeCrew = stronghold;
		THIEF = legionary;
		RECRUITER = hall;
		// The four elementals map to tower, fort, castle and keep, the kinds isLargeUnit tests, so
		// isElemental holds for exactly these four.
		FIRE_ELEMENTAL = tower;
		WATER_ELEMENTAL = fort;
		AIR_ELEMENTAL = castle;
		EARTH_ELEMENTAL = keep;
		SPIRIT = kind1Unit = chariot;
		SERPENT = kind1SecondUnit = gate;
		GIANT = kind1ThirdUnit = bastion;
		OGRE = palisade;
		GOBLIN = siegeWorkshop;
		GOBLIN_WARRIOR = kind3Unit = gatehouse;
		SHAMAN = kind3SecondUnit = stockade;
		WOLF = kind3ThirdUnit = fortification;
		TRADER = shieldbearer;
		PILGRIM = paladin;
		PILGRIM_FEMALE = spy;
		FARMHAND = slinger;
		FARMHAND_FEMALE = spyglass;
		VISITOR = wagon;
		// The walkers Building.interact serves the houses with, by what each does there: the
		// tax collector brings the houses' coins to the treasury (Person)
		NOBLEMAN = unitType1 = mage;
		TAX_COLLECTOR = unitType2 = priest;
		PRIEST = unitType3 = hexer;
		SCHOLAR = recruiter = scholar = unitType4 = conjurer;
		BARD = unitType5 = shaman;
		HEALER = unitType6 = sorcerer;
		GUARD = scribe = unitType7 = oracle;
		// The trade workers from here down map to kinds that getBuildTime does not list, so each
		// has getMaxHp of 1 and isMortal false.
		MINER = militia;
		DIGGER = levy;
		COOK = scout;
		BREWER = raider;
		WEAVER = lancer;
		SMITH = crossbowman;
		CARPENTER = ranger;
		PORTER_CART = herald;
		PORTER = carrier = berserker;
		REFINER = lightCavalry;
		HUNTER = engineer;
		GARDENER = sapper;
	}
	
	/**
	 * Returns 63 after initUnits, one entry per register call. Before initUnits the list is null
	 * and this call throws.
	 */
	static public int count() {
		return units.size();
	}
	
	/**
	 * The constructor takes (name, cost, hitPoints), so defaultLevel is stored as cost (read by
	 * getCost and getNameType) and upkeep is stored as hitPoints (read by getHitPoints, getUpkeep
	 * and getEffectiveHealth).
	 */
	private static byte register(int defaultLevel, int upkeep, String name) {
		UnitType unitType = new UnitType(name, defaultLevel, upkeep);
		// Inserting at index size() appends, so the returned index is the record's position, which
		// is what units.get(kind) later reads.
		int index = units.size();		
		units.add(index, unitType);
		// The cast to byte keeps ids positive only below 128; the 63 kinds registered fit.
		return (byte) index;
	}
	
	/**
	 * Translated display text taken from the pt.name key at registration.
	 */
	private final String unitName;
	/**
	 * Holds register's first argument, which is 0 to 3 across the registered kinds.
	 */
	private final int cost;
	/**
	 * Holds register's second argument, which is 0 for many kinds and up to 250000 for palace.
	 */
	private final int hitPoints;

	private UnitType(String unitName, int cost, int hitPoints) {
		this.unitName = unitName;
		this.cost = cost;
		this.hitPoints = hitPoints;
	}
    
    /**
     * The kind must be a registered id from 0 to count()-1; any other value throws from the list.
     */
    public static int getCost(byte kind) {
       	return ((UnitType) units.get(kind)).cost;         	
    }
    
    /**
     * These ten kinds are the animals (see the alias block). isAnimal, isRaisable, showHit and the
     * sound routing all branch on this test.
     */
    public static boolean isEconomic(byte kind) {
       	if (kind == peasant || kind == worker || kind == builder || kind == caravan || kind == settler || kind == trader || kind == healer ||
       			kind == catapult || kind == ballista || kind == trebuchet)
       		return true;
       	return false;
    }
    
    public static boolean isCaster(byte kind) {
       	if (kind == mage || kind == priest || kind == hexer || kind == conjurer || kind == shaman || kind == oracle || kind == sorcerer)
       		return true;
       	return false;
    }
    
    public static boolean isBasicSoldier(byte kind) {
       	if (kind == axeman || kind == spearman || kind == archer || kind == horseman)
       		return true;
       	return false;
    }
    
    public static boolean isVeteran(byte kind) {
       	if (kind == eliteAxeman || kind == eliteSpearman || kind == eliteArcher || kind == eliteHorseman)
       		return true;
       	return false;
    }
    
    /**
     * Returns true only for kinds outside every listed group. Because isAdvanced and isEconomic
     * are included in the test, kinds such as militia, the casters, mercenary and warElephant fall
     * through to true.
     */
    public static boolean isCivilian(byte kind) {
       	if (isBasicSoldier(kind) || kind == legionary || kind == siegeWorkshop || kind == wagon || kind == slinger || kind == paladin || kind == spyglass || kind == spy || kind == shieldbearer || isAdvanced(kind) || isEconomic(kind))
       		return false;
       	return true;
    }
    
    /**
     * Combines palisade, granary, stronghold, palace and hall with the machine, skirmisher and
     * large-unit groups. It feeds isAdvanced, target category 1 in getTargetType, and isRaisable.
     * siegeWorkshop is not part of it.
     */
    public static boolean isSiege(byte kind) {
       	if (kind == palisade || kind == granary || kind == stronghold || kind == palace || isMachine(kind) || isSkirmisher(kind) || isLargeUnit(kind) || kind == hall)
       		return true;
       	return false;
    }
    
    /**
     * Combines siege and veteran kinds. isEnemy and getEnemyFaction rest entirely on this test.
     */
    public static boolean isAdvanced(byte kind) {
       	if (isSiege(kind) || isVeteran(kind))
       		return true;
       	return false;
    }
    
    public static boolean isLargeUnit(byte kind) {
       	if (kind == tower || kind == fort || kind == castle || kind == keep)
       		return true;
       	return false;
    }
    
    /**
     * Private, and reached through isSiege, isRaider and the sound and attack-stat branches.
     */
    private static boolean isSkirmisher(byte kind) {
       	if (kind == gatehouse || kind == stockade || kind == fortification)
       		return true;
       	return false;
    }
    
    public static boolean isMachine(byte kind) {
       	if (kind == chariot || kind == gate || kind == cathedral || kind == bastion)
       		return true;
       	return false;
    }
    
    /**
     * True for advanced kinds, the four basic soldiers, mercenary and warElephant.
     */
    public static boolean isAuxiliary(byte kind) {
       	if (isAdvanced(kind) || isBasicSoldier(kind) || kind == mercenary || kind == warElephant)
       		return true;
       	return false;
    }
    
    // Animals are the economic types, elementals the large units, the soldiers the basic
    // soldiers, the enemies every siege or veteran type and the nobles' own units the veterans.
    public static boolean isAnimal(byte kind) {
    	return isEconomic(kind);
    }
    
    public static boolean isElemental(byte kind) {
    	return isLargeUnit(kind);
    }
    
    public static boolean isSoldier(byte kind) {
    	return isBasicSoldier(kind);
    }
    
    public static boolean isEnemy(byte kind) {
    	return isAdvanced(kind);
    }
    
    public static boolean isNobleUnit(byte kind) {
    	return isVeteran(kind);
    }
    
    /**
     * The side a type looks for when it picks a target: the player's people look for enemies,
     * enemies for everyone else.
     */
    public static boolean getEnemyFaction(byte kind) {
    	// Returns true for every kind that isAdvanced rejects, which includes the economic and
    	// civilian kinds as well as the soldiers.
    	return !isEnemy(kind);
    }
    
    /**
     * Types with hit points of their own take damage; the rest die from any hit.
     */
    public static boolean isMortal(byte kind) {
    	// getMaxHp returns getBuildTime, which falls back to 1 for unlisted kinds. So axeman (60)
    	// is mortal, while militia or peasant (1) is not.
    	return getMaxHp(kind) > 1;
    }
    
    public static boolean isRaider(byte kind) {
    	// True for gatehouse, stockade, fortification and siegeWorkshop.
    	return isSkirmisher(kind) || kind == siegeWorkshop;
    }
    
    /**
     * Anyone but animals and monsters leaves a body that can be raised again.
     */
    public static boolean isRaisable(byte kind) {
    	// For example, axeman and mage return true, catapult returns false as an economic kind,
    	// and hall returns false as a siege kind.
    	return !isEconomic(kind) && !isSiege(kind);
    }
    
    /**
     * The walkers the service buildings send out: Building.interact serves the houses beside
     * their way, one branch a kind, and these are its kinds.
     */
    public static boolean isLaborer(byte kind) {
    	// True for the seven kinds that isCaster tests.
    	return isCaster(kind);
    }
    
    public static boolean isFlying(byte kind) {
    	// True only for palace and castle.
    	return kind == palace || kind == castle;
    }
    
    /**
     * The large creatures play each action once from its start instead of looping.
     */
    public static boolean hasOneShotAnimation(byte kind) {
    	// Covers the four large units plus granary, cathedral, palace and stronghold.
    	return isLargeUnit(kind) || kind == granary || kind == cathedral || kind == palace || kind == stronghold;
    }
    
    public static boolean hasSlowAttack(byte kind) {
    	// getSupplyUse returns at most 1 only for granary, wagon (1 each) and the four large units
    	// (0), so only these kinds report a slow attack.
    	return getSupplyUse(kind) <= 1;
    }
    
    /**
     * Risen dead come out of the ground by themselves; other monsters appear in a cloud.
     */
    public static boolean hasSpawnEffect(byte kind) {
    	// True for chariot, gate, cathedral and bastion, the machine group.
    	return isMachine(kind);
    }
    
    public static boolean isHerald(byte kind) {
       	if (kind == herald)
       		return true;
       	return false;
    }
    
    /**
     * 0 names a type only by its type name; higher values give it a personal name as well.
     */
    public static int getNameType(byte kind) {
    	// Returns the stored cost field, which is register's first argument. Kinds registered with
    	// 0 get 0, and the others get 1, 2 or 3.
    	return getCost(kind);
    }
    
    public static String getTypeName(byte kind) {
    	return getName(kind);
    }
    
    public static String getName(byte kind) {
    	// Throws for any id outside 0 to count()-1, including noUnit.
    	return ((UnitType) units.get(kind)).unitName;                   
    }
    
    /**
     * Only the four basic soldiers get their own plural key; every other kind gets the generic
     * pt.units text.
     */
    public static String getDisplayName(byte kind) {
       	if (kind == axeman)
       		return Strings.translate("pt.axemen");
       	else if (kind == spearman) 
    		return Strings.translate("pt.spearmen");
       	else if (kind == archer)
    		return Strings.translate("pt.archers");
    	else if (kind == horseman)
    		return Strings.translate("pt.horsemen");
    	else
    		return Strings.translate("pt.units");                	
    }
    
    /**
     * Picks a random clip from a per-animal array chosen by kind. trader, settler and healer share
     * one array, and horseman and eliteHorseman share the horse clips. Any kind without a branch
     * plays nothing. Volume comes from Diplomacy.scaledVolume(100.0).
     */
    public static void strikeEffect(byte type) {
    	int vol = Diplomacy.scaledVolume(100.0);
    	
    	if (type == builder)
    		ColorMap.chickenSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == caravan)
        	ColorMap.roosterSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == worker)
        	ColorMap.goatSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == peasant)
        	ColorMap.sheepSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == trader || type == settler || type == healer)
        	ColorMap.pigSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == trebuchet)
        	ColorMap.turkeySounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == ballista)
        	ColorMap.boarSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
        else if (type == catapult)
        	ColorMap.rabbitSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);
	    else if (type == horseman || type == eliteHorseman) {
			ColorMap.horseSounds[Utils.randomInRange(0, 2)].playAtVolume(vol);            	
	    }
    }
     
    /**
     * The first matching branch wins. Economic kinds reuse strikeEffect, warElephant takes the
     * spearman clip, hall takes the machine clip, large units and palace share one clip, and
     * everything left (militia, casters and others) gets a random voice picked by the male flag.
     */
    public static void playSound(byte type, boolean male) {
    	if (isEconomic(type))
    		strikeEffect(type);
        else if (type == archer)
        	ColorMap.archerSelectSound.play();
        else if (type == axeman)
        	ColorMap.axemanSelectSound.play();
        else if (type == spearman || type == warElephant)
        	ColorMap.spearmanSelectSound.play();
        else if (type == horseman)
        	ColorMap.horsemanSelectSound.play();
        else if (isMachine(type) || type == hall)
        	ColorMap.skeletonSelectSound.play();
        else if (isVeteran(type))
        	ColorMap.enemySelectSound.play();
        else if (isSkirmisher(type) || type == siegeWorkshop)
        	ColorMap.goblinSelectSound.play();
        else if (type == palisade)
        	ColorMap.boggerSelectSound.play();
        else if (type == granary)
        	ColorMap.trollSelectSound.play();
        else if (isLargeUnit(type)) {
        	ColorMap.elementalReadySound.play();
        } else if (type == palace) {
        	ColorMap.elementalReadySound.play();
        } else if (type == legionary)
        	ColorMap.burglarSelectSound.play();
        else if (type == stronghold)
        	ColorMap.warlockSelectSound.play();
        else if (male)
        	ColorMap.npcSelectSounds[Utils.randomInRange(0, 5)].play();
        else
        	ColorMap.npcSelectFemaleSounds[Utils.randomInRange(0, 5)].play();
    }
    
    /**
     * The three animals with their own death clips are tested before the final branch. The closing
     * !isEconomic test means the remaining economic kinds play nothing, while veterans, soldiers
     * and civilians share the generic death clips.
     */
    public static void showHit(byte type) {
    	int volume = Diplomacy.scaledVolume(100.0);
    	
        if (type == trebuchet)
        	ColorMap.turkeyDieSound.playAtVolume(volume);
        else if (type == ballista)
        	ColorMap.boarDieSound.playAtVolume(volume);
        else if (type == catapult)
        	ColorMap.rabbitDieSound.playAtVolume(volume);
        else if (isMachine(type) || type == hall)
        	ColorMap.skeletonDeathSound.playAtVolume(volume);
        else if (isSkirmisher(type) || type == siegeWorkshop)
        	ColorMap.goblinDieSound.playAtVolume(volume);
        else if (type == palisade)
        	ColorMap.boggerDieSound.playAtVolume(volume);
        else if (type == granary)
        	ColorMap.trollDieSound.playAtVolume(volume);
        else if (type == stronghold)
        	ColorMap.warlockDieSound.playAtVolume(volume);
        else if (isLargeUnit(type)) {
			ColorMap.elementalDieSound.playAtVolume(volume);
        } else if (!isEconomic(type))
        	ColorMap.dieSounds[Utils.randomInRange(0, 3)].playAtVolume(volume);
    }
    
    /**
     * Goes through strikeEffect, so only animal and horse kinds make a sound.
     */
    public static void playAmbientSound(byte type) {
    	strikeEffect(type);
    }
    
    /**
     * Goes through showMiss, so the clip is the weapon family of the kind.
     */
    public static void playAttackSound(byte type) {
    	showMiss(type);
    }
    
    /**
     * Groups kinds by weapon sound: bow, spear, axe (which also covers the large units and
     * granary), sword, bogger attack, and launch for stronghold and palace. Kinds not listed, such
     * as militia, play nothing.
     */
    public static void showMiss(byte type) {
    	int volume = Diplomacy.scaledVolume(100.0);
    	
    	if (type == ranger || type == archer || type == eliteArcher || type == stockade || type == gate)
    		ColorMap.arrowShootSound.playAtVolume(volume);
    	else if (type == horseman || type == spearman || type == eliteSpearman || type == eliteHorseman || type == warElephant)
    		ColorMap.spearSounds[Utils.randomInRange(0, 2)].playAtVolume(volume);
    	else if (type == axeman || type == eliteAxeman || type == fortification || type == bastion || type == granary || isLargeUnit(type))
    		ColorMap.axeSounds[Utils.randomInRange(0, 1)].playAtVolume(volume);
    	else if (type == chariot || type == gatehouse || type == cathedral || type == mercenary)
    		ColorMap.swordSounds[Utils.randomInRange(0, 3)].playAtVolume(volume);
    	else if (type == palisade || type == hall)
    		ColorMap.boggerAttackSound.playAtVolume(volume);
        else if (type == stronghold || type == palace)
    		ColorMap.launchSound.playAtVolume(volume);
    }
    
    /**
     * With randomize true the volume comes from Diplomacy.scaledVolume(100.0); with false it is a
     * fixed 100. Kinds without a branch, economic ones included, play nothing.
     */
    public static void showEffect(byte type, boolean randomize) {
    	int volume = randomize ? Diplomacy.scaledVolume(100.0) : 100;

    	if (type == archer)
    		ColorMap.archerReadySound.playAtVolume(volume);
    	else if (type == spearman || type == warElephant)
    		ColorMap.spearmanReadySound.playAtVolume(volume);
    	else if (type == axeman)
    		ColorMap.axemanReadySound.playAtVolume(volume);
    	else if (type == horseman)
    		ColorMap.horsemanReadySound.playAtVolume(volume);
    	else if (isMachine(type) || type == hall)
        	ColorMap.skeletonReadySound.playAtVolume(volume);
        else if (type == palisade)
    		ColorMap.boggerReadySound.playAtVolume(volume);
        else if (type == granary)
        	ColorMap.trollReadySound.playAtVolume(volume);
        else if (type == stronghold)
        	ColorMap.warlockReadySound.playAtVolume(volume);
        else if (isSkirmisher(type) || type == siegeWorkshop)
    		ColorMap.goblinReadySound.playAtVolume(volume);
        else if (isLargeUnit(type)) {
			ColorMap.elementalReadySound.playAtVolume(volume);
        }
    }
    
    /**
     * Only the four basic soldiers have an acknowledgement clip; other kinds stay silent.
     */
    public static void playIdle(byte type) {
    	if (type == archer)
    		ColorMap.archerYesSound.play();
    	else if (type == spearman || type == warElephant)
    		ColorMap.spearmanYesSound.play();
    	else if (type == axeman)
    		ColorMap.axemanYesSound.play();
    	else if (type == horseman)
    		ColorMap.horsemanYesSound.play();
    }
    
    /**
     * The 0 to 3 order (axeman, spearman, archer, horseman) is not the soldier-set numbering used
     * by getRange, getSize and getExperience, where archer is 1, spearman 2, horseman 3 and axeman
     * 4.
     */
    public static int getIndex(byte type)
    {
    	if (type == axeman) 
    		return 0;
    	else if (type == spearman)
    		return 1;
    	else if (type == archer)
    		return 2;
    	else if (type == horseman)
    		return 3;
    	
    	return -1; // bad unit
    }

    // the matching soldier set gets the lower value
    public static int getRange(byte type, int soldierSet)
    {
		if (type == axeman) {
			if (soldierSet == 4)
				return 300;
			else
				return 375;
		}		
		if (type == spearman) {
			if (soldierSet == 2)
				return 600;
			else
				return 750;
		}
		if (type == archer) {
			if (soldierSet == 1)			
				return 700;
			else
				return 875;
		}
		if (type == horseman) {
			if (soldierSet == 3)
				return 1400;
			else
				return 1750;
		}

    	return -1; // bad unit
    }
    
    // the matching soldier set gets the lower value
    public static int getSize(byte type, int soldierSet)
    {
		if (type == axeman) {
			if (soldierSet == 4)
				return 25;
			else
				return 30;
		}
		
		if (type == spearman) {
			if (soldierSet == 2)
				return 30;
			else
				return 35;
		}
		
		if (type == archer) {
			if (soldierSet == 1)
				return 20;
			else
				return 25;
		}
		
		if (type == horseman) {
			if (soldierSet == 3)
				return 60;
			else
				return 75;
		}
		
    	return -1; // bad unit   	
    }
    
    /**
     * Delegates straight to canAttackTarget, so both answer the same question.
     */
    public static boolean hasAbility(byte type, int ability) {
    	return canAttackTarget(type, ability);
    }
    
    /**
     * Each kind or group has its own whitelist of Ability ids. Elites share their basic soldier's
     * list, warElephant shares the spearman's, stockade shares the archer's, and the four large
     * units share one list. Any kind without a branch returns false for every id.
     */
    public static boolean canAttackTarget(byte type, int ability) {
        if (type == axeman || type == eliteAxeman) {
            if (ability == Ability.abilityId5 || ability == Ability.abilityId10)
                return true;
            return false;
        } else if (type == spearman || type == eliteSpearman || type == warElephant) {
            if (ability == Ability.abilityId4 || ability == Ability.abilityId3 || ability == Ability.abilityId10)
                return true;
            return false;
        } else if (type == archer || type == eliteArcher || type == stockade) {
            if (ability == Ability.abilityId0 || ability == Ability.abilityId9)
                return true;
            return false;
        } else if (type == stronghold) {
        	if (ability == Ability.abilityId0 || ability == Ability.abilityId9 || ability == Ability.abilityId17 || ability == Ability.abilityId16 || ability == Ability.abilityId19)
                return true;
            return false;      	
        } else if (type == horseman || type == eliteHorseman) {
            if (ability == Ability.abilityId2 || ability == Ability.abilityId1 || ability == Ability.abilityId9)
                return true;
            return false;
        } else if (type == chariot) {
            if (ability == Ability.abilityId6 || ability == Ability.abilityId7 || ability == Ability.abilityId9 || ability == Ability.abilityId14)
                return true;
            return false;
        } else if (type == gate) {
            if (ability == Ability.abilityId6 || ability == Ability.abilityId7 || ability == Ability.abilityId9 || ability == Ability.abilityId0 || ability == Ability.abilityId14)
                return true;
            return false;
        } else if (type == bastion) {
        	if (ability == Ability.abilityId6 || ability == Ability.abilityId7 || ability == Ability.abilityId10 || ability == Ability.abilityId2 || ability == Ability.abilityId1 || ability == Ability.abilityId14)
                return true;
            return false;
        } else if (type == cathedral) {
        	if (ability == Ability.abilityId6 || ability == Ability.abilityId7 || ability == Ability.abilityId11 || ability == Ability.abilityId12 || ability == Ability.abilityId14 || ability == Ability.abilityId18 || ability == Ability.abilityId19)
                return true;
            return false;        	
        } else if (type == hall) {
        	if (ability == Ability.abilityId6 || ability == Ability.abilityId12 || ability == Ability.abilityId14)
                return true;
            return false;     
        } else if (type == granary) {
        	if (ability == Ability.abilityId8 || ability == Ability.abilityId10 || ability == Ability.abilityId13 || ability == Ability.abilityId14)
                return true;
            return false;     
        } else if (isLargeUnit(type)) {
        	if (ability == Ability.abilityId3 || ability == Ability.abilityId8 || ability == Ability.abilityId11 || ability == Ability.abilityId14)
                return true;
            return false;     
        } else if (type == palisade) {
        	if (ability == Ability.abilityId9 || ability == Ability.abilityId14)
                return true;
            return false;     
        } else if (type == gatehouse) {
        	if (ability == Ability.abilityId9)
                return true;
            return false;     
        } else if (type == mercenary) {
            if (ability == Ability.abilityId9 || ability == Ability.abilityId15)
                return true;
            return false;           	
        } else if (type == fortification) {
            if (ability == Ability.abilityId5 || ability == Ability.abilityId4 || ability == Ability.abilityId9 || ability == Ability.abilityId2 || ability == Ability.abilityId1)
                return true;
            return false;
        } else if (type == palace) {
        	if (ability == Ability.abilityId0 || ability == Ability.abilityId8 || ability == Ability.abilityId11 || ability == Ability.abilityId14 || ability == Ability.abilityId16 || ability == Ability.abilityId20)
                return true;
            return false;
        }
        return false;
    }
    
    /**
     * Starts from the stored hitPoints and scales it by the attack tech, then by the defense tech,
     * then by level. For example, an axeman with no upgrades at level 5 gives 2250 * 25 / 21 =
     * 2678 after integer division.
     */
    public static int getEffectiveHealth(byte kind, int level) {
        int health = getHitPoints(kind);
        // The attack upgrade is doubled here by the left shift, so a tech value of 1 counts as 2.
        int upgrade = getAttackUpgrade(kind) << 1;
        
        if (upgrade > 0) {
            int attack = getAttackPower(kind);
            // Both getAttackPower and getDefense already include getAttackUpgrade. For an axeman
            // whose tech5 value is 1, hitRate = 6 + 8 = 14 and health becomes 2250 * 16 / 14 =
            // 2571.
            int hitRate = attack + getDefense(kind);
            
            // This check keeps the division away from a zero divisor.
            if (hitRate > 0)
                health = (health * (hitRate + upgrade)) / hitRate;
        }
        upgrade = getDefenseUpgrade(kind);
        
        if (upgrade > 0) {
            // Movement already includes the defense upgrade, and the +5 keeps the divisor positive
            // even for kinds with no movement.
            int attack = getMovement(kind) + 5;
            
            if (attack > 0)
                health = (health * (attack + upgrade)) / attack;
        }
        // Level 1 leaves health unchanged (21/21), each further level adds one twenty-first, and
        // level 0 gives 20/21. Multiplying before dividing keeps the truncation to a single step.
        return (health * (level + 20)) / 21;
    }
    
    /**
     * Returns register's second argument, which is 0 for kinds registered without one.
     */
    private static int getHitPoints(byte kind) {
       	return ((UnitType) units.get(kind)).hitPoints;        	
    }
    
	/**
	 * Draws column 0 of the kind's walk sheet, in row 2 unless a branch overrides it. cathedral
	 * and palace take an element of an array of sheets and use another row. Kinds without a branch
	 * draw nothing.
	 */
	public static void drawIcon(byte kind, int x, int y) {		
		Texture2 icons = null;
		int row = 2;

		if (kind == axeman)
			icons = Textures.axemanWalkFrames;
		else if (kind == spearman)
			icons = Textures.spearmanWalkFrames;
		else if (kind == archer)
			icons = Textures.archerWalkFrames;
		else if (kind == horseman)
			icons = Textures.horsemanWalkFrames;
		else if (kind == eliteAxeman)
			icons = Textures.enemyAxemanWalkFrames;	
		else if (kind == eliteSpearman)
			icons = Textures.enemySpearmanWalkFrames;	
		else if (kind == eliteArcher)
			icons = Textures.enemyArcherWalkFrames;	
		else if (kind == eliteHorseman)
			icons = Textures.enemyHorsemanWalkFrames;
		else if (kind == chariot)
			icons = Textures.skeletonWalkFrames;
		else if (kind == bastion)
			icons = Textures.skeletonRiderWalkFrames;
		else if (kind == gate)
			icons = Textures.skeletonArcherWalkFrames;
		else if (kind == cathedral) {
			icons = Textures.trollWalkFrames[0];
			row = 4;
		} else if (kind == gatehouse)
			icons = Textures.goblinWalkFrames;		
		else if (kind == stockade)
			icons = Textures.goblinCrossbowmanWalkFrames;
		else if (kind == fortification)
			icons = Textures.goblinWolfriderWalkFrames;
		else if (kind == palace) {
			icons = Textures.dragonFrames[4];
			row = 0;
		}

		if (icons != null) {
			// The sprite is centred horizontally on x, its bottom edge is placed at y, and it is
			// then shifted by getLabelOffset (96 for palace, 0 for most kinds).
			icons.drawSprite(0, row, x - icons.tileWidth / 2, y - icons.tileHeight + getLabelOffset(kind));				
		}	
	}
    
    /**
     * Categories are 1 for siege, 2 for veteran, -1 for economic kinds and wagon (never targeted),
     * 3 for legionary and siegeWorkshop, and 0 otherwise. The checks run in order, and
     * siegeWorkshop reaches category 3 only because isSiege excludes it.
     */
    public static int getTargetType(byte type) {
        if (isSiege(type))
            return 1;
        else if (isVeteran(type))
            return 2;
        else if (isEconomic(type) || type == wagon)
            return -1;
        else if (type == legionary || type == siegeWorkshop)
            return 3;
        return 0;
    }
    
	/**
	 * Feeds attack and defense to Utils.randomInRange and scales the result by the level's morale
	 * factor. The floor of 1 means a zero or fractional product still yields 1.
	 */
	public static float getPowerRatio(byte type, int level) {
		float ratio = Utils.randomInRange(getAttackPower(type), getDefense(type)) * GameTables.moraleFactor(level);
		
		if (ratio < 1)
			ratio = 1;
		return ratio;
	}
    
    /**
     * Returns 0 for kinds without a listed height.
     */
    public static int getShadowHeight(byte type) {
        if (type == horseman || type == eliteHorseman || type == fortification || type == bastion)
            return 16;
        else if (isLargeUnit(type) || type == cathedral || type == granary)
            return 24;
        else if (type == palisade)
            return 8;
        else if (type == palace) 
        	return 96;        
        return 0;
    }
    
    /**
     * shieldbearer's 6 is checked first and matches the extra 6 that drawUnit adds for that kind.
     */
    public static int getLabelOffset(byte type) {
        if (type == shieldbearer)
        	return 6;
        if (isLargeUnit(type) || type == granary)
            return 12;
        else if (type == cathedral)
            return 16;
        else if (type == stronghold)
        	return -4;
        else if (type == palace)
        	return 96;
        return 0;
    }
    
    /**
     * Returns false only for palace.
     */
    public static boolean isNotGalley(byte type) {
        if (type == palace)
            return false;
        return true;
    }
    
    /**
     * Returns true for any kind outside the listed exclusions, which includes the basic soldiers,
     * veterans, casters and skirmishers.
     */
    public static boolean isUnarmed(byte type) {
        if (!isEconomic(type) && type != herald && type != shieldbearer && !isLargeUnit(type) && !isMachine(type) && type != palisade && type != granary && type != palace && type != hall)
            return true;
        return false;
    }
    
    /**
     * Reads the current Tech value, so the result changes as techs advance. spearman, horseman and
     * warElephant share tech6, and elites and every other kind get 0.
     */
    private static int getAttackUpgrade(byte kind) {
    	
        if (kind == axeman)
            return Tech.getCurrentValue(Tech.tech5);
        
        else if (kind == spearman || kind == horseman || kind == warElephant)
        	return Tech.getCurrentValue(Tech.tech6);
        
        else if (kind == archer)
            return Tech.getCurrentValue(Tech.tech7);
        
        return 0;
    }
    
    /**
     * axeman, spearman and warElephant read tech9, archer and horseman read tech8, and other kinds
     * get 0.
     */
    private static int getDefenseUpgrade(byte kind) {
        if (kind == axeman || kind == spearman || kind == warElephant)
            return Tech.getCurrentValue(Tech.tech9);
        
        else if (kind == archer || kind == horseman)
            return Tech.getCurrentValue(Tech.tech8);
        
        return 0;
    }

    /**
     * The upgrade is added only to listed kinds; unlisted kinds return 0 straight away. For
     * example, an axeman is 5, or 6 when the tech5 value is 1.
     */
    public static int getAttackPower(byte kind) {
    	int power;    	
    	
    	if (kind == axeman || kind == eliteAxeman || kind == horseman || kind == eliteHorseman)
    		power = 5;    	    		    	
    	else if (kind == hall)
            power = 6;
        else if (kind == spearman || kind == eliteSpearman || kind == chariot || kind == bastion || isSkirmisher(kind) || kind == warElephant)
            power = 4;
        else if (kind == archer || kind == eliteArcher || kind  == gate || kind == mercenary)
            power = 3;
        else if (kind == palisade)
            power = 2;
        else if (kind == cathedral || kind == granary || kind == stronghold)
            power = 8;
        else if (isLargeUnit(kind))
        	power = 9;
        else if (kind == palace)
            power = 12;
        else
            return 0;
    	
        return power + getAttackUpgrade(kind);
    }
    
    /**
     * Adds getAttackUpgrade, the same tech bonus as attack, so an axeman with a tech5 value of 1
     * has 7 + 1 = 8. Unlisted kinds return 0.
     */
    public static int getDefense(byte kind) {
    	int defense;
        
        if (kind == axeman || kind == eliteAxeman || kind == archer || kind == eliteArcher || kind == gate)
            defense = 7;
        else if (kind == spearman || kind == eliteSpearman || kind == chariot || kind == warElephant)
            defense = 8;
        else if (kind == hall)
            defense = 9;
        else if (kind == horseman || kind == eliteHorseman)
            defense = 11;        
        else if (kind == gatehouse || kind == stockade)
            defense = 6;            
        else if (kind == bastion || kind == fortification)
            defense = 10;
        else if (kind == palisade)
            defense = 4;
        else if (kind == mercenary)
            defense = 5;
        else if (kind == cathedral || kind == granary)
            defense = 12;
        else if (isLargeUnit(kind))
        	defense = 15;
        else if (kind == stronghold)
        	defense = 16;
        else if (kind == palace)
            defense = 18;        
        else
            return 0;

        return defense + getAttackUpgrade(kind); 
    }
    
    /**
     * Passes hitPoints / 50 and 5 to Utils.max. An axeman's 2250 gives 45, and kinds stored with 0
     * hitPoints give 0 as the first argument.
     */
    public static int getUpkeep(byte kind) {
        return Utils.max(getHitPoints(kind) / 50, 5);
    }
    
    /**
     * Maximum hit points are the build-time values; unlisted kinds get 1, which is what isMortal
     * tests against.
     */
    public static int getMaxHp(byte kind) {
    	return getBuildTime(kind);
    }
    
    /**
     * A noble loses prestige by a fallen unit's upkeep, raised by its level as its health is.
     */
    public static int getMoraleLoss(byte kind, int level) {
    	// For an axeman with no upgrades at level 1 this is 2250 / 50 = 45, the same figure
    	// getUpkeep derives from hitPoints.
    	return getEffectiveHealth(kind, level) / 50;
    }
    
    /**
     * The branches run in order, and 1 is the fallback for every kind not listed, civilians and
     * the economic kinds included.
     */
    public static int getBuildTime(byte kind) {
        if (kind == axeman || kind == eliteAxeman)
            return 60;
        else if (kind == spearman || kind == eliteSpearman || kind == archer || kind == eliteArcher || kind == gatehouse || kind == stockade || kind == warElephant)
            return 50;
        else if (kind == horseman || kind == eliteHorseman)
            return 120;
        else if (kind == fortification)
            return 100;
        else if (kind == chariot || kind == gate)
            return 40;
        else if (kind == bastion)
            return 80;
        else if (kind == tower)
            return 250;
        else if (kind == fort || kind == stronghold)
            return 300;
        else if (kind == castle || kind == granary)
            return 400;
        else if (kind == keep)
            return 500;
        else if (kind == palisade)
            return 25;
        else if (kind == mercenary)
            return 30;
        else if (kind == hall)
            return 100;
        else if (kind == cathedral)
            return 600;
        else if (kind == palace)
            return 1000;
        return 1;
    }

    public static int getSpeedClass(byte kind) {
    	return getSupplyUse(kind);
    }
    
    /**
     * The default is 3 for unlisted kinds, and large units get 0. getSpeedClass returns this value
     * and hasSlowAttack compares it with 1.
     */
    public static int getSupplyUse(byte kind) {
        if (kind == axeman || kind == eliteAxeman || kind == cathedral)
            return 2;
        else if (kind == horseman || kind == eliteHorseman || kind == bastion || kind == fortification)
            return 5;
        else if (kind == palisade)
            return 4;
        else if (kind == granary || kind == wagon)
            return 1;
        else if (isLargeUnit(kind))
        	return 0;
        else
            return 3;
    }
    
    public static int getArmor(byte kind) {
    	return getMovement(kind);
    }
    
    /**
     * Unlisted kinds return 0 without any upgrade. getArmor returns this value, and
     * getEffectiveHealth adds 5 to it as a divisor.
     */
    public static int getMovement(byte kind) {
        int movement = 0;
        
        if (kind == axeman || kind == eliteAxeman || kind == spearman || kind == eliteSpearman || kind == bastion || kind == warElephant)
        	movement = 3;
        else if (kind == archer || kind == eliteArcher || kind == chariot || kind == gate || kind == stockade || kind == gatehouse || kind == stronghold)
        	movement = 1;
        else if (kind == horseman || kind == eliteHorseman || kind == fortification || kind == hall)
            movement = 2;      
        else if (kind == tower)
        	movement = 5;
        else if (kind == fort)
        	movement = 7;
        else if (kind == cathedral)
        	movement = 8;
        else if (kind == granary)
        	movement = 4;
        else if (kind == castle || kind == keep)
            movement = 9;
        else if (kind == palace)
        	movement = 10;
        else
            return 0;
        
        return movement + getDefenseUpgrade(kind); 
    }

    /**
     * Experience grows as age * (age + 1). The soldier matching the city level (archer at 1,
     * spearman 2, horseman 3, axeman 4) uses factor 20 instead of 25, so age 3 gives 240 instead
     * of 300. Age 0 gives 0.
     */
    public static int getExperience(byte kind, int age, int cityLevel) {	
    	
   		 if ((cityLevel == 1 && kind == archer) || (cityLevel == 2 && kind == spearman) || (cityLevel == 3 && kind == horseman) || (cityLevel == 4 && kind == axeman))
   			 return age * (age + 1) * 20;
    	return age * (age + 1) * 25;
    }
    
    /**
     * Compares the category of actor1's kind with the caller's category, using getTargetType.
     */
    public static boolean isValidTarget(Person actor1, int category, boolean weedAffected) {
        int cat1 = getTargetType(actor1.kind);

        // A hall that has not yet spawned its helper is treated like category -1, so it is never a
        // valid target.
        if (actor1.kind == hall && !actor1.hasSpawnedHelper)
            cat1 = -1;
        // Rejects the target when either side is -1, when both share a category, or when
        // weedAffected is set and the actor is not a basic soldier, mercenary or warElephant. For
        // example, category 0 against an eliteArcher (2) passes unless weedAffected is set.
        if (category == -1 || cat1 == -1 || category == cat1 || (weedAffected && !isBasicSoldier(actor1.kind) && actor1.kind != mercenary && actor1.kind != warElephant))
            return false;
        return true;
    }
	
	/**
	 * type is an int, so each comparison widens the byte id field. facing must index both
	 * GameTables.secondGroupFlags and GameTables.pathStepTable. Kinds without a sheet, the
	 * economic ones included, draw nothing.
	 */
	public static void drawUnit(int type, int facing, int x, int y) {
		final int h = 72;	
		
		boolean div = GameTables.secondGroupFlags[facing];		
		Texture2 icons = null;
		
		if (type == archer)
			icons = Textures.archerIdleFrames;		
		else if (type == eliteArcher)
			icons = Textures.enemyArcherIdleFrames;		
		else if (type == mercenary)
			icons = Textures.mercenarySprites;
		else if (type == axeman)
			icons = Textures.axemanIdleFrames;		
		else if (type == eliteAxeman)
			icons = Textures.enemyAxemanIdleFrames;		
		else if (type == spearman)
			icons = Textures.spearmanIdleFrames;		
		else if (type == eliteSpearman)
			icons = Textures.enemySpearmanIdleFrames;		
		else if (type == chariot)
			icons = Textures.skeletonIdleFrames;
		else if (type == lancer)
			icons = Textures.lancerSprites;
		else if (type == paladin)
			icons = Textures.paladinSprites;		
		else if (type == spy)
			icons = Textures.spySprites;	
		else if (type == levy)
			icons = Textures.levySprites;		
		else if (type == sapper)
			icons = Textures.sapperSprites;		
		else if (type == engineer)
			icons = Textures.engineerSprites;	
		else if (type == raider)
			icons = Textures.raiderSprites;
		else if (type == horseman)
			icons = Textures.horsemanIdleFrames;		
		else if (type == eliteHorseman)
			icons = Textures.enemyHorsemanIdleFrames;		
		else if (type == ranger)
			icons = Textures.rangerSprites;	
		else if (type == slinger)
			icons = Textures.slingerSprites;
		else if (type == spyglass)
			icons = Textures.spyglassSprites;
		else if (type == shieldbearer)
			icons = Textures.shieldbearerSprites;	
		else if (type == scout)
			icons = Textures.scoutSprites;	
		else if (type == mage)
			icons = Textures.mageSprites;
		else if (type == sorcerer)
			icons = Textures.sorcererSprites;
		else if (type == crossbowman)
			icons = Textures.crossbowmanSprites;
		else if (type == priest)
			icons = Textures.priestSprites;	
		else if (type == oracle)
			icons = Textures.oracleSprites;		
		else if (type == legionary)
			icons = Textures.legionarySprites;
		else if (type == militia)
			icons = Textures.militiaSprites;	
		else if (type == berserker)
			icons = Textures.berserkerSprites;		
		else if (type == lightCavalry)
			icons = Textures.lightCavalrySprites;
		else if (type == hexer)
			icons = Textures.hexerSprites;
		else if (type == conjurer)
			icons = Textures.conjurerSprites;
		else if (type == shaman)
			icons = Textures.shamanSprites;
		else if (type == palisade)
			icons = Textures.palisadeSprites;
		else if (type == gatehouse || type == siegeWorkshop)
			icons = Textures.goblinIdleFrames;	
		else if (type == stockade)
			icons = Textures.goblinCrossbowmanIdleFrames;
		else if (type == fortification)
			icons = Textures.goblinWolfriderIdleFrames;
		else if (type == gate) 
			icons = Textures.skeletonArcherIdleFrames;
		else if (type == bastion)
			icons = Textures.skeletonRiderIdleFrames;
		
		if (icons != null) {
			// The last column of the idle sheet is always drawn, and facing picks the row through
			// pathStepTable.
			int col = icons.columns - 1; // last column
			// Centres the tile in a 72-pixel-wide cell; for example, a 48-pixel tile is shifted
			// right by 12.
			x = x + (h - icons.tileWidth) / 2;
			y = y + 33;									
			
			if (type == shieldbearer)
				y += 6;
			
			icons.drawSprite(col, GameTables.pathStepTable[facing], x, y - icons.tileHeight, div);
		}
	}

	// frequency for the given level, never below 5
	public static int getFrequency(byte kind, int level) {
		// Kinds without a branch keep the 500 base.
		int base = 500;
		
		if (kind == archer || kind == eliteArcher || kind == gate || kind == stockade)
			base = 200;
		else if (kind == horseman || kind == eliteHorseman || kind == bastion || kind == fortification)
			base = 100;
		else if (kind == granary || kind == stronghold || isLargeUnit(kind))
			base = 50;
		else if (kind == cathedral || kind == palace)
			base = 10;
		else if (kind == hall)
			base = 30;
		else if (kind == palisade || kind == mercenary)
			base = 1000;
		
		// Level 1 returns the base exactly (26 / 26), and higher levels shrink it. An archer at
		// level 11 gets 200 * 26 / 36 = 144, while a cathedral at level 30 gets 260 / 55 = 4,
		// which the check below raises to 5.
		int frequency = base * 26 / (level + 25);
		
		if (frequency < 5)
			frequency = 5;
		return frequency;
	}

}
