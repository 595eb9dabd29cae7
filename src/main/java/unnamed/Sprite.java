/*
 * Base for everything SceneView draws: pixel position and size, visibility, and the depth,
 * occupancy and sortOrder fields that SceneView sorts and buckets by.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean visible;
    public int depth;
    public long occupancy;
    public int sortOrder;

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
        visible = true;
    }

    public abstract void draw(Graphics g);
}
