/*
 * Keeps one Display per AppWindow in a static table, plus a single emulator canvas that is built
 * with its device skin when the class loads. setScreen queues the switch on the AWT event thread,
 * where applyScreen deactivates the old screen and activates the new one. reset clears the engine,
 * so getEngine returns null until init runs again.
 */
import java.awt.EventQueue;
import java.util.Hashtable;
import java.util.List;

public class Display
{
	private static Hashtable instances = new Hashtable();
	private AppWindow owner;
	private Screen currentScreen;
	private List keyScript;

	static boolean doubled;
	private static EmulatorCanvas engine = null;

	static
	{
		init();
	}

	public static void reset()
	{
		engine = null;
	}

	public static void init()
	{
		engine = new EmulatorCanvas();

		try
		{
			engine.loadDeviceSkin();
		}
		catch (Exception e)
		{
			// A skin failure is only printed, and the engine stays in use.
			e.printStackTrace();
		}
	}

	private Display(AppWindow owner)
	{
		this.owner = owner;
	}

	public static EmulatorCanvas getEngine()
	{
		return engine;
	}

	public Screen getCurrentScreen()
	{
		return currentScreen;
	}

	public static Display getDisplay(AppWindow owner)
	{
		Display display = (Display) instances.get(owner);
		if (display == null)
		{
			display = new Display(owner);
			instances.put(owner, display);
		}
		return display;
	}

	public void setScreen(final Screen screen)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				applyScreen(screen);
			}
		});
	}

	final void applyScreen(Screen screen)
	{
		if (currentScreen != null)
		{
			currentScreen.deactivate();
		}
		currentScreen = screen;
		if (currentScreen != null)
		{
			// The key script and the doubled flag are set before activate runs.
			getEngine().playKeyScript(keyScript);
			currentScreen.setDoubled(doubled);
			currentScreen.activate(this);
		}
	}

	/**
	 * @return whether the screen is drawn at twice its size
	 */
	public static boolean isDoubled()
	{
		return doubled;
	}
}
