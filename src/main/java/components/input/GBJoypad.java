/*
 * Emulates the Game Boy joypad register. It combines the select bits written by the program with
 * eight button states to build the byte read back. A delay window lets the previous select state
 * still take effect. Each button's state comes from the ButtonInputProvider combined with an
 * override flag, which a real press clears. getState and setState pack these flags as bits 0-7 in
 * GBKEY order.
 */
package components.input;

public class GBJoypad {

	public static final int GBKEY_A = 0;
	public static final int GBKEY_B = 1;
	public static final int GBKEY_SELECT = 2;
	public static final int GBKEY_START = 3;
	public static final int GBKEY_RIGHT = 4;
	public static final int GBKEY_LEFT = 5;
	public static final int GBKEY_UP = 6;
	public static final int GBKEY_DOWN = 7;
	public static final int GBKEY_END = 8;
	
	/**
	 * When false, Right wins over Left and Up over Down, so at most one of each pair reads as
	 * pressed.
	 */
	private final boolean ALLOW_PRESSING_OPPOSITE_DIRECTIONS;
	
	private final ButtonInputProvider buttonInputProvider;
	
	private final int delay;
	private final boolean[] buttonDownOverride;
	
	public GBJoypad(final ButtonInputProvider buttonInputProvider, final int delay, final boolean allowOppositeDirections) {
		buttonDownOverride = new boolean[GBKEY_END];
		if (buttonInputProvider == null) {
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		}
		this.buttonInputProvider = buttonInputProvider;
		this.delay = delay;
		this.ALLOW_PRESSING_OPPOSITE_DIRECTIONS = allowOppositeDirections;
	}
	
	public ButtonInputProvider getInputProvider() {
		return buttonInputProvider;
	}
	
	public void setState(final long state) {
		for(int button = 0; button < buttonDownOverride.length; button++) {
			setButtonDownOverride(button, (state & (1 << button)) != 0L);
		}
	}
	
	public void setButtonDownOverride(final int button, final boolean value) {
		if (button >= 0 && button < buttonDownOverride.length) {
			buttonDownOverride[button] = value;
		}
	}
	
	public int getState() {
		int state = 0;
		for(int button = 0; button < GBKEY_END; button++) {
			if(isButtonDown(button)) {
				state |= 1 << button;
			}
		}
		return state;
	}
	
	public int getKeyStates(final int state, final int select) {
		return getKeyStates(state, select, delay);
	}

	public int getKeyStates(final int state, final int select, final int elapsed) {
		int input;
		int keyStates;
		
		// Within the delay a group stays selected if either the old state or the new select has
		// its bit low; state 0x10 with select 0x20, for example, gives input 0x00 and both groups
		// selected.
		if (elapsed > delay) {
			input = select;
		} else {
			input = state & select;
		}
		
		// Bits 6-7 and the four key bits start high (released); only bits 4-5 come from input.
		keyStates = input | 0xcf;
		
		// Bit 5 low selects the A/B/Select/Start group, and each pressed key pulls its bit low.
		if ((keyStates & 0x20) == 0) {
			if (isButtonDown(GBKEY_A)) {
				keyStates &= ~0x01;
			}
			if (isButtonDown(GBKEY_B)) {
				keyStates &= ~0x02;
			}
			// Select and Start are read only if the new select also has bit 5 low; otherwise bits
			// 0-1 are forced high once more than half the delay has passed or when A and B both
			// read low.
			if ((select & 0x20) == 0) {
				if (isButtonDown(GBKEY_SELECT)) {
					keyStates &= ~0x04;
				}
				if (isButtonDown(GBKEY_START)) {
					keyStates &= ~0x08;
				}
			} else {
				if ((elapsed > (delay / 2)) || ((keyStates & 0x03) == 0)) {
					keyStates |= 0x03;
				}
			}
		}
		
		// Bit 4 low selects the directions, which share the same four low bits as the button
		// group.
		if ((keyStates & 0x10) == 0) {
			if (!ALLOW_PRESSING_OPPOSITE_DIRECTIONS) {
				if (isButtonDown(GBKEY_RIGHT)) {
					keyStates &= ~0x01;
				} else if (isButtonDown(GBKEY_LEFT)) {
					keyStates &= ~0x02;
				}
				if (isButtonDown(GBKEY_UP)) {
					keyStates &= ~0x04;
				} else if (isButtonDown(GBKEY_DOWN)) {
					keyStates &= ~0x08;
				}
			} else {
				if (isButtonDown(GBKEY_RIGHT)) {
					keyStates &= ~0x01;
				}
				if (isButtonDown(GBKEY_LEFT)) {
					keyStates &= ~0x02;
				}
				if (isButtonDown(GBKEY_UP)) {
					keyStates &= ~0x04;
				}
				if (isButtonDown(GBKEY_DOWN)) {
					keyStates &= ~0x08;
				}
			};
			// If the new select deselects directions, bit 4 reads high again only when both bits
			// 0-1 and bits 2-3 have at least one bit low.
			if ((select & 0x10) != 0) {
				if ((keyStates & 0x03) != 0x03 && (keyStates & 0x0c) != 0x0c) {
					keyStates |= 0x10;
				}
			}
		}
		
		return keyStates;
	}
	
	public boolean isButtonDown(final int button) {
		final boolean buttonPressed = buttonInputProvider.isButtonDown(button);
		if (buttonPressed) {
			buttonDownOverride[button] = false;
		}
		if (buttonPressed || buttonDownOverride[button]) {
			return true;
		}
		return false;
	}
}
