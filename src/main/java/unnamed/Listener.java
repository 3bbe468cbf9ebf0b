package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Called back by ActionMenu while it draws.
 */
public interface Listener {

    /**
     * The current entry's description; true when the listener drew it.
     */
    boolean drawText(Graphics g, String text);

    /**
     * True when the listener drew the list itself, or wants none drawn.
     */
    boolean drawList(Graphics g, Vector items);

    /**
     * True when the listener drew the entry itself.
     */
    boolean drawItem(Graphics g, int index, Object item, int x, int y);
}
