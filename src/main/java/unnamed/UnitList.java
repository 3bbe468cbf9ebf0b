/*
 * Keeps battle units in a growable array and hands them out in turn: add appends, doubling the
 * capacity when full; next advances a cursor that wraps; clear empties the list and resets the
 * cursor so the next call to next starts again at the first unit.
 */
package unnamed;

/**
 * The battle's units in insertion order, with a turn cursor that next moves round them.
 */
public final class UnitList {

    public final Entries list = new Entries();
    private int turn = -1;

    public Object get(int index) {
        return this.list.items[index];
    }

    public void add(Object unit) {
        if (this.list.size == this.list.items.length) {
            Object[] grown = new Object[this.list.size * 2];
            System.arraycopy(this.list.items, 0, grown, 0, this.list.size);
            this.list.items = grown;
        }
        this.list.items[this.list.size++] = unit;
    }

    public void clear() {
        // Nulling the used slots keeps cleared units from staying reachable through the array.
        for (int i = 0; i < this.list.size; i++) {
            this.list.items[i] = null;
        }
        this.list.size = 0;
        this.turn = -1;
    }

    public Object next() {
        // The cursor starts at -1, so with 3 units next gives 0, 1, 2, 0; on an empty list the
        // modulo by zero throws ArithmeticException.
        this.turn = (this.turn + 1) % this.list.size;
        return this.list.items[this.turn];
    }

    static final class Entries {
        Object[] items = new Object[8];
        public int size = 0;
    }
}
