/*
 * Shows a modal dialog of video recording options filled from the shared properties, and writes
 * every field back only when OK is pressed. Cancel, Escape and the window's close button dispose
 * the dialog without saving. The constructor builds, packs and shows the dialog, so it returns
 * only after the dialog closes. The two browse buttons change only their text fields, and those
 * choices are saved with the rest on OK.
 */
package platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

class VideoRecordingSettingsDialog extends JDialog
{
	private final JTextField ffmpegPath;
	private final JTextField recordingsPath;
	/**
	 * The selected index is stored as it is: 0 means lower CPU, 1 balanced and 2 higher CPU, the
	 * same values VideoRecorder.startRecording uses to choose its preset.
	 */
	private final JComboBox<String> recordingCompression;
	/**
	 * The index is the scale factor minus one.
	 */
	private final JComboBox<String> scale;
	private final JCheckBox cropBorders;
	private final JCheckBox useY420pColorSpace;
	/**
	 * Threads and PAR text is stored without validation, so an empty box saves an empty string.
	 */
	private final JTextField threads;
	private final JTextField par;
	private final JComboBox<String> encodingPreset;
	/**
	 * The index equals the CRF value, from 0 to 51.
	 */
	private final JComboBox<String> crf;
	private final JComboBox<String> audioCodec;

	public VideoRecordingSettingsDialog(JFrame parent)
	{
		super(parent, Emulicious.TITLE + " - Video Recording Settings", true);
		setIconImages(parent.getIconImages());

		// The anonymous listeners use this reference, because this inside them would mean the
		// listener itself.
		final VideoRecordingSettingsDialog thisOne = this;
		
		JPanel pathsPanel = new JPanel(new GridLayout(2, 1));
		
		JPanel ffmpegFilePanel = new JPanel();
		ffmpegFilePanel.setBorder(BorderFactory.createTitledBorder("Path to FFMPEG executable"));
		pathsPanel.add(ffmpegFilePanel);
		
		// An unset FFMPEGPath leaves the field empty, because JTextField treats null text as
		// empty.
		ffmpegPath = new JTextField(Emulicious.getProperties().getProperty("FFMPEGPath"), 40);
		ffmpegFilePanel.add(ffmpegPath);
		
		JButton ffmpegFileButton = new JButton(FileSystemView.getFileSystemView().getSystemIcon(Emulicious.getVideoRecordingsDirectory()));
		ffmpegFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				showFFMPEGFileChooser(thisOne);
			}
		});
		ffmpegFilePanel.add(ffmpegFileButton);
		
		JPanel recordingsFolderPanel = new JPanel();
		recordingsFolderPanel.setBorder(BorderFactory.createTitledBorder("Folder for Video Recordings"));
		pathsPanel.add(recordingsFolderPanel);
		
		recordingsPath = new JTextField(Emulicious.getVideoRecordingsDirectory().getAbsolutePath(), 40);
		recordingsFolderPanel.add(recordingsPath);
		
		JButton recordingsFolderButton = new JButton(FileSystemView.getFileSystemView().getSystemIcon(Emulicious.getVideoRecordingsDirectory()));
		recordingsFolderButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				showFolderFileChooser(thisOne);
			}
		});
		recordingsFolderPanel.add(recordingsFolderButton);
		
		add(pathsPanel, BorderLayout.NORTH);
		
		JPanel optionsPanel = new JPanel(new GridLayout(8, 1));
		
		JPanel recordingCompressionPanel = new JPanel();
		recordingCompressionPanel.add(new JLabel("Compression While Recording:"));
		optionsPanel.add(recordingCompressionPanel);
		
		recordingCompression = new JComboBox<String>(new String[] {
							"Lower CPU Usage, Bigger Temporary File",
							"Balanced (Default)",
							"Higher CPU Usage, Smaller Temporary File" });

		recordingCompressionPanel.add(recordingCompression);
		// Defaults to balanced; a stored value above 2 makes setSelectedIndex throw
		// IllegalArgumentException.
		recordingCompression.setSelectedIndex(Emulicious.getProperties().getInt("VideoRecordingRecordingCompression", 1));
		
		JPanel scaleCropPanel = new JPanel();
		scaleCropPanel.add(new JLabel("Scale: "));
		optionsPanel.add(scaleCropPanel);
		
		scale = new JComboBox<String>(new String[] {
								"1x", "2x", "3x", "4x", "5x", "6x",
								"7x", "8x", "9x", "10x", "11x", "12x",
								"13x", "14x", "15x", "16x", "17x", "18x",
								"19x", "20x", "21x", "22x", "23x", "24x" });

		scaleCropPanel.add(scale);
		// The value is stored as the factor, so 3 selects index 2, which is 3x; max turns 0 or a
		// negative value into 1x, while a factor above 24 would make setSelectedIndex throw.
		scale.setSelectedIndex(Math.max(0, Emulicious.getProperties().getInt("VideoRecordingScale", 1) - 1));
		
		// parseBoolean returns false for a missing property, so the box starts unchecked.
		cropBorders = new JCheckBox("Crop Borders", Boolean.parseBoolean(Emulicious.getProperties().getProperty("VideoRecordingCropBorders")));
		scaleCropPanel.add(cropBorders);

		JPanel parPanel = new JPanel();
		parPanel.add(new JLabel("Pixel Aspect Ratio (Leave blank to use displayed PAR): "));
		optionsPanel.add(parPanel);

		par = new JTextField(Emulicious.getProperties().getProperty("VideoRecordingPAR"), 3);
		parPanel.add(par);

		JPanel yuvPanel = new JPanel();
		optionsPanel.add(yuvPanel);

		useY420pColorSpace = new JCheckBox("Use YUV420p Color Space (Better Compatibility, Lossy Colors)", Boolean.parseBoolean(Emulicious.getProperties().getProperty("VideoRecordingUseYUV420pColorSpace")));
		yuvPanel.add(useY420pColorSpace);

		JPanel encodingPresetPanel = new JPanel();
		encodingPresetPanel.add(new JLabel("Encoding Preset: "));
		optionsPanel.add(encodingPresetPanel);

		encodingPreset = new JComboBox<String>(new String[] {
							"ultrafast", "superfast", "veryfast",
							"faster", "fast","medium",
							"slow", "slower", "veryslow" });

		// An unstored preset shows the settings' default, medium; an unknown one leaves the first entry.
		encodingPreset.setSelectedItem(Emulicious.getProperties().getProperty("VideoRecordingEncodingPreset"));
		encodingPresetPanel.add(encodingPreset);

		JPanel crfPanel = new JPanel();
		crfPanel.add(new JLabel("Constant Rate Factor: "));
		optionsPanel.add(crfPanel);

		// 52 entries let index i show CRF i; the loop fills plain numbers from 1 upward, and seven
		// entries, including 0, are then given quality labels.
		String[] crfValues = new String[52];

		for (int i = 1; i < crfValues.length; i++) {
			crfValues[i] = Integer.toString(i);
		}

		crfValues[0] = "0 (Lossless, Low Compatibility)";
		crfValues[17] = "17 (Visually Lossless)";
		crfValues[23] = "23 (High Quality)";
		crfValues[29] = "29 (Medium Quality)";
		crfValues[35] = "35 (Low Quality)";
		crfValues[41] = "41 (Very Low Quality)";
		crfValues[51] = "51 (Lowest Quality)";

		crf = new JComboBox<String>(crfValues);

		// Defaults to 17; a stored value outside 0 to 51 makes setSelectedIndex throw.
		crf.setSelectedIndex(Emulicious.getProperties().getInt("VideoRecordingCRF", 17));
		crfPanel.add(crf);

		JPanel audioCodecPanel = new JPanel();
		audioCodecPanel.add(new JLabel("Audio Codec: "));
		optionsPanel.add(audioCodecPanel);

		audioCodec = new JComboBox<String>(new String[] { "flac", "aac" });
		// An unstored codec shows the settings' default, aac; an unknown one leaves flac, the first entry.
		audioCodec.setSelectedItem(Emulicious.getProperties().getProperty("VideoRecordingAudioCodec"));
		audioCodecPanel.add(audioCodec);
		
		JPanel threadsPanel = new JPanel();
		threadsPanel.add(new JLabel("Number of threads to use for encoding (Leave blank for optimal speed): "));
		optionsPanel.add(threadsPanel);
		
		threads = new JTextField(Emulicious.getProperties().getProperty("VideoRecordingThreads"), 3);
		threadsPanel.add(threads);
		
		add(optionsPanel, BorderLayout.CENTER);
		
		JPanel bottomButtonsPanel = new JPanel();
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Emulicious.getProperties().setProperty("FFMPEGPath", ffmpegPath.getText());
				Emulicious.getProperties().setProperty("VideoRecordingsDir", recordingsPath.getText());

				Emulicious.getProperties().setProperty("VideoRecordingRecordingCompression", Integer.toString(recordingCompression.getSelectedIndex()));
				// Converts the index back to the factor, so index 2 is saved as 3.
				Emulicious.getProperties().setProperty("VideoRecordingScale", Integer.toString(scale.getSelectedIndex() + 1));
				Emulicious.getProperties().setProperty("VideoRecordingCropBorders", Boolean.toString(cropBorders.isSelected()));
				Emulicious.getProperties().setProperty("VideoRecordingThreads", threads.getText());
				Emulicious.getProperties().setProperty("VideoRecordingPAR", par.getText());
				Emulicious.getProperties().setProperty("VideoRecordingEncodingPreset", encodingPreset.getSelectedItem().toString());
				Emulicious.getProperties().setProperty("VideoRecordingUseYUV420pColorSpace", Boolean.toString(useY420pColorSpace.isSelected()));
				// Saves the index and not the label, so 17 (Visually Lossless) is saved as 17;
				// with nothing selected, 17 is saved.
				Emulicious.getProperties().setProperty("VideoRecordingCRF", Integer.toString((crf.getSelectedIndex() < 0) ? 17 : crf.getSelectedIndex()));
				Emulicious.getProperties().setProperty("VideoRecordingAudioCodec", audioCodec.getSelectedItem().toString());

				// Only this path writes the properties; dispose also ends the modal wait in the
				// constructor.
				thisOne.dispose();
			}
		});
		// Enter fires OK through the default button.
		getRootPane().setDefaultButton(okButton);
		bottomButtonsPanel.add(okButton);
		
		AbstractAction cancel = new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent e) {
				thisOne.dispose();
			}	
		};
		
		JButton cancelButton = new JButton(cancel);
		bottomButtonsPanel.add(cancelButton);
		
		// On macOS, opening the dialog shows a zero-size, undecorated modal child; its dispose is
		// queued with invokeLater and runs inside the nested event loop that setVisible(true)
		// starts, so the child closes at once.
		if ("Mac OS X".equals(System.getProperty("os.name"))) {
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					final JDialog dummyDialog = new JDialog(thisOne, true);
					dummyDialog.setUndecorated(true);
					dummyDialog.setSize(0, 0);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() {
							dummyDialog.dispose();
						}
					});
					dummyDialog.setVisible(true);
				}
			});
		}

		// Escape runs the same Cancel action as the button while focus is anywhere inside the
		// dialog.
		this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		this.getRootPane().getActionMap().put("Cancel", cancelButton.getAction());
		
		add(bottomButtonsPanel, BorderLayout.SOUTH);
		
		// Closing the window also disposes the dialog without saving.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		this.pack();
		this.setLocationRelativeTo(parent);
		// Blocks here until the dialog is disposed, because it is modal.
		this.setVisible(true);
	}
	
	/**
	 * Opens in the parent of the typed folder with that folder's name preselected and accepts
	 * folders only; approving updates only the text field.
	 */
	void showFolderFileChooser(Component anchor)
	{
		File recordingsFolder = new File(recordingsPath.getText());
		JFileChooser audioOutputPathChooser = new JFileChooser(recordingsFolder.getParentFile());
		audioOutputPathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		audioOutputPathChooser.setDialogTitle("Save Sound Recordings To...");
		audioOutputPathChooser.setSelectedFile(new File(new File(recordingsPath.getText()).getName()));
		
		if (audioOutputPathChooser.showSaveDialog(anchor) == JFileChooser.APPROVE_OPTION) {
			recordingsPath.setText(audioOutputPathChooser.getSelectedFile().getPath());
		}
	}

	void showFFMPEGFileChooser(Component anchor)
	{
		// Starts in the folder of the stored FFMPEGPath when that file exists, not in the folder
		// of the typed text; a save dialog is used, so a name that is not yet present can still be
		// entered.
		JFileChooser FFMPEGPathChooser = new JFileChooser();

		if (Emulicious.getProperties().containsKey("FFMPEGPath")) {
			File ffmpegFile = new File(Emulicious.getProperties().getProperty("FFMPEGPath"));
			if (ffmpegFile.exists()) {
				FFMPEGPathChooser.setCurrentDirectory(ffmpegFile.getParentFile());
			}
		}

		FFMPEGPathChooser.setDialogTitle("Select the FFMPEG executable...");
		FFMPEGPathChooser.setSelectedFile(new File(new File(ffmpegPath.getText()).getName()));

		if (FFMPEGPathChooser.showSaveDialog(anchor) == JFileChooser.APPROVE_OPTION) {
			ffmpegPath.setText(FFMPEGPathChooser.getSelectedFile().getPath());
		}
	}
}
