import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySequenceTest
{
	@Test
	public void theThreeSequencesOnTheMainMenu() throws Exception
	{
		Host.start();
		assertEquals(0, PoolGame.levelStates[2][9]);
		Host.keys(Host.LEFT, Host.LEFT, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
		for (byte[] levels : PoolGame.levelStates)
			for (byte level : levels)
				assertEquals(1, level);
		assertTrue(GameCanvas.unlocked[0]);
		Host.keys(Host.RIGHT, Host.RIGHT, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
		assertTrue(GameCanvas.unlocked[1]); // challenges keep going past their shots
		Host.keys(Host.LEFT); // clears the start of this sequence that the last one matched
		Host.keys(Host.DOWN, Host.DOWN, Host.LEFT, Host.RIGHT, Host.LEFT, Host.RIGHT);
		assertTrue(GameCanvas.unlocked[2]); // quitting a career match wins it
	}
}
