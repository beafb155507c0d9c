package system;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: a small interpreter for the LR35902 and, with z80 set, the Z80. It runs only NOP,
 * HALT, DI, EI, the 8-bit loads (LD r,n; LD r,r'; (HL), (BC), (DE), (nn)), LD rr,nn, INC/DEC r
 * and rr, ADD/ADC/SUB/SBC/AND/XOR/OR/CP with r or n, JP, JR, CALL and RET (with conditions),
 * RST, PUSH and POP; for the LR35902 also LDH (n),A, LDH A,(n), LD (C),A, LD A,(C),
 * LD (HL+/-),A and LD A,(HL+/-); for the Z80 also IN A,(n), OUT (n),A, DJNZ and IM n.
 * Left out: every other opcode (it halts and says so on stderr), interrupts, exact cycle counts
 * and the Z80's undocumented flag bits.
 */
public class Cpu {

	public interface Bus {
		int read(int address);

		void write(int address, int value);

		int in(int port);

		void out(int port, int value);
	}

	public interface Listener {
		/** Before the instruction at pc runs. */
		default void beforeInstruction(final int pc) {
		}

		/** A data read (not an opcode or operand fetch). */
		default void memoryRead(final int address, final int value) {
		}

		default void memoryWrite(final int address, final int value, final int previous) {
		}
	}

	private static final String[] REGISTER_NAMES = {"b", "c", "d", "e", "h", "l", "f", "a"};
	private static final int F = 6;
	private static final int A = 7;

	private final boolean z80;
	private final Bus bus;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/** B, C, D, E, H, L, F, A: indexed by the opcodes' register codes, F in the place of (HL). */
	private final int[] r = new int[8];
	private int sp;
	private int pc;
	private boolean halted;
	private boolean interruptsEnabled;
	private int interruptMode;
	private int cycles;
	private final int flagS;
	private final int flagZ;
	private final int flagH;
	private final int flagPV;
	private final int flagN;
	private final int flagC;
	private final int[] conditionFlags;

	public Cpu(final boolean z80, final Bus bus) {
		this.z80 = z80;
		this.bus = bus;
		flagS = z80 ? 0x80 : 0;
		flagZ = z80 ? 0x40 : 0x80;
		flagH = z80 ? 0x10 : 0x20;
		flagPV = z80 ? 0x04 : 0;
		flagN = z80 ? 0x02 : 0x40;
		flagC = z80 ? 0x01 : 0x10;
		conditionFlags = new int[] {flagZ, flagC, flagPV, flagS};
		reset();
	}

	/** Z80: the state after power on; LR35902: the state the boot ROM leaves at 0x100. */
	public void reset() {
		if (z80) {
			setPair(0, 0);
			setPair(1, 0);
			setPair(2, 0);
			r[A] = r[F] = 0xFF;
			sp = 0xFFFF;
			pc = 0;
		} else {
			setPair(0, 0x0013);
			setPair(1, 0x00D8);
			setPair(2, 0x014D);
			r[A] = 0x01;
			r[F] = 0xB0;
			sp = 0xFFFE;
			pc = 0x100;
		}
		halted = false;
		interruptsEnabled = false;
		interruptMode = 0;
	}

	public void addListener(final Listener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(final Listener listener) {
		listeners.remove(listener);
	}

	/** Runs one instruction and returns its cycles; a halted CPU only spends 4 cycles. */
	public int step() {
		// Interrupts are left out, so only reset() clears halted here, whereas a real LR35902 or
		// Z80 leaves HALT on an interrupt.
		if (halted) {
			return 4;
		}
		cycles = 0;
		for (final Listener listener : listeners) {
			listener.beforeInstruction(pc);
		}
		final int start = pc;
		int op = fetch();
		if (op == 0x76) {
			halted = true;
		} else if (op >= 0x40 && op < 0x80) {
			set(op >> 3 & 7, get(op & 7));
		} else if (op >= 0x80 && op < 0xC0) {
			alu(op >> 3 & 7, get(op & 7));
		} else if (!execute(op)) {
			if (z80 && op == 0xED) {
				op = 0xED00 | bus.read(pc - 1 & 0xFFFF);
			}
			System.err.printf("Unsupported opcode $%02X at $%04X, CPU halted%n", op, start);
			halted = true;
		}
		return cycles;
	}

	private boolean execute(final int op) {
		final int y = op >> 3 & 7;
		final int p = op >> 4 & 3;
		switch (op & 0xC7) {
		case 0x04:
			set(y, incDec(get(y), false));
			return true;
		case 0x05:
			set(y, incDec(get(y), true));
			return true;
		case 0x06:
			set(y, fetch());
			return true;
		case 0xC6:
			alu(y, fetch());
			return true;
		case 0xC7:
			push(pc);
			pc = y << 3;
			return true;
		case 0xC0:
			if (z80 || y < 4) {
				cycles += 4;
				if (condition(y)) {
					pc = pop();
				}
				return true;
			}
			break;
		case 0xC2:
			if (z80 || y < 4) {
				jump(condition(y));
				return true;
			}
			break;
		case 0xC4:
			if (z80 || y < 4) {
				call(condition(y));
				return true;
			}
			break;
		}
		switch (op & 0xCF) {
		case 0x01:
			setPair(p, fetchWord());
			return true;
		case 0x03:
			setPair(p, getPair(p) + 1);
			cycles += 4;
			return true;
		case 0x0B:
			setPair(p, getPair(p) - 1);
			cycles += 4;
			return true;
		case 0xC5:
			push(p == 3 ? r[A] << 8 | r[F] : getPair(p));
			return true;
		case 0xC1:
			final int value = pop();
			if (p == 3) {
				r[A] = value >> 8;
				r[F] = value & (z80 ? 0xFF : 0xF0);
			} else {
				setPair(p, value);
			}
			return true;
		}
		switch (op) {
		case 0x00:
			return true;
		case 0x02:
		case 0x12:
			write(getPair(p), r[A]);
			return true;
		case 0x0A:
		case 0x1A:
			r[A] = read(getPair(p));
			return true;
		case 0x18:
			jumpRelative(true);
			return true;
		case 0x20:
		case 0x28:
		case 0x30:
		case 0x38:
			jumpRelative(condition(y - 4));
			return true;
		case 0xC3:
			jump(true);
			return true;
		case 0xC9:
			pc = pop();
			return true;
		case 0xCD:
			call(true);
			return true;
		case 0xF3:
		case 0xFB:
			interruptsEnabled = op == 0xFB;
			return true;
		}
		if (op == (z80 ? 0x32 : 0xEA)) {
			write(fetchWord(), r[A]);
			return true;
		} else if (op == (z80 ? 0x3A : 0xFA)) {
			r[A] = read(fetchWord());
			return true;
		}
		return z80 ? executeZ80(op) : executeLR35902(op);
	}

	private boolean executeZ80(final int op) {
		switch (op) {
		case 0x10:
			r[0] = r[0] - 1 & 0xFF;
			jumpRelative(r[0] != 0);
			return true;
		case 0xD3:
			bus.out(fetch(), r[A]);
			cycles += 4;
			return true;
		case 0xDB:
			r[A] = bus.in(fetch()) & 0xFF;
			cycles += 4;
			return true;
		case 0xED:
			final int op2 = fetch();
			if (op2 == 0x46 || op2 == 0x56 || op2 == 0x5E) {
				interruptMode = op2 == 0x46 ? 0 : op2 == 0x56 ? 1 : 2;
				return true;
			}
			break;
		}
		return false;
	}

	private boolean executeLR35902(final int op) {
		switch (op) {
		case 0x22:
		case 0x32:
			write(getPair(2), r[A]);
			setPair(2, getPair(2) + (op == 0x22 ? 1 : -1));
			return true;
		case 0x2A:
		case 0x3A:
			r[A] = read(getPair(2));
			setPair(2, getPair(2) + (op == 0x2A ? 1 : -1));
			return true;
		case 0xE0:
			write(0xFF00 | fetch(), r[A]);
			return true;
		case 0xF0:
			r[A] = read(0xFF00 | fetch());
			return true;
		case 0xE2:
			write(0xFF00 | r[1], r[A]);
			return true;
		case 0xF2:
			r[A] = read(0xFF00 | r[1]);
			return true;
		}
		return false;
	}

	private int fetch() {
		cycles += 4;
		final int value = bus.read(pc) & 0xFF;
		pc = pc + 1 & 0xFFFF;
		return value;
	}

	private int fetchWord() {
		return fetch() | fetch() << 8;
	}

	private int read(final int address) {
		cycles += 4;
		final int value = bus.read(address & 0xFFFF) & 0xFF;
		for (final Listener listener : listeners) {
			listener.memoryRead(address & 0xFFFF, value);
		}
		return value;
	}

	private void write(int address, final int value) {
		cycles += 4;
		address &= 0xFFFF;
		final int previous = !listeners.isEmpty() ? bus.read(address) & 0xFF : 0;
		bus.write(address, value);
		for (final Listener listener : listeners) {
			listener.memoryWrite(address, value, previous);
		}
	}

	private int get(final int register) {
		return register == F ? read(getPair(2)) : r[register];
	}

	private void set(final int register, final int value) {
		if (register == F) {
			write(getPair(2), value & 0xFF);
		} else {
			r[register] = value & 0xFF;
		}
	}

	/** BC, DE, HL, SP for 0 to 3. */
	private int getPair(final int pair) {
		return pair == 3 ? sp : r[pair * 2] << 8 | r[pair * 2 + 1];
	}

	private void setPair(final int pair, final int value) {
		if (pair == 3) {
			sp = value & 0xFFFF;
		} else {
			r[pair * 2] = value >> 8 & 0xFF;
			r[pair * 2 + 1] = value & 0xFF;
		}
	}

	private void push(final int value) {
		cycles += 4;
		sp = sp - 1 & 0xFFFF;
		write(sp, value >> 8 & 0xFF);
		sp = sp - 1 & 0xFFFF;
		write(sp, value & 0xFF);
	}

	private int pop() {
		final int low = read(sp);
		final int high = read(sp + 1);
		sp = sp + 2 & 0xFFFF;
		return high << 8 | low;
	}

	/** NZ, Z, NC, C, PO, PE, P, M. */
	private boolean condition(final int cc) {
		return ((r[F] & conditionFlags[cc >> 1]) != 0) == ((cc & 1) != 0);
	}

	private void jump(final boolean taken) {
		final int address = fetchWord();
		if (taken) {
			pc = address;
		}
	}

	private void jumpRelative(final boolean taken) {
		final int offset = (byte) fetch();
		if (taken) {
			pc = pc + offset & 0xFFFF;
			cycles += 4;
		}
	}

	private void call(final boolean taken) {
		final int address = fetchWord();
		if (taken) {
			push(pc);
			pc = address;
		}
	}

	/** ADD, ADC, SUB, SBC, AND, XOR, OR, CP for 0 to 7. */
	private void alu(final int operation, final int value) {
		final int a = r[A];
		if (operation >= 4 && operation < 7) {
			final int result = operation == 4 ? a & value : operation == 5 ? a ^ value : a | value;
			setFlags(result, operation == 4, Integer.bitCount(result) % 2 == 0, false, false);
			r[A] = result;
			return;
		}
		final boolean subtract = operation >= 2;
		final int carry = (operation == 1 || operation == 3) && (r[F] & flagC) != 0 ? 1 : 0;
		final int result = subtract ? a - value - carry : a + value + carry;
		final boolean overflow = subtract ? ((a ^ value) & (a ^ result) & 0x80) != 0
				: ((a ^ result) & (value ^ result) & 0x80) != 0;
		setFlags(result & 0xFF, ((a ^ value ^ result) & 0x10) != 0, overflow, subtract, (result & 0x100) != 0);
		if (operation != 7) {
			r[A] = result & 0xFF;
		}
	}

	private int incDec(final int value, final boolean decrement) {
		final int result = value + (decrement ? -1 : 1) & 0xFF;
		setFlags(result, (result & 0x0F) == (decrement ? 0x0F : 0), result == (decrement ? 0x7F : 0x80), decrement,
				(r[F] & flagC) != 0);
		return result;
	}

	private void setFlags(final int result, final boolean halfCarry, final boolean parityOverflow,
			final boolean subtract, final boolean carry) {
		r[F] = ((result & 0x80) != 0 ? flagS : 0) | (result == 0 ? flagZ : 0) | (halfCarry ? flagH : 0)
				| (parityOverflow ? flagPV : 0) | (subtract ? flagN : 0) | (carry ? flagC : 0);
	}

	/** a f b c d e h l af bc de hl sp pc, in any case; -1 for an unknown name. */
	public int getRegister(final String name) {
		final String lower = name.toLowerCase();
		for (int i = 0; i < REGISTER_NAMES.length; i++) {
			if (REGISTER_NAMES[i].equals(lower)) {
				return r[i];
			}
		}
		switch (lower) {
		case "af":
			return r[A] << 8 | r[F];
		case "bc":
			return getBC();
		case "de":
			return getDE();
		case "hl":
			return getHL();
		case "sp":
			return sp;
		case "pc":
			return pc;
		}
		return -1;
	}

	public int getSP() {
		return sp;
	}

	public int getBC() {
		return getPair(0);
	}

	public int getDE() {
		return getPair(1);
	}

	public int getHL() {
		return getPair(2);
	}
}
