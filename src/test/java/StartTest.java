/*
 * Launches the game, checks app state 0 at once, then waits for app state 2 on screen 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsTheLogoThenTheMainMenu() throws Exception
	{
		Host.launch();
		assertEquals(0, GameCanvas.appState);
		Host.waitFor(() -> GameCanvas.appState == 2 && PoolGame.screenId == 0);
	}
}
