/*
 * Sets options of each supported type, saves them and reads the file back through a new Options.
 * The values checked include a string holding '=', a list item holding ',', a non-numeric value
 * read as an int, and a missing key.
 */
package se.welratro.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OptionsTest {

	@TempDir
	File dir;

	@Test
	public void readsBackWhatWasSaved() {
		File file = new File(dir, "dsoundtool.properties");
		Options options = new Options(file);
		options.set("latest.dsnd", "/sounds/kick=1.dsnd");
		options.set("silenceThreshold", 40);
		options.set("flag", true);
		// The first item contains a comma, so the stored list must not split on it when read back.
		options.set("list", Arrays.asList("a,b", "c"));
		options.set("frameXSize", "wide");
		options.save();

		Options read = new Options(file);

		assertEquals("/sounds/kick=1.dsnd", read.get("latest.dsnd"));
		assertEquals(40, read.getInt("silenceThreshold", -1));
		assertEquals(true, read.getBoolean("flag", false));
		assertEquals(Arrays.asList("a,b", "c"), read.getStringList("list"));
		// wide is not a number, so getInt must fall back to the default 800.
		assertEquals(800, read.getInt("frameXSize", 800));
		assertEquals(7, read.getInt("missing", 7));
	}
}
