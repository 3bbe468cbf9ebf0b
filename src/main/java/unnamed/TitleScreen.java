/*
 * Builds the title from a splash layer and a two-entry action menu, then each update polls the
 * menu once: a result of 1 moves the badge target to the row of the selected entry, and a result
 * of 2 acts on it, index 0 starting a new game through the owner's host and any other index
 * quitting. load must run before update or render, since both use the splash and menu it creates,
 * and dispose drops them again. The Listener hooks return false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The title: SplashScreen's layers with a menu to start a new game or quit; the badge follows the
 * chosen entry.
 */
public final class TitleScreen extends Screen implements Listener {

    private SplashScreen splash;
    private ActionMenu menu;

    public void load() {
        SplashScreen.flags = 6;
        SplashScreen.titleX = -1;
        SplashScreen.titleY = 15;
        Vector entries = new Vector();
        Config.fillLabels(entries, new String[]{"新游戏", "退出游戏"}, null, null);
        this.menu = new ActionMenu();
        this.menu.setItems(entries);
        this.menu.top = 220;
        this.splash = new SplashScreen(this.owner, this);
        this.splash.configure(Config.loadImage("/title/bg.png"), Config.loadImage("/title/badge.png"), this.menu, true);
        this.splash.setTarget(64, 220);
    }

    public void dispose() {
        this.splash = null;
        this.menu = null;
    }

    public void update() {
        int result = this.menu.handleInput();
        if (result == 1) {
            // Entries sit 20 pixels apart from menu.top, so with top 220 the second entry puts the
            // badge at y 240, which StartTest checks after one key down.
            this.splash.setTarget(64, this.menu.top + this.menu.selectedIndex * 20);
        } else if (result == 2 && this.menu.selectedIndex == 0) {
            this.owner.host.newGame();
        } else if (result == 2) {
            this.owner.quit();
        }
    }

    public void render(Graphics g) {
        this.splash.render(g);
    }

    public boolean drawText(Graphics g, String text) {
        return false;
    }

    public boolean drawList(Graphics g, Vector items) {
        return false;
    }

    public boolean drawItem(Graphics g, int index, Object item, int x, int y) {
        return false;
    }
}
