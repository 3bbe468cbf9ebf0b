package unnamed;

/**
 * A growing list of ints; values keeps one spare slot past size.
 */
public final class IntList {

    public int[] values;
    public int size = 0;

    public IntList(int capacity) {
        this.values = new int[capacity + 1];
    }

    public void add(int value) {
        if (this.size + 1 >= this.values.length) {
            int[] grown = new int[this.values.length * 2];
            System.arraycopy(this.values, 0, grown, 0, this.values.length);
            this.values = grown;
        }
        this.values[this.size++] = value;
    }
}
