/*
 * Tracks up to eleven buttons in two flag arrays: pressed says whether a button is down now, and
 * latched records that it went down since it was last consumed. updateKey maps each key event to a
 * button index and sets both flags. consumeKey reports a button and clears its latch, and
 * clearKeys resets every flag; SwitchThread calls clearKeys after each screen load.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

    private static boolean[] pressed = new boolean[13];
    private static boolean[] latched = new boolean[13];

    /**
     * Index map: UP 0, RIGHT 1, DOWN 2, LEFT 3, FIRE 4, soft keys -6 and -7 to 5 and 6, number
     * keys 1, 3, 7 and 9 to 7 through 10. Keys with no mapping leave idx at -1 and change nothing.
     */
    public static void updateKey(boolean down, int gameAction, int keyCode) {
        int idx = -1;

        switch (gameAction) {
            case Canvas.UP:
                idx = 0;
                break;
            case Canvas.LEFT:
                idx = 3;
                break;
            case Canvas.RIGHT:
                idx = 1;
                break;
            case Canvas.DOWN:
                idx = 2;
                break;
            case Canvas.FIRE:
                idx = 4;
                break;
            case -6:
                idx = 5;
                break;
            case -7:
                idx = 6;
                break;
        }

        // The number keys 1, 3, 7 and 9 override the game action mapping.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                idx = 7;
                break;
            case Canvas.KEY_NUM3:
                idx = 8;
                break;
            case Canvas.KEY_NUM7:
                idx = 9;
                break;
            case Canvas.KEY_NUM9:
                idx = 10;
                break;
        }

        if (idx >= 0) {
            pressed[idx] = down;
            // A release clears only pressed, so a tap that ends between two polls is still seen
            // through latched.
            if (down) {
                latched[idx] = true;
            }
        }
    }

    /**
     * Returns true when the button is held, or when isPress is set and the button went down since
     * the last call; the latch is cleared either way. Example: for a tap already released (pressed
     * false, latched true), the result is true with isPress and false without it. Out-of-range
     * keys return false.
     */
    public static boolean consumeKey(int key, boolean isPress) {
        if (key <= -1) {
            return false;
        }

        if (key < pressed.length && key < latched.length) {
            if (!pressed[key] && (!latched[key] || !isPress)) {
                latched[key] = false;
                return false;
            }
            latched[key] = false;
            return true;
        }

        return false;
    }

    public static void clearKeys() {
        for (int i = 0; i < 13; i++) {
            pressed[i] = false;
            latched[i] = false;
        }
    }

}
