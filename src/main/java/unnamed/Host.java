package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The script engine and the game state it works on. A script is an array of command lines, each
 * an array of words; push runs one on top of the running ones (Frame holds its place). Lines that
 * addCommand queues run when execute is called or on the next update. A message stops the run
 * until a key, or for info its frame count, ends it; while any is shown or a script runs the
 * engine is not idle and the screens take no keys.
 */
public final class Host {

    public static Image leftSoftKey = Config.loadImage("/system/lsk.png");
    public static Image rightSoftKey = Config.loadImage("/system/rsk.png");

    public final GameCanvas engine;
    public Screen[] screens;
    /**
     * Levels that actors' scripts hold open; while any is, the engine's own script waits.
     */
    public int callDepth = 0;
    /**
     * Scripts by number for actors' scripts to call; the map puts each actor's event here.
     */
    public Object[] vars = new Object[16];
    public boolean running = false;

    private final Frame[] frames = new Frame[10];
    private int top = -1;
    private final Vector queue = new Vector();

    public String message;
    private int speaker;
    private Vector rows;
    private int timer;
    private boolean asking;

    public Vector units = new Vector();
    public int gold;
    public int chapter;
    public int[] levelCaps = {20, 40, 60};
    public int battleType;
    public int defeatMode;
    public int result;
    public int busyCount;
    public int levelCapped;
    public int state;
    public int stageArg;
    public boolean expBoost;
    public boolean goldBoost;
    public boolean damageBoost;
    /**
     * Reward and damage rates while boosted: [0] gold, [1] experience, [2] damage.
     */
    public int[] boostRates = {2, 2, 2};

    public Host(GameCanvas engine) {
        this.engine = engine;
    }

    /**
     * Queues a line at the end, or at the front when last is false.
     */
    public void addCommand(String[] line, boolean last) {
        if (last) {
            this.queue.addElement(line);
        } else {
            this.queue.insertElementAt(line, 0);
        }
    }

    /**
     * Goes on with the running script, or when none runs starts the queued lines.
     */
    public void execute() {
        if (!this.running) {
            this.popTo(-1);
            if (this.queue.size() == 0) {
                return;
            }
            Object[] lines = new Object[this.queue.size()];
            this.queue.copyInto(lines);
            this.queue.removeAllElements();
            this.push(lines, false);
        }
        this.run();
    }

    public void update() {
        if (this.message != null && this.timer > 0 && --this.timer == 0) {
            this.message = null;
        }
        if (this.message == null) {
            this.execute();
        }
    }

    /**
     * Runs lines as a script on top of the running ones; replace drops those first.
     */
    public void push(Object[] lines, boolean replace) {
        if (lines == null) {
            return;
        }
        if (replace) {
            this.popTo(-1);
        }
        Frame frame = new Frame(this);
        frame.lines = lines;
        frame.count = lines.length;
        this.frames[++this.top] = frame;
        this.running = true;
    }

    /**
     * Ends the scripts above depth; -1 ends them all.
     */
    public void popTo(int depth) {
        while (this.top > depth) {
            this.frames[this.top--] = null;
        }
        if (this.top < 0) {
            this.running = false;
        }
    }

    public boolean isIdle() {
        return !this.running && this.message == null;
    }

    private void run() {
        while (this.running && this.message == null && this.callDepth <= 0) {
            if (this.top < 0) {
                this.running = false;
                return;
            }
            Frame frame = this.frames[this.top];
            if (++frame.index >= frame.count) {
                this.frames[this.top--] = null;
            } else if (!this.command((String[]) frame.lines[frame.index])) {
                return;
            }
        }
    }

    /**
     * Carries out one line; false when the run has to stop for a screen switch.
     */
    private boolean command(String[] c) {
        String name = c[0];
        if (name.equals("say") || name.equals("ptext")) {
            this.showMessage(Config.toInt(c[1]), c[2], null, true);
            this.asking = name.equals("ptext");
        } else if (name.equals("info")) {
            this.showMessage(-1, c[1], null, false);
            if (c.length > 2) {
                this.timer = Config.toInt(c[2]);
            }
        } else if (name.equals("list")) {
            Vector found = new Vector();
            for (int i = 3; i + 1 < c.length; i += 2) {
                found.addElement(Res.getCard(Config.toInt(c[i])).label + " x" + c[i + 1]);
            }
            this.showMessage(Config.toInt(c[1]), c[2], found, true);
        } else if (name.equals("stage")) {
            this.switchScreen(Config.toInt(c[1]), Config.toInt(c[2]));
            return false;
        } else if (name.equals("state")) {
            // state <a> <b>: the state becomes a, and every party member is restored by b, as
            // restoreUnit takes it; the lost battle's "state 1 -2" brings the party back whole.
            this.state = Config.toInt(c[1]);
            for (int i = 0; i < this.units.size(); i++) {
                this.restoreUnit((Unit) this.units.elementAt(i), Config.toInt(c[2]));
            }
        } else if (name.equals("trigger")) {
            this.push(Res.script(Config.toInt(c[1])), false);
        } else if (name.equals("if")) {
            // if <answer> <script>: runs the script when the last result was the answer.
            if (this.result == Config.toInt(c[1])) {
                this.push(Res.script(Config.toInt(c[2])), false);
            }
        } else if (name.equals("fight")) {
            this.fight(c);
            return false;
        }
        return true;
    }

    /**
     * fight <map> <battle type> <enemy id>... [<picture> [<weather> <count> <frames>]]: the party
     * against new enemies on a battle map. The map's tiles come from its tile sheet, or from the
     * picture /<picture>.png cut into the same 16 by 16 cells; weather is count particles falling
     * from the image /<weather> of that many frames.
     */
    private void fight(String[] c) {
        BattleScreen battle = (BattleScreen) this.screens[2];
        for (int i = 0; i < this.units.size(); i++) {
            battle.addUnit((Unit) this.units.elementAt(i));
        }
        int i = 3;
        for (; i < c.length && Character.isDigit(c[i].charAt(0)); i++) {
            battle.addUnit(new Unit(Config.toInt(c[i]), true));
        }
        this.battleType = Config.toInt(c[2]);
        battle.mapId = -Config.toInt(c[1]);
        battle.effectImage = "";
        if (i < c.length) {
            battle.mapId = 0;
            battle.mapName = "/" + c[i];
            Res.loadTiles(battle.mapName, 16, 16);
        }
        if (i + 3 < c.length) {
            battle.effectImage = c[i + 1];
            battle.effectCount = Config.toInt(c[i + 2]);
            battle.effectFrames = Config.toInt(c[i + 3]);
        }
        battle.loadMap(new DataInputStream(Res.class.getResourceAsStream("/map/" + c[1] + ".dat")));
        this.switchScreen(2, 0);
    }

    /**
     * Shows text from speaker who (a party index, or -1 for none) with rows under it; wait keeps
     * it until a key, otherwise it goes after 30 frames.
     */
    public void showMessage(int who, String text, Vector rows, boolean wait) {
        this.speaker = who;
        this.rows = rows;
        this.asking = false;
        this.timer = wait ? 0 : 30;
        this.message = text;
    }

    /**
     * Fire or a soft key closes the message; a question takes fire or the left soft key as yes
     * and the right one as no, into result.
     */
    public void press(int action) {
        if (this.message == null || (action != Canvas.FIRE && action != -6 && action != -7)) {
            return;
        }
        if (this.asking) {
            this.result = action == -7 ? 0 : 1;
        }
        this.message = null;
    }

    public void paint(Graphics g) {
        String text = this.message;
        if (text == null) {
            return;
        }
        Vector lines = Dialog.wrap(text, 220);
        if (this.speaker >= 0 && this.speaker < this.units.size()) {
            lines.insertElementAt(((Unit) this.units.elementAt(this.speaker)).title + ":", 0);
        }
        for (int i = 0; this.rows != null && i < this.rows.size(); i++) {
            lines.addElement(this.rows.elementAt(i));
        }
        int h = GameCanvas.defaultFont.getHeight();
        int boxHeight = (lines.size() + (this.asking ? 1 : 0)) * h + 10;
        int y = 316 - boxHeight;
        g.setClip(0, 0, 240, 320);
        g.setColor(0x101830);
        g.fillRect(4, y, 232, boxHeight);
        g.setColor(Config.accentColor);
        g.drawRect(4, y, 231, boxHeight - 1);
        g.setColor(255, 255, 255);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 10, y + 5 + i * h, Graphics.TOP | Graphics.LEFT);
        }
        if (this.asking) {
            g.drawString("是", 10, y + 5 + lines.size() * h, Graphics.TOP | Graphics.LEFT);
            g.drawString("否", 230, y + 5 + lines.size() * h, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * stage n arg: activates the screen of stage n; arg is for that screen, the map takes it as
     * the map to show.
     */
    public void switchScreen(int n, int arg) {
        this.stageArg = arg;
        this.engine.activate(this.screens[n]);
    }

    /**
     * A fresh party, gold and owned cards, then the start script.
     */
    public void newGame() {
        Res.loadCards();
        this.units.removeAllElements();
        for (int i = 0; i < Config.party.length; i++) {
            this.units.addElement(new Unit(Config.party[i], false));
        }
        this.gold = 0;
        this.chapter = 0;
        this.state = 0;
        this.queue.removeAllElements();
        this.push(Res.script(1), true);
    }

    /**
     * Raises the level by one, carrying the experience past the step, and the base of the maximum
     * health, maximum magic and stats 6 to 9 by a tenth plus one.
     */
    public boolean levelUp(Unit unit, int remaining) {
        if (unit.getStat(0, 0) >= Config.maxLevel - 1) {
            return false;
        }
        unit.changeStat(0, 0, 1, false);
        unit.changeStat(1, 0, -remaining, true);
        for (int s = 2; s < 10; s++) {
            if (s != 3 && s != 5) {
                int gain = unit.getStat(s, 0) / 10 + 1;
                unit.changeStat(s, 0, gain, false);
                if (s == 2 || s == 4) {
                    unit.changeStat(s, 3, gain, false);
                }
            }
        }
        return true;
    }

    /**
     * Brings a unit back to life; a negative amount fills health and magic, any other adds that
     * much health.
     */
    public void restoreUnit(Unit unit, int amount) {
        unit.dead = false;
        if (amount < 0) {
            unit.changeStat(3, 0, unit.getStat(2, 3), true);
            unit.changeStat(5, 0, unit.getStat(4, 3), true);
        } else {
            unit.changeStat(3, 0, Config.clamp(unit.getStat(3, 0) + amount, unit.getStat(2, 3)), true);
        }
    }

    /**
     * Puts a unit back into the party in the place of the member with its id.
     */
    public void saveUnit(Unit unit) {
        for (int i = 0; i < this.units.size(); i++) {
            if (((Unit) this.units.elementAt(i)).id == unit.id) {
                this.units.setElementAt(unit, i);
                return;
            }
        }
        this.units.addElement(unit);
    }

    /**
     * Writes gold, chapter, state, the party and the owned and worn counts of every card to the
     * record store of the slot; false when the store fails.
     */
    public boolean saveProgress(int slot, boolean auto) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.gold);
            out.writeInt(this.chapter);
            out.writeInt(this.state);
            out.writeInt(this.units.size());
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = (Unit) this.units.elementAt(i);
                out.writeShort(unit.id);
                unit.save(out);
            }
            for (int i = 0; i < Res.SIZE; i++) {
                Card card = Res.getCard(i);
                if (card != null) {
                    out.writeByte(card.count);
                    out.writeByte(card.uses);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back what saveProgress wrote, into the party members already there where the ids
     * match; false when the slot holds no save.
     */
    public boolean loadProgress(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            this.gold = in.readInt();
            this.chapter = in.readInt();
            this.state = in.readInt();
            Vector party = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                int id = in.readShort();
                Unit unit = party.size() < this.units.size() ? (Unit) this.units.elementAt(party.size()) : null;
                if (unit == null || unit.id != id) {
                    unit = new Unit(id, false);
                }
                unit.load(in);
                party.addElement(unit);
            }
            this.units = party;
            for (int i = 0; i < Res.SIZE; i++) {
                Card card = Res.getCard(i);
                if (card != null) {
                    card.count = in.readByte();
                    card.uses = in.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
