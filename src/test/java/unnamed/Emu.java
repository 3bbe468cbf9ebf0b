package unnamed;

import Engine.Midlet;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator without a display, and drives it the way a
 * player does: keys on the canvas, then waiting for the frame task to act on them.
 */
final class Emu {

    interface Check {
        boolean ok() throws Exception;
    }

    static GameCanvas canvas;
    static Host host;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--propertiesjad",
                "src/main/jad/Game.jad", "--appclassloader", "system", "Engine.Midlet"});
            waitFor("the MIDlet", new Check() {
                public boolean ok() {
                    return Midlet.instance != null;
                }
            });
            canvas = Midlet.instance;
            host = canvas.host;
            waitForScreen(TitleScreen.class);
        }
        return canvas;
    }

    /**
     * A new game from wherever the game stands, up to the world map after the start message.
     */
    static void newGame() throws Exception {
        start();
        while (!host.isIdle()) {
            if (host.message != null) {
                key(8);
            }
            Thread.sleep(20);
        }
        host.newGame();
        waitFor("the start message", new Check() {
            public boolean ok() {
                return host.message != null;
            }
        });
        key(8);
        waitForScreen(MapScreen.class);
        waitIdle();
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static Screen current() throws Exception {
        return (Screen) field(canvas, "current");
    }

    static Unit member(int i) {
        return (Unit) host.units.elementAt(i);
    }

    /**
     * Presses and releases a key; GameCanvas passes the game actions 1, 2, 5, 6 and 8 and the soft
     * keys -6 and -7 through as they are.
     */
    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitIdle() throws Exception {
        waitFor("the script engine to be idle", new Check() {
            public boolean ok() {
                return host.isIdle();
            }
        });
    }

    /**
     * Waits for a message whose text starts with the given words, and returns it.
     */
    static String waitMessage(final String start) throws Exception {
        waitFor("a message " + start + " (showing " + host.message + ")", new Check() {
            public boolean ok() {
                String text = host.message;
                return text != null && text.startsWith(start);
            }
        });
        return host.message;
    }

    /**
     * Waits for a screen of the given class to be current and loaded.
     */
    static void waitForScreen(final Class type) throws Exception {
        waitFor(type.getName(), new Check() {
            public boolean ok() throws Exception {
                return type.isInstance(current()) && !((Boolean) field(canvas, "loading")).booleanValue();
            }
        });
    }

    /**
     * Ends the battle the way a player wins it: every enemy is left at 1 point and the member
     * whose turn it is attacks, until the map comes back.
     */
    static void win() throws Exception {
        while (!(current() instanceof MapScreen)) {
            waitFor("a party turn or the map", new Check() {
                public boolean ok() throws Exception {
                    Screen screen = current();
                    return screen instanceof MapScreen || (screen instanceof BattleScreen && field(screen, "activeUnit") != null && host.isIdle());
                }
            });
            if (current() instanceof MapScreen) {
                break;
            }
            UnitList units = (UnitList) field(current(), "units");
            for (int i = 0; i < units.list.size; i++) {
                Unit unit = (Unit) units.get(i);
                if (unit.aiControlled && !unit.dead) {
                    unit.changeStat(3, 0, 1, true);
                }
            }
            key(8);
            key(8);
        }
        waitForScreen(MapScreen.class);
    }
}
