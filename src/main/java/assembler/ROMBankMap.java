/*
 * Declares the number of ROM banks and, for each bank, its size and address.
 */
package assembler;

public interface ROMBankMap {
    int getNumberOfROMBanks();

    int getBankSize(int bank);

    int getBankAddress(int bank);
}
