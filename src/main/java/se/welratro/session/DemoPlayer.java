/*
 * Plays short demo renderings of the current DSound. It keeps a list of MIDI demos, each tagged
 * with the zone numbers it needs: three generated rolls built in the constructor, plus any loaded
 * from URLs. playRandom steps round-robin from a per-sound index to the next demo whose zones all
 * exist in the sound, bounces it to a Wave with Bouncer, and hands that to a new PlayDemoRunnable,
 * which plays it on its own thread through the SamplePlayer. Start and end are reported through
 * DSoundControl.notify as DEMO_STARTED and DEMO_PLAYED. setDsndControl must be called before
 * playRandom.
 */
package se.welratro.session;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.MidiNoteMap;
import se.welratro.domain.Region;
import se.welratro.domain.Wave;

public class DemoPlayer {

	public final static String DEMO_STARTED = "DemoPlayer.startedPlaying";
	public final static String DEMO_PLAYED = "DemoPlayer.finishedPlaying";

    /**
     * A new instance for each demo, so a thread still ending keeps its own region and dsnd.
     */
    private class PlayDemoRunnable implements Runnable, SamplePlayer.CallBackInterface {
    	private DSound dsnd;
    	Region region;
    	CountDownLatch doneSignal;

		/**
		 * The region spans the whole wave at 4 bytes per sample. A null wave leaves no region, but
		 * the thread still starts and reports start and end.
		 */
		public void playDemo(Wave wave) {
        	region = null;
        	if (wave != null) {
            	region = new Region();
            	region.setWave(wave);
            	region.setBeginSample( 0 );
            	region.setNrSamples( wave.getContents().length / 4 );        		
        	}
    		dsnd = dsndControl.getDsnd();
    		// Set before the thread starts, so isPlaying is true as soon as playRandom returns.
    		playing = true;
    		new Thread(this).start();
		}
		public void stopPlaying() {
			dsndControl.getSamplePlayer().stopPlaying(dsnd);
		}

		public void run() {
			System.out.println("Demo: started");
			dsndControl.notify(DEMO_STARTED);
			if (region != null) {
				// The latch is released by the SamplePlayer's sampleFinished callback, so run
				// blocks until the sample ends.
				doneSignal = new CountDownLatch(1);
				try {
					dsndControl.getSamplePlayer().playSample(dsnd, region, this);
				    doneSignal.await();
				} catch(Exception e) {
					e.printStackTrace();
				}
				System.out.println("demo: stopped");
				region.free();
			}
			// A demo already stopped, or replaced by a newer one, has sent DEMO_PLAYED.
			if (demoRunnable == this && playing) {
				stoppedPlaying();
			}
			dsnd = null;
		}
		/**
		 * Called back by SamplePlayer when the sample ends; releases run.
		 */
		public void sampleFinished() {
			doneSignal.countDown();
		}
    }
    
    private static class MidiDemo {
    	Sequence sequence;
    	int[] usedZones;
    	
    	/**
    	 * True when every used zone appears in the given list; an empty usedZones is always
    	 * usable.
    	 */
    	public boolean hasZones( List<Integer> zones ) {
    		for (int usedZone : usedZones) {
    			boolean usable = false;
    			for (int zone : zones) {
	    			if (usedZone == zone) {
	    				usable = true;
	    				break;
	    			}
    			}
    			if (!usable) {
    				return false;
    			}
    		}
    		return true;
    	}
    }

	private DSoundControl dsndControl;
	private volatile boolean playing = false;
    /**
     * Volatile because run compares it from the demo thread.
     */
    private volatile PlayDemoRunnable demoRunnable = new PlayDemoRunnable();
	private MidiNoteMap noteMap = new MidiNoteMap();
	private DSound lastSound = null;
	private int randomIndex = 0;
	private List<MidiDemo> demoList = new ArrayList<MidiDemo>();

	public DemoPlayer() {
		// One generated roll each for zones 3, 1 and 8.
		addRoll(3);
		addRoll(1);
		addRoll(8);
	}
	public DSoundControl getDsndControl() {
		return dsndControl;
	}

	public void setDsndControl(DSoundControl dsndControl) {
		this.dsndControl = dsndControl;
	}

	public boolean isPlaying() {
		return playing;
	}
	
	public void playRandom() {
		if (this.playing) {
			stopPlaying();
		}
		Wave wave = getRandomMidiDemo();
		demoRunnable = new PlayDemoRunnable();
		demoRunnable.playDemo(wave);
	}
	
	public void stopPlaying() {
		if (playing) {
			demoRunnable.stopPlaying();
			// The runnable's thread then ends without sending DEMO_PLAYED again.
			stoppedPlaying();
		}
	}
	
	private void addRoll(int zone) {
		int note = noteMap.getNoteWithZone(zone);
		MidiSequenceGenerator sg =
			new MidiSequenceGenerator();
		Sequence sequence = sg.createSequence(9, note, 25, 125, true);

		MidiDemo demo = new MidiDemo();
		demo.sequence = sequence;
		demo.usedZones = new int[] { zone };
		demoList.add(demo);
	}
	
	/**
	 * Any failure to read the sequence is printed and rethrown unchecked, and the demo is not
	 * added.
	 */
	public void addDemo( URL url, int[] usedZones ) {
		try {
			Sequence sequence = MidiSystem.getSequence(url);
			MidiDemo demo = new MidiDemo();
			demo.sequence = sequence;
			demo.usedZones = usedZones;
			demoList.add(demo);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private Wave getRandomMidiDemo() {
		// A different sound restarts at index 0; the same sound advances by one.
		if (lastSound != dsndControl.getDsnd()) {
			lastSound = dsndControl.getDsnd();
			randomIndex = 0;
		} else {
			randomIndex++;
		}
		List<Integer> zones = new LinkedList<Integer>();
		for (DZone dzone : dsndControl.getDsnd().getZones()) {
			zones.add(dzone.getZoneNr());
		}
		for (int i = 0; i < demoList.size(); i++) {
			// Wraps round the list; with 3 demos and an index of 2, the order tried is 2, 0, 1.
			int idx = (randomIndex + i) % demoList.size();
			MidiDemo demo = demoList.get(idx);
			if (demo.hasZones(zones)) {
				Bouncer bouncer = new Bouncer();
				bouncer.setDsndControl(dsndControl);
				Wave wave = bouncer.bounce(demo.sequence);
				bouncer.free();
				// Moves the index to the chosen demo, so the next call starts past it. For
				// example, index 2 choosing demo 0 at i = 1 becomes 3, and the next call tries 4 %
				// 3 = 1 first.
				randomIndex += i;
				return wave;
			}
		}
		// No demo fits the sound's zones, so playback runs with no region.
		return null;
	}
	/**
	 * Clears playing before notifying, so the run method of the ending thread sees it false and
	 * does not send DEMO_PLAYED twice.
	 */
	private void stoppedPlaying() {
		playing = false;
		dsndControl.notify(DEMO_PLAYED);
	}
}
