/*
 * Stands in for a pointing device: tests set x, y and onScreen directly, and frames counts
 * frameFinished calls so a test can see that a device passed them on.
 */
package components.input;

/** A pointer the tests move by hand. */
public class Pointer implements PointerInputProvider {

	public boolean onScreen = true;
	public int x;
	public int y;
	public int frames;

	public Pointer(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean isOnScreen() {
		return onScreen;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public void frameFinished() {
		frames++;
	}
}
