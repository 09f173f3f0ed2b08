/*
 * Runs the game as a MIDlet: the constructor builds the canvas, startApp shows and starts it,
 * pauseApp flags a pause and redraw, and exit or destroyApp stops the canvas and saves records
 * when a game exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pool2 extends MIDlet
{
	public GameCanvas gCanvas;
	public Display display;

	public Pool2()
	{
		Runtime.getRuntime().gc();
		gCanvas = new GameCanvas(this);
	}

	public final void startApp()
	{
		display = Display.getDisplay(this);
		if(gCanvas != null)
		{
			display.setCurrent(gCanvas);
			gCanvas.start();
		}
	}

	public final void pauseApp()
	{
		if(gCanvas != null)
		{
			GameCanvas.pauseRequested = true;
			GameCanvas.redraw = true;
			if(GameCanvas.poolGame != null)
			{
				PoolGame.repaintTicks = 10;
			}
		}
	}

	public final void exit()
	{
		// Cleanup runs before notifyDestroyed, so records are saved while the MIDlet still exists.
		destroyApp(true);
		notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional)
	{
		if(gCanvas != null)
		{
			GameCanvas.stop();
		}
		if(gCanvas != null)
		{
			if(GameCanvas.poolGame != null)
				PoolGame.saveRecords();
		}
	}
}
