/*
 * Full-screen canvas that forwards painting, visibility changes and key events to the shared
 * CanvasController, translating key codes into game actions first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
    
    public MainCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        FruitPuyo2.renderer.paintScene(g);
    }

    protected final void showNotify() {
        FruitPuyo2.renderer.enableRepaint();
    }

    protected final void hideNotify() {
        FruitPuyo2.renderer.disableRepaint();
    }

    /**
     * getGameAction can throw for key codes the device does not map, so 0 is used and
     * AssetManager.toGameAction decides the final action.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction;
        
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }
        int mappedKey = AssetManager.toGameAction(keyCode, gameAction);
        
        FruitPuyo2.renderer.handleKeyPressed(keyCode, mappedKey);
    }

    /**
     * Uses the same mapping as keyPressed, so a release clears the flag its press set.
     */
    protected final void keyReleased(int keyCode) {
        int gameAction;
        
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }
        int mappedKey = AssetManager.toGameAction(keyCode, gameAction);
        
        FruitPuyo2.renderer.handleKeyReleased(keyCode, mappedKey);
    }
}
