/**
 * Test helper: drives the real GameCanvas one step at a time on a clock the test advances.
 */
final class Play {
    static Stopwatch clock;

    /** Loads level n into a playing game whose clocks run on the test clock. */
    static void level(int n) {
        if (AppWindow.getInstance() == null) {
            new GameCanvas();
        }
        clock = new Stopwatch(null);
        GameCanvas.timer = new Stopwatch(clock);
        GameCanvas.timer.resume();
        GameCanvas.stopwatch = new Stopwatch(GameCanvas.timer);
        GameCanvas.stopwatch.resume();
        GameCanvas.animTime = 0;
        GameCanvas.page = null;
        GameCanvas.pageOpen = false;
        GameCanvas.clearKeys();
        GameCanvas.loadLevel(n);
        GameCanvas.gameState = 1;
    }

    static void step(int steps) {
        for (int i = 0; i < steps; i++) {
            clock.elapsed += GameCanvas.frameDelay;
            GameCanvas.step();
        }
    }

    /** Holds a key for some steps, then lets it go. */
    static void hold(int keyCode, int steps) {
        GameCanvas.handleKeyPress(keyCode);
        step(steps);
        GameCanvas.handleKeyRelease(keyCode);
    }

    /** The selected unit, moved to a tile and ready for input. */
    static Unit leader(int tileX, int tileY) {
        Unit u = GameCanvas.selectedUnit;
        u.moveTo(GameCanvas.packCoords(tileX, tileY));
        u.setOrder((byte) 1);
        return u;
    }

    /** First listed unit of that sub-kind. */
    static Unit unit(int subKind) {
        for (Sprite s = GameCanvas.actors; s != null; s = s.findNext()) {
            if (s.kind == 9 && s.subKind == subKind) {
                return (Unit) s;
            }
        }
        return null;
    }

    static int overlay(int x, int y) {
        return GameCanvas.tileMap[x + y * GameCanvas.mapWidth];
    }
}
