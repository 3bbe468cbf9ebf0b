/*
 * Holds a ten-entry int stack with its top position, an index starting at -1, a count, a sprite
 * and line objects.
 */
package unnamed;

final class Frame {

    public int top;
    public int index;
    public int count;
    public Sprite sprite;
    public int[] stack = new int[10];
    public Object[] lines;

    public Frame(Host host) {

        for (int i = 0; i < this.stack.length; i++) {
            this.stack[i] = 0;
        }
        this.top = 0;
        this.index = -1;
        this.count = 0;
        this.sprite = null;
    }
}
