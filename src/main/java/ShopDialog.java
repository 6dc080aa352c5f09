import javax.microedition.lcdui.Graphics;

/**
 * 随身商店: the modal dialog of the paid (SMS) offers.
 * While refreshFlag is set, paint() replaces the game's drawing and reads the keys;
 * drawDialog() runs on the game thread and asks the billing service to charge.
 * Pages, as the game opens them: 0 银两 (not enough silver), 2 宝箱钥匙 (a locked chest: GameCanvas.showNotice(2);
 * openBuyDialog sells a chest's item on the same page), 3 超级强化石 (强化 without stones), 6 复活 (death without
 * a revive credit), 18 3折卡. showMainMenu lists 0, 3, 6 and 18.
 */
public final class ShopDialog {

	public static boolean refreshFlag = false;

	public static final int PAGE_SILVER = 0;
	public static final int PAGE_STONE = 3;
	public static final int PAGE_REVIVE = 6;
	public static final int PAGE_CHEST = 2;
	public static final int PAGE_CARD = 18;

	// the offers of the shop list, in list order
	private static final int[] menuPages = { PAGE_SILVER, PAGE_STONE, PAGE_REVIVE, PAGE_CARD };
	private static final String[] menuNames = { "银两", "超级强化石", "复活", "3折卡" };

	private static final int SILVER_AMOUNT = 10000;
	private static final int STONE_AMOUNT = 1;
	private static final int REVIVE_AMOUNT = 1;

	private static final byte STEP_MENU = 0;
	private static final byte STEP_OFFER = 1;
	private static final byte STEP_SENDING = 2;
	private static final byte STEP_RESULT = 3;

	private static byte step;
	/**
	 * -1 means no page is open, as in the main list.
	 */
	private static int page = -1;
	private static boolean granted;
	private static String[] lines;
	// the chest of openBuyDialog, or null
	private static Sprite3 buyOwner;
	private static int buyKind;
	// the page was opened from a message of the menus (EnhanceScreen.onAction), which closes with it
	private static boolean fromMessage;

	public static void loadConfig() {
		// one splash image, 2 seconds on black
		GameCanvas.imageNames = new String[] { "/splash.png" };
		GameCanvas.imageCount = 1;
		GameCanvas.splashSeconds[0] = 2;
		GameCanvas.splashColors[0] = 0x000000;
		// title menu with one "更多精彩" entry: the studio's web address
		GameCanvas.itemSet = 1;
		GameCanvas.useMoreLabel7 = false;
		GameCanvas.useMoreLabel8 = false;
		GameCanvas.useMoreLabel5 = true;
		GameCanvas.useMoreLabel9 = false;
		GameCanvas.useMoreLabel10 = false;
		GameCanvas.urlOne = "http://www.game-studio.example";
		GameCanvas.urlTwo = "";
	}

	public static void openPage(int index) {
		page = index;
		granted = false;
		buyOwner = null;
		// The mode is captured when the page opens, before anything else changes DialogScreen.
		fromMessage = DialogScreen.mode == DialogScreen.MODE_OPTION_LIST;
		// Ownership is checked first. An owned card or key, or a full stone stack, skips the offer
		// and shows only the result. A page with no offer (for example 1) shows 暂无此商品.
		String owned = ownedText(index);
		lines = offerText(index);
		if (owned != null || lines == null) {
			step = STEP_RESULT;
			lines = new String[] { owned != null ? owned : "暂无此商品" };
		} else {
			step = STEP_OFFER;
		}
		refreshFlag = true;
		GameCanvas.clearKeys();
	}

	// the chest the hero stands at: sells its item together with the chest key
	public static void openBuyDialog(Sprite3 owner, int kind) {
		// openPage clears buyOwner, so the chest has to be set after it.
		openPage(PAGE_CHEST);
		buyOwner = owner;
		buyKind = kind;
		if (step == STEP_OFFER) {
			short code = ItemData.specialIds[kind];
			// The code packs category and number: 5002 gives category 5, item 2.
			lines = new String[] { "宝箱里有" + ItemData.getName(code / 1000, code % 1000), "购买宝箱钥匙即可开启", "是否发送短信购买?" };
		}
	}

	public static void showMainMenu() {
		page = -1;
		step = STEP_MENU;
		buyOwner = null;
		DialogScreen.showList("随身商店", menuNames, 0, 0);
		refreshFlag = true;
		GameCanvas.clearKeys();
	}

	// a row of the shop list was chosen
	public static void showPage(int row) {
		// Rows 0..3 map to pages 0, 3, 6 and 18.
		openPage(menuPages[row]);
	}

	public static void dismiss() {
		close();
	}

	public static void paint(Graphics g) {
		if (step == STEP_OFFER) {
			// No charge happens here. drawDialog sends it on the next frame. clearKeys keeps this
			// press from also closing the result step.
			if (GameCanvas.isKeyJustPressed(65568) || GameCanvas.isKeyJustPressed(131072)) {
				GameCanvas.clearKeys();
				step = STEP_SENDING;
				lines = new String[] { "正在发送短信", "请稍候..." };
			} else if (GameCanvas.isKeyJustPressed(262144)) {
				close();
				return;
			}
		} else if (step == STEP_RESULT) {
			if (GameCanvas.isKeyJustPressed(65568) || GameCanvas.isKeyJustPressed(131072)
					|| GameCanvas.isKeyJustPressed(262144)) {
				close();
				return;
			}
		}

		Sprite2.setFullClip(g);
		g.setColor(0);
		// The layout assumes a 240x320 screen.
		g.fillRect(0, 0, 240, 320);
		DialogScreen.drawBackground(g);
		GfxUtil.drawAlignedText(g, "随身商店", 0xFFFFFF, 0xFF00F6, 73, 4, 95, 30, 0, 3);

		int rowH = GfxUtil.fontHeight + 6;
		if (step == STEP_MENU) {
			int h = menuNames.length * rowH + 30;
			// The panel is centred vertically. With fontHeight 16: rowH 22, h = 4*22+30 = 118, top
			// = (320-118)>>1 - 1 = 100.
			GameCanvas.dialogScreen.drawPanel(g, 1, 40, ((320 - h) >> 1) - 1, 160, h, -1);
			// the list: its keys call showPage / dismiss
			GameCanvas.dialogScreen.updateAndDraw(g);
		} else {
			int h = lines.length * rowH + 30;
			int y = (320 - h) >> 1;
			GameCanvas.dialogScreen.drawPanel(g, 1, 20, y, 200, h, -1);
			for (int i = 0; i < lines.length; i++) {
				GfxUtil.drawAlignedText(g, lines[i], 0xff000000, 0xff000000, 20, y + 15 + rowH * i, 200, rowH, 0, 3);
			}
		}

		Sprite2.setFullClip(g);
		g.setColor(0xFFFFFF);
		g.setFont(GameCanvas.font);
		// While sending, paint reads no keys, so no soft labels are shown.
		if (step != STEP_SENDING) {
			g.drawString("确定", 5, 320, 36);
		}
		if (step == STEP_MENU || step == STEP_OFFER) {
			g.drawString("返回", 237, 320, 40);
		}
	}

	// once a frame on the game thread: sends the purchase the player confirmed
	public static void drawDialog() {
		// charge runs only once per confirmation, because the step moves to STEP_RESULT right
		// after it.
		if (step != STEP_SENDING) {
			return;
		}
		if (SmsBilling.charge(page)) {
			grant();
			// close relies on this flag to continue the chest pickup only after a successful
			// charge.
			granted = true;
			lines = new String[] { "购买成功!", "获得" + goodsName(page) };
		} else {
			lines = new String[] { "购买失败!", "未获得任何物品" };
		}
		step = STEP_RESULT;
	}

	private static void grant() {
		// inSlot marks goods kept in the hero's save slot. That slot is saved as well, while the
		// revive credit and the card live only in the billing record.
		boolean inSlot = false;
		switch (page) {
		case PAGE_SILVER:
			GameCanvas.player.addRawGold(SILVER_AMOUNT);
			inSlot = true;
			break;
		case PAGE_STONE:
			// the super stone is item 5002 (EnhanceScreen.stoneItemIds[0])
			GameCanvas.player.addItemCount(5, 2, STONE_AMOUNT);
			inSlot = true;
			break;
		case PAGE_REVIVE:
			// Credits accumulate across purchases.
			GameCanvas.savedPartyLevel += REVIVE_AMOUNT;
			break;
		case PAGE_CHEST:
			GameCanvas.savedFlagA = true;
			if (buyOwner != null) {
				// the chest is taken as EnhanceScreen.onLootPickup takes it
				short code = ItemData.specialIds[buyKind];
				buyOwner.disabled = true;
				// The chest is emptied and disabled so it cannot be looted or offered again.
				buyOwner.data[0] = -1;
				ItemData.specialIds[buyKind] = -1;
				GameCanvas.player.addItemCount(code / 1000, code % 1000, 1);
				inSlot = true;
			}
			break;
		case PAGE_CARD:
			GameCanvas.savedExtra = 1;
			break;
		}
		// any purchase: the story kill no longer locks (reviveTimer < 0), and a lock in force is lifted
		GameCanvas.reviveTimer = 0;
		GameCanvas.revivePending = false;
		// page is at most 18, which fits the 19 entries of SmsState.values.
		SmsState.values[page] = 1;
		GameCanvas.saveToRecordStore("SMS_HYTX_ZHENII");
		if (inSlot && GameCanvas.currentSaveName != null) {
			GameCanvas.saveToRecordStore(GameCanvas.currentSaveName);
		}
	}

	private static void close() {
		refreshFlag = false;
		EnhanceScreen menu = GameCanvas.getInstance().enhanceScreen;
		// buyOwner is read here and cleared only after this branch.
		if (buyOwner != null && granted) {
			// onLootPickup(owner, kind, true) goes on: "购买成功 现在装备?"
			menu.confirming = true;
		} else if (buyOwner != null || fromMessage) {
			// as the message's 否 / right soft closes it
			menu.cancel();
		}
		buyOwner = null;
		// the page covered the whole screen: the field and the open menu are drawn again
		GameCanvas.fieldDirty = true;
		menu.needRedraw = true;
		page = -1;
		GameCanvas.clearKeys();
	}

	private static String goodsName(int index) {
		switch (index) {
		case PAGE_SILVER:
			return "银两x" + SILVER_AMOUNT;
		case PAGE_STONE:
			return "超级强化石x" + STONE_AMOUNT;
		case PAGE_REVIVE:
			return "复活x" + REVIVE_AMOUNT;
		case PAGE_CHEST:
			return "宝箱钥匙";
		case PAGE_CARD:
			return "3折卡";
		}
		return null;
	}

	private static String[] offerText(int index) {
		switch (index) {
		case PAGE_SILVER:
			return new String[] { "购买" + goodsName(index), "是否发送短信购买?" };
		case PAGE_STONE:
			return new String[] { "购买" + goodsName(index), "强化成功率100%", "是否发送短信购买?" };
		case PAGE_REVIVE:
			return new String[] { "购买" + goodsName(index), "死亡后可原地复活", "是否发送短信购买?" };
		case PAGE_CHEST:
			return new String[] { "购买" + goodsName(index), "可开启上锁的宝箱", "是否发送短信购买?" };
		case PAGE_CARD:
			return new String[] { "购买" + goodsName(index), "所有物品享受三折价格", "是否发送短信购买?" };
		}
		return null;
	}

	// what cannot be bought again, or null
	private static String ownedText(int index) {
		if (index == PAGE_CARD && GameCanvas.savedExtra == 1) {
			return "您已拥有3折卡";
		}
		if (index == PAGE_CHEST && GameCanvas.savedFlagA) {
			return "您已拥有宝箱钥匙";
		}
		if (index == PAGE_STONE) {
			// Stones stack to 99: a count of 98 may still buy one, but 99 is refused.
			ItemData stone = GameCanvas.player.equipAt(11);
			if (stone != null && stone.count + STONE_AMOUNT > 99) {
				return "个数太多！！";
			}
		}
		return null;
	}
}
