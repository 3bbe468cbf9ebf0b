/*
 * Quits from the party screen's system menu, five entries down, and passes once the emulator's
 * current MIDlet is no longer the game's Midlet and the canvas's active flag is false.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import Engine.Midlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitOnThePartyScreenClosesTheMidlet() throws Exception {
        Emu.newGame();
        Emu.key(-6);
        Emu.waitForScreen(EquipmentScreen.class);
        Emu.key(2);
        for (int i = 0; i < 5; i++) {
            Emu.key(6);
        }
        Emu.key(8);
        Emu.waitFor("the MIDlet to close", new Emu.Check() {
            public boolean ok() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
            }
        });
        assertFalse(((Boolean) Emu.field(Emu.canvas, "active")).booleanValue());
    }
}
