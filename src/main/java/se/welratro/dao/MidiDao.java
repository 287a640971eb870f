package se.welratro.dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Data Access Object for Midi file; save a MIDI file.
 * Does not perform any parsing.
 */
public class MidiDao {

	/**
     * Save MIDI file.
     *
     * @param file the MIDI file to write
     * @param sequence the sequence to transform into MIDI file
     * @throws DaoException if exceptions make saving impossible
     */
    public void saveMidiFile(File file, Sequence sequence) throws DaoException {

    	BufferedOutputStream out = null;
    	boolean ok = false;
    	try {
    		// The file is opened, and so created or truncated, before any file type is checked.
    		out = new BufferedOutputStream(new FileOutputStream(file), 10000);

       		// Get legal file types for sequence.
        	int[] midiTypes = MidiSystem.getMidiFileTypes();
        	// Writes with the first MIDI file type that MidiSystem reports as supported for the
        	// sequence, then stops.
        	for (int i = 0; i < midiTypes.length; i++) {
        		int type = midiTypes[i];
        		if (MidiSystem.isFileTypeSupported(type, sequence)) {
        			MidiSystem.write(sequence, type, out);
        			ok = true;
        			break;
        		}
        	}
    	}
    	catch (FileNotFoundException ex) {
        	throw new DaoException("Cannot save midi file", ex);
    	}
        catch (IOException ex) {
        	throw new DaoException("Cannot save midi file", ex);
        }
        finally {
        	FileUtils.close(out);
        }
    	// Checked after finally, so the stream is already closed when this is thrown.
    	if (!ok) {
    		throw new DaoException("Could not write to " + file.getName() + ": no supported file type exists");
    	}
    }

}
