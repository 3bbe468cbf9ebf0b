package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Sprites by name, where "a_b" is the image /a/b.png, and the game data under /data: units,
 * cards with their owned counts, and scripts.
 */
public final class Res {

    static final int SIZE = 64;

    private static final Hashtable sprites = new Hashtable();
    private static final UnitData[] units = new UnitData[SIZE];
    private static final Card[] cards = new Card[SIZE];
    private static final Object[][] scripts = new Object[SIZE][];

    static {
        readUnits();
        loadCards();
        readScripts();
    }

    public static Sprite sprite(String name) {
        return name == null ? null : (Sprite) sprites.get(name);
    }

    public static void preload(String name) {
        loadSprite(name, 1);
    }

    /**
     * Loads a sprite of n frames across, or down when n is negative, unless it is loaded already.
     */
    public static void loadSprite(String name, int n) {
        if (name == null || sprites.containsKey(name)) {
            return;
        }
        int i = name.indexOf('_');
        put(Config.loadImage("/" + name.substring(0, i) + "/" + name.substring(i + 1) + ".png"), name, n);
    }

    /**
     * Loads the image path.png cut into w by h cells, under the name path.
     */
    public static void loadTiles(String path, int w, int h) {
        Image image = Config.loadImage(path + ".png");
        if (image != null) {
            sprites.put(path, new Sprite(image, w, h));
        }
    }

    public static void put(Image image, String name) {
        put(image, name, 1);
    }

    private static void put(Image image, String name, int n) {
        if (image != null) {
            sprites.put(name, new Sprite(image, n));
        }
    }

    public static void release(String name) {
        if (name != null) {
            sprites.remove(name);
        }
    }

    public static UnitData getUnitData(int id) {
        return units[id];
    }

    public static Card getCard(int id) {
        return id >= 0 && id < SIZE ? cards[id] : null;
    }

    /**
     * Adds n owned copies of a card; a negative n uses them up.
     */
    public static void adjustCard(int id, int n) {
        Card card = getCard(id);
        if (card != null) {
            card.count += n;
        }
    }

    /**
     * Fills v with the cards of the given ids, each set to lead to the given menu page.
     */
    public static void fillSkillList(short[] ids, Vector v, int page) {
        v.removeAllElements();
        for (int i = 0; ids != null && i < ids.length; i++) {
            Card card = getCard(ids[i]);
            if (card != null) {
                card.page = page;
                v.addElement(card);
            }
        }
    }

    /**
     * Fills v with the owned cards of the given types, each set to lead to the given menu page.
     */
    public static void filterInto(short[] types, Vector v, int page) {
        v.removeAllElements();
        for (int i = 0; i < SIZE; i++) {
            Card card = cards[i];
            for (int t = 0; card != null && card.count > 0 && t < types.length; t++) {
                if (card.type == types[t]) {
                    card.page = page;
                    v.addElement(card);
                    break;
                }
            }
        }
    }

    /**
     * Script n as lines of words.
     */
    public static Object[] script(int n) {
        return scripts[n];
    }

    /**
     * An actor's driver by name: "serial" moves the actor only as a script sets it going.
     */
    public static Processor processor(String name) {
        return "serial".equals(name) ? new Processor(Midlet.instance.host) : null;
    }

    /**
     * Reads the cards and their starting counts from /data/cards.txt, lines of
     * id|type|label|description|count|effects|triggers.
     */
    public static void loadCards() {
        String[] lines = lines("/data/cards.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i], '|');
            Card card = new Card(Config.toInt(f[0]), (byte) Config.toInt(f[1]), f[2], f[3], 0, shorts(f[5]), shorts(f[6]));
            card.count = (byte) Config.toInt(f[4]);
            cards[card.id] = card;
        }
    }

    /**
     * /data/units.txt holds lines of id|name|values|flags|status|skills.
     */
    private static void readUnits() {
        String[] lines = lines("/data/units.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i], '|');
            UnitData data = new UnitData();
            data.name = f[1];
            data.values = shorts(f[2]);
            data.flags = shorts(f[3]);
            data.status = shorts(f[4]);
            data.skills = shorts(f[5]);
            units[Config.toInt(f[0])] = data;
        }
    }

    /**
     * /data/scripts.txt holds each script under a line #n, one command of words a line.
     */
    private static void readScripts() {
        String[] lines = split(text("/data/scripts.txt"), '\n');
        Vector script = new Vector();
        int id = -1;
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "#";
            if (line.startsWith("#")) {
                if (id >= 0) {
                    scripts[id] = new Object[script.size()];
                    script.copyInto(scripts[id]);
                }
                id = line.length() > 1 ? Config.toInt(line.substring(1)) : -1;
                script.removeAllElements();
            } else if (line.length() > 0) {
                script.addElement(split(line, ' '));
            }
        }
    }

    static String text(String path) {
        try {
            InputStream in = Res.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The lines of a data file that are neither blank nor # comments.
     */
    static String[] lines(String path) {
        String[] all = split(text(path), '\n');
        Vector kept = new Vector();
        for (int i = 0; i < all.length; i++) {
            String line = all[i].trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                kept.addElement(line);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    /**
     * Splits at each sep; a space separator also drops empty words.
     */
    static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                String part = s.substring(start, i).trim();
                if (sep != ' ' || part.length() > 0) {
                    parts.addElement(part);
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static short[] shorts(String s) {
        String[] words = split(s, ' ');
        if (words.length == 0) {
            return null;
        }
        short[] values = new short[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = (short) Config.toInt(words[i]);
        }
        return values;
    }
}
