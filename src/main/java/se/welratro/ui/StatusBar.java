package se.welratro.ui;

import javax.swing.JLabel;

/**
 * The one line of text at the bottom of a view or dialog.
 */
public class StatusBar extends JLabel {
}
