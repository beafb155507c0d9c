package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import components.input.SMSInputDevice;

/**
 * The program's settings, read from and written to one file. Keys that the code reads without a
 * default of its own have one here; defaults are not written to the file.
 */
public class Configuration extends Properties {

	private final File file;

	public Configuration(final File file) {
		// The defaults are the fallback for getProperty, and store() writes only entries set
		// directly, not the defaults.
		super(new Properties());
		this.file = file;
		defaults.setProperty("FFMPEGPath", "ffmpeg");
		defaults.setProperty("VideoRecordingEncodingPreset", "medium");
		defaults.setProperty("VideoRecordingAudioCodec", "aac");
		defaults.setProperty("AutoRefreshTilemapViewer", "true");
		defaults.setProperty("InputDevicePort1", SMSInputDevice.DEVICE_NAMES[1]);
		defaults.setProperty("InputDevicePort2", SMSInputDevice.DEVICE_NAMES[1]);
		// Without a file only the defaults apply; a read error is printed and whatever was loaded
		// stays.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @throws NumberFormatException
	 *             if the key is missing or its value is not a number
	 */
	public int getInt(final String key) {
		// A missing key gives null, which parseInt rejects with NumberFormatException.
		return Integer.parseInt(getProperty(key));
	}

	public int getInt(final String key, final int defaultValue) {
		try {
			return getInt(key);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getFloat(final String key, final float defaultValue) {
		try {
			// The empty default makes a missing key fail to parse, so defaultValue is returned.
			return Float.parseFloat(getProperty(key, ""));
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	public void save() {
		// The whole file is rewritten; an error is printed, not thrown.
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
