/*
 * Runs the game loop on the display thread. paint clears the view, renders the current screen and
 * queues run through callSerially. run swaps in any pending screen, sleeps to hold one frame per
 * framePeriod, flushes queued keys, updates the screen and asks for the next repaint. Key presses
 * and releases are queued in KeyHandler until run flushes them. stateFlags is 1 while running, has
 * bit 2 plus reason bits while suspended, and is 3 once finished; updates happen only at 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private KeyHandler keys;
    private GameScreen currentScreen;
    private GameScreen nextScreen;
    private int stateFlags = 0;
    /**
     * Only busyDelay and pauseDelay are used, and only as the two suspend reason bits in
     * stateFlags.
     */
    private final byte idleDelay = 16;
    private final byte busyDelay = 32;
    private final byte pauseDelay = 64;
    private final byte stepSmall = 1;
    private final byte stepMedium = 2;
    private final byte stepLarge = 3;
    private final byte repeatLimit = 21;
    public static byte[] commonData;
    public static byte[] levelData;
    public static int frameDelay;
    public static long lastFrameTime;
    public static final int framePeriod = 50;

    public GameCanvas() {
        initGame();
    }

    private void initGame() {
        keys = new KeyHandler();
        stateFlags = 1;
        setFullScreenMode(true);
        // Sets the shared viewport size that paint, culling and tile drawing read.
        SceneView.setViewport(176, 204);
    }

    protected void showNotify() {
        if (currentScreen != null) {
            currentScreen.onShow();
        }
    }

    protected void hideNotify() {
        if (currentScreen != null) {
            currentScreen.onHide();
        }
    }

    /**
     * setActive(true) is called only on the first suspend, and setActive(false) only once both
     * reason bits are clear. Example: suspending with false, then with true, gives 2|32|64 = 98;
     * resuming with false leaves 66, which still has 64 set, so the game stays suspended.
     */
    public void setSuspended(boolean suspended, boolean altFlag) {
        if (suspended) {
            if ((stateFlags & 2) == 0) {
                stateFlags = 2;
                if (currentScreen != null) {
                    currentScreen.setActive(true);
                }
            }
            stateFlags |= altFlag ? pauseDelay : busyDelay;
        } else if ((stateFlags & 2) != 0) {
            stateFlags &= altFlag ? (~pauseDelay) : (~busyDelay);
            if ((stateFlags & (busyDelay | pauseDelay)) == 0) {
                stateFlags = 1;
                if (currentScreen != null) {
                    currentScreen.setActive(false);
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for unknown codes; action then stays 0
            // and KeyHandler maps the raw key code instead.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // key without a game action
        }
        keys.pressKey(keyCode, action);
    }

    protected void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // key without a game action
        }
        keys.releaseKey(keyCode, action);
    }

    public void setScreen(GameScreen screen) {
        nextScreen = screen;
    }

    public void run() {
        boolean result = true;
        // The old screen is stopped and its reference dropped before System.gc so that it can be
        // collected before the new one starts; key events are then routed to the new screen.
        if (currentScreen != nextScreen) {
            if (currentScreen != null) {
                currentScreen.stop();
                currentScreen = null;
            }
            System.gc();
            currentScreen = nextScreen;
            currentScreen.start();
            keys.setTarget(currentScreen);
        }
        // Example: previous frame at 1000 ms and now 1030 ms gives a 20 ms sleep. frameDelay
        // records the real gap and is clamped at 0 if the clock goes back.
        long previousFrameTime = lastFrameTime;
        // the host paints as fast as it can: keep the game at one frame a framePeriod
        long wait = previousFrameTime + framePeriod - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
        frameDelay = Math.max((int) (lastFrameTime - previousFrameTime), 0);
        keys.flushEvents();
        if (stateFlags == 1) {
            result = currentScreen.update();
        }
        // When update returns false the app ends: state 3 blocks any further updates, and the
        // MIDlet reports itself destroyed.
        if (!result) {
            stateFlags = 3;
            AppHost.getMidlet().notifyDestroyed();
        }
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        // With no screen yet, paint only queues run, which starts nextScreen without a null check,
        // so setScreen must have been called by then.
        if (currentScreen == null) {
            Display.getDisplay(AppHost.getMidlet()).callSerially(this);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
        currentScreen.render(g);
        Display.getDisplay(AppHost.getMidlet()).callSerially(this);
    }

    /**
     * which 1 replaces the common buffer and any other value replaces the level buffer; a new
     * array is allocated each time.
     */
    public static void allocateBuffer(int which, int size) {
        if (which == 1) {
            commonData = new byte[size];
        } else {
            levelData = new byte[size];
        }
    }
}
