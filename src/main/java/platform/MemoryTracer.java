package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import system.Cpu;
import system.DebuggableSystem;
import system.GameBoy;

/**
 * Decorates a running system: before each instruction it records the opcode, the mapped PC and,
 * for the instructions worth following back, a trace line with the mapped BC, DE and HL; on each
 * write to RAM or SRAM it stores where the written value came from. A source is packed as
 * (mappedPC << 32) | encoded address, the address encoded by {@link #toMappedAddress(int)}.
 */
public abstract class MemoryTracer {

	/**
	 * The flag sits in the top byte and the offset in the low 24 bits. For example, ROM offset
	 * 0x1234 encodes as 0x02001234.
	 */
	protected static final int SOURCE_RAM_FLAG = 0x01000000;
	protected static final int SOURCE_ROM_FLAG = 0x02000000;
	protected static final int SOURCE_SRAM_FLAG = 0x08000000;

	protected static MemoryTracer instance;
	protected static boolean enabled;

	/** Sources of the registers B, C, D, E, H, L, F, A; null means resolve through the trace. */
	protected final int[][] regSources = new int[8][];
	/** Trace lines, newest first; a null entry ends the trace. */
	protected final int[][] trace = new int[64][];
	protected final long[] ramSources;
	protected final long[] sramSources;
	protected final long[] vramSources = new long[0x4000];
	protected final long[] colorSources = new long[64];
	protected final Cartridge cartridge;
	/** The data type (1 palette, 2 tile data, 3 tile map, 4 sprites) of ROM bytes used as sources. */
	protected final byte[] romDataTypes;

	private final GameBoy decorated;
	private final CopyOnWriteArrayList<OutputListener> listeners = new CopyOnWriteArrayList<OutputListener>();
	/**
	 * -1 means no instruction was decoded at the previous PC.
	 */
	private int prevOpcode = -1;
	private int prevMappedPC;

	private final Cpu.Listener cpuListener = new Cpu.Listener() {
		@Override
		public void beforeInstruction(int pc) {
			int mappedPC = toMappedAddress(pc);
			Z80Instruction ins = disassemble(mappedPC);
			// When disassembly fails, the opcode is cleared but the PC is still kept.
			if (ins == null) {
				prevOpcode = -1;
				prevMappedPC = mappedPC;
			} else {
				updateTrace(mappedPC, ins);
			}
		}

		@Override
		public void memoryWrite(int address, int value, int previous) {
			handleWriteByte(address, value, previous);
		}
	};

	protected MemoryTracer(GameBoy decorated, Cartridge cartridge) {
		this.decorated = decorated;
		this.cartridge = cartridge;
		ramSources = new long[decorated.getRAM().length];
		// Without SRAM the array is empty, and the length check in handleWriteByte skips SRAM
		// writes.
		sramSources = new long[cartridge.getSRAM() == null ? 0 : cartridge.getSRAM().length];
		romDataTypes = new byte[cartridge.getRom().length];
	}

	/**
	 * Traces the system just opened when it is a Game Boy; any other system is not traced.
	 */
	public static void setSystem(DebuggableSystem system) {
		setInstance(system instanceof GameBoy
				? new GBMemoryTracer((GameBoy) system, (GBCartridge) system.getCartridge())
				: null);
	}

	static void setInstance(MemoryTracer tracer) {
		// The old system's CPU listener is removed before the switch, so only one system is
		// traced.
		if (instance != null && enabled) {
			instance.setTracing(false);
		}
		instance = tracer;
		if (tracer != null && enabled) {
			tracer.setTracing(true);
		}
	}

	public static void setEnabled(boolean enable) {
		// Tracing is toggled only on a change, so the listener is never added twice.
		if (instance != null && enable != enabled) {
			instance.setTracing(enable);
		}
		enabled = enable;
	}

	private void setTracing(boolean enable) {
		if (enable) {
			// The trace is cleared so that lines from before a pause in tracing are not followed.
			clearTrace();
			decorated.getCpu().addListener(cpuListener);
		} else {
			decorated.getCpu().removeListener(cpuListener);
			prevOpcode = -1;
		}
		setListenersEnabled(enable);
	}

	/**
	 * The sources of the video memory, copied into reuse when its length fits; null while
	 * nothing is traced.
	 */
	public static long[] getVRAMSources(long[] reuse) {
		if (instance == null || !enabled) {
			return null;
		}
		long[] sources = instance.vramSources;
		// The caller's array is reused only when its length matches; otherwise a new copy is
		// returned.
		if (reuse == null || reuse.length != sources.length) {
			return sources.clone();
		}
		System.arraycopy(sources, 0, reuse, 0, sources.length);
		return reuse;
	}

	public void addOutputListener(OutputListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeOutputListener(OutputListener listener) {
		listeners.remove(listener);
	}

	protected void fireOutputAvailable(int namespace, int location) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(namespace, location, 0);
		}
	}

	protected abstract int getIndexOfPC();

	protected abstract boolean shouldTrace(Z80Instruction ins);

	protected abstract void setListenersEnabled(boolean enable);

	protected abstract long traceMemory();

	protected abstract Z80Instruction disassemble(int address);

	protected abstract long[] getInstanceSpriteSources(long[] sprites);

	/**
	 * Records the instruction at the mapped pc before it runs, and a trace line when it is to be
	 * traced.
	 */
	protected void updateTrace(int pc, Z80Instruction ins) {
		prevOpcode = ins.getOpCode();
		prevMappedPC = pc;
		if (shouldTrace(ins)) {
			// The oldest line, which the shift below drops, is reused; a new one is allocated only
			// while the trace is not yet full.
			int[] line = trace[trace.length - 1];
			if (line == null) {
				// BC, DE and HL take indexes 0 to 2, and the PC takes getIndexOfPC().
				line = new int[getIndexOfPC() + 1];
			}
			System.arraycopy(trace, 0, trace, 1, trace.length - 1);
			Cpu cpu = decorated.getCpu();
			line[0] = toMappedAddress(cpu.getBC());
			line[1] = toMappedAddress(cpu.getDE());
			line[2] = toMappedAddress(cpu.getHL());
			line[getIndexOfPC()] = pc;
			trace[0] = line;
		}
	}

	protected void handleWriteByte(int address, int data, int prevData) {
		boolean ram = decorated.isRAMaddress(address);
		if (!ram && !decorated.isSRAMaddress(address)) {
			return;
		}
		long[] sources = ram ? ramSources : sramSources;
		int mappedAddress = mapAddress(address);
		long source = traceMemory();
		// A negative source records nothing, and an unchanged source fires no event.
		if (source >= 0 && mappedAddress < sources.length && sources[mappedAddress] != source) {
			sources[mappedAddress] = source;
			fireOutputAvailable(ram ? SOURCE_RAM_FLAG : SOURCE_SRAM_FLAG, mappedAddress);
		}
	}

	/**
	 * Encodes a CPU address: ROM, RAM and SRAM as their offset with a flag; any other address is
	 * returned as it is.
	 */
	protected int toMappedAddress(int address) {
		if (cartridge.isROMaddress(address)) {
			return SOURCE_ROM_FLAG | mapAddress(address);
		} else if (decorated.isSRAMaddress(address)) {
			return SOURCE_SRAM_FLAG | mapAddress(address);
		} else if (decorated.isRAMaddress(address)) {
			return SOURCE_RAM_FLAG | mapAddress(address);
		}
		return address;
	}

	protected String locationToString(int location) {
		// Only the top byte selects the region; any other flag gives an empty string.
		switch (location & 0xFF000000) {
		case SOURCE_ROM_FLAG:
			return "ROM";
		case SOURCE_RAM_FLAG:
			return "RAM";
		case SOURCE_SRAM_FLAG:
			return "SRAM";
		}
		return "";
	}

	protected String addressToString(int address) {
		// The flag is dropped. For example, 0x02001234 gives "$001234".
		return String.format("$%06X", address & 0xFFFFFF);
	}

	protected int mapAddress(int address) {
		return decorated.mapVirtualAddress(address);
	}

	protected void updateDataTypes(int[] encodedSource, int dataType) {
		// Only sources in ROM are marked, and only within the ROM's length.
		if ((encodedSource[1] & 0xFF000000) == SOURCE_ROM_FLAG
				&& (encodedSource[1] & 0xFFFFFF) < romDataTypes.length) {
			romDataTypes[encodedSource[1] & 0xFFFFFF] = (byte) dataType;
		}
	}

	protected void clearTrace() {
		Arrays.fill(trace, null);
		Arrays.fill(regSources, null);
	}

	protected boolean isCartridgeEnabled() {
		return decorated.getCartridge() == cartridge;
	}

	protected int getPrevOpcode() {
		return prevOpcode;
	}

	protected int getPrevMappedPC() {
		return prevMappedPC;
	}

	protected int getSP() {
		return decorated.getCpu().getSP();
	}

	protected GameBoy getDecoratedSystem() {
		return decorated;
	}

	/** The RAM as the offsets of {@link #mapAddress(int)} index it. */
	protected int[] getRAM() {
		return decorated.getRAM();
	}

	protected int[] getSRAM() {
		return cartridge.getSRAM();
	}
}
