package components.input;

import static components.input.SMSButtons.*;

/**
 * Three-button pad: with TH high it reads like an SMS pad; with TH low it reports A and Start in
 * bits 4 and 5.
 */
public class MDJoypad3 extends SMSJoypad {

	//button identifiers defined in class SMSButtons
	private static final int[][] BUTTON_IDENTIFIERS = {
		//up, down, <nothing>, <nothing>, button A, start
		{SMSKEY_A_UP, SMSKEY_A_DOWN, -1, -1, MDKEY_A_A, MDKEY_A_START},
		
		//up, down, <nothing>, <nothing>, button A, start
		{SMSKEY_B_UP, SMSKEY_B_DOWN, -1, -1, MDKEY_B_A, MDKEY_B_START}
	};
	//button indices passed to isButtonDown, -1 for unused bits
	private static final int[] BUTTON_INDICES =        {0, 1, -1, -1, 6, 7};
	
	private final int[] buttonIdentifiers;
	
	public MDJoypad3(final int port, final ButtonInputProvider buttonInputProvider) {
		this(port, buttonInputProvider, 0);
	}
	
	/**
	 * Two extra buttons on top of the six pad buttons give indices 6 (A) and 7 (Start).
	 */
	protected MDJoypad3(final int port, final ButtonInputProvider buttonInputProvider, final int extraButtons) {
		super(port, buttonInputProvider, 2 + extraButtons);
		buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}
	
	@Override
	public int readData(final int cycle) {
		if (isTHhigh()) {//TH high
			return super.readData(cycle);
		} else {//TH low
			// Bits 2 and 3 stay low here because their indices are -1; bits 6 and 7 are forced
			// high.
			int data = 0xc0;
			for(int i = 0; i < buttonIdentifiers.length; i++) {
				if(BUTTON_INDICES[i] >= 0 && !isButtonDown(BUTTON_INDICES[i])) {
					data |= 1 << i;
				}
			}
			return data;
		}
	}
	
	@Override
	protected int getButtonCount() {
		return super.getButtonCount() + 2;
	}
	
	@Override
	protected boolean isButtonPressed(final int button) {
		final int superButtonCount = super.getButtonCount();
		if (button < superButtonCount) {
			return super.isButtonPressed(button);
		} else {
			// Button 6 maps to identifier slot 4 (A) and button 7 to slot 5 (Start).
			final int index = (button - superButtonCount) + 4;
			return buttonInputProvider.isButtonDown(buttonIdentifiers[index]);
		}
	}

}
