import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Pool2 in MicroEmulator with no window, as a user starts it, and presses its
 * keys. Records go to a file store in a home folder of this JVM's own, so a second start reads
 * what the first one saved.
 */
final class Host
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, STAR = 42;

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
		waitFor(() -> GameCanvas.appState == 2 && PoolGame.screenId == 0);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception
	{
		waitFor(condition, 60000);
	}

	static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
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
			waitFor(() -> GameCanvas.keyBits == 0);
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

	static int[][] balls() throws Exception
	{
		return get(GameCanvas.class, "balls");
	}

	/**
	 * In a match, between two frames: leaves on the table only the balls given as index, x, y
	 * (whole units), at rest.
	 */
	static void table(int... layout) throws Exception
	{
		int[][] balls = balls();
		onEventThread(() -> {
			for (int[] ball : balls)
				ball[21] = 0;
			for (int i = 0; i < layout.length; i += 3)
			{
				int[] ball = balls[layout[i]];
				java.util.Arrays.fill(ball, 0, 17, 0);
				ball[0] = layout[i + 1] << 16;
				ball[1] = layout[i + 2] << 16;
				ball[21] = 1;
				ball[22] = 0;
			}
		});
	}

	/** The heading from the cue ball to the centre of a ball, as the game measures angles. */
	static int aimAt(int ball) throws Exception
	{
		int[][] balls = balls();
		return (Integer) call(GameCanvas.class, "atan2Approx", -(balls[ball][0] - balls[0][0] >> 8), balls[ball][1] - balls[0][1] >> 8) & 511;
	}

	/**
	 * Waits for the player's aim, turns the cue to heading, passes the spin point and charges the
	 * power for the given time, then waits until the balls stop.
	 */
	static void shoot(int heading, long charge) throws Exception
	{
		waitFor(() -> GameCanvas.state == 3);
		set(GameCanvas.class, "heading", heading);
		keys(FIRE, FIRE, FIRE);
		Thread.sleep(charge);
		if (GameCanvas.state == 6)
			keys(FIRE);
		waitFor(() -> GameCanvas.state != 6 && GameCanvas.state != 10 && GameCanvas.state != 12);
	}

	/** The host pauses the MIDlet and resumes it, as MicroEmulator does when its window is minimised and restored. */
	static void pauseAndResume() throws Exception
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess(GameCanvas.pool);
		access.pauseApp();
		waitFor(() -> !GameCanvas.pauseRequested);
		access.startApp();
		Thread.sleep(200);
		waitFor(() -> !GameCanvas.pauseRequested);
	}

	/** Leaves any match through its menu (quit, or the end menu's way out), then the menus, back to the main menu. */
	static void leave() throws Exception
	{
		if (GameCanvas.appState == 4)
		{
			waitFor(() -> GameCanvas.state != 10 && GameCanvas.state != 12);
			pauseAndResume();
			waitFor(() -> GameCanvas.state == 16);
			if ((int) get(GameCanvas.class, "matchResult") == 0)
			{
				for (int i = (int) get(GameCanvas.class, "menuCount") - 1; i > 0; i--)
					keys(DOWN);
				keys(FIRE);
			}
			keys(FIRE);
			waitFor(() -> GameCanvas.appState == 2);
		}
		while (PoolGame.screenId != 0)
			keys(RIGHT_SOFT);
	}

	/**
	 * Starts a match from the main menu (mode row 2 two players, 3 practice; type row 0 UK, 1 US
	 * 8-ball, 2 9-ball) and waits for the cue ball's placement.
	 */
	static void match(int mode, int type) throws Exception
	{
		leave();
		keys(FIRE);
		for (int i = 0; i < mode; i++)
			keys(DOWN);
		keys(FIRE);
		for (int i = 0; i < type; i++)
			keys(DOWN);
		keys(FIRE);
		waitFor(() -> GameCanvas.appState == 4 && GameCanvas.state == 26);
		keys(FIRE);
		waitFor(() -> GameCanvas.state == 11);
	}

	/**
	 * From the main menu: Single player, the city, the level in its pyramid, then through the
	 * taunt (and the first stake of a match) into the match.
	 */
	static void career(int city, int level) throws Exception
	{
		keys(FIRE, DOWN, FIRE);
		for (int i = 0; i < city; i++)
			keys(RIGHT);
		keys(FIRE);
		while (PoolGame.selectedLevel < level)
			keys(LEFT);
		while (PoolGame.selectedLevel > level)
			keys(RIGHT);
		keys(FIRE);
		if (PoolGame.screenId == 5)
			keys(FIRE);
		keys(FIRE);
		waitFor(() -> GameCanvas.appState == 4);
	}

	/** Main menu, Exit: the MIDlet saves its records and ends. */
	static void exit() throws Exception
	{
		keys(UP, FIRE, FIRE);
		waitFor(() -> GameCanvas.gameThread == null);
	}

	/** Runs r between two frames, where MicroEmulator delivers the keys a user presses. */
	static void onEventThread(Runnable r) throws Exception
	{
		boolean[] done = { false };
		GameCanvas.pool.display.callSerially(() -> {
			r.run();
			done[0] = true;
		});
		waitFor(() -> done[0]);
	}
}
