package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen as GameCanvas runs it: register stamps slotIndex and owner, SwitchThread runs load,
 * the frame task update and paint render; dispose runs before another screen takes over.
 */
public abstract class Screen {

    public byte slotIndex;
    public GameCanvas owner;

    public abstract void load();

    public abstract void dispose();

    public abstract void update();

    public abstract void render(Graphics g);

    public void onKey(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * Draws the screen's own loading view; false leaves the canvas to draw its default one.
     */
    public boolean draw(Graphics g) {
        return false;
    }

    public void onHide() {
        KeyState.clearKeys();
    }

    public void onShow() {
        this.owner.repaint();
    }

    /**
     * While the script engine shows a message the key goes to it; otherwise it is latched in
     * KeyState for the menus and handed to onKey.
     */
    public final void press(int keyCode) {
        int action = this.toAction(keyCode);
        if (!this.owner.host.isIdle()) {
            this.owner.host.press(action);
            return;
        }
        KeyState.updateKey(true, action, keyCode);
        this.onKey(keyCode);
    }

    public final void release(int keyCode) {
        KeyState.updateKey(false, this.toAction(keyCode), keyCode);
        this.onKeyReleased(keyCode);
    }

    public final int toAction(int keyCode) {
        return this.owner.getGameAction(keyCode);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }
}
