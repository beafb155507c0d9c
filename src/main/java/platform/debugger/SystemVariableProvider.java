package platform.debugger;

import expressions.UnknownVariableException;
import expressions.VariableProvider;

import system.DebuggableSystem;

/**
 * The variables of the running system: the CPU registers and source, the address of the access
 * being checked; memory is read through the bus and banks come from the cartridge.
 */
class SystemVariableProvider implements VariableProvider {

	private final DebuggableSystem system;
	/**
	 * Set by the caller before an expression is evaluated; read as the variable "source" in any
	 * case, whose size counts as 2 bytes.
	 */
	int source;

	SystemVariableProvider(DebuggableSystem system) {
		this.system = system;
	}

	/**
	 * The size of a register is one byte per letter of its name.
	 */
	@Override
	public long getValue(String variableIdentifier, boolean isSizeOfOperation) throws UnknownVariableException {
		boolean isSource = "source".equalsIgnoreCase(variableIdentifier);
		int value = isSource ? source : system.getCpu().getRegister(variableIdentifier);
		// A negative register value means the name is unknown; a negative source is rejected the
		// same way.
		if (value < 0) {
			throw new UnknownVariableException(variableIdentifier);
		}
		// For registers the size is the name's length, e.g. "hl" gives 2 and "a" gives 1.
		return isSizeOfOperation ? (isSource ? 2 : variableIdentifier.length()) : value;
	}

	@Override
	public int readValue(int location, boolean signed, boolean bigEndian) {
		int value = system.getByte(location);
		// The cast sign-extends, e.g. 0xff reads as -1 when signed and 255 otherwise.
		return signed ? (byte) value : value;
	}

	@Override
	public int readLocation(String length, int location, boolean bigEndian) throws UnknownVariableException {
		int size = (int) getValue(length, true);
		int value = 0;
		for (int i = 0; i < size; i++) {
			// The byte count is the size of the named variable, e.g. "hl" reads 2 bytes. Bytes
			// $34, $12 give $1234 little-endian and $3412 big-endian.
			value = bigEndian ? value << 8 | system.getByte(location + i) : value | system.getByte(location + i) << 8 * i;
		}
		return value;
	}

	@Override
	public int getBankAt(int location) {
		return system.getCartridge().getBank(location);
	}

	/**
	 * bank:address gives the address in the ROM, e.g. 2:$4010 gives $8010 with 16 KiB banks.
	 */
	@Override
	public int mapBank(int physicalBank, int bankID) {
		int bankSize = system.getCartridge().getBankSize();
		return physicalBank * bankSize + bankID % bankSize;
	}

	@Override
	public boolean isConstant(String variableIdentifier) throws UnknownVariableException {
		// Called only so that an unknown name throws; a known register is never constant.
		getValue(variableIdentifier, false);
		return false;
	}

	@Override
	public boolean isConstantRead(int location) {
		return system.getCartridge().isROMaddress(location);
	}

}
