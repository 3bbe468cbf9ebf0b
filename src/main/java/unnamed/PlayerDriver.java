package unnamed;

/**
 * Drives actor 0 from the arrow keys, a tile a step, while the script engine is idle.
 */
final class PlayerDriver extends Processor {

    PlayerDriver(Host host) {
        super(host);
    }

    public void runScript(Actor actor) {
        actor.setMode((byte) 0);
        if (!this.host.isIdle()) {
            return;
        }
        // KeyState's indices 0 to 3 are up, right, down and left, as the directions are.
        for (byte d = 0; d < 4; d++) {
            if (KeyState.consumeKey(d, true)) {
                actor.direction = d;
                actor.setPose(d);
                actor.setMode((byte) 1);
                actor.counter = 1;
                return;
            }
        }
    }
}
