/*
 * Draws a grid of tile numbers from sheet images as one sprite the size of the whole map. getTile
 * returns 12 for empty or out-of-range cells. draw walks only the columns and rows that can
 * overlap the view at the current camera and paints each tile as two half-height strips, taking
 * each strip's source half from AppHost.halfFlag. The clip state saved on entry is restored before
 * each tile and on exit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Sprite {
    protected int[] clipState = new int[6];
    public int columns;
    public int rows;
    protected Image[] tiles;
    protected int tileCount;
    protected int imageWidth;
    protected int imageHeight;
    protected int tileWidth;
    protected int tileHeight;
    protected int tilesPerImage;
    protected byte[][] tileGrid;
    protected int offsetX;
    protected int offsetY;

    /**
     * The sprite size is the full map in pixels, and the grid is indexed [column][row] and starts
     * all zero.
     */
    public TileMap(int columns, int rows, Image[] images, int count, int tileWidth, int tileHeight) {
        super(columns * tileWidth, rows * tileHeight);
        this.columns = columns;
        this.rows = rows;
        setTileImages(images, count, tileWidth, tileHeight);
        tileGrid = new byte[this.columns][this.rows];
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Since 12 is above 0, draw paints empty and out-of-range cells too, using index 11.
     */
    public byte getTile(int col, int row) {
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return 12;
        }
        if (tileGrid[col][row] == 0) {
            return 12;
        }
        return tileGrid[col][row];
    }

    public void setTile(int col, int row, byte tileIndex) {
        tileGrid[col][row] = tileIndex;
    }

    public void setTileImages(Image[] images, int count, int tileWidth, int tileHeight) {
        int imgWidth = images[0].getWidth();
        int imgHeight = images[0].getHeight();
        this.tiles = images;
        this.tileCount = count;
        this.imageWidth = imgWidth;
        this.imageHeight = imgHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tilesPerImage = (imgWidth / this.tileWidth) * (imgHeight / this.tileHeight);
        this.tilesPerImage = 16;
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        int tot = tilesPerImage * tiles.length;
        int vw = SceneView.viewWidth;
        int vh = SceneView.viewHeight;
        int tx = SceneView.cameraX;
        int ty = SceneView.cameraY;

        int halfTileWidth = tileWidth >> 1;
        int halfTileHeight = tileHeight >> 1;

        AppHost.pushClip(g, clipState);

        // One extra column covers the partly shown tile at the scroll edge, and two are needed
        // when the view is not a whole number of tiles wide. Example: a 176-pixel view gives 12
        // columns with 16-pixel tiles and 10 with 20-pixel tiles.
        int colsToDraw = (vw / tileWidth) + (vw % tileWidth == 0 ? 1 : 2);
        int rowsToDraw = (vh / tileHeight) + (vh % tileHeight == 0 ? 1 : 2);

        // The first row and column come from the camera position and tile size through
        // AppHost.cellIndex.
        int firstRow = AppHost.cellIndex(ty, tileHeight);
        int rowEnd = firstRow + rowsToDraw;
        int firstCol = AppHost.cellIndex(tx, tileWidth);
        int colEnd = firstCol + colsToDraw;

        for (int col = firstCol; col < colEnd; col++) {
            int tileCol = col;
            for (int row = firstRow; row < rowEnd; row++) {
                int tile = getTile(tileCol, row);
                // Grid values are 1-based; after subtracting one, the value selects the image as
                // tile / tilesPerImage.
                if (tile > 0) {
                    AppHost.popClip(g, clipState);
                    tile--;
                    int xInset = 0;
                    int drawTop = ty;
                    // each tile is drawn as two half-height strips
                    for (int layer = 0; layer < 2; layer++) {
                        int halfRow = AppHost.halfFlag(tile, layer);
                        // For layer 1, drawTop is half a tile higher, which moves both the clip
                        // and the image down half a tile. Within a strip the visible source starts
                        // halfOffset rows into the image, so halfRow 0 shows the top half and 1
                        // the bottom. Example: tile height 16, row 2, ty 0, layer 1 and halfRow 1
                        // give a clip at y 40 over an image at y 32.
                        drawTop -= layer * (tileHeight / 2);
                        xInset = 0;
                        int halfOffset = halfRow * (tileHeight / 2);
                        int tileX = (col * tileWidth) - xInset;
                        int tileY = (row * tileHeight) - halfOffset;
                        // Strips that start at or past the right or bottom edge of the view are
                        // skipped; those to the left or above are left to the clip.
                        if (tileX - tx + xInset < vw && tileY - ty + halfOffset < vh) {
                            g.setClip(0, 0, vw, vh);
                            g.clipRect((tileX + xInset) - tx, tileY + halfOffset - drawTop, tileWidth, tileHeight / 2);
                            g.drawImage(tiles[tile / tilesPerImage], tileX - tx, tileY - drawTop, 4 | 16);
                        }
                    }
                }
            }
        }
        AppHost.popClip(g, clipState);
    }
}
