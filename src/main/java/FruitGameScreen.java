/*
 * Runs one round of a falling-pair puzzle on a ScoreTable board. play runs a fixed-step loop that
 * drives a phase machine (new pair, falling, lock delay, settling, clearing groups, then a new
 * pair) and a second machine, dropState, that moves a gauge sprite along a track and, when its
 * countdown runs out, makes the board spawn an extra row. Cleared groups raise a target score that
 * the shown score climbs toward, and they add rising popups. setPhase resets stepCounter, so each
 * phase counts its ticks from its own start. The expected order is newGame, loadImages, play
 * (which ends in showResult unless the round was quit from the pause menu or exited), then
 * unloadImages.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FruitGameScreen extends Scene {
    /**
     * Vertical offsets for the 16 frames of the result message, on a 220-pixel scale that render
     * converts to the 208-pixel screen height. The message falls in from above, reaches 0, bounces
     * up by 12, 18, 12 and then 5, and rests. Frame 0 gives -220 * 208 / 220 = -208, so the
     * message centre starts at 115 - 208 = -93, above the screen.
     */
    private static final int[] frameOffsets = new int[]{-220, -180, -140, -100, -60, -20, 0, -12, -18, -12, 0, -5, 0, 0, 0, 0};
    /**
     * Current phase read by updatePhase, input handling and drawing: 1 start, 2 game-over check, 3
     * falling, 4 lock delay, 5 settling, 6 clearing, 7 result message, 0 after the result; it is
     * assigned only through setPhase, which also restarts stepCounter.
     */
    private int phase = 0;
    /**
     * Set to pieceCount / 6 whenever a clear is recorded; it speeds the gauge's climb, shortens
     * its countdowns and selects the speedTable entry, and it is shown on screen as level + 1.
     */
    protected int level;
    /**
     * Value that animateScore moves the shown score toward; each recorded clear adds the popup
     * value times the number of cells cleared.
     */
    private int targetScore;
    protected int exitRequested;
    /**
     * True while animateScore is still stepping; render then draws the score with the alternate
     * digit row.
     */
    private boolean scoreAnimating;
    /**
     * Gauge state used by updateDropState and drawFace: 0 climbing, 1 sliding back down while
     * stateTimer runs, 2 resting until stateTimer passes stateLimit, 3 counting stageTimer down at
     * the top, 4 alert, which sets pendingSpecial on every tick.
     */
    private int dropState;
    /**
     * Maps a board colour index to the row of the piece image drawn for it; newGame shuffles only
     * entries 0 to 5, so index 6 keeps row 6, which drawBoard animates differently when cleared.
     */
    private int[] colorOrder = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Base row size passed to board.spawnRow for each level; it has 20 entries, so levels above 19
     * use entry 19.
     */
    private int[] speedTable = {1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 8};
    /**
     * Cells found at clearing step 1, kept so that later steps can size and centre the popup and
     * draw the vanishing tiles.
     */
    private Vector pieces;
    /**
     * Gauge height in 1/10000 pixel; updateDropState clamps it between 230000 and (22 +
     * trackOffsets.length) * 10000, which keeps drawGauge's index strip - 23 between 0 and
     * trackOffsets.length - 1.
     */
    private int dropY;
    /**
     * Offset of the falling pair in 1/10000 pixel; it restarts at 0 for each pair, and drawBoard
     * draws the pair at fallPos / 10000 + 25.
     */
    private int fallPos;
    /**
     * Countdown for gauge states 1 and 2; in state 2 it keeps running below zero until it drops
     * under stateLimit.
     */
    private int stateTimer;
    private int stateLimit;
    /**
     * Settling pacer for phase 5: settle runs each time this reaches 2, so on every second tick,
     * and drawBoard uses its value of 0 or 1 to draw moving cells a full or a half tile above
     * their grid row.
     */
    private int landCounter;
    /**
     * Number of clears recorded in popups this game.
     */
    private int pieceCount;
    /**
     * Ticks left in gauge state 3 before the gauge turns to the alert state 4.
     */
    private int stageTimer;
    /**
     * Index into frameOffsets for the result animation, stepped by showResult.
     */
    private int flashFrame;
    private ScoreTable board = new ScoreTable();
    private Random random = new Random();
    /**
     * Set by the gauge's alert state and consumed at clearing step 1 of a move with no chain,
     * which spawns an extra row.
     */
    private boolean pendingSpecial;
    /**
     * True from removing a group until clearing step 17, while drawBoard draws the vanish
     * animation of the removed cells.
     */
    private boolean pieceVisible;
    /**
     * True during the celebration after a clear of three or more groups at once; play then
     * advances only flashIndex, so all other logic pauses until the index reaches 38.
     */
    private boolean celebrating;
    /**
     * Turns on the scrolling tiled background; it is set along with celebrating and cleared at
     * step 0 of the next phase 1.
     */
    private boolean waveActive;
    /**
     * Links of the current chain: the first removal makes it 1, and each later pass of phase 6
     * that finds groups again adds one; phase 1 resets it.
     */
    private int chainCount;
    /**
     * Group count and largest group size, taken from the board at the first clear of a move; step
     * 15 of phase 6 uses them to choose how the gauge reacts.
     */
    private int groupCount;
    private int largestGroup;
    private long frameStart;
    /**
     * frameStart and frameDuration measure the real time a frame took; frameTime gains 50 per
     * frame and simulatedTime gains 33 per logic tick, and the gap between those two decides how
     * many ticks each frame runs.
     */
    private long frameDuration;
    private int frameTime;
    private int simulatedTime;
    private int frameCount;
    /**
     * Logic tick number, starting at 0 on the first tick of play; popups age on even ticks, and
     * the alert face blinks with it.
     */
    private int tickCounter;
    /**
     * Ticks since the last setPhase: -1 just after it, and 0 on the first updatePhase call that
     * follows.
     */
    private int stepCounter;
    /**
     * Forty parallel popup slots; an age of 0 marks a free slot, and ages 1 to 18 are live.
     */
    private int[] popupAge = new int[40];
    private int[] popupScore = new int[40];
    private int[] popupCount = new int[40];
    private int[] popupX = new int[40];
    private int[] popupY = new int[40];
    /**
     * Cheer and blink timers count up by one each tick and wrap at a randomly chosen interval;
     * drawOverlay shows a special frame for the first few ticks after each wrap.
     */
    private int cheerTimer;
    private int cheerInterval;
    private int blinkTimer;
    private int blinkInterval;
    /**
     * Celebration frame, -1 when idle; drawOverlay maps 0 to 37 onto seven poses.
     */
    private int flashIndex;
    /**
     * Background scroll counter; it advances once per tick while waveActive is set.
     */
    private int waveOffset;
    /**
     * Counts rendered frames and drives the two-frame animation of the climbing gauge.
     */
    private int animCounter;
    private Image messageImage;
    private Image popupDigitImage;
    private Image digitImage;
    private Image cheerImage;
    private Image blinkImage;
    private Image backgroundImage;
    private Image tileImage;
    /**
     * Two flash and four face images, loaded under names built from an index; only the celebration
     * overlay draws them.
     */
    private Image[] flashImages = new Image[2];
    private Image[] faceImages = new Image[4];
    private Image gaugeImage;
    private Image characterImage;
    private Image pieceImage;
    /**
     * Decoded once at class load through xorChars and xorToString; the code uses these names only
     * by index, and entries 1, 8 and 9 are joined with a number to form the flash and face image
     * names.
     */
    private static String[] resourceNames = {
        xorToString(xorChars("\033\023*h^[\002.w\025D\032,")),
        xorToString(xorChars("\033\022*f^")),
        xorToString(xorChars("\033\020\042bR@\007euUS")),
        xorToString(xorChars("\033\023*p\134QZ;k\134")),
        xorToString(xorChars("\033\003*s^\032\004%b")),
        xorToString(xorChars("\033\027#`^FZ;k\134")),
        xorToString(xorChars("\033\026*fPS\006$pUPZ;k\134")),
        xorToString(xorChars("\033\0229pR@Z;k\134")),
        xorToString(xorChars("\032\004%b")),
        xorToString(xorChars("\033\022'dH\134")),
        xorToString(xorChars("S\025&`\033R\006*h^GT")),
        xorToString(xorChars("\033\004$uNDZ;k\134")),
        xorToString(xorChars("\033\027#dIU\027?`I\032\004%b")),
        xorToString(xorChars("\033\026'lU_Z;k\134")),
        xorToString(xorChars("\033\031>vRWZ&l_"))
    };

    public FruitGameScreen() {
        boolean pend = FruitPuyo2.pending;
        boolean skip = FruitPuyo2.skipFlag;
        if (skip) {
            State.ready = !State.ready;
        }
        if (pend) {
            State.finished = !State.finished;
        }
    }

    /**
     * Resets every counter, timer, flag and popup slot, resets the board and reshuffles colours,
     * so it must run before play for each round.
     */
    public void newGame() {
        boolean skip = FruitPuyo2.skipFlag;
        score = 0;
        this.targetScore = 0;
        this.level = 0;
        this.exitRequested = 0;
        this.cheerTimer = 0;
        // The first cheer and blink intervals are fixed; updateBlink picks random ones after each
        // wrap.
        this.cheerInterval = 75;
        this.blinkTimer = 0;
        this.blinkInterval = 60;
        this.pieceCount = 0;
        this.frameCount = 0;
        this.waveOffset = 0;
        this.flashFrame = 0;
        this.animCounter = 0;
        // -1 means no celebration is running; the first tick of a celebration raises it to 0.
        this.flashIndex = -1;
        this.dropState = 0;
        this.pendingSpecial = false;
        this.celebrating = false;
        this.waveActive = false;
        this.scoreAnimating = false;
        this.pieceVisible = false;
        // The gauge starts at the bottom of its track, so state 0 first climbs the whole track; at
        // level 0 each tick subtracts trackOffsets.length * 4000 / 144, so the climb takes about
        // 360 ticks, roughly 12 seconds at 33 ms per tick.
        this.dropY = (23 + Resources.trackOffsets.length - 1) * 10000;
        this.board.init();
        int i = 0;
        while (true) {
            if (i < this.popupAge.length) {
                this.popupAge[i] = 0;
                this.popupScore[i] = 0;
                this.popupCount[i] = 0;
                this.popupX[i] = 0;
                this.popupY[i] = 0;
                i++;
                if (skip) {
                    break;
                }
                continue;
            }
            i = 0;
            break;
        }
        // shuffle the first six colours
        while (i < 77) {
            int first = Math.abs(this.random.nextInt()) % 6;
            int second = Math.abs(this.random.nextInt()) % 6;
            // Swaps entries 0 to 5 only, so entry 6 keeps its place; a swap where both indices are
            // equal leaves the order as it was.
            int swap = this.colorOrder[first];
            this.colorOrder[first] = this.colorOrder[second];
            this.colorOrder[second] = swap;
            i++;
            if (skip) {
                break;
            }
        }
        if (State.ready) {
            FruitPuyo2.skipFlag = !skip;
        }
    }

    public void release() {
    }

    public void loadImages() {
        boolean pend = FruitPuyo2.pending;
        boolean skip = FruitPuyo2.skipFlag;
        // Each load is followed by advanceProgress, so the checks below can compare the number of
        // steps counted with Scene.loadSteps.
        this.popupDigitImage = AssetManager.loadImage(resourceNames[11]);
        advanceProgress();
        this.digitImage = AssetManager.loadImage(resourceNames[2]);
        advanceProgress();
        this.pieceImage = AssetManager.loadImage(resourceNames[7]);
        advanceProgress();
        this.gaugeImage = AssetManager.loadImage(resourceNames[3]);
        advanceProgress();
        this.cheerImage = AssetManager.loadImage(resourceNames[5]);
        advanceProgress();
        this.blinkImage = AssetManager.loadImage(resourceNames[13]);
        advanceProgress();
        this.characterImage = AssetManager.loadImage(resourceNames[12]);
        advanceProgress();
        this.backgroundImage = AssetManager.loadImage(resourceNames[6]);
        advanceProgress();
        this.tileImage = AssetManager.loadImage(resourceNames[4]);
        advanceProgress();
        int i = 0;
        while (true) {
            if (i < this.flashImages.length) {
                // Each name is a prefix, then the index, then a suffix, so flash images 0 and 1
                // come from two numbered files.
                this.flashImages[i] = AssetManager.loadImage(new StringBuffer().append(resourceNames[9]).append(i).append(resourceNames[8]).toString());
                advanceProgress();
                i++;
                if (skip) {
                    break;
                }
                continue;
            }
            i = 0;
            break;
        }
        while (true) {
            if (i < this.faceImages.length) {
                this.faceImages[i] = AssetManager.loadImage(new StringBuffer().append(resourceNames[1]).append(i).append(resourceNames[8]).toString());
                advanceProgress();
                i++;
                if (skip) {
                    break;
                }
                continue;
            }
            // When the counted progress differs from the expected step count, the count is logged,
            // and if it is positive it becomes the new loadSteps so that later progress matches
            // the real number of loads.
            if (Scene.loadProgress != Scene.loadSteps) {
                AssetManager.logError(new StringBuffer().append(resourceNames[10]).append(Scene.loadProgress).toString());
                if (Scene.loadProgress > 0) {
                    Scene.loadSteps = Scene.loadProgress;
                }
            }
            break;
        }
        if (State.finished) {
            FruitPuyo2.pending = !pend;
        }
    }

    public void unloadImages() {
        boolean skip = FruitPuyo2.skipFlag;
        this.messageImage = null;
        this.popupDigitImage = null;
        this.digitImage = null;
        this.pieceImage = null;
        this.gaugeImage = null;
        this.cheerImage = null;
        this.blinkImage = null;
        this.characterImage = null;
        this.backgroundImage = null;
        this.tileImage = null;
        int i = 0;
        while (true) {
            if (i < this.flashImages.length) {
                this.flashImages[i] = null;
                i++;
                if (skip) {
                    break;
                }
                continue;
            }
            i = 0;
            break;
        }
        while (i < this.faceImages.length) {
            this.faceImages[i] = null;
            i++;
            if (skip) {
                return;
            }
        }
        // Every image reference is cleared first, so System.gc can reclaim the images.
        System.gc();
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        boolean skip = FruitPuyo2.skipFlag;
        // Moves are accepted only while a pair is falling or in its lock delay. UP leaves the
        // switch and reaches rotate, LEFT and RIGHT shift the pair, and FIRE reaches drop; rotate
        // and drop return the pair's new fallPos, while the shift results are not used.
        if (this.phase == 3 || this.phase == 4) {
            done: {
                toDrop: {
                    toMoveRight: {
                        switch (gameAction) {
                            case Canvas.UP:
                                break;
                            case Canvas.LEFT:
                                this.board.moveLeft(this.fallPos);
                                if (skip) {
                                    break;
                                }
                                break done;
                            case Canvas.RIGHT:
                                break toMoveRight;
                            case Canvas.FIRE:
                                break toDrop;
                            default:
                                break done;
                        }
                        this.fallPos = this.board.rotate(this.fallPos);
                        if (!skip) {
                            break done;
                        }
                    }
                    this.board.moveRight(this.fallPos);
                    if (!skip) {
                        break done;
                    }
                }
                this.fallPos = this.board.drop(this.fallPos);
            }
            // Number keys 1 and 3 also drop the pair; they are tested by keyCode apart from the
            // gameAction switch.
            if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
                this.fallPos = this.board.drop(this.fallPos);
            }
        }
    }

    public void play() {
        boolean skip = FruitPuyo2.skipFlag;
        int quitFromMenu = 0;
        setPhase(1);
        this.tickCounter = -1;
        // Sound resource 14 is loaded under id 100, the id that the pause handling later replays
        // and resumes.
        AssetManager.loadSound(resourceNames[14], 100);
        AssetManager.resumeSound(100);
        gameLoop:
        while (true) {
            // Re-read at the top of each frame, so a game over or a quit from the menu ends the
            // loop at the start of the next frame.
            boolean stop = FruitPuyo2.closing;
            boolean finished;
            frameLoop:
            while (true) {
                toShutdown: {
                    if (!stop) {
                        // A pause stops the sound and runs the pause menu on this thread; if the
                        // menu sets closing, quitFromMenu makes play skip the result animation.
                        finished = FruitPuyo2.paused;
                        if (skip) {
                            break;
                        }
                        if (finished) {
                            AssetManager.stopSound();
                            FruitPuyo2.currentState.runPauseMenu(this);
                            AssetManager.playSound(100);
                            if (FruitPuyo2.closing) {
                                quitFromMenu = 1;
                                if (!skip) {
                                    break toShutdown;
                                }
                            }
                        }
                        this.frameStart = System.currentTimeMillis();
                        // The clock gains a fixed 50 ms per frame, not the real elapsed time, so
                        // game speed depends on how many frames are drawn, not on the wall clock.
                        this.frameTime += 50;
                        this.frameCount++;
                        // run fixed 33 ms logic steps to catch up with the 50 ms frame clock
                        while (this.frameTime - this.simulatedTime > 33) {
                            this.tickCounter++;
                            stop = this.celebrating;
                            if (skip) {
                                continue frameLoop;
                            }
                            tick: {
                                // During a celebration a tick only advances flashIndex; at 38 the
                                // celebration ends, and normal updates resume on the next tick.
                                if (stop) {
                                    this.flashIndex++;
                                    if (this.flashIndex != 38) {
                                        break tick;
                                    }
                                    this.celebrating = false;
                                    this.flashIndex = -1;
                                    if (!skip) {
                                        break tick;
                                    }
                                }
                                handleHeldKeys();
                                updatePhase();
                                animateScore();
                                updateBlink();
                                updateDropState();
                                // Popups age only on even ticks, so a popup lives about 36 ticks.
                                if (this.tickCounter % 2 == 0) {
                                    updatePopups();
                                }
                            }
                            // Worked through: frame 1 leaves a gap of 50, which is one tick; frame
                            // 2 leaves 100 - 33 = 67 and then 34, which is two ticks; so frames
                            // alternate one and two ticks, about three ticks for every two frames.
                            this.simulatedTime += 33;
                            if (skip) {
                                break;
                            }
                        }
                        this.animCounter++;
                        FruitPuyo2.renderer.repaint();
                        this.frameDuration = (int) (System.currentTimeMillis() - this.frameStart);
                        // The renderer gets the 50 ms frame budget and the time this frame took.
                        FruitPuyo2.renderer.waitUntil(50L, this.frameDuration);
                        if (!skip) {
                            continue gameLoop;
                        }
                    }
                }
                AssetManager.stopSound();
                AssetManager.releaseSound();
                // An application exit skips the result animation, as does a quit from the menu.
                finished = FruitPuyo2.exiting;
                break;
            }
            if (!finished && quitFromMenu == 0) {
                showResult();
            }
            return;
        }
    }

    private void showResult() {
        boolean skip = FruitPuyo2.skipFlag;
        int i = 0;
        while (true) {
            if (i < this.flashImages.length) {
                // Flash images are released before the message image is loaded; drawOverlay
                // catches any error from drawing after this.
                this.flashImages[i] = null;
                i++;
                if (skip) {
                    break;
                }
                continue;
            }
            this.messageImage = AssetManager.loadImage(resourceNames[0]);
            setPhase(7);
            AssetManager.updateSound();
            break;
        }
        int frame = 0;
        // Sixteen frames with a 120 ms budget each step flashFrame through frameOffsets, about two
        // seconds; then phase 0 and a three-second pause end the round.
        while (frame < 16) {
            long startMillis = System.currentTimeMillis();
            this.flashFrame = frame;
            FruitPuyo2.renderer.repaint();
            int elapsed = (int) (System.currentTimeMillis() - startMillis);
            FruitPuyo2.renderer.waitUntil(120L, elapsed);
            frame++;
            if (skip) {
                return;
            }
        }
        setPhase(0);
        FruitPuyo2.renderer.sleepFor(3000L);
    }

    private void updateBlink() {
        this.blinkTimer++;
        this.cheerTimer++;
        // The equality tests work because each timer restarts at 0 and grows by one per tick. The
        // next blink interval is 100 to 124 ticks, and the next cheer interval is 40 to 69.
        if (this.blinkTimer == this.blinkInterval) {
            this.blinkInterval = 100 + (Math.abs(this.random.nextInt()) % 25);
            this.blinkTimer = 0;
        }
        if (this.cheerTimer == this.cheerInterval) {
            this.cheerInterval = 40 + (Math.abs(this.random.nextInt()) % 30);
            this.cheerTimer = 0;
        }
    }

    private void handleHeldKeys() {
        boolean skip = FruitPuyo2.skipFlag;
        // Holding left repeats the move: the hold counter grows every tick, and after more than 3
        // ticks the pair moves once per tick, but only in phases 3 and 4; releasing the key resets
        // the counter.
        if (FruitPuyo2.renderer.keyLeft) {
            FruitPuyo2.renderer.heldFrames++;
            if (FruitPuyo2.renderer.heldFrames > 3 && (this.phase == 3 || this.phase == 4)) {
                this.board.moveLeft(this.fallPos);
                if (skip) {
                    FruitPuyo2.renderer.heldFrames = 0;
                }
            }
        } else {
            FruitPuyo2.renderer.heldFrames = 0;
        }
        // Right works the same way; the early returns mean the reset below runs only when right is
        // not held.
        if (FruitPuyo2.renderer.keyRight) {
            FruitPuyo2.renderer.rightHeldFrames++;
            if (FruitPuyo2.renderer.rightHeldFrames <= 3 || this.phase != 3 && this.phase != 4) {
                return;
            }
            this.board.moveRight(this.fallPos);
            if (!skip) {
                return;
            }
        }
        FruitPuyo2.renderer.rightHeldFrames = 0;
    }

    private void updateDropState() {
        boolean skip = FruitPuyo2.skipFlag;
        toCountdown: {
            toPause: {
                switch (this.dropState) {
                    case 0:
                        // The climb per tick is trackOffsets.length * (3000 + 1000 * (level + 1))
                        // / 144, which is a factor of 4000 at level 0 and 5000 at level 1, so
                        // higher levels climb faster.
                        this.dropY -= ((Resources.trackOffsets.length * 3000) + ((Resources.trackOffsets.length * 1000) * (this.level + 1))) / 144;
                        // At the top the gauge clamps and starts the state 3 countdown. At level
                        // 0, abs(rand) % 2 gives 50 or 49 ticks; at level 10, % 22 gives 29 to 50;
                        // from level 20 on it is 10.
                        if (this.dropY <= 230000) {
                            this.dropY = 230000;
                            this.dropState = 3;
                            if (this.level >= 20) {
                                this.stageTimer = 10;
                                if (!skip) {
                                    return;
                                }
                            }
                            this.stageTimer = 50 - (Math.abs(this.random.nextInt()) % ((this.level + 1) * 2));
                            if (skip) {
                                break;
                            }
                        }
                        return;
                    case 1:
                        break;
                    case 2:
                        break toPause;
                    case 3:
                        break toCountdown;
                    case 4:
                        this.pendingSpecial = true;
                        return;
                    default:
                        return;
                }
                // State 1 counts stateTimer down while sliding the gauge back down by 30000 *
                // trackOffsets.length / 144 per tick; reaching the bottom or running out of time
                // both lead to state 2.
                this.stateTimer--;
                if (this.stateTimer > 0) {
                    this.dropY += (30000 * Resources.trackOffsets.length) / 144;
                    if (this.dropY <= (23 + Resources.trackOffsets.length - 1) * 10000) {
                        return;
                    }
                    this.dropY = (23 + Resources.trackOffsets.length - 1) * 10000;
                    this.dropState = 2;
                    // nextInt() % 20 lies between -19 and 19, so stateLimit ends up between -49
                    // and -11.
                    this.stateLimit = -(30 + (this.random.nextInt() % 20));
                    if (!skip) {
                        return;
                    }
                }
                if (this.stateTimer > 0) {
                    return;
                }
                this.dropState = 2;
                this.stateLimit = -(30 + (this.random.nextInt() % 20));
                if (!skip) {
                    return;
                }
            }
            // State 2 waits until stateTimer drops below stateLimit, and it only goes back to
            // climbing while a pair is falling or locking. For example, from 0 with a limit of -30
            // it waits 31 ticks.
            this.stateTimer--;
            if (this.stateTimer >= this.stateLimit || this.phase != 3 && this.phase != 4) {
                return;
            }
            this.dropState = 0;
            if (!skip) {
                return;
            }
        }
        // State 3 counts down to 0 and then enters alert state 4, which sets pendingSpecial on
        // each following tick until clearing consumes it and moves the gauge to state 1.
        this.stageTimer--;
        if (this.stageTimer != 0) {
            return;
        }
        this.dropState = 4;
        if (!skip) {
            return;
        }
        this.pendingSpecial = true;
    }

    private void animateScore() {
        boolean skip = FruitPuyo2.skipFlag;
        if (score < this.targetScore) {
            this.scoreAnimating = true;
            stepped: {
                // Step size depends on the gap: +2 under 50, +5 under 100, +7 under 150, otherwise
                // +11, then it clamps to the target. For example, a gap of 100 gets +7 on the
                // first tick.
                if (this.targetScore - score < 50) {
                    score += 2;
                    if (!skip) {
                        break stepped;
                    }
                }
                if (this.targetScore - score < 100) {
                    score += 5;
                    if (!skip) {
                        break stepped;
                    }
                }
                if (this.targetScore - score < 150) {
                    score += 7;
                    if (skip) {
                        score += 11;
                    }
                } else {
                    score += 11;
                }
            }
            if (score <= this.targetScore) {
                return;
            }
            score = this.targetScore;
            if (!skip) {
                return;
            }
        }
        this.scoreAnimating = false;
    }

    private void updatePhase() {
        boolean skip = FruitPuyo2.skipFlag;
        // setPhase leaves -1, so the first call after a phase change sees step 0.
        this.stepCounter++;
        if (this.waveActive) {
            this.waveOffset++;
        }
        toClearing: {
            toLanding: {
                toMatching: {
                    toFalling: {
                        switch (this.phase) {
                            // Step 0 starts a new pair through board.clear and resets the chain
                            // statistics and the background wave; step 10 moves on to the
                            // game-over check, giving a 10-tick pause between pairs.
                            case 1:
                                if (this.stepCounter == 0) {
                                    this.board.clear();
                                    this.chainCount = 0;
                                    this.waveActive = false;
                                    this.groupCount = 0;
                                    this.largestGroup = 0;
                                    this.waveOffset = 0;
                                    if (!skip) {
                                        return;
                                    }
                                }
                                if (this.stepCounter >= 10) {
                                    setPhase(2);
                                    if (skip) {
                                        break;
                                    }
                                }
                                return;
                            case 2:
                                break;
                            case 3:
                                break toFalling;
                            case 4:
                                break toMatching;
                            case 5:
                                break toLanding;
                            case 6:
                                break toClearing;
                            default:
                                return;
                        }
                        // A game over only sets FruitPuyo2.closing, which play sees at its next
                        // frame; otherwise the new pair starts falling from fallPos 0.
                        if (this.board.checkGameOver()) {
                            FruitPuyo2.closing = true;
                            if (skip) {
                                setPhase(3);
                            }
                        } else {
                            setPhase(3);
                        }
                        this.fallPos = 0;
                        if (!skip) {
                            return;
                        }
                    }
                    // Each tick the pair moves 7200 units (0.72 px), or 180000 (one 18-px tile)
                    // while down is held.
                    int base;
                    if (FruitPuyo2.renderer.keyDown) {
                        base = this.fallPos + 180000;
                        if (skip) {
                            base = this.fallPos + 7200;
                        }
                    } else {
                        base = this.fallPos + 7200;
                    }
                    placed: {
                        // At or past bottomPos the pair snaps to it; with down held it goes
                        // straight to settling (phase 5) without the lock delay, and otherwise it
                        // enters phase 4.
                        if (base < this.board.bottomPos()) {
                            this.fallPos = base;
                            if (!skip) {
                                break placed;
                            }
                        }
                        this.fallPos = this.board.bottomPos();
                        if (FruitPuyo2.renderer.keyDown) {
                            setPhase(5);
                            if (skip) {
                                setPhase(4);
                            }
                        } else {
                            setPhase(4);
                        }
                    }
                    // board.canFall(fallPos) can stop the pair before bottomPos, with the same
                    // choice between phases 5 and 4.
                    if (this.board.canFall(this.fallPos)) {
                        return;
                    }
                    if (FruitPuyo2.renderer.keyDown) {
                        setPhase(5);
                        if (!skip) {
                            return;
                        }
                    }
                    setPhase(4);
                    if (!skip) {
                        return;
                    }
                }
                // Lock delay: the player can still move the pair during steps 0 to 13; at step 14,
                // if the board reports that the pair can fall, falling resumes, and otherwise
                // settling begins.
                if (this.stepCounter < 14) {
                    return;
                }
                if (this.board.canFall()) {
                    setPhase(3);
                    if (!skip) {
                        return;
                    }
                }
                setPhase(5);
                if (!skip) {
                    return;
                }
            }
            // Step 0 sets 1, which the increment makes 2, so settle runs on steps 0, 2, 4 and so
            // on; when it returns false, clearing begins.
            if (this.stepCounter == 0) {
                this.landCounter = 1;
            }
            this.landCounter++;
            if (this.landCounter != 2) {
                return;
            }
            this.landCounter = 0;
            if (this.board.settle()) {
                return;
            }
            setPhase(6);
            if (!skip) {
                return;
            }
        }
        // Only the first clear of a move (chainCount 0) records the group statistics; three or
        // more groups at once start the celebration and the background wave.
        if (this.stepCounter == 0) {
            if (this.board.findGroups().size() <= 0 || this.chainCount != 0) {
                return;
            }
            this.groupCount = this.board.groupCount();
            this.largestGroup = this.board.largestGroup();
            if (this.groupCount < 3) {
                return;
            }
            this.celebrating = true;
            this.waveActive = true;
            if (!skip) {
                return;
            }
        }
        if (this.stepCounter == 1) {
            this.pieces = this.board.findGroups();
            if (this.pieces.size() != 0) {
                this.chainCount++;
                this.pieceVisible = true;
                // Removes the found cells and waits; steps 15 to 17 of this pass then handle the
                // gauge, the popup and settling again.
                this.board.removeCells(this.pieces);
                if (!skip) {
                    return;
                }
            }
            // When nothing was cleared in this move and the gauge has asked for it, an extra row
            // is spawned with its size from speedTable plus -2 to 2, the gauge slides back for
            // trackOffsets.length / 3 ticks, and the board settles again.
            if (this.pendingSpecial && this.chainCount == 0) {
                int value;
                if (this.level > 19) {
                    value = this.speedTable[19] + (this.random.nextInt() % 3);
                    if (skip) {
                        value = this.speedTable[this.level] + (this.random.nextInt() % 3);
                    }
                } else {
                    value = this.speedTable[this.level] + (this.random.nextInt() % 3);
                }
                this.board.spawnRow(value);
                this.pendingSpecial = false;
                this.dropState = 1;
                this.stateTimer = Resources.trackOffsets.length / 3;
                setPhase(5);
                if (!skip) {
                    return;
                }
            }
            // A chain of two or more links cancels a pending extra row.
            if (this.chainCount >= 2) {
                this.pendingSpecial = false;
            }
            setPhase(1);
            if (!skip) {
                return;
            }
        }
        // Gauge reaction to a clear: a single group resets the countdown or starts a rest, and two
        // or more groups push the gauge back down.
        if (this.stepCounter == 15) {
            if (this.groupCount == 1) {
                if (this.dropState == 3 || this.dropState == 4) {
                    this.dropState = 3;
                    if (this.level >= 20) {
                        // From level 20 the base is 10; for example, a largest group of 5 gives 25
                        // ticks.
                        this.stageTimer = 10 + ((this.largestGroup - 4) * 15);
                        if (!skip) {
                            return;
                        }
                    }
                    // Each cell beyond 4 in the largest group adds 15 ticks; for example, level 3
                    // with a largest group of 6 gives 50 - 6 + 30 = 74 ticks.
                    this.stageTimer = (50 - (this.level * 2)) + ((this.largestGroup - 4) * 15);
                    if (!skip) {
                        return;
                    }
                }
                if (this.dropState != 0) {
                    return;
                }
                this.dropState = 2;
                if (this.level >= 20) {
                    this.stateLimit = this.stateTimer - (20 + ((this.largestGroup - 4) * 15));
                    if (!skip) {
                        return;
                    }
                }
                // A climbing gauge rests instead; the limit is measured from the current
                // stateTimer, so at level 0 with a group of 4 the rest lasts about 60 ticks.
                this.stateLimit = this.stateTimer - ((60 - (this.level * 2)) + ((this.largestGroup - 4) * 15));
                if (!skip) {
                    return;
                }
            }
            if (this.groupCount < 2) {
                return;
            }
            this.dropState = 1;
            // The push-back time grows with the chain and the cells cleared; for example, chain 2
            // with 6 cells gives (10 + 2) * trackOffsets.length / 144 ticks.
            this.stateTimer = (((this.chainCount * 5) + ((this.pieces.size() - 4) * 1)) * Resources.trackOffsets.length) / 144;
            if (!skip) {
                return;
            }
        }
        if (this.stepCounter == 16) {
            // put the score of the cleared group into the first free popup slot
            int i = 0;
            while (true) {
                search: {
                    if (i < this.popupAge.length) {
                        if (skip) {
                            return;
                        }
                        if (this.popupAge[i] == 0) {
                            this.popupAge[i] = 1;
                            // The popup value is chainCount * 10 per cell; for example, the second
                            // link of a chain clearing 5 cells adds 20 * 5 = 100 to targetScore.
                            this.popupScore[i] = this.chainCount * 10;
                            this.popupCount[i] = this.pieces.size();
                            this.targetScore += this.popupScore[i] * this.popupCount[i];
                            this.pieceCount++;
                            // Level rises by one every 6 recorded clears.
                            this.level = this.pieceCount / 6;
                            int sx = 0;
                            int sy = 0;
                            int j = 0;
                            while (true) {
                                if (j < this.pieces.size()) {
                                    Cell cell = (Cell) this.pieces.elementAt(j);
                                    sx += cell.column * 18;
                                    sy += cell.row * 18;
                                    j++;
                                    if (!skip) {
                                        continue;
                                    }
                                } else {
                                    // Averages the cells' positions: col * 18 + 26 - 9 is the
                                    // centre of a tile drawn at (col - 1) * 18 + 26, so the popup
                                    // is centred on the cleared group.
                                    this.popupX[i] = (sx / this.pieces.size()) - 9 + 26;
                                    this.popupY[i] = (sy / this.pieces.size()) - 9 + 25;
                                }
                                if (skip) {
                                    break;
                                }
                                break search;
                            }
                        }
                        i++;
                        if (!skip) {
                            continue;
                        }
                    }
                }
                // If all 40 slots are live, nothing is recorded in this step, and that includes
                // the score and level updates.
                if (skip) {
                    break;
                }
                return;
            }
        }
        // Stops drawing the removed cells and settles the board again; once settling finishes,
        // phase 6 looks for the next chain link.
        if (this.stepCounter >= 17) {
            this.pieceVisible = false;
            setPhase(5);
        }
    }

    /**
     * Live slots age by one per call; after age 18 a slot frees itself.
     */
    private void updatePopups() {
        for (int i = 0; i < this.popupAge.length; i++) {
            if (this.popupAge[i] > 0) {
                this.popupAge[i]++;
                if (this.popupAge[i] > 18) {
                    this.popupAge[i] = 0;
                }
            }
            if (FruitPuyo2.skipFlag) {
                return;
            }
        }
    }

    private void setPhase(int phase) {
        this.phase = phase;
        // -1 makes updatePhase's increment start the new phase at step 0.
        this.stepCounter = -1;
    }

    /**
     * Shows the next pair's two colours, mapped through colorOrder, at (62, 3) and (80, 3).
     */
    private void drawNext(Graphics g, int colour) {
        int[] colours = this.board.nextColors();
        drawTile(g, 62, 3, this.colorOrder[colours[0]], 0);
        drawTile(g, 80, 3, this.colorOrder[colours[1]], 0);
    }

    private void drawTile(Graphics g, int x, int y, int row, int variant) {
        g.setClip(x, y, 18, 18);
        // The piece image is a grid of 18-px cells, with the row chosen by the mapped colour and
        // the column by the animation variant; shifting the image by those amounts puts that cell
        // at (x, y) inside the clip. Anchor 20 is TOP | LEFT.
        g.drawImage(this.pieceImage, x - (variant * 18), y - (row * 18), 20);
        // Restores the full 176 x 208 clip for later drawing.
        g.setClip(0, 0, 176, 208);
    }

    public void render(Graphics g) {
        boolean skip = FruitPuyo2.skipFlag;
        int animating;
        toScore: {
            toBoard: {
                // An exception while drawing the background is discarded, so the board and
                // overlays still draw.
                try {
                    if (this.waveActive && !this.celebrating) {
                        int col = 0;
                        while (true) {
                            if (col <= 6) {
                                animating = 0;
                                if (skip) {
                                    break toScore;
                                }
                                int row = 0;
                                while (true) {
                                    if (row <= 7) {
                                        g.setClip(col * 27, row * 27, 27, 27);
                                        // Fills a 7 by 8 grid of 27-px cells; ((waveOffset % 9) /
                                        // 3) * 27 picks one of three frames, changing every 3
                                        // ticks.
                                        g.drawImage(this.tileImage, (col * 27) - (((this.waveOffset % 9) / 3) * 27), row * 27, 20);
                                        row++;
                                        if (skip) {
                                            break;
                                        }
                                        continue;
                                    }
                                    col++;
                                    break;
                                }
                                if (!skip) {
                                    continue;
                                }
                            }
                            g.setClip(0, 0, 176, 208);
                            if (skip) {
                                break;
                            }
                            break toBoard;
                        }
                    }
                    g.drawImage(this.backgroundImage, 0, 0, 20);
                } catch (Exception e) {
                }
            }
            drawBoard(g);
            drawFace(g);
            drawNumber(g, this.level + 1, 25, 18, false);
            animating = this.scoreAnimating ? 1 : 0;
        }
        if (animating != 0) {
            // While the score climbs, it is drawn with the flash digit row.
            drawNumber(g, score, 150, 18, true);
            if (skip) {
                drawNumber(g, score, 150, 18, false);
            }
        } else {
            drawNumber(g, score, 150, 18, false);
        }
        drawOverlay(g);
        drawPopups(g);
        if (this.phase == 7) {
            // Anchor 3 is HCENTER | VCENTER, so the message is centred at x 80 and at a height
            // that follows frameOffsets.
            g.drawImage(this.messageImage, 80, 115 + ((frameOffsets[this.flashFrame] * 208) / 220), 3);
        }
    }

    private void drawGauge(Graphics g, int frame) {
        int frameWidth = this.gaugeImage.getWidth() / 3;
        int frameHeight = this.gaugeImage.getHeight();
        // The gauge's y pixel is dropY / 10000, and its x follows trackOffsets at that height; for
        // example, dropY 230000 gives y 23 and trackOffsets[0]. The image holds three frames side
        // by side.
        int strip = this.dropY / 10000;
        int gaugeX = 3 + Resources.trackOffsets[strip - 23];
        g.setClip(gaugeX, strip, frameWidth, frameHeight);
        g.drawImage(this.gaugeImage, gaugeX - (frame * frameWidth), strip, 20);
    }

    private void drawFace(Graphics g) {
        boolean skip = FruitPuyo2.skipFlag;
        done: {
            toAlertFace: {
                toRisingFace: {
                    toPausedFace: {
                        switch (this.dropState) {
                            case 0:
                                // Climbing alternates gauge frames 0 and 1 every 4 rendered
                                // frames. The top countdown (state 3) draws gauge frame 1 with
                                // character frame 2, resting draws gauge frame 1, and sliding back
                                // draws gauge frame 2.
                                drawGauge(g, (this.animCounter % 8) / 4);
                                if (skip) {
                                    break;
                                }
                                break done;
                            case 1:
                                break toRisingFace;
                            case 2:
                                break toPausedFace;
                            case 3:
                                break;
                            case 4:
                                break toAlertFace;
                            default:
                                break done;
                        }
                        drawGauge(g, 1);
                        g.setClip(20, 29, this.characterImage.getWidth() / 3, this.characterImage.getHeight());
                        g.drawImage(this.characterImage, 20 - ((2 * this.characterImage.getWidth()) / 3), 29, 20);
                        if (!skip) {
                            break done;
                        }
                    }
                    drawGauge(g, 1);
                    if (!skip) {
                        break done;
                    }
                }
                drawGauge(g, 2);
                if (!skip) {
                    break done;
                }
            }
            // The alert state blinks every 3 ticks between gauge frame 0 with character frame 0
            // and gauge frame 1 with character frame 1.
            if ((this.tickCounter % 6) / 3 == 0) {
                drawGauge(g, 0);
                g.setClip(20, 29, this.characterImage.getWidth() / 3, this.characterImage.getHeight());
                g.drawImage(this.characterImage, 20 - ((0 * this.characterImage.getWidth()) / 3), 29, 20);
                if (skip) {
                    drawGauge(g, 1);
                    g.setClip(20, 29, this.characterImage.getWidth() / 3, this.characterImage.getHeight());
                    g.drawImage(this.characterImage, 20 - ((1 * this.characterImage.getWidth()) / 3), 29, 20);
                }
            } else {
                drawGauge(g, 1);
                g.setClip(20, 29, this.characterImage.getWidth() / 3, this.characterImage.getHeight());
                g.drawImage(this.characterImage, 20 - ((1 * this.characterImage.getWidth()) / 3), 29, 20);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    private void drawOverlay(Graphics g) {
        boolean skip = FruitPuyo2.skipFlag;
        cheerDrawn: {
            // The cheer image shows frame 1 on the wrap tick, frame 2 for the next three ticks,
            // and frame 0 otherwise.
            if (this.cheerTimer < 1) {
                g.setClip(142, 124, this.cheerImage.getWidth() / 3, this.cheerImage.getHeight());
                g.drawImage(this.cheerImage, 142 - ((1 * this.cheerImage.getWidth()) / 3), 124, 20);
                if (!skip) {
                    break cheerDrawn;
                }
            }
            if (this.cheerTimer < 4) {
                g.setClip(142, 124, this.cheerImage.getWidth() / 3, this.cheerImage.getHeight());
                g.drawImage(this.cheerImage, 142 - ((2 * this.cheerImage.getWidth()) / 3), 124, 20);
                if (skip) {
                    g.setClip(142, 124, this.cheerImage.getWidth() / 3, this.cheerImage.getHeight());
                    g.drawImage(this.cheerImage, 142 - ((0 * this.cheerImage.getWidth()) / 3), 124, 20);
                }
            } else {
                g.setClip(142, 124, this.cheerImage.getWidth() / 3, this.cheerImage.getHeight());
                g.drawImage(this.cheerImage, 142 - ((0 * this.cheerImage.getWidth()) / 3), 124, 20);
            }
        }
        // The blink image shows frame 1 for the first 13 ticks after each wrap, and frame 0
        // otherwise.
        if (this.blinkTimer < 13) {
            g.setClip(136, 146, this.blinkImage.getWidth() / 2, this.blinkImage.getHeight());
            g.drawImage(this.blinkImage, 136 - ((1 * this.blinkImage.getWidth()) / 2), 146, 20);
            if (skip) {
                g.setClip(136, 146, this.blinkImage.getWidth() / 2, this.blinkImage.getHeight());
                g.drawImage(this.blinkImage, 136 - ((0 * this.blinkImage.getWidth()) / 2), 146, 20);
            }
        } else {
            g.setClip(136, 146, this.blinkImage.getWidth() / 2, this.blinkImage.getHeight());
            g.drawImage(this.blinkImage, 136 - ((0 * this.blinkImage.getWidth()) / 2), 146, 20);
        }
        g.setClip(0, 0, 176, 208);
        // Celebration frames 0 to 37 pass through seven flash positions: the first four also show
        // a face image, the next two show flash 0 alone, and the last shows flash 1. Errors from
        // missing images are discarded.
        try {
            if (this.celebrating) {
                if (this.flashIndex < 5) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[0][0], Resources.flashPositions[0][1], 20);
                    g.drawImage(this.faceImages[0], Resources.facePositions[0][0], Resources.facePositions[0][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 10) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[1][0], Resources.flashPositions[1][1], 20);
                    g.drawImage(this.faceImages[1], Resources.facePositions[1][0], Resources.facePositions[1][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 15) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[2][0], Resources.flashPositions[2][1], 20);
                    g.drawImage(this.faceImages[2], Resources.facePositions[2][0], Resources.facePositions[2][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 21) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[3][0], Resources.flashPositions[3][1], 20);
                    g.drawImage(this.faceImages[3], Resources.facePositions[3][0], Resources.facePositions[3][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 27) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[4][0], Resources.flashPositions[4][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 33) {
                    g.drawImage(this.flashImages[0], Resources.flashPositions[5][0], Resources.flashPositions[5][1], 20);
                    if (!skip) {
                        return;
                    }
                }
                if (this.flashIndex < 38) {
                    g.drawImage(this.flashImages[1], Resources.flashPositions[6][0], Resources.flashPositions[6][1], 20);
                }
            }
        } catch (Exception e) {
        }
    }

    // draws the number right to left, centred on x; flash selects the lower digit row
    private void drawNumber(Graphics g, int value, int x, int y, boolean flash) {
        boolean skip = FruitPuyo2.skipFlag;
        // place counts digits from the right, and digits * 8 / 2 shifts the whole number so that
        // it is centred on x.
        int place = 1;
        int digits = 0;
        int drop = 0;
        if (flash) {
            drop = -13;
        }
        // A zero value has no digits to count, so a single 0 glyph is drawn on its own.
        if (value == 0) {
            digits = 1;
            g.setClip(x - (place * 8) + ((digits * 8) / 2), y, 8, 13);
            g.drawImage(this.digitImage, x - (place * 8) - 0 + ((digits * 8) / 2), y + drop, 20);
            place++;
            if (!skip) {
                g.setClip(0, 0, 176, 208);
                return;
            }
        }
        // Counts the decimal digits first, then restores the value for drawing.
        int remaining = value;
        while (true) {
            if (remaining != 0) {
                digits++;
                remaining /= 10;
                if (skip) {
                    break;
                }
                continue;
            }
            remaining = value;
            break;
        }
        do {
            if (remaining == 0) {
                break;
            }
            // For example, 305 at x 150 has 3 digits: 5 is clipped at 154, 0 at 146 and 3 at 138,
            // spanning 138 to 162 around 150. The source shift of digit * 8 brings that glyph into
            // the clip.
            g.setClip(x - (place * 8) + ((digits * 8) / 2), y, 8, 13);
            g.drawImage(this.digitImage, x - (place * 8) - ((remaining % 10) * 8) + ((digits * 8) / 2), y + drop, 20);
            place++;
            remaining /= 10;
            if (skip) {
                return;
            }
        } while (!skip);
        g.setClip(0, 0, 176, 208);
    }

    private void drawPopups(Graphics g) {
        boolean skip = FruitPuyo2.skipFlag;
        int i = 0;
        while (i < this.popupAge.length) {
            if (skip) {
                return;
            }
            nextPopup: {
                if (this.popupAge[i] > 0) {
                    int place = 1;
                    // digits starts at 1 to reserve room for the sign glyph, then adds the digit
                    // counts of the score and the count; for example, "20" and "5" give 4.
                    int digits = 1;
                    int extra = 0;
                    int amount = this.popupScore[i];
                    while (true) {
                        if (amount != 0) {
                            digits++;
                            amount /= 10;
                            if (skip) {
                                break;
                            }
                            continue;
                        }
                        // Rereads the count, so the next loop adds its digits to the total.
                        amount = this.popupCount[i];
                        break;
                    }
                    while (true) {
                        if (amount != 0) {
                            digits++;
                            amount /= 10;
                            if (skip) {
                                break;
                            }
                            continue;
                        }
                        amount = this.popupCount[i];
                        break;
                    }
                    // Draws the count from right to left. The popup rises 2 px per age step, and
                    // ((age % 6) / 3) * 13 switches digit rows every 3 age steps.
                    while (true) {
                        if (amount != 0) {
                            g.setClip(this.popupX[i] - (place * 8) + ((digits * 8) / 2), this.popupY[i] - (this.popupAge[i] * 2) - 6, 8, 13);
                            g.drawImage(this.popupDigitImage, this.popupX[i] - (place * 8) - ((amount % 10) * 8) + ((digits * 8) / 2),
                                    this.popupY[i] - (this.popupAge[i] * 2) - (((this.popupAge[i] % 6) / 3) * 13) - 6, 20);
                            place++;
                            amount /= 10;
                            if (skip) {
                                break;
                            }
                            continue;
                        }
                        // multiplication sign between the count and the score
                        extra--;
                        g.setClip(this.popupX[i] + extra - (place * 8) + ((digits * 8) / 2), this.popupY[i] - (this.popupAge[i] * 2) - 6, 9, 13);
                        // The sign glyph sits at source x 80, the cell after digits 0 to 9, and is
                        // clipped 9 wide; extra moves it and all later glyphs left, which leaves a
                        // one-pixel gap on each side.
                        g.drawImage(this.popupDigitImage, this.popupX[i] + extra - (place * 8) - 80 + ((digits * 8) / 2),
                                this.popupY[i] - (this.popupAge[i] * 2) - (((this.popupAge[i] % 6) / 3) * 13) - 6, 20);
                        place++;
                        extra--;
                        break;
                    }
                    // The score digits are drawn to the left of the sign, so a popup reads as the
                    // score, the sign, then the count.
                    int score = this.popupScore[i];
                    do {
                        if (score == 0) {
                            break;
                        }
                        g.setClip(this.popupX[i] + extra - (place * 8) + ((digits * 8) / 2), this.popupY[i] - (this.popupAge[i] * 2) - 6, 8, 13);
                        g.drawImage(this.popupDigitImage, this.popupX[i] + extra - (place * 8) - ((score % 10) * 8) + ((digits * 8) / 2),
                                this.popupY[i] - (this.popupAge[i] * 2) - (((this.popupAge[i] % 6) / 3) * 13) - 6, 20);
                        place++;
                        score /= 10;
                        if (skip) {
                            break nextPopup;
                        }
                    } while (!skip);
                }
                i++;
            }
            if (skip) {
                break;
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    private void drawBoard(Graphics g) {
        boolean skip = FruitPuyo2.skipFlag;
        // The next-pair preview is hidden while the background wave plays after the celebration.
        if (!this.waveActive || this.celebrating) {
            drawNext(g, 0);
        }
        int[][] grid;
        if (this.phase == 3 || this.phase == 4) {
            int[] cols = this.board.activeCols();
            int[] rows = this.board.activeRows();
            int[] colours = this.board.activeColors();
            int[] offsets = this.board.activeOffsets();
            // In phases 3 and 4 the falling pair is drawn from fallPos, with offsets giving each
            // half's row relative to it; a half with column or row 0 is not drawn.
            for (int i = 0; i < 2; i++) {
                if (cols[i] > 0 && rows[i] > 0) {
                    drawTile(g, ((cols[i] - 1) * 18) + 26, (this.fallPos / 10000) + 25 + (offsets[i] * 18), this.colorOrder[colours[i]], 0);
                }
                if (skip) {
                    break;
                }
            }
            grid = this.board.cellsWithPiece();
            if (skip) {
                grid = this.board.cells();
            }
        } else {
            grid = this.board.cells();
        }
        boolean[][] visible = this.board.cellFlags();
        boolean drawPieces = this.pieceVisible;
        // Draws columns 1 to 6 and rows 1 to 10, with column 1 at x 26; negative cells are empty.
        for (int col = 1; col < 7; col++) {
            if (skip) {
                drawPieces = true;
                break;
            }
            for (int row = 1; row < 11; row++) {
                int cell = grid[col][row];
                if (cell >= 0) {
                    // flagged cells are still sliding down by half a tile per step
                    if (visible[col][row]) {
                        drawTile(g, ((col - 1) * 18) + 26, ((row - 2) * 18) + 25 + ((this.landCounter * 18) / 2), this.colorOrder[grid[col][row]], 0);
                    } else {
                        drawTile(g, ((col - 1) * 18) + 26, ((row - 1) * 18) + 25, this.colorOrder[grid[col][row]], 0);
                    }
                }
            }
        }
        // Removed cells are drawn over the grid until step 17 of phase 6.
        if (drawPieces) {
            int i2 = 0;
            do {
                if (i2 >= this.pieces.size()) {
                    return;
                }
                Cell c = (Cell) this.pieces.elementAt(i2);
                int cx = c.column;
                int cy = c.row;
                int cc = c.colour;
                tile: {
                    // Mapped colour 6 stays still until step 5, plays variants 1 to 3 up to step
                    // 13, and then disappears; for example, step 8 gives (8 - 2) / 3 = 2.
                    if (this.colorOrder[cc] == 6) {
                        if (this.stepCounter < 5) {
                            drawTile(g, ((cx - 1) * 18) + 26, ((cy - 1) * 18) + 25, this.colorOrder[cc], 0);
                            if (!skip) {
                                break tile;
                            }
                        }
                        if (this.stepCounter >= 14) {
                            break tile;
                        }
                        drawTile(g, ((cx - 1) * 18) + 26, ((cy - 1) * 18) + 25, this.colorOrder[cc], (this.stepCounter - 2) / 3);
                        if (!skip) {
                            break tile;
                        }
                    }
                    // Other colours cycle variants 1 to 3, changing every 2 rendered frames.
                    drawTile(g, ((cx - 1) * 18) + 26, ((cy - 1) * 18) + 25, this.colorOrder[cc], (this.frameCount % 6) / 2 + 1);
                }
                i2++;
            } while (!skip);
        }
    }

    private static char[] xorChars(String encoded) {
        char[] result = encoded.toCharArray();
        // A one-character input also has that character xored with ';' before xorToString runs.
        if (result.length < 2) {
            result[0] = (char) (result[0] ^ ';');
        }
        return result;
    }

    // repeating five-character xor key
    private static String xorToString(char[] buf) {
        int len = buf.length;
        char[] data = buf;
        // Works in place on the given array, then copies the result into a new String.
        for (int i = 0; i < len; i++) {
            data[i] = (char) (data[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? ';' : 5 : 'K' : 't' : '4'));
        }
        return new String(data);
    }
}
