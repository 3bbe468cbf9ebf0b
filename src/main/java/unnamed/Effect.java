package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One falling particle (snow on the title, weather on a battle map) that cycles through its
 * sprite's frames and starts again at the top when it leaves the screen.
 */
public final class Effect {

    private final Sprite sprite;
    private int x;
    private int y;
    private int speed;
    private int frames = 1;
    private int frame = 0;
    private int ticks = 0;

    public Effect(Sprite sprite) {
        this.sprite = sprite;
        this.x = Config.random(240);
        this.y = Config.random(320);
        this.speed = 1 + Config.random(3);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void init(int frames) {
        this.frames = frames;
        this.frame = Config.random(frames);
    }

    public void update() {
        this.y += this.speed;
        if (++this.ticks % 8 == 0) {
            this.frame = (this.frame + 1) % this.frames;
        }
        if (this.y > 320) {
            this.y = -this.sprite.height();
            this.x = Config.random(240);
        }
    }

    public void draw(Graphics g) {
        this.sprite.drawFrame(g, this.frame, this.x, this.y);
    }
}
