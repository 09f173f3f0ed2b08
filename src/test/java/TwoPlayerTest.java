import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players, UK 8-ball: the turns, the fouls, the groups and the end of the match. */
public class TwoPlayerTest
{
	private static final int RED = 1, YELLOW = 2, BLACK = 5; // rack slots: ids 0, 1 and 255

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	/**
	 * A new UK match past its break, with the given balls left on the table; group is the
	 * shooter's (0 red, 1 yellow), -1 while none is chosen.
	 */
	private static int setUp(int group, int... layout) throws Exception
	{
		Host.match(2, 0);
		Host.table(layout);
		Host.set(GameCanvas.class, "breakShot", false);
		int[] groups = Host.get(GameCanvas.class, "playerGroups");
		groups[GameCanvas.currentPlayer] = group;
		groups[GameCanvas.currentPlayer ^ 1] = group < 0 ? -1 : group ^ 1;
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 3);
		return GameCanvas.currentPlayer;
	}

	@Test
	public void aShotWithNoContactIsAFoulAndTheOtherPlayerTakesTwoVisits() throws Exception
	{
		int shooter = setUp(-1, 0, 0, -100, RED, -50, 150, BLACK, 0, 60);
		Host.shoot(256, 0); // away from every ball, as softly as the cue goes
		assertEquals(13, GameCanvas.state); // the foul panel
		assertEquals(1, (int) Host.get(GameCanvas.class, "shotResult"));
		assertEquals(1, GameCanvas.stats[8 + shooter]);
		Host.waitFor(() -> GameCanvas.state == 1);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer); // the other player's panel shows
		assertEquals(1, (int) Host.get(GameCanvas.class, "twoVisits")); // two visits
		Host.waitFor(() -> GameCanvas.state == 3);
	}

	@Test
	public void hittingTheOtherGroupFirstIsAFoul() throws Exception
	{
		int shooter = setUp(0, 0, 0, -100, YELLOW, 0, 0, RED, -50, 150, BLACK, 50, 150);
		Host.shoot(0, 400); // the yellow stands straight ahead
		assertEquals(2, (int) Host.get(GameCanvas.class, "shotResult"));
		Host.waitFor(() -> GameCanvas.state == 1);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer);
	}

	@Test
	public void pottingTheCueBallGivesBallInHandInTheD() throws Exception
	{
		int shooter = setUp(-1, 0, 70, -170, RED, -50, 150, BLACK, 0, 60);
		Host.shoot(320, 400); // into the near right corner
		assertEquals(4, (int) Host.get(GameCanvas.class, "shotResult"));
		Host.waitFor(() -> GameCanvas.state == 11);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer);
		assertEquals(1, Host.balls()[0][21]); // back on the table, in hand
		Host.hold(Host.UP, 600);
		Host.hold(Host.RIGHT, 1000);
		int[] cue = Host.balls()[0];
		int dx = cue[0] >> 16, dy = (cue[1] >> 16) + 100;
		assertTrue(dy <= 0 && dx * dx + dy * dy <= 42 * 42 + 1); // within the D
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 3);
	}

	@Test
	public void theFirstPotChoosesTheGroupsAndTheTurnGoesOn() throws Exception
	{
		int shooter = setUp(-1, 0, 0, -100, RED, 55, -155, YELLOW, -50, 150, BLACK, 0, 60);
		Host.shoot(320, 500);
		int[] groups = Host.get(GameCanvas.class, "playerGroups");
		assertEquals(0, groups[shooter]); // red
		assertEquals(1, groups[shooter ^ 1]);
		assertEquals(0, Host.balls()[RED][21]);
		Host.waitFor(() -> GameCanvas.state == 3);
		assertEquals(shooter, GameCanvas.currentPlayer);
	}

	@Test
	public void theBlackPottedEarlyLosesTheMatch() throws Exception
	{
		int shooter = setUp(0, 0, 0, -100, BLACK, 55, -155, RED, -50, 150, YELLOW, 50, 150);
		Host.shoot(320, 500);
		assertEquals(5, (int) Host.get(GameCanvas.class, "shotResult"));
		Host.waitFor(() -> GameCanvas.state == 15);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer); // the other player's win
	}

	@Test
	public void theBlackPottedLastWinsAndTheEndMenuReturnsToTheMainMenu() throws Exception
	{
		int shooter = setUp(0, 0, 0, -100, BLACK, 55, -155);
		Host.shoot(320, 500);
		assertEquals(6, (int) Host.get(GameCanvas.class, "shotResult"));
		assertEquals(15, GameCanvas.state); // the winner's panel
		assertEquals(shooter, GameCanvas.currentPlayer);
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(0, PoolGame.screenId);
	}
}
