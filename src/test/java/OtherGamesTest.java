import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players, US 8-ball and 9-ball: ball in hand, the bad break, the push-out and the respotted 9. */
public class OtherGamesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	private static int[] cueAfter(int key, long millis) throws Exception
	{
		Host.hold(key, millis);
		return new int[] { Host.balls()[0][0] >> 16, Host.balls()[0][1] >> 16 };
	}

	@Test
	public void aUsBadBreakOffersItsChoicesAndReRacksWithBallInHandInTheKitchen() throws Exception
	{
		Host.match(2, 1);
		Host.keys(Host.FIRE);
		int breaker = GameCanvas.currentPlayer;
		Host.shoot(256, 0); // away from the rack: no ball reaches a cushion
		assertEquals(14, GameCanvas.state);
		Host.waitFor(() -> GameCanvas.state == 28);
		assertEquals(breaker ^ 1, GameCanvas.currentPlayer); // the other player chooses
		Host.keys(Host.DOWN, Host.FIRE); // re-rack and break
		Host.waitFor(() -> GameCanvas.state == 11);
		assertEquals(152, Host.balls()[15][1] >> 16); // the rack stands again
		assertTrue(cueAfter(Host.UP, 800)[1] <= -100);
		assertTrue(cueAfter(Host.RIGHT, 2500)[0] > 42); // the whole width, not only the D
	}

	@Test
	public void aUsFoulGivesTheOtherPlayerBallInHandAnywhere() throws Exception
	{
		Host.match(2, 1);
		Host.table(0, 0, -100, 1, -50, 150, 5, 0, 60);
		Host.set(GameCanvas.class, "breakShot", false);
		Host.keys(Host.FIRE);
		int shooter = GameCanvas.currentPlayer;
		Host.shoot(256, 0);
		assertEquals(13, GameCanvas.state);
		Host.waitFor(() -> GameCanvas.state == 11);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer);
		assertTrue(cueAfter(Host.UP, 1500)[1] > -100); // past the head string
	}

	@Test
	public void aNineBallBreakOffersThePushOut() throws Exception
	{
		Host.match(2, 2);
		Host.keys(Host.FIRE);
		Host.shoot(0, 1500); // full power into the 1 ball
		Host.waitFor(() -> GameCanvas.state == 29);
		Host.keys(Host.FIRE); // yes
		assertEquals(1, (int) Host.get(GameCanvas.class, "pushOut"));
	}

	@Test
	public void theNinePottedOnAFoulIsRespotted() throws Exception
	{
		Host.match(2, 2);
		int spotX = Host.get(GameCanvas.class, "nineBallSpotX"), spotY = Host.get(GameCanvas.class, "nineBallSpotY");
		Host.table(0, 0, -100, 1, -50, 150, 5, 55, -155); // slot 1 holds the 1, slot 5 the 9
		Host.set(GameCanvas.class, "breakShot", false);
		Host.keys(Host.FIRE);
		int shooter = GameCanvas.currentPlayer;
		Host.shoot(320, 500); // the 9 first: a foul
		assertEquals(5, (int) Host.get(GameCanvas.class, "shotResult"));
		Host.waitFor(() -> GameCanvas.state == 3);
		int[] nine = Host.balls()[5];
		assertEquals(1, nine[21]);
		assertEquals(spotX, nine[0]);
		assertEquals(spotY, nine[1]);
		assertEquals(shooter ^ 1, GameCanvas.currentPlayer);
	}
}
