import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// starts FruitPuyo2 in MicroEmulator's Headless (once per test JVM) and presses its keys as the phone does
public class Phone {
    public static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "FruitPuyo2"});
        await("the main menu", () -> State.stage == 4);
    }

    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            FruitPuyo2.canvas.keyPressed(keyCode);
            FruitPuyo2.canvas.keyReleased(keyCode);
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // reads a field of the game's own as it stands
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void menu(int item) throws InterruptedException {
        await("the main menu", () -> State.stage == 4);
        while ((Integer) field(FruitPuyo2.currentState, "menuIndex") != item) {
            press('8');
        }
        press('5');
    }

    public static ScoreTable startGame() throws InterruptedException {
        menu(0);
        ScoreTable board = (ScoreTable) field(FruitPuyo2.scene, "board");
        await("a pair in column 3", () -> State.stage == 3 && board.activeCols()[0] == 3);
        return board;
    }

    // ends the game without a score: grey pieces fill column 3 up to row 4, then pairs drop in until none can enter
    public static void endGame(ScoreTable board) throws InterruptedException {
        await("a pair in column 3", () -> board.activeCols()[0] == 3);
        for (int row = 4; row <= 10; row++) {
            board.cells()[3][row] = 6;
        }
        while (State.stage == 3) {
            press('5');
            Thread.sleep(100);
        }
        await("the name entry", () -> State.stage == 8);
        Thread.sleep(500);
    }
}
