/*
 * License dialog with Accept and Decline buttons below a scrolling view of license.txt, loaded as
 * a resource next to this class. Accept only hides the dialog. Decline hides it and ends the whole
 * program.
 */
package se.welratro.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ShowLicenseDialog extends JDialog implements ActionListener {
	private JButton okButton = null;
	private JButton cancelButton = null;

	private JFrame frame;

	public ShowLicenseDialog(JFrame frame) {
		super(frame, "License");
		this.frame = frame;
	}

	public void open() {
		JPanel yesOrNoPanel = new JPanel();
		okButton = new JButton("Accept");
		okButton.addActionListener(this);
		yesOrNoPanel.add(okButton);
		cancelButton = new JButton("Decline");
		cancelButton.addActionListener(this);
		yesOrNoPanel.add(cancelButton);

		JEditorPane jep = new JEditorPane();
		jep.setEditable(false);
		// The relative resource name resolves in this class's package. If it is missing or
		// unreadable, a message goes to stderr and the pane stays empty.
		URL url = ShowLicenseDialog.class.getResource("license.txt");
		if (url != null) {
			try {
				jep.setPage(url);
			} catch (IOException e) {
				System.err.println("Attempted to read a bad URL: " + url);
			}
		} else {
			System.err.println("Couldn't find file: license.txt");
		}

		JScrollPane jsp = new JScrollPane(jep);

		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jsp.setPreferredSize(new Dimension(450, 345));
		jsp.setMinimumSize(new Dimension(10, 10));

		Box box = Box.createVerticalBox();
		box.add(jsp, "license");
		box.add(yesOrNoPanel, "ok");

		getContentPane().add(box);
		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if (okButton == ev.getSource()) {
			setVisible(false);
		} else if (cancelButton == ev.getSource()) {
			setVisible(false);
			// Ends the JVM with status 0, closing every open window.
			System.exit(0);
		}
	}

}
