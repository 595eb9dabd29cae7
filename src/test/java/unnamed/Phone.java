package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import humagade.Sphinx;

/** Test helper: runs the real MIDlet on MicroEmulator's headless device and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = '*', POUND = '#';

    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet once for this JVM, as MicroEmulator's headless device does, and waits for the language list. */
    static void start() {
        if (Sphinx.host == null) {
            Headless.main(new String[] {"--usesystemclassloader", "humagade.Sphinx"});
        }
        await(new Check() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null && display().getCurrent() == Sphinx.host
                        && GameData.iconImages != null && GameData.iconImages[1] != null;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int key) {
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int count) {
        display().keyPressed(key);
        frames(count);
        display().keyReleased(key);
        frames(2);
    }

    /** Waits until the game loop has run the given number of frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            final long seen = GameCanvas.lastFrameTime;
            await(new Check() {
                public boolean holds() {
                    return GameCanvas.lastFrameTime != seen;
                }
            });
        }
    }

    /** Waits at most thirty seconds for the check to hold. */
    static void await(Check check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
