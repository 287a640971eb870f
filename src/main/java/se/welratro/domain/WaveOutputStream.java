package se.welratro.domain;

/**
 * Application of VolumeControl and Region to an output sample stream.
 *
 */
public class WaveOutputStream {
	private VolumeControl volumeControl;
	private Region region;
	private byte[] output;
	private WaveFormat regionFormat;
	
	private Wave wave;
	private int multiplier;
	private int divider;
	
	public VolumeControl getVolumeControl() {
		return volumeControl;
	}
	public void setVolumeControl(VolumeControl volumeControl) {
		this.volumeControl = volumeControl;
		// A plain ratio, not VolumeControl's factor. Target 16000 with highest 32000 halves each
		// sample, and LEAVE_AS_IS keeps it at 1/1.
		if(volumeControl.getOption() == VolumeControl.Options.LEAVE_AS_IS) {
			multiplier = 1;
			divider = 1;
		} else {
			multiplier = volumeControl.getTargetVolume();
			divider = volumeControl.getHighestVolume();
		}
	}
	public Region getRegion() {
		return region;
	}
	public void setRegion(Region region) {
		// Caches the wave and its format, so setRegion must come before write and the region must
		// still hold its wave.
		this.region = region;
		this.wave = region.getWave();
		this.regionFormat = wave.getFormat();
	}
	public byte[] getOutput() {
		return output;
	}
	public void setOutput(byte[] output) {
		this.output = output;
	}
	
	/**
	 * write the audio from region to output
	 * @param offset number of samples of region to skip
	 * @param nrSamples number of writable samples in output (always 16 bit stereo)
	 * @return number of written samples.
	 */
	public int write(int offset, int nrSamples) {
		// offset counts from the region start. Region begin 1000, nr 500, offset 100, nrSamples
		// 1024 gives samples 1100 to 1499, so amount is 400. With offset at or past the end,
		// amount is 0 and nothing is written.
		int first = (int)region.getBeginSample() + offset;
		int end = (int)(region.getBeginSample()+region.getNrSamples());
		int amount = end - first;
		if(nrSamples < amount)
			amount = nrSamples;
		if(amount < 0)
			amount = 0;
		// we produce a 32-bit number, surely all of that cannot be used, the highest
		// bits are needed for amplifying the volume.
		if(regionFormat.nrChannels == 1) {
			// duplicate the single input channel to two channels
			for(int i = 0; i < amount; i++) {
				// WARNING: sign extension, wrapping around...
				long scaled = wave.get32BitStereoSample(first + i, 0) * multiplier / divider;
				// Bits 16-23 and 24-31 form the 16-bit little-endian output sample. output is
				// filled from index 0 and must hold 4*amount bytes.
				byte low = (byte)((scaled >> 16) & 0xff);
				output[4*i + 0] = low;
				output[4*i + 2] = low;
				
				byte high = (byte)((scaled >> 24) & 0xff);
				output[4*i + 1] = high;
				output[4*i + 3] = high;
			}
		} else {
			// write the two input channels as normal stereo output
			for(int i = 0; i < amount; i++) {
				long scaled = wave.get32BitStereoSample(first + i, 0) * multiplier / divider;
				byte high = (byte)((scaled >> 16) & 0xff);
				output[4*i + 0] = high;
				high = (byte)((scaled >> 24) & 0xff);
				output[4*i + 1] = high;
				scaled = wave.get32BitStereoSample(first + i, 1) * multiplier / divider;
				high = (byte)((scaled >> 16) & 0xff);
				output[4*i + 2] = high;
				high = (byte)((scaled >> 24) & 0xff);
				output[4*i + 3] = high;
			}
		}
		return amount;
	}
}
