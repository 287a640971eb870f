/*
 * Dialog that lets the user pick one .wav or .dsnd file per zone of a drum pad, turn the files
 * into a dsnd sound and save it. open builds one row per zone (label, path field and Browse
 * button), two option combos and the Generate/Cancel buttons, and actionPerformed finds which
 * button was pressed by comparing event sources. Generating runs DsndGenerator over the filled-in
 * fields, asks for a target file and writes it with RiffSaver and per-zone volume controls. It
 * then hands the result to the DSoundControl given through setDsndControl. Options and the control
 * must be set before the buttons are used, because browsing and saving read and store last-used
 * paths in options.
 */
package se.welratro.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import se.welratro.boxException.BoxException;
import se.welratro.dao.DaoException;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Options;
import se.welratro.domain.VolumeControl;
import se.welratro.session.DSoundControl;
import se.welratro.session.DsndGenerator;
import se.welratro.viewModel.PadInfo;
import se.welratro.viewModel.PadInfos;
import se.welratro.viewModel.ZoneInfo;

public class SampleBasedDialog extends JDialog implements ActionListener {
	/**
	 * Options key for the last chosen input file, used to start the next Browse in that file's
	 * folder.
	 */
	private static final String LATEST_WAV_FILE = "latest.wav";
	/**
	 * Item order matters: genDsnd treats index 0 as all samples in one file and any other index as
	 * one sample per file.
	 */
	private static String[] inputFileOptions = {
			"All samples are contained in one .wav file",
			"Many .wav files, 1 sample per file" };
	/**
	 * Index 0 maps to TARGET_VOLUME, which gives each zone a target of Short.MAX_VALUE. Index 1
	 * maps to LEAVE_AS_IS.
	 */
	private static String[] volumeOptions = { "Max volume",
			"Use volumes as they are" };

	private JFrame frame;
	private JLabel[] zoneLabels = null;
	/**
	 * Zones shown in the dialog. Index i matches zoneLabels, fileTextFields and browseButtons at
	 * the same index.
	 */
	ZoneInfo[] zoneInfos = null;
	private JTextField[] fileTextFields = null;
	private JButton[] browseButtons = null;
	private JButton yesButton = null;
	private JButton noButton = null;

	// The pad for which to create the sound.
	private PadInfo pad = null;

	// The number of zones half-open for the hi-hat.
	private int nrHalfOpen = 0;

	private Options options;

	private JComboBox inputControlCombo;

	private JComboBox volumeCombo;

	private DSoundControl dsndControl;

	public SampleBasedDialog(JFrame frame, PadInfo pad,
			int nrHalfOpenHiHatSamples) {
		super(frame, "Select wave file(s) containing samples");
		this.pad = pad;
		this.frame = frame;
		this.nrHalfOpen = nrHalfOpenHiHatSamples;
	}

	public DSoundControl getDsndControl() {
		return dsndControl;
	}

	public void setDsndControl(DSoundControl dsndControl) {
		this.dsndControl = dsndControl;
	}

	public void open() {
		JPanel infoPanel = new JPanel();
		infoPanel.add(new JLabel("Select samples for " + pad.getName()));

		// The HiHat pad takes its zone list from PadInfos instead, sized by the half-open sample
		// count passed to the constructor.
		zoneInfos = pad.getZones();
		if (pad.getName().equals("HiHat")) {
			zoneInfos = PadInfos.getHiHatZoneInfos(nrHalfOpen);
		}

		zoneLabels = new JLabel[zoneInfos.length];
		fileTextFields = new JTextField[zoneInfos.length];
		browseButtons = new JButton[zoneInfos.length];

		JPanel zoneFileListPanel = new JPanel();
		GroupLayout layout = new GroupLayout(zoneFileListPanel);

		zoneFileListPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		for (int i = 0; i < zoneInfos.length; i++) {
			zoneLabels[i] = new JLabel("Zone " + zoneInfos[i].zoneNr + ", "
					+ zoneInfos[i].name);
			fileTextFields[i] = new JTextField(60);
			fileTextFields[i].setSize(400, 20);
			browseButtons[i] = new JButton("Browse");
			// The action command is set, but the handler identifies the button by comparing event
			// sources.
			browseButtons[i].setActionCommand("Browse" + i);
			browseButtons[i].addActionListener(this);
		}

		// Three LEADING-aligned columns: labels, path fields and Browse buttons.
		GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
		GroupLayout.ParallelGroup column = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		for (int i = 0; i < browseButtons.length; i++) {
			column.addComponent(zoneLabels[i]);
		}
		hGroup.addGroup(column);

		column = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		for (int i = 0; i < browseButtons.length; i++) {
			column.addComponent(fileTextFields[i]);
		}
		hGroup.addGroup(column);

		column = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		for (int i = 0; i < browseButtons.length; i++) {
			column.addComponent(browseButtons[i]);
		}
		hGroup.addGroup(column);
		layout.setHorizontalGroup(hGroup);

		// One parallel group per zone keeps that zone's label, field and button on the same row.
		GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
		for (int i = 0; i < zoneInfos.length; i++) {
			GroupLayout.ParallelGroup hGroup1 = layout.createParallelGroup();
			hGroup1.addComponent(zoneLabels[i]);
			hGroup1.addComponent(fileTextFields[i]);
			hGroup1.addComponent(browseButtons[i]);
			vGroup.addGroup(hGroup1);
		}
		layout.setVerticalGroup(vGroup);

		JPanel inputOptionsPanel = createOptionsPanel();

		JPanel yesNoPanel = new JPanel();
		yesButton = new JButton("Generate dsnd");
		yesButton.addActionListener(this);
		yesNoPanel.add(yesButton);
		noButton = new JButton("Cancel");
		noButton.addActionListener(this);
		yesNoPanel.add(noButton);

		Box box = Box.createVerticalBox();
		box.add(infoPanel, "info");
		box.add(zoneFileListPanel, "zone");
		box.add(inputOptionsPanel, "options");
		box.add(yesNoPanel, "ok");

		getContentPane().add(box);
		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;

	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if (yesButton == ev.getSource()) {
			try {
				genDsnd();
				setVisible(false);
			} catch (Exception ex) {
				UIUtils.handleException(getContentPane(), ex);
			}
		} else if (noButton == ev.getSource()) {
			setVisible(false);
		} else {
			// Finds the Browse button that fired the event. Its index selects the zone whose text
			// field receives the chosen path.
			for (int i = 0; i < browseButtons.length; i++) {
				// The browse button has been clicked
				if (browseButtons[i] == ev.getSource()) {
					File file = new File(fileTextFields[i].getText());
					// When the field is empty, the chooser opens in the folder of the last chosen
					// input file, if one was stored.
					if (fileTextFields[i].getText().length() == 0) {
						String dsndFilePath = options.get(LATEST_WAV_FILE);
						if (dsndFilePath != null) {
							file = new File(dsndFilePath).getParentFile();
						}
					}

					JFileChooser chooser = new JFileChooser(file);
					chooser.addChoosableFileFilter(new WaveFilter());
					chooser.setDialogTitle("Open input file for "
							+ zoneLabels[i].getText());
					File selectedFile = chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION
							? chooser.getSelectedFile() : null;
					if (selectedFile != null) {
						fileTextFields[i].setText(selectedFile
								.getAbsolutePath());
						// Storing the path makes the next Browse, for any zone, start beside this
						// file.
						options.set(LATEST_WAV_FILE,
								selectedFile.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * BoxException and DaoException raised while generating or saving are reported through
	 * UIUtils.error. The finally block restores the normal cursor on every exit, including the
	 * early return when overwriting is refused.
	 */
	public void genDsnd() throws BoxException {
		try {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			DsndGenerator gen = new DsndGenerator();
			gen.setVolumeMap(pad.getVolumeMap());
			gen.clear();
			int nrFiles = 0;

			// Empty fields are skipped, so a pad other than HiHat can be built from any subset of
			// its zones. nrFiles counts the filled fields.
			for (int i = 0; i < fileTextFields.length; i++) {
				String path = fileTextFields[i].getText().trim();
				if (path.length() > 0) {
					File file = new File(path);
					if (!file.exists()) {
						UIUtils.error("File " + path + " does not exist");
					}
					ZoneInfo zoneInfo = zoneInfos[i];
					DsndGenerator.VelocityAssignment velAssignment = DsndGenerator.VelocityAssignment.AUTOMATIC;
					// A .dsnd input (case-insensitive) uses FROM_DSND velocity assignment; any
					// other file uses AUTOMATIC.
					if (file.getName().toLowerCase().endsWith(".dsnd"))
						velAssignment = DsndGenerator.VelocityAssignment.FROM_DSND;
					gen.addZone(zoneInfo.zoneNr, zoneInfo.name, file,
							velAssignment);
					nrFiles++;
				}
			}
			if (nrFiles == 0) {
				UIUtils.error("No wave/dsnd file has been selected");
			}
			// HiHat needs a file for every listed zone. For example, with four zones listed, three
			// filled fields are rejected.
			if (pad.getName().equals("HiHat")) {
				if (nrFiles != zoneInfos.length) {
					UIUtils.error("All wave/dsnd entries must be supplied");
				}
			}
			if (inputControlCombo.getSelectedIndex() == 0) {
				gen.setSampleOrganization(DsndGenerator.SampleOrganization.ALL_SAMPLES_IN_ONE_FILE);
			} else {
				gen.setSampleOrganization(DsndGenerator.SampleOrganization.ONE_SAMPLE_PER_FILE);
			}

			DSound dsnd = gen.genDsnd();
			// Reset before the save dialog, so no wait cursor shows while the user picks a target.
			frame.setCursor(Cursor.getDefaultCursor());

			File defaultPath = null;
			String dsndFilePath = this.options.get(UIUtils.LATEST_DSND_FILE);
			if (dsndFilePath != null) {
				defaultPath = new File(dsndFilePath).getParentFile();
			}

			JFileChooser chooser = new JFileChooser(defaultPath);
			chooser.addChoosableFileFilter(new DsndFileFilter());
			File dsndFile = chooser.showSaveDialog(getContentPane()) == JFileChooser.APPROVE_OPTION
					? chooser.getSelectedFile() : null;

			if (dsndFile != null) {
				// Add the .dsnd extension if the name has none
				if (dsndFile.getName().indexOf('.') < 0) {
					dsndFile = new File(dsndFile.getParentFile(),
							dsndFile.getName() + ".dsnd");
				}
				// The path is remembered before the overwrite check, so it is kept even if the
				// user then declines.
				this.options.set(UIUtils.LATEST_DSND_FILE, dsndFile.getAbsolutePath());
				if (!UIUtils.okToWrite(frame, dsndFile)) {
					return;
				}
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				RiffSaver saver = new RiffSaver();

				int volumeOptionNr = volumeCombo.getSelectedIndex();
				VolumeControl volumeControl = new VolumeControl();
				int highest16BitVolumeInDsnd = gen.highest16BitVolumeInDsnd();
				volumeControl.setHighestVolume(highest16BitVolumeInDsnd);
				VolumeControl.Options volumeControlOption;
				if (volumeOptionNr == 0) {
					volumeControlOption = VolumeControl.Options.TARGET_VOLUME;
				} else {
					volumeControlOption = VolumeControl.Options.LEAVE_AS_IS;
				}
				// One control per zone of the generated sound, in zone order. The loop below
				// relies on this order to pair control i with zone i.
				List<VolumeControl> zoneVolumeControls = createVolumeControls(
						dsnd, volumeControlOption);

				saver.save(dsndFile, dsnd, zoneVolumeControls);

				// After a successful save, the sound takes the file's name and the session treats
				// it as saved and unmodified.
				dsnd.setName(dsndFile.getName());
				dsndControl.setDsnd(dsnd);
				dsndControl.setFile(dsndFile);
				for (int i = 0; i < zoneVolumeControls.size(); i++) {
					DZone zone = dsnd.getZones().get(i);
					VolumeControl volumeCtrl = zoneVolumeControls.get(i);
					dsndControl.setVolumeControl(zone, volumeCtrl);
				}
				dsndControl.setDirty(false);

				JOptionPane.showMessageDialog(frame,
						"File successfully generated", "Info",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (BoxException boxException) {
			UIUtils.error(boxException.getMessage());
			return;
		} catch (DaoException daoException) {
			daoException.printStackTrace();
			UIUtils.error(daoException.getMessage());
			return;
		} finally {
			frame.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Each control records its zone's own 16-bit peak. With TARGET_VOLUME the target is
	 * Short.MAX_VALUE (32767), the largest signed 16-bit sample; otherwise no target is set.
	 */
	private List<VolumeControl> createVolumeControls(DSound dsnd,
			VolumeControl.Options volumeOption) {
		List<VolumeControl> controls = new ArrayList<VolumeControl>();
		for (DZone zone : dsnd.getZones()) {
			VolumeControl volumeControl = new VolumeControl();
			volumeControl.setOption(volumeOption);
			volumeControl.setHighestVolume(zone.max16BitVolume());
			if (volumeOption == VolumeControl.Options.TARGET_VOLUME) {
				volumeControl.setTargetVolume(Short.MAX_VALUE);
			}
			controls.add(volumeControl);
		}
		return controls;
	}

	private JPanel createOptionsPanel() {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		// The Input and Volume label/combo pairs are laid out by GroupLayoutUtils as a two-column
		// grid.
		GroupLayoutUtils groupLayoutUtils = new GroupLayoutUtils();
		inputControlCombo = new JComboBox();
		for (int i = 0; i < inputFileOptions.length; i++) {
			inputControlCombo.addItem(inputFileOptions[i]);
		}
		// Defaults are all samples in one .wav file and max volume.
		inputControlCombo.setSelectedIndex(0);
		groupLayoutUtils.addLabeledComponent("Input", inputControlCombo);

		volumeCombo = new JComboBox();
		for (int i = 0; i < volumeOptions.length; i++) {
			volumeCombo.addItem(volumeOptions[i]);
		}
		volumeCombo.setSelectedIndex(0);
		groupLayoutUtils.addLabeledComponent("Volume", volumeCombo);

		groupLayoutUtils.setGroupLayout(layout);
		return panel;
	}

	/**
	 * Chooser filter for Browse that shows folders plus .wav and .dsnd files, matched
	 * case-insensitively.
	 */
	class WaveFilter extends FileFilter {
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			String fileName = file.getName().toLowerCase();
			return fileName.endsWith(".wav") || fileName.endsWith(".dsnd");
		}

		public String getDescription() {
			return "*.wav;*.dsnd";
		}
	}

}
