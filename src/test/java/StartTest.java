/*
 * Calls Main.main once before any test runs, then paints the emulator into an image the size of
 * the skin. The painting runs on the AWT event thread, and invokeAndWait blocks until the frame
 * exists. The tests read the window and display statics, sample pixels of that painted frame, and
 * feed key and pointer events to EmulatorCanvas on the event thread. They then read
 * GameCanvas.keyState bits.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop start: Main opens the emulator with the game, and the emulator's keys reach it.
 */
public class StartTest {
    /**
     * The array has one element so the anonymous Runnable can hand the painted frame back to the
     * static test code.
     */
    static final BufferedImage[] frame = new BufferedImage[1];

    @BeforeClass
    public static void start() throws Exception {
        Main.main(new String[0]);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new BufferedImage(EmulatorCanvas.skinWidth, EmulatorCanvas.skinHeight, BufferedImage.TYPE_INT_RGB);
                Display.getEngine().paint(frame[0].getGraphics());
            }
        });
    }

    private static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    @Test
    public void mainShowsTheGameScreenWithTheIntroInTheSkin() {
        assertTrue(AppWindow.getInstance() instanceof GameCanvas);
        assertTrue(Display.getDisplay(AppWindow.getInstance()).getCurrentScreen() instanceof GameScreen);
        assertTrue(AppWindow.getInstance().getFrame().isShowing());
        assertEquals(GameCanvas.PAGE_INTRO, GameCanvas.pageKind);
        // the page background inside the display, the skin outside it
        assertEquals(0x101020, frame[0].getRGB(EmulatorCanvas.displayX + 172, EmulatorCanvas.displayY + 100) & 0xFFFFFF);
        assertEquals(0x2B2F3A, frame[0].getRGB(EmulatorCanvas.displayX - 8, EmulatorCanvas.displayY + 100) & 0xFFFFFF);
    }

    @Test
    public void emulatorKeysAndSkinButtonsReachTheGame() throws Exception {
        final EmulatorCanvas emulator = Display.getEngine();
        // The snapshots are taken inside the event-thread Runnable, and the assertions run
        // afterwards on the test thread.
        final int[] seen = new int[6];
        onEventThread(new Runnable() {
            public void run() {
                emulator.handleKeyDown(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
                seen[0] = GameCanvas.keyState;
                emulator.handleKeyUp(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
                seen[1] = GameCanvas.keyState;
                emulator.handleKeyDown(KeyEvent.VK_B, 'b');
                seen[2] = GameCanvas.keyState;
                emulator.handleKeyUp(KeyEvent.VK_B, 'b');
                emulator.handleKeyDown(KeyEvent.VK_ENTER, '\n');
                seen[3] = GameCanvas.keyState;
                emulator.handleKeyUp(KeyEvent.VK_ENTER, '\n');
                // the FIRE button of the skin
                emulator.handlePointerPress(40, 340);
                seen[4] = GameCanvas.keyState;
                emulator.handlePointerRelease();
                seen[5] = GameCanvas.keyState;
            }
        });
        // Right arrow sets bit 2, B sets 32, Enter sets 64 and the skin FIRE button at (40, 340)
        // sets 16. Releasing right and releasing the pointer clear their bits again.
        assertEquals(2, seen[0] & 2);
        assertEquals(0, seen[1] & 2);
        assertEquals(32, seen[2] & 32);
        assertEquals(64, seen[3] & 64);
        assertEquals(16, seen[4] & 16);
        assertEquals(0, seen[5] & 16);
    }

    @Test
    public void aSkinImageFlushedAfterOthersAreLoadedDecodesItsOwnBytes() throws Exception {
        // Another image is loaded after the skin, and then the skin's image is flushed. The
        // rewrapped width of 216 shows that the skin's own bytes are decoded again, not those of
        // the image loaded last.
        Bitmap skin = Bitmap.load("/emulator/176x208-b/skin.png");
        Bitmap.load("/emulator/176x208-b/a.png");
        skin.getImage().flush();
        assertEquals(216, Bitmap.wrap(skin.getImage(), false).getWidth());
    }
}
