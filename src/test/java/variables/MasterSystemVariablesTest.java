/*
 * Builds a Master System with a blank 32 KiB cartridge and no buttons held. It checks that the
 * variable tree built for it writes edits through to the VDP, PSG and input state, keeps the old
 * value when given text it can't parse, and rereads values changed in the system itself.
 */
package variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;

import java.util.Map;

import org.junit.jupiter.api.Test;

import system.GameBoy;
import system.MasterSystem;

class MasterSystemVariablesTest {

	@Test
	void editsReachTheSystemAndValuesFollowIt() {
		MasterSystem sms = new MasterSystem(new SMSCartridge(new int[0x8000]), button -> false, null);
		Map<String, Variable[]> groups = AbstractVariables.create(sms).getGroups();

		// Entry 2 of the VDP group holds the registers; variable 7 is register 7.
		Variable backdrop = groups.get("VDP")[2].getVariables()[7];
		backdrop.setValue("$1F");
		assertEquals(0x1F, sms.getState().getVDPstate().getReg(7));
		// Text that doesn't parse leaves the register at $1F.
		backdrop.setValue("xyz");
		assertEquals("$1F", backdrop.getValue());
		Variable nameTable = groups.get("VDP")[2].getVariables()[2];
		nameTable.setValue("$FF");
		// The display value adds the name table address that the system computes from the new
		// register value.
		assertEquals(String.format("$FF ($%04X)", sms.getScreenMapBaseAddress()), nameTable.getDisplayValue());
		// This is written to the system directly, and register 0's sub-variable 5 must reflect it
		// on the next read.
		sms.setVdpReg(0, 0x24);
		assertEquals("1", groups.get("VDP")[2].getVariables()[0].getVariables()[5].getValue());

		Variable volume = groups.get("PSG")[1];
		volume.setValue("A");
		assertEquals(10, sms.getState().getPSGstate().getRegVolume(0));
		// Writing the displayed value back must keep the volume at 10.
		volume.setValue(volume.getValue());
		assertEquals(10, sms.getState().getPSGstate().getRegVolume(0));

		Variable[] input = groups.get("Master System")[0].getVariables();
		Variable button = input[0].getVariables()[0];
		assertEquals("Boolean", button.getType());
		button.setValue("true");
		assertTrue(sms.isButtonDown(0, 0));
		// Setting and clearing input entry 2 must show in isButtonDown(2, 0) both ways.
		input[2].setValue("true");
		assertTrue(sms.isButtonDown(2, 0));
		input[2].setValue("false");
		assertFalse(sms.isButtonDown(2, 0));

		// No variables are built for a Game Boy.
		assertNull(AbstractVariables.create(new GameBoy(new GBCartridge(new int[0x8000]), b -> false)));
	}
}
