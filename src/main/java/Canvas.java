/**
 * Base for screens the application draws itself. Activation runs the base activation, calls
 * onEnter, then starts a thread that asks the engine to replay keys, so replay begins only after
 * onEnter returns. Repaint requests go straight to the engine as rectangles.
 */
public abstract class Canvas extends Screen
{
	protected Canvas()
	{
	}

	final void activate(Display display)
	{
		super.activate(display);
		onEnter();
		Runnable keyRunnable = new Runnable()
		{
			public void run()
			{
				Display.getEngine().replayKeys();
			}
		};
		new Thread(keyRunnable, "Key Playback").start();
	}

	final void deactivate()
	{
		super.deactivate();
		onLeave();
	}

	public int mapKey(int key)
	{

		int gameKey = 0;
		// Several codes share an action, e.g. -4 and 4 both give 5. Any unlisted code gives 0.
		switch (key)
		{
		case -8:
		case 8:
			gameKey = 9;
			break;
		case -5:
			gameKey = 8;
			break;
		case -4:
		case 4:
			gameKey = 5;
			break;
		case -3:
			gameKey = 2;
			break;
		case -2:
			gameKey = 6;
			break;
		case -1:
		case 1:
			gameKey = 1;
			break;
		}
		return gameKey;
	}

	protected void onKeyPressed(int keyCode)
	{
	}

	protected void onKeyReleased(int keyCode)
	{
	}

	public final void repaintRegion(int x, int y, int width, int height)
	{
		Display.getEngine().repaint(x, y, width, height);
	}

	public final void repaintAll()
	{
		repaintRegion(0, 0, getScreenWidth(), getScreenHeight());
	}

	protected void onEnter()
	{
	}

	protected void onLeave()
	{
	}

	protected abstract void draw(Painter painter);
}
