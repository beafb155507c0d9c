/*
 * Shows a single tilemap viewer window that draws the current tilemap through the static renderer
 * and describes one entry in an info panel below it: its address, tile number, attributes and
 * traced sources. The one live instance sits in `viewer`, and the static `open`, `close`,
 * `refresh` and `stealContentPane` methods all work on it. `refresh` pulls tilemap data and VRAM
 * trace sources, renders into `viewerWindow`, then rewrites the labels. Mouse hover and press turn
 * pixel positions into entry indices, update the labels and pass the entry's tile to `TileViewer`.
 * A 50 ms timer repeats `refresh` while Auto Refresh is checked, and window geometry and settings
 * persist in the Emulicious properties.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.TilemapRenderer;
import output.ViewerCache;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class TilemapViewer {
	
	/**
	 * Shared by every instance and set through `setTilemapRenderer`; the constructor,
	 * `updateInfoPanel`, `refresh` and the mouse handlers dereference it unchecked, so it must be
	 * set before a viewer is built or refreshed.
	 */
	static TilemapRenderer tilemapRenderer;
	
	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	
	final Window owner;
	/**
	 * Chosen once in the constructor; `setTitle`, `setJMenuBar` and `getContentPane` branch on its
	 * runtime type because `Window` itself has none of those methods.
	 */
	final Window window; // Either a JFrame or JDialog

	private final ViewerWindow viewerWindow = new ViewerWindow();

	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	private final JComboBox<String> baseAddressSelection;
	private final JComboBox<String> tileBaseAddressSelection;
	private final JLabel displayOnMode = new JLabel();
	private final JLabel scrollHscrollV = new JLabel();
	private final JCheckBox autoPalette = new JCheckBox("Auto Palette", true);
	/**
	 * The text must start with the decimal entry index followed by a space, because `getIndex`
	 * parses that prefix back; clicking opens the VRAM memory editor at that entry's address under
	 * the selected base address.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {
		@Override
		protected boolean canClick(int button) {
			return true;
		}
		@Override
		protected void indexClicked(int button) {
			Emulicious.openMemoryEditorVRAM(
				tilemapRenderer.getVRAMAddressOfTilemapEntry(
					TilemapViewer.this.getIndex(),
					getSelectedBaseAddress(),
					TilemapViewer.this.viewerCache
				)
			);
		}
	};
	private final JLabel tile = new JLabel();
	private final JPanel tileIndex = new JPanel(new BorderLayout());
	private final JLabel attributes = new JLabel();
	private final JPanel tileAttributes = new JPanel(new BorderLayout());
	/**
	 * Show the memory tracer source recorded for the VRAM address of the entry and of its
	 * attributes, or 0 when none is known.
	 */
	private final MemoryTracerWindow.SourceLabel sourceTile = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceAttributes = MemoryTracerWindow.createSourceLabel();
	JPanel west;
	JPanel east;
	/**
	 * Last tilemap size seen by a mouse handler; it stays null until the first hover or press, and
	 * `mouseExited` passes it on, so `updateLabels` skips the entry details until then.
	 */
	Dimension dimension;
	/**
	 * Entry last clicked inside the tilemap; the labels fall back to it whenever the pointer
	 * leaves the map.
	 */
	int selectedIndex;
	private int scrollH = 0;
	private boolean displayOn = false;
	
	String[] baseAddressNames;
	String[] tileBaseAddressNames;
	/**
	 * Buffer returned by the renderer and handed back to it on the next refresh so it can be
	 * reused; `updateLabels` bounds the index against its length.
	 */
	int[] tilemapData;
	/**
	 * Trace sources indexed by VRAM address; `updateLabels` looks up entry and attribute addresses
	 * in it.
	 */
	private long[] sources;
	private String modeName;
	private final ViewerCache viewerCache = new ViewerCache();
	
	/**
	 * The single live instance, null once `close` has run; `isOpen`, `refresh` and the timer
	 * helpers all test it.
	 */
	private static TilemapViewer viewer;
	
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		// Counts consecutive failed refreshes: the first is printed and swallowed; the second
		// unchecks Auto Refresh, whose listener stops the timer, and rethrows. A successful
		// refresh resets it to 0.
		private int exceptionCounter;
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				refresh();
				exceptionCounter = 0;
			} catch (RuntimeException e2) {
				exceptionCounter++;
				if(exceptionCounter>=2) {
					autoRefresh.setSelected(false);
					throw e2;
				} else {
					e2.printStackTrace();
				}
			}
		}
	});
	private final BaseAddressSelectionModel baseAddressSelectionModel;
	
	/**
	 * Builds the whole window: viewer area in the centre, a two-column info grid below, and the
	 * View menu. It then sizes and places the window from saved properties.
	 */
	private TilemapViewer(Window owner, boolean useFrame) {
		this.window = useFrame ? new JFrame() : new JDialog();
		this.owner = owner;
		setTitle(Emulicious.TITLE + " - Tilemap Viewer");
		window.setIconImages(owner.getIconImages());
		JPanel panel = new JPanel(new BorderLayout());
		
		west = new JPanel(new GridLayout(7, 1));
		panel.add(west, BorderLayout.WEST);
		east = new JPanel(new GridLayout(7, 1));
		panel.add(east, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// The selection model's field initializer reads element 0 of this array, so the array must
		// be assigned before the model is constructed.
		baseAddressNames = tilemapRenderer.getBaseAddressNames();
		baseAddressSelection = new JComboBox<String>(baseAddressSelectionModel = new BaseAddressSelectionModel());
		tileBaseAddressNames = tilemapRenderer.getTileBaseAddressNames();
		tileBaseAddressSelection = new JComboBox<String>(tileBaseAddressNames);
		window.setLayout(new BorderLayout());

		JPanel viewerPanel = new JPanel(new BorderLayout());
		viewerPanel.add(viewerWindow, BorderLayout.CENTER);
		viewerPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		JPanel sourceTilePanel = new JPanel(new BorderLayout());
		sourceTilePanel.add(new JLabel(" | Source: "), BorderLayout.WEST);
		sourceTilePanel.add(sourceTile);
		tileIndex.add(tile, BorderLayout.WEST);
		tileIndex.add(sourceTilePanel, BorderLayout.CENTER);
		
		JPanel sourceAttributesPanel = new JPanel(new BorderLayout());
		sourceAttributesPanel.add(new JLabel(" | Source: "), BorderLayout.WEST);
		sourceAttributesPanel.add(sourceAttributes);
		tileAttributes.add(attributes, BorderLayout.WEST);
		tileAttributes.add(sourceAttributesPanel, BorderLayout.CENTER);
		// Needs both combo boxes to exist already; it re-reads the name arrays and fills the two
		// grid columns.
		updateInfoPanel();
		
		window.add(viewerPanel, BorderLayout.CENTER);
		window.add(panel, BorderLayout.SOUTH);
		
		viewerWindow.setBackground(window.getBackground());
		viewerWindow.setIntegerScaling(Boolean.parseBoolean(
			Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling")
		));
		
		// Hover only previews an entry; unlike a press, it does not change `selectedIndex`.
		viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Dimension d = tilemapRenderer.getTilemapDimension(isShowGrid());
				int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
				int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
				int x = viewerWindow.toScreenX(e.getX());
				int y = viewerWindow.toScreenY(e.getY());
				if(x >= 0 && x < d.width && y >= 0 && y < d.height) {
					// Columns are ceil(width / tileWidth), computed as (width-1)/tileWidth+1. For
					// example, width 256 with 8-pixel tiles gives 32 columns, so pixel (20, 17) is
					// row 2, column 2, index 2*32+2 = 66.
					int index = (y / tileHeight)*((d.width - 1)/ tileWidth + 1)+ x / tileWidth;
					// Snaps the rectangle to the tile's top-left corner; with the grid shown it is
					// one pixel narrower and shorter so it leaves out the grid line.
					viewerWindow.setHighlightCursor(
						x - x % tileWidth, y - y % tileHeight, tileWidth-(isShowGrid() ? 1 : 0), tileHeight-(isShowGrid() ? 1 : 0)
					);
					updateLabels(index, d);
					viewerWindow.setCursor(HAND_CURSOR);
					dimension = d;
					TileViewer.setHighlightedTile(
						tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache)
					);
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					// Outside the map the labels go back to the clicked entry and the tile
					// highlight is cleared with -1.
					updateLabels(selectedIndex, d);
					TileViewer.setHighlightedTile(-1);
				}
			}
		});

		viewerWindow.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				Dimension d = tilemapRenderer.getTilemapDimension(isShowGrid());
				int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
				int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
				int x = viewerWindow.toScreenX(e.getX());
				int y = viewerWindow.toScreenY(e.getY());
				if(x >= 0 && x < d.width && y >= 0 && y < d.height) {
					// Uses the same index mapping as hover, so the hovered and the clicked entry
					// always agree.
					int index = (y / tileHeight)*((d.width - 1)/ tileWidth + 1)+ x / tileWidth;
					viewerWindow.setSelectionCursor(
						x - x % tileWidth, y - y % tileHeight, tileWidth-(isShowGrid() ? 1 : 0), tileHeight-(isShowGrid() ? 1 : 0)
					);
					updateLabels(index, d);
					viewerWindow.setCursor(HAND_CURSOR);
					selectedIndex = index;
					dimension = d;
					TileViewer.setSelectedTile(
						tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache)
					);
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					updateLabels(selectedIndex, d);
					// A press outside the map clears the `TileViewer` selection but keeps
					// `selectedIndex`, so the labels still describe the old entry.
					TileViewer.setSelectedTile(-1);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				viewerWindow.setCursor(DEFAULT_CURSOR);
				viewerWindow.hideHighlightCursor();
				updateLabels(selectedIndex, dimension);
				TileViewer.setHighlightedTile(-1);
			}
			
		});
		
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Only stops polling here; geometry and settings are saved in `close`.
				refreshTimer.stop();
			}
		});
		
		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(((JCheckBox) e.getSource()).isSelected()) {
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});
		// A missing property parses as false, and selecting the box fires the listener above,
		// which starts the timer.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty(
			"AutoRefresh" + getClass().getSimpleName()
		)));
		
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
	    bar.add(makeMenuView());
	    
	    if(tilemapRenderer!=null) {
	    	viewerWindow.setDimensions(tilemapRenderer.getTilemapDimension(isShowGrid()));
	    }
	    // The window is packed at scale 1 and that size becomes the minimum, so the info panel can
	    // never be squeezed below its natural size.
	    viewerWindow.setScale(1);
		window.pack();
	    window.setMinimumSize(window.getSize());

		// Saved geometry is applied only while no visible instance is held in `viewer`.
		if(viewer==null || !viewer.isVisible()) {
		    try {
		    	window.setSize(
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height")
		    	);
		    } catch(NumberFormatException e) {
		    	// When the saved width or height can't be read as an int, the window falls back to
		    	// a 1.5x view and a fresh pack.
		    	viewerWindow.setScale(1.5f);
		    	window.pack();
		    }
		    try {
		    	window.setLocation(
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
		    		Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y")
		    	);
		    } catch(NumberFormatException e) {
		    	window.setLocationRelativeTo(owner);
		    }
		}

	    // Check x,y is actually onscreen
		if(ScreenUtilities.getScreenAt(getX(), getY())==null) {
			// A saved position on no current screen is replaced by centring on the owner.
			window.setLocationRelativeTo(owner);
		}
	}
	
	/**
	 * Rebuilds both grid columns row by row; each west label must be added together with its east
	 * component, or the two columns fall out of line.
	 */
	private void updateInfoPanel() {
	    // Gather all information & set layouts
		updateBaseAddressNames();
		west.removeAll();
		east.removeAll();
		int gridRows = 7; // 6 default + 1 for auto palette
		// Extra rows appear only when the renderer has tile base addresses or tilemap attributes,
		// matching the conditional adds below.
		if(tileBaseAddressNames.length > 0) gridRows++;
		if(tilemapRenderer.hasTilemapAttributes()) gridRows++;
		((GridLayout)west.getLayout()).setRows(gridRows);
		((GridLayout)east.getLayout()).setRows(gridRows);
		west.add(new JLabel("Base Address: "));
		east.add(baseAddressSelection);
		if(tileBaseAddressNames.length > 0) {
			west.add(new JLabel("Tile Base Address: "));
			east.add(tileBaseAddressSelection);
		}
		// The empty label fills the west cell so the Auto Palette box stays on its own row.
		west.add(new JLabel());
		east.add(autoPalette);
		west.add(new JLabel("Display / Mode: "));
		east.add(displayOnMode);
		west.add(new JLabel("Horiz. / Vert. scroll: "));
		east.add(scrollHscrollV);
		west.add(new JLabel("Index: "));
		east.add(index);
		west.add(new JLabel("Tile Index: "));
		east.add(tileIndex);
		if(tilemapRenderer.hasTilemapAttributes()) {
			west.add(new JLabel("Attributes: "));
			east.add(tileAttributes);
		}
		west.add(autoRefresh);
		// A new Refresh button is created on each rebuild, because `removeAll` dropped the
		// previous one.
		east.add(createRefreshButton());
	}

	private void setTitle(String title) {
		if(window instanceof JFrame) {
			((JFrame)window).setTitle(title);
		} else if(window instanceof JDialog) {
			((JDialog)window).setTitle(title);
		}
	}

	private Container getContentPane() {
		// Returns null for any window type without a root pane; `stealContentPane` takes the pane
		// from this.
		return (window instanceof RootPaneContainer) ? ((RootPaneContainer)window).getContentPane() : null;
	}
	
	private void setJMenuBar(JMenuBar bar) {
		if(window instanceof JFrame) {
			((JFrame)window).setJMenuBar(bar);
		} else if(window instanceof JDialog) {
			((JDialog)window).setJMenuBar(bar);
		}
	}
	
	void dispose() {
		window.dispose();
	}
	
	int getX() {
		return window.getX();
	}

	int getY() {
		return window.getY();
	}

	int getWidth() {
		return window.getWidth();
	}

	int getHeight() {
		return window.getHeight();
	}

	boolean isShowing() {
		return window.isShowing();
	}

	boolean isVisible() {
		return window.isVisible();
	}
	
	void setVisible(boolean visible) {
		window.setVisible(visible);
	}
	
	private JMenu makeMenuView() {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
	    
	    final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", viewerWindow.isIntegerScaling());
	    menuItemIntegerScaling.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}
		});
	    menu.add(menuItemIntegerScaling);

	    final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
	    menuItemShowGrid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only writes the property; `isShowGrid` reads it again on every call, so the
				// change shows on the next refresh or mouse move.
				Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(menuItemShowGrid.isSelected()));
			}
		});
	    menu.add(menuItemShowGrid);

	    menu.addSeparator();
	    
	    JMenuItem combineItem = new JMenuItem("Combine Video Viewers");
	    combineItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hands the Tilemap tab over to the combined video viewer.
				VideoViewer.open(owner, "Tilemap", false);
			}
		});
	    menu.add(combineItem);

		return menu;
	}
	
	/**
	 * Uses the renderer's own choice of whether the mode name changes per entry; `refresh` calls
	 * the three-argument form with true so the mode name is always refreshed there.
	 */
	void updateLabels(int index, Dimension d) {
		updateLabels(index, tilemapRenderer.isModeNameDependsOnIndex(), d);
	}
	
	void updateLabels(int index, boolean modeNameDependsOnIndex, Dimension d) {
		// Entry details are updated only when a size is known and the index lies within the data;
		// otherwise only the display and scroll labels are rewritten, from the last stored values.
		if(d!=null && tilemapData!=null && index < tilemapData.length) {
			displayOn = tilemapRenderer.isDisplayOn(index);
			scrollH = tilemapRenderer.getHorizontalScroll(index);
			if(modeNameDependsOnIndex) {
				modeName = tilemapRenderer.getModeName(index);
			}
			int address = tilemapRenderer.getVRAMAddressOfTilemapEntry(index, getSelectedBaseAddress(), viewerCache);
			int addressAttributes = tilemapRenderer.getVRAMAddressOfTilemapEntryAttributes(index, getSelectedBaseAddress(), viewerCache);
			int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
			String cpuAddress = tilemapRenderer.getCPUAddressOfTilemapEntry(index, getSelectedBaseAddress(), viewerCache);
			// Same ceiling as in the mouse handlers. For example, index 66 with 32 columns shows
			// row 2, column 2.
			int columns = (d.width - 1)/ tileWidth + 1;
			// A CPU-side address string from the renderer is preferred; without one, the 4-digit
			// hex VRAM address is shown.
			if(cpuAddress != null) {
				this.index.setText(String.format(
					"%d ($%X) @ VRAM %s | row: %d | column: %d",
					index, index,
					cpuAddress, index/columns, index%columns
				));
			} else {
				this.index.setText(String.format(
					"%d ($%X) @ VRAM %04X | row: %d | column: %d",
					index, index,
					address, index/columns, index%columns
				));
			}
			int tileIndex = tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache);
			int tileAddress = tilemapRenderer.getTileVRAMaddress(tileIndex);
			String tileCPUaddress = tilemapRenderer.getTileCPUaddress(tileIndex);
			if(tileCPUaddress != null) {
				// The hex part shows only the low byte while the decimal part shows the full tile
				// number; for example, tile 300 reads "300 ($2C)".
				this.tile.setText(String.format("%d ($%X) @ VRAM %s", tileIndex, tileIndex&0xFF, tileCPUaddress));
			} else {
				this.tile.setText(String.format("%d ($%X) @ VRAM %04X", tileIndex, tileIndex&0xFF, tileAddress));
			}
			this.attributes.setText(tilemapRenderer.getTilemapEntryAttributes(index, tilemapData));
			// Addresses beyond the trace array, or no trace array at all, show source 0.
			if(sources!=null && address < sources.length) {
				sourceTile.setSource(sources[address]);
			} else {
				sourceTile.setSource(0L);
			}
			if(sources!=null && addressAttributes < sources.length) {
				sourceAttributes.setSource(sources[addressAttributes]);
			} else {
				sourceAttributes.setSource(0L);
			}
		}
		(displayOnMode).setText((displayOn?"on":"off") + (modeName != null ? " / " + modeName : ""));
		(scrollHscrollV).setText(String.format(
			"$%02X / $%02X | %d / %d",
			scrollH, tilemapRenderer.getVerticalScroll(),
			scrollH, tilemapRenderer.getVerticalScroll()
		));
	}
	
	/**
	 * Keeps the selected base address index when it is still in range and otherwise falls back to
	 * 0; an index of -1 is below any count and is passed back unchanged. The tile base combo gets
	 * a whole new model, so its earlier selection is not kept.
	 */
	private void updateBaseAddressNames() {
		int index = baseAddressSelection.getSelectedIndex();
		baseAddressNames = tilemapRenderer.getBaseAddressNames();
		// Makes the combo re-read size and elements from the array that was just replaced.
		baseAddressSelectionModel.fireBaseAddressesChanged();
		if(index < baseAddressSelection.getItemCount()) {
			baseAddressSelection.setSelectedIndex(index);
		} else {
			baseAddressSelection.setSelectedIndex(0);
		}
		tileBaseAddressNames = tilemapRenderer.getTileBaseAddressNames();
		tileBaseAddressSelection.setModel(new DefaultComboBoxModel<String>(tileBaseAddressNames));
	}
	
	/**
	 * The combo index itself is the base address selector passed to the renderer.
	 */
	int getSelectedBaseAddress() {
		return baseAddressSelection.getSelectedIndex();
	}
	
	int getSelectedTileBaseAddress() {
		return tileBaseAddressSelection.getSelectedIndex();
	}
	
	private JButton createRefreshButton() {
		// Takes the checkbox's preferred size so the button matches the Auto Refresh cell next to
		// it.
		JButton refresh = new JButton("Refresh") {
			@Override
			public Dimension getPreferredSize() {
				return autoRefresh.getPreferredSize();
			}
		};
		refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		return refresh;
	}
	
	/**
	 * Reads the index back from the label text up to its first space; the initial text "0 ($0)"
	 * gives 0.
	 */
	int getIndex() {
		// Parse index
		return Integer.parseInt(
			index.getText().substring(0, index.getText().indexOf(' '))
		);
	}
	
	static void setShowGrid(boolean showGrid) {
		Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(showGrid));
	}
	
	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerShowGrid"));
	}
	
	/**
	 * Does nothing, not even saving the property, while no viewer exists.
	 */
	static void setIntegerScaling(boolean integerScaling) {
		if(viewer != null) {
			viewer.viewerWindow.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("TilemapViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}
	
	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling"));
	}
	
	public static boolean isOpen() {
		if(viewer != null && viewer.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In combined mode the call goes to `VideoViewer`. Otherwise a new viewer is always shown,
	 * while `openInBackground` only keeps an existing one hidden. The refresh is queued with
	 * `invokeLater` because `refresh` does nothing until the view is showing.
	 */
	public static void open(Window owner, boolean openInBackground) {
		if(VideoViewer.isCombined()) {
			VideoViewer.open(owner, "Tilemap", openInBackground);
		} else {
			if(viewer == null) {
				viewer = new TilemapViewer(owner, Emulicious.isUseFrames());
				viewer.setVisible(true);
			} else {
				if(!openInBackground) viewer.setVisible(true);
			}
			if(viewer.isShowing() && viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * Builds a dialog instance if needed, takes its content pane and disposes the dialog. `viewer`
	 * still points to the instance, so its timer and `refresh` keep driving the pane wherever it
	 * is placed next; `refresh` checks `viewerWindow`, not `window`, for showing.
	 */
	static Container stealContentPane(Window owner) {
		if(viewer == null) {
			viewer = new TilemapViewer(owner, false);
		}
		if(viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		Container contentPane = viewer.getContentPane();
		viewer.dispose();
    	return contentPane;
	}
	
	/**
	 * Lets other code pause or resume polling without reaching into the instance.
	 */
	static void stopRefreshTimer() {
		if(viewer!=null) {
			viewer.refreshTimer.stop();
		}
	}
	
	static void restartRefreshTimer() {
		if(viewer!=null && viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
	}

	/**
	 * The grid rows depend on the renderer's capabilities, so an open viewer rebuilds its info
	 * panel on every non-null change.
	 */
	public static void setTilemapRenderer(TilemapRenderer tilemapRenderer) {
		TilemapViewer.tilemapRenderer = tilemapRenderer;
		if(tilemapRenderer!=null && viewer!=null) {
			viewer.updateInfoPanel();
		}
	}
	
	public static void close() {
		if(viewer!=null) {
			// Saves visibility, position and size under keys built from the class name; the
			// constructor reads the size and position keys back.
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible()+"");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX()+"");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY()+"");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth()+"");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight()+"");
			// A checked box removes the key and an unchecked one stores "false"; either way the
			// constructor parses the result as false.
			if(viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false); // trigger listener, so that further refresh calls no longer do anything
			viewer.dispose();
			viewer = null;
		}
	}

	/**
	 * Does nothing unless a viewer exists and its view is on screen, so hidden windows cost
	 * nothing to poll.
	 */
	static void refresh() {
		if(viewer!=null && viewer.viewerWindow.isShowing()) {
			// Compares array identity, not contents; names are reloaded only when the renderer
			// hands out a different array object.
			if(tilemapRenderer.getBaseAddressNames() != viewer.baseAddressNames) {
				viewer.updateBaseAddressNames();
			}
			viewer.tilemapData = tilemapRenderer.getTilemapData(viewer.getSelectedBaseAddress(), viewer.tilemapData, viewer.viewerCache);
			viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);
			Dimension d = tilemapRenderer.getTilemapDimension(isShowGrid());
			viewer.viewerWindow.setDimensions(d);
			// Clears to gray first so areas the renderer leaves undrawn do not keep stale pixels.
			viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);
			tilemapRenderer.renderTilemap(
				viewer.viewerWindow, viewer.getSelectedBaseAddress(), viewer.getSelectedTileBaseAddress(),
				TilemapViewer.isShowGrid(), viewer.autoPalette.isSelected(), viewer.viewerCache
			);
			viewer.viewerWindow.repaint();
			// Refreshes the labels for whichever entry the index label currently shows.
			viewer.updateLabels(viewer.getIndex(), true, d);
		}
	}
	
	/**
	 * Reads the outer `baseAddressNames` directly, so replacing that array and calling
	 * `fireBaseAddressesChanged` is enough to update the combo. The selected item is kept apart
	 * from the list and is not checked against it.
	 */
	class BaseAddressSelectionModel extends AbstractListModel<String> implements ComboBoxModel<String> {
		
		/**
		 * Runs when the model is created, so the names array must already be set and have at least
		 * one entry.
		 */
		private Object selectedItem = getElementAt(0);

		@Override
		public int getSize() {
			return baseAddressNames.length;
		}

		@Override
		public String getElementAt(int index) {
			return baseAddressNames[index];
		}
		
		public void fireBaseAddressesChanged() {
			// Reports the whole range from 0 to the current size as changed, so the combo reloads
			// every element.
			this.fireContentsChanged(this, 0, getSize());
		}

		@Override
		public void setSelectedItem(Object anItem) {
			selectedItem = anItem;
		}

		@Override
		public Object getSelectedItem() {
			return selectedItem;
		}
		
	}
	
}
