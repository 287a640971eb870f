/*
 * Generates a MIDI sequence of repeated notes, writes it with MidiDao and reads it back through
 * Java Sound. It checks the channel, the note, the note count, the loudest velocity and the time
 * between notes.
 */
package se.welratro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.dao.MidiDao;

public class MidiSequenceGeneratorTest {

	@TempDir
	File dir;

	@Test
	public void writesAMidiFileOfNotesTheGivenSecondsApart() throws Exception {
		// As GenMidiFileDialog does with note D#4, channel 10, 20 samples and 5 seconds.
		Sequence generated = new MidiSequenceGenerator().createSequence(10, 39, 20, 5000, false);
		File file = new File(dir, "roll.mid");
		new MidiDao().saveMidiFile(file, generated);

		Sequence sequence = MidiSystem.getSequence(file);
		long microsPerQuarter = 0;
		List<Long> ticks = new ArrayList<Long>();
		int loudest = 0;
		for (Track track : sequence.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				// Meta type 0x51 is the standard Set Tempo event; its three data bytes give
				// microseconds per quarter note, high byte first.
				if (event.getMessage() instanceof MetaMessage && ((MetaMessage) event.getMessage()).getType() == 0x51) {
					byte[] data = ((MetaMessage) event.getMessage()).getData();
					microsPerQuarter = ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
				}
				if (event.getMessage() instanceof ShortMessage) {
					ShortMessage message = (ShortMessage) event.getMessage();
					// A NOTE_ON with velocity 0 acts as a note off, so only positive velocities
					// count as notes.
					if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
						// Channel 10 as users number it is 9 in the zero-based channel field.
						assertEquals(9, message.getChannel());
						assertEquals(39, message.getData1());
						loudest = Math.max(loudest, message.getData2());
						ticks.add(event.getTick());
					}
				}
			}
		}
		assertEquals(20, ticks.size());
		assertEquals(127, loudest);
		for (int i = 1; i < ticks.size(); i++) {
			// Seconds = ticks × microseconds per quarter / 1e6 / ticks per quarter. For example,
			// 2400 ticks at 500000 µs and a resolution of 240 give 5.0 seconds.
			double seconds = (ticks.get(i) - ticks.get(i - 1)) * microsPerQuarter / 1e6 / sequence.getResolution();
			assertEquals(5.0, seconds, 0.01);
		}
	}
}
