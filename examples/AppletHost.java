import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stand-in for an applet viewer (none runs on current Java): a Frame that holds StartApplet, calls
 * init and start, and stop and destroy when it is closed; then it ends the VM, as a viewer does
 * (the sequencer's threads would keep it running).
 * Run from the repository root after the build: java -cp target/classes examples/AppletHost.java
 */
public class AppletHost {
    public static void main(String[] args) {
        final StartApplet applet = new StartApplet();
        final Frame frame = new Frame("Applet host");
        frame.add(applet);
        applet.init();
        applet.start();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
