/*
 * Holds the shared key flags and routes painting and key events either to the game scene (when
 * State.stage is 3) or to the current state. MainCanvas forwards its paint, show/hide and key
 * callbacks here, and FruitPuyo2 keeps the single instance. The timing helpers let a loop wait for
 * a frame deadline.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CanvasController {
    public boolean keyLeft = false;
    public boolean keyRight = false;
    public boolean keyUp = false;
    public boolean keyDown = false;
    public boolean keyFire = false;
    public int heldFrames = 0;
    public int rightHeldFrames = 0;
    public int leftHeldFrames = 0;
    public int downHeldFrames = 0;
    public int tickCount = 0;
    /**
     * Set by MainCanvas.showNotify and cleared by hideNotify, so repaint() does nothing while the
     * canvas is hidden.
     */
    private boolean repaintEnabled = true;

    /**
     * Requests a repaint, and serviceRepaints then blocks until paint has run, so the caller's
     * next step follows a drawn frame.
     */
    public final void repaint() {
        if (repaintEnabled) {
            FruitPuyo2.canvas.repaint();
            FruitPuyo2.canvas.serviceRepaints();
        }
    }

    public int getHeight() {
        return FruitPuyo2.canvas.getHeight();
    }

    /**
     * In stage 3 the scene draws, with the pause menu over it; the early return keeps the current
     * state from drawing over the game unless skipFlag is set.
     */
    public final void paintScene(Graphics g) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        if (g == null) {
            return;
        }
        
        if (State.stage == 3) {
            if (FruitPuyo2.scene == null) {
                return;
            }
            FruitPuyo2.scene.renderOverlay(g);
            if (!skipCheck) {
                return;
            }
        }
        
        if (FruitPuyo2.currentState != null) {
            FruitPuyo2.currentState.render(g);
        }
    }

    public final void enableRepaint() {
        repaintEnabled = true;
    }

    /**
     * Hiding the canvas also pauses the game and clears every key flag, so no key stays held when
     * its release arrives while hidden.
     */
    public final void disableRepaint() {
        repaintEnabled = false;
        pauseGame();
    }

    /**
     * Sets the flag for the action, then hands the event to the scene in stage 3 or otherwise to
     * the current state; in stage 3 a null scene drops the event.
     */
    public final void handleKeyPressed(int keyCode, int gameAction) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        // With skipCheck set, each case also sets the flags of the cases below it
        switch (gameAction) {
            case Canvas.LEFT:
                keyLeft = true;
                if (!skipCheck) {
                    break;
                }
            case Canvas.UP:
                keyUp = true;
                if (!skipCheck) {
                    break;
                }
            case Canvas.RIGHT:
                keyRight = true;
                if (!skipCheck) {
                    break;
                }
            case Canvas.DOWN:
                keyDown = true;
                if (!skipCheck) {
                    break;
                }
            case Canvas.FIRE:
                keyFire = true;
                break;
            default:
                break;
        }
        
        if (State.stage == 3) {
            if (FruitPuyo2.scene == null) {
                return;
            }
            FruitPuyo2.scene.dispatchKeyPress(keyCode, gameAction);
            if (!skipCheck) {
                return;
            }
        }
        
        if (FruitPuyo2.currentState != null) {
            FruitPuyo2.currentState.onKeyPressed(keyCode, gameAction);
        }
    }

    /**
     * Only clears flags; releases are not forwarded to the scene or state.
     */
    public final void handleKeyReleased(int keyCode, int gameAction) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        // With skipCheck set, each case also clears the flags of the cases below it
        switch (gameAction) {
            case Canvas.LEFT:
                keyLeft = false;
                if (!skipCheck) {
                    break;
                }
            case Canvas.UP:
                keyUp = false;
                if (!skipCheck) {
                    break;
                }
            case Canvas.RIGHT:
                keyRight = false;
                if (!skipCheck) {
                    break;
                }
            case Canvas.DOWN:
                keyDown = false;
                if (!skipCheck) {
                    break;
                }
            case Canvas.FIRE:
                keyFire = false;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the global pause flag, which makes Scene.renderOverlay draw the pause menu and
     * Scene.dispatchKeyPress send keys to it.
     */
    public final void pauseGame() {
        FruitPuyo2.paused = true;
        clearKeyStates();
    }

    private void clearKeyStates() {
        keyLeft = false;
        keyUp = false;
        keyRight = false;
        keyDown = false;
        keyFire = false;
    }

    /**
     * Waits on this object's monitor until targetTime when more than 3 ms remain, otherwise only
     * yields. For example, currentTime 1000 with targetTime 1016 waits 16 ms, while targetTime
     * 1003 just yields. A notify on this object ends the wait early, and exceptions are ignored.
     */
    public final void waitUntil(long targetTime, long currentTime) {
        try {
            if (currentTime + 3L < targetTime) {
                synchronized (this) {
                    wait(targetTime - currentTime);
                }
                
                if (!FruitPuyo2.skipFlag) {
                    return;
                }
            }
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sleeps one millisecond longer than asked, so a request of 0 still sleeps; an interrupt ends
     * the sleep silently.
     */
    public final void sleepFor(long millis) {
        try {
            Thread.sleep(millis + 1L);
        } catch (Exception ignored) {
        }
    }
}
