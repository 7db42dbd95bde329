import javax.microedition.lcdui.Graphics;

public class CanvasController {
    public boolean keyUp = false;
    public boolean keyRight = false;
    public boolean keyFire = false;
    public boolean keyDown = false;
    public boolean keyLeft = false;
    public int frameCount = 0;
    public int repaintCount = 0;
    public int lastKeyCode = 0;
    public int lastGameAction = 0;
    public int tickCount = 0;
    private boolean repaintEnabled = true;

    public final void repaint() {
        if (repaintEnabled) {
            FruitPuyo2.canvas.repaint();
            FruitPuyo2.canvas.serviceRepaints();
        }
    }

    public int getHeight() {
        return FruitPuyo2.canvas.getHeight();
    }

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

    public final void disableRepaint() {
        repaintEnabled = false;
        pauseGame();
    }

    public final void handleKeyPressed(int keyCode, int gameAction) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        // With skipCheck set, each case also sets the flags of the cases below it
        switch (gameAction) {
            case 2:
                keyUp = true;
                if (!skipCheck) {
                    break;
                }
            case 1:
                keyFire = true;
                if (!skipCheck) {
                    break;
                }
            case 5:
                keyRight = true;
                if (!skipCheck) {
                    break;
                }
            case 6:
                keyDown = true;
                if (!skipCheck) {
                    break;
                }
            case 8:
                keyLeft = true;
                break;
            default:
                break;
        }
        
        if (State.stage == 3) {
            if (FruitPuyo2.scene == null) {
                return;
            }
            FruitPuyo2.scene.onKeyReleased(keyCode, gameAction);
            if (!skipCheck) {
                return;
            }
        }
        
        if (FruitPuyo2.currentState != null) {
            FruitPuyo2.currentState.onKeyPressed(keyCode, gameAction);
        }
    }

    public final void handleKeyReleased(int keyCode, int gameAction) {
        boolean skipCheck = FruitPuyo2.skipFlag;
        
        // With skipCheck set, each case also clears the flags of the cases below it
        switch (gameAction) {
            case 2:
                keyUp = false;
                if (!skipCheck) {
                    break;
                }
            case 1:
                keyFire = false;
                if (!skipCheck) {
                    break;
                }
            case 5:
                keyRight = false;
                if (!skipCheck) {
                    break;
                }
            case 6:
                keyDown = false;
                if (!skipCheck) {
                    break;
                }
            case 8:
                keyLeft = false;
                break;
            default:
                break;
        }
    }

    public final void pauseGame() {
        FruitPuyo2.paused = true;
        clearKeyStates();
    }

    private void clearKeyStates() {
        keyUp = false;
        keyFire = false;
        keyRight = false;
        keyDown = false;
        keyLeft = false;
    }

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
            Thread.currentThread();
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    public final void sleepFor(long millis) {
        try {
            Thread.sleep(millis + 1L);
        } catch (Exception ignored) {
        }
    }
}
