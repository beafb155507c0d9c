package platform;

import javax.swing.JLabel;

/**
 * Shows the sources the memory tracer found.
 */
public class MemoryTracerWindow {

	public static SourceLabel createSourceLabel() {
		return new SourceLabel();
	}

	/**
	 * A source as text: the region and address the value was read from and the PC of the
	 * instruction that read it; a value made by the instruction itself shows the PC alone.
	 */
	public static class SourceLabel extends JLabel {

		public void setSource(long source) {
			MemoryTracer tracer = MemoryTracer.instance;
			// Low 32 bits: the location the value was read from; high 32 bits: the PC. A location
			// of 2 or less prints the PC alone.
			int location = (int) source;
			if (source == 0 || tracer == null) {
				setText("-");
			} else {
				setText((location > 2 ? toString(tracer, location) + " " : "")
						+ "(PC " + toString(tracer, (int) (source >>> 32)) + ")");
			}
		}

		private static String toString(MemoryTracer tracer, int address) {
			// trim drops the space left when either part is empty.
			return (tracer.locationToString(address) + " " + tracer.addressToString(address)).trim();
		}
	}
}
