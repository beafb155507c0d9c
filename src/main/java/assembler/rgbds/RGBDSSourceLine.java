package assembler.rgbds;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

public class RGBDSSourceLine extends AbstractZ80SourceLine {

	private RGBDSSourceLine(
			int size,
			int lineNumber,
			File file,
			CharSequence line,
			Z80Instruction instruction,
			int[] bytePrefix) {
		// Passes -1 as the first argument of the base constructor for every line built by this
		// class.
		super(
				-1,
				size,
				lineNumber,
				file,
				line,
				instruction,
				bytePrefix
				);
	}

	public RGBDSSourceLine(
			int lineNumber,
			File file,
			CharSequence line,
			Z80Instruction instruction) {
		this(
				instruction.getSize(),
				lineNumber,
				file,
				line,
				instruction,
				getBytePrefixForInstruction(instruction)
				);
	}

	public RGBDSSourceLine(
			int size,
			int lineNumber,
			File file,
			CharSequence line,
			int[] bytePrefix) {
		this(
				size,
				lineNumber,
				file,
				line,
				null,
				bytePrefix
				);
	}

	/**
	 * Create a new source line without an instruction and byte prefix.
	 * 
	 * @param size size of instruction in bytes
	 * @param lineNumber line number in the source file
	 * @param file the source file
	 * @param line the source line
	 */
	public RGBDSSourceLine(
			int size,
			int lineNumber,
			File file,
			CharSequence line) {
		this(
				size,
				lineNumber,
				file,
				line,
				null,
				null
				);
	}

	public RGBDSSourceLine(
			int lineNumber,
			File file,
			CharSequence line) {
		this(
				0,
				lineNumber,
				file,
				line
				);
	}

	/**
	 * Create a new source line that is not mapped to any ROM address and has no
	 * associated file name and line number.
	 * 
	 * @param line source line
	 */
	public RGBDSSourceLine(
			CharSequence line) {
		this(
				-1,
				-1,
				null,
				line
				);
	}

	/**
	 * Keeps the byte prefix but drops the instruction, so the opcode match in startsWith no longer
	 * applies to the repeated line.
	 */
	public RGBDSSourceLine repeatLine(int number) {
		return new RGBDSSourceLine(
				getSize() * number,
				getLineNumber(),
				getFile(),
				getLine(),
				getBytePrefix()
				);
	}

	@Override
	public boolean startsWith(int[] bytes, int fromIndex) {

		Z80Instruction instruction = getInstruction();
		// Treats the 0xf0 and 0xe0 opcodes in the bytes as a match for an instruction with opcode
		// 0xfa or 0xea, so the shorter byte form still lines up with this source line.
		if (instruction != null &&
				(instruction.getOpCode() == 0xfa && bytes[fromIndex] == 0xf0 || 
				instruction.getOpCode() == 0xea && bytes[fromIndex] == 0xe0)) {
			return true;
		}
		return super.startsWith(bytes, fromIndex);
	}
}
