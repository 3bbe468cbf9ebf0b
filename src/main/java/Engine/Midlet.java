/*
 * Builds the game once on the first startApp: the canvas, its Host, the map, the four stage
 * screens and shared sprites, then starts the loop and shows the title. The static midlet
 * reference lets getProperty and quit reach the running MIDlet.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;
import unnamed.EquipmentScreen;
import unnamed.GameCanvas;
import unnamed.Host;
import unnamed.MapScreen;
import unnamed.Res;
import unnamed.Screen;
import unnamed.TitleScreen;

/**
 * The game's MIDlet: builds the canvas, the game state and the screens, then shows the title.
 */
public class Midlet extends MIDlet {

    public static GameCanvas instance;
    private static Midlet midlet;

    protected void startApp() {
        // The platform calls startApp again on resume, so this guard keeps the existing game.
        if (instance != null) {
            return;
        }
        midlet = this;
        instance = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(instance);
        Host host = new Host(instance);
        instance.host = host;
        instance.map = new MapScreen();
        // Stage numbers as the scripts use them: 1 title, 2 battle, 3 party, 4 world map.
        host.screens = new Screen[]{null, new TitleScreen(), new BattleScreen(), new EquipmentScreen(), instance.map};
        // Slot 0 is null so stage numbers match indices, so registering starts at 1.
        for (int i = 1; i < host.screens.length; i++) {
            instance.register(host.screens[i]);
        }
        Res.preload("system_9");
        Res.loadSprite("system_11", 10);
        Res.loadSprite("system_12", 2);
        instance.startLoop();
        instance.activate(host.screens[1]);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        instance.stopLoop();
    }

    public static String getProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public static void quit() {
        // destroyApp stops the loop before notifyDestroyed ends the MIDlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
