package components.input;

/**
 * Tells whether a button (a device's button id) is held down.
 */
public interface ButtonInputProvider {

	public boolean isButtonDown(int button);
}
