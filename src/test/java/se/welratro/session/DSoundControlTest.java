/*
 * Drives DSoundControl with the TestSounds kick. The tests cover saving with a zone's volume
 * control, duplicating layers, and trimming initial silence with the default and a custom
 * threshold. Each test calls setDsnd before anything else, since the other calls act on the sound
 * the control holds. A SessionListener added through addSessionListener observes change events.
 */
package se.welratro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.TestSounds;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.Wave;

public class DSoundControlTest {

	@TempDir
	File dir;

	@Test
	public void savesAZoneAtTheVolumeOfItsSlider() {
		DSound sound = TestSounds.sound();
		DSoundControl control = new DSoundControl();
		control.setDsnd(sound);
		// As DSoundView does when the slider of zone 3 is moved.
		DZone head = sound.getZones().get(0);
		VolumeControl volumeControl = control.getVolumeControl(head);
		int highest = head.max16BitVolume();
		// The target is a third of the zone's peak. The saved head samples are therefore expected
		// at target/highest, about 0.33 of the original, while the rim zone keeps scale 1.0.
		int target = highest / 3;
		volumeControl.setOption(VolumeControl.Options.TARGET_VOLUME);
		volumeControl.setHighestVolume(highest);
		volumeControl.setTargetVolume(target);
		// The changed control is set back for the zone, as DSoundView does, before
		// getVolumeControls is passed to the saver.
		control.setVolumeControl(head, volumeControl);

		DSound saved = TestSounds.saveAndOpen(new File(dir, "kick.dsnd"), sound, control.getVolumeControls());

		for (int z = 0; z < 2; z++) {
			double scale = z == 0 ? (double) target / highest : 1.0;
			Region region = sound.getZones().get(z).getLayers().get(0).getRegion();
			Wave savedWave = saved.getZones().get(z).getLayers().get(0).getRegion().getWave();
			// Every seventh sample of the first layer is compared, within 1, which allows for
			// rounding after scaling.
			for (int i = 0; i < region.getNrSamples(); i += 7) {
				assertEquals(region.getWave().get16BitStereoSample(i, 0) * scale, savedWave.get16BitStereoSample(i, 0), 1.0);
			}
		}
	}

	@Test
	public void improvingConsistencyAddsLayers() {
		DSoundControl control = new DSoundControl();
		control.setDsnd(TestSounds.sound());
		final List<DSound> heard = new ArrayList<DSound>();
		control.addSessionListener(new SessionListener() {
			public void dsndChanged(DSound dsnd, File dsndFile) {
				heard.add(dsnd);
			}
			public void eventNotification(String message) {
			}
		});

		// Head must go from 3 layers to 12 with strictly falling velocities, and the one-layer rim
		// zone must stay as it is. There must be exactly one dsndChanged carrying the held sound,
		// and the control must be dirty.
		control.duplicateLayers(10);

		List<DLayer> head = control.getDsnd().getZones().get(0).getLayers();
		assertEquals(12, head.size());
		for (int i = 1; i < head.size(); i++) {
			assertTrue(head.get(i).getVelocity() < head.get(i - 1).getVelocity());
		}
		// A zone with one layer is left as it is.
		assertEquals(1, control.getDsnd().getZones().get(1).getLayers().size());
		assertEquals(1, heard.size());
		assertTrue(heard.get(0) == control.getDsnd());
		assertTrue(control.isDirty());
	}

	@Test
	public void trimsTheSilenceItReports() {
		DSoundControl control = new DSoundControl();
		control.setDsnd(TestSounds.sound());
		List<Region> regions = new ArrayList<Region>();
		List<Long> silences = new ArrayList<Long>();
		for (DZone zone : control.getDsnd().getZones()) {
			for (DLayer layer : zone.getLayers()) {
				regions.add(layer.getRegion());
				// Each region's initial silence is measured before trimming, so it can be compared
				// afterwards with where the region begins.
				silences.add(control.getInitialSilenceInSamples(layer.getRegion()));
			}
		}
		// Every layer is a tone after 300 silent samples, so the largest silence is 300.
		assertEquals(300, control.getMaxInitialSilenceInSamples());

		control.removeInitialSilence();

		// Up to 2 samples of silence may remain after trimming.
		assertTrue(control.getMaxInitialSilenceInSamples() <= 2);
		for (int i = 0; i < regions.size(); i++) {
			// Each region must now begin exactly at the silence measured for it beforehand.
			assertEquals((long) silences.get(i), regions.get(i).getBeginSample());
		}
		assertTrue(control.isDirty());
	}

	@Test
	public void trimsWithTheThresholdFromTheOptions() {
		DSound sound = new DSound();
		DZone zone = new DZone();
		zone.setZoneNr(3);
		DLayer layer = new DLayer();
		// A slow attack, so that each threshold finds the start of the sound elsewhere.
		layer.setRegion(TestSounds.tone(300, 5000, 20000, 2000).createRegionSpanningAll());
		zone.addLayer(layer);
		sound.addZone(zone);
		DSoundControl control = new DSoundControl();
		control.setDsnd(sound);
		// With threshold 10 the measured silence must exceed the 300 silent samples, because the
		// 2000-sample ramp stays below it for a while. The trim must then use the same threshold,
		// leaving at most 2.
		control.setInitialSilenceThreshold1(10);
		assertTrue(control.getMaxInitialSilenceInSamples() > 300);

		control.removeInitialSilence();

		assertTrue(control.getMaxInitialSilenceInSamples() <= 2);
	}
}
