package components.input;

/**
 * A device read through a data port whose state may depend on the video frame.
 */
public interface FrameInputDevice {

	/**
	 * Returns the lines the device drives, active low, at the given cycle of the frame.
	 */
	int readData(int cycle);

	void frameFinished();
}
