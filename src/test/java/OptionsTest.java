/*
 * Changes two options from the default 7 to 1, exits through the main menu so the records are
 * written, resets the field to 7, restarts, and expects 1 again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest
{
	@Test
	public void optionsSwitchAndExitSavesThemForTheNextStart() throws Exception
	{
		Host.start();
		assertEquals(7, PoolGame.optionFlags); // the aim line and the hint start off
		Host.keys(Host.DOWN, Host.FIRE, Host.RIGHT, Host.DOWN, Host.RIGHT, Host.DOWN, Host.FIRE);
		assertEquals(0, PoolGame.screenId);
		assertEquals(1, PoolGame.optionFlags);

		Host.exit();
		assertEquals(7, GameCanvas.appState);
		Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Pool2));

		// Without this reset, the value left in memory could pass the check below.
		PoolGame.optionFlags = 7;
		Host.start();
		assertEquals(1, PoolGame.optionFlags);
	}
}
