package system;

import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.PointerInputProvider;

/**
 * Stand-in for the Game Gear: the Master System stand-in with the Game Gear's colour RAM, a
 * 160x144 screen, no FM chip and the Start button in bit 7 of port 0x00. A cartridge whose header
 * names a Master System region runs it in SMS mode, where port 0x00 is not there. It leaves out
 * the link port, the stereo register and the SMS mode's Start as Pause.
 */
public class GameGear extends MasterSystem {

	private final boolean smsMode;

	public GameGear(final SMSCartridge cartridge, final ButtonInputProvider buttons, final PointerInputProvider pointer) {
		super(cartridge, buttons, pointer, true);
		final int region = getByte(0x7fff) >> 4;
		smsMode = region == 3 || region == 4;
	}

	public boolean isSmsMode() {
		return smsMode;
	}

	@Override
	public boolean hasFM() {
		return false;
	}

	@Override
	protected int readPort(final int port) {
		if (port == 0 && !smsMode) {
			return buttons.isStartButtonPressed() ? 0x40 : 0xc0;
		}
		return super.readPort(port);
	}
}
