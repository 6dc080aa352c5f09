import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scripted events and quests, through the real Midlet in the host: the first event, the quest of 淳于琼, a boss kill. */
public class EventsTest
{
	/**
	 * Each test gets a fresh host and its own MIDlet; stop() destroys it afterwards.
	 */
	private GameHost host;

	@Before
	public void start() throws Exception
	{
		host = GameHost.start();
		host.toTitleMenu();
	}

	@After
	public void stop() throws Exception
	{
		host.stop();
	}

	@Test
	public void newGameFirstEventPlaysInLetterboxWithADialogAndACameraMove() throws Exception
	{
		host.press(GameHost.FIRE);
		host.waitPhase(12, 5000);
		host.press(GameHost.FIRE);
		host.waitPhase(2, 5000);
		host.press(GameHost.FIRE);
		host.waitPhase(8, 5000);
		Thread.sleep(500);
		host.press(GameHost.RIGHT_SOFT);
		boolean letterbox = false, dialog = false, cameraMoved = false;
		int cameraAtDialog = -1;
		long end = System.currentTimeMillis() + 30000;
		// The loop ends only once the letterbox phase 9 was seen and play is back in phase 4, or
		// after 30 s. The asserts below then tell which step never happened.
		while (!(letterbox && host.phase() == 4) && System.currentTimeMillis() < end) {
			if (host.phase() == 9) {
				letterbox = true;
				if (menuOpen()) {
					dialog = true;
					// The camera is recorded each time a dialog is acknowledged. A different
					// cameraX while no dialog is open counts as a camera move.
					cameraAtDialog = host.num("GameCanvas", "cameraX");
					host.press(GameHost.FIRE);
				} else if (dialog && host.num("GameCanvas", "cameraX") != cameraAtDialog) {
					cameraMoved = true;
				}
			}
			Thread.sleep(20);
		}
		assertTrue(letterbox);
		assertTrue(dialog);
		assertTrue(cameraMoved);
		// The loop may have ended by its deadline, so phase 4 is required here.
		host.waitPhase(4, 1000);
	}

	@Test
	public void questIsGivenShownByTheHintAndPaidWhenFinished() throws Exception
	{
		host.toNewGame();
		Object hero = host.get("GameCanvas", "player");
		int gold = num(hero, "gold");
		// talk to 淳于琼 (room 0, NPC id 9): Q01 gives the quest
		standAt(hero, 150, 140);
		talk();
		assertEquals(1, num(hero, "taskCount"));
		// two reward rows of 烤肉 x2, with 97 烤肉 in the bag
		Object task = ((Object[]) host.get(hero, "tasks"))[0];
		Class[] row = {int.class, int.class, int.class, int.class};
		Object[] meatX2 = {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(-1)};
		invoke(task, "addRow", row, meatX2);
		invoke(task, "addRow", row, meatX2);
		Object meat = invoke(hero, "equipAt", new Class[] {int.class}, new Object[] {Integer.valueOf(7)});
		field(meat, "count").setShort(meat, (short) 97);
		// '*' shows the quest hint
		host.press(42);
		assertTrue(menuOpen());
		assertTrue(dialogText().indexOf("军粮") >= 0);
		// At most 10 presses, so a hint that never closes cannot hang the test.
		for (int i = 0; i < 10 && menuOpen(); i++) {
			host.press(GameHost.FIRE);
		}
		// the quest item (object kind 4, target 1) completes it
		standAt(hero, 256, 200);
		host.press(GameHost.FIRE);
		assertTrue(((Boolean) host.get(task, "done")).booleanValue());
		// Finishing the quest pays nothing yet; the gold only moves on the next talk.
		assertEquals(gold, num(hero, "gold"));
		// a key acknowledges its "任务完成" message
		for (int i = 0; i < 10 && ((Boolean) host.get("GameCanvas", "dialogActive")).booleanValue(); i++) {
			host.press(GameHost.FIRE);
		}
		// talking again pays the reward and ends the quest
		standAt(hero, 150, 140);
		talk();
		assertEquals(0, num(hero, "taskCount"));
		assertEquals(gold + 500, num(hero, "gold"));
		assertEquals(99, num(invoke(hero, "equipAt", new Class[] {int.class}, new Object[] {Integer.valueOf(7)}), "count")); // kept, full
	}

	@Test
	public void scriptPowersAreExact() throws Exception
	{
		Class[] ints = {int.class, int.class};
		// An exponent of 1 gives the base, and an exponent of 0 gives 1.
		assertEquals(Integer.valueOf(16), host.call("VirtualMachine", "power", ints, new Object[] {Integer.valueOf(2), Integer.valueOf(4)}));
		assertEquals(Integer.valueOf(3), host.call("VirtualMachine", "power", ints, new Object[] {Integer.valueOf(3), Integer.valueOf(1)}));
		assertEquals(Integer.valueOf(1), host.call("VirtualMachine", "power", ints, new Object[] {Integer.valueOf(5), Integer.valueOf(0)}));
	}

	@Test
	public void bossKillRunsItsEventAndPlayResumes() throws Exception
	{
		host.toNewGame();
		Object hero = host.get("GameCanvas", "player");
		int gold = num(hero, "gold");
		// into room 2 through the south exit of the start room; its boss is a unit in state 4 with eventId 4 (E05)
		standAt(hero, 240, 420);
		host.hold(GameHost.DOWN, 600);
		long end = System.currentTimeMillis() + 10000;
		// The room index and the enemy list can change in different frames, so both are awaited,
		// for up to 10 s.
		while ((host.num("GameCanvas", "roomIndex") != 2 || host.get("GameCanvas", "enemyUnits") == null)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Object boss = null;
		Object[] units = (Object[]) host.get("GameCanvas", "enemyUnits");
		// The last unit in state 4 is taken. If there is none, boss stays null and the next line
		// throws.
		for (int i = 0; i < units.length; i++) {
			if (field(units[i], "state").getShort(units[i]) == 4) {
				boss = units[i];
			}
		}
		assertEquals(4, field(boss, "eventId").getShort(boss));
		// Dropping hp to 0 is enough for the game to see the kill and start the boss's event.
		field(boss, "hp").setInt(boss, 0);
		host.waitPhase(9, 5000);
		closeDialogs();
		assertEquals(gold + 500, num(hero, "gold"));
		assertFalse(((Boolean) host.get("GameCanvas", "eventRunning")).booleanValue());
		// E05 marks its event done: the kill does not run it again
		assertTrue(((Integer) invoke(hero, "indexOfDoneTask", new Class[] {int.class}, new Object[] {Integer.valueOf(1004)}))
				.intValue() >= 0);
	}

	private boolean menuOpen() throws Exception
	{
		return ((Boolean) host.get("GameCanvas", "menuOpen")).booleanValue();
	}

	/** Stands the hero at a spot and waits for the camera to follow (objects act only while on screen). */
	private void standAt(Object hero, int x, int y) throws Exception
	{
		invoke(hero, "setPosition", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(x), Integer.valueOf(y)});
		// The empty start never equals a reading. The wait ends when two readings 300 ms apart
		// match, or after 5 s.
		String camera = "";
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			String now = host.num("GameCanvas", "cameraX") + "," + host.num("GameCanvas", "cameraY");
			if (now.equals(camera)) {
				break;
			}
			camera = now;
		}
	}

	/** FIRE next to an NPC who has a quest: its script runs in letterbox; closes its dialogs until play resumes. */
	private void talk() throws Exception
	{
		host.press(GameHost.FIRE);
		host.waitPhase(9, 3000);
		closeDialogs();
	}

	private void closeDialogs() throws Exception
	{
		// This deadline also bounds the letterbox wait below.
		long end = System.currentTimeMillis() + 15000;
		while (host.phase() != 4 && System.currentTimeMillis() < end) {
			if (menuOpen()) {
				host.press(GameHost.FIRE);
			}
			Thread.sleep(50);
		}
		host.waitPhase(4, 1000);
		// play takes keys again once the letterbox is drawn back
		Object canvas = host.get("GameCanvas", "instance");
		while (((Integer) host.get(canvas, "letterboxHeight")).intValue() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	private String dialogText() throws Exception
	{
		// Only the first view is read.
		Object view = ((Object[]) host.get("DialogScreen", "views"))[0];
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) host.get(view, "plainLines");
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	private int num(Object target, String name) throws Exception
	{
		return ((Number) host.get(target, name)).intValue();
	}

	private static Field field(Object target, String name) throws Exception
	{
		// This climbs the class chain. When even the topmost class lacks the field, its
		// NoSuchFieldException is thrown.
		for (Class c = target.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private static Object invoke(Object target, String name, Class[] types, Object[] args) throws Exception
	{
		// The method is matched by exact parameter types, climbing superclasses as field() does.
		for (Class c = target.getClass(); ; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(target, args);
			} catch (NoSuchMethodException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
