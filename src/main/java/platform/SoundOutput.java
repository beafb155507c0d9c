package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import output.SoundAmplitudeListener;

/**
 * Contains methods needed to run the sound output.
 * Implementations of this class should contain all methods related to sound
 * generation.
 */
public abstract class SoundOutput {

	protected boolean soundEnabled;
	/**
	 * Shared by every instance: opening a line in any instance closes the one opened before, so
	 * only one output line is live at a time.
	 */
	private static SourceDataLine line;
	protected final int sampleRate;
	private String deviceName;
	private int bufferSizeMillis;
	private final int channels;
	private int volume;
	private boolean audioSync;
	private List<SoundAmplitudeListener> amplitudeListenerList = new LinkedList<SoundAmplitudeListener>();
	protected byte[] buffer;
	protected int length;
	protected SoundAmplitudeListener[] amplitudeListeners = new SoundAmplitudeListener[0];

	/**
	 * Initializes the sound output.
	 * 
	 * @param deviceName
	 *            the name output device the sound output should use (may be null)
	 * @param sampleRate
	 *            the sampling rate in Hz (e.g. 44100 for 44.1kHz)
	 * @param bufferSizeMillis
	 *            the size of the playback buffer in milliseconds (the line can only buffer up to
	 *            this amount of data; a lower buffer size means lower latency, a higher buffer
	 *            size means fewer sound interruptions)
	 * @param channels
	 *            the number of channels to use (1 for mono, 2 for stereo)
	 */
	public SoundOutput(final String deviceName, final int sampleRate, final int bufferSizeMillis, final int channels) {
		// 16-bit signed little-endian PCM, which is the layout writeSample16bit produces and
		// writeFile assumes for raw recordings.
		final AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

		try {
			// If opening fails the line stays null and sound is silently unavailable; every later
			// use checks line for null first.
			line = openLine(getMixer(deviceName), format, info, bufferSizeMillis);
		} catch (final LineUnavailableException e) {
		}
		
		this.deviceName = deviceName;
		this.bufferSizeMillis = bufferSizeMillis;
		this.channels = channels;
		this.sampleRate = sampleRate;
	}

	/**
	 * Opens a audio line for output.
	 * 
	 * @param mixer
	 *            the preferred mixer to use
	 * @param format
	 *            the format the line should use
	 * @param info
	 *            the info for the line
	 * @param bufferSizeMillis
	 *            the size of the playback buffer in milliseconds (the line can only buffer up to
	 *            this amount of data; a lower buffer size means lower latency, a higher buffer
	 *            size means fewer sound interruptions)
	 * @return opened line (null if not enough resources are available)
	 * @throws LineUnavailableException
	 *             if the line is unavailable while the configuration is valid
	 */
	private static SourceDataLine openLine(final Mixer mixer, final AudioFormat format, final Line.Info info,
			int bufferSizeMillis) throws LineUnavailableException {
		SourceDataLine line = null;

		// The previous static line is closed before a new one is opened, so switching device or
		// buffer size never leaves two lines open.
		if (SoundOutput.line != null) {
			SoundOutput.line.close();
		}

		// Prefers the named mixer when it supports the format and falls back to the system default
		// line otherwise; with neither, null is returned.
		if (mixer != null && mixer.isLineSupported(info) || AudioSystem.isLineSupported(info)) {
			line = (SourceDataLine) (mixer != null && mixer.isLineSupported(info) ? mixer.getLine(info) : AudioSystem
					.getLine(info));
			// Buffer size in bytes is millis times channels times bytes per sample times rate /
			// 1000, e.g. 100 ms, stereo, 16 bit, 44100 Hz gives 100*2*2*44100/1000 = 17640 bytes.
			line.open(format, bufferSizeMillis * format.getChannels() * (format.getSampleSizeInBits() / 8)
					* (int) format.getSampleRate() / 1000);
			line.start();
		}

		return line;
	}

	/**
	 * Enables or disables sound playback.
	 * 
	 * @param enabled
	 *            whether to enable sound playback
	 */
	public void setSoundEnabled(final boolean enabled) {
		// Stays false whenever no line exists, so play() and fillBuffer() can use line without a
		// null check.
		soundEnabled = line != null && enabled;
		if (line != null) {
			if (enabled) {
				line.start();
			} else {
				line.stop();
				// Flushing drops queued data so stale sound is not played when playback is enabled
				// again.
				line.flush();
			}
		}
	}

	/**
	 * Sets the audio output device.
	 * 
	 * @param name
	 *            the name of the device
	 * @return whether it was possible to set the device
	 */
	public boolean setDevice(final String name) {
		try {
			if (line == null) {
				return false;
			}
			// Reuses the current line's format and info; only the mixer changes.
			line = openLine(getMixer(name), line.getFormat(), line.getLineInfo(), bufferSizeMillis);
			deviceName = name;
			return true;
		} catch (final LineUnavailableException e) {
			return false;
		}
	}

	/**
	 * Sets the size of the playback buffer in milliseconds (the line can only buffer up to this
	 * amount of data; a lower buffer size means lower latency, a higher buffer size means fewer
	 * sound interruptions).
	 * 
	 * @param sizeMillis
	 *            the size of the playback buffer in milliseconds
	 * @return whether it was possible to set the buffer size
	 */
	public boolean setBufferSizeMillis(final int sizeMillis) {
		try {
			if (line == null) {
				return false;
			}
			// Reopens on the stored device with the new size.
			line = openLine(getMixer(deviceName), line.getFormat(), line.getLineInfo(), sizeMillis);
			bufferSizeMillis = sizeMillis;
			return true;
		} catch (final LineUnavailableException e) {
			return false;
		}
	}
	
	/**
	 * Returns the size of the audio buffer in bytes.
	 * 
	 * @return the size of the audio buffer in bytes (may be 0)
	 */
	protected int getBufferSize() {
		return line != null ? line.getBufferSize() : 0;
	}

	/**
	 * Searches for the mixer by name.
	 * 
	 * @param name
	 *            name of the mixer
	 * @return mixer (null if no such mixer is found)
	 */
	private static Mixer getMixer(final String name) {
		if (name == null) {
			return null;
		}

		for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
			// Matches the exact mixer name; an unknown name yields null and openLine falls back to
			// the default line.
			if (name.equals(info.getName())) {
				return AudioSystem.getMixer(info);
			}
		}

		return null;
	}

	/**
	 * Returns the names of all available audio output devices.
	 * 
	 * @return names of audio output devices
	 */
	public static List<String> getDeviceNames() {
		final List<String> list = new ArrayList<String>();

		for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
			final Mixer mixer = AudioSystem.getMixer(info);
			// A mixer name is added once per source line that is a SourceDataLine, so the list can
			// hold the same name more than once.
			for (final Line.Info info2 : mixer.getSourceLineInfo()) {
				try {
					if (mixer.getLine(info2) instanceof SourceDataLine) {
						list.add(info.getName());
					}
				} catch (final LineUnavailableException e) {
					// ignore
				}
			}
		}

		return list;
	}

	/**
	 * Returns the names of all available channels.
	 * 
	 * @return names of channels
	 */
	public abstract String[] getChannelNames();

	/**
	 * Returns the minimum amplitudes of the channels at full volume.
	 * 
	 * @return minimum amplitudes of the channels
	 */
	public abstract int[] getChannelMinValues();

	/**
	 * Returns the maximum amplitudes of the channels at full volume.
	 * 
	 * @return maximum amplitudes of the channels
	 */
	public abstract int[] getChannelMaxValues();

	/**
	 * Mutes or unmutes a channel.
	 * 
	 * @param channel
	 *            array index of the relevant channel
	 * @param muted
	 *            whether the channel should be muted
	 */
	public abstract void setChannelMuted(int channel, boolean muted);

	/**
	 * Sets the volume of the sound output.
	 * 
	 * @param volume
	 *            volume of sound output (valid range: 0-100)
	 */
	public void setVolume(final int volume) {
		this.volume = volume;
	}

	/**
	 * Sets whether the sound playback should be synced with the emulation (should only be enabled
	 * if the emulation is throttled).
	 * 
	 * @param audioSync
	 *            whether sound playback should be synced with the emulation
	 */
	public void setAudioSync(final boolean audioSync) {
		this.audioSync = audioSync;
		if (audioSync) {
			// With audio sync the sample timing is always computed for 100% speed, whatever
			// throttle was set.
			updateCyclesPerSample(100);
		}
	}

	/**
	 * Sets the target percentage of the realtime speed of the emulation.
	 * 
	 * @param throttle
	 *            the target percentage of the realtime speed (e.g. 50 for 50%)
	 */
	public void setThrottle(final int throttle) {
		// The throttle value is ignored while audio sync is on.
		updateCyclesPerSample(audioSync ? 100 : throttle);
	}

	/**
	 * Updates the number of cycles per sample.
	 * 
	 * @param throttle
	 *            the target percentage of the realtime speed (e.g. 50 for 50%)
	 */
	protected abstract void updateCyclesPerSample(final int throttle);

	/**
	 * Stops sound output.
	 */
	public synchronized void stop() {
		if (line != null) {
			line.stop();
			line.flush();
		}
	}

	/**
	 * Starts sound output.
	 */
	public synchronized void start() {
		if (line != null) {
			line.start();
		}
	}

	/**
	 * Writes some empty data to the sound buffer to reduce sound interruptions.
	 */
	private void fillBuffer() {
		if (soundEnabled) {
			// Pads the whole free space with zero bytes, i.e. silence in signed 16-bit PCM.
			final byte[] bs = new byte[line.available()];
			line.write(bs, 0, bs.length);
		}
	}

	/**
	 * Writes a single 16 bit sample to the sound buffer.
	 * 
	 * @param sample
	 *            sample to write (values outside the 16 bit range are clamped)
	 */
	protected void writeSample16bit(int sample) {
		// Volume scaling happens before clamping, so e.g. 40000 at volume 50 becomes 20000 and is
		// not clamped.
		sample = sample * volume / 100;
		if (sample > Short.MAX_VALUE) {
			sample = Short.MAX_VALUE;
		} else if (sample < Short.MIN_VALUE) {
			sample = Short.MIN_VALUE;
		}
		// Samples beyond the buffer are dropped; each sample takes two bytes, written low byte
		// first.
		if (length < buffer.length) {
			buffer[length++] = (byte) (sample & 255);
			buffer[length++] = (byte) (sample >> 8);
		}
	}

	/**
	 * Converts a raw sound file to a WAVE file.
	 * 
	 * @param inputFile
	 *            raw file that should be converted (16-bit signed little endian)
	 * @param outputFile
	 *            target WAVE file to write
	 * @throws IOException
	 *             if the input file cannot be read or if the output file cannot be written
	 */
	public void writeWav(final File inputFile, final File outputFile) throws IOException {
		writeFile(inputFile, outputFile, AudioFileFormat.Type.WAVE);
	}

	/**
	 * Converts a raw sound file to a AIFF file.
	 * 
	 * @param inputFile
	 *            raw file that should be converted (16-bit signed little endian)
	 * @param outputFile
	 *            target AIFF file to write
	 * @throws IOException
	 *             if the input file cannot be read or if the output file cannot be written
	 */
	public void writeAiff(final File inputFile, final File outputFile) throws IOException {
		writeFile(inputFile, outputFile, AudioFileFormat.Type.AIFF);
	}

	/**
	 * Converts a raw sound file to another format.
	 * 
	 * @param inputFile
	 *            raw file that should be converted (16-bit signed little endian)
	 * @param outputFile
	 *            target file to write
	 * @param type
	 *            file format to use
	 * @throws IOException
	 *             if the input file cannot be read or if the output file cannot be written
	 */
	private void writeFile(final File inputFile, final File outputFile, final AudioFileFormat.Type type)
			throws IOException {
		try (final AudioInputStream input = new AudioInputStream(new FileInputStream(inputFile), new AudioFormat(sampleRate,
				16, channels, true, false), inputFile.length() / (2 * channels));
				final FileOutputStream output = new FileOutputStream(outputFile)) {
			AudioSystem.write(input, type, output);
		}
	}

	/**
	 * Plays the sound data.
	 */
	protected synchronized void play() {
		if (soundEnabled) {
			final int available = line.available();
			// Without audio sync only what fits is written, so the call never blocks and excess
			// samples are dropped; with sync the write blocks, pacing emulation to playback.
			line.write(buffer, 0, audioSync ? length : Math.min(length, available));
			// A completely empty line means playback ran dry; padding with silence gives headroom
			// against further interruptions.
			if (available == line.getBufferSize()) {
				fillBuffer();
			}
			length = 0;
		}
	}

	/**
	 * Adds the provided sound amplitude listener to the list of registered listeners.
	 * 
	 * @param listener
	 *            sound amplitude listener
	 */
	public void addAmplitudeListener(final SoundAmplitudeListener listener) {
		if (!amplitudeListenerList.contains(listener)) {
			amplitudeListenerList.add(listener);
			// A fresh array copy lets the fire methods iterate without copying on every sample and
			// unaffected by later changes.
			amplitudeListeners = amplitudeListenerList.toArray(new SoundAmplitudeListener[amplitudeListenerList.size()]);
		}
	}

	/**
	 * Removes the provided sound amplitude listener from the list of registered listeners.
	 * 
	 * @param listener
	 *            sound amplitude listener
	 */
	public void removeAmplitudeListener(final SoundAmplitudeListener listener) {
		if (amplitudeListenerList.remove(listener)) {
			amplitudeListeners = amplitudeListenerList.toArray(new SoundAmplitudeListener[amplitudeListenerList.size()]);
		}
	}

	/**
	 * Notifies listeners that the upper or the lower bound of the amplitude has changed.
	 */
	protected final void fireBoundsChanged() {
		for (final SoundAmplitudeListener listener : amplitudeListeners) {
			listener.boundsChanged();
		}
	}

	/**
	 * Notifies listeners that the amplitude has changed.
	 * 
	 * @param channel
	 *            array index of the channel
	 * @param right
	 *            whether the sample is on the right speaker for stereo output
	 * @param amplitude
	 *            new amplitude
	 */
	protected final void fireAmplitude(final int channel, final boolean right, final int amplitude) {
		for (final SoundAmplitudeListener listener : amplitudeListeners) {
			listener.amplitude(channel, right, amplitude);
		}
	}
}
