/*
 * Checks the defaults the video recording settings dialog stores, records two 60-frame videos of a
 * tone ROM through a DisplayWindow with different scaling settings, and probes both with ffprobe
 * for frame size and an audio stream. It then joins the two. ffprobe is run by name from the PATH,
 * and the ffmpeg path comes from the FFMPEGPath property.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import system.MasterSystem;

@Timeout(120)
class VideoRecorderTest {

	@Test
	void recordsEncodesAndJoinsVideos(@TempDir final File dir) throws Exception {
		final Configuration properties = Emulicious.getProperties();
		// The properties are cleared so that OK in the dialog stores its defaults, which the next
		// three lines check.
		properties.clear();
		SwingUtilities.invokeLater(() -> new VideoRecordingSettingsDialog(new JFrame()));
		final JDialog dialog = ProgramTest.waitForDialog(Emulicious.TITLE + " - Video Recording Settings");
		SwingUtilities.invokeAndWait(() -> ProgramTest.find(dialog, JButton.class, "OK").doClick());
		assertEquals("medium", properties.get("VideoRecordingEncodingPreset"));
		assertEquals("aac", properties.get("VideoRecordingAudioCodec"));
		assertEquals("17", properties.get("VideoRecordingCRF"));
		properties.setProperty("VideoRecordingsDir", dir.getPath());

		final File rom = ProgramTest.write(dir, "tone.sms", ProgramTest.SMS_ROM);
		final DisplayWindow display = new DisplayWindow();
		final MasterSystem system = new MasterSystem(new SMSCartridge(rom.getPath(), null), display,
				display.getPointerInputProvider());
		display.setSystem(system, 8);
		// The recorder's audio comes from this system's sound output, which gives the videos the
		// audio stream checked below.
		SoundRecorder.setSoundOutput(system.getSoundOutput());
		final VideoRecorder recorder = VideoRecorder.getInstance();
		for (int recording = 0; recording < 2; recording++) {
			recorder.startRecording(display, rom, Emulicious.VIDEO_SETTINGS, 60, properties.getProperty("FFMPEGPath"));
			for (int frame = 0; frame < 60; frame++) {
				system.runFrame();
				display.showFrame();
			}
			recorder.stopRecording(Emulicious.VIDEO_SETTINGS, System.err, () -> {
			});
			// Waiting for the encoder thread makes sure each MP4 is complete before the settings
			// change or ffprobe reads it.
			recorder.joinEncoderThread();
			// the second at scale 1 with a pixel aspect ratio of 2 in YUV420p
			properties.setProperty("VideoRecordingPAR", "2");
			properties.setProperty("VideoRecordingUseYUV420pColorSpace", "true");
		}

		for (int recording = 0; recording < 2; recording++) {
			final Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
					"stream=codec_type,width,height", "-of", "default=noprint_wrappers=1",
					new File(dir, "tone.sms" + (recording == 0 ? "" : "_1") + ".mp4").getPath()).start();
			final String streams = new String(probe.getInputStream().readAllBytes());
			// The width doubles from 256 for the first recording to 512 for the second, which has
			// the pixel aspect ratio of 2, while the height is 192 in both.
			assertTrue(streams.contains("width=" + (256 << recording)) && streams.contains("height=192"), streams);
			assertTrue(streams.contains("codec_type=audio"), streams);
		}

		assertTrue(VideoRecorder.canConcatVideos(rom, dir));
		VideoRecorder.concatVideos(rom, dir, System.err, () -> {
		}, properties.getProperty("FFMPEGPath"));
		// The joined video holds both recordings, so it is larger than the first one alone.
		assertTrue(new File(dir, "tone.sms_concat.mp4").length() > new File(dir, "tone.sms.mp4").length());
	}
}
