package sdcc.cdb;

/**
 * A linker record of a C source line, {@code L:C$file$line$level$block:address}. The address holds
 * the bank times 0x10000 plus the CPU address.
 */
public class LinkerCRecord implements Record {

	private final String filename;

	private final int lineNumber;

	private final String level;

	private final int block;

	/**
	 * E.g. bank 2, address $4010 is stored as 0x24010.
	 */
	private final int endAddress;

	/**
	 * Values are stored as given, without any checks.
	 */
	public LinkerCRecord(final String filename, final int lineNumber, final String level,
			final int block, final int endAddress) {
		this.filename = filename;
		this.lineNumber = lineNumber;
		this.level = level;
		this.block = block;
		this.endAddress = endAddress;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * One-based.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	public String getLevel() {
		return level;
	}

	public int getBlock() {
		return block;
	}

	public int getEndAddress() {
		return endAddress;
	}
}
