import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * Save slots through the real Midlet in the host: the slot picker, a new game, a save from the system menu, continuing
 * that save after a restart, and deleting it.
 *
 * Each host start makes MicroEmulator a new in-memory record store, so a "restart on the same phone" hands the first
 * host's record store manager to the second host before the game opens any store (it first does so after the music
 * prompt).
 */
public class SaveSlotsTest
{
	private GameHost host;

	@After
	public void stop() throws Exception
	{
		// host stays null when GameHost.start threw before the assignment.
		if (host != null) {
			host.stop();
		}
	}

	private static RecordStoreManager store()
	{
		// This is taken from the running host; restartOn hands it on after that host is stopped.
		return MIDletBridge.getRecordStoreManager();
	}

	/** Stops the running host and starts a new one on the same record store, up to the title menu. */
	private void restartOn(RecordStoreManager store) throws Exception
	{
		host.stop();
		host = GameHost.start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		// The swap above must come before this call, because the game opens no store until after
		// the music prompt.
		host.toTitleMenu();
	}

	private Object hero() throws Exception
	{
		return host.get("GameCanvas", "player");
	}

	private static void setInt(Object target, String name, int value) throws Exception
	{
		// This walks up the class chain, because getDeclaredField sees only the fields declared in
		// that exact class.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private int num(Object target, String name) throws Exception
	{
		return ((Number) host.get(target, name)).intValue();
	}

	private int itemCode(int slot) throws Exception
	{
		Object item = ((Object[]) host.get(hero(), "itemSlots"))[slot];
		// For example, category 1 id 1 gives 1001; an empty slot gives -1.
		return item == null ? -1 : num(item, "category") * 1000 + num(item, "id");
	}

	private int[] loaderSlots() throws Exception
	{
		return (int[]) host.get("GameCanvas", "loaderSlots");
	}

	private static int records(RecordStoreManager store, String name) throws Exception
	{
		// With false, a missing store throws RecordStoreNotFoundException instead of being
		// created.
		RecordStore rs = store.openRecordStore(name, false);
		try {
			return rs.getNumRecords();
		} finally {
			// In MIDP, each open needs its own close before the store is really closed.
			rs.closeRecordStore();
		}
	}

	/** In play: right soft (once the event is over) opens the system menu. */
	private void openSystemMenu() throws Exception
	{
		pressUntil(GameHost.RIGHT_SOFT, () -> ((Boolean) host.get("GameCanvas", "systemMenuOpen")).booleanValue());
	}

	private void waitRoom(int room) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// This also waits for mapChangePending to clear, so the room number alone is not taken as
		// arrival.
		while (host.num("GameCanvas", "roomIndex") != room || ((Boolean) host.get("GameCanvas", "mapChangePending")).booleanValue()) {
			// This fails once 10 s have passed and names the room the game is in.
			assertTrue("room " + host.num("GameCanvas", "roomIndex") + ", expected " + room, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private interface Check
	{
		boolean done() throws Exception;
	}

	/** Presses the key until the check holds (a press can fall between two frames on a busy machine). */
	private void pressUntil(int key, Check check) throws Exception
	{
		// At most three presses, each followed by up to 1 s of polling; the assert after the loop
		// fails if none took.
		for (int i = 0; i < 3 && !check.done(); i++) {
			host.press(key);
			long end = System.currentTimeMillis() + 1000;
			while (!check.done() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		assertTrue(check.done());
	}

	private void go(int key, final int phase) throws Exception
	{
		pressUntil(key, () -> host.phase() == phase);
	}

	private int menuMode() throws Exception
	{
		return host.num("EnhanceScreen", "mode");
	}

	@Test
	public void pickerMovesAndGoesBackAndAnEmptySlotStartsANewGameInTheStartRoom() throws Exception
	{
		host = GameHost.start();
		host.toTitleMenu();
		go(GameHost.FIRE, 12);
		// A fresh in-memory store has both slots at -1, empty.
		assertEquals("[-1, -1]", Arrays.toString(loaderSlots()));
		pressUntil(GameHost.DOWN, () -> host.num("GameCanvas", "slotChoiceIndex") == 1);
		// Right soft goes back from the picker to phase 3.
		go(GameHost.RIGHT_SOFT, 3);
		host.toNewGame();
		assertEquals("ZhenII_1_hytx", host.get("GameCanvas", "currentSaveName"));
		assertEquals(0, host.num("GameCanvas", "roomIndex"));
		// 2000 is the starting silver of a new game.
		assertEquals(2000, num(hero(), "gold"));
	}

	@Test
	public void saveFromTheSystemMenuThenContinueAfterARestartRestoresRoomLevelSilverItemsAndChapter() throws Exception
	{
		host = GameHost.start();
		RecordStoreManager store = store();
		host.toTitleMenu();
		host.toNewGame();
		// progress made in play: the town to continue from, level, silver, a new weapon, the second chapter
		host.set("GameCanvas", "respawnRoom", Integer.valueOf(2));
		host.set("GameCanvas", "chapterCount", Integer.valueOf(1));
		setInt(hero(), "heroLevel", 5);
		setInt(hero(), "gold", 1234);
		Method add = hero().getClass().getDeclaredMethod("addItemSlot", new Class[] {int.class, int.class, int.class});
		// This item is read back after the restart as itemCode(13) == 1001.
		add.invoke(hero(), new Object[] {Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(13)});

		openSystemMenu();
		Object menu = host.call("EnhanceScreen", "getInstance", new Class[0], new Object[0]);
		pressUntil(GameHost.DOWN, () -> num(menu, "menuIndex") == 1);
		pressUntil(GameHost.FIRE, () -> menuMode() == 13);
		pressUntil(GameHost.FIRE, () -> menuMode() == 0);
		// A save writes five records into the slot's store and one into SMS_HYTX_ZHENII.
		assertEquals(5, records(store, "ZhenII_1_hytx"));
		assertEquals(1, records(store, "SMS_HYTX_ZHENII"));
		assertEquals("[5, -1]", Arrays.toString(loaderSlots()));

		restartOn(store);
		go(GameHost.FIRE, 12);
		assertEquals("[5, -1]", Arrays.toString(loaderSlots()));
		go(GameHost.FIRE, 2);
		host.press(GameHost.FIRE);
		host.waitPhase(4, 10000);
		waitRoom(2);
		assertEquals(5, num(hero(), "heroLevel"));
		assertEquals(1234, num(hero(), "gold"));
		assertEquals(1001, itemCode(13));
		// Slot 0 still holds the new game's 1000, so the load restored more than the added item.
		assertEquals(1000, itemCode(0));
		assertEquals(1, host.num("GameCanvas", "chapterCount"));
		assertFalse(((Boolean) host.get("GameCanvas", "easyMode")).booleanValue());
	}

	@Test
	public void deleteAsksFirstThenEmptiesTheSlot() throws Exception
	{
		host = GameHost.start();
		RecordStoreManager store = store();
		host.toTitleMenu();
		host.toNewGame();
		// This saves directly, without the menu, so the restart finds slot 0 used.
		host.call("GameCanvas", "saveToRecordStore", new Class[] {String.class}, new Object[] {"ZhenII_1_hytx"});

		restartOn(store);
		go(GameHost.FIRE, 12);
		assertEquals(1, loaderSlots()[0]);
		go(GameHost.FIRE, 2);
		pressUntil(GameHost.DOWN, () -> host.num("GameCanvas", "cursor") == 1);
		// Phase 1 is the delete confirm; the first FIRE below answers 否.
		go(GameHost.FIRE, 1);
		// 否 is chosen first: nothing is deleted
		go(GameHost.FIRE, 12);
		assertEquals(5, records(store, "ZhenII_1_hytx"));

		go(GameHost.FIRE, 2);
		pressUntil(GameHost.DOWN, () -> host.num("GameCanvas", "cursor") == 1);
		go(GameHost.FIRE, 1);
		// UP moves to 是, which turns confirmDelete true.
		pressUntil(GameHost.UP, () -> ((Boolean) host.get(host.get("GameCanvas", "instance"), "confirmDelete")).booleanValue());
		go(GameHost.FIRE, 12);
		assertEquals(-1, loaderSlots()[0]);
		// Deleting removes the whole record store, not only its records.
		assertFalse(Arrays.asList(store.listRecordStores()).contains("ZhenII_1_hytx"));
		// the slot now starts a new game: the prologue
		go(GameHost.FIRE, 2);
		// Phase 8 is the prologue that a new game starts with.
		go(GameHost.FIRE, 8);
	}
}
