/*
 * Base class for a cartridge that holds a ROM image as an int array of byte values and leaves
 * banking, SRAM access and saving to subclasses. The loading constructor reads the image from a
 * zip entry, a classpath resource or a plain file. It derives the save-file name from that path
 * and can apply an IPS patch. Shared helpers pad short images, compute checksums, locate the save
 * file and keep the listener snapshot that fireNonStandardAddressWrite iterates. eject, or the
 * optional shutdown hook, calls shutdown.
 */
package components.cartridge;

import cheats.CheatHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import patching.IPS;

import util.io.IOUtilities;

public abstract class Cartridge {

	protected static final long WRITE_TO_FILE_THROTTLE = 5000;

	/**
	 * One element per ROM byte, each 0 to 255; applyPatch may replace the whole array.
	 */
	protected int[] rom;

	private Thread shutdownHook;

	/**
	 * Save-file path fixed at construction; null when built from an array.
	 */
	protected final String ramFilename;

	protected CheatHandler cheatHandler;

	private File ramFolder;

	// support for event listeners

	private final LinkedList<CartridgeEventListener> listenerList =
			new LinkedList<CartridgeEventListener>();

	/**
	 * Snapshot of listenerList, rebuilt on every change, so firing an event iterates a fixed
	 * array.
	 */
	private CartridgeEventListener[] listeners = new CartridgeEventListener[0];

	protected Cartridge(final int[] rom) {

		this.rom = rom;
		ramFilename = null;
	}

	protected Cartridge(final String iosystemPath, final IPS ips)
			throws IOException {

		final byte[] romData;
		
		final InputStream is;

		ZipFile zipFile = null;
		// Any path containing ".zip" is split at the last separator into archive and entry;
		// "/games/pack.zip/tetris.gb" reads entry "tetris.gb" and saves to
		// "/games/pack/tetris.sav".
		if (iosystemPath.toLowerCase().contains(".zip")) {
			final int pos = iosystemPath.lastIndexOf(File.separatorChar);
			if (pos < 0) {
				throw new FileNotFoundException(
						"File within zip file is unspecified.");
			}
			final String zipPath = iosystemPath.substring(0, pos);
			final String elemPath = iosystemPath.substring(pos + 1);
			zipFile = new ZipFile(zipPath);
			is = zipFile.getInputStream(zipFile.getEntry(elemPath));
			String ramPath = elemPath;
			int p = ramPath.lastIndexOf('.');
			if (p > 0) {
				ramPath = ramPath.substring(0, p);
			}
			ramFilename = zipPath.substring(0, zipPath.lastIndexOf('.')) + File.separatorChar + ramPath + ".sav";
		} else if (iosystemPath.startsWith("resource:")) {
			// The resource is loaded through the thread's context class loader, and its save name
			// comes from the resource path.
			String resPath = iosystemPath.substring("resource:".length());
			is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(resPath);
			ramFilename = makeRamFilename(resPath);
		} else {
			is = new FileInputStream(new File(iosystemPath));
			ramFilename = makeRamFilename(iosystemPath);
		}
		romData = IOUtilities.toByteArray(is);

		// The archive is closed only after the entry has been read in full.
		if (zipFile != null) {
			zipFile.close();
		}

		this.rom = new int[romData.length];
		for (int i = 0; i < romData.length; i++) {
			// Masking turns signed Java bytes into 0 to 255, so byte -1 becomes 0xff.
			this.rom[i] = romData[i] & 0xff;
		}
		
		if (ips != null) {
			// Not in place, so the field takes the array the patch returns, whose length may
			// differ.
			applyPatch(ips, false);
		}
	}

	/**
	 * Ensure the input data has at least the given minimum size. If it need to
	 * be extended to reach the minimum size, the smallest power of two block is
	 * copied over the newly allocated memory until it is large enough or the
	 * entire file did not fit in the remaining memory. If the given minimum
	 * size is less or equal to the actual input data size, the same data array
	 * is returned.
	 * 
	 * @param romData
	 *            rom image data
	 * @return input data array or a new data array with a length of at least
	 *         <code>minimumSize</code>
	 */
	protected static int[] ensureMinimumRomSize(int[] romData,
			int minimumSize) {

		if (romData.length < minimumSize) {

			int[] newRomData = new int[minimumSize];
			Arrays.fill(newRomData, 0xff);

			// s becomes the smallest power of two that is at least the data length, or 1 for empty
			// data.
			int s = 1;
			while (s < romData.length) {
				s <<= 1;
			}
			
			// Copies are placed only at whole multiples of s; length 3 with minimum 8 gives s = 4,
			// copies at 0 and 4, and bytes 3 and 7 stay 0xff.
			for (int i = 0; i + s <= newRomData.length; i += s) {
				System.arraycopy(romData, 0, newRomData, i, romData.length);
			}
			
			romData = newRomData;
		}
		return romData;
	}

	public static final String makeRamFilename(String romFilename) {

		// An extension is stripped only when its dot is past position 0: "game.gb" gives
		// "game.sav", while ".gb" gives ".gb.sav".
		int pos = romFilename.lastIndexOf('.');
		String ramFilename;
		if (pos > 0) {
			ramFilename = romFilename.substring(0, pos);
		} else {
			ramFilename = romFilename;
		}
		ramFilename += ".sav";
		return ramFilename;
	}

	protected File makeRAMfile() {
		File file = new File(ramFilename);
		// An existing file at the derived path is used first; otherwise the same file name inside
		// ramFolder is used, if a folder is set.
		if (file.exists()) {
			return file;
		}

		if (ramFolder != null) {
			return new File(ramFolder, file.getName());
		}
		return file;
	}

	public void setRamFolder(File ramFolder) {

		this.ramFolder = ramFolder;
		// The folder is stored before reading, so makeRAMfile already takes it into account.
		readRAMfromFile();
	}

	public boolean applyPatch(IPS ips, boolean inplace) {

		// apply IPS patch; the data is copied into the current ROM image only
		// if requested and the length is unchanged, otherwise it is replaced
		int[] patchedRom = ips.apply(rom);
		// Copies in place only when the length is unchanged, keeping the current array; the return
		// value is true when rom now refers to the array the patch produced.
		if (inplace && patchedRom.length == rom.length) {
			System.arraycopy(patchedRom, 0, rom, 0, patchedRom.length);
		} else {
			rom = patchedRom;
		}
		return rom == patchedRom;
	}

	public int calcCRC32() {
		CRC32 crc = new CRC32();
		for (int x : rom) {
			// CRC32.update(int) uses only the low eight bits; the 32-bit checksum is cast to int
			// and can be negative.
			crc.update(x);
		}
		return (int) crc.getValue();
	}

	public byte[] calcMD5() {
		MessageDigest messagedigest;
		try {
			messagedigest = MessageDigest.getInstance("MD5");
			for (int x : rom) {
				messagedigest.update((byte) x);
			}
			return messagedigest.digest();
		} catch (NoSuchAlgorithmException e) {
			// Returns null when MD5 is not available.
			e.printStackTrace();
		}
		return null;
	}

	public int[] getRom() {
		// Returns the live array, not a copy, so changes made by callers affect this cartridge.
		return rom;
	}
	
	protected void enableShutdownHook() {
		// The hook is registered at most once; at JVM exit it runs shutdown and swallows any error
		// so that exit continues.
		if (shutdownHook == null) {
			shutdownHook = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						shutdown();
					} catch (Throwable e) {
						
					}
				}
			});
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	public void eject() {

		// Runs shutdown directly before detaching the listeners and the cheat handler.
		shutdown();
		listenerList.clear();
		listeners = new CartridgeEventListener[0];
		cheatHandler = null;

		if (this.shutdownHook != null) {
			try {
				// removeShutdownHook throws IllegalStateException once the JVM is already shutting
				// down; the field is cleared either way.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {

			}
			shutdownHook = null;
		}
	}

	public abstract boolean hasSRAM();

	public abstract int[] getSRAM();

	public abstract void reset();

	public abstract int readByte(int address, int speedMode);

	public abstract void processWrite(int address, int speedMode, int value);

	public abstract boolean isROMaddress(int address);

	public abstract boolean isSRAMaddress(int address);

	public abstract int mapAddress(int address);

	public abstract int mapAddress(int address, int speedMode);

	protected boolean readRAMfromFile() {
		return readRAMfromFile(makeRAMfile());
	}

	public void update(int elapsedCycles) {
	}

	public void setCheatHandler(CheatHandler cheatHandler) {

		this.cheatHandler = cheatHandler;
	}

	// event handling for cartridge

	protected final void fireNonStandardAddressWrite(int address) {

		// Listeners run newest first, because addFirst puts each new one at the head.
		for (CartridgeEventListener cel : listeners) {
			cel.nonStandardAddressWrite(address);
		}
	}

	/**
	 * Subclasses load saved RAM from the given file; the no-argument form passes makeRAMfile.
	 */
	public abstract boolean readRAMfromFile(File file);

	protected abstract void shutdown();

	public abstract int getBank0();

	public abstract int getBank1();

	public abstract int getBank2();

	public abstract int getBank3();

	public abstract int getBank(int address);

	public abstract int getBankSize();

	public abstract boolean isSRAMenabled();

	public abstract int getSRAMbank();

	public abstract void setBank0(int bank0);

	public abstract void setBank1(int bank1);

	public abstract void setBank2(int bank2);

	public abstract void setBank3(int bank3);

	public abstract void setBank(int address, int bank);

	public abstract void setSRAMenabled(boolean enabled);

	public abstract void setSRAMbank(int sramBank);

	// listener methods

	public final void addCartridgeEventListener(
			CartridgeEventListener listener) {

		// A listener equal to one already present is ignored.
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			listeners =
				listenerList.toArray(new CartridgeEventListener[listenerList
						.size()]);
		}
	}

	public final void removeCartridgeEventListener(
			CartridgeEventListener listener) {
		// The array is rebuilt only when a listener was actually removed.
		if (listenerList.remove(listener)) {
			listeners =
					listenerList.toArray(new CartridgeEventListener[listenerList
							.size()]);
		}
	}
}
