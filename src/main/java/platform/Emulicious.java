/*
 * Runs the program on the Swing event thread. main loads the settings and builds the window. A
 * Swing timer then calls runFrame about sixty times a second, and each call runs one system frame,
 * shows it and calls every frame listener. openROM builds a system, replaces the running one and
 * calls the open listeners. close stops the timer, ends recordings, calls the exit listeners and
 * saves the settings. All state is static and shared by the menus, the timer and the listener
 * lists. The File menu's enabled items are worked out again from the recorder state after each of
 * its actions and each time it opens.
 */
package platform;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import cheats.CheatHandler;
import cheats.CheatModel;
import common.CheckBoxMenuItem;
import common.MenuItem;
import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;
import components.input.SMSInputDevice;
import patching.IPS;
import platform.debugger.CheatsWindow;
import platform.debugger.Debugger;
import platform.debugger.MemoryEditor;
import platform.debugger.RAMSearchWindow;
import platform.viewers.TilemapViewer;
import platform.viewers.VideoViewer;
import system.DebuggableSystem;
import system.GameBoy;
import system.GameGear;
import system.MasterSystem;

/**
 * The program: the main window with the display and the menus, the ROM that runs in it, one frame
 * per timer tick, and the settings.
 */
public final class Emulicious {

	public static final String TITLE = "Console Tools";

	private static final String[] ROM_EXTENSIONS = { ".gb", ".gbc", ".sms", ".gg" };
	/**
	 * Also passed to the video recorder as its frame rate. The timer delay comes from it as
	 * 1000/60 = 16 ms, so ticks come slightly faster than 60 a second.
	 */
	private static final int FPS = 60;

	/**
	 * Plain lists that are run in the order listeners were added; the static block's listeners are
	 * added at class initialization, before those added in createMainWindow.
	 */
	private static final List<Runnable> frameListeners = new ArrayList<Runnable>();
	private static final List<Runnable> openListeners = new ArrayList<Runnable>();
	private static final List<Runnable> exitListeners = new ArrayList<Runnable>();

	private static Configuration properties;
	static JFrame mainWindow;
	static DisplayWindow display;
	private static JMenu fileMenu;
	private static Timer timer;
	private static DebuggableSystem system;
	private static File romFile;
	private static boolean paused;

	private static final CheatModel cheatModel = new CheatModel();
	private static final CheatHandler cheatHandler = new CheatHandler(cheatModel);

	static {
		// Frame listeners run only from runFrame, which returns early when system is null, so
		// system is never null in here.
		addFrameListener(() -> {
			RAMSearchWindow.update();
			MemoryEditor.update();
			cheatHandler.applyRAMCheats(system.getCartridge(), system::getByte, system::setByte);
		});
		// Open listeners run after system has been replaced, so each of them sees the new ROM's
		// system and cartridge.
		addOpenListener(() -> {
			system.getCartridge().setCheatHandler(cheatHandler);
			RAMSearchWindow.updateModel(system);
			MemoryEditor.close();
			// the RAM search is shown again when it was open at the last exit
			if (Boolean.parseBoolean(getProperties().getProperty("WindowRAMSearchWindowOpen"))) {
				RAMSearchWindow.open(mainWindow, system, true);
			}
			MemoryTracer.setSystem(system);
		});
		addExitListener(() -> {
			RAMSearchWindow.close();
			CheatsWindow.close();
			MemoryEditor.close();
			TilemapViewer.close();
		});
	}

	/**
	 * Reads the settings again on each call, so a change made in the settings dialog applies to
	 * the next recording without a restart.
	 */
	static final VideoRecorder.Settings VIDEO_SETTINGS = new VideoRecorder.Settings() {
		@Override
		public File getDestinationFolder() {
			return getVideoRecordingsDirectory();
		}

		@Override
		public int getRecordingCompression() {
			return getProperties().getInt("VideoRecordingRecordingCompression", 1);
		}

		@Override
		public float getScale() {
			// The setting is stored as a whole number and widened to float.
			return getProperties().getInt("VideoRecordingScale", 1);
		}

		@Override
		public int getThreads() {
			return getProperties().getInt("VideoRecordingThreads", -1);
		}

		@Override
		public float getPixelAspectRatio() {
			return getProperties().getFloat("VideoRecordingPAR", 1f);
		}

		@Override
		public String getEncodingPreset() {
			return getProperties().getProperty("VideoRecordingEncodingPreset");
		}

		@Override
		public int getCRF() {
			return getProperties().getInt("VideoRecordingCRF", 17);
		}

		@Override
		public String getAudioCodec() {
			return getProperties().getProperty("VideoRecordingAudioCodec");
		}

		@Override
		public boolean isCropBorders() {
			return Boolean.parseBoolean(getProperties().getProperty("VideoRecordingCropBorders"));
		}

		@Override
		public boolean isUseYUV420pColorSpace() {
			return Boolean.parseBoolean(getProperties().getProperty("VideoRecordingUseYUV420pColorSpace"));
		}
	};

	/**
	 * The recorder may call this off the event thread; invokeLater moves the dialog onto it.
	 */
	private static final Runnable VIDEO_ERROR = new Runnable() {
		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showError("FFMPEG failed; its messages are on the console.");
				}
			});
		}
	};

	private Emulicious() {
	}

	/**
	 * Loads the settings, shows the main window and opens the ROM named by the first argument.
	 */
	public static void main(final String[] args) throws Exception {
		// Loads the settings file once on the main thread before any Swing work; invokeAndWait
		// then blocks until the window exists and the first ROM, if any, is opened.
		getProperties();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				createMainWindow();
				if (args.length > 0) {
					openROM(new File(args[0]));
				}
			}
		});
	}

	public static Configuration getProperties() {
		// Lazy, and created only once; later calls return the same object, which close() saves.
		if (properties == null) {
			properties = new Configuration(new File(System.getProperty("user.home"), ".console-tools.properties"));
		}
		return properties;
	}

	public static File getSoundRecordingsDirectory() {
		return getDirectory("SoundRecordingsDir", "Sound Recordings");
	}

	public static File getVideoRecordingsDirectory() {
		return getDirectory("VideoRecordingsDir", "Video Recordings");
	}

	private static File getDirectory(final String key, final String name) {
		// The default is a folder named after the title in the user's home, for example
		// home/Console Tools/Video Recordings. mkdirs does nothing when the folder already exists.
		final File directory = new File(getProperties().getProperty(key,
				new File(new File(System.getProperty("user.home"), TITLE), name).getPath()));
		directory.mkdirs();
		return directory;
	}

	/**
	 * The key of the channels to record for the running system: true or false for the sum, then
	 * for each channel, comma-separated.
	 */
	public static String getSoundRecorderProperty() {
		// Example: with a GameBoy running this gives SoundRecordingChannelsGameBoy, so each system
		// class keeps its own channel choice.
		return "SoundRecordingChannels" + (system == null ? "" : system.getClass().getSimpleName());
	}

	static boolean[] getChannelsToRecord() {
		// With no setting stored, the default "true" gives a one-element array, so only the sum is
		// selected. "true,false,true" gives {true, false, true}; parseBoolean reads anything other
		// than "true", ignoring case, as false, including " true" with a space.
		final String[] values = getProperties().getProperty(getSoundRecorderProperty(), "true").split(",");
		final boolean[] channels = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			channels[i] = Boolean.parseBoolean(values[i]);
		}
		return channels;
	}

	/**
	 * Whether tool windows are frames rather than dialogs of the main window.
	 */
	public static boolean isUseFrames() {
		return Boolean.parseBoolean(getProperties().getProperty("UseFrames"));
	}

	public static CheatModel getCheatModel() {
		return cheatModel;
	}

	public static void openCheatsWindow() {
		CheatsWindow.open(mainWindow, cheatModel);
	}

	/**
	 * Opens the memory editor on the running system's region (RAM, SRAM, VRAM or the handle of an
	 * extra memory location) with the byte at the address in that region selected.
	 */
	public static void openMemoryEditor(final String handle, final int address) {
		MemoryEditor.open(mainWindow, system, handle, address);
	}

	public static void openMemoryEditorRAM(final int address) {
		openMemoryEditor("RAM", address);
	}

	public static void openMemoryEditorSRAM(final int address) {
		openMemoryEditor("SRAM", address);
	}

	public static void openMemoryEditorVRAM(final int address) {
		openMemoryEditor("VRAM", address);
	}

	/**
	 * The running system, or null before a ROM is opened.
	 */
	public static DebuggableSystem getSystem() {
		return system;
	}

	/**
	 * The running ROM file (for a zip entry: zip path, separator, entry name), or null.
	 */
	public static File getRomFile() {
		return romFile;
	}

	/**
	 * Stops or resumes running frames; the display keeps the last frame.
	 */
	public static void setPaused(final boolean paused) {
		Emulicious.paused = paused;
	}

	/**
	 * Runs after every frame, on the event dispatch thread.
	 */
	public static void addFrameListener(final Runnable listener) {
		frameListeners.add(listener);
	}

	/**
	 * Runs after a ROM has been opened.
	 */
	public static void addOpenListener(final Runnable listener) {
		openListeners.add(listener);
	}

	/**
	 * Runs on exit, before the settings are saved.
	 */
	public static void addExitListener(final Runnable listener) {
		exitListeners.add(listener);
	}

	private static void createMainWindow() {
		mainWindow = new JFrame(TITLE);
		display = new DisplayWindow();
		mainWindow.add(display);

		fileMenu = new JMenu("File");
		fileMenu.setMnemonic('f');
		addItem("Open...", 'o', e -> showOpenDialog());
		fileMenu.addSeparator();
		// Each action runs inside addItem's wrapper, which updates the File menu afterwards so the
		// start and stop items swap their enabled state.
		addItem("Start Sound Recording", 's', e -> SoundRecorder.getInstance().startRecording(
				getSoundRecordingsDirectory(), romFile, getChannelsToRecord()));
		addItem("Stop Sound Recording", 't', e -> SoundRecorder.getInstance().stopRecording());
		addItem("Sound Recording Settings...", 'u', e -> new SoundRecordingSettingsDialog(mainWindow,
				system.getSoundOutput(), getChannelsToRecord()));
		fileMenu.addSeparator();
		addItem("Start Video Recording", 'v', e -> VideoRecorder.getInstance().startRecording(display,
				romFile, VIDEO_SETTINGS, FPS, getProperties().getProperty("FFMPEGPath")));
		addItem("Stop Video Recording", 'd', e -> stopVideoRecording());
		addItem("Video Recording Settings...", 'e', e -> new VideoRecordingSettingsDialog(mainWindow));
		addItem("Concatenate Video Recordings", 'c', e -> VideoRecorder.concatVideos(romFile,
				getVideoRecordingsDirectory(), System.err, VIDEO_ERROR, getProperties().getProperty("FFMPEGPath")));
		fileMenu.addSeparator();
		addItem("Exit", 'x', e -> exit());
		// Updates the menu each time it opens, so items follow recorder changes made elsewhere,
		// such as encoding that finished in the background.
		fileMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(final MenuEvent e) {
				updateFileMenu();
			}

			@Override
			public void menuDeselected(final MenuEvent e) {
			}

			@Override
			public void menuCanceled(final MenuEvent e) {
			}
		});
		updateFileMenu();

		final JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic('t');
		toolsMenu.add(new MenuItem("Debugger", 'd')).addActionListener(e -> Debugger.open(mainWindow));
		toolsMenu.add(new MenuItem("RAM Search", 'r')).addActionListener(e -> {
			if (system != null) {
				RAMSearchWindow.open(mainWindow, system, false);
			}
		});
		toolsMenu.add(new MenuItem("Cheats", 'c')).addActionListener(e -> openCheatsWindow());
		final JMenuItem tilemapViewerItem = toolsMenu.add(new MenuItem("Tilemap Viewer", 'm'));
		tilemapViewerItem.addActionListener(e -> TilemapViewer.open(mainWindow, false));
		// Stays disabled until the open listener below learns from VideoViewer.setSystem whether
		// the opened system can be viewed.
		tilemapViewerItem.setEnabled(false);
		final CheckBoxMenuItem memoryTracerItem = new CheckBoxMenuItem("Memory Tracer", false);
		memoryTracerItem.addActionListener(e -> MemoryTracer.setEnabled(memoryTracerItem.isSelected()));
		toolsMenu.add(memoryTracerItem);
		addOpenListener(() -> {
			tilemapViewerItem.setEnabled(VideoViewer.setSystem(system));
			// The viewer is opened again only when the system supports it and it was open when the
			// program last exited.
			if (tilemapViewerItem.isEnabled() && Boolean.parseBoolean(getProperties().getProperty("WindowTilemapViewerOpen"))) {
				TilemapViewer.open(mainWindow, true);
			}
		});

		final JMenu inputMenu = new JMenu("Input");
		inputMenu.setMnemonic('i');
		for (int port = 0; port < 2; port++) {
			final JMenu portMenu = new JMenu("Port " + (port + 1));
			final ButtonGroup group = new ButtonGroup();
			for (final String device : SMSInputDevice.DEVICE_NAMES) {
				// Example: the first port stores its choice under InputDevicePort1. A radio item
				// is selected only when its name equals the stored value, so with nothing stored
				// no item is selected.
				final String key = "InputDevicePort" + (port + 1);
				final JRadioButtonMenuItem item = new JRadioButtonMenuItem(device,
						device.equals(getProperties().getProperty(key)));
				item.addActionListener(e -> {
					// Stores the choice first; setInputDevices then reads it back from the
					// settings and passes it to a running Master System.
					getProperties().setProperty(key, device);
					setInputDevices();
				});
				group.add(item);
				portMenu.add(item);
			}
			inputMenu.add(portMenu);
		}

		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(inputMenu);
		mainWindow.setJMenuBar(menuBar);

		// Closing the window goes through exit(), so recordings end and SRAM and settings are
		// saved instead of the frame just closing.
		mainWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				exit();
			}
		});
		mainWindow.pack();
		mainWindow.setLocationRelativeTo(null);
		mainWindow.setVisible(true);

		// A Swing timer fires on the event thread, so runFrame and every frame listener run there,
		// never at the same time as menu actions.
		timer = new Timer(1000 / FPS, e -> runFrame());
		timer.start();
	}

	/**
	 * Adds a File menu item whose action is followed by an update of the menu.
	 */
	private static void addItem(final String text, final char mnemonic, final ActionListener action) {
		final JMenuItem item = new MenuItem(text, mnemonic);
		// The update comes after the action so that the enabled states reflect what the action
		// just changed.
		item.addActionListener(e -> {
			action.actionPerformed(e);
			updateFileMenu();
		});
		fileMenu.add(item);
	}

	private static void updateFileMenu() {
		final boolean running = system != null;
		final boolean soundRecording = SoundRecorder.isRecording();
		final boolean videoRecording = VideoRecorder.isRecording();
		// Sound and video recording exclude each other: sound cannot start during a video, sound
		// cannot be stopped on its own while a video runs, and a video cannot start during a sound
		// recording or while the last video is still encoding.
		setEnabled("Start Sound Recording", running && !soundRecording);
		setEnabled("Stop Sound Recording", soundRecording && !videoRecording);
		setEnabled("Sound Recording Settings...", running);
		setEnabled("Start Video Recording", running && !soundRecording && !VideoRecorder.isEncoding());
		setEnabled("Stop Video Recording", videoRecording);
		setEnabled("Concatenate Video Recordings",
				running && VideoRecorder.canConcatVideos(romFile, getVideoRecordingsDirectory()));
	}

	private static void setEnabled(final String text, final boolean enabled) {
		// Matches items by their visible text, so renaming an item in addItem without renaming it
		// here leaves it always enabled. getItem returns null for separators, which the null check
		// skips.
		for (int i = 0; i < fileMenu.getItemCount(); i++) {
			final JMenuItem item = fileMenu.getItem(i);
			if (item != null && text.equals(item.getText())) {
				item.setEnabled(enabled);
			}
		}
	}

	private static void runFrame() {
		// While paused the timer keeps firing, but nothing runs and the display keeps its last
		// frame.
		if (system == null || paused) {
			return;
		}
		system.runFrame();
		display.showFrame();
		for (final Runnable listener : frameListeners) {
			listener.run();
		}
	}

	private static void showOpenDialog() {
		// With no RomDir stored, the chooser starts in its default directory.
		final JFileChooser chooser = new JFileChooser(getProperties().getProperty("RomDir"));
		if (chooser.showOpenDialog(mainWindow) == JFileChooser.APPROVE_OPTION) {
			getProperties().setProperty("RomDir", chooser.getSelectedFile().getParent());
			openROM(chooser.getSelectedFile());
		}
	}

	/**
	 * Opens a ROM file, or the first ROM in a zip file, and runs it; tells the user when that fails.
	 */
	static void openROM(final File file) {
		try {
			String path = file.getPath();
			// The path becomes the zip path, a separator and the entry name. Example: games.zip
			// holding a.txt and b.gb gives games.zip/b.gb. The first entry in the zip's order
			// whose name has a ROM extension is used.
			if (path.toLowerCase().endsWith(".zip")) {
				try (ZipFile zip = new ZipFile(file)) {
					path += File.separator + zip.stream().map(ZipEntry::getName).filter(Emulicious::isROM).findFirst()
							.orElseThrow(() -> new IOException(file.getPath() + " holds no ROM."));
				}
			}
			// The new system is built before closeROM, so a ROM that fails to load throws here and
			// the running ROM keeps running untouched.
			final DebuggableSystem newSystem = createSystem(file, path);
			closeROM();
			system = newSystem;
			romFile = new File(path);
			// A Game Gear gets border 0 even when it is also a MasterSystem.
			display.setSystem(system, system instanceof MasterSystem && !(system instanceof GameGear) ? 8 : 0);
			// pack picks up the preferred size that setSystem just set, so the window fits the new
			// screen.
			mainWindow.pack();
			display.requestFocusInWindow();
			// Applies the stored port devices to the new system; for a Game Boy it does nothing.
			setInputDevices();
			final SoundOutput soundOutput = system.getSoundOutput();
			soundOutput.setVolume(getProperties().getInt("Volume", 100));
			soundOutput.setSoundEnabled(true);
			SoundRecorder.setSoundOutput(soundOutput);
			for (final Runnable listener : openListeners) {
				listener.run();
			}
			// a recording interrupted before it was encoded
			if (VideoRecorder.hasTempFiles(getVideoRecordingsDirectory())) {
				VideoRecorder.getInstance().encodeRecording(romFile, VIDEO_SETTINGS, System.err, VIDEO_ERROR,
						getProperties().getProperty("FFMPEGPath"));
			}
		} catch (final IOException e) {
			showError("Cannot open the ROM:\n" + e.getMessage());
		}
		// Runs after success and failure alike, so the menu matches whichever system is running
		// now.
		updateFileMenu();
	}

	private static boolean isROM(final String name) {
		for (final String extension : ROM_EXTENSIONS) {
			// Compares lowercased names, so A.GB counts as a ROM; a name such as x.gbc.zip does
			// not.
			if (name.toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the system for the ROM's extension, with the IPS patch beside the opened file applied.
	 */
	private static DebuggableSystem createSystem(final File file, final String path) throws IOException {
		final String name = path.toLowerCase();
		final String filePath = file.getPath();
		final int dot = filePath.lastIndexOf('.');
		// The patch is looked for beside the opened file, not beside the zip entry. Example:
		// dir/games.zip looks for dir/games.ips, and dir/a.gb looks for dir/a.ips. A path with no
		// dot just has .ips appended.
		final File ipsFile = new File((dot < 0 ? filePath : filePath.substring(0, dot)) + ".ips");
		final IPS ips = ipsFile.exists() ? new IPS(ipsFile) : null;
		// The type is chosen from path, which for a zip is the entry name, so games.zip/b.gb
		// builds a GameBoy.
		if (name.endsWith(".gb") || name.endsWith(".gbc")) {
			return new GameBoy(new GBCartridge(path, ips), display);
		} else if (name.endsWith(".sms")) {
			return new MasterSystem(new SMSCartridge(path, ips), display, display.getPointerInputProvider());
		} else if (name.endsWith(".gg")) {
			return new GameGear(new SMSCartridge(path, ips), display, display.getPointerInputProvider());
		}
		throw new IOException(path + " is not a ROM type the program knows.");
	}

	private static void setInputDevices() {
		if (system instanceof MasterSystem) {
			for (int port = 0; port < 2; port++) {
				((MasterSystem) system).setInputDevice(port, getProperties().getProperty("InputDevicePort" + (port + 1)));
			}
		}
	}

	private static void stopVideoRecording() {
		VideoRecorder.getInstance().stopRecording(VIDEO_SETTINGS, System.err, VIDEO_ERROR);
	}

	/**
	 * Ends the recordings of the running ROM and saves its SRAM.
	 */
	private static void closeROM() {
		if (system != null) {
			// Recordings end before the cartridge is ejected, so they finish with the old system's
			// output.
			stopVideoRecording();
			SoundRecorder.getInstance().stopRecording();
			system.getCartridge().eject();
		}
	}

	private static void showError(final String message) {
		JOptionPane.showMessageDialog(mainWindow, message, TITLE, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Ends the recordings, waits for the encoder, closes the tool windows, saves SRAM and the
	 * settings, closes the main window.
	 */
	static void close() {
		// The timer stops first so no frame runs while the ROM is being closed.
		timer.stop();
		closeROM();
		// Waits for a running encode to finish before the tool windows close and the program
		// exits.
		VideoRecorder.getInstance().joinEncoderThread();
		for (final Runnable listener : exitListeners) {
			listener.run();
		}
		// Saved after the exit listeners, so any setting a listener writes is included in the
		// file.
		getProperties().save();
		mainWindow.dispose();
	}

	public static void exit() {
		close();
		// Runs only after close() has saved everything, and ends the process with status 0.
		System.exit(0);
	}
}
