package system;

import components.cartridge.Cartridge;
import platform.SoundOutput;
import util.list.IntList;

/**
 * A running console as the program, the debugger and the RAM search see it. Addresses are CPU
 * addresses unless a method says otherwise; bytes are unsigned.
 */
public interface DebuggableSystem {

	IntList getAllRAMaddresses();

	String virtualAddressToString(int address);

	/** The handle of an extra memory location holding the address, or null. */
	String getAdditionalMemoryLocationAt(int address);

	int mapVirtualAddress(int address);

	boolean isSRAMaddress(int address);

	boolean isRAMaddress(int address);

	/**
	 * readLocation relies on the result being 0..255 when it combines bytes.
	 */
	int getByte(int address);

	void setByte(int address, int value);

	/** Runs the system for one video frame. */
	void runFrame();

	/** The last frame as ARGB pixels, getScreenWidth() by getScreenHeight(). */
	int[] getScreen();

	int getScreenWidth();

	int getScreenHeight();

	SoundOutput getSoundOutput();

	Cartridge getCartridge();

	/**
	 * SystemVariableProvider relies on getRegister returning a negative value for unknown names.
	 */
	Cpu getCpu();
}
