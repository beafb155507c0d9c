/*
 * Standard two-button pad: maps the six local indices (up, down, left, right, 1, 2) to the
 * identifiers for port A or B, and readData returns them as an active-low byte.
 */
package components.input;

import static components.input.SMSButtons.*;

public class SMSJoypad extends AbstractSMSInputDevice {

	//button identifiers defined in class SMSButtons
	//up, down, left, right, 1, 2
	private static final int[][] BUTTON_IDENTIFIERS = {{SMSKEY_A_UP, SMSKEY_A_DOWN, SMSKEY_A_LEFT, SMSKEY_A_RIGHT, SMSKEY_A_1, SMSKEY_A_2}, {SMSKEY_B_UP, SMSKEY_B_DOWN, SMSKEY_B_LEFT, SMSKEY_B_RIGHT, SMSKEY_B_1, SMSKEY_B_2}};
	
	protected ButtonInputProvider buttonInputProvider;
	private final int[] buttonIdentifiers;
	
	public SMSJoypad(final int port, final ButtonInputProvider buttonInputProvider) {
		this(port, buttonInputProvider, 0);
	}
	
	protected SMSJoypad(final int port, final ButtonInputProvider buttonInputProvider, final int extraButtons) {
		// port & 1 picks the table row, so odd ports use the B identifiers; extraButtons widens
		// the override array for subclasses.
		super(BUTTON_IDENTIFIERS[port & 1].length + extraButtons);
		if (buttonInputProvider == null) {
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		}
		this.buttonInputProvider = buttonInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}
	
	/**
	 * Returns six however many extra buttons were added; subclasses add their own counts to this.
	 */
	protected int getButtonCount() {
		return buttonIdentifiers.length;
	}
	
	@Override
	public int readData(final int cycle) {
		// Bits 6-7 always read high and bit i is set while button i is released; only button 1
		// pressed gives 0xfd.
		int data = 0xc0;
		for(int i = 0; i < buttonIdentifiers.length; i++) {
			if(!isButtonDown(i)) {
				data |= 1 << i;
			}
		}
		return data;
	}
	
	@Override
	protected boolean isButtonPressed(final int button) {
		return buttonInputProvider.isButtonDown(buttonIdentifiers[button]);
	}

}
