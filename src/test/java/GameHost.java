import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Midlet inside MicroEmulator's headless host, the way a user's run does (the host's MIDlet
 * class loader serves the jar's resources), and lets a test press keys and read the game's state.
 */
public class GameHost
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private final MIDlet midlet;
	private final ClassLoader loader;

	private GameHost(MIDlet midlet)
	{
		this.midlet = midlet;
		// type() loads classes through this loader, so the test sees the same classes and statics
		// the running game uses.
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet in a fresh host; the record store lives in memory for this JVM. */
	public static GameHost start() throws Exception
	{
		// The MIDlet already current is remembered, so a host left from an earlier start is not
		// mistaken for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// A 240x320 device, with the game's classes from target/classes.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Midlet"});
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		return new GameHost(MIDletBridge.getCurrentMIDlet());
	}

	public Class type(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	private static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class, e.g. get("GameCanvas", "phase"). */
	public Object get(String cls, String name) throws Exception
	{
		// A static field, so there is no target.
		return field(type(cls), name).get(null);
	}

	/** A field of a game object. */
	public Object get(Object target, String name) throws Exception
	{
		// This climbs to superclasses. When the chain runs out, the last NoSuchFieldException is
		// thrown.
		Class c = target.getClass();
		while (true) {
			try {
				return field(c, name).get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	public void set(String cls, String name, Object value) throws Exception
	{
		field(type(cls), name).set(null, value);
	}

	public int phase() throws Exception
	{
		return num("GameCanvas", "phase");
	}

	/** A static number field of a game class, whatever its width. */
	public int num(String cls, String name) throws Exception
	{
		return ((Number) get(cls, name)).intValue();
	}

	public Object call(String cls, String name, Class[] types, Object[] args) throws Exception
	{
		Method m = type(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, holding it long enough for the game's once-a-frame key sampling. */
	public void press(int keyCode) throws Exception
	{
		// A 60 ms hold.
		hold(keyCode, 60);
	}

	public void hold(int keyCode, long millis) throws Exception
	{
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		// Two frames after the hold make sure the press was sampled. The release is sent only
		// while the MIDlet still has a context, since the key may have ended it.
		frames(2);
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			display().keyReleased(keyCode);
			frames(2);
		}
	}

	/** Waits until the game has run n more frames (it samples the keys once a frame), or the MIDlet has ended. */
	private void frames(int n) throws Exception
	{
		int start = num("GameCanvas", "frameCount");
		long end = System.currentTimeMillis() + 5000;
		// The wait also ends after 5 s or when the MIDlet ends, so a stopped game never hangs the
		// caller.
		while (num("GameCanvas", "frameCount") - start < n && System.currentTimeMillis() < end
				&& MIDletBridge.getMIDletContext(midlet) != null) {
			Thread.sleep(10);
		}
	}

	/** Waits until the game reaches the phase, or fails. */
	public void waitPhase(int phase, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (phase() != phase) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("phase " + phase() + ", expected " + phase);
			}
			Thread.sleep(20);
		}
	}

	/** Presses the key again until the game leaves the phase it was in (a press can fall between frames on a busy machine). */
	public void pressUntilLeaving(int keyCode, int phase) throws Exception
	{
		// The loop stops silently after 20 s; the caller's next waitPhase reports the failure.
		long end = System.currentTimeMillis() + 20000;
		while (phase() == phase && System.currentTimeMillis() < end) {
			press(keyCode);
			Thread.sleep(200);
		}
	}

	/** From the start: splash, the music prompt (music off), the title animation, any key: the title menu. */
	public void toTitleMenu() throws Exception
	{
		waitPhase(23, 20000);
		pressUntilLeaving(RIGHT_SOFT, 23);
		waitPhase(5, 20000);
		pressUntilLeaving(FIRE, 5);
		waitPhase(3, 1000);
	}

	/** From the title menu: 开始游戏, slot 1, 进入游戏 on an empty slot, skip the prologue, play through the first event. */
	public void toNewGame() throws Exception
	{
		pressUntilLeaving(FIRE, 3);
		waitPhase(12, 5000);
		pressUntilLeaving(FIRE, 12);
		waitPhase(2, 5000);
		pressUntilLeaving(FIRE, 2);
		waitPhase(8, 5000);
		Thread.sleep(500);
		pressUntilLeaving(RIGHT_SOFT, 8);
		long end = System.currentTimeMillis() + 30000;
		boolean evented = false;
		// Phase 4 counts only after phase 9 has been seen.
		while (!(evented && phase() == 4) && System.currentTimeMillis() < end) {
			if (phase() == 9) {
				evented = true;
				if (((Boolean) get("GameCanvas", "menuOpen")).booleanValue()) {
					press(FIRE);
				}
			}
			Thread.sleep(100);
		}
		waitPhase(4, 1000);
	}

	public void stop() throws Exception
	{
		try {
			// Teardown errors are swallowed, so stop() never fails a test.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		} catch (Throwable ignored) {
		}
	}
}
