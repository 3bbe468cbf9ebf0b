/*
 * Unit tests check Unit's gear, stat limits, timed flags, items, skills, attacks, queued commands
 * and paths, plus one Combat.calculate result. Before every test, setUp starts a new game through
 * Emu and sets the host state. The private helpers build a sturdy enemy and step a caster's tick
 * until its attack or skill resolves. Later assertions then read the damage that unit took.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class UnitTest {

    @Before
    public void setUp() throws Exception {
        Emu.newGame();
        Emu.host.state = 3;   // no item messages
    }

    @Test
    public void gearOnAndOffCancelsOutAndASecondPieceReplacesTheFirst() {
        Unit mage = new Unit(3, false);
        int cap = mage.getStat(2, 3);
        mage.equip(Res.getCard(13), true);
        assertEquals(cap + 20, mage.getStat(2, 3));
        // Filling the current value to the raised cap checks that taking the gear off pulls the
        // current value back to the old cap too.
        mage.changeStat(3, 0, cap + 20, true);
        mage.equip(Res.getCard(13), false);
        assertEquals(cap, mage.getStat(2, 3));
        assertEquals(cap, mage.getStat(3, 0));
        assertEquals(0, mage.equipped[2]);

        // Card 15 takes slot 0 from card 11. With only card 15 worn, the test expects stat (6,3)
        // at 0 and (8,3) at 12, and card 11's uses to stay 0.
        mage.equip(Res.getCard(11), true);
        mage.equip(Res.getCard(15), true);
        assertEquals(15, mage.equipped[0]);
        assertEquals(0, mage.getStat(6, 3));
        assertEquals(12, mage.getStat(8, 3));
        assertEquals(0, Res.getCard(11).uses);
    }

    @Test
    public void partyStatsAreCappedAndEnemyStatsAreNot() {
        Unit member = new Unit(1, false);
        Unit enemy = new Unit(11, true);
        // Both units get 5000 and the member also gets 500 at (0,0). Only the non-enemy is
        // clamped, to 999 and Config.maxLevel.
        member.changeStat(2, 0, 5000, true);
        enemy.changeStat(2, 0, 5000, true);
        member.changeStat(0, 0, 500, true);
        assertEquals(999, member.getStat(2, 0));
        assertEquals(5000, enemy.getStat(2, 0));
        assertEquals(Config.maxLevel, member.getStat(0, 0));
    }

    @Test
    public void timedStatesStepBackOrClear() {
        Unit unit = new Unit(1, false);
        // A negative flag moves toward zero with resetNegatives(false), here -3 to -2, and is
        // cleared by resetNegatives(true). Positive flag 20 keeps 2 through both calls.
        unit.flags[12] = -3;
        unit.flags[20] = 2;
        unit.resetNegatives(false);
        assertEquals(-2, unit.flags[12]);
        assertEquals(2, unit.flags[20]);
        unit.resetNegatives(true);
        assertEquals(0, unit.flags[12]);
        assertEquals(2, unit.flags[20]);
    }

    @Test
    public void itemsHealUpToTheCapAndOnlyReviveByType() {
        Unit unit = new Unit(1, false);
        // Card 1 lifts 100 to 120 but does nothing for a dead unit. Card 3 revives it at 40, and
        // card 5 leaves an enemy at 30 dead.
        unit.changeStat(3, 0, 100, true);
        unit.useItem(Res.getCard(1));
        assertEquals(120, unit.getStat(3, 0));
        unit.changeStat(3, 0, 0, true);
        unit.dead = true;
        unit.useItem(Res.getCard(1));
        assertTrue(unit.dead);
        assertEquals(0, unit.getStat(3, 0));
        unit.useItem(Res.getCard(3));
        assertFalse(unit.dead);
        assertEquals(40, unit.getStat(3, 0));
        Unit enemy = new Unit(12, true);
        enemy.changeStat(3, 0, 30, true);
        enemy.useItem(Res.getCard(5));
        assertTrue(enemy.dead);
    }

    /**
     * Both values start at 500, so the damage a target took is 500 minus its remaining (3,0).
     */
    private static Unit target() {
        Unit unit = new Unit(13, true);
        unit.changeStat(2, 3, 500, true);
        unit.changeStat(3, 0, 500, true);
        return unit;
    }

    /**
     * A null card means a plain attack. Each tick calls the update until it returns true, and 99
     * ticks without true fail the test.
     */
    private static void resolve(Unit caster, Vector targets, Card card) {
        for (caster.tick = 1; caster.tick < 100; caster.tick++) {
            if (card == null ? caster.updateAttack(targets) : caster.updateSkill(targets, card)) {
                return;
            }
        }
        throw new AssertionError("never resolved");
    }

    @Test
    public void skillDamageIsHalvedByFlag42AndDoubledByTheDamageBoost() {
        Unit mage = new Unit(3, false);
        Unit plain = target();
        Unit shielded = target();
        Unit boosted = target();
        shielded.flags[42] = 1;
        Vector targets = new Vector();
        targets.addElement(plain);
        targets.addElement(shielded);
        resolve(mage, targets, Res.getCard(25));
        // matk 20 + power 30 - mdef 10 / 2, and up to an eighth more
        int hit = 500 - plain.getStat(3, 0);
        // The spread of 45 to 50 comes from the randomness noted above.
        assertTrue(hit >= 45 && hit <= 50);
        // The flag-42 target must take no more than 25, half the top plain hit of 50.
        assertTrue(500 - shielded.getStat(3, 0) <= 25);
        assertEquals(45, mage.getStat(5, 0));
        Emu.host.damageBoost = true;
        try {
            targets.removeAllElements();
            targets.addElement(boosted);
            resolve(mage, targets, Res.getCard(25));
            // Boosted damage must reach at least 90, double the lowest plain hit of 45.
            assertTrue(500 - boosted.getStat(3, 0) >= 90);
        } finally {
            Emu.host.damageBoost = false;
        }
    }

    @Test
    public void aHitQueuesTheShakeThenTheDamageDisplay() {
        Unit fighter = new Unit(1, false);
        Unit enemy = target();
        Vector targets = new Vector();
        targets.addElement(enemy);
        resolve(fighter, targets, null);
        // The queue holds command 7, then command 4 carrying the (3,0) change, which is negative
        // for damage taken. After that, advance returns false because the queue is empty.
        assertTrue(enemy.advance());
        assertEquals(7, enemy.commandType);
        assertTrue(enemy.advance());
        assertEquals(4, enemy.commandType);
        assertEquals(enemy.getStat(3, 0) - 500, enemy.commandArg1);
        assertEquals(0, enemy.commandArg2);
        assertFalse(enemy.advance());
    }

    @Test
    public void anActionPicksItsTargetsAndQueuesMoveActionAndReturn() {
        UnitList list = new UnitList();
        Unit fighter = new Unit(1, false);
        Unit first = new Unit(12, true);
        Unit second = new Unit(12, true);
        Unit fallen = new Unit(12, true);
        fallen.dead = true;
        list.add(fighter);
        list.add(first);
        list.add(second);
        list.add(fallen);
        first.slot = 1;
        second.slot = 2;
        fallen.slot = 3;
        // Target -2 picks the two living enemies and skips the dead one. The queue then steps
        // through command 5 with 1, command 1, and command 5 with -1.
        fighter.doAction(1, list, -2, false, 0);
        assertEquals(2, fighter.targets.size());
        assertEquals(5, fighter.commandType);
        assertEquals(1, fighter.commandArg1);
        fighter.advance();
        assertEquals(1, fighter.commandType);
        fighter.advance();
        assertEquals(5, fighter.commandType);
        assertEquals(-1, fighter.commandArg1);
        // Target 2 picks only the unit whose slot is 2.
        fighter.doAction(2, list, 2, false, 25);
        assertEquals(1, fighter.targets.size());
        assertEquals(second, fighter.targets.elementAt(0));
    }

    @Test
    public void aPathKeepsUpToFourEvenlySpacedPoints() {
        Unit unit = new Unit(1, false);
        // The test expects four kept points, with point 1 at (2,1) and point 3 at the end, (8,4).
        unit.computePath(0, 0, 8, 4);
        assertEquals(4, unit.pathLength);
        assertEquals(2, unit.pathX[1]);
        assertEquals(1, unit.pathY[1]);
        assertEquals(8, unit.pathX[3]);
        assertEquals(4, unit.pathY[3]);
    }

    @Test
    public void combatNeverGoesBelowNothing() {
        Unit weak = new Unit(12, true);
        Unit strong = target();
        strong.changeStat(7, 0, 200, true);
        // With the (7,0) stat raised to 200 the result must be exactly 0, not negative. The second
        // call, with 10 as its last argument, must land between 32 and 36.
        assertEquals(0, Combat.calculate(Config.attackTables[0], strong, weak, 0));
        int hit = Combat.calculate(Config.attackTables[0], weak, new Unit(1, false), 10);
        assertTrue(hit >= 32 && hit <= 36);
    }
}
