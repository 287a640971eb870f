/*
 * Renders a MIDI Sequence into one 16-bit Wave by mixing sampled layers of the current DSound.
 * bounce walks every ShortMessage of every track. toNote turns each note-on into a Note carrying a
 * zone, a velocity layer and that zone's VolumeControl from DSoundControl, while controller 1
 * messages update a running openness value. The notes are mixed twice: once to find the peak
 * volume, then again into a fresh buffer with each control lowered against that peak.
 * setDsndControl must be called before bounce, because toNote and toSampleNr read dsnd.
 */
package se.welratro.session;

import java.util.LinkedList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.MidiNoteMap;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.Wave;
import se.welratro.domain.WaveFormat;

public class Bouncer {

	private DSound dsnd;
	private Wave wave;
	private DSoundControl dsndControl;

	/**
	 * Maps MIDI keys to zone numbers for toZone.
	 */
	private MidiNoteMap noteMap = MidiNoteMap.DEFAULT_MAP;
	/**
	 * Openness carried from one message to the next across all tracks; bounce resets it so a
	 * previous render does not leak in.
	 */
	private int openness = 0;
	
	/**
	 * One note-on ready to mix: what to play, when, and with which volume control.
	 */
	private class Note {
		DZone zone;
		DLayer layer;
		int openness;
		long startTimeMicroSec;
		VolumeControl control;		
	}

	public DSoundControl getDsndControl() {
		return dsndControl;
	}

	public void setDsndControl(DSoundControl dsndControl) {
		this.dsndControl = dsndControl;
		this.dsnd = dsndControl.getDsnd();
	}

	// adds the layer into the wave at the start time, returns the max volume reported by the wave
	private int insert(DLayer layer, 
			long startTimeMicroSec, 
			VolumeControl control) 
			{
		// The byte offset into the target buffer is 2 * targetPosition, and the room left is half
		// the byte length minus targetPosition. For example, 4000 bytes with the target at 1500
		// leaves 500, which is then clipped further to the region's own length.
		int targetPosition = toSampleNr(startTimeMicroSec);
		Region region = layer.getRegion();
		
		int nrSamples = wave.getContents().length / 2 - targetPosition; // max
		if (nrSamples > region.getNrSamples()) {
			nrSamples = (int)region.getNrSamples();
		}
		// Adds the region's samples into the existing buffer contents rather than overwriting
		// them, so overlapping notes sum.
		int maxVolume = 
			region.getWave().addTo16BitBuffer(
					wave.getContents(), 2 * targetPosition, 
					(int)region.getBeginSample(), nrSamples, control);
		
		return maxVolume;
			}

	private Note toNote(ShortMessage smsg, long startTimeMicroSec) {
		Note note = null;
		
		// Only note-ons with velocity above 0 become Notes; a velocity of 0, and any other
		// command, yields null.
		if (smsg.getCommand() == ShortMessage.NOTE_ON) {
			int key = smsg.getData1();
			int velocity = smsg.getData2();
			if (velocity > 0) {
				// Key 47 clears openness before the note is built, so later 45/46 keys start
				// closed until controller 1 sets it again.
				if (key == 47) {
					openness = 0; // reset openness
				}
				note = new Note();
				note.openness = 0;
				// Only keys 45 and 46 take the running openness; every other key looks up its zone
				// at openness 0.
				if ((key == 45) || (key == 46)) {
					note.openness = openness;
				}
				int zoneNr = toZone(key);
				note.zone = dsnd.getZone(zoneNr, note.openness);
				note.layer = note.zone.getLayerAtVelocity(midiVolumeToVelocity(velocity));
				note.control = dsndControl.getVolumeControl(note.zone);

				note.startTimeMicroSec = startTimeMicroSec;
			}
		} else if (smsg.getCommand() == ShortMessage.CONTROL_CHANGE) {
			// controller 1 sets the openness
			int data1 = smsg.getData1();
			if (data1 == 1) {
				openness = smsg.getData2();
			}
		}
		
		return note;
	}
	
	/**
	 * Piecewise-linear stretch of MIDI velocity onto the layer velocity scale, continuous at the
	 * joins, with steeper steps lower down. Examples: 127 gives 512, 120 gives 505, 90 gives 505 -
	 * 75 = 430, and 89 gives 425.
	 */
	private int midiVolumeToVelocity(int midiVolume) {
		int velocity;
		if (midiVolume >= 120) {
			velocity = 2 * 256 - (127 - midiVolume);
		} else if (midiVolume >= 90) {
			velocity = 2 * 253 -1 - 5 * (120 - midiVolume)/2;
		} else  {
			velocity = 2 * 215 - 5 * (90 - midiVolume);
		}
		return velocity;
	}
	private int toZone(int key) {
		return noteMap.getZone(key);
	}

	public Wave bounce(Sequence seq) {
		openness = 0;
		List<Note> notes = new LinkedList<Note>();
		long maxNrSamples = 0;
		// collect the notes and determine the nr of samples
		for (Track track : seq.getTracks()) {
			int nevents = track.size();
			for (int i = 0; i < nevents; ++i) {
				MidiEvent ev = track.get(i);
				MidiMessage msg = ev.getMessage();
				if (msg instanceof ShortMessage) {
					ShortMessage smsg = (ShortMessage)msg;
					// Tempo is fixed at 120 here; any tempo events in the sequence are not read.
					long startTimeMicroSec = toMicroSeconds(seq, 120, ev.getTick());
					Note note = toNote(smsg, startTimeMicroSec);
					if (note != null) {
						notes.add(note);
						// Buffer length is taken from the latest note end, using the layer's
						// aligned sample count.
						long endSample = toSampleNr(startTimeMicroSec) + note.layer.getAlignedNrSamples();
						if (endSample >= maxNrSamples) {
							maxNrSamples = endSample;
						}
					}
				}
			}
		}
		Wave wave = new Wave();
		// insert writes through this field, so it must point at the new wave for the duration of
		// both passes.
		this.wave = wave;
		wave.setFormat(WaveFormat.DEFAULT_WAVEFORMAT);
		
		try {
			// Four bytes are allocated per sample of maxNrSamples.
			wave.setContents(new byte[4 * (int)maxNrSamples]);
			
			int firstMaxVol = 0;
			for (Note note : notes) {
				int maxVol = insert(note.layer, 
						note.startTimeMicroSec, note.control);
				if (maxVol > firstMaxVol) {
					firstMaxVol = maxVol;
				}
			}
			// A peak of 0 skips the second pass, and the first-pass contents are returned.
			if (firstMaxVol != 0) {
				// insert a second time with volume lowered relative to the max volume found
				int lowerVol = 103 * firstMaxVol / 100;
				// A fresh zeroed buffer is required because insert adds into the contents; reusing
				// the first buffer would stack both passes.
				wave.setContents(new byte[4 * (int)maxNrSamples]);
				int newMaxVol = 0;
				for (Note note : notes) {
					VolumeControl lowerControl = note.control.getLowerVolumeControl(lowerVol);
					int maxVol = insert(note.layer, 
							note.startTimeMicroSec, lowerControl);
					if (maxVol > newMaxVol) {
						newMaxVol = maxVol;
					}				
				}
				System.out.println("lower volume, new max vol = " + newMaxVol);
			}
		} catch (OutOfMemoryError e) {
			wave.setContents(new byte[4]);
			e.printStackTrace();
		}
		
		this.wave = null;
		
		return wave;
	}
	
	/**
	 * Drops all references; setDsndControl must be called again before another bounce.
	 */
	public void free() {
		dsnd = null;
		dsndControl = null;
		wave = null;
	}
	
	/**
	 * Multiplies before dividing to keep precision in a long; for example, 500000 µs at a rate of
	 * 44100 gives 22050. The rate used is the sound's rate at pitch 0.
	 */
	private int toSampleNr(long timeInMicroSec) {
		long samples = timeInMicroSec * (long)dsnd.getSampleRateAtPitch(0);
		samples /= 1000000L;
		return (int)samples;
	}
	
	/**
	 * The divisor is tempo/2 * resolution, with integer division on tempo first. Example: tempo
	 * 120, resolution 480 and tick 480 give 60000000*480 / 28800 = 1000000 µs. A tempo of 0 or 1
	 * makes the divisor zero and throws ArithmeticException.
	 */
	public static long toMicroSeconds(Sequence seq, int tempo, long tick) {
		long microSec = 60000000L * tick;
		microSec /= tempo / 2 * seq.getResolution();
		return microSec;
	}
}
