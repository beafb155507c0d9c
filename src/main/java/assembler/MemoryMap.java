/*
 * Declares two lookups keyed by an absolute address: an address resolved for a relative slot, and
 * the slot holding it.
 */
package assembler;

public interface MemoryMap {
    int resolveAddress(int relativeSlotNum, int absoluteAddress);

    int findSlotForAddress(int absoluteAddress);
}
