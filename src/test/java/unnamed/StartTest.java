package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsOnTheTitle() throws Exception {
        Emu.start();          // waits for the title to be the current, loaded screen
        assertTrue(Emu.host.screens[1] instanceof TitleScreen);
        assertEquals(Emu.canvas, Midlet.instance);
    }

    @Test
    public void theBadgeFollowsTheTitleMenuAndTheFirstEntryStartsAGame() throws Exception {
        Emu.newGame();
        Emu.host.addCommand(new String[]{"stage", "1", "0"}, true);
        Emu.waitForScreen(TitleScreen.class);
        Emu.waitIdle();
        SplashScreen splash = (SplashScreen) Emu.field(Emu.current(), "splash");
        Emu.key(6);
        assertEquals(240, ((Integer) Emu.field(splash, "targetY")).intValue());
        Emu.key(1);
        assertEquals(220, ((Integer) Emu.field(splash, "targetY")).intValue());
        Emu.key(8);
        Emu.waitMessage("天色渐暗");
        Emu.key(8);
        Emu.waitForScreen(MapScreen.class);
    }
}
