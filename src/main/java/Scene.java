/*
 * Base for the game scene: subclasses provide play, drawing, image loading and key handling, while
 * the final methods here layer the pause menu over the scene and decide where each key goes.
 * Loading progress and the score are kept in static fields shared with other classes.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public static int loadSteps = 15;
    public static int loadProgress = 0;
    public static int score = 0;

    public abstract void newGame();

    public abstract void play();

    public abstract void release();

    public abstract void loadImages();

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void render(Graphics graphics);

    public abstract void unloadImages();

    /**
     * Exceptions from drawing are swallowed, so a failing frame does not propagate out of the
     * canvas paint call.
     */
    public final void renderOverlay(Graphics graphics) {
        try {
            render(graphics);
            if (FruitPuyo2.paused) {
                FruitPuyo2.currentState.renderPauseMenu(graphics);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * While paused, keys go to the current state's pause menu, and while closing they are dropped.
     * In trial mode the soft keys -6 and -7 and the codes 6 and 7 pause; otherwise only -6 and -7
     * pause. Any other key reaches the scene's onKeyPressed.
     */
    protected final void dispatchKeyPress(int keyCode, int gameAction) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        if (FruitPuyo2.paused) {
            FruitPuyo2.currentState.onPauseMenuKey(keyCode, gameAction);
            if (!skipCheck) {
                return;
            }
        }
        
        if (!FruitPuyo2.closing) {
            if (AssetManager.isTrialMode()) {
                boolean isMenuKey = (keyCode == -6 || keyCode == -7 || keyCode == 6 || keyCode == 7);
                if (isMenuKey) {
                    FruitPuyo2.paused = true;
                    if (!skipCheck) {
                        return;
                    }
                }
                
                FruitPuyo2.scene.onKeyPressed(keyCode, gameAction);
                if (!skipCheck) {
                    return;
                }
            }
            
            if (keyCode == -6 || keyCode == -7) {
                FruitPuyo2.paused = true;
                if (!skipCheck) {
                    return;
                }
            }
            
            FruitPuyo2.scene.onKeyPressed(keyCode, gameAction);
        }
    }

    /**
     * Counts one loading step and repaints at once, so progress shows while loading holds the
     * thread.
     */
    protected final void advanceProgress() {
        loadProgress++;
        FruitPuyo2.renderer.repaint();
    }
}
