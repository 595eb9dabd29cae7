package unnamed;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

import humagade.Sphinx;

/** Test helper: runs the real MIDlet on MicroEmulator's headless device and presses its keys. */
final class Phone {
    /**
     * Arrow and fire keys use the device's negative key codes; star and pound use their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = '*', POUND = '#';

    /** The MIDlet's display, whose event thread runs the game loop, its paints and its keys. */
    private static Display events;

    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet once for this JVM, as MicroEmulator's headless device does, and waits for the language list. */
    static void start() {
        // startApp sets Sphinx.host, so later tests find the MIDlet running and only wait.
        if (Sphinx.host == null) {
            Headless.main(new String[] {"--usesystemclassloader", "humagade.Sphinx"});
        }
        await(new Check() {
            public boolean holds() {
                // A loaded iconImages[1] marks the language list as ready to draw.
                return MIDletBridge.getMIDletAccess() != null && display().getCurrent() == Sphinx.host
                        && GameData.iconImages != null && GameData.iconImages[1] != null;
            }
        });
        // Kept for callSerially, which queues work on the display's event thread.
        events = display().getDisplay();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        // Frames between press and release let the game loop see the key held down.
        frames(2);
        display.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int count) {
        display().keyPressed(key);
        frames(count);
        display().keyReleased(key);
        frames(2);
    }

    /** Waits until the game loop has run the given number of frames, the last one to its end. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Read before waiting; a new lastFrameTime once the event queue has drained means a
            // whole frame has ended.
            final long seen = GameCanvas.lastFrameTime;
            await(new Check() {
                public boolean holds() {
                    // quit() ends the wait once the MIDlet is gone, since no more frames will
                    // come.
                    return quit() || eventsRun() && GameCanvas.lastFrameTime != seen;
                }
            });
        }
    }

    /**
     * Waits for a call queued behind what the event thread has to do: a frame runs there from start to
     * end, so the game is between two frames once it returns.
     */
    private static boolean eventsRun() {
        final boolean[] ran = {false};
        events.callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        await(new Check() {
            public boolean holds() {
                return ran[0] || quit();
            }
        });
        // Always true, so the caller's check rests on the frame time alone.
        return true;
    }

    /** Chooses English on the language list and waits for the main menu. */
    static void title() {
        start();
        press(FIRE);
        await(new Check() {
            public boolean holds() {
                // exitAllowed turns false once a language is chosen and the main menu shows.
                return !GameScreen2.exitAllowed;
            }
        });
    }

    /** Saves a game at the given stage, then takes Continue on the title menu and waits for the stage. */
    static void continueAt(int stage) {
        start();
        // The save holds the given stage, full hearts and all eight stages unvisited (-1), so a
        // first-visit briefing shows.
        GameData.stage = stage;
        GameData.hitPoints = 6;
        for (int i = 0; i < 8; i++) {
            GameData.stepExits[i] = -1;
        }
        GameScreen2.saveState();
        // Only the language list allows exit; already on the title menu, choosing a language is
        // skipped.
        if (GameScreen2.exitAllowed) {
            title();
        }
        while (field(GameScreen2.class, "menuCursor") != 1) {
            press(DOWN);
        }
        GameCanvas2 before = GameData.playScreen;
        press(FIRE);
        awaitStage(stage, before);
    }

    /** Pages any text away, then answers Yes to the quit prompt of the game and waits for the title menu. */
    static void quitToTitle() {
        skipTexts();
        press(STAR);
        // Down moves the prompt's cursor until it reaches Yes, index 0.
        while (GameScreen2.subCursor != 0) {
            press(DOWN);
        }
        press(POUND);
        frames(2);
    }

    /** Pages the intro and the briefing away. */
    static void skipTexts() {
        while (GameCanvas2.briefingShown || member(GameData.playScreen, "introOpen") == 1) {
            press(POUND);
        }
    }

    /** Waits until the given stage has loaded (into another game screen than before) and shows. */
    static void awaitStage(final int stage, final GameCanvas2 before) {
        await(new Check() {
            public boolean holds() {
                // loadStage above 6 means loading has finished; comparing screens keeps the old
                // stage from passing.
                return GameData.playScreen != before && GameCanvas2.stageId == stage && GameScreen2.loadStage > 6;
            }
        });
        frames(2);
    }

    /** Places the hero so that one step with the key walks into the unit's diamond, then holds the key. */
    static void walkInto(Unit unit, int key, int count) {
        int cx = unit.sprite.posX + unit.bounds[2];
        int cy = unit.sprite.posY + (unit.bounds[3] + unit.bounds[7]) / 2;
        // Offsets from the diamond's centre to the hero's centre, chosen so that one step in the
        // key's direction lands inside.
        int[] offset = key == LEFT ? new int[] {6, -6} : key == UP ? new int[] {-14, -6}
                : key == DOWN ? new int[] {6, -18} : new int[] {-6, -18};
        AnimatedSprite hero = GameCanvas2.hero.sprite;
        hero.posX = cx + offset[0] - hero.width / 2;
        hero.posY = cy + offset[1] - hero.height / 2;
        hold(key, count);
    }

    /** A static field of the game, private ones included. */
    static Object object(Class owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of one game object, private ones included, as a number or flag (1 for true). */
    static int member(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(owner);
            // A field that is neither Boolean nor Integer fails the cast and surfaces as an
            // AssertionError.
            return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Takes New game on the title menu (no save yet) and waits for stage 0. */
    static void newGame() {
        title();
        GameCanvas2 before = GameData.playScreen;
        press(FIRE);
        awaitStage(0, before);
    }

    /** A static number or flag (1 for true) of the game, private ones included. */
    static int field(Class owner, String name) {
        Object value = object(owner, name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
    }

    /** The colour of a pixel on the phone's screen, read between two paints (the canvas paints under its own lock). */
    static int pixel(int x, int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Locking the canvas waits out a paint in progress, so the pixel read is never half drawn.
        synchronized (Sphinx.host) {
            return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xffffff;
        }
    }

    /** True once the MIDlet has been destroyed and the emulator's launcher shows. */
    static boolean quit() {
        return MIDletBridge.getCurrentMIDlet() != Sphinx.midlet;
    }

    /** Waits at most thirty seconds for the check to hold. */
    static void await(Check check) {
        // A check that never holds fails the test after 30 s instead of hanging it.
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
