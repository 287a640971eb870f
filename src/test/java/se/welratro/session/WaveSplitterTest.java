/*
 * Splits sounds into .wav files with WaveSplitter.splitDsnd and checks the folder layout, the
 * sample contents and the velocities.map lines. It also checks that split2 finds a click that
 * comes right after a long silence.
 */
package se.welratro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.TestSounds;
import se.welratro.dao.RiffParser;
import se.welratro.domain.ByteUtils;
import se.welratro.domain.DSound;
import se.welratro.domain.Region;
import se.welratro.domain.Wave;

public class WaveSplitterTest {

	@TempDir
	File dir;

	@Test
	public void splitsEachLayerIntoAWaveFile() throws Exception {
		DSound sound = TestSounds.sound();
		// A second zone 3 is added, so the two zone 3 folders get indexes 0 and 1 while the single
		// zone 8 folder has none.
		sound.addZone(TestSounds.zone(3, "closed", 512));

		new WaveSplitter().splitDsnd(dir, sound);

		File head = new File(dir, "kick/zone3_0_head");
		assertTrue(new File(dir, "kick/zone8_rim/kick_0.wav").exists());
		assertTrue(new File(dir, "kick/zone3_1_closed/kick_0.wav").exists());
		for (int i = 0; i < 3; i++) {
			Region region = sound.getZones().get(0).getLayers().get(i).getRegion();
			Wave wave = new RiffParser().parseWaveFile(new File(head, "kick_" + i + ".wav"));
			assertEquals(region.getNrSamples(), wave.getNrOfSamples());
			for (int s = 0; s < region.getNrSamples(); s++) {
				// Only the right channel is compared, sample by sample over the region's length.
				assertEquals(region.getWave().get16BitStereoSample(s, 1), wave.get16BitStereoSample(s, 1));
			}
		}
		List<String> map = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(head, "velocities.map").toPath())) {
			// Blank lines and # comments are dropped so only the velocity lines are compared.
			if (!line.isEmpty() && !line.startsWith("#")) {
				map.add(line);
			}
		}
		// Layer velocities 512, 400 and 300 must be written as 360, 248 and 148, in layer order.
		assertEquals("[360:kick_0.wav, 248:kick_1.wav, 148:kick_2.wav]", map.toString());
	}

	@Test
	public void split2KeepsAnOnsetFollowedByAQuietSample() {
		// 100000 silent samples; the first hit is then copied over the start.
		Wave wave = TestSounds.tone(100000, 0, 0, 1);
		byte[] contents = wave.getContents();
		byte[] hit = TestSounds.tone(0, 17640, 30000, 1).getContents();
		System.arraycopy(hit, 0, contents, 0, hit.length);
		// A click, 100 quiet samples, then a tone, long after the first hit has been closed.
		ByteUtils.putSigned16(contents, 4 * 60000, 30000);
		System.arraycopy(hit, 0, contents, 4 * 60101, 4 * 5000);

		List<Region> regions = new WaveSplitter().split2(wave, 100, 20, 300, 50, 25000);

		assertEquals(2, regions.size());
		// The second region must begin at the click, not at the later tone.
		assertEquals(60000, regions.get(1).getBeginSample());
	}
}
