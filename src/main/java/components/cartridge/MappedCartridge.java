/*
 * Common base for the Game Boy and Sega cartridges. A subclass constructor sets mapper, and
 * optionally sram, and every bus read, write, ROM and RAM test and bank query is delegated to that
 * mapper. Reads at ROM addresses then pass through the cheat handler when one is set. The RAM is
 * loaded from the save file by useRAMfile and written back by shutdown. Both do nothing when sram
 * is null or the cartridge was not built from a file.
 */
package components.cartridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import patching.IPS;

/**
 * A cartridge whose reads and writes go through a Mapper, with 16 KiB ROM banks and optional RAM
 * kept in the save file.
 */
abstract class MappedCartridge extends Cartridge {

	/**
	 * 16 KiB; both the bank number math and the window addresses of getBank0-3 and setBank0-3 use
	 * it.
	 */
	protected static final int BANK_SIZE = 0x4000;

	protected Mapper mapper;

	protected int[] sram;

	protected MappedCartridge(final int[] rom) {
		super(rom);
	}

	protected MappedCartridge(final String iosystemPath, final IPS ips) throws IOException {
		super(iosystemPath, ips);
	}

	/**
	 * Reads the save file, and writes it back on eject or exit; only for a cartridge from a file.
	 */
	protected void useRAMfile() {
		// ramFilename is null for a cartridge built from an array, so no file is read or written
		// then.
		if (ramFilename != null) {
			readRAMfromFile();
			enableShutdownHook();
		}
	}

	protected int romOffset(int address, int bank) {
		// Rounded up, so a 0x5000-byte ROM counts as 2 banks.
		int banks = (rom.length + BANK_SIZE - 1) / BANK_SIZE;
		// floorMod wraps even negative banks. With 8 banks, bank 9 becomes 1, so 0x4123 maps to
		// 0x4000 + 0x123, and bank -1 becomes 7.
		return Math.floorMod(bank, banks) * BANK_SIZE + (address & (BANK_SIZE - 1));
	}

	protected int readROM(int address, int bank) {
		int offset = romOffset(address, bank);
		// A final partial bank reads 0xFF past the end of rom.
		return offset < rom.length ? rom[offset] : 0xff;
	}

	@Override
	public boolean hasSRAM() {
		return sram != null;
	}

	@Override
	public int[] getSRAM() {
		return sram;
	}

	@Override
	public void reset() {
		mapper.reset();
	}

	@Override
	public int readByte(int address, int speedMode) {
		int value = mapper.readByte(address);
		// The cheat sees the byte of the bank currently mapped, so a compare cheat matches only
		// while that bank is in place.
		if (cheatHandler != null && mapper.isROMaddress(address)) {
			value = cheatHandler.readROM(address, value);
		}
		return value;
	}

	@Override
	public void processWrite(int address, int speedMode, int value) {
		mapper.processWrite(address, value);
	}

	@Override
	public boolean isROMaddress(int address) {
		return mapper.isROMaddress(address);
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return mapper.isSRAMaddress(address);
	}

	@Override
	public int mapAddress(int address) {
		return mapper.mapAddress(address);
	}

	/**
	 * Maps with the given bank instead of the current one.
	 */
	@Override
	public int mapAddress(int address, int bank) {
		return mapper.mapAddress(address, bank);
	}

	@Override
	public int getBank(int address) {
		return mapper.getBank(address);
	}

	@Override
	public int getBankSize() {
		return BANK_SIZE;
	}

	@Override
	public int getBank0() {
		return getBank(0);
	}

	@Override
	public int getBank1() {
		return getBank(BANK_SIZE);
	}

	@Override
	public int getBank2() {
		return getBank(2 * BANK_SIZE);
	}

	@Override
	public int getBank3() {
		return getBank(3 * BANK_SIZE);
	}

	@Override
	public void setBank0(int bank0) {
		// Each setter passes the start of its 16 KiB window to the subclass's setBank.
		setBank(0, bank0);
	}

	@Override
	public void setBank1(int bank1) {
		setBank(BANK_SIZE, bank1);
	}

	@Override
	public void setBank2(int bank2) {
		setBank(2 * BANK_SIZE, bank2);
	}

	@Override
	public void setBank3(int bank3) {
		setBank(3 * BANK_SIZE, bank3);
	}

	@Override
	public boolean readRAMfromFile(File file) {
		// Returns false when there is no RAM to fill or no such file exists.
		if (sram == null || !file.isFile()) {
			return false;
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			// A short file leaves the remaining bytes unchanged, and a long file's extra bytes are
			// ignored.
			for (int i = 0; i < data.length && i < sram.length; i++) {
				// Masking turns the signed Java byte into the range 0-255 that sram holds.
				sram[i] = data[i] & 0xff;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void shutdown() {
		if (sram == null || ramFilename == null) {
			return;
		}
		File file = makeRAMfile().getAbsoluteFile();
		byte[] data = new byte[sram.length];
		for (int i = 0; i < data.length; i++) {
			// The cast keeps the low 8 bits of each value.
			data[i] = (byte) sram[i];
		}
		try {
			// Creates the folder for the save file if it does not exist yet.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
