/*
 * Base class for input devices on an SMS port. setPins records the TR and TH pin levels and turns
 * each level change into a rising- or falling-edge callback, which subclasses override to run
 * their protocols. A subclass supplies readData and the physical state of each button through
 * isButtonPressed. isButtonDown combines that physical state with a per-button override flag.
 * getState and setState pack the combined state into a bitmask with one bit per button index.
 */
package components.input;

public abstract class AbstractSMSInputDevice implements SMSInputDevice {

	private boolean pinTR;
	private boolean pinTH;
	/**
	 * One flag per button index; its length is the constructor's button count and bounds getState,
	 * setState and setButtonDownOverride.
	 */
	private final boolean[] buttonDownOverride;
	
	protected AbstractSMSInputDevice() {
		this(0);
	}
	
	protected AbstractSMSInputDevice(final int buttonCount) {
		// Both pins start high, so the first setPins call with a low level fires a falling-edge
		// handler.
		pinTR = true;
		pinTH = true;
		buttonDownOverride = new boolean[buttonCount];
	}
	
	@Override
	public abstract int readData(final int cycle);
	
	protected void handleRisingEdgeTR(final int cycle) {
		//do nothing here - override if needed
	}
	
	protected void handleFallingEdgeTR(final int cycle) {
		//do nothing here - override if needed
	}

	protected void handleRisingEdgeTH(final int cycle) {
		//do nothing here - override if needed
	}

	protected void handleFallingEdgeTH(final int cycle) {
		//do nothing here - override if needed
	}
	
	protected boolean isTHhigh() {
		return pinTH;
	}
	
	protected boolean isTRhigh() {
		return pinTR;
	}
	
	@Override
	public void setPins(final boolean newTR, final boolean newTH, final int cycle) {
		// XOR is true only on a change; the field is stored before the callback so handlers see
		// the new level, and TR is processed before TH within one call.
		if (newTR ^ pinTR) {
			pinTR = newTR;
			if(newTR) {
				handleRisingEdgeTR(cycle);
			} else {
				handleFallingEdgeTR(cycle);
			}
		}
		if (newTH ^ pinTH) {
			pinTH = newTH;
			if(newTH) {
				handleRisingEdgeTH(cycle);
			} else {
				handleFallingEdgeTH(cycle);
			}
		}
	}
	
	@Override
	public void setTH(final boolean newTH, final int cycle) {
		// Passes the current TR so that only a TH edge can fire.
		setPins(pinTR, newTH, cycle);
	}
	
	@Override
	public void update(final int cycle) {
		//do nothing by default
	}
	
	@Override
	public void frameFinished() {
		//do nothing by default
	}
	
	protected boolean isButtonPressed(final int button) {
		return false;
	}
	
	@Override
	public final boolean isButtonDown(final int button) {
		final boolean buttonPressed = isButtonPressed(button);
		// A real press clears the override, so an injected press lasts only until the user presses
		// that button.
		if (buttonPressed) {
			buttonDownOverride[button] = false;
		}
		if (buttonPressed || buttonDownOverride[button]) {
			return true;
		}
		return false;
	}
	
	@Override
	public final void setButtonDownOverride(final int button, final boolean value) {
		if (button >= 0 && button < buttonDownOverride.length) {
			buttonDownOverride[button] = value;
		}
	}
	
	@Override
	public final int getState() {
		int state = 0;
		for(int button = 0; button < buttonDownOverride.length; button++) {
			if(isButtonDown(button)) {
				// Buttons 0 and 4 down, for example, give 0x11.
				state |= 1 << button;
			}
		}
		
		return state;
	}
	
	@Override
	public final void setState(final long state) {
		for(int button = 0; button < buttonDownOverride.length; button++) {
			setButtonDownOverride(button, (state & (1 << button)) != 0L);
		}
	}
	
}
