/*
 * Builds javax.sound.midi sequences that repeat one note at a series of velocities taken from a
 * fixed table. createSequence first calls createMidiSequence for a two-track PPQ sequence with a
 * tempo event on track 0. addNotes then puts note-on/note-off pairs on track 1. getVolume and
 * getVolumes expose two different selections from the table.
 */
package se.welratro.session;

import java.util.Arrays;
import java.util.Random;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import se.welratro.boxException.BoxException;

/**
 * Generates MIDI sequences with a number of notes at different volumes.
 */
public class MidiSequenceGenerator {

    /**
	 * Returns n sorted values drawn from a Gaussian distribution with mean
	 * lowThreshold and standard deviation step, limited to (20, 127].
	 */
    private static int[] genNormalDistr(int n, int lowThreshold, int step) {
        Random random = new Random();
        int[] values = new int[n];
        for (int i = 0; i < values.length; i++) {
            double nr;
            // Draws repeat until the value lies in (20, 127], so with step 0 the loop ends only if
            // lowThreshold is itself in that range.
            do {
                nr = lowThreshold + random.nextGaussian() * step;
            } while (nr <= 20 || nr > 127);
            values[i] = (int) nr;
        }
        Arrays.sort(values);
        return values;
    }

    /**
     * Entries must stay within 0..127: the static block indexes a 128-slot array with them, and
     * they are sent as MIDI velocities. getVolumes takes a prefix of this order, while getVolume
     * spreads across all of it.
     */
    static int[] midiValues = {
        100, 127, 60, 110, 40, 80, 120, 90, 70, 50, 20, 75, 30, 115, 55, 95, 125, 85, 65, 45,
        105, 10, 87, 117, 57, 67, 97, 126, 107, 37, 77, 122, 102, 82, 112, 52, 124, 92, 42, 72,
        5, 47, 32, 106, 86, 15, 116, 123, 66, 96, 25, 74, 33, 103, 83, 13, 113, 53, 63, 27,
        93, 56, 118, 68, 98, 48, 108, 78, 88, 58, 8, 38, 28, 18, 111, 61, 91, 41,
        101, 71, 81, 121, 51, 1,
        31, 21, 11, 109, 34, 104, 84, 14, 114, 54, 73, 94, 119, 99, 79, 4,
        69, 59, 49, 39, 29, 19, 9, 89, 7, 17 };

    static {
        boolean[] occurred = new boolean[128];
        for (int i = 0; i < midiValues.length; i++) {
            if (occurred[midiValues[i]]) {
                System.out.println("midi value " + midiValues[i] + " occurs 2x");
            }
            occurred[midiValues[i]] = true;
        }
    }

    public Sequence createSequence(int channel, int note, int nrRepetitions, int delayMillis, boolean asc) throws BoxException {
        try {
            // 60 ticks per quarter note at 120 bpm, which is the 120 ticks per second addNotes uses.
            Sequence sequence = createMidiSequence(60, 120);
            addNotes(sequence, channel, note, nrRepetitions, delayMillis, asc);
            return sequence;
        } catch (InvalidMidiDataException e) {
            // Invalid data such as a channel or velocity out of range surfaces here as a
            // BoxException.
            throw new BoxException("Internal error", e);
        }
    }

    /**
     * Returns the volume at index i out of n notes.
     */
    public int getVolume(int i, int n) {
        // With L table entries, index = (i+1)*L/n - 1. The last note (i = n-1) always takes entry
        // L-1, and n = 2 takes entries L/2-1 and L-1. n must be 1..L: 0 divides by zero, and a
        // larger n makes the first index -1.
        int index = (i + 1) * midiValues.length / n - 1;
        return midiValues[index];
    }

    public int[] getVolumes(int n) {
        // Takes the first n entries and sorts them ascending, so n = 3 gives 60, 100, 127; an n
        // above the table length throws.
        int[] volumes = new int[n];
        for (int i = 0; i < volumes.length; i++) {
            volumes[i] = midiValues[i];
        }
        Arrays.sort(volumes);
        return volumes;
    }

    public Sequence createMidiSequence(int fileTicksPerQuarterNote, int bpm)
            throws InvalidMidiDataException {
        // With PPQ the resolution counts ticks per quarter note. Track 0 holds the tempo and
        // track 1 the notes.
        Sequence sequence = new Sequence(Sequence.PPQ, fileTicksPerQuarterNote, 2);
        Track track = sequence.getTracks()[0];
        MetaMessage tempoMessage = new MetaMessage();
        byte[] arr = new byte[3];
        // Set Tempo (meta type 0x51) stores microseconds per quarter note as three big-endian
        // bytes. 120 bpm gives 500000 = 7*65536 + 161*256 + 32, so the bytes are 7, 161, 32.
        int microseconds = 60000000 / bpm;
        int a = microseconds / 65536;
        int b = (microseconds - 65536 * a) / 256;
        int c = microseconds % 256;
        arr[0] = (byte) a;
        arr[1] = (byte) b;
        arr[2] = (byte) c;
        tempoMessage.setMessage(0x51, arr, 3);
        track.add(new MidiEvent(tempoMessage, 0));
        return sequence;
    }

    public void addNotes(Sequence sequence, int channel, int note, int nrRepetitions, int delayBetweenNotes, boolean asc)
            throws InvalidMidiDataException {
        int ticksPerSecond = 120;
        long leadingTicks = 120L;
        Track track = sequence.getTracks()[1];
        // Assumes 120 ticks per second, which holds for 60 ticks per quarter at 120 bpm; 500 ms
        // gives 60 ticks.
        long tickDelay = ticksPerSecond * delayBetweenNotes / 1000;
        long startTime = leadingTicks;
        int duration = 2;
        // Generate tick times between leadingTicks and leadingTicks +
        // (nrRepetitions+1)*tickDelay
        int[] volumes = this.getVolumes(nrRepetitions);
        for (int i = 0; i < nrRepetitions; i++) {
            int vol = volumes[i];
            // Ascending runs play the sorted volumes low to high and force the last to 127;
            // descending runs play them high to low and force the first to 127. Either is forced
            // only when there are more than 2 notes.
            if (i == nrRepetitions - 1 && nrRepetitions > 2)
                vol = 127;
            if (!asc) {
                vol = volumes[volumes.length - 1 - i];
                if (i == 0 && nrRepetitions > 2)
                    vol = 127;
            }
            track.add(toMidiStartEvent(startTime, channel, note, vol));
            // The note-off lands 4 ticks after the note-on: duration plus the 2 ticks
            // toMidiEndEvent adds.
            track.add(toMidiEndEvent(startTime + duration, channel, note, vol));
            startTime += tickDelay;
        }
        // A closing velocity-0 pair follows one delay after the last note.
        track.add(toMidiStartEvent(startTime, channel, note, 0));
        track.add(toMidiEndEvent(startTime + duration, channel, note, 0));
    }

    /**
     * Adds an event to the note track of the sequence.
     */
    public static void add(Sequence sequence, MidiEvent event) {
        Track track = sequence.getTracks()[1];
        track.add(event);
    }

    public static MidiEvent toMidiStartEvent(long ticks, int channel, int key, int volume)
            throws InvalidMidiDataException {
        MidiMessage midiMessage = noteOn(channel, key, volume);
        return new MidiEvent(midiMessage, ticks);
    }

    public static MidiEvent toMidiEndEvent(long ticks, int channel, int key, int volume)
            throws InvalidMidiDataException {
        MidiMessage midiMessage = noteOff(channel, key, volume);
        return new MidiEvent(midiMessage, ticks + 2);
    }

    /**
     * Returns a "Note on" midi message; channel is 1-based.
     */
    public static MidiMessage noteOn(int channel, int key, int volume)
            throws InvalidMidiDataException {
        ShortMessage message = new ShortMessage();
        // Channel is 1-based, so channel 1 gives the note-on status for MIDI channel 0.
        message.setMessage(ShortMessage.NOTE_ON + channel - 1, key, volume);
        return message;
    }

    public static MidiMessage noteOff(int channel, int key, int volume)
            throws InvalidMidiDataException {
        ShortMessage message = new ShortMessage();
        // The volume argument is ignored; the note-off always carries velocity 0.
        message.setMessage(ShortMessage.NOTE_OFF + channel - 1, key, 0);
        return message;
    }
}
