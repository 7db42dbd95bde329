/*
 * MIDlet entry point that builds the shared renderer, state, scene and canvas into static fields,
 * then shows the canvas and runs the current state's update on its own thread. startApp starts
 * that thread only when no run is active. destroyApp resets the stage, releases the state and
 * scene, and saves settings before the MIDlet ends. Other classes reach the running game through
 * these static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FruitPuyo2 extends MIDlet implements Runnable {
    public static boolean exiting = false;
    public static boolean closing = false;
    public static boolean paused = false;
    public static boolean inputLocked = false;
    public static FruitPuyo2 app = null;
    public static State currentState = null;
    public static Scene scene = null;
    public static String text = "";
    public static Display display = null;
    public static CanvasController renderer = null;
    private static int runDepth = 0;
    public static MainCanvas canvas = null;
    public static boolean skipFlag = false;
    /**
     * Built at class load by the XOR helpers below; index 0 is compared with a prefix of the
     * system property named by index 1.
     */
    private static String[] encodedStrings = new String[]{
        xorDecode(stringToXorChars("Y\007LoW")),
        xorDecode(stringToXorChars("y\007LoWq\012FiQ{\000\001mTu\032IrJy"))
    };
    public static boolean pending = false;

    /**
     * The renderer and canvas must exist before checkEnvironment, which reads the canvas height
     * through the renderer.
     */
    public FruitPuyo2() throws IllegalAccessException {
        renderer = new CanvasController();
        currentState = new GameScreen();
        scene = new FruitGameScreen();
        canvas = new MainCanvas();
        app = this;
        display = Display.getDisplay(this);
        checkEnvironment();
    }

    private void checkEnvironment() throws IllegalAccessException {
        boolean valid = false;
        String platform = System.getProperty(encodedStrings[1]);
        // Throws if the property is missing or shorter than five characters, which makes
        // construction fail.
        String prefix = platform.substring(0, 5);
        boolean match = prefix.equals(encodedStrings[0]);

        if (match && (renderer.getHeight() == 208 || renderer.getHeight() == 144)) {
            valid = true;
        }
    }

    /**
     * runDepth is non-zero while update runs, which keeps startApp from starting a second thread
     * when the platform resumes the MIDlet.
     */
    public void run() {
        runDepth++;
        showCanvas();
        exiting = false;
        
        currentState.update();
        
        runDepth--;
    }

    public void showCanvas() {
        display.setCurrent(canvas);
    }

    public static void exitGame() {
        closing = true;
        exiting = true;
        app.destroyApp(true);
    }

    public void startApp() {
        if (runDepth == 0) {
            Thread gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void pauseApp() {
        renderer.pauseGame();
        if (currentState instanceof GameScreen) {
        }
    }

    /**
     * Setting stage to 0 first stops paintScene and key handling from routing to the scene while
     * it is released.
     */
    public void destroyApp(boolean unconditional) {
        State.stage = 0;
        closing = true;
        paused = false;
        exiting = true;
        currentState.release();
        scene.release();
        AssetManager.saveSettings();
        
        notifyDestroyed();
    }

    /**
     * Only one-character strings are changed here, by XOR with 0x38; longer strings pass through
     * unchanged.
     */
    private static char[] stringToXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5; index 7 gives 7 %
     * 5 = 2, and so key 47.
     */
    private static String xorDecode(char[] buffer) {
        int length = buffer.length;
        for (int k = 0; length > k; k++) {
            char key;
            switch (k % 5) {
                case 0:
                    key = (char) (buffer[k] ^ 20);
                    break;
                case 1:
                    key = (char) (buffer[k] ^ 110);
                    break;
                case 2:
                    key = (char) (buffer[k] ^ 47);
                    break;
                case 3:
                    key = (char) (buffer[k] ^ 29);
                    break;
                default:
                    key = (char) (buffer[k] ^ 56);
                    break;
            }
            buffer[k] = key;
        }
        return new String(buffer);
    }
}
