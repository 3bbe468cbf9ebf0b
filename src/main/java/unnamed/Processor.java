package unnamed;

/**
 * An actor's driver. This plain one starts nothing itself: the actor moves only as far as a
 * script sets its counter, on tiles that are open and free.
 */
public class Processor {

    protected final Host host;

    public Processor(Host host) {
        this.host = host;
    }

    /**
     * Called each frame the actor stands still.
     */
    public void runScript(Actor actor) {
    }

    /**
     * Called when the actor's next step is refused; true keeps it waiting to go on, false ends
     * the move.
     */
    public boolean handleInterrupt(Actor actor) {
        return false;
    }

    /**
     * Whether the actor may step onto the tile at index, -1 being off the map.
     */
    public boolean canAdvance(Actor actor, int index) {
        return index >= 0 && !this.host.engine.scene.blocked(index) && this.host.engine.map.actorAt(index) == null;
    }
}
