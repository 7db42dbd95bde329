/*
 * Full-screen canvas tied to one GameScreen that draws nothing, asks that screen to capture a
 * snapshot on a key press, and counts how often it is shown and hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas {
    private GameScreen state;
    private boolean accepting;
    private int showCount;
    private int hideCount;

    public GameCanvas(GameScreen activity) {
        accepting = true;
        showCount = 0;
        hideCount = 0;
        setFullScreenMode(true);
        state = activity;
    }

    protected final void showNotify() {
        showCount++;
    }

    protected final void hideNotify() {
        hideCount++;
    }

    protected void paint(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
        // accepting blocks a nested press during captureSnapshot, and snapshotTaken stops further
        // captures.
        if (!FruitPuyo2.inputLocked && accepting && !state.snapshotTaken) {
            accepting = false;
            state.captureSnapshot();
            accepting = true;
        }
    }
}
