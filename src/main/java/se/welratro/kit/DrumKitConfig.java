/*
 * Holds a byte array, a list of DrumKit objects and a File as plain fields, each stored and
 * returned by its accessor as given, with no checks.
 */
package se.welratro.kit;

import java.io.File;
import java.util.List;

public class DrumKitConfig {

	private byte[] bytes;
	private List<DrumKit> kitList;
	private File file;

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public List<DrumKit> getKitList() {
		return kitList;
	}

	public void setKitList(List<DrumKit> kitList) {
		this.kitList = kitList;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
