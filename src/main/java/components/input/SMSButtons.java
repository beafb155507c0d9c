/*
 * Holds the button identifier constants shared by the SMS-family devices. It also handles the
 * console's own Pause, Reset and Game Gear Start buttons. Each console button is read from the
 * ButtonInputProvider and combined with an override flag that a real press clears, the same scheme
 * the devices use. The static helpers map a device object to its row in
 * SMSInputDevice.DEVICE_NAMES and BUTTON_NAMES.
 */
package components.input;

public class SMSButtons {
	
	/**
	 * Identifiers are numbered contiguously from 8 up to SMSKEY_END, which is exclusive.
	 */
	public static final int SMSKEY_BEGIN = 8;
	public static final int SMSKEY_A_UP = SMSKEY_BEGIN;
	public static final int SMSKEY_A_DOWN = 9;
	public static final int SMSKEY_A_LEFT = 10;
	public static final int SMSKEY_A_RIGHT = 11;
	public static final int SMSKEY_A_1 = 12;
	public static final int SMSKEY_A_2 = 13;
	public static final int SMSKEY_B_UP = 14;
	public static final int SMSKEY_B_DOWN = 15;
	public static final int SMSKEY_B_LEFT = 16;
	public static final int SMSKEY_B_RIGHT = 17;
	public static final int SMSKEY_B_1 = 18;
	public static final int SMSKEY_B_2 = 19;
	public static final int SMSKEY_RESET = 20;
	public static final int SMSKEY_A_TH = 21;
	public static final int SMSKEY_B_TH = 22;
	public static final int SMSKEY_PAUSE = 23;
	public static final int MDKEY_A_START = 24;
	public static final int MDKEY_A_A = 25;
	public static final int MDKEY_B_START = 26;
	public static final int MDKEY_B_A = 27;
	public static final int GGKEY_START = 28;
	public static final int MDKEY_A_MODE = 29;
	public static final int MDKEY_A_X = 30;
	public static final int MDKEY_A_Y = 31;
	public static final int MDKEY_A_Z = 32;
	public static final int MDKEY_B_MODE = 33;
	public static final int MDKEY_B_X = 34;
	public static final int MDKEY_B_Y = 35;
	public static final int MDKEY_B_Z = 36;
	public static final int GGKEY_XTERMINATOR_RESET = 37;
	public static final int SMSKEY_END = 38;
	
	private final ButtonInputProvider buttonInputProvider;
	
	private boolean pauseOverride;
	private boolean resetOverride;
	private boolean ggStartOverride;
	
	public SMSButtons(final ButtonInputProvider buttonInputProvider) {
		this.buttonInputProvider = buttonInputProvider;
	}
	
	/**
	 * Subclasses are tested before their parents: MDJoypad6 extends MDJoypad3, which extends
	 * SMSJoypad, so reordering these checks would map a six-button pad to a lower index.
	 * Unrecognised device types return -1.
	 */
	public static int indexOfInputDevice(final SMSInputDevice device) {
		if (device == SMSInputDevice.NULL_DEVICE) {
			return 0;
		} else {
			if (device instanceof SegaGraphicBoard) {
				return 5;
			} else if (device instanceof SMSLightPhaser) {
				return 4;
			} else if (device instanceof MDJoypad6) {
				return 3;
			} else if (device instanceof MDJoypad3) {
				return 2;
			} else if (device instanceof SMSJoypad) {
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	public static String getInputDeviceName(final SMSInputDevice device) {
		return SMSInputDevice.DEVICE_NAMES[indexOfInputDevice(device)];
	}
	
	public static String[] getButtonNames(final SMSInputDevice device) {
		return SMSInputDevice.BUTTON_NAMES[indexOfInputDevice(device)];
	}

	public boolean isPauseButtonPressed() {
		// A real press clears the override, so an injected Pause lasts only until the user presses
		// the button.
		final boolean buttonPressed = buttonInputProvider.isButtonDown(SMSKEY_PAUSE);
		if (buttonPressed) {
			pauseOverride = false;
		}
		if (buttonPressed || pauseOverride) {
			return true;
		}
		return false;
	}
	
	public boolean isStartButtonPressed() {
		final boolean buttonPressed = buttonInputProvider.isButtonDown(GGKEY_START);
		if (buttonPressed) {
			ggStartOverride = false;
		}
		if (buttonPressed || ggStartOverride) {
			return true;
		}
		return false;
	}
	
	public boolean isResetButtonPressed() {
		final boolean buttonPressed = buttonInputProvider.isButtonDown(SMSKEY_RESET);
		if (buttonPressed) {
			resetOverride = false;
		}
		if (buttonPressed || resetOverride) {
			return true;
		}
		return false;
	}
	
	public int getResetButtonState() {
		// Active-low: 0 while pressed, 0x10 while released.
		return isResetButtonPressed() ? 0 : 0x10;
	}

	public boolean isButtonDown(final int button) {
		// Index 2 is Start, 1 is Reset, and every other value, including 0, is Pause;
		// setButtonDownOverride uses the same mapping.
		if (button == 2) {
			return isStartButtonPressed();
		} else if (button == 1) {
			return isResetButtonPressed();
		} else {
			return isPauseButtonPressed();
		}
	}
	
	public void setButtonDownOverride(final int button, final boolean value) {
		if (button == 2) {
			ggStartOverride = value;
		} else if (button == 1) {
			resetOverride = value;
		} else {
			pauseOverride = value;
		}
	}
	
	public int getState() {
		// Pause, Reset and Start use fixed bits 0x8000, 0x1000 and 0x100000, which setState
		// decodes; Pause and Start down, for example, give 0x108000.
		return (isPauseButtonPressed() ? 0x8000 : 0) |
				(isResetButtonPressed() ? 0x1000 : 0) |
				(isStartButtonPressed() ? 0x100000 : 0);
	}
	
	public void setState(final long state) {
		// Restoring only sets the override flags, and a later real press of a button clears its
		// flag.
		pauseOverride = (state & 0x8000L) != 0L;
		resetOverride = (state & 0x1000L) != 0L;
		ggStartOverride = (state & 0x100000L) != 0L;
	}
}
