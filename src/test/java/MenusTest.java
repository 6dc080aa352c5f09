/*
 * Each test builds its own host through toTitle, choosing the music prompt's answer, plays through
 * to a new game, and then drives the in-play menus with keys while it reads or alters the hero's
 * fields by reflection. Every key is held for 250 ms, and the press-until loops repeat a key until
 * the wanted phase or flag shows, so the tests hold up when frames come slowly. The checks cover
 * equipment slots, gold, item counts, shop and dialog flags, and the music player's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Menus in play, through the real Midlet in the host: character menu, enhance, shop, system menu exit, pause and music. */
public class MenusTest
{
	private GameHost host;

	@After
	public void stop() throws Exception
	{
		// host stays null if GameHost.start threw inside toTitle, and there is nothing to stop
		// then.
		if (host != null) {
			host.stop();
		}
	}

	/** Holds a key long enough to be seen even when frames come slowly (a busy host). */
	private void key(int keyCode) throws Exception
	{
		// This is far longer than GameHost.press's 60 ms, so a frame that samples late still sees
		// the key down.
		host.hold(keyCode, 250);
	}

	private void press(int... keys) throws Exception
	{
		for (int k : keys) {
			key(k);
		}
	}

	/** Presses the key until the game is in the phase. */
	private void pressUntilPhase(int keyCode, int phase) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// The loop gives up at its deadline without failing; the waitPhase after it then fails
		// with the phase that was actually reached.
		while (host.phase() != phase && System.currentTimeMillis() < end) {
			key(keyCode);
			Thread.sleep(200);
		}
		host.waitPhase(phase, 1000);
	}

	/** Like GameHost.toTitleMenu, with the music prompt's answer, pressing again when a press was missed. */
	private void toTitle(int musicAnswer) throws Exception
	{
		host = GameHost.start();
		host.waitPhase(23, 20000);
		// RIGHT_SOFT answers no (musicPlayer stays null, as the system-menu test checks), and
		// LEFT_SOFT answers yes.
		pressUntilPhase(musicAnswer, 5);
		pressUntilPhase(GameHost.FIRE, 3);
	}

	/** Like GameHost.toNewGame, pressing again when a press was missed; returns when the keys reach the game. */
	private void newGame() throws Exception
	{
		pressUntilPhase(GameHost.FIRE, 12);
		pressUntilPhase(GameHost.FIRE, 2);
		pressUntilPhase(GameHost.FIRE, 8);
		Thread.sleep(500);
		long end = System.currentTimeMillis() + 30000;
		boolean evented = false;
		// It also waits out inTransition, so the first keys after it reach play rather than a
		// screen transition.
		while (!(evented && host.phase() == 4 && !flag("GameCanvas", "inTransition")) && System.currentTimeMillis() < end) {
			// While the prologue (phase 8) lasts, RIGHT_SOFT is pressed on each pass, so a missed
			// skip is tried again.
			if (host.phase() == 8) {
				key(GameHost.RIGHT_SOFT);
			} else if (host.phase() == 9) {
				evented = true;
				if (flag("GameCanvas", "menuOpen")) {
					key(GameHost.FIRE);
				}
			}
			Thread.sleep(100);
		}
		host.waitPhase(4, 1000);
		Thread.sleep(300);
	}

	/** Presses the key until the flag (a static boolean of GameCanvas) is as wanted. */
	private void pressUntil(int keyCode, String flag, boolean wanted) throws Exception
	{
		// It tries at most five presses, then asserts, so a key that never works fails here with a
		// clear flag.
		for (int i = 0; i < 5 && flag("GameCanvas", flag) != wanted; i++) {
			key(keyCode);
		}
		assertEquals(wanted, flag("GameCanvas", flag));
	}

	/** Calls an instance method of a game object with int (or no) arguments. */
	private static Object invoke(Object target, String name, int... args) throws Exception
	{
		// The method is matched by name and argument count only, and the first match found from
		// the subclass upwards wins; every argument is boxed as an Integer, so the target's
		// parameters must be int.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						values[i] = Integer.valueOf(args[i]);
					}
					return m.invoke(target, values);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void setInt(Object target, String name, int value) throws Exception
	{
		// The search climbs through superclasses and ends in NoSuchFieldException once it passes
		// Object.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private Object hero() throws Exception
	{
		return host.get("GameCanvas", "player");
	}

	private Object slot(int i) throws Exception
	{
		return invoke(hero(), "equipAt", i);
	}

	private int num(Object target, String field) throws Exception
	{
		return ((Number) host.get(target, field)).intValue();
	}

	private boolean flag(String cls, String field) throws Exception
	{
		return ((Boolean) host.get(cls, field)).booleanValue();
	}

	/** The attack value the status page shows. */
	private int attackShown() throws Exception
	{
		return ((Integer) host.call("EnhanceScreen", "statusValue", new Class[] {int.class}, new Object[] {Integer.valueOf(2)})).intValue();
	}

	@Test
	public void equippingAWeaponChangesTheAttackShownOnlyFromItsLevel() throws Exception
	{
		toTitle(GameHost.RIGHT_SOFT);
		newGame();
		invoke(hero(), "addItemCount", 1, 1, 1); // 精钢之刃, needs level 10
		pressUntil(GameHost.LEFT_SOFT, "gameMenuOpen", true);
		int before = attackShown();
		press(GameHost.RIGHT, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE, GameHost.FIRE); // weapons, item 2, 装备
		// With the level too low the weapon slot keeps id 0 and the attack shown is unchanged.
		assertEquals(0, num(slot(0), "id")); // 提示:等级不够！ 青铜之刃 stays
		assertEquals(before, attackShown());
		Thread.sleep(2000);

		// Raising the level and reapplying item effects refreshes the derived stats, so before is
		// measured at level 10 without the new weapon.
		setInt(hero(), "heroLevel", 10);
		invoke(hero(), "applyItemEffects");
		before = attackShown();
		// The cursor is still on the weapon, so these presses repeat the equip, which now passes
		// the level check.
		press(GameHost.FIRE, GameHost.FIRE);
		// assertSame shows that slot 0 now holds the very object from slot 13.
		assertSame(slot(13), slot(0)); // 精钢之刃
		assertTrue(attackShown() != before);

		// Two backs close the item page and then the game menu.
		press(GameHost.RIGHT_SOFT, GameHost.RIGHT_SOFT);
		assertFalse(flag("GameCanvas", "gameMenuOpen"));
		assertFalse(flag("GameCanvas", "inMenuScreen"));
	}

	@Test
	public void enhancingWithTheSuperStoneRaisesTheLevelAndSpendsTheStone() throws Exception
	{
		toTitle(GameHost.RIGHT_SOFT);
		newGame();
		invoke(hero(), "addItemCount", 5, 2, 1);
		// A bare Sprite3 with eight zero data shorts is enough for onLootPickup, which is then
		// called directly on the EnhanceScreen instance.
		Object loot = host.type("Sprite3").newInstance(); // a loot object of the room (EnhanceScreen.onLootPickup's caller)
		java.lang.reflect.Field data = host.type("Sprite3").getDeclaredField("data");
		data.setAccessible(true);
		data.set(loot, new short[8]);
		Method pickup = host.type("EnhanceScreen").getDeclaredMethod("onLootPickup", host.type("Sprite3"), int.class, boolean.class);
		pickup.invoke(host.get("EnhanceScreen", "instance"), loot, Integer.valueOf(0), Boolean.FALSE); // 1004, a weapon
		int level = num(slot(12), "level");
		pressUntil(GameHost.LEFT_SOFT, "gameMenuOpen", true);
		press(GameHost.RIGHT, GameHost.DOWN, GameHost.FIRE, GameHost.DOWN, GameHost.FIRE); // 强化
		press(GameHost.FIRE); // 超级强化石 (100%)
		press(GameHost.FIRE); // 是
		assertEquals(level + 1, num(slot(12), "level"));
		// The super stone in slot 11 is used up, so its count drops to zero.
		assertEquals(0, num(slot(11), "count"));
	}

	@Test
	public void buyingLowersSilverByThePriceAndTooLittleSilverOpensTheSilverOffer() throws Exception
	{
		toTitle(GameHost.RIGHT_SOFT);
		newGame();
		int gold = num(hero(), "gold");
		int meat = num(slot(7), "count");
		int price = ((Integer) host.call("Player2", "priceById", new Class[] {int.class}, new Object[] {Integer.valueOf(1)})).intValue();
		pressUntil(GameHost.LEFT_SOFT, "gameMenuOpen", true);
		press(GameHost.LEFT, GameHost.DOWN, GameHost.RIGHT); // shop, 烤肉 (after the 3折卡)
		press(GameHost.FIRE, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE); // quantity 3, 确定
		// The gold falls by three times the unit price; with a price of 50 it would fall by 150.
		assertEquals(gold - 3 * price, num(hero(), "gold"));
		assertEquals(meat + 3, num(slot(7), "count"));

		Thread.sleep(2000);
		// One below the price means not even one item is affordable.
		setInt(hero(), "gold", price - 1);
		press(GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
		// The gold is untouched, and the shop's refresh flag together with page 0 is what the test
		// takes as the silver offer.
		assertEquals(price - 1, num(hero(), "gold"));
		assertTrue(flag("ShopDialog", "refreshFlag"));
		assertEquals(0, host.num("ShopDialog", "page"));
	}

	@Test
	public void exitFromTheSystemMenuReturnsToTheTitle() throws Exception
	{
		toTitle(GameHost.RIGHT_SOFT);
		newGame();
		assertNull(host.get("GameCanvas", "musicPlayer")); // the music prompt said no
		pressUntil(GameHost.RIGHT_SOFT, "systemMenuOpen", true);
		press(GameHost.UP, GameHost.FIRE); // 退出
		// Mode 14 is the exit confirmation that the following DOWN and FIRE answer.
		assertEquals(14, host.num("EnhanceScreen", "mode"));
		press(GameHost.DOWN, GameHost.FIRE); // 确定
		host.waitPhase(3, 10000);
		assertFalse(flag("GameCanvas", "systemMenuOpen"));
	}

	@Test
	public void musicFollowsTheScreenAndPauseStopsAndRestartsIt() throws Exception
	{
		toTitle(GameHost.LEFT_SOFT); // music on
		// Track 0 plays on the title screen and track 1 in play.
		assertEquals(0, host.num("GameCanvas", "currentMusic"));
		assertNotNull(host.get("GameCanvas", "musicPlayer"));
		newGame();
		Thread.sleep(1500);
		assertEquals(1, host.num("GameCanvas", "currentMusic"));
		// 400 is the STARTED state of the MIDP media Player.
		assertEquals(400, ((Integer) invoke(host.get("GameCanvas", "musicPlayer"), "getState")).intValue()); // STARTED

		Object midlet = host.get("Midlet", "instance");
		Object canvas = host.get("Midlet", "canvas");
		// pauseApp shows the pause screen and drops the music player.
		invoke(midlet, "pauseApp");
		assertTrue(((Boolean) host.get(canvas, "pauseScreen")).booleanValue());
		assertNull(host.get("GameCanvas", "musicPlayer"));
		// startApp alone keeps the pause screen up; it takes a key to leave it.
		invoke(midlet, "startApp");
		Thread.sleep(300);
		assertTrue(((Boolean) host.get(canvas, "pauseScreen")).booleanValue());
		key(GameHost.FIRE);
		assertFalse(((Boolean) host.get(canvas, "pauseScreen")).booleanValue());
		// After the key, the music player is recreated on the same in-play track.
		Thread.sleep(1500);
		assertNotNull(host.get("GameCanvas", "musicPlayer"));
		assertEquals(1, host.num("GameCanvas", "currentMusic"));
	}
}
