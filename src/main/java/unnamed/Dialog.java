package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The help text that GameCanvas shows over the screen: it scrolls with up and down, and the right
 * soft key closes it. With no backIcon the canvas draws a "返回" button of buttonWidth by
 * buttonHeight.
 */
final class Dialog {

    public final Lines list;
    public Image backIcon;
    public int buttonWidth;
    public int buttonHeight;
    public boolean closed = false;

    public Dialog(GameCanvas canvas, boolean help) {
        this.list = new Lines(wrap(Res.text("/data/help.txt"), 228));
        this.buttonWidth = GameCanvas.defaultFont.stringWidth("返回") + 4;
        this.buttonHeight = GameCanvas.defaultFont.getHeight() + 2;
    }

    /**
     * Breaks text into lines no wider than width; a backslash and the character after it are
     * control codes and take no room.
     */
    static Vector wrap(String text, int width) {
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
                continue;
            }
            int w = Config.charWidth(c);
            if (c == '\n' || used + w > width) {
                rows.addElement(row.toString());
                row.setLength(0);
                used = 0;
            }
            if (c != '\n') {
                row.append(c);
                used += w;
            }
        }
        rows.addElement(row.toString());
        return rows;
    }

    static final class Lines {
        private final Vector rows;
        private int first = 0;

        Lines(Vector rows) {
            this.rows = rows;
        }

        public void draw(Graphics g) {
            int h = GameCanvas.defaultFont.getHeight();
            g.setColor(255, 255, 255);
            for (int i = this.first, y = 4; i < this.rows.size() && y + h < 300; i++, y += h) {
                g.drawString((String) this.rows.elementAt(i), 6, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        public void handleKey(int action) {
            if (action == Canvas.UP && this.first > 0) {
                this.first--;
            } else if (action == Canvas.DOWN && this.first < this.rows.size() - 1) {
                this.first++;
            }
        }
    }
}
