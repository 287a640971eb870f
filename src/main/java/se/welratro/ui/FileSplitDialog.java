/*
 * Lets the user pick a .dsnd file, opening the chooser near the most recently used dsnd file; the
 * method returns early when nothing was chosen.
 */
package se.welratro.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import se.welratro.domain.Options;

/**
 *  Dialog for choosing a .dsnd file to split
 */
public class FileSplitDialog {
	
	private Options options;
	private JFrame frame;

	
	public FileSplitDialog(JFrame frame) {
		this.frame = frame;
	}


    public void splitDsndFile() {
    	File startDir;
        File selectedFile = UIUtils.getLatestDsndFile();
        // If the start point is a file, the chooser opens in its parent directory; a directory is
        // used as it is.
        if (!selectedFile.isDirectory()) {
        	startDir = selectedFile.getParentFile();
        } else {
        	startDir = selectedFile;
        }
	    JFileChooser fc = new JFileChooser(startDir);
	    fc.addChoosableFileFilter(new DsndFileFilter());
		fc.showOpenDialog(frame);
		selectedFile = fc.getSelectedFile();
		if (selectedFile == null) {
			return;
		}
    }


	public Options getOptions() {
		return options;
	}


	public void setOptions(Options options) {
		this.options = options;
	}
	

}
