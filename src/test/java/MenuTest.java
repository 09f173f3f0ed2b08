/*
 * Walks the menu screens by key and checks PoolGame.screenId after each step. All tests share one
 * MIDlet started once, with no reset between them, so each test returns to screen 0 for the next.
 * One test reads the formatted stake strings back out of PoolGame.menuData, and tests that change
 * coins restore them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	private static void at(int screen)
	{
		assertEquals(screen, PoolGame.screenId);
	}

	@Test
	public void everyMenuOpensAndBackReturns() throws Exception
	{
		Host.keys(Host.FIRE);
		at(1); // game mode
		// Row 2 of the game-mode list is two players, as Host.match numbers the rows.
		Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
		at(11); // two players: the game types
		Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
		at(12); // practice: the game types
		Host.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		at(0);
		Host.keys(Host.DOWN, Host.FIRE);
		at(16); // options
		Host.keys(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.FIRE);
		at(13); // help
		// UP from the top row wraps to Exit, the same path Host.exit takes.
		Host.keys(Host.RIGHT_SOFT, Host.UP, Host.FIRE);
		at(14); // exit asks first; No stays
		Host.keys(Host.DOWN, Host.FIRE);
		at(0);
		assertEquals(2, GameCanvas.appState);
	}

	@Test
	public void careerScreensFollowTheLevelChosen() throws Exception
	{
		Host.keys(Host.FIRE, Host.DOWN, Host.FIRE);
		at(2); // location
		Host.keys(Host.FIRE);
		at(3); // London's pyramid: level 0 is a challenge
		// RIGHT lowers selectedLevel and LEFT raises it, as Host.career uses them.
		while (PoolGame.selectedLevel > 0)
			Host.keys(Host.RIGHT);
		Host.keys(Host.FIRE);
		at(4);
		Host.keys(Host.RIGHT_SOFT, Host.LEFT, Host.FIRE);
		at(5); // level 1 is a match: the taunt, then the stake
		Host.keys(Host.FIRE);
		at(6);
		// From level 1, three LEFTs reach level 4.
		Host.keys(Host.RIGHT_SOFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.FIRE);
		at(7); // level 4 is locked
		Host.keys(Host.FIRE);
		at(3);
		int coins = Host.get(PoolGame.class, "coins");
		// At 150 coins, screen 8 takes the place of the taunt.
		Host.set(PoolGame.class, "coins", 150);
		Host.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE);
		at(8); // level 1 is a match, and 150 coins are too few
		Host.set(PoolGame.class, "coins", coins);
		Host.keys(Host.FIRE);
		at(3);
		// Backs out through the location screen and the game menu to the main menu.
		Host.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		at(0);
	}

	/** A string PoolGame has stored in menuData: its length, then what writeUTF wrote. */
	private static String stored(int table, int index) throws Exception
	{
		int offset = (Integer) Host.call(PoolGame.class, "getLocalizedOffset", table, index);
		// Skipping the two bytes of PoolGame's own length lets readUTF read writeUTF's length and
		// bytes; 64 bytes is more than these strings need.
		return new DataInputStream(new ByteArrayInputStream(PoolGame.menuData, offset + 2, 64)).readUTF();
	}

	@Test
	public void theStakesKeepTheirDollarAndTheStringStoredAfterThem() throws Exception
	{
		int coins = Host.get(PoolGame.class, "coins");
		// A huge balance makes every stake affordable, so all the stake strings are written.
		Host.set(PoolGame.class, "coins", 9999999);
		// A second visit builds the stake strings again, so any damage to the bytes that follow
		// them in menuData would show.
		for (int visit = 0; visit < 2; visit++)
		{
			Host.keys(Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE);
			while (PoolGame.selectedLevel != 1)
				Host.keys(PoolGame.selectedLevel < 1 ? Host.LEFT : Host.RIGHT);
			Host.keys(Host.FIRE, Host.FIRE);
			at(6);
			Host.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		}
		assertEquals("$1249975", stored(6, 0));
		assertEquals("$4999975", stored(6, 2));
		// The opponent's name, stored after the stakes, must still match the game's own lookup.
		assertEquals(Host.call(PoolGame.class, "getLocalizedString", 3, 0), stored(3, 0)); // the opponent's name
		Host.set(PoolGame.class, "coins", coins);
		at(0);
	}

	@Test
	public void helpShowsSixTextsThatPage() throws Exception
	{
		Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
		for (int row = 0; row < 6; row++)
		{
			at(13);
			for (int i = 0; i < row; i++)
				Host.keys(Host.DOWN);
			Host.keys(Host.FIRE);
			at(15);
			assertEquals(Host.call(PoolGame.class, "getMenuString", 46 + row), (String) Host.get(PoolGame.class, "messageText"));
			// Row 3's text is long enough to scroll: DOWN moves firstVisibleLine past 0, and UP
			// brings it back.
			if (row == 3)
			{
				Host.keys(Host.DOWN);
				assertTrue((int) Host.get(PoolGame.class, "firstVisibleLine") > 0);
				Host.keys(Host.UP);
				assertEquals(0, (int) Host.get(PoolGame.class, "firstVisibleLine"));
			}
			Host.keys(Host.RIGHT_SOFT);
		}
		Host.keys(Host.RIGHT_SOFT);
		at(0);
	}
}
