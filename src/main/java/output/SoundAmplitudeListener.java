package output;

/**
 * Receives the amplitude of every channel of a sound output per sample, channel 0 first.
 */
public interface SoundAmplitudeListener {

	public void amplitude(int channel, boolean right, int amplitude);

	public void boundsChanged();
}
