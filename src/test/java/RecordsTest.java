import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsTest
{
	@Test
	public void theRecordsSavedWhenTheMidletIsDestroyedAreThereAtTheNextStart() throws Exception
	{
		Host.start();
		Host.set(PoolGame.class, "coins", 4321);
		PoolGame.optionFlags = 1;
		PoolGame.cupStates[2][5] = 2;
		((byte[][]) Host.get(PoolGame.class, "playCounts"))[1][2] = 7;
		((byte[][]) Host.get(PoolGame.class, "winCounts"))[1][2] = 3;
		GameCanvas.levelSizes[20] = 9;
		MIDletBridge.getMIDletAccess(GameCanvas.pool).destroyApp(true);

		Host.set(PoolGame.class, "coins", 1000);
		PoolGame.optionFlags = 7;
		PoolGame.cupStates[2][5] = 0;
		((byte[][]) Host.get(PoolGame.class, "playCounts"))[1][2] = 0;
		((byte[][]) Host.get(PoolGame.class, "winCounts"))[1][2] = 0;
		GameCanvas.levelSizes[20] = 12;
		Host.start();
		assertEquals(4321, (int) Host.get(PoolGame.class, "coins"));
		assertEquals(1, PoolGame.optionFlags);
		assertEquals(2, PoolGame.cupStates[2][5]);
		assertEquals(7, ((byte[][]) Host.get(PoolGame.class, "playCounts"))[1][2]);
		assertEquals(3, ((byte[][]) Host.get(PoolGame.class, "winCounts"))[1][2]);
		assertEquals(9, GameCanvas.levelSizes[20]);
	}
}
