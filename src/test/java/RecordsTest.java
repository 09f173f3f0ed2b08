/*
 * Checks the save made by destroyApp(true) rather than by the Exit menu. records() writes coins,
 * options, one level state, a play count, a win count and a challenge's best score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsTest
{
	/** Coins, options, a level's state, its play and win counts, a challenge's best score. */
	private static void records(int coins, int options, int level, int plays, int wins, int best) throws Exception
	{
		Host.set(PoolGame.class, "coins", coins);
		PoolGame.optionFlags = options;
		PoolGame.levelStates[2][5] = (byte) level;
		((byte[][]) Host.get(PoolGame.class, "playCounts"))[1][2] = (byte) plays;
		((byte[][]) Host.get(PoolGame.class, "winCounts"))[1][2] = (byte) wins;
		GameCanvas.fewestShots[20] = best;
	}

	@Test
	public void theRecordsSavedWhenTheMidletIsDestroyedAreThereAtTheNextStart() throws Exception
	{
		Host.start();
		records(4321, 1, 2, 7, 3, 9);
		MIDletBridge.getMIDletAccess(GameCanvas.pool).destroyApp(true);
		// Overwriting every value with something different before the restart means each check
		// below passes only if the start reloads the saved records.
		records(1000, 7, 0, 0, 0, 12);
		Host.start();
		assertEquals(4321, (int) Host.get(PoolGame.class, "coins"));
		assertEquals(1, PoolGame.optionFlags);
		assertEquals(2, PoolGame.levelStates[2][5]);
		assertEquals(7, ((byte[][]) Host.get(PoolGame.class, "playCounts"))[1][2]);
		assertEquals(3, ((byte[][]) Host.get(PoolGame.class, "winCounts"))[1][2]);
		assertEquals(9, GameCanvas.fewestShots[20]);
	}
}
