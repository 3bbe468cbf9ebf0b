/*
 * Opens the party screen with the left soft key from a new game before each test and steers it
 * with keys: 5 and 6 move forward through tabs and entries, 2 moves back, 8 confirms and -7
 * leaves. The tests cover equipping, herbs, a key carried over between visits, the bell, saving
 * and loading, volume, the help dialog and an empty save slot. Tests that change shared static
 * values restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PartyTest {

    private EquipmentScreen party;

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        Emu.key(-6);
        Emu.waitForScreen(EquipmentScreen.class);
        party = (EquipmentScreen) Emu.current();
    }

    private void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.key(key);
        }
    }

    @Test
    public void equippingAWeaponRaisesAttackAndTakingItOffLowersIt() throws Exception {
        Unit fighter = Emu.member(0);
        Emu.key(5);           // equipment tab
        Emu.key(8);           // the weapon column's picker
        Emu.key(6);
        Emu.key(8);
        // The weapon, card 11, raises stat 6 slot 3 to 10, goes into slot 0 and raises the card's
        // uses to 1; taking it off brings all three back to 0.
        assertEquals(10, fighter.getStat(6, 3));
        assertEquals(11, fighter.equipped[0]);
        assertEquals(1, Res.getCard(11).uses);
        Emu.key(8);
        Emu.key(8);           // the first entry takes it off
        assertEquals(0, fighter.getStat(6, 3));
        assertEquals(0, fighter.equipped[0]);
        assertEquals(0, Res.getCard(11).uses);
    }

    @Test
    public void aHerbRaisesHealthAndItsCountDrops() throws Exception {
        Unit fighter = Emu.member(0);
        fighter.changeStat(3, 0, 50, true);
        keys(5, 2);           // items tab
        Emu.key(8);           // herb
        Emu.key(8);           // on the first member
        // The herb raises 50 to 100 and uses one herb, leaving 4.
        assertEquals(100, fighter.getStat(3, 0));
        assertEquals(4, Res.getCard(1).count);
        Emu.waitMessage("使用 药草");
        Emu.key(8);           // closes the message
        Emu.key(8);           // the herb again: only opens the member choice
        assertEquals(4, Res.getCard(1).count);
    }

    @Test
    public void aKeyLatchedOnTheLastVisitDoesNotActOnTheNext() throws Exception {
        // The right soft key goes back to the map before the screen is opened again.
        Emu.key(-7);          // back to the map
        Emu.waitForScreen(MapScreen.class);
        Emu.key(-6);
        Emu.waitForScreen(EquipmentScreen.class);
        Emu.key(2);           // the system menu
        // After the wait the party screen must still be current: key 2 only moves to the system
        // menu on this visit.
        Thread.sleep(300);
        assertTrue(Emu.current() instanceof EquipmentScreen);
    }

    @Test
    public void theBellRingsForTheWholeParty() throws Exception {
        keys(5, 2);
        keys(6, 11);          // the bell, last of the items
        Emu.key(8);
        Emu.key(8);
        Emu.waitMessage("铜铃");
        // One ring uses up the bell, leaving none.
        assertEquals(0, Res.getCard(32).count);
    }

    @Test
    public void saveToASlotThenLoadRestoresIt() throws Exception {
        Unit fighter = Emu.member(0);
        // The weapon, flag 20 and gold are set before saving and changed after, so the load has to
        // bring each back.
        fighter.equip(Res.getCard(11), true);
        fighter.flags[20] = 3;
        Emu.host.gold = 321;
        Emu.key(2);           // system menu
        keys(6, 2);
        Emu.key(8);           // save
        Emu.key(8);           // slot 1
        Emu.waitMessage(Config.messages[26]);
        Emu.key(8);
        fighter.equip(Res.getCard(11), false);
        fighter.flags[20] = 0;
        Emu.host.gold = 55;
        // Member 2 drops to 1 after the save, so the full value after loading comes from the slot.
        Emu.member(2).changeStat(3, 0, 1, true);
        keys(6, 3);
        Emu.key(8);           // load
        Emu.key(8);           // slot 1
        // The load takes effect through the game loop, so the test waits on the gold it saved.
        Emu.waitFor("the load", new Emu.Check() {
            public boolean ok() {
                return Emu.host.gold == 321;
            }
        });
        assertEquals(Emu.member(2).getStat(2, 3), Emu.member(2).getStat(3, 0));
        assertEquals(10, Emu.member(0).getStat(6, 3));
        assertEquals(11, Emu.member(0).equipped[0]);
        assertEquals(3, Emu.member(0).flags[20]);
        assertEquals(1, Res.getCard(11).uses);
    }

    @Test
    public void volumeZeroStopsTheMusicAndRaisingItPlaysTheMapTrackAgain() throws Exception {
        Overlay music = Emu.canvas.music;
        try {
            Emu.key(2);
            keys(6, 4);
            Emu.key(8);       // the volume editor
            // Each key 2 lowers the volume by one, so pressing it Config.volume times reaches 0
            // and the music stops; one key 5 raises it to 1 and plays track 2 again.
            keys(2, Config.volume);
            assertEquals(0, Config.volume);
            assertTrue(music.isMuted());
            assertFalse(music.isPlaying());
            Emu.key(5);
            assertEquals(1, Config.volume);
            assertFalse(music.isMuted());
            assertEquals(2, music.track);
            Emu.key(8);
            // savedVolume only changes on the confirm.
            assertEquals(1, Config.savedVolume);
        } finally {
            // Puts the shared static values back to 5 and unmutes the music for the tests that
            // follow.
            Config.volume = 5;
            Config.savedVolume = 5;
            music.setMuted(false);
        }
    }

    @Test
    public void theHelpOpensFromTheSystemMenuAndTheRightSoftKeyClosesIt() throws Exception {
        Emu.key(2);
        Emu.key(6);
        Emu.key(8);
        Emu.waitFor("the help", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.field(Emu.canvas, "dialog") != null;
            }
        });
        Emu.key(-7);
        Emu.waitFor("the help to close", new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.field(Emu.canvas, "dialog") == null;
            }
        });
        // Key 6 moves the system menu from the help entry at 1 to 2, showing the menu takes keys
        // again once the dialog is closed.
        Emu.key(6);           // the menu takes keys again
        assertEquals(2, ((ActionMenu) Emu.field(party, "mainMenu")).selectedIndex);
    }

    @Test
    public void loadingAnEmptySlotSaysSo() throws Exception {
        Emu.key(2);
        keys(6, 3);
        Emu.key(8);           // load
        keys(6, 2);
        Emu.key(8);           // slot 3, never saved
        // Two steps down from slot 1 select slot 3, which holds no save, so message 25 is shown.
        Emu.waitMessage(Config.messages[25]);
    }
}
