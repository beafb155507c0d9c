/*
 * Captures emulator frames into a lossless temporary video through one ffmpeg process. It then
 * re-encodes that video with the recorded sound into a numbered final file on a background thread,
 * and it can also join numbered recordings into one file. The single lazily created instance holds
 * the state shared across calls: the display window while recording, the capture process that
 * receives frames, and the encoder thread while encoding. Calls run startRecording, then
 * stopRecording, which detaches the window and hands off to encodeRecording; each call refuses to
 * start while another phase is active.
 */
package platform;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class VideoRecorder
{
	/**
	 * startRecording reads the folder, compression level and crop flag; encodeRecording reads the
	 * folder and the remaining values once, on the caller's thread.
	 */
	public interface Settings
	{
		File getDestinationFolder();
		int getRecordingCompression();
		float getScale();
		int getThreads();
		float getPixelAspectRatio();
		String getEncodingPreset();
		int getCRF();
		String getAudioCodec();
		boolean isCropBorders();
		boolean isUseYUV420pColorSpace();
	}
	
	/**
	 * Created by getInstance; the static status checks treat a missing instance as idle and never
	 * create one.
	 */
	private static VideoRecorder instance;

	/**
	 * Set only after a capture process launched successfully and cleared by stopRecording;
	 * isRecording tests it, and encodeRecording refuses to run while it is set.
	 */
	private DisplayWindow displayWindow;
	/**
	 * Remembered by startRecording so that stopRecording can pass both on to encodeRecording.
	 */
	private File romFile;

	private String pathToFFMPEG;

	/**
	 * The capture process; the encoder thread waits for it to exit before reading temp.mp4, then
	 * sets it to null.
	 */
	private Process recorderProcess;
	/**
	 * Non-null from encodeRecording until the worker finishes; every exit path of the worker sets
	 * it back to null.
	 */
	private Thread encoderThread;
	
	private VideoRecorder() {
	}
	
	public static VideoRecorder getInstance() {
		if (instance == null) {
			instance = new VideoRecorder();
		}
		
		return instance;
	}

	public static boolean isRecording() {
		return instance != null && instance.displayWindow != null;
	}
	
	public static boolean isEncoding() {
		return instance != null && instance.encoderThread != null;
	}

	/**
	 * True only when both intermediates are present, as they are after an encode that exited
	 * non-zero, because that path returns before deleting them.
	 */
	public static boolean hasTempFiles(File destinationFolder) {
		File temporaryVideoFile = new File(destinationFolder, "temp.mp4");
		File temporarySoundFile = new File(destinationFolder, "temp.wav");

		return temporaryVideoFile.exists() && temporarySoundFile.exists();
	}
	
	/**
	 * Needs at least two numbered recordings, e.g. with rom.gb.mp4 and rom.gb_1.mp4 present,
	 * subname reaches 2 and the result is true; with only rom.gb.mp4 it stops at 1 and returns
	 * false.
	 */
	public static boolean canConcatVideos(File romFile, File destinationFolder) {
		int subname = 0;
		String subname_str = "";

		while (subname <= 1) {
			if (!new File(destinationFolder, romFile.getName() + subname_str + ".mp4").exists()) {
				break;
			}

			subname_str = "_" + (++subname);
		}

		return subname > 1;
	}
	
	/**
	 * Does nothing without an ffmpeg path or while an encode is running; an IOException is printed
	 * and leaves recording off, because displayWindow is assigned only after the launch.
	 */
	public void startRecording(DisplayWindow dw, final File romFile,
								final Settings settings, int fps, String pathToFFMPEG)
	{
		if (pathToFFMPEG == null) {
			return;
		}
		
		if (encoderThread != null) {
			return;
		}

		final File destinationFolder = settings.getDestinationFolder();
		final int recordingCompression = settings.getRecordingCompression();

		this.romFile = romFile;
		this.pathToFFMPEG = pathToFFMPEG;

		// Frame size at scale 1, so the intermediate holds unscaled pixels and any scaling happens
		// in encodeRecording.
		Dimension d = dw.getScreenSize(1f, settings.isCropBorders());
		
		String command[];
		
		// Index 0 picks ultrafast and 2 picks veryslow; the balanced index 1 takes the other
		// branch, which passes no -preset. A value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		if (recordingCompression != 1) { // i.e. not balanced
			// Raw rgb24 frames of this size and rate are read from stdin, and -qp 0 keeps the
			// intermediate lossless, so the compression level trades only CPU time against
			// temporary file size.
			command = new String[] {
				pathToFFMPEG,
				"-y",
				"-f", "rawvideo",
				"-pixel_format", "rgb24",
				"-video_size", d.width + "x" + d.height,
				"-framerate", Integer.toString(fps),
				"-loglevel", "warning",
				"-i", "pipe:0",
				"-qp", "0",
				"-preset", new String[] { "ultrafast", "medium", "veryslow" }[recordingCompression],
				"-movflags", "+faststart",
				new File(destinationFolder, "temp.mp4").getPath()
			};
		} else {
			command = new String[] {
				pathToFFMPEG,
				"-y",
				"-f", "rawvideo",
				"-pixel_format", "rgb24",
				"-video_size", d.width + "x" + d.height,
				"-framerate", Integer.toString(fps),
				"-loglevel", "warning",
				"-i", "pipe:0",
				"-qp", "0",
				"-movflags", "+faststart",
				new File(destinationFolder, "temp.mp4").getPath()
			};
		}

		recorderProcess = null;

		try {
			// The capture process starts before sound recording restarts; an IOException here
			// skips both the sound restart and the window hookup.
			recorderProcess = launchFFMPEG(command, System.err);
			SoundRecorder.getInstance().stopRecording();
			SoundRecorder.getInstance().startRecording(destinationFolder, new File("temp"), new boolean[] {true}, true);

			this.displayWindow = dw;
			// Passes the same crop flag that was used to compute -video_size above.
			displayWindow.setScreenRecorderStream(recorderProcess.getOutputStream(), settings.isCropBorders());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the flag and its value as two list elements, because ProcessBuilder passes each element
	 * as one argument.
	 */
	private static void addParameter(List<String> command, String parameterName, int parameterValue) {
		addParameter(command, parameterName, Integer.toString(parameterValue));
	}
	
	private static void addParameter(List<String> command, String parameterName, String parameterValue) {
		command.add(parameterName);
		command.add(parameterValue);
	}
	
	/**
	 * Ignored unless recording and not encoding. Sound stops and the frame stream is detached
	 * first, and displayWindow must be cleared before encodeRecording, which returns at once while
	 * a window is set.
	 */
	public void stopRecording(final Settings settings, final OutputStream errorStream, final Runnable errorCb)
	{
		if (displayWindow == null) {
			return;
		}

		if (encoderThread != null) {
			return;
		}

		SoundRecorder.getInstance().stopRecording();

		displayWindow.setScreenRecorderStream(null, true);
		displayWindow = null;
		
		encodeRecording(romFile, settings, errorStream, errorCb, pathToFFMPEG);
	}
	
	/**
	 * Can also be called with no capture active, for example to encode leftover temp files;
	 * recorderProcess is then null and the wait is skipped.
	 */
	public void encodeRecording(final File romFile, final Settings settings,
								final OutputStream errorStream, final Runnable errorCb,
								final String pathToFFMPEG)
	{
		if (displayWindow != null) {
			return;
		}

		if (encoderThread != null) {
			return;
		}

		final File destinationFolder = settings.getDestinationFolder();
		final float scale = settings.getScale();
		final int threads = settings.getThreads();
		final float pixelAspectRatio = settings.getPixelAspectRatio();
		final boolean useY420pColorSpace = settings.isUseYUV420pColorSpace();
		final String encodingPreset = settings.getEncodingPreset();
		final int crf = settings.getCRF();
		final String audioCodec = settings.getAudioCodec();

		encoderThread = new Thread(new Runnable() {
			public void run() {
				// temp.mp4 is complete only once the capture process exits; an interrupt is
				// printed and encoding goes on anyway.
				if (recorderProcess != null) {
					try {
						recorderProcess.waitFor();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				recorderProcess = null;

				File tempVideoFile = new File(destinationFolder, "temp.mp4");
				File tempSoundFile = new File(destinationFolder, "temp.wav");

				// Picks the first free output name: with rom.gb.mp4 and rom.gb_1.mp4 present,
				// subname ends at 2 and the output is rom.gb_2.mp4.
				int subname = 0;
				String subname_str = "";
				
				while (true) {
					if (!new File(destinationFolder, romFile.getName() + subname_str + ".mp4").exists()) {
						break;
					}

					subname_str = "_" + (++subname);
				}

				List<String> command = new ArrayList<String>();

				command.add(pathToFFMPEG);
				command.add("-y");
				addParameter(command, "-i", tempVideoFile.getPath());
				addParameter(command, "-i", tempSoundFile.getPath());
				addParameter(command, "-loglevel", "error");
				addParameter(command, "-c:a", audioCodec);
				addParameter(command, "-strict", "-2");

				// A negative count leaves the thread choice to ffmpeg.
				if (threads >= 0) {
					addParameter(command, "-threads", threads);
				}

				// Scale and PAR within 0.01 of 1 need no resize, so the video is copied, or only
				// converted when YUV420p is on. Otherwise, for example, scale 2 and PAR 1.5 give
				// scale=iw*3.0:ih*2.0:flags=neighbor.
				if (Math.abs(scale - 1f) < 0.01f && Math.abs(pixelAspectRatio - 1f) < 0.01f && !useY420pColorSpace) {
					addParameter(command, "-c:v", "copy");
				} else if (Math.abs(scale - 1f) < 0.01f && Math.abs(pixelAspectRatio - 1f) < 0.01f && useY420pColorSpace) {
					addParameter(command, "-vf", "format=yuv420p");
				} else {
					addParameter(command,
								"-vf", "scale=iw*" + (scale * pixelAspectRatio) + ":ih*" + scale + ":flags=neighbor" + (useY420pColorSpace ? ",format=yuv420p" : ""));
				}

				// medium is omitted, leaving ffmpeg's own default preset in effect.
				if (!"medium".equals(encodingPreset)) {
					addParameter(command, "-preset", encodingPreset);
				}

				addParameter(command, "-crf", crf);

				command.add("-movflags");
				command.add("+faststart");

				command.add(new File(destinationFolder, romFile.getName() + subname_str + ".mp4").getPath());

				Process encoderProcess = null;
				try {
					encoderProcess = launchFFMPEG(command, errorStream);
				} catch (IOException e) {
					// A failed launch clears the flag here, and the thread then ends at the null
					// check below, keeping the temp files.
					encoderThread = null;
					e.printStackTrace();
				}

				if (encoderProcess == null) {
					return;
				}

				try {
					int exitCode = encoderProcess.waitFor();
					encoderThread = null;

					// A non-zero exit reports through errorCb and returns before the deletes, so
					// temp.mp4 and temp.wav remain for a later encodeRecording.
					if (exitCode != 0) {
						errorCb.run();
						return;
					}
				} catch (InterruptedException e1) {
					encoderThread = null;
					return;
				}

				// The temp files are removed only after a successful encode.
				tempVideoFile.delete();
				tempSoundFile.delete();

				encoderThread = null;
			}
		}, "FFMPEG encoder");
		encoderThread.start();
	}
	
	/**
	 * Runs on the caller's thread and blocks until ffmpeg exits; it does nothing unless
	 * canConcatVideos finds at least two numbered recordings.
	 */
	public static void concatVideos(File romFile, File destinationFolder,
									OutputStream errorStream, final Runnable errorCb,
									String pathToFFMPEG)
	{
		if (!canConcatVideos(romFile, destinationFolder)) {
			return;
		}
		
		PrintStream err = (errorStream instanceof PrintStream) ?
		(PrintStream) errorStream : new PrintStream(errorStream);

		// Lists each numbered recording in order as a file 'name' line; bare names suffice because
		// ffmpeg's concat demuxer resolves relative entries against the list file's folder.
		File concatFile = new File(destinationFolder, "concat.txt");

		try {
			PrintStream concatWriter = new PrintStream(new BufferedOutputStream((new FileOutputStream(concatFile))));
			int subname = 0;
			String subname_str = "";

			while (true) {
				if (!new File(destinationFolder, romFile.getName() + subname_str + ".mp4").exists()) {
					break;
				}

				concatWriter.println("file '" + new File(destinationFolder,
									romFile.getName() + subname_str + ".mp4").getName() + "'");
				subname_str = "_" + (++subname);
			}

			concatWriter.close();

			subname_str = "";
			subname = 0;

			// Finds the first unused _concat output name: rom.gb_concat.mp4, then
			// rom.gb_concat_1.mp4, and so on.
			while (true) {
				if (!new File(destinationFolder, romFile.getName() + "_concat" + subname_str + ".mp4").exists()) {
					break;
				}

				concatWriter.println(new File(destinationFolder, romFile.getName() + "_concat" + subname_str + ".mp4").getName());
				subname_str = "_" + (++subname);
			}

			// -c copy joins the parts without re-encoding, which relies on all parts sharing the
			// same codec settings.
			Process encoderProcess = launchFFMPEG(new String[] {
				pathToFFMPEG,
				"-f", "concat",
				"-loglevel", "error",
				"-safe", "0",
				"-i", concatFile.getPath(),
				"-c", "copy",
				"-strict", "-2",
				new File(destinationFolder, romFile.getName() + "_concat" + subname_str + ".mp4").getPath() }, errorStream);

			try {
				if (encoderProcess.waitFor() != 0) {
					errorCb.run();
				}

				// The list file is deleted whether or not ffmpeg succeeded; only an interrupt
				// leaves it behind.
				concatFile.delete();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace(err);
		}
	}
	
	private static Process launchFFMPEG(List<String> command, OutputStream errorStream) throws IOException {
		return launchFFMPEG(command.toArray(new String[command.size()]), errorStream);
	}
	
	/**
	 * Starts ffmpeg and returns at once; two threads copy its stderr to errorStream and its stdout
	 * to System.out line by line until each stream ends, so the child never stalls on a full pipe.
	 */
	private static Process launchFFMPEG(String[] command, final OutputStream errorStream) throws IOException {
		final Process process = new ProcessBuilder(command).start();

		new Thread(new Runnable() {
			public void run() {
				try {
					PrintStream err = (errorStream instanceof PrintStream) ?
						(PrintStream) errorStream : new PrintStream(errorStream);
					BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

					for (String line = stderr.readLine(); line != null; line = stderr.readLine()) {
						err.println(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "FFMPEG stderr reader").start();

		new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
						System.out.println(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "FFMPEG stdin reader").start();

		return process;
	}
	
	/**
	 * Blocks until a running encode finishes; an interrupt ends the wait silently.
	 */
	public void joinEncoderThread() {
		if (encoderThread != null) {
			try {
				encoderThread.join();
			}
			catch (InterruptedException e) {
			}
		}
	}
}
