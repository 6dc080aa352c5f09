import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Purchases, through the real Midlet in the host: each shop page opens from the game's own caller, the SMS billing
 * stand-in answers unpaid (nothing is granted), and a test-set paid purchase is saved and read back from the record.
 */
public class PurchasesTest
{
	private GameHost host;
	private Object hero;

	@Before
	public void start() throws Exception
	{
		host = GameHost.start();
		host.toTitleMenu();
		host.toNewGame();
		hero = host.get("GameCanvas", "player");
		// play (and the shop in it) takes keys once the first event's letterbox is drawn back
		Object canvas = host.get("GameCanvas", "instance");
		// Polls every 20 ms with no time limit; the loop ends only once letterboxHeight is 0 or
		// less.
		while (((Integer) host.get(canvas, "letterboxHeight")).intValue() > 0) {
			Thread.sleep(20);
		}
		// the lock of the story kill (handleRespawnLeft: eventId 2 while reviveTimer < 0)
		host.set("GameCanvas", "revivePending", Boolean.TRUE);
	}

	@After
	public void stop() throws Exception
	{
		// paid is static, so it outlives a test; setting it back here keeps every later test on
		// the unpaid answer.
		host.set("SmsBilling", "paid", Boolean.FALSE);
		host.stop();
	}

	@Test
	public void eachPageOpensWhereTheGameOpensItAndUnpaidGrantsNothing() throws Exception
	{
		String before = holdings();
		Object screen = host.get(host.get("GameCanvas", "instance"), "enhanceScreen");
		// the character screen's answers: 您的银两不足 (10), 材料不足 是否自动购买 yes (9), 3折卡 (12)
		enhanceAction(screen, 10);
		// Answer 10 opens shop page 0 and answer 9 opens page 3; buyUnpaid checks the page number
		// before confirming.
		buyUnpaid(0);
		enhanceAction(screen, 9);
		buyUnpaid(3);
		// 3折卡 through the character menu's keys: the shop tab, its badge, the badge's message, the page
		for (int i = 0; i < 5 && !flag("gameMenuOpen"); i++) {
			// Up to five presses, because one press can fall between two frames before
			// gameMenuOpen turns true.
			host.press(GameHost.LEFT_SOFT);
		}
		host.press(GameHost.LEFT);
		host.press(GameHost.DOWN);
		host.press(GameHost.FIRE);
		host.press(GameHost.FIRE);
		buyUnpaid(18);
		// the menu is back, its message closed: right soft leaves the shelf, Right moves to another tab,
		// right soft closes the menu
		int tab = host.num("EnhanceScreen", "tabIndex");
		host.press(GameHost.RIGHT_SOFT);
		host.press(GameHost.RIGHT);
		// A changed tab shows that the menu takes keys again once the shop's message is closed.
		assertTrue(tab != host.num("EnhanceScreen", "tabIndex"));
		host.press(GameHost.RIGHT_SOFT);
		assertFalse(flag("gameMenuOpen"));
		// a locked chest
		host.call("GameCanvas", "showNotice", new Class[] {int.class}, new Object[] {Integer.valueOf(2)});
		// Notice 2 opens page 2.
		buyUnpaid(2);
		// the system menu's 商店: the list, second row
		host.call("ShopDialog", "showMainMenu", new Class[0], new Object[0]);
		assertTrue(shopOpen());
		host.press(GameHost.DOWN);
		host.press(GameHost.FIRE);
		buyUnpaid(3);
		// backing out of a page
		enhanceAction(screen, 10);
		// This is page 0 again, left with right soft instead of FIRE, so nothing is sent.
		assertTrue(shopOpen());
		host.press(GameHost.RIGHT_SOFT);
		assertFalse(shopOpen());
		assertEquals(4, host.phase());
		// Every page above answered 失败, so silver, stones, credits, key, 3折卡 and the billing bytes
		// all match the start.
		assertEquals(before, holdings());
		assertTrue(((Boolean) host.get("GameCanvas", "revivePending")).booleanValue());
	}

	@Test
	public void deathWithoutARevivalCreditOpensTheRevivePageAndUnpaidEndsTheGame() throws Exception
	{
		invoke(hero, "die");
		host.waitPhase(7, 5000);
		// Page 6 is the revive page that a death with no credit opens.
		buyUnpaid(6);
		// no credit: the game over starts the room again
		host.waitPhase(4, 5000);
		assertEquals(0, host.num("GameCanvas", "savedPartyLevel"));
		// savedPartyLevel and byte 6 both stay 0, so the unpaid revive granted no credit.
		assertEquals(0, ((byte[]) host.get("SmsState", "values"))[6]);
	}

	@Test
	public void paidPurchaseIsGrantedSavedAndRestoredFromTheRecord() throws Exception
	{
		// stop sets paid back to false after this test.
		host.set("SmsBilling", "paid", Boolean.TRUE);
		enhanceAction(host.get(host.get("GameCanvas", "instance"), "enhanceScreen"), 12);
		buy(18);
		assertTrue(lines().indexOf("成功") >= 0);
		host.press(GameHost.FIRE);
		assertFalse(shopOpen());
		// savedExtra is the 3折卡 count that holdings lists.
		assertEquals(1, host.num("GameCanvas", "savedExtra"));
		assertFalse(((Boolean) host.get("GameCanvas", "revivePending")).booleanValue());
		// forget it, then read SMS_HYTX_ZHENII back (loadFlags)
		host.set("GameCanvas", "savedExtra", Integer.valueOf(0));
		host.set("GameCanvas", "reviveTimer", Integer.valueOf(-1));
		((byte[]) host.get("SmsState", "values"))[18] = 0;
		host.call("GameCanvas", "loadFromRecordStore", new Class[] {String.class}, new Object[] {"SMS_HYTX_ZHENII"});
		assertEquals(1, host.num("GameCanvas", "savedExtra"));
		assertEquals(0, host.num("GameCanvas", "reviveTimer"));
		assertEquals(1, ((byte[]) host.get("SmsState", "values"))[18]);
	}

	private void enhanceAction(Object screen, int action) throws Exception
	{
		// onAction is private; the second argument is always 0 here.
		Method m = screen.getClass().getDeclaredMethod("onAction", new Class[] {int.class, int.class});
		m.setAccessible(true);
		m.invoke(screen, new Object[] {Integer.valueOf(action), Integer.valueOf(0)});
	}

	/** The page is up; confirming sends, and the game thread shows the answer. */
	private void buy(int page) throws Exception
	{
		assertTrue(shopOpen());
		assertEquals(page, host.num("ShopDialog", "page"));
		host.press(GameHost.FIRE);
		long end = System.currentTimeMillis() + 3000;
		// Step 3 is the answer on screen; after 3 s the assert below fails rather than waiting on.
		while (host.num("ShopDialog", "step") != 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(3, host.num("ShopDialog", "step"));
	}

	private void buyUnpaid(int page) throws Exception
	{
		buy(page);
		assertTrue(lines().indexOf("失败") >= 0);
		host.press(GameHost.FIRE);
		assertFalse(shopOpen());
	}

	private boolean flag(String name) throws Exception
	{
		return ((Boolean) host.get("GameCanvas", name)).booleanValue();
	}

	private boolean shopOpen() throws Exception
	{
		// refreshFlag is read as "shop open" throughout these tests.
		return ((Boolean) host.get("ShopDialog", "refreshFlag")).booleanValue();
	}

	private String lines() throws Exception
	{
		String[] lines = (String[]) host.get("ShopDialog", "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	/** What a purchase could grant: silver, super stones, revive credits, chest key, 3折卡, billing points. */
	private String holdings() throws Exception
	{
		Method count = hero.getClass().getDeclaredMethod("countItem", new Class[] {int.class, int.class});
		count.setAccessible(true);
		StringBuffer text = new StringBuffer();
		text.append(host.get(hero, "gold")).append(' ');
		// countItem(5, 2) is category 5, id 2, which is item code 5002.
		text.append(count.invoke(hero, new Object[] {Integer.valueOf(5), Integer.valueOf(2)})).append(' ');
		text.append(host.get("GameCanvas", "savedPartyLevel")).append(' ');
		text.append(host.get("GameCanvas", "savedFlagA")).append(' ');
		text.append(host.get("GameCanvas", "savedExtra")).append(' ');
		// Arrays.toString puts every byte of values into the compared string.
		text.append(java.util.Arrays.toString((byte[]) host.get("SmsState", "values")));
		return text.toString();
	}

	private static Object invoke(Object target, String name) throws Exception
	{
		Method m = target.getClass().getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(target, new Object[0]);
	}
}
