package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.GBCartridge;

import disassembler.LR35902Disassembler;

import java.util.Arrays;
import java.util.LinkedList;

import system.GameBoy;

/**
 * Game Boy (LR35902) tracer: records, per byte of HRAM, OAM, VRAM and palette memory, the mapped
 * PC of the instruction that produced the value and the encoded address it was read from, packed
 * as (mappedPC << 32) | source.
 */
public class GBMemoryTracer extends MemoryTracer {

	/**
	 * Bit flag for encoded source addresses pointing to HRAM. It is set by
	 * {@link #toMappedAddress(int)}.
	 */
	private static final int SOURCE_HRAM_FLAG = 0x10000000;
	
	/**
	 * Bit flag for encoded source addresses pointing to I/O Registers.
	 * @see #SOURCE_HRAM_FLAG
	 */
	private static final int SOURCE_IO_FLAG = 0x20000000;
	
	/**
	 * Listener for various GB-specific output events.
	 */
	private final OutputListener outputListener = new OutputListener() {
		
		@Override
		public void outputAvailable(int namespace, int location, int source) {
			try {
				// VRAM writes, CGB palette writes, OAM DMA and DMG palettes
				if (namespace != 0x110008
						&& namespace != 0x110000 
						&& (namespace < 70 || namespace > 73)) {
					return;
				}
				if (!isCartridgeEnabled()) return;
				int prevOpcode = getPrevOpcode();
				int prevMappedPC = getPrevMappedPC();
				int[] encodedSource = new int[]{
					prevMappedPC, 0
				};
				// OAM DMA: location is the source page, so the 160 OAM bytes come from (location
				// << 8) + i. All of them are stored and a single event with location -1 is fired
				// for the whole table.
				if (namespace == 70) {
					// OAM DMA copies a whole page starting at location << 8
					location <<= 8;
					for (int i = 0; i < oamSources.length; i++) {
						encodedSource[1] = toMappedAddress(location + i);
						oamSources[i] = ((long)encodedSource[0] << 32) 
								| encodedSource[1];
						updateDataTypes(encodedSource, 4);
					}
					fireOutputAvailable(namespace, -1);
					return;
				}
				// A negative previous opcode means there is no instruction to trace the write back
				// to, so nothing is recorded.
				if (prevOpcode < 0) {
					return;
				}
				encodedSource = getMemorySource();
				// A negative source location is stored as its positive value, matching the
				// handling in traceMemory.
				if (encodedSource[1] < 0) {
					encodedSource[1] = -encodedSource[1];
				}
				prevMappedPC = encodedSource[0];
				if (namespace == 0x110000) {
					if (vramSources[location & 0x3FFF] != (((long)prevMappedPC << 32) | encodedSource[1])) {
						vramSources[location & 0x3FFF] = (((long)prevMappedPC << 32) | encodedSource[1]);
						fireOutputAvailable(namespace, location & 0x3FFF);
					}
					// The bank-relative VRAM offset decides the data type: below 0x1800 is tile
					// data (2), from 0x1800 upward is tile maps (3).
					updateDataTypes(encodedSource, (location & 0x1FFF) < 0x1800 
							? 2
							: 3);
				} else if (namespace >= 71 
						&& namespace <= 73) {
					// The DMG palette namespaces 71..73 each own four consecutive colorSources
					// entries; all four are replaced together and compared only against the first.
					if (colorSources[(namespace - 71) * 4] != 
							(((long)prevMappedPC << 32) | encodedSource[1])) {
						Arrays.fill(colorSources, 
								(namespace - 71) * 4, 
								(namespace - 71 + 1) * 4,
								(((long)prevMappedPC << 32) | encodedSource[1]));
						fireOutputAvailable(namespace, namespace - 71);
					}
					updateDataTypes(encodedSource, 1);
				} else if (namespace == 0x110008) {
					location &= 0x7F;
					// CGB palette data arrives as two bytes per color, so only even offsets are
					// recorded, at index location / 2; e.g. offset 0x0A becomes color 5.
					if ((location & 0x1) == 0) {
						if (colorSources[location / 2] != (((long)prevMappedPC << 32) | encodedSource[1])) {
							colorSources[location / 2] = (((long)prevMappedPC << 32) | encodedSource[1]);
							fireOutputAvailable(namespace, location / 2);
						}
						updateDataTypes(encodedSource, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				clearTrace();
			}
		}
	};
		
	/**
	 * Storage for the known sources (encoded memory locations) of the current
	 * OAM (sprite data).
	 */
	private final long[] oamSources = new long[160];
	
	/**
	 * Storage for the known sources (encoded memory locations) of the current
	 * HRAM.
	 */
	private final long[] hramSources = new long[0x7F];
	
	public GBMemoryTracer(GameBoy decorated, GBCartridge cartridge) {
		super(decorated, cartridge);
	}

	@Override
	protected int getIndexOfPC() {
		return 5;
	}

	@Override
	protected int toMappedAddress(int address) {
		if (GameBoy.isHRAMaddress(address)) {
			return SOURCE_HRAM_FLAG | mapAddress(address);
		}
		if (GameBoy.isIOaddress(address)) {
			return SOURCE_IO_FLAG | mapAddress(address);
		}
		return super.toMappedAddress(address);
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#updateTrace(int, assembler.Z80Instruction)
	 */
	@Override
	protected void updateTrace(int pc, Z80Instruction ins) {
		/*
		 * Keeps track of the direct sources of register values loaded by
		 * the executed instruction.
		 */
		super.updateTrace(pc, ins);
		int opcode = ins.getOpCode();
		// In the opcode range 0x00-0x3F, low nibble 1 is LD rr,u16 and low three bits 6 is LD r,u8
		// (which includes LD (HL),u8 with dstReg 6).
		if (opcode >> 6 == 0 && ((opcode & 0x0F) == 0x01 || (opcode & 0x7) == 0x06)) {
			/*
			 * LD rr, u16 and LD r, u8 only define input and if the next
			 * instruction does not copy those values to some other place,
			 * their actual source are the operand bytes of this
			 * instruction which is what we do here.
			 */
			int dstReg;
			if ((opcode & 0x0F) == 0x01) {
				dstReg = opcode >> 4;
				if (dstReg < 3) {
					// Register index layout: dstReg << 1 gives the high register (B, D, H) and | 1
					// the low one (C, E, L), so pair 1 (DE) maps to indexes 2 and 3.
					regSources[dstReg << 1 | 0] = new int[]{
						pc,
						pc + 2
					};
					regSources[dstReg << 1 | 1] = new int[]{
						pc,
						pc + 1
					};
				}
			} else if ((opcode & 0x7) == 0x06) {
				dstReg = (opcode >> 3) & 0x7;
				regSources[dstReg] = new int[]{
					pc,
					pc + 1
				};
			}
		} else if ((opcode >> 6) == 1) {
			/*
			 * LD with non-indirect operands. We can save a lot by copying 
			 * existing sources.
			 */
			int dstReg = (opcode >> 3) & 0x7;
			int srcReg = opcode & 7;
			if (srcReg == 0x6) {
				if (dstReg != 0x6) {
					/*
					 * LD reg, (HL) is directly getting the value from memory 
					 * at a location that depends on 2 registers (H and L). 
					 * The source is resolved later by tracing back.
					 */
					regSources[dstReg] = null;
				}
			} else if (dstReg != 0x6) {
				/*
				 * LD reg, reg: Copy the source to the selected reg.
				 */
				regSources[dstReg] = regSources[srcReg];
			}
		} else {
			/*
			 * Loads into the A register and POPs of register pairs.
			 * In case of 0xFA (LD A,(a16)) and 0xF0 (LDH A,(a8)) the source
			 * is the memory location given by the operand.
			 */
			switch(opcode) {
			case 0xFA:
				regSources[7] = new int[]{
						pc,
						toMappedAddress(ins.getArg())
				};
				break;
			case 0xF0:
				regSources[7] = new int[]{
						pc,
						toMappedAddress(0xFF00 | ins.getArg())
				};
				break;
			case 0x0A:
				regSources[7] = null;
				break;
			case 0x1A:
				regSources[7] = null;
				break;
			case 0x2A:
				regSources[7] = null;
				break;
			case 0x3A:
				regSources[7] = null;
				break;
			case 0xF1:
				regSources[7] = null;
				break;
			/*
			 * For xor a the origin does not matter.
			 * Source is fixed to "-1" instead of
			 * RAM location or PC mapped address.
			 */
			case 0xAF:
				regSources[7] = new int[]{
						pc,
						-1
				};
				break;
			case 0xC1:
				// POP reads the low byte at SP and the high byte at SP + 1, so the high register
				// takes SP + 1.
				regSources[0] = new int[]{pc, toMappedAddress(getSP() + 1)};
				regSources[1] = new int[]{pc, toMappedAddress(getSP())};
				break;
			case 0xD1:
				regSources[2] = new int[]{pc, toMappedAddress(getSP() + 1)};
				regSources[3] = new int[]{pc, toMappedAddress(getSP())};
				break;
			case 0xE1:
				regSources[4] = new int[]{pc, toMappedAddress(getSP() + 1)};
				regSources[5] = new int[]{pc, toMappedAddress(getSP())};
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#shouldTrace(assembler.Z80Instruction)
	 */
	@Override
	protected boolean shouldTrace(Z80Instruction ins) {
		if (ins == null) {
			return false;
		} else if (!ins.isValid()) {
			/*
			 * Invalid instructions cannot be traced.
			 */
			return false;
		}
		/*
		 * 16-bit ADD HL,rr
		 */
		else if ((ins.getOpCode() & 0xFFCF) == 0x09) { 
			return false; 
		}
		/*
		 * ADD, ADC, SUB, SBC, AND, XOR, OR and CP with an immediate operand.
		 */
		else if ((ins.getOpCode() & 0xC7) == 0xC6) { 
			return false; 
		}
		/*
		 * RLCA
		 */
		else if (ins.getOpCode() == 0x07) { 
			return false; 
		}
		/*
		 * 0xCB block
		 */
		else if ((ins.getOpCode() & 0xFF00) == 0xCB00){ 
			/*
			 * Only the rotate, shift and swap instructions
			 * (0xCB00...0xCB3F) are traced.
			 */
			if ((ins.getOpCode() & 0xFFC0) != 0xCB00) {
				return false; 
			}
		}
		/*
		 * EI/DI
		 */
		else if ((ins.getOpCode() & 0xFFF7) == 0x00F3) { 
			return false; 
		}
		/*
		 * JP HL
		 */
		else if (ins.getOpCode() == 0xE9) { 
			return false; 
		}
		/*
		 * All jumps, calls and returns
		 */
		else if (ins.isJump() || ins.isCall() || ins.isRet()) { 
			return false; 
		}
		/*
		 * 0xD3
		 */
		else if (ins.getOpCode() == 0xD3) { 
			return false; 
		}
		/*
		 * DEC/INC (blockwise)
		 */
		else if ((
				/*
				 * INC (HL) (0x34)
				 */
				ins.getOpCode() == 0x34
				/*
				 * DEC (HL) (0x35)
				 */
				|| ins.getOpCode() == 0x35
				/*
				 * INC/DEC BC, DE, HL, SP (0x03, 0x0B, 0x13, 0x1B, 0x23,
				 * 0x2B, 0x33 and 0x3B)
				 */
				|| (ins.getOpCode() & 0xFFC7) == 0x0003
				/*
				 * INC B, C, D, E, H, L, (HL), A (0x04, 0x0C, 0x14, 0x1C, 0x24, 
				 * 0x2C, 0x34 and 0x3C)
				 */
				|| (ins.getOpCode() & 0xFFC7) == 0x0004
				/*
				 * DEC B, C, D, E, H, L, (HL), A (0x05, 0x0D, 0x15, 0x1D, 0x25,
				 * 0x2D, 0x35 and 0x3D)
				 */
				|| (ins.getOpCode() & 0xFFC7) == 0x0005)) { 
			return false; 
		}
		/*
		 * LD (HL), u8
		 */
		else if (ins.getOpCode() == 0x36
				/*
				 * LD (HL), B/C/D/E/H/L/A (0x70...0x77)
				 */
				|| (ins.getOpCode() & 0xFFF8) == 0x0070
				/*
				 * LD (BC),A / LD (DE),A / LD (HL+),A / LD (HL-),A
				 */
				|| (ins.getOpCode() & 0xFFCF) == 0x0002) { 
			return false; 
		}
		/*
		 * DAA/CPL/SCF/CCF
		 */
		else if ((ins.getOpCode() & 0xFFE7) == 0x0027
				/*
				 * CP r
				 */
				|| (ins.getOpCode() & 0xFFF8) == 0x00B8
				/*
				 * CP u8
				 */
				|| ins.getOpCode() == 0xFE) { 
			return false; 
		}
		/*
		 * OR A
		 */
		else if (ins.getOpCode() == 0xB7) { 
			return false; 
		}
		// Any instruction not excluded above is traced when its opcode is positive; opcode 0 (NOP)
		// is not traced.
		return ins.getOpCode() > 0;
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#setListenersEnabled(boolean)
	 */
	@Override
	protected void setListenersEnabled(boolean enable) {
		if (enable) {
			getDecoratedSystem().addOutputListener(outputListener);
		} else {
			getDecoratedSystem().removeOutputListener(outputListener);
		}
	}
	
	int[] traceReg(int reg) {
		int[] src = regSources[reg];
		if (src != null) {
			return src;
		}
		Z80Instruction ins;
		int pc;
		int dstReg, srcReg, otherReg;
		int buf = reg;
		/*
		 * Tracing back through a POP saves the traced register here until
		 * the matching PUSH restores it, since the source of the popped
		 * value is whatever the source of the pushed value was.
		 */
		LinkedList<Integer> regStack = new LinkedList<Integer>();
		int prevOpCode = -1;
		// Walks the recorded trace until the first null entry, following the value of reg
		// backwards; reg is rebound whenever the value turns out to have been copied from another
		// register. buf keeps the register originally asked for, so the result is cached under it.
		for (int[] line : trace) {
			if (line == null) {
				break;
			}
			pc = line[getIndexOfPC()];
			ins = disassemble(pc);
			int opcode = ins.getOpCode();
			if (opcode >> 6 == 0 
					&& ((opcode & 0x0F) == 0x01 
							|| (opcode & 0x07) == 0x06)) {
				if ((opcode & 0x0F) == 0x01) {
					otherReg = opcode >> 4;
					/*
					 * The high register gets the second operand byte,
					 * the low register the first one.
					 */
					if (otherReg < 3 && (reg >> 1 == otherReg)) {
						// For LD rr,u16 the low register (odd index) comes from pc + 1 and the
						// high one from pc + 2; e.g. reg 2 (D) with LD DE gives pc + 2, reg 3 (E)
						// gives pc + 1. otherReg 3 (SP) is skipped.
						return regSources[buf] = new int[]{
								pc,
								pc + 2 - (reg & 0x01)
							};
					}
				} else if ((opcode & 0x07) == 0x06) {
					dstReg = (opcode >> 3) & 0x7;
					if (dstReg != 6 && reg == dstReg) {
						return regSources[buf] = new int[]{
								pc,
								pc + 1
							};
					}
				}
			} else if ((opcode >> 6) == 1) {
				dstReg = (opcode >> 3) & 0x7;
				/*
				 * LD with non-indirect operands.
				 */
				if (reg == dstReg) {
					srcReg = opcode & 7;
					if (srcReg == 0x6) {
						if (dstReg != 0x6) {
							/*
							 * LD reg, (HL) is directly getting the value 
							 * from memory at the location in HL recorded
							 * in the trace.
							 */
							regSources[buf] = new int[]{
								pc,
								line[2]
							};
							return regSources[buf];
						}
					} else if (dstReg != 0x6) {
						/*
						 * LD reg, reg: Copy the source from srcReg to the
						 * selected reg. Two cases are to be considered:
						 * - Source for srcReg was determined already
						 * - Not so we need to carry dstReg on until that 
						 * has happened
						 */
						reg = srcReg;
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
				}
			} else {
				/*
				 * Loads into the A register and PUSH/POP of register pairs.
				 * In case of 0xFA (LD A,(a16)) and 0xF0 (LDH A,(a8)) the
				 * source is the memory location given by the operand.
				 */
				switch(opcode) {
				case 0xFA:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								toMappedAddress(ins.getArg())
						};
					}
					break;
				case 0xF0:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								toMappedAddress(0xFF00 | ins.getArg())
						};
					}
					break;
				case 0x0A:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								line[0]
						};
					}
					break;
				case 0x1A:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								line[1]
						};
					}
					break;
				case 0x2A:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								line[2]
						};
					}
					break;
				case 0x3A:
					if (reg == 7) {
						return regSources[buf] =  new int[]{
								pc,
								line[2]
						};
					}
					break;
				case 0xF1:
					if ((reg >> 1) == 3) {
						// Tracing back across POP AF: the value came from the stack, so the
						// register is parked and reg is set to -1, which no later case matches,
						// until the matching PUSH AF pops it back.
						regStack.push(reg);
						reg = -1;
					}
					break;
				case 0xF5:
					// Only a PUSH of the same register pair as the parked POP resumes tracing; the
					// pushed register then carries the value's origin.
					if (!regStack.isEmpty() && (regStack.peek() >> 1) == 3) {
						reg = regStack.pop();
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
					break;
				case 0xAF:
					if (reg == 7) {
						return regSources[buf] = new int[]{
							pc, 
							-1
						};
					}
					break;
				case 0xC1:
					if ((reg >> 1) == 0) {
						regStack.push(reg);
						reg = -1;
					}
					break;
				case 0xC5:
					if (!regStack.isEmpty() && (regStack.peek() >> 1) == 0) {
						reg = regStack.pop();
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
					break;
				case 0xD1:
					if ((reg >> 1) == 1) {
						regStack.push(reg);
						reg = -1;
					}
					break;
				case 0xD5:
					if (!regStack.isEmpty() && (regStack.peek() >> 1) == 1) {
						reg = regStack.pop();
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
					break;
				case 0xE1:
					if ((reg >> 1) == 2) {
						regStack.push(reg);
						reg = -1;
					}
					break;
				case 0xE5:
					if (!regStack.isEmpty() && (regStack.peek() >> 1) == 2) {
						reg = regStack.pop();
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
					break;
				case 0xCB19:	// RR C
				case 0xCB22:	// SLA D
					if (reg == 7) {
						// RR C followed by RLA (0x17 before 0xCB19) and SLA D followed by RRA (0x1F)
						// are handled as A having taken its value from C or D; any other pairing ends
						// this case without a source.
						if (opcode == 0xCB22 && prevOpCode == 0x1F) {
							reg = 2;
						} else if (opcode == 0xCB19 && prevOpCode == 0x17) {
							reg = 1;
						} else {
							break;
						}
						if (regSources[reg] != null) {
							return regSources[buf] = regSources[reg];
						}
					}
					break;
				}
				// prevOpCode is only updated for opcodes outside the LD groups, so the pairing
				// checks above see the last such opcode, not strictly the one before.
				prevOpCode = opcode;
			}
		}
		// Nothing in the trace explains the value, so the previous instruction becomes the source
		// with location 0, and this is cached so later lookups return at once.
		return regSources[buf] = new int[]{
				getPrevMappedPC(),
				0
		};
	}
	
	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#traceMemory()
	 */
	@Override
	protected long traceMemory() {
		int opcode = getPrevOpcode();
		// INC/DEC (HL) change memory in place, so -1 is returned, which handleWriteByte treats as
		// no new source.
		if (opcode == 0x34 || opcode == 0x35) {
			/*
			 * INC/DEC (HL)
			 */
			return -1;
		}
		int[] encodedSource = getMemorySource().clone();
		// Values 0, 1 and 2 in the low half of a stored source are not taken as real sources, so
		// the read location is kept. Otherwise the chain is followed one level back through the
		// HRAM, SRAM or RAM source tables; an SRAM index beyond the table counts as 0.
		if (encodedSource[1] <= 0) {
			encodedSource[1] = -encodedSource[1];
		} else if ((encodedSource[1] & SOURCE_HRAM_FLAG) != 0) {
			long longSource = hramSources[encodedSource[1] & 0xFFFFFF];
			if ((int)longSource != 0
					&& (int)longSource != 1
					&& (int)longSource != 2) {
				encodedSource[0] = (int)(longSource >> 32);
				encodedSource[1] = (int)longSource;
			}
		} else if ((encodedSource[1] & SOURCE_SRAM_FLAG) != 0) {
			long longSource = (encodedSource[1] & 0xFFFFFF) 
					< sramSources.length 
					? sramSources[encodedSource[1] & 0xFFFFFF] 
					: 0;
			if ((int)longSource != 0
					&& (int)longSource != 1
					&& (int)longSource != 2) {
				encodedSource[0] = (int)(longSource >> 32);
				encodedSource[1] = (int)longSource;
			}
		} else if ((encodedSource[1] & SOURCE_RAM_FLAG) != 0) {
			long longSource = ramSources[encodedSource[1] & 0xFFFFFF];
			if ((int)longSource != 0
					&& (int)longSource != 1
					&& (int)longSource != 2) {
				encodedSource[0] = (int)(longSource >> 32);
				encodedSource[1] = (int)longSource;
			}
		}
		return ((long)encodedSource[0] << 32) | encodedSource[1];
	}
	
	/**
	 * Returns the source of the value written by the previous instruction.
	 * This source is represented by the PC of the load instruction and
	 * the source location.
	 * @return The mapped PC of the instruction the value originates from
	 * and the mapped source location. The source location might have
	 * {@link #SOURCE_IO_FLAG} or {@link #SOURCE_HRAM_FLAG} set for 
	 * I/O register/HRAM sources respectively.
	 */
	private int[] getMemorySource() {
		/*
		 * Depending on the previous opcode the value was written from a
		 * register (mostly A) or from the operand byte.
		 */
		int prevMappedPC = getPrevMappedPC();
		int prevOpcode = getPrevOpcode();
		int[] ret = new int[]{
				prevMappedPC,
				0
		};
		switch(prevOpcode) {
		case 0x02:
		case 0x12:
			// LD (BC/DE),A
			ret = traceReg(7);
			break;
		case 0x22:
			// LD (HL+),A
			ret = traceReg(7);
			break;
		case 0x32:
			// LD (HL-),A
			ret = traceReg(7);
			break;
		case 0xE0:
			// LD (FF+a8), A
			ret = traceReg(7);
			break;
		case 0xE2:
			// LD (FF+C), A
			ret = traceReg(7);
			break;
		case 0xEA:
			// LD (a16), A
			ret = traceReg(7);
			break;
		case 0x36:
			// LD (HL), u8 (write u8)
			ret = new int[]{
					prevMappedPC,
					prevMappedPC + 1
			};
			break;
		case 0x70:
		case 0x71:
		case 0x72:
		case 0x73:
		case 0x74:
		case 0x75:
		case 0x77:
			// LD (HL), B/C/D/E/H/L/A
			ret = traceReg(prevOpcode & 0x07);
			break;
		}
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#disassemble(int)
	 */
	@Override
	protected Z80Instruction disassemble(int address) {
		// The high flag bits of a mapped address select the memory being disassembled: ROM, RAM,
		// HRAM (offset ORed with 0x80 into the full memory), or SRAM. Any other address yields
		// null.
		if ((address & SOURCE_ROM_FLAG) != 0) {
			return LR35902Disassembler.disassemble(
					cartridge.getRom(), 
					address & 0xFFFFFF);
		} else if ((address & SOURCE_RAM_FLAG) != 0) {
			return LR35902Disassembler.disassemble(
					getRAM(), 
					address & 0xFFFFFF);
		} else if ((address & SOURCE_HRAM_FLAG) != 0) {
			return LR35902Disassembler.disassemble(
					getDecoratedSystem().getMemory(), 
					0x80 | address & 0xFFFFFF);
		} else if ((address & SOURCE_SRAM_FLAG) != 0) {
			return LR35902Disassembler.disassemble(
					getSRAM(), 
					address & 0xFFFFFF);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#handleWriteByte(int, int, int)
	 */
	@Override
	protected void handleWriteByte(int address, int data, int prevData) {
		try {
			if (GameBoy.isHRAMaddress(address)) {
				int mappedAddress = mapAddress(address);
				long source = traceMemory();
				// Only non-negative sources that differ from the stored one are recorded, so
				// listeners are notified only when the origin actually changes.
				if (source >= 0 && hramSources[mappedAddress] != source) {
					hramSources[mappedAddress] = source;
					fireOutputAvailable(0, mappedAddress);
				}
			} else {
				super.handleWriteByte(address, data, prevData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#locationToString(int)
	 */
	@Override
	protected String locationToString(int location) {
		int namespace = location & 0xFF000000;
		if (namespace == SOURCE_HRAM_FLAG) {
			return "HRAM";
		} else if (namespace == SOURCE_IO_FLAG) {
			return "I/O";
		}
		return super.locationToString(namespace);
	}

	/*
	 * (non-Javadoc)
	 * @see platform.MemoryTracer#addressToString(int)
	 */
	@Override
	protected String addressToString(int address) {
		int namespace = address & 0xFF000000;
		if (namespace == SOURCE_HRAM_FLAG) {
			// The substring calls drop the leading characters of the base formatting, leaving only
			// the offset within HRAM or the I/O area.
			return super.addressToString(0xFF80 | (address & 0xFFFFFF)).substring(5);
		} else if (namespace == SOURCE_IO_FLAG) {
			return super.addressToString(0xFF00 | (address & 0xFFFFFF)).substring(5);
		}
		
		return super.addressToString(address);
	}

	/**
	 * Returns the source (location) where the data that became part of the 
	 * current HRAM came from.
	 * @param location The location in HRAM ranging between {@code 0x0000} and
	 * {@code 0x007E}.
	 * @return A 64-bit value whose high 32 bits hold the mapped PC of the
	 * instruction the data originated from and whose low 32 bits hold the
	 * encoded source address.
	 * Zero is returned if the instance is not active.
	 */
	public static long getHRAMsource(int location) {
		// Both static getters return 0 while no GBMemoryTracer instance is active and enabled;
		// location must lie inside the array, otherwise an exception is thrown.
		if (instance instanceof GBMemoryTracer && enabled) {
			return ((GBMemoryTracer) instance).hramSources[location];
		}
		return 0;
	}
	
	/**
	 * Returns the source (location) where the data that became part of the 
	 * current Object Attribute Memory came from.
	 * @param location The location in OAM ranging between {@code 0x0000} and
	 * {@code 0x009F}.
	 * @return A 64-bit value whose high 32 bits hold the mapped PC of the
	 * instruction the data originated from and whose low 32 bits hold the
	 * encoded source address.
	 * Zero is returned if the instance is not active.
	 */
	public static long getOAMsource(int location) {
		if (instance instanceof GBMemoryTracer && enabled) {
			return ((GBMemoryTracer) instance).oamSources[location];
		}
		return 0;
	}
	
	@Override
	protected long[] getInstanceSpriteSources(long[] sprites) {
		if (instance instanceof GBMemoryTracer && enabled) {
			// The caller's array is reused only when its length matches OAM; otherwise a new copy
			// is returned.
			if (sprites == null || sprites.length != oamSources.length) {
				return oamSources.clone();				
			}
			System.arraycopy(oamSources, 0, sprites, 0, sprites.length);
			return sprites;
		}
		return null;
	}
}
