package se.welratro.domain;

/**
 * Describes how a piece of audio should be scaled to the correct volume.
 * 
 * first the highest volume should be obtained by scanning all samples,
 * then set the highestVolume attribute accordingly.
 * Set the desired volume of the sound when written to the WAV.
 *
 */
public class VolumeControl {
	public static enum Options {
		TARGET_VOLUME,
		LEAVE_AS_IS
	};
	private Options option;
	private int highestVolume;
	private int targetVolume;
	/** speeds up calculation, precalculated = 65536 * targetVolume / highestVolume */
	private long factor;
	
	public Options getOption() {
		return option;
	}
	public void setOption(Options option) {
		this.option = option;
	}
	public int getHighestVolume() {
		return highestVolume;
	}
	public void setHighestVolume(int highestVolume) {
		this.highestVolume = highestVolume;
	}
	public int getTargetVolume() {
		return targetVolume;
	}
	public void setTargetVolume(int targetVolume) {
		this.targetVolume = targetVolume;
		// factor uses the current highestVolume, so setHighestVolume must be called first, and 0
		// throws ArithmeticException. Target 16384 with highest 32768 gives factor 32768, which is
		// half volume.
		this.factor = 65536L* targetVolume / highestVolume;
	}
	
	public int get16BitVolume(long sample32) {
		switch(option) {
		case TARGET_VOLUME:
			// factor is 16.16 fixed point. This shift removes the 65536 and vol16 drops 16 more
			// bits, which turns a 32-bit sample into a clamped 16-bit one.
			return vol16(sample32 * factor >> 16);
		case LEAVE_AS_IS:
			return vol16(sample32);
		}
		// Reached only for an option the switch does not handle.
		return 0;
	}

	/**
	 * 
	 * @param divider divides the volume of this control.
	 * @return a volume control with a smaller target volume to be used as lower wave band.
	 */
	public VolumeControl getLowerVolumeControl(int divider) {
		VolumeControl lower = new VolumeControl();
		lower.option = Options.TARGET_VOLUME;
		if(option == Options.LEAVE_AS_IS) {
			// LEAVE_AS_IS counts as factor 65536 (unity), so both branches give factor * 32768 /
			// divider, since 2^31 = 65536 * 32768.
			lower.factor = ((long)Integer.MAX_VALUE + 1) / divider;
		} else {
			// factor is the up-shifted (targetVolume / highestVolume)
			lower.factor = factor * 32768L / divider;
		}
		return lower;
	}
	
	private int vol16(long sample32) {
		long shifted = sample32 >> 16;
		if(shifted > Short.MAX_VALUE)
			return Short.MAX_VALUE;
		if(shifted < Short.MIN_VALUE)
			return Short.MIN_VALUE;
		return (int) shifted;
	}

	public String toString() {
		return option.toString() + ", highestVol "+highestVolume+", target "+targetVolume;
	}
}
