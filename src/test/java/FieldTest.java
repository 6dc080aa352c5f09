import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * In the field, through the real Midlet in the host, from a new game in room 0 (营寨, see tools/MakeData.java):
 * walking and what stops it, room exits, pickups and chests, NPC talk, the world map and the chapter warp.
 */
public class FieldTest
{
	/**
	 * The '#' key, MIDP KEY_POUND.
	 */
	private static final int POUND = 35;

	private GameHost host;

	@Before
	public void start() throws Exception
	{
		host = GameHost.start();
		host.toTitleMenu();
		host.toNewGame();
		// The first event and its letterbox must be over before a test moves the hero.
		waitUntilIdle();
	}

	@After
	public void stop() throws Exception
	{
		host.stop();
	}

	private Object player() throws Exception
	{
		return host.get("GameCanvas", "player");
	}

	private int heroX() throws Exception
	{
		return ((Integer) host.get(host.get(player(), "actor"), "posX")).intValue();
	}

	private int heroY() throws Exception
	{
		return ((Integer) host.get(host.get(player(), "actor"), "posY")).intValue();
	}

	private int room() throws Exception
	{
		return host.num("GameCanvas", "roomIndex");
	}

	private static void setField(Object target, String name, Object value) throws Exception
	{
		Class c = target.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** Puts the hero (Player2 and its sprite) at x, y, as Player2.setPosition does. */
	private void teleport(int x, int y) throws Exception
	{
		// Both are set because heroX and heroY read the actor, while the game may read either.
		for (Object o : new Object[] {player(), host.get(player(), "actor")}) {
			setField(o, "posX", Integer.valueOf(x));
			setField(o, "posY", Integer.valueOf(y));
		}
	}

	/** Holds a direction: the first frame turns the hero, the rest walk. */
	private void walk(int key, long millis) throws Exception
	{
		host.hold(key, millis);
	}

	private int count(int slot) throws Exception
	{
		// count is a short, boxed as Short.
		return ((Short) host.get(((Object[]) host.get(player(), "itemSlots"))[slot], "count")).intValue();
	}

	private String notices() throws Exception
	{
		// String.valueOf turns a null into "null". contains() then fails with the text as the
		// message, instead of throwing.
		return String.valueOf(host.get("GameCanvas", "dialogLines"));
	}

	private int dialogMode() throws Exception
	{
		return host.num("DialogScreen", "mode");
	}

	/** Waits until a room change has run (changeMap unlocks the input when done) and an event's letterbox is gone. */
	private void waitUntilIdle() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (((Boolean) host.get("GameCanvas", "inputLocked")).booleanValue() || ((Boolean) host.get("GameCanvas", "mapChangePending")).booleanValue()
				|| ((Integer) host.get(host.get("GameCanvas", "instance"), "letterboxHeight")).intValue() > 0) {
			assertTrue("room change did not finish", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// This gives a few more frames after the flags clear before keys are sent.
		Thread.sleep(300);
	}

	/** Fire until the dialog reaches the mode (the banner's text may need a press to finish scrolling). */
	private void fireUntilMode(int mode) throws Exception
	{
		// At most 5 presses, 300 ms apart. The assert reports the mode that was reached.
		for (int i = 0; i < 5 && dialogMode() != mode; i++) {
			host.press(GameHost.FIRE);
			Thread.sleep(300);
		}
		assertEquals(mode, dialogMode());
	}

	@Test
	public void heroWalksAndWallsAndSolidSpritesStopHim() throws Exception
	{
		// left: the border wall (attribute 1, tile column 0) stops the feet box (-8..8) at x 24; the camera stays at the edge
		walk(GameHost.LEFT, 1500);
		assertEquals(24, heroX());
		assertEquals(140, heroY());
		assertEquals(0, host.num("GameCanvas", "cameraX"));
		// down from (80,140): 曹操 at (80,208) is solid, the hero stops right above his body box (196..208)
		teleport(80, 140);
		walk(GameHost.DOWN, 1500);
		// 195 is one pixel above the top of his body box at 196.
		assertEquals(195, heroY());
		// up past his right edge with 3 px of overlap (less than turnThreshold 10): the hero slides round him
		teleport(93, 240);
		walk(GameHost.UP, 1200);
		assertTrue(heroY() < 196);
		assertTrue(heroX() > 93);
	}

	@Test
	public void exitChangesTheRoomButNotWhileRevivePending() throws Exception
	{
		// With revivePending set, the hero walks past y 240 but the exit must not fire.
		host.set("GameCanvas", "revivePending", Boolean.TRUE);
		teleport(456, 200);
		walk(GameHost.DOWN, 800);
		assertTrue(heroY() > 240);
		assertEquals(0, room());
		host.set("GameCanvas", "revivePending", Boolean.FALSE);
		teleport(456, 200);
		walk(GameHost.DOWN, 800);
		waitUntilIdle();
		assertEquals(1, room());
		assertEquals(64, heroX());
		// lands at (64,240); the DOWN key may still be held for a frame or two after the room is in
		assertTrue(heroY() >= 240 && heroY() < 256);
		assertTrue(notices(), notices().contains("战场"));
	}

	/** From room 0 through its south exit into room 2 (pickup 战神之石 at (128,160), chest 烤肉 at (352,160)). */
	private void toRoom2() throws Exception
	{
		teleport(240, 420);
		walk(GameHost.DOWN, 600);
		waitUntilIdle();
		assertEquals(2, room());
	}

	@Test
	public void pickupAndChestAddTheirItems() throws Exception
	{
		toRoom2();
		// Slot 8 holds 战神之石 and slot 7 holds 烤肉.
		int stones = count(8);
		teleport(128, 130);
		walk(GameHost.DOWN, 400);
		assertEquals(stones + 1, count(8));
		assertTrue(notices(), notices().contains("您获得战神之石"));
		int meat = count(7);
		teleport(352, 120);
		// Per walk(), a short hold only turns the standing hero. The longer one after it walks.
		walk(GameHost.DOWN, 100); // the pickup's event leaves the hero standing: this turns him
		walk(GameHost.DOWN, 400);
		// Because the chest is solid, the hero stops short of it and FIRE opens it.
		assertEquals(143, heroY()); // the chest is solid
		host.press(GameHost.FIRE);
		assertEquals(meat + 1, count(7));
		assertTrue(notices(), notices().contains("您获得烤肉"));
	}

	@Test
	public void chestHoldingASuperStoneStaysShutWithoutTheChestKey() throws Exception
	{
		toRoom2();
		// Sprite 3 of room 2 is the chest. Its content is replaced so that it holds the super
		// stone (slot 11).
		Object chest = ((Object[]) host.get("Sprite3", "sprites"))[3];
		((short[]) host.get(chest, "data"))[3] = 5002;
		int stones = count(11);
		teleport(352, 120);
		walk(GameHost.DOWN, 400);
		host.press(GameHost.FIRE);
		// Without the key, the chest is left unopened. The shop dialog is flagged on page 2, and
		// the stone count is unchanged.
		assertEquals(10, ((Short) host.get(chest, "actionId")).intValue());
		assertEquals(stones, count(11));
		assertTrue(((Boolean) host.get("ShopDialog", "refreshFlag")).booleanValue());
		assertEquals(2, host.num("ShopDialog", "page"));
	}

	@Test
	public void talkingShowsTheNameTagThenTheLineWithThePortraitAndTheMerchantOpensTheShop() throws Exception
	{
		// From the start spot (80,140), walking down reaches 曹操, and his name tag appears.
		walk(GameHost.DOWN, 1500);
		assertTrue(notices(), notices().contains("曹操"));
		host.press(GameHost.FIRE);
		assertEquals(2, dialogMode());
		assertEquals("曹操", ((String[]) host.get("DialogScreen", "items"))[0]);
		Object view = ((Object[]) host.get("DialogScreen", "views"))[0];
		assertEquals("按0键能释放无双大招。", ((String[]) host.get(view, "plainLines"))[0]);
		// Mode -1 is reached once his line has been acknowledged.
		fireUntilMode(-1);
		// 商人 (dialog row 23): after his line, the shop
		teleport(48, 390);
		walk(GameHost.DOWN, 500);
		host.press(GameHost.FIRE);
		assertEquals("商人", ((String[]) host.get("DialogScreen", "items"))[0]);
		// At most 5 presses for the merchant's line to end and the shop to open.
		for (int i = 0; i < 5 && !((Boolean) host.get("EnhanceScreen", "merchantShopOpen")).booleanValue(); i++) {
			host.press(GameHost.FIRE);
			Thread.sleep(300);
		}
		assertTrue(((Boolean) host.get("EnhanceScreen", "merchantShopOpen")).booleanValue());
	}

	@Test
	public void boardAndStationMasterOfferTheChaptersReachedAndTheWarpLandsInThatChaptersRoom() throws Exception
	{
		// the chapter board at (400,80), stepped on in easy mode: only 虎牢, whose room is room 0 at (80,140)
		teleport(400, 60);
		walk(GameHost.DOWN, 400);
		assertEquals(5, dialogMode());
		assertEquals("[虎牢]", java.util.Arrays.toString((String[]) host.get("DialogScreen", "items")));
		host.press(GameHost.FIRE);
		waitUntilIdle();
		assertEquals(0, room());
		assertEquals(80, heroX());
		assertEquals(140, heroY());
		// 驿官 (dialog row 22) after two chapters: 官渡 lands in room 9 at (70,330)
		host.set("GameCanvas", "chapterCount", Integer.valueOf(2));
		host.set("GameCanvas", "easyMode", Boolean.FALSE);
		teleport(48, 290);
		walk(GameHost.DOWN, 500);
		host.press(GameHost.FIRE);
		assertEquals("驿官", ((String[]) host.get("DialogScreen", "items"))[0]);
		fireUntilMode(5);
		assertEquals("[虎牢, 官渡, 许都]", java.util.Arrays.toString((String[]) host.get("DialogScreen", "items")));
		// DOWN moves from 虎牢 to the second entry, 官渡.
		host.press(GameHost.DOWN);
		host.press(GameHost.FIRE);
		waitUntilIdle();
		assertEquals(9, room());
		assertEquals(70, heroX());
		assertEquals(330, heroY());
	}

	@Test
	public void poundShowsTheWorldMapArrowsScrollAndPoundRightSoftOrZeroClose() throws Exception
	{
		Object screen = host.get("EnhanceScreen", "instance");
		// The map is opened three times, each time closed by another key: '#', the right soft key,
		// then '0' (MIDP KEY_NUM0 is 48).
		int[] closers = {POUND, GameHost.RIGHT_SOFT, 48};
		for (int i = 0; i < closers.length; i++) {
			host.press(POUND);
			assertTrue(((Boolean) host.get("GameCanvas", "worldMapOpen")).booleanValue());
			assertTrue(((Boolean) host.get("GameCanvas", "inMenuScreen")).booleanValue());
			if (i == 0) {
				int offset = ((Integer) host.get(screen, "mapOffsetX")).intValue();
				// Holding RIGHT must lower mapOffsetX.
				host.hold(GameHost.RIGHT, 300);
				assertTrue(((Integer) host.get(screen, "mapOffsetX")).intValue() < offset);
			}
			host.press(closers[i]);
			assertFalse(((Boolean) host.get("GameCanvas", "worldMapOpen")).booleanValue());
			assertFalse(((Boolean) host.get("GameCanvas", "inMenuScreen")).booleanValue());
		}
	}
}
