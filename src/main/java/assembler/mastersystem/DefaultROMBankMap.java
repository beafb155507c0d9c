/*
 * Describes a ROM split into a fixed number of equally sized banks, each placed directly after the
 * previous one.
 */
package assembler.mastersystem;

import assembler.AbstractROMBankMap;

public class DefaultROMBankMap extends AbstractROMBankMap {
    private final int banks;
    private final int bankSize;

    public DefaultROMBankMap(final int banks, final int bankSize) {
        this.banks = banks;
        this.bankSize = bankSize;
    }

    @Override
    public int getNumberOfROMBanks() {
        return banks;
    }

    @Override
    public int getBankSize(final int bank) {
        return bankSize;
    }

    @Override
    public int getBankAddress(final int bank) {
        // This calls the overridable getBankSize, so a subclass that changes bank sizes also
        // shifts these addresses.
        return bank * getBankSize(bank);
    }
}
