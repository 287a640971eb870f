/*
 * Plays the TestSounds kick through DSoundControl's sample and demo players, and bounces a MIDI
 * roll into a wave. Before each test the sound is opened on the player with each zone's volume
 * control, and a default uncaught-exception handler collects what the player threads throw. After
 * each test the sound must close within 30 seconds with no collected errors. A test therefore
 * fails on a background-thread error even when its own method returns normally.
 */
package se.welratro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.welratro.TestSounds;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.MidiNoteMap;
import se.welratro.domain.Region;
import se.welratro.domain.Wave;

/**
 * Plays through Java Sound, on ALSA's null device where there is no sound card (stubs/alsa).
 */
public class PlayerTest {

	private final List<Throwable> playerErrors = new ArrayList<Throwable>();
	private DSoundControl control = new DSoundControl();
	private DSound sound = TestSounds.sound();

	/** Opens the sound as DSoundView.setDsnd does, and keeps what the player thread throws. */
	@BeforeEach
	public void open() {
		// Set before the player is opened, so errors from any thread it starts are kept.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> playerErrors.add(e));
		control.setDsnd(sound);
		control.getSamplePlayer().open(sound);
		for (DZone zone : sound.getZones()) {
			// Each zone gets its volume control on the player, as DSoundView does when it opens a
			// sound.
			control.getSamplePlayer().setVolumeControl(sound, zone, control.getVolumeControl(zone));
		}
	}

	@AfterEach
	public void close() {
		// Bounding the close makes a player that never stops fail the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> control.getSamplePlayer().close(sound));
		// Cleared so later tests run with no default handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("[]", playerErrors.toString());
	}

	@Test
	public void playsALayer() {
		DZone head = sound.getZones().get(0);
		// Nothing is asserted here; the check is that the play and the close in close() leave no
		// player errors.
		control.getSamplePlayer().playSample(sound, head, head.getLayers().get(1));
	}

	/** Keeps the demo events in events, and counts played down at each DEMO_PLAYED. */
	private void listenToDemos(final List<String> events, final CountDownLatch played) {
		control.addSessionListener(new SessionListener() {
			public void dsndChanged(DSound dsnd, File dsndFile) {
			}
			public void eventNotification(String message) {
				events.add(message);
				if (message.equals(DemoPlayer.DEMO_PLAYED)) {
					played.countDown();
				}
			}
		});
	}

	@Test
	public void playsADemoRoll() throws Exception {
		List<String> events = new ArrayList<String>();
		CountDownLatch played = new CountDownLatch(1);
		listenToDemos(events, played);

		control.getDemoPlayer().playRandom();

		// Waits up to 30 seconds for the demo to end, then expects DEMO_STARTED followed by
		// DEMO_PLAYED and the player no longer playing.
		assertTrue(played.await(30, TimeUnit.SECONDS));
		assertEquals(DemoPlayer.DEMO_STARTED, events.get(0));
		assertEquals(DemoPlayer.DEMO_PLAYED, events.get(1));
		assertTrue(!control.getDemoPlayer().isPlaying());
	}

	@Test
	public void playsASecondDemoStartedDuringTheFirst() throws Exception {
		List<String> events = new ArrayList<String>();
		CountDownLatch played = new CountDownLatch(2);
		listenToDemos(events, played);

		control.getDemoPlayer().playRandom();
		// The second call comes while the first demo is still playing; both must finish with
		// DEMO_PLAYED.
		control.getDemoPlayer().playRandom();

		assertTrue(played.await(30, TimeUnit.SECONDS));
		// The short wait lets any late event arrive before counting exactly four: a start and a
		// played for each demo.
		Thread.sleep(500);
		assertEquals(4, events.size(), events.toString());
		assertTrue(!control.getDemoPlayer().isPlaying());
	}

	@Test
	public void closesAfterACallbackFails() {
		Region region = sound.getZones().get(0).getLayers().get(0).getRegion();
		// The player must contain the thrown exception itself, because close() expects it never to
		// reach the default handler, and must still close.
		control.getSamplePlayer().playSample(sound, region, () -> {
			throw new IllegalStateException("callback failed");
		});
	}

	@Test
	public void closesALineOpenedAgainAfterSilence() throws Exception {
		Mixer mixer = AudioSystem.getMixer(null);
		DZone head = sound.getZones().get(0);
		final CountDownLatch finished = new CountDownLatch(1);
		control.getSamplePlayer().playSample(sound, head.getLayers().get(0).getRegion(), () -> finished.countDown());
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// Polls every 100 ms for up to 30 seconds until the mixer has no source lines after
		// playback has ended.
		for (int i = 0; i < 300 && mixer.getSourceLines().length > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, mixer.getSourceLines().length);

		// Playing again must open a line again, and close must release it at once.
		control.getSamplePlayer().playSample(sound, head, head.getLayers().get(0));
		control.getSamplePlayer().close(sound);

		assertEquals(0, mixer.getSourceLines().length);
	}

	@Test
	public void endsThePlayerThreadOfASoundClosedAtOnce() throws Exception {
		// The sound is closed at once, then ten more sounds are opened and closed back to back. No
		// DSoundSamplePlayer run thread may remain after 5 seconds of polling.
		control.getSamplePlayer().close(sound);
		for (int i = 0; i < 10; i++) {
			DSound other = new DSound();
			control.getSamplePlayer().open(other);
			control.getSamplePlayer().close(other);
		}
		for (int i = 0; i < 50 && playerThreads() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, playerThreads());
	}

	/**
	 * Counts threads that have a run frame in a class whose name ends in DSoundSamplePlayer, which
	 * finds player threads without holding a reference to them.
	 */
	private static int playerThreads() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("DSoundSamplePlayer") && frame.getMethodName().equals("run")) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void bouncesARollIntoSound() {
		Bouncer bouncer = new Bouncer();
		bouncer.setDsndControl(control);
		// The note DEFAULT_MAP gives zone 8, so the roll plays the rim layer.
		int note = MidiNoteMap.DEFAULT_MAP.getNoteWithZone(8);

		Wave wave = bouncer.bounce(new MidiSequenceGenerator().createSequence(10, note, 5, 125, true));

		int loudest = 0;
		for (int i = 0; i < wave.getNrOfSamples(); i++) {
			loudest = Math.max(loudest, wave.get16BitVolume(i));
		}
		// A peak above 1000 shows the bounced wave holds sound rather than silence.
		assertTrue(loudest > 1000, "loudest " + loudest);
	}
}
