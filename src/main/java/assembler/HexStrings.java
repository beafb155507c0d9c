/*
 * Fills a table of 256 operand strings at class load, a space, a dollar sign and two uppercase hex
 * digits, indexed by byte value.
 */
package assembler;

public class HexStrings {
    /**
     * " $00" .. " $FF".
     */
    public static final String[] PREFIXED_HEX_STRINGS = new String[0x100];

    static {
        for (int i = 0; i < PREFIXED_HEX_STRINGS.length; i++) {
            PREFIXED_HEX_STRINGS[i] = String.format(" $%02X", i);
        }
    }
}
