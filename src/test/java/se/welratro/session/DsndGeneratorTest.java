/*
 * Builds sounds with DsndGenerator from synthesized .wav files, a velocities.map file or a saved
 * .dsnd file. It checks layer counts, velocities, peak volumes and the messages of BoxException.
 * The generator helper sets the kick volume map from PadInfos and adds zone 3 before genDsnd is
 * called. genDsnd may be called more than once on the same setup without doubling the layers.
 */
package se.welratro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.TestSounds;
import se.welratro.boxException.BoxException;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Wave;
import se.welratro.viewModel.PadInfos;

public class DsndGeneratorTest {

	@TempDir
	File dir;

	/** A generator as SampleBasedDialog sets it up for a kick. */
	private DsndGenerator generator(File file, DsndGenerator.VelocityAssignment assignment) {
		DsndGenerator generator = new DsndGenerator();
		generator.setVolumeMap(PadInfos.getPadTypeInfo("Kick").getVolumeMap());
		generator.addZone(3, "head", file, assignment);
		return generator;
	}

	/** Writes one .wav file per amplitude, a.wav, b.wav and so on, and a velocities.map. */
	private File waveFolder(String map, int... amplitudes) throws Exception {
		for (int i = 0; i < amplitudes.length; i++) {
			// Names come from 'a' plus the index, giving a.wav, b.wav, c.wav; each file holds a
			// tone after 100 silent samples.
			TestSounds.writeWav(new File(dir, (char) ('a' + i) + ".wav"), TestSounds.tone(100, 5000, amplitudes[i], 1));
		}
		PrintStream out = new PrintStream(new File(dir, "velocities.map"));
		out.print(map);
		out.close();
		// Only the first file is returned; with ONE_SAMPLE_PER_FILE the other files and
		// velocities.map in the same folder are expected to be used too.
		return new File(dir, "a.wav");
	}

	/**
	 * Finds a layer by its peak volume, so the check does not depend on layer order; it fails if
	 * no layer matches.
	 */
	private static int velocityOfLayerPeakingAt(DZone zone, int volume) {
		for (DLayer layer : zone.getLayers()) {
			if (layer.getRegion().max16BitVolume() == volume) {
				return layer.getVelocity();
			}
		}
		throw new AssertionError("no layer peaks at " + volume);
	}

	@Test
	public void makesOneLayerPerHitOfAWaveFile() {
		File file = new File(dir, "hits.wav");
		// The last hit is loud in one 150 ms slice only, and comes after the others have ended.
		TestSounds.writeWav(file, TestSounds.hits(12000, 30000, 4000, 100));
		DsndGenerator generator = generator(file, DsndGenerator.VelocityAssignment.AUTOMATIC);

		DZone zone = generator.genDsnd().getZone(3);

		List<DLayer> layers = zone.getLayers();
		// Layers are expected loudest first: 30000 at velocity 512, then 12000, 4000 and 100, so
		// even the faint last hit becomes a layer.
		assertEquals(4, layers.size());
		assertEquals(512, layers.get(0).getVelocity());
		assertEquals(30000, layers.get(0).getRegion().max16BitVolume());
		assertEquals(4000, layers.get(2).getRegion().max16BitVolume());
		assertEquals(100, layers.get(3).getRegion().max16BitVolume());
		// A second run without clear gives the zone the same layers, not twice as many.
		assertEquals(4, generator.genDsnd().getZone(3).getLayers().size());
	}

	@Test
	public void takesVelocitiesFromTheMapFile() throws Exception {
		// The map has a comment, a blank line, b.wav at 100 and C.WAV at -100 with spaces and
		// upper case, and no line for a.wav. The expected velocities are 512, 252 and 52 for a, b
		// and c, so lines must match file names whatever their case or spacing.
		File file = waveFolder("# volumes\n\n100:b.wav\n-100 : C.WAV\n", 30000, 20000, 10000);
		DsndGenerator generator = generator(file, DsndGenerator.VelocityAssignment.AUTOMATIC);
		generator.setSampleOrganization(DsndGenerator.SampleOrganization.ONE_SAMPLE_PER_FILE);

		DZone zone = generator.genDsnd().getZone(3);

		assertEquals(3, zone.getLayers().size());
		assertEquals(512, velocityOfLayerPeakingAt(zone, 30000));
		assertEquals(252, velocityOfLayerPeakingAt(zone, 20000));
		assertEquals(52, velocityOfLayerPeakingAt(zone, 10000));
	}

	@Test
	public void refusesAMapLineWithABadVolume() throws Exception {
		File file = waveFolder("360:a.wav\n361:b.wav\n", 30000, 20000);
		DsndGenerator generator = generator(file, DsndGenerator.VelocityAssignment.AUTOMATIC);
		generator.setSampleOrganization(DsndGenerator.SampleOrganization.ONE_SAMPLE_PER_FILE);

		BoxException e = assertThrows(BoxException.class, () -> generator.genDsnd());
		assertTrue(e.getMessage().contains("at line 2: incorrect volume 361"), e.getMessage());
	}

	@Test
	public void takesAZoneFromADsndFile() {
		File file = new File(dir, "kick.dsnd");
		new RiffSaver().save(file, TestSounds.sound());
		DsndGenerator generator = new DsndGenerator();
		// FROM_DSND takes zone 8 of kick.dsnd. The zone keeps its own name, rim, rather than the
		// edge passed here, and keeps its single layer.
		generator.addZone(8, "edge", file, DsndGenerator.VelocityAssignment.FROM_DSND);

		DSound sound = generator.genDsnd();

		assertEquals(1, sound.getZones().size());
		assertEquals("rim", sound.getZone(8).getName());
		assertEquals(1, sound.getZone(8).getLayers().size());
	}

	@Test
	public void refusesAWaveThatIsNot44100Hz() {
		Wave wave = TestSounds.hits(20000);
		// Only the sample rate differs from a wave that works, so the refusal must come from the
		// rate.
		wave.getFormat().sampleRate = 22050;
		File file = new File(dir, "slow.wav");
		TestSounds.writeWav(file, wave);

		BoxException e = assertThrows(BoxException.class,
				() -> generator(file, DsndGenerator.VelocityAssignment.AUTOMATIC).genDsnd());
		assertTrue(e.getMessage().contains("unsupported format"), e.getMessage());
	}
}
