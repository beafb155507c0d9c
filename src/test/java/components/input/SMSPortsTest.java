/*
 * Runs a tiny Master System program that reads both controller ports into RAM and checks the bits
 * the plugged devices produce.
 */
package components.input;

import static components.input.SMSButtons.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import system.MasterSystem;

public class SMSPortsTest {

	@Test
	public void portsReadThePluggedDevices() {
		// IN A,($DC); LD ($C000),A; IN A,($DD); LD ($C001),A; HALT
		final int[] rom = {0xDB, 0xDC, 0x32, 0x00, 0xC0, 0xDB, 0xDD, 0x32, 0x01, 0xC0, 0x76};
		final Set<Integer> held = new HashSet<Integer>(Arrays.asList(SMSKEY_A_UP, SMSKEY_A_2, SMSKEY_RESET));
		final MasterSystem sms = new MasterSystem(new SMSCartridge(rom), held::contains, null);
		sms.setInputDevice(0, SMSInputDevice.DEVICE_NAMES[1]);
		sms.runFrame();
		// 0xDE has bit 0 low for Up and bit 5 low for button 2; port $DD's 0xEF has bit 4 low for
		// Reset.
		assertEquals(0xDE, sms.getByte(0xC000));
		assertEquals(0xEF, sms.getByte(0xC001));
	}
}
