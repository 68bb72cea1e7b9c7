/*
 * Applet entry point that hosts the display engine and enforces a five-minute play limit. The
 * first init creates a GameCanvas as the engine and marks it exiting, so its shutdown skips saving
 * and System.exit; later inits re-initialise the Display instead. Every lifecycle method holds
 * lock. A Timer requests a repaint when the remaining time runs out.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;

public class StartApplet extends Applet {
    private static AppWindow engine;
    private static int elapsedMillis;
    private static int startMillis;
    private Timer timer;
    static boolean firstLaunch = true;
    static Object lock = new Object();

    public void update(Graphics g) {
        paint(g);
    }

    public void init() {
        synchronized (lock) {
            setBackground(Color.white);
            if (engine == null) {
                engine = new GameCanvas();
                AppWindow.getInstance().setExiting(true);
            } else {
                Display.init();
                firstLaunch = false;
            }
            // Five-minute limit, minus the time already played in earlier sessions
            if (300000 - elapsedMillis <= 0) {
                engine.requestRepaint();
            } else if (engine.isClosing()) {
                engine.requestRepaint();
                Display.getEngine().syncPaused();
            } else {
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        StartApplet.getEngine().requestRepaint();
                    }
                };
                // The delay is the remaining budget, for example 300000 - 120000 = 180000 ms.
                timer.schedule(task, 300000 - elapsedMillis);
            }
            add(Display.getEngine());
        }
    }

    public void start() {
        synchronized (lock) {
            engine.start();
            startMillis = (int) System.currentTimeMillis();
            Display.getEngine().repaint();
        }
    }

    public void stop() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
            }
            long currentTime = System.currentTimeMillis();
            // Milliseconds between start and stop, truncated to int; init subtracts this from the
            // 300000 ms budget.
            elapsedMillis = (int) currentTime - startMillis;
            engine.pause();
            firstLaunch = true;
        }
    }

    public void destroy() {
        synchronized (lock) {
            // The Display is reset unless an init has reused the existing engine since the last
            // stop.
            if (firstLaunch) {
                Display.reset();
            }
        }
    }

    static AppWindow getEngine() {
        return engine;
    }
}
