package components;

/**
 * Receives a system's output events while it runs: namespace names the kind of output, location
 * the place within it.
 */
public interface OutputListener {

	public void outputAvailable(int namespace, int location, int source);
}
