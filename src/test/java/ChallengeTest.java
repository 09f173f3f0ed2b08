/*
 * Plays challenge levels end to end through Host: one from a quick game and two from the career.
 * Before each test, Host.leave quits any running match through its menu, so every test starts at
 * the main menu. The shared brief() step checks the briefing, then each test shoots until the
 * success state 23 or the fail panel 22 appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChallengeTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		// The career test depends on these options: it waits for state 33 and shoots along the
		// bestAngle that the hint has filled in.
		Host.keys(Host.DOWN, Host.FIRE, Host.DOWN, Host.RIGHT, Host.DOWN, Host.FIRE); // hints on
	}

	@Before
	public void mainMenu() throws Exception
	{
		Host.leave();
	}

	private static void brief() throws Exception
	{
		Host.waitFor(() -> GameCanvas.state == 20);
		assertEquals(1, GameCanvas.challengeMode);
		// The briefing text is looked up at 52 plus challengeIndex, so challenge 4 shows menu
		// string 56.
		assertEquals(Host.call(PoolGame.class, "getMenuString", 52 + GameCanvas.challengeIndex), (String) Host.get(PoolGame.class, "messageText"));
		assertEquals(1, (int) Host.get(GameCanvas.class, "shotCount")); // shot 1 of the limit
		Host.keys(Host.FIRE);
	}

	@Test
	public void quickGameBriefsAChallengeThatAFoulFailsAndRetryRestarts() throws Exception
	{
		Host.keys(Host.FIRE, Host.FIRE); // Game mode, Quick game
		Host.waitFor(() -> GameCanvas.appState == 4);
		assertEquals(2, GameCanvas.gameMode);
		brief();
		Host.waitFor(() -> GameCanvas.state == 3);
		Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.FIRE); // the in-match menu's brief
		assertEquals(21, GameCanvas.state);
		Host.keys(Host.FIRE, Host.FIRE); // back to the menu, and continue
		assertEquals(3, GameCanvas.state);
		// Heading 256 is half a turn from 0 on the game's 512-step circle, where 0 aims straight
		// up at the rack, and a charge of 0 fires at once.
		Host.shoot(256, 0); // no ball is touched
		assertEquals(22, GameCanvas.state); // the fail panel
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.DOWN, Host.FIRE); // retry
		brief();
		Host.waitFor(() -> GameCanvas.state == 3);
		// A retry puts the cue ball back at its starting y of -100, stored in 16.16 fixed point.
		assertEquals(-100 << 16, Host.balls()[0][1]);
	}

	@Test
	public void aCareerChallengeWonKeepsItsBestScorePaysAndCompletesTheLevel() throws Exception
	{
		int coins = Host.get(PoolGame.class, "coins");
		Host.career(0, 0); // London level 0: two reds in five shots
		assertEquals(4, GameCanvas.challengeIndex);
		assertEquals(5, GameCanvas.fewestShots[4]);
		brief();
		// Each pass waits for the hint, a success or a failure, fails the test on state 22, and on
		// a hint presses FIRE past it and shoots along the suggested angle.
		while (GameCanvas.state != 23)
		{
			Host.waitFor(() -> GameCanvas.state == 33 || GameCanvas.state == 23 || GameCanvas.state == 22);
			assertTrue(GameCanvas.state != 22);
			if (GameCanvas.state == 33)
			{
				Host.keys(Host.FIRE);
				Host.shoot(Host.get(GameCanvas.class, "bestAngle"), 500);
			}
		}
		int shots = Host.get(GameCanvas.class, "shotCount");
		Host.waitFor(() -> GameCanvas.state == 24); // the success dialog
		// fewestShots[4] starts at the limit of 5, and a win stores the shots used.
		assertEquals(shots, GameCanvas.fewestShots[4]);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 16);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 2);
		assertEquals(9, PoolGame.screenId);
		// The challenge takes no stake and pays a flat 250 coins; a level state of 2 marks it
		// completed.
		assertEquals(coins + 250, (int) Host.get(PoolGame.class, "coins"));
		assertEquals(2, PoolGame.levelStates[0][0]);
	}

	@Test
	public void aChallengeFailsWhenItsShotsRunOut() throws Exception
	{
		PoolGame.levelStates[1][7] = 1; // New York level 7: the black in five shots
		Host.career(1, 7);
		assertEquals(12, GameCanvas.challengeIndex);
		brief();
		for (int shot = 1; shot <= 5; shot++)
		{
			// The hint state 33 may come before aiming, and FIRE passes it.
			Host.waitFor(() -> GameCanvas.state == 33 || GameCanvas.state == 3);
			if (GameCanvas.state == 33)
				Host.keys(Host.FIRE);
			Host.shoot(Host.aimAt(1), 450); // full on the black: it runs up and down the middle of the table
		}
		assertEquals(22, GameCanvas.state);
		Host.waitFor(() -> GameCanvas.state == 16);
	}
}
