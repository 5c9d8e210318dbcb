/*
 * Builds and runs a modal diplomacy panel for one power, picked by its index into
 * UnitManager.units. The constructor reads that Noble and the global CityState to decide which
 * labels and buttons exist, what they say and which are visible, then calls setBounds to place
 * them. drawWidgets paints the frame, face and shield under the widgets. onActivate handles
 * presses: some change game state and then call openPower, others close the dialog and hand the
 * power index to the owner, whose screens differ for GameScene and WorldMapScreen owners. Closing
 * always goes through the owner's onInputEvent.
 */
package com.fenletec.game.screens;

import com.fenletec.ui.Button;
import com.fenletec.ui.IconLabel;
import com.fenletec.ui.Pressable;
import com.fenletec.ui.Screen;
import com.fenletec.ui.TextPanel;
import com.fenletec.build.CityState;
import com.fenletec.data.Item;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Strings;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.game.GameScene;
import com.fenletec.game.WorldMapScreen;
import com.fenletec.world.building.FaceSprite;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShieldIcon;
import com.fenletec.world.building.Textures;

public final class DiplomacyDialog extends Screen
{
	private IconLabel nameLabel;
	private IconLabel titleLabel;
	private IconLabel relationLabel;
	private IconLabel powerLabel;
	private IconLabel wealthLabel;
	private IconLabel statusLabel;
	private IconLabel giftLabel;
	private IconLabel requestLabel;
	private IconLabel tributeLabel;
	private IconLabel relationsLabel;
	private IconLabel loanLabel;

	private Button okButton;
	private Button attackButton;
	private Button requestButton;
	private Button giftButton;
	private Button dispatchButton;
	private Button tradeButton;
	private Button relationsButton;
	private Button loanButton;

	/**
	 * Portraits of every unit whose liegeIndex equals powerIndex, in unit order; null when there
	 * are none.
	 */
	private PortraitButton[] vassals;
	/**
	 * Portrait of this power's liege, whose slot is the liege's index; null when liegeIndex is -1.
	 */
	private PortraitButton overlord;
	/**
	 * Caption drawn before the vassal portraits; created only when at least one vassal exists.
	 */
	private IconLabel liegeLabel;
	/**
	 * Caption drawn before the overlord portrait; created only when the power has a liege.
	 */
	private IconLabel vassalLabel;

	private GameDisplay owner;
        
        /**
         * Index of the shown power in UnitManager.units. Index 0 gets a reduced panel with no
         * action widgets, and setBounds branches on it.
         */
        private int powerIndex;

        public DiplomacyDialog(int idx, GameDisplay owner)
        {
            this.owner = owner;
            this.powerIndex = idx;

            Noble player = UnitManager.units[idx];
            // Called before any score is read; the Noble's opinionPanel is later used as the
            // relation tooltip.
            player.refreshPanels(idx);

            nameLabel = new IconLabel(player.cityName, 0, Textures.fontBigRenderer, null, 0, 0,null,0);

            // hasCollar picks between the pw.ruler and pw.ruler_female texts, and the same test
            // picks the vassal caption texts further down.
            if (player.face.hasCollar) {
                titleLabel = new IconLabel(Strings.format("pw.ruler", player.fullName(false)), 0, Textures.fontBigRenderer, null, 0, 0,null,0);
            } else {
                titleLabel = new IconLabel(Strings.format("pw.ruler_female", player.fullName(false)), 0, Textures.fontBigRenderer, null, 0, 0,null,0);
            }

            int power = player.prestigeScore();
            powerLabel = new IconLabel(Integer.toString(power), 0, Textures.fontBigRenderer, Textures.statIcons, 1, 4,null,0);

            // Only powers other than index 0 get relation, wealth, tooltips and the eight action
            // buttons.
            if (idx != 0)
            {
                int relations = player.opinionOf(idx, 0);

                relationLabel = new IconLabel(Integer.toString(relations), 0, Textures.fontBigRenderer, Textures.statIcons, 0, 4,null,0);
                int wealth = player.wealthScore();
                wealthLabel = new IconLabel(Integer.toString(wealth), 0, Textures.fontBigRenderer, Textures.statIcons, 2, 4,null,0);
                requestButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("request_goods"), Textures.fontSmallRenderer, 0);
                giftButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("send_gift"), Textures.fontSmallRenderer, 0);
                dispatchButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("dispatch_goods"), Textures.fontSmallRenderer, 0);
                tradeButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("trade_routes"), Textures.fontSmallRenderer, 0);
                relationsButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("improve_relations"), Textures.fontSmallRenderer, 0);
                loanButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("take_loan"), Textures.fontSmallRenderer, 0);

                TextPanel tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                tp.addLine(Strings.format("pw.power", power), 0);
                powerLabel.setTooltip(tp);

                tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                tp.addLine(Strings.format("pw.wealth", wealth), 0);
                wealthLabel.setTooltip(tp);

                // Transactions start allowed only for kind 0. The siege and attack branches below
                // can clear the flag, and it later gates the relations and loan rows.
                boolean allowTransactions = (player.kind == 0);
                // The order of these tests matters: a truce (siege.last >= 0) wins first, then a
                // non-zero kind, then an earlier surrender (siegeStartTick >= 0), then a sealed
                // siege. Only the last branch leaves a visible surrender button. In every case
                // except the truce, attackButton is labelled surrender, and onActivate reacts to
                // it by setting siegeStartTick.
                if (CityState.isSiegeTarget(idx))
                {
                    if (CityState.siege.last >= 0)
                    {
                        attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("attack"), Textures.fontSmallRenderer, 0);
                        attackButton.setVisible(false);
                        statusLabel = new IconLabel(Strings.translate("pw.truce"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                    }
                    else if (player.kind != 0)
                    {
                        attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("surrender"), Textures.fontSmallRenderer, 0);
                        attackButton.setVisible(false);
                        allowTransactions = false;
                    }
                    else if (CityState.siegeStartTick >= 0)
                    {
                        attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("surrender"), Textures.fontSmallRenderer, 0);
                        attackButton.setVisible(false);
                        statusLabel = new IconLabel(Strings.translate("pw.surrendered"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        allowTransactions = false;
                    }
                    else if (CityState.siege.sealed)
                    {
                        attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("surrender"), Textures.fontSmallRenderer, 0);
                        attackButton.setVisible(false);
                        statusLabel = new IconLabel(Strings.translate("pw.cant_surrender"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        allowTransactions = false;
                    }
                    else
                    {
                        attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("surrender"), Textures.fontSmallRenderer, 0);
                        attackButton.setVisible(true);
                        statusLabel = null;
                        allowTransactions = false;

                        tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                        tp.addLine(Strings.translate("surrender.desc"), 0);
                        attackButton.setTooltip(tp);
                    }
                }
                else
                {
                    attackButton = new Button(Textures.buttonSprite, 0, 1, 2, Strings.translate("attack"), Textures.fontSmallRenderer, 0);
                    // A truceStart of 0 or more hides the attack button. truceActive then picks
                    // the cant_attack text, or the attacking text, which also blocks transactions.
                    if (player.truceStart >= 0)
                    {
                        if (player.truceActive)
                            statusLabel = new IconLabel(Strings.translate("pw.cant_attack"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        else
                        {
                            statusLabel = new IconLabel(Strings.translate("pw.attacking"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                            allowTransactions = false;
                        }
                        attackButton.setVisible(false);
                    }
                    else
                    {
                        statusLabel = null;
                        attackButton.setVisible(true);
                    }
                }

                // For a non-zero kind, all six transaction buttons are hidden and their labels are
                // never created.
                if (player.kind != 0)
                {
                    requestButton.setVisible(false);
                    dispatchButton.setVisible(false);
                    giftButton.setVisible(false);
                    tradeButton.setVisible(false);
                    relationsButton.setVisible(false);
                    loanButton.setVisible(false);
                }
                else
                {
                    // lastGoodsType -1 means no gift is recorded. Otherwise a label describing the
                    // gift replaces the gift button.
                    if (player.lastGoodsType != -1)
                    {
                        String s = Strings.format("pw.sent_gift", CityState.describeGoods(player.lastGoodsType, player.lastGiftAmount));

                        giftLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        giftButton.setVisible(false);
                    }
                    else
                    {
                        giftLabel = null;
                        giftButton.setVisible(true);
                    }

                    // A pending request (pendingKind != -1) replaces the request button with a
                    // label. Without one, the button stays and an idle unit also shows the tribute
                    // it owes.
                    if (player.pendingKind != -1)
                    {
                        String s = Strings.format("pw.sent_request", CityState.describeGoods(player.pendingKind, player.reserve));
                        requestLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        requestButton.setVisible(false);
                    }
                    else
                    {
                        if (UnitManager.isUnitIdle(idx))
                        {
                            // Worked example: garrison 43200 gives weeks 43200 / 3600 = 12, so y =
                            // 2 and m = 0, and the text names month 0 of year 2.
                            int weeks = player.garrison / (12 * 300);
                            int y = 1 + weeks / 12, m = weeks % 12;

                            String s = Strings.format("pw.tribute_to_us", CityState.describeGoods(player.pendingGoods, player.levies), GameTables.monthName(m), y);
                            requestLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        }
                        else
                            requestLabel = null;

                        requestButton.setVisible(true);
                    }

                    // An outstanding demand. Its deadline text is built first, then the demand is
                    // checked against stock; coins are checked instead of building goods when the
                    // item is Item.itemId0.
                    if (player.requestGoods != -1)
                    {
                        String s = Utils.capitalize(GameTables.formatDuration(player.requestDeadline - CityState.getTick(), false)) + " left to comply.";
                        boolean notEnoughStock = false;

                        int amount;
                        if (player.requestGoods != Item.itemId0)
                            amount = CityState.buildings.availableGoods(player.requestGoods, player.requestAmount, false,false);
                        else
                            amount = CityState.coins;

                        // When stock is short, the text also says how much is held, and the
                        // dispatch button is hidden further down.
                        if (amount < player.requestAmount)
                        {
                            s += " " + Strings.format("we_have", CityState.describeGoods(player.requestGoods, amount)) + ".";
                            notEnoughStock = true;
                        }
                        else
                        {
                            dispatchButton.setVisible(true);

                            // The opinion-bonus tooltip is attached only when the power is not the
                            // player state.
                            if (!UnitManager.isPlayerState(idx))
                            {
                                tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);

                                int opinionBonus = player.modifierAmount((byte) 5, player.requestGoods, player.requestAmount, false);
                                tp.addLine(Strings.format("get.opinion_bonus", opinionBonus), 1);

                                dispatchButton.setTooltip(tp);
                            }
                        }

                        if (notEnoughStock)
                            dispatchButton.setVisible(false);

                        // Player states show the owed tribute with the deadline text embedded;
                        // other powers show what they requested.
                        if (UnitManager.isPlayerState(idx))
                        {
                            s = Strings.format("pw.tribute_to_them", CityState.describeGoods(player.pendingGoods, player.levies), s);
                            tributeLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        }
                        else
                        {
                            s = Strings.format("pw.they_requested", CityState.describeGoods(player.requestGoods, player.requestAmount), s);
                            tributeLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        }
                    }
                    else
                    {
                        // With no demand, player states still show their tribute line with the
                        // dont_owe text, and dispatch is hidden.
                        if (UnitManager.isPlayerState(idx))
                        {
                            String s = Strings.format("pw.tribute_to_them", CityState.describeGoods(player.pendingGoods, player.levies), Strings.translate("pw.dont_owe"));
                            tributeLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        }
                        else
                            tributeLabel = null;

                        dispatchButton.setVisible(false);
                    }

                    // Relations and loan rows are offered only when the flag survived the siege
                    // and attack checks; otherwise both rows show pw.at_war.
                    if (allowTransactions)
                    {
                        int levies = player.levyCount(idx);

                        String s = Strings.format("pw.improve_relations_desc", CityState.formatBannerTag(CityState.getYearBonus()), levies);
                        relationsLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);

                        // The fame threshold equals the cost charged in onActivate. For example, a
                        // year bonus of 3 needs 300 fame, and below that the button is hidden,
                        // with the tooltip explaining why.
                        if (CityState.fame < 100 * CityState.getYearBonus())
                        {
                            tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                            tp.addLine(Strings.translate("no_fame"), 2);

                            relationsButton.setTooltip(tp);
                            relationsButton.setVisible(false);
                        }
                        else
                            relationsButton.setVisible(true);

                        // A loan is offered only when this power's opinion from opinionOf(idx, 0)
                        // is 0 or more.
                        if (player.opinionOf(idx, 0) >= 0)
                        {
                            if (player.mood > 0) // A loan is being repaid.
                            {
                                loanButton.setVisible(false);

                                // ruledSince is set to 12 when a loan is taken. A value of 1
                                // selects the taken_loan1 text, and any other value uses
                                // taken_loan2, which includes the count.
                                if (player.ruledSince == 1)
                                {
                                    s = Strings.format("pw.taken_loan1", CityState.formatGoldAmount(player.mood));
                                    loanLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                                }
                                else
                                {
                                    s = Strings.format("pw.taken_loan2", CityState.formatGoldAmount(player.mood), player.ruledSince);
                                    loanLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                                }
                            }
                            else
                            {
                                // This repayment formula must match the one in onActivate so the
                                // offer text matches what is charged. Example: gain 1200 and
                                // tributePercent 20 give 1200 * 120 / 1200 = 120; a result of 0 is
                                // raised to 1.
                                int tributePercent = player.tributeSize(idx);

                                int gain = player.incomeEstimate();
                                int repay = (gain * (tributePercent + 100)) / (10 * 12 * 10);
                                if (repay <= 0) repay = 1;

                                loanButton.setVisible(true);

                                s = Strings.format("pw.take_loan_desc", CityState.formatGoldAmount(gain), tributePercent, CityState.formatGoldAmount(repay));
                                loanLabel = new IconLabel(s, 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                            }
                        }
                        else
                        {
                            tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                            tp.addLine(Strings.translate("pw.cant_take_loan"), 2);
                            loanButton.setTooltip(tp);
                            loanButton.setVisible(false);
                        }
                    } else { // War-time.
                        loanButton.setVisible(false);
                        relationsButton.setVisible(false);
                        loanLabel = new IconLabel(Strings.translate("pw.at_war"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                        relationsLabel = new IconLabel(Strings.translate("pw.at_war"), 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                    }
                }

                // Set for every non-zero index, whichever branch ran above.
                relationLabel.setTooltip(player.opinionPanel);
            }
            else
            {
                // For index 0, every action widget is null. setBounds skips them through its
                // powerIndex test, and onActivate never matches a null field against a non-null
                // widget.
                attackButton = null;
                statusLabel = null;
                giftButton = null;
                giftLabel = null;
                requestButton = null;
                requestLabel = null;
                dispatchButton = null;
                tributeLabel = null;
                tradeButton = null;
                relationLabel = null;
                relationsButton = null;
                relationsLabel = null;
                loanButton = null;
                loanLabel = null;

                TextPanel tp = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
                tp.addLine(Strings.format("pw.our_power", power), 0);
                powerLabel.setTooltip(tp);
            }

            // Two passes over the units: the first counts vassals to size the array, and the
            // second fills it in the same order. With units 3 and 7 as vassals, vassals[0] is unit
            // 3 and vassals[1] is unit 7.
            int nVassals = 0;
            for (int i = 0; i < UnitManager.unitCount; i++)
                if (UnitManager.units[i].liegeIndex == idx) nVassals++;
            if (nVassals > 0)
            {
                vassals = new PortraitButton[nVassals];
                liegeLabel = new IconLabel(Strings.translate("pw.liege") + " ", 0, Textures.fontSmallRenderer, null, 0, 0,null,0);

                nVassals = 0;
                for (int i = 0; i < UnitManager.unitCount; i++)
                    if (UnitManager.units[i].liegeIndex == idx)
                    {
                        vassals[nVassals] = new PortraitButton(UnitManager.units[i], i, 36, 42);
                        nVassals++;
                    }
            }
            else
            {
                liegeLabel = null;
                vassals = null;
            }

            // nVassals here again equals the number of vassals filled in. When vassals exist, the
            // short vassal1 caption is used; otherwise the vassal2 caption also names the liege's
            // city.
            if (player.liegeIndex != -1)
            {
                String s;

                if (nVassals > 0)
                {
                    if (player.face.hasCollar)
                        vassalLabel = new IconLabel(Strings.translate("pw.vassal1") + " ", 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                    else
                        vassalLabel = new IconLabel(Strings.translate("pw.vassal1_female") + " ", 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                }
                else
                {
                    if (player.face.hasCollar)
                        s = Strings.format("pw.vassal2", UnitManager.units[player.liegeIndex].cityName);
                    else
                        s = Strings.format("pw.vassal2_female", UnitManager.units[player.liegeIndex].cityName);

                    vassalLabel = new IconLabel(s + " ", 0, Textures.fontSmallRenderer, null, 0, 0,null,0);
                }

                overlord = new PortraitButton(UnitManager.units[player.liegeIndex], player.liegeIndex, 36, 42);
            }
            else
            {
                vassalLabel = null;
                overlord = null;
            }

            okButton = new Button(Textures.buttonSprite, 0, 1, Strings.translate("ok"), Textures.fontSmallRenderer, 0);
            // Centres an 800x600 panel in the virtual screen; a width of 1024 gives x = 112.
            // setBounds also places every widget, so it must run after all fields above are set.
            setBounds((GameDisplay.virtualWidth - 800) / 2, (GameDisplay.virtualHeight - 600) / 2, 800, 600);
        }

	@Override public final void onIdle()
	{
	}

	/**
	 * Lays out rows from the top: name, title, then the power row with relation and wealth 110
	 * pixels to either side. Next come the action column, the liege and vassal portrait row, and
	 * the OK button at the bottom.
	 */
	@Override public final void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		int y2 = 10;
		addWidget(nameLabel, (this.width - nameLabel.getWidth()) / 2, y2); y2 += Textures.fontBigRenderer.getLineHeight() + 14;
		addWidget(titleLabel, (this.width - titleLabel.getWidth()) / 2, y2); y2 += Textures.fontBigRenderer.getLineHeight() + 28;
		addWidget(powerLabel, (this.width - powerLabel.getWidth()) / 2, y2);

		if (powerIndex != 0)
		{
			addWidget(relationLabel, (this.width - relationLabel.getWidth()) / 2 - 110, y2);
			addWidget(wealthLabel, (this.width - wealthLabel.getWidth()) / 2 + 110, y2);

			// x2 is the label column, 20 pixels right of the button column that starts at x = 10.
			int x2 = 10 + Textures.buttonSprite.tileWidth + 20;
			// The action column starts below the name line plus 168, the same height drawWidgets
			// uses to centre the face.
			int y3 = Textures.fontBigRenderer.getLineHeight() + 14 + 168;

			addWidget(attackButton, 10, y3);
			// The status and relations labels are centred on their button. The other row labels
			// have their top one line height above the button's vertical middle.
			if (statusLabel != null)
				addWidget(statusLabel, x2, y3 + (attackButton.getHeight() - Textures.fontSmallRenderer.getLineHeight()) / 2);

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(requestButton, 10, y3);
			if (requestLabel != null)
				addWidget(requestLabel, x2, y3 + requestButton.getHeight() / 2 - Textures.fontSmallRenderer.getLineHeight());

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(giftButton, 10, y3);
			if (giftLabel != null)
				addWidget(giftLabel, x2, y3 + giftButton.getHeight() / 2 - Textures.fontSmallRenderer.getLineHeight());

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(dispatchButton, 10, y3);
			if (tributeLabel != null)
				addWidget(tributeLabel, x2, y3 + dispatchButton.getHeight() / 2 - Textures.fontSmallRenderer.getLineHeight());

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(tradeButton, 10, y3);

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(relationsButton, 10, y3);
			if (relationsLabel != null)
				addWidget(relationsLabel, x2, y3 + (relationsButton.getHeight() - Textures.fontSmallRenderer.getLineHeight()) / 2);

			y3 += Textures.buttonSprite.tileHeight + 6;

			addWidget(loanButton, 10, y3);
			if (loanLabel != null)
				addWidget(loanLabel, x2, y3 + loanButton.getHeight() / 2 - Textures.fontSmallRenderer.getLineHeight());

			y3 += Textures.buttonSprite.tileHeight + 6;
		}

		// Moves past the power row. portraitY keeps the portrait top, and y2 is lowered so the
		// captions centre on the 42-pixel-high portraits.
		y2 += Textures.fontBigRenderer.getLineHeight() + 28;
		int portraitY = y2;
		y2 += (42 - Textures.fontSmallRenderer.getLineHeight()) / 2; // Align labels to the portraits.

		// nWidth first holds the whole row width and is then turned into the row's left x.
		// Example: a caption 60 wide with the overlord alone gives 60 + 38 = 98, so on an 800-wide
		// panel x starts at 351.
		int nWidth = 0;

		if (vassalLabel != null)
			nWidth += vassalLabel.getWidth() + 36 + 2;
		if (liegeLabel != null)
		{
			// The 10-pixel gap between the overlord and vassal groups is counted here and spent as
			// part of the 46 added after the overlord portrait.
			if (nWidth > 0) nWidth += 10;
			nWidth += liegeLabel.getWidth() + (36 + 2) * vassals.length;
		}

		nWidth = (this.width - nWidth) / 2;
		if (vassalLabel != null)
		{
			addWidget(vassalLabel, nWidth, y2);
			nWidth += vassalLabel.getWidth() + 2;
			addWidget(overlord, nWidth, portraitY);
			// 46 is the 36-pixel portrait plus the 10-pixel group gap, so the placed row matches
			// the width measured above.
			nWidth += 46;
		}
		if (liegeLabel != null)
		{
			addWidget(liegeLabel, nWidth, y2);
			nWidth += liegeLabel.getWidth() + 2;
			for (int i = 0; i < vassals.length; i++)
			{
				addWidget(vassals[i], nWidth, portraitY);
				nWidth += 36 + 2;
			}
		}

		// nWidth is reused as the OK button's y: 14 pixels above the bottom edge.
		nWidth = this.height - okButton.getHeight() - 14;

		addWidget(okButton, (this.width - okButton.getWidth()) / 2, nWidth);
	}

	@Override public final void drawWidgets()
	{
		// Order matters: the frame first, then face and shield, then widgets on top, then the
		// hover tooltip last so nothing covers it.
		Textures.drawWindowFrame(offsetX, offsetY, width, height);

		Noble player = UnitManager.units[powerIndex];

		ShieldIcon traits;
		// Without a shield, neither the face nor the shield is drawn.
		if ((traits = player.shield) != null)
		{
			int y2 = offsetY + Textures.fontBigRenderer.getLineHeight() + 14;
			// The face is centred vertically in the 168-pixel band below the name line, at the
			// left edge; the shield goes 144 pixels in from the right edge.
			player.face.render(offsetX + 10, y2 + (168 - FaceSprite.gridHeight) / 2);
			traits.draw(offsetX + width - 144, y2);
		}

		super.drawWidgets();

		if (hoverTooltip != null)
			hoverTooltip.show(GameDisplay.getMouseX(), GameDisplay.getMouseY());
	}

	@Override public final boolean onKey(int key)
	{
		if (!super.onKey(key))
		{
			// Key 1 closes the dialog only when the base class did not handle the key.
			if (key == 1)
			{
				close();
				return true;
			}
		}

		return false;
	}

	@Override public final boolean mousePressed(int x, int y, boolean leftButton)
	{
		// Converts to panel-local coordinates for the bounds test.
		int localX = x - offsetX;
		int localY = y - offsetY;

		// A right click inside the getWidth2/getHeight2 area closes the dialog; other clicks go to
		// the base class.
		if (!leftButton && localX >= 0 && localY >= 0 && localX < getWidth2() && localY < getHeight2())
		{
			close();
			return true;
		}

		return super.mousePressed(x, y, leftButton);
	}

	/**
	 * Closes this dialog, then passes idx to the owner's openQuestPanel or openDetails. For other
	 * owner types it only closes. It serves both for reopening the same power after a state change
	 * and for jumping to a liege or vassal.
	 */
	private void openPower(int idx)
	{
		close();

		if (owner instanceof GameScene)
			((GameScene) owner).openQuestPanel(idx);
		else if (owner instanceof WorldMapScreen)
			((WorldMapScreen) owner).openDetails(idx);
	}

	@Override public final void onActivate(Pressable w)
	{
		// A null widget is ignored.
		if (w != null)
		{
			if (w == okButton)
				close();

			else if (w == tradeButton)
			{
				close();

				if (owner instanceof GameScene)
					((GameScene) owner).openTownPanel(powerIndex);
				else if (owner instanceof WorldMapScreen)
					((WorldMapScreen) owner).openMenu(powerIndex);
			}

			else if (w == relationsButton)
			{
				// Applies modifier kind 12 with the levy count as its amount, then charges fame
				// with the same formula the constructor checks. That check is the only place the
				// button is hidden when fame is short, since no check is made here. The cost is
				// also booked in row 2 of tributeRevenue for the current month.
				int levies = UnitManager.units[powerIndex].levyCount(powerIndex);
				UnitManager.units[powerIndex].addModifier(powerIndex, (byte) 12, levies);

				int cost = 100 * CityState.getYearBonus();

				CityState.fame -= cost;
				CityState.tributeRevenue[2][CityState.month] += cost;

				CityState.refreshPanels();

				openPower(powerIndex);
			}
			else if (w == loanButton)
			{
				// Recomputes the same offer as the constructor. It moves gain from the Noble's
				// wealth to the player's coins and records it in this month's tributes. It then
				// sets mood and ruledSince, which the reopened dialog reads as an active loan.
				Noble player = UnitManager.units[powerIndex];

				int tributePercent = player.tributeSize(powerIndex);

				int gain = player.incomeEstimate();
				int repay = (gain * (tributePercent + 100)) / (10 * 12 * 10);
				if (repay <= 0) repay = 1;

				player.wealth -= gain;
				player.mood = repay;
				player.ruledSince = 12;

				CityState.coins += gain;
				CityState.tributes[CityState.month] += gain;
				CityState.refreshPanels();

				ColorMap.coinsSound.play();

				openPower(powerIndex);
			}

			else if (w == attackButton)
			{
				// During a siege this button is the surrender button. Setting siegeStartTick makes
				// the reopened dialog show the surrendered state.
				if (CityState.isSiegeTarget(powerIndex))
				{
					CityState.siegeStartTick = CityState.getTick();
					openPower(powerIndex);
				}
				else
				{
					// Outside a siege, it closes the dialog and opens the attack flow: a trade
					// panel for GameScene owners, or a SquadsDialog subscreen for WorldMapScreen
					// owners.
					close();
					if (owner instanceof GameScene)
						((GameScene) owner).openTradePanel(powerIndex);
					else if (owner instanceof WorldMapScreen)
					{
						WorldMapScreen wms = (WorldMapScreen) owner;
						wms.subScreen = new SquadsDialog(powerIndex, wms);
					}
				}
			}

			else if (w == giftButton)
			{
				// The gift and request buttons open the same owner panel; the boolean is true for
				// a gift and false for a request.
				close();
				if (owner instanceof GameScene)
					((GameScene) owner).openDetailPanel(powerIndex, true);
				else if (owner instanceof WorldMapScreen)
					((WorldMapScreen) owner).openTroopView(powerIndex, true);
			}
			else if (w == requestButton)
			{
				close();
				if (owner instanceof GameScene)
					((GameScene) owner).openDetailPanel(powerIndex, false);
				else if (owner instanceof WorldMapScreen)
					((WorldMapScreen) owner).openTroopView(powerIndex, false);
			}

			else if (w == dispatchButton)
			{
				// The dialog stays open: instead of being rebuilt, the button is hidden and the
				// tribute label greyed. tributeLabel exists whenever the dispatch button is
				// visible, since both come from the same branch.
				UnitManager.units[powerIndex].respondTribute(powerIndex);
				dispatchButton.setVisible(false);
				tributeLabel.setEnabled(false);
			}

			else if (w == overlord)
				openPower(overlord.slot);
			else if (vassals != null)
			{
				for (int i = 0; i < vassals.length; i++)
				{
					if (w == vassals[i])
					{
						openPower(vassals[i].slot);
						break;
					}
				}
			}
		}
	}

	/**
	 * The only way the dialog closes itself: the owner is told through onInputEvent with this
	 * dialog as the argument.
	 */
	private void close()
	{
		owner.onInputEvent(this);
	}
}
