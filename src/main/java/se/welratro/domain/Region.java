/*
 * Marks a span of frames in a Wave by start and count, and measures its loudness. max16BitVolume
 * scans every channel for the largest absolute 16-bit sample and caches it; each setter and
 * changeBeginSample reset that cache. The windowed overload finds the loudest run of frames, and
 * firstNonSilentSample uses the peak to find where sound starts. Equality and hash combine the
 * wave reference with the span.
 */
package se.welratro.domain;

public class Region {
	private Wave wave;
	private long beginSample;
	private long nrSamples;
	/**
	 * -1 means not yet computed. Any value of 0 or more is returned as is on later calls, until the
	 * wave or the span changes.
	 */
	private int cachedMax16BitVolume = -1;
	
	public long getBeginSample() {
		return beginSample;
	}
	public void setBeginSample(long beginSample) {
		this.beginSample = beginSample;
		cachedMax16BitVolume = -1;
	}
	public long getNrSamples() {
		return nrSamples;
	}
	public void setNrSamples(long nrSamples) {
		this.nrSamples = nrSamples;
		cachedMax16BitVolume = -1;
	}
	public Wave getWave() {
		return wave;
	}
	public void setWave(Wave wave) {
		this.wave = wave;
		cachedMax16BitVolume = -1;
	}
	
	public long sizeInBytes() {
		return nrSamples * wave.getFormat().getFrameSize();
	}

	public void changeBeginSample(long amount) {
		beginSample += amount;
		// The end stays fixed: begin 100, count 50, amount 10 gives begin 110, count 40.
		nrSamples -= amount;
		cachedMax16BitVolume = -1;
	}
	
	public int max16BitVolume() {
		if(cachedMax16BitVolume >= 0)
			return cachedMax16BitVolume;
		int max = 0;
		int nrChannels = wave.getFormat().nrChannels;
		for(long i = 0; i < nrSamples; i++) {
			long index = beginSample + i;
			for(int c = 0; c < nrChannels; c++) {
				int vol = Math.abs(wave.get16BitStereoSample((int)index, c));
				if(vol > max)
					max = vol;
			}
		}
		cachedMax16BitVolume = max;
		return max;
	}

	/**
	 * Sums absolute values over all channels in a sliding window of numberOfSamplesPerBin frames.
	 * Each step adds the new frame and subtracts the one that many frames back, and the largest
	 * sum is returned.
	 */
	public long max16BitVolume(int numberOfSamplesPerBin) {
		long max = 0;
		long current = 0;
		int nrChannels = wave.getFormat().nrChannels;
		for(long i = 0; i < numberOfSamplesPerBin && i < nrSamples; i++) {
			long index = beginSample + i;
			for(int c = 0; c < nrChannels; c++) {
				int vol = Math.abs(wave.get16BitStereoSample((int)index, c));
				current += vol;
			}
		}
		max = current;
		for(long i = numberOfSamplesPerBin; i < nrSamples; i++) {
			long index = beginSample + i;
			for(int c = 0; c < nrChannels; c++) {
				int vol = Math.abs(wave.get16BitStereoSample((int)index, c));
				current += vol - Math.abs(wave.get16BitStereoSample((int)index - numberOfSamplesPerBin, c));
			}
			if(current > max)
				max = current;
		}
		return max;
	}

	public long firstNonSilentSample(int peakDenominator, int silenceDenominator) {
		int peakVolume = max16BitVolume();
		// For example peak 20000 with denominators 4 and 100 gives thresholds 5000 and 200.
		int topThreshold = peakVolume / peakDenominator;
		int bottomThreshold = peakVolume / silenceDenominator;
		if(topThreshold <= 0)
			topThreshold = 1; // do not allow zero
		if(bottomThreshold <= 0)
			bottomThreshold = 1;
		
		long size = getNrSamples();
		Wave wave = getWave();
		long begin = getBeginSample();
		long result = 0;
		
		// go to the first volume >= topThreshold
		for(int i = 0; i < size; i++) {
			if(wave.get16BitVolume((int) (begin + i)) >= topThreshold) {
				result = i;
				break;
			}
		}
		// step back while the volume stays at or above bottomThreshold
		if(result < size) {
			// Walks back from the first loud frame while volume stays at or above bottomThreshold.
			// The result is an offset from the region start, and it is 0 when no frame reaches
			// topThreshold.
			for(int i = (int) result - 1; i >= 0 && wave.get16BitVolume((int) (begin + i)) >= bottomThreshold; i--) {
				result = i;
			}
		} else {
			result = 0;
		}
		
		return result;
	}

	public void free() {
		wave = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		Region other = (Region)obj;
		// The wave is compared by reference, not by contents.
		return other.wave == wave && other.beginSample == beginSample && other.nrSamples == nrSamples;
	}
	
	@Override
	public int hashCode() {
		return wave.hashCode() + (int)(1023*beginSample + 69*nrSamples);
	}
}
