package unnamed;

/**
 * An item, piece of gear, skill or key item, or a plain menu entry. effects holds the effect
 * sprite or rank limit at [1], the cost at [2] and the amount at [3], or for gear (stat, amount,
 * field) triples from [2]; triggers holds (id, value) pairs. count is the copies owned, uses the
 * copies worn, and page the menu page a confirm on the entry leads to.
 */
public final class Card {

    public final int id;
    public final byte type;
    public final String label;
    public final String description;
    public int page;
    public final short[] effects;
    public final short[] triggers;
    public byte count = 0;
    public int uses = 0;

    public Card(int id, byte type, String label, String description, int page, short[] effects, short[] triggers) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.description = description;
        this.page = page;
        this.effects = effects;
        this.triggers = triggers;
    }
}
