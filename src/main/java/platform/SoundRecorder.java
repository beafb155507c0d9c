package platform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import output.SoundAmplitudeListener;

/**
 * The sound recorder will log every amplitude change, so it can be used to save the sound output in
 * a raw file.
 */
public final class SoundRecorder implements SoundAmplitudeListener {

	private static final OutputStream[] NO_OUTPUT = new OutputStream[0];
	/**
	 * Used when the bounds are symmetric around zero; then range/(max-min) maps the amplitude span
	 * onto the full 16-bit span.
	 */
	private static final int SIGNED_RANGE = 0xffff;
	/**
	 * For non-symmetric bounds, e.g. 0..15, an amplitude of 15 scales to 0x7fff*15/15 = 32767.
	 */
	private static final int UNSIGNED_RANGE = 0x07fff;
	private static SoundOutput soundOutput;
	private int[] channelMin;
	private int[] channelMax;
	private static SoundRecorder instance;
	private File[] rawFiles = new File[0];
	private File rawFileSum;
	private boolean writeWav = true;
	private boolean writeAiff;
	private boolean keepRaw;
	private OutputStream[] out = NO_OUTPUT;
	private OutputStream outSum;
	private int sampleSumLeft;
	private int sampleSumRight;
	private boolean firstSample;

	/**
	 * Initializes the sound recorder.
	 */
	private SoundRecorder() {
	}

	/**
	 * Returns the sound recorder object.
	 */
	public static SoundRecorder getInstance() {
		if (instance == null) {
			instance = new SoundRecorder();
		}
		return instance;
	}

	/**
	 * Returns whether sound is recording.
	 * 
	 * @return whether sound is recording
	 */
	public static boolean isRecording() {
		// Only the per-channel array counts; it has an entry for every channel, recorded or not, so
		// recording only the sum reports true as well.
		if (instance != null && instance.out.length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void amplitude(final int channel, final boolean right, final int amplitude) {
		if (out.length > 0 || outSum != null) {
			// Channel 0 starts a new round, so the sums gathered over the previous round are
			// written before this round starts; the first sample of a recording has no completed
			// round yet.
			if (!firstSample && outSum != null && channel == 0) {
				// The bounds of the sum are the added bounds of all channels.
				int min = channelMin[0];
				int max = channelMax[0];
				for (int i = 1; i < channelMin.length; i++) {
					min += channelMin[i];
					max += channelMax[i];
				}
				if (right) {
					writeSample(outSum, sampleSumRight, min, max);
					sampleSumRight = 0;
				} else {
					writeSample(outSum, sampleSumLeft, min, max);
					sampleSumLeft = 0;
				}
			}

			firstSample = false;

			if (right) {
				sampleSumRight += amplitude;
			} else {
				sampleSumLeft += amplitude;
			}

			// Individual channels
			if (channel < out.length && out[channel] != null) {
				writeSample(out[channel], amplitude, channelMin[channel], channelMax[channel]);
			}
		}
	}

	/**
	 * Writes an amplitude to an output stream.
	 * 
	 * @param out
	 *            the output stream
	 * @param amplitude
	 *            the amplitude
	 * @param min
	 *            the minimum amplitude
	 * @param max
	 *            the maximum amplitude
	 */
	private static void writeSample(final OutputStream out, final int amplitude, final int min, final int max) {
		if (out != null) {
			try {
				final int range = min + max == 0 ? SIGNED_RANGE : UNSIGNED_RANGE;

				// scale the amplitude to the 16 bit range and clamp it
				int scaled = range * amplitude / (max - min);
				// Clamping keeps the value within a signed 16-bit sample before the two bytes are
				// written low byte first.
				if (scaled > Short.MAX_VALUE) {
					scaled = Short.MAX_VALUE;
				} else if (scaled < Short.MIN_VALUE) {
					scaled = Short.MIN_VALUE;
				}

				out.write(scaled & 255);
				out.write(scaled >>> 8);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void boundsChanged() {
	}

	/**
	 * Selects the sound output to use for the sound recorder.
	 * 
	 * @param out
	 *            sound output
	 */
	public static void setSoundOutput(final SoundOutput out) {
		// Switching outputs ends any recording so its files are converted using the old output's
		// format.
		if (instance != null && soundOutput != null) {
			instance.stopRecording();
		}
		soundOutput = out;
	}

	/**
	 * Prepares for sound recording.
	 * 
	 * @param folder
	 *            folder to write to
	 * @param baseFile
	 *            file the new files should be based on
	 * @param recordChannels
	 *            an array defining which channel to record; first value is sum of the channels,
	 *            following values are for each individual channel
	 */
	public void startRecording(final File folder, final File baseFile, final boolean[] recordChannels) {
		startRecording(folder, baseFile, recordChannels, false);
	}

	/**
	 * Prepares for sound recording.
	 * 
	 * @param folder
	 *            folder to write to
	 * @param baseFile
	 *            file the new files should be based on
	 * @param recordChannels
	 *            an array defining which channel to record; first value is sum of the channels,
	 *            following values are for each individual channel
	 * @param overwrite
	 *            whether existing files should be overwritten
	 */
	public void startRecording(final File folder, final File baseFile, final boolean[] recordChannels,
			final boolean overwrite) {
		if (out.length <= 0) {
			if (soundOutput != null) {
				soundOutput.addAmplitudeListener(this);
			}

			// Requires a sound output to be set; the null check above only guards the listener
			// registration.
			channelMin = soundOutput.getChannelMinValues();
			channelMax = soundOutput.getChannelMaxValues();

			final File[] files = new File[soundOutput.getChannelNames().length];
			final OutputStream[] streams = new OutputStream[files.length];

			String suffix = "";
			if (!overwrite) {
				// Tries "", "_1", "_2", ... until no raw, wav or aiff file for the sum or any
				// channel would clash.
				for (int i = 0; hasNameCollision(folder, baseFile, suffix); i++) {
					suffix = "_" + (i + 1);
				}
			}

			for (int i = 0; i < files.length; i++) {
				// Index 0 of recordChannels is the sum, so channel i is controlled by entry i + 1.
				if (i + 1 < recordChannels.length && recordChannels[i + 1]) {
					files[i] = new File(folder, baseFile.getName() + suffix + "_ch" + (i + 1) + ".raw");
					try {
						streams[i] = new BufferedOutputStream(new FileOutputStream(files[i]));
					} catch (final FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			rawFiles = files;
			out = streams;
			firstSample = true;
			sampleSumLeft = sampleSumRight = 0;

			if (recordChannels[0]) {
				try {
					rawFileSum = new File(folder, baseFile.getName() + suffix + ".raw");
					outSum = new BufferedOutputStream(new FileOutputStream(rawFileSum));
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns whether there would be a name collision if the provided base file name would be used.
	 * 
	 * @param folder
	 *            folder to write to
	 * @param baseFile
	 *            file the new files should be based on
	 * @param suffix
	 *            suffix between file name and channel identity
	 * @return whether there would be a name collision
	 */
	private static boolean hasNameCollision(final File folder, final File baseFile, final String suffix) {
		if (new File(folder, baseFile.getName() + suffix + ".raw").exists()
				|| new File(folder, baseFile.getName() + suffix + ".wav").exists()
				|| new File(folder, baseFile.getName() + suffix + ".aiff").exists()) {
			return true;
		}

		for (int i = 0; i < soundOutput.getChannelNames().length; i++) {
			if (new File(folder, baseFile.getName() + suffix + "_ch" + (i + 1) + ".raw").exists()
					|| new File(folder, baseFile.getName() + suffix + "_ch" + (i + 1) + ".wav").exists()
					|| new File(folder, baseFile.getName() + suffix + "_ch" + (i + 1) + ".aiff").exists()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stops sound recording.
	 */
	public void stopRecording() {
		if (soundOutput != null) {
			soundOutput.removeAmplitudeListener(this);
		}
		// Individual Channels
		for (int i = 0; i < out.length; i++) {
			final OutputStream stream = out[i];
			if (stream != null) {
				boolean converted = true;
				try {
					stream.close();
					if (writeWav) {
						try {
							// The raw file is closed first so all buffered data is flushed before
							// conversion.
							soundOutput.writeWav(rawFiles[i], new File(rawFiles[i].getParentFile(), rawFiles[i]
									.getName().replace(".raw", ".wav")));
						} catch (final IOException e) {
							converted = false;
							e.printStackTrace();
						}
					}
					if (writeAiff) {
						try {
							soundOutput.writeAiff(rawFiles[i], new File(rawFiles[i].getParentFile(), rawFiles[i]
									.getName().replace(".raw", ".aiff")));
						} catch (final IOException e) {
							converted = false;
							e.printStackTrace();
						}
					}
				} catch (final IOException e) {
					converted = false;
					e.printStackTrace();
				}
				// The raw file is kept when closing or converting it failed, so the recording is not lost.
				if (!keepRaw && converted) {
					rawFiles[i].delete();
				}
			}
		}
		if (outSum != null) {
			boolean converted = true;
			try {
				outSum.close();
				if (writeWav) {
					try {
						soundOutput.writeWav(rawFileSum, new File(rawFileSum.getParentFile(), rawFileSum.getName()
								.replace(".raw", ".wav")));
					} catch (final IOException e) {
						converted = false;
						e.printStackTrace();
					}
				}
				if (writeAiff) {
					try {
						soundOutput.writeAiff(rawFileSum, new File(rawFileSum.getParentFile(), rawFileSum.getName()
								.replace(".raw", ".aiff")));
					} catch (final IOException e) {
						converted = false;
						e.printStackTrace();
					}
				}
			} catch (final IOException e) {
				converted = false;
				e.printStackTrace();
			}
			if (!keepRaw && converted) {
				rawFileSum.delete();
			}
			outSum = null;
		}
		// Resets recording state so isRecording() reports false and a new recording can start.
		out = NO_OUTPUT;
	}
}
