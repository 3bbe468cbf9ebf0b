/*
 * Runs an in-game party screen for up to three units, with five tabs across the top: a status tab,
 * an equipment tab with four slots, two item lists, and a system menu. load loads sprites and
 * per-unit images, copies the first party members into slots, and builds the label lists.
 * After that, onKey moves between tabs and sets state, update feeds the active ActionMenu's input
 * result into that same state, and render paints whichever tab selectedTab names. drawText,
 * drawList and drawItem are the Listener callbacks the menu panels call while drawing; each
 * branches on state. One mainMenu and one filteredItems vector serve tabs 2, 3 and 4, so every tab
 * switch refills them before use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Screen that also acts as the Listener its menu panels call back into while they draw.
 */
public final class EquipmentScreen extends Screen implements Listener {
    /**
     * The value of state picks the input handling in update and onKey and the overlays in
     * render. STATE_TABS means plain tab navigation, with no menu reading input.
     */
    private static final int STATE_TABS = 0;
    private static final int STATE_GEAR_PICKER = 1;
    private static final int STATE_ITEM_LIST = 2;
    private static final int STATE_KEY_ITEM_LIST = 3;
    private static final int STATE_SYSTEM_MENU = 4;
    private static final int STATE_SHOP_PICK = 5;
    private static final int STATE_SAVE_SLOTS = 6;
    private static final int STATE_LOAD_SLOTS = 7;
    private static final int STATE_VOLUME = 8;
    private static final int STATE_APPLY_ITEM = 9;

    /**
     * The two number-font keys passed to Config.drawNumber. load registers both with 11 and dispose
     * releases both.
     */
    private static String[] resourceKeys = {
        "system_55", "system_56"
    };

    /**
     * Item kinds collected by Res.filterInto for tab 2. The same list is rebuilt with them after
     * an item is applied to a unit.
     */
    private static final short[] itemTypes = {0, 1, 2, 3, 31, 4, 5, 10, 11, 12, 13, 14};
    /**
     * The single kind listed on tab 3.
     */
    private static final short[] keyItemTypes = {30};
    /**
     * One kind per equipment column, indexed by selectedColumn. selectedColumn only wraps through
     * 0..3, so only the first four groups are ever used.
     */
    private static final short[][] gearTypes = {{10}, {11}, {12}, {13}, {14}};

    /**
     * Number of tabs drawn in the top strip. onKey wraps selectedTab over the same 0..4 range.
     */
    private static final int TAB_COUNT = 5;

    private static final int TAB_STATUS = 0;

    private static final int COLUMN_COUNT = 4;

    /**
     * For each slot, the first frame id from the unit's frame data. It forms the "system_4_<n>"
     * and "system_5_<n>" keys and the matching /system image paths.
     */
    private int[] portraitIds = new int[3];
    private String[] slotImageKeys = new String[3];
    private String[] slotIconKeys = new String[3];
    /**
     * Per slot, up to five skill entries packed from index 0. An id of -1 marks an unused entry
     * and keeps render from drawing it.
     */
    private String[][] skillImageKeys = new String[3][5];
    private int[][] skillIds = new int[3][5];
    private int[][] skillValues = new int[3][5];
    private Image backgroundImage;

    /**
     * min(3, number of party members). It bounds every loop over slots, slotImageKeys and
     * slotIconKeys.
     */
    private int slotCount;
    /**
     * labelProgress holds three slot labels for the save and load lists, and labelMain holds the
     * six system-menu options. wornItems holds the current unit's equipped cards, one per slot.
     * filteredItems is the shared list for tabs 2 and 3 and for the equipment picker.
     */
    private Vector labelProgress;
    private Vector labelMain;
    private Vector wornItems;
    private Vector filteredItems;
    /**
     * emptyItem stands in for an empty slot in wornItems. removeItem is put at index 0 of the
     * equipment picker, and update treats that index as unequip.
     */
    private Card emptyItem;
    private Card removeItem;

    /**
     * Incremented on every render call and passed to Config.drawCursor, so cursors animate at
     * the paint rate.
     */
    private int animFrame;
    private Sprite cursor;
    private Sprite footer;
    private Sprite[] sprites;
    /**
     * Cumulative y positions inside the 176x208 area: the tab strip, then the two panels below it,
     * then the footer row drawn with sprites[6].
     */
    private int[] rowOffsets;
    private Vector slots;
    private Unit currentUnit;

    /**
     * When set, update discards all pending keys and does nothing else, which freezes the screen.
     */
    public boolean busy = false;

    /**
     * itemMenu exists only while the equipment picker is open; it is created in onKey and set to
     * null when update closes it. mainMenu lives for the whole visit and has its items swapped per
     * tab.
     */
    private ActionMenu itemMenu;
    private ActionMenu mainMenu;

    /**
     * selectedTab is the tab, 0..4, and selectedIndex is the unit slot shown on tabs 0 and 1.
     * focusIndex is the unit targeted while applying an item, and selectedColumn is the equipment
     * column, 0..3.
     */
    private int selectedTab;
    private int selectedIndex;
    private int focusIndex;
    private int selectedColumn;

    /**
     * Set by the back action or by menu choices. update checks it before any state handling and
     * leaves through switchScreen(4, 0).
     */
    private boolean pendingBack = false;
    private int state;

    /**
     * The picker entry under the cursor. Tab 1 compares it with the card worn in the same column,
     * and it is null for the removal entry.
     */
    private Card selectedItem;
    /**
     * Chosen in update from the parity of the item's kind. When true, the item goes to every
     * party member and all unit cards show a cursor.
     */
    private boolean applyToAll = false;

    /**
     * Music track and loop count saved on entering the volume editor. They are played again when
     * the edit is cancelled or the volume is raised off zero.
     */
    private int savedTrack = -1;
    private int savedLoop = -1;

    /**
     * 0 routes the slot list to saveProgress and 1 routes it to loadProgress. It becomes -1 after
     * a successful save or load.
     */
    private int submenuMode = 0;

    public boolean draw(Graphics g) {
        return true;
    }

    /**
     * Everything runs inside one try block, so an exception part-way through leaves the later
     * fields unset and the screen without its initial state.
     */
    public void load() {
        try {
            // Only indices 0 and 3 to 13 are filled. render relies on 3 to 13 (tabs, tab
            // icons, value icons, panels and footer).
            this.sprites = new Sprite[20];
            Res.loadSprite("system_53", 2);
            Res.loadSprite("system_54", -5);
            Res.loadSprite("system_55", 11);
            Res.loadSprite("system_56", 11);
            Res.loadSprite("system_57", -3);
            Res.preload("system_58");
            Res.preload("system_59");
            Res.preload("system_60");
            Res.preload("system_61");
            Res.preload("system_62");
            Res.preload("system_63");
            Res.preload("system_64");
            Res.preload("system_65");
            Res.loadSprite("system_67", 3);
            Res.preload("system_68");
            Res.preload("system_69");
            // Sprite lookups come after the register and preload calls for the same keys.
            this.sprites[0] = Res.sprite("system_50");
            this.sprites[3] = Res.sprite("system_53");
            this.sprites[4] = Res.sprite("system_54");
            this.sprites[5] = Res.sprite("system_57");
            this.sprites[6] = Res.sprite("system_58");
            this.sprites[7] = Res.sprite("system_59");
            this.sprites[8] = Res.sprite("system_60");
            this.sprites[9] = Res.sprite("system_61");
            this.sprites[10] = Res.sprite("system_62");
            this.sprites[11] = Res.sprite("system_63");
            this.sprites[12] = Res.sprite("system_64");
            this.sprites[13] = Res.sprite("system_65");
            this.cursor = Res.sprite("system_9");
            this.footer = Res.sprite("system_69");
            // Each offset adds the height of the panel above it. For example, with tab height 20
            // and panel heights 80 and 100, the offsets are 0, 20, 100 and 200.
            this.rowOffsets = new int[4];
            this.rowOffsets[0] = 0;
            this.rowOffsets[1] = this.sprites[3].height();
            this.rowOffsets[2] = this.rowOffsets[1] + this.sprites[7].height();
            this.rowOffsets[3] = this.rowOffsets[2] + this.sprites[8].height();
            this.backgroundImage = Config.loadImage("/system/58_1.png");
            this.slots = new Vector();
            // Marks all 3x5 skill entries unused before any unit fills them.
            for (int k = 0; k < 3; k++) {
                for (int r = 0; r < 5; r++) {
                    this.skillIds[k][r] = -1;
                    this.skillValues[k][r] = -1;
                }
            }
            this.slotCount = 3;
            // With fewer than three party members, only that many slots exist. selectedIndex and
            // focusIndex then wrap within the smaller count.
            if (this.slotCount > this.owner.host.units.size()) {
                this.slotCount = this.owner.host.units.size();
            }
            for (int i = 0; i < this.slotCount; i++) {
                Unit unit = (Unit) this.owner.host.units.elementAt(i);
                this.slots.addElement(unit);
                UnitData ud = Res.getUnitData(unit.id);
                this.portraitIds[i] = ud.values[0];
                this.slotImageKeys[i] = new StringBuffer().append("system_4_").append(this.portraitIds[i]).toString();
                this.slotIconKeys[i] = new StringBuffer().append("system_5_").append(this.portraitIds[i]).toString();
                // Stores each loaded image under its per-slot key so Res.sprite can fetch it
                // later, and so dispose can release it by the same key.
                Res.put(Config.loadImage(new StringBuffer().append("/system/4_").append(this.portraitIds[i]).append(".png").toString()), this.slotImageKeys[i]);
                Res.put(Config.loadImage(new StringBuffer().append("/system/5_").append(this.portraitIds[i]).append(".png").toString()), this.slotIconKeys[i]);
                // Nonzero status values are packed into consecutive skill entries, so zeros leave
                // no gaps. For example, values {5, 0, 7} fill entries 0 and 1 from cards 5 and 7.
                // Only the first five values are examined.
                if (unit.statusValues != null) {
                    int sk = 0;
                    for (int si = 0; si < unit.statusValues.length && si < 5; si++) {
                        if (unit.statusValues[si] != 0) {
                            // The referenced card's effects[0] becomes the skill id, which
                            // also names its image. Its effects[2] becomes the value drawn
                            // negated on the status tab.
                            this.skillIds[i][sk] = Res.getCard(unit.statusValues[si]).effects[0];
                            this.skillValues[i][sk] = Res.getCard(unit.statusValues[si]).effects[2];
                            this.skillImageKeys[i][sk] = new StringBuffer().append("system_6_").append(this.skillIds[i][sk]).toString();
                            Res.put(Config.loadImage(new StringBuffer().append("/system/6_").append(this.skillIds[i][sk]).append(".png").toString()), this.skillImageKeys[i][sk]);
                            sk++;
                        }
                    }
                }
            }
            // Each visit starts on the status tab, with the first unit and the first equipment
            // column.
            this.selectedTab = TAB_STATUS;
            this.selectedIndex = 0;
            this.selectedColumn = 0;
            this.animFrame = 0;
            this.pendingBack = false;
            // Both placeholders have id 0 and no stats. Only their label is ever drawn.
            this.emptyItem = new Card(0, (byte) 0, "\u65e0\u88c5\u5907", "", 0, null, null);
            this.removeItem = new Card(0, (byte) 0, Config.messages[20], "", 0, null, null);

            this.wornItems = new Vector();
            this.filteredItems = new Vector();
            this.labelMain = new Vector();
            this.labelProgress = new Vector();
            // The order of these six labels is what update's STATE_SYSTEM_MENU switch uses: 0 back,
            // 1 help, 2 and 3 the slot lists, 4 the volume editor, 5 quit.
            Config.fillLabels(this.labelMain, new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", Config.messages[21], Config.messages[22], Config.messages[23], Config.messages[24]}, null, null);
            // Three slot labels. The chosen index plus one is passed to saveProgress or
            // loadProgress, so slots are numbered 1 to 3.
            Config.fillLabels(this.labelProgress, new String[]{"\u8fdb\u5ea6 1", "\u8fdb\u5ea6 2", "\u8fdb\u5ea6 3"}, null, null);
            // Starts inactive and without wrapping. Tab 4 sets the same flags again whenever it is
            // entered.
            this.mainMenu = new ActionMenu();
            this.mainMenu.active = false;
            this.mainMenu.wrapped = false;
            // Must run after slots is filled and wornItems exists, because it reads the slot and
            // refills wornItems.
            selectSlot(this.selectedIndex);
            this.state = STATE_TABS;
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases every key load registered or preloaded, then drops the large references.
     */
    public void dispose() {
        this.sprites = null;
        Res.release("system_53");
        Res.release("system_54");
        Res.release("system_55");
        Res.release("system_56");
        Res.release("system_57");
        Res.release("system_58");
        Res.release("system_59");
        Res.release("system_60");
        Res.release("system_61");
        Res.release("system_62");
        Res.release("system_63");
        Res.release("system_64");
        Res.release("system_65");
        Res.release("system_67");
        Res.release("system_68");
        Res.release("system_69");
        // Per-slot images exist only for the first slotCount slots.
        for (int i = 0; i < this.slotCount; i++) {
            Res.release(this.slotImageKeys[i]);
            Res.release(this.slotIconKeys[i]);
        }
        // Walks the whole 3x5 grid, not only the entries load filled.
        for (int i = 0; i < this.skillImageKeys.length; i++) {
            for (int j = 0; j < this.skillImageKeys[i].length; j++) {
                Res.release(this.skillImageKeys[i][j]);
            }
        }
        this.mainMenu = null;
        this.emptyItem = null;
        this.removeItem = null;
        this.backgroundImage = null;
    }

    /**
     * The whole frame sits in a try block, so a failed lookup ends that frame's drawing silently.
     */
    public void render(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            // Centres a 176x208 area on the 240x320 screen: (240-176)/2 = 32 and (320-208)/2 = 56.
            // All later coordinates are relative to that corner.
            g.translate(32, 56);
            this.animFrame++;
            for (int i = 0; i < TAB_COUNT; i++) {
                // Frame 1 of the tab sprite marks the selected tab and frame 0 the others. Tab i
                // sits at i * frameWidth, and its icon is frame i of sprites[4], inset by 5 and 3.
                if (this.selectedTab == i) {
                    this.sprites[3].drawFrame(g, 1, i * this.sprites[3].frameWidth(), this.rowOffsets[0]);
                } else {
                    this.sprites[3].drawFrame(g, 0, i * this.sprites[3].frameWidth(), this.rowOffsets[0]);
                }
                this.sprites[4].drawFrame(g, i, (i * this.sprites[3].frameWidth()) + 5, this.rowOffsets[0] + 3);
            }
            switch (this.selectedTab) {
                case 0:
                    this.sprites[7].draw(g, 0, this.rowOffsets[1]);
                    this.sprites[8].draw(g, 0, this.rowOffsets[2]);
                    // Status tab: three icon rows, 16 px apart starting 23 below the first panel,
                    // each combining a column-0 stat with a column-3 stat. Right-aligned numbers
                    // follow at x 143 and 149.
                    short hp = this.currentUnit.getStat(3, 0);
                    short mp = this.currentUnit.getStat(5, 0);
                    short maxHp = this.currentUnit.getStat(2, 3);
                    short maxMp = this.currentUnit.getStat(4, 3);
                    short exp = this.currentUnit.getStat(1, 0);
                    int expNeeded = Config.expForLevel(this.currentUnit.getStat(0, 0));
                    int barWidth = this.sprites[5].frameWidth();
                    this.sprites[5].drawPart(g, 0, 102, 23 + this.rowOffsets[1], Config.barLength(hp, maxHp, barWidth), -1);
                    this.sprites[5].drawPart(g, 1, 102, 39 + this.rowOffsets[1], Config.barLength(mp, maxMp, barWidth), -1);
                    this.sprites[5].drawPart(g, 2, 102, 55 + this.rowOffsets[1], Config.barLength(exp, expNeeded, barWidth), -1);
                    Config.drawNumber(g, resourceKeys[0], 149, 24 + this.rowOffsets[1], maxHp, true, true, 1, false);
                    Config.drawNumber(g, resourceKeys[0], 149, 40 + this.rowOffsets[1], maxMp, true, true, 1, false);
                    Config.drawNumber(g, resourceKeys[0], 143, 24 + this.rowOffsets[1], hp, true, false, 1, false);
                    Config.drawNumber(g, resourceKeys[0], 143, 40 + this.rowOffsets[1], mp, true, false, 1, false);
                    Config.drawNumber(g, resourceKeys[0], 162, this.rowOffsets[1] + 56, this.currentUnit.getStat(1, 0), true, false, 1, false);
                    Config.drawNumber(g, resourceKeys[1], 133, 8 + this.rowOffsets[1], this.currentUnit.getStat(0, 0), true, true, 1, false);
                    // The unit's small icon, fetched by the key built in load for the selected
                    // slot.
                    Sprite sprItem = Res.sprite(this.slotIconKeys[this.selectedIndex]);
                    if (this.sprites != null) {
                        sprItem.draw(g, 61, this.rowOffsets[1] + 3);
                    }
                    // Stats 6 to 9 are each shown as the sum of their column-3 and column-0
                    // values, in rows 18 px apart. The party's gold follows in the fifth row.
                    int attack = this.currentUnit.getStat(6, 3) + this.currentUnit.getStat(6, 0);
                    Config.drawNumber(g, resourceKeys[0], 77, this.rowOffsets[2] + 12, attack, true, false, 1, false);
                    int defence = this.currentUnit.getStat(7, 3) + this.currentUnit.getStat(7, 0);
                    Config.drawNumber(g, resourceKeys[0], 77, this.rowOffsets[2] + 30, defence, true, false, 1, false);
                    int magicAttack = this.currentUnit.getStat(8, 3) + this.currentUnit.getStat(8, 0);
                    Config.drawNumber(g, resourceKeys[0], 77, this.rowOffsets[2] + 48, magicAttack, true, false, 1, false);
                    int magicDefence = this.currentUnit.getStat(9, 3) + this.currentUnit.getStat(9, 0);
                    Config.drawNumber(g, resourceKeys[0], 77, this.rowOffsets[2] + 66, magicDefence, true, false, 1, false);
                    Config.drawNumber(g, resourceKeys[0], 77, this.rowOffsets[2] + 84, this.owner.host.gold, true, false, 1, false);
                    // Draws only the used skill entries, 18 px apart. Each value is shown negated,
                    // so a stored -12 appears as 12.
                    for (int i2 = 0; i2 < 5; i2++) {
                        if (this.skillIds[this.selectedIndex][i2] != -1) {
                            Sprite iconSkill = Res.sprite(this.skillImageKeys[this.selectedIndex][i2]);
                            iconSkill.draw(g, 89, this.rowOffsets[2] + 9 + (i2 * 18));
                            Config.drawNumber(g, resourceKeys[1], 170, this.rowOffsets[2] + 12 + (i2 * 18), -this.skillValues[this.selectedIndex][i2], true, false, 1, false);
                        }
                    }
                    break;
                // Equipment tab: stats 6 to 9 are drawn as a column-0 value at x 106 and a
                // column-3 value at x 134, in rows 16 px apart. stats[0..3] keep the column-0
                // values for the percentage bonuses computed below.
                case 1:
                    this.sprites[9].draw(g, 0, this.rowOffsets[1]);
                    this.sprites[10].draw(g, 0, this.rowOffsets[2]);
                    this.sprites[11].draw(g, 0, this.rowOffsets[2]);
                    this.sprites[12].draw(g, this.sprites[11].frameWidth(), this.rowOffsets[2]);
                    Sprite sprArrow = Res.sprite("system_67");
                    Sprite sprEquip = Res.sprite(this.slotIconKeys[this.selectedIndex]);
                    if (this.sprites != null) {
                        sprEquip.draw(g, 2, this.rowOffsets[2] + 1);
                    }
                    Config.drawNumber(g, resourceKeys[1], 63, this.rowOffsets[2] + 7, this.currentUnit.getStat(0, 0), true, true, 1, false);
                    int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                    stats[0] = this.currentUnit.getStat(6, 0);
                    Config.drawNumber(g, resourceKeys[0], 106, 8 + this.rowOffsets[1], stats[0], true, true, 1, false);
                    sprArrow.drawFrame(g, 2, 128, this.rowOffsets[1] + 8);
                    stats[4] = this.currentUnit.getStat(6, 3);
                    Config.drawNumber(g, resourceKeys[0], 134, 8 + this.rowOffsets[1], stats[4], true, true, 1, false);
                    stats[1] = this.currentUnit.getStat(7, 0);
                    Config.drawNumber(g, resourceKeys[0], 106, 24 + this.rowOffsets[1], stats[1], true, true, 1, false);
                    sprArrow.drawFrame(g, 2, 128, this.rowOffsets[1] + 24);
                    stats[5] = this.currentUnit.getStat(7, 3);
                    Config.drawNumber(g, resourceKeys[0], 134, 24 + this.rowOffsets[1], stats[5], true, true, 1, false);
                    stats[2] = this.currentUnit.getStat(8, 0);
                    Config.drawNumber(g, resourceKeys[0], 106, 40 + this.rowOffsets[1], stats[2], true, true, 1, false);
                    sprArrow.drawFrame(g, 2, 128, this.rowOffsets[1] + 40);
                    stats[6] = this.currentUnit.getStat(8, 3);
                    Config.drawNumber(g, resourceKeys[0], 134, 40 + this.rowOffsets[1], stats[6], true, true, 1, false);
                    stats[3] = this.currentUnit.getStat(9, 0);
                    Config.drawNumber(g, resourceKeys[0], 106, 56 + this.rowOffsets[1], stats[3], true, true, 1, false);
                    sprArrow.drawFrame(g, 2, 128, this.rowOffsets[1] + 56);
                    stats[7] = this.currentUnit.getStat(9, 3);
                    Config.drawNumber(g, resourceKeys[0], 134, 56 + this.rowOffsets[1], stats[7], true, true, 1, false);
                    // Compare the highlighted item's bonuses against the item currently worn in that slot
                    try {
                        if (this.selectedItem != null) {
                            // A card's effects has two leading entries, then triples of
                            // (code, amount, mode). A length of 8 gives (8-2)/3 = 2 triples,
                            // starting at indices 2 and 5.
                            int newCount = (this.selectedItem.effects.length - 2) / 3;
                            int[] newBonus = {0, 0, 0, 0};
                            int[] oldBonus = {0, 0, 0, 0};
                            int bonusIdx = 0;
                            for (int ci = 0; ci < newCount && bonusIdx < 4; ci++) {
                                short code = this.selectedItem.effects[2 + (ci * 3)];
                                int amount = this.selectedItem.effects[3 + (ci * 3)];
                                // Mode 2 turns the amount into a percentage of the unit's column-0
                                // value. For example, a base of 120 and an amount of 25 give
                                // 120*25/100 = 30.
                                if (this.selectedItem.effects[4 + (ci * 3)] == 2 && code >= 6 && code <= 9) {
                                    amount = (stats[code - 6] * amount) / 100;
                                }
                                // Only codes 6 to 9 count, and a later triple with the same code
                                // overwrites an earlier one. bonusIdx stops the scan after four
                                // counted triples.
                                if (code >= 6 && code <= 9) {
                                    newBonus[code - 6] = amount;
                                    bonusIdx++;
                                }
                            }
                            Card currentItem = null;
                            // Equipment kinds 10 to 13 map to equipped slots 0 to 3. A positive
                            // entry is the id of the card worn there, and 0 leaves oldBonus at
                            // zeros.
                            if (this.currentUnit.equipped[this.selectedItem.type - 10] > 0) {
                                currentItem = Res.getCard(this.currentUnit.equipped[this.selectedItem.type - 10]);
                            }
                            bonusIdx = 0;
                            if (currentItem != null) {
                                int oldCount = (currentItem.effects.length - 2) / 3;
                                for (int ci2 = 0; ci2 < oldCount && bonusIdx < 4; ci2++) {
                                    short code2 = currentItem.effects[2 + (ci2 * 3)];
                                    int amount2 = currentItem.effects[3 + (ci2 * 3)];
                                    if (currentItem.effects[4 + (ci2 * 3)] == 2 && code2 >= 6 && code2 <= 9) {
                                        amount2 = (stats[code2 - 6] * amount2) / 100;
                                    }
                                    if (code2 >= 6 && code2 <= 9) {
                                        oldBonus[code2 - 6] = amount2;
                                        bonusIdx++;
                                    }
                                }
                            }
                            // For each stat, arrow frame 0 shows the new bonus is larger and frame
                            // 1 that it is not. The absolute difference is drawn beside it, and
                            // equal values draw nothing. For example, new 30 against old 45 gives
                            // frame 1 and 15.
                            for (int i3 = 0; i3 < 4; i3++) {
                                boolean positive = newBonus[i3] > oldBonus[i3];
                                int diff = Math.abs(newBonus[i3] - oldBonus[i3]);
                                if (diff != 0) {
                                    sprArrow.drawFrame(g, positive ? 0 : 1, 150, this.rowOffsets[1] + 8 + (i3 << 4));
                                    Config.drawNumber(g, resourceKeys[0], 156, this.rowOffsets[1] + 8 + (i3 << 4), diff, false, true, 1, false);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // The four worn cards are listed at y 91, 116, 141 and 166, 25 px apart,
                    // starting three pixels below the cursor base.
                    int textRowH = 20;
                    int itemSpacing = 25;
                    int itemTop = 91;
                    g.setColor(255, 255, 255);
                    for (int i4 = 0; i4 < 4; i4++) {
                        Card equipped = (Card) this.wornItems.elementAt(i4);
                        Screen.drawText(g, equipped.label, 95, itemTop + (i4 * itemSpacing), textRowH);
                    }
                    // Centres the cursor in the selected row. For example, with a cursor height of
                    // 9 and column 2, y = 88 + 50 + (25-9)/2 = 146.
                    int itemCursorY = 88 + (this.selectedColumn * itemSpacing) + ((itemSpacing - this.cursor.height()) / 2);
                    Config.drawCursor(g, this.cursor, this.animFrame, 80, itemCursorY);
                    // The picker overlay appears only while update is routing input to itemMenu,
                    // the only time itemMenu is non-null.
                    if (this.state == STATE_GEAR_PICKER) {
                        this.itemMenu.drawFrame(this, g, 4, 1, 109, 60, 78);
                    }
                    break;
                // Tabs 2 and 3 share the list panel. Its entries and description come back through
                // drawList, drawItem and drawText.
                case 2:
                case 3:
                    this.sprites[13].draw(g, 0, this.rowOffsets[1]);
                    this.sprites[10].draw(g, 0, this.rowOffsets[2]);
                    int panelTop = 5;
                    int panelH = 90;
                    this.mainMenu.drawFrame(this, g, 5, 4, panelTop + this.rowOffsets[2], 168, panelH);
                    switch (this.state) {
                        // While a unit is being chosen, a row of unit cards is centred over the
                        // list. For example, three cards 50 px wide start at x (176-150)/2 = 13.
                        // Each card shows four stats, with a cursor on the focused unit or on all
                        // units when applyToAll is set.
                        case STATE_APPLY_ITEM:
                            Sprite sprBlock = Res.sprite(this.slotImageKeys[0]);
                            Sprite sprIcon = Res.sprite("system_68");
                            int iconStartX = (176 - (this.slotCount * sprBlock.frameWidth())) / 2;
                            int iconFooterX = (176 - this.footer.frameWidth()) / 2;
                            int iconY = (208 - sprBlock.height() - this.footer.height()) / 2;
                            int iconOffsetY = sprBlock.height() - sprIcon.height();
                            for (int i5 = 0; i5 < this.slotCount; i5++) {
                                Res.sprite(this.slotImageKeys[i5]).draw(g, iconStartX + (i5 * sprBlock.frameWidth()), iconY);
                                sprIcon.draw(g, iconStartX + (i5 * sprBlock.frameWidth()), iconY + iconOffsetY);
                                Unit unit = (Unit) this.slots.elementAt(i5);
                                short unitHp = unit.getStat(3, 0);
                                short unitMp = unit.getStat(5, 0);
                                short unitMaxHp = unit.getStat(2, 3);
                                short unitMaxMp = unit.getStat(4, 3);
                                Config.drawNumber(g, resourceKeys[0], (iconStartX + (i5 * sprBlock.frameWidth())) + 35, iconY + iconOffsetY + 1, unitMaxHp, true, true, 1, false);
                                Config.drawNumber(g, resourceKeys[0], (iconStartX + (i5 * sprBlock.frameWidth())) + 35, iconY + iconOffsetY + 8, unitMaxMp, true, true, 1, false);
                                Config.drawNumber(g, resourceKeys[0], (iconStartX + (i5 * sprBlock.frameWidth())) + 29, iconY + iconOffsetY + 1, unitHp, true, false, 1, false);
                                Config.drawNumber(g, resourceKeys[0], (iconStartX + (i5 * sprBlock.frameWidth())) + 29, iconY + iconOffsetY + 8, unitMp, true, false, 1, false);
                                if (i5 == this.focusIndex || this.applyToAll) {
                                    Config.drawCursor(g, this.cursor, this.animFrame, (iconStartX + (i5 * sprBlock.frameWidth())) - 4, iconY + (sprBlock.height() / 2));
                                }
                            }
                            this.footer.draw(g, iconFooterX, sprBlock.height() + iconY);
                            break;
                    }
                    break;
                // The system menu fills the space between the tab strip and the footer. Its height
                // is 208 minus both strips, and it is placed at tab height + (208 - panelH2)/2.
                case 4:
                    int tabHeight = this.sprites[3].height();
                    int panelH2 = 208 - this.sprites[3].height() - this.sprites[6].height();
                    this.mainMenu.drawFrame(this, g, -1, 0, tabHeight + ((208 - panelH2) / 2), 176, panelH2);
                    switch (this.state) {
                        // Resets translation to the origin so Config.drawVolume acts in screen
                        // coordinates, then restores the 32,56 offset that later drawing and the
                        // final reset expect.
                        case STATE_VOLUME:
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            Config.drawVolume(g);
                            g.translate(32, 56);
                            break;
                    }
                    break;
            }
            // Tabs 0 and 1 both show the selected unit's large image at the top left of the first
            // panel.
            switch (this.selectedTab) {
                case 0:
                case 1:
                    Sprite sprItem2 = Res.sprite(this.slotImageKeys[this.selectedIndex]);
                    if (sprItem2 != null) {
                        sprItem2.draw(g, 2, this.rowOffsets[1] + 3);
                    }
                    break;
            }
            this.sprites[6].draw(g, 0, this.rowOffsets[3]);
            // The background image is drawn into the footer row only in states without an open
            // list. It is centred horizontally and vertically there, and anchor 20 is TOP|LEFT.
            if (this.state == STATE_TABS || this.state == STATE_GEAR_PICKER || this.state == STATE_APPLY_ITEM) {
                g.setClip(0, 0, 176, 208);
                g.drawImage(this.backgroundImage, (176 - this.backgroundImage.getWidth()) / 2, this.rowOffsets[3] + ((this.sprites[6].height() - this.backgroundImage.getHeight()) / 2), 20);
            }
            // Subtracting the current translation restores the origin whatever offsets were
            // applied above.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 320);
        } catch (Exception ignored) {
        }
    }

    /**
     * Input is ignored until the script engine is idle. pendingBack is handled before the
     * state switch, so a back request wins over any open menu.
     */
    public void update() {
        if (!this.owner.host.isIdle()) {
            return;
        }
        if (this.busy) {
            KeyState.clearKeys();
            return;
        }
        if (this.pendingBack) {
            this.pendingBack = false;
            this.owner.host.switchScreen(4, 0);
            return;
        }
        switch (this.state) {
            case STATE_TABS:
                return;
            case STATE_GEAR_PICKER: {
                int result;
                // The picker reports 1 when its cursor moves, which refreshes the comparison
                // preview. It reports 2 to confirm and 3 to close.
                switch (result = this.itemMenu.handleInput()) {
                    case 1:
                        // Entry 0 is the "remove" placeholder, so nothing is previewed
                        if (this.itemMenu.selectedIndex == 0) {
                            this.selectedItem = null;
                            break;
                        }
                        this.selectedItem = (Card) this.itemMenu.items.elementAt(this.itemMenu.selectedIndex);
                        break;
                    case 2: {
                        Unit unit = (Unit) this.slots.elementAt(this.selectedIndex);
                        // Index 0 is the removal entry, so equip gets the card now worn in the
                        // selected column with false. Any other index equips the previewed card
                        // with true.
                        if (this.itemMenu.selectedIndex > 0) {
                            unit.equip(this.selectedItem, true);
                        } else {
                            unit.equip(Res.getCard(unit.equipped[this.selectedColumn]), false);
                        }
                        // Refreshes the worn-card list, then forces result 3 so the picker closes
                        // in this same update.
                        fillItems(this.wornItems, unit, 0);
                        result = 3;
                        KeyState.clearKeys();
                        break;
                    }
                    default:
                        break;
                }
                if (result == 3) {
                    this.itemMenu = null;
                    this.selectedItem = null;
                    this.state = STATE_TABS;
                }
                return;
            }
            // On confirm, kinds of 4 or more other than 31 are refused with a message and the list
            // stays open. Accepted items move to unit selection, with odd kinds applied to
            // everyone: kind 3 and kind 31 set applyToAll, kind 2 clears it.
            case STATE_ITEM_LIST: {
                int result = this.mainMenu.handleInput();
                if (result == 2) {
                    Card item;
                    if ((item = (Card) this.mainMenu.current).type >= 4 && item.type != 31) {
                        this.owner.host.showMessage(-1, Config.messages[11], null, true);
                        return;
                    }
                    if (item.type % 2 > 0) {
                        this.applyToAll = true;
                    } else {
                        this.applyToAll = false;
                    }
                    this.state = STATE_APPLY_ITEM;
                }
                return;
            }
            // Tab 3 only scrolls. A confirm here starts no action.
            case STATE_KEY_ITEM_LIST:
                this.mainMenu.handleInput();
                return;
            // Result 3 and entry 0 both leave the screen through pendingBack. Entries 2 and 3 swap
            // in the three slot labels, with submenuMode choosing save or load.
            case STATE_SYSTEM_MENU: {
                int result;
                if ((result = this.mainMenu.handleInput()) == 3) {
                    this.pendingBack = true;
                }
                if (result == 2) {
                    switch (this.mainMenu.selectedIndex) {
                        case 0:
                            this.pendingBack = true;
                            return;
                        case 1:
                            this.owner.openDialog(true);
                            return;
                        case 2:
                            this.submenuMode = 0;
                            this.mainMenu.setItems(this.labelProgress);
                            this.state = STATE_SAVE_SLOTS;
                            return;
                        case 3:
                            this.submenuMode = 1;
                            this.mainMenu.setItems(this.labelProgress);
                            this.state = STATE_LOAD_SLOTS;
                            return;
                        case 4:
                            // Saves the track, loop count and volume so the volume editor can
                            // return to them on cancel.
                            this.savedTrack = this.owner.music.track;
                            this.savedLoop = this.owner.music.loopCount;
                            Config.savedVolume = Config.volume;
                            this.state = STATE_VOLUME;
                            return;
                        case 5:
                            this.owner.quit();
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case STATE_SHOP_PICK:
                return;
            // Result 3 returns to the six main labels. A confirm passes the chosen slot plus one.
            case STATE_SAVE_SLOTS:
            case STATE_LOAD_SLOTS: {
                int result;
                if ((result = this.mainMenu.handleInput()) == 3) {
                    KeyState.clearKeys();
                    this.mainMenu.setItems(this.labelMain);
                    this.state = STATE_SYSTEM_MENU;
                    return;
                }
                if (result == 2) {
                    if (this.submenuMode == 0) {
                        // A successful save shows a message and goes back to the main list. A
                        // failed one shows another message and keeps the slot list open for a
                        // retry.
                        if (this.owner.host.saveProgress(this.mainMenu.selectedIndex + 1, false)) {
                            this.owner.host.showMessage(-1, Config.messages[26], null, true);
                            this.submenuMode = -1;
                            KeyState.clearKeys();
                            this.mainMenu.setItems(this.labelMain);
                            this.state = STATE_SYSTEM_MENU;
                            return;
                        }
                        this.owner.host.showMessage(-1, Config.messages[27], null, true);
                        return;
                    }
                    if (this.submenuMode == 1) {
                        KeyState.clearKeys();
                        // Keys are cleared before loading. A failed load shows a message and keeps
                        // the list. A successful one only marks submenuMode -1 and leaves state
                        // unchanged.
                        if (!this.owner.host.loadProgress(this.mainMenu.selectedIndex + 1)) {
                            this.owner.host.showMessage(-1, Config.messages[25], null, true);
                            return;
                        }
                        this.submenuMode = -1;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Tab navigation works only in STATE_TABS, STATE_ITEM_LIST, STATE_KEY_ITEM_LIST and
     * STATE_SYSTEM_MENU. Every other state keeps keys for its own menu or editor.
     */
    public void onKey(int key) {
        if (!this.owner.host.isIdle()) {
            return;
        }
        int action = toAction(key);
        boolean moved = false;
        if (this.state != STATE_VOLUME
                && this.state != STATE_LOAD_SLOTS && this.state != STATE_SAVE_SLOTS
                && this.state != STATE_SHOP_PICK && this.state != STATE_APPLY_ITEM && this.state != STATE_GEAR_PICKER) {
            switch (action) {
                // Action -7 requests leaving. LEFT and RIGHT step the tab back and forward and
                // wrap over 0..4, so from tab 0 one step back lands on tab 4.
                case -7:
                    this.pendingBack = true;
                    moved = true;
                    break;
                case Canvas.LEFT:
                    this.selectedTab--;
                    if (this.selectedTab < 0) {
                        this.selectedTab = TAB_COUNT - 1;
                    }
                    moved = true;
                    break;
                case Canvas.RIGHT:
                    this.selectedTab++;
                    if (this.selectedTab > TAB_COUNT - 1) {
                        this.selectedTab = 0;
                    }
                    moved = true;
                    break;
            }
        }
        // Entering tab 2, 3 or 4 refills mainMenu and sets the matching state. The back action
        // also sets moved, so the current tab's list is rebuilt once before update leaves the
        // screen.
        if (moved) {
            switch (this.selectedTab) {
                case 2:
                    this.filteredItems.removeAllElements();
                    Res.filterInto(itemTypes, this.filteredItems, 0);
                    this.mainMenu.setItems(this.filteredItems);
                    this.state = STATE_ITEM_LIST;
                    break;
                case 3:
                    this.filteredItems.removeAllElements();
                    Res.filterInto(keyItemTypes, this.filteredItems, 0);
                    this.mainMenu.setItems(this.filteredItems);
                    this.state = STATE_KEY_ITEM_LIST;
                    break;
                case 4:
                    this.mainMenu.setItems(this.labelMain);
                    this.mainMenu.wrapped = false;
                    this.mainMenu.active = false;
                    this.state = STATE_SYSTEM_MENU;
                    break;
            }
        }
        // This switch sees the state as the previous block left it, so moving from tab 2, 3 or 4
        // to tab 0 or 1 falls into the cases below that return to STATE_TABS.
        switch (this.state) {
            case STATE_TABS:
                switch (this.selectedTab) {
                    case 0:
                    case 1:
                        // The 0 key cycles the unit slot. With two slots it goes 0, 1, 0, and
                        // selectSlot reloads the shown unit and its worn list.
                        if (key == Canvas.KEY_NUM0) {
                            this.selectedIndex++;
                            if (this.selectedIndex > this.slotCount - 1) {
                                this.selectedIndex = 0;
                            }
                            selectSlot(this.selectedIndex);
                        }
                        if (this.selectedTab == 1) {
                            switch (action) {
                                // UP and DOWN move the equipment column and wrap over 0..3.
                                case Canvas.UP:
                                    this.selectedColumn--;
                                    if (this.selectedColumn < 0) {
                                        this.selectedColumn = COLUMN_COUNT - 1;
                                        return;
                                    }
                                    break;
                                case Canvas.DOWN:
                                    this.selectedColumn++;
                                    if (this.selectedColumn > COLUMN_COUNT - 1) {
                                        this.selectedColumn = 0;
                                        return;
                                    }
                                    break;
                                // FIRE opens the picker with the cards of the column's kind,
                                // filtered for the selected unit.
                                case Canvas.FIRE:
                                    KeyState.clearKeys();
                                    this.filteredItems.removeAllElements();
                                    Res.filterInto(gearTypes[this.selectedColumn], this.filteredItems, 0);
                                    Unit selectedUnit = (Unit) this.slots.elementAt(this.selectedIndex);
                                    // Drop items meant for another rank and items already used up
                                    for (int i = 0; i < this.filteredItems.size(); i++) {
                                        Card itemCard = (Card) this.filteredItems.elementAt(i);
                                        short rankLimit = itemCard.effects[1];
                                        boolean unusable = (rankLimit != 0 && rankLimit != selectedUnit.rank) || itemCard.count == itemCard.uses;
                                        if (unusable) {
                                            this.filteredItems.removeElementAt(i--);
                                        }
                                    }
                                    // Putting removeItem first makes picker index 0 the removal
                                    // entry that update checks for.
                                    this.filteredItems.insertElementAt(this.removeItem, 0);
                                    this.itemMenu = null;
                                    // A fresh panel each time, so the cursor always starts at the
                                    // top of the new list.
                                    this.itemMenu = new ActionMenu();
                                    this.itemMenu.sortable = true;
                                    this.itemMenu.setItems(this.filteredItems);
                                    this.itemMenu.wrapped = false;
                                    this.state = STATE_GEAR_PICKER;
                                    break;
                            }
                        }
                        break;
                }
                return;
            case STATE_GEAR_PICKER:
                return;
            case STATE_ITEM_LIST:
            case STATE_KEY_ITEM_LIST:
                // Runs only when onKey has just moved to tab 0 or 1. It clears the shared list and
                // returns to plain navigation.
                if (this.selectedTab != 2 && this.selectedTab != 3) {
                    this.filteredItems.removeAllElements();
                    this.state = STATE_TABS;
                    return;
                }
                break;
            case STATE_SYSTEM_MENU:
                if (this.selectedTab != 4) {
                    this.state = STATE_TABS;
                    return;
                }
                break;
            case STATE_SHOP_PICK:
                return;
            // Volume editor: Config.volume stays within 0..9 and the music is always set to
            // volume * 10.
            case STATE_VOLUME:
                switch (action) {
                    // Cancel restores the saved volume; for example, a saved 3 sets the music to
                    // 30. Muted music with a positive saved volume is unmuted and played again,
                    // and a volume of 0 mutes and stops it.
                    case -7:
                        Config.volume = Config.savedVolume;
                        this.owner.music.setVolume(Config.savedVolume * 10);
                        if (this.owner.music.isMuted() && Config.savedVolume > 0) {
                            this.owner.music.setMuted(false);
                            this.owner.music.play(this.savedTrack, this.savedLoop);
                        } else if (Config.volume <= 0) {
                            this.owner.music.setMuted(true);
                            this.owner.music.stop();
                        }
                        KeyState.clearKeys();
                        this.state = STATE_SYSTEM_MENU;
                        break;
                    // Confirm passes 0 to Config.applyVolume when the volume is 0 or below, and 1
                    // otherwise, then returns to the system menu.
                    case -6:
                    case Canvas.FIRE:
                        if (Config.volume <= 0) {
                            Config.applyVolume(true, this.owner, 0);
                        } else {
                            Config.applyVolume(true, this.owner, 1);
                        }
                        KeyState.clearKeys();
                        this.state = STATE_SYSTEM_MENU;
                        return;
                    // Lowering to 0 mutes and stops the music if it was playing.
                    case Canvas.LEFT:
                        if (Config.volume > 0) {
                            Config.volume--;
                            this.owner.music.setVolume(Config.volume * 10);
                        }
                        if (Config.volume <= 0 && !this.owner.music.isMuted()) {
                            this.owner.music.setMuted(true);
                            this.owner.music.stop();
                            return;
                        }
                        break;
                    // Raising unmutes muted music and plays the saved track again.
                    case Canvas.RIGHT:
                        if (Config.volume < 9) {
                            Config.volume++;
                            this.owner.music.setVolume(Config.volume * 10);
                        }
                        if (this.owner.music.isMuted()) {
                            this.owner.music.setMuted(false);
                            this.owner.music.play(this.savedTrack, this.savedLoop);
                            return;
                        }
                        break;
                }
                return;
            // Actions that move focus, and unhandled actions, break out of the switch and keep
            // unit selection open. Only -7 and a completed FIRE reach the line that returns to
            // STATE_ITEM_LIST.
            case STATE_APPLY_ITEM:
                if (action != -7) {
                    // The 0 key or RIGHT moves focus forward and LEFT moves it back, both
                    // wrapping within slotCount.
                    if (key == Canvas.KEY_NUM0 || action == Canvas.RIGHT) {
                        this.focusIndex++;
                        if (this.focusIndex > this.slotCount - 1) {
                            this.focusIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (action == Canvas.LEFT) {
                        this.focusIndex--;
                        if (this.focusIndex < 0) {
                            this.focusIndex = this.slotCount - 1;
                            return;
                        }
                        break;
                    }
                    if (action != Canvas.FIRE) {
                        break;
                    }
                    // The item is applied to every party member when applyToAll is set, otherwise
                    // to the party member at focusIndex.
                    Card item = (Card) this.mainMenu.current;
                    if (this.applyToAll) {
                        for (int i = 0; i < this.owner.host.units.size(); i++) {
                            ((Unit) this.owner.host.units.elementAt(i)).useItem(item);
                        }
                    } else {
                        ((Unit) this.owner.host.units.elementAt(this.focusIndex)).useItem(item);
                    }
                    Res.adjustCard(item.id, -1);
                    // Rebuilds tab 2's list from the same kinds after the item is used.
                    if (this.filteredItems != null) {
                        Res.filterInto(itemTypes, this.filteredItems, 0);
                        this.mainMenu.setItems(this.filteredItems);
                    }
                }
                KeyState.clearKeys();
                this.state = STATE_ITEM_LIST;
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Fills one entry per Config.equipSlots slot, using emptyItem where a slot is 0 or less.
     * Each entry's page is set to 0 before it is added.
     */
    private void fillItems(Vector vector, Unit unit, int cat) {
        vector.removeAllElements();
        for (int i = 0; i < Config.equipSlots; i++) {
            Card menuItem = this.emptyItem;
            if (unit.equipped[i] > 0) {
                menuItem = Res.getCard(unit.equipped[i]);
            }
            menuItem.page = 0;
            vector.addElement(menuItem);
        }
    }

    /**
     * Reads the selectedIndex field rather than its argument, so callers set that field first. It
     * also refreshes wornItems through fillItems.
     */
    private void selectSlot(int index) {
        this.currentUnit = (Unit) this.slots.elementAt(this.selectedIndex);
        fillItems(this.wornItems, this.currentUnit, 0);
    }

    /**
     * In the item lists, draws the description in white, character by character, starting below
     * the first panel. It returns true to report that the text was handled, and false in states
     * with no description area.
     */
    public boolean drawText(Graphics g, String str) {
        int drawY;
        switch (this.state) {
            case STATE_GEAR_PICKER:
                return true;
            case STATE_ITEM_LIST:
            case STATE_KEY_ITEM_LIST:
            case STATE_APPLY_ITEM:
                drawY = this.rowOffsets[1] + 5;
                int lineHeight = 19;
                g.setColor(Config.accentColor);
                int drawX = 0;
                int yOff = 0;
                if (str != null) {
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < str.length(); i++) {
                        char charAt = str.charAt(i);
                        Config.drawChar(g, charAt, drawX + 4, drawY + 4 + yOff, true);
                        drawX += Config.charWidth(charAt);
                        // Wrap before the next character would pass the text area
                        if ((i + 1 < str.length() ? Config.charWidth(str.charAt(i + 1)) : 0) + drawX + 4 > 172) {
                            drawX = 0;
                            yOff += lineHeight;
                        }
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Sends entry and cursor drawing to the panel that owns the current state, with 78 as the
     * picker's extra argument. The volume editor returns true but draws no entries.
     */
    public boolean drawList(Graphics g, Vector itemList) {
        switch (this.state) {
            case STATE_GEAR_PICKER:
                this.itemMenu.drawEntries(this, g, itemList, this.itemMenu.selectedIndex, this.itemMenu.cursorOffset, 78);
                this.itemMenu.drawCursor(g, this.itemMenu.selectedIndex, this.itemMenu.cursorOffset, 78, -1, 4, 0);
                return true;
            case STATE_ITEM_LIST:
            case STATE_KEY_ITEM_LIST:
            case STATE_APPLY_ITEM:
                this.mainMenu.drawEntries(this, g, itemList, this.mainMenu.selectedIndex, this.mainMenu.cursorOffset, -1);
                this.mainMenu.drawCursor(g, this.mainMenu.selectedIndex, this.mainMenu.cursorOffset, -1, -1, 4, 0);
                return true;
            case STATE_SYSTEM_MENU:
            case STATE_SAVE_SLOTS:
            case STATE_LOAD_SLOTS:
                this.mainMenu.drawEntries(this, g, itemList, this.mainMenu.selectedIndex, this.mainMenu.cursorOffset, -1);
                this.mainMenu.drawCursor(g, this.mainMenu.selectedIndex, this.mainMenu.cursorOffset, -1, -1, 4, 0);
                return true;
            case STATE_VOLUME:
                return true;
        }
        return false;
    }

    /**
     * The picker resets the clip to the full screen before drawing a card. It relies on every
     * picker entry being a Card, including the removal entry.
     */
    public boolean drawItem(Graphics g, int index, Object obj, int x, int y) {
        Card menuItem = null;
        switch (this.state) {
            case STATE_GEAR_PICKER:
                if (obj instanceof Card) {
                    menuItem = (Card) obj;
                }
                g.setClip(0, 0, 240, 320);
                this.itemMenu.drawEntry(g, menuItem, menuItem.label, x, y, -1, false);
                return true;
            case STATE_ITEM_LIST:
            case STATE_KEY_ITEM_LIST:
                Card menuItem2 = (Card) obj;
                // List entries show their count as a number, with values of 0 or below shown as
                // 1. It is placed at x 164 - panel width and y + 3, since 7/2 is 3 in integer
                // division.
                byte shownCount = menuItem2.count;
                if (shownCount <= 0) {
                    shownCount = 1;
                }
                this.mainMenu.drawEntry(g, menuItem2, menuItem2.label, x, y, 150);
                Config.drawNumber(g, "system_11", 164 - this.mainMenu.valueWidth(), y + (7 / 2), shownCount, false, false);
                return true;
        }
        return false;
    }
}
