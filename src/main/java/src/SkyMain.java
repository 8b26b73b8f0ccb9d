package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SkyCanvas;

/**
 * The MIDlet: builds the game canvas once and shows it. The canvas runs its own thread and calls
 * notifyDestroyed when the player picks Exit.
 */
public final class SkyMain extends MIDlet
{
	public SkyCanvas canvas;

	protected void startApp()
	{
		// startApp runs again after a pause; the check keeps the one canvas and its thread.
		if (this.canvas == null)
		{
			this.canvas = new SkyCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
