/*
 * Draws one cell of a sprite sheet at the sprite's position. Construction wraps a single sheet
 * image, counts how many whole cells it holds and fills frameOrder with every cell in sheet order.
 * draw maps frameIndex through frameOrder to an image and a cell, translates so that cell lands at
 * posX/posY, and clips to it. drawCameraRelative shifts the position by the shared camera offset
 * for one draw only, and each clipped draw saves and restores the clip through AppHost.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
    private int[] sequence;
    private int animFlags;
    private int sequenceIndex;
    protected int[] clipState = new int[6];
    protected Image[] frames;
    protected int frameWidth;
    protected int cellWidth;
    protected int cellHeight;
    protected int framesPerImage;
    protected int[] frameOrder;
    protected int frameOrderCount;
    protected int frameIndex;
    public int cropLevel;

    public AnimatedSprite(Image sheet, int w, int h, int length) {
        super(w, h);
        Image[] singleFrame = new Image[1];
        singleFrame[0] = sheet;
        initFrames(singleFrame);
        applyDepth(length);
    }

    /**
     * Sets the inherited depth that SceneView.drawAll sorts by as posY + depth: length 0 gives the
     * play scene's view height, otherwise the second entry of Unit.findBounds, or the cell height
     * when findBounds returns null.
     */
    private void applyDepth(int length) {
        int[] bounds = Unit.findBounds(length);
        if (length == 0) {
            depth = GameData.playScreen.scene.viewHeight;
        } else {
            if (bounds == null) {
                depth = cellHeight;
            } else {
                depth = bounds[1];
            }
        }
    }

    /**
     * setFrameGrid has to run first, because setFrameOrder(null) reads framesPerImage and
     * frames.length; the constructor's width and height become the cell size.
     */
    private void initFrames(Image[] sheet) {
        setFrameGrid(sheet, width, height);
        setFrameOrder(null);
        animFlags = 1;
    }

    public int getCenterX() {
        return posX + width / 2;
    }

    public int getCenterY() {
        return posY + height / 2;
    }

    public void setFrameIndex(int index) {
        frameIndex = index;
    }

    /**
     * Reuses frameOrder when the new length matches frameOrderCount. null builds 0 ..
     * framesPerImage * frames.length - 1; for example, a 64x32 sheet of 32x32 cells gives {0, 1}.
     * frameIndex resets to 0 so that it points inside the new order.
     */
    public void setFrameOrder(int[] order) {
        int i;
        if (order == null) {
            if (framesPerImage * frames.length != frameOrderCount) {
                frameOrderCount = framesPerImage * frames.length;
                frameOrder = new int[frameOrderCount];
            }
            for (i = 0; i < frameOrderCount; i++) {
                frameOrder[i] = i;
            }
        } else {
            int n = order.length;
            if (n != frameOrderCount) {
                frameOrderCount = n;
                frameOrder = new int[frameOrderCount];
            }
            for (i = 0; i < frameOrderCount; i++) {
                frameOrder[i] = order[i];
            }
        }
        frameIndex = 0;
    }

    /**
     * Only frames[0] is measured, and its size is used for every image; partial cells at the right
     * or bottom edge are not counted.
     */
    public void setFrameGrid(Image[] frames, int cellWidth, int cellHeight) {
        int imgWidth = frames[0].getWidth();
        int imgHeight = frames[0].getHeight();
        this.frames = frames;
        this.frameWidth = imgWidth;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.framesPerImage = (imgWidth / this.cellWidth) * (imgHeight / this.cellHeight);
    }

    /**
     * The camera offset is subtracted for the draw and added back afterwards, so posX/posY are
     * unchanged when this returns.
     */
    public final void drawCameraRelative(Graphics g, boolean cameraRelative) {
        if (cameraRelative) {
            posX -= SceneView.cameraX;
            posY -= SceneView.cameraY;
            draw(g);
            posX += SceneView.cameraX;
            posY += SceneView.cameraY;
        } else {
            draw(g);
        }
    }

    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }

        int viewLeft = -g.getTranslateX();
        int viewTop = -g.getTranslateY();
        int vw = SceneView.viewWidth;
        int vh = SceneView.viewHeight;

        // Returns early when the sprite lies wholly outside the view, whose top-left corner is the
        // negated graphics translation.
        if (posX + width < viewLeft || posY + height < viewTop || posX > viewLeft + vw || posY > viewTop + vh) {
            return;
        }

        g.setClip(viewLeft, viewTop, vw, vh);

        if (frames == null) {
            // no image: draw a checker placeholder
            AppHost.pushClip(g, clipState);
            g.translate(posX, posY);
            g.setClip(0, 0, width, height);
            g.setColor(0);
            int cell = height / 8;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < 3; x++) {
                    g.setColor((x + y) % 2 == 0 ? 0 : 16777215);
                    g.fillRect(x * cell, y * cell, cell, cell);
                }
            }
            AppHost.popClip(g, clipState);
            return;
        }

        if (sequence != null) {
            frameIndex = sequence[sequenceIndex + 1];
            if ((animFlags & 128) != 0) {
            }
        }

        // Example: with framesPerImage 4, an order entry of 6 selects frames[1], cell 2.
        int frame = frameOrder[frameIndex];
        int imageIndex = frame / framesPerImage;
        frame %= framesPerImage;

        // Cells run left to right and wrap at the sheet width: with width 16 and frameWidth 48,
        // cell 4 gives 64, so x 16 and y one cell height.
        int srcX = (frame * width) % frameWidth;
        int srcY = ((frame * width) / frameWidth) * height;

        // The whole sheet is offset so that the chosen cell sits at posX/posY, and the clip hides
        // every other cell.
        int destX = posX - srcX;
        int destY = posY - srcY;

        AppHost.pushClip(g, clipState);
        g.translate(destX, destY);

        // cropLevel n keeps the top 4 - n quarters of the cell; for example, height 32 with
        // cropLevel 1 clips to 24 rows.
        if (cropLevel == 0) {
            g.clipRect(srcX, srcY, width, height);
        } else {
            g.clipRect(srcX, srcY, width, height / 4 * (4 - cropLevel));
        }

        g.drawImage(frames[imageIndex], 0, 0, 4 | 16);
        AppHost.popClip(g, clipState);
    }
}
