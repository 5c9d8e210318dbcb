package com.fenletec.data;

import com.fenletec.engine.Strings;

import java.util.ArrayList;

/**
 * The registry of work types. A person's job holds one of these ids while it works, and the id
 * picks the work animation, the work sound and the line the unit panel shows.
 */
public final class Factions
{
  // Fighting and hunting
  public static int HUNT, FIGHT, ESCORT;
  // Gathering
  public static int CHOP, DIG, MINE, GATHER, FETCH_WATER;
  // Farming
  public static int PLANT, TILL, HARVEST;
  // Food and drink
  public static int COOK, BAKE, BREW, ROAST, FERMENT, GRIND;
  // Crafts
  public static int SAW, WEAVE, FORGE, HAMMER, CAST, SHARPEN, TEMPER, POLISH;
  // Refining
  public static int SMELT, REFINE, PURIFY;
  // Hides and game
  public static int SKIN, TRAP, TRACK;
  /**
   * Goods taken to a building. A carrier sent for goods does this work, so both names hold the
   * same id.
   */
  public static int delivery, carrier;

  public static ArrayList registry;

  /**
   * Must run before any comparison against the fields above, and again when the language changes,
   * since the descriptions come from the language file. The same call order yields the same ids.
   */
  public static void registerFactions()
  {
    // A new list on every call restarts the ids at 0, so running this again after a language
    // change gives each name the id it had before and only the descriptions change.
    registry = new ArrayList();

    HUNT = addFaction();
    FIGHT = addFaction();
    ESCORT = addFaction();

    CHOP = addFaction();
    DIG = addFaction();
    MINE = addFaction();
    GATHER = addFaction();
    FETCH_WATER = addFaction();

    PLANT = addFaction();
    TILL = addFaction();
    HARVEST = addFaction();

    COOK = addFaction();
    BAKE = addFaction();
    BREW = addFaction();
    ROAST = addFaction();
    FERMENT = addFaction();
    GRIND = addFaction();

    SAW = addFaction();
    WEAVE = addFaction();
    FORGE = addFaction();
    HAMMER = addFaction();
    CAST = addFaction();
    SHARPEN = addFaction();
    TEMPER = addFaction();
    POLISH = addFaction();

    SMELT = addFaction();
    REFINE = addFaction();
    PURIFY = addFaction();

    SKIN = addFaction();
    TRAP = addFaction();
    TRACK = addFaction();

    delivery = addFaction();
    // Not a type of its own: a job whose type is delivery also compares equal to carrier.
    carrier = delivery;
  }

  // A type's id is its position in the registry; its description is the text "job.desc<id>".
  private static int addFaction()
  {
    // The id is the list size before the add, so ids run 0, 1, 2 in call order: HUNT is 0, TRACK
    // is 30 and delivery is 31.
    int ret = registry.size();
    registry.add(ret, new Factions(Strings.translate("job.desc" + ret)));
    return ret;
  }

  /**
   * The line shown for a unit doing this work.
   */
  public static String describe(int id)
  {
    // An id that was never registered, including -1 for no work, is not in the list and get
    // throws.
    return ((Factions)registry.get(id)).description;
  }

  private String description;

  private Factions(String description)
  {
    this.description = description;
  }
}
