/*
 * Models one battle combatant: its stats, flags, equipped gear and a private command queue,
 * plus the per-tick animation and damage logic for attacks, skills and items. Commands enter
 * through enqueue or pushFront and leave through advance, which copies the next group into
 * commandType, commandArg1 and commandArg2. updateAttack, updateSkill and updateItem read tick
 * but never advance it. When they finish, they apply results to each target and push
 * damage-display commands onto that target's queue front. render draws the sprite, effects,
 * floating numbers and the health bar from the same fields. save and load stream the mutable
 * arrays in one fixed order.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	public String spriteName;
	Sprite sprite;
	public int pose;
	public int id;
	public String title;
	/**
	 * Each entry is a short[5] built in the constructor as {base, 0, 100, field3, 0} and reached
	 * through getStat and changeStat; field 3 of stats 2 and 4 caps the current values held in
	 * field 0 of stats 3 and 5.
	 */
	private Object[] stats;
	/**
	 * Seventy slots indexed by trigger ids; negative values are timed states that resetNegatives
	 * steps back toward zero or clears.
	 */
	public short[] flags;
	/**
	 * Cumulative tick thresholds for advancing a skill effect's frame, rebuilt by updateSkill at
	 * tick 2; it holds seven entries, so a card may supply at most seven offsets after effects[4].
	 */
	private short[] skillOffsets = { 4, 8, 12, 16, 20, 24, 28 };
	/**
	 * Same role as skillOffsets but for updateItem, with a default step of 2 ticks.
	 */
	private short[] itemOffsets = { 2, 4, 6, 8, 10, 12, 14 };
	public short[] statusValues;
	public short[] skills;
	/**
	 * One slot per equipment type, indexed by cardType - 10; equip later passes the stored
	 * value to Res.getCard to find what occupies the slot.
	 */
	public short[] equipped = new short[5];
	public int skillIndex;
	// Commands are stored in groups of four ints; front insertions grow down from the middle, appends grow up.
	private int[] commandQueue = new int[80];
	/**
	 * Both cursors start at the middle of the 80 ints, so ten four-int groups fit on either side
	 * before an index leaves the array.
	 */
	private int readPos = 40;
	private int writePos = readPos;
	public Vector targets = new Vector();

	public boolean aiControlled;
	public int rank;
	public int slot;
	public String effectName;
	/**
	 * Takes precedence over effectName in render; updateAttack sets it for the strike and clears
	 * it on resolution.
	 */
	private String overrideEffect;
	/**
	 * Remembers the effect sprite this unit last loaded so it can be released before a different
	 * one is loaded.
	 */
	private String lastEffect = "";
	private int effectFrame;
	public boolean dead;
	public boolean visible = true;
	public boolean showDamage;
	public boolean targeted;
	public boolean showEffect;
	public boolean selected;
	private int glowIndex;
	public boolean acting;
	public boolean active = true;
	public boolean fled;
	public boolean leveledUp;
	public boolean inBurst;
	public int x;
	public int y;
	public int commandType;
	public int commandArg1;
	public int commandArg2;
	public int tick;
	private int effectX;
	private int effectY;
	private int pendingDamage;
	private int pendingHeal;

	private boolean pendingRefresh;

	/**
	 * Percent multipliers picked by index: updateAttack uses a target flag plus 3, capped at 4,
	 * and applyHit uses a flag value directly.
	 */
	private short[] critMultipliers;

	byte[] shakeOffsets;

	private byte[] glowTable;

	/**
	 * Frame count of the current skill effect, derived from its id range at tick 2; itemFrames
	 * plays the same role for updateItem.
	 */
	private int skillFrames;

	private int itemFrames;

	/**
	 * Up to four sampled points filled by computePath, with pathLength giving how many are valid.
	 */
	int[] pathX;

	int[] pathY;

	int pathLength;

	/**
	 * id selects the unit's data through Res.getUnitData, and aiControlled its side;
	 * data.values holds a header followed by one value per stat.
	 */
	public Unit(int id, boolean aiControlled) {
		this.critMultipliers = new short[] { -100, 200, 50, 100, 0 };
		this.shakeOffsets = new byte[] { 0, 4, -7, 5, -3, 1 };
		this.glowTable = new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49 };
		this.skillFrames = 0;
		this.itemFrames = 0;
		this.pathX = new int[4];
		this.pathY = new int[4];
		this.pathLength = 0;
		this.x = 0;
		this.y = 0;
		this.pendingDamage = 0;
		this.pendingHeal = 0;
		this.pendingRefresh = false;
		leveledUp = false;
		this.inBurst = false;
		final UnitData data = Res.getUnitData(id);
		// The header is two values, or three when values has exactly 15 entries; values[0] names
		// the sprite and values[1] gives the rank.
		int header = 2;
		if (data.values.length == 15) {
			header = 3;
		}
		this.spriteName = new StringBuffer().append("fighter_").append(data.values[0]).toString();
		this.aiControlled = aiControlled;
		this.rank = data.values[1];
		this.id = id;
		this.title = data.name;
		this.stats = new Object[data.values.length - header];
		for (int i = header; i < data.values.length; ++i) {
			short field3 = 0;
			// Stats at positions 6 through 10 start with field 3 at zero, while all others copy
			// their base value into it.
			if (i - header < 6 || i - header > 10) {
				field3 = data.values[i];
			}
			this.stats[i - header] = new short[] { data.values[i], 0, 100, field3, 0 };
		}
		this.flags = new short[70];
		if (data.flags != null) {
			// Flags arrive as (index, value) pairs.
			for (int i = 0; i < data.flags.length; i += 2) {
				this.flags[data.flags[i]] = data.flags[i + 1];
			}
		}
		if (data.status != null) {
			// An AI-controlled unit gets exactly as many status slots as the data provides; any
			// other unit gets 64 slots with the data copied into the front.
			if (aiControlled) {
				this.statusValues = new short[data.status.length];
			} else {
				this.statusValues = new short[64];
			}
			for (int i = 0; i < data.status.length; ++i) {
				this.statusValues[i] = data.status[i];
			}
		} else {
			this.statusValues = new short[64];
		}
		this.skills = data.skills;
		this.lastEffect = "";
	}

	/**
	 * The fourth slot is always written as 0, whatever extra is.
	 */
	public final void enqueue(final int type, final int arg1, final int arg2, final int extra) {
		this.commandQueue[this.writePos++] = type;
		this.commandQueue[this.writePos++] = arg1;
		this.commandQueue[this.writePos++] = arg2;
		this.commandQueue[this.writePos++] = 0;
	}

	/**
	 * Written backwards so that advance, reading forward, sees type, arg1, arg2 and then the zero
	 * slot, in that order.
	 */
	private void pushFront(final int type, final int arg1, final int arg2, final int extra) {
		this.commandQueue[--this.readPos] = 0;
		this.commandQueue[--this.readPos] = arg2;
		this.commandQueue[--this.readPos] = arg1;
		this.commandQueue[--this.readPos] = type;
	}

	private boolean isIdle() {
		return this.readPos >= this.writePos;
	}

	/**
	 * With clear true every negative flag is cleared; otherwise each one moves a step toward zero,
	 * for example -3 becomes -2.
	 */
	public final void resetNegatives(final boolean clear) {
		for (int i = 0; i < this.flags.length; ++i) {
			if (this.flags[i] < 0) {
				this.flags[i] = (short) (clear ? 0 : (this.flags[i] + 1));
			}
		}
	}

	public final short getStat(final int stat, final int field) {
		return ((short[]) this.stats[stat])[field];
	}

	/**
	 * set true sets the field and false adds to it; after either, only units that are not
	 * AI-controlled get the upper caps below, and there is never a lower bound.
	 */
	public final void changeStat(final int stat, final int field, int value, boolean set) {
		final short[] array = (short[]) this.stats[stat];
		if (set) {
			array[field] = (short) value;
		} else {
			array[field] += (short) value;
		}
		if (!this.aiControlled) {
			if (stat == 0) {
				// A change to stat 0 is also capped at Config.maxLevel and always resets field 1
				// of stat 1 to zero.
				if (array[field] >= Config.maxLevel) {
					array[field] = (short) Config.maxLevel;
				}
				((short[]) this.stats[1])[1] = 0;
			} else if (stat == 2 || stat == 3) {
				if (array[field] >= 999) {
					array[field] = 999;
				}
			} else if (stat == 4 || stat == 5) {
				if (array[field] >= 999) {
					array[field] = 999;
				}
			} else if (stat == 1) {
				if (array[field] >= 32767) {
					array[field] = 32767;
				}
			} else if (array[field] >= 9999) {
				array[field] = 9999;
			}
		}
	}

	/**
	 * on true equips the card and false removes it; sign becomes +1 or -1 and signs every change,
	 * so removing exactly reverses equipping.
	 */
	public final void equip(final Card card, final boolean on) {
		if (card == null) {
			return;
		}
		int sign = -1;
		if (on) {
			// Take off whatever currently occupies the slot before equipping.
			if (this.equipped[card.type - 10] > 0) {
				this.equip(Res.getCard(this.equipped[card.type - 10]), false);
			}
			sign = 1;
		}
		card.uses += sign;
		// The slot takes the card's id when equipping and gives it back when removing.
		this.equipped[card.type - 10] += (short) (sign * card.id);
		final short[] effects = card.effects;
		// Effects are triples starting at index 2 as (stat, amount, field); after adding the
		// amount, field 3 is recomputed, for example base 50, bonus 10, percent 100 gives 60 * 100
		// / 100 - 50 = 10.
		for (int i = 2; effects != null && i < effects.length; i += 3) {
			this.changeStat(effects[i], effects[i + 2], sign * effects[i + 1], false);
			if (effects[i] == 2 || effects[i] == 4) {
				final int cap = this.getStat(effects[i], 3) + sign * effects[i + 1];
				this.changeStat(effects[i], 3, cap, true);
			} else {
				this.changeStat(effects[i], 3, (this.getStat(effects[i], 0) + this.getStat(effects[i], 1)) * this.getStat(effects[i], 2) / 100 - this.getStat(effects[i], 0), true);
			}
		}
		// Removing gear can lower the caps in field 3 of stats 2 and 4, so the current values in
		// stats 3 and 5 are pulled down to match.
		if (sign < 0) {
			if (this.getStat(3, 0) >= this.getStat(2, 3)) {
				this.changeStat(3, 0, this.getStat(2, 3), true);
			}
			if (this.getStat(5, 0) >= this.getStat(4, 3)) {
				this.changeStat(5, 0, this.getStat(4, 3), true);
			}
		}
		// Triggers are (id, value) pairs; id 63 is ignored here, id 64 posts a trigger event and
		// processes the queue at once, and any other id adds the signed value to that flag.
		for (int j = 0; card.triggers != null && j < card.triggers.length; j += 2) {
			final short id = card.triggers[j];
			final short value = card.triggers[j + 1];
			if (id != 63) {
				if (id == 64) {
					Midlet.instance.host.addCommand(new String[] { "trigger", String.valueOf(value) }, false);
					Midlet.instance.host.execute();
				} else {
					this.flags[id] += (short) (sign * value);
				}
			}
		}
	}

	private void writeShorts(final DataOutputStream dataOutputStream, final short[] array) {
		try {
			for (int i = 0; i < array.length; ++i) {
				dataOutputStream.writeShort(array[i]);
			}
		} catch (Exception ex) {
			return;
		}
	}

	private void readShorts(final DataInputStream dataInputStream, final short[] array) {
		try {
			for (int i = 0; i < array.length; ++i) {
				array[i] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The order must mirror load exactly; array lengths come from the constructor, so the reading
	 * unit must be built with the same id and aiControlled.
	 */
	public final void save(final DataOutputStream dataOutputStream) {
		try {
			for (int i = 0; i < this.stats.length; ++i) {
				this.writeShorts(dataOutputStream, (short[]) this.stats[i]);
			}
			this.writeShorts(dataOutputStream, this.flags);
			this.writeShorts(dataOutputStream, this.statusValues);
			this.writeShorts(dataOutputStream, this.equipped);
			dataOutputStream.writeBoolean(this.dead);
		} catch (Exception ex) {
			return;
		}
	}

	public final void load(final DataInputStream dataInputStream) {
		try {
			for (int i = 0; i < this.stats.length; ++i) {
				this.readShorts(dataInputStream, (short[]) this.stats[i]);
			}
			this.readShorts(dataInputStream, this.flags);
			this.readShorts(dataInputStream, this.statusValues);
			this.readShorts(dataInputStream, this.equipped);
			this.dead = dataInputStream.readBoolean();
		} catch (Exception ex) {
			return;
		}
	}

	// Pops the next queued command; resets the queue and returns false when it is empty.
	public final boolean advance() {
		if (this.isIdle()) {
			// Re-centring both cursors on an empty queue gives both ends back their full room.
			this.writePos = 40;
			this.readPos = 40;
			this.acting = false;
			return false;
		}
		this.commandType = this.commandQueue[this.readPos++];
		this.commandArg1 = this.commandQueue[this.readPos++];
		this.commandArg2 = this.commandQueue[this.readPos++];
		// The fourth int of the group carries nothing and is skipped.
		++this.readPos;
		// Each command starts a fresh animation with tick 0 and the effect position and glow index
		// reset.
		this.effectY = 0;
		this.effectX = 0;
		this.tick = 0;
		this.acting = true;
		this.glowIndex = 0;
		return true;
	}

	public final void doAction(final int type, final UnitList list, final int slot, final boolean dead, final int arg) {
		try {
			this.targets.removeAllElements();
			for (int i = 0; i < list.list.size; ++i) {
				final Unit unit = (Unit) list.get(i);
				// slot -1 picks every unit that is not AI-controlled, -2 every AI-controlled one,
				// and any other value a matching slot; dead picks dead units when true and living
				// ones when false.
				if ((slot == -1 && !unit.aiControlled) || (slot == -2 && unit.aiControlled) || slot == unit.slot) {
					if (unit.dead == dead) {
						this.targets.addElement(unit);
					}
				}
			}
			// Queues a (5, 1, type) group, the command type with argument arg, and a closing
			// (5, -1, type) group, then starts the first of them at once.
			this.enqueue(5, 1, type, 0);
			this.enqueue(type, arg, 0, 0);
			this.enqueue(5, -1, type, 0);
			this.advance();
		} catch (Exception ex) {}
	}

	final boolean updateAttack(final Vector vector) {
		boolean done = false;
		for (int i = 0; i < vector.size(); ++i) {
			final Unit unit = (Unit) vector.elementAt(i);
			if (this.tick == 2) {
				this.pose = 1;
				unit.showEffect = true;
				unit.overrideEffect = "effect_80";
				unit.effectFrame = 0;
			}
			if (this.tick == 4) {
				this.pose = 2;
			}
			// The override effect's frame steps on ticks 8, 12 and so on: 0 goes to 1, and 1 goes
			// to 2, which is reset to 1, so it then holds at 1.
			if (this.tick % 4 == 0 && this.tick >= 5) {
				++unit.effectFrame;
				if (unit.effectFrame >= 2) {
					unit.effectFrame = 1;
				}
			}
			if (this.tick == 5) {
				this.pose = 3;
			}
			// The effect follows the target's current position every tick.
			unit.effectX = unit.x;
			unit.effectY = unit.y;
			if (this.tick == 8) {
				unit.showEffect = false;
			}
			// tick is the same for every target, so once it reaches 12 all targets resolve in this
			// same pass.
			if (this.tick >= 12) {
				done = true;
				this.pose = 0;
			}
			if (done) {
				unit.overrideEffect = null;
				unit.pendingHeal = 0;
				unit.pendingDamage = 0;
				// A percent multiplier applied to the damage at the end.
				int percent = 100;
				// Chance to miss when the attacker's flag 13 is negative.
				final int missChance = (this.flags[13] < 0) ? 50 : 0;
				// The attack lands only when the roll passes and the target's flag 14 is not
				// positive; otherwise damage is zero and a refresh is still flagged.
				if (Config.random(100) >= missChance && unit.flags[14] <= 0) {
					if (this.aiControlled) {
						unit.pendingDamage = -Combat.calculate(Config.attackTables[0], unit, this, 0);
					} else {
						unit.pendingDamage = -Combat.calculate(Config.attackTables[1], unit, this, 0);
					}
					// A landed hit always removes at least one point.
					if (unit.pendingDamage >= 0) {
						unit.pendingDamage = -1;
					}
					// For each k from 0 to 9, a positive attacker flag k may, with
					// Config.critChance, set target flag k+10 to its negation, for example
					// attacker flag 3 = 2 gives target flag 13 = -2, unless that flag is already 1
					// or more.
					for (int k = 0; k < 10; ++k) {
						if (this.flags[k] > 0 && unit.flags[k + 10] < 1 && Config.random(100) < Config.critChance) {
							unit.flags[k + 10] = (short) -this.flags[k];
						}
					}
					for (int flag = 20; flag < 30; ++flag) {
						if (this.flags[flag] > 0) {
							int index;
							// Index is the target's flag plus 3, capped at 4: a flag of -3 picks
							// -100, 0 picks 100, and 1 or more picks 0; damage is also recomputed
							// with table 2, and the last matching flag wins.
							if ((index = unit.flags[flag + 10] + 3) > 4) {
								index = 4;
							}
							percent = unit.critMultipliers[index];
							unit.pendingDamage = -Combat.calculate(Config.attackTables[2], unit, this, 0);
						}
					}
					if (!this.aiControlled && (Config.random(100) < Config.luckChance || Midlet.instance.host.damageBoost)) {
						percent *= Midlet.instance.host.boostRates[2];
					}
					// For example -40 damage with percent = 200 becomes -80.
					unit.pendingDamage = unit.pendingDamage * percent / 100;
					if (unit.flags[41] != 0) {
						unit.pendingDamage /= 2;
					}
					if (unit.flags[14] < 0) {
						unit.flags[14] = 0;
					}
					int hp;
					// The new current value is clamped against the cap in stat 2 field 3; a
					// clamped result of 0 marks the target dead.
					if ((hp = Config.clamp(unit.getStat(3, 0) + unit.pendingDamage, unit.getStat(2, 3))) == 0) {
						unit.dead = true;
					}
					unit.changeStat(3, 0, hp, true);
					if (unit.pendingDamage == 0) {
						unit.pendingRefresh = true;
					}
				} else {
					unit.pendingDamage = 0;
					unit.pendingRefresh = true;
				}
				// flushCommands pushes the damage display and then the heal display, and the type
				// 7 group is pushed last, so the target runs 7, then heal, then damage.
				unit.flushCommands();
				unit.pushFront(7, 0, 0, 0);
			}
		}
		if (done) {
			return true;
		}
		return false;
	}

	final boolean updateSkill(final Vector vector, final Card card) {
		boolean done = false;
		int effectId;
		// Effect ids above 100 are drawn once, centred on the screen.
		if ((effectId = card.effects[1]) > 100) {
			// The id is reduced by 100 and the flag is copied to every target so that render
			// centres the effect.
			this.inBurst = true;
			effectId -= 100;
		}
		for (int i = 0; i < vector.size(); ++i) {
			final Unit unit = (Unit) vector.elementAt(i);
			if (this.inBurst) {
				unit.inBurst = true;
			}
			if (this.tick == 1) {
				this.pose = 1;
			} else if (this.tick == 2) {
				// Damaging cards, with effects[3] negative, put the target back in pose 0.
				if (card.effects[3] < 0) {
					unit.pose = 0;
				}
				// In a burst only the first target shows and loads the effect.
				if ((this.inBurst && i <= 0) || !this.inBurst) {
					unit.showEffect = true;
					unit.effectName = new StringBuffer().append("effect_").append(effectId).toString();
				}
				// The frame count comes from the id range, for example id 25 gives 3 frames; ids
				// from 100 up, or below 0, get 1.
				if (effectId >= 0 && effectId <= 19) {
					this.skillFrames = 2;
				} else if (effectId >= 20 && effectId <= 39) {
					this.skillFrames = 3;
				} else if (effectId >= 40 && effectId <= 59) {
					this.skillFrames = 4;
				} else if (effectId >= 60 && effectId <= 79) {
					this.skillFrames = 5;
				} else if (effectId >= 80 && effectId <= 99) {
					this.skillFrames = 6;
				} else {
					this.skillFrames = 1;
				}
				// A sprite is loaded only when it is not already cached, and the unit's previous
				// effect is released first.
				if (((this.inBurst && i <= 0) || !this.inBurst) && Res.sprite(unit.effectName) == null) {
					Res.release(unit.lastEffect);
					Res.loadSprite(unit.effectName, this.skillFrames);
					unit.lastEffect = unit.effectName;
				}
				unit.effectFrame = 0;
				// Offsets accumulate from effects[4] onward, for example 3, 5, 2 gives 3, 8, 10;
				// without them the defaults are 4, 8, ... 28.
				if (card.effects.length > 4) {
					this.skillOffsets[0] = card.effects[4];
					for (int j = 1; j < card.effects.length - 4; ++j) {
						this.skillOffsets[j] = (short) (this.skillOffsets[j - 1] + card.effects[j + 4]);
					}
				} else {
					this.skillOffsets[0] = 4;
					for (int k = 1; k < this.skillOffsets.length; ++k) {
						this.skillOffsets[k] = (short) (this.skillOffsets[k - 1] + 4);
					}
				}
			} else {
				// The frame advances when tick - 3 reaches the offset of the current frame and
				// stops at the last frame.
				if (this.tick - 3 == this.skillOffsets[unit.effectFrame]) {
					++unit.effectFrame;
					if (unit.effectFrame >= this.skillFrames - 1) {
						unit.effectFrame = this.skillFrames - 1;
					}
				}
				unit.effectX = unit.x;
				unit.effectY = unit.y;
				// With 3 frames and default offsets the effect hides at tick 15 and the skill
				// resolves when tick - 3 reaches 20, at tick 23.
				if (this.tick - 3 == this.skillOffsets[this.skillFrames - 1]) {
					unit.showEffect = false;
				}
				if (this.tick - 3 >= this.skillOffsets[this.skillFrames - 1] + 8) {
					done = true;
					this.pose = 0;
					unit.inBurst = false;
				}
				if (done) {
					// Only damaging cards push the type 7 group after the display commands.
					unit.applyHit(this, card);
					unit.flushCommands();
					if (card.effects[3] < 0) {
						unit.pushFront(7, 0, 0, 0);
					}
				}
			}
		}
		if (done) {
			// The caster pays effects[2] from stat 5 once per resolved pass, however many targets
			// there were.
			this.changeStat(5, 0, -card.effects[2], false);
		}
		// The caster's flag is reset on every call and worked out again from effects[1] on the
		// next one.
		this.inBurst = false;
		return done;
	}

	/**
	 * Called on the target with the caster; a non-negative effects[3] is used as a fixed
	 * change, while a negative one passes its magnitude to Combat.calculate and always deals at
	 * least one point.
	 */
	private boolean applyHit(final Unit caster, final Card card) {
		this.pendingHeal = 0;
		this.pendingDamage = 0;
		short percent = 100;
		if (card.effects[3] >= 0) {
			this.pendingDamage = card.effects[3];
		} else {
			this.pendingDamage = Combat.calculate(Config.attackTables[2], this, caster, -card.effects[3]);
			this.pendingDamage = -this.pendingDamage;
			if (this.pendingDamage >= 0) {
				this.pendingDamage = -1;
			}
		}
		for (int i = 0; card.triggers != null && i < card.triggers.length; i += 2) {
			final short id = card.triggers[i];
			final short value = card.triggers[i + 1];
			// Ids 10 to 19 and 40 to 49 start a timed state of -value unless the flag is already 1
			// or more; ids 30 to 39 with a positive flag choose the percent multiplier.
			if ((id >= 10 && id <= 19) || (id >= 40 && id <= 49)) {
				if (this.flags[id] < 1) {
					this.flags[id] = (short) -value;
				}
			}
			if (id >= 30 && id <= 39 && this.flags[id] > 0) {
				percent = this.critMultipliers[this.flags[id]];
			}
		}
		this.pendingDamage = this.pendingDamage * percent / 100;
		// Flag 42 halves damage, and an AI-controlled unit takes double while damageBoost is set.
		if (this.pendingDamage < 0 && this.flags[42] != 0) {
			this.pendingDamage /= 2;
		}
		if (this.pendingDamage < 0 && this.aiControlled && Midlet.instance.host.damageBoost) {
			this.pendingDamage <<= 1;
		}
		if (this.pendingDamage == 0 && this.flags[14] < 0) {
			this.flags[14] = 0;
		}
		final int hp = Config.clamp(this.pendingDamage + this.getStat(3, 0), this.getStat(2, 3));
		// Card types where (card.type - 20) % 4 is 2 or 3 revive the target first, so the change
		// below can apply.
		if ((card.type - 20) % 4 >= 2) {
			this.dead = false;
			if (this.active) {
				this.pose = 0;
			}
		}
		// A dead target's current value is left as it is unless it was revived above.
		if (!this.dead) {
			this.changeStat(3, 0, hp, true);
		}
		if (this.getStat(3, 0) == 0) {
			this.dead = true;
			if (this.active) {
				this.pose = 6;
			}
		}
		return true;
	}

	/**
	 * Same timing scheme as updateSkill, but it uses itemOffsets and itemFrames, ids 80 and up get
	 * hp single frame, and there is no burst mode.
	 */
	final boolean updateItem(final Vector vector, final Card card) {
		boolean done = false;
		this.pose = 1;
		for (int i = 0; i < vector.size(); ++i) {
			final Unit unit = (Unit) vector.elementAt(i);
			if (this.tick == 1) {
				this.pose = 1;
			} else if (this.tick == 2) {
				unit.showEffect = true;
				unit.effectName = new StringBuffer().append("effect_").append(card.effects[1]).toString();
				if (card.effects[1] >= 0 && card.effects[1] <= 19) {
					this.itemFrames = 2;
				} else if (card.effects[1] >= 20 && card.effects[1] <= 39) {
					this.itemFrames = 3;
				} else if (card.effects[1] >= 40 && card.effects[1] <= 59) {
					this.itemFrames = 4;
				} else if (card.effects[1] >= 60 && card.effects[1] <= 79) {
					this.itemFrames = 5;
				} else {
					this.itemFrames = 1;
				}
				if (Res.sprite(unit.effectName) == null) {
					Res.release(unit.lastEffect);
					Res.loadSprite(unit.effectName, this.itemFrames);
					unit.lastEffect = unit.effectName;
				}
				unit.effectFrame = 0;
				if (card.effects.length > 4) {
					this.itemOffsets[0] = card.effects[4];
					for (int j = 1; j < card.effects.length - 4; ++j) {
						this.itemOffsets[j] = (short) (this.itemOffsets[j - 1] + card.effects[j + 4]);
					}
				} else {
					this.itemOffsets[0] = 2;
					for (int k = 1; k < this.itemOffsets.length; ++k) {
						this.itemOffsets[k] = (short) (this.itemOffsets[k - 1] + 2);
					}
				}
			} else {
				if (this.tick - 3 == this.itemOffsets[unit.effectFrame]) {
					++unit.effectFrame;
					if (unit.effectFrame >= this.itemFrames - 1) {
						unit.effectFrame = this.itemFrames - 1;
					}
				}
				// The item effect is drawn slightly offset from the target's position.
				unit.effectX = unit.x + 1;
				unit.effectY = unit.y - 2;
				if (this.tick - 3 == this.itemOffsets[this.itemFrames - 1]) {
					unit.showEffect = false;
				}
				// With 2 frames and default offsets the effect hides at tick 7 and resolves at
				// tick 15.
				if (this.tick - 3 >= this.itemOffsets[this.itemFrames - 1] + 8) {
					done = true;
					this.pose = 0;
				}
				if (done) {
					unit.useItem(card);
					unit.flushCommands();
				}
			}
		}
		if (done) {
			// Res.adjustCard is called once per resolved pass, not once per target.
			Res.adjustCard(card.id, -1);
		}
		return done;
	}

	public final void useItem(final Card card) {
		this.pendingHeal = 0;
		this.pendingDamage = 0;
		for (int i = 0; card.triggers != null && i < card.triggers.length; i += 2) {
			final short id = card.triggers[i];
			final short value = card.triggers[i + 1];
			if ((id >= 10 && id <= 19) || (id >= 40 && id <= 49)) {
				if (this.flags[id] < 1) {
					this.flags[id] = (short) -value;
				}
			}
			// While host.state is 3, ids 63 and 64 are skipped, and so is the info message
			// at the end.
			if (Midlet.instance.host.state != 3) {
				if (id == 63) {
					Config.pendingValue = value;
				}
				if (id == 64) {
					Midlet.instance.host.addCommand(new String[] { "trigger", String.valueOf(value) }, false);
					Midlet.instance.host.execute();
				}
			}
		}
		// Pass j = 2 changes stat 3, capped by stat 2 field 3; pass j = 3 changes stat 5, capped
		// by stat 4 field 3; both stay between 0 and the cap.
		for (int j = 2; j < 4; ++j) {
			final int stat = (j == 2) ? 3 : 5;
			if (card.effects[j] != 0) {
				final int capStat = (stat == 3) ? 2 : 4;
				final short amount = card.effects[j];
				final int clamped = Config.clamp(this.getStat(stat, 0) + amount, this.getStat(capStat, 3));
				if (card.type % 4 > 1) {
					this.dead = false;
					if (this.active) {
						this.pose = 0;
					}
				}
				if (!this.dead) {
					this.changeStat(stat, 0, clamped, true);
				}
				// The death check always looks at stat 3, even during the stat 5 pass.
				if (this.getStat(3, 0) == 0) {
					this.dead = true;
					if (this.active) {
						this.pose = 6;
					}
				}
				// The display values take the raw card amounts from before capping.
				if (stat == 3) {
					this.pendingDamage = amount;
				} else if (stat == 5) {
					this.pendingHeal = amount;
				}
			}
		}
		if (Midlet.instance.host.state != 3) {
			Midlet.instance.host.addCommand(new String[] { "info", new StringBuffer().append("\u4f7f\u7528 ").append(card.label).toString() }, true);
		}
	}

	/**
	 * Each type 4 group carries the amount and a kind, 0 for damage and 1 for heal, which render
	 * later reads through commandArg1 and commandArg2; the heal is pushed second, so it shows
	 * first.
	 */
	private void flushCommands() {
		if (this.pendingDamage != 0 || this.pendingRefresh) {
			this.pendingRefresh = false;
			this.pushFront(4, this.pendingDamage, 0, 0);
		}
		if (this.pendingHeal != 0) {
			this.pushFront(4, this.pendingHeal, 1, 0);
		}
	}

	public final void render(final Graphics graphics) {
		try {
			if (!this.visible) {
				return;
			}
			int left = 0;
			int top = 0;
			this.sprite = Res.sprite(this.spriteName);
			// The highlight sits left of the sprite and bobs by (tick % 5 - 1) * 2, that is -2, 0,
			// 2, 4, 6 pixels.
			if (this.selected) {
				graphics.setClip(0, 0, 240, 320);
				final Sprite cursor = Res.sprite("system_9");
				cursor.draw(graphics, this.x - this.sprite.frameWidth() / 2 - cursor.frameWidth() + (this.tick % 5 - 1 << 1) + Config.offsetX, this.y - this.sprite.height() + (this.sprite.height() - cursor.height()) / 2);
			}
			// Sprites are anchored at their bottom centre at (x, y).
			left = this.x - this.sprite.frameWidth() / 2;
			top = this.y - this.sprite.height();
			if (this.aiControlled) {
				this.sprite.draw(graphics, left, top);
			} else {
				this.sprite.drawFrame(graphics, this.pose, left, top);
			}
			if (this.showDamage) {
				// The number is centred on x and rises one pixel per tick from 12 above y; kind 0
				// is drawn red with system_6 and anything else green with system_7.
				final int textX = this.x - Config.textWidth(this.commandArg1, Config.digitWidth) / 2;
				final int textY = this.y - this.tick - 12;
				if (this.commandArg2 == 0) {
					graphics.setColor(255, 0, 0);
					Config.drawNumber(graphics, "system_6", textX, textY, this.commandArg1, true, true);
				} else {
					graphics.setColor(0, 255, 0);
					Config.drawNumber(graphics, "system_7", textX, textY, this.commandArg1, true, true);
				}
			}
			if (this.targeted) {
				graphics.setClip(0, 0, 240, 320);
				final Sprite marker = Res.sprite("system_8");
				marker.draw(graphics, this.x - marker.frameWidth() / 2, this.y - this.sprite.height() + this.tick % 5);
			}
			if (this.showEffect) {
				graphics.setClip(0, 0, 240, 320);
				Sprite effect;
				if (this.overrideEffect != null) {
					effect = Res.sprite(this.overrideEffect);
				} else {
					effect = Res.sprite(this.effectName);
				}
				if (effect != null) {
					int effectLeft;
					int effectTop;
					// A burst effect is centred across the 240-pixel width and within the height
					// above the hud; the effect on a unit that is not AI-controlled is shifted 4
					// pixels right.
					if (this.inBurst) {
						effectLeft = (240 - effect.frameWidth()) / 2;
						effectTop = (320 - Midlet.instance.hud.getHeight() - effect.height()) / 2;
					} else {
						if (this.aiControlled) {
							effectLeft = this.effectX - effect.frameWidth() / 2;
						} else {
							effectLeft = this.effectX - effect.frameWidth() / 2 + 4;
						}
						effectTop = this.effectY - effect.height() - (this.sprite.height() - effect.height()) / 2;
					}
					// An effect that would start above the top edge is skipped.
					if (effectTop >= 0) {
						effect.drawFrame(graphics, this.effectFrame, effectLeft, effectTop);
					}
				}
			}
			// While idle, the glow index advances every 30 ticks and then skips entries whose flag
			// is 0 or more, going at most one full lap, so it stops on a negative flag if one
			// exists.
			if (this.isIdle()) {
				if (this.tick % 30 == 29) {
					this.glowIndex = (this.glowIndex + 1) % this.glowTable.length;
				}
				if (this.flags[this.glowTable[this.glowIndex]] >= 0) {
					for (int i = 0; i < this.glowTable.length && this.flags[this.glowTable[this.glowIndex]] >= 0; ++i) {
						this.glowIndex = (this.glowIndex + 1) % this.glowTable.length;
					}
				}
			}
			if (this.aiControlled) {
				graphics.setClip(0, 0, 240, 320);
				// The health bar is at least 14 pixels wide and sits 6 above the sprite, moved to
				// y = 2 if that would go off the top; the fill comes from Config.barLength of the
				// current value against the cap.
				final int barWidth = Math.max(14, this.sprite.frameWidth() / 2);
				final int barX = this.x - barWidth / 2;
				int barY = this.y - this.sprite.height() - 6;
				if (barY < 0) {
					barY = 2;
				}
				graphics.setColor(255, 255, 255);
				graphics.drawRect(barX, barY, barWidth, 6);
				graphics.setColor(68, 41, 32);
				graphics.drawRect(barX + 1, barY + 1, barWidth - 2, 4);
				graphics.setColor(229, 233, 162);
				graphics.fillRect(barX + 2, barY + 2, barWidth - 3, 3);
				graphics.setColor(190, 95, 90);
				graphics.fillRect(barX + 2, barY + 2, Config.barLength(this.getStat(3, 0), this.getStat(2, 3), barWidth - 3), 3);
			}
		} catch (Exception ex) {}
	}

	// Samples up to four evenly spaced points along the line from (fromX, fromY) to (toX, toY).
	final void computePath(final int fromX, final int fromY, final int toX, final int toY) {
		int errorX = 0;
		int errorY = 0;
		// The deltas become absolute values with separate step signs, and m is the longer axis.
		int dx = toX - fromX;
		int dy = toY - fromY;
		int stepX;
		if (dx > 0) {
			stepX = 1;
		} else if (dx == 0) {
			stepX = 0;
		} else {
			dx = -dx;
			stepX = -1;
		}
		int stepY;
		if (dy > 0) {
			stepY = 1;
		} else if (dy == 0) {
			stepY = 0;
		} else {
			dy = -dy;
			stepY = -1;
		}
		int m;
		if (dx > dy) {
			m = dx;
		} else {
			m = dy;
		}
		int x = fromX;
		int y = fromY;
		// Spacing is (m + 2) / 4 + 1, so m + 2 steps yield at most four samples; from (0,0) to
		// (8,4), m = 8 and spacing 3 give (0,0), (2,1), (5,2), (8,4).
		final int spacing = (m + 2) / 4 + 1;
		int sinceLast = spacing;
		this.pathLength = 0;
		for (int i = 0; i < m + 2; ++i) {
			if (sinceLast >= spacing) {
				this.pathX[this.pathLength] = x;
				this.pathY[this.pathLength] = y;
				++this.pathLength;
				sinceLast = 0;
			}
			++sinceLast;
			// Error accumulators step each axis whenever they pass m, in the manner of Bresenham's
			// line drawing.
			errorX += dx;
			errorY += dy;
			if (errorX > m) {
				errorX -= m;
				x += stepX;
			}
			if (errorY > m) {
				errorY -= m;
				y += stepY;
			}
		}
	}
}
