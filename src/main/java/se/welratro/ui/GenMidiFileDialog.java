/*
 * Collects a note, channel, sample count and spacing in seconds, validates them, and saves a
 * generated MIDI sequence to a file the user chooses. The arrays labels, optionNames and
 * defaultValues, and the textFields built in open(), share one index per field. setOptions must be
 * called before open(), which prefills each field from the stored options or its default. Entered
 * values are written back only after a destination file is chosen. The OK button runs genMidi, and
 * any exception it throws is shown while the dialog stays open.
 */
package se.welratro.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.sound.midi.Sequence;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import se.welratro.boxException.BoxException;
import se.welratro.dao.MidiDao;
import se.welratro.domain.Options;
import se.welratro.session.MidiSequenceGenerator;

/**
 * Dialog with fields for generating a midi sequence
 * 
 * 
 */
public class GenMidiFileDialog extends JDialog implements ActionListener {
    private static final String MIDI_CHANNEL = "midi.channel";
    private static final String MIDI_NOTE = "midi.note";
    private static final String MIDI_SAMPLES = "midi.samples";
    private static final String MIDI_SECS_BETWEEN = "midi.secsbetween";
    private static final String MIDI_FILE = "midi.file";

    private JFrame frame;
    private JTextField[] textFields = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private Options options;
    private static String[] labels = { "Midi note", "Midi channel",
            "Number of samples", "Seconds between 2 samples" };

    private static String[] optionNames = { MIDI_NOTE, MIDI_CHANNEL,
            MIDI_SAMPLES, MIDI_SECS_BETWEEN };
    private static String[] defaultValues = { "D#4", "10", "20", "5" };

    /**
     * Table of 128 names indexed by MIDI note number, built once when the class loads.
     */
    private static String[] midiNoteNames = genMidiNoteNames();

    private static String[] genMidiNoteNames() {
        String[] names = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#",
                "A", "A#", "B" };
        String[] result = new String[128];
        // Octave numbering starts at 1: index 0 is C1, and index 39 gives 39%12=3 (D#) with octave
        // 1+39/12=4, so the default D#4 means note 39; index 127 is G11.
        for (int i = 0; i < 128; i++) {
            int nameNr = i % 12;
            String name = names[nameNr] + Integer.toString(1 + i / 12);
            result[i] = name;
        }
        return result;
    }

    /**
     * Constructs the dialog
     */
    public GenMidiFileDialog(JFrame frame) {
        super(frame, "Generate Midi file");
        this.frame = frame;
    }

    /**
     * Constructs the dialog and pops it up
     **/
    public void open() {
        JPanel infoPanel = new JPanel();
        infoPanel.add(new JLabel(
                "Generates a midi file with 1 sound at different volumes"));

        textFields = new JTextField[labels.length];
        JPanel zonePanel = new JPanel();
        GroupLayout zonePanelLayout = new GroupLayout(zonePanel);
        zonePanel.setLayout(zonePanelLayout);
        zonePanelLayout.setAutoCreateGaps(true);
        zonePanelLayout.setAutoCreateContainerGaps(true);
        for (int fieldNr = 0; fieldNr < labels.length; fieldNr++) {
            textFields[fieldNr] = new JTextField(10);
            // Prefills each field from the stored option with the same index, falling back to that
            // field's default.
            String text = options.get(optionNames[fieldNr],
                    defaultValues[fieldNr]);
            textFields[fieldNr].setText(text);
            textFields[fieldNr].setSize(100, 20);
        }

        GroupLayoutUtils groupLayoutUtils = new GroupLayoutUtils();
        for (int labelNr = 0; labelNr < labels.length; labelNr++) {
            groupLayoutUtils.addLabeledComponent(labels[labelNr],
                    textFields[labelNr]);
        }
        groupLayoutUtils.setGroupLayout(zonePanelLayout);

        JPanel buttonPanel = new JPanel();

        okButton = new JButton("Generate midi");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        Box box = Box.createVerticalBox();
        box.add(infoPanel, "info");
        box.add(zonePanel, "zone");
        box.add(buttonPanel, "ok");
        getContentPane().add(box);
        pack();
        this.setLocationRelativeTo(frame);
        setVisible(true);
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void actionPerformed(ActionEvent e) {
        if (okButton == e.getSource()) {
            try {
                genMidi();
                // Reached only when genMidi returns normally, which includes cancelling the save
                // dialog.
                setVisible(false);
            } catch (Exception ex) {
                UIUtils.handleException(getContentPane(), ex);
            }
        } else if (cancelButton == e.getSource()) {
            setVisible(false);
        }
    }

    /**
     * Returns the value of the field with the specified index as an int
     * 
     * @param index
     *            0 .. number of text fields
     * @return the value
     */
    private int getIntValue(int index) {
    	// Parses the trimmed text of the field; indexes follow the order of labels, so 0 is the
    	// note and 3 the spacing.
    	return UIUtils.getIntValue(textFields[index].getText().trim());
    }

    /**
     * Generates a midi sequence with the options from the dialog and saves it
     * to a file chosen by the user
     */
    public void genMidi() throws BoxException {
        MidiSequenceGenerator midiGen = new MidiSequenceGenerator();
        
        // Upper-casing lets a name typed as d#4 match the table entry D#4.
        String textValue = textFields[0].getText().trim().toUpperCase();
        if (textValue.isEmpty()) {
        	UIUtils.error("Midi note is missing");
        }
        int midiNote = -1;
        // A leading digit means a number; otherwise the text is looked up by name, and an unknown
        // name leaves -1, which the range check below rejects.
        if (!Character.isDigit(textValue.charAt(0))) {
        	for (int i = 0; i < midiNoteNames.length; i++) {
        		if (midiNoteNames[i].equals(textValue)) {
        			midiNote = i;
        			break;
        		}
        	}
        } else {
        	midiNote = getIntValue(0);
        }
        // Note 0, which is C1 by name, is outside the accepted range of 1 to 127.
        if (midiNote <= 0 || midiNote > 127) {
        	UIUtils.error("Midi note must be between 1 and 127, or a note name, e.g. D#4");
        }
        System.out.println("Midi note: " + midiNote);
        int midiChannel = getIntValue(1);
        if (midiChannel < 1 || midiChannel > 16) {
        	UIUtils.error("Midi channel must be between 1 and 16");
        }
        int samples = getIntValue(2);
        if (samples < 1 || samples > 99) {
        	UIUtils.error("Nr of samples must be between 1 and 99");
        }
        int secsBetweenSamples = getIntValue(3);
        if (secsBetweenSamples < 1 || secsBetweenSamples > 30) {
        	UIUtils.error("secsBetweenSamples must be between 1 and 30");
        }
        
        // The spacing is passed in milliseconds, so 5 seconds becomes 5000.
        Sequence seq = midiGen.createSequence(midiChannel, midiNote, samples, 1000 * secsBetweenSamples, false);

        // Save the midi
        try {
            File destFile = UIUtils.saveFileDialog(getContentPane(), ".mid");
            // Options are stored only when a destination was chosen, so cancelling keeps the
            // previous values.
            if (destFile != null) {
                for (int fieldNr = 0; fieldNr < labels.length; fieldNr++) {
                    options.set(optionNames[fieldNr], textFields[fieldNr]
                            .getText().trim());
                }
                options.set(MIDI_FILE, destFile.getAbsolutePath());
                MidiDao midiDao = new MidiDao();
                midiDao.saveMidiFile(destFile, seq);
            }
        } catch (Exception ex) {
            // Failures while choosing or writing the file are reported here against the owner
            // frame; they do not reach actionPerformed, so the dialog then closes.
            UIUtils.handleException(frame, ex);
        }
    }

    /**
     * Filter for Midi File File.mid*
     * 
     */
    class MidiFilter extends FileFilter {
        // Accept all directories and all midi files.
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            String fileName = f.getName().toLowerCase();
            // Matches .mid anywhere in the lower-cased name, so song.midi and SONG.MID both pass.
            return fileName.indexOf(".mid") >= 0;
        }

        // The description of this filter
        public String getDescription() {
            return "*.mid*";
        }
    }
}
