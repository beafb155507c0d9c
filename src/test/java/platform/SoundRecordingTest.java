/*
 * Runs the emulator on a tone ROM, ticks the channel 1 row in the Sound Recording Settings dialog,
 * records for about a second through the File menu and then checks the files written. The main WAV
 * and the channel 1 WAV must exist, channel 2 must not, and channel 1 must hold a changing signal
 * with a header that agrees with its data.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static platform.ProgramTest.click;
import static platform.ProgramTest.find;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class SoundRecordingTest {

	@Test
	void recordsTheChosenChannelsOfATone(@TempDir final File dir) throws Exception {
		// The directory is set before main so that the recordings go to the temporary folder.
		Emulicious.getProperties().setProperty("SoundRecordingsDir", dir.getPath());
		Emulicious.main(new String[] { ProgramTest.write(dir, "tone.sms", ProgramTest.SMS_ROM).getPath() });

		// click waits until the menu action returns, and the open settings dialog can hold that
		// up, so click runs on its own thread while this one waits for the dialog.
		new Thread(() -> {
			try {
				click("Sound Recording Settings...");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}).start();
		final JDialog dialog = ProgramTest.waitForDialog(Emulicious.TITLE + " - Sound Recording Settings");
		SwingUtilities.invokeAndWait(() -> {
			// Row 1, column 0 is the tick box that adds channel 1 to the output already selected,
			// and OK stores the choice as the comma list checked next.
			find(dialog, JTable.class, null).setValueAt(true, 1, 0);
			find(dialog, JButton.class, "OK").doClick();
		});
		assertEquals("true,true,false,false,false",
				Emulicious.getProperties().getProperty(Emulicious.getSoundRecorderProperty()));

		click("Start Sound Recording");
		Thread.sleep(1000);
		click("Stop Sound Recording");
		SwingUtilities.invokeAndWait(Emulicious::close);

		assertTrue(new File(dir, "tone.sms.wav").isFile());
		assertFalse(new File(dir, "tone.sms_ch2.wav").exists());
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(dir, "tone.sms_ch1.wav"))) {
			final byte[] samples = in.readAllBytes();
			// The frame count in the WAV header must match the sample bytes actually written.
			assertEquals(samples.length / in.getFormat().getFrameSize(), in.getFrameLength());
			int changes = 0;
			// Steps through 16-bit samples two bytes at a time and counts how often one differs
			// from the one before it. Silence would give few or no changes, so the count must pass
			// 100.
			for (int i = 2; i + 1 < samples.length; i += 2) {
				if (samples[i] != samples[i - 2] || samples[i + 1] != samples[i - 1]) {
					changes++;
				}
			}
			assertTrue(changes > 100, "a tone, not silence: " + changes + " changes in " + samples.length);
		}
	}
}
