package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu over pages of entries, read through KeyState. A confirm on an entry whose page is above 0
 * holds the move to that page until the next poll, so the caller can cancel it by setting
 * state to 0. history holds the cursor of every level passed, starting from a 0 at level 0, with
 * the live cursor at values[size]; depth is size, and choiceAt(k) the cursor k levels back.
 */
public final class ActionMenu {

    private static final int ROW = 20;

    public Vector[] pages;
    public int page;
    public Vector items;
    public Object current;
    public int selectedIndex;
    public int cursorOffset;
    public IntList history = new IntList(8);
    private IntList trail = new IntList(8);
    public int depth;
    public int state = 0;
    private int pendingPage;
    private final int firstPage;

    public int top = 0;
    private int left = 0;
    private int frameWidth = 240;
    private int frameHeight = 5 * ROW;
    private int pad = 0;
    private int rows = 5;

    public boolean multiTarget = false;
    public boolean showCount = false;
    public boolean active = true;
    public boolean wrapped = true;
    public boolean sortable = false;

    public ActionMenu(Vector[] pages) {
        this.pages = pages;
        this.firstPage = pages[0] == null ? 1 : 0;
        this.reset();
    }

    public ActionMenu() {
        this(new Vector[]{new Vector()});
    }

    public void reset() {
        this.history.size = 0;
        this.history.add(0);
        this.trail.size = 0;
        this.trail.add(0);
        this.state = 0;
        this.multiTarget = false;
        this.open(this.firstPage);
    }

    public void setItems(Vector items) {
        if (this.sortable) {
            for (int i = 1; i < items.size(); i++) {
                Object o = items.elementAt(i);
                int j = i;
                while (j > 0 && ((Card) items.elementAt(j - 1)).id > ((Card) o).id) {
                    items.setElementAt(items.elementAt(j - 1), j);
                    j--;
                }
                items.setElementAt(o, j);
            }
        }
        this.pages[this.page] = items;
        this.open(this.page);
    }

    private void open(int page) {
        this.page = page;
        this.items = this.pages[page];
        this.selectedIndex = 0;
        this.cursorOffset = 0;
        this.move(0);
    }

    /**
     * Moves the cursor by delta, wrapping round the ends when wrapped is set, and scrolls it into
     * view; then records the live cursor and page in the history.
     */
    public void move(int delta) {
        int n = this.count();
        int index = this.selectedIndex + delta;
        if (index < 0) {
            index = this.wrapped ? n - 1 : 0;
        } else if (index >= n) {
            index = this.wrapped ? 0 : n - 1;
        }
        this.selectedIndex = Math.max(0, index);
        if (this.selectedIndex < this.cursorOffset) {
            this.cursorOffset = this.selectedIndex;
        } else if (this.selectedIndex >= this.cursorOffset + this.rows) {
            this.cursorOffset = this.selectedIndex - this.rows + 1;
        }
        this.history.values[this.history.size] = this.selectedIndex;
        this.trail.values[this.trail.size] = this.page;
        this.current = n > 0 ? this.items.elementAt(this.selectedIndex) : null;
        this.depth = this.history.size;
    }

    /**
     * Returns 1 when the cursor moved, 2 on a confirm and 3 on back, else 0.
     */
    public int handleInput() {
        if (this.state == 1) {
            this.state = 0;
            this.history.add(this.selectedIndex);
            this.trail.add(this.page);
            this.open(this.pendingPage);
        }
        int result = 0;
        if (KeyState.consumeKey(0, true)) {
            this.move(-1);
            result = 1;
        } else if (KeyState.consumeKey(2, true)) {
            this.move(1);
            result = 1;
        } else if ((KeyState.consumeKey(4, true) | KeyState.consumeKey(5, true)) && this.current != null) {
            if (this.current instanceof Card && ((Card) this.current).page > 0) {
                this.state = 1;
                this.pendingPage = ((Card) this.current).page;
            }
            result = 2;
        } else if (KeyState.consumeKey(6, true)) {
            if (this.history.size > 1) {
                this.history.size--;
                this.trail.size--;
                this.page = this.trail.values[this.trail.size];
                this.items = this.pages[this.page];
                this.selectedIndex = this.history.values[this.history.size];
                this.move(0);
            }
            result = 3;
        }
        if (result != 0) {
            KeyState.clearKeys();
        }
        return result;
    }

    public int choiceAt(int k) {
        return this.history.values[this.history.size - k];
    }

    /**
     * The entry chosen k levels back.
     */
    public Object itemAt(int k) {
        return this.pages[this.trail.values[this.trail.size - k]].elementAt(this.choiceAt(k));
    }

    public int count() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Width kept at the right of the entries for the scroll bar; 0 while every entry fits.
     */
    public int valueWidth() {
        return this.count() > this.rows ? 4 : 0;
    }

    /**
     * Draws the whole list without a frame at x, from top down; a width of 0 or less spans the
     * screen.
     */
    public void paint(Listener listener, Graphics g, int x, int width) {
        this.left = x;
        this.frameWidth = width > 0 ? width : 240 - 2 * x;
        this.pad = 0;
        this.rows = Math.max(1, this.count());
        this.frameHeight = this.rows * ROW;
        this.drawBody(listener, g);
    }

    /**
     * Draws a framed panel of w by h at (x, y), x below 0 meaning the left edge, with the entries
     * inset by pad.
     */
    public void drawFrame(Listener listener, Graphics g, int x, int pad, int y, int w, int h) {
        this.left = Math.max(0, x);
        this.top = y;
        this.frameWidth = w;
        this.frameHeight = h;
        this.pad = pad;
        this.rows = Math.max(1, (h - 2 * pad) / ROW);
        g.setColor(0x202020);
        g.fillRect(this.left, y, w, h);
        g.setColor(Config.accentColor);
        g.drawRect(this.left, y, w - 1, h - 1);
        this.drawBody(listener, g);
    }

    private void drawBody(Listener listener, Graphics g) {
        if (!listener.drawList(g, this.items)) {
            this.drawEntries(listener, g, this.items, this.selectedIndex, this.cursorOffset, -1);
            this.drawCursor(g, this.selectedIndex, this.cursorOffset, -1, -1, 0, 0);
        }
        listener.drawText(g, this.current instanceof Card ? ((Card) this.current).description : null);
    }

    /**
     * Draws the entries that fit in height from offset on, each through the listener first; a
     * height below 0 stands for the frame's.
     */
    public void drawEntries(Listener listener, Graphics g, Vector list, int cursor, int offset, int height) {
        int visible = Math.max(1, ((height < 0 ? this.frameHeight : height) - 2 * this.pad) / ROW);
        int x = this.left + this.pad;
        for (int i = offset; list != null && i < list.size() && i < offset + visible; i++) {
            Object item = list.elementAt(i);
            int y = this.top + this.pad + (i - offset) * ROW;
            if (!listener.drawItem(g, i, item, x, y) && item instanceof Card) {
                this.drawEntry(g, (Card) item, ((Card) item).label, x, y, -1);
            }
        }
        if (list != null && list.size() > visible) {
            g.setColor(Config.accentColor);
            g.fillRect(x + this.frameWidth - 2 * this.pad - 3, this.top + this.pad + cursor * (visible * ROW - 8) / list.size(), 3, 8);
        }
    }

    /**
     * Marks the entry at index, or every shown entry when multiTarget is set; width and height
     * below 0 stand for the frame's, dx and dy inset the mark.
     */
    public void drawCursor(Graphics g, int index, int offset, int height, int width, int dx, int dy) {
        int visible = Math.max(1, ((height < 0 ? this.frameHeight : height) - 2 * this.pad) / ROW);
        int w = (width < 0 ? this.frameWidth - 2 * this.pad : width) - this.valueWidth();
        g.setColor(Config.accentColor);
        for (int i = offset; i < offset + visible && i < this.count(); i++) {
            if (i == index || this.multiTarget) {
                g.drawRect(this.left + this.pad + dx, this.top + this.pad + (i - offset) * ROW + dy, w - 2 * dx - 1, ROW - 1);
            }
        }
    }

    public void drawEntry(Graphics g, Card card, String label, int x, int y, int width) {
        this.drawEntry(g, card, label, x, y, width, this.active && card == this.current);
    }

    /**
     * Draws the label within width, less room for a count when showCount is set; a width below 0
     * stands for the frame's.
     */
    public void drawEntry(Graphics g, Card card, String label, int x, int y, int width, boolean highlight) {
        int w = (width < 0 ? this.frameWidth - 2 * this.pad : width) - (this.showCount ? 24 : 0);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, ROW);
        g.setColor(highlight ? Config.accentColor : 0xFFFFFF);
        g.drawString(label, x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
