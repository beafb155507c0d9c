/*
 * Converts addresses between absolute and slot-relative form for a memory divided into slots.
 * Subclasses supply the base address, size, count and default slot, and both lookups here rely on
 * them.
 */
package assembler;

public abstract class AbstractMemoryMap implements MemoryMap {
    @Override
    public int resolveAddress(int relativeSlotNum, int absoluteAddress) {
        // Slot numbers at or past the slot count leave the address as it is, and a negative slot
        // uses the default slot. For example, slot 1 at 0x4000 turns 0x4123 into 0x0123.
        return ((relativeSlotNum >= getNumberOfSlots()) ? absoluteAddress : (absoluteAddress - getSlotAddress(relativeSlotNum >= 0 ? relativeSlotNum : getDefaultSlot())));
    }

    @Override
    public int findSlotForAddress(int absoluteAddress) {
        int nSlots = getNumberOfSlots();
        for (int i = 0; i < nSlots; ++i) {
            if (absoluteAddress >= getSlotAddress(i) && absoluteAddress < getSlotAddress(i) + getSlotSize(i)) {
                return i;
            }
        }
        // An address outside every slot falls back to slot 0.
        return 0;
    }

    protected abstract int getSlotAddress(int slot);
    protected abstract int getSlotSize(int slot);
    protected abstract int getDefaultSlot();
    protected abstract int getNumberOfSlots();
}
