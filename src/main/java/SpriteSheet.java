/*
 * Draws one cell of an image split into a grid of equal frames, at a set position and with an
 * optional DirectGraphics transform. setFrame picks the cell and setPosition the target point;
 * draw clips the screen to the cell's rectangle and draws the whole image shifted so only that
 * cell shows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private final Image image;
    private final int tileWidth;
    private final int tileHeight;
    private final int columns;
    private final int rows;
    private int column;
    private int row;
    public int transform;
    private int x;
    private int y;

    public SpriteSheet(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    /**
     * Frames that do not fill a whole column or row at the image's edge are ignored; a frame size
     * of 0 throws ArithmeticException.
     */
    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;

        tileWidth = frameWidth;
        tileHeight = frameHeight;

        columns = image.getWidth() / frameWidth;
        rows = image.getHeight() / frameHeight;
    }

    public final void setFrame(int frame) {
        // Frames are numbered row by row: with 4 columns, frame 6 is row 1, column 2.
        row = frame / columns;
        column = frame % columns;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        int frameColumn = column;
        int frameRow = row;

        int frameWidth = tileWidth;
        int frameHeight = tileHeight;

        int frameX = x;
        int frameY = y;

        // Transforms apply to the whole image, so the cell's column or row is mirrored and x or y
        // marks the far edge instead of the near one.
        if (transform == DirectGraphics.FLIP_HORIZONTAL) {
            frameX -= frameWidth;
            frameColumn = columns - frameColumn - 1;
        } else if (transform == DirectGraphics.ROTATE_90 || transform == DirectGraphics.ROTATE_270) {
            frameWidth = frameHeight;
            frameHeight = tileWidth;
        }

        if (transform == DirectGraphics.ROTATE_90) {
            frameX -= frameWidth;
        } else if (transform == DirectGraphics.ROTATE_180) {
            // The half turn mirrors the whole sheet both ways, so column and row are mirrored too.
            frameX -= frameWidth;
            frameY -= frameHeight;
            frameColumn = columns - frameColumn - 1;
            frameRow = rows - frameRow - 1;
        } else if (transform == (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180)) {
            // The vertical flip mirrors the rows only.
            frameY -= frameHeight;
            frameRow = rows - frameRow - 1;
        }

        g.setClip(frameX, frameY, frameWidth, frameHeight);

        // With 16 by 16 frames, column 2, row 1 at (50, 40), the clip is (50, 40, 16, 16) and the
        // image is drawn at (18, 24).
        int frameDrawX = frameX - (frameColumn * frameWidth);
        int frameDrawY = frameY - (frameRow * frameHeight);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.drawImage(image, frameDrawX, frameDrawY, Graphics.TOP | Graphics.LEFT, transform);
    }
}
