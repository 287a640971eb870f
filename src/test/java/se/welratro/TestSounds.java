package se.welratro;

import java.io.File;
import java.util.List;

import se.welratro.dao.RiffParser;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.ByteUtils;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.Wave;
import se.welratro.domain.WaveFormat;

/**
 * Test data: short synthesized 16-bit stereo waves, and sounds made of them.
 */
public class TestSounds {

	/**
	 * silence samples of silence, then a decaying tone of length samples that peaks at amplitude
	 * on the left channel (half of it on the right), rising linearly over its first ramp samples.
	 */
	public static Wave tone(int silence, int length, int amplitude, int ramp) {
		byte[] contents = new byte[4 * (silence + length)];
		for (int i = 0; i < length; i++) {
			double envelope = Math.min(1.0, (i + 1.0) / ramp) * Math.exp(-i / 3000.0);
			int value = (int) (amplitude * envelope * Math.cos(0.3 * i));
			ByteUtils.putSigned16(contents, 4 * (silence + i), value);
			ByteUtils.putSigned16(contents, 4 * (silence + i) + 2, value / 2);
		}
		Wave wave = new Wave();
		wave.setFormat(new WaveFormat());
		wave.setContents(contents);
		return wave;
	}

	/** One hit per amplitude, each after 0.6 s of silence, and 0.6 s of silence at the end. */
	public static Wave hits(int... amplitudes) {
		int silence = 26460;
		int length = 17640;
		byte[] contents = new byte[4 * (amplitudes.length * (silence + length) + silence)];
		for (int i = 0; i < amplitudes.length; i++) {
			byte[] hit = tone(silence, length, amplitudes[i], 1).getContents();
			System.arraycopy(hit, 0, contents, i * hit.length, hit.length);
		}
		Wave wave = tone(0, 0, 0, 1);
		wave.setContents(contents);
		return wave;
	}

	/** A zone with one layer per velocity, each a tone after 300 samples of silence, louder first. */
	public static DZone zone(int zoneNr, String name, int... velocities) {
		DZone zone = new DZone();
		zone.setZoneNr(zoneNr);
		zone.setName(name);
		for (int i = 0; i < velocities.length; i++) {
			DLayer layer = new DLayer();
			layer.setRegion(tone(300, 3000, 24000 - 6000 * i, 1).createRegionSpanningAll());
			layer.setVelocity(velocities[i]);
			zone.addLayer(layer);
		}
		return zone;
	}

	/** Zone 3 "head" with layers at velocities 512, 400 and 300, and zone 8 "rim" with one. */
	public static DSound sound() {
		DSound sound = new DSound();
		sound.setName("kick.dsnd");
		sound.addZone(zone(3, "head", 512, 400, 300));
		sound.addZone(zone(8, "rim", 512));
		return sound;
	}

	public static void writeWav(File file, Wave wave) {
		new RiffSaver().save(file, wave.createRegionSpanningAll());
	}

	/** Saves the sound as the program does and opens it again. */
	public static DSound saveAndOpen(File file, DSound sound, List<VolumeControl> volumeControls) {
		new RiffSaver().save(file, sound, volumeControls);
		return new RiffParser().parseDsndFile(file);
	}
}
