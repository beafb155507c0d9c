package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.input.ButtonInputProvider;
import components.input.GBJoypad;

import java.util.concurrent.CopyOnWriteArrayList;

import platform.SoundOutput;
import util.list.IntList;

/**
 * Stand-in for the Game Boy: a 64 KiB bus (cartridge ROM and SRAM through GBCartridge, 8 KiB
 * VRAM, 8 KiB WRAM and its echo, OAM, and the page 0xFF00-0xFFFF of I/O registers and HRAM at
 * getMemory()), the small LR35902 interpreter, LY counted per line, the joypad register through
 * GBJoypad, output events for VRAM writes (0x110000), OAM DMA (70) and the DMG palettes (71 to
 * 73), a 160x144 frame of the background layer and a silent sound output with the four channels.
 * Left out: interrupts, timers, STAT, the window and sprites, Game Boy Color features, sound.
 */
public class GameBoy implements DebuggableSystem {

	private static final int WIDTH = 160;
	private static final int HEIGHT = 144;
	private static final int LINES = 154;
	private static final int CYCLES_PER_LINE = 456;
	/** Cycles after a write to the joypad register during which the lines still settle. */
	private static final int JOYPAD_DELAY = 16;
	private static final int[] SHADES = {0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000};

	private final GBCartridge cartridge;
	private final GBJoypad joypad;
	private final Cpu cpu;
	private final SilentSoundOutput soundOutput = new SilentSoundOutput();
	private final int[] vram = new int[0x2000];
	private final int[] ram = new int[0x2000];
	private final int[] oam = new int[0xA0];
	/** 0xFF00 to 0xFFFF: I/O registers, HRAM and IE. */
	private final int[] memory = new int[0x100];
	private final int[] screen = new int[WIDTH * HEIGHT];
	private final CopyOnWriteArrayList<OutputListener> outputListeners = new CopyOnWriteArrayList<OutputListener>();
	private long cycles;
	private long lineEnd;
	private long joypadWriteCycle;
	private int joypadPrevious;

	public GameBoy(final GBCartridge cartridge, final ButtonInputProvider buttons) {
		this.cartridge = cartridge;
		joypad = new GBJoypad(buttons, JOYPAD_DELAY, false);
		cpu = new Cpu(false, new Cpu.Bus() {
			@Override
			public int read(final int address) {
				return readByte(address);
			}

			@Override
			public void write(final int address, final int value) {
				writeByte(address, value);
			}

			@Override
			public int in(final int port) {
				return 0xFF;
			}

			@Override
			public void out(final int port, final int value) {
			}
		});
		memory[0x00] = joypadPrevious = 0xCF;
		memory[0x40] = 0x91;
		memory[0x47] = 0xFC;
	}

	private int readByte(final int address) {
		if (address < 0x8000 || isSRAMaddress(address)) {
			return cartridge.readByte(address, 0);
		} else if (address < 0xA000) {
			return vram[address - 0x8000];
		} else if (address < 0xFE00) {
			return ram[address & 0x1FFF];
		} else if (address < 0xFF00) {
			return address < 0xFEA0 ? oam[address - 0xFE00] : 0xFF;
		} else if (address == 0xFF00) {
			return joypad.getKeyStates(joypadPrevious, memory[0], (int) (cycles - joypadWriteCycle));
		}
		return memory[address & 0xFF];
	}

	private void writeByte(final int address, final int value) {
		if (address < 0x8000 || isSRAMaddress(address)) {
			cartridge.processWrite(address, 0, value);
		} else if (address < 0xA000) {
			vram[address - 0x8000] = value;
			fireOutputAvailable(0x110000, address - 0x8000, address);
		} else if (address < 0xFE00) {
			ram[address & 0x1FFF] = value;
		} else if (address < 0xFEA0) {
			oam[address - 0xFE00] = value;
		} else if (address >= 0xFF00) {
			if (address == 0xFF00) {
				joypadPrevious = memory[0];
				joypadWriteCycle = cycles;
			}
			memory[address & 0xFF] = value;
			if (address == 0xFF46) {
				// In this stub the whole OAM DMA copy happens inside this one write, unlike the
				// hardware, where the transfer takes 160 machine cycles.
				for (int i = 0; i < oam.length; i++) {
					oam[i] = readByte(value << 8 | i);
				}
				fireOutputAvailable(70, value, value << 8);
			} else if (address >= 0xFF47 && address <= 0xFF49) {
				fireOutputAvailable(71 + address - 0xFF47, address - 0xFF47, address);
			}
		}
	}

	@Override
	public void runFrame() {
		for (int line = 0; line < LINES; line++) {
			memory[0x44] = line;
			if (line == HEIGHT) {
				renderBackground();
			}
			lineEnd += CYCLES_PER_LINE;
			while (cycles < lineEnd) {
				cycles += cpu.step();
			}
		}
		soundOutput.frame();
	}

	private void renderBackground() {
		final int lcdc = memory[0x40];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int shade = 0;
				if ((lcdc & 0x81) == 0x81) {
					final int mapX = x + memory[0x43] & 0xFF;
					final int mapY = y + memory[0x42] & 0xFF;
					final int tile = vram[((lcdc & 0x08) != 0 ? 0x1C00 : 0x1800) + (mapY >> 3) * 32 + (mapX >> 3)];
					final int row = ((lcdc & 0x10) != 0 ? tile * 16 : 0x1000 + (byte) tile * 16) + (mapY & 7) * 2;
					final int bit = 7 - (mapX & 7);
					final int color = vram[row] >> bit & 1 | (vram[row + 1] >> bit & 1) << 1;
					shade = memory[0x47] >> color * 2 & 3;
				}
				screen[y * WIDTH + x] = SHADES[shade];
			}
		}
	}

	public void addOutputListener(final OutputListener listener) {
		outputListeners.addIfAbsent(listener);
	}

	public void removeOutputListener(final OutputListener listener) {
		outputListeners.remove(listener);
	}

	private void fireOutputAvailable(final int namespace, final int location, final int source) {
		for (final OutputListener listener : outputListeners) {
			listener.outputAvailable(namespace, location, source);
		}
	}

	public static boolean isHRAMaddress(final int address) {
		return address >= 0xFF80 && address < 0xFFFF;
	}

	public static boolean isIOaddress(final int address) {
		return address >= 0xFF00 && address < 0xFF80 || address == 0xFFFF;
	}

	/** The page 0xFF00-0xFFFF: I/O registers at 0x00, HRAM at 0x80, IE at 0xFF. */
	public int[] getMemory() {
		return memory;
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getRAM() {
		return ram;
	}

	@Override
	public IntList getAllRAMaddresses() {
		final IntList addresses = new IntList();
		for (int address = 0xC000; address < 0xE000; address++) {
			addresses.add(address);
		}
		for (int address = 0xFF80; address < 0xFFFF; address++) {
			addresses.add(address);
		}
		return addresses;
	}

	@Override
	public String virtualAddressToString(final int address) {
		return String.format("$%04X", address & 0xFFFF);
	}

	@Override
	public String getAdditionalMemoryLocationAt(final int address) {
		return isHRAMaddress(address) ? "HRAM" : null;
	}

	@Override
	public int mapVirtualAddress(int address) {
		address &= 0xFFFF;
		if (address < 0x8000) {
			return cartridge.mapAddress(address);
		} else if (isSRAMaddress(address)) {
			return cartridge.getSRAMbank() * 0x2000 + address - 0xA000;
		} else if (address < 0xA000) {
			return address - 0x8000;
		} else if (isRAMaddress(address)) {
			return address & 0x1FFF;
		}
		return address & (isHRAMaddress(address) ? 0x7F : 0xFF);
	}

	@Override
	public boolean isSRAMaddress(final int address) {
		return address >= 0xA000 && address < 0xC000;
	}

	@Override
	public boolean isRAMaddress(final int address) {
		return address >= 0xC000 && address < 0xFE00;
	}

	@Override
	public int getByte(final int address) {
		return readByte(address & 0xFFFF) & 0xFF;
	}

	@Override
	public void setByte(final int address, final int value) {
		writeByte(address & 0xFFFF, value & 0xFF);
	}

	@Override
	public int[] getScreen() {
		return screen;
	}

	@Override
	public int getScreenWidth() {
		return WIDTH;
	}

	@Override
	public int getScreenHeight() {
		return HEIGHT;
	}

	@Override
	public SoundOutput getSoundOutput() {
		return soundOutput;
	}

	@Override
	public Cartridge getCartridge() {
		return cartridge;
	}

	@Override
	public Cpu getCpu() {
		return cpu;
	}

	/** Writes a frame of silence and gives every channel the amplitude 0 per sample. */
	private static class SilentSoundOutput extends SoundOutput {

		private static final String[] CHANNEL_NAMES = {"Square 1", "Square 2", "Wave", "Noise"};

		SilentSoundOutput() {
			super(null, 44100, 100, 1);
			buffer = new byte[sampleRate / 60 * 2];
		}

		void frame() {
			for (int sample = 0; sample < sampleRate / 60; sample++) {
				for (int channel = 0; channel < CHANNEL_NAMES.length; channel++) {
					fireAmplitude(channel, false, 0);
				}
				writeSample16bit(0);
			}
			play();
			length = 0;
		}

		@Override
		public String[] getChannelNames() {
			return CHANNEL_NAMES.clone();
		}

		@Override
		public int[] getChannelMinValues() {
			return new int[CHANNEL_NAMES.length];
		}

		@Override
		public int[] getChannelMaxValues() {
			return new int[] {15, 15, 15, 15};
		}

		@Override
		public void setChannelMuted(final int channel, final boolean muted) {
		}

		@Override
		protected void updateCyclesPerSample(final int throttle) {
		}
	}
}
