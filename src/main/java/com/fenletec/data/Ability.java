/*
 * Builds a fixed table of abilities once and hands out each one's list position as its int id.
 * Each ability keeps a translated name and a tooltip panel. registerAll must run before count or
 * createIcon, since it creates the list both read. It fills the numbered id fields in registration
 * order, then copies them into the named fields other code tests against. createIcon pairs the
 * frame on the abilities sheet with the same index as the id with that ability's tooltip panel.
 */
package com.fenletec.data;

import com.fenletec.ui.ImageWidget;
import com.fenletec.ui.TextPanel;
import com.fenletec.engine.Strings;
import com.fenletec.world.building.Textures;

import java.util.ArrayList;

public final class Ability
{
	
	/**
	 * Index is the ability id; holds Ability objects and stays null until registerAll creates it.
	 */
	private static ArrayList abilities;
	
	private String name;
	private TextPanel label;
	
	
	/**
	 * Set in registration order, so after registerAll each abilityIdN holds the value N.
	 */
	public static int abilityId0;
	public static int abilityId1;
	public static int abilityId2;
	public static int abilityId3;
	public static int abilityId4;
	public static int abilityId5;
	public static int abilityId6;
	public static int abilityId7;
	public static int abilityId8;
	public static int abilityId9;
	public static int abilityId10;
	public static int abilityId11;
	public static int abilityId12;
	public static int abilityId13;
	public static int abilityId14;
	public static int abilityId15;
	public static int abilityId16;
	public static int abilityId17;
	public static int abilityId18;
	public static int abilityId19;
	public static int abilityId20;
	// The names fighting and spells test the abilities under; registerAll sets them to the ids
	// above.
	public static int RANGED, EVASIVE, TRUE_STRIKE, SHIELDED, PIERCING, CRUSHING, UNDEAD, NO_REGEN;
	public static int PHYSICAL_RESISTANT, UNARMORED, ARMORED, MAGIC_RESISTANT, resistant;
	public static int SOUL_HARVESTER, FAST_REGEN, restricted, HOLY, areaAttack, TELEPORTING;
	public static int vulnerable, MAGIC_IMMUNE, immune;
	
	
	public static void registerAll()
	{
		// A second call replaces the list and numbers from 0 again; the fixed order below gives
		// every field the same id as before.
		abilities = new ArrayList();
		
		abilityId0 = registerAbility(Strings.translate("ability.name0"), Strings.translate("ability.desc0"));
		abilityId1 = registerAbility(Strings.translate("ability.name1"), Strings.translate("ability.desc1"));
		abilityId2 = registerAbility(Strings.translate("ability.name2"), Strings.translate("ability.desc2"));
		abilityId3 = registerAbility(Strings.translate("ability.name3"), Strings.translate("ability.desc3"));
		abilityId4 = registerAbility(Strings.translate("ability.name4"), Strings.translate("ability.desc4"));
		abilityId5 = registerAbility(Strings.translate("ability.name5"), Strings.translate("ability.desc5"));
		abilityId6 = registerAbility(Strings.translate("ability.name6"), Strings.translate("ability.desc6"));
		abilityId7 = registerAbility(Strings.translate("ability.name7"), Strings.translate("ability.desc7"));
		abilityId8 = registerAbility(Strings.translate("ability.name8"), Strings.translate("ability.desc8"));
		// Abilities 9, 10, 11 and 14 get a null description, so their tooltips show only the name.
		abilityId9 = registerAbility(Strings.translate("ability.name9"), null);
		abilityId10 = registerAbility(Strings.translate("ability.name10"), null);
		abilityId11 = registerAbility(Strings.translate("ability.name11"), null);
		abilityId12 = registerAbility(Strings.translate("ability.name12"), Strings.translate("ability.desc12"));
		abilityId13 = registerAbility(Strings.translate("ability.name13"), Strings.translate("ability.desc13"));
		abilityId14 = registerAbility(Strings.translate("ability.name14"), null);
		abilityId15 = registerAbility(Strings.translate("ability.name15"), Strings.translate("ability.desc15"));
		abilityId16 = registerAbility(Strings.translate("ability.name16"), Strings.translate("ability.desc16"));
		abilityId17 = registerAbility(Strings.translate("ability.name17"), Strings.translate("ability.desc17"));
		abilityId18 = registerAbility(Strings.translate("ability.name18"), Strings.translate("ability.desc18"));
		abilityId19 = registerAbility(Strings.translate("ability.name19"), Strings.translate("ability.desc19"));
		abilityId20 = registerAbility(Strings.translate("ability.name20"), Strings.translate("ability.desc20"));
		
		RANGED = abilityId0;
		EVASIVE = abilityId1;
		TRUE_STRIKE = abilityId2;
		SHIELDED = abilityId3;
		PIERCING = abilityId4;
		CRUSHING = abilityId5;
		UNDEAD = abilityId6;
		NO_REGEN = abilityId7;
		PHYSICAL_RESISTANT = abilityId8;
		UNARMORED = abilityId9;
		ARMORED = abilityId10;
		// Two names share id 11, so a test under either one matches the same ability.
		MAGIC_RESISTANT = resistant = abilityId11;
		SOUL_HARVESTER = abilityId12;
		FAST_REGEN = abilityId13;
		restricted = abilityId14;
		HOLY = abilityId15;
		areaAttack = abilityId16;
		TELEPORTING = abilityId17;
		vulnerable = abilityId18;
		MAGIC_IMMUNE = abilityId19;
		immune = abilityId20;
	}
	
	
	/**
	 * One tooltip panel is built per ability here and reused by every icon createIcon makes for
	 * it.
	 */
	private Ability(String name, String description)
	{	
		this.name = name;
		
		label = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
		label.addLine(this.name, 0);
		
		// The blank line separates name from description; without a description the panel holds
		// the name line alone.
		if (description != null)
		{
			label.addLine("", 0);
			label.addLine(description, 0);
		}
	}
	
	
	/**
	 * The id is the list size before the add, so ids run 0, 1, 2 with no gaps, and adding at that
	 * index appends.
	 */
	private static int registerAbility(String name, String description)
	{
		Ability ability = new Ability(name, description);
		
		int objectId = abilities.size();
		abilities.add(objectId, ability);
		
		return objectId;
	}
	
	
	public static int count()
	{
		return abilities.size();
	}
	
	
	/**
	 * abilityId must lie in 0 to count() - 1, or the list lookup throws IndexOutOfBoundsException.
	 * Each call makes a new widget but attaches the shared label panel.
	 */
	public static ImageWidget createIcon(int abilityId)
	{
		Ability ability = (Ability)abilities.get(abilityId);
		
		ImageWidget imageWidget = new ImageWidget(Textures.abilitiesFrames, abilityId);
		imageWidget.setTooltip(ability.label);
		
		return imageWidget;
	}
	
	
}
