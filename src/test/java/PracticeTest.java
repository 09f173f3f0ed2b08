import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PracticeTest
{
	static int heading() throws Exception
	{
		return Host.get(GameCanvas.class, "heading");
	}

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	@Test
	public void aPracticeBreakAimsSpinsChargesAndSendsTheBallsRolling() throws Exception
	{
		Host.keys(Host.FIRE, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE);
		Host.waitFor(() -> GameCanvas.appState == 4 && GameCanvas.state == 26);
		assertEquals(3, GameCanvas.gameMode);
		int onTable = 0;
		for (int[] ball : Host.balls())
			onTable += ball[21];
		assertEquals(16, onTable);

		Host.keys(Host.FIRE); // "break": the cue ball is placed in the D
		Host.waitFor(() -> GameCanvas.state == 11);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 3);
		assertEquals(0, heading()); // straight up the table at the rack

		Host.hold(Host.RIGHT, 300);
		int turned = heading();
		assertTrue(turned > 0 && turned < 128);
		Host.hold(Host.LEFT, 300);
		assertTrue(((turned - heading()) & 511) > 0);
		Host.set(GameCanvas.class, "heading", 0); // back on the rack, as exactly as a test can aim

		assertEquals(0, (int) Host.get(GameCanvas.class, "pathLength"));
		Host.keys(Host.STAR); // the aim line's trace
		Host.waitFor(() -> (Integer) Host.get(GameCanvas.class, "pathLength") >= 2);

		Host.keys(Host.FIRE);
		assertEquals(4, GameCanvas.state); // the spin point
		Host.hold(Host.UP, 100);
		assertTrue((int) Host.get(GameCanvas.class, "spinY") > 0);
		int[] rack = new int[16];
		for (int i = 0; i < 16; i++)
			rack[i] = Host.balls()[i][1];
		Host.keys(Host.FIRE, Host.FIRE);
		assertEquals(6, GameCanvas.state); // the power charges
		Thread.sleep(700);
		Host.keys(Host.FIRE);
		Host.waitFor(() -> GameCanvas.state == 12);
		Host.waitFor(() -> GameCanvas.state == 3);
		assertNotEquals(-100 << 16, Host.balls()[0][1]);
		int moved = 0;
		for (int i = 1; i < 16; i++)
			if (Host.balls()[i][21] == 0 || Host.balls()[i][1] != rack[i])
				moved++;
		assertTrue(moved > 0); // the cue ball broke the rack
	}

	/** A face cut at the near plane can leave a triangle or quad wholly above the screen: it is drawn, and the drawing ends. */
	@Test(timeout = 10000)
	public void shapesAboveTheScreenAreLeftBehind() throws Exception
	{
		Graphics g = Image.createImage(176, 220).getGraphics();
		Class<?>[] types = new Class<?>[10];
		java.util.Arrays.fill(types, int.class);
		types[0] = Graphics.class;
		Method quad = GameCanvas.class.getDeclaredMethod("fillQuadCached", types);
		Method triangle = GameCanvas.class.getDeclaredMethod("fillTriangle", java.util.Arrays.copyOf(types, 8));
		quad.setAccessible(true);
		triangle.setAccessible(true);
		Host.onEventThread(() -> {
			try
			{
				triangle.invoke(null, g, 10, -30, 40, -20, 20, -5, 255);
				quad.invoke(null, g, 10, -30, 40, -30, 40, -5, 10, -5, 255);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}
}
