import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The career in London (UK 8-ball): a match against the computer for a stake. */
public class CareerTest
{
	private static final int RED = 1, YELLOW = 2, BLACK = 5;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.keys(Host.DOWN, Host.FIRE, Host.DOWN, Host.RIGHT, Host.DOWN, Host.FIRE); // hints on
		assertEquals(3, PoolGame.optionFlags);
	}

	@Before
	public void mainMenu() throws Exception
	{
		Host.leave();
	}

	private static int coins() throws Exception
	{
		return Host.get(PoolGame.class, "coins");
	}

	/** Level 1 of London, a match for the smallest stake, up to the player's first aim. */
	private static void playerAims() throws Exception
	{
		int before = coins();
		Host.career(0, 1);
		int stake = Host.get(PoolGame.class, "stake");
		assertTrue(stake > 0);
		assertEquals(before - stake, coins()); // the stake is paid in
		Host.waitFor(() -> GameCanvas.state == 26);
		Host.keys(Host.FIRE);
		// The computer may break and play on first; then the hint shows the player's best shot.
		Host.waitFor(() -> GameCanvas.currentPlayer == 0 && (GameCanvas.state == 33 || GameCanvas.state == 11), 180000);
		if (GameCanvas.state == 11)
			Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 33);
		assertTrue((int) Host.get(GameCanvas.class, "bestIndex") > 0);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 3);
		assertEquals(0, GameCanvas.currentPlayer);
	}

	/** The player's group is red, and only the given balls stand. */
	private static void table(int... layout) throws Exception
	{
		Host.table(layout);
		int[] groups = Host.get(GameCanvas.class, "playerGroups");
		groups[0] = 0;
		groups[1] = 1;
		Host.set(GameCanvas.class, "targetId", Host.balls()[RED][21] == 0 ? 255 : 0);
		Host.set(GameCanvas.class, "breakShot", false);
	}

	@Test
	public void aWinPaysTheStakeAndWinningsAndCompletesTheLevel() throws Exception
	{
		int before = coins();
		playerAims();
		table(0, 0, -100, BLACK, 55, -155, YELLOW, -50, 150);
		Host.shoot(320, 500);
		assertEquals(15, GameCanvas.state); // "you win"
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(9, PoolGame.screenId);
		int winnings = Host.get(PoolGame.class, "winnings");
		assertEquals((int) Host.get(PoolGame.class, "stake") * 10 / 5, winnings); // at odds of 5 for a first play
		assertEquals(before + winnings, coins()); // the stake back, and the winnings
		assertEquals(2, PoolGame.levelStates[0][1]);
		Host.keys(Host.FIRE);
		assertEquals(3, PoolGame.screenId);
	}

	@Test
	public void aLossReturnsToThePyramidWithTheStakeGone() throws Exception
	{
		int before = coins();
		playerAims();
		table(0, 0, -100, BLACK, 55, -155, RED, -50, 150, YELLOW, 50, 150);
		Host.shoot(320, 500); // the black before the reds
		Host.waitFor(() -> GameCanvas.state == 15);
		assertEquals(1, GameCanvas.currentPlayer); // the computer wins
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(3, PoolGame.screenId);
		assertEquals(before - (int) Host.get(PoolGame.class, "stake"), coins());
	}

	@Test
	public void theComputerPlacesTheCueBallAimsAndShoots() throws Exception
	{
		playerAims();
		int shots = GameCanvas.stats[1];
		table(0, 70, -170, RED, -50, 150, YELLOW, 50, 150, BLACK, 0, 60);
		Host.shoot(320, 400); // in-off: the computer has the cue ball in hand
		Host.waitFor(() -> GameCanvas.state == 11 || GameCanvas.state == 7);
		assertEquals(1, GameCanvas.currentPlayer);
		Host.waitFor(() -> GameCanvas.state == 7); // placed by the computer, which now takes aim
		int[] cue = Host.balls()[0];
		assertTrue((cue[1] >> 16) <= -100);
		Host.waitFor(() -> GameCanvas.state == 12);
		assertEquals(shots + 1, GameCanvas.stats[1]); // its shot
	}

	@Test
	public void winningTheTenthLevelOfACityShowsScreen10() throws Exception
	{
		for (int level = 0; level < 10; level++)
			PoolGame.levelStates[0][level] = 2;
		PoolGame.levelStates[0][1] = 1;
		playerAims();
		table(0, 0, -100, BLACK, 55, -155);
		Host.shoot(320, 500);
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(9, PoolGame.screenId);
		Host.keys(Host.FIRE);
		assertEquals(10, PoolGame.screenId);
		Host.keys(Host.FIRE);
		assertEquals(2, PoolGame.screenId);
	}

	/** With every straight shot blocked, the computer aims at a ball past the one in the way, shifting across its line of aim. */
	@Test
	public void theComputerAimsPastABallInTheWayOfASidewaysShot() throws Exception
	{
		Host.match(3, 0);
		Host.table(0, 0, 0, RED, 80, 0, YELLOW, 40, 9);
		Host.set(GameCanvas.class, "bestIndex", -1);
		Host.call(GameCanvas.class, "planDirectHit", RED);
		assertEquals(RED, (int) Host.get(GameCanvas.class, "bestIndex"));
		assertTrue(((int) Host.get(GameCanvas.class, "bestAngle") - Host.aimAt(RED) & 511) > 256); // turned away from the yellow
	}
}
