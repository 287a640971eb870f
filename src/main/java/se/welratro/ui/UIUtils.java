/*
 * Static helpers that remember recently used files in the shared Options store, open file choosers
 * at those remembered places, show error dialogs and parse integer fields. The options field must
 * be set before any method reads or writes it. The save dialog builds its key as "latest" plus the
 * extension. Saving with ".dsnd" therefore shares the LATEST_DSND_FILE entry that openDsndFile
 * uses.
 */
package se.welratro.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import se.welratro.boxException.BoxException;
import se.welratro.dao.DaoException;
import se.welratro.domain.Options;

/**
 * User interface utility methods
 */
public class UIUtils {
	public static final String LATEST = "latest";
	public static final String LATEST_DSND_FILE = "latest.dsnd";
	public static final String LATEST_DKIT_FILE = "latest.dkit";
	public static final String LATEST_OUTPUT_DIR = "latest.outputDir";

	public static Options options;

	/** Returns the parent directory of the file stored in the options for the given key,
	 * or the user directory if the key has no value.
	 * @param latestKey the file may have a value in the options for this key
	 * @return a directory
	 */
	public static File getLatestFile(String latestKey) {
		String latestFile = options.get(latestKey);
        if (latestFile == null)
            return new File(System.getProperty("user.dir"));
		File latest = new File(latestFile).getParentFile();
        return latest;		
	}

	/**
	 * Returns the stored path itself when it is an existing directory, otherwise its parent.
	 */
	public static File getLatestDir(String latestKey) {
		String latestFile = options.get(latestKey);
        if (latestFile == null)
            return new File(System.getProperty("user.dir"));
		File dir = new File(latestFile);
		if (!dir.isDirectory())
			dir = dir.getParentFile();
		return dir;		
	}

	public static File getLatestDsndFile() {
		return getLatestFile(LATEST_DSND_FILE);
	}
	public static File getLatestDsndDir() {
		return getLatestDir(LATEST_DSND_FILE);
	}

	public static void setLatestFile(String key, File file) {
		options.set(key, file.getAbsolutePath());
	}
	public static void setLatestDsndFile(File file) {
		setLatestFile(LATEST_DSND_FILE, file);
	}

	/**
	 * Falls back to the dsnd directory when no output directory has been stored.
	 */
	public static File getLatestOutputDir() {
		String latestDir = options.get(LATEST_OUTPUT_DIR);
        if (latestDir == null)
            return getLatestDsndDir();
		return new File(latestDir);
	}
	public static void setLatestOutputDir(File file) {
		setLatestFile(LATEST_OUTPUT_DIR, file);
	}


	/**
	 * On approval, the chosen file is stored under both the given key and LATEST. Cancelling
	 * returns null and stores nothing.
	 */
	public static File openFile(Component parent, String extension, String key){
		File latest = getLatestFile(key);
		// getLatestFile already returned a parent. If that is not an existing directory, this
		// steps up one more level.
		if (!latest.isDirectory())
			latest = latest.getParentFile();
		JFileChooser chooser = new JFileChooser(latest);
		chooser.addChoosableFileFilter(new FileExtFilter(extension));
		int returnVal = chooser.showOpenDialog(parent);
		File file = returnVal == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		if (file != null) {
			setLatestFile(key, file);
			setLatestFile(LATEST, file);
		}
		return file;
	}
	public static File openDsndFile(Component parent) {
		return openFile(parent, ".dsnd", LATEST_DSND_FILE);
	}
	public static File openDKitFile(Component parent) {
		return openFile(parent, ".dkit", LATEST_DKIT_FILE);
	}
	
	public static File saveFileDialog(Component parent, String extension) {
		String key = "latest" + extension;
		File latest = null;
		String latestFile = options.get(key);
		// The extension's own key takes precedence, then the shared LATEST entry. When both are
		// missing, the chooser gets null and starts in its default directory.
		if (latestFile != null)
			latest = new File(latestFile);
		else {
			latestFile = options.get(LATEST);
			if (latestFile != null)
				latest = new File(latestFile);
		}
		JFileChooser chooser = new JFileChooser(latest);
		chooser.setSelectedFile(latest);
		chooser.addChoosableFileFilter(new FileExtFilter(extension));
		int returnVal = chooser.showSaveDialog(parent);
		File file = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			if (file != null) {
				// A name without any dot gets the extension appended, so "groove" becomes
				// "groove.dsnd". A name containing a dot is kept as typed.
				if (file.getName().indexOf('.') < 0)
					file = new File(file.getParentFile(),file.getName() + extension);
				// Paths are stored before the overwrite check, so declining to overwrite still
				// updates the remembered location.
				options.set(key, file.getAbsolutePath());
				options.set(LATEST, file.getAbsolutePath());
			}
			if (!okToWrite(parent, file))
				file = null;
		}
    	return file;
    }
	
	public static void handleException(Component parent, Exception e) {
		String msg = e.getMessage();
		// BoxException and DaoException messages are shown as they are. Any other exception prints
		// its stack trace. A RuntimeException shows its class and message behind an "Internal
		// error" prefix.
		if (e instanceof BoxException || e instanceof DaoException) {
		} else {
			e.printStackTrace();
			if (e instanceof RuntimeException) {
				msg = "Internal error: " + e;
				e.printStackTrace();
			}
		}
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Always throws. getIntValue calls it without declaring the exception, so BoxException must be
	 * unchecked.
	 */
	public static void error(String msg) throws BoxException {
		System.err.println(msg);
		throw new BoxException(msg);
	}

	public static boolean okToWrite(Component parent, File outFile) {
		boolean ok = !outFile.exists();
		if (!ok) {
			int response = JOptionPane.showConfirmDialog(parent, "Overwrite existing file?",
					"File exists", JOptionPane.YES_NO_OPTION);
			ok = (response == JOptionPane.YES_OPTION);
		}
		return ok;
	}

	/* if ok return the parsed number, else throw exception */
	public static int getIntValue(String s) {
		// Surrounding spaces are allowed, so " 42 " parses to 42.
		s = s.trim();
		if (s.isEmpty())
			error("The field is empty");
		int value = 0;
        try {
        	value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            error(s + " is not a number");
        } 
		// Reached only after a successful parse, because error always throws.
		return value;
	}
	/**
	 * Above 2,000,000 bytes the size is shown in whole MB, otherwise in whole KB. For example,
	 * 3,000,000 gives "2 MB" and 1,500,000 gives "1464 KB".
	 */
	public static String fileSizeStr(long fileSize) {
		String fStr;
		if (fileSize > 2000000)
			fStr = "" + (fileSize/(1024*1024)) + " MB";
		else
			fStr = "" + (fileSize/1024) + " KB";
		return fStr;
	}
}
