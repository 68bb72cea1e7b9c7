import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The game: world, loop, input, drawing and the text-box helpers. All game state is static, as the
 * sprites and LyricLine read it.
 */
public class GameCanvas extends AppWindow implements Runnable {
    // --- world ---
    public static int mapWidth;
    /**
     * Map size in tiles; set by the size line of a level file, and every layer is mapWidth *
     * mapHeight bytes indexed x + y * mapWidth.
     */
    public static int mapHeight;
    /** Overlay layer; a negative entry -i points at cellMasks[i]. */
    public static byte[] tileMap;
    /** Per mask index: unit sub-kind (bits 0-7), overlay value + 127 (8-15), terrain (16-23). */
    public static long[] cellMasks = new long[129];
    /** Terrain value (>= 0) or -(i+1) of the first sprite on the tile (its chain ends at the terrain). */
    private static byte[] terrain;
    /**
     * Copy of terrain taken right after the level file is read and before any unit spawns or nest
     * is armed, so pickTileValue still returns the level's own value after writeTile or sprite
     * chains change terrain.
     */
    private static byte[] baseTerrain;
    /**
     * Head of the sprite list that step and renderFrame walk with findNext; loadLevel empties it
     * by removing the head until it is null.
     */
    public static Sprite actors;
    /**
     * A sprite in entry i has slotIndex -(i+1), the value stored in a terrain cell or in another
     * sprite's tileSlot to point at it; entry 0 is reached by -1, entry 127 by -128. loadLevel
     * replaces the table with an empty one.
     */
    public static Sprite[] actorTable = new Sprite[128];
    public static int usedSlots;

    // kindParams[kind][paramsPerSubKind[kind] * subKind + column]
    public static int[] paramsPerSubKind = new int[11];
    public static int[][] kindParams = new int[11][];

    static {
        // Only kinds 9 and 10 get tables here, so the other entries of kindParams stay null. With
        // five columns per sub-kind, the speed of sub-kind 4 is kindParams[9][5 * 4 + 2] = 250.
        paramsPerSubKind[9] = 5;
        // width, height, speed, start order, animation interval per unit sub-kind
        kindParams[9] = new int[] {
            12, 12, 200, 1, 4, // 0 grounded
            12, 12, 200, 1, 4, // 1 grounded
            12, 12, 200, 1, 4, // 2 grounded
            12, 12, 200, 41, 4, // 3 airborne
            12, 12, 250, 41, 3, // 4 airborne
            10, 10, 0, 0, 0, // 5 item
            14, 14, 0, 0, 0, // 6 block
            12, 12, 0, 0, 0, // 7 lift car
            12, 12, 0, 0, 0 // 8
        };
        // One column per sub-kind, so a sub-kind 16 sprite's lifetime is kindParams[10][16] = 8000
        // game milliseconds.
        paramsPerSubKind[10] = 1;
        // lifetime in game milliseconds per sprite sub-kind; 0 never expires
        kindParams[10] = new int[] {
            400, 1500, 0, 300, 300, 2000, 1500, 0, 0, 600, 600,
            150, 150, 150, 150, 800, 8000, 0, 0, 0, 300, 500
        };
    }

    // --- clocks ---
    public static Stopwatch timer = new Stopwatch(null);
    /**
     * Game clock, constructed with timer: step updates it only in play and copies its elapsed time
     * into animTime; openPage pauses it and stepPage resumes it when the page closes, so game time
     * stands still behind a page.
     */
    public static Stopwatch stopwatch = new Stopwatch(timer);
    /**
     * Game milliseconds of the current frame; the explosion ring in drawEntity grows from it.
     */
    public static int animTime;
    /**
     * Counts play frames only (not page frames); doorExitTick is compared against it.
     */
    public static long frameTicks;
    /**
     * Milliseconds slept after each frame; at 80 a frame starts at most about 12.5 times a second,
     * less the time step and drawing take.
     */
    public static int frameDelay = 80;
    /**
     * Guards all game state: step, the key handlers, pauseGame, renderFrame and the first load in
     * doStart all run under it.
     */
    public static final Object lock = new Object();

    // --- game state ---
    public static Unit selectedUnit;
    /**
     * Indexed by unit sub-kind 0..2; the status bar draws one box per entry and the switch key
     * cycles through the filled ones. loadLevel fills only the slot of the unit it selects.
     */
    public static Unit[] actorSlots = new Unit[3];
    public static int currentLevel;
    public static int currentScene;
    public static boolean gameOver;
    /**
     * 0 until the first page opens (renderFrame then draws only the background), 1 in play, 2
     * while a page shows.
     */
    public static int gameState;
    public static boolean bossSpawned;
    public static boolean pageOpen;
    public static boolean loading;
    public static boolean fullRedraw;
    /**
     * -1 means no exit is pending; otherwise the frameTicks value it was set at, and gameEvents
     * finishes the level once 8 more play frames have passed.
     */
    public static int doorExitTick = -1;
    /**
     * Top of the status bar in pixels: 192 is VIEW_H, just below the map view.
     */
    public static int hudY = 192;
    /**
     * Held keys as bits: 1 moves toward -y, 2 toward +x, 4 toward +y, 8 toward -x, 16 fires, 32
     * switches member, 64 and 128 are the soft keys -6 and -7.
     */
    public static int keyState;
    public static int lastHintTime;
    public static int lastStepX;
    public static int lastStepY;
    /**
     * A non-zero value opens a message page whose text key is the value's decimal string, e.g. 7
     * looks up "7".
     */
    public static int pendingKey;
    /**
     * Starts at 5 on every level load; loseEnergy ends the game when it reaches 0.
     */
    static int energy = 5;
    /**
     * Level indices run 0..LEVELS-1; loadProgress replaces a stored value outside that range with
     * 0.
     */
    static final int LEVELS = 2;
    /**
     * Bits pressed since the last step, so a press that is released before the next frame still
     * counts once; step clears it at its end.
     */
    private static int newKeys;
    /**
     * Play frames since gameOver was set; the game-over page opens on the 21st.
     */
    private static int overTicks;
    /**
     * From the level's bridge line (tile, direction, level); bridgeX -1 means the level has no
     * bridge.
     */
    private static int bridgeX = -1, bridgeY, bridgeDir, bridgeLevel;
    /**
     * Set by tryLayBridge and cleared by removeBridge, so each can only act once in turn.
     */
    private static boolean bridgeOut;
    /**
     * From the level's boss line; bossX -1 means the level has no boss.
     */
    private static int bossX = -1, bossY;
    private static Unit boss;
    /**
     * The block pushBlock last set moving; playerInput holds the pusher while it still moves the
     * same way.
     */
    private static Unit pushed;

    // --- pages ---
    static final int PAGE_INTRO = 0, PAGE_LEVEL = 1, PAGE_MESSAGE = 2, PAGE_PAUSED = 3, PAGE_GAMEOVER = 4, PAGE_END = 5;
    /**
     * The page being shown, or null once stepPage closes it.
     */
    static LyricLine page;
    static int pageKind;
    static String softLabel = "";
    private static Properties texts;
    /**
     * Text page box in pixels; renderFrame draws the page at BOX_X, BOX_Y and the "more" arrow
     * just under BOX_Y + BOX_H.
     */
    private static final int BOX_X = 8, BOX_Y = 12, BOX_W = 160, BOX_H = 168;

    // --- drawing ---
    private static Painter painter;
    /**
     * Whole map drawn once at 16 pixels per tile; null after loadLevel until renderFrame rebuilds
     * it, and redrawColumn does nothing while it is null.
     */
    private static Bitmap mapImage;
    /**
     * Top-left of the view in map pixels; a sprite's screen position is its cell minus these.
     */
    static int camX, camY;
    /**
     * Map view in pixels: 11 by 12 tiles of 16 pixels.
     */
    private static final int VIEW_W = 176, VIEW_H = 192;
    /**
     * Translation and clip saved by setOrigin for restoreOrigin to undo, and the box width
     * drawLines centres in.
     */
    private static int originX, originY, boxWidth, clipX, clipY, clipW, clipH;

    // --- sound ---
    static int pendingCue = -1;
    static MediaPlayer player;
    /**
     * Once a player cannot be made, play does nothing for the rest of the run.
     */
    private static boolean soundFailed;

    // --- program ---
    private static GameScreen screen = new GameScreen();
    /**
     * loaded makes the level and intro load happen on the first doStart only; loop is the one
     * thread run accepts as current.
     */
    private static boolean running;
    private static boolean loaded;
    private static Thread loop;

    public GameCanvas() {
        super();
        // Shows the GameScreen held in screen through the Display of this window.
        Display.getDisplay(this).setScreen(screen);
    }

    protected void doStart() {
        // Brings back the wall clock paused by pauseGame; the first call also loads the saved
        // level, opens the intro page and starts the looping music.
        timer.resume();
        if (!loaded) {
            loaded = true;
            synchronized (lock) {
                // loadProgress returns 0 when nothing is stored, so a first run starts at level 0.
                loadLevel(loadProgress());
                openPage(PAGE_INTRO, "intro", 0);
            }
            play("music", true);
        }
        // A new loop thread starts only when none is current, e.g. after doDestroy set loop to
        // null; as a daemon it does not keep the VM alive.
        if (loop == null) {
            running = true;
            loop = new Thread(this, "Game loop");
            loop.setDaemon(true);
            loop.start();
        }
    }

    protected void doPause() {
        pauseGame();
    }

    protected void doDestroy(boolean unconditional) {
        // Saving currentLevel lets the next run start at the level being played.
        saveProgress(currentLevel);
        stopSound();
        running = false;
        // With loop null, run sees loop != self and leaves after its current frame.
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // the applet's destroy takes the emulator canvas away: the loop ends with it
        while (running && loop == self && Display.getEngine() != null) {
            synchronized (lock) {
                step();
            }
            // The cue is played and the repaint requested after the lock is released, so sound
            // start-up does not hold up the key handlers.
            playQueuedCue();
            screen.repaintAll();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once.
                return;
            }
        }
        // loop is cleared only while it still names this thread, so a loop started by a newer
        // doStart is left in place.
        if (loop == self) {
            loop = null;
        }
    }

    /** One frame: the page or the world, then the game events. Runs under lock. */
    static void step() {
        // The wall clock advances in every state; the game clock only in play, so page animations
        // run while game time is frozen.
        timer.update();
        if (gameState == 2) {
            stepPage();
        } else if (gameState == 1) {
            stopwatch.update();
            animTime = stopwatch.elapsed;
            frameTicks++;
            if (gameOver) {
                // the world stops; the status bar shows it before the page opens
                if (++overTicks > 20) {
                    openPage(PAGE_GAMEOVER, "gameover", 2);
                }
            } else {
                playerInput();
                updateCamera();
                // The next sprite is fetched after the body runs; a sprite that leaves the list
                // during onStep skips its tick.
                for (Sprite s = actors; s != null; s = s.findNext()) {
                    s.onStep();
                    if (s.inList) {
                        s.tick();
                    }
                }
                gameEvents();
            }
        }
        // Presses are dropped after one step in every state, so a press seen by the page is not
        // seen again in play.
        newKeys = 0;
    }

    private static void gameEvents() {
        // Runs in this order each play frame: a pending message, then a pending level exit, then
        // the boss spawn.
        if (pendingKey != 0) {
            int key = pendingKey;
            pendingKey = 0;
            openPage(PAGE_MESSAGE, String.valueOf(key), 2);
        }
        if (doorExitTick != -1 && frameTicks - doorExitTick >= 8) {
            levelDone();
            // The rest is skipped on the frame the level changes, as loadLevel has just reset the
            // boss state.
            return;
        }
        // boss stays set until the next loadLevel, so the boss spawns once; a level without a boss
        // line never spawns one.
        if (bossSpawned && boss == null && bossX >= 0) {
            boss = Unit.spawn((byte) 3, bossX, bossY, bossX, bossY);
            // Order 1 is the one playerInput needs before it takes direction keys.
            selectedUnit.setOrder((byte) 1);
        }
    }

    private static void levelDone() {
        // On level 0 next is 1, below LEVELS, so progress 1 is saved and level 1 loads; on level 1
        // next is 2, so progress goes back to 0 and the looping end page opens, after which
        // stepPage reloads level 0.
        int next = currentLevel + 1;
        if (next < LEVELS) {
            saveProgress(next);
            loadLevel(next);
            openPage(PAGE_LEVEL, "level." + next, 2);
        } else {
            saveProgress(0);
            openPage(PAGE_END, "end", 1);
        }
    }

    // ---------------------------------------------------------------- input

    static void handleKeyPress(int keyCode) {
        // Runs on the key thread, so the bits are set under the lock step reads them under.
        synchronized (lock) {
            // a key brings back the wall clock after hideNotify
            timer.resume();
            int bit = keyBit(keyCode);
            keyState |= bit;
            // newKeys keeps the press until step has seen it, even if the key is released first.
            newKeys |= bit;
        }
    }

    static void handleKeyRelease(int keyCode) {
        synchronized (lock) {
            // Only the held state is cleared; a press still waiting in newKeys is kept.
            keyState &= ~keyBit(keyCode);
        }
    }

    private static int keyBit(int keyCode) {
        // The soft keys are matched on the raw code before mapKey; codes that map to no game key
        // give 0 and are ignored.
        if (keyCode == -6) {
            return 64;
        }
        if (keyCode == -7) {
            return 128;
        }
        switch (screen.mapKey(keyCode)) {
            case 1:
                return 1;
            case 5:
                return 2;
            case 6:
                return 4;
            case 2:
                return 8;
            case 8:
                return 16;
            case 9:
                return 32;
        }
        return 0;
    }

    static int getDirectionKeys() {
        // Includes directions pressed and released within the current frame.
        return (keyState | newKeys) & 15;
    }

    static void clearKeys() {
        keyState = 0;
        newKeys = 0;
    }

    /** Wall clock on a new direction press, or once repeatMs passed with one held; else -1. */
    static int keyRepeatTime(int lastTime, int repeatMs) {
        // Example with lastTime 1000 and repeatMs 200 while a direction is held: at wall time 1150
        // this returns -1, at 1200 it returns 1200; a new press returns the time at once.
        if ((newKeys & 15) != 0) {
            return timer.elapsed;
        }
        if ((keyState & 15) == 0) {
            return -1;
        }
        return timer.elapsed - lastTime >= repeatMs ? timer.elapsed : -1;
    }

    private static void playerInput() {
        // Acts on the unit selected at the start of the frame; a switch made below takes effect
        // from the next frame.
        Unit u = selectedUnit;
        if (u == null) {
            return;
        }
        // B switches even from a held member, so another one can free it
        if ((newKeys & 32) != 0) {
            // Tries the slots after the unit's own sub-kind in turn and finally its own: from
            // sub-kind 2 it tries 0, 1, then 2.
            for (int i = 1; i <= 3; i++) {
                Unit next = actorSlots[(u.subKind + i) % 3];
                if (next != null && next.inList) {
                    selectedUnit = next;
                    break;
                }
            }
        }
        // Units out of the list or under any other order get no movement or fire.
        if (!u.inList || u.order != 1) {
            return;
        }
        int held = keyState & 15;
        int dir = 0;
        // The lowest held bit wins, so with bits 1 and 2 held the unit moves along -y only.
        for (int bit = 1; bit <= 8; bit <<= 1) {
            if ((held & bit) != 0) {
                dir = bit;
                break;
            }
        }
        if (dir != 0) {
            // the pusher waits while its block moves on, or it would walk into it and be killed
            if (pushed != null && pushed.inList && pushed.order != 0 && pushed.direction == dir) {
                u.moving = false;
            } else if (!u.turnAndMove(dir, true, true)) {
                pushBlock(u, dir);
            }
        } else {
            // Without a direction the unit stops and its movePoints go back to 4096.
            u.moving = false;
            u.movePoints = 4096;
        }
        // Fires only on a new press of bit 16, so holding the key does not repeat; the angle
        // follows the facing (bit 2 gives 0, 4 gives 90, 8 gives 180, 1 gives 270) and 28672 is
        // passed as the shot's speed.
        if ((newKeys & 16) != 0) {
            Projectile.launch(u, u.getShotOrigin(), bitToAngle(u.direction), 28672, false, true);
        }
    }

    /** A sub-kind 6 block ahead at the same level moves one tile when the tile beyond is free. */
    private static void pushBlock(Unit u, int dir) {
        // dir 8 gives dx -1, dy 0; dir 4 gives dx 0, dy 1.
        int dx = ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
        int dy = ((dir & 4) != 0 ? 1 : 0) + ((dir & 1) != 0 ? -1 : 0);
        // The block must be a kind 9, sub-kind 6 unit whose size equals the pusher's, and it must
        // be idle (order 0).
        Unit block = (Unit) findObjectAt(u.tileX + dx, u.tileY + dy, 9, 6, -1, null, u.size);
        if (block == null || block.order != 0) {
            return;
        }
        int x = block.tileX + dx, y = block.tileY + dy;
        // Checked at the block's own level with sprites counted, so a block cannot be pushed into
        // another object or onto a different height.
        if (isMoveBlocked(block, x, y, tileCentre(x), tileCentre(y), block.size, true, false)) {
            return;
        }
        pushed = block;
        block.setDirection(dir);
        // Order 6 moves it toward +x, 7 toward -x and 21 along y, which advanceAlongY carries out.
        block.setOrder(dx > 0 ? (byte) 6 : dx < 0 ? (byte) 7 : (byte) 21);
    }

    /** Order 21: the y twin of Unit.advance, one tile in 16 ticks along the facing. */
    static void advanceAlongY(Unit u) {
        // After 16 ticks the unit snaps to the centre of the tile in tileX and tileY and goes
        // idle.
        if (u.orderTicks == 16) {
            u.moveTo(packCoords(u.tileX, u.tileY));
            u.setOrder((byte) 0);
            return;
        }
        int dy = ((u.direction & 4) != 0 ? 1 : 0) + ((u.direction & 1) != 0 ? -1 : 0);
        // The low 32 bits of position hold y in 16.16; adding dy << 12 moves 4096 a tick, so 16
        // ticks cover 65536, one tile.
        int y = (int) u.position + (dy << 12);
        // Keeps the x half and replaces the y half; the mask stops a negative y from
        // sign-extending into x.
        u.moveTo(u.position & 0xFFFFFFFF00000000L | (long) y & 0xFFFFFFFFL);
        u.collides(u.position);
    }

    // ---------------------------------------------------------------- rules and events

    static void gainEnergy() {
        energy++;
    }

    static void loseEnergy() {
        // Energy never goes below 0, and reaching 0 makes the next play frame stop the world.
        if (--energy <= 0) {
            energy = 0;
            gameOver = true;
        }
    }

    static void selectMember(int subKind) {
        // An empty slot leaves the selection and camera as they are.
        if (actorSlots[subKind] != null) {
            selectedUnit = actorSlots[subKind];
            updateCamera();
        }
    }

    static void updatePlayer() {
        updateCamera();
    }

    static boolean isSelected(Unit u) {
        return u == selectedUnit;
    }

    static boolean isInteractive(Unit u) {
        // Both an active flag and an order of 40 or more are needed.
        return u.active && u.order >= 40;
    }

    /** Queues a sound cue; force replaces a cue already queued. */
    static void queueCue(int id, boolean force) {
        // A queued cue waits for playQueuedCue at the end of the frame; without force the first
        // cue of a frame is the one played.
        if (force || pendingCue < 0) {
            pendingCue = id;
        }
    }

    static void requestRefresh() {
        // fullRedraw is cleared by the next renderFrame.
        fullRedraw = true;
    }

    static void requestRepaint(boolean full) {
        if (full) {
            fullRedraw = true;
        }
        screen.repaintAll();
    }

    static void pauseGame() {
        // Only a game in play gets the pause page; the wall clock stops in any state, and sound
        // stops after the lock is released.
        synchronized (lock) {
            if (gameState == 1) {
                openPage(PAGE_PAUSED, "paused", 2);
                // the clocks stop, so the page shows whole
                page.advance();
                updateSoftLabel();
            }
            // every page holds the game clock already; the wall clock stops too
            timer.pause();
        }
        stopSound();
    }

    // ---------------------------------------------------------------- level files

    /** Clears the world and builds level n from levelN.txt. */
    static void loadLevel(int n) {
        // loading stays true while sprites are cleared and the new ones spawn.
        loading = true;
        // Removing the head until none is left relies on remove taking the sprite off the list.
        while (actors != null) {
            actors.remove();
        }
        // A new table drops every sprite chain of the old level.
        actorTable = new Sprite[128];
        usedSlots = 0;
        Projectile.activeCount = 0;
        actorSlots = new Unit[3];
        selectedUnit = null;
        boss = null;
        gameOver = false;
        bossSpawned = false;
        bridgeOut = false;
        bridgeX = -1;
        bossX = -1;
        doorExitTick = -1;
        pendingKey = 0;
        energy = 5;
        hudY = 192;
        overTicks = 0;
        mapImage = null;
        cellMasks = new long[129];
        currentLevel = n;
        // Unit lines are collected here and spawned only after the whole file is read, once
        // terrain, masks and baseTerrain are in place.
        Vector units = new Vector();
        try {
            // Line words: "size w h", "scene n", "terrain" or "overlay" followed by rows of
            // numbers, "unit subKind x y direction", "mask index subKind overlay terrain", "bridge
            // x y direction level" and "boss x y"; blank lines, lines starting with # and unknown
            // words are skipped.
            BufferedReader in = new BufferedReader(new InputStreamReader(GameCanvas.class.getResourceAsStream("/level" + n + ".txt")));
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer words = new StringTokenizer(line);
                if (!words.hasMoreTokens() || line.trim().startsWith("#")) {
                    continue;
                }
                String word = words.nextToken();
                if (word.equals("size")) {
                    mapWidth = Integer.parseInt(words.nextToken());
                    mapHeight = Integer.parseInt(words.nextToken());
                    // size must come before terrain and overlay, as it creates the arrays they
                    // fill.
                    tileMap = new byte[mapWidth * mapHeight];
                    terrain = new byte[mapWidth * mapHeight];
                } else if (word.equals("scene")) {
                    currentScene = Integer.parseInt(words.nextToken());
                } else if (word.equals("terrain") || word.equals("overlay")) {
                    byte[] layer = word.equals("terrain") ? terrain : tileMap;
                    // Reads further lines until the layer is full, so a row break may fall
                    // anywhere: a 4 by 3 layer can be three lines of four numbers or one line of
                    // twelve.
                    for (int i = 0; i < layer.length; ) {
                        StringTokenizer row = new StringTokenizer(in.readLine());
                        while (row.hasMoreTokens()) {
                            layer[i++] = (byte) Integer.parseInt(row.nextToken());
                        }
                    }
                } else if (word.equals("unit")) {
                    int[] unit = new int[4];
                    for (int i = 0; i < 4; i++) {
                        unit[i] = Integer.parseInt(words.nextToken());
                    }
                    units.addElement(unit);
                } else if (word.equals("mask")) {
                    int index = Integer.parseInt(words.nextToken());
                    // "mask 1 4 -1 15" stores 4 | 126 << 8 | 15 << 16 = 1015300 in cellMasks[1];
                    // an overlay cell of -1 points at it.
                    long sub = Integer.parseInt(words.nextToken());
                    long overlay = Integer.parseInt(words.nextToken()) + 127;
                    long value = Integer.parseInt(words.nextToken());
                    cellMasks[index] = sub | overlay << 8 | value << 16;
                } else if (word.equals("bridge")) {
                    bridgeX = Integer.parseInt(words.nextToken());
                    bridgeY = Integer.parseInt(words.nextToken());
                    bridgeDir = Integer.parseInt(words.nextToken());
                    bridgeLevel = Integer.parseInt(words.nextToken());
                } else if (word.equals("boss")) {
                    bossX = Integer.parseInt(words.nextToken());
                    bossY = Integer.parseInt(words.nextToken());
                }
            }
            in.close();
        } catch (IOException e) {
            // A read error stops the load with the file name in the message.
            throw new RuntimeException("level" + n + ".txt: " + e);
        }
        baseTerrain = new byte[terrain.length];
        System.arraycopy(terrain, 0, baseTerrain, 0, terrain.length);
        for (int i = 0; i < units.size(); i++) {
            int[] unit = (int[]) units.elementAt(i);
            // The unit line's x and y are passed as both position and second coordinate pair, the
            // fourth value as its facing.
            Unit u = Unit.spawn((byte) unit[0], unit[1], unit[2], unit[1], unit[2]);
            u.setDirection(unit[3]);
            // The first grounded unit becomes selected and is the only one put into actorSlots
            // here.
            if (selectedUnit == null && u.isGrounded()) {
                selectedUnit = u;
                actorSlots[u.subKind] = u;
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Each nest tile of the level gets its nest sprite.
                if (isNest(terrain[x + y * mapWidth])) {
                    rearmNest(x, y);
                }
            }
        }
        // The selected unit starts the level under order 18 and the camera centres on it.
        selectedUnit.setOrder((byte) 18);
        updateCamera();
        loading = false;
    }

    // ---------------------------------------------------------------- tile layers and the object chain

    static byte getTileValue(int tileX, int tileY) {
        // Tiles off the map read as 2, the value isMoveBlocked always treats as blocked.
        if (!isValidTile(tileX, tileY)) {
            return 2;
        }
        byte cell = terrain[tileX + tileY * mapWidth];
        // A negative cell heads a sprite chain, so the value comes from that chain via
        // getSlotKind.
        return cell < 0 ? actorTable[-(cell + 1)].getSlotKind() : cell;
    }

    /** Writes the terrain value at the end of the tile's chain; flag redraws the tile. */
    static void writeTile(int tileX, int tileY, byte value, boolean flag) {
        // When sprites stand on the tile, the chain is followed to the sprite whose tileSlot is
        // not negative, the last one, and the value is stored there, so the chain stays linked.
        int c = tileX + tileY * mapWidth;
        if (terrain[c] >= 0) {
            terrain[c] = value;
        } else {
            Sprite s = actorTable[-(terrain[c] + 1)];
            while (s.tileSlot < 0) {
                s = s.getSlotSprite();
            }
            s.tileSlot = value;
        }
        if (flag) {
            markRegionDirty(tileX, tileY);
        }
    }

    static void setTileAndRefresh(int tileX, int tileY, byte value, boolean flag) {
        // Writes and redraws the tile, redraws the three columns around it, then lets the units on
        // the 3x3 tiles take the new height.
        writeTile(tileX, tileY, value, flag);
        refreshNeighborhood(tileX, tileY);
        refreshNearbyObjects(tileX, tileY, true);
    }

    /** The level's own terrain at the tile. */
    static byte pickTileValue(int tileX, int tileY) {
        // Reads the copy taken before any sprite was chained, so it never returns a chain link.
        return baseTerrain[tileX + tileY * mapWidth];
    }

    static void allocateObjectSlot(Sprite s) {
        // Takes the first free entry: entry 0 gives slotIndex -1, entry 5 gives -6.
        for (int i = 0; i < actorTable.length; i++) {
            if (actorTable[i] == null) {
                actorTable[i] = s;
                s.slotIndex = (byte) -(i + 1);
                return;
            }
        }
        throw new IllegalStateException("no free object slot");
    }

    /** Pushes the sprite on the chain of the tile under its position. */
    static void placeObject(Sprite s) {
        int x = (int) (s.position >> 32);
        int y = (int) s.position;
        // 16.16 to tile: 163840 gives tile 2; any negative coordinate gives a negative tile, which
        // isValidTile rejects.
        s.tileX = (x < 0 ? x - 65536 : x) >> 16;
        s.tileY = (y < 0 ? y - 65536 : y) >> 16;
        if (!isValidTile(s.tileX, s.tileY)) {
            // A sprite off the map is not chained; its tileSlot is 0.
            s.tileSlot = 0;
            return;
        }
        int c = s.tileX + s.tileY * mapWidth;
        // Pushes on the head: the sprite links to what the cell held before (terrain or another
        // sprite's index) and the cell points at the sprite.
        s.tileSlot = terrain[c];
        terrain[c] = s.slotIndex;
    }

    static void removeObject(Sprite s, int tileX, int tileY) {
        if (!isValidTile(tileX, tileY)) {
            return;
        }
        int c = tileX + tileY * mapWidth;
        // The head is unlinked by giving the cell its link; further down, the sprite before it
        // takes its link. A sprite not found on the tile changes nothing.
        if (terrain[c] == s.slotIndex) {
            terrain[c] = s.tileSlot;
            return;
        }
        for (Sprite p = getObjectAt(tileX, tileY); p != null; p = p.getSlotSprite()) {
            if (p.tileSlot == s.slotIndex) {
                p.tileSlot = s.tileSlot;
                return;
            }
        }
    }

    /** Re-chains the sprite when its tile changed, then tells it which tile it left and entered. */
    static void updateObjectPosition(Sprite s, long oldPosition) {
        int x = (int) (s.position >> 32);
        int y = (int) s.position;
        int oldX = s.tileX, oldY = s.tileY;
        // Movement within the same tile returns here, so chains change and callbacks run only on a
        // tile change.
        if ((x < 0 ? x - 65536 : x) >> 16 == oldX && (y < 0 ? y - 65536 : y) >> 16 == oldY) {
            return;
        }
        // The chains are updated before onRelease and onTouch run, so both see the sprite on its
        // new tile.
        removeObject(s, oldX, oldY);
        placeObject(s);
        s.onRelease(oldX, oldY);
        s.onTouch(s.tileX, s.tileY);
    }

    static Sprite getObjectAt(int tileX, int tileY) {
        // Returns the head of the tile's chain, or null when no sprite stands there or the tile is
        // off the map.
        if (!isValidTile(tileX, tileY)) {
            return null;
        }
        byte cell = terrain[tileX + tileY * mapWidth];
        return cell < 0 ? actorTable[-(cell + 1)] : null;
    }

    /** First sprite on the tile of that kind, sub-kind, state and level (-1 = any), other than exclude. */
    static Sprite findObjectAt(int tileX, int tileY, int kind, int subKind, int state, Sprite exclude, int level) {
        // The level argument is compared with each sprite's size; the first match in chain order,
        // newest placed first, is returned.
        for (Sprite s = getObjectAt(tileX, tileY); s != null; s = s.getSlotSprite()) {
            if (s.kind == kind && (subKind == -1 || s.subKind == subKind) && (state == -1 || s.state == state)
                    && s != exclude && (level == -1 || s.size == level)) {
                return s;
            }
        }
        return null;
    }

    static Unit findUnitNear(int tileX, int tileY, int subKind, int state, Sprite exclude) {
        // Scans the 3x3 tiles row by row from the top-left, so the nearest match is not favoured.
        for (int y = tileY - 1; y <= tileY + 1; y++) {
            for (int x = tileX - 1; x <= tileX + 1; x++) {
                Sprite s = findObjectAt(x, y, 9, subKind, state, exclude, -1);
                if (s != null) {
                    return (Unit) s;
                }
            }
        }
        return null;
    }

    /** The nest sprite on the tile. */
    static Sprite findNest(int tileX, int tileY) {
        // Nests are kind 10, sub-kind 16 sprites.
        return findObjectAt(tileX, tileY, 10, 16, -1, null, -1);
    }

    /** Arms the nest on the tile again: a spent nest turns back and gets its sub-kind 16 sprite. */
    static void rearmNest(int tileX, int tileY) {
        byte t = getTileValue(tileX, tileY);
        // Values 69..74 become 46..51, the nest range: 70 turns back into 47.
        if (t >= 69 && t <= 74) {
            t -= 23;
            writeTile(tileX, tileY, t, true);
        }
        if (!isNest(t)) {
            return;
        }
        // tileHeight gives 0 for values 46..51, so the nest sprite sits at height 0; flags holds
        // the nest's terrain value.
        Sprite nest = Sprite.create((byte) 16, packCoords(tileX, tileY), tileHeight(t, false) << 12);
        nest.flags = t;
    }

    static void placeUnitAt(Unit u, int x, int y, boolean flag) {
        // Packs x into the high 32 bits and y into the low 32; the mask keeps a negative y from
        // filling the x half.
        u.moveTo((long) x << 32 | (long) y & 0xFFFFFFFFL);
        if (flag) {
            u.updateVisible();
        }
    }

    /** Moves the sprite to the point, kept inside the map. */
    static void moveObjectSafely(Sprite s, int x, int y, boolean flag) {
        // The largest 16.16 point inside the map: for 10 tiles wide maxX is 655359, so x 700000
        // becomes 655359 and -5 becomes 0.
        int maxX = (mapWidth << 16) - 1, maxY = (mapHeight << 16) - 1;
        x = x < 0 ? 0 : x > maxX ? maxX : x;
        y = y < 0 ? 0 : y > maxY ? maxY : y;
        s.moveTo((long) x << 32 | (long) y & 0xFFFFFFFFL);
        if (flag) {
            s.updateVisible();
        }
    }

    static void refreshNeighborhood(int tileX, int tileY) {
        // Three columns, nine rows each, since raised faces drawn up to four rows above can cover
        // the tile.
        for (int x = tileX - 1; x <= tileX + 1; x++) {
            redrawColumn(x, tileY - 4, tileY + 4);
        }
    }

    /** Units on the 3x3 tiles (flag) or on the tile alone take the height of the new terrain. */
    static void refreshNearbyObjects(int tileX, int tileY, boolean flag) {
        // r 1 covers the 3x3 tiles, r 0 the tile alone; only kind 9 sprites are refreshed.
        int r = flag ? 1 : 0;
        for (int y = tileY - r; y <= tileY + r; y++) {
            for (int x = tileX - r; x <= tileX + r; x++) {
                for (Sprite s = getObjectAt(x, y); s != null; s = s.getSlotSprite()) {
                    if (s.kind == 9) {
                        s.refreshSlot();
                    }
                }
            }
        }
    }

    /** Redraws the tile, and the tiles of its column whose raised faces overlap it. */
    static void markRegionDirty(int tileX, int tileY) {
        // Seven rows of one column, back to front, so nearer raised tiles are painted over farther
        // ones.
        redrawColumn(tileX, tileY - 3, tileY + 3);
    }

    /** Redraws rows fromY..toY of a column of the map image, back to front. */
    private static void redrawColumn(int tileX, int fromY, int toY) {
        // Nothing is drawn before renderFrame first builds mapImage; the full build then covers
        // these tiles.
        for (int y = fromY; mapImage != null && y <= toY; y++) {
            if (isValidTile(tileX, y)) {
                drawTile(mapImage.getGraphics(), tileX, y);
            }
        }
    }

    // ---------------------------------------------------------------- geometry and directions

    /** Tile centre, packed. */
    static long packCoords(int tileX, int tileY) {
        // Tile (2, 3) packs to x 163840 and y 229376.
        return (long) tileCentre(tileX) << 32 | (long) tileCentre(tileY) & 0xFFFFFFFFL;
    }

    /** 16.16 coordinate of the tile's centre. */
    static int tileCentre(int tile) {
        // Tile 2 gives 131072 + 32768 = 163840.
        return (tile << 16) + 32768;
    }

    static boolean isInBounds(long packed) {
        // The high 32 bits are x and the low 32 bits y, both 16.16.
        return isValidPosition((int) (packed >> 32), (int) packed);
    }

    static boolean isValidPosition(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth << 16 && y < mapHeight << 16;
    }

    static boolean isValidTile(int tileX, int tileY) {
        return tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight;
    }

    /** Inside the camera view widened by extentA across and extentB up and down. */
    static boolean isWithinClip(long position, int size, int extentA, int extentB) {
        // One pixel is 4096 units (a 16-pixel tile is 65536), so camX << 12 converts the view
        // edge; y is raised by size << 4, matching how drawTile lifts a level of 4096 by 16
        // pixels.
        int x = (int) (position >> 32);
        int y = (int) position - (size << 4);
        return x >= (camX << 12) - extentA && x < (camX + VIEW_W << 12) + extentA
                && y >= (camY << 12) - extentB && y < (camY + VIEW_H << 12) + extentB;
    }

    /** Distance test: a and b at most radius apart. */
    static boolean isWithinDistance(long a, long b, int radius) {
        return isWithinRadius((int) (a >> 32), (int) a, (int) (b >> 32), (int) b, radius);
    }

    static boolean isWithinRadius(int fromX, int fromY, int toX, int toY, int radius) {
        // long arithmetic, as squares of 16.16 distances pass the int range: one tile, 65536,
        // squares to 2^32.
        long dx = (long) toX - fromX;
        long dy = (long) toY - fromY;
        return dx * dx + dy * dy <= (long) radius * radius;
    }

    /** r * sin(angle); angles in degrees, 0 = +x and 90 = +y. */
    static int sinScaled(int angleDeg, int r) {
        // The angle is first brought into 0..359: -90 becomes 270, and sinScaled(-90, 100) gives
        // -100.
        int a = (angleDeg % 360 + 360) % 360;
        return (int) Math.round(r * Math.sin(Math.toRadians(a)));
    }

    /** Angle in degrees 0..359 of the packed delta. */
    static int angleOf(long packedDelta) {
        int dx = (int) (packedDelta >> 32);
        int dy = (int) packedDelta;
        // atan2 takes y first; (0, -1) gives -90, returned as 270, matching bitToAngle's 270 for
        // bit 1.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
        return (angle + 360) % 360;
    }

    /** The direction bit of the larger axis (x on a tie), 0 for no offset. */
    static int quadrantBits(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // dx 3, dy -3 is a tie and gives 2; dx -1, dy 4 gives 4.
        if ((dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy)) {
            return dx > 0 ? 2 : 8;
        }
        return dy > 0 ? 4 : 1;
    }

    static int bitToIndex(int bit) {
        // 1 gives 0, 2 gives 1, 4 gives 2, 8 gives 3; any other value gives 0.
        return bit == 2 ? 1 : bit == 4 ? 2 : bit == 8 ? 3 : 0;
    }

    static int bitToAngle(int bit) {
        // Angles follow sinScaled's axes: bit 2 is 0, bit 4 is 90, bit 8 is 180, bit 1 is 270.
        return bit == 4 ? 90 : bit == 8 ? 180 : bit == 1 ? 270 : 0;
    }

    static int rotateBitLeft(int bit) {
        // Cycles 1, 2, 4, 8, 1: 8 << 1 is 16 and 8 >> 3 is 1, masked to 1.
        return (bit << 1 | bit >> 3) & 15;
    }

    static int rotateBitRight(int bit) {
        // Cycles 1, 8, 4, 2, 1, the reverse of rotateBitLeft.
        return (bit >> 1 | bit << 3) & 15;
    }

    static int mirrorBit(int bit) {
        // Gives the opposite direction: 1 and 4 swap, as do 2 and 8.
        return (bit << 2 | bit >> 2) & 15;
    }

    // ---------------------------------------------------------------- heights and rules

    /** Height of a terrain value in levels of 4096. */
    static int tileHeight(byte tile, boolean flag) {
        // Heights are -1 (water), 0, 1, 2 or 3; flag does not change the result, and the value
        // doubles as an index into TERRAIN_COLOURS.
        if (tile == 1 || tile >= 13 && tile <= 15) {
            return 1;
        }
        if (tile == 2) {
            return 3;
        }
        if (tile == 9 || tile == 10 || tile >= 16 && tile <= 19 || tile == 22 || isMaskTile(tile)) {
            return 2;
        }
        if (isBridge(tile)) {
            // Bridges step 0, 1, 2 and repeat: 63 gives 0, 64 gives 1, 65 gives 2, 66 gives 0.
            return (tile - 63) % 3;
        }
        if (isWater(tile)) {
            return -1;
        }
        return 0;
    }

    /** Surface height at a point of the tile; lane is the fraction of y inside it. */
    static int surfaceHeight(int tileX, int tileY, byte type, int lane) {
        // Slope 26 falls across the tile: lane 0 gives 4096, lane 32768 gives 2048; slope 27 rises
        // the other way.
        if (type == 26) {
            return 65536 - lane >> 4;
        }
        if (type == 27) {
            return lane >> 4;
        }
        // A mask tile whose overlay points at a mask takes the height of the terrain hidden in
        // that mask.
        if (isMaskTile(type) && isValidTile(tileX, tileY) && tileMap[tileX + tileY * mapWidth] < 0) {
            return tileHeight((byte) (cellMasks[-tileMap[tileX + tileY * mapWidth]] >> 16), false) << 12;
        }
        int height = tileHeight(type, false) << 12;
        // A lift car adds 512 a tick, so after 8 ticks it stands one level (4096) higher.
        if (isLiftShaft(type)) {
            Sprite car = findObjectAt(tileX, tileY, 9, 7, -1, null, -1);
            if (car != null) {
                height += ((Unit) car).tickCounter * 512;
            }
        }
        return height;
    }

    /** True when the tile is blocked for the unit at that level. */
    static boolean isMoveBlocked(Unit u, int tileX, int tileY, int x, int y, int level, boolean a, boolean b) {
        // Off the map and value 2 block outright; otherwise the surface must be within half a
        // level (2048) of the unit's level.
        if (!isValidTile(tileX, tileY)) {
            return true;
        }
        byte tile = getTileValue(tileX, tileY);
        if (tile == 2) {
            return true;
        }
        int height = surfaceHeight(tileX, tileY, tile, y & 65535);
        // At level 4096 a surface of 6000 passes, 6200 blocks.
        if (height > level + 2048 || height < level - 2048) {
            return true;
        }
        if (a) {
            // With a set, blocking sprites within half a level of the unit also block, except an
            // item the selected unit walks onto over an item spot.
            for (Sprite s = getObjectAt(tileX, tileY); s != null; s = s.getSlotSprite()) {
                int gap = s.size - level;
                // an item on an item spot is collected by the selected unit, not walked around
                if (s != u && s.isBlocking() && (gap < 0 ? -gap : gap) < 2048
                        && !(u == selectedUnit && s.subKind == 5 && isItemSpot(tileMap[tileX + tileY * mapWidth]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a projectile at that level cannot be at the point. */
    static boolean isPathBlocked(byte tile, int tileX, int tileY, int x, int y, int size) {
        // A projectile passes while the surface at the point is no higher than its own size.
        return !isValidTile(tileX, tileY) || surfaceHeight(tileX, tileY, tile, y & 65535) > size;
    }

    /**
     * The terrain ranges below overlap: 9 and 10 are both walls and boss triggers, 46..48 are both
     * volcanoes and nests, and 26..30 are item spots as well as slopes or mask tiles.
     */
    static boolean isWaypointTile(byte tile) {
        return tile >= 13 && tile <= 17;
    }

    static boolean isLiftShaft(byte tile) {
        return tile == 20 || tile == 22;
    }

    static boolean isHighShaft(byte tile) {
        return tile == 22;
    }

    static boolean isBossTrigger(byte tile) {
        return tile == 9 || tile == 10;
    }

    static boolean isBombPickup(byte tile) {
        return tile == 6 || tile == 7;
    }

    static boolean isWall(byte tile) {
        return tile == 9 || tile == 10 || tile >= 13 && tile <= 19;
    }

    static boolean isBreakableWall(byte tile) {
        return tile >= 13 && tile <= 15;
    }

    static boolean isTypeSixteenToNineteen(byte tile) {
        return tile >= 16 && tile <= 19;
    }

    static boolean isItemSpot(byte tile) {
        return tile >= 21 && tile <= 30;
    }

    static boolean isSlope(byte tile) {
        return tile == 26 || tile == 27;
    }

    static boolean isMaskTile(byte tile) {
        return tile >= 28 && tile <= 31;
    }

    static boolean isVolcano(byte tile) {
        return tile >= 46 && tile <= 48;
    }

    static boolean isNest(byte tile) {
        return tile >= 46 && tile <= 51;
    }

    static boolean isBridge(byte tile) {
        return tile >= 63 && tile <= 68;
    }

    static boolean isWater(byte tile) {
        return tile >= 75 && tile <= 84;
    }

    // ---------------------------------------------------------------- mechanisms

    /** The plate: lays the level's bridge with a sub-kind 11 chain, unless it is out already. */
    static boolean tryLayBridge() {
        // Returns false when the level has no bridge or it is already laid; the sub-kind 11 sprite
        // is started at the bridge tile and level with the bridge direction in flags.
        if (bridgeOut || bridgeX < 0) {
            return false;
        }
        Sprite chain = Sprite.create((byte) 11, packCoords(bridgeX, bridgeY), bridgeLevel << 12);
        chain.flags = bridgeDir;
        bridgeOut = true;
        return true;
    }

    /** The plate released: a sub-kind 12 chain gives the water back. */
    static void removeBridge() {
        // Only a laid bridge is taken up, with a sub-kind 12 sprite at the same tile and level.
        if (!bridgeOut) {
            return;
        }
        Sprite chain = Sprite.create((byte) 12, packCoords(bridgeX, bridgeY), bridgeLevel << 12);
        chain.flags = bridgeDir;
        bridgeOut = false;
    }

    /** Bomb trigger: overlay 6 gives a big bomb (sub-kind 5), 7 a small one (6). */
    static void placeBomb(int tileX, int tileY, int level) {
        // The level is passed on unshifted as the bomb sprite's size.
        Sprite.create(tileMap[tileX + tileY * mapWidth] == 7 ? (byte) 6 : (byte) 5, packCoords(tileX, tileY), level);
    }

    /** A bomb goes off: the tile and its 8 (big) or 4 neighbours. */
    static void explodeBomb(int tileX, int tileY, boolean big) {
        // A big bomb hits all 3x3 tiles, a small one the centre and its four side neighbours; each
        // hit tile gets a sub-kind 0 sprite at its surface height, taken after the wall breaks.
        for (int y = tileY - 1; y <= tileY + 1; y++) {
            for (int x = tileX - 1; x <= tileX + 1; x++) {
                if (isValidTile(x, y) && (big || x == tileX || y == tileY)) {
                    breakWall(x, y, true);
                    Sprite.create((byte) 0, packCoords(x, y), tileHeight(getTileValue(x, y), false) << 12);
                }
            }
        }
        // 393216 is six tiles (6 * 65536) around the bomb's tile centre.
        Unit.scareNearby(packCoords(tileX, tileY), 393216, false);
    }

    /** Breakable terrain (or a mask cell over it) turns into floor. */
    static void breakWall(int tileX, int tileY, boolean refresh) {
        // A mask tile is judged by the terrain stored in its mask; the overlay cell itself is left
        // unchanged.
        byte t = getTileValue(tileX, tileY);
        // Positive only when the overlay cell holds a negative mask pointer.
        int mask = -tileMap[tileX + tileY * mapWidth];
        if (isMaskTile(t) && mask > 0) {
            t = (byte) (cellMasks[mask] >> 16);
        }
        if (!isBreakableWall(t)) {
            return;
        }
        writeTile(tileX, tileY, (byte) 0, true);
        if (refresh) {
            refreshNeighborhood(tileX, tileY);
            refreshNearbyObjects(tileX, tileY, true);
        }
    }

    /** A spark where a shot hits a wall from below. */
    static void emitSpark(long position, int size, int tileX, int tileY, byte tile) {
        // A sub-kind 4 sprite at the given position and size.
        Sprite.create((byte) 4, position, size);
    }

    /** Sets a lift car moving along its shaft (tile 22 is the car at the top). */
    static void startLift(boolean oneWay, Unit lift, byte tile) {
        // A car at a 22 tile runs -16 ticks, at 20 it runs +16; oneWay marks the tile dirty,
        // otherwise savedTile holds the value for the other end.
        lift.targetTicks = isHighShaft(tile) ? -16 : 16;
        lift.tickCounter = 0;
        if (oneWay) {
            lift.tileDirty = true;
        } else {
            lift.savedTile = isHighShaft(tile) ? (byte) 20 : (byte) 22;
        }
        lift.setOrder((byte) 10);
    }

    /** A beam opens a cell: its unit comes out and the cell's terrain shows. */
    static void openCell(int maskIndex, int tileX, int tileY, byte terrainValue, long packedCentre, int size) {
        // Cells without a mask (index 0 or below) stay shut.
        if (maskIndex <= 0) {
            return;
        }
        long mask = cellMasks[maskIndex];
        // Example: mask 1015300 writes terrain 15, adds a sub-kind 0 sprite at the centre and
        // spawns a sub-kind 4 unit; a sub-kind field of 0 spawns nothing.
        writeTile(tileX, tileY, (byte) (mask >> 16), true);
        Sprite.create((byte) 0, packedCentre, size);
        if ((mask & 255) != 0) {
            Unit.spawn((byte) (mask & 255), tileX, tileY, tileX, tileY);
        }
    }

    // ---------------------------------------------------------------- camera
    private static void updateCamera() {
        // cellX and cellY are map pixels: on a map 20 tiles wide (320 pixels) camX runs 0..144,
        // and a unit at cellX 50 gives 50 - 88 = -38, clamped to 0.
        Unit u = selectedUnit;
        if (u != null) {
            camX = clampCamera(u.cellX - VIEW_W / 2, (mapWidth << 4) - VIEW_W);
            camY = clampCamera(u.cellY - VIEW_H / 2, (mapHeight << 4) - VIEW_H);
        }
    }

    private static int clampCamera(int c, int max) {
        // A map smaller than the view gives a negative max; halving it centres the map: 8 tiles
        // (128 pixels) gives max -48 and camera -24, so the map is drawn from x 24.
        if (max < 0) {
            return max / 2;
        }
        return c < 0 ? 0 : c > max ? max : c;
    }

    // ---------------------------------------------------------------- drawing

    static void renderFrame(Painter g, int width, int height) {
        // Draws the page in page mode or the map and sprites in play; before the first page only
        // the background is filled.
        synchronized (lock) {
            painter = g;
            g.setClip(0, 0, width, height);
            g.setColor(0x101020);
            g.fillRect(0, 0, width, height);
            if (gameState == 2 && page != null) {
                page.draw(g, BOX_X, BOX_Y);
                g.setColor(0xFFFFFF);
                // -128 is the alpha of a page with no more text to show, the same test
                // updateSoftLabel uses, so the arrow shows while text remains.
                if (page.getAlpha() != -128) {
                    // the "more" arrow
                    for (int i = 0; i < 5; i++) {
                        g.drawLine(width / 2 - 4 + i, BOX_Y + BOX_H + 4 + i, width / 2 + 4 - i, BOX_Y + BOX_H + 4 + i);
                    }
                }
                g.setFont(font(0));
                g.drawText(softLabel, 2, height - 2, 36);
            } else if (tileMap != null && gameState != 0) {
                // The first frame after a level load draws every tile into a new image; after that
                // only redrawColumn updates it.
                if (mapImage == null) {
                    mapImage = Bitmap.createBlank(mapWidth << 4, mapHeight << 4);
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            drawTile(mapImage.getGraphics(), x, y);
                        }
                    }
                }
                g.setClip(0, 0, VIEW_W, VIEW_H);
                // The whole map image is drawn shifted by the camera, and the clip keeps it inside
                // the view.
                g.drawImage(mapImage, -camX, -camY, 20);
                for (Sprite s = actors; s != null; s = s.findNext()) {
                    if (s.onScreen) {
                        s.draw();
                    }
                }
                g.setClip(0, 0, width, height);
                drawStatusBar(g, width);
            }
            // Cleared after every frame, page or map.
            fullRedraw = false;
        }
    }

    private static void drawStatusBar(Painter g, int width) {
        // The energy count sits on the left; the three member boxes start 60 pixels from the right
        // edge, 18 pixels apart.
        g.setColor(0x000000);
        g.fillRect(0, hudY, width, 16);
        g.setFont(font(0));
        g.setColor(0xFFE060);
        g.drawText("Energy " + energy, 4, hudY + 2, 20);
        for (int i = 0; i < 3; i++) {
            Unit member = actorSlots[i];
            int x = width - 60 + i * 18;
            // Grey for an empty slot, red for a member under order 17, green otherwise; the
            // selected member also gets a white frame.
            g.setColor(member == null ? 0x404040 : member.order == 17 ? 0xC04040 : 0x60C060);
            g.fillRect(x, hudY + 4, 10, 8);
            if (member != null && member == selectedUnit) {
                g.setColor(0xFFFFFF);
                g.drawRect(x - 2, hudY + 2, 13, 11);
            }
        }
        if (gameOver) {
            g.setColor(0xFF4040);
            g.drawText("GAME OVER", width / 2, hudY + 2, 17);
        }
    }

    /**
     * Colours by tileHeight 0..3 for tiles none of the special ranges claim.
     */
    private static final int[] TERRAIN_COLOURS = {
        0x3A5A2A, 0x6A7A4A, 0x707070, 0x505058
    };

    private static void drawTile(Painter g, int tileX, int tileY) {
        // The tests run in order, so a value in two ranges takes the first colour that matches;
        // walls 9 and 10 fall through to their height colour.
        byte t = getTileValue(tileX, tileY);
        int colour;
        if (isWater(t)) {
            colour = 0x2A4A9A;
        } else if (isBridge(t)) {
            colour = 0x9A7A4A;
        } else if (isBreakableWall(t)) {
            colour = 0x8A5A3A;
        } else if (isLiftShaft(t)) {
            colour = isHighShaft(t) ? 0x8080C0 : 0x505080;
        } else if (isNest(t)) {
            colour = 0x803030;
        } else if (t >= 69 && t <= 74) {
            colour = 0x402020;
        } else if (isSlope(t)) {
            colour = 0x5A6A3A;
        } else {
            colour = TERRAIN_COLOURS[tileHeight(t, false)];
        }
        // a tile is drawn lifted by its height, as sprites are by their size; nothing stands on a
        // high wall, so it is drawn one level high to keep the tiles behind it in sight
        int x = tileX << 4, y = tileY << 4;
        // Water's -1 height gives a negative lift, so no side face is drawn and the tile stays in
        // place.
        int lift = t == 2 ? 16 : tileHeight(t, false) << 4;
        // A slope is drawn 32 pixels tall, over its own tile and the row above, with lines every 4
        // pixels.
        if (isSlope(t)) {
            g.setColor(colour);
            g.fillRect(x, y - 16, 16, 32);
            g.setColor(colour + 0x101010);
            for (int i = 2; i < 32; i += 4) {
                g.drawLine(x, y - 16 + i, x + 15, y - 16 + i);
            }
        } else {
            if (lift > 0) {
                g.setColor(colour - 0x181818);
                g.fillRect(x, y + 16 - lift, 16, lift);
                y -= lift;
            }
            g.setColor(colour);
            g.fillRect(x, y, 16, 16);
            g.setColor(colour + 0x101010);
            g.drawRect(x, y, 15, 15);
        }
        // Overlay marks are drawn on top of the tile at its lifted position.
        int mark = tileMap[tileX + tileY * mapWidth];
        if (mark == 33 || mark == 60) {
            g.setColor(mark == 33 ? 0xC0C0C0 : 0x707070);
            g.fillRect(x + 3, y + 3, 10, 10);
        } else if (mark == 34 || mark == 35) {
            g.setColor(0x805020);
            g.fillRect(x + 2, y, 12, 16);
        } else if (mark == 38) {
            g.setColor(0xFFE060);
            g.fillArc(x + 5, y + 5, 6, 6, 0, 360);
        } else if (mark == 6 || mark == 7) {
            g.setColor(0xE04040);
            g.fillRect(x + 5, y + 5, 6, 6);
        } else if (mark == 9 || mark == 10) {
            g.setColor(0xE0C000);
            g.fillRect(x, y + 6, 16, 4);
        } else if (mark >= 21 && mark <= 30) {
            g.setColor(0x40C0C0);
            g.drawRect(x + 4, y + 4, 7, 7);
        } else if (mark >= 61 && mark <= 64) {
            g.setColor(0x9A7A4A);
            g.drawLine(x, y + 8, x + 15, y + 8);
        }
    }

    /** Screen position of a sprite's cell. */
    private static int screenX(Sprite s) {
        // Map pixels minus the camera give view pixels.
        return s.cellX - camX;
    }

    private static int screenY(Sprite s) {
        return s.cellY - camY;
    }

    static void drawUnit(Unit u) {
        // Uses the painter renderFrame stored, so it only draws during renderFrame.
        Painter g = painter;
        int x = screenX(u), y = screenY(u);
        int d = u.getTileSize();
        // Blocks and lift cars are plain squares with no facing line.
        if (u.subKind == 6 || u.subKind == 7) {
            g.setColor(u.subKind == 6 ? 0xA07040 : 0x9090D0);
            g.fillRect(x - d / 2, y - d / 2, d, d);
            return;
        }
        // Grounded units get 0x4080FF less 0x202000 per sub-kind: sub-kind 1 is 0x2060FF.
        g.setColor(u.isAirborne() ? (u.subKind == 3 ? 0xE05020 : 0xC030C0) : u.isGrounded() ? 0x4080FF - u.subKind * 0x202000 : 0x40E0E0);
        g.fillArc(x - d / 2, y - d / 2, d, d, 0, 360);
        if (u == selectedUnit) {
            g.setColor(0xFFFFFF);
            g.drawArc(x - d / 2 - 1, y - d / 2 - 1, d + 1, d + 1, 0, 360);
        }
        g.setColor(0xFFFFFF);
        // The facing line points half the unit's size out along the direction bits.
        int dx = ((u.direction & 2) != 0 ? 1 : 0) + ((u.direction & 8) != 0 ? -1 : 0);
        int dy = ((u.direction & 4) != 0 ? 1 : 0) + ((u.direction & 1) != 0 ? -1 : 0);
        g.drawLine(x, y, x + dx * d / 2, y + dy * d / 2);
    }

    static void drawEntity(Projectile p) {
        Painter g = painter;
        int x = screenX(p), y = screenY(p);
        if (p.exploded) {
            // The ring grows one pixel every 40 game milliseconds after createdAt, starting at
            // radius 3.
            int r = 3 + (animTime - p.createdAt) / 40;
            g.setColor(0xFFA020);
            g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
        } else {
            // Shots from grounded units are pale yellow, others red.
            g.setColor(p.owner.isGrounded() ? 0xFFFFA0 : 0xFF6060);
            g.fillRect(x - 1, y - 1, 3, 3);
        }
    }

    static void drawActor(Sprite s) {
        Painter g = painter;
        int x = screenX(s), y = screenY(s);
        // Sub-kinds 9 and 10 use their flags as the frame colour.
        switch (s.subKind) {
            case 0:
            case 3:
                g.setColor(0xFFA020);
                g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.drawLine(x - 4, y - 4, x + 4, y + 4);
                g.drawLine(x - 4, y + 4, x + 4, y - 4);
                break;
            case 5:
            case 6:
                g.setColor(0x000000);
                g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
                g.setColor(0xFF4040);
                g.drawLine(x, y - 4, x + 2, y - 7);
                break;
            case 9:
            case 10:
                g.setColor(s.flags);
                g.drawRect(x - 7, y - 7, 14, 14);
                break;
            case 16:
                g.setColor(0xE0D0B0);
                g.fillArc(x - 3, y - 4, 6, 8, 0, 360);
                break;
            default:
                g.setColor(0xE0E0FF);
                g.fillRect(x - 1, y - 1, 2, 2);
        }
    }

    // ---------------------------------------------------------------- text pages

    /** Opens a text page over the map; the game clock waits while it shows. */
    static void openPage(int kind, String key, int mode) {
        // Mode 0 (intro) reveals in reverse, mode 1 (end) loops, mode 2 (all others) wraps; the
        // mode passed to reset maps 0 to 0, 1 to 2 and 2 to 1.
        LyricLine line = new LyricLine(mode);
        line.reverse = mode == 0;
        line.looping = mode == 1;
        line.wrapping = mode != 0;
        page = line;
        pageKind = kind;
        // gameState 2 makes step run stepPage instead of the world.
        gameState = 2;
        pageOpen = true;
        // The box packs width over height: 160 << 16 | 168 = 10485928.
        line.reset((long) BOX_W << 16 | BOX_H, 0xFFFFFF, mode == 0 ? 0 : mode == 1 ? 2 : 1, 0);
        line.setText(text(key));
        stopwatch.pause();
        updateSoftLabel();
    }

    private static void stepPage() {
        // The page steps every frame; only a new press of fire (16) or the left soft key (64) goes
        // further.
        page.step();
        if ((newKeys & (16 | 64)) == 0) {
            // a reveal finished by the down key does not call updateSoftLabel itself
            if (softLabel.equals("Skip") == (page.getAlpha() == -128)) {
                updateSoftLabel();
            }
            return;
        }
        // A first press shows the rest of the text; a press on a finished page closes it.
        if (page.getAlpha() != -128) {
            page.advance();
            updateSoftLabel();
            return;
        }
        page = null;
        gameState = 1;
        pageOpen = false;
        fullRedraw = true;
        // The game clock resumes before any follow-on page is opened, and openPage pauses it
        // again.
        stopwatch.resume();
        // The intro leads to the current level's page; game over reloads the same level and the
        // end page reloads level 0, each followed by its level page. Other pages simply close.
        if (pageKind == PAGE_INTRO) {
            openPage(PAGE_LEVEL, "level." + currentLevel, 2);
        } else if (pageKind == PAGE_GAMEOVER || pageKind == PAGE_END) {
            loadLevel(pageKind == PAGE_END ? 0 : currentLevel);
            openPage(PAGE_LEVEL, "level." + currentLevel, 2);
        }
    }

    static String text(String key) {
        // The texts are read once, on first use; a read error leaves the table as far as it got.
        if (texts == null) {
            texts = new Properties();
            try {
                InputStream in = GameCanvas.class.getResourceAsStream("/text.properties");
                texts.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing key is shown as the key itself, e.g. "level.1".
        return texts.getProperty(key, key);
    }

    private static TextFont font(int fontId) {
        // Font id 0 asks for 8, id 2 for 16, any other id for 0 as the third argument.
        return TextFont.get(0, 0, fontId == 0 ? 8 : fontId == 2 ? 16 : 0);
    }

    /** Translates and clips the painter to the text box at (x, y). */
    static void setOrigin(long box, int x, int y) {
        // Must be paired with restoreOrigin, which undoes the translation and puts back the clip
        // saved here.
        Painter g = painter;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        originX = x;
        originY = y;
        // The box packs the width in bits 16..31 and the height in bits 0..15.
        boxWidth = (int) (box >> 16) & 0xFFFF;
        g.translate(x, y);
        g.clipRect(0, 0, boxWidth, (int) box & 0xFFFF);
    }

    static void restoreOrigin() {
        painter.translate(-originX, -originY);
        painter.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws lineCount lines from firstLine, tags and line breaks left out. */
    static void drawLines(Painter g, int x, int y, String text, int charStart, short[] lineLengths, int firstLine, int lineCount, int fontId, int colour, int anchor) {
        // Anchor bit 1 moves x to the middle of the box width set by setOrigin.
        g.setFont(font(fontId));
        g.setColor(colour);
        if ((anchor & 1) != 0) {
            x += boxWidth / 2;
        }
        int pos = charStart;
        // A negative line length ends the lines early.
        for (int i = firstLine; i < firstLine + lineCount && lineLengths[i] >= 0; i++) {
            int end = Math.min(pos + lineLengths[i], text.length());
            StringBuffer line = new StringBuffer();
            for (int c = pos; c < end; c++) {
                if (text.startsWith("<p>", c)) {
                    // Together with the loop's c++ this skips the three characters of "<p>".
                    c += 2;
                } else if (text.charAt(c) != '\n') {
                    line.append(text.charAt(c));
                }
            }
            g.drawTextBox(line.toString(), 0, line.length(), x, y, anchor);
            y += getFontAscent(fontId);
            pos = end;
        }
    }

    /** Font of the segment at index: every segment uses the box's font. */
    static int pickFont(int fontId, String text, int index, int boxFont, int colour) {
        return boxFont;
    }

    static int getFontAscent(int fontId) {
        return font(fontId).getHeight();
    }

    /** Characters of the line at start: up to the last space that fits, a line break or a tag. */
    static int measureWrap(int fontId, int maxWidth, String text, int start) {
        // The count includes a closing line break or "<p>", so the next line starts after it.
        TextFont f = font(fontId);
        char[] chars = text.toCharArray();
        int width = 0;
        int lastSpace = -1;
        for (int i = start; i < chars.length; i++) {
            if (chars[i] == '\n') {
                return i + 1 - start;
            }
            if (text.startsWith("<p>", i)) {
                return i + 3 - start;
            }
            width += f.charsWidth(chars, i, 1);
            // With 6-pixel characters and maxWidth 20, "ab cd" overflows at 'c' (24 pixels) and
            // returns 3, ending the line after the space; without a space the line breaks before
            // the overflowing character but always takes at least one.
            if (width > maxWidth) {
                if (lastSpace >= 0) {
                    return lastSpace + 1 - start;
                }
                return i > start ? i - start : 1;
            }
            if (chars[i] == ' ') {
                lastSpace = i;
            }
        }
        return chars.length - start;
    }

    static int indexOfTag(String text, char tag, int start, int end) {
        // A negative start is searched from 0; a tag at or after end counts as absent.
        int i = text.indexOf("<" + tag + ">", start < 0 ? 0 : start);
        return i >= 0 && i < end ? i : -1;
    }

    /** Soft-key label of the page: "Skip" while text is still to come, "OK" once done. */
    static void updateSoftLabel() {
        // Also asks for a full repaint, so the new label is drawn.
        softLabel = page != null && page.getAlpha() != -128 ? "Skip" : "OK";
        requestRepaint(true);
    }

    // ---------------------------------------------------------------- sound and records

    static void playQueuedCue() {
        int cue = pendingCue;
        // The cue number is the file name: cue 3 plays /sound/3.mid once.
        if (cue >= 0) {
            pendingCue = -1;
            play(String.valueOf(cue), false);
        }
    }

    /** Plays sound/name.mid, one player at a time; no sequencer turns sound off. */
    static void play(String name, boolean loop) {
        // The previous player is stopped first, even when sound has failed.
        stopSound();
        if (soundFailed) {
            return;
        }
        try {
            player = MediaPlayerFactory.createPlayer(GameCanvas.class.getResourceAsStream("/sound/" + name + ".mid"), "audio/midi");
            if (loop) {
                // A loop count of -1 repeats without end, as the music started by doStart does.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (MediaException e) {
            // A failure sets soundFailed, so later calls return before trying again.
            soundFailed = true;
            System.out.println("No sound: " + e.getMessage());
        } catch (IOException e) {
            soundFailed = true;
            System.out.println("No sound: " + e.getMessage());
        }
    }

    static void stopSound() {
        // The field is cleared before stopping, so it is null even if stop throws.
        MediaPlayer old = player;
        player = null;
        if (old != null) {
            try {
                old.stop();
                old.deallocate();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /** Record 1 of store "game": the reached level. */
    static int loadProgress() {
        try {
            // Opening with true creates the store when it is missing; an empty store gives level
            // 0.
            RecordStore store = RecordStore.open("game", true);
            if (store.getRecordCount() > 0) {
                // The first byte of record 1; a value outside 0..LEVELS-1 gives 0.
                int level = store.getRecord(1)[0];
                return level >= 0 && level < LEVELS ? level : 0;
            }
        } catch (GameException e) {
            e.printStackTrace();
        }
        return 0;
    }

    static void saveProgress(int level) {
        // Writes one byte to record 1 when a record exists, else adds the first record; level 1 is
        // stored as {1}.
        try {
            RecordStore store = RecordStore.open("game", true);
            byte[] data = { (byte) level };
            if (store.getRecordCount() > 0) {
                store.setRecord(1, data, 0, 1);
            } else {
                store.addRecord(data, 0, 1);
            }
        } catch (GameException e) {
            e.printStackTrace();
        }
    }
}
