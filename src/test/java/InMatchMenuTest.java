import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-match menu of a two-player UK match after its break, and the host's pause. */
public class InMatchMenuTest
{
	private static final int CONTINUE = 0, STATISTICS = 1, RESTART = 2, REPLAY = 4, QUIT = 5;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	/** A new match, at its first aim. */
	private static void firstAim() throws Exception
	{
		Host.match(2, 0);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 3);
	}

	/** A match whose break has been played, at the next aim. */
	private static void afterTheBreak() throws Exception
	{
		firstAim();
		Host.shoot(0, 1500);
		Host.waitFor(() -> GameCanvas.state == 3, 120000);
	}

	/** Opens the menu and chooses the item. */
	private static void choose(int item) throws Exception
	{
		Host.keys(Host.RIGHT_SOFT);
		assertEquals(16, GameCanvas.state);
		int[] items = Host.get(GameCanvas.class, "menuItems");
		int row = 0;
		while (items[row] != item)
			row++;
		for (int i = 0; i < row; i++)
			Host.keys(Host.DOWN);
		Host.keys(Host.FIRE);
	}

	@Test
	public void continueStatisticsAndRestart() throws Exception
	{
		afterTheBreak();
		choose(CONTINUE);
		assertEquals(3, GameCanvas.state);

		choose(STATISTICS);
		assertEquals(25, GameCanvas.state);
		assertEquals(1, GameCanvas.stats[0] + GameCanvas.stats[1]); // the break, by one side
		Host.keys(Host.DOWN, Host.DOWN);
		assertEquals(2, GameCanvas.menuRow);
		Host.keys(Host.FIRE);
		assertEquals(16, GameCanvas.state);
		Host.keys(Host.FIRE);

		choose(RESTART);
		assertEquals(26, GameCanvas.state);
		assertEquals(0, GameCanvas.stats[0] + GameCanvas.stats[1]);
		assertEquals(-100 << 16, Host.balls()[0][1]);
		assertEquals(100 << 16, Host.balls()[1][1]); // the rack's apex
	}

	@Test
	public void replayPlaysTheLastShotAgainFromItsCamerasAndLoops() throws Exception
	{
		afterTheBreak();
		int shown = Host.get(GameCanvas.class, "playbackFrame");
		short[] end = ((short[][]) Host.get(GameCanvas.class, "frameData"))[shown].clone();
		choose(REPLAY);
		assertEquals(32, GameCanvas.state);
		int slot = Host.get(GameCanvas.class, "playbackFrame");
		short[][] frames = Host.get(GameCanvas.class, "frameData");
		Host.waitFor(() -> frames[slot][1] == -100); // the cue ball where the shot began
		Host.waitFor(() -> frames[slot][1] != -100); // rolling again
		Host.waitFor(() -> (int) Host.get(GameCanvas.class, "replayPos") == 0, 120000); // and round again
		assertEquals(7, (int) Host.get(GameCanvas.class, "camera"));
		Host.keys(Host.FIRE);
		assertEquals(8, (int) Host.get(GameCanvas.class, "camera")); // the next camera
		Host.keys(Host.RIGHT_SOFT);
		assertEquals(16, GameCanvas.state);
		assertEquals(shown, (int) Host.get(GameCanvas.class, "playbackFrame"));
		assertTrue(java.util.Arrays.equals(end, frames[shown]));
		Host.keys(Host.FIRE);
		assertEquals(3, GameCanvas.state);
	}

	@Test
	public void quitAsksFirst() throws Exception
	{
		firstAim();
		choose(QUIT);
		assertEquals(17, GameCanvas.state);
		Host.keys(Host.RIGHT_SOFT); // no
		assertEquals(16, GameCanvas.state);
		Host.keys(Host.FIRE); // continue
		assertEquals(3, GameCanvas.state);
		choose(QUIT);
		Host.keys(Host.FIRE); // yes
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(0, PoolGame.screenId);
	}

	@Test
	public void pausingTheMidletOpensTheMenuOnReturn() throws Exception
	{
		firstAim();
		Host.keys(Host.FIRE, Host.FIRE, Host.FIRE);
		assertEquals(6, GameCanvas.state); // charging the power
		Host.pauseAndResume();
		assertEquals(16, GameCanvas.state);
		Host.keys(Host.FIRE); // continue: back before the charge
		assertEquals(5, GameCanvas.state);
	}
}
