/*
 * Graphic board tablet. With TR high, readData returns a fixed status byte. With TR low, it
 * returns the data selected by state, which each TH edge advances. The sequence is the buttons,
 * then the high and low nibbles of pressure, X and Y in turn. A TR rising edge restarts the
 * sequence at the buttons.
 */
package components.input;

import static components.input.SMSButtons.*;

public class SegaGraphicBoard extends AbstractSMSInputDevice {

	//button identifiers defined in class SMSButtons
	//button 1, 2 and 3
	private static final int[][] BUTTON_IDENTIFIERS = {{SMSKEY_A_LEFT, SMSKEY_A_DOWN, SMSKEY_A_RIGHT}, {SMSKEY_B_LEFT, SMSKEY_B_DOWN, SMSKEY_B_RIGHT}};
	
	private final int[] buttonIdentifiers;
	
	private final ButtonInputProvider buttonInputProvider;
	
	private final PointerInputProvider pointerInputProvider;
	
	/**
	 * Read position 0-6: 0 is the buttons, 1-6 the nibbles; it only advances while TR is low and
	 * stops at 6.
	 */
	private int state;
	
	public SegaGraphicBoard(final int port, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[port & 1].length);
		if (buttonInputProvider == null) {
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		}
		if (pointerInputProvider == null) {
			throw new IllegalArgumentException("pointerInputProvider must not be null");
		}
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}
	
	/**
	 * Pressure is 0xfd on screen and 0 off screen, with no levels between.
	 */
	private int getPressure() {
		return pointerInputProvider.isOnScreen() ? 0xfd : 0;
	}
	
	private int getX() {
		if (!pointerInputProvider.isOnScreen()) {
			return 0;
		} else {
			return pointerInputProvider.getX() - 4;
		}
	}

	/**
	 * Off screen Y reads 0x2a; on screen, a pointer Y of 100 gives 136 (0x88), sent as nibbles 8
	 * then 8.
	 */
	private int getY() {
		if (!pointerInputProvider.isOnScreen()) {
			return 0x2a;
		} else {
			return (pointerInputProvider.getY() + 32) + 4;
		}
	}

	@Override
	public int readData(final int cycle) {
		int data = 0xc0;
		
		// Bit 4 high marks the pointer as off the screen.
		if (!pointerInputProvider.isOnScreen()) {
			data |= 0x10;
		}
		
		// With TR high only 0x20 plus the status bits are returned, with no buttons or
		// coordinates.
		if (isTRhigh()) {
			return 0x20 | data;
		} else {
			if (state == 0) {
				// In state 0, bit 3 is high and bits 0-2 are high for released buttons.
				data |= 0x08;
				for(int i = 0; i < buttonIdentifiers.length; i++) {
					if (!isButtonDown(i)) {
						data |= 1 << i;
					}
				}
			} else {
				switch (state) {
					// Each nibble lands in bits 0-3; an X of 0x7c, for example, is sent as 7 at
					// state 3 and 0xc at state 4.
					case 1: data |= getPressure() >> 4; break;
					case 2: data |= getPressure() & 0x0f; break;
					case 3: data |= getX() >> 4; break;
					case 4: data |= getX() & 0x0f; break;
					case 5: data |= getY() >> 4; break;
					case 6: data |= getY() & 0x0f; break;
				}
			}
		}
		return data;
	}

	@Override
	protected void handleRisingEdgeTR(final int cycle) {
		state = 0;
	}
	
	@Override
	protected void handleRisingEdgeTH(final int cycle) {
		// Both TH edges advance the state, so one full TH toggle moves it two steps.
		if(!isTRhigh() && state < 6) {
			state += 1;
		}
	}
	
	@Override
	protected void handleFallingEdgeTH(final int cycle) {
		if(!isTRhigh() && state < 6) {
			state += 1;
		}
	}
	
	@Override
	protected boolean isButtonPressed(final int button) {
		return buttonInputProvider.isButtonDown(buttonIdentifiers[button]);
	}

}
