import java.awt.Frame;
import java.io.File;

/**
 * Desktop start: the game in the emulator window.
 */
public class Main {
    public static void main(String[] args) {
        boolean big = false;
        boolean center = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-big")) {
                big = true;
            } else if (args[i].equals("-center")) {
                center = true;
            } else if (args[i].startsWith("-speed=") || args[i].equals("-record") || args[i].equals("-play")) {
                System.out.println(args[i] + " needs the emulator extensions project named in the help window (F1); ignored");
            }
        }
        new File("temp").mkdirs();
        GameCanvas game = new GameCanvas();
        Frame frame = game.getFrame();
        if (big) {
            // Display reads this while it loads the skin; its loading needs the AppWindow instance,
            // so the emulator canvas is made again, as StartApplet does.
            Display.doubled = true;
            Display.init();
            frame.removeAll();
            frame.add(Display.getEngine());
        }
        game.start();
        frame.pack();
        if (center) {
            frame.setLocationRelativeTo(null);
        }
        frame.setVisible(true);
        Display.getEngine().requestFocus();
    }
}
