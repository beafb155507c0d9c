/*
 * Lays out a ROM so that bank 0 covers the first 0x7FF0 bytes and bank 1 the 16 bytes up to
 * 0x8000, with later banks 0x4000 bytes each.
 */
package assembler.mastersystem;

public class LargeSlot0ROMBankMap extends DefaultROMBankMap {
    public static final int BANK_SIZE = 0x4000;

    public LargeSlot0ROMBankMap(final int banks) {
        super(banks, BANK_SIZE);
    }

    @Override
    public int getBankSize(final int bank) {
        if (bank <= 1) {
            if (bank == 0)
                return 0x8000 - 0x10;

            return 0x10;
        }

        return super.getBankSize(bank);
    }

    @Override
    public int getBankAddress(final int bank) {
        if (bank == 1)
            return 0x8000 - 0x10;

        // For bank 2, the inherited product is 2 * 0x4000 = 0x8000.
        return super.getBankAddress(bank);
    }
}
