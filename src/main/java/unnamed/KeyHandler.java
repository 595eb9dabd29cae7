/*
 * Buffers key events from the canvas and delivers them to the current screen once per frame.
 * pressKey and releaseKey map each key to one bit and queue it, using the top bit to mark a press.
 * flushEvents, called from the game loop, updates heldKeys, sends direction bits to onDirection
 * and all other keys to onKey, then empties the queue. Events past 30 are dropped until the next
 * flush.
 */
package unnamed;

public final class KeyHandler {
    public int dpadMask = 0xf;
    public int actionMask = 5440;
    private GameScreen target;
    private int heldKeys;
    private int[] eventQueue = new int[30];
    private int queueSize;

    public void setTarget(GameScreen target) {
        this.target = target;
    }

    public final void pressKey(int keyCode, int action) {
        int k = mapKey(action, keyCode);
        switch (keyCode) {
            case 21:
                k = 4194304;
                break;
            case 22:
                k = 2097152;
                break;
        }
        // If there's space, queue an event for pressing.
        if (queueSize < eventQueue.length) {
            // Bit 31 marks a press; a release stores the key bit alone, and 0 means the key mapped
            // to nothing.
            eventQueue[queueSize++] = 0x80000000 | k;
        }
    }

    public void releaseKey(int keyCode, int action) {
        int k = mapKey(action, keyCode);
        switch (keyCode) {
            case 21:
                k = 4194304;
                break;
            case 22:
                k = 2097152;
                break;
        }
        // If there's space, queue an event for releasing.
        if (queueSize < eventQueue.length) {
            eventQueue[queueSize++] = 0 | k;
        }
    }

    public void flushEvents() {
        for (int i = 0; i < queueSize; i++) {
            int k = eventQueue[i] & 0x7fffffff;
            boolean pressed = (eventQueue[i] & 0x80000000) != 0;
            // Keys that mapped to 0 are skipped.
            if (k == 0) continue;
            // Number keys 2, 4, 6 and 8 arrive as 64, 256, 1024 and 4096 and are folded onto the
            // up, left, right and down bits.
            switch (k) {
                case 64:
                    k = 1;
                    break;
                case 256:
                    k = 4;
                    break;
                case 1024:
                    k = 8;
                    break;
                case 4096:
                    k = 2;
                    break;
            }
            if (pressed) heldKeys |= k;
            else heldKeys &= ~k;
            if ((k & dpadMask) != 0) {
                int dx = 0, dy = 0;
                // A release reports (0, 0), whichever direction was let go.
                if (pressed) {
                    switch (k & dpadMask) {
                        case 1:
                            dy = -1;
                            break;
                        case 2:
                            dy = 1;
                            break;
                        case 4:
                            dx = -1;
                            break;
                        case 8:
                            dx = 1;
                            break;
                    }
                }
                target.onDirection(dx, dy);
            } else {
                target.onKey(k, pressed);
            }
        }
        queueSize = 0;
    }

    /**
     * The game action is checked first, so a digit key that the device maps to a direction returns
     * the direction bit. UP, LEFT, RIGHT and DOWN become bits 0, 2, 3 and 1. Digits become bits 4
     * to 13, '*' becomes bit 14, '#' bit 15, and FIRE through GAME_D bits 16 to 20. Example: '5'
     * gives 1 << 9 = 512.
     */
    private final int mapKey(int gameAction, int keyCode) {
        switch (gameAction) {
            case 1:
                return 1 << 0;
            case 2:
                return 1 << 2;
            case 5:
                return 1 << 3;
            case 6:
                return 1 << 1;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0' + 4);
        } else if (keyCode == '*') {
            return 16384;
        } else if (keyCode == '#') {
            return 32768;
        } else {
            return (gameAction >= 8 && gameAction <= 12) ? 1 << (gameAction + 8) : 0;
        }
    }
}
