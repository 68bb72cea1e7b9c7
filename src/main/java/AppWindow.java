/*
 * Base class for the desktop player window. It owns one AWT Frame holding the display engine and
 * routes start, pause and destroy to subclass hooks, printing any PlayerException instead of
 * passing it on. The constructor publishes the newest instance through getInstance, and closing
 * the window runs doDestroy(true) and then shutdown. The exiting flag, set from outside, decides
 * whether shutdown saves record stores and ends the JVM. loadProperties fills the settings that
 * getSetting reads, so it has to run before any setting is looked up.
 */
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class AppWindow {
    /**
     * Each constructor call sets this, so getInstance returns the most recently created window.
     */
    private static AppWindow instance;
    private Frame frame;
    private Properties properties = new Properties();
    private BufferedWriter log;
    /**
     * Marks the start of the interval that the next key event logs; it begins at creation time.
     */
    private long lastLogTime = System.currentTimeMillis();
    /**
     * When true, shutdown neither saves record stores nor calls System.exit.
     */
    private boolean exiting = false;
    private boolean repaintPending = false;
    private boolean closing = false;

    protected abstract void doStart() throws PlayerException;

    protected abstract void doPause();

    protected abstract void doDestroy(boolean unconditional) throws PlayerException;

    protected AppWindow() {
        instance = this;
        frame = new Frame("Universomo Player") {
            // Calling paint directly skips the background clear done by the default update, so
            // each repaint draws over the previous frame.
            public void update(Graphics g) {
                super.paint(g);
            }
        };
        frame.add(Display.getEngine());
        WindowAdapter windowAdapter = new WindowAdapter() {
            // The application is destroyed before shutdown. If that fails, the error is printed
            // and shutdown still runs.
            public void windowClosing(WindowEvent e) {
                try {
                    doDestroy(true);
                } catch (PlayerException ex) {
                    ex.printStackTrace();
                }
                shutdown();
            }
        };
        frame.addWindowListener(windowAdapter);
    }

    public final void shutdown() {
        // This is set first, so isClosing already reports true while the log, record stores and
        // display are being torn down.
        closing = true;
        closeLog();
        if (!isExiting()) {
            RecordStore.saveAll();
        }
        Display.getEngine().pauseDisplay();
        frame.dispose();
        // System.exit comes last, after the frame is disposed, and only outside exiting mode.
        if (!isExiting()) {
            System.exit(0);
        }
    }

    public final String getSetting(String key) {
        return properties.getProperty(key);
    }

    public static AppWindow getInstance() {
        return instance;
    }

    public void start() {
        try {
            doStart();
        } catch (PlayerException ex) {
            ex.printStackTrace();
        }
    }

    public void pause() {
        doPause();
    }

    public void destroy(boolean unconditional) {
        try {
            doDestroy(unconditional);
        } catch (PlayerException ex) {
            ex.printStackTrace();
        }
    }

    public void loadProperties() {
        // The bundled applet.properties resource comes first. An IOException while loading it
        // falls through to the build-file search below, and any entries already loaded are kept.
        InputStream resource = getClass().getResourceAsStream("applet.properties");
        if (resource != null) {
            try {
                DataInputStream dataInput = new DataInputStream(resource);
                properties.load(dataInput);
                dataInput.close();
                return;
            } catch (IOException ignored) {
            }
        }
        // Fall back to the build properties of a development checkout
        String s = getClass().getResource("Main.class").getFile();
        // This takes the path segment right after "output/". For a class file at
        // .../output/demo/classes/Main.class, output is "demo/classes/Main.class" and outputName
        // is "demo", so output/demo/build.properties is tried.
        String output = s.substring(s.indexOf("output/") + 7);
        String outputName = output.substring(0, output.indexOf("/"));
        File buildFile = new File(new StringBuffer().append("output/").append(outputName).append("/build.properties").toString());
        // Only the first existing file among output/<name>, temp and ../temp is read. A failed
        // read is reported, and the method returns without trying the next candidate.
        if (buildFile.exists()) {
            System.out.println(new StringBuffer().append("Reading build properties from: ").append(buildFile.getAbsolutePath()).toString());
            try {
                FileInputStream fileInput = new FileInputStream(buildFile);
                try {
                    properties.load(fileInput);
                } finally {
                    fileInput.close();
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Could not read build properties from: ").append(buildFile.getAbsolutePath()).append(" (").append(ex).append(")").toString());
            }
            return;
        }
        buildFile = new File("temp/build.properties");
        if (buildFile.exists()) {
            System.out.println(new StringBuffer().append("Reading build properties from: ").append(buildFile.getAbsolutePath()).toString());
            try {
                FileInputStream fileInput = new FileInputStream(buildFile);
                try {
                    properties.load(fileInput);
                } finally {
                    fileInput.close();
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Could not read build properties from: ").append(buildFile.getAbsolutePath()).append(" (").append(ex).append(")").toString());
            }
            return;
        }
        buildFile = new File("../temp/build.properties");
        if (buildFile.exists()) {
            System.out.println(new StringBuffer().append("Reading build properties from: ").append(buildFile.getAbsolutePath()).toString());
            try {
                FileInputStream fileInput = new FileInputStream(buildFile);
                try {
                    properties.load(fileInput);
                } finally {
                    fileInput.close();
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Could not read build properties from: ").append(buildFile.getAbsolutePath()).append(" (").append(ex).append(")").toString());
            }
        } else {
            // The message names only the last path tried.
            System.out.println(new StringBuffer().append("Property file not found:").append(buildFile.getAbsolutePath()).toString());
        }
    }

    /**
     * Writes "delta = keyCode,keyChar". A press logs the time since the last event as a positive
     * number and a release as a negative one. For example, 250 ms after the previous event gives
     * "250" or "-250".
     */
    public void logEvent(int keyCode, char keyChar, boolean isPress) {
        long currentTime = System.currentTimeMillis();
        if (log != null) {
            try {
                long timeDelta = isPress ? currentTime - lastLogTime : lastLogTime - currentTime;
                log.write(new StringBuffer().append(timeDelta).append(" = ").append(keyCode).append(",").append((int) keyChar).toString());
                log.newLine();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Dropping the writer after a failed write makes later events skip logging instead
                // of failing again.
                log = null;
            }
        }
        // This is updated even when no log is open, so each logged delta is measured from the
        // previous key event.
        lastLogTime = currentTime;
    }

    public Frame getFrame() {
        return frame;
    }

    public void requestRepaint() {
        // The flag is set before the engine repaint is requested, so a paint triggered by this
        // call already sees it pending.
        repaintPending = true;
        Display.getEngine().repaint();
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isRepaintPending() {
        return repaintPending;
    }

    public boolean isExiting() {
        return exiting;
    }

    public void setExiting(boolean exit) {
        exiting = exit;
    }

    private void closeLog() {
        // Close errors are swallowed so that shutdown goes on to the record-store save and frame
        // disposal.
        if (log != null) {
            try {
                log.close();
            } catch (IOException ignored) {
            }
        }
    }
}
