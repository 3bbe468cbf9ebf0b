/*
 * Tests map play from a new game each time: step presses a direction, waits until the player
 * actor's step counter is back to 0 and lets 100 ms more pass. The tests cover walking and a wall,
 * talking to two actors whose yes starts a battle and whose no leaves the map, a script of unknown
 * commands, ending a linked actor's script, and the party menu round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class MapTest {

    private MapScreen map;
    private Actor player;

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        map = Emu.canvas.map;
        player = map.getActor(0);
    }

    private void step(int key) throws Exception {
        Emu.key(key);
        Emu.waitFor("the step to end", new Emu.Check() {
            public boolean ok() {
                return player.counter == 0;
            }
        });
        // The extra wait gives the game time after the step ends before the next key or check.
        Thread.sleep(100);
    }

    @Test
    public void arrowsMoveThePlayerAndAWallStopsIt() throws Exception {
        // The player starts at (7, 12); key 2 moves left, key 5 right, key 1 up and key 6 down,
        // one cell a step.
        assertEquals(7, player.refX);
        assertEquals(12, player.refY);
        step(2);
        step(2);
        assertEquals(5, player.refX);
        step(2);              // the wall at x 4
        assertEquals(5, player.refX);
        // The blocked press still leaves the player in pose 3.
        assertEquals(3, player.pose);
        step(6);
        assertEquals(13, player.refY);
    }

    @Test
    public void talkingToTheElderShowsHisLinesAndYesStartsABattle() throws Exception {
        for (int i = 0; i < 5; i++) {
            step(1);
        }
        assertEquals(7, player.refY);
        Emu.key(8);
        Emu.waitMessage("老人");
        Emu.key(8);
        Emu.waitMessage("要去讨伐强盗吗");
        Emu.key(8);
        Emu.waitForScreen(BattleScreen.class);
        UnitList units = (UnitList) Emu.field(Emu.current(), "units");
        // Five units: the three party members, then enemies 11 and 13 at positions 3 and 4.
        assertEquals(5, units.list.size);
        assertEquals(11, ((Unit) units.get(3)).id);
        assertEquals(13, ((Unit) units.get(4)).id);
        assertEquals(0, Emu.host.battleType);
        int[] pixel = new int[1];
        Emu.canvas.scene.bufferImages[0].getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0x507090, pixel[0] & 0xFFFFFF);    // the picture, not the tile sheet
        assertEquals(12, ((Effect[]) Emu.field(Emu.current(), "mapEffects")).length);
        Emu.win();
    }

    @Test
    public void answeringNoLeavesThePlayerOnTheMap() throws Exception {
        for (int i = 0; i < 4; i++) {
            step(5);
        }
        step(6);
        step(6);
        step(6);              // the hunter at (11, 15) stops the step
        assertEquals(14, player.refY);
        Emu.key(8);
        Emu.waitMessage("猎人");
        Emu.key(8);
        Emu.waitMessage("要去猎狼吗");
        // The right soft key answers no, so no battle starts and the result stays 0.
        Emu.key(-7);
        Emu.waitIdle();
        assertTrue(Emu.current() instanceof MapScreen);
        assertEquals(0, Emu.host.result);
    }

    @Test
    public void anActorScriptOfUnknownNamesRunsToItsEnd() throws Exception {
        // Waits for actor 1's own script to finish before a new actor is run by hand.
        Emu.waitFor("the elder's script to end", new Emu.Check() {
            public boolean ok() {
                return map.getActor(1).finished;
            }
        });
        assertTrue(map.getActor(1).processor instanceof ScriptRunner);
        // The script holds the lines "abc 1" and "xyz"; the runner must pass over both and finish
        // with the counter at 0 rather than stop on them.
        Actor actor = new Actor("actor_1", new Object[]{new String[]{"abc", "1"}, new String[]{"xyz"}});
        actor.attach(new ScriptRunner(Emu.host));
        actor.processor.runScript(actor);
        assertTrue(actor.finished);
        assertEquals(0, actor.counter);
    }

    @Test
    public void handleInterruptOnALinkedActorPutsThePlayersDriverBack() throws Exception {
        Processor driver = player.processor;
        Actor elder = map.getActor(1);
        ScriptRunner runner = new ScriptRunner(Emu.host);
        // execute is private, so it is reached by reflection with its int, String[] and Actor
        // signature.
        Method execute = ScriptRunner.class.getDeclaredMethod("execute", int.class, String[].class, Actor.class);
        execute.setAccessible(true);
        execute.invoke(runner, 2, new String[0], elder);     // opcode 2 borrows actor 0
        assertTrue(elder.linked);
        assertNotSame(driver, player.processor);
        elder.counter = 3;
        // handleInterrupt returns false here and undoes the link: the player gets its own
        // processor back, the elder's counter goes to 0 and linked is cleared.
        assertTrue(!runner.handleInterrupt(elder));
        assertSame(driver, player.processor);
        assertEquals(0, elder.counter);
        assertTrue(!elder.linked);
    }

    @Test
    public void theSoftKeyOpensThePartyMenuAndContinueComesBack() throws Exception {
        Emu.key(-6);
        Emu.waitForScreen(EquipmentScreen.class);
        Emu.key(2);           // back from the status tab to the system menu
        Emu.key(8);           // 继续游戏
        Emu.waitForScreen(MapScreen.class);
        // The same player object, still at y 12, is on the map after the round trip.
        assertSame(player, map.getActor(0));
        assertEquals(12, player.refY);
    }
}
