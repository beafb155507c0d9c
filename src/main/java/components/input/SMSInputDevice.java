package components.input;

public interface SMSInputDevice extends FrameInputDevice {

	/**
	 * Order must match the indices returned by indexOfInputDevice.
	 */
	public static final String[] DEVICE_NAMES = {
		"Unplugged",
		"SMS Pad",
		"MD Pad (3 Buttons)",
		"MD Pad (6 buttons)",
		"SMS Light Phaser",
		"Graphic Board"
	};
	
	/**
	 * Row n names the buttons of DEVICE_NAMES[n] in button index order.
	 */
	public static final String[][] BUTTON_NAMES = {
		new String[] {},
		new String[] {"Up", "Down", "Left", "Right", "1", "2"},
		new String[] {"Up", "Down", "Left", "Right", "B", "C", "A", "Start"},
		new String[] {"Up", "Down", "Left", "Right", "B", "C", "A", "Start", "Z", "Y", "X", "Mode"},
		new String[] {"Trigger"},
		new String[] {"1", "2", "3"}
	};
	
	/**
	 * Stands in for an empty port: all lines read high and nothing is ever pressed.
	 */
	public static final SMSInputDevice NULL_DEVICE = new SMSInputDevice() {

		@Override
		public int readData(final int cycle) {
			return 0xff;
		}

		@Override
		public boolean isButtonDown(final int button) {
			return false;
		}

		@Override
		public void setButtonDownOverride(final int button, final boolean value) {
			//do nothing here
		}

		@Override
		public int getState() {
			return 0;
		}

		@Override
		public void setState(final long state) {
			//do nothing here
		}

		@Override
		public void setPins(final boolean tr, final boolean th, final int cycle) {
			//do nothing here - no device connected
		}

		@Override
		public void setTH(final boolean th, final int cycle) {
			//do nothing here - no device connected
		}

		@Override
		public void update(final int cycle) {
			//do nothing here - no device connected
		}

		@Override
		public void frameFinished() {
			//do nothing here - no device connected
		}
		
	};
	
	//tr and th will only actually change when the values actually change.
	void setPins(boolean tr, boolean th, int cycle);
	
	/**
	 * Changes TH only, keeping the current TR.
	 */
	void setTH(boolean th, int cycle);
	
	void update(int cycle);
	
	boolean isButtonDown(int button);
	
	void setButtonDownOverride(int button, boolean value);
	 
	int getState();
	
	void setState(long state);
}
