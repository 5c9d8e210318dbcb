/*
 * Models one noble house: its identity, heraldry and face, its opinion of each unit, and the timed
 * opinion modifiers behind that opinion. It also runs the house's diplomatic events against unit
 * 0: gifts, tribute requests, invasions and truces. opinionOf is the hub. It adds the stored base
 * opinion, a regional culture offset, the CountdownTimer modifiers, war, trade, majesty and a
 * vassal penalty, then clamps the sum. tryGift, tryRequest, tryInvasion, the tribute handlers,
 * successChance, levyCount, tributeSize and giftValue all read that result. Everything else is
 * shared through the static CityState and the UnitManager.units array, and writeTo and the stream
 * constructor must keep one identical field order.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.pathing.PathFinder;
import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.data.UnitType;
import com.fenletec.build.CityState;
import java.util.ArrayList;
import java.util.Iterator;

public final class Noble {
    public String name;
    public String title;
    public String cityName;
    public ShieldIcon shield;
    public int landValue;
    public int troops;
    /**
     * Base opinion per unit index, 20 slots. opinionOf reads slot nUnitIndex as its starting
     * value, and the panel shows slot 0 as the base line.
     */
    public int[] opinions;
    public int prestige;
    public int regionId;
    public int wealth;
    public int startYear;
    public boolean dead;
    public int mood;
    public int ruledSince;
    /**
     * Selects behaviour across the class. Kind 0 is an ordinary noble, and create gives kinds 1, 2
     * and 3 their own title and city strings. Kind also drives heraldry, the culture offset, the
     * invasion rules and ransomValue.
     */
    public int kind;
    /**
     * Index into UnitManager.units of this noble's liege, or -1 for none. refreshPanels and
     * opinionOf compare other units' liegeIndex against a unit index to find vassals.
     */
    public int liegeIndex;
    /**
     * tryInvasion's vassal branch refuses to act until weightLevels hours (times 3600 ticks) have
     * passed since this tick.
     */
    public int lastEventTime;
    public byte lastGoodsType;
    /**
     * lastGoodsType, lastGiftAmount and lastGiftTime are only updated by payGoods, and only when
     * it is called with bRemoveOnly true and something was actually taken.
     */
    public int lastGiftAmount;
    public int lastGiftTime;
    public byte pendingKind;
    public int reserve;
    public int supply;
    public byte pendingGoods;
    public int levies;
    public int garrison;
    /**
     * -1 means no open request. tryRequest only starts a new one while it is -1, and
     * resolveTribute, respondTribute and tryInvasion set it back to -1.
     */
    public byte requestGoods;
    public int requestAmount;
    /**
     * Absolute tick, set by setRequest as the current tick plus the duration. reportDispatch
     * compares it with the current tick to choose between a final choice and a reminder.
     */
    public int requestDeadline;
    public boolean requestOpen;
    public boolean requestReminded;
    public boolean requestNotified;
    /**
     * CountdownTimer entries that act as opinion modifiers. Slots are reused in place by
     * addModifier, so the list only grows when every entry is inactive or has run out.
     */
    private ArrayList modifiers;
    public FaceSprite face;
    /**
     * truceStart stays -1 until startTruce runs. isAtWar treats a started truce that is not active
     * as war.
     */
    public int truceEnd;
    public int truceStart;
    public boolean truceActive;
    public boolean hasHeir;
    public boolean hasCastle;
    public TextPanel infoPanel;
    public TextPanel opinionPanel;
    /**
     * Only its segmentCount is used, by truceDuration. It is not saved and is null after loading,
     * which gives the default six-hour duration.
     */
    public PathFinder castle;
    /**
     * Tick before which tryInvasion refuses. It is saved only from save version 28 on.
     */
    private int cooldownUntil;

    public Noble(int nType, String sName, String sTitle, String sCity, ShieldIcon sShield, FaceSprite sFace, int nRegionId, int Year) 
    {
        kind = nType;
        startYear = Year;
        name = sName;
        title = sTitle;
        cityName = sCity;
        // only ordinary nobles (type 0) take the supplied heraldry and face
        if (kind == 0)
        {
            shield = new ShieldIcon(sShield);
            face = new FaceSprite(sFace, shield.color, shield.overlay);
        }
        else
        {
            // Kinds other than 0 get a shield and face built from the kind number with zeroed
            // parameters, so the supplied shield and face can be null for them.
            shield = new ShieldIcon(kind, 0, 0, 0, 0);
            face = new FaceSprite(kind, true, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        infoPanel = null;
        castle = null;
        // The loading constructor also allocates exactly 20 slots before readInts, so this size
        // has to match on both sides.
        opinions = new int[20];
        prestige = 0;
        wealth = 0;
        regionId = nRegionId;
        lastGoodsType = -1;
        // The byte fields use -1 as "none". pendingKind, lastGoodsType, requestGoods and
        // pendingGoods all start there.
        pendingKind = -1;
        requestGoods = -1;
        modifiers = new ArrayList();
        opinionPanel = null;
        truceStart = -1;
        lastEventTime = 0;
        pendingGoods = -1;
        liegeIndex = -1;
        mood = 0;
        ruledSince = 0;
        dead = false;
        cooldownUntil = 0;
    }

    /**
     * Releases the shield and face resources. The noble's drawing parts should not be used
     * afterwards.
     */
    public final void release() 
    {
        shield.release();
        face.release();
    }

    /**
     * Every write here has a matching read in the stream constructor at the same position. A field
     * added or moved in one place must be changed in the other, or every later field of the save
     * is misread.
     */
    public final void writeTo(ByteStream stream) 
    {
        stream.writeInt(kind);
        stream.writeString(name);
        stream.writeString(title);
        stream.writeString(cityName);
        ShieldIcon savedShield = shield;
        ByteStream out = stream;
        ShieldIcon icon = savedShield;
        // The shield is written inline: its kind always, then shieldId, shape, color and overlay
        // only for kind 0. The loading constructor hands this part to new ShieldIcon(stream),
        // which must consume exactly this layout.
        out.writeInt(savedShield.kind);
        if (icon.kind == 0) 
        {
            out.writeInt(icon.shieldId);
            out.writeInt(icon.shape);
            out.writeInt(icon.color);
            out.writeInt(icon.overlay);
        }

        stream.writeInt(landValue);
        stream.writeInt(troops);
        stream.writeInts(opinions);
        stream.writeInt(prestige);
        stream.writeInt(regionId);
        stream.writeByte(lastGoodsType);
        stream.writeInt(lastGiftAmount);
        stream.writeInt(lastGiftTime);
        stream.writeByte(pendingKind);
        stream.writeInt(reserve);
        stream.writeInt(supply);
        stream.writeInt(wealth);
        // The face sits between wealth and requestGoods. On load it is rebuilt at the same point
        // using the already-read shield colour and overlay.
        face.save(stream);
        stream.writeByte(requestGoods);
        stream.writeInt(requestAmount);
        stream.writeInt(requestDeadline);
        stream.writeBoolean(requestOpen);
        stream.writeBoolean(requestReminded);
        stream.writeBoolean(requestNotified);
        // The count goes first so the reader knows how many timers follow. Inactive timers are
        // written too, so the slot list comes back unchanged.
        stream.writeInt(modifiers.size());
        Iterator iterator = modifiers.iterator();

        while (iterator.hasNext()) 
        {
            CountdownTimer modifier;
            (modifier = (CountdownTimer)iterator.next()).save(stream);
        }

        stream.writeInt(truceEnd);
        stream.writeInt(truceStart);
        stream.writeBoolean(truceActive);
        stream.writeBoolean(hasHeir);
        stream.writeBoolean(hasCastle);
        stream.writeInt(startYear);
        stream.writeInt(liegeIndex);
        stream.writeInt(lastEventTime);
        stream.writeByte(pendingGoods);
        stream.writeInt(levies);
        stream.writeInt(garrison);
        stream.writeInt(mood);
        stream.writeInt(ruledSince);
        stream.writeBoolean(dead);
        // Written last because the reader only expects it from version 28 on. Older saves
        // therefore end one int earlier.
        stream.writeInt(cooldownUntil);
    }

    /**
     * Mirror of writeTo. version is the save format version, and it is also passed on to
     * FaceSprite.
     */
    public Noble(ByteStream stream, int version) 
    {
        kind = stream.readInt();
        name = stream.readString();
        title = stream.readString();
        cityName = stream.readString();
        shield = new ShieldIcon(stream);
        landValue = stream.readInt();
        troops = stream.readInt();
        opinions = new int[20];
        stream.readInts(opinions);
        prestige = stream.readInt();
        regionId = stream.readInt();
        lastGoodsType = stream.readByte();
        lastGiftAmount = stream.readInt();
        lastGiftTime = stream.readInt();
        pendingKind = stream.readByte();
        reserve = stream.readInt();
        supply = stream.readInt();
        wealth = stream.readInt();
        // Must come after the shield is read, because the face takes its colour and overlay from
        // the shield.
        face = new FaceSprite(stream, shield.color, shield.overlay, version);
        requestGoods = stream.readByte();
        requestAmount = stream.readInt();
        requestDeadline = stream.readInt();
        requestOpen = stream.readBoolean();
        requestReminded = stream.readBoolean();
        requestNotified = stream.readBoolean();
        modifiers = new ArrayList();
        int count = stream.readInt();

        for (int i = 0; i < count; ++i) 
        {
            modifiers.add(new CountdownTimer(stream));
        }

        // Panels and the castle are not persisted. They stay null until refreshPanels runs or a
        // castle is assigned; infoPanel is left at its default null as well.
        castle = null;
        opinionPanel = null;
        truceEnd = stream.readInt();
        truceStart = stream.readInt();
        truceActive = stream.readBoolean();
        hasHeir = stream.readBoolean();
        hasCastle = stream.readBoolean();
        startYear = stream.readInt();
        liegeIndex = stream.readInt();
        lastEventTime = stream.readInt();
        pendingGoods = stream.readByte();
        levies = stream.readInt();
        garrison = stream.readInt();
        mood = stream.readInt();
        ruledSince = stream.readInt();
        dead = stream.readBoolean();
        // the invasion cooldown is only stored from save version 28 on
        if (version >= 28) 
        {
            cooldownUntil = stream.readInt();
        } 
        else 
        {
            cooldownUntil = 0;
        }

    }

    public final boolean isMale() 
    {
        // face.hasCollar decides every male versus female string choice in this class.
        return face.hasCollar;
    }

    /**
     * Builds a non-ordinary noble of the given kind. Kind 1 draws its name with generateName(3,
     * true) and the others with generateName(2, true). Any kind other than 1, 2 or 3 gets an empty
     * title and city. Region is 0, and the start year comes from TradeTables.windows at the
     * current region.
     */
    public static Noble create(int nType) 
    {
        String sTitle = "";
        String sCity = "";
        String sName;
        if (nType == 1) 
        {
            sName = ColorMap.generateName(3, true);
            sTitle = Strings.get("goblin.title");
            sCity = Strings.get("goblin.city");
        } 
        else 
        {
            sName = ColorMap.generateName(2, true);
            if (nType == 2) 
            {
                sTitle = Strings.get("dragon.title");
                sCity = Strings.get("dragon.city");
            } 
            else if (nType == 3) 
            {
                sTitle = Strings.get("reaper.title");
                sCity = Strings.get("reaper.city");
            }
        }

        // Passing null shield and face works only because the constructor ignores them for nonzero
        // kinds.
        return new Noble(nType, sName, sTitle, sCity, null, null, 0, TradeTables.windows[CityState.regionIndex]);
    }

    /**
     * Rebuilds both panels from scratch for the unit at nUnitIndex, which callers pass as this
     * noble's own index. A dead noble has both panels cleared to null instead.
     */
    public final void refreshPanels(int nUnitIndex) 
    {
        if (dead)
        {
            opinionPanel = null;
            infoPanel = null;
            return;
        }
        
        opinionPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
        infoPanel = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 640);
        infoPanel.addLine(cityName, 0);
        String sRuledBy = Strings.format("player.ruled_by", fullName(false));
        infoPanel.addLine(sRuledBy, 0);
        // When UnitManager.isUnitIdle is true for this unit it is labelled as our vassal.
        // Otherwise a liege, if any, is named through UnitManager.units[liegeIndex].
        if (UnitManager.isUnitIdle(nUnitIndex))
        {
            if (face.hasCollar)
            {
                infoPanel.addLine(Strings.get("player.our_vassal"), 1);
            }
            else
            {
                infoPanel.addLine(Strings.get("player.our_vassal_female"), 1);
            }
        }
        else if (liegeIndex != -1)
        {
            String sVassalOf;
            if (face.hasCollar)
            {
                sVassalOf = Strings.format("player.vassal_of", UnitManager.units[liegeIndex].cityName);
            }
            else
            {
                sVassalOf = Strings.format("player.vassal_of_female", UnitManager.units[liegeIndex].cityName);
            }
            
            infoPanel.addLine(sVassalOf, 0);
        }

        if (UnitManager.isPlayerState(nUnitIndex))
        {
            if (face.hasCollar)
            {
                infoPanel.addLine(Strings.get("player.our_liege"), 3);
            }
            else
            {
                infoPanel.addLine(Strings.get("player.our_liege_female"), 3);
            }
        }

        String sLiegeOf = "";

        // Collects the city names of every unit except unit 0 whose liege is nUnitIndex,
        // comma-separated. For example, two such units give "CityA, CityB".
        for (int nOther = 0; nOther < UnitManager.unitCount; ++nOther) 
        {
            if (nOther != 0 && UnitManager.units[nOther].liegeIndex == nUnitIndex) 
            {
                if (sLiegeOf.equals("")) 
                {
                    sLiegeOf = UnitManager.units[nOther].cityName;
                } 
                else 
                {
                    sLiegeOf = sLiegeOf + ", " + UnitManager.units[nOther].cityName;
                }
            }
        }

        if (!sLiegeOf.equals("")) 
        {
            String sEntryLabel;
            if (face.hasCollar)
            {
                sEntryLabel = Strings.format("player.liege_of", sLiegeOf);
            }
            else
            {
                sEntryLabel = Strings.format("player.liege_of_female", sLiegeOf);
            }
            
            infoPanel.addLine(sEntryLabel, 0);
        }

        infoPanel.addLine("", 0);
        // Unit 0 is the player's own entry. Its info panel ends with "player.us", and its opinion
        // panel stays empty.
        if (nUnitIndex == 0) 
        {
            infoPanel.addLine(Strings.get("player.us"), 0);
            return;
        }

        int nOpinion;
        String sFeeling;
        // Colour follows the sign of unit 0's opinion, as in addOpinionLine: 1 for positive, 0 for
        // zero, 2 for negative.
        if ((nOpinion = opinionOf(nUnitIndex, 0)) > 0) 
        {
            sFeeling = Strings.format("player.they_like", nOpinion);
            infoPanel.addLine(sFeeling, 1);
        }
        else if (nOpinion == 0)
        {
            sFeeling = Strings.format("player.they_ambivalent", nOpinion);
            infoPanel.addLine(sFeeling, 0);
        }
        else 
        {
            sFeeling = Strings.format("player.they_dislike", nOpinion);
            infoPanel.addLine(sFeeling, 2);
        }

        infoPanel.addLine("", 0);
        CityState.garrisons.appendTradeLines(infoPanel, nUnitIndex);

        // The opinion panel lists terms much like those opinionOf adds, so a reader can see where
        // the total comes from. opinionOf clamps to -100..100, so the listed lines can add up to
        // more than the shown total.
        int nBaseOpinion = opinions[0];
        opinionPanel.addLine(Strings.get("player.opinion"), 0);
        opinionPanel.addLine("", 0);
        if (nBaseOpinion != 0) 
        {
            addOpinionLine(opinionPanel, Strings.get("player.base_opinion"), nBaseOpinion);
        }

        if (kind == 0) 
        {
            int nPlayerRegion = UnitManager.units[0].regionId;
            // relationMatrix[this region][player region] picks one cell, which indexes both the
            // offset table and the label table.
            int nRegionBonus = GameTables.ratioOffsets[GameTables.relationMatrix[regionId][nPlayerRegion]];
            addOpinionLine(opinionPanel, GameTables.cultureOpinionLabels[GameTables.relationMatrix[regionId][nPlayerRegion]], nRegionBonus);
        }

        if (isAtWar(nUnitIndex)) 
        {
            addOpinionLine(opinionPanel, Strings.get("player.at_war"), -200);
        }

        // one line per modifier kind (14 kinds)
        for (byte nState = 0; nState < 14; ++nState) 
        {
            int nDelta = 0;
            Iterator iterator = modifiers.iterator();

            while (iterator.hasNext()) 
            {
                CountdownTimer modifier;
                int nValue;
                if ((modifier = (CountdownTimer)iterator.next()).isActive() && modifier.state == nState && (nValue = modifier.remaining()) != 0) 
                {
                    if (CountdownTimer.isPausedState(nState)) 
                    {
                        if (nDelta <= 0 && nValue < nDelta || nDelta >= 0 && nValue > nDelta) 
                        {
                            nDelta = nValue;
                        }
                    }
                    else 
                    {
                        nDelta += nValue;
                    }
                }
            }

            if (nDelta != 0) 
            {
                addOpinionLine(opinionPanel, GameTables.opinionModLabels[nState], nDelta);
            }
        }

        int nTrade;
        if ((nTrade = CityState.garrisons.sumWeights(nUnitIndex)) != 0) 
        {
            addOpinionLine(opinionPanel, Strings.get("player.trade"), nTrade);
        }

        int nMajesty;
        if ((nMajesty = Tech.getCurrentValue(Tech.majesty)) != 0)
        {
            addOpinionLine(opinionPanel, Strings.get("player.majesty"), nMajesty);
        }

        int nVassals;
        // Applies only to a noble with no liege. Each unit counted by countIdleUnits(0) costs 10,
        // so 3 such units show -30.
        if (liegeIndex == -1 && (nVassals = UnitManager.countIdleUnits(0)) > 0) 
        {
            addOpinionLine(opinionPanel, Strings.get("player.opinion_vassals"), -nVassals * 10);
        }

    }

    public final String fullName(boolean useLeastPrestigious) 
    {
        // With the flag set and kind 0, the formatted "player.fullname" string with name, title
        // and city is used. Otherwise the result is simply "name, title".
        return useLeastPrestigious && kind == 0 ? Strings.format("player.fullname", name, title, cityName) : name + ", " + title;
    }

    /**
     * Records an opinion delta of kind nState. The first timer that is inactive or whose
     * remaining() is 0 is reused, and a new one is appended only if none is found. The panels are
     * then rebuilt. A dead noble ignores the call.
     */
    public final void addModifier(int nUnitIndex, byte nState, int nAmount) 
    {
        if (dead)
        {
            return;
        }
        
        // reuse an expired slot before adding a new one
        CountdownTimer slot = null;
        Iterator iterator = modifiers.iterator();

        while (true) 
        {
            CountdownTimer timer;
            while (iterator.hasNext()) 
            {
                if (!(timer = (CountdownTimer)iterator.next()).isActive()) 
                {
                    slot = timer;
                    break;
                }

                if (timer.remaining() == 0) 
                {
                    slot = timer;
                    break;
                }
            }

            if (slot == null) 
            {
                timer = new CountdownTimer();
                slot = timer;
                modifiers.add(timer);
            }

            slot.start(nState, nAmount);
            refreshPanels(nUnitIndex);
            return;
        }
    }

    public final void applyModifier(int nUnitIndex, byte nState, byte nGoodsType, int nValue) 
    {
        if (dead)
        {
            return;
        }
        
        // Converts the goods and amount into an opinion delta with modifierAmount in absolute
        // mode, then records it.
        addModifier(nUnitIndex, nState, modifierAmount(nState, nGoodsType, nValue, false));
    }

    /**
     * The result is clamped to -100..100. It sums the base opinion, the culture bonus between two
     * ordinary nobles, the modifiers, war, trade, majesty and the vassal penalty. nTargetIndex is
     * used for war and trade, while nUnitIndex picks the opinion slot, region and whose vassals count.
     */
    public final int opinionOf(int nTargetIndex, int nUnitIndex) 
    {
        // Base opinion comes from opinions[nUnitIndex]. Callers in this class always pass 0 here,
        // so the player's slot is used.
        int nOpinion = opinions[nUnitIndex];
        // The culture offset applies only when both this noble and unit nUnitIndex are ordinary
        // (kind 0).
        if (kind == 0 && UnitManager.units[nUnitIndex].kind == 0) 
        {
            int nSettlementCulture = GameTables.relationMatrix[regionId][UnitManager.units[nUnitIndex].regionId];
            nOpinion += GameTables.ratioOffsets[nSettlementCulture];
        }

        // Same per-kind aggregation as the panel. Paused kinds contribute their strongest value of
        // the first sign, and other kinds their sum.
        for (byte nState = 0; nState < 14; ++nState) 
        {
            int nDelta = 0;
            Iterator iterator = modifiers.iterator();

            while (iterator.hasNext()) 
            {
                CountdownTimer nModifier;
                int nValue;
                if ((nModifier = (CountdownTimer)iterator.next()).isActive() && nModifier.state == nState && (nValue = nModifier.remaining()) != 0) 
                {
                    if (CountdownTimer.isPausedState(nState)) 
                    {
                        if (nDelta <= 0 && nValue < nDelta || nDelta >= 0 && nValue > nDelta) 
                        {
                            nDelta = nValue;
                        }
                    } 
                    else 
                    {
                        nDelta += nValue;
                    }
                }
            }

            nOpinion += nDelta;
        }

        if (isAtWar(nTargetIndex)) 
        {
            // War alone outweighs the whole clamp range. A base of 50 with no other terms gives 50
            // - 200 = -150, which is clamped to -100.
            nOpinion -= 200;
        }

        nOpinion += CityState.garrisons.sumWeights(nTargetIndex);
        nOpinion += Tech.getCurrentValue(Tech.majesty);
        // A noble with no liege loses 10 for every other unit that is a vassal of unit nUnitIndex.
        if (liegeIndex == -1) 
        {
            for (byte nOther = 0; nOther < UnitManager.unitCount; ++nOther) 
            {
                if (nOther != nUnitIndex && UnitManager.units[nOther].liegeIndex == nUnitIndex) 
                {
                    nOpinion -= 10;
                }
            }
        }

        // Final range is -100..100, and every threshold in the try* methods assumes this range.
        if (nOpinion < -100) 
        {
            nOpinion = -100;
        } 
        else if (nOpinion > 100) 
        {
            nOpinion = 100;
        }

        return nOpinion;
    }

    public final boolean isAtWar(int nOwnerId) 
    {
        // True when nOwnerId is a siege target and siege.last is still -1 (cancelInvasionsBy sets
        // it to a tick), or when a truce was started but is not active.
        return CityState.isSiegeTarget(nOwnerId) && CityState.siege.last == -1 || truceStart >= 0 && !truceActive;
    }

    /**
     * Maps relative prestige to -100..100. It compares (prestige + 10000) × 201 against both
     * prestiges plus 20000, rounds, and subtracts from 100.
     */
    public final int relationTo(int nTargetIndex) 
    {
        int nOtherPrestige = UnitManager.units[nTargetIndex].prestige;
        int nRelation;
        // positive when the other side has more prestige than this noble
        if ((nRelation = 100 - (int)((float)((prestige + 10000) * 201) / (nOtherPrestige + prestige + 20000) + 0.5F)) < -100) 
        {
            nRelation = -100;
        } 
        else if (nRelation > 100) 
        {
            nRelation = 100;
        }

        return nRelation;
    }

    /**
     * With bExecute false this only reports whether a gift would happen. With true, it also
     * performs the gift. Only an ordinary, living noble not at war with nUnitIndex gives gifts.
     */
    public final boolean tryGift(int nUnitIndex, boolean bExecute, int nTreasury) 
    {
        if (dead)
        {
            return false;
        }
        
        if (!isAtWar(nUnitIndex) && kind == 0) 
        {
            int nOpinion = opinionOf(nUnitIndex, 0);
            int nRelation = relationTo(0);
            // Opinion of at least 50 qualifies. When nTreasury is 0 or less, 25 is enough. In both
            // cases relation must be above -75.
            if ((nOpinion >= 50 || nTreasury <= 0 && nOpinion >= 25) && nRelation > -75) 
            {
                if (bExecute) 
                {
                    byte nGoods;
                    int nTier;
                    // An empty treasury gets coins with lower opinion cut-offs (44, 63, 82), so
                    // opinion 70 gives tier 2. Goods use 63, 76 and 89, so the same 70 gives tier
                    // 1.
                    if (nTreasury <= 0) 
                    {
                        nGoods = Item.coinsId;
                        if (nOpinion < 44) 
                        {
                            nTier = 0;
                        } 
                        else if (nOpinion < 63) 
                        {
                            nTier = 1;
                        } 
                        else if (nOpinion < 82) 
                        {
                            nTier = 2;
                        } 
                        else 
                        {
                            nTier = 3;
                        }
                    } 
                    else 
                    {
                        nGoods = CityState.garrisons.pickItem(nUnitIndex, false, true, false);
                        if (nOpinion < 63) 
                        {
                            nTier = 0;
                        } 
                        else if (nOpinion < 76) 
                        {
                            nTier = 1;
                        } 
                        else if (nOpinion < 89) 
                        {
                            nTier = 2;
                        } 
                        else 
                        {
                            nTier = 3;
                        }
                    }

                    int nAmount = Item.getSlotWeight(nGoods, nTier);
                    String sGoods = CityState.describeGoods(nGoods, nAmount);
                    int nTone;
                    // The tone picks one of five message variants. Relation is preferred when it
                    // beats opinion and exceeds 60 or 20, then opinion is checked against 60 or
                    // 20, and 4 is the fallback.
                    if (nRelation > nOpinion && nRelation > 60) 
                    {
                        nTone = 0;
                    } 
                    else if (nOpinion > 60) 
                    {
                        nTone = 1;
                    } 
                    else if (nRelation > nOpinion && nRelation > 20) 
                    {
                        nTone = 2;
                    } 
                    else if (nOpinion > 20) 
                    {
                        nTone = 3;
                    } 
                    else 
                    {
                        nTone = 4;
                    }

                    // The gift's value leaves the noble's wealth, with addWealth flooring it at 0.
                    addWealth(nGoods, -nAmount);
                    // Recorded as a kind-2 modifier. modifierAmount scales kind 2 by 0.75 and
                    // makes it negative.
                    applyModifier(nUnitIndex, (byte)2, nGoods, nAmount);
                    String sText = Strings.format("player.gift" + nTone, sGoods);
                    String sButton = Strings.get("player.gift" + nTone + "_ok");
                    MailBox.queueMessageWith(fullName(true) + ":", sText, sButton, -1, -1, ColorMap.notifySound, nUnitIndex, nUnitIndex);
                    // Coins go straight into CityState.coins and this month's tribute total. Other
                    // goods are queued through ProductionOrder with a message naming the city.
                    if (nGoods == Item.coinsId) 
                    {
                        CityState.coins += nAmount;
                        CityState.tributes[CityState.month] += nAmount;
                        CityState.refreshPanels();
                        ColorMap.coinsSound.play();
                    } 
                    else 
                    {
                        String sSubject = Strings.format("msg.goods0", cityName);
                        String sBody = Strings.format("msg.goods1", CityState.getLordTitleEx(), sGoods);
                        ProductionOrder.enqueue(sSubject, sBody, nGoods, nAmount, true, nUnitIndex);
                    }

                    // Reschedules the next migrant tick from now using TradeTables.openingTime for
                    // the current region.
                    CityState.nextMigrantTick = CityState.getTick() + TradeTables.openingTime(CityState.regionIndex, false);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same check-or-execute pattern as tryGift. It needs an ordinary, living noble not at war, a
     * unit for which isPlayerState is false, and no open request.
     */
    public final boolean tryRequest(int nUnitIndex, boolean bExecute, int nTreasury, int nVariant) 
    {
        if (dead)
        {
            return false;
        }
                
        if (!isAtWar(nUnitIndex) && kind == 0 && !UnitManager.isPlayerState(nUnitIndex) && requestGoods == -1) 
        {
            int nOpinion = opinionOf(nUnitIndex, 0);
            int nRelation = relationTo(0);
            // A strong feeling either way qualifies, since only the absolute opinion is tested.
            // The isUnitIdle case is stricter: it needs |opinion| of at least 50 and relation at
            // most 25, where other units need 25 and 50.
            if (UnitManager.isUnitIdle(nUnitIndex)) 
            {
                if (nRelation > 25 || Math.abs(nOpinion) < 50) 
                {
                    return false;
                }
            } 
            else if (nRelation > 50 || Math.abs(nOpinion) < 25) 
            {
                return false;
            }

            if (bExecute) 
            {
                byte nGoods;
                // Coins are requested only when the treasury holds at least 25000 and the random
                // draw over 0..3 returns 0. Otherwise pickItem chooses goods, with its last flag
                // set by the parity of nUnitIndex + nVariant.
                if (nTreasury >= 25000 && Utils.randomInRange(0, 3) == 0) 
                {
                    nGoods = Item.coinsId;
                } 
                else 
                {
                    nGoods = CityState.garrisons.pickItem(nUnitIndex, true, true, (nUnitIndex + nVariant) % 2 == 0);
                }

                int nTier;
                // One branch returns randomInRange(0, 2) / 2, which is 0 or 1. The other allows up
                // to min(year / 2, 3), so year 4 caps the tier at 2.
                if (Utils.randomInRange(0, 1) == 0)
                {
                    nTier = Utils.randomInRange(0, 2) / 2;
                }
                else
                {
                    nTier = Utils.randomInRange(0, Utils.min(CityState.year / 2, 3));
                }
                
                // Hours grow with the tier: tier 0 gives 6 hours and tier 3 gives 12. setRequest
                // receives hours × 3600 ticks.
                int nHours = (nTier << 1) + 6;
                int nAmount = Item.getSlotWeight(nGoods, nTier);
                String sGoods = CityState.describeGoods(nGoods, nAmount);
                int nTone;
                // Eight-way tone ladder, also used by resolveTribute. Opinion bands are checked
                // from high to low, and in the negative bands relation of -30 or more softens the
                // tone.
                if (nOpinion >= 50) 
                {
                    nTone = 0;
                } 
                else if (nRelation > 20 && nRelation > nOpinion)
                {
                    nTone = 1;
                }
                else if (nOpinion > 20)
                {
                    nTone = 2;
                }
                else if (nOpinion >= -20)
                {
                    nTone = 3;
                }
                else if (nOpinion >= -60)
                {
                    if (nRelation >= -30)
                    {
                        nTone = 4;
                    }
                    else
                    {
                        nTone = 5;
                    }
                }
                else if (nRelation >= -30)
                {
                    nTone = 6;
                }
                else
                {
                    nTone = 7;
                }

                String sText = Strings.format("player.request" + nTone, sGoods, nHours);
                MailBox.queueMessage(fullName(true) + ":", sText, ColorMap.notifySound, nUnitIndex);
                setRequest(nGoods, nAmount, nHours * 3600);
                // Reschedules the next donation tick from now using TradeTables.closingTime.
                CityState.nextDonationTick = CityState.getTick() + TradeTables.closingTime(CityState.regionIndex, false);
            }

            return true;
        }

        return false;
    }

    /**
     * Decides whether this noble attacks unit owner, and with bExecute also starts the siege. It
     * requires a living noble not at war, prestige of at least 20000, and an expired cooldown.
     */
    public final boolean tryInvasion(int owner, boolean bExecute) 
    {
        if (dead)
        {
            return false;
        }
        
        if (!isAtWar(owner) && prestige >= 20000 && cooldownUntil <= CityState.getTick()) 
        {
            int nOpinion = opinionOf(owner, 0);
            int nRelation = relationTo(0);
            String sInvader;
            boolean bAgainstLiege = false;
            // Kinds 2, 3 and 1 depend on the player's coins or army size against per-region table
            // values. Kind 1 additionally needs negative opinion.
            if (kind == 2) 
            {
                if (CityState.coins < TradeTables.longPrices[CityState.regionIndex]) 
                {
                    return false;
                }

                sInvader = Strings.format("player.invasion", fullName(false));
            } 
            else if (kind == 3) 
            {
                if (CityState.armies.totalQuantity() < TradeTables.midLimits[CityState.regionIndex]) 
                {
                    return false;
                }

                sInvader = Strings.format("player.invasion", fullName(false));
            } 
            else if (kind == 1) 
            {
                if (nOpinion >= 0 || CityState.armies.totalQuantity() < TradeTables.smallCaps[CityState.regionIndex]) 
                {
                    return false;
                }

                sInvader = Strings.format("player.invasion", fullName(false));
            } 
            else if (UnitManager.isUnitIdle(owner)) 
            {
                // The isUnitIdle case needs both opinion and relation negative, their sum below
                // -100, and weightLevels hours passed since lastEventTime. For example, opinion
                // -60 with relation -50 gives -110 and passes.
                if (nOpinion >= 0 || nRelation >= 0 || nRelation + nOpinion >= -100 || lastEventTime + TradeTables.weightLevels[CityState.regionIndex] * 3600 >= CityState.getTick()) 
                {
                    return false;
                }

                if (face.hasCollar)
                {
                    sInvader = Strings.format("player.invasion_vassal", fullName(true));
                }
                else
                {
                    sInvader = Strings.format("player.invasion_vassal_female", fullName(true));
                }
            } 
            else if (UnitManager.isPlayerState(owner)) 
            {
                // The isPlayerState case needs opinion below -75 and relation below 75. The attack
                // then counts as against the liege, which marks the siege as sealed.
                if (nOpinion >= -75 || nRelation >= 75) 
                {
                    return false;
                }

                if (face.hasCollar)
                {
                    sInvader = Strings.format("player.invasion_liege", fullName(true));
                }
                else
                {
                    sInvader = Strings.format("player.invasion_liege_female", fullName(true));
                }
                
                bAgainstLiege = true;
            } 
            else 
            {
                // Any other unit needs opinion below -25, relation below 50, and a sum below -25.
                if (nOpinion >= -25 || nRelation >= 50 || nRelation + nOpinion >= -25) 
                {
                    return false;
                }

                sInvader = Strings.format("player.invasion", fullName(true));
            }

            if (bExecute) 
            {
                // Siege strength is prestige scaled by a random 75..100 percent, but never below
                // 20000. Prestige 40000 with a draw of 80 gives 32000.
                CityState.siege = ItemPack.build(owner, TradeTables.tierLimits[CityState.regionIndex], Utils.max(20000, prestige * Utils.randomInRange(75, 100) / 100));
                CityState.siegeStartTick = -1;
                CityState.siege.sealed = bAgainstLiege;
                int nDuration = truceDuration();
                String sMessage = Strings.format("player.invasion_msg", CityState.getLordTitle(), sInvader, GameTables.formatDuration(nDuration, false));
                MailBox.queueMessageWith(CityState.getChancellorTitle(), sMessage, Strings.get("ok"), -1, -1, CityState.getAlertFrame(), owner, 0);
                CityState.siegeProgress = 0;
                CityState.siegeAttackTick = CityState.getTick();
                // The siege deadline is now plus truceDuration, so a larger castle gives more
                // time.
                CityState.siegeDeadlineTick = CityState.siegeAttackTick + nDuration;
                CityState.nextRequestTick = CityState.getTick() + TradeTables.peakTime(CityState.regionIndex, false);
                CityState.oneMonthWarned = false;
                CityState.siegeSoundPlayed = false;
                // An open request is dropped and its goods cleared, so it cannot resolve during
                // the siege.
                requestGoods = -1;
                CityState.garrisons.clearItemsFor(owner);
                if (UnitManager.isUnitIdle(owner)) 
                {
                    // The vassal's own liege link is cut without a refresh, because refreshPanels
                    // runs at the end anyway. In the isPlayerState case it is unit 0's liege that
                    // is cleared and refreshed.
                    clearLiege(owner, false);
                } 
                else if (UnitManager.isPlayerState(owner)) 
                {
                    UnitManager.units[0].clearLiege(0, true);
                }

                // Cooldown of 43200 to 86400 ticks, which is 12 to 24 hours at 3600 ticks per
                // hour.
                cooldownUntil = CityState.getTick() + 43200 + Utils.randomInRange(0, 43200);
                refreshPanels(owner);
            }

            return true;
        }

        return false;
    }

    public final void clearLiege(int nUnitIndex, boolean bRefresh) 
    {
        liegeIndex = -1;
        if (bRefresh)
        {
            refreshPanels(nUnitIndex);
        }
    }

    /**
     * Handles an unmet request. bExpired picks the deadline-passed text over the refused one. It
     * must run while requestGoods still holds the request, since the goods description and
     * modifier are built from it.
     */
    public final void resolveTribute(boolean bExpired, int nUnitIndex) 
    {
        String sGoods = CityState.describeGoods(requestGoods, requestAmount);
        String sText;
        String sButton;
        if (UnitManager.isPlayerState(nUnitIndex)) 
        {
            // In the isPlayerState case this noble takes -50 of kind 9. Every other ordinary noble
            // except unit 0 and this one takes -25 of kind 10, and each of those rebuilds that
            // noble's own panels.
            addModifier(nUnitIndex, (byte)9, -50);

            for (int nOther = 0; nOther < UnitManager.unitCount; ++nOther)
            {
                if (nOther != 0 && nOther != nUnitIndex && UnitManager.units[nOther].kind == 0)
                {
                    UnitManager.units[nOther].addModifier(nOther, (byte)10, -25);
                }
            }

            if (bExpired) 
            {
                sText = Strings.format("player.tribute_failed0", sGoods);
            } 
            else 
            {
                sText = Strings.format("player.tribute_failed1", sGoods);
            }

            sButton = Strings.get("player.tribute_failed_ok");
        } 
        else 
        {
            byte nKind;
            if (bExpired)
            {
                nKind = 3;
            }
            else
            {
                nKind = 4;
            }

            // Kind 3 for an expired request and kind 4 for a refused one. Opinion is recomputed
            // after the modifier, so the tone already reflects the penalty.
            applyModifier(nUnitIndex, nKind, requestGoods, requestAmount);
            int nOpinion = opinionOf(nUnitIndex, 0);
            int nRelation = relationTo(0);
            int nTone;
            if (nOpinion >= 50) 
            {
                nTone = 0;
            } 
            else if (nRelation > 20 && nRelation > nOpinion) 
            {
                nTone = 1;
            } 
            else if (nOpinion > 20) 
            {
                nTone = 2;
            }
            else if (nOpinion >= -20)
            {
                nTone = 3;
            }
            else if (nOpinion >= -60)
            {
                if (nRelation >= -30)
                {
                    nTone = 4;
                }
                else
                {
                    nTone = 5;
                }
            }
            else if (nRelation >= -30)
            {
                nTone = 6;
            }
            else
            {
                nTone = 7;
            }

            sText = Strings.format("player.request_failed" + nTone, sGoods);
            sButton = Strings.get("player.request_failed" + nTone + "_ok");
        }

        ColorMap.requestsSince = -1;
        MailBox.queueMessageWith(fullName(true) + ":", sText, sButton, -1, -1, ColorMap.notifySound, nUnitIndex, nUnitIndex);
        requestGoods = -1;
    }

    public final void respondTribute(int nUnitIndex) 
    {
        // bRemoveOnly is false here, so the last-gift fields stay unchanged. The noble's wealth
        // grows by the value received.
        payGoods(requestGoods, requestAmount, false);
        addWealth(requestGoods, requestAmount);
        String sGoods = CityState.describeGoods(requestGoods, requestAmount);
        String sText;
        String sButton;
        if (UnitManager.isPlayerState(nUnitIndex)) 
        {
            if (face.hasCollar)
            {
                sText = Strings.format("player.tribute_responce", sGoods);
            }
            else
            {
                sText = Strings.format("player.tribute_responce_female", sGoods);
            }
                
            sButton = Strings.get("player.tribute_responce_ok");
        } 
        else 
        {
            // Kind 5 is the one modifier modifierAmount scales by 1.5 and keeps positive. The
            // following tone ladder therefore reads the improved opinion.
            applyModifier(nUnitIndex, (byte)5, requestGoods, requestAmount);
            int nOpinion;
            int nTone;
            if ((nOpinion = opinionOf(nUnitIndex, 0)) > 60) 
            {
                nTone = 0;
            } 
            else if (nOpinion > 20) 
            {
                nTone = 1;
            } 
            else if (nOpinion >= -20) 
            {
                nTone = 2;
            } 
            else if (nOpinion >= -60) 
            {
                nTone = 3;
            } 
            else 
            {
                nTone = 4;
            }

            sText = Strings.format("player.dispatch" + nTone, sGoods);
            sButton = Strings.get("player.dispatch" + nTone + "_ok");
        }

        MailBox.queueMessageWith(fullName(true) + ":", sText, sButton, -1, -1, ColorMap.notifySound, nUnitIndex, nUnitIndex);
        requestGoods = -1;
    }

    public final void reportDispatch(int nUnitIndex, boolean bConfirm) 
    {
        String sGoods = CityState.describeGoods(requestGoods, requestAmount);
        String sPartA;
        String sPartB;
        String sPartC;
        if (UnitManager.isPlayerState(nUnitIndex)) 
        {
            sPartA = Strings.get("player.dispatch_msg0");
            sPartB = Strings.get("player.dispatch_msg1");
            sPartC = Strings.get("player.dispatch_msg2");
        } 
        else 
        {
            sPartA = Strings.get("player.dispatch_msg3");
            sPartB = Strings.get("player.dispatch_msg4");
            sPartC = Strings.get("player.dispatch_msg5");
        }

        String sText;
        // Past the deadline, and whenever bConfirm is set, a choice dialog opens, with its last
        // flag telling the two apart. Otherwise only a reminder with the remaining time is queued.
        if (requestDeadline <= CityState.getTick()) 
        {
            sText = Strings.format("player.dispatch_msg", CityState.getLordTitleEx(), sPartA, sGoods, cityName);
            CityState.gameScreen.openChoice(CityState.getChancellorTitle(), sText, nUnitIndex, false);
        } 
        else if (bConfirm) 
        {
            sText = Strings.format("player.dispatch_msg", CityState.getLordTitleEx(), sPartA, sGoods, cityName);
            CityState.gameScreen.openChoice(CityState.getChancellorTitle(), sText, nUnitIndex, true);
        } 
        else 
        {
            String sRemaining = GameTables.formatDuration(requestDeadline - CityState.getTick(), true);
            sText = Strings.format("player.dispatch_msg_remind", CityState.getLordTitleEx(), sRemaining, sPartB, sGoods, sPartC, cityName);
            MailBox.queueMessageWith(CityState.getChancellorTitle(), sText, Strings.get("ok"), -1, -1, ColorMap.notifySound, nUnitIndex, 0);
        }
    }

    public final int wealthScore() 
    {
        // Square-root scale where 250000 maps to 100 and 62500 to 50. There is no upper clamp, so
        // 1000000 gives 200.
        return (int)(100.0 * Math.sqrt(wealth) / Math.sqrt(250000.0) + 0.5);
    }

    public final void addWealth(int nGoodsIndex, int nAmount) 
    {
        // Value per unit times amount. A negative amount removes wealth, floored at 0 below.
        wealth += Item.getValue(nGoodsIndex) * nAmount;
        if (wealth < 0) 
        {
            wealth = 0;
        }

    }

    public final int prestigeScore() 
    {
        // Same square-root scale with 2500000 as 100. For example, 625000 gives 50.
        return (int)(100.0 * Math.sqrt(prestige) / Math.sqrt(2500000.0) + 0.5);
    }

    public final void payGoods(byte nGoodsType, int nAmount, boolean bRemoveOnly) 
    {
        if (nGoodsType == Item.coinsId) 
        {
            // Coins leave the treasury and are booked into this month's loanRepayments. Other
            // goods are taken from the buildings, and nAmount becomes whatever takeGoods returned,
            // which is also what gets recorded as sold.
            CityState.coins -= nAmount;
            CityState.loanRepayments[CityState.month] += nAmount;
            CityState.refreshPanels();
            ColorMap.coinsSound.play();
        } 
        else 
        {
            nAmount = CityState.buildings.takeGoods(nGoodsType, nAmount, true, false);
            CityState.addSold(nGoodsType, nAmount);
        }

        if (nAmount > 0 && bRemoveOnly) 
        {
            lastGoodsType = nGoodsType;
            lastGiftAmount = nAmount;
            lastGiftTime = CityState.getTick();
        }

    }

    public final void setRequest(byte nGoods, int nAmount, int nDuration) 
    {
        requestGoods = nGoods;
        requestAmount = nAmount;
        requestDeadline = CityState.getTick() + nDuration;
        // Opening a request sets all three request flags to true.
        requestOpen = true;
        requestReminded = true;
        requestNotified = true;
    }

    /**
     * Price in goods value scaled by opinion. For the isUnitIdle case, opinion is first pulled
     * halfway toward 100 (-100 becomes 0 and 20 becomes 60).
     */
    public final int giftValue(int nUnitIndex, int nGoods, boolean bSell) 
    {
        int nOpinion = opinionOf(nUnitIndex, 0);
        if (UnitManager.isUnitIdle(nUnitIndex)) 
        {
            nOpinion = (nOpinion + 100) / 2;
        }

        if (bSell)
        {
            // Selling pays 75% of value at opinion -100, rising to 125% at 100. Value 40 at
            // opinion 20 gives 40 × 105 / 100 = 42.
            return Item.getValue(nGoods) * (75 + (nOpinion + 100) / 4) / 100;
        }
        else
        {
            // Buying costs 100% of value at opinion 100, rising to 200% at -100. Value 40 at
            // opinion 0 gives 40 × 150 / 100 = 60.
            return Item.getValue(nGoods) * (100 + (100 - nOpinion) / 2) / 100;
        }
    }

    /**
     * Turns a transfer into an opinion delta. With bRelative, only the part beyond the strongest
     * active modifier of the same kind is returned.
     */
    public final int modifierAmount(byte nState, byte nGoodsType, int nAmount, boolean bRelative) 
    {
        float fAmount;
        float fValue;
        if (nGoodsType != Item.coinsId) 
        {
            fAmount = (float)nAmount;
            fValue = Item.getValue(nGoodsType);
        } 
        else 
        {
            // Coins are treated as amount / 200 units, each worth 200.
            fAmount = (float)nAmount / 200.0F;
            fValue = 200.0F;
        }

        // The amount maps linearly so that 8 gives 10 and 32 gives 25. The value factor runs from
        // 1 at value 25 to 2 at value 250. For example, 32 units of value 250 give 25 × 2 = 50.
        fAmount = (fAmount - 8.0F) * 15.0F / 24.0F + 10.0F;
        fAmount *= (fValue - 25.0F) / 225.0F + 1.0F;
        // Kinds 2 and 3 are scaled by 0.75, kind 4 by 1.3 minus diplomacy percent, kind 5 by 1.5,
        // and kind 0 by one plus generosity percent. Any other kind is left unscaled.
        if (nState != 2 && nState != 3) 
        {
            if (nState == 4) 
            {
                fAmount *= 1.3F - (float)Tech.getCurrentValue(Tech.diplomacy) / 100.0F;
            } 
            else if (nState == 5) 
            {
                fAmount *= 1.5F;
            } 
            else if (nState == 0) 
            {
                fAmount *= 1.0F + (float)Tech.getCurrentValue(Tech.generosity) / 100.0F;
            }
        } 
        else 
        {
            fAmount *= 0.75F;
        }

        int nResult = (int)(fAmount + 0.5F);
        // Only kinds 0 and 5 stay positive. The 50 above becomes 38 for kind 2, then -38.
        if (nState != 0 && nState != 5) 
        {
            nResult = -nResult;
        }

        // only the part exceeding the strongest active modifier of this kind counts
        if (bRelative) 
        {
            int nStrongest = 0;
            Iterator iterator = modifiers.iterator();

            while (iterator.hasNext()) 
            {
                CountdownTimer modifier;
                int nValue;
                if ((modifier = (CountdownTimer)iterator.next()).isActive() && modifier.state == nState && (nValue = modifier.remaining()) != 0 && (nStrongest <= 0 && nValue < nStrongest || nStrongest >= 0 && nValue > nStrongest)) 
                {
                    nStrongest = nValue;
                }
            }

            // With the strongest at -30, a result of -38 returns -8, while -20 returns 0 because
            // it adds nothing beyond the strongest.
            if (nResult < 0) 
            {
                if (nStrongest <= nResult) 
                {
                    return 0;
                } 
                else 
                {
                    return nResult - nStrongest;
                }
            } 
            else if (nResult > 0) 
            {
                if (nStrongest >= nResult) 
                {
                    return 0;
                } 
                else 
                {
                    return nResult - nStrongest;
                }
            } 
            else 
            {
                return 0;
            }
        } 
        else 
        {
            return nResult;
        }
    }

    private static void addOpinionLine(TextPanel panel, String sLabel, int nValue) 
    {
        byte nColor;
        if (nValue < 0) 
        {
            nColor = 2;
        } 
        else if (nValue > 0) 
        {
            nColor = 1;
        } 
        else 
        {
            nColor = 0;
        }

        // Positive values get an explicit plus sign ("+5"). Zero and negatives print as they are
        // ("0", "-3").
        sLabel = sLabel + ": " + (nValue > 0 ? "+" + nValue : Integer.valueOf(nValue));
        panel.addLine(sLabel, nColor);
    }

    public final int truceDuration() 
    {
        // three to nine hours depending on the castle's size, six hours without one
        if (castle != null && castle.segmentCount > 0) 
        {
            if (castle.segmentCount <= 3) 
            {
                return 10800;
            } 
            else
            {
                if (castle.segmentCount >= 12) 
                {
                    return 32400;
                } 
                else 
                {
                    // Values between the two ends are interpolated. Four segments give 10800 + 3 ×
                    // 21600 / 11 = 10800 + 5890 = 16690 ticks, with integer division.
                    return 10800 + (castle.segmentCount - 1) * 6 * 3600 / 11;
                }
            }
        } 
        else 
        {
            return 21600;
        }
    }

    public final void startTruce(int nUnitIndex, boolean bActive) 
    {
        // The end tick is fixed from the current castle size at the moment the truce starts.
        truceStart = CityState.getTick();
        truceEnd = truceStart + truceDuration();
        truceActive = bActive;
        refreshPanels(nUnitIndex);
    }

    /**
     * Percent chance from 0 to 100 that unit nUnitIndex accepts the given goods. The chance grows
     * with the better of opinion and relation, and shrinks as the amount and value grow.
     */
    public final int successChance(int nUnitIndex, int nCaller, byte nGoodsType, int nAmount) 
    {
        int nScore = Utils.max(opinionOf(nUnitIndex, 0), relationTo(0));
        if (UnitManager.isPlayerState(nUnitIndex))
        {
            // The isPlayerState case halves the score. The isUnitIdle case raises low scores
            // toward 40, so 0 becomes 20 while 60 stays 60.
            nScore /= 2;
        }
        else
        {
            if (UnitManager.isUnitIdle(nUnitIndex))
            {
                nScore = Utils.max((nScore + 40) / 2, nScore);
            }
        }

        if (nScore < 0)
        {
            return 0;
        }
        else
        {
            float fWillingness = (float)nScore / 100.0F;
            float fAmount = (float)nAmount;
            float fValue = Item.getValue(nGoodsType);
            if (nGoodsType == Item.coinsId)
            {
                fAmount /= 200.0F;
                fValue = 200.0F;
            }

            // fBase is 0.25 at 8 units or value 25, and falls for larger or dearer transfers,
            // possibly below zero.
            float fBase = (1.0F - (fAmount - 8.0F) / 24.0F * ((fValue - 25.0F) / 225.0F)) * 0.25F;
            // The middle term reduces to 0.75, so the chance is fBase plus 75% times willingness.
            // With fBase 0.25 and score 60, that is 0.25 + 0.45 = 70.
            return (int)((fBase + (fBase + 0.75F - fBase) * fWillingness) * 100.0F + 0.5F);
        }
    }

    /**
     * Ends any invasion by player. Setting siege.last to the current tick makes isAtWar's siege
     * condition false. Every live, unfinished veteran or palace troop owned by player is then
     * removed, and the next request tick is rescheduled.
     */
    public static void cancelInvasionsBy(int player) 
    {
        CityState.siegeStartTick = -1;
        CityState.siege.last = CityState.getTick();
        Iterator iterator = CityState.troops.iterator();

        while (iterator.hasNext()) 
        {
            Person person;
            if (!(person = (Person)iterator.next()).done && !person.dead && (UnitType.isVeteran(person.kind) || person.kind == UnitType.palace) && person.ownerId == player) 
            {
                person.remove();
            }
        }

        CityState.nextRequestTick = CityState.getTick() + TradeTables.peakTime(CityState.regionIndex, false);
    }

    public final int levyCount(int nUnitIndex) 
    {
        double dOpinion = opinionOf(nUnitIndex, 0);
        double dRelation = relationTo(0);
        double dWealth = wealthScore();
        double dBonus = Tech.getCurrentValue(Tech.conscription);
        int nLevies;
        // Product of four falling factors: weaker feelings, lower relation, less wealth, and more
        // conscription bonus all raise the count. Opinion 0, relation 0, wealth score 0 and no
        // bonus give 1.5 + 39 × 200/300 = 27.5, so 27. The result is clamped to 1..50.
        if ((nLevies = (int)(1.5D + (150.0D - Math.abs(dOpinion)) / 150.0D * 39.0D * ((200.0D - dRelation) / 300.0D) * ((150.0D - dWealth) / 150.0D) * (1.0D + dBonus / 100.0D))) <= 0) 
        {
            nLevies = 1;
        } 
        else if (nLevies > 50) 
        {
            nLevies = 50;
        }

        return nLevies;
    }

    public final int tributeSize(int nOwnerId) 
    {
        int nSize;
        // Opinion 100 gives 5, opinion 50 gives 15, and opinion 0 gives 25.5, so 25. Lower
        // opinions clamp to 25.
        if ((nSize = (int)(5.5D + (100.0D - (double)opinionOf(nOwnerId, 0)) / 5.0D)) < 5) 
        {
            nSize = 5;
        } 
        else if (nSize > 25) 
        {
            nSize = 25;
        }

        return nSize;
    }

    public final int incomeEstimate() 
    {
        int nIncome;
        // Grows with wealth and with the year, up to year 51. Year 11 with wealth 250000 gives
        // 5000.5 + 20/60 × 20000, which is 11667.
        if ((nIncome = (int)(5000.5D + (10.0D + (double)Utils.min(50, CityState.year - 1)) / 60.0D * ((double)wealth / 250000.0D) * 20000.0D)) > wealth) 
        {
            nIncome = wealth;
        }

        // The 5000 floor is applied after the wealth cap. Wealth 1000 is first capped to 1000 and
        // then raised back to 5000.
        if (nIncome < 5000) 
        {
            nIncome = 5000;
        } 
        else if (nIncome > 25000) 
        {
            nIncome = 25000;
        }

        return nIncome;
    }

    public final int ransomValue() 
    {
        // Ordinary nobles start at 50000, kind 1 at 100000, kind 3 at 150000 and kind 2 at 200000.
        // CityState.scaleForFocus then scales the base.
        int nRansom = 50000;
        if (kind == 1) 
        {
            nRansom = 100000;
        } 
        else if (kind == 3) 
        {
            nRansom = 150000;
        } 
        else if (kind == 2) 
        {
            nRansom = 200000;
        }

        return CityState.scaleForFocus(nRansom);
    }
}
