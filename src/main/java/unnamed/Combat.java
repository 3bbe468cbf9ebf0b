package unnamed;

final class Combat {

    /**
     * Damage of attacker on target by a table of {attack stat, defence stat, attack percent,
     * defence percent}: the attack share plus power less the defence share, with up to an eighth
     * more at random, and never below 0. A stat counts its base and its bonus field.
     */
    static int calculate(int[] table, Unit target, Unit attacker, int power) {
        int attack = attacker.getStat(table[0], 0) + attacker.getStat(table[0], 3);
        int defence = target.getStat(table[1], 0) + target.getStat(table[1], 3);
        int damage = attack * table[2] / 100 + power - defence * table[3] / 100;
        if (damage <= 0) {
            return 0;
        }
        return damage + Config.random(damage / 8 + 1);
    }
}
