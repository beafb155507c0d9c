/*
 * Contract for address handling: ROM and SRAM address checks, bank lookup, address mapping, reset,
 * byte reads and writes.
 */
package components.cartridge;

public interface Mapper {

	public boolean isROMaddress(int address);

	public boolean isSRAMaddress(int address);

	public int getBank(int address);

	public int mapAddress(int address);

	public int mapAddress(int address, int bank);

	public void reset();

	public int readByte(int address);

	public void processWrite(int address, int value);
}
