/*
 * Checks SceneView's grid of 64-pixel cells, where a sprite at (x, y) goes into cellSprites[x / 64
 * + (y / 64) * 32]. Two sprites are placed and their neighbouring cells are checked empty, so rows
 * and columns cannot be confused. The camera is then moved to the far corner of the 32 by 32 cell
 * world, and drawing there must complete without an exception.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneViewTest {
    /**
     * A 20 by 20 sprite with an empty draw, so only its position affects the test.
     */
    private static Sprite sprite(int x, int y) {
        Sprite sprite = new Sprite(20, 20) {
            public void draw(Graphics g) {
            }
        };
        sprite.posX = x;
        sprite.posY = y;
        return sprite;
    }

    @Test
    public void eachSpriteLandsInItsOwnCellAndTheFarCornerDraws() {
        Phone.start();
        SceneView scene = new SceneView(10);
        Sprite corner = sprite(10, 10);
        // At x = 138 and y = 330 this is column 2, row 5, giving cell 2 + 5 * 32 = 162.
        Sprite inner = sprite(2 * 64 + 10, 5 * 64 + 10);
        scene.addSprite(corner);
        scene.addSprite(inner);
        scene.initCells(64, 64);
        assertArrayEquals(new Sprite[] {corner}, scene.cellSprites[0]);
        assertArrayEquals(new Sprite[] {inner}, scene.cellSprites[2 + 5 * 32]);
        assertNull("row bits are not column bits", scene.cellSprites[1]);
        assertNull(scene.cellSprites[6 + 32]);
        assertNull("column 31 is only column 31", scene.cellSprites[31]);

        scene.addSprite(corner);
        // The view's right and bottom edges sit exactly on the world's edge at 32 * 64 = 2048
        // pixels, so the last column and row of cells must be drawn without running past the grid.
        SceneView.cameraX = 32 * 64 - SceneView.viewWidth;
        SceneView.cameraY = 32 * 64 - SceneView.viewHeight;
        scene.drawVisibleCells(Image.createImage(176, 208).getGraphics());
    }
}
