/**
 * Screen drawn at 176x208 that forwards keys and leave events to GameCanvas.
 */
public final class GameScreen extends Canvas {

    public final void onEnter() {
        // The empty block waits until any thread holding the game lock releases it.
        synchronized (GameCanvas.lock) {
        }
    }

    public final void draw(Painter g) {
        GameCanvas.renderFrame(g, 176, 208);
    }

    public final void onKeyPressed(int keyCode) {
        GameCanvas.handleKeyPress(keyCode);
    }

    public final void onKeyReleased(int keyCode) {
        GameCanvas.handleKeyRelease(keyCode);
    }

    public final void onLeave() {
        GameCanvas.pauseGame();
    }
}
