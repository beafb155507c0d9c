/*
 * Checks bank counts, sizes and start addresses for a map of equal banks and for one with an
 * enlarged slot 0.
 */
package assembler.mastersystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ROMBankMapTest {

    @Test
    void sizesAndAddressesOfBanks() {
        DefaultROMBankMap plain = new DefaultROMBankMap(8, 0x2000);
        assertEquals(8, plain.getNumberOfROMBanks());
        assertEquals(0x2000, plain.getBankSize(5));
        // With equal 0x2000 banks, bank 5 starts at 5 * 0x2000 = 0xa000.
        assertEquals(0xa000, plain.getBankAddress(5));

        LargeSlot0ROMBankMap large = new LargeSlot0ROMBankMap(4);
        assertEquals(4, large.getNumberOfROMBanks());
        // Bank 0 takes 0x7ff0 bytes and bank 1 the 0x10 left up to 0x8000; later banks are 0x4000
        // each from 0x8000.
        assertEquals(0x7ff0, large.getBankSize(0));
        assertEquals(0x0000, large.getBankAddress(0));
        assertEquals(0x10, large.getBankSize(1));
        assertEquals(0x7ff0, large.getBankAddress(1));
        assertEquals(0x4000, large.getBankSize(2));
        assertEquals(0x8000, large.getBankAddress(2));
        assertEquals(0xc000, large.getBankAddress(3));
    }
}
