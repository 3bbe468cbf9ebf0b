package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        host = Emu.host;
    }

    private void run(String line) {
        host.addCommand(Res.split(line, ' '), true);
    }

    /**
     * Queues a line and waits until the engine has taken it and gone idle again.
     */
    private void runToEnd(String line) throws Exception {
        run(line);
        Emu.waitFor("the line to run", new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Vector) Emu.field(host, "queue")).size() == 0 && host.isIdle();
            }
        });
    }

    @Test
    public void aMessageBlocksScreenInputUntilDismissed() throws Exception {
        Actor player = Emu.canvas.actors.getActor(0);
        host.showMessage(-1, "等一下", null, true);
        Emu.key(6);
        Emu.key(2);           // neither closes a message
        Thread.sleep(300);
        assertEquals("等一下", host.dialog);
        assertEquals(12, player.refY);
        Emu.key(8);
        assertNull(host.dialog);
        Emu.key(6);
        Emu.waitFor("the step", new Emu.Check() {
            public boolean ok() {
                return Emu.canvas.actors.getActor(0).refY == 13;
            }
        });
    }

    @Test
    public void aQuestionAnswersIntoResult() throws Exception {
        run("ptext 0 好吗？");
        Emu.waitMessage("好吗");
        Emu.key(-7);
        Emu.waitIdle();
        assertEquals(0, host.result);
        run("ptext 0 好吗？");
        Emu.waitMessage("好吗");
        Emu.key(-6);
        Emu.waitIdle();
        assertEquals(1, host.result);
    }

    @Test
    public void queuedLinesRunInTurnAndAFrontLineFirst() throws Exception {
        run("say -1 第二");
        host.addCommand(Res.split("say -1 第一", ' '), false);
        Emu.waitMessage("第一");
        Emu.key(8);
        Emu.waitMessage("第二");
        Emu.key(8);
        Emu.waitIdle();
    }

    @Test
    public void infoGoesAfterItsFramesWithoutAKey() throws Exception {
        run("info 片刻 5");
        Emu.waitMessage("片刻");
        Emu.waitIdle();
    }

    @Test
    public void aListShowsTheCardsFound() throws Exception {
        run("list -1 获得物品 1 2 11 1");
        Emu.waitMessage("获得物品");
        Vector rows = (Vector) Emu.field(host, "rows");
        assertEquals("药草 x2", rows.elementAt(0));
        assertEquals("铁剑 x1", rows.elementAt(1));
        Emu.key(8);
        Emu.waitIdle();
    }

    @Test
    public void ifRunsItsScriptOnlyOnTheAnswer() throws Exception {
        host.result = 0;
        runToEnd("if 1 5");
        assertNull(host.dialog);
        host.result = 1;
        run("if 1 5");
        Emu.waitMessage("铜铃");
        Emu.waitIdle();
    }

    @Test
    public void stateBringsThePartyBackWhole() throws Exception {
        Unit fighter = Emu.member(0);
        fighter.dead = true;
        fighter.changeStat(3, 0, 0, true);
        Emu.member(1).changeStat(5, 0, 1, true);
        runToEnd("state 1 -2");
        assertEquals(1, host.state);
        assertFalse(fighter.dead);
        assertEquals(fighter.getStat(2, 3), fighter.getStat(3, 0));
        assertEquals(Emu.member(1).getStat(4, 3), Emu.member(1).getStat(5, 0));
    }

    @Test
    public void levelUpRaisesTheLevelAndCarriesTheRest() throws Exception {
        Unit fighter = Emu.member(0);
        int maxHp = fighter.getStat(2, 3);
        fighter.changeStat(1, 0, 20, true);
        assertTrue(host.levelUp(fighter, Config.expRemaining(fighter)));
        assertEquals(2, fighter.getStat(0, 0));
        assertEquals(6, fighter.getStat(1, 0));
        assertEquals(maxHp + 13, fighter.getStat(2, 3));
        fighter.changeStat(0, 0, Config.maxLevel - 1, true);
        assertFalse(host.levelUp(fighter, 0));
    }

    @Test
    public void saveThenLoadRestoresTheGame() throws Exception {
        Unit fighter = Emu.member(0);
        fighter.applyItem(Res.getCard(11), true);
        fighter.changeStat(3, 0, 77, true);
        fighter.flags[20] = 3;
        host.gold = 321;
        assertTrue(host.saveProgress(2, false));

        fighter.applyItem(Res.getCard(11), false);
        fighter.changeStat(3, 0, 5, true);
        fighter.flags[20] = 0;
        host.gold = 0;
        Res.adjustCard(1, -3);

        assertTrue(host.loadProgress(2));
        assertEquals(fighter, Emu.member(0));
        assertEquals(77, fighter.getStat(3, 0));
        assertEquals(10, fighter.getStat(6, 3));
        assertEquals(11, fighter.counters[0]);
        assertEquals(3, fighter.flags[20]);
        assertEquals(321, host.gold);
        assertEquals(1, Res.getCard(11).uses);
        assertEquals(5, Res.getCard(1).count);
    }

    @Test
    public void loadingAnEmptySlotFails() throws Exception {
        host.gold = 9;
        assertFalse(host.loadProgress(3));
        assertEquals(9, host.gold);
    }
}
