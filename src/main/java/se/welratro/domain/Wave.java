package se.welratro.domain;

/**
 * Contains an uncompressed PCM area together with its format.
 *
 */
public class Wave {
	private WaveFormat format;
	private byte[] contents;

	public Wave() {
		// Empty contents, so a new Wave has 0 samples.
		format = WaveFormat.DEFAULT_WAVEFORMAT;
		contents = new byte[0];
	}

	/** shorthand for actually all audio data */
	public Region createRegionSpanningAll() {
		Region region = new Region();
		region.setBeginSample(0);
		region.setNrSamples(getNrOfSamples());
		region.setWave(this);
		return region;
	}
	
	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	public WaveFormat getFormat() {
		return format;
	}
	
	public void setFormat(WaveFormat format) {
		this.format = format;
	}
	
	public long getNrOfSamples() {
		// A sample here is one frame over all channels: 4000 bytes of 16-bit stereo give
		// 8*4000/(16*2) = 1000.
		return 8L*contents.length / (format.bitsPerSample * format.nrChannels);
	}

	/**
	 * Get a sample from the wave data.
	 * The volume is converted to 16 bits by taking the two most significant bytes.
	 * @param sampleNumber
	 * @param channel
	 */
	public int get16BitStereoSample(int sampleNumber, int channel) {
		int offset = sampleNumber * (format.nrChannels * (format.bitsPerSample/8))
				+ channel * (format.bitsPerSample/8);
		// In little-endian data the two most significant bytes are the last two of the sample. For
		// 24-bit stereo, sample 10, channel 1: 10*6 + 3 = 63, plus 1 gives 64. For 16-bit the
		// shift is 0.
		offset += format.bitsPerSample/8 - 2;
		return ByteUtils.toSigned16(contents, offset);
	}
	
	/**
	 * Return the greates non-signed volume for a multichannel wave.
	 * 
	 * @param sampleNumber the sample number within this wave
	 * @return the greates amplitude of the wave at this position, in the range of a signed short.
	 */
	public int get16BitVolume(int sampleNumber) {
		// take only the maximum of all channels
		int volume = 0;
		for(int c = 0; c < format.nrChannels; c++) {
			int channelVol = Math.abs(get16BitStereoSample(sampleNumber, c));
			if(channelVol > volume)
				volume = channelVol;
		}
		return volume;
	}
	
	/**
	 * Get a sample scaled to 32 bits.
	 * Works for mono and stereo waves.
	 * @param sampleNumber The sample number
	 * @param channel the channel number (left right)
	 * @return the sample, not necessarily unsigned
	 */
	public long get32BitStereoSample(int sampleNumber, int channel) {
		// 16-bit samples are shifted up by 16, 24-bit samples by 8 and 32-bit samples not at all,
		// so the sign bit lands at bit 31. Sizes other than 2, 3 or 4 bytes give 0.
		int bytesPerSample = format.bitsPerSample/8;
		int offset = sampleNumber * (format.nrChannels * bytesPerSample)
			+ channel * bytesPerSample;
		// The sample is moved into the upper bits of a 32-bit value, kept in a long
		// so that a later multiplication by a volume factor does not overflow.
		
		long result = 0; 
		if(bytesPerSample == 2) {
			result = (long)ByteUtils.toSigned16(contents, offset) << 16;			
		} else if(bytesPerSample == 3) {
			result = (long)ByteUtils.toSigned24(contents, offset) << 8;
		} else if(bytesPerSample == 4) {
			result = ByteUtils.toSigned32(contents, offset);
		}
		return result;
	}
	
	public long byteIndexToSampleNr(long index) {
		// Rounds down: byte 7 of 16-bit stereo is sample 1.
		return 8*index / (format.bitsPerSample * format.nrChannels);
	}
	
	public long sampleNrToByteIndex(long sampleNr) {
		return format.getFrameSize() * sampleNr;
	}

	public long sampleNrToIndex(long sampleNr) {
		// Multiplies before dividing. For whole-byte sample sizes this equals sampleNrToByteIndex.
		return sampleNr * format.nrChannels * format.bitsPerSample / 8;
	}

	public long sampleNrToMillis(long sampleNr) {
		// Truncates: sample 22050 at 44100 Hz is 500 ms.
		return 1000L * sampleNr / format.sampleRate;
	}
	
	/**
	 * Fill the existing array with scaled contents of this sound file.
	 * The first sampleNr is in sampleNumber. The first result can be read at firstIndex.
	 * 
	 * @param result a 16-bit 2-channel audio buffer.
	 * @param firstIndex where to start writing the array. is normally 0.
	 * @param sampleNr the start position of this audio file to get samples from.
	 * @param nrOfSamples the number of audio samples to put into result
	 * @param volumeControl scales the input to proper volume.
	 */
	public void fill16BitBuffer(
			byte[] result,
			int firstIndex,
			int sampleNr,
			int nrOfSamples,
			VolumeControl volumeControl)
	{
		// Output is always 4 bytes per sample, little-endian, left then right. result must hold
		// firstIndex + 4*nrOfSamples bytes.
		if(format.nrChannels == 1) {
			// mono
			for(int i = 0; i < nrOfSamples; i++) {
				// here we always provide a stereo buffer with both channels equal
				int volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 0));
				byte low = (byte)(volume&0xff);
				result[firstIndex] = low;
				result[firstIndex + 2] = low;
				byte high = (byte)(volume >> 8);
				result[firstIndex + 1] = high;
				result[firstIndex + 3] = high;
				firstIndex += 4;
			}
		} else {
			// stereo
			for(int i = 0; i < nrOfSamples; i++) {
				int volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 0));
				result[firstIndex] = (byte)(volume&0xff);
				result[firstIndex + 1] = (byte)(volume>>8);
				volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 1));
				result[firstIndex + 2] = (byte)(volume&0xff);
				result[firstIndex + 3] = (byte)(volume>>8);
				firstIndex += 4;
			}
		}
	}
	
	/**
	 * Add this audio data into the buffer.
	 * Sums that do not fit into 16 bits are clamped.
	 * The first sample is placed at result[fileStartOffset].
	 * 
	 * @param result signed 16-bit 4-bytes per sample buffer.
	 * @param fileStartOffset put here
	 * @param sampleNr take samples from here
	 * @param nrOfSamples copy this many samples
	 * @return maximum volume added. If this is higher than 32767, then the volume of the 
	 * complete buffer after addition must be reduced by 32767/maxVolume.
	 * 
	 */
	public int addTo16BitBuffer(byte[] result, int fileStartOffset, int sampleNr, int nrOfSamples, VolumeControl volumeControl) {
		// Returns the largest absolute sum that was clipped, or 0 if none was. 30000 added to
		// existing 10000 stores 32767 and returns 40000.
		int maxVolume = 0;
		if(format.nrChannels == 1) {
			// mono
			for(int i = 0; i < nrOfSamples; i++) {
				int volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 0));
				// Mixes into what is already in result, so result must hold valid samples and not
				// leftover data.
				volume += ByteUtils.toSigned16(result, fileStartOffset);

				if(volume > Short.MAX_VALUE) {
					if(volume > maxVolume)
						maxVolume = volume;
					volume = Short.MAX_VALUE;
				} else if(volume < Short.MIN_VALUE) {
					if(-volume > maxVolume)
						maxVolume = -volume;
					volume = Short.MIN_VALUE;
				}

				// here we always provide a stereo buffer with both channels equal
				byte low = (byte)(volume&0xff);
				result[fileStartOffset] = low;
				result[fileStartOffset + 2] = low;
				byte high = (byte)(volume >> 8);
				result[fileStartOffset + 1] = high;
				result[fileStartOffset + 3] = high;
				fileStartOffset += 4;
			}
		} else {
			// stereo
			for(int i = 0; i < nrOfSamples; i++) {
				int volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 0));
				volume += ByteUtils.toSigned16(result, fileStartOffset);	
				if(volume > Short.MAX_VALUE) {
					if(volume > maxVolume)
						maxVolume = volume;
					volume = Short.MAX_VALUE;
				} else if(volume < Short.MIN_VALUE) {
					if(-volume > maxVolume)
						maxVolume = -volume;
					volume = Short.MIN_VALUE;
				}
				ByteUtils.putSigned16(result, fileStartOffset, volume);
				
				volume = volumeControl.get16BitVolume(get32BitStereoSample(sampleNr + i, 1));
				volume += ByteUtils.toSigned16(result, fileStartOffset + 2);
				if(volume > Short.MAX_VALUE) {
					if(volume > maxVolume)
						maxVolume = volume;
					volume = Short.MAX_VALUE;
				} else if(volume < Short.MIN_VALUE) {
					if(-volume > maxVolume)
						maxVolume = -volume;
					volume = Short.MIN_VALUE;
				}
				ByteUtils.putSigned16(result, fileStartOffset + 2, volume);
				
				fileStartOffset += 4;
			}
		}
		return maxVolume;
	}
}
