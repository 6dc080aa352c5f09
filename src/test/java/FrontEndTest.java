/*
 * Each test starts its own headless host and brings it to the title menu (phase 3), then stops it
 * afterwards, so no test depends on another's menu state. Tests press keys through GameHost and
 * read static GameCanvas fields by reflection; the phases seen here are 3 for the title menu, 11
 * for settings and 15 for help. The last two tests leave the game through the menu and check that
 * the Midlet has let go of its canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The front end, through the real Midlet in the host: title menu, its cursor, settings, help, exit and 更多精彩. */
public class FrontEndTest
{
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
	public void startReachesTheTitleMenuWithSixItems() throws Exception
	{
		assertEquals(3, host.phase());
		assertEquals(6, host.num("GameCanvas", "itemCount"));
	}

	@Test
	public void menuCursorWrapsAtBothEnds() throws Exception
	{
		// The cursor starts at item 0, so UP wraps it to the last of the six items (5), and DOWN
		// from there wraps it back to 0.
		host.press(GameHost.UP);
		assertEquals(5, host.num("GameCanvas", "cursor"));
		host.press(GameHost.DOWN);
		assertEquals(0, host.num("GameCanvas", "cursor"));
	}

	@Test
	public void settingsChangeTheMusicVolumeAndBackReturnsToTheMenu() throws Exception
	{
		// One DOWN puts the cursor on item 1, which opens the settings phase 11.
		host.press(GameHost.DOWN);
		host.press(GameHost.FIRE);
		host.waitPhase(11, 3000);
		int before = host.num("GameCanvas", "musicVolume");
		host.press(GameHost.RIGHT);
		assertEquals(before + 1, host.num("GameCanvas", "musicVolume"));
		// After one RIGHT, two LEFTs land one below the start, floored at zero: from 0 the volume
		// goes 0, 1, 0, 0; from 3 it goes 3, 4, 3, 2.
		host.press(GameHost.LEFT);
		host.press(GameHost.LEFT);
		assertEquals(Math.max(0, before - 1), host.num("GameCanvas", "musicVolume"));
		host.press(GameHost.RIGHT_SOFT);
		host.waitPhase(3, 3000);
		// the volume is kept in the KeyValue record, which phase 0 reads back
		host.set("GameCanvas", "musicVolume", Byte.valueOf((byte) 7));
		host.call("GameCanvas", "loadFromRecordStore", new Class[] {String.class}, new Object[] {"ZhenII_KeyValue_hytx"});
		assertEquals(Math.max(0, before - 1), host.num("GameCanvas", "musicVolume"));
	}

	@Test
	public void helpTextScrollsByLineAndByPage() throws Exception
	{
		host.press(GameHost.DOWN);
		host.press(GameHost.DOWN);
		host.press(GameHost.FIRE);
		host.waitPhase(15, 3000);
		Thread.sleep(300);
		// views[0] holds the help text; its pos field is the scroll offset that DOWN and RIGHT
		// move.
		Object view = ((Object[]) host.get("DialogScreen", "views"))[0];
		assertEquals(0, ((Integer) host.get(view, "pos")).intValue());
		host.press(GameHost.DOWN);
		int line = ((Integer) host.get(view, "pos")).intValue();
		assertTrue(line > 0);
		// RIGHT scrolls a page, so pos must pass the offset that a single DOWN reached.
		host.press(GameHost.RIGHT);
		assertTrue(((Integer) host.get(view, "pos")).intValue() > line);
		host.press(GameHost.RIGHT_SOFT);
		host.waitPhase(3, 3000);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		// From cursor 0, UP wraps to item 5, the exit item (type 4).
		host.press(GameHost.UP);
		host.press(GameHost.FIRE);
		Thread.sleep(1000);
		assertFalse(((Boolean) host.get("GameCanvas", "running")).booleanValue());
		assertEquals(null, host.get("Midlet", "canvas"));
	}

	@Test
	public void moreGamesEndsTheMidletAndHandsTheAddressToThePhone() throws Exception
	{
		final List shown = new Vector();
		// The host reports the address it is handed through MicroEmulator's Message listeners, so
		// this listener collects each message text for the check at the end.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e)
			{
				shown.add(text);
			}
		});
		// 更多精彩 (a label of type 5 or more) stands before 退出游戏 (type 4)
		byte[] types = (byte[]) host.get("GameCanvas", "itemTypes");
		assertTrue(types[4] >= 5);
		assertEquals(4, types[5]);
		// Two UPs from cursor 0 reach item 4 (wrapping to 5 first, then 4), the label of type 5 or
		// more.
		host.press(GameHost.UP);
		host.press(GameHost.UP);
		host.press(GameHost.FIRE);
		Thread.sleep(1000);
		assertFalse(((Boolean) host.get("GameCanvas", "running")).booleanValue());
		assertEquals(null, host.get("Midlet", "canvas"));
		assertTrue(shown.toString(), shown.toString().contains("http://www.game-studio.example"));
	}
}
