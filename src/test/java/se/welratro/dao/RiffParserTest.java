/*
 * Saves TestSounds.sound with RiffSaver and reads it back with RiffParser, comparing zones,
 * layers, velocities and stereo samples. It also checks that a plain .wav file and a truncated
 * RIFF file are both refused with DaoException.
 */
package se.welratro.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.TestSounds;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;

public class RiffParserTest {

	@TempDir
	File dir;

	@Test
	public void opensWhatWasSaved() {
		DSound sound = TestSounds.sound();
		File file = new File(dir, "kick.dsnd");
		new RiffSaver().save(file, sound);

		DSound opened = new RiffParser().parseDsndFile(file);

		// The sound was named kick.dsnd, but the opened name is expected to be kick, without the
		// extension.
		assertEquals("kick", opened.getName());
		assertEquals(2, opened.getZones().size());
		for (int z = 0; z < 2; z++) {
			DZone zone = sound.getZones().get(z);
			DZone openedZone = opened.getZones().get(z);
			assertEquals(zone.getZoneNr(), openedZone.getZoneNr());
			assertEquals(zone.getName(), openedZone.getName());
			assertEquals(zone.getLayers().size(), openedZone.getLayers().size());
			for (int l = 0; l < zone.getLayers().size(); l++) {
				DLayer layer = zone.getLayers().get(l);
				DLayer openedLayer = openedZone.getLayers().get(l);
				assertEquals(layer.getVelocity(), openedLayer.getVelocity());
				Region region = layer.getRegion();
				Region openedRegion = openedLayer.getRegion();
				// The opened region must hold getAlignedNrSamples samples rather than the original
				// count; only the original's samples are compared below.
				assertEquals(layer.getAlignedNrSamples(), openedRegion.getNrSamples());
				for (int i = 0; i < region.getNrSamples(); i++) {
					for (int c = 0; c < 2; c++) {
						// The opened region may begin past the start of its wave, so its sample
						// index is offset by getBeginSample.
						assertEquals(region.getWave().get16BitStereoSample(i, c),
								openedRegion.getWave().get16BitStereoSample((int) openedRegion.getBeginSample() + i, c));
					}
				}
			}
		}
	}

	@Test
	public void refusesFilesThatAreNotDsnd() throws Exception {
		File wav = new File(dir, "plain.wav");
		TestSounds.writeWav(wav, TestSounds.tone(0, 1000, 10000, 1));
		// A well-formed .wav written by RiffSaver is still not a .dsnd file and must be refused.
		assertThrows(DaoException.class, () -> new RiffParser().parseDsndFile(wav));

		// A chunk that claims more bytes than the file holds.
		File corrupt = new File(dir, "corrupt.dsnd");
		FileOutputStream out = new FileOutputStream(corrupt);
		// A RIFF header with size 4 and form WAVE, then an fmt chunk whose little-endian size
		// field reads 0x01000000, far more than the 20 bytes written.
		out.write(new byte[] { 'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 0, 0, 0, 1 });
		out.close();
		assertThrows(DaoException.class, () -> new RiffParser().parseDsndFile(corrupt));
	}
}
