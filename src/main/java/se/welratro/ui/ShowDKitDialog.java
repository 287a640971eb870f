/*
 * Shows a read-only monospaced listing of every kit in a drum-kit configuration and can save that
 * text to a file. toString renders the whole listing into memory through the shared out field.
 * printKitList, printKit and printDrum each write one nesting level, and indent() prefixes the
 * depth held in the indent field. open renders the text once, and the save button writes the
 * pane's current text rather than rendering it again.
 */
package se.welratro.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.welratro.kit.Drum;
import se.welratro.kit.DrumKit;
import se.welratro.kit.DrumKitConfig;

public class ShowDKitDialog extends JDialog implements ActionListener {
	private JEditorPane editorPane;
	private JButton okButton = null;
	private JButton cancelButton = null;

	private JFrame frame;

	/**
	 * Nesting depth; indent() writes two spaces per level.
	 */
	private int indent;
	/**
	 * Destination of every print helper. toString sets it before any of them run.
	 */
	private PrintStream out;

	/**
	 * Pad label by drum position. A kit lists at most this many drums.
	 */
	private static String[] drumPadNames = { "Kick", "Snare", "Hihat", "Tom1",
			"Tom2", "Tom3", "Tom4", "Cymb1", "Cymb2", "Cymb3", "Tom1 rim",
			"Tom2 rim", "Tom3 rim", "Tom4 rim", "Snare rim" };

	public ShowDKitDialog(JFrame frame) {
		super(frame, "Drum Kit List");
		this.frame = frame;
	}

	private void indent() {
		for (int i = 0; i < 2 * indent; i++) {
			out.print(" ");
		}
	}

	private void printDrum(int drumPadNr, Drum drum) {
		indent();
		int balance = drum.getBalance();
		// Centres the balance on 15: lower values draw bars left of "C" and higher values draw
		// them to the right, one bar per 3 steps. For example, balance 6 gives -9, so three bars
		// appear on the left: "  |||C     ".
		balance -= 15;
		String leftBalance = "     ";
		String rightBalance = "     ";
		if (balance < 0) {
			leftBalance = "|||||";
			leftBalance = leftBalance.substring(0, -balance / 3);
		} else {
			rightBalance = "|||||";
			rightBalance = rightBalance.substring(0, balance / 3);
		}
		// Pads both sides to five characters so the C stays in the same column on every line.
		leftBalance = "     ".substring(0, 5 - leftBalance.length()) + leftBalance;
		rightBalance += "     ".substring(rightBalance.length());
		String balanceStr = leftBalance + "C" + rightBalance;
		// Filled bars = 15 - (63 - volume)/3, clamped to 0..15. For example, volume 33 gives 15 -
		// 30/3 = 5 bars followed by 10 dots.
		int volume = 63 - drum.getVolume();
		int level = 15 - volume / 3;
		if (level < 0) level = 0;
		if (level > 15) level = 15;
		String levelBars = "|||||||||||||||".substring(0, level);
		String noLevelBars = "...............".substring(level);
		String levelStr = levelBars + noLevelBars;
		// Column widths match the header line printed in printKit.
		out.printf("%-10s: %-18s %16s %4d %13s %6d %6d", drumPadNames[drumPadNr], drum.getName(), levelStr,
				drum.getPitch(), balanceStr, drum.getAttack(), drum.getDecay());
		out.println();
	}

	private void printKit(DrumKit drumKit) {
		indent();
		out.printf("%-10s: %s", "Song", drumKit.getSongName());
		out.println();
		indent();
		out.printf("%-10s  %-18s %-16s %4s %-13s %6s %6s", "", "", " Volume", "Tune", "  Balance", "Attack", "Decay");
		out.println();
		for (int i = 0; i < drumKit.getDrums().size() && i < drumPadNames.length; i++) {
			Drum drum = drumKit.getDrums().get(i);
			// Drums with an empty name are not listed.
			if (!drum.getName().isEmpty()) {
				printDrum(i, drum);
			}
		}
	}

	private void printKitList(List<DrumKit> kitList) {
		for (int i = 0; i < kitList.size(); i++) {
			DrumKit drumKit = kitList.get(i);
			out.println("" + (i + 1) + ": " + drumKit.getName());
			// A kit's details print one level deeper than its numbered name.
			indent++;
			printKit(drumKit);
			indent--;
			out.println();
		}
	}

	private String toString(DrumKitConfig drumKitConfig) {
		// The capacity only presizes the buffer, which grows for longer listings.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(150000);
		out = new PrintStream(baos);
		out.println("Kit list in file " + drumKitConfig.getFile());
		out.println();
		printKitList(drumKitConfig.getKitList());
		out.close();
		return baos.toString();
	}

	public void open(DrumKitConfig drumKitConfig) {
		JPanel okOrCancelPanel = new JPanel();
		okButton = new JButton("Save as text file");
		okButton.addActionListener(this);
		okOrCancelPanel.add(okButton);
		cancelButton = new JButton("Close");
		cancelButton.addActionListener(this);
		okOrCancelPanel.add(cancelButton);

		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		String text = toString(drumKitConfig);
		editorPane.setText(text);
		editorPane.setFont(new Font("MonoSpaced", Font.PLAIN, 11));

		JScrollPane scrollPane = new JScrollPane(editorPane);

		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(640, 430));
		scrollPane.setMinimumSize(new Dimension(100, 30));

		Box box = Box.createVerticalBox();
		box.add(scrollPane, "dkit");
		box.add(okOrCancelPanel, "ok");

		getContentPane().add(box);
		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if (okButton == ev.getSource()) {
			try {
				File file = UIUtils.saveFileDialog(getContentPane(), ".txt");
				if (file != null) {
					// A local stream, separate from the out field used for rendering.
					PrintStream out = new PrintStream(file);
					out.print(editorPane.getText());
					out.close();
				}
			} catch (Exception ex) {
				UIUtils.handleException(getContentPane(), ex);
			}
		} else if (cancelButton == ev.getSource()) {
			setVisible(false);
		}
	}

}
