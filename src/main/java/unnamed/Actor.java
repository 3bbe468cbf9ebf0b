package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the world map at tile (refX, refY). While counter is above 0 it takes that many
 * steps of a tile in direction (0 up, 1 right, 2 down, 3 left; 4 stands still for the step), each
 * over four frames; otherwise its processor runs. Its sprite "actor_<n>" has two frames for each
 * pose, the second shown between steps of a walk.
 */
public final class Actor {

    static final int[] DX = {0, 1, 0, -1};
    static final int[] DY = {-1, 0, 1, 0};

    public Script script;
    public Processor processor;
    public boolean finished = false;
    public boolean walking = true;
    public boolean visible = true;
    public boolean linked = false;
    public byte counter = 0;
    public byte direction;
    public byte defaultDir;
    public byte mode = 0;
    public byte savedMode = -1;
    public byte mask;
    public byte nibble;
    public int refX;
    public int refY;

    final String sprite;
    byte pose;
    private byte anim = 0;
    private int step = 0;
    private int ticks = 0;

    public Actor(String sprite, Object[] script) {
        this.sprite = sprite;
        this.script = script == null ? null : new Script(script);
    }

    public void setMode(byte anim) {
        this.anim = anim;
    }

    public void setPose(byte pose) {
        this.pose = pose;
    }

    public void applyDirection(int direction) {
        this.direction = (byte) direction;
        if (direction < 4) {
            this.pose = (byte) direction;
        }
    }

    public void attach(Processor processor) {
        this.processor = processor;
    }

    void update() {
        this.ticks++;
        if (this.step > 0) {
            if (--this.step == 0) {
                if (this.direction < 4) {
                    this.refX += DX[this.direction];
                    this.refY += DY[this.direction];
                }
                this.counter--;
            }
        } else if (this.counter > 0) {
            if (this.direction >= 4) {
                this.step = 4;
            } else if (this.processor.canAdvance(this, this.processor.host.engine.scene.indexOf(this.refX + DX[this.direction], this.refY + DY[this.direction]))) {
                this.step = 4;
            } else if (!this.processor.handleInterrupt(this)) {
                this.counter = 0;
            }
        } else {
            this.processor.runScript(this);
        }
    }

    void draw(Graphics g) {
        Sprite s = Res.sprite(this.sprite);
        if (!this.visible || s == null) {
            return;
        }
        int moved = this.direction < 4 && this.step > 0 ? (4 - this.step) * 4 : 0;
        int x = this.refX * 16 + (this.direction < 4 ? DX[this.direction] * moved : 0);
        int y = this.refY * 16 + (this.direction < 4 ? DY[this.direction] * moved : 0);
        int frame = (this.pose & 3) * 2 + (this.anim == 1 && (this.ticks & 4) != 0 ? 1 : 0);
        s.drawFrame(g, frame, x + (16 - s.frameWidth()) / 2, y + 16 - s.height());
    }

    /**
     * The actor's script: next gives each line in turn, and past the last one marks the actor
     * finished and gives an empty line.
     */
    public final class Script {
        private final Object[] lines;
        private int next = 0;

        Script(Object[] lines) {
            this.lines = lines;
        }

        public Object next() {
            if (this.next < this.lines.length) {
                return this.lines[this.next++];
            }
            Actor.this.finished = true;
            return new String[]{""};
        }
    }
}
