package system;

import java.util.Arrays;

import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.MDJoypad3;
import components.input.MDJoypad6;
import components.input.PointerInputProvider;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.input.SMSJoypad;
import components.input.SMSLightPhaser;
import components.input.SegaGraphicBoard;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.SMS2VDP;
import components.video.TMS9918A;
import platform.SoundOutput;
import util.list.IntList;

/**
 * Stand-in for the Master System: the small interpreter in its Z80 flavour on a bus of the
 * cartridge (with its mapper writes) and 8 KiB of RAM; the ports of the memory control, the I/O
 * control (TR/TH pins of the two input ports), the V/H counters, the PSG, the VDP, the input
 * ports 0xDC/0xDD with the reset button and, when enabled, the FM chip; 262 lines of 228 cycles a
 * frame, filled with the VDP's backdrop colour. It leaves out the BIOS, the card and expansion
 * slots (the memory control's enables are only reported), interrupts (so Pause does nothing),
 * the H counter latch and the region bits of port 0xDD.
 */
public class MasterSystem implements DebuggableSystem {

	private static final int CYCLES_PER_FRAME = TMS9918A.LINES * TMS9918A.CYCLES_PER_LINE;

	private final SMSCartridge cartridge;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;
	protected final SMSButtons buttons;
	private final SMSInputDevice[] devices = new SMSInputDevice[2];
	private final SMS2VDP vdp;
	private final SN76489 psg = new SN76489();
	private final YM2413 fm = new YM2413();
	private final Cpu cpu;
	private final int[] ram = new int[0x2000];
	private final int[] screen;
	private final int screenWidth;
	private final int screenHeight;
	private final State state = new State();
	private int memoryControl = 0xab;
	private int ioControl = 0xff;
	private int audioControl;
	private int cycle;
	private int psgCycle;

	public class State {

		public TMS9918A.State getVDPstate() {
			return vdp.getState();
		}

		public SN76489.State getPSGstate() {
			return psg.getState();
		}

		public SMSCartridge.State getCartridgeState() {
			return cartridge.getState();
		}

		public YM2413.State getFMstate() {
			return fm.getState();
		}

		public boolean isBiosEnabled() {
			return (memoryControl & 0x08) == 0;
		}

		public boolean isCardEnabled() {
			return (memoryControl & 0x20) == 0;
		}

		public boolean isCartridgeEnabled() {
			return (memoryControl & 0x40) == 0;
		}

		public boolean isRamEnabled() {
			return (memoryControl & 0x10) == 0;
		}

		public boolean isIoEnabled() {
			return (memoryControl & 0x04) == 0;
		}

		public boolean isPsgEnabled() {
			return (audioControl & 3) != 1;
		}

		public boolean isFmEnabled() {
			return hasFM() && (audioControl & 1) != 0;
		}
	}

	public MasterSystem(final SMSCartridge cartridge, final ButtonInputProvider buttons, final PointerInputProvider pointer) {
		this(cartridge, buttons, pointer, false);
	}

	protected MasterSystem(final SMSCartridge cartridge, final ButtonInputProvider buttons,
			final PointerInputProvider pointer, final boolean gameGear) {
		this.cartridge = cartridge;
		this.buttonInputProvider = buttons;
		this.pointerInputProvider = pointer;
		this.buttons = new SMSButtons(buttons);
		vdp = new SMS2VDP(gameGear);
		screenWidth = gameGear ? 160 : 256;
		screenHeight = gameGear ? 144 : 192;
		screen = new int[screenWidth * screenHeight];
		cpu = new Cpu(true, new Cpu.Bus() {

			@Override
			public int read(final int address) {
				return getByte(address);
			}

			@Override
			public void write(final int address, final int value) {
				if (address < 0xc000) {
					cartridge.processWrite(address, 0, value);
				} else {
					ram[address & 0x1fff] = value;
					if (address >= 0xfffc) {
						cartridge.processWrite(address, 0, value);
					}
				}
			}

			@Override
			public int in(final int port) {
				return readPort(port & 0xff);
			}

			@Override
			public void out(final int port, final int value) {
				writePort(port & 0xff, value);
			}
		});
		for (int port = 0; port < devices.length; port++) {
			setInputDevice(port, SMSInputDevice.DEVICE_NAMES[1]);
		}
	}

	protected int readPort(final int port) {
		if (port < 0x40) {
			return 0xff;
		} else if (port < 0x80) {
			return (port & 1) == 0 ? vdp.getVCounter() : vdp.getHCounter(cycle);
		} else if (port < 0xc0) {
			return (port & 1) == 0 ? vdp.readData() : vdp.readStatus();
		} else if (port == 0xf2 && hasFM()) {
			return audioControl;
		}
		for (final SMSInputDevice device : devices) {
			device.update(cycle);
		}
		final int a = devices[0].readData(cycle);
		final int b = devices[1].readData(cycle);
		if ((port & 1) == 0) {
			return a & 0x3f | (b & 0x03) << 6;
		}
		return b >> 2 & 0x0f | buttons.getResetButtonState() | 0x20 | a & 0x40 | (b & 0x40) << 1;
	}

	private void writePort(final int port, final int value) {
		if (port < 0x40) {
			if ((port & 1) == 0) {
				memoryControl = value;
			} else {
				ioControl = value;
				setPins(0);
				setPins(1);
			}
		} else if (port < 0x80) {
			psg.run(cycle - psgCycle);
			psgCycle = cycle;
			psg.write(value);
		} else if (port < 0xc0) {
			if ((port & 1) == 0) {
				vdp.writeData(value);
			} else {
				vdp.writeControl(value);
			}
		} else if (hasFM() && port >= 0xf0 && port <= 0xf2) {
			if (port == 0xf0) {
				fm.writeAddress(value);
			} else if (port == 0xf1) {
				fm.writeData(value);
			} else {
				audioControl = value & 3;
			}
		}
	}

	/**
	 * Drives a port's pins from the I/O control: a pin set as input floats high, and TR set as
	 * input is left to the device.
	 */
	private void setPins(final int port) {
		final int bits = ioControl >> 2 * port;
		final boolean th = (bits & 0x02) != 0 || (bits & 0x20) != 0;
		if ((bits & 0x01) != 0) {
			devices[port].setTH(th, cycle);
		} else {
			devices[port].setPins((bits & 0x10) != 0, th, cycle);
		}
	}

	@Override
	public void runFrame() {
		for (int line = 0; line < TMS9918A.LINES; line++) {
			vdp.setLine(line);
			final int end = (line + 1) * TMS9918A.CYCLES_PER_LINE;
			while (cycle < end) {
				cycle += cpu.step();
			}
		}
		psg.run(cycle - psgCycle);
		psg.frameFinished();
		cycle -= CYCLES_PER_FRAME;
		psgCycle = cycle;
		for (final SMSInputDevice device : devices) {
			device.frameFinished();
		}
		Arrays.fill(screen, vdp.getBackdropColor());
	}

	/**
	 * Plugs a device of SMSInputDevice.DEVICE_NAMES into port 0 or 1.
	 */
	public void setInputDevice(final int port, final String deviceName) {
		final SMSInputDevice device;
		switch (Arrays.asList(SMSInputDevice.DEVICE_NAMES).indexOf(deviceName)) {
		case 0:
			device = SMSInputDevice.NULL_DEVICE;
			break;
		case 1:
			device = new SMSJoypad(port, buttonInputProvider);
			break;
		case 2:
			device = new MDJoypad3(port, buttonInputProvider);
			break;
		case 3:
			device = new MDJoypad6(port, buttonInputProvider);
			break;
		case 4:
			final SMSLightPhaser phaser = new SMSLightPhaser(port, buttonInputProvider, pointerInputProvider);
			phaser.setVDP(vdp);
			device = phaser;
			break;
		case 5:
			device = new SegaGraphicBoard(port, buttonInputProvider, pointerInputProvider);
			break;
		default:
			throw new IllegalArgumentException("Unknown input device: " + deviceName);
		}
		vdp.setLightPhaserPointer(port, device instanceof SMSLightPhaser ? pointerInputProvider : null);
		devices[port] = device;
		setPins(port);
	}

	public String getInputDeviceName(final int port) {
		return SMSButtons.getInputDeviceName(devices[port]);
	}

	public String[] getButtonNames(final int port) {
		return SMSButtons.getButtonNames(devices[port]);
	}

	/**
	 * Port 2 holds the console's buttons: 0 Pause, 1 Reset, 2 Game Gear Start.
	 */
	public boolean isButtonDown(final int port, final int button) {
		return port == 2 ? buttons.isButtonDown(button) : devices[port].isButtonDown(button);
	}

	public void setButtonDownOverride(final int port, final int button, final boolean value) {
		if (port == 2) {
			buttons.setButtonDownOverride(button, value);
		} else {
			devices[port].setButtonDownOverride(button, value);
		}
	}

	public State getState() {
		return state;
	}

	public boolean hasFM() {
		return true;
	}

	public void setVdpReg(final int reg, final int value) {
		vdp.setReg(reg, value);
	}

	public void setPsgReg(final int reg, final int value) {
		psg.setRegister(reg, value);
	}

	public void setFmReg(final int reg, final int value) {
		fm.setReg(reg, value);
	}

	public int getScreenMapBaseAddress() {
		return vdp.getScreenMapBaseAddress();
	}

	public int getColorTableAddress() {
		return vdp.getColorTableAddress();
	}

	public int getPatternGeneratorTableAddress() {
		return vdp.getPatternGeneratorTableAddress();
	}

	public int getSpriteAttributeTableAddress() {
		return vdp.getSpriteAttributeTableAddress();
	}

	public int getSpritePatternAddress() {
		return vdp.getSpritePatternAddress();
	}

	public boolean hasSRAM() {
		return cartridge.hasSRAM();
	}

	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	public String getMapperName() {
		return cartridge.getMapperName();
	}

	@Override
	public IntList getAllRAMaddresses() {
		final IntList addresses = new IntList();
		for (int address = 0xc000; address < 0xe000; address++) {
			addresses.add(address);
		}
		return addresses;
	}

	@Override
	public String virtualAddressToString(final int address) {
		return String.format("$%04X", address);
	}

	@Override
	public String getAdditionalMemoryLocationAt(final int address) {
		return null;
	}

	@Override
	public int mapVirtualAddress(final int address) {
		if (isRAMaddress(address)) {
			return address & 0x1fff;
		} else if (isSRAMaddress(address)) {
			return cartridge.getSRAMbank() << 14 | address & 0x3fff;
		}
		return cartridge.mapAddress(address);
	}

	@Override
	public boolean isSRAMaddress(final int address) {
		return address < 0xc000 && cartridge.isSRAMaddress(address);
	}

	@Override
	public boolean isRAMaddress(final int address) {
		return address >= 0xc000;
	}

	@Override
	public int getByte(final int address) {
		return address < 0xc000 ? cartridge.readByte(address, 0) : ram[address & 0x1fff];
	}

	@Override
	public void setByte(final int address, final int value) {
		if (isRAMaddress(address)) {
			ram[address & 0x1fff] = value & 0xff;
		} else if (isSRAMaddress(address)) {
			cartridge.processWrite(address, 0, value & 0xff);
		}
	}

	@Override
	public int[] getScreen() {
		return screen;
	}

	@Override
	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public int getScreenHeight() {
		return screenHeight;
	}

	@Override
	public SoundOutput getSoundOutput() {
		// Only the PSG is returned as the sound output, so in this stub writes to the FM chip
		// change its registers but are never heard. A real Master System with the FM unit plays
		// its sound when port 0xF2 enables it.
		return psg;
	}

	@Override
	public Cartridge getCartridge() {
		return cartridge;
	}

	@Override
	public Cpu getCpu() {
		return cpu;
	}
}
