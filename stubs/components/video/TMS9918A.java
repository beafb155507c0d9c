package components.video;

/**
 * Stand-in for the TMS9918A video chip: its eleven registers, 16 KiB of VRAM, the control port's
 * two-byte address and code latch, the data port with its read buffer, the frame flag of the
 * status and the line counter. It leaves out every display mode, sprites, collisions and
 * interrupts; nothing is drawn.
 */
public class TMS9918A {

	public static final int CYCLES_PER_LINE = 228;
	public static final int LINES = 262;
	public static final int ACTIVE_LINES = 192;

	protected final int[] regs = new int[11];
	protected final int[] vram = new int[0x4000];
	protected int address;
	protected int code;
	private boolean latched;
	private int readBuffer;
	private int status;
	private int line;
	private final State state = new State();

	public class State {

		public int getLine() {
			return line;
		}

		public int getRegAddress() {
			return address;
		}

		public int getReg(final int index) {
			return regs[index];
		}
	}

	public State getState() {
		return state;
	}

	public void setLine(final int line) {
		this.line = line;
		if (line == ACTIVE_LINES) {
			status |= 0x80;
		}
	}

	public int getVCounter() {
		return line > 0xda ? line - 6 : line;
	}

	public int getHCounter(final int cycle) {
		return cycle % CYCLES_PER_LINE * 171 / CYCLES_PER_LINE;
	}

	public void writeControl(final int value) {
		if (!latched) {
			address = address & 0x3f00 | value;
			latched = true;
			return;
		}
		latched = false;
		address = (value & 0x3f) << 8 | address & 0xff;
		code = value >> 6;
		if (code == 0) {
			readBuffer = vram[address];
			address = address + 1 & 0x3fff;
		} else if (code == 2) {
			setReg(value & 0x0f, address & 0xff);
		}
	}

	public int readStatus() {
		final int value = status | 0x1f;
		status = 0;
		latched = false;
		return value;
	}

	public int readData() {
		final int value = readBuffer;
		latched = false;
		readBuffer = vram[address];
		address = address + 1 & 0x3fff;
		return value;
	}

	public void writeData(final int value) {
		latched = false;
		writeMemory(value);
		readBuffer = value;
		address = address + 1 & 0x3fff;
	}

	protected void writeMemory(final int value) {
		vram[address] = value;
	}

	public void setReg(final int reg, final int value) {
		if (reg < regs.length) {
			regs[reg] = value & 0xff;
		}
	}

	public int getScreenMapBaseAddress() {
		return (regs[2] & 0x0f) << 10;
	}

	public int getColorTableAddress() {
		return regs[3] << 6;
	}

	public int getPatternGeneratorTableAddress() {
		return (regs[4] & 0x07) << 11;
	}

	public int getSpriteAttributeTableAddress() {
		return (regs[5] & 0x7f) << 7;
	}

	public int getSpritePatternAddress() {
		return (regs[6] & 0x07) << 11;
	}
}
