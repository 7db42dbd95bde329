/*
 * Runs the menu side of the game: the title and loading screens, the main, options, help and pause
 * menus, and the high-score table with name entry and an optional camera photo for each row.
 * update() is a blocking loop over the inherited stage field. Each stage either runs a paced frame
 * loop until a key handler changes stage, or does one load step and names the next stage. render()
 * and the key handlers switch on the same field, so whatever stage they set is picked up by the
 * next pass of update(). Menu images and the scene's images are swapped through the shared
 * AssetManager.images array when a game starts or ends. Scores and photos are kept in a
 * RecordStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// menu and UI flow controller; handles input, navigation, state transitions, and rendering of all menu screens
public class GameScreen extends State {
    /**
     * Stage codes stored in the inherited stage field. update(), render() and onKeyPressed() each
     * switch on them, so a new stage needs a case in each one that should react to it.
     */
    private static final int STATE_SPLASH = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_MAIN_MENU = 4;
    private static final int STATE_HELP = 5;
    private static final int STATE_OPTIONS = 6;
    private static final int STATE_SCORES = 7;
    private static final int STATE_NAME_ENTRY = 8;
    private static final int STATE_SAVE_SCORES = 9;
    private static final int STATE_CAMERA = 10;
    private static final int STATE_START_GAME = 11;
    private static final int STATE_GAME_OVER = 12;
    private static final int STATE_QUIT_GAME = 13;
    private static final int STATE_PHOTO_PROMPT = 14;
    private static final int STATE_CAMERA_RETRY = 15;
    private static final int STATE_LOAD_MENU = 16;
    private static final int STATE_NOTICE = 17;
    /**
     * Cycled by shakeIndex once per frame, so the cursor image sits one pixel further left for
     * three frames out of every six.
     */
    private static final int[] shakeOffsets = { 0, 0, 0, -1, -1, -1 };
    /**
     * Background scroll positions. The wait loops lower them by 2 and 1 each frame, and
     * drawBackground reduces them modulo the 144 by 80 tile, so starting one tile negative only
     * shifts the phase.
     */
    private long scrollX = -144L;
    private long scrollY = -80L;
    private int shakeIndex = 0;
    /**
     * Expected number of advanceMenuLoad calls in one loadImages pass, used as the divisor of the
     * menu load bar. unloadImages replaces it with the counted value when the two differ and the
     * count is positive, so it never becomes zero.
     */
    private static int menuLoadSteps = 7;
    private int menuIndex = 0;
    private int cursorRow = 0;
    private int optionIndex = 0;
    private int settingsIndex;
    private boolean yesSelected;
    public boolean snapshotTaken;
    /**
     * Expected number of advanceProgress calls during startup, used as the divisor of the startup
     * bar. initMenuImages pads or adopts the real count, and the positive check keeps it nonzero.
     */
    private static int loadSteps = 14;
    private int loadProgress;
    /**
     * Glyph indices (0 to 68) of the name being entered. Name entry uses indices 0 to 2.
     */
    private int[] digits = new int[4];
    /**
     * Table row (0 to 4) that holds the new score, or 5 when the score did not reach the table.
     */
    private int slot;
    /**
     * Index of the name character being edited. Once it reaches 3 the name is complete,
     * handleNameKey ignores keys and runNameEntry counts down its hold frames.
     */
    private int digitPos;
    private boolean missedTable;
    /**
     * Advanced once per name-entry frame. frameCounter / 6 % 2 flips every six frames and drives
     * the blinking in drawRankings.
     */
    private int frameCounter = 1;
    /**
     * While below 72, handleScoresKey ignores keys and drawScores shows warningImage instead of a
     * row photo. showScores sets it to 72 on entry.
     */
    private int introTimer;
    private long frameStartMillis = 0L;
    private long frameDurationMillis = 0L;
    private GameCanvas videoCanvas;
    private VideoControl videoControl;
    private Player player;
    private int spare = 0;
    /**
     * Cleared by the constructor when no player can be created for the capture locator. When
     * false, runNameEntry skips the photo prompt and goes straight to saving.
     */
    private boolean videoSupported = true;

    private Image titleImage;
    private Image splashImage;
    private Image cursorImage;
    private Image backgroundTile;
    private Image panelImage;
    private Image[] slotImages = new Image[5];
    private Image tileImage;
    private Image overlayImage;
    private Image warningImage;
    private Image progressBarImage;
    private Image overlayLayer;

    /**
     * Probes for video capture by creating and closing a player for strings[1]. Any exception
     * marks video as unsupported for the life of this object.
     */
    public GameScreen() {
        try {
            player = Manager.createPlayer(strings[1]);
            player.close();
        } catch (Exception ignored) {
            videoSupported = false;
        }
    }

    /**
     * Loads the menu images. Each load advances both the menu load bar and the startup bar, so the
     * same pass fills whichever bar is on screen. The panel and slot images are loaded only when
     * absent. Images that are still held are neither loaded again nor counted, which is why
     * unloadImages and initMenuImages recheck the step counts afterwards.
     */
    public void loadImages() {
        menuLoadProgress = 0;

        tileImage = null;
        backgroundTile = AssetManager.loadImage(strings[10]);
        advanceMenuLoad();
        advanceProgress();

        overlayImage = AssetManager.loadImage(strings[9]);
        advanceMenuLoad();
        advanceProgress();

        overlayLayer = AssetManager.loadImage(strings[8]);
        advanceMenuLoad();
        advanceProgress();

        // panelImage is null only after unloadImages. During startup initMenuImages has already
        // loaded it, so this step is not counted then.
        if (panelImage == null) {
            panelImage = AssetManager.loadImage(strings[11]);
            advanceMenuLoad();
            advanceProgress();
        }

        // Each slot image's resource name is strings[7] + index + strings[12]. A set skipFlag
        // stops the loop after the first index.
        for (int i = 0; i < Resources.imageSlots.length; i++) {
            if (AssetManager.images[i] == null) {
                AssetManager.images[i] = AssetManager.loadImage(
                        new StringBuffer().append(strings[7]).append(i).append(strings[12]).toString());
                advanceMenuLoad();
                advanceProgress();
            }
            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    /**
     * Frees the menu images before a game starts. It compares the number of advanceMenuLoad calls
     * since the last loadImages with menuLoadSteps, logs any mismatch and adopts the counted
     * value. For example, if a pass counted 9 steps against an expected 7, menuLoadSteps becomes 9
     * and the next menu bar fills in ninths.
     */
    public void unloadImages() {
        if (State.menuLoadProgress != menuLoadSteps) {
            AssetManager.logError(new StringBuffer().append(strings[17]).append(State.menuLoadProgress).toString());
            if (State.menuLoadProgress > 0) {
                menuLoadSteps = State.menuLoadProgress;
            }
        }

        backgroundTile = null;
        overlayImage = null;
        overlayLayer = null;
        panelImage = null;

        // With more than three slot entries, indices 0, 1, 2, 4 and 5 are released and index 3
        // stays loaded. Otherwise only 1 and 2 are released.
        if (Resources.imageSlots.length > 3) {
            AssetManager.images[0] = null;
            AssetManager.images[1] = null;
            AssetManager.images[2] = null;
            AssetManager.images[4] = null;
            AssetManager.images[5] = null;
            if (FruitPuyo2.skipFlag) {
                AssetManager.images[1] = null;
                AssetManager.images[2] = null;
            }
        } else {
            AssetManager.images[1] = null;
            AssetManager.images[2] = null;
        }

        // The garbage collector is asked to run before the pause-screen tile is loaded, so the
        // released menu images can be reclaimed first. tileImage is the only image renderPauseMenu
        // tiles with.
        System.gc();
        tileImage = AssetManager.loadImage(strings[16]);
    }

    /**
     * Counts one menu load step and repaints so drawMenuLoadBar shows the new fill at once.
     */
    private void advanceMenuLoad() {
        menuLoadProgress++;
        FruitPuyo2.renderer.repaint();
    }

    /**
     * Main loop of the menu side. It loads sound, scores and settings, then dispatches on stage
     * until the exiting flag is set. Startup runs SPLASH, LOADING, LOAD_MENU and then MAIN_MENU. A
     * game runs START_GAME, PLAYING, and then GAME_OVER or QUIT_GAME. If skipFlag was set on
     * entry, the loop ends after one stage.
     */
    public void update() {
        boolean unwinding = FruitPuyo2.skipFlag;

        input.updateSound();
        input.loadScores();
        input.loadSettings();
        titleImage = AssetManager.loadImage(strings[15]);
        stage = STATE_SPLASH;

        while (!FruitPuyo2.exiting) {
            switch (stage) {
                case STATE_SPLASH:
                    showSplash();
                    break;

                case STATE_LOADING:
                    buildProgressBar();
                    break;

                // playGame returns when the game ends. Only the pause menu's quit item sets
                // QUIT_GAME first, so every other ending goes on to scoring.
                case STATE_PLAYING:
                    playGame();
                    if (stage != STATE_QUIT_GAME) {
                        stage = STATE_GAME_OVER;
                    }
                    break;

                case STATE_MAIN_MENU:
                    waitInState(STATE_MAIN_MENU);
                    break;

                case STATE_HELP:
                    waitInState(STATE_HELP);
                    break;

                case STATE_OPTIONS:
                    // The options cursor is reset to the top each time the screen is entered.
                    optionIndex = 0;
                    waitInState(STATE_OPTIONS);
                    break;

                case STATE_SCORES:
                    showScores();
                    break;

                case STATE_NAME_ENTRY:
                    runNameEntry();
                    break;

                case STATE_SAVE_SCORES:
                    storeScores();
                    break;

                case STATE_CAMERA:
                    showCamera();
                    break;

                case STATE_START_GAME:
                    // Resetting the scene counter first makes drawGameLoadBar start from an empty
                    // bar.
                    Scene.loadProgress = 0;
                    initGame();
                    break;

                case STATE_GAME_OVER:
                    // Resetting the counter here starts the menu load bar empty before the scene
                    // images are swapped back for menu images.
                    menuLoadProgress = 0;
                    enterScoring();
                    break;

                case STATE_QUIT_GAME:
                    menuLoadProgress = 0;
                    enterMenu();
                    break;

                case STATE_PHOTO_PROMPT:
                    // The photo prompt always opens with "yes" highlighted.
                    yesSelected = true;
                    waitInState(STATE_PHOTO_PROMPT);
                    break;

                case STATE_CAMERA_RETRY:
                    // A retry simply re-enters the camera stage. showCamera skips showCanvas for
                    // this stage, so the display is not switched back in between.
                    stage = STATE_CAMERA;
                    break;

                case STATE_LOAD_MENU:
                    initMenuImages();
                    break;

                case STATE_NOTICE:
                    waitInState(STATE_NOTICE);
                    break;

                default:
                    // An unknown stage only idles in 100 ms steps until something changes it.
                    FruitPuyo2.renderer.sleepFor(100L);
                    break;
            }

            if (unwinding) {
                break;
            }
        }
    }

    public void release() {
        releasePlayer();
    }

    /**
     * A close on a null or already closed player throws, and the exception is swallowed, so this
     * may be called at any time.
     */
    public void releasePlayer() {
        try {
            player.close();
            player = null;
            videoControl = null;
        } catch (Exception e) {
        }
    }

    /**
     * The title image is painted and held for 2 s. The splash image is loaded before the stage
     * changes, so drawSplash has something to draw; the title image is then dropped.
     */
    private void showSplash() {
        FruitPuyo2.renderer.repaint();
        FruitPuyo2.renderer.sleepFor(2000L);
        splashImage = AssetManager.loadImage(strings[13]);
        stage = STATE_LOADING;
        titleImage = null;
    }

    /**
     * Builds the load bar image: as wide as the text strings[6] and 32 pixels tall, with the text
     * drawn plain in rows 0 to 15 and inverted in rows 16 to 31. The draw*LoadBar methods clip
     * between the two halves to show progress. The elapsed time is passed to waitUntil with a 3000
     * ms target, the same pacing call the frame loops use with 100 ms.
     */
    private void buildProgressBar() {
        long timerStart = System.currentTimeMillis();
        FruitPuyo2.renderer.repaint();

        if (AssetManager.images[0] == null) {
            AssetManager.images[0] = AssetManager.loadImage(strings[5]);
        }
        if (AssetManager.images[2] == null) {
            AssetManager.images[2] = AssetManager.loadImage(strings[4]);
        }

        // the upper half holds the plain text, the lower half the highlighted text
        int textWidth = AssetManager.measureText(strings[6]);
        progressBarImage = Image.createImage(textWidth, 32);

        Graphics g = progressBarImage.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, textWidth, 32);

        AssetManager.drawText(g, strings[6], 0, 0);
        AssetManager.drawTextInverted(g, strings[6], 0, 16);

        long elapsed = System.currentTimeMillis() - timerStart;
        FruitPuyo2.renderer.waitUntil(3000L, elapsed);

        loadProgress = 0;
        stage = STATE_LOAD_MENU;
        splashImage = null;
    }

    /**
     * Startup loading with the bar on screen. It loads the cursor and panel, reads stored photos
     * into slotImages, then runs loadImages, and each step advances loadProgress. If fewer steps
     * ran than loadSteps, the bar is padded one step every 30 ms. For example, 11 real steps
     * against 14 add three padded ticks. A count above loadSteps is logged and adopted instead.
     */
    private void initMenuImages() {
        boolean unwinding = FruitPuyo2.skipFlag;

        cursorImage = AssetManager.loadImage(strings[19]);
        advanceProgress();

        panelImage = AssetManager.loadImage(strings[11]);
        advanceProgress();

        input.loadImagesFromStore(this, slotImages, panelImage);

        loadImages();

        // fill the bar up to the expected number of steps
        while (loadProgress > 0 && loadProgress < loadSteps) {
            advanceProgress();
            FruitPuyo2.renderer.sleepFor(30L);
            if (unwinding) {
                break;
            }
        }

        if (loadProgress != loadSteps) {
            AssetManager.logError(new StringBuffer().append(strings[18]).append(loadProgress).toString());
            if (loadProgress > 0) {
                loadSteps = loadProgress;
            }
        }

        stage = STATE_MAIN_MENU;
    }

    public void advanceProgress() {
        loadProgress++;
        FruitPuyo2.renderer.repaint();
    }

    /**
     * Generic 10 frames-per-second screen loop. Each frame scrolls the background, nudges the
     * cursor, applies key repeat and repaints, then waits out the rest of the 100 ms. The loop
     * ends when a key handler moves stage away from targetState or the game exits.
     */
    private void waitInState(int targetState) {
        while (stage == targetState && !FruitPuyo2.exiting) {
            frameStartMillis = System.currentTimeMillis();
            scrollX -= 2L;
            scrollY -= 1L;
            shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
            pollCursorRepeat();
            FruitPuyo2.renderer.repaint();
            frameDurationMillis = System.currentTimeMillis() - frameStartMillis;
            FruitPuyo2.renderer.waitUntil(100L, frameDurationMillis);
            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    /**
     * Same loop as waitInState for the score table, without the cursor nudge. Setting introTimer
     * to 72 first enables the keys and the row photos.
     */
    private void showScores() {
        introTimer = 72;

        while (stage == STATE_SCORES && !FruitPuyo2.exiting) {
            long t0 = System.currentTimeMillis();
            scrollX -= 2L;
            scrollY -= 1L;
            pollCursorRepeat();
            FruitPuyo2.renderer.repaint();
            frameDurationMillis = System.currentTimeMillis() - t0;
            FruitPuyo2.renderer.waitUntil(100L, frameDurationMillis);
            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    /**
     * Scoring after a game. A score at least equal to the lowest row replaces that row. The stored
     * records of the entry that drops out are deleted, swapSlots moves the new row up, and editing
     * starts at character 0. A lower score sets slot 5 and digitPos 3, so no name is taken and the
     * table is only shown with the score blinking. The main menu cursor is set to entry 2 for the
     * return.
     */
    private void runNameEntry() {
        boolean unwinding = FruitPuyo2.skipFlag;
        menuIndex = 2;

        for (int i = 0; i < 3; i++) {
            digits[i] = 0;
        }

        // Ties qualify. For example, a score of 300 against a lowest row of 300 enters the table.
        if (Scene.score >= input.scoreTable[4][0]) {
            input.scoreTable[4][0] = Scene.score;
            RecordStore rs = null;
            RecordEnumeration en = null;

            try {
                // The store is opened without creating it. If it is missing, the exception skips
                // the deletion, and the finally block's own failure on the null enumeration is
                // caught as well.
                rs = RecordStore.openRecordStore(strings[14], false);
                en = rs.enumerateRecords(null, null, false);

                // remove the stored entry of the score that drops out, together with the record it points to
                while (en.hasNextElement()) {
                    // Only 8-byte records are considered. Their first four bytes hold a key and
                    // their last four the id of another record. When the key equals the second
                    // column of row 4, both that record and the one it names are deleted, and the
                    // search stops.
                    int recId = en.nextRecordId();
                    int recSize = rs.getRecordSize(recId);

                    if (recSize != 8) {
                        continue;
                    }

                    byte[] data = rs.getRecord(recId);
                    byte[] hashBytes = new byte[4];
                    byte[] scoreBytes = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        hashBytes[i] = data[i];
                    }

                    for (int i = 0; i < 4; i++) {
                        scoreBytes[i] = data[i + 4];
                    }

                    int computedHash = input.decodeInt(hashBytes);
                    int storedVal = input.decodeInt(scoreBytes);

                    if (input.scoreTable[4][1] == computedHash) {
                        rs.deleteRecord(recId);
                        rs.deleteRecord(storedVal);
                        break;
                    }
                }
            } catch (Exception ex) {
            } finally {
                try {
                    en.destroy();
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

            // Row 4's score was overwritten above, so swapSlots starts from the last row.
            slot = swapSlots();
            digitPos = 0;
            missedTable = false;
        } else {
            slot = 5;
            digitPos = 3;
            missedTable = true;
        }

        // Frames shown after the name is complete. The loop ends on the 44th frame when the score
        // missed the table, about 4.3 s at 100 ms per frame, and on the 8th frame otherwise.
        int holdFrames = 0;

        while (stage == STATE_NAME_ENTRY && !FruitPuyo2.exiting) {
            frameStartMillis = System.currentTimeMillis();
            scrollX -= 2L;
            scrollY -= 1L;
            frameCounter++;

            // once the name is complete, keep showing the table for a short while
            if (digitPos > 2) {
                holdFrames++;
                if (missedTable) {
                    if (holdFrames > 43) {
                        break;
                    }
                } else if (holdFrames > 7) {
                    break;
                }
            }

            pollCursorRepeat();
            FruitPuyo2.renderer.repaint();
            frameDurationMillis = System.currentTimeMillis() - frameStartMillis;
            FruitPuyo2.renderer.waitUntil(100L, frameDurationMillis);
            if (unwinding) {
                break;
            }
        }

        // A missed score returns straight to the menu with nothing saved. Otherwise the photo
        // prompt is offered when video works, and saving follows directly when it does not.
        if (missedTable) {
            stage = STATE_MAIN_MENU;
            return;
        }

        if (videoSupported) {
            stage = STATE_PHOTO_PROMPT;
            return;
        }

        stage = STATE_SAVE_SCORES;
    }

    /**
     * Paints the saving screen before the write, holds it half a second, then shows the table with
     * the new row highlighted.
     */
    private void storeScores() {
        FruitPuyo2.renderer.repaint();
        input.saveScores();
        FruitPuyo2.renderer.sleepFor(500L);
        stage = STATE_SCORES;
        cursorRow = slot;
    }

    /**
     * Shows the live camera view on a separate canvas. It replaces any player with a new one for
     * strings[1] and places direct video at (8, 44). It then idles until stage leaves CAMERA,
     * which captureSnapshot does by moving to SAVE_SCORES. Setup failures are swallowed, and the
     * canvas is still shown. The player is closed afterwards, and the game canvas is restored
     * unless a retry follows.
     */
    private void showCamera() {
        boolean unwinding = FruitPuyo2.skipFlag;
        videoCanvas = new GameCanvas(this);
        snapshotTaken = false;
        FruitPuyo2.inputLocked = false;

        try {
            player.close();
            player = null;
        } catch (Exception ignored) {
        }

        try {
            player = Manager.createPlayer(strings[1]);
            player.realize();
            videoControl = (VideoControl)player.getControl(strings[0]);
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, videoCanvas);
            videoControl.setVisible(true);
            videoControl.setDisplayLocation(8, 44);
            player.start();
        } catch (Exception ignored2) {
        }

        FruitPuyo2.display.setCurrent(videoCanvas);

        while (stage == STATE_CAMERA && !FruitPuyo2.exiting) {
            FruitPuyo2.renderer.sleepFor(100L);
            if (unwinding) {
                break;
            }
        }

        try {
            player.close();
            player = null;
            videoControl = null;
        } catch (Exception ignored) {
        }

        if (stage != STATE_CAMERA_RETRY) {
            FruitPuyo2.app.showCanvas();
        }
    }

    /**
     * Starts a game. The current state's images are freed before the scene's are loaded. The pause
     * menu cursor is reset to its first item.
     */
    private void initGame() {
        FruitPuyo2.renderer.repaint();
        FruitPuyo2.currentState.unloadImages();
        FruitPuyo2.scene.loadImages();
        FruitPuyo2.scene.newGame();
        stage = STATE_PLAYING;
        settingsIndex = 0;
    }

    /**
     * Reverses the image swap after a game and goes on to name entry. enterMenu does the same but
     * returns to the main menu.
     */
    private void enterScoring() {
        FruitPuyo2.scene.unloadImages();
        FruitPuyo2.currentState.loadImages();
        stage = STATE_NAME_ENTRY;
    }

    private void enterMenu() {
        FruitPuyo2.scene.unloadImages();
        FruitPuyo2.currentState.loadImages();
        stage = STATE_MAIN_MENU;
    }

    /**
     * Runs the pause screen while the paused flag is set. It uses pollHeldKeys instead of
     * pollCursorRepeat because the pause items have their own index, settingsIndex.
     */
    public void runPauseMenu(Scene scene) {
        while (FruitPuyo2.paused && !FruitPuyo2.exiting) {
            frameStartMillis = System.currentTimeMillis();
            shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
            pollHeldKeys();
            FruitPuyo2.renderer.repaint();
            frameDurationMillis = System.currentTimeMillis() - frameStartMillis;
            FruitPuyo2.renderer.waitUntil(100L, frameDurationMillis);
            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    // moves the new entry in the last row up to its place and returns that row
    private int swapSlots() {
        boolean unwinding = FruitPuyo2.skipFlag;
        int resultSlot = 4;
        // The new row starts with the panel image as its photo until a snapshot replaces it.
        slotImages[4] = panelImage;

        // Bubbles the new row up while it is at least the row above it, moving names, both score
        // columns and photos together. For example, with scores 900, 700, 500, 300 and 600 in row
        // 4, it swaps past 300 and 500, stops below 700 and returns 2. Ties rank the new score
        // above the older one.
        for (int i = 4; i > 0 && input.scoreTable[i][0] >= input.scoreTable[i - 1][0]; i--) {
            for (int j = 0; j < 3; j++) {
                int tmp = input.names[i][j];
                input.names[i][j] = input.names[i - 1][j];
                input.names[i - 1][j] = tmp;
            }

            int tmp = input.scoreTable[i][0];
            input.scoreTable[i][0] = input.scoreTable[i - 1][0];
            input.scoreTable[i - 1][0] = tmp;
            tmp = input.scoreTable[i][1];
            input.scoreTable[i][1] = input.scoreTable[i - 1][1];
            input.scoreTable[i - 1][1] = tmp;
            Image swapImg = slotImages[i];
            slotImages[i] = slotImages[i - 1];
            slotImages[i - 1] = swapImg;
            resultSlot--;

            if (unwinding) {
                break;
            }
        }

        return resultSlot;
    }

    /**
     * Exceptions are swallowed so that a missing image or a draw failure only spoils one frame.
     */
    public void render(Graphics g) {
        try {
            switch (stage) {
                case STATE_SPLASH:
                    drawTitle(g);
                    break;

                case STATE_LOADING:
                    drawSplash(g);
                    break;

                case STATE_MAIN_MENU:
                    drawMainMenu(g);
                    break;

                case STATE_HELP:
                    drawHelp(g);
                    break;

                case STATE_OPTIONS:
                    drawOptionsMenu(g);
                    break;

                case STATE_SCORES:
                    drawScores(g);
                    break;

                case STATE_NAME_ENTRY:
                    drawRankings(g);
                    break;

                case STATE_SAVE_SCORES:
                    drawSaving(g);
                    break;

                case STATE_START_GAME:
                    drawGameLoadBar(g);
                    break;

                case STATE_GAME_OVER:
                case STATE_QUIT_GAME:
                    drawMenuLoadBar(g);
                    break;

                case STATE_PHOTO_PROMPT:
                    drawConfirm(g);
                    break;

                case STATE_LOAD_MENU:
                    drawLoadBar(g);
                    break;

                case STATE_NOTICE:
                    drawNotice(g);
                    break;

                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the 176 by 208 screen and tiles the 144 by 80 background image. Each row is offset 60
     * pixels from the one above. The 60 * |scrollY / 80| term adds 60 for every full row that
     * scrolls past, so the pattern does not jump when offsetY wraps. For example, scrollX = -150
     * and scrollY = -90 give offsetX = (-150 + 60) % 144 = -90 and offsetY = -10.
     */
    private void drawBackground(Graphics g) {
        g.setColor(131, 167, 96);
        g.fillRect(0, 0, 176, 208);

        long offsetX = (scrollX + 60L * Math.abs(scrollY / 80L)) % 144L;
        long offsetY = scrollY % 80L;

        // each tile row is shifted 60 pixels against the one above
        for (long y = offsetY; y < 208L; y += 80L) {
            // Columns start 320 pixels further left because offsetX grows by 60 on each row. Tiles
            // lying wholly left of or above the screen are skipped.
            for (long x = offsetX - 320L; x < 176L; x += 144L) {
                if (x > -144L && y > -80L) {
                    g.drawImage(backgroundTile, (int)x, (int)y, Graphics.TOP | Graphics.LEFT);
                }
            }

            offsetX += 60L;
        }
    }

    private void drawTitle(Graphics g) {
        // The title image is dropped once the splash appears, so a late repaint draws nothing.
        if (titleImage == null) {
            return;
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(titleImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawSplash(Graphics g) {
        if (splashImage == null) {
            return;
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(splashImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawMainMenu(Graphics g) {
        drawBackground(g);
        // Rows are 18 pixels apart from y = 56. The cursor sits 14 pixels left of the labels, and
        // the selected label is drawn inverted.
        g.drawImage(cursorImage, 46 + shakeOffsets[shakeIndex], 56 + 18 * menuIndex, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < Resources.mainMenuItems.length; i++) {
            if (i == menuIndex) {
                AssetManager.drawTextInverted(g, Resources.itemLabels[Resources.mainMenuItems[i]], 60, 56 + 18 * i);
            } else {
                AssetManager.drawText(g, Resources.itemLabels[Resources.mainMenuItems[i]], 60, 56 + 18 * i);
            }

            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    /**
     * Same layout as the main menu starting at y = 74. Rows whose item code is 5 or 6 also show
     * texts[10] when their switch is on, or texts[11] when it is off, at x = 135. The continue
     * statements finish each row after its one label is drawn.
     */
    private void drawOptionsMenu(Graphics g) {
        boolean unwinding = FruitPuyo2.skipFlag;
        drawBackground(g);
        g.drawImage(cursorImage, 46 + shakeOffsets[shakeIndex], 74 + 18 * optionIndex, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < Resources.optionItems.length; i++) {
            if (i == optionIndex) {
                AssetManager.drawTextInverted(g, Resources.itemLabels[Resources.optionItems[i]], 60, 74 + 18 * i);
            } else {
                AssetManager.drawText(g, Resources.itemLabels[Resources.optionItems[i]], 60, 74 + 18 * i);
            }

            // item 5 is the music switch, item 6 the sound effects switch
            if (Resources.optionItems[i] == 5) {
                if (input.musicOn) {
                    if (i == optionIndex) {
                        AssetManager.drawTextInverted(g, Resources.texts[10], 135, 74 + 18 * i);
                        if (!unwinding) {
                            continue;
                        }
                    }

                    AssetManager.drawText(g, Resources.texts[10], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                if (i == optionIndex) {
                    AssetManager.drawTextInverted(g, Resources.texts[11], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                AssetManager.drawText(g, Resources.texts[11], 135, 74 + 18 * i);
                if (!unwinding) {
                    continue;
                }
            }

            if (Resources.optionItems[i] == 6) {
                if (input.sfxOn) {
                    if (i == optionIndex) {
                        AssetManager.drawTextInverted(g, Resources.texts[10], 135, 74 + 18 * i);
                        if (!unwinding) {
                            continue;
                        }
                    }

                    AssetManager.drawText(g, Resources.texts[10], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                if (i == optionIndex) {
                    AssetManager.drawTextInverted(g, Resources.texts[11], 135, 74 + 18 * i);
                } else {
                    AssetManager.drawText(g, Resources.texts[11], 135, 74 + 18 * i);
                }
            }

            if (unwinding) {
                break;
            }
        }
    }

    private void drawScores(Graphics g) {
        drawBackground(g);

        // With introTimer at 72 or more, the photo of the highlighted row is shown at the top,
        // with the overlay frame drawn over it.
        if (introTimer < 72) {
            g.drawImage(warningImage, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.drawImage(slotImages[cursorRow], 88, 69, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (overlayImage != null) {
            g.drawImage(overlayImage, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Each row is the rank, strings[3] and three name glyphs at x = 39, with the score
        // right-aligned to end at x = 139. Rows are 15 pixels apart from y = 129.
        for (int idx = 0; idx < 5; idx++) {
            StringBuffer sb = new StringBuffer(new StringBuffer().append(idx + 1).append(strings[3]).toString());

            for (int k = 0; k < 3; k++) {
                sb.append(AssetManager.glyphChar(input.names[idx][k]));
            }

            String str = sb.toString();
            if (idx == cursorRow) {
                AssetManager.drawTextInverted(g, str, 39, 129 + 15 * idx);
            } else {
                AssetManager.drawText(g, str, 39, 129 + 15 * idx);
            }
        }

        for (int idx = 0; idx < 5; idx++) {
            int textWidth = AssetManager.measureText(String.valueOf(input.scoreTable[idx][0]));

            if (idx == cursorRow) {
                AssetManager.drawTextInverted(g, String.valueOf(input.scoreTable[idx][0]), 139 - textWidth, 129 + 15 * idx);
            } else {
                AssetManager.drawText(g, String.valueOf(input.scoreTable[idx][0]), 139 - textWidth, 129 + 15 * idx);
            }

            if (FruitPuyo2.skipFlag) {
                break;
            }
        }
    }

    private void drawHelp(Graphics g) {
        drawBackground(g);

        // Help lines are drawn 18 pixels apart from y = 16, with no scrolling, so every line must
        // fit on the screen.
        for (int i = 0; i < Resources.helpLines.length; i++) {
            AssetManager.drawText(g, Resources.helpLines[i], 18, 16 + 18 * i);
            if (FruitPuyo2.skipFlag) {
                return;
            }
        }
    }

    private void drawNotice(Graphics g) {
        drawBackground(g);
        if (overlayLayer != null) {
            g.drawImage(overlayLayer, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Name entry and score screen. With slot below 5, the new row's photo is drawn at the top.
     * With slot 5, the photo is left out and the rows move up 30 pixels. This frees y = 129 - 30 +
     * 75 = 174 for the blinking score that missed the table.
     */
    private void drawRankings(Graphics g) {
        drawBackground(g);
        int labelOffset;

        if (slot < 5) {
            g.drawImage(slotImages[slot], 88, 69, Graphics.VCENTER | Graphics.HCENTER);
            if (overlayImage != null) {
                g.drawImage(overlayImage, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
            }
            labelOffset = 0;
        } else {
            labelOffset = -30;
        }

        boolean reset = false;
        // A key held past the three-frame repeat threshold stops the blink, so the glyph stays
        // visible while it scrolls.
        if (FruitPuyo2.renderer.leftHeldFrames > 3 || FruitPuyo2.renderer.downHeldFrames > 3
                || FruitPuyo2.renderer.heldFrames > 3 || FruitPuyo2.renderer.rightHeldFrames > 3) {
            reset = true;
        }

        for (int i = 0; i < 5; i++) {
            // The row being edited shows its rank and then only the characters up to digitPos,
            // each placed after the summed widths of the earlier characters. A completed row falls
            // through to the normal drawing, inverted.
            if (i == slot && digitPos != 3) {
                String[] digitStrs = new String[3];
                String rankStr = new StringBuffer().append(i + 1).append("").toString();
                int xOffset = AssetManager.measureText(rankStr) + 5;
                AssetManager.drawTextInverted(g, rankStr, 39, 129 + 15 * i);

                for (int j = 0; j < 3; j++) {
                    // the character being edited blinks unless a key is held down
                    if (digitPos >= j && (frameCounter / 6 % 2 != 0 || digitPos != j || reset)) {
                        digitStrs[j] = String.valueOf(AssetManager.glyphChar(digits[j]));

                        int accWidth = 0;
                        for (int k = 0; k < j; k++) {
                            accWidth += AssetManager.measureText(digitStrs[k]);
                        }
                        AssetManager.drawTextInverted(g, digitStrs[j], xOffset + 39 + accWidth,
                                129 + labelOffset + 15 * i);
                    }
                }
            } else {
                StringBuffer statBuf = new StringBuffer(new StringBuffer().append(i + 1).append(strings[3]).toString());

                for (int k = 0; k < 3; k++) {
                    statBuf.append(AssetManager.glyphChar(input.names[i][k]));
                }

                String statStr = statBuf.toString();
                if (i == slot) {
                    AssetManager.drawTextInverted(g, statStr, 39, 129 + labelOffset + 15 * i);
                } else {
                    AssetManager.drawText(g, statStr, 39, 129 + labelOffset + 15 * i);
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            int scoreWidth;
            if (i == slot) {
                scoreWidth = AssetManager.measureText(String.valueOf(input.scoreTable[i][0]));
                AssetManager.drawTextInverted(g, String.valueOf(input.scoreTable[i][0]), 139 - scoreWidth,
                        129 + labelOffset + 15 * i);
            } else {
                scoreWidth = AssetManager.measureText(String.valueOf(input.scoreTable[i][0]));
                AssetManager.drawText(g, String.valueOf(input.scoreTable[i][0]), 139 - scoreWidth,
                        129 + labelOffset + 15 * i);
            }
        }

        if (!missedTable) {
            return;
        }

        // the score that did not make the table blinks below it
        if (frameCounter / 6 % 2 == 0) {
            int scoreWidth = AssetManager.measureText(String.valueOf(Scene.score));
            AssetManager.drawTextInverted(g, String.valueOf(Scene.score), 139 - scoreWidth, 129 + labelOffset + 75);
        }
    }

    /**
     * Photo prompt with both choices on one line. The chosen one is inverted and has the cursor
     * beside it, at x = 33 for yes and x = 102 for no.
     */
    private void drawConfirm(Graphics g) {
        drawBackground(g);
        g.drawImage(panelImage, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
        if (overlayImage != null) {
            g.drawImage(overlayImage, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
        }

        AssetManager.drawText(g, Resources.texts[12], 41, 143);

        if (yesSelected) {
            AssetManager.drawTextInverted(g, Resources.texts[13], 47, 173);
            AssetManager.drawText(g, Resources.texts[14], 116, 173);
            g.drawImage(cursorImage, 33 + shakeOffsets[shakeIndex], 173, Graphics.TOP | Graphics.LEFT);
            if (!FruitPuyo2.skipFlag) {
                return;
            }
        }

        AssetManager.drawText(g, Resources.texts[13], 47, 173);
        AssetManager.drawTextInverted(g, Resources.texts[14], 116, 173);
        g.drawImage(cursorImage, 102 + shakeOffsets[shakeIndex], 173, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Black screen with strings[2] right-aligned at the bottom while scores are written.
     */
    private void drawSaving(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        int textW = AssetManager.measureText(strings[2]);
        AssetManager.drawTextInverted(g, strings[2], 176 - textW, 192);
    }

    /**
     * The bar image's two 16-pixel halves are drawn bottom-right. The left fillW columns are
     * clipped to show the inverted half and the rest shows the plain half. For example, a
     * 120-pixel bar at step 7 of 14 inverts 60 columns. The clip is reset to the full screen at
     * the end.
     */
    private void drawLoadBar(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        int imgW = progressBarImage.getWidth();
        int imgH = progressBarImage.getHeight() / 2;
        int fillW = imgW * loadProgress / loadSteps;

        g.setClip(176 - imgW, 208 - imgH, fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH * 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(176 - imgW + fillW, 208 - imgH, imgW - fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 255, 255);
    }

    private void drawGameLoadBar(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        int imgW = progressBarImage.getWidth();
        int imgH = progressBarImage.getHeight() / 2;
        // Same bar driven by the scene's load counters during initGame.
        int fillW = imgW * Scene.loadProgress / Scene.loadSteps;

        g.setClip(176 - imgW, 208 - imgH, fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH * 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(176 - imgW + fillW, 208 - imgH, imgW - fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    private void drawMenuLoadBar(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        int imgW = progressBarImage.getWidth();
        int imgH = progressBarImage.getHeight() / 2;
        // Same bar driven by advanceMenuLoad while menu images reload after a game.
        int fillW = imgW * State.menuLoadProgress / menuLoadSteps;

        g.setClip(176 - imgW, 208 - imgH, fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH * 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(176 - imgW + fillW, 208 - imgH, imgW - fillW, imgH);
        g.drawImage(progressBarImage, 176 - imgW, 208 - imgH, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    public void renderPauseMenu(Graphics g) {
        boolean unwinding = FruitPuyo2.skipFlag;

        // Tiles the pause background with one extra column and row to cover the remainder. For
        // example, a 40-pixel tile gives 176 / 40 + 1 = 5 columns, which cover 200 pixels.
        for (int tx = 0; tx <= 176 / tileImage.getWidth(); tx++) {
            for (int ty = 0; ty <= 208 / tileImage.getHeight(); ty++) {
                g.drawImage(tileImage, tx * tileImage.getWidth(), ty * tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Same layout and switch labels as drawOptionsMenu, driven by settingsIndex and the pause
        // items.
        g.drawImage(cursorImage, 46 + shakeOffsets[shakeIndex], 74 + 18 * settingsIndex, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < Resources.pauseItems.length; i++) {
            if (i == settingsIndex) {
                AssetManager.drawTextInverted(g, Resources.itemLabels[Resources.pauseItems[i]], 60, 74 + 18 * i);
            } else {
                AssetManager.drawText(g, Resources.itemLabels[Resources.pauseItems[i]], 60, 74 + 18 * i);
            }

            if (Resources.pauseItems[i] == 5) {
                if (input.musicOn) {
                    if (i == settingsIndex) {
                        AssetManager.drawTextInverted(g, Resources.texts[10], 135, 74 + 18 * i);
                        if (!unwinding) {
                            continue;
                        }
                    }

                    AssetManager.drawText(g, Resources.texts[10], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                if (i == settingsIndex) {
                    AssetManager.drawTextInverted(g, Resources.texts[11], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                AssetManager.drawText(g, Resources.texts[11], 135, 74 + 18 * i);
                if (!unwinding) {
                    continue;
                }
            }

            if (Resources.pauseItems[i] == 6) {
                if (input.sfxOn) {
                    if (i == settingsIndex) {
                        AssetManager.drawTextInverted(g, Resources.texts[10], 135, 74 + 18 * i);
                        if (!unwinding) {
                            continue;
                        }
                    }

                    AssetManager.drawText(g, Resources.texts[10], 135, 74 + 18 * i);
                    if (!unwinding) {
                        continue;
                    }
                }

                if (i == settingsIndex) {
                    AssetManager.drawTextInverted(g, Resources.texts[11], 135, 74 + 18 * i);
                } else {
                    AssetManager.drawText(g, Resources.texts[11], 135, 74 + 18 * i);
                }
            }

            if (unwinding) {
                return;
            }
        }
    }

    /**
     * Only the interactive stages react to keys; key presses during loading, play and saving are
     * ignored here.
     */
    public void onKeyPressed(int keyCode, int gameAction) {
        switch (stage) {
            case STATE_MAIN_MENU:
                handleMenuKey(keyCode, gameAction);
                break;

            case STATE_HELP:
                handleBack(keyCode, gameAction);
                break;

            case STATE_OPTIONS:
                handleOptionsKey(keyCode, gameAction);
                break;

            case STATE_SCORES:
                handleScoresKey(keyCode, gameAction);
                break;

            case STATE_NAME_ENTRY:
                handleNameKey(keyCode, gameAction);
                break;

            case STATE_PHOTO_PROMPT:
                handleConfirmKey(keyCode, gameAction);
                break;

            case STATE_NOTICE:
                handleNoticeKey(keyCode, gameAction);
                break;

            default:
                break;
        }
    }

    // key handling of the in-game pause menu
    public void onPauseMenuKey(int keyCode, int gameAction) {
        // Key code -6 acts as FIRE and -7 resumes the game. In trial mode, 6 and 7 are accepted as
        // well.
        if (AssetManager.isTrialMode()) {
            if (keyCode == -6 || keyCode == 6) {
                gameAction = Canvas.FIRE;
            } else if (keyCode == -7 || keyCode == 7) {
                FruitPuyo2.paused = false;
            }
        } else {
            if (keyCode == -6) {
                gameAction = Canvas.FIRE;
            } else if (keyCode == -7) {
                FruitPuyo2.paused = false;
            }
        }

        switch (gameAction) {
            case Canvas.UP:
                // Moving up wraps from the first item to the last. For example, with four items, 0
                // becomes (-1 + 4) % 4 = 3.
                settingsIndex = (--settingsIndex + Resources.pauseItems.length) % Resources.pauseItems.length;
                return;

            case Canvas.LEFT:
            case Canvas.RIGHT:
                switch (Resources.pauseItems[settingsIndex]) {
                    case 5:
                        input.musicOn = !input.musicOn;
                        break;

                    case 6:
                        input.sfxOn = !input.sfxOn;
                        break;

                    default:
                        break;
                }
                return;

            case Canvas.DOWN:
                settingsIndex = (++settingsIndex) % Resources.pauseItems.length;
                return;

            // FIRE toggles switch items 5 and 6 and resumes on item 8. Item 9 resumes, sets the
            // closing flag and selects QUIT_GAME, so update() sends the game back to the menu
            // instead of to scoring.
            case Canvas.FIRE:
                switch (Resources.pauseItems[settingsIndex]) {
                    case 5:
                        input.musicOn = !input.musicOn;
                        break;

                    case 6:
                        input.sfxOn = !input.sfxOn;
                        break;

                    case 8:
                        FruitPuyo2.paused = false;
                        break;

                    case 9:
                        FruitPuyo2.paused = false;
                        FruitPuyo2.closing = true;
                        stage = STATE_QUIT_GAME;
                        break;

                    default:
                        break;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Main menu item codes: 0 starts a game, 1 opens options, 2 opens the score table at its top
     * row, 3 opens help and 4 exits. Up and down wrap around the list.
     */
    protected void handleMenuKey(int keyCode, int gameAction) {
        if (AssetManager.isTrialMode()) {
            if (keyCode == -6 || keyCode == 6) {
                gameAction = Canvas.FIRE;
            }
        } else if (keyCode == -6) {
            gameAction = Canvas.FIRE;
        }

        switch (gameAction) {
            case Canvas.UP:
                menuIndex = (--menuIndex + Resources.mainMenuItems.length) % Resources.mainMenuItems.length;
                return;

            case Canvas.DOWN:
                menuIndex = (++menuIndex) % Resources.mainMenuItems.length;
                return;

            case Canvas.FIRE:
                switch (Resources.mainMenuItems[menuIndex]) {
                    case 0:
                        stage = STATE_START_GAME;
                        break;

                    case 1:
                        stage = STATE_OPTIONS;
                        break;

                    case 2:
                        stage = STATE_SCORES;
                        cursorRow = 0;
                        break;

                    case 3:
                        stage = STATE_HELP;
                        break;

                    case 4:
                        FruitPuyo2.exitGame();
                        break;

                    default:
                        break;
                }
                return;

            default:
                return;
        }
    }

    protected void handleOptionsKey(int keyCode, int gameAction) {
        if (AssetManager.isTrialMode()) {
            // Key code -7 (or 7 in trial mode) leaves options at once. Item 7 does the same when
            // chosen with FIRE.
            if (keyCode == -6 || keyCode == 6) {
                gameAction = Canvas.FIRE;
            } else if (keyCode == -7 || keyCode == 7) {
                stage = STATE_MAIN_MENU;
                return;
            }
        } else {
            if (keyCode == -6) {
                gameAction = Canvas.FIRE;
            } else if (keyCode == -7) {
                stage = STATE_MAIN_MENU;
                return;
            }
        }

        switch (gameAction) {
            case Canvas.UP:
                optionIndex = (--optionIndex + Resources.optionItems.length) % Resources.optionItems.length;
                return;

            case Canvas.LEFT:
            case Canvas.RIGHT:
                switch (Resources.optionItems[optionIndex]) {
                    case 5:
                        input.musicOn = !input.musicOn;
                        break;

                    case 6:
                        input.sfxOn = !input.sfxOn;
                        break;

                    default:
                        break;
                }
                return;

            case Canvas.DOWN:
                optionIndex = (++optionIndex) % Resources.optionItems.length;
                return;

            case Canvas.FIRE:
                switch (Resources.optionItems[optionIndex]) {
                    case 5:
                        input.musicOn = !input.musicOn;
                        break;

                    case 6:
                        input.sfxOn = !input.sfxOn;
                        break;

                    case 7:
                        stage = STATE_MAIN_MENU;
                        break;

                    default:
                        break;
                }
                return;

            default:
                return;
        }
    }

    protected void handleScoresKey(int keyCode, int gameAction) {
        // Keys are ignored until the intro timer reaches 72.
        if (introTimer < 72) {
            return;
        }
        if (keyCode == -7 || keyCode == -6) {
            gameAction = Canvas.FIRE;
        }

        // Up and down wrap over the five rows, and left and right do nothing. Any other action,
        // including -6 and -7 mapped to FIRE, returns to the main menu.
        switch (gameAction) {
            case Canvas.UP:
                cursorRow = (cursorRow - 1 + 5) % 5;
                return;

            case Canvas.LEFT:
            case Canvas.RIGHT:
                return;

            case Canvas.DOWN:
                cursorRow = (cursorRow + 1) % 5;
                return;

            default:
                stage = STATE_MAIN_MENU;
                return;
        }
    }

    /**
     * Any key leaves help.
     */
    protected void handleBack(int keyCode, int gameAction) {
        stage = STATE_MAIN_MENU;
    }

    /**
     * Any key on the notice goes on to saving.
     */
    protected void handleNoticeKey(int keyCode, int gameAction) {
        stage = STATE_SAVE_SCORES;
    }

    /**
     * Edits the name while digitPos is 0 to 2. Up and left step the glyph back and right and down
     * step it forward, wrapping at 0 and 68. FIRE moves to the next character, which starts as a
     * copy of the previous one. The third FIRE copies all three glyphs into the slot's name and
     * sets digitPos to 3, which ends the editing.
     */
    protected void handleNameKey(int keyCode, int gameAction) {
        if (digitPos <= 2) {
            if (AssetManager.isTrialMode()) {
                if (keyCode == -6 || keyCode == 6) {
                    gameAction = Canvas.FIRE;
                }
            } else if (keyCode == -6) {
                gameAction = Canvas.FIRE;
            }

            // each name character cycles through 69 glyphs
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.LEFT:
                    digits[digitPos]--;
                    if (digits[digitPos] == -1) {
                        digits[digitPos] = 68;
                    }
                    return;

                case Canvas.RIGHT:
                case Canvas.DOWN:
                    digits[digitPos]++;
                    if (digits[digitPos] == 69) {
                        digits[digitPos] = 0;
                    }
                    return;

                case Canvas.FIRE:
                    digitPos++;
                    if (digitPos == 3) {
                        for (int i = 0; i < 3; i++) {
                            input.names[slot][i] = digits[i];
                        }
                        return;
                    }

                    digits[digitPos] = digits[digitPos - 1];
                    return;

                default:
                    return;
            }
        }
    }

    protected void handleConfirmKey(int keyCode, int gameAction) {
        // Left selects yes and right selects no. FIRE opens the camera on yes and goes to saving
        // on no.
        switch (gameAction) {
            case Canvas.LEFT:
                yesSelected = true;
                return;

            case Canvas.RIGHT:
                yesSelected = false;
                return;

            case Canvas.FIRE:
                if (yesSelected) {
                    stage = STATE_CAMERA;
                    return;
                }

                stage = STATE_SAVE_SCORES;
                return;

            default:
                return;
        }
    }

    // key repeat for the pause menu: LEFT held moves up, DOWN held moves down
    private void pollHeldKeys() {
        // Hold counters are kept on the renderer and reset when the key is released. After more
        // than three frames, about 0.3 s, the index moves once per frame.
        if (FruitPuyo2.renderer.keyLeft) {
            FruitPuyo2.renderer.leftHeldFrames++;
            if (FruitPuyo2.renderer.leftHeldFrames > 3) {
                settingsIndex = (--settingsIndex + Resources.pauseItems.length) % Resources.pauseItems.length;
            }
        } else {
            FruitPuyo2.renderer.leftHeldFrames = 0;
        }

        if (FruitPuyo2.renderer.keyDown) {
            FruitPuyo2.renderer.downHeldFrames++;
            if (FruitPuyo2.renderer.downHeldFrames <= 3) {
                return;
            }
            settingsIndex = (++settingsIndex) % Resources.pauseItems.length;
            return;
        }

        FruitPuyo2.renderer.downHeldFrames = 0;
    }

    // key repeat for the menu screens while a key is held
    private void pollCursorRepeat() {
        // A key held for more than three frames repeats once per frame, and the action depends on
        // the stage. In name entry, FIRE and left step the glyph back, and right and down step it
        // forward. In the menus and the score table, left moves up and down moves down.
        if (FruitPuyo2.renderer.keyFire) {
            FruitPuyo2.renderer.heldFrames++;
            if (FruitPuyo2.renderer.heldFrames > 3) {
                switch (stage) {
                    case STATE_NAME_ENTRY:
                        digits[digitPos]--;
                        if (digits[digitPos] == -1) {
                            digits[digitPos] = 68;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            FruitPuyo2.renderer.heldFrames = 0;
        }

        if (FruitPuyo2.renderer.keyRight) {
            FruitPuyo2.renderer.rightHeldFrames++;
            if (FruitPuyo2.renderer.rightHeldFrames > 3) {
                switch (stage) {
                    case STATE_NAME_ENTRY:
                        digits[digitPos]++;
                        if (digits[digitPos] == 69) {
                            digits[digitPos] = 0;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            FruitPuyo2.renderer.rightHeldFrames = 0;
        }

        if (FruitPuyo2.renderer.keyLeft) {
            FruitPuyo2.renderer.leftHeldFrames++;
            if (FruitPuyo2.renderer.leftHeldFrames > 3) {
                switch (stage) {
                    case STATE_MAIN_MENU:
                        menuIndex = (--menuIndex + Resources.mainMenuItems.length) % Resources.mainMenuItems.length;
                        break;

                    case STATE_OPTIONS:
                        optionIndex = (--optionIndex + Resources.optionItems.length) % Resources.optionItems.length;
                        break;

                    case STATE_SCORES:
                        cursorRow = (cursorRow - 1 + 5) % 5;
                        break;

                    case STATE_NAME_ENTRY:
                        digits[digitPos]--;
                        if (digits[digitPos] == -1) {
                            digits[digitPos] = 68;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            FruitPuyo2.renderer.leftHeldFrames = 0;
        }

        if (FruitPuyo2.renderer.keyDown) {
            FruitPuyo2.renderer.downHeldFrames++;
            if (FruitPuyo2.renderer.downHeldFrames <= 3) {
                return;
            }

            switch (stage) {
                case STATE_MAIN_MENU:
                    menuIndex = (++menuIndex) % Resources.mainMenuItems.length;
                    break;

                case STATE_OPTIONS:
                    optionIndex = (++optionIndex) % Resources.optionItems.length;
                    break;

                case STATE_SCORES:
                    cursorRow = (cursorRow + 1) % 5;
                    break;

                case STATE_NAME_ENTRY:
                    digits[digitPos]++;
                    if (digits[digitPos] == 69) {
                        digits[digitPos] = 0;
                    }
                    break;

                default:
                    break;
            }
            return;
        }

        FruitPuyo2.renderer.downHeldFrames = 0;
    }

    /**
     * Called while the camera view is up. It takes a snapshot in the default format and stores it
     * with the slot only when it is under 51200 bytes. The frame is still decoded, scaled and
     * shown as the row's photo. Any failure, such as a decode error, still moves on to saving,
     * without a photo.
     */
    public void captureSnapshot() {
        try {
            byte[] frameData = videoControl.getSnapshot(null);
            if (frameData.length < 51200) {
                input.addScoreEntry(frameData, slot);
            }
            snapshotTaken = true;
            slotImages[slot] = input.scaleImage(Image.createImage(frameData, 0, frameData.length));
            stage = STATE_SAVE_SCORES;
            cursorRow = slot;
        } catch (Exception ignored) {
            stage = STATE_SAVE_SCORES;
        }
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * builds a new String from the result.
     */
    private static String unscramble(char[] src) {
        for (int i = 0, len = src.length; len > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 122;
                    break;
            }
            src[i] = (char)(src[i] ^ key);
        }
        return new String(src);
    }

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character string is XORed with 'z' once before unscramble applies its own key.
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 'z');
        }
        return chars;
    }

    /**
     * Built once when the class loads. The code uses index 0 as the video control name, 1 as the
     * player locator, 6 as the load bar text and 14 as the score record store name. The other
     * entries serve as image resource names, text fragments and log prefixes.
     */
    private static String[] strings = {
        unscramble(stringToChars("l\134X\007\025yZR\026\010UY")), unscramble(stringToChars("YTL\026\017HP\006MUL\134X\007\025")),
        unscramble(stringToChars("itj+4}\033\022L")), unscramble(stringToChars("`")),
        unscramble(stringToChars("\025SS\014\016\010\033L\014\035")), unscramble(stringToChars("\025SS\014\016\012\033L\014\035")),
        unscramble(stringToChars("vz}&3tr\022LT")), unscramble(stringToChars("\025SS\014\016")),
        unscramble(stringToChars("\025[S\026\023YP\022\022\024]")), unscramble(stringToChars("\025SN\003\027_\033L\014\035")),
        unscramble(stringToChars("\025AU\016\037\024ER\005")), unscramble(stringToChars("\025[S\022\022UASL\012TR")),
        unscramble(stringToChars("\024ER\005")), unscramble(stringToChars("\025YS\005\025\024ER\005")),
        unscramble(stringToChars("J]S\026\025I")), unscramble(stringToChars("\025AU\026\026_\033L\014\035")),
        unscramble(stringToChars("\025E]\027\011_\033L\014\035")), unscramble(stringToChars("VZ]\006ZIAY\022\011\032")),
        unscramble(stringToChars("VZ]\006ZJGS\005\010_FOB")), unscramble(stringToChars("\025VI\020\011UG\022\022\024]"))
    };
}
