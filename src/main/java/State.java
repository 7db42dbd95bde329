/*
 * Base for a top-level screen: subclasses handle updating, drawing, keys and the pause menu that
 * Scene overlays, and playGame runs one session of the shared scene. The static stage value
 * decides whether CanvasController routes drawing and keys to the scene.
 */
import javax.microedition.lcdui.Graphics;

public abstract class State {
    public static int menuLoadProgress = 0;
    public static AssetManager input = new AssetManager();
    public static int stage = 0;
    public static boolean ready = false;
    public static boolean finished = false;

    public abstract void update();

    public abstract void release();

    public abstract void runPauseMenu(Scene scene);

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onPauseMenuKey(int keyCode, int gameAction);

    public abstract void loadImages();

    public abstract void unloadImages();

    public abstract void render(Graphics graphics);

    public abstract void renderPauseMenu(Graphics graphics);

    /**
     * The flags are cleared before scene.play so its keys are accepted; once play returns, closing
     * is true, which makes Scene.dispatchKeyPress drop keys until the next session.
     */
    protected final void playGame() {
        try {
            FruitPuyo2.paused = false;
            FruitPuyo2.closing = false;
            AssetManager.musicStarted = false;
            FruitPuyo2.scene.play();
            FruitPuyo2.paused = false;
            FruitPuyo2.closing = true;
        } catch (Exception ignored) {
        }
    }
}
