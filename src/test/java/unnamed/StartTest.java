/*
 * Covers the title and the canvas: going back to the title from a game by a stage command,
 * resuming after the canvas is hidden, and drawing the title with each splash layer flag on its
 * own into an off-screen 240 by 320 image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void theBadgeFollowsTheTitleMenuAndTheFirstEntryStartsAGame() throws Exception {
        Emu.newGame();
        // Slot 1 of the host's screens is the title, which the stage command with 1 and 0 brings
        // back.
        Emu.host.addCommand(new String[]{"stage", "1", "0"}, true);
        Emu.waitForScreen(TitleScreen.class);
        Emu.waitIdle();
        SplashScreen splash = (SplashScreen) Emu.field(Emu.current(), "splash");
        Emu.key(6);
        // Down from entry 0 to entry 1 moves the badge target to 220 + 20 = 240; up brings it back
        // to 220.
        assertEquals(240, ((Integer) Emu.field(splash, "targetY")).intValue());
        Emu.key(1);
        assertEquals(220, ((Integer) Emu.field(splash, "targetY")).intValue());
        Emu.key(8);
        Emu.waitMessage("天色渐暗");
        Emu.key(8);
        Emu.waitForScreen(MapScreen.class);
    }

    @Test
    public void afterBeingHiddenTheGameWaitsForAKey() throws Exception {
        Emu.newGame();
        final Actor player = Emu.canvas.map.getActor(0);
        Emu.canvas.hideNotify();
        Emu.canvas.showNotify();
        // State 3 after hiding and showing the canvas: the first key only resumes, so the player
        // stays at y 12 until the second.
        assertEquals(3, ((Byte) Emu.field(Emu.canvas, "state")).intValue());
        Emu.key(6);           // only resumes
        Thread.sleep(300);
        assertEquals(12, player.refY);
        Emu.key(6);
        Emu.waitFor("the step", new Emu.Check() {
            public boolean ok() {
                return player.refY == 13;
            }
        });
    }

    private static int[] titleDrawnWith(int flags) throws Exception {
        // flags is static, so the old value is kept and restored in finally for the title screen
        // itself.
        int saved = SplashScreen.flags;
        SplashScreen.flags = flags;
        try {
            ActionMenu menu = new ActionMenu();
            SplashScreen splash = new SplashScreen(Emu.canvas, (TitleScreen) Emu.host.screens[1]);
            splash.configure(Config.loadImage("/title/bg.png"), Config.loadImage("/title/badge.png"), menu, true);
            Image screen = Image.createImage(240, 320);
            splash.render(screen.getGraphics());
            int[] rgb = new int[240 * 320];
            // With a scanline of 240 the pixels go row by row, so pixel (x, y) is at index 240 * y
            // + x.
            screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            return rgb;
        } finally {
            SplashScreen.flags = saved;
        }
    }

    private static boolean has(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops the alpha byte so only the red, green and blue are compared.
            if ((rgb[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachTitleLayerDraws() throws Exception {
        Emu.start();
        int[] still = titleDrawnWith(1);
        // Flags 1 and 2 both give 0x203040 at pixel (5, 300); flag 2 also gives 0x405078 at x 120,
        // 30 rows below titleY, and flag 4 gives 0xF0F0F0 somewhere but 0x203040 nowhere.
        assertEquals(0x203040, still[240 * 300 + 5] & 0xFFFFFF);
        int[] scrolling = titleDrawnWith(2);
        assertEquals(0x203040, scrolling[240 * 300 + 5] & 0xFFFFFF);
        assertEquals(0x405078, scrolling[240 * (SplashScreen.titleY + 30) + 120] & 0xFFFFFF);
        assertTrue(has(titleDrawnWith(4), 0xF0F0F0));
        assertFalse(has(titleDrawnWith(4), 0x203040));
    }
}
