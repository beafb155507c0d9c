package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.TreeSet;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import system.MasterSystem;

public class SoundRecorderTest {

	@TempDir
	File folder;

	private static short[] samples(final File wav) throws Exception {
		final byte[] bytes = AudioSystem.getAudioInputStream(wav).readAllBytes();
		final ShortBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		final short[] samples = new short[buffer.remaining()];
		buffer.get(samples);
		return samples;
	}

	/** Checks that the samples swing between high and low with a period of about 100 samples. */
	private static void assertSwings(final short[] samples, final int high) {
		int crossings = 0;
		int first = -1;
		int last = 0;
		for (int i = 1000; i < samples.length; i++) {
			assertTrue(Math.abs(samples[i]) >= high - 1 && Math.abs(samples[i]) <= high, "sample " + i);
			if (samples[i - 1] < 0 && samples[i] > 0) {
				first = first < 0 ? i : first;
				last = i;
				crossings++;
			}
		}
		assertTrue(crossings > 50);
		assertEquals(100.1, (last - first) / (double) (crossings - 1), 0.5);
	}

	@Test
	public void recordsTheSumAndAChannelOfATone() throws Exception {
		// Tone 0 = $0FE (440 Hz: a period of 100 samples at 44.1 kHz) at full volume, then HALT.
		final int[] rom = {0x3e, 0x8e, 0xd3, 0x7f, 0x3e, 0x0f, 0xd3, 0x7f, 0x3e, 0x90, 0xd3, 0x7f, 0x76};
		final MasterSystem sms = new MasterSystem(new SMSCartridge(rom), button -> false, null);
		SoundRecorder.setSoundOutput(sms.getSoundOutput());
		final SoundRecorder recorder = SoundRecorder.getInstance();
		recorder.startRecording(folder, new File("tone"), new boolean[] {true, true, false, false, false});
		for (int frame = 0; frame < 10; frame++) {
			sms.runFrame();
		}
		recorder.stopRecording();
		assertEquals("[tone.wav, tone_ch1.wav]", new TreeSet<String>(Arrays.asList(folder.list())).toString());
		final short[] sum = samples(new File(folder, "tone.wav"));
		final short[] channel1 = samples(new File(folder, "tone_ch1.wav"));
		assertTrue(sum.length > 7000);
		assertSwings(sum, 8191);
		assertSwings(channel1, 32767);

		recorder.startRecording(folder, new File("again"), new boolean[] {true});
		sms.runFrame();
		recorder.stopRecording();
		assertTrue(Math.abs(samples(new File(folder, "again.wav"))[0]) <= 8191, "no sums left from before");
	}
}
