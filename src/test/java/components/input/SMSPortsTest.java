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

	/**
	 * Drives TR low and toggles TH through port 0x3F, storing a 0xDC read after each write at
	 * 0xC000-0xC006 and a 0xDD read at 0xC007; then makes the backdrop white, waits for the light
	 * phaser's TH bit and stores 0xDC and 0xDD at 0xC008-0xC009.
	 */
	private static final int[] ROM = rom();

	private static int[] rom() {
		final StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			hex.append(String.format("3E%02XD33FDBDC32%02XC0", (i & 1) == 0 ? 0xec : 0xcc, i));
		}
		hex.append("DBDD3207C0" + "3EFFD33F3E10D3BF3EC0D3BF3E3FD3BE" + "DBDDE64020FA" + "DBDC3208C0DBDD3209C076");
		final int[] rom = new int[hex.length() / 2];
		for (int i = 0; i < rom.length; i++) {
			rom[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return rom;
	}

	private static String run(final int device, final Pointer pointer, final Integer... held) {
		final Set<Integer> buttons = new HashSet<Integer>(Arrays.asList(held));
		final MasterSystem sms = new MasterSystem(new SMSCartridge(ROM), buttons::contains, pointer);
		sms.setInputDevice(0, SMSInputDevice.DEVICE_NAMES[device]);
		sms.runFrame();
		final StringBuilder ram = new StringBuilder();
		for (int address = 0xc000; address < 0xc00a; address++) {
			ram.append(String.format("%02X ", sms.getByte(address)));
		}
		return ram.toString().trim();
	}

	@Test
	public void portsReadThePluggedDevices() {
		final Pointer pointer = new Pointer(0x84, 0x20);
		assertEquals("DE DE DE DE DE DE DE FF 00 00", run(1, pointer, SMSKEY_A_UP, SMSKEY_A_2));
		assertEquals("DE DE DE DE DE DE DE EF 00 00", run(1, pointer, SMSKEY_A_UP, SMSKEY_A_2, SMSKEY_RESET));
		assertEquals("EE C2 EE C2 EE C2 EE FF 00 00",
				run(2, pointer, SMSKEY_A_UP, SMSKEY_A_1, MDKEY_A_A, MDKEY_A_START));
		assertEquals("FF D3 FF D3 FF D0 F0 FF 00 00",
				run(3, pointer, MDKEY_A_X, MDKEY_A_Y, MDKEY_A_Z, MDKEY_A_MODE, MDKEY_A_START));
		assertEquals("CD CF CD C8 C0 C4 C4 BF C4 BF", run(5, pointer, SMSKEY_A_DOWN));
		assertEquals("EF BF", run(4, new Pointer(100, 50), SMSKEY_A_1).substring(24));
	}
}
