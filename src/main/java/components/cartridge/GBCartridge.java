/*
 * Picks the mapper from the header's cartridge type byte at 0x147 and the RAM size from the byte
 * at 0x149. Both mappers share MBC1's fields for the ROM bank, the upper bits, the mode and the
 * RAM enable. The outer setters write those fields directly, and reads and writes on the bus go
 * through the mapper. ROM offsets come from romOffset, which wraps banks to the ROM size. The
 * constructor that takes a path also loads the save file after init has created sram.
 */
package components.cartridge;

import java.io.IOException;

import patching.IPS;

/**
 * A Game Boy cartridge: ROM only, or MBC1 for every other cartridge type in the header.
 */
public class GBCartridge extends MappedCartridge {

	/**
	 * Indexed by the header byte at 0x149; values past the end of the table give no RAM.
	 */
	private static final int[] RAM_SIZES = { 0, 0x800, 0x2000, 0x8000, 0x20000, 0x10000 };

	private MBC1 mbc;

	public GBCartridge(final int[] rom) {
		super(rom);
		init();
	}

	public GBCartridge(final String path, final IPS ips) throws IOException {
		super(path, ips);
		init();
		useRAMfile();
	}

	private void init() {
		// Runs before the header bytes at 0x147 and 0x149 are read from rom.
		rom = ensureMinimumRomSize(rom, 2 * BANK_SIZE);
		int type = rom[0x147];
		// These three type values select ROMOnly; any other value selects MBC1.
		mbc = type == 0x00 || type == 0x08 || type == 0x09 ? new ROMOnly() : new MBC1();
		mapper = mbc;
		int ramSize = rom[0x149] < RAM_SIZES.length ? RAM_SIZES[rom[0x149]] : 0;
		// Stays null when the size is 0, and every RAM access checks for null.
		sram = ramSize > 0 ? new int[ramSize] : null;
		mapper.reset();
	}

	@Override
	public boolean isSRAMenabled() {
		return mbc.ramEnabled;
	}

	@Override
	public int getSRAMbank() {
		// The bank of the RAM window is upperBits only in mode 1, and 0 otherwise.
		return mbc.getBank(0xa000);
	}

	@Override
	public void setBank(int address, int bank) {
		// Only the switchable window 0x4000-0x7FFF is accepted. A bank of 0x45 splits into romBank
		// 5 and upperBits 2, while 0x20 has low bits 0 and so ends up as bank 0x21.
		if (address >= BANK_SIZE && address < 2 * BANK_SIZE) {
			mbc.setROMbank(bank & 0x1f);
			mbc.upperBits = bank >> 5 & 3;
		}
	}

	@Override
	public void setSRAMenabled(boolean enabled) {
		mbc.ramEnabled = enabled;
	}

	@Override
	public void setSRAMbank(int sramBank) {
		// upperBits also forms bits 5-6 of the ROM bank, so this changes the ROM mapping as well.
		mbc.upperBits = sramBank & 3;
	}

	/**
	 * 0x0000-0x1FFF enables RAM with 0x0A, 0x2000-0x3FFF selects the low five bits of the ROM
	 * bank (0 counts as 1), 0x4000-0x5FFF two upper bits, 0x6000-0x7FFF the mode in which those
	 * bits also select the RAM bank and the bank at 0x0000.
	 */
	private class MBC1 implements Mapper {

		int romBank;

		int upperBits;

		int mode;

		boolean ramEnabled;

		void setROMbank(int bank) {
			// The substitution tests only the five bits given, so upper bits of 1 with a low value
			// of 0 give bank 0x21, not 0x20.
			romBank = bank == 0 ? 1 : bank;
		}

		@Override
		public boolean isROMaddress(int address) {
			return address >= 0 && address < 0x8000;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return address >= 0xa000 && address < 0xc000;
		}

		@Override
		public int getBank(int address) {
			if (address < BANK_SIZE) {
				// In mode 1 the first window follows the upper bits, e.g. upperBits 1 maps bank
				// 0x20 there.
				return mode == 1 ? upperBits << 5 : 0;
			}
			if (address < 0x8000) {
				// e.g. upperBits 1 and romBank 3 give bank 0x23.
				return upperBits << 5 | romBank;
			}
			return isSRAMaddress(address) && mode == 1 ? upperBits : 0;
		}

		@Override
		public int mapAddress(int address) {
			return mapAddress(address, getBank(address));
		}

		@Override
		public int mapAddress(int address, int bank) {
			// Addresses outside ROM map to themselves.
			return isROMaddress(address) ? romOffset(address, bank) : address;
		}

		@Override
		public void reset() {
			romBank = 1;
			upperBits = 0;
			mode = 0;
			ramEnabled = false;
		}

		@Override
		public int readByte(int address) {
			if (isROMaddress(address)) {
				return readROM(address, getBank(address));
			}
			if (isSRAMaddress(address) && ramEnabled && sram != null) {
				return sram[sramOffset(address)];
			}
			// Reads of disabled or missing RAM, or of addresses the mapper does not serve, return
			// 0xFF.
			return 0xff;
		}

		@Override
		public void processWrite(int address, int value) {
			if (address < 0x2000) {
				// Only the low nibble counts, so 0x3A enables the RAM as well as 0x0A.
				ramEnabled = (value & 0x0f) == 0x0a;
			} else if (address < 0x4000) {
				setROMbank(value & 0x1f);
			} else if (address < 0x6000) {
				upperBits = value & 3;
			} else if (address < 0x8000) {
				mode = value & 1;
			} else if (isSRAMaddress(address) && ramEnabled && sram != null) {
				sram[sramOffset(address)] = value & 0xff;
			}
		}

		private int sramOffset(int address) {
			// The modulo wraps banks and offsets past the RAM size: with 0x800 bytes, 0xA900 in
			// bank 0 gives 0x900 % 0x800 = 0x100.
			return (getBank(address) * 0x2000 + (address & 0x1fff)) % sram.length;
		}
	}

	/**
	 * No registers: the RAM, if any, is always enabled, and writes to ROM are reported.
	 */
	private class ROMOnly extends MBC1 {

		@Override
		public void reset() {
			super.reset();
			// RAM is enabled after every reset because there is no register to enable it.
			ramEnabled = true;
		}

		@Override
		public void processWrite(int address, int value) {
			// Writes to ROM change no bank; they are reported to listeners instead.
			if (isROMaddress(address)) {
				fireNonStandardAddressWrite(address);
			} else {
				super.processWrite(address, value);
			}
		}
	}
}
