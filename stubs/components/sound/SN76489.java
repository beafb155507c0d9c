package components.sound;

import platform.SoundOutput;

/**
 * Stand-in for the SN76489 sound chip: three square channels and a noise channel computed from
 * its registers at the output's sample rate, with each channel's amplitude fired in channel order
 * for every sample and the sum played. It leaves out the Game Gear's stereo register and the
 * chip's exact output curve and filtering.
 */
public class SN76489 extends SoundOutput {

	private static final int CLOCK = 3579545;
	private static final int MAX_AMPLITUDE = 8000;
	private static final String[] CHANNEL_NAMES = {"Square 1", "Square 2", "Square 3", "Noise"};

	private final int[] tone = new int[3];
	private final int[] volume = {15, 15, 15, 15};
	private int noise;
	private int latched;
	private int lfsr = 0x8000;
	private final double[] counter = new double[4];
	private final boolean[] high = new boolean[4];
	private final boolean[] muted = new boolean[4];
	private double cyclesPerSample;
	private double cycles;
	private final State state = new State();

	public class State {

		public int getRegTone(final int channel) {
			return tone[channel];
		}

		public int getRegVolume(final int channel) {
			return volume[channel];
		}

		public int getRegNoise() {
			return noise;
		}
	}

	public SN76489() {
		super(null, 44100, 100, 1);
		buffer = new byte[sampleRate / 5];
		updateCyclesPerSample(100);
	}

	public State getState() {
		return state;
	}

	/**
	 * Writes a byte to the chip's port: a latch byte (bit 7 set) selects a register and sets its
	 * low bits, a data byte sets a tone's high six bits or a volume's or the noise's bits.
	 */
	public void write(final int value) {
		if ((value & 0x80) != 0) {
			latched = value >> 4 & 7;
		}
		final int channel = latched >> 1;
		if ((latched & 1) != 0) {
			volume[channel] = value & 0x0f;
		} else if (channel == 3) {
			noise = value & 7;
			lfsr = 0x8000;
		} else if ((value & 0x80) != 0) {
			tone[channel] = tone[channel] & 0x3f0 | value & 0x0f;
		} else {
			tone[channel] = tone[channel] & 0x0f | (value & 0x3f) << 4;
		}
	}

	/**
	 * Sets register 0 to 7: tone 0, volume 0, tone 1, volume 1, tone 2, volume 2, noise, volume 3.
	 */
	public void setRegister(final int reg, final int value) {
		if (reg == 6) {
			noise = value & 7;
		} else if ((reg & 1) == 0) {
			tone[reg / 2] = value & 0x3ff;
		} else {
			volume[reg / 2] = value & 0x0f;
		}
	}

	/**
	 * Runs the chip for the given CPU cycles, producing the samples that fall into them.
	 */
	public void run(final int cpuCycles) {
		cycles += cpuCycles;
		while (cycles >= cyclesPerSample) {
			cycles -= cyclesPerSample;
			int sum = 0;
			for (int channel = 0; channel < 4; channel++) {
				final int amplitude = step(channel);
				if (!muted[channel]) {
					sum += amplitude;
				}
				fireAmplitude(channel, false, amplitude);
			}
			writeSample16bit(sum);
		}
	}

	private int step(final int channel) {
		final int period = channel < 3 ? tone[channel] : (noise & 3) == 3 ? tone[2] : 0x10 << (noise & 3);
		// The chip's counters tick once every 16 clocks.
		counter[channel] -= cyclesPerSample / 16;
		while (counter[channel] <= 0) {
			counter[channel] += Math.max(period, 1);
			high[channel] = !high[channel];
			if (channel == 3 && high[3]) {
				final int feedback = (noise & 4) != 0 ? lfsr ^ lfsr >> 3 : lfsr;
				lfsr = lfsr >> 1 | (feedback & 1) << 15;
			}
		}
		if (volume[channel] == 15) {
			return 0;
		}
		// Each volume step lowers the output by 2 dB.
		final int amplitude = (int) (MAX_AMPLITUDE * Math.pow(10, -volume[channel] / 10.0));
		return (channel < 3 ? high[channel] : (lfsr & 1) != 0) ? amplitude : -amplitude;
	}

	/**
	 * Plays the samples of the frame.
	 */
	public void frameFinished() {
		play();
	}

	@Override
	public String[] getChannelNames() {
		return CHANNEL_NAMES;
	}

	@Override
	public int[] getChannelMinValues() {
		return new int[] {-MAX_AMPLITUDE, -MAX_AMPLITUDE, -MAX_AMPLITUDE, -MAX_AMPLITUDE};
	}

	@Override
	public int[] getChannelMaxValues() {
		return new int[] {MAX_AMPLITUDE, MAX_AMPLITUDE, MAX_AMPLITUDE, MAX_AMPLITUDE};
	}

	@Override
	public void setChannelMuted(final int channel, final boolean muted) {
		this.muted[channel] = muted;
	}

	@Override
	protected void updateCyclesPerSample(final int throttle) {
		cyclesPerSample = (double) CLOCK * throttle / 100 / sampleRate;
	}
}
