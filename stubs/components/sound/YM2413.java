package components.sound;

/**
 * Stand-in for the YM2413 FM sound chip: its register file, written through the address and data
 * ports. It leaves out all sound generation; it is silent.
 */
public class YM2413 {

	private final int[] regs = new int[64];
	private int address;
	private final State state = new State();

	public class State {

		public int getReg(final int index) {
			return regs[index];
		}
	}

	public State getState() {
		return state;
	}

	public void writeAddress(final int value) {
		address = value & 0x3f;
	}

	public void writeData(final int value) {
		setReg(address, value);
	}

	public void setReg(final int reg, final int value) {
		regs[reg & 0x3f] = value & 0xff;
	}
}
