/**
 * Holds screen size, soft-key font, bar colours and mode flags, which loadSettings fills once from
 * AppWindow settings. Each instance keeps only its active flag, listener and two soft-key labels.
 * Display sets the doubled flag before it activates a screen. paint draws the soft-key bar in a
 * strip one font height tall just below the screen area, and widens the clip so the strip is
 * drawn.
 */
public abstract class Screen
{
	// Dimensions
	private static int screenWidth;
	/**
	 * These are static, so every screen shares one size, font and flag set. setDoubled on any
	 * instance changes it for all.
	 */
	private static int screenHeight;

	// Font and colors
	private static TextFont font;
	private static int barColor;
	private static int shadowColor;
	private static int highlightColor;

	// Boolean flags
	private static boolean fullScreen = true;
	private static boolean legacyDevice = false;
	private static boolean repaintChain = false;
	private static boolean doubled = false;
	private static boolean landscapeSwitch = false;
	private boolean active;
	protected SceneListener listener;
	protected TextHolder leftSoftKey;
	protected TextHolder rightSoftKey;

	Screen()
	{
	}

	public boolean isFullScreen()
	{
		return fullScreen;
	}

	public boolean isRepaintChain()
	{
		return repaintChain;
	}

	public boolean isDoubled()
	{
		return doubled;
	}

	public void setDoubled(boolean doubled)
	{
		Screen.doubled = doubled;
	}

	public boolean isLandscape()
	{
		return landscapeSwitch;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	void setScreenWidth(int width)
	{
		screenWidth = width;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	void setScreenHeight(int height)
	{
		screenHeight = height;
	}

	protected void onResize(int width, int height)
	{
	}

	void deactivate()
	{
		active = false;
	}

	void activate(Display display)
	{
		active = true;
	}

	void paint(Painter g)
	{
		g.setFont(font);
		int fontHeight = font.getHeight();
		int width = screenWidth;
		int height = screenHeight;
		g.getGraphics().setClip(0, 0, getScreenWidth(), getScreenHeight() + fontHeight);
		g.setColor(highlightColor);
		g.fillRect(0, height, width - 1, fontHeight);
		g.setColor(shadowColor);
		g.drawRect(0, height, width - 1, fontHeight);
		g.setColor(barColor);
		if (leftSoftKey != null)
		{
			g.drawText(leftSoftKey.getText(), 2, height, 16);
		}
		if (rightSoftKey != null)
		{
			String s = rightSoftKey.getText();
			// This right-aligns the label with a 2-pixel margin, e.g. width 176 and label width 40
			// give x 134.
			g.drawText(s, width - font.stringWidth(s) - 2, height, 16);
		}
	}

	static void loadSettings()
	{
		screenWidth = Integer.parseInt(AppWindow.getInstance().getSetting("screen-width"));
		screenHeight = Integer.parseInt(AppWindow.getInstance().getSetting("screen-height"));

		if ("true".equals(AppWindow.getInstance().getSetting("runtime-layout-landscape-switch")))
		{
			landscapeSwitch = true;
		}

		font = TextFont.get(0, 1, 0);
		font.setUseExtra(false);
		barColor = 0x000000;
		shadowColor = 0xAAAAAA;
		highlightColor = 0xFFFFFF;

		fullScreen = AppWindow.getInstance().getSetting("flag[full-screen]").equals("true");

		boolean t610 = AppWindow.getInstance().getSetting("device").equals("se-t610");
		boolean z600 = AppWindow.getInstance().getSetting("device").equals("se-z600");
		boolean z600Command = AppWindow.getInstance().getSetting("command-support").equals("z600");
		// The legacy flag is set when the device is either named model or when command support
		// names z600.
		legacyDevice = t610 || z600 || z600Command;

		String s = AppWindow.getInstance().getSetting("variation[control]");
		// axis[control] is the fallback when variation[control] is absent. repaintChain is true
		// only for the exact value "repaint-chain".
		if (s == null)
		{
			s = AppWindow.getInstance().getSetting("axis[control]");
		}
		repaintChain = s.equals("repaint-chain");
	}
}
