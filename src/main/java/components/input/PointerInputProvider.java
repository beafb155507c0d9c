package components.input;

/**
 * A pointer over the system's screen, in the system's screen pixels.
 */
public interface PointerInputProvider {

	boolean isOnScreen();

	int getX();

	int getY();

	void frameFinished();
}
