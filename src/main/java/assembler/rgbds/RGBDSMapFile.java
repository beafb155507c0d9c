/*
 * Parses a linker map file into a tree of banks, sections and symbols, and can print that tree
 * back in a similar layout. The private constructor reads the text one line at a time and keeps
 * the current bank and current section as state. An unindented line opens a bank. Indented lines
 * add sections, empty areas, slack or symbols to the most recent bank and section. Lines that
 * match no pattern are skipped, so the result holds only what was recognised. Instances are
 * created only through parse, which owns the reader.
 */
package assembler.rgbds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RGBDSMapFile {

	public static class Symbol {
	
		private final String name;
		private final int offset;

		public Symbol(String name, int offset) {
			this.name = name;
			this.offset = offset;
		}

		public String getName() {
			return name;
		}

		public int getOffset() {
			return offset;
		}
		
		@Override
		public String toString() {
			// Prints eleven spaces, then the offset as at least four hex digits, so offset 0x150
			// with name Start ends in "$0150 = Start"; the constructor reads this indented shape
			// back as a symbol line.
			return "           $"+String.format("%04x", offset) + " = "+name;
		}
	}

	public static class Section {
		
		private final String name;
		private final int org;
		private final int size;
		private final List<Symbol> symbols = new ArrayList<Symbol>();

		public Section(String name, int org, int size) {
			this.name = name;
			this.org = org;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getOrg() {
			return org;
		}

		public int getSize() {
			return size;
		}

		public List<Symbol> getSymbols() {
			return Collections.unmodifiableList(symbols);
		}
		
		void addSymbol(Symbol symbol) {
			symbols.add(symbol);
		}

		@Override
		public String toString() {
			// The range end is org + size - 1, so org 0x0150 with size 0x10 prints "$0150-$015f";
			// a null name marks an empty area and leaves out the quoted name.
			StringBuilder sb = new StringBuilder(
					(name != null ? "  SECTION: $" : "    EMPTY: $")
					+ String.format("%04x", org) + "-$" + String.format("%04x", (org + size - 1)) + " ($" + String.format("%04x", size) + " bytes)" + (name != null ? (" [\"" + name + "\"]") : "") +"\n");
			for (Symbol symbol : symbols) {
				sb.append(symbol).append('\n');
			}
			return sb.toString();
		}
	}

	public static class Bank {
		
		private final String type;
		private final int bankNumber;
		private final List<Section> sections = new ArrayList<Section>();
		/**
		 * Free bytes taken from a SLACK or TOTAL EMPTY line; stays 0 if neither line appears.
		 */
		private int slack;

		public Bank(String type, int bankNumber) {
			this.type = type;
			this.bankNumber = bankNumber;
		}

		public String getType() {
			return type;
		}

		public int getBankNumber() {
			return bankNumber;
		}

		public List<Section> getSections() {
			return Collections.unmodifiableList(sections);
		}
		
		public void setSlack(int slack) {
			this.slack = slack;
		}
		
		public int getSlack() {
			return slack;
		}
		
		void addSection(Section section) {
			sections.add(section);
		}

		@Override
		public String toString() {
			// When type has no spaces, the header has the three space-separated fields that the
			// constructor accepts as a bank line.
			StringBuilder sb = new StringBuilder(type+" bank #"+bankNumber+":\n");
			for (Section section : sections) {
				sb.append(section);
			}
			sb.append("    SLACK: $" + String.format("%04x", slack) + " bytes\n");
			return sb.toString();
		}
	}
	
	/**
	 * Banks in file order; a header that fails to parse adds no bank.
	 */
	private final List<Bank> banks = new ArrayList<Bank>();

	private RGBDSMapFile(BufferedReader reader) throws IOException {
		// Prefix lengths are used as column offsets from the indent; for example, the hex digits
		// after "SECTION: $" start 10 characters past it. "EMPTY: $" has the same length as
		// "SLACK: $", and the empty-area fallback relies on this.
		int prefixL1 = ("SECTION: $").length();
		int prefixSlack = ("SLACK: $").length();
		int prefixL2 = ("EMPTY: $").length();
		int prefixL3 = ("TOTAL EMPTY: $").length();
		int prefixEQ = (" = ").length();
		Bank bank = null;
		Section section = null;
		String line = reader.readLine();
		while (line != null) {
			int l = line.length();
			if (l > 0) {
				int indent = 0;
				// Any character at or below a space counts as indentation, so both tabs and spaces
				// are accepted.
				while (indent < l && line.charAt(indent) <= ' ') {
					indent++;
				}
				int l2 = l - indent;
				// Clearing bank first means a header that fails to parse causes the section, slack
				// and empty lines after it to be skipped until the next valid header.
				if (indent <= 0) {
					// new bank?
					bank = null;
					String[] fields = line.split(" ");
					if (fields.length == 3) {
						try {
							// For "ROM0 bank #0:", the third field "#0:" loses its first and last
							// characters, leaving "0", which is parsed as decimal.
							bank = new Bank(fields[0], Integer.parseInt(fields[2].substring(1, fields[2].length() - 1)));
							banks.add(bank);
						} catch (NumberFormatException ignore) {
						}
					}
				} else {
					// This test comes first: an 'E' as the second non-blank character marks
					// SECTION, because SLACK, EMPTY and TOTAL have L, M and O in that position.
					if (bank != null && l2 > prefixL1 && line.charAt(indent + 1) == 'E') {
						section = null;
						try {
							// A section line needs both a quoted name and a " ($" size marker; "
							// SECTION: $0150-$0200 ($00b1 bytes) ["Main"]" gives org 0x0150, size
							// 0x00b1 and name Main.
							int s = line.indexOf("[\"") + 2;
							if (s - 2 >= 0) {														
								int e = line.indexOf("\"]", s);
								if (e >= 0) {
									// The search starts after the four org digits, and at least
									// five characters must follow the marker.
									int i = line.indexOf(" ($", indent + prefixL1 + 4) + 3;
									if (i - 3 >= 0 && line.length() > i + 4) {
										int orgSection = Integer.parseInt(line.substring(indent + prefixL1, indent + prefixL1 + 4), 16);
										int sizeSection = Integer.parseInt(line.substring(i, i+4), 16);
										section = new Section(line.substring(s, e), orgSection, sizeSection);
										bank.addSection(section);
									}
								}
							}
						} catch (NumberFormatException ignore) {
						}
					} else if (bank != null && l2 > prefixSlack && line.charAt(indent + 1) == 'L') {
						try {
							// On a SLACK line, the four hex digits right after the prefix become
							// the bank's slack.
							int slack = Integer.parseInt(line.substring(indent + prefixSlack, indent + prefixSlack + 4), 16);
							bank.setSlack(slack);
						} catch (NumberFormatException ignore) {
						}
					} else if (bank != null && l2 > prefixL3 && line.charAt(indent) == 'T') {
						try {
							// TOTAL EMPTY also sets the bank's slack and overwrites any earlier
							// SLACK value.
							int slack = Integer.parseInt(line.substring(indent + prefixL3, indent + prefixL3 + 4), 16);
							bank.setSlack(slack);
						} catch (NumberFormatException ignore) {
						}
					} else if (bank != null && l2 > prefixL2 && line.charAt(indent) == 'E') {
						int orgSection;
						int sizeSection;
						// An EMPTY line with an explicit range reads org and size the same way a
						// section line does.
						int i = line.indexOf(" ($", indent + prefixL2 + 4) + 3;
						if (i - 3 >= 0 && line.length() > i + 4) {
							orgSection = Integer.parseInt(line.substring(indent + prefixL2, indent + prefixL2 + 4), 16);
							sizeSection = Integer.parseInt(line.substring(i, i+4), 16);
						} else {
							// empty space starts right after the last section of the bank
							List<Section> sections = bank.getSections();
							// Without a range, the empty area starts where the last section ends;
							// org 0x0150 with size 0x00b1 gives 0x0201, and with no sections it
							// starts at 0.
							Section lastSection = !sections.isEmpty() ? sections.get(sections.size() - 1) : null;
	
							if (lastSection != null) {
								orgSection = lastSection.org + lastSection.size;
							} else {
								orgSection = 0;
							}
							// prefixSlack has the length of "EMPTY: $", so this reads the size
							// digits.
							sizeSection = Integer.parseInt(line.substring(indent + prefixSlack, indent + prefixSlack + 4), 16);
						}
						// An empty area becomes a section with a null name and also becomes the
						// current section, so the symbol lines that follow attach to it.
						section = new Section(null, orgSection, sizeSection);
						bank.addSection(section);
					} else if (section != null) {
						int offset = line.indexOf(" = ");
						if (offset >= 0) {
							// Skips the one character after the indent, so "           $0150 =
							// Start" gives address 0x0150 and name Start; an address that cannot
							// be parsed drops the symbol.
							String addr = line.substring(indent + 1, offset);
							String symbolName = line.substring(offset + prefixEQ);
							try {
								Symbol symbol = new Symbol(symbolName, Integer.parseInt(addr, 16));
								section.addSymbol(symbol);
							} catch (NumberFormatException ignore) {
							}
						}
					}
				}
			}
			line = reader.readLine();
		}
		// parse also closes the reader when reading or parsing fails.
		reader.close();
	}
	
	/**
	 * Closes the buffered reader when the constructor returns or throws.
	 */
	public static RGBDSMapFile parse(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return new RGBDSMapFile(reader);
		}
	}

	/**
	 * Read-only view of the live list.
	 */
	public List<Bank> getBanks() {
		return Collections.unmodifiableList(banks);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Bank bank : banks) {
			sb.append(bank).append('\n');
		}
		return sb.toString();
	}
}
