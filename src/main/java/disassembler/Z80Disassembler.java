package disassembler;

import java.util.List;

/**
 * The lines of a disassembly listing.
 */
public class Z80Disassembler {

    /**
     * The access flag of a port read; other flags are writes.
     */
    public static final int PORT_READ = 1;

    public static class SourceLine {
        public static final SourceLine EMPTY_LINE = new SourceLine("");
        public static final SourceLine PORTS_HEAD_COMMENT = new SourceLine("; Ports");

        private final int address;
        private final String text;

        public SourceLine(String text) {
            this(-1, text);
        }

        public SourceLine(int address, String text) {
            this.address = address;
            this.text = text;
        }

        /**
         * -1 for lines that do not stand for disassembled bytes.
         */
        public int getAddress() {
            return address;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The index of the first line after the leading header comments.
     */
    public static int findBeginningOfDisassembly(List<SourceLine> lines) {
        int i = 0;
        while (i < lines.size() && lines.get(i) != SourceLine.PORTS_HEAD_COMMENT && lines.get(i).toString().startsWith(";")) {
            i++;
        }
        return i;
    }

    public static boolean isPortRead(int port, int flags) {
        return (flags & PORT_READ) != 0;
    }
}
