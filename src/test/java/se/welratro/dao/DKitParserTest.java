/*
 * Builds .dkit files byte by byte in a temporary folder and checks what DKitParser makes of them.
 * A full file must give every kit and drum, and trailing bytes too few for a kit are dropped. A
 * file with too few kits, or a missing file, must throw DaoException.
 */
package se.welratro.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.welratro.domain.ByteUtils;
import se.welratro.kit.Drum;
import se.welratro.kit.DrumKit;

public class DKitParserTest {

	/** Data rates of drums 1 to 4 and the pitch each gives, the last two beyond the table. */
	private static final int[][] RATES = { { 30831, 0 }, { 43000, 5 }, { 48448, 7 }, { 5446, -10 } };

	@TempDir
	File dir;

	/** A 512-byte header, then nrKits blocks of 1536 bytes: the kit names, then 15 drums of 96 bytes. */
	private File dkit(int nrKits, int extraBytes) throws Exception {
		// With 100 kits and no extra bytes the file is 512 + 153600 = 154112 bytes.
		byte[] bytes = new byte[512 + nrKits * 1536 + extraBytes];
		for (int k = 0; k < nrKits; k++) {
			int kit = 512 + k * 1536;
			ByteUtils.putString(bytes, kit + 4, "Kit" + k);
			ByteUtils.putString(bytes, kit + 62, "Song" + k);
			for (int d = 1; d <= 15; d++) {
				// Drum d starts at kit + d * 96. The first 96 bytes of each block hold the kit and
				// song names, and drums 1 to 15 fill the other 1440 bytes.
				int drum = kit + d * 96;
				ByteUtils.putString(bytes, drum + 2, "Drum" + d);
				// Drums past the table get 30831, the rate the table pairs with pitch 0.
				ByteUtils.putUnsigned16(bytes, drum + 34, d <= RATES.length ? RATES[d - 1][0] : 30831);
				// Offsets 37, 38, 44 and 45 are read back as attack, decay, volume and balance.
				bytes[drum + 37] = 3;
				bytes[drum + 38] = 40;
				bytes[drum + 44] = (byte) (10 + d);
				bytes[drum + 45] = (byte) (2 * d);
			}
		}
		File file = new File(dir, "kits.dkit");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	@Test
	public void readsEveryKitAndDrum() throws Exception {
		List<DrumKit> kits = new DKitParser().parseDrumKitFile(dkit(100, 0)).getKitList();

		assertEquals(100, kits.size());
		DrumKit last = kits.get(99);
		assertEquals("Kit99", last.getName());
		assertEquals("Song99", last.getSongName());
		assertEquals(15, last.getDrums().size());
		for (int d = 1; d <= 15; d++) {
			Drum drum = last.getDrums().get(d - 1);
			assertEquals("Drum" + d, drum.getName());
			assertEquals(d <= RATES.length ? RATES[d - 1][1] : 0, drum.getPitch());
			assertEquals(3, drum.getAttack());
			assertEquals(40, drum.getDecay());
			assertEquals(10 + d, drum.getVolume());
			assertEquals(2 * d, drum.getBalance());
		}
	}

	@Test
	public void dropsAPartialLastKit() throws Exception {
		// 1000 extra bytes are fewer than one 1536-byte block, so they are expected to be ignored
		// and exactly 100 kits returned.
		assertEquals(100, new DKitParser().parseDrumKitFile(dkit(100, 1000)).getKitList().size());
	}

	@Test
	public void refusesAFileOfTheWrongSize() throws Exception {
		// Fifty complete kits must be refused, and so must a file that does not exist; both must
		// surface as DaoException.
		assertThrows(DaoException.class, () -> new DKitParser().parseDrumKitFile(dkit(50, 0)));
		assertThrows(DaoException.class, () -> new DKitParser().parseDrumKitFile(new File(dir, "missing.dkit")));
	}
}
