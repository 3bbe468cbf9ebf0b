/*
 * Runs one turn-based battle between units that are aiControlled and units that are not, on a
 * fixed 240x320 screen. Every unit is passed to addUnit before load runs. load then places each
 * side in its column, draws the static footer into the scene's first buffer and starts the battle
 * track. Each update either advances the SMS restore sequence, picks the next unit to act, reads
 * menu input for a waiting player unit, or steps every unit's queued animation commands. Once one
 * side has no active units, it queues the reward or loss commands once. render draws the buffer,
 * units, menu and effects, and dispose releases everything and resumes the earlier music.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 战斗界面
 */
public final class BattleScreen extends Screen implements Listener
{
    /**
     * 地图编号
     */
    public int mapId = 0;

    /**
     * 地图名称
     */
    public String mapName;

    /**
     * 地图图片
     */
    private Sprite mapImage;

    /**
     * 地图数据
     */
    private byte[] tiles = null;

    /**
     * 地图宽度
     */
    private int width;

    /**
     * 地图高度
     */
    private int height;

    /**
     * 需要重绘标志
     */
    private boolean needsRedraw = false;

    /**
     * 脚注位置
     */
    private int footerY;
    /**
     * Holds data.values[0] of each unit that is not aiControlled, in unit order; paintUnits and
     * dispose build the portrait resource name from it, and -1 marks an empty entry when portraits
     * are separate.
     */
    private int[] portraitIds = null;
    // 逃跑成功
    private boolean escaped;
    // 单元动画进行中
    private boolean animating;
    // 卸载中
    private boolean unloading;
    // 已结算
    private boolean resultShown;
    /**
     * Counted up once per rendered frame and set back to 0 whenever update hands out a new turn.
     */
    private int frameCount;
    /**
     * Cycles 1, 2, 3, 4, 0 in render and is passed to Config.drawCursor as the cursor's animation
     * step.
     */
    private int animTick;
    // 进入战斗前的音乐
    private int prevTrack = -1;
    /**
     * Paired with prevTrack; both return to -1 in dispose, so a fresh load always stores the track
     * that is playing at that moment.
     */
    private int prevLoop = -1;
    /**
     * The four vectors are pages 1 to 4 of the menu, in the order given to ActionMenu. processMenu
     * fills skillList, itemList and targetList, each time the matching command is confirmed.
     */
    private Vector commandList = null;
    private Vector skillList = null;
    private Vector itemList = null;
    private Vector targetList = null;
    /**
     * Created in load and set to null in dispose, so onKey, render and processMenu need load to
     * have run first.
     */
    private ActionMenu menu = null;
    /**
     * The player unit whose command is being chosen. update hands out a new turn only while this
     * is null, so processMenu clears it after every finished command, escape attempt or failed
     * escape.
     */
    private Unit activeUnit;

    /**
     * An empty or null name turns the map effects off. load prefixes the name with a slash to form
     * the sprite path.
     */
    public String effectImage = "";
    /**
     * A single sprite shared by every Effect in mapEffects.
     */
    private Sprite effectSprite = null;
    private Effect[] mapEffects;
    /**
     * Number of Effect instances that load builds and render updates each frame.
     */
    public int effectCount = 0;
    /**
     * Frame count used both to cut effectSprite and to init each Effect.
     */
    public int effectFrames = 1;

    /**
     * Passed to Res.filterInto when the item command is chosen, to decide which cards are listed
     * in itemList.
     */
    private short[] itemTypes = {
        0, 1, 2, 3, 4, 5
    };

    /**
     * List order is turn order. Each unit's slot equals its index at the time addUnit ran, and
     * markTargets, findSlot and doAction address units by that slot.
     */
    private UnitList units = new UnitList();
    /**
     * Number of active units per side. addUnit raises these counts, and update lowers or raises
     * them again as units die, flee or revive. The battle ends once either count reaches zero.
     */
    private int playerCount;
    private int enemyCount;
    /**
     * Used only for the starting value of slotSpace, which load replaces.
     */
    private static int cellSize = 16;
    /**
     * Vertical space shared out among the units of one side. It starts at 239 - 16 - 2 = 221, and
     * load recomputes it from Config.unitAreaTop.
     */
    private static int slotSpace = 239 - cellSize - 2;
    /**
     * Step of the SMS restore sequence. onKey sets 1, update then shows the prompt (2), sends
     * while an info message is shown (3), waits for the closing message (4), and any refusal or
     * failure returns to 0.
     */
    private int cheatState = 0;

    /**
     * 卸载资源
     */
    public final void dispose()
    {
        // Restarts the cursor animation for the next battle.
        animTick = 0;
        unloading = true;
        commandList = null;
        skillList = null;
        itemList = null;
        targetList = null;
        menu = null;

        // Asks the owning scene to refresh now that the battle is ending.
        owner.scene.refresh = true;
        // The battle track started in load is stopped, and the track and loop count saved in load
        // are started again.
        owner.music.stop();
        owner.music.play(prevTrack, prevLoop);
        tiles = null;
        prevTrack = -1;
        prevLoop = -1;

        // Releases the shared sprites that load loaded or preloaded under the same names.
        Res.release("system_0");
        Res.release("system_55");
        Res.release("system_6");
        Res.release("system_7");
        Res.release("effect_80");
        Res.release("system_8");
        Res.release("system_70");

        // A unit flagged leveledUp during the result phase is saved through the host exactly once,
        // and the flag is cleared so that a later battle does not save it again.
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            if(unit.leveledUp)
            {
                owner.host.saveUnit(unit);
                unit.leveledUp = false;
            }
            Res.release(unit.spriteName);
            Res.release(unit.effectName);
        }

        // Portrait images exist as separate resources only when Config.separatePortraits is set,
        // and entries still at -1 were never filled, so they are skipped.
        if(Config.separatePortraits)
        {
            for(int i = 0; i < 3; i++)
            {
                if(portraitIds[i] != -1)
                {
                    Res.release(new StringBuffer().append("system_7_").append(portraitIds[i]).toString());
                }
            }
        }

        // loadMap turns a negative mapId positive before loading the tiles, so this name matches
        // the resource that loadMap loaded.
        if(mapId != 0)
        {
            Res.release(new StringBuffer().append("/mappic_").append(mapId).toString());
        }

        // The unit list, side counts and outcome flags are emptied so that the next battle starts
        // from addUnit with zero counts.
        portraitIds = null;
        units.clear();
        playerCount = 0;
        enemyCount = 0;
        escaped = false;
        resultShown = false;
        effectSprite = null;
        mapEffects = null;
        // unloading is true for the whole of this method. While it is set, render fills the screen
        // black and update skips turn selection.
        unloading = false;
    }

    /**
     * 加载资源
     */
    public final void load()
    {
        // Clears any restore sequence and pending redraw left over from an earlier battle.
        needsRedraw = false;
        cheatState = 0;

        // Three portrait entries, so at most three player units get one.
        portraitIds = new int[3];
        commandList = new Vector();
        skillList = new Vector();
        itemList = new Vector();
        targetList = new Vector();
        // Index 0 is null, so menu pages 1 to 4 line up with the four lists.
        menu = new ActionMenu(new Vector[] {
            null, commandList, skillList, itemList, targetList
        });
        // Fills page 1 with four commands. processMenu treats selectedIndex 0 as attack, 1 as
        // skill, 2 as item and 3 as escape.
        Config.fillLabels(commandList, new String[] {
            "攻击", Config.skillName, "物品", "逃跑"
        }, null, new int[] {
            4, 2, 3, 0
        });
        // For example, a unitAreaTop of 40 gives 239 - 40 - 2 = 197 pixels for each side's column.
        slotSpace = 239 - Config.unitAreaTop - 2;

        // The current track and loop are remembered here so that dispose can start them again once
        // the battle ends.
        prevTrack = owner.music.track;
        prevLoop = owner.music.loopCount;
        // The battle track is started at the end of load, so the earlier music is stopped first.
        if(owner.music.isPlaying())
        {
            owner.music.stop();
        }

        // The second argument of loadSprite is the number of frames that each sheet is cut into.
        // render and paintUnits later fetch these by the same names.
        Res.preload("system_0");
        Res.loadSprite("system_55", 11);
        Res.loadSprite("system_6", 12);
        Res.loadSprite("system_7", 12);
        Res.loadSprite("effect_80", 2);
        Res.preload("system_8");
        Res.preload("system_9");
        Res.loadSprite("system_70", -2);
        Res.preload("system_9");

        // Digit width for number drawing comes from one frame of the system_6 sheet.
        Config.digitWidth = Res.sprite("system_6").frameWidth();

        // Counts the portrait entries filled so far.
        int slot = 0;
        if(Config.separatePortraits)
        {
            for(int i = 0; i < 3; i++)
            {
                this.portraitIds[i] = -1;
            }
        }

        // Portraits are filled in unit order, so portraitIds[k] belongs to the k-th unit that is
        // not aiControlled. There are only three entries, so at most three such units have room.
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            UnitData data = Res.getUnitData(unit.id);
            // aiControlled units load a one-frame sprite only when their data has fewer than 15
            // values. Otherwise no sprite is loaded for them here.
            if(unit.aiControlled)
            {
                if(data.values.length < 15)
                {
                    Res.loadSprite(unit.spriteName, 1);
                }
            }
            else
            {
                // Player units use seven frames, which covers pose 6, the pose that update gives
                // to inactive player units.
                Res.loadSprite(unit.spriteName, 7);
                portraitIds[slot++] = data.values[0];

                if(Config.separatePortraits)
                {
                    // The portrait is loaded from /system/7_<id>.png and registered as
                    // system_7_<id>, the name that paintUnits draws and dispose releases.
                    String portraitName = new StringBuffer().append("system_7_").append(data.values[0]).toString();
                    Res.put(Config.loadImage(new StringBuffer().append("/system/7_").append(data.values[0]).append(".png").toString()), portraitName);
                }
            }
        }

        // Held for the whole battle. The result phase in update lowers it again.
        owner.host.busyCount++;

        // Default columns when Config leaves them at -1: aiControlled units at x 58 on the left,
        // the others at x 180 on the right.
        if(Config.leftColumnX == -1)
        {
            Config.leftColumnX = 58;
        }

        if(Config.rightColumnX == -1)
        {
            Config.rightColumnX = 180;
        }

        int playerIndex = 0;
        int enemyIndex = 0;

        // 按数量均分纵向位置
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            int spriteHeight = Res.sprite(unit.spriteName).height();
            if(unit.aiControlled)
            {
                int x = Config.leftColumnX;
                // With exactly three enemies, only the middle one is pushed right by
                // staggerOffset, which gives a staggered line.
                if(enemyCount == 3 && enemyIndex == 1)
                {
                    x += Config.staggerOffset;
                }

                // This divides by enemyCount. It relies on addUnit having counted at least one
                // aiControlled unit before load runs.
                int gap = slotSpace / enemyCount > spriteHeight ? (slotSpace / enemyCount - spriteHeight) / 2 : slotSpace / enemyCount - spriteHeight;
                // Each unit gets an equal share of slotSpace and sits centred in it, with y at the
                // sprite's lower edge. For example, slotSpace 197 with 2 enemies gives shares of
                // 98. A sprite 40 high gets a gap of (98 - 40) / 2 = 29, so index 0 ends at
                // unitAreaTop + 69 and index 1 at unitAreaTop + 167. A sprite taller than its
                // share gets a negative gap.
                unit.y = Config.unitAreaTop + slotSpace / enemyCount * enemyIndex + gap + spriteHeight;
                unit.x = x;
                enemyIndex++;
            }
            else
            {
                int x = Config.rightColumnX;
                // Mirrors the enemy layout: with three player units, the middle one moves left by
                // staggerOffset.
                if(playerCount == 3 && playerIndex == 1)
                {
                    x -= Config.staggerOffset;
                }

                // Same centring rule as for enemies, and it divides by playerCount in the same
                // way.
                int gap = slotSpace / playerCount > spriteHeight ? (slotSpace / playerCount - spriteHeight) / 2 : slotSpace / playerCount - spriteHeight;
                unit.y = Config.unitAreaTop + slotSpace / playerCount * playerIndex + gap + spriteHeight;
                unit.x = x;
                playerIndex++;
            }
        }

        // Draws the static footer, portraits, maxima and levels into the scene buffer once, and
        // render copies that buffer every frame.
        paintUnits(owner.scene.bufferGraphics[0], false);
        // Starts battle track 1, with -1 as the loop argument.
        owner.music.play(1, -1);

        // Map effects are built only when an effect image is set. paint checks the same condition
        // before using mapEffects.
        if(effectImage != null && effectImage.length() > 0)
        {
            // Every Effect shares one sprite built from the named image.
            effectSprite = new Sprite(new StringBuffer().append("/").append(effectImage).toString(), effectFrames);
            mapEffects = new Effect[effectCount];
            for(int i = 0; i < effectCount; i++)
            {
                mapEffects[i] = new Effect(effectSprite);
                mapEffects[i].init(effectFrames);
            }
        }
    }

    /**
     * 按键处理
     */
    public final void onKey(int key)
    {
        // Keys are ignored while the host is busy, for example while a message or script command
        // is running.
        if(!owner.host.isIdle())
        {
            return;
        }

        // 无动作单元
        if(activeUnit == null)
        {
            return;
        }

        // 作弊
        if(cheatState != 0 || key != '0' || menu.page != 1)
        {
            // Plain navigation applies unless this is a fresh '0' press on page 1 with no restore
            // sequence running. Only pages 1 and 4 react, and left and right move the choice by
            // one place.
            if(menu.page != 1 && menu.page != 4)
                return;
            int action;
            if((action = toAction(key)) == Canvas.LEFT)
            {
                menu.move(-1);
            }
            else if(action == Canvas.RIGHT)
            {
                menu.move(1);
            }
        }
        else
        {
            // These checks match the conditions render uses to show the SMS icon. SMS must be on,
            // the active unit must be below the chapter's level cap and below Config.maxLevel - 1,
            // and an SMS code property must exist.
            if(!Config.smsEnabled)
            {
                return;
            }
            // 超过当前等级上限
            if(owner.host.chapter < owner.host.levelCaps.length && activeUnit.getStat(0, 0) + 1 > owner.host.levelCaps[owner.host.chapter])
            {
                return;
            }
            // 无法升级
            if(activeUnit.getStat(0, 0) >= Config.maxLevel - 1)
            {
                return;
            }
            // 未配置短信代码
            if(Midlet.getProperty("SMS-Cheat-Code0") == null)
            {
                return;
            }

            // From here on, update shows the prompt on its next call.
            cheatState = 1;
        }
    }

    /**
     * 添加单元
     */
    public final void addUnit(Unit unit)
    {
        // The slot is the index the unit will have once it is added, so slots run 0, 1, 2 in the
        // order addUnit is called.
        unit.active = true;
        unit.slot = units.list.size;
        // This must happen for every unit before load, because load divides slotSpace by these
        // counts.
        if(unit.aiControlled)
            enemyCount++;
        else
            playerCount++;
        // active and fled are set again after resetNegatives, so that the reset cannot leave a
        // freshly added unit inactive or marked as fled.
        unit.resetNegatives(true);
        unit.active = true;
        unit.fled = false;
        units.add(unit);
    }

    /**
     * 收集单元
     */
    private boolean collectUnits(Vector list, boolean aiControlled, boolean dead)
    {
        // The list is emptied first, so the result holds only units that are on the given side,
        // match the given dead state, and have not fled. The return value reports whether any were
        // found.
        list.removeAllElements();
        // Walks the whole list in turn order, so targets appear in the same order as the units.
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            if(unit.aiControlled == aiControlled && unit.dead == dead && !unit.fled)
            {
                list.addElement(unit);
            }
        }

        if(list.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 查找槽
     */
    private int findSlot(boolean flag)
    {
        // Picks a random living unit that is not aiControlled by skipping a random count of
        // matches, from 0 to playerCount-1. This assumes playerCount equals the number of living
        // units of that side. It returns -1 when none is reached.
        int skip = Config.random(playerCount);
        // skip-- <= 0 passes once enough matches have been skipped. With skip 1, the first living
        // player unit only lowers skip to 0, and the second one is returned.
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            if(!unit.aiControlled && !unit.dead && skip-- <= 0)
            {
                return unit.slot;
            }
        }
        return -1;
    }

    /**
     * 标记目标
     */
    private void markTargets(int slot, boolean dead)
    {
        // slot -1 selects every unit that is not aiControlled, -2 every aiControlled unit, and any
        // other value the single unit with that slot. Because -3 matches no unit, markTargets(-3,
        // false) clears every mark.
        for(int i = 0; i < units.list.size; i++)
        {
            Unit unit = (Unit)units.get(i);
            if(slot == -1 && !unit.aiControlled || slot == -2 && unit.aiControlled || slot == unit.slot)
            {
                // A unit in the selected group is marked only when its dead state matches
                // dead. A non-matching unit keeps its previous mark rather than being cleared.
                if(unit.dead == dead)
                {
                    unit.targeted = true;
                }
            }
            else
            {
                unit.targeted = false;
            }
        }
    }

    /**
     * 处理菜单
     */
    private void processMenu()
    {
        // Menu input is not read while the host is busy.
        if(!this.owner.host.isIdle())
        {
            return;
        }

        // processMenu treats action 2 as confirm, action 3 on page 4 as cancel, and smaller values
        // on page 4 as moves of the target cursor that need the marks refreshed.
        int action = this.menu.handleInput();
        if(this.menu.page == 1 && action == 2)
        {
            // Attack targets every living aiControlled unit that has not fled.
            if(this.menu.selectedIndex == 0)
            {
                collectUnits(targetList, true, false);
            }

            if(this.menu.selectedIndex == 1 || this.menu.selectedIndex == 2)
            {
                if(this.menu.selectedIndex == 1)
                {
                    // A negative flags[12] blocks skills entirely. Each refusal shows a message
                    // and puts menu.state back to 0.
                    if(activeUnit.flags[12] < 0)
                    {
                        this.owner.host.showMessage(-1, Config.messages[9], null, true);
                        this.menu.state = 0;
                    }
                    else if(activeUnit.skills.length < 1)
                    {
                        this.owner.host.showMessage(-1, new StringBuffer().append(Config.messages[10]).append(Config.skillName).toString(), null, true);
                        this.menu.state = 0;
                    }
                    else
                    {
                        // Skills costing more than current MP are dropped, with MP read from stat
                        // 5 as paintUnits does. i-- makes the loop test again the element that
                        // moves into the freed index. For example, with MP 5 and costs 3, 8 and 4,
                        // only the first and last remain.
                        Res.fillSkillList(activeUnit.skills, skillList, 4);
                        for(int i = 0; i < skillList.size(); i++)
                        {
                            if(((Card)skillList.elementAt(i)).effects[2] > activeUnit.getStat(5, 0))
                            {
                                skillList.removeElementAt(i--);
                            }
                        }
                        if(skillList.size() < 1)
                        {
                            this.owner.host.showMessage(-1, Config.messages[11], null, true);
                            this.menu.state = 0;
                        }
                    }
                }
                else
                {
                    // Items are chosen by the card types in itemTypes, with no side or cost check
                    // at this point.
                    Res.filterInto(itemTypes, itemList, 4);
                }
            }
            if(this.menu.selectedIndex == 3)
            {
                // Escape works only in battleType 1 and succeeds when Config.random(100) is at
                // most escapeChance. On success every living player unit queues command 9, which
                // update plays as a run off screen that ends with fled set.
                if(this.owner.host.battleType == 1 && Config.random(100) <= Config.escapeChance)
                {
                    this.activeUnit.selected = false;
                    this.activeUnit = null;
                    this.escaped = true;
                    for(int i = 0; i < this.units.list.size; i++)
                    {
                        Unit unit = (Unit)this.units.get(i);
                        if(!unit.aiControlled && !unit.dead)
                        {
                            unit.enqueue(9, 0, 0, 0);
                            unit.advance();
                        }
                    }
                }
                else
                {
                    // A failed escape still ends the turn, because activeUnit becomes null and
                    // update passes the turn on.
                    this.activeUnit.selected = false;
                    this.activeUnit = null;
                    this.owner.host.showMessage(-1, Config.messages[12], null, true);
                }
            }
        }
        if((this.menu.page == 2 || this.menu.page == 3) && action == 2)
        {
            Card card = (Card)this.menu.current;
            // Skill card types are 20 above item types, so both are brought to one scale. type > 3
            // chooses the aiControlled side and type % 4 > 1 chooses dead units. For example, type
            // 2 lists dead allies and type 5 lists living enemies.
            int type = this.menu.page == 2 ? card.type - 20 : card.type;
            if(!collectUnits(targetList, type > 3, type % 4 > 1))
            {
                this.owner.host.showMessage(-1, Config.messages[11], null, true);
                this.menu.state = 0;
            }
        }
        if(this.menu.page == 4)
        {
            // The history entry one level below the current page gives the command chosen on page
            // 1, where 0 is attack.
            int lastCommand = this.menu.history.values[this.menu.history.size - 2];

            if(action < 2)
            {
                if(lastCommand == 0)
                {
                    markTargets(((Unit)this.menu.current).slot, false);
                }

                // Here the page is always 4, so type keeps the card's raw value, and both item
                // types and skill types (21, 23, 25) are listed. For example, raw 23 marks all
                // dead allies, since 23 % 4 = 3 > 1.
                if(lastCommand > 0)
                {
                    Card card = (Card)this.menu.itemAt(1);
                    int type = this.menu.page == 2 ? card.type - 20 : card.type;
                    int slot = ((Unit)this.menu.current).slot;
                    if(type == 1 || type == 3 || type == 21 || type == 23)
                    {
                        slot = -1;
                    }
                    else if(type == 5 || type == 25)
                    {
                        slot = -2;
                    }
                    markTargets(slot, type % 4 > 1);
                }
            }
            if(action == 2)
            {
                // Marks are cleared before the command is issued.
                markTargets(-3, false);
                int command;
                // choiceAt(2) gives the page-1 command again. An attack becomes doAction kind 1 on
                // the unit under the cursor.
                if((command = this.menu.choiceAt(2)) == 0)
                {
                    this.activeUnit.doAction(1, this.units, ((Unit)this.menu.current).slot, false, 0);
                }
                if(command > 0)
                {
                    Card card = (Card)this.menu.itemAt(1);
                    // Command 1 is a skill, so its card type is brought down by 20. Types 1 and 3
                    // then hit the whole allied side, type 5 the whole enemy side, and types 2 and
                    // 3 aim at dead units.
                    int type = command == 1 ? card.type - 20 : card.type;
                    int slot = ((Unit)this.menu.current).slot;
                    boolean targetDead = false;
                    if(type == 1 || type == 3)
                    {
                        slot = -1;
                    }
                    else if(type == 5)
                    {
                        slot = -2;
                    }
                    if(type == 2 || type == 3)
                    {
                        targetDead = true;
                    }
                    // doAction kind is command + 1, so 2 means skill and 3 means item, matching
                    // commandType cases 2 and 3 in update.
                    this.activeUnit.doAction(command + 1, this.units, slot, targetDead, card.id);
                }
                // After an item, the turn cursor is advanced size - 1 times. If next steps through
                // the list in a cycle, this leaves the cursor one place back, so the next turn
                // search returns the same unit again.
                if(command + 1 == 3)
                {
                    for(int n = 0; n < this.units.list.size - 1; n++)
                    {
                        this.units.next();
                    }
                }
                this.activeUnit.selected = false;
                this.activeUnit = null;
            }
            // Cancel on the target page only clears the marks.
            if(action == 3)
            {
                markTargets(-3, false);
            }
        }
    }

    public final void update()
    {
        // The restore sequence runs one step per call and returns early, so no turn logic runs
        // while it is in progress.
        if(cheatState == 1)
        {
            cheatState = 2;
            String text;
            if((text = Midlet.getProperty("SMS-Cheat-Text0")) == null)
            {
                text = "发送短信全回复？";
            }
            // Queues a prompt, using the SMS-Cheat-Text0 property when it is set. The player's
            // answer comes back in owner.host.result.
            owner.host.addCommand(new String[] {
                "ptext", "0", text
            }, true);
            owner.host.execute();
            return;
        }
        if(cheatState == 2)
        {
            if(!owner.host.isIdle())
            {
                return;
            }
            if(owner.host.message != null)
            {
                return;
            }
            // An answer of 1 shows a sending notice and moves on to the send step. Any other
            // answer stops the host script and ends the sequence.
            if(owner.host.result == 1)
            {
                owner.host.addCommand(new String[] {
                    "info", "发送中..", "10", "1"
                }, true);
                owner.host.execute();
                cheatState = 3;
            }
            else
            {
                owner.host.running = false;
                cheatState = 0;
            }
            return;
        }
        if(cheatState == 3)
        {
            if(!owner.host.isIdle())
            {
                return;
            }
            String text = Midlet.getProperty("SMS-Cheat-Text2");
            // Only a successful Config.sendSms(0) restores the active unit, and the optional
            // SMS-Cheat-Text2 message is shown only then.
            if(Config.sendSms(0))
            {
                owner.host.restoreUnit(activeUnit, -1);
                if(text != null)
                {
                    owner.host.addCommand(new String[] {
                        "say", "-1", text
                    }, true);
                    owner.host.execute();
                }
                cheatState = 4;
            }
            else
            {
                cheatState = 0;
            }
            return;
        }
        if(cheatState == 4)
        {
            if(!owner.host.isIdle())
            {
                return;
            }
            owner.host.running = false;
            cheatState = 0;
            // The restored unit's values have changed, so render repaints the static footer into
            // the buffer.
            needsRedraw = true;
        }

        // A new turn is handed out only when nothing is running: no unload, no player choosing a
        // command, and no animation from the previous tick.
        if(!unloading && activeUnit == null && !animating)
        {
            for(int i = 0; i < units.list.size; i++)
            {
                Unit unit = (Unit)units.get(i);
                // Brings side counts up to date. Newly dead or fled units become inactive, with
                // enemies hidden and player units put in pose 6. A unit that is neither dead nor
                // fled but still inactive, for example one revived by a skill, is activated and
                // counted again.
                if(unit.active && (unit.dead || unit.fled))
                {
                    unit.active = false;
                    unit.resetNegatives(true);
                    if(unit.aiControlled)
                    {
                        unit.visible = false;
                        enemyCount--;
                    }
                    else
                    {
                        unit.pose = 6;
                        playerCount--;
                    }
                }
                if(!unit.dead && !unit.active && !unit.fled)
                {
                    unit.active = true;
                    if(unit.aiControlled)
                    {
                        unit.visible = true;
                        enemyCount++;
                    }
                    else
                    {
                        playerCount++;
                    }
                }
            }

            // Both sides still have active units, so the battle continues.
            if(playerCount > 0 && enemyCount > 0)
            {
                // 轮到下一个可行动的单元
                Unit unit;
                do
                {
                    // Reaching the first unit again starts a new round, so every unit's
                    // resetNegatives(false) runs once per round. The loop skips dead and fled
                    // units and any unit with a negative flags[11].
                    if((unit = (Unit)units.next()) == units.get(0))
                    {
                        for(int i = 0; i < units.list.size; i++)
                        {
                            Unit other = (Unit)units.get(i);
                            other.resetNegatives(false);
                        }
                    }
                }
                while(unit.dead || unit.fled || unit.flags[11] < 0);

                // aiControlled units decide at once; other units wait in activeUnit for menu
                // input.
                if(unit.aiControlled)
                {
                    // In battleType 1 an enemy may flee instead, with the same run-off command 9
                    // that player units use.
                    if(owner.host.battleType == 1 && Config.random(100) < Config.fleeChance)
                    {
                        unit.enqueue(9, 0, 0, 0);
                        unit.advance();
                    }
                    else
                    {
                        short skillId;
                        // Enemies take their skills in rotation, and an entry of 0 means a plain
                        // attack (kind 1) instead of a skill (kind 2). The default target is a
                        // random living player unit.
                        int actionKind = (skillId = unit.skills[unit.skillIndex]) == 0 ? 1 : 2;
                        int target = findSlot(false);
                        Card card;
                        // The skill falls back to an attack when its card is missing, when its
                        // cost is at least the current MP, or when flags[12] is negative.
                        if(actionKind == 2)
                        {
                            if((card = Res.getCard(skillId)) == null || card.effects[2] >= unit.getStat(5, 0) || unit.flags[12] < 0)
                            {
                                actionKind = 1;
                            }
                            else if(card.type > 21)
                            {
                                // Types above 21 aim at the player side: even types hit a random
                                // player unit, odd types the whole side (-1). For example, type 22
                                // picks one player unit.
                                target = card.type % 2 == 0 ? findSlot(false) : -1;
                            }
                            else
                            {
                                // Types up to 21 aim at the enemy's own side: even types target
                                // the unit itself, odd types all aiControlled units (-2). For
                                // example, type 21 affects every enemy and type 20 only the
                                // caster.
                                target = card.type % 2 == 0 ? unit.slot : -2;
                            }
                        }
                        // Moves on to the next skill entry, wrapping to 0 after the last.
                        unit.skillIndex = ++unit.skillIndex % unit.skills.length;
                        unit.doAction(actionKind, units, target, false, skillId);
                    }
                    // Set so that the next tick runs the command loop instead of handing out
                    // another turn.
                    animating = true;
                }
                else
                {
                    menu.reset();
                    activeUnit = unit;
                    activeUnit.selected = true;
                }
                // Restarts the frame count for the new turn.
                frameCount = 0;
                return;
            }

            // 战斗结算
            if(!resultShown)
            {
                // Set first, so the result commands are queued once even if update keeps being
                // called with a side empty.
                resultShown = true;
                try
                {
                    // Balances the busyCount++ made in load.
                    owner.host.busyCount--;
                    // Both branches queue the stage command. A state 1 -2 command follows only
                    // when the party, counted by playerCount, has been wiped out without an escape.
                    if(!escaped && playerCount <= 0 && owner.host.defeatMode != 0)
                    {
                        if(!escaped && playerCount == 0)
                        {
                            owner.host.addCommand(new String[]
                                { "stage", String.valueOf(4), "0" },
                                true);
                            owner.host.addCommand(new String[]
                                { "state", "1", "-2" },
                                false);
                        }
                    }
                    else
                    {
                        owner.host.addCommand(new String[]
                            { "stage", String.valueOf(4), "0" },
                            true);
                        if(!escaped && playerCount == 0)
                        {
                            owner.host.addCommand(new String[]
                                { "state", "1", "-2" },
                                false);
                        }
                    }
                    // Escaping sets result 0. Surviving with playerCount above zero sets result 1
                    // and pays out rewards. Any other outcome sets result 0 with the loss message.
                    if(escaped)
                    {
                        owner.host.result = 0;
                        owner.host.addCommand(new String[]
                            { "info", Config.messages[1] }, true);
                    }
                    else if(playerCount > 0)
                    {
                        // A win pays out experience, gold and drops collected from every
                        // aiControlled unit that did not flee.
                        owner.host.result = 1;
                        int totalExp = 0;
                        int totalGold = 0;
                        int defeated = 0;
                        IntList dropList = new IntList(20);
                        int expRate = 1;
                        int goldRate = 1;
                        // Per-enemy level and experience, used below by the level-range rule.
                        // There are three entries, and unused ones stay 0.
                        int[] defeatedLevels = new int[3];
                        int[] defeatedExp = new int[3];
                        defeatedLevels[0] = 0;
                        defeatedLevels[1] = 0;
                        defeatedLevels[2] = 0;
                        defeatedExp[0] = 0;
                        defeatedExp[1] = 0;
                        defeatedExp[2] = 0;

                        for(int n = 0; n < units.list.size; n++)
                        {
                            Unit unit = (Unit)units.get(n);
                            // Stat 0 is level, stat 1 is the experience a unit gives and stat 11
                            // its gold. statusValues holds (card id, percent) pairs. For example,
                            // the pair (7, 30) adds card 7 when Config.random(100) is below 30.
                            if(unit.aiControlled && !unit.fled)
                            {
                                defeated++;
                                defeatedLevels[defeated - 1] = unit.getStat(0, 0);
                                totalExp += unit.getStat(1, 0);
                                defeatedExp[defeated - 1] = unit.getStat(1, 0);
                                totalGold += unit.getStat(11, 0);
                                for(int k = 0; unit.statusValues != null && k < unit.statusValues.length; k += 2)
                                {
                                    if(Config.random(100) < unit.statusValues[k + 1])
                                    {
                                        dropList.add(unit.statusValues[k]);
                                    }
                                }
                            }
                            // Any living player unit with flags[50] set, or the host's expBoost,
                            // switches the whole party's experience rate to boostRates[1]. Gold
                            // uses flags[51], goldBoost and boostRates[0] in the same way.
                            if(!unit.aiControlled && !unit.dead)
                            {
                                if(unit.flags[50] > 0 || owner.host.expBoost)
                                {
                                    expRate = owner.host.boostRates[1];
                                }
                                if(unit.flags[51] > 0 || owner.host.goldBoost)
                                {
                                    goldRate = owner.host.boostRates[0];
                                }
                            }
                        }
                        if(dropList.size > 0)
                        {
                            // 合并相同的掉落物品
                            int[][] dropCounts = new int[dropList.size][2];
                            // Merges repeated drops. For example, drops [7, 7, 3] become [7, 2]
                            // and [3, 1] with kinds 2. The list command is then "list", "-1", the
                            // message, "7", "2", "3", "1", which is 2 * 2 + 3 = 7 entries.
                            int kinds = 0;
                            for(int n = 0; n < dropList.size; n++)
                            {
                                int found = 0;
                                for(int k = 0; k < kinds; k++)
                                {
                                    if(dropCounts[k][0] == dropList.values[n])
                                    {
                                        dropCounts[k][1]++;
                                        found = 1;
                                    }
                                }
                                if(found == 0)
                                {
                                    dropCounts[kinds][0] = dropList.values[n];
                                    dropCounts[kinds][1] = 1;
                                    kinds++;
                                }
                            }
                            String[] command = new String[(kinds << 1) + 3];
                            command[0] = "list";
                            command[1] = "-1";
                            command[2] = Config.messages[2];
                            for(int n = 0; n < kinds; n++)
                            {
                                // Each dropped card id is passed to Res.adjustCard with its count
                                // before the list is shown.
                                Res.adjustCard(dropCounts[n][0], dropCounts[n][1]);
                                command[(n << 1) + 3] = String.valueOf(dropCounts[n][0]);
                                command[(n << 1) + 1 + 3] = String.valueOf(dropCounts[n][1]);
                            }
                            owner.host.addCommand(command, true);
                        }
                        // For example, 40 total gold at rate 2 adds 80 to the host's gold. The
                        // gold message appears only when the amount is positive.
                        int gold = totalGold * goldRate;
                        owner.host.gold += gold;
                        if(gold > 0)
                        {
                            owner.host.addCommand(new String[]
                                { "info",
                                    new StringBuffer().append(Config.messages[3]).append(gold).append("\\d").toString() },
                                true);
                        }
                        // Every living player unit gets the full scaled total, which is not split
                        // among them. For example, 50 experience at rate 2 gives each of them 100.
                        int exp = totalExp * expRate;
                        for(int n = 0; n < units.list.size; n++)
                        {
                            Unit unit = (Unit)units.get(n);
                            if(!unit.aiControlled && exp > 0 && !unit.dead)
                            {
                                int gained = exp;
                                // 只计算等级相近的敌人的经验
                                if(Config.expLevelRange > 0)
                                {
                                    // With a level range set, the scaled total is replaced by the
                                    // summed experience of enemies within range of this unit's
                                    // level, at least 1. For example, level 10 with range 3
                                    // against enemies at levels 8 and 15 giving 20 and 40 yields
                                    // 20.
                                    gained = 0;
                                    for(int k = 0; k < defeatedLevels.length; k++)
                                    {
                                        if(Math.abs(unit.getStat(0, 0) - defeatedLevels[k]) <= Config.expLevelRange)
                                        {
                                            gained += defeatedExp[k];
                                        }
                                    }
                                    if(gained == 0)
                                    {
                                        gained = 1;
                                    }
                                }
                                // Adds the gain to the unit's experience stat before any level
                                // checks.
                                unit.changeStat(1, 0, gained, false);
                                // Repeats level-ups while Config.expRemaining is at most 0. At the
                                // chapter cap or at Config.maxLevel - 1, experience is zeroed and
                                // the reported gain shrinks. It drops by the overflow if the unit
                                // leveled in this battle, or to 0 otherwise. For example, a gain
                                // of 100 with remaining -30 at the cap reports 70.
                                do
                                {
                                    int remaining = Config.expRemaining(unit);
                                    short level = unit.getStat(0, 0);
                                    if(owner.host.chapter < owner.host.levelCaps.length && level >= owner.host.levelCaps[owner.host.chapter])
                                    {
                                        if(unit.leveledUp)
                                        {
                                            gained -= (remaining > 0 ? 0 : -remaining);
                                        }
                                        else
                                        {
                                            gained = 0;
                                        }
                                        unit.changeStat(1, 0, 0, true);
                                        // Records that a unit hit the chapter's level cap. That
                                        // adds one more to busyCount after the result commands.
                                        owner.host.levelCapped = 1;
                                    }
                                    else if(level >= Config.maxLevel - 1)
                                    {
                                        if(unit.leveledUp)
                                        {
                                            gained -= (remaining > 0 ? 0 : -remaining);
                                        }
                                        else
                                        {
                                            gained = 0;
                                        }
                                        unit.changeStat(1, 0, 0, true);
                                    }
                                    else if(remaining <= 0)
                                    {
                                        // Only the first successful level-up in a battle sets
                                        // leveledUp and queues the level message. The flag also
                                        // makes dispose save the unit.
                                        if(owner.host.levelUp(unit, remaining) && !unit.leveledUp)
                                        {
                                            unit.leveledUp = true;
                                            owner.host.addCommand(new String[]
                                                { "info",
                                                    new StringBuffer().append(unit.title).append(Config.messages[6]).toString() },
                                                true);
                                        }
                                        // Jumps back to the loop test, which is always true, so
                                        // the next level is checked against the new experience.
                                        continue;
                                    }
                                    break;
                                }
                                while(true);

                                // Reports the possibly reduced gain for this unit, even when it
                                // ended as 0.
                                owner.host.addCommand(new String[]
                                    { "info",
                                        new StringBuffer().append(unit.title).append(Config.messages[7]).append(gained).toString() },
                                    true);
                            }
                        }
                    }
                    else
                    {
                        // The party was wiped out, so result 0 is set with the loss message.
                        owner.host.result = 0;
                        owner.host.addCommand(new String[]
                            { "info", Config.messages[8] }, true);
                    }
                    // An extra busyCount is added when any unit hit the chapter cap during this
                    // result.
                    if(owner.host.levelCapped == 1)
                    {
                        owner.host.busyCount++;
                    }
                    return;
                }
                catch(Exception ex)
                {
                }
                return;
            }
        }
        else
        {
            if(activeUnit != null)
            {
                // The waiting player unit's menu is read once per tick, alongside the animations
                // of the others.
                processMenu();
            }
            // Recomputed below: it ends true only if some unit is still acting after this tick.
            animating = false;

            for(int i = 0; i < units.list.size; i++)
            {
                Unit actor = (Unit)units.get(i);
                // Each case treats tick 1 as the first tick of the unit's current command.
                actor.tick++;
                // A unit with no command left goes to pose 0 if active and to pose 6 if not.
                if(!actor.acting && !actor.advance())
                {
                    actor.pose = actor.active ? 0 : 6;
                }
                if(actor.acting)
                {
                    // Cases 1 to 3 match doAction kinds for attack, skill and item. Each returns
                    // true once finished, and the unit then advances to its next queued command.
                    switch(actor.commandType)
                    {
                        case 1:
                            if(actor.updateAttack(actor.targets))
                            {
                                actor.advance();
                            }
                            break;
                        case 2:
                            // commandArg1 carries the card id for skill and item commands.
                            if(actor.updateSkill(actor.targets, Res.getCard(actor.commandArg1)))
                            {
                                actor.advance();
                            }
                            break;
                        case 3:
                            if(actor.updateItem(actor.targets, Res.getCard(actor.commandArg1)))
                            {
                                actor.advance();
                            }
                            break;
                        case 4:
                            // The damage display lasts 16 ticks before the unit advances to its next
                            // action.
                            if(actor.tick < 17)
                            {
                                actor.pose = 0;
                                actor.showDamage = true;
                            }
                            else
                            {
                                actor.showDamage = false;
                                actor.advance();
                            }
                            break;
                        case 5:
                        case 6:
                            // Cases 5 and 6 move the unit. Rank 1 player units walk a computed
                            // path toward the target, and every other unit uses a short slide.
                            boolean done = false;
                            if(actor.rank == 1 && !actor.aiControlled)
                            {
                                Unit target = (Unit)actor.targets.elementAt(0);
                                if(actor.tick == 1)
                                {
                                    actor.pose = 0;
                                    if(actor.commandArg1 != -1)
                                    {
                                        // The path ends beside the target, offset by half of each
                                        // sprite's width. A commandArg1 of -1 plays the same
                                        // stored path backwards to return.
                                        actor.computePath(actor.x, actor.y, target.x + target.sprite.frameWidth() / 2 + actor.sprite.frameWidth() / 2, target.y - target.sprite.height() / 2 + actor.sprite.height() / 2);
                                    }
                                }
                                // Path steps begin at tick 2, one point per tick. For example, a
                                // pathLength of 10 uses points 0 to 9 over ticks 2 to 11 and
                                // finishes at tick 12.
                                if(actor.tick > 1 && actor.tick - 2 < actor.pathLength)
                                {
                                    if(actor.commandArg1 != -1)
                                    {
                                        actor.x = actor.pathX[actor.tick - 2];
                                        actor.y = actor.pathY[actor.tick - 2];
                                    }
                                    else
                                    {
                                        // Reads the path from its last point, so tick 2 uses point
                                        // pathLength - 1.
                                        actor.x = actor.pathX[actor.pathLength - 1 - (actor.tick - 2)];
                                        actor.y = actor.pathY[actor.pathLength - 1 - (actor.tick - 2)];
                                    }
                                }
                                if(actor.tick - 2 >= actor.pathLength)
                                {
                                    done = true;
                                }
                            }
                            else if(actor.tick < 5)
                            {
                                // The other movement style slides 4 pixels per tick for ticks 1 to
                                // 4. aiControlled units move in the opposite direction to the
                                // others, scaled by commandArg1.
                                actor.x += -4 * (actor.aiControlled ? -1 : 1) * actor.commandArg1;
                                actor.pose = 0;
                            }
                            else
                            {
                                done = true;
                            }
                            if(done)
                                actor.advance();
                            break;
                        case 7:
                            // Case 7 is a shake: ticks 1 to 5 add shakeOffsets[tick], mirrored for
                            // aiControlled units, in pose 4.
                            if(actor.tick < 6)
                            {
                                actor.x += actor.shakeOffsets[actor.tick] * (actor.aiControlled ? -1 : 1);
                                actor.pose = 4;
                            }
                            else
                            {
                                actor.advance();
                            }
                            break;
                        case 8:
                            if(actor.tick < 6)
                            {
                                if(actor.tick == 1)
                                {
                                    // The knockback jumps 20 pixels on the first tick and then
                                    // returns 5 pixels on each of the next four ticks, ending back
                                    // where it started.
                                    actor.x += 20 * (actor.aiControlled ? -1 : 1);
                                    actor.pose = 0;
                                }
                                else if(actor.tick > 1)
                                {
                                    // For aiControlled units the signs flip, so they jump left and
                                    // come back right.
                                    actor.x -= 5 * (actor.aiControlled ? -1 : 1);
                                }
                            }
                            else
                            {
                                actor.advance();
                            }
                            break;
                        case 9:
                            // Case 9 is the escape run: ticks 1 to 7 move 12 pixels outward each,
                            // 84 in all, with aiControlled units going left and the others right.
                            // Then fled is set, and the next turn selection in update drops the
                            // unit from its side's count.
                            if(actor.tick < 8)
                            {
                                actor.x += 12 * (actor.aiControlled ? -1 : 1);
                                actor.pose = 0;
                            }
                            else
                            {
                                actor.fled = true;
                                actor.advance();
                            }
                            break;
                        default:
                            break;
                    }
                }
                if(actor.acting)
                {
                    animating = true;
                }
            }
        }
    }

    /**
     * 绘制动画
     */
    public final void render(Graphics graphics)
    {
        try
        {
            // The cursor animation step counts 1 to 4 and then wraps to 0.
            animTick++;
            if(animTick % 5 == 0)
            {
                animTick = 0;
            }

            graphics.setColor(0, 0, 0);
            // Coordinates assume a fixed 240x320 screen.
            graphics.setClip(0, 0, 240, 320);
            if(unloading)
            {
                graphics.fillRect(0, 0, 240, 320);
            }
            else
            {
                // Repaints the buffer's static footer after the SMS restore changed the active
                // unit's values.
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintUnits(owner.scene.bufferGraphics[0], false);
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer covers the screen from
                // its corner.
                graphics.drawImage(owner.scene.bufferImages[0], 0, 0, 20);
                // 最上层的单元最后绘制
                Unit top = null;
                for(int n = 0; n < units.list.size; n++)
                {
                    Unit unit;
                    // The first unit that is both inBurst and showEffect is held back and drawn
                    // after all others, so it appears on top. Every other unit is drawn in list
                    // order.
                    if((unit = (Unit)units.get(n)).inBurst && top == null && unit.showEffect)
                    {
                        top = unit;
                    }
                    else
                    {
                        unit.render(graphics);
                    }
                }

                if(top != null)
                {
                    top.render(graphics);
                }

                // Draws only the current HP, MP and bars over the static footer copied from the
                // buffer.
                paintUnits(graphics, true);
                // The cursor sits under the current choice of the deepest open page, 44 pixels per
                // choice, shifted right by 32. For example, choice 2 lands at x 3 + 88 + 32 = 123.
                int cursorIndex = menu.choiceAt(menu.depth - 1);
                graphics.translate(32, 0);
                Config.drawCursor(graphics, Res.sprite("system_9"), animTick, 3 + cursorIndex * 44, 323 - getFooterHeight());
                // Translating by minus the current x offset brings the x translation back to 0.
                graphics.translate(-graphics.getTranslateX(), 0);
                graphics.setClip(0, 0, 240, 320);
                if(activeUnit != null)
                {
                    // On the target page, an odd normalized card type turns on multiTarget for the
                    // menu.
                    if(menu.page == 4)
                    {
                        Card card;
                        int type = (card = (Card)menu.itemAt(1)).type > 20 ? card.type - 20 : card.type;
                        if(type % 2 == 1)
                        {
                            menu.multiTarget = true;
                        }
                    }
                    // Skill and item pages are painted with 180 as the last argument, and the
                    // other pages with -1.
                    if(menu.page == 2 || menu.page == 3)
                    {
                        menu.paint(this, graphics, 3, 180);
                    }
                    else
                    {
                        menu.paint(this, graphics, 3, -1);
                    }
                }

                // The SMS icon is shown under the same level conditions that onKey checks, so it
                // only appears when '0' can start the sequence.
                if(Config.smsEnabled && Config.smsIcon != null && activeUnit != null && (owner.host.chapter >= owner.host.levelCaps.length || activeUnit.getStat(0, 0) + 1 <= owner.host.levelCaps[owner.host.chapter]) && activeUnit.getStat(0, 0) < Config.maxLevel - 1)
                {
                    // Only the part of the icon from x 56 onward is drawn, at the top-right
                    // corner. For example, an 80-wide icon shows 24 pixels starting at x 215.
                    int visibleWidth = Config.smsIcon.getWidth() - 56;
                    ImageUtil.drawRegion(graphics, Config.smsIcon, 240 - visibleWidth - 1, 1, 56, 0, visibleWidth, Config.smsIcon.getHeight());
                }

                // The same condition guards creation of mapEffects in load, and each effect is
                // stepped once per frame here.
                if(effectImage != null && effectImage.length() > 0)
                {
                    graphics.setClip(0, 0, 240, 320);
                    for(int n = 0; n < effectCount; n++)
                    {
                        mapEffects[n].update();
                        mapEffects[n].draw(graphics);
                    }
                }

                // Soft-key images are drawn only on pages above 1. The hidden target page returns
                // early, skipping them and the frame count.
                if(menu.page > 1)
                {
                    if(!Config.targetMenuVisible && menu.page == 4)
                    {
                        return;
                    }

                    if(Host.rightSoftKey != null)
                    {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(Host.rightSoftKey, 240 - Host.rightSoftKey.getWidth(), 320 - Host.rightSoftKey.getHeight(), 20);
                    }

                    if(Host.leftSoftKey != null)
                    {
                        graphics.drawImage(Host.leftSoftKey, 0, 320 - Host.leftSoftKey.getHeight(), 20);
                    }
                }
                frameCount++;
                return;
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Listener callback that returns false for every string, whatever is passed in.
     */
    public final boolean drawText(Graphics graphics, String s)
    {
        return false;
    }

    /**
     * Listener callback that returns true while the host is busy, while the target page is hidden,
     * or while only the first menu level is open. Otherwise it centres the list above the footer
     * and returns false. For example, a footer 70 high and 4 entries give a top of (320 - 70 - 10
     * - 80) / 2 = 80.
     */
    public final boolean drawList(Graphics graphics, Vector vector)
    {
        if(!owner.host.isIdle())
        {
            return true;
        }
        if(!Config.targetMenuVisible && menu.page == 4)
        {
            return true;
        }
        if(menu.depth == 1)
        {
            return true;
        }
        menu.top = (320 - Res.sprite("system_0").height() - 10 - menu.count() * 20) / 2;
        return false;
    }

    /**
     * Listener callback. On the skill and item pages it draws Card entries itself and returns
     * true. On other pages it returns false, except the hidden target page, where it returns true.
     */
    public final boolean drawItem(Graphics graphics, int i, Object o, int x, int y)
    {
        if(!Config.targetMenuVisible && menu.page == 4)
        {
            return true;
        }

        if(menu.page != 2 && menu.page != 3)
        {
            return false;
        }
        else if(o instanceof Card)
        {
            Card card = (Card)o;
            // Items show their label and a count right-aligned at x + 180 minus the menu's value
            // width, and a count of 0 or less is shown as 1.
            if(menu.page == 3)
            {
                menu.showCount = true;
                menu.drawEntry(graphics, card, card.label, x, y, 159);
                byte count;
                if((count = card.count) <= 0)
                {
                    count = 1;
                }
                Config.drawNumber(graphics, "system_11", x + 180 - menu.valueWidth(), y + 4, count, true, false);
            }
            else
            {
                menu.showCount = false;
                // Skills show their label and a cost, taken from effects[2], drawn beside frame 1
                // of the system_12 sheet.
                menu.drawEntry(graphics, card, card.label, x, y, 159, false);
                short cost = card.effects[2];
                Res.sprite("system_12").drawFrame(graphics, 1, x + (180 - menu.valueWidth() - 12), y + 4);
                Config.drawNumber(graphics, "system_11", x + 180 - menu.valueWidth() - 12 - 1, y + 4, cost, false, false);
            }
        }
        return true;
    }

    private void paintUnits(Graphics graphics, boolean valuesOnly)
    {
        // When valuesOnly is false, the static parts are drawn: the footer, portraits, maxima and
        // level. When valuesOnly is true, only the current values and bars are drawn. After an
        // escape both parts are drawn every frame.
        if(!valuesOnly || escaped)
        {
            // Records footerY from the footer sprite's height.
            Sprite footer = Res.sprite("system_0");
            footerY = 320 - footer.height();
            footer.draw(graphics, 0, footerY);
        }
        // Player panels are laid out 32 pixels in from the left edge.
        graphics.translate(32, 0);

        int slot = 0;
        for(int n = 0; n < units.list.size; n++)
        {
            Unit unit;
            if(!(unit = (Unit)units.get(n)).aiControlled)
            {
                // Panel x comes from n, the unit's index in the whole list, while the portrait
                // uses slot, the count of player units so far. For example, list index 1 gives x
                // 60.
                int x = 2 + n * 58;
                // Panels start 14 pixels below the top of the footer.
                int y = 14 + (320 - getFooterHeight());
                if(!valuesOnly || escaped)
                {
                    // slot matches the order in which load filled portraitIds, so each player unit
                    // gets its own portrait.
                    Sprite portrait = Res.sprite(new StringBuffer().append("system_7_").append(portraitIds[slot]).toString());
                    portrait.draw(graphics, x, y);
                }

                short hp = unit.getStat(3, 0);
                // Maximum HP and MP are read from stats 2 and 4 with a second argument of 3, while
                // current values come from stats 3 and 5 with 0.
                short maxHp = unit.getStat(2, 3);
                short mp = unit.getStat(5, 0);
                short maxMp = unit.getStat(4, 3);
                if(!valuesOnly || escaped)
                {
                    Config.drawNumber(graphics, "system_55", x + 36, y + 43, maxHp, false, true, 1, false);
                    Config.drawNumber(graphics, "system_55", x + 36, y + 54, maxMp, false, true, 1, false);
                    Config.drawNumber(graphics, "system_55", x + 38, y + 4, unit.getStat(0, 0), false, true, 1, false);
                }
                if(escaped || valuesOnly)
                {
                    Config.drawNumber(graphics, "system_55", x + 30, y + 43, hp, false, false, 1, false);
                    Config.drawNumber(graphics, "system_55", x + 30, y + 54, mp, false, false, 1, false);
                    Sprite bar = Res.sprite("system_70");
                    // Bar frame 0 is HP and frame 1 is MP. Each is clipped to Config.barLength of
                    // the current value against the maximum, within one frame's width.
                    bar.drawPart(graphics, 0, x + 14, y + 49, Config.barLength(hp, maxHp, bar.frameWidth()), bar.height());
                    bar.drawPart(graphics, 1, x + 14, y + 60, Config.barLength(mp, maxMp, bar.frameWidth()), bar.height());
                }
                slot++;
            }
        }

        // Removes the panel offset so the caller's drawing is unaffected.
        graphics.translate(-graphics.getTranslateX(), 0);
    }

    /**
     * Footer height is the height of the system_0 sprite, which the cursor, panels and list
     * centring all measure from.
     */
    public final int getFooterHeight()
    {
        return Res.sprite("system_0").height();
    }

    /**
     * Reads a map as width and height ints, one ignored byte, then width*height tile bytes row by
     * row, and draws it into the scene's first buffer with 16-pixel cells.
     */
    public final void loadMap(DataInputStream stream)
    {
        try
        {
            width = stream.readInt();
            height = stream.readInt();
            // This byte is read and discarded before the tile data.
            stream.readByte();
            Graphics graphics = owner.scene.bufferGraphics[0];
            int cols = width;
            int rows = height;
            // Drawing stops at 240 columns and 320 rows of tiles, while the whole map is still
            // stored in tiles.
            if(width > 240)
            {
                cols = 240;
            }
            if(height > 320)
            {
                rows = 320;
            }
            // Row-major storage: the tile at row r and column c is at index r * width + c.
            int size = height * width;
            tiles = null;
            tiles = new byte[size];
            stream.read(tiles, 0, width * height);
            mapImage = null;
            // A negative map id selects a tile sheet cut into 16x16 frames. The id is stored as
            // positive so that dispose releases the same resource name.
            if(mapId < 0)
            {
                mapId = -mapId;
                Res.loadTiles(new StringBuffer().append("/mappic_").append(mapId).toString(), 16, 16);
                mapImage = Res.sprite(new StringBuffer().append("/mappic_").append(mapId).toString());
            }
            else
            {
                // A zero or positive id draws from the sprite named by mapName.
                mapImage = Res.sprite(mapName);
            }
            int drawY = 0;
            for(int row = 0; row < rows; row++)
            {
                int drawX = 0;
                int rowStart = row * width;
                for(int col = 0; col < cols; col++)
                {
                    // For example, row 2 and column 3 read index 2 * width + 3 and draw at (48,
                    // 32).
                    byte tile = tiles[rowStart + col];
                    int frame;
                    // The scene maps each tile byte to a frame number, and frames of 0 or below
                    // leave the cell undrawn.
                    if((frame = owner.scene.tileFrame(tile)) > 0)
                    {
                        mapImage.drawFrame(graphics, frame, drawX, drawY);
                    }
                    drawX += 16;
                }
                drawY += 16;
            }

            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }
}
