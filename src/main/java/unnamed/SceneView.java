/*
 * Keeps the scene's sprites and draws them against a shared static camera and view size that other
 * classes read. Sprites go into a fixed-capacity array. initCells gives each a sortOrder, buckets
 * them into a 32x32 grid by the cells their edges fall in, then empties the array, leaving it free
 * for sprites added later. drawVisibleCells draws the last array sprite first, then merges the
 * lists of the visible cells in rising sortOrder. It calls drawAll, which draws the array sorted
 * by bottom edge, once, at the point where sortOrder first passes 9999.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class SceneView {
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static int shakeFrames;
    /**
     * Scratch buffer for AppHost.pushClip/popClip around translated drawing.
     */
    protected int[] transformState = new int[6];
    protected int capacity;
    protected int spriteCount;
    protected Sprite[] sprites;
    public int visibleCount;
    public int[] drawOrder;
    public int drawOrderCount;
    /**
     * Static, but written through the instance in initCells, so every SceneView shares the last
     * cell size set.
     */
    protected static int cellWidth;
    protected static int cellHeight;
    protected int[] cellCursors; // per-cell iteration offsets
    protected Sprite[][] cellSprites; // per-cell sprite lists (sorted by sortOrder)

    public SceneView(int capacity) {
        this.capacity = capacity;
        sprites = new Sprite[this.capacity];
        visibleCount = 0;
    }

    public void addSprite(Sprite sprite) {
        insertSprite(sprite, spriteCount);
    }

    /**
     * Entries from index upward shift up one to open the slot, so index must lie between 0 and
     * spriteCount.
     */
    public void insertSprite(Sprite sprite, int index) {
        if (spriteCount == capacity) {
        }
        for (int i = spriteCount; i > index; i--) {
            sprites[i] = sprites[i - 1];
        }
        sprites[index] = sprite;
        spriteCount++;
    }

    public void setSprite(Sprite sprite, int index) {
        sprites[index] = sprite;
    }

    /**
     * Clears every slot up to capacity, not just the first spriteCount.
     */
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
    }

    /**
     * While shakeFrames is nonzero, each call jitters the camera and counts down by one. Example:
     * with shakeFrames 4, x moves by -4 plus a value from -3 to 3, because nextInt() can be
     * negative and % keeps the sign, so the total is -7 to -1.
     */
    public void setCamera(int x, int y) {
        if (shakeFrames != 0) {
            Random random = new Random();
            x = x - shakeFrames + random.nextInt() % shakeFrames;
            y = y - shakeFrames + random.nextInt() % shakeFrames;
            shakeFrames--;
        }
        cameraX = x;
        cameraY = y;
    }

    public void drawVisibleCells(Graphics g) {
        int camX = cameraX;
        int camY = cameraY;
        // the last sprite is drawn first, beneath everything else
        sprites[spriteCount - 1].draw(g);
        AppHost.pushClip(g, transformState);
        // Translating by minus the camera lets grid sprites draw at world coordinates, and the
        // clip is set in world space to the visible view.
        g.translate(-camX, -camY);
        g.setClip(camX, camY, viewWidth, viewHeight);
        // range of visible cells
        int firstRow = Math.max(cameraY / cellHeight, 0);
        // End bounds are exclusive and capped so the last index is 31. Example: cameraY 100, view
        // height 204 and 32-pixel cells give rows 3 to 9.
        int rowEnd = Math.min((cameraY + viewHeight) / cellHeight, 31) + 1;
        int firstCol = Math.max(cameraX / cellWidth, 0);
        int colEnd = Math.min((cameraX + viewWidth) / cellWidth, 31) + 1;
        // cellCursors init
        for (int ii = 0; ii < cellCursors.length; ii++) {
            cellCursors[ii] = 0;
        }
        // main merge loop over the per-cell lists
        boolean scanning = true;
        boolean drewAll = false;
        int sortDepth = -1;
        // Each pass scans the visible cells for the lowest head sortOrder above the last one
        // drawn, draws that sprite and records its order. A head at or below that order is stepped
        // past, so a sprite listed in several cells is drawn on the first pass that reaches it and
        // skipped afterwards. The loop ends when every visible list is used up.
        while (scanning) {
            int smallestReach = 999999999;
            int scanCellIndex = -1;
            int scanCellOffset = -1;
            int cellY = firstRow;
            while (cellY < rowEnd) {
                int cellX = firstCol;
                while (cellX < colEnd) {
                    int cellIndex = cellX + cellY * 32;
                    int cellOffset = cellCursors[cellIndex];
                    Sprite[] scanners = cellSprites[cellIndex];
                    if (scanners != null && cellOffset < scanners.length) {
                        int depth = scanners[cellOffset].sortOrder;
                        if (depth <= sortDepth) {
                            cellCursors[cellIndex]++;
                            cellOffset++;
                            if (cellOffset < scanners.length) {
                                depth = scanners[cellOffset].sortOrder;
                            } else {
                                cellX++;
                                continue;
                            }
                        }
                        if (depth <= smallestReach) {
                            scanCellIndex = cellIndex;
                            scanCellOffset = cellOffset;
                            smallestReach = depth;
                        }
                    }
                    cellX++;
                }
                cellY++;
            }
            if (scanCellIndex != -1) {
                // drawAll runs just before the first grid sprite whose sortOrder is above 9999, or
                // after the merge if there is none, so those sprites appear over the array
                // sprites.
                if (!drewAll && smallestReach > 9999) {
                    drewAll = true;
                    drawAll(g);
                }
                cellSprites[scanCellIndex][scanCellOffset].draw(g);
                sortDepth = smallestReach;
            } else {
                scanning = false;
            }
        }
        if (!drewAll) {
            drawAll(g);
        }
        AppHost.popClip(g, transformState);
    }

    /**
     * Selection sort that also sorts arr in place and returns, for each sorted position, the
     * original index. Example: {5, 2, 9} becomes {2, 5, 9} and the result is {1, 0, 2}.
     */
    public int[] sortedIndices(int[] arr, int n) {
        int[] indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = i;
        }
        for (int i = 0; i < n - 1; i++) {
            int smallestIndex = i;
            for (int j = i + 1; j < n; j++) {
                if (arr[j] < arr[smallestIndex]) {
                    smallestIndex = j;
                }
            }
            int temp = arr[i];
            arr[i] = arr[smallestIndex];
            arr[smallestIndex] = temp;
            int idxTemp = indices[i];
            indices[i] = indices[smallestIndex];
            indices[smallestIndex] = idxTemp;
        }
        return indices;
    }

    /**
     * Checks only the first drawOrderCount entries of drawOrder, as set by setVisibleOrder.
     */
    public boolean containsSprite(Sprite sprite) {
        for (int i = 0; i < drawOrderCount; i++) {
            if (sprites[drawOrder[i]] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the first visibleCount slots back to front by bottom edge, posY + depth. Null slots
     * and sprites listed in drawOrder get key 0 and come first, and the GameCanvas2 portal is
     * drawn before all of them.
     */
    public void drawAll(Graphics g) {
        int[] sortDepth = new int[visibleCount];
        GameCanvas2.drawPortalIfSet(g);
        for (int i = 0; i < visibleCount; i++) {
            if (sprites[i] == null || containsSprite(sprites[i])) {
                sortDepth[i] = 0;
            } else {
                sortDepth[i] = sprites[i].posY + sprites[i].depth;
            }
        }
        int[] sortedOrder = sortedIndices(sortDepth, visibleCount);
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = sprites[sortedOrder[i]];
            if (sprite != null) {
                sprite.draw(g);
            }
        }
    }

    public static void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * The order is copied, so later changes to the caller's array do not affect drawing.
     */
    public void setVisibleOrder(int count, int orderSize, int[] order) {
        visibleCount = count;
        drawOrderCount = orderSize;
        drawOrder = new int[drawOrderCount];
        for (int i = 0; i < drawOrderCount; i++) {
            drawOrder[i] = order[i];
        }
    }

    /**
     * Works in two steps over a 32x32 grid. First each sprite's occupancy gets column bits in its
     * low 32 bits and row bits in its high 32 bits, for the cells of its two edges on each axis.
     * Example: posX 40 and width 50 with 32-pixel cells sets column bits 1 and 2.
     */
    public void initCells(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        final int grid = 32;
        cellCursors = new int[grid * grid];
        cellSprites = new Sprite[grid * grid][];
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            sprite.occupancy = 0L;
            int sx = sprite.posX / this.cellWidth;
            sprite.occupancy |= 1L << sx;
            int sy = sprite.posY / this.cellHeight;
            sprite.occupancy |= 1L << 32 + sy;
            int se = (sprite.posX + sprite.width) / this.cellWidth;
            sprite.occupancy |= 1L << se;
            int se1 = (sprite.posY + sprite.height) / this.cellHeight;
            sprite.occupancy |= 1L << 32 + se1;
        }
        int nextSortOrder = 1;
        // Then each cell, indexed column + row * 32 as drawVisibleCells reads it, gets the sprites
        // whose column and row bits both match, kept in rising sortOrder by insertion. A sprite
        // with sortOrder 0 takes the next number the first time it is placed.
        for (int i = 0; i < grid; i++) {
            for (int k = 0; k < grid; k++) {
                int count = 0;
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    if (sprites[i2] == null) {
                        continue;
                    }
                    if ((sprites[i2].occupancy & 1L << i) != 0L
                        && (sprites[i2].occupancy & 1L << 32 + k) != 0L) {
                        count++;
                    }
                }
                if (count > 0) {
                    int cellIndex = i + k * grid;
                    cellSprites[cellIndex] = new Sprite[count];
                    int j = 0;
                    for (int i2 = 0; i2 < spriteCount; i2++) {
                        if (sprites[i2] == null) {
                            continue;
                        }
                        if ((sprites[i2].occupancy & 1L << i) != 0L
                            && (sprites[i2].occupancy & 1L << 32 + k) != 0L) {
                            Sprite sprite = sprites[i2];
                            int insertIndex = j;
                            if (sprite.sortOrder == 0) {
                                sprite.sortOrder = nextSortOrder++;
                            }
                            for (; insertIndex > 0 && sprite.sortOrder < cellSprites[cellIndex][insertIndex - 1].sortOrder; insertIndex--) {
                                cellSprites[cellIndex][insertIndex] = cellSprites[cellIndex][insertIndex - 1];
                            }
                            cellSprites[cellIndex][insertIndex] = sprite;
                            j++;
                        }
                    }
                }
            }
        }
        // The array is emptied once the grid holds its sprites.
        clear();
    }
}
