/*
 * Six-button Mega Drive pad built on the three-button pad. It counts TH rising edges in state and,
 * on certain counts, returns the extra Z, Y, X and Mode buttons instead of the normal data.
 * frameFinished resets the count to zero.
 */
package components.input;

import static components.input.SMSButtons.*;

public class MDJoypad6 extends MDJoypad3 {

	//button identifiers defined in class SMSButtons
	private static final int[][] BUTTON_IDENTIFIERS = {
		
		//Z, Y, X, mode, 1, 2
		{MDKEY_A_Z, MDKEY_A_Y, MDKEY_A_X, MDKEY_A_MODE, SMSKEY_A_1, SMSKEY_A_2},
		
		//Z, Y, X, mode, 1, 2
		{MDKEY_B_Z, MDKEY_B_Y, MDKEY_B_X, MDKEY_B_MODE, SMSKEY_B_1, SMSKEY_B_2}
	};
	//button indices passed to isButtonDown
	private static final int[] BUTTON_INDICES =        {8, 9, 10, 11, 4, 5};
	
	private final int[] buttonIdentifiers;
	
	/**
	 * Number of TH rising edges since the last frameFinished; only counts 2 and 3 change what is
	 * read.
	 */
	private int state;
	
	public MDJoypad6(final int port, final ButtonInputProvider buttonInputProvider) {
		this(port, buttonInputProvider, 0);
	}
	
	protected MDJoypad6(final int port, final ButtonInputProvider buttonInputProvider, final int extraButtons) {
		super(port, buttonInputProvider, 4 + extraButtons);
		buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}
	
	@Override
	public int readData(final int cycle) {
		// With count 2 and TH low, only bits 4-5 of the three-button TH-low value survive and the
		// other bits read 0.
		if ((state == 2) && !isTHhigh()) {
			return super.readData(cycle) & 0x30;
		} else if (state == 3) {
			// With count 3 and TH high, bits 0-3 report Z, Y, X and Mode and bits 4-5 report
			// buttons 1 and 2, each high when released; with TH low, bits 0-3 are forced high.
			if (isTHhigh()) {
				int data = 0xc0;
				for (int i = 0; i < buttonIdentifiers.length; i++) {
					if (!isButtonDown(BUTTON_INDICES[i])) {
						data |= 1 << i;
					}
				}
				return data;
			} else {
				return super.readData(cycle) | 0x0f;
			}
		} else {
			return super.readData(cycle);
		}
	}
	
	@Override
	public void frameFinished() {
		state = 0;
	}

	@Override
	protected void handleRisingEdgeTH(final int cycle) {
		state++;
	}
	
	@Override
	protected boolean isButtonPressed(final int button) {
		// The parent count here is 8, so index 8 reads Z, 9 reads Y, 10 reads X and 11 reads Mode.
		final int superButtonCount = super.getButtonCount();
		if (button < superButtonCount) {
			return super.isButtonPressed(button);
		} else {
			return buttonInputProvider.isButtonDown(buttonIdentifiers[button - superButtonCount]);
		}
	}

}
