/*
 * Drives whole battles in the emulated game, starting each test from a new game: fight queues a
 * fight command and waits for the battle screen, turnOf waits until a given party member is active
 * with the host idle, and key presses then pick commands. The tests cover a win with rewards, a
 * sealed member refused skills, fleeing by battle type, a party that is already fallen, and the
 * full-restore offer with and without payment. Tests that change static settings restore them in
 * finally blocks, because every test shares one emulator run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Engine.Midlet;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import sms.PremiumSms;

public class BattleTest {

    private BattleScreen battle;

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        // The host keeps its screens in a fixed array; slot 2 is the one the helpers below read
        // battle fields from.
        battle = (BattleScreen) Emu.host.screens[2];
    }

    private void fight(String type, String enemies) throws Exception {
        // For type "0" and enemies "12 12" this gives fight, 2, 0, 12, 12, so each enemy id is its
        // own word; true queues the line behind any others, as ScriptTest shows.
        String[] line = ("fight 2 " + type + " " + enemies).split(" ");
        Emu.host.addCommand(line, true);
        Emu.waitForScreen(BattleScreen.class);
    }

    /**
     * Waits for the turn of the party member of the given index with the command menu open.
     */
    private ActionMenu turnOf(final int member) throws Exception {
        Emu.waitFor("the turn of member " + member, new Emu.Check() {
            public boolean ok() throws Exception {
                // Checking isIdle as well keeps keys from being pressed while the host is still
                // busy with the start of the turn.
                return Emu.field(battle, "activeUnit") == Emu.member(member) && Emu.host.isIdle();
            }
        });
        return (ActionMenu) Emu.field(battle, "menu");
    }

    private void offerOver() throws Exception {
        Emu.waitFor("the offer to end", new Emu.Check() {
            public boolean ok() throws Exception {
                // A cheatState of 0 with the host idle is taken as the offer having run its
                // course.
                return ((Integer) Emu.field(battle, "cheatState")).intValue() == 0 && Emu.host.isIdle();
            }
        });
    }

    @Test
    public void aBattleRunsToVictoryWithRewards() throws Exception {
        Unit fighter = Emu.member(0);
        Unit healer = Emu.member(1);
        // Stat 3 slot 0 is lowered so that the herb used later has room to raise it.
        healer.changeStat(3, 0, 50, true);
        healer.equip(Res.getCard(14), true);   // doubles the party's experience
        int herbs = Res.getCard(1).count;
        int gold = Emu.host.gold;
        // Battle type 0 against two enemies of id 12; the music switches to track 1 for the fight
        // and to track 2 once it is won.
        fight("0", "12 12");
        assertEquals(1, Emu.canvas.music.track);

        turnOf(0);
        Emu.key(8);           // attack
        Emu.key(8);           // the first wolf

        turnOf(1);
        Emu.key(5);
        Emu.key(5);
        Emu.key(8);           // items
        Emu.key(8);           // herb
        Emu.key(8);           // on the first party member in the list
        turnOf(1);            // an item leaves the turn with the same member
        assertEquals(herbs - 1, Res.getCard(1).count);
        Emu.key(8);
        Emu.key(8);

        turnOf(2);
        Emu.key(5);
        Emu.key(8);           // skills
        Emu.key(6);
        Emu.key(8);           // thunder on all enemies
        Emu.key(8);

        Emu.win();
        assertEquals(2, Emu.canvas.music.track);
        assertEquals(1, Emu.host.result);
        Emu.waitMessage(Config.messages[2]);
        // The first reward row names two herbs, matching the herb count rise checked below.
        assertEquals("药草 x2", ((Vector) Emu.field(Emu.host, "rows")).elementAt(0));
        Emu.key(8);
        assertEquals(gold + 24, Emu.host.gold);
        assertEquals(herbs - 1 + 2, Res.getCard(1).count);
        assertEquals(3, fighter.getStat(0, 0));   // 2 x 16 experience
        assertFalse(fighter.leveledUp);
    }

    @Test
    public void aSealedMemberWhoPicksSkillsStaysOnTheCommandMenu() throws Exception {
        fight("0", "12");
        ActionMenu menu = turnOf(0);
        // Flag 12 set to -2 is the sealed state: picking skills then shows message 9 instead of
        // opening the skill page.
        Emu.member(0).flags[12] = -2;
        Emu.key(5);
        Emu.key(8);           // skills
        Emu.waitMessage(Config.messages[9]);
        Emu.key(8);
        Thread.sleep(300);
        // Page 1 is still the command list after the message is closed, so the member can pick
        // again.
        assertEquals(1, menu.page);
        Emu.key(2);           // back to attack
        Emu.win();
    }

    @Test
    public void aBattleOfTypeOneCanBeFled() throws Exception {
        int chance = Config.escapeChance;
        // At 100 the flee cannot fail, so the test does not rest on chance.
        Config.escapeChance = 100;
        try {
            fight("1", "11");
            turnOf(0);
            Emu.key(2);           // from attack round to flee
            Emu.key(8);
            Emu.waitForScreen(MapScreen.class);
            // Result 0 after fleeing, where a win sets 1.
            assertEquals(0, Emu.host.result);
            Emu.waitMessage(Config.messages[1]);
        } finally {
            Config.escapeChance = chance;
        }
    }

    @Test
    public void fleeingIsRefusedOutsideTypeOne() throws Exception {
        fight("0", "12");
        turnOf(0);
        Emu.key(2);
        Emu.key(8);
        // waitMessage returns the shown text, so this checks that the refusal message appears.
        assertEquals(Config.messages[12], Emu.waitMessage(Config.messages[12]));
        Emu.key(8);
        Emu.win();
    }

    @Test
    public void aFallenPartyLosesAndComesBackWholeOnTheMap() throws Exception {
        // All three members are dead at 0 before the fight, so the battle is lost without any turn
        // being played.
        for (int i = 0; i < 3; i++) {
            Emu.member(i).dead = true;
            Emu.member(i).changeStat(3, 0, 0, true);
        }
        fight("0", "12");
        Emu.waitForScreen(MapScreen.class);
        Emu.waitMessage(Config.messages[8]);
        assertEquals(0, Emu.host.result);
        assertEquals(1, Emu.host.state);
        for (int i = 0; i < 3; i++) {
            assertFalse(Emu.member(i).dead);
            // Each member comes back with stat 3 slot 0 equal to stat 2 slot 3, the full value.
            assertEquals(Emu.member(i).getStat(2, 3), Emu.member(i).getStat(3, 0));
        }
    }

    @Test
    public void theFullRestoreOfferAsksSendsAndHealsOnlyWhenPaid() throws Exception {
        Unit fighter = Emu.member(0);
        fighter.changeStat(3, 0, 30, true);
        fight("0", "12");
        turnOf(0);
        Emu.key(48);          // '0'
        assertEquals(Midlet.getProperty("SMS-Cheat-Text0"), Emu.waitMessage(Midlet.getProperty("SMS-Cheat-Text0")));
        Emu.key(8);
        // Unpaid: the offer shows the sending text and ends without raising the fighter's 30.
        Emu.waitMessage("发送中..");
        offerOver();
        assertEquals(30, fighter.getStat(3, 0));
        // With the paid flag set, the same steps show the second text and the fighter ends at the
        // full value.
        PremiumSms.paid = true;
        try {
            Emu.key(48);
            Emu.waitMessage(Midlet.getProperty("SMS-Cheat-Text0"));
            Emu.key(8);
            Emu.waitMessage(Midlet.getProperty("SMS-Cheat-Text2"));
            Emu.key(8);
            offerOver();
            assertEquals(fighter.getStat(2, 3), fighter.getStat(3, 0));
            Emu.win();
        } finally {
            PremiumSms.paid = false;
        }
    }

    @Test
    public void declinedOfferChangesNothing() throws Exception {
        Unit fighter = Emu.member(0);
        fighter.changeStat(3, 0, 30, true);
        PremiumSms.paid = true;
        try {
            fight("0", "12");
            turnOf(0);
            Emu.key(48);
            Emu.waitMessage(Midlet.getProperty("SMS-Cheat-Text0"));
            // The right soft key answers no, so the 30 stays.
            Emu.key(-7);
            offerOver();
            assertEquals(30, fighter.getStat(3, 0));
            Emu.win();
        } finally {
            PremiumSms.paid = false;
        }
    }
}
