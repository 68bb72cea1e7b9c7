/**
 * Screen drawn at 176x208 that forwards keys and leave events to GameCanvas.
 */
public final class GameScreen extends GameCanvas2 {

    public final void onEnter() {
        Object obj2 = GameCanvas.lock2;
        // The empty block waits until any thread holding lock2 releases it.
        synchronized (obj2) {
        }
    }

    public final void draw(Painter g) {
        GameCanvas.renderFrame(g, 176, 208);
    }

    public final void onKeyPressed(int keyCode) {
        GameCanvas.handleKeyPress2(keyCode);
    }

    public final void onKeyReleased(int gameMode) {
        GameCanvas.handleKeyRelease(gameMode);
    }

    public final void onLeave() {
        GameCanvas.pauseAllGames();
    }
}
