package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The world map, stage 4. /map/<n>.txt gives its music track, then one actor a line as
 * "x y sprite direction event script": actor 0 is the player, event the script that fire in
 * front of the actor runs, script the actor's own script for ScriptRunner (0 for none). Stage 4
 * with a map number sets that map up afresh; with 0 the map is left as it was. The left soft key
 * opens the party screen.
 */
public final class MapScreen extends Screen {

    private Actor[] actors = new Actor[0];
    private int mapId = 0;
    private int track = -1;

    public Actor getActor(int index) {
        return this.actors[index];
    }

    /**
     * The visible actor standing on the tile at index, if any.
     */
    Actor actorAt(int index) {
        for (int i = 0; i < this.actors.length; i++) {
            Actor actor = this.actors[i];
            if (actor.visible && this.owner.scene.indexOf(actor.refX, actor.refY) == index) {
                return actor;
            }
        }
        return null;
    }

    public void load() {
        Host host = this.owner.host;
        if (host.stageArg > 0) {
            this.mapId = host.stageArg;
            this.owner.scene.load(this.mapId);
            String[] lines = Res.lines("/map/" + this.mapId + ".txt");
            this.track = Config.toInt(lines[0]);
            this.actors = new Actor[lines.length - 1];
            for (int i = 0; i < this.actors.length; i++) {
                String[] f = Res.split(lines[i + 1], ' ');
                int script = Config.toInt(f[5]);
                Actor actor = new Actor("actor_" + f[2], script > 0 ? Res.script(script) : null);
                actor.refX = Config.toInt(f[0]);
                actor.refY = Config.toInt(f[1]);
                actor.defaultDir = (byte) Config.toInt(f[3]);
                actor.applyDirection(actor.defaultDir);
                host.vars[i] = Config.toInt(f[4]) > 0 ? Res.script(Config.toInt(f[4])) : null;
                if (i == 0) {
                    actor.attach(new PlayerDriver(host));
                } else if (actor.script != null) {
                    actor.attach(new ScriptRunner(host));
                } else {
                    actor.attach(Res.processor("serial"));
                }
                this.actors[i] = actor;
            }
        }
        for (int i = 0; i < this.actors.length; i++) {
            Res.loadSprite(this.actors[i].sprite, 8);
        }
        if (this.owner.music.track != this.track) {
            this.owner.music.play(this.track, -1);
        }
    }

    public void dispose() {
        for (int i = 0; i < this.actors.length; i++) {
            Res.release(this.actors[i].sprite);
        }
    }

    public void update() {
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].update();
        }
        if (!this.owner.host.isIdle()) {
            return;
        }
        if (KeyState.consumeKey(4, true)) {
            this.talk();
        } else if (KeyState.consumeKey(5, true)) {
            this.owner.host.switchScreen(3, 0);
        }
    }

    /**
     * Runs the event of the actor on the tile the player faces.
     */
    private void talk() {
        Actor player = this.actors[0];
        if (player.counter > 0 || player.pose < 0 || player.pose > 3) {
            return;
        }
        Actor other = this.actorAt(this.owner.scene.indexOf(player.refX + Actor.DX[player.pose], player.refY + Actor.DY[player.pose]));
        for (int i = 1; other != null && i < this.actors.length; i++) {
            if (this.actors[i] == other && this.owner.host.vars[i] != null) {
                this.owner.host.push((Object[]) this.owner.host.vars[i], false);
            }
        }
    }

    public void render(Graphics g) {
        this.owner.scene.draw(g);
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].draw(g);
        }
    }
}
