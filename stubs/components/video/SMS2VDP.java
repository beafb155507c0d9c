package components.video;

import components.input.PointerInputProvider;

/**
 * Stand-in for the Master System 2 and Game Gear video chip: the TMS9918A stand-in plus colour
 * RAM, the mode 4 table addresses and the backdrop colour, which fills the whole frame; the light
 * phaser line of a port reads low while the beam passes its pointer's pixel and that pixel is
 * bright. It leaves out the background, sprites, scrolling and interrupts.
 */
public class SMS2VDP extends TMS9918A {

	private final boolean gameGear;
	private final int[] cram;
	private int cramLatch;
	private final PointerInputProvider[] phaserPointers = new PointerInputProvider[2];

	public SMS2VDP(final boolean gameGear) {
		this.gameGear = gameGear;
		cram = new int[gameGear ? 64 : 32];
	}

	@Override
	protected void writeMemory(final int value) {
		if (code != 3) {
			super.writeMemory(value);
		} else if (!gameGear) {
			cram[address & 0x1f] = value;
		} else if ((address & 1) == 0) {
			cramLatch = value;
		} else {
			cram[address & 0x3e] = cramLatch;
			cram[address & 0x3f] = value;
		}
	}

	private boolean isMode4() {
		return (regs[0] & 0x04) != 0;
	}

	@Override
	public int getScreenMapBaseAddress() {
		return isMode4() ? (regs[2] & 0x0e) << 10 : super.getScreenMapBaseAddress();
	}

	@Override
	public int getSpriteAttributeTableAddress() {
		return isMode4() ? (regs[5] & 0x7e) << 7 : super.getSpriteAttributeTableAddress();
	}

	@Override
	public int getSpritePatternAddress() {
		return isMode4() ? (regs[6] & 0x04) << 11 : super.getSpritePatternAddress();
	}

	/**
	 * Returns the ARGB colour of colour RAM entry 16 plus the low nibble of register 7.
	 */
	public int getBackdropColor() {
		final int index = 16 | regs[7] & 0x0f;
		if (gameGear) {
			final int c = cram[index * 2] | cram[index * 2 + 1] << 8;
			return 0xff000000 | (c & 0x0f) * 0x110000 | (c >> 4 & 0x0f) * 0x1100 | (c >> 8 & 0x0f) * 0x11;
		}
		final int c = cram[index];
		return 0xff000000 | (c & 3) * 0x550000 | (c >> 2 & 3) * 0x5500 | (c >> 4 & 3) * 0x55;
	}

	/**
	 * Sets the pointer of the light phaser plugged into a port, or null when none is.
	 */
	public void setLightPhaserPointer(final int port, final PointerInputProvider pointer) {
		phaserPointers[port] = pointer;
	}

	public boolean isTH0low(final int cycle) {
		return seesLight(phaserPointers[0], cycle);
	}

	public boolean isTH1low(final int cycle) {
		return seesLight(phaserPointers[1], cycle);
	}

	private boolean seesLight(final PointerInputProvider pointer, final int cycle) {
		if (pointer == null || !pointer.isOnScreen() || getState().getLine() != pointer.getY()
				|| getHCounter(cycle) * 2 < pointer.getX()) {
			return false;
		}
		final int c = getBackdropColor();
		return (c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff) >= 0x180;
	}
}
