/*
 * Checks WLAMemoryMap: an address becomes its offset in the given slot, slot -1 means the default,
 * an unknown slot leaves it unchanged, and unmatched addresses report slot 0.
 */
package assembler.wladx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WLAMemoryMapTest {

	@Test
	void resolvesSlotAddresses() {
		WLAMemoryMap map = new WLAMemoryMap();
		map.addSlot(0x0000, 0x4000);
		map.addSlot(0x4000, 0x4000);
		map.addSlot(0xc000, 0x2000);
		map.setDefaultSlot(1);

		assertEquals(0x0123, map.resolveAddress(2, 0xc123));
		assertEquals(0x0123, map.resolveAddress(-1, 0x4123));
		assertEquals(0xc123, map.resolveAddress(3, 0xc123));
		assertEquals(1, map.findSlotForAddress(0x7fff));
		assertEquals(2, map.findSlotForAddress(0xc000));
		assertEquals(0, map.findSlotForAddress(0x8000));
	}
}
