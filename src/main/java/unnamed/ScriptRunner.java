/*
 * Interprets an actor's movement script. runScript takes command arrays from the actor's script,
 * hashes the command word, finds the hash in opcodeTable and runs the matching opcode through
 * execute until the script is gone, the actor finishes or a command must wait. Move and wait
 * opcodes set direction, mode and a step counter; the others set pose, visibility, mask values,
 * the host call depth, or push further scripts on the host. Opcode 2 links the map's actor 0 by
 * swapping its processor. Opcode 17 restores that processor and finishes the actor, and
 * handleInterrupt forces opcode 17 when a linked actor is interrupted.
 */
package unnamed;

public final class ScriptRunner extends Processor {

    /**
     * Map actor 0 while linked by opcode 2; its previous processor is kept in savedProcessor for
     * opcode 17 to restore.
     */
    private Actor target;
    /**
     * Set by the move opcodes; after the script loop it makes target walk with the actor's
     * counter.
     */
    private boolean advancePending;
    /**
     * True between opcodes 14 and 15, meaning host.callDepth holds one increment that an interrupt
     * must undo.
     */
    private boolean looping;
    private Processor savedProcessor;

    /**
     * Pairs of a command-word hashCode and the opcode number passed to execute. Lookup is a linear
     * scan, and a word with no entry is skipped.
     */
    private static final int[][] opcodeTable = {
        {3641717, 1}, {-1268958287, 2}, {114180169, 3},
        {-1942003580, 4}, {115103690, 5}, {-1054499899, 6},
        {-1059891784, 7}, {-1351039548, 8}, {-1408297850, 9},
        {3571837, 10}, {109757585, 11}, {3005871, 12},
        {3151468, 13}, {106440182, 14}, {-567202649, 15},
        {-1422950858, 16}, {3423444, 17}
    };

    public ScriptRunner(Host host) {
        super(host);
        try {
            this.target = null;
            this.savedProcessor = null;
            this.advancePending = false;
            this.looping = false;
        } catch (Exception e) {
            GameCanvas.ignore(e);
        }

    }

    public final void runScript(Actor actor) {
        while (actor.script != null && !actor.finished) {
            String[] args = (String[]) actor.script.next();
            // Only the hash of the command word is compared, not its text.
            int hash = args[0].hashCode();
            int idx = -1;
            for (int i = 0; i < opcodeTable.length; i++) {
                if (hash == opcodeTable[i][0]) {
                    idx = i;
                    break;
                }
            }
            // execute returns false for opcodes 1 and 3 through 6, which ends this pass of the
            // loop.
            if (idx != -1 && !this.execute(opcodeTable[idx][1], args, actor)) {
                break;
            }
        }
        // The linked actor is put in mode 1, the mode the move opcodes use, with the same counter
        // as the actor just configured.
        if (this.advancePending && this.target != null) {
            this.advancePending = false;
            this.target.setMode((byte) 1);
            this.target.counter = actor.counter;
        }
    }

    /**
     * When the superclass does not handle the interrupt and the actor is linked to a different
     * target, both counters are zeroed, an open 14/15 depth is undone, and opcode 17 unlinks and
     * finishes the actor.
     */
    public final boolean handleInterrupt(Actor actor) {
        boolean result = super.handleInterrupt(actor);
        if (this.target != null && this.target != actor && actor.linked && !result) {
            actor.counter = 0;
            this.target.counter = 0;
            if (this.looping) {
                --this.host.callDepth;
                this.looping = false;
            }
            this.execute(17, null, actor);
        }
        return result;
    }

    /**
     * Accepts any non-negative index.
     */
    public final boolean canAdvance(Actor actor, int index) {
        return index < 0 ? false : true;
    }

    // Returns false when the script has to wait for the actor before going on.
    private boolean execute(int opcode, String[] args, Actor actor) {
        int val;
        switch (opcode) {
            case 1:
                // The count is cast to byte, so arguments above 127 wrap to negative values.
                val = Config.toInt(args[1]);
                actor.direction = 4;
                if (actor.walking) {
                    actor.setMode((byte) 0);
                }
                actor.counter = (byte) val;
                break;
            case 2:
                // Links the map's actor 0: its current processor is saved and replaced by the
                // serial processor.
                this.target = this.host.engine.map.getActor(0);
                this.savedProcessor = this.target.processor;
                this.target.attach(Res.processor("serial"));
                actor.linked = true;
                return true;
            case 3:
            case 4:
                this.advancePending = true;
                val = Config.toInt(args[1]);
                // Opcode 4 turns an absolute x into an offset from refX. Example: argument 50 with
                // refX 30 gives 20, so direction 1 and counter 20; argument 10 gives -20, so
                // direction 3 and counter 20.
                if (opcode == 4) {
                    val -= actor.refX;
                }
                actor.direction = val > 0 ? (byte) 1 : (byte) 3;
                actor.setMode((byte) 1);
                if (actor.walking) {
                    actor.setPose(actor.direction);
                }
                actor.counter = (byte) Math.abs(val);
                break;
            case 5:
            case 6:
                this.advancePending = true;
                val = Config.toInt(args[1]);
                if (opcode == 6) {
                    val -= actor.refY;
                }
                // A positive offset gives direction 2; zero or a negative offset gives 0, with a
                // zero offset leaving the counter at 0.
                actor.direction = val > 0 ? (byte) 2 : (byte) 0;
                actor.setMode((byte) 1);
                if (actor.walking) {
                    actor.setPose(actor.direction);
                }
                actor.counter = (byte) Math.abs(val);
                break;
            case 7:
                // A negative argument names a host variable by its absolute value (-3 reads
                // vars[3]); a non-negative argument names a script resource. Either is pushed on
                // the host.
                if ((val = Config.toInt(args[1])) < 0) {
                    this.host.push((Object[]) this.host.vars[Math.abs(val)], false);
                } else {
                    this.host.push(Res.script(Config.toInt(args[1])), false);
                }
                return true;
            case 8:
                val = Config.toInt(args[1]);
                // The argument indexes a table, so it must lie within that table.
                actor.mask = Tables.powers[val];
                return true;
            case 9:
                val = Config.toInt(args[1]);
                actor.nibble = Tables.nibbles[val];
                return true;
            case 10:
                actor.setPose((byte) Config.toInt(args[1]));
                return true;
            case 11:
                byte mode;
                // Mode 2 stores the current mode, writes 2 directly and then applies mode 0
                // through setMode; any other mode first restores a stored mode.
                if ((mode = (byte) Config.toInt(args[1])) == 2) {
                    actor.savedMode = actor.mode;
                    actor.mode = 2;
                    mode = 0;
                } else if (actor.savedMode != -1) {
                    actor.mode = actor.savedMode;
                    actor.savedMode = -1;
                }
                actor.setMode(mode);
                return true;
            case 12:
                // Only an argument of 1 turns walking on.
                actor.walking = (byte) Config.toInt(args[1]) == 1;
                return true;
            case 13:
                actor.visible = Config.toInt(args[1]) != 0;
                return true;
            case 14:
                // Opcodes 14 and 15 raise and lower host.callDepth by one.
                ++this.host.callDepth;
                this.looping = true;
                return true;
            case 15:
                --this.host.callDepth;
                this.looping = false;
                return true;
            case 16:
                if (args.length >= 2) {
                    // With an argument present, the host stack is popped through popTo(-1) before
                    // the facing is reapplied.
                    this.host.popTo(-1);
                }
                actor.applyDirection(actor.direction);
                return true;
            case 17:
                // Restores target's own processor and unlinks, then undoes a stored mode, stops
                // the actor, resets its direction and marks it finished, which ends runScript's
                // loop.
                if (this.target != null) {
                    this.target.attach(this.savedProcessor);
                    this.target = null;
                    actor.linked = false;
                }
                if (actor.savedMode != -1) {
                    actor.mode = actor.savedMode;
                    actor.savedMode = -1;
                }
                actor.setMode((byte) 0);
                actor.direction = actor.defaultDir;
                actor.finished = true;
                return true;
        }
        return false;
    }
}
