import javax.microedition.lcdui.Graphics;

public abstract class State {
    public static int stateCode = 0;
    public static AssetManager input = new AssetManager();
    public static int stage = 0;
    public static boolean ready = false;
    public static boolean finished = false;

    public abstract void update();

    public abstract void enter();

    public abstract void setScene(Scene scene);

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode, int gameAction);

    public abstract void exit();

    public abstract void pause();

    public abstract void render(Graphics graphics);

    public abstract void renderOverlay(Graphics graphics);

    protected final void reset() {
        try {
            FruitPuyo2.paused = false;
            FruitPuyo2.closing = false;
            AssetManager.musicStarted = false;
            FruitPuyo2.scene.enter();
            FruitPuyo2.paused = false;
            FruitPuyo2.closing = true;
        } catch (Exception ignored) {
        }
    }
}
