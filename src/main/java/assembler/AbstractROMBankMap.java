/*
 * Abstract base for ROM bank maps; it adds nothing to the ROMBankMap interface.
 */
package assembler;

public abstract class AbstractROMBankMap implements ROMBankMap {
}
