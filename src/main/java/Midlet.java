/*
 * Creates one game canvas on first start, shows it and runs it on its own thread, then forwards
 * each resume and pause to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	public static Midlet instance;
	public static GameCanvas canvas;
	
	public Midlet()
	{
		instance = this;
	}
	
	public void startApp()
	{
		// startApp also runs again after a pause, so this check keeps a second canvas and thread
		// from being created.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		canvas.showNotify();
	}
	
	public void pauseApp()
	{
		notifyPaused();
		canvas.hideNotify();
	}
	
	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}
}
