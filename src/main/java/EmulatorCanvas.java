import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class EmulatorCanvas extends Component
implements KeyListener {
    
    static int skinWidth;
    static int skinHeight;
    static int displayX;
    static int displayY;
    
    Image screenImage;
    
    private Bitmap skinImage;
    private Bitmap hintsImage;
    private Bitmap expiredImage;
    private Bitmap endImage;
        
    private static Painter painter;
    boolean focused;
    
    private Vector keyRegions = new Vector();
    private Button pressedRegion;
    private Properties skinProperties = new Properties();
    private List keyTimes;
    private List keyCodes;
    private List keyChars;
    
    private int softKey1Code;
    private int softKey2Code;
    private long captureStart;
    private long lastCaptureTime;
    private Frame helpFrame;
    private boolean paused = false;
    
    EmulatorCanvas() {
        AppWindow.getInstance().loadProperties();
        Screen.loadSettings();
        int softKey1 = Integer.parseInt(AppWindow.getInstance().getSetting("int[keycode-soft1]"));
        int softKey2 = Integer.parseInt(AppWindow.getInstance().getSetting("int[keycode-soft2]"));
        softKey1Code = softKey1;
        if (softKey1Code == 0) {
            softKey1Code = -6;
        }
        softKey2Code = softKey2;
        if (softKey2Code == 0) {
            softKey2Code = -7;
        }
        addKeyListener(this);
        addFocusListener(new FocusListener(){

            public void focusGained(FocusEvent e) {
                EmulatorCanvas.this.focused = true;
                if (EmulatorCanvas.this.screenImage != null) {
                    EmulatorCanvas.this.drawSkinLayers();
                    EmulatorCanvas.this.drawDisplay();
                    EmulatorCanvas.this.repaint();
                }
            }

            public void focusLost(FocusEvent e) {
                EmulatorCanvas.this.focused = false;
                if (EmulatorCanvas.this.screenImage != null) {
                    EmulatorCanvas.this.drawSkinLayers();
                    EmulatorCanvas.this.drawDisplay();
                    EmulatorCanvas.this.repaint();
                }
            }

        });
        addMouseListener(new MouseAdapter(){

            public void mousePressed(MouseEvent e) {
                EmulatorCanvas.this.handlePointerPress(e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e) {
                EmulatorCanvas.this.handlePointerRelease();
            }

        });
    }

    public Dimension getPreferredSize() {
        return new Dimension(skinWidth, skinHeight);
    }

    public Dimension getMinimumSize() {
        return new Dimension(skinWidth, skinHeight);
    }

    public Dimension getMaximumSize() {
        return new Dimension(skinWidth, skinHeight);
    }

    @Override
    public void update(Graphics g) {
    }

    @Override
    public void paint(Graphics g) {
        AppWindow app = AppWindow.getInstance();
        if (this.screenImage == null) {
            if (painter != null) {
                g.setClip(0, 0, 1024, 1024);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 1024, 1024);
            }
            this.screenImage = Bitmap.createBlank(skinWidth, skinHeight).getImage();
            painter = new Painter(this.screenImage.getGraphics());
            this.drawSkinLayers();
        }
        if (!app.isRepaintPending() && !app.isClosing()) {
            this.drawDisplay();
            if (Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isDoubled()) {
                g.setClip(0, 0, skinWidth * 2, skinHeight * 2);
                g.drawImage(this.screenImage, 0, 0, skinWidth * 2, skinHeight * 2, 0, 0, skinWidth, skinHeight, null);
            } else {
                g.setClip(0, 0, skinWidth, skinHeight);
                g.drawImage(this.screenImage, 0, 0, null);
            }
        } else if (app.isExiting()) {
            this.drawSkinLayers();
            if (!this.paused) {
                AppWindow.getInstance().destroy(true);
                if (this.expiredImage != null) {
                    painter.drawImage(this.expiredImage, displayX, displayY, 20);
                }
                final Timer endTimer = new Timer();
                endTimer.schedule(new TimerTask(){

                    @Override
                    public void run() {
                        EmulatorCanvas.this.paused = true;
                        EmulatorCanvas.this.repaint();
                        // one task a timer: its thread ends with it
                        endTimer.cancel();
                    }

                }, 5000L);
            } else if (this.endImage != null) {
                painter.drawImage(this.endImage, displayX, displayY, 20);
            }
            g.setClip(0, 0, skinWidth, skinHeight);
            g.drawImage(this.screenImage, 0, 0, null);
        }
    }

    public void syncPaused() {
        AppWindow app = AppWindow.getInstance();
        this.paused = app.isClosing();
        this.repaint();
    }

    public void pauseDisplay() {
        this.paused = true;
        this.repaint();
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    public void keyPressed(KeyEvent e) {
        this.handleKeyDown(e.getKeyCode(), e.getKeyChar());
    }

    public void keyReleased(KeyEvent e) {
        this.handleKeyUp(e.getKeyCode(), e.getKeyChar());
    }

    public void keyTyped(KeyEvent e) {
    }

    void handleKeyDown(int keyCode, char keyChar) {
        Button region = this.findRegionByCode(keyCode);
        if (region != null) {
            AppWindow.getInstance().logEvent(keyCode, keyChar, true);
            if (region.pressed) {
                return;
            }
            region.pressed = true;
            this.drawKeyRegion(region);
            this.onRegionPressed(region);
        } else {
            int code = this.mapKeyCode(keyCode, keyChar);
            if (code != Integer.MIN_VALUE) {
                AppWindow.getInstance().logEvent(keyCode, keyChar, true);
                ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onKeyPressed(code);
            }
            if (!AppWindow.getInstance().isExiting()) {
                if (code == 99) {
                    System.out.println("Starting game canvas screen capture...");
                    this.captureStart = System.currentTimeMillis();
                } else if (code == 104) {
                    System.out.println("Calling hideNotify");
                    ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onLeave();
                } else if (code == 103) {
                    System.out.println("Calling showNotify");
                    ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onEnter();
                } else if (code == 115) {
                    System.out.println("Calling invokeStartApp");
                    AppWindow.getInstance().start();
                } else if (code == 112) {
                    System.out.println("Calling invokePauseApp");
                    AppWindow.getInstance().pause();
                } else if (code == 100) {
                    System.out.println("Calling invokeDestroyApp(true)");
                    AppWindow.getInstance().destroy(true);
                } else if (code == 102) {
                    System.out.println("Calling invokeDestroyApp(false)");
                    AppWindow.getInstance().destroy(false);
                } else if (code == 108) {
                    if (Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isLandscape()) {
                        this.screenImage = null;
                        try {
                            if (Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth() < Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight()) {
                                System.out.println("Switching from portrait to landscape display mode");
                                int oldWidth = Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth();
                                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().setScreenWidth(Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight());
                                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().setScreenHeight(oldWidth);
                                this.loadCurrentSkin();
                            } else {
                                System.out.println("Switching from landscape to portrait display mode");
                                int oldWidth = Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth();
                                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().setScreenWidth(Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight());
                                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().setScreenHeight(oldWidth);
                                this.loadDeviceSkin();
                            }
                            Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().onResize(Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth(), Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight());
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("Cannot switch to landscape display mode (not supported by this build)");
                    }
                } else if (keyCode == 112) {
                    this.showHelpWindow();
                }
            }
        }
    }

    void handleKeyUp(int keyCode, char keyChar) {
        Button region = this.findRegionByCode(keyCode);
        if (region != null) {
            AppWindow.getInstance().logEvent(keyCode, keyChar, false);
            if (!region.pressed) {
                return;
            }
            region.pressed = false;
            this.drawKeyRegion(region);
            this.sendRegionRelease(region);
        } else {
            int code = this.mapKeyCode(keyCode, keyChar);
            if (code != Integer.MIN_VALUE) {
                AppWindow.getInstance().logEvent(keyCode, keyChar, false);
                ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onKeyReleased(code);
            }
        }
    }

    void handlePointerPress(int x, int y) {
        this.requestFocus();
        if (this.pressedRegion != null) {
            this.sendRegionRelease(this.pressedRegion);
        }
        if (Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isDoubled()) {
            x/=2;
            y/=2;
        }
        for (int i = 0; i < this.keyRegions.size(); ++i) {
            Button region = (Button)this.keyRegions.get(i);
            if (!region.contains(x, y)) continue;
            AppWindow.getInstance().logEvent(region.keyCode, '\u0000', true);
            this.pressedRegion = region;
            if (region.pressed) {
                return;
            }
            region.pressed = true;
            this.drawKeyRegion(region);
            this.onRegionPressed(region);
        }
    }

    void onRegionPressed(Button region) {
        int code = this.mapKeyCode(region.keyCode, '\u0000');
        ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onKeyPressed(code);
        if (!Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isFullScreen() || AppWindow.getInstance().getSetting("command-support").equals("dummy-softkeys")) {
            TextHolder label = this.bindingForCode(code);
            if (label != null) {
                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().listener.onChange(label, Display.getDisplay(AppWindow.getInstance()).getCurrentScreen());
            }
        }
    }

    void handlePointerRelease() {
        if (this.pressedRegion == null) {
            return;
        }
        if (this.pressedRegion.pressed) {
            AppWindow.getInstance().logEvent(this.pressedRegion.keyCode, '\u0000', false);
            this.pressedRegion.pressed = false;
            this.drawKeyRegion(this.pressedRegion);
            this.sendRegionRelease(this.pressedRegion);
        }
        this.pressedRegion = null;
    }

    void sendRegionRelease(Button region) {
        int code = this.mapKeyCode(region.keyCode, '\u0000');
        ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).onKeyReleased(code);
    }

    void playKeyScript(List scriptLines) {
        if (scriptLines != null) {
            Iterator<String> i = scriptLines.listIterator();
            while (i.hasNext()) {
                String line = i.next();
                int equalsPos = line.indexOf('=');
                int commaPos = line.indexOf(',');
                this.addKeyScriptEntry(Integer.parseInt(line.substring(0, equalsPos).trim()), Integer.parseInt(line.substring(equalsPos + 1, commaPos).trim()), (char)Integer.parseInt(line.substring(commaPos + 1, line.length()).trim()));
            }
        }
    }

    void replayKeys() {
        try {
            if (this.keyTimes == null || this.keyCodes == null) return;
            Iterator<Integer> times = this.keyTimes.listIterator();
            Iterator<Integer> codes = this.keyCodes.listIterator();
            Iterator<Character> chars = this.keyChars.listIterator();
            while (times.hasNext() && codes.hasNext() && chars.hasNext()) {
                boolean isPress = true;
                int delay = times.next();
                // a negative delay marks a key release
                if (delay < 0) {
                    isPress = false;
                    delay = -delay;
                }
                final int keyCode = codes.next();
                final char keyChar = chars.next().charValue();
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e) {}
                if (isPress) {
                    SwingUtilities.invokeLater(new Runnable(){

                        public void run() {
                            EmulatorCanvas.this.handleKeyDown(keyCode, keyChar);
                        }

                    });
                    continue;
                }
                SwingUtilities.invokeLater(new Runnable(){

                    public void run() {
                        EmulatorCanvas.this.handleKeyUp(keyCode, keyChar);
                    }

                });
            }
        }
        catch (Exception e) {
            System.out.println("Key playback failed: " + e);
        }
    }

    void drawSkinLayers() {
        painter.getGraphics().setClip(0, 0, skinWidth, skinHeight);
        painter.drawImage(this.skinImage, 0, 0, 20);
        if (this.focused || AppWindow.getInstance().isRepaintPending()) {
            painter.drawImage(this.hintsImage, 0, 0, 20);
        }
    }

    void drawDisplay() {
        painter.getGraphics().translate(displayX, displayY);
        try {
            painter.getGraphics().setClip(0, 0, Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth(), Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight());
            if (Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isRepaintChain()) {
                try {
                    Thread.sleep(30L);
                }
                catch (InterruptedException e) {}
            }
            ((Canvas)Display.getDisplay(AppWindow.getInstance()).getCurrentScreen()).draw(painter);
            if (!Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().isFullScreen()) {
                Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().paint(painter);
            }
        }
        finally {
            painter.getGraphics().translate(-displayX, -displayY);
        }
        painter.drawImage(this.skinImage, 0, 0, 20);
        if (this.focused) {
            painter.drawImage(this.hintsImage, 0, 0, 20);
        }
        this.captureScreenFrame();
    }

    private void captureScreenFrame() {
        if (this.captureStart != 0L) {
            long now = System.currentTimeMillis();
            if (now - this.captureStart < 5000L) {
                if (now - this.lastCaptureTime > 200L) {
                    File screenFile = new File("temp/" + now + ".png");
                    Bitmap b = Bitmap.wrap(this.screenImage, false);
                    try {
                        ImageIO.write(GraphicsUtil.createImageFrom(b).getSubimage(displayX, displayY, Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth(), Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight()), "png", screenFile);
                    }
                    catch (Exception e) {
                        System.out.println("Screen capture failed: " + e);
                        this.captureStart = 0L;
                        this.lastCaptureTime = 0L;
                    }
                    this.lastCaptureTime = now;
                }
            } else {
                System.out.println("Ending game canvas screen capture.");
                System.out.println("Files saved in: " + new File("temp/").getAbsolutePath());
                this.captureStart = 0L;
                this.lastCaptureTime = 0L;
            }
        }
    }

    private void drawKeyRegion(Button region) {
        boolean pressed = region.pressed;
        if (region.imageRegion != null) {
            region = region.imageRegion;
        }
        painter.getGraphics().setClip(region.x, region.y, region.width, region.height);
        if (pressed) {
            painter.drawImage(region.image, region.x, region.y, 20);
        } else {
            painter.drawImage(this.skinImage, 0, 0, 20);
        }
    }

    private void addKeyRegion(int keyCode, String fileName, int keyX, int keyY) throws IOException {
        String keyId = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
        Button region = new Button(keyId, keyCode, fileName, keyX, keyY);
        this.keyRegions.add(region);
    }

    private Button findRegionByCode(int keyCode) {
        for (int i = 0; i < this.keyRegions.size(); ++i) {
            Button region = (Button)this.keyRegions.get(i);
            if (region.keyCode != keyCode) continue;
            return region;
        }
        return null;
    }

    private Button findRegionByName(String name) {
        for (int i = 0; i < this.keyRegions.size(); ++i) {
            Button region = (Button)this.keyRegions.get(i);
            if (!region.name.equals(name)) continue;
            return region;
        }
        return null;
    }

    private int mapKeyCode(int keyCode, char keyChar) {
        switch (keyChar) {
            case '0': {
                return 48;
            }
            case '1': {
                return 49;
            }
            case '2': {
                return 50;
            }
            case '3': {
                return 51;
            }
            case '4': {
                return 52;
            }
            case '5': {
                return 53;
            }
            case '6': {
                return 54;
            }
            case '7': {
                return 55;
            }
            case '8': {
                return 56;
            }
            case '9': {
                return 57;
            }
            case '*': {
                return 42;
            }
            case '#': {
                return 35;
            }
            case 's': {
                return 115;
            }
            case 'd': {
                return 100;
            }
            case 'f': {
                return 102;
            }
            case 'g': {
                return 103;
            }
            case 'h': {
                return 104;
            }
            case 'p': {
                return 112;
            }
            case 'c': {
                return 99;
            }
            case 'l': {
                return 108;
            }
        }
        switch (keyCode) {
            case 38: {
                if (-1 != this.softKey1Code && -1 != this.softKey2Code) {
                    return -1;
                }
                return 1;
            }
            case 40: {
                return -2;
            }
            case 37: {
                return -3;
            }
            case 39: {
                if (-4 != this.softKey1Code && -4 != this.softKey2Code) {
                    return -4;
                }
                return 4;
            }
            case 66: {
                if (-8 != this.softKey1Code && -8 != this.softKey2Code) {
                    return -8;
                }
                return 8;
            }
            case 32: {
                return -5;
            }
            case 8: {
                return this.softKey2Code;
            }
            case 10: {
                return this.softKey1Code;
            }
        }
        return Integer.MIN_VALUE;
    }

    private TextHolder bindingForCode(int code) {
        if (code == this.softKey1Code) {
            return Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().leftSoftKey;
        }
        if (code == this.softKey2Code) {
            return Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().rightSoftKey;
        }
        return null;
    }

    void loadDeviceSkin() throws IOException {
        String skinDir;
        String device = AppWindow.getInstance().getSetting("device");
        System.out.println("device = " + device);
        skinDir = this.resolveDeviceSkinDirectory();
        this.loadSkinProperties(skinDir);
        this.skinImage = Bitmap.load("/emulator/" + skinDir + "skin.png");
        this.hintsImage = Bitmap.load("/emulator/" + skinDir + "hints.png");
        this.addKeyRegion(32, skinDir + "a.png", Integer.parseInt(this.skinProperties.getProperty("a-x")), Integer.parseInt(this.skinProperties.getProperty("a-y")));
        this.addKeyRegion(66, skinDir + "b.png", Integer.parseInt(this.skinProperties.getProperty("b-x")), Integer.parseInt(this.skinProperties.getProperty("b-y")));
        this.addKeyRegion(10, skinDir + "l.png", Integer.parseInt(this.skinProperties.getProperty("l-x")), Integer.parseInt(this.skinProperties.getProperty("l-y")));
        this.addKeyRegion(8, skinDir + "r.png", Integer.parseInt(this.skinProperties.getProperty("r-x")), Integer.parseInt(this.skinProperties.getProperty("r-y")));
        this.addKeyRegion(38, skinDir + "up.png", Integer.parseInt(this.skinProperties.getProperty("up-x")), Integer.parseInt(this.skinProperties.getProperty("up-y")));
        this.addKeyRegion(40, skinDir + "down.png", Integer.parseInt(this.skinProperties.getProperty("down-x")), Integer.parseInt(this.skinProperties.getProperty("down-y")));
        this.addKeyRegion(37, skinDir + "left.png", Integer.parseInt(this.skinProperties.getProperty("left-x")), Integer.parseInt(this.skinProperties.getProperty("left-y")));
        this.addKeyRegion(39, skinDir + "right.png", Integer.parseInt(this.skinProperties.getProperty("right-x")), Integer.parseInt(this.skinProperties.getProperty("right-y")));
        for (int i = 0; i < this.keyRegions.size(); ++i) {
            Button region = (Button)this.keyRegions.get(i);
            String imageAssociation = this.skinProperties.getProperty(region.name + "-image");
            if (imageAssociation == null) continue;
            region.imageRegion = this.findRegionByName(imageAssociation);
        }
        try {
            this.expiredImage = Bitmap.load("/emulator/" + skinDir + "expired.png");
            this.endImage = Bitmap.load("/emulator/" + skinDir + "end.png");
        }
        catch (IOException e) {
        }
    }

    private void loadCurrentSkin() throws IOException {
        String skinDir = this.resolveCurrentSkinDirectory();
        this.loadSkinProperties(skinDir);
        this.skinImage = Bitmap.load("/emulator/" + skinDir + "skin.png");
        this.hintsImage = Bitmap.load("/emulator/" + skinDir + "hints.png");
        this.addKeyRegion(32, skinDir + "a.png", Integer.parseInt(this.skinProperties.getProperty("a-x")), Integer.parseInt(this.skinProperties.getProperty("a-y")));
        this.addKeyRegion(66, skinDir + "b.png", Integer.parseInt(this.skinProperties.getProperty("b-x")), Integer.parseInt(this.skinProperties.getProperty("b-y")));
        this.addKeyRegion(10, skinDir + "l.png", Integer.parseInt(this.skinProperties.getProperty("l-x")), Integer.parseInt(this.skinProperties.getProperty("l-y")));
        this.addKeyRegion(8, skinDir + "r.png", Integer.parseInt(this.skinProperties.getProperty("r-x")), Integer.parseInt(this.skinProperties.getProperty("r-y")));
        this.addKeyRegion(38, skinDir + "up.png", Integer.parseInt(this.skinProperties.getProperty("up-x")), Integer.parseInt(this.skinProperties.getProperty("up-y")));
        this.addKeyRegion(40, skinDir + "down.png", Integer.parseInt(this.skinProperties.getProperty("down-x")), Integer.parseInt(this.skinProperties.getProperty("down-y")));
        this.addKeyRegion(37, skinDir + "left.png", Integer.parseInt(this.skinProperties.getProperty("left-x")), Integer.parseInt(this.skinProperties.getProperty("left-y")));
        this.addKeyRegion(39, skinDir + "right.png", Integer.parseInt(this.skinProperties.getProperty("right-x")), Integer.parseInt(this.skinProperties.getProperty("right-y")));
        for (int i = 0; i < this.keyRegions.size(); ++i) {
            Button region = (Button)this.keyRegions.get(i);
            String imageAssociation = this.skinProperties.getProperty(region.name + "-image");
            if (imageAssociation == null) continue;
            region.imageRegion = this.findRegionByName(imageAssociation);
        }
    }

    private String resolveDeviceSkinDirectory() {
        String skinDir = null;
        String forcedSkin = AppWindow.getInstance().getSetting("emulator-skin");
        if (forcedSkin == null || forcedSkin.equals("automatic")) {
            String width = AppWindow.getInstance().getSetting("screen-width");
            String height = AppWindow.getInstance().getSetting("screen-height");
            String fullScreen = AppWindow.getInstance().getSetting("flag[full-screen]");
            if (width != null && height != null) {
                skinDir = width + "x" + height;
                if (fullScreen != null) {
                    skinDir = skinDir + (fullScreen.equals("true") ? "-b" : "");
                }
            }
        } else {
            System.out.println("Forced emulator skin: " + forcedSkin);
            skinDir = forcedSkin;
        }
        InputStream in = null;
        try {
            in = Bitmap.class.getResourceAsStream("/emulator/" + skinDir + "/skin.properties");
            in.close();
        }
        catch (Exception e) {
            System.out.println("Skin directory missing: " + skinDir + " (finding closest match)");
            skinDir = this.findClosestSkin(skinDir);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
        if (skinDir == null) {
            return "";
        }
        return skinDir + "/";
    }

    private String resolveCurrentSkinDirectory() {
        String skinDir = null;
        String width = "" + Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenWidth();
        String height = "" + Display.getDisplay(AppWindow.getInstance()).getCurrentScreen().getScreenHeight();
        String fullScreen = AppWindow.getInstance().getSetting("flag[full-screen]");
        if (width != null && height != null) {
            skinDir = width + "x" + height;
            if (fullScreen != null) {
                skinDir = skinDir + (fullScreen.equals("true") ? "-b" : "");
            }
        }
        InputStream in = null;
        try {
            in = Bitmap.class.getResourceAsStream("/emulator/" + skinDir + "/skin.properties");
            in.close();
        }
        catch (Exception e) {
            System.out.println("Skin directory missing: " + skinDir + " (finding closest match)");
            skinDir = this.findClosestSkin(skinDir);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
        if (skinDir == null) {
            return "";
        }
        return skinDir + "/";
    }

    private String findClosestSkin(String skinDir) {
        try {
            boolean largePixels = skinDir.endsWith("-b");
            int reqWidth = Integer.parseInt(skinDir.substring(0, skinDir.indexOf('x')));
            int reqHeight = Integer.parseInt(skinDir.substring(skinDir.indexOf('x') + 1, largePixels ? skinDir.indexOf('-') : skinDir.length()));
            int closestWidth = -1;
            int closestHeight = -1;
            int closestDistance = Integer.MAX_VALUE;
            File skinsFile = new File(Bitmap.class.getResource("/emulator").getFile());
            if (skinsFile.isDirectory()) {
                File[] skins = skinsFile.listFiles();
                for (int i = 0; i < skins.length; ++i) {
                    String name = skins[i].getName();
                    if (name.endsWith("-b") != largePixels || name.indexOf('x') <= 0) continue;
                    int width = Integer.parseInt(name.substring(0, name.indexOf('x')));
                    int height = Integer.parseInt(name.substring(name.indexOf('x') + 1, largePixels ? name.indexOf('-') : name.length()));
                    if (width < reqWidth || height < reqHeight) continue;
                    int distance = width - reqWidth + (height - reqHeight);
                    if (distance >= closestDistance) continue;
                    closestWidth = width;
                    closestHeight = height;
                    closestDistance = distance;
                }
                if (closestWidth > 0 && closestHeight > 0) {
                    return "" + closestWidth + "x" + closestHeight + (largePixels ? "-b" : "");
                }
            }
        }
        catch (Exception e) {
        }
        System.out.println("Failed to find a matching skin (using default)");
        return null;
    }

    private void addKeyScriptEntry(int delay, int code, char keyChar) {
        if (this.keyTimes == null) {
            this.keyTimes = new Vector();
        }
        this.keyTimes.add(new Integer(delay));
        if (this.keyCodes == null) {
            this.keyCodes = new Vector();
        }
        this.keyCodes.add(new Integer(code));
        if (this.keyChars == null) {
            this.keyChars = new Vector();
        }
        this.keyChars.add(new Character(keyChar));
    }

    private void loadSkinProperties(String skinDir) {
        InputStream in = null;
        try {
            in = Bitmap.class.getResourceAsStream("/emulator/" + skinDir + "skin.properties");
            System.out.println("Reading skin properties from: " + skinDir);
            this.skinProperties.clear();
            this.keyRegions.clear();
            this.skinProperties.load(in);
            skinWidth = Integer.parseInt(this.skinProperties.getProperty("skin-width"));
            skinHeight = Integer.parseInt(this.skinProperties.getProperty("skin-height"));
            if (Display.isDoubled()) {
                skinWidth*=2;
                skinHeight*=2;
            }
            displayX = Integer.parseInt(this.skinProperties.getProperty("display-x"));
            displayY = Integer.parseInt(this.skinProperties.getProperty("display-y"));
            TextFont.largeSize = Integer.parseInt(this.skinProperties.getProperty("large-font-size"));
            TextFont.mediumSize = Integer.parseInt(this.skinProperties.getProperty("medium-font-size"));
            TextFont.smallSize = Integer.parseInt(this.skinProperties.getProperty("small-font-size"));
            String baselineCorrection = this.skinProperties.getProperty("baseline-correction");
            if (baselineCorrection != null) {
                TextFont.setExtraAscent(Integer.parseInt(baselineCorrection));
            }
        }
        catch (Exception e) {
            System.out.println("Could not read skin properties from: " + skinDir + " (" + e + ")");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
    }

    private void showHelpWindow() {
        if (this.helpFrame == null) {
            TextArea text = new TextArea("Command line arguments:\n\n-big:\tDoubles the screen width and height.\n\n-center:\tOpens the emulator in the center of the screen.\n\n-speed=<int>:\n\tRuns the emulator at the given speed. The integer argument\n\tdefines the speed as a percentage of the original speed.\n\tThis option requires the presence of the\n\tnimbus.emulator.extensions project.\n\n-record:\tRecords the key presses, key releases, and random values\n\tso that they can be replayed using the -play command line\n\targument. This option requires the presence of the\n\tnimbus.emulator.extensions project.\n\n-play:\tReplays the recorded key presses, key releases, and\n\trandom values. This option requires the presence of the\n\tnimbus.emulator.extensions project.\n\nKey commands during emulation:\n\nF1:\tShows this help screen.\n\n*787#:\tThis cheat code runs the string checks (provided that\n\tthe build was done using check-strings=true, which is\n\tthe default). The result screen is shown until the same\n\tcheat code is given again. The result screen is green if\n\tthe strings are OK. If there are errors in the strings,\n\tthe string IDs of the erroneous strings are shown on a red\n\tbackground. In a multi-language build, the strings can be\n\tchecked only after the language has been selected. The\n\tcheck should be run separately for each language.\n\nc:\tCaptures the screen image every 200 milliseconds for 5\n\tseconds. The captured images are stored into the project's\n\ttemp directory in the PNG file format. Files are named\n\tbased on the current time.\n\ng:\tEmulates a showNotify() invocation.\n\nh:\tEmulates a hideNotify() invocation.\n\ns:\tEmulates a startApp() invocation.\n\np:\tEmulates a pauseApp() invocation.\n\nd:\tEmulates an unconditional destroyApp() invocation.\n\nf:\tEmulates a conditional destroyApp() invocation.\n\nl:\tEmulates switching to the landscape display mode.\n");
            text.setEditable(false);
            this.helpFrame = new Frame("Examplesoft Player Help"){

                @Override
                public void update(Graphics g) {
                    super.paint(g);
                }

            };
            this.helpFrame.add(text);
            this.helpFrame.addWindowListener(new WindowAdapter(){

                @Override
                public void windowClosing(WindowEvent e) {
                    EmulatorCanvas.this.helpFrame.hide();
                }

            });
            Frame appWindow = AppWindow.getInstance().getFrame();
            int x = appWindow.getX();
            int y = appWindow.getY() + appWindow.getHeight();
            this.helpFrame.setBounds(x, y, 420, 700);
        }
        this.helpFrame.show();
    }

}
