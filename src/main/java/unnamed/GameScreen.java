/*
 * Callbacks that GameCanvas and KeyHandler drive: lifecycle, per-frame update and render, input,
 * and visibility.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {
    void start();
    void stop();
    boolean update();
    void render(Graphics g);
    void onDirection(int dx, int dy);
    void onKey(int keyCode, boolean pressed);
    void onShow();
    void onHide();
    void setActive(boolean active);
}
