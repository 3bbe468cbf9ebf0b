package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The canvas GameCanvas builds on. It holds the game-wide parts the screens reach through their
 * owner: the game state with its script engine, the world map's actors, the map back buffers and
 * the battle footer image.
 */
public abstract class Engine extends Canvas {

    public Host host;
    public MapScreen map;
    public final Scene scene = new Scene();
    public final Image hud = Config.loadImage("/system/0.png");

    public final void quit() {
        Midlet.quit();
    }
}
