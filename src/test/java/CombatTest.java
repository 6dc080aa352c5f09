import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Combat through the real Midlet in the host: one new game, and before each test a fresh room 1 (a field room with
 * two soldiers). Hero and enemies are the game's own objects; a test places the hero, sets the few numbers its rule
 * starts from (health, rage, exp; enemies that hold still), presses keys and, where the rule is random, fixes the
 * game's random numbers.
 */
public class CombatTest
{
	/**
	 * These key codes are the digit characters themselves.
	 */
	private static final int KEY_0 = '0', KEY_7 = '7', KEY_9 = '9';

	private static GameHost host;

	/** The game's random source (GameCanvas.random), answering one fixed number while a test needs it fixed. */
	static final class FixedRandom extends Random
	{
		private final int value;

		FixedRandom(int value)
		{
			this.value = value;
		}

		/**
		 * Only nextInt() is fixed. nextInt(int) and the other methods go through next(int) and
		 * stay random.
		 */
		public int nextInt()
		{
			return value;
		}
	}

	@BeforeClass
	public static void newGame() throws Exception
	{
		host = GameHost.start();
		host.toTitleMenu();
		host.toNewGame();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	@Before
	public void freshFieldRoom() throws Exception
	{
		// A fresh Random is set here so that a FixedRandom from the previous test does not carry
		// over.
		host.set("GameCanvas", "random", new Random());
		// With no revive credit, death leads to the offer unless a test sets a credit.
		host.set("GameCanvas", "savedPartyLevel", Integer.valueOf(0));
		// Restored every time because the death tests set it to 0.
		host.set("Player2", "critPercent", Integer.valueOf(40));
		enterRoom(1, 64, 240);
		Object hero = hero();
		setField(hero, "hp", invoke(hero, "maxHp"));
		// The defense field holds the rage bar these tests count, so each test starts with it
		// empty.
		setField(hero, "defense", Integer.valueOf(0));
	}

	// ---- helpers ----

	private static Object hero() throws Exception
	{
		return host.get("GameCanvas", "player");
	}

	private static Object enemy(int i) throws Exception
	{
		return ((Object[]) host.get("GameCanvas", "enemyUnits"))[i];
	}

	private static Field field(Object target, String name) throws Exception
	{
		// getDeclaredField sees only the class's own fields, so the search climbs the
		// superclasses.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static int num(Object target, String name) throws Exception
	{
		return ((Number) host.get(target, name)).intValue();
	}

	private static void setField(Object target, String name, Object value) throws Exception
	{
		Field f = field(target, name);
		Class t = f.getType();
		// Field.set widens but never narrows, so an Integer for a short field would throw
		// IllegalArgumentException. Any type other than int, short or byte gets a Long.
		if (value instanceof Number && t != value.getClass()) {
			Number n = (Number) value;
			value = t == int.class ? (Object) Integer.valueOf(n.intValue()) : t == short.class ? (Object) Short.valueOf(n.shortValue())
					: t == byte.class ? (Object) Byte.valueOf(n.byteValue()) : (Object) Long.valueOf(n.longValue());
		}
		f.set(target, value);
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception
	{
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method matching by name and arity wins. getDeclaredMethods returns
				// methods in no fixed order, so overloads with the same arity are ambiguous.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Requests the room with GameCanvas.enterMap, as a room exit does; the frame loop runs the room change. */
	private static void enterRoom(int room, int x, int y) throws Exception
	{
		host.call("GameCanvas", "enterMap", new Class[] {int.class, int.class, int.class, int.class, boolean.class, boolean.class},
				new Object[] {Integer.valueOf(room), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(1), Boolean.FALSE, Boolean.FALSE});
		long end = System.currentTimeMillis() + 5000;
		// This waits up to 5 s for the room change and for input to unlock, then for phase 4.
		while ((host.num("GameCanvas", "roomIndex") != room || ((Boolean) host.get("GameCanvas", "inputLocked")).booleanValue())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		host.waitPhase(4, 3000);
		assertEquals(room, host.num("GameCanvas", "roomIndex"));
		Thread.sleep(300);
	}

	/** Puts the hero dx px left of enemy i, facing it. */
	private static void standLeftOf(int i, int dx) throws Exception
	{
		Object sprite = host.get(enemy(i), "sprite");
		invoke(hero(), "setPosition", Integer.valueOf(num(sprite, "posX") - dx), Integer.valueOf(num(sprite, "posY")));
		// Up to 5 presses are made, because the first frame of a press only turns the hero.
		for (int tries = 0; tries < 5 && num(hero(), "facing") != 3; tries++) {
			host.hold(GameHost.RIGHT, 40); // the first frame of a press only turns the hero
		}
		assertEquals(3, num(hero(), "facing"));
		// hits land on enemies in view only: wait for the camera to come to the hero
		long end = System.currentTimeMillis() + 3000;
		while (!((Boolean) host.get(sprite, "visible")).booleanValue() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Keeps the enemies from attacking (their think interval never ends), so that nothing interrupts the hero. */
	private static void passive() throws Exception
	{
		for (int i = 0; i < ((Object[]) host.get("GameCanvas", "enemyUnits")).length; i++) {
			// With an endless interval that restarts now, no enemy thinks again during the test.
			setField(enemy(i), "thinkInterval", Integer.valueOf(Integer.MAX_VALUE));
			setField(enemy(i), "lastThinkTime", host.get("GameCanvas", "gameTime"));
			setField(enemy(i), "thinkReady", Boolean.FALSE);
		}
	}

	/** Gives enemy i so much health that hits do not kill it (a killed unit's hp is reset to its maximum). */
	private static void sturdy(int i) throws Exception
	{
		// The maximum is raised too, because a killed unit comes back at its maximum; tests
		// compare against 30000.
		setField(enemy(i), "baseMaxHp", Integer.valueOf(30000)); // the maximum
		setField(enemy(i), "hp", Integer.valueOf(30000));
	}

	/** Waits until the message text has been shown (dialog line or reward banner). */
	private static boolean shows(String text, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (((Vector) host.get("GameCanvas", "dialogLines")).contains(text) || text.equals(host.get("GameCanvas", "messageText"))) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Waits until a number field of the object (or, for a class name, a static one) is no longer the given value. */
	private static int waitChange(Object target, String name, int from, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Returns the last value even on timeout, leaving the check to the caller.
		while (value(target, name) == from && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return value(target, name);
	}

	private static int value(Object target, String name) throws Exception
	{
		// A String target names a class, whose static field is read.
		return target instanceof String ? host.num((String) target, name) : num(target, name);
	}

	// ---- hero actions and hits ----

	@Test
	public void fightingIsAllowedInFieldRoomsOnly() throws Exception
	{
		assertTrue(((Boolean) host.get("Player2", "fightingAllowed")).booleanValue());
		enterRoom(0, 80, 140); // 营寨, a town (levelTable type n)
		assertFalse(((Boolean) host.get("Player2", "fightingAllowed")).booleanValue());
		host.press(GameHost.FIRE);
		assertFalse(((Boolean) host.get("GameCanvas", "actionLocked")).booleanValue());
		assertEquals(0, ((Object[]) host.get("GameCanvas", "enemyUnits")).length);
	}

	@Test
	public void attackLowersEnemyHpByTheAttackRuleAndBuildsRageAndCombo() throws Exception
	{
		// roll 50: a hit (accuracy - evasion = 75 >= 50), no critical (50 >= crit chance 10), damage factor 88 %
		host.set("GameCanvas", "random", new FixedRandom(50));
		passive();
		standLeftOf(1, 30);
		// The combo counter starts at zero so it equals the hit count.
		host.set("Player2", "tickCount", Integer.valueOf(0));
		sturdy(1);
		Object hero = hero(), soldier = enemy(1);
		int hp = num(soldier, "hp");
		int expected = (((Number) invoke(hero, "getAttackBase")).intValue() - ((Number) invoke(soldier, "getDefense")).intValue())
				* 88 / 100 * num(hero, "multiplier");
		// This guard keeps the division below from dividing by zero.
		assertTrue(expected > 0);
		host.hold(GameHost.FIRE, 60);
		waitChange(soldier, "hp", hp, 1000);
		Thread.sleep(300); // the rest of the swing
		int after = num(soldier, "hp");
		// A 60 ms press can land more than one hit, and each takes exactly expected. With expected
		// 12 and a loss of 24, that is 2 hits and a rage of 4.
		int hits = (hp - after) / expected;
		assertTrue("hp " + hp + " -> " + after, hits >= 1);
		assertEquals(hp - hits * expected, after);
		// each hit adds 2 to the rage bar and one to the combo counter
		assertEquals(2 * hits, num(hero, "defense"));
		assertEquals(hits, host.num("Player2", "tickCount"));
	}

	@Test
	public void holdingFireRepeatsTheComboUpToItsDash() throws Exception
	{
		passive();
		standLeftOf(0, 120);
		Object actor = host.get(hero(), "actor");
		// Pressing through the display without a release keeps FIRE held for the whole loop.
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess((MIDlet) host.get("Midlet", "instance")).getDisplayAccess();
		java.util.List swings = new java.util.ArrayList();
		boolean dashed = false;
		int last = num(actor, "actionId");
		display.keyPressed(GameHost.FIRE);
		long end = System.currentTimeMillis() + 1200;
		while (System.currentTimeMillis() < end) {
			int action = num(actor, "actionId");
			// Only changes are counted, so one swing seen over many polls counts once.
			if (action != last && action >= 8 && action < 16) {
				swings.add(Integer.valueOf(action)); // attack actions: anims 2 and 3
			}
			last = action;
			dashed |= ((Boolean) host.get("GameCanvas", "dashing")).booleanValue(); // the combo's last step
			Thread.sleep(5);
		}
		display.keyReleased(GameHost.FIRE);
		assertTrue(swings.toString(), swings.size() >= 4);
		assertEquals(Integer.valueOf(11), swings.get(0)); // facing right: 11, 15, 11, 15 ...
		assertEquals(Integer.valueOf(15), swings.get(1));
		assertTrue(dashed);
	}

	@Test
	public void criticalHitMultipliesTheDamageAndShakesTheScreen() throws Exception
	{
		// roll 5: a hit and a critical (5 < crit chance 10), damage factor 85 %
		host.set("GameCanvas", "random", new FixedRandom(5));
		// These are zeroed so the asserted lengths can only come from this critical.
		host.set("GameCanvas", "shakeLength", Integer.valueOf(0));
		host.set("GameCanvas", "fadeLength", Integer.valueOf(0));
		passive();
		standLeftOf(1, 30);
		sturdy(1);
		Object hero = hero(), soldier = enemy(1);
		int base = (((Number) invoke(hero, "getAttackBase")).intValue() - ((Number) invoke(soldier, "getDefense")).intValue())
				* 85 / 100 * num(hero, "multiplier");
		int expected = base * ((Number) invoke(hero, "getCritDamage")).intValue() / 100;
		host.hold(GameHost.FIRE, 60);
		waitChange(soldier, "hp", 30000, 1000);
		Thread.sleep(300);
		int lost = 30000 - num(soldier, "hp");
		// Several criticals may land. Each takes expected, so the loss must be an exact multiple.
		assertTrue("lost " + lost + ", a hit " + expected, lost > 0 && lost % expected == 0);
		assertEquals(6, host.num("GameCanvas", "shakeLength")); // startShake(3)
		assertEquals(4, host.num("GameCanvas", "fadeLength")); // and the flash, startFade(4, TRANSITION_IMAGE)
	}

	@Test
	public void musouNeedsAFullRageBar() throws Exception
	{
		host.press(KEY_0);
		assertTrue(shows("怒气未满", 1000));
		assertFalse(((Boolean) host.get("GameCanvas", "wushuangActive")).booleanValue());
		Object hero = hero();
		setField(hero, "defense", invoke(hero, "maxMp"));
		host.press(KEY_0);
		long start = System.currentTimeMillis();
		assertTrue(((Boolean) host.get("GameCanvas", "wushuangActive")).booleanValue()); // 无双 runs
		assertTrue(num(hero, "defense") < ((Number) invoke(hero, "maxMp")).intValue()); // drains the bar
		while (((Boolean) host.get("GameCanvas", "wushuangActive")).booleanValue() && System.currentTimeMillis() - start < 8000) {
			Thread.sleep(20);
		}
		long lasted = System.currentTimeMillis() - start;
		// The window around 5 s leaves room for frame timing.
		assertTrue("lasted " + lasted, lasted > 4500 && lasted < 6500); // for skillDuration, 5 s
	}

	@Test
	public void meatHealsAndTheStoneBlastsTheScreenThenCoolsDown() throws Exception
	{
		Object hero = hero();
		int max = ((Number) invoke(hero, "maxHp")).intValue();
		setField(hero, "hp", Integer.valueOf(max / 2));
		Object meat = invoke(hero, "equipAt", Integer.valueOf(7));
		int meats = num(meat, "count");
		host.press(KEY_7);
		assertEquals(meats - 1, num(meat, "count"));
		// Integer arithmetic: with max 200, hp goes from 100 to 100 + 60 = 160.
		assertEquals(max / 2 + 30 * max / 100, num(hero, "hp")); // 烤肉: +30 % of the maximum

		host.set("GameCanvas", "random", new FixedRandom(50)); // the blast hits (see the attack test)
		passive();
		sturdy(0);
		standLeftOf(0, 60);
		Object stone = invoke(hero, "equipAt", Integer.valueOf(8));
		int stones = num(stone, "count");
		int hp = num(enemy(0), "hp");
		host.press(KEY_9);
		assertEquals(stones - 1, num(stone, "count"));
		assertTrue(waitChange(enemy(0), "hp", hp, 1500) != hp); // the blast reaches an enemy 60 px away
		host.press(KEY_9);
		// The press inside the cooldown is refused, and the stone count is unchanged.
		assertTrue(shows("无法使用道具！", 1000)); // 5 s cooldown
		assertEquals(stones - 1, num(stone, "count"));
	}

	@Test
	public void aShotWithoutAnAnimationOfItsOwnIsLaunched() throws Exception
	{
		Object shots = host.get("GameCanvas", "projectiles");
		int before = ((Vector) host.get(shots, "effects")).size();
		invoke(shots, "fire", hero(), Integer.valueOf(100), Integer.valueOf(100), Integer.valueOf(0), Integer.valueOf(5),
				Integer.valueOf(0), Boolean.FALSE, null, Integer.valueOf(-1));
		assertEquals(before + 1, ((Vector) host.get(shots, "effects")).size());
	}

	// ---- enemies ----

	@Test
	public void checkingAHealthTriggerLeavesTheUnitsHealth() throws Exception
	{
		Object soldier = enemy(0);
		sturdy(0);
		setField(soldier, "aiState", Integer.valueOf(9)); // a scripted unit
		// The trigger is at 1 hp. At 30000 it cannot fire, so only the check itself could change
		// hp.
		setField(soldier, "triggers", new short[][] {{1, 2, 1, 0}}); // at 1 hp: its script 0
		Thread.sleep(4000); // more than a think interval
		assertEquals(30000, num(soldier, "hp"));
	}

	@Test
	public void enemyWalksToTheHeroAndHits() throws Exception
	{
		Object soldier = enemy(0), sprite = host.get(soldier, "sprite");
		int x = num(sprite, "posX");
		// The hero stands 70 px away, so the enemy must walk before it can hit.
		invoke(hero(), "setPosition", Integer.valueOf(x - 70), Integer.valueOf(num(sprite, "posY")));
		int hp = num(hero(), "hp");
		assertTrue(waitChange(hero(), "hp", hp, 8000) < hp);
		assertTrue(num(sprite, "posX") < x); // it came to the hero
		assertEquals(1, num(soldier, "aiState")); // chasing
	}

	// ---- rewards ----

	@Test
	public void killGivesExpAndLevelUpAtTheThreshold() throws Exception
	{
		host.set("GameCanvas", "random", new FixedRandom(50));
		passive();
		standLeftOf(1, 30);
		Object hero = hero(), soldier = enemy(1);
		setField(soldier, "hp", Integer.valueOf(1));
		int level = num(hero, "heroLevel"), points = num(hero, "statPoints");
		int gain = num(soldier, "killExp") * (100 + num(hero, "expBonus")) / 100 * host.num("GameCanvas", "rewardBase")
				* num(hero, "expFactor") / 10;
		// For level 1, next is 2: 2*3*7*5/6 = 35.
		int next = level + 1, threshold = next * (next + 1) * (next + 5) * 5 / 6; // L(L+1)(L+5)*5/6
		// One kill lands exactly on the threshold; the check below proves nothing was added beyond
		// it.
		setField(hero, "expTotal", Integer.valueOf(threshold - gain));
		host.hold(GameHost.FIRE, 60);
		assertEquals(level + 1, waitChange(hero, "heroLevel", level, 2000));
		assertEquals(threshold, num(hero, "expTotal"));
		assertTrue(shows("升级", 1500));
		assertEquals(points + 4, num(hero, "statPoints"));
	}

	@Test
	public void killDropsSilverThatIsPickedUpByWalkingOverIt() throws Exception
	{
		// roll 50: the drop chance (strength 5 * 10 = 50) is met, and 50 < 700 makes it silver
		host.set("GameCanvas", "random", new FixedRandom(50));
		passive();
		standLeftOf(1, 30);
		Object soldier = enemy(1);
		setField(soldier, "hp", Integer.valueOf(1));
		host.hold(GameHost.FIRE, 60);
		assertEquals(1, waitChange("GameCanvas", "dropSlotCount", 0, 2000));
		assertEquals(-1, num(soldier, "dropItem")); // silver
		// Random is restored so later rolls are not forced to 50.
		host.set("GameCanvas", "random", new Random());
		Thread.sleep(500);
		int gold = num(hero(), "gold");
		// The hero starts 20 px left of the drop, then walks right over it.
		invoke(hero(), "setPosition", Integer.valueOf(num(soldier, "dropX") - 20), Integer.valueOf(num(soldier, "dropY")));
		host.hold(GameHost.RIGHT, 500);
		assertEquals(0, host.num("GameCanvas", "dropSlotCount"));
		String banner = (String) host.get("GameCanvas", "messageText");
		assertTrue(banner, banner.startsWith("获得 银两"));
		// The amount is parsed from the banner because the silver amount is not fixed.
		assertEquals(gold + Integer.parseInt(banner.substring("获得 银两".length())), num(hero(), "gold"));
	}

	// ---- death ----

	@Test
	public void deathWithoutAReviveCreditEndsInGameOverAndTheReviveOffer() throws Exception
	{
		host.set("Player2", "critPercent", Integer.valueOf(0)); // no 自动补给 in between
		Object sprite = host.get(enemy(0), "sprite");
		invoke(hero(), "setPosition", Integer.valueOf(num(sprite, "posX") - 25), Integer.valueOf(num(sprite, "posY")));
		setField(hero(), "hp", Integer.valueOf(1));
		assertTrue(shows("死亡", 8000));
		host.waitPhase(7, 5000);
		assertTrue(((Boolean) host.get("ShopDialog", "refreshFlag")).booleanValue());
		// Page 6 is the revive offer.
		assertEquals(6, host.num("ShopDialog", "page"));
		host.press(GameHost.RIGHT_SOFT); // no thanks: back to play with full health
		host.waitPhase(4, 3000);
		assertEquals(((Number) invoke(hero(), "maxHp")).intValue(), num(hero(), "hp"));
	}

	@Test
	public void deathWithAReviveCreditRevivesAndSavesTheCredit() throws Exception
	{
		host.set("Player2", "critPercent", Integer.valueOf(0));
		host.set("GameCanvas", "savedPartyLevel", Integer.valueOf(1));
		Object sprite = host.get(enemy(0), "sprite");
		invoke(hero(), "setPosition", Integer.valueOf(num(sprite, "posX") - 25), Integer.valueOf(num(sprite, "posY")));
		setField(hero(), "hp", Integer.valueOf(1));
		assertTrue(shows("成功复活", 10000));
		assertEquals(4, host.phase());
		assertEquals(0, host.num("GameCanvas", "savedPartyLevel"));
		assertEquals(((Number) invoke(hero(), "maxHp")).intValue(), num(hero(), "hp"));
		// The value is overwritten and then reloaded; getting 0 back proves the used credit was
		// written to the record.
		host.set("GameCanvas", "savedPartyLevel", Integer.valueOf(5));
		host.call("GameCanvas", "loadFromRecordStore", new Class[] {String.class}, new Object[] {"SMS_HYTX_ZHENII"});
		assertEquals(0, host.num("GameCanvas", "savedPartyLevel")); // the used credit was saved
	}
}
