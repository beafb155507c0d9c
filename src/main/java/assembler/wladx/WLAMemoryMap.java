/*
 * Memory map that stores slots as two parallel lists, addresses and sizes, indexed in the order
 * addSlot was called. The default slot is a plain index that stays 0 until it is set.
 */
package assembler.wladx;

import assembler.AbstractMemoryMap;

import java.util.ArrayList;
import java.util.List;

public class WLAMemoryMap extends AbstractMemoryMap {

	private final List<Integer> sizes = new ArrayList<Integer>();
	private final List<Integer> addresses = new ArrayList<Integer>();
	private int defaultSlot;
	
	@Override
	protected int getNumberOfSlots() {
		return addresses.size();
	}

	@Override
	public int getSlotAddress(int slot) {
		// List.get throws IndexOutOfBoundsException for a slot that was never added.
		return addresses.get(slot);
	}

	@Override
	protected int getSlotSize(int slot) {
		return sizes.get(slot);
	}

	public void addSlot(int address, int size) {
		sizes.add(size);
		addresses.add(address);
	}
	
	public void setDefaultSlot(int defaultSlot) {
		this.defaultSlot = defaultSlot;
	}
	
	@Override
	public int getDefaultSlot() {
		return defaultSlot;
	}
	
}
