package components.cartridge;

/**
 * Receives writes, such as those to ROM, that no mapper register takes.
 */
public interface CartridgeEventListener {

	/**
	 * A write to a cartridge address that its mapper does not use.
	 */
	public void nonStandardAddressWrite(int address);
}
