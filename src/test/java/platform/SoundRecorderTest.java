/*
 * Records sound from a Master System whose program starts a tone and then halts. It checks that a
 * second, short recording starts without leftovers from the first, and that a conversion that
 * cannot write its WAV leaves the raw capture behind.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import system.MasterSystem;

public class SoundRecorderTest {

	@TempDir
	File folder;

	@Test
	public void leavesNoSumsFromAnEarlierRecording() throws Exception {
		// Tone 0 = $0FE at full volume, then HALT.
		final int[] rom = {0x3e, 0x8e, 0xd3, 0x7f, 0x3e, 0x0f, 0xd3, 0x7f, 0x3e, 0x90, 0xd3, 0x7f, 0x76};
		final MasterSystem sms = new MasterSystem(new SMSCartridge(rom), button -> false, null);
		// The recorder takes its samples from the static sound output set here, so this must
		// happen before startRecording.
		SoundRecorder.setSoundOutput(sms.getSoundOutput());
		final SoundRecorder recorder = SoundRecorder.getInstance();
		recorder.startRecording(folder, new File("tone"), new boolean[] {true, true, false, false, false});
		for (int frame = 0; frame < 10; frame++) {
			sms.runFrame();
		}
		recorder.stopRecording();

		// Only the first output is asked for this time, and a single frame is run.
		recorder.startRecording(folder, new File("again"), new boolean[] {true});
		sms.runFrame();
		recorder.stopRecording();
		final byte[] bytes = AudioSystem.getAudioInputStream(new File(folder, "again.wav")).readAllBytes();
		// The first sample is read as a signed 16-bit little-endian value, and its magnitude must
		// stay within 8191 for the check against sums carried over from the earlier recording.
		assertTrue(Math.abs((short) (bytes[0] & 0xFF | bytes[1] << 8)) <= 8191, "no sums left from before");
	}

	@Test
	public void keepsTheRawFileWhenConversionFails() throws Exception {
		SoundRecorder.setSoundOutput(new MasterSystem(new SMSCartridge(new int[] {0x76}), button -> false, null).getSoundOutput());
		// A directory named temp.wav occupies the path the converted file needs, so writing it
		// cannot succeed and temp.raw has to remain.
		new File(folder, "temp.wav").mkdir();
		SoundRecorder.getInstance().startRecording(folder, new File("temp"), new boolean[] {true}, true);
		SoundRecorder.getInstance().stopRecording();
		assertTrue(new File(folder, "temp.raw").isFile());
	}
}
