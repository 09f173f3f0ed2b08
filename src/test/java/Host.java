import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Pool2 in MicroEmulator with no window, as a user starts it, and presses its
 * keys. Records go to a file store in a home folder of this JVM's own, so a second start reads
 * what the first one saved.
 */
final class Host
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	static
	{
		try
		{
			System.setProperty("user.home", Files.createTempDirectory("pool-home").toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void launch()
	{
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Pool2" });
	}

	/** Starts the MIDlet and waits for the main menu. */
	static void start() throws Exception
	{
		launch();
		waitFor(() -> GameCanvas.cueAngle == 2 && PoolGame.screenId == 0);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(2);
		}
	}

	/** Presses and releases each key in turn; a press is released once the game has read it. */
	static void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			onEventThread(() -> GameCanvas.pool.gCanvas.keyPressed(code));
			waitFor(() -> GameCanvas.keyCode == 0);
			onEventThread(() -> GameCanvas.pool.gCanvas.keyReleased(code));
		}
	}

	/** Holds a key down for a while, as for aiming or moving the cue ball. */
	static void hold(int code, long millis) throws Exception
	{
		onEventThread(() -> GameCanvas.pool.gCanvas.keyPressed(code));
		Thread.sleep(millis);
		onEventThread(() -> GameCanvas.pool.gCanvas.keyReleased(code));
	}

	/** Reads a private static field of the game, for a test to look at what it shows. */
	@SuppressWarnings("unchecked")
	static <T> T get(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(null);
	}

	static void set(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Calls a private static method of the game with int arguments. */
	static Object call(Class<?> type, String name, int... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
		{
			types[i] = int.class;
			values[i] = args[i];
		}
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, values);
	}

	/** Main menu, Exit, Yes: the MIDlet saves its records and ends. */
	static void exit() throws Exception
	{
		keys(UP, FIRE, FIRE);
		waitFor(() -> GameCanvas.gameThread == null);
	}

	/** Runs r between two frames, where MicroEmulator delivers the keys a user presses. */
	private static void onEventThread(Runnable r) throws Exception
	{
		boolean[] done = { false };
		GameCanvas.pool.display.callSerially(() -> {
			r.run();
			done[0] = true;
		});
		waitFor(() -> done[0]);
	}
}
