/*
 * Holds the PCM format fields, defaulting to 16-bit stereo at 44100 Hz. Instances compare field by
 * field and convert to a javax.sound AudioFormat for signed little-endian PCM.
 */
package se.welratro.domain;

import javax.sound.sampled.AudioFormat;

public class WaveFormat {
	public int audioFormat;
	public int nrChannels;
	public int sampleRate;
	public int bitsPerSample;

	public static WaveFormat DEFAULT_WAVEFORMAT = new WaveFormat();

	public WaveFormat() {
		// normal stereo 16-bit wave
		audioFormat = 1;
		nrChannels = 2;
		sampleRate = 44100;
		bitsPerSample = 16;
	}

	public boolean equals(Object rhs) {
		if (rhs instanceof WaveFormat) {
			final WaveFormat other = (WaveFormat) rhs;
			return audioFormat == other.audioFormat
					&& nrChannels == other.nrChannels
					&& sampleRate == other.sampleRate
					&& bitsPerSample == other.bitsPerSample;
		}
		return super.equals(rhs);
	}

	/**
	 * Bytes per frame: the default 2 channels × 16 bits / 8 gives 4.
	 */
	public int getFrameSize() {
		return nrChannels * bitsPerSample / 8;
	}

	public AudioFormat toAudioFormat() {
		// signed PCM, little endian
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, bitsPerSample,
				nrChannels, getFrameSize(), sampleRate, false);
	}

}
