/*
 * Draws a title screen on a 240x320 area from parts selected by the static flags. Bit 1 or a zero
 * value draws a fixed background; bit 2 adds a title image plus a horizontally scrolling
 * background when bit 1 is clear; bit 4 adds falling snowflake effects. configure must run before
 * render, since it supplies the images and menu and loads the title and snow images the flags
 * need. render layers background, title, snow, an optional badge near the target point and finally
 * the menu, painted for the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private Listener listener;

    /**
     * Bit set read by configure and render; 0 means a plain background only.
     */
    public static int flags = 0;
    /**
     * A value of -1 centres the title on that axis; titleY also sets the snowflake count when bit
     * 4 is on.
     */
    public static int titleX = 0;
    public static int titleY = 0;

    private boolean hasBadge = false;
    private int targetX;
    private int targetY;

    private Image background;
    private Image badge;
    private ActionMenu menu;

    private int scrollX;
    private Image titleImage;

    private int snowCount = 15;
    private Sprite snowSprite;
    private Effect[] snowflakes;

    public SplashScreen(GameCanvas canvas, Listener listener) {
        this.listener = listener;
    }

    public final void configure(Image background, Image badge, ActionMenu menu, boolean hasBadge) {
        this.background = background;
        this.badge = badge;
        this.menu = menu;
        this.hasBadge = hasBadge;
        if ((flags & 2) == 2) {
            this.scrollX = 0;
            this.titleImage = Config.loadImage("/title.png");
        }
        if ((flags & 4) == 4) {
            // titleY sets the snowflake count here, replacing the default of 15.
            this.snowCount = titleY;
            this.snowSprite = new Sprite(Config.loadImage("/snow.png"), 2);
            this.scrollX = 0;
            this.snowflakes = new Effect[this.snowCount];
            for (int i = 0; i < this.snowCount; i++) {
                this.snowflakes[i] = new Effect(this.snowSprite);
                this.snowflakes[i].setSpeed(2);

            }
        }
    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void render(Graphics gc) {
        gc.setClip(0, 0, 240, 320);
        int tx = 0;
        int ty = 0;
        if ((flags & 2) == 2 && (flags & 1) != 1) {
            // Moves the view two pixels per render by drawing the background twice; once the
            // offset reaches the background width it returns to 0, so the scroll loops.
            this.scrollX -= 2;
            ImageUtil.drawRegion(gc, this.background, 0, 0, -this.scrollX, 0, 240, 320);
            ImageUtil.drawRegion(gc, this.background, this.background.getWidth() + this.scrollX, 0, 0, 0, 240, 320);
            if (Math.abs(this.scrollX) >= this.background.getWidth()) {
                this.scrollX = 0;
            }
        }
        if ((flags & 2) == 2) {
            // -1 centres the title: a title 200 pixels wide gives (240 - 200) / 2 = 20.
            tx = (titleX == -1) ? ((240 - this.titleImage.getWidth()) / 2) : titleX;
            ty = (titleY == -1) ? ((320 - this.titleImage.getHeight()) / 2) : titleY;
        }
        // With snow on, the title is centred horizontally at the top, replacing the bit-2
        // position.
        if ((flags & 4) == 4 && this.titleImage != null) {
            tx = ((240 - this.titleImage.getWidth()) / 2);
            ty = 0;
        }
        if (flags == 0 || (flags & 1) == 1) {
            gc.drawImage(this.background, 0, 0, (Graphics.TOP | Graphics.LEFT));
        }
        if ((flags & 2) == 2) {
            gc.drawImage(this.titleImage, tx, ty, (Graphics.TOP | Graphics.LEFT));
        }
        if ((flags & 4) == 4) {
            for (int i = 0; i < this.snowCount; i++) {
                this.snowflakes[i].update();
                this.snowflakes[i].draw(gc);
            }
        }
        if (this.hasBadge) {
            // Non-zero Config overrides win; otherwise the badge sits two pixels up and left of
            // the target point.
            int x = (Config.overrideX != 0) ? Config.overrideX : targetX - 2;
            int y = (Config.overrideY != 0) ? Config.overrideY : targetY - 2;
            gc.drawImage(this.badge, x, y, (Graphics.TOP | Graphics.LEFT));
        }
        // The menu is painted last, on top of everything else.
        this.menu.paint(this.listener, gc, 0, 0);
    }

}
