package se.welratro.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets file choosers show folders and the files ending in the given extension, such as ".dkit".
 */
public class FileExtFilter extends FileFilter {
	private String extension;

	public FileExtFilter(String extension) {
		this.extension = extension.toLowerCase();
	}

	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
	}

	public String getDescription() {
		return "*" + extension;
	}
}
