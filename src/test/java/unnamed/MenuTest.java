/*
 * Tests ActionMenu on its own with five pages: page 1 holds attack and skills, page 2 two skills,
 * page 4 two targets, and pages 0 and 3 are empty. poll feeds one press and release into KeyState
 * and polls the menu once. A confirm returns 2 and the page changes only on the following poll; a
 * cancel returns 3 and steps back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private Vector commands = new Vector();
    private Vector skills = new Vector();
    private Vector targets = new Vector();
    private ActionMenu menu;

    @Before
    public void setUp() throws Exception {
        Emu.start();
        // The numbers give each command's next page: attack leads to page 4 and skills to page 2.
        Config.fillLabels(commands, new String[]{"攻击", "技能"}, null, new int[]{4, 2});
        Res.fillSkillList(new short[]{25, 26}, skills, 4);
        targets.addElement("a");
        targets.addElement("b");
        menu = new ActionMenu(new Vector[]{null, commands, skills, null, targets});
        // Clears any key state left by the running game so the first poll sees only its own key.
        KeyState.clearKeys();
    }

    private int poll(int key) {
        KeyState.updateKey(true, key, 0);
        KeyState.updateKey(false, key, 0);
        return menu.handleInput();
    }

    @Test
    public void aConfirmMovesOnTheNextPollUnlessCancelled() {
        menu.move(1);
        assertEquals(2, poll(8));
        // With state set back to 0 the pending confirm is dropped, so the page stays 1; the next
        // confirm then moves on to page 2 at depth 2.
        menu.state = 0;
        menu.handleInput();
        assertEquals(1, menu.page);
        poll(8);
        menu.handleInput();
        assertEquals(2, menu.page);
        assertEquals(2, menu.depth);
    }

    @Test
    public void theHistoryGivesTheTopChoiceAndTheChosenEntry() {
        menu.move(1);
        poll(8);
        menu.handleInput();
        menu.move(1);
        poll(8);
        menu.handleInput();
        assertEquals(4, menu.page);
        assertEquals(1, menu.choiceAt(2));
        assertSame(Res.getCard(26), menu.itemAt(1));
        // Cancel returns 3 and goes back to page 2 with the second skill still selected.
        assertEquals(3, poll(-7));
        assertEquals(2, menu.page);
        assertEquals(1, menu.selectedIndex);
    }

    @Test
    public void anAttackGoesStraightToTheTargets() {
        poll(8);
        menu.handleInput();
        assertEquals(4, menu.page);
        assertEquals(0, menu.choiceAt(menu.depth - 1));
        menu.move(-1);
        assertSame("b", menu.current);
    }
}
