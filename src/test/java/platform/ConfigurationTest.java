/*
 * Checks Configuration's integer parsing with and without a default, and that saving writes only
 * values set explicitly, so defaults come back on reload.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

	@Test
	void getIntThrowsOnlyWithoutDefault(@TempDir final File dir) {
		final Configuration settings = new Configuration(new File(dir, "settings"));
		settings.setProperty("Text", "x");
		settings.setProperty("Number", "12");
		// Without a default, both a missing key and non-numeric text throw NumberFormatException;
		// with a default, both return it.
		assertThrows(NumberFormatException.class, () -> settings.getInt("Missing"));
		assertThrows(NumberFormatException.class, () -> settings.getInt("Text"));
		assertEquals(7, settings.getInt("Missing", 7));
		assertEquals(7, settings.getInt("Text", 7));
		assertEquals(12, settings.getInt("Number"));
		assertEquals(12, settings.getInt("Number", 7));
	}

	@Test
	void savesAndReloadsWhatIsSetButNotTheDefaults(@TempDir final File dir) throws Exception {
		final File file = new File(dir, "settings");
		final Configuration settings = new Configuration(file);
		// A file with nothing saved in it still answers with built-in defaults.
		assertEquals("medium", settings.getProperty("VideoRecordingEncodingPreset"));
		assertEquals("true", settings.getProperty("AutoRefreshTilemapViewer"));
		settings.setProperty("VideoRecordingCRF", "20");
		settings.remove("AutoRefreshTilemapViewer");
		settings.save();
		// The default preset is absent from the saved file, and the removed key reads its default
		// true again after reloading.
		assertFalse(Files.readString(file.toPath()).contains("medium"));
		final Configuration reloaded = new Configuration(file);
		assertEquals(20, reloaded.getInt("VideoRecordingCRF"));
		assertEquals("true", reloaded.getProperty("AutoRefreshTilemapViewer"));
	}
}
