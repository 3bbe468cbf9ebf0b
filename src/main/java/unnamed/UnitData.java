package unnamed;

/**
 * A unit's data: values holds the sprite id and rank, then the stats; flags holds (index, value)
 * pairs; status the skill cards shown on the party screen, or an enemy's (item, percent) drops;
 * skills the skill rotation, where 0 is a plain attack.
 */
public final class UnitData {

    public String name;
    public short[] values;
    public short[] flags;
    public short[] status;
    public short[] skills;
}
