/*
 * frames holds the ROM page of each 16 KiB frame and control holds the last value written to
 * 0xFFFC. SegaMapper reads both on every access to decide what an address hits, and State exposes
 * them live. The outer setters change the same fields, with setSRAMenabled going through
 * processWrite so that RAM gets allocated.
 */
package components.cartridge;

import java.io.IOException;

import patching.IPS;

/**
 * A Master System / Game Gear cartridge with the Sega mapper: 0xFFFD-0xFFFF select the ROM pages
 * of frames 0-2 (the first 1 KiB stays page 0), 0xFFFC bit 3 maps cartridge RAM into frame 2 and
 * bit 2 selects its page. The RAM exists once a game enables it or a save file is there.
 */
public class SMSCartridge extends MappedCartridge {

	/**
	 * 32 KiB: two BANK_SIZE pages, selected by bit 2 of control.
	 */
	private static final int RAM_SIZE = 0x8000;

	/**
	 * The page mapped in each of frames 0-2; reset sets them to 0, 1 and 2.
	 */
	private final int[] frames = new int[3];

	private int control;

	private final State state = new State();

	public SMSCartridge(final int[] rom) {
		super(rom);
		mapper = new SegaMapper();
		mapper.reset();
	}

	public SMSCartridge(final String path, final IPS ips) throws IOException {
		super(path, ips);
		mapper = new SegaMapper();
		mapper.reset();
		// Allocated before useRAMfile because readRAMfromFile does nothing while sram is null.
		if (makeRAMfile().isFile()) {
			sram = new int[RAM_SIZE];
		}
		useRAMfile();
	}

	public State getState() {
		return state;
	}

	public String getMapperName() {
		return "Sega";
	}

	@Override
	public boolean isSRAMenabled() {
		return (control & 0x08) != 0;
	}

	@Override
	public int getSRAMbank() {
		// Bit 2 of control, so the result is 0 or 1.
		return control >> 2 & 1;
	}

	@Override
	public void setBank(int address, int bank) {
		if (address >= 0 && address < 3 * BANK_SIZE) {
			// Only frames 0-2 are accepted; e.g. 0x8000 / 0x4000 selects frame 2, and the page is
			// cut to 8 bits.
			frames[address / BANK_SIZE] = bank & 0xff;
		}
	}

	@Override
	public void setSRAMenabled(boolean enabled) {
		mapper.processWrite(0xfffc, enabled ? control | 0x08 : control & ~0x08);
	}

	@Override
	public void setSRAMbank(int sramBank) {
		// Only bit 2 changes: a control of 0x08 with bank 1 becomes 0x0C.
		control = control & ~0x04 | (sramBank & 1) << 2;
	}

	/**
	 * The mapper registers, read live.
	 */
	public class State {

		public int getFrame0ROMPageNumber() {
			return frames[0];
		}

		public int getFrame1ROMPageNumber() {
			return frames[1];
		}

		public int getFrame2ROMPageNumber() {
			return frames[2];
		}

		public int getRamPageNumber() {
			return getSRAMbank();
		}
	}

	private class SegaMapper implements Mapper {

		@Override
		public boolean isROMaddress(int address) {
			// Frame 2 counts as ROM only while cartridge RAM is not mapped there.
			return address >= 0 && address < 2 * BANK_SIZE || address < 3 * BANK_SIZE && !isSRAMenabled();
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return address >= 2 * BANK_SIZE && address < 3 * BANK_SIZE && isSRAMenabled();
		}

		@Override
		public int getBank(int address) {
			if (isSRAMaddress(address)) {
				return getSRAMbank();
			}
			return isROMaddress(address) ? frames[address / BANK_SIZE] : 0;
		}

		@Override
		public int mapAddress(int address) {
			// The first 0x400 bytes map to themselves, matching readByte, which reads them from
			// page 0 whatever frame 0 holds.
			return address >= 0 && address < 0x400 ? address : mapAddress(address, getBank(address));
		}

		@Override
		public int mapAddress(int address, int bank) {
			return isROMaddress(address) ? romOffset(address, bank) : address;
		}

		@Override
		public void reset() {
			control = 0;
			for (int i = 0; i < frames.length; i++) {
				frames[i] = i;
			}
		}

		@Override
		public int readByte(int address) {
			if (isSRAMaddress(address)) {
				// Offset is page * 0x4000 plus the low 14 bits, e.g. page 1 at 0x8010 gives
				// 0x4010.
				return sram[getSRAMbank() * BANK_SIZE + (address & (BANK_SIZE - 1))];
			}
			if (address >= 0 && address < 0x400) {
				return readROM(address, 0);
			}
			return isROMaddress(address) ? readROM(address, getBank(address)) : 0xff;
		}

		@Override
		public void processWrite(int address, int value) {
			if (address == 0xfffc) {
				control = value & 0xff;
				if (isSRAMenabled() && sram == null) {
					sram = new int[RAM_SIZE];
				}
			} else if (address > 0xfffc && address <= 0xffff) {
				// 0xFFFD sets frame 0, 0xFFFE frame 1 and 0xFFFF frame 2.
				frames[address - 0xfffd] = value & 0xff;
			} else if (isSRAMaddress(address)) {
				sram[getSRAMbank() * BANK_SIZE + (address & (BANK_SIZE - 1))] = value & 0xff;
			} else if (isROMaddress(address)) {
				// Writes to ROM change nothing; they are reported to listeners instead.
				fireNonStandardAddressWrite(address);
			}
		}
	}
}
