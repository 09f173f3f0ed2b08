import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySequenceTest
{
	@Test
	public void theFirstSequenceOnTheMainMenuOpensEveryLevel() throws Exception
	{
		Host.start();
		assertEquals(0, PoolGame.cupStates[2][9]);
		Host.keys(Host.LEFT, Host.LEFT, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
		for (byte[] levels : PoolGame.cupStates)
			for (byte level : levels)
				assertEquals(1, level);
		assertTrue(GameCanvas.unlocked[0]);
	}
}
