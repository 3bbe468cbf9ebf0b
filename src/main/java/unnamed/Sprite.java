package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames: n frames across when n is positive, down when it is negative,
 * or cells of a given size read row by row.
 */
public final class Sprite {

    private final Image image;
    private final int width;
    private final int cellHeight;
    private final int columns;

    public Sprite(Image image, int n) {
        this.image = image;
        int frames = Math.max(1, Math.abs(n));
        this.columns = n < 0 ? 1 : frames;
        this.width = image.getWidth() / this.columns;
        this.cellHeight = n < 0 ? image.getHeight() / frames : image.getHeight();
    }

    public Sprite(String path, int n) {
        this(Config.loadImage(path), n);
    }

    public Sprite(Image image, int cellWidth, int cellHeight) {
        this.image = image;
        this.width = cellWidth;
        this.cellHeight = cellHeight;
        this.columns = Math.max(1, image.getWidth() / cellWidth);
    }

    public int frameWidth() {
        return this.width;
    }

    public int height() {
        return this.cellHeight;
    }

    public void draw(Graphics g, int x, int y) {
        this.drawFrame(g, 0, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        this.drawPart(g, frame, x, y, this.width, this.cellHeight);
    }

    /**
     * Draws the top left w by h of a frame; h below 0 stands for the whole frame height.
     */
    public void drawPart(Graphics g, int frame, int x, int y, int w, int h) {
        int sx = (frame % this.columns) * this.width;
        int sy = (frame / this.columns) * this.cellHeight;
        ImageUtil.drawRegion(g, this.image, x, y, sx, sy, Math.min(w, this.width), h < 0 ? this.cellHeight : Math.min(h, this.cellHeight));
    }
}
