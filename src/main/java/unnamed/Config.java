package unnamed;

import Engine.Midlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sms.PremiumSms;

/**
 * Settings, messages and the small drawing and number helpers the screens share.
 */
public final class Config {

    public static final String[] messages = {
        "", "成功逃跑了", "获得物品", "获得金钱 ", "", "", " 升级了", " 获得经验 ", "全军覆没",
        "技能被封印了", "没有", "无法使用", "逃跑失败", "", "", "", "", "", "", "",
        "卸下装备", "保存进度", "读取进度", "音量设置", "退出游戏", "读取失败", "保存成功", "保存失败"
    };

    /**
     * {attack stat, defence stat, attack percent, defence percent}: a computer unit's attack, a
     * party member's attack, and skills.
     */
    public static final int[][] attackTables = {{6, 7, 100, 50}, {6, 7, 100, 50}, {8, 9, 100, 50}};
    public static final short[] party = {1, 2, 3};
    public static final int maxLevel = 99;
    public static final int equipSlots = 4;
    public static int critChance = 10;
    public static int luckChance = 10;
    public static int escapeChance = 60;
    public static int fleeChance = 5;
    public static int expLevelRange = 0;
    public static String skillName = "技能";

    public static boolean separatePortraits = true;
    public static boolean targetMenuVisible = false;
    public static boolean smsEnabled = true;
    public static Image smsIcon = loadImage("/system/sms.png");
    public static int unitAreaTop = 20;
    public static int leftColumnX = -1;
    public static int rightColumnX = -1;
    public static int staggerOffset = 12;
    public static int digitWidth = 6;
    public static int offsetX = 0;
    public static int overrideX = 0;
    public static int overrideY = 0;
    public static int accentColor = 0xFFCC33;
    public static int pendingValue = 0;

    /**
     * Music volume, 0 to 9; savedVolume is the volume the editor returns to on cancel.
     */
    public static int volume = 5;
    public static int savedVolume = 5;

    private static final Random rnd = new Random();

    public static final Image loadImage(String name) {
        Image img = null;

        try {
            img = Image.createImage(name);
        } catch (Exception e) {
        }
        return img;
    }

    public static int random(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    public static int toInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static int clamp(int value, int max) {
        return value < 0 ? 0 : (value > max ? max : value);
    }

    /**
     * The part of length that value fills out of max.
     */
    public static int barLength(int value, int max, int length) {
        return max <= 0 ? 0 : clamp(value, max) * length / max;
    }

    /**
     * Experience from the given level to the next, by Tables.expTable.
     */
    public static int expForLevel(int level) {
        int i = clamp(level, Tables.expTable.length - 2);
        return Tables.expTable[i + 1] - Tables.expTable[i];
    }

    public static int expRemaining(Unit unit) {
        return expForLevel(unit.getStat(0, 0)) - unit.getStat(1, 0);
    }

    public static int textWidth(int value, int digitWidth) {
        return String.valueOf(value).length() * digitWidth;
    }

    public static int charWidth(char c) {
        return GameCanvas.defaultFont.charWidth(c);
    }

    public static void drawChar(Graphics g, char c, int x, int y, boolean shadow) {
        if (shadow) {
            int color = g.getColor();
            g.setColor(0);
            g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCursor(Graphics g, Sprite cursor, int frame, int x, int y) {
        cursor.draw(g, x + (frame % 8 < 4 ? 0 : 2), y);
    }

    public static void drawNumber(Graphics g, String key, int x, int y, int value, boolean signed, boolean leftAligned) {
        drawNumber(g, key, x, y, value, signed, leftAligned, 0, false);
    }

    /**
     * Draws value with the digit frames 0 to 9 of the sprite named key, and frame 10 as the minus
     * when signed; it starts at x when leftAligned, else ends there. gap spaces the digits and
     * padded gives at least two of them.
     */
    public static void drawNumber(Graphics g, String key, int x, int y, int value, boolean signed, boolean leftAligned, int gap, boolean padded) {
        Sprite font = Res.sprite(key);
        String digits = String.valueOf(Math.abs(value));
        if (padded && digits.length() < 2) {
            digits = "0" + digits;
        }
        boolean minus = signed && value < 0;
        int step = font.frameWidth() + gap;
        int px = leftAligned ? x : x - (digits.length() + (minus ? 1 : 0)) * step;
        if (minus) {
            font.drawFrame(g, 10, px, y);
            px += step;
        }
        for (int i = 0; i < digits.length(); i++, px += step) {
            font.drawFrame(g, digits.charAt(i) - '0', px, y);
        }
    }

    /**
     * Fills v with one plain entry per label; descriptions and pages, the page a confirm leads
     * to, may be null.
     */
    public static void fillLabels(Vector v, String[] labels, String[] descriptions, int[] pages) {
        v.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            v.addElement(new Card(i, (byte) 0, labels[i], descriptions == null ? "" : descriptions[i], pages == null ? 0 : pages[i], null, null));
        }
    }

    /**
     * Draws the volume being edited in screen coordinates, then leaves the clip on the
     * whole screen.
     */
    public static void drawVolume(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(50, 136, 140, 48);
        g.setColor(accentColor);
        g.drawRect(50, 136, 139, 47);
        g.drawString(messages[23] + " " + volume, 120, 142, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 9; i++) {
            if (i < volume) {
                g.fillRect(58 + i * 14, 166, 10, 10);
            } else {
                g.drawRect(58 + i * 14, 166, 9, 9);
            }
        }
    }

    /**
     * Takes the edited volume: keep makes it the volume to return to, and sound 0 mutes the music.
     */
    public static void applyVolume(boolean keep, GameCanvas canvas, int sound) {
        if (keep) {
            savedVolume = volume;
        }
        canvas.music.setMuted(sound == 0);
        canvas.music.setVolume(volume * 10);
    }

    /**
     * Pays by premium SMS with the code that the application property SMS-Cheat-Code<n> holds;
     * true once the operator has charged it.
     */
    public static boolean sendSms(int n) {
        return PremiumSms.send(Midlet.getProperty("SMS-Cheat-Code" + n));
    }
}
