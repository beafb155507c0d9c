/*
 * Light gun on an SMS port. Its trigger is button 0 and appears on bit 4, while bit 6 reflects the
 * VDP's report of whether TH is low for this port. The pointer provider is only passed frame-end
 * notifications here.
 */
package components.input;

import static components.input.SMSButtons.*;

import components.video.SMS2VDP;

public class SMSLightPhaser extends AbstractSMSInputDevice {

	//button identifiers defined in class SMSButtons
	//button trigger
	private static final int[][] BUTTON_IDENTIFIERS = {{SMSKEY_A_1}, {SMSKEY_B_1}};
	
	/**
	 * readData compares this with 0 to choose the VDP query, so any nonzero port uses the TH1
	 * query, while the identifier table uses port & 1.
	 */
	private final int port;
	private final int[] buttonIdentifiers;
	
	private SMS2VDP vdp;
	
	private final ButtonInputProvider buttonInputProvider;

	private final PointerInputProvider pointerInputProvider;
	
	public SMSLightPhaser(final int port, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[port & 1].length);
		if (buttonInputProvider == null) {
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		}
		if (pointerInputProvider == null) {
			throw new IllegalArgumentException("pointerInputProvider must not be null");
		}
		this.port = port;
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}
	
	public PointerInputProvider getPointerInputProvider() {
		return pointerInputProvider;
	}
	
	public void setVDP(final SMS2VDP vdp) {
		this.vdp = vdp;
	}
	
	@Override
	public void frameFinished() {
		pointerInputProvider.frameFinished();
	}
	
	@Override
	public int readData(final int cycle) {
		// All lines read high when idle; with TH low and the trigger down the result is 0xaf.
		int data = 0xff;
		// Bit 0x40 goes low when the VDP reports TH low for this port. setVDP must have been called
		// before reading.
		if (port == 0 ? vdp.isTH0low(cycle) : vdp.isTH1low(cycle)) {
			data &= ~0x40;
		}
		if (isButtonDown(0)) {
			data &= ~0x10;
		}
		return data;
	}
	
	@Override
	protected boolean isButtonPressed(final int button) {
		// The index is ignored, so every index reads the single trigger.
		return buttonInputProvider.isButtonDown(buttonIdentifiers[0]);
	}

}
