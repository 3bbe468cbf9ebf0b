/*
 * Tests the host's message and command queue in a new game: a shown message holds every key except
 * confirm, and a line added with false runs before one added earlier with true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        host = Emu.host;
    }

    @Test
    public void aMessageBlocksScreenInputUntilDismissed() throws Exception {
        Actor player = Emu.canvas.map.getActor(0);
        host.showMessage(-1, "等一下", null, true);
        Emu.key(6);
        Emu.key(2);           // neither closes a message
        Thread.sleep(300);
        assertEquals("等一下", host.message);
        // The player stayed at y 12 while the message was shown; after it closes, key 6 moves it
        // to 13.
        assertEquals(12, player.refY);
        Emu.key(8);
        assertNull(host.message);
        Emu.key(6);
        Emu.waitFor("the step", new Emu.Check() {
            public boolean ok() {
                return Emu.canvas.map.getActor(0).refY == 13;
            }
        });
    }

    @Test
    public void queuedLinesRunInTurnAndAFrontLineFirst() throws Exception {
        // The true line is queued first, yet the false line goes to the front and shows first.
        host.addCommand(Res.split("say -1 第二", ' '), true);
        host.addCommand(Res.split("say -1 第一", ' '), false);
        Emu.waitMessage("第一");
        Emu.key(8);
        Emu.waitMessage("第二");
        Emu.key(8);
        Emu.waitIdle();
    }
}
