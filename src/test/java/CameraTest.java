/*
 * Runs one photo high score end to end. With the camera.image property set, a score that reaches
 * row 4 accepts the photo prompt and takes a snapshot. The scores table then draws that picture,
 * and the store holds a picture record and an index record. The test then checks that loading the
 * photos ignores an index entry that matches no row. Last, a later game that pushes the entry off
 * the table must leave no photo records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CameraTest {
    @Test
    public void photoIsStoredShownLoadedBackAndDeletedWithItsEntry() throws Exception {
        System.setProperty("camera.image", getClass().getResource("/camera.png").getPath());
        Phone.start();
        for (int row = 0; row < 4; row++) {
            // Four rows at 1000 leave only the last row, row 4, for the new score.
            State.input.scoreTable[row][0] = 1000;
        }
        Phone.endGame(Phone.startGame());
        Phone.press('5', '5', '5');
        Phone.await("the photo prompt", () -> State.stage == 14 && (Boolean) Phone.field(FruitPuyo2.currentState, "yesSelected"));
        Phone.press('5');
        Display display = Display.getDisplay(FruitPuyo2.app);
        Phone.await("the camera view", () -> display.getCurrent() instanceof GameCanvas);
        ((GameCanvas) display.getCurrent()).keyPressed('5');
        Phone.await("the scores table at the new row", () -> State.stage == 7);
        assertEquals(4, Phone.field(FruitPuyo2.currentState, "cursorRow"));
        assertEquals("picture and index records", 2, photoRecords());

        Image screen = Image.createImage(176, 208);
        FruitPuyo2.currentState.render(screen.getGraphics());
        int[] pixel = new int[1];
        // Reads the one pixel at x 88, y 69 into pixel[0]; the mask drops the alpha byte before
        // the compare with red.
        screen.getRGB(pixel, 0, 1, 88, 69, 1, 1);
        assertEquals("the picture is shown for that row", 0xFF0000, pixel[0] & 0xFFFFFF);

        // an index entry whose key no row holds (picture record 1) must fill no row
        RecordStore photos = RecordStore.openRecordStore(photoStore(), false);
        // Two ints of four bytes each, so the record is 8 bytes long.
        int stale = photos.addRecord(State.input.encodeInts(-1, 1), 0, 8);
        photos.closeRecordStore();
        Image[] loaded = new Image[5];
        Image fallback = Image.createImage(1, 1);
        State.input.loadImagesFromStore((GameScreen) FruitPuyo2.currentState, loaded, fallback);
        assertNotSame("put back in its row", fallback, loaded[4]);
        for (int row = 0; row < 4; row++) {
            assertSame(fallback, loaded[row]);
        }
        photos = RecordStore.openRecordStore(photoStore(), false);
        photos.deleteRecord(stale);
        photos.closeRecordStore();

        Phone.press('5');
        Phone.endGame(Phone.startGame());
        assertEquals("the entry pushed off loses its photo", 0, photoRecords());
    }

    private static String photoStore() {
        return ((String[]) Phone.field(FruitPuyo2.currentState, "strings"))[14];
    }

    private static int photoRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore(photoStore(), false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }
}
