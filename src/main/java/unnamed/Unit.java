/*
 * Models one battle combatant: its stats, flags, equipment counters and a private command queue,
 * plus the per-tick animation and damage logic for attacks, skills and magic. Commands enter
 * through enqueue or pushFront and leave through advance, which copies the next group into
 * commandType, commandArg1 and commandArg2. updateAttack, updateSkill and updateMagic read tick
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
	 * Each entry is a short[5] built in the constructor as {base, 0, 100, n3, 0} and reached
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
	private short[] effectOffsets = { 4, 8, 12, 16, 20, 24, 28 };
	/**
	 * Same role as effectOffsets but for updateMagic, with a default step of 2 ticks.
	 */
	private short[] frameOffsets = { 2, 4, 6, 8, 10, 12, 14 };
	public short[] statusValues;
	public short[] skills;
	/**
	 * One slot per equipment type, indexed by cardType - 10; applyItem later passes the stored
	 * value to Res.getCard to find what occupies the slot.
	 */
	public short[] counters = new short[5];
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

	byte[] bonusTable;

	private byte[] glowTable;

	/**
	 * Frame count of the current skill effect, derived from its id range at tick 2; hitRange2
	 * plays the same role for updateMagic.
	 */
	private int hitRange;

	private int hitRange2;

	/**
	 * Up to four sampled points filled by computePath, with pathLength giving how many are valid.
	 */
	int[] pathX;

	int[] pathY;

	int pathLength;

	/**
	 * n1 selects the frame data through Res.getFrameData and z becomes aiControlled;
	 * frameData.values holds a header followed by one value per stat.
	 */
	public Unit(int n1, boolean z) {
		this.critMultipliers = new short[] { -100, 200, 50, 100, 0 };
		this.bonusTable = new byte[] { 0, 4, -7, 5, -3, 1 };
		this.glowTable = new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49 };
		this.hitRange = 0;
		this.hitRange2 = 0;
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
		final UnitData frameData = Res.getFrameData(n1);
		// The header is two values, or three when values has exactly 15 entries; values[0] names
		// the sprite and values[1] gives the rank.
		int n = 2;
		if (frameData.values.length == 15) {
			n = 3;
		}
		this.spriteName = new StringBuffer().append("fighter_").append(frameData.values[0]).toString();
		this.aiControlled = z;
		this.rank = frameData.values[1];
		this.id = n1;
		this.title = frameData.name;
		this.stats = new Object[frameData.values.length - n];
		for (int n2 = n; n2 < frameData.values.length; ++n2) {
			short n3 = 0;
			// Stats at positions 6 through 10 start with field 3 at zero, while all others copy
			// their base value into it.
			if (n2 - n < 6 || n2 - n > 10) {
				n3 = frameData.values[n2];
			}
			this.stats[n2 - n] = new short[] { frameData.values[n2], 0, 100, n3, 0 };
		}
		this.flags = new short[70];
		if (frameData.flags != null) {
			// Flags arrive as (index, value) pairs.
			for (int n4 = 0; n4 < frameData.flags.length; n4 += 2) {
				this.flags[frameData.flags[n4]] = frameData.flags[n4 + 1];
			}
		}
		if (frameData.status != null) {
			// An AI-controlled unit gets exactly as many status slots as the data provides; any
			// other unit gets 64 slots with the data copied into the front.
			if (z) {
				this.statusValues = new short[frameData.status.length];
			} else {
				this.statusValues = new short[64];
			}
			for (int n5 = 0; n5 < frameData.status.length; ++n5) {
				this.statusValues[n5] = frameData.status[n5];
			}
		} else {
			this.statusValues = new short[64];
		}
		this.skills = frameData.skills;
		this.lastEffect = "";
	}

	/**
	 * The fourth slot is always written as 0, whatever n4 is.
	 */
	public final void enqueue(final int n, final int n2, final int n3, final int n4) {
		this.commandQueue[this.writePos++] = n;
		this.commandQueue[this.writePos++] = n2;
		this.commandQueue[this.writePos++] = n3;
		this.commandQueue[this.writePos++] = 0;
	}

	/**
	 * Written backwards so that advance, reading forward, sees n, n2, n3 and then the zero
	 * slot, in that order.
	 */
	private void pushFront(final int n, final int n2, final int n3, final int n4) {
		this.commandQueue[--this.readPos] = 0;
		this.commandQueue[--this.readPos] = n3;
		this.commandQueue[--this.readPos] = n2;
		this.commandQueue[--this.readPos] = n;
	}

	private boolean isIdle() {
		boolean a = false;
		if (this.readPos >= this.writePos) {
			a = true;
		}
		return a;
	}

	/**
	 * With b true every negative flag is cleared; otherwise each one moves a step toward zero, for
	 * example -3 becomes -2.
	 */
	public final void resetNegatives(final boolean b) {
		for (int i = 0; i < this.flags.length; ++i) {
			if (this.flags[i] < 0) {
				this.flags[i] = (short) (b ? 0 : (this.flags[i] + 1));
			}
		}
	}

	public final short getStat(final int n, final int n2) {
		return ((short[]) this.stats[n])[n2];
	}

	/**
	 * b true sets the field and false adds to it; after either, only units that are not
	 * AI-controlled get the upper caps below, and there is never a lower bound.
	 */
	public final void changeStat(final int n, final int n2, int n3, boolean b) {
		final short[] array = (short[]) this.stats[n];
		if (b) {
			array[n2] = (short) n3;
		} else {
			final short[] array2 = array;
			final int n4 = n2;
			array2[n4] += (short) n3;
		}
		if (!this.aiControlled) {
			if (n == 0) {
				// A change to stat 0 is also capped at Config.maxLevel and always resets field 1
				// of stat 1 to zero.
				if (array[n2] >= Config.maxLevel) {
					array[n2] = (short) Config.maxLevel;
				}
				((short[]) this.stats[1])[1] = 0;
			} else if (n == 2 || n == 3) {
				if (array[n2] >= 999) {
					n3 = 999;
					array[n2] = (short) n3;
				}
			} else if (n == 4 || n == 5) {
				if (array[n2] >= 999) {
					n3 = 999;
					array[n2] = (short) n3;
				}
			} else if (n == 1) {
				if (array[n2] >= 32767) {
					n3 = 32767;
					array[n2] = (short) n3;
				}
			} else if (array[n2] >= 9999) {
				n3 = 9999;
				array[n2] = (short) n3;
			}
		}
	}

	/**
	 * b true equips the card and false removes it; n becomes +1 or -1 and signs every change, so
	 * removing exactly reverses equipping.
	 */
	public final void applyItem(final Card card, final boolean b) {
		if (card == null) {
			return;
		}
		int n = -1;
		if (b) {
			// Take off whatever currently occupies the slot before equipping.
			if (this.counters[card.type - 10] > 0) {
				this.applyItem(Res.getCard(this.counters[card.type - 10]), false);
			}
			n = 1;
		}
		final Card card2 = card;
		card2.uses += n;
		final short[] counters = this.counters;
		final int n2 = card.type - 10;
		// The slot takes the card's id when equipping and gives it back when removing.
		counters[n2] += (short) (n * card.id);
		final short[] effects = card.effects;
		// Effects are triples starting at index 2 as (stat, amount, field); after adding the
		// amount, field 3 is recomputed, for example base 50, bonus 10, percent 100 gives 60 * 100
		// / 100 - 50 = 10.
		for (int i = 2; effects != null && i < effects.length; i += 3) {
			this.changeStat(effects[i], effects[i + 2], n * effects[i + 1], false);
			if (effects[i] == 2 || effects[i] == 4) {
				final int n3 = this.getStat(effects[i], 3) + n * effects[i + 1];
				this.changeStat(effects[i], 3, n3, true);
			} else {
				this.changeStat(effects[i], 3, (this.getStat(effects[i], 0) + this.getStat(effects[i], 1)) * this.getStat(effects[i], 2) / 100 - this.getStat(effects[i], 0), true);
			}
		}
		// Removing gear can lower the caps in field 3 of stats 2 and 4, so the current values in
		// stats 3 and 5 are pulled down to match.
		if (n < 0) {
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
			final short n4 = card.triggers[j];
			final short n5 = card.triggers[j + 1];
			if (n4 != 63) {
				if (n4 == 64) {
					Midlet.instance.host.addCommand(new String[] { "trigger", new StringBuffer().append(n5).append("").toString() }, false);
					Midlet.instance.host.execute();
				} else {
					final short[] flags = this.flags;
					final short n6 = n4;
					flags[n6] += (short) (n * n5);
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
			this.writeShorts(dataOutputStream, this.counters);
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
			this.readShorts(dataInputStream, this.counters);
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

	public final void doAction(final int n, final UnitList list, final int n2, final boolean b, final int n3) {
		try {
			this.targets.removeAllElements();
			for (int i = 0; i < list.list.size; ++i) {
				final Unit unit = (Unit) list.get(i);
				// n2 of -1 picks every unit that is not AI-controlled, -2 every AI-controlled one,
				// and any other value a matching slot; b picks dead units when true and living
				// ones when false.
				if ((n2 == -1 && !unit.aiControlled) || (n2 == -2 && unit.aiControlled) || n2 == unit.slot) {
					if (unit.dead == b) {
						this.targets.addElement(unit);
					}
				}
			}
			// Queues a (5, 1, n) group, the command n with argument n3, and a closing (5, -1, n)
			// group, then starts the first of them at once.
			this.enqueue(5, 1, n, 0);
			this.enqueue(n, n3, 0, 0);
			this.enqueue(5, -1, n, 0);
			this.advance();
		} catch (Exception ex) {}
	}

	final boolean updateAttack(final Vector vector) {
		boolean b = false;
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
				final Unit unit2 = unit;
				++unit2.effectFrame;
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
				b = true;
				this.pose = 0;
			}
			if (b) {
				unit.overrideEffect = null;
				final Unit unit3 = this;
				final Unit unit4 = unit;
				unit.pendingHeal = 0;
				unit.pendingDamage = 0;
				// n is a percent multiplier applied to the damage at the end.
				int n = 100;
				// Chance to miss when the attacker's flag 13 is negative.
				final int n3 = (unit3.flags[13] < 0) ? 50 : 0;
				// The attack lands only when the roll passes and the target's flag 14 is not
				// positive; otherwise damage is zero and a refresh is still flagged.
				if (Config.random(100) >= n3 && unit4.flags[14] <= 0) {
					if (unit3.aiControlled) {
						unit4.pendingDamage = -Combat.calculate(Config.attackTables[0], unit4, unit3, 0);
					} else {
						unit4.pendingDamage = -Combat.calculate(Config.attackTables[1], unit4, unit3, 0);
					}
					// A landed hit always removes at least one point.
					if (unit4.pendingDamage >= 0) {
						unit4.pendingDamage = -1;
					}
					// For each k from 0 to 9, a positive attacker flag k may, with
					// Config.critChance, set target flag k+10 to its negation, for example
					// attacker flag 3 = 2 gives target flag 13 = -2, unless that flag is already 1
					// or more.
					for (int k = 0; k < 10; ++k) {
						if (unit3.flags[k] > 0 && unit4.flags[k + 10] < 1 && Config.random(100) < Config.critChance) {
							unit4.flags[k + 10] = (short) -unit3.flags[k];
						}
					}
					for (int n4 = 20; n4 < 30; ++n4) {
						if (unit3.flags[n4] > 0) {
							int n5;
							// Index is the target's flag plus 3, capped at 4: a flag of -3 picks
							// -100, 0 picks 100, and 1 or more picks 0; damage is also recomputed
							// with table 2, and the last matching flag wins.
							if ((n5 = unit4.flags[n4 + 10] + 3) > 4) {
								n5 = 4;
							}
							n = unit4.critMultipliers[n5];
							unit4.pendingDamage = -Combat.calculate(Config.attackTables[2], unit4, unit3, 0);
						}
					}
					if (!unit3.aiControlled && (Config.random(100) < Config.luckChance || Midlet.instance.host.damageBoost)) {
						n *= Midlet.instance.host.boostRates[2];
					}
					// For example -40 damage with n = 200 becomes -80.
					unit4.pendingDamage = unit4.pendingDamage * n / 100;
					if (unit4.flags[41] != 0) {
						unit4.pendingDamage /= 2;
					}
					if (unit4.flags[14] < 0) {
						unit4.flags[14] = 0;
					}
					int a2;
					// The new current value is clamped against the cap in stat 2 field 3; a
					// clamped result of 0 marks the target dead.
					if ((a2 = Config.clamp(unit4.getStat(3, 0) + unit4.pendingDamage, unit4.getStat(2, 3))) == 0) {
						unit4.dead = true;
					}
					unit4.changeStat(3, 0, a2, true);
					if (unit4.pendingDamage == 0) {
						unit4.pendingRefresh = true;
					}
				} else {
					unit4.pendingDamage = 0;
					unit4.pendingRefresh = true;
				}
				// flushCommands pushes the damage display and then the heal display, and the type
				// 7 group is pushed last, so the target runs 7, then heal, then damage.
				unit.flushCommands();
				unit.pushFront(7, 0, 0, 0);
			}
		}
		if (b) {
			return true;
		}
		return false;
	}

	final boolean updateSkill(final Vector vector, final Card card) {
		boolean b = false;
		int n2;
		// Effect ids above 100 are drawn once, centred on the screen.
		if ((n2 = card.effects[1]) > 100) {
			// The id is reduced by 100 and the flag is copied to every target so that render
			// centres the effect.
			this.inBurst = true;
			n2 -= 100;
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
					unit.effectName = new StringBuffer().append("effect_").append(n2).toString();
				}
				// The frame count comes from the id range, for example id 25 gives 3 frames; ids
				// from 100 up, or below 0, get 1.
				if (n2 >= 0 && n2 <= 19) {
					this.hitRange = 2;
				} else if (n2 >= 20 && n2 <= 39) {
					this.hitRange = 3;
				} else if (n2 >= 40 && n2 <= 59) {
					this.hitRange = 4;
				} else if (n2 >= 60 && n2 <= 79) {
					this.hitRange = 5;
				} else if (n2 >= 80 && n2 <= 99) {
					this.hitRange = 6;
				} else {
					this.hitRange = 1;
				}
				// A sprite is loaded only when it is not already cached, and the unit's previous
				// effect is released first.
				if (((this.inBurst && i <= 0) || !this.inBurst) && Res.sprite(unit.effectName) == null) {
					Res.release(unit.lastEffect);
					Res.loadWithMode(unit.effectName, this.hitRange);
					unit.lastEffect = unit.effectName;
				}
				unit.effectFrame = 0;
				// Offsets accumulate from effects[4] onward, for example 3, 5, 2 gives 3, 8, 10;
				// without them the defaults are 4, 8, ... 28.
				if (card.effects.length > 4) {
					this.effectOffsets[0] = card.effects[4];
					for (int j = 1; j < card.effects.length - 4; ++j) {
						this.effectOffsets[j] = (short) (this.effectOffsets[j - 1] + card.effects[j + 4]);
					}
				} else {
					this.effectOffsets[0] = 4;
					for (int k = 1; k < this.effectOffsets.length; ++k) {
						this.effectOffsets[k] = (short) (this.effectOffsets[k - 1] + 4);
					}
				}
			} else {
				// The frame advances when tick - 3 reaches the offset of the current frame and
				// stops at the last frame.
				if (this.tick - 3 == this.effectOffsets[unit.effectFrame]) {
					++unit.effectFrame;
					if (unit.effectFrame >= this.hitRange - 1) {
						unit.effectFrame = this.hitRange - 1;
					}
				}
				unit.effectX = unit.x;
				unit.effectY = unit.y;
				// With 3 frames and default offsets the effect hides at tick 15 and the skill
				// resolves when tick - 3 reaches 20, at tick 23.
				if (this.tick - 3 == this.effectOffsets[this.hitRange - 1]) {
					unit.showEffect = false;
				}
				if (this.tick - 3 >= this.effectOffsets[this.hitRange - 1] + 8) {
					b = true;
					this.pose = 0;
					unit.inBurst = false;
				}
				if (b) {
					// Only damaging cards push the type 7 group after the display commands.
					unit.applyHit(this, card);
					unit.flushCommands();
					if (card.effects[3] < 0) {
						unit.pushFront(7, 0, 0, 0);
					}
				}
			}
		}
		if (b) {
			// The caster pays effects[2] from stat 5 once per resolved pass, however many targets
			// there were.
			this.changeStat(5, 0, -card.effects[2], false);
		}
		// The caster's flag is reset on every call and worked out again from effects[1] on the
		// next one.
		this.inBurst = false;
		return b;
	}

	/**
	 * Called on the target, with unit as the caster; a non-negative effects[3] is used as a fixed
	 * change, while a negative one passes its magnitude to Combat.calculate and always deals at
	 * least one point.
	 */
	private boolean applyHit(final Unit unit, final Card card) {
		this.pendingHeal = 0;
		this.pendingDamage = 0;
		short n = 100;
		if (card.effects[3] >= 0) {
			this.pendingDamage = card.effects[3];
		} else {
			this.pendingDamage = Combat.calculate(Config.attackTables[2], this, unit, -card.effects[3]);
			this.pendingDamage = -this.pendingDamage;
			if (this.pendingDamage >= 0) {
				this.pendingDamage = -1;
			}
		}
		for (int i = 0; card.triggers != null && i < card.triggers.length; i += 2) {
			final short n2 = card.triggers[i];
			final short n3 = card.triggers[i + 1];
			// Ids 10 to 19 and 40 to 49 start a timed state of -value unless the flag is already 1
			// or more; ids 30 to 39 with a positive flag choose the percent multiplier.
			if ((n2 >= 10 && n2 <= 19) || (n2 >= 40 && n2 <= 49)) {
				if (this.flags[n2] < 1) {
					this.flags[n2] = (short) -n3;
				}
			}
			if (n2 >= 30 && n2 <= 39 && this.flags[n2] > 0) {
				n = this.critMultipliers[this.flags[n2]];
			}
		}
		this.pendingDamage = this.pendingDamage * n / 100;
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
		final int a = Config.clamp(this.pendingDamage + this.getStat(3, 0), this.getStat(2, 3));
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
			this.changeStat(3, 0, a, true);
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
	 * Same timing scheme as updateSkill, but it uses frameOffsets and hitRange2, ids 80 and up get
	 * a single frame, and there is no burst mode.
	 */
	final boolean updateMagic(final Vector vector, final Card card) {
		boolean b = false;
		this.pose = 1;
		for (int i = 0; i < vector.size(); ++i) {
			final Unit unit = (Unit) vector.elementAt(i);
			if (this.tick == 1) {
				this.pose = 1;
			} else if (this.tick == 2) {
				unit.showEffect = true;
				unit.effectName = new StringBuffer().append("effect_").append(card.effects[1]).toString();
				if (card.effects[1] >= 0 && card.effects[1] <= 19) {
					this.hitRange2 = 2;
				} else if (card.effects[1] >= 20 && card.effects[1] <= 39) {
					this.hitRange2 = 3;
				} else if (card.effects[1] >= 40 && card.effects[1] <= 59) {
					this.hitRange2 = 4;
				} else if (card.effects[1] >= 60 && card.effects[1] <= 79) {
					this.hitRange2 = 5;
				} else {
					this.hitRange2 = 1;
				}
				if (Res.sprite(unit.effectName) == null) {
					Res.release(unit.lastEffect);
					Res.loadWithMode(unit.effectName, this.hitRange2);
					unit.lastEffect = unit.effectName;
				}
				unit.effectFrame = 0;
				if (card.effects.length > 4) {
					this.frameOffsets[0] = card.effects[4];
					for (int j = 1; j < card.effects.length - 4; ++j) {
						this.frameOffsets[j] = (short) (this.frameOffsets[j - 1] + card.effects[j + 4]);
					}
				} else {
					this.frameOffsets[0] = 2;
					for (int k = 1; k < this.frameOffsets.length; ++k) {
						this.frameOffsets[k] = (short) (this.frameOffsets[k - 1] + 2);
					}
				}
			} else {
				if (this.tick - 3 == this.frameOffsets[unit.effectFrame]) {
					++unit.effectFrame;
					if (unit.effectFrame >= this.hitRange2 - 1) {
						unit.effectFrame = this.hitRange2 - 1;
					}
				}
				// The magic effect is drawn slightly offset from the target's position.
				unit.effectX = unit.x + 1;
				unit.effectY = unit.y - 2;
				if (this.tick - 3 == this.frameOffsets[this.hitRange2 - 1]) {
					unit.showEffect = false;
				}
				// With 2 frames and default offsets the effect hides at tick 7 and resolves at
				// tick 15.
				if (this.tick - 3 >= this.frameOffsets[this.hitRange2 - 1] + 8) {
					b = true;
					this.pose = 0;
				}
				if (b) {
					unit.applySkill(card);
					unit.flushCommands();
				}
			}
		}
		if (b) {
			// Res.adjustCard is called once per resolved pass, not once per target.
			Res.adjustCard(card.id, -1);
		}
		return b;
	}

	public final void applySkill(final Card card) {
		this.pendingHeal = 0;
		this.pendingDamage = 0;
		for (int i = 0; card.triggers != null && i < card.triggers.length; i += 2) {
			final short n = card.triggers[i];
			final short n2 = card.triggers[i + 1];
			if ((n >= 10 && n <= 19) || (n >= 40 && n <= 49)) {
				if (this.flags[n] < 1) {
					this.flags[n] = (short) -n2;
				}
			}
			// While battle.state is 3, ids 63 and 64 are skipped, and so is the info message
			// at the end.
			if (Midlet.instance.host.state != 3) {
				if (n == 63) {
					Config.pendingValue = n2;
				}
				if (n == 64) {
					Midlet.instance.host.addCommand(new String[] { "trigger", new StringBuffer().append(n2).append("").toString() }, false);
					Midlet.instance.host.execute();
				}
			}
		}
		// Pass j = 2 changes stat 3, capped by stat 2 field 3; pass j = 3 changes stat 5, capped
		// by stat 4 field 3; both stay between 0 and the cap.
		for (int j = 2; j < 4; ++j) {
			final int n3 = (j == 2) ? 3 : 5;
			if (card.effects[j] != 0) {
				final int n4 = (n3 == 3) ? 2 : 4;
				final short n5 = card.effects[j];
				final int a = Config.clamp(this.getStat(n3, 0) + n5, this.getStat(n4, 3));
				if (card.type % 4 > 1) {
					this.dead = false;
					if (this.active) {
						this.pose = 0;
					}
				}
				if (!this.dead) {
					this.changeStat(n3, 0, a, true);
				}
				// The death check always looks at stat 3, even during the stat 5 pass.
				if (this.getStat(3, 0) == 0) {
					this.dead = true;
					if (this.active) {
						this.pose = 6;
					}
				}
				// The display values take the raw card amounts from before capping.
				if (n3 == 3) {
					this.pendingDamage = n5;
				} else if (n3 == 5) {
					this.pendingHeal = n5;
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
			int n = 0;
			int n2 = 0;
			this.sprite = Res.sprite(this.spriteName);
			// The highlight sits left of the sprite and bobs by (tick % 5 - 1) * 2, that is -2, 0,
			// 2, 4, 6 pixels.
			if (this.selected) {
				graphics.setClip(0, 0, 240, 320);
				final Sprite sprite = Res.sprite("system_9");
				sprite.draw(graphics, this.x - this.sprite.frameWidth() / 2 - sprite.frameWidth() + (this.tick % 5 - 1 << 1) + Config.offsetX, this.y - this.sprite.height() + (this.sprite.height() - sprite.height()) / 2);
			}
			// Sprites are anchored at their bottom centre at (x, y).
			n = this.x - this.sprite.frameWidth() / 2;
			n2 = this.y - this.sprite.height();
			if (this.aiControlled) {
				this.sprite.draw(graphics, n, n2);
			} else {
				this.sprite.drawFrame(graphics, this.pose, n, n2);
			}
			if (this.showDamage) {
				// The number is centred on x and rises one pixel per tick from 12 above y; kind 0
				// is drawn red with system_6 and anything else green with system_7.
				final int textX = this.x - Config.textWidth(this.commandArg1, Config.iconWidth) / 2;
				final int n3 = this.y - this.tick - 12;
				if (this.commandArg2 == 0) {
					graphics.setColor(255, 0, 0);
					Config.drawNumber(graphics, "system_6", textX, n3, this.commandArg1, true, true);
				} else {
					graphics.setColor(0, 255, 0);
					Config.drawNumber(graphics, "system_7", textX, n3, this.commandArg1, true, true);
				}
			}
			if (this.targeted) {
				graphics.setClip(0, 0, 240, 320);
				final Sprite sprite2 = Res.sprite("system_8");
				sprite2.draw(graphics, this.x - sprite2.frameWidth() / 2, this.y - this.sprite.height() + this.tick % 5);
			}
			if (this.showEffect) {
				graphics.setClip(0, 0, 240, 320);
				Sprite sprite3;
				if (this.overrideEffect != null) {
					sprite3 = Res.sprite(this.overrideEffect);
				} else {
					sprite3 = Res.sprite(this.effectName);
				}
				if (sprite3 != null) {
					int n4;
					int n5;
					// A burst effect is centred across the 240-pixel width and within the height
					// above the hud; the effect on a unit that is not AI-controlled is shifted 4
					// pixels right.
					if (this.inBurst) {
						n4 = (240 - sprite3.frameWidth()) / 2;
						n5 = (320 - Midlet.instance.hud.getHeight() - sprite3.height()) / 2;
					} else {
						if (this.aiControlled) {
							n4 = this.effectX - sprite3.frameWidth() / 2;
						} else {
							n4 = this.effectX - sprite3.frameWidth() / 2 + 4;
						}
						n5 = this.effectY - sprite3.height() - (this.sprite.height() - sprite3.height()) / 2;
					}
					// An effect that would start above the top edge is skipped.
					if (n5 >= 0) {
						sprite3.drawFrame(graphics, this.effectFrame, n4, n5);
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
					for (int n6 = 0; n6 < this.glowTable.length && this.flags[this.glowTable[this.glowIndex]] >= 0; ++n6) {
						this.glowIndex = (this.glowIndex + 1) % this.glowTable.length;
					}
				}
			}
			if (this.aiControlled) {
				graphics.setClip(0, 0, 240, 320);
				// The health bar is at least 14 pixels wide and sits 6 above the sprite, moved to
				// y = 2 if that would go off the top; the fill comes from Config.barLength of the
				// current value against the cap.
				final int n7 = Math.max(14, this.sprite.frameWidth() / 2);
				final int n8 = this.x - n7 / 2;
				int n9 = this.y - this.sprite.height() - 6;
				if (n9 < 0) {
					n9 = 2;
				}
				graphics.setColor(255, 255, 255);
				graphics.drawRect(n8, n9, n7, 6);
				graphics.setColor(68, 41, 32);
				graphics.drawRect(n8 + 1, n9 + 1, n7 - 2, 4);
				graphics.setColor(229, 233, 162);
				graphics.fillRect(n8 + 2, n9 + 2, n7 - 3, 3);
				graphics.setColor(190, 95, 90);
				graphics.fillRect(n8 + 2, n9 + 2, Config.barLength(this.getStat(3, 0), this.getStat(2, 3), n7 - 3), 3);
			}
		} catch (Exception ex) {}
	}

	// Samples up to four evenly spaced points along the line from (n, n2) to (n3, n4).
	final void computePath(final int n, final int n2, final int n3, final int n4) {
		int n5 = 0;
		int n6 = 0;
		// The deltas become absolute values with separate step signs, and m is the longer axis.
		int n7 = n3 - n;
		int n8 = n4 - n2;
		int n10;
		if (n7 > 0) {
			n10 = 1;
		} else if (n7 == 0) {
			n10 = 0;
		} else {
			n7 = -n7;
			n10 = -1;
		}
		int n11;
		if (n8 > 0) {
			n11 = 1;
		} else if (n8 == 0) {
			n11 = 0;
		} else {
			n8 = -n8;
			n11 = -1;
		}
		int m;
		if (n7 > n8) {
			m = n7;
		} else {
			m = n8;
		}
		int n13 = n;
		int n14 = n2;
		// Spacing is (m + 2) / 4 + 1, so m + 2 steps yield at most four samples; from (0,0) to
		// (8,4), m = 8 and spacing 3 give (0,0), (2,1), (5,2), (8,4).
		final int n15 = (m + 2) / 4 + 1;
		int n16 = n15;
		this.pathLength = 0;
		for (int i = 0; i < m + 2; ++i) {
			if (n16 >= n15) {
				this.pathX[this.pathLength] = n13;
				this.pathY[this.pathLength] = n14;
				++this.pathLength;
				n16 = 0;
			}
			++n16;
			// Error accumulators step each axis whenever they pass m, in the manner of Bresenham's
			// line drawing.
			n5 += n7;
			n6 += n8;
			if (n5 > m) {
				n5 -= m;
				n13 += n10;
			}
			if (n6 > m) {
				n6 -= m;
				n14 += n11;
			}
		}
	}
}
