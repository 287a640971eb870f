package se.welratro.dao;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.welratro.domain.ByteUtils;
import se.welratro.kit.Drum;
import se.welratro.kit.DrumKit;
import se.welratro.kit.DrumKitConfig;

/*
 * Parser for .dkit files.
 */
public class DKitParser {

	/** Loggger */
	private static Logger logger = Logger.getLogger("sp.dao");

	/** Error message in case .dkit file is corrupt */
	private static final String FILE_CORRUPT = "File is corrupt or is not a .dkit file";
	
	
	/**
	 * List of rates and their associated data rates 
	 * in the format (rate x, datarate x, rate x-1, datarate x-1, ...) 
	 */
	private static int[] rates = new int[] {
		 5, 43648,
		 4, 41086,
		 3, 38520,
		 2, 35867,
		 1, 33429,
		 0, 30831,
		-1, 28187,
		-2, 25636,
		-3, 23050,
		-4, 20501,
		-5, 17946,
		-6, 15516,
		-7, 12819,
		-8, 10246
	
	};

	/**
	 * Bytes in loaded file. 
	 */
	private byte[] bytes;
	

	/**
	 * Read the byte sequence and convert it to a string 
	 * identifier. If the string is longer than 64 characters, 
	 * a FILE_CORRUPT exception is thrown.
	 * 
	 * @param bytes the byte buffer from which to read
	 * @param offset the offset at which to start reading
	 * @return the string 
	 * @throws DaoException if file is corrupt
	 */
	public static String toString(byte[] bytes, int offset) throws DaoException {
		String s = ByteUtils.toString(bytes, offset);
		if (s.length() > 64) {
			// Too long, zero-byte probably missing
			throw new DaoException(FILE_CORRUPT);
		}
		for (int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < 32 || ch > 127) {
				throw new DaoException(FILE_CORRUPT);
			}
		}
		return s;
	}
	
	
	/**
	 * Convert a data rate into a 2box rate code, using the closest
	 * entry in the rate table. Data rates far outside the table are
	 * extrapolated.
     * 
	 * @param datarate The data rate as an integer.
	 * @return The rate code.
	 */
    private static int findRate(int datarate) {
    	// More than 1000 beyond either end of the table is extrapolated at one rate step per 2400.
    	// For example, 48448 gives 5 + 4800/2400 = 7, and 5446 gives -8 - 4800/2400 = -10.
    	if (datarate > rates[1]+1000) {
    		// Return missing rate (guess).
    		return (rates[0] + (datarate-rates[1])/2400);
    	}
    	else if (datarate < rates[rates.length-1]-1000) {
    		// Return missing rate (guess).
    		return (rates[rates.length-2] - (rates[rates.length-1]-datarate)/2400);
    	}

    	// Find the rate in the table as close as possible.
    	int rate = rates[0];
    	// The table falls by data rate in (rate, datarate) pairs, so the scan steps by two. On a
    	// tie the earlier, higher rate wins.
    	int minDiff = Math.abs(datarate - rates[1]);
    	for (int i=2; i<rates.length; i+=2) {
    		int diff = Math.abs(datarate - rates[i+1]);
    		if (diff < minDiff) {
    			minDiff = diff;
    			rate = rates[i];
    		}
    	}
    	
    	// Check that rate is in expected region.
    	if ((rate > 10) || (rate < -20)) {
    		throw new DaoException(FILE_CORRUPT);
    	}

    	return rate;
	}

	/**
	 * Parse the sample in .dkit file format
	 * @param offset the offset from the beginning of the bytes array
	 * @return a Drum with properties set, or null if the offset is beyond the data
	 */
	private Drum parseDrum(int offset) {
		Drum drum = null;
		// A drum needs 96 bytes left in the buffer. Otherwise null is returned and parseKit skips
		// the slot, so no index error occurs.
		if (offset + 96 <= bytes.length) {
			drum = new Drum();
			
			// Read the name.
			drum.setName(toString(bytes, offset+2));
			// Pitch from the data rate.
			drum.setPitch(findRate(ByteUtils.toUnsigned16(bytes, offset+34)));
			// Attack
			drum.setAttack(bytes[offset+37]);
			// Decay
			drum.setDecay(bytes[offset+38]);
			// Volume 
			drum.setVolume(bytes[offset+44]);
			// Balance
			drum.setBalance(bytes[offset+45]);
		}
		return drum;
	}

	/**
	 * Parse a kit in the .dkit file.
	 * @param offset the offset from the beginning of the bytes array corresponding to the start of kit
	 * @return the parsed kit
	 */
	private DrumKit parseKit(int offset) {
		DrumKit kit = new DrumKit();
		kit.setName(toString(bytes, offset+4));
		kit.setSongName(toString(bytes, offset+62));
		// Slot 0 of each 1536-byte kit block holds the kit header, with names at 4 and 62. Slots 1
		// to 15 hold 96-byte drums, since 16 * 96 = 1536.
		for (int i=1; i<=15; i++) {
			Drum drum = parseDrum(offset+i*96);
			if (drum != null) {
				kit.add(drum);
			}
		}
		return kit;
	 }


	/**
	 * Parse the kits of a file in '.dkit' format.
	 */
	 private List<DrumKit> parseKitList() {
		 List<DrumKit> kitList = new ArrayList<DrumKit>();

		 // Kits follow a 512-byte file header. Every complete block is parsed, and a partial last
		 // block is dropped.
		 int offset = 512;
		 while (offset + 1536 <= bytes.length) {
			DrumKit kit = parseKit(offset);
			kitList.add(kit);
			offset += 1536;
		 }
		 
		 return kitList;
	 }


	/**
     * Load a drum kit file. 
     *
     * @param file the file to load
     * @throws DaoException if the file does not exist or is not in .dkit format
     */
    public DrumKitConfig parseDrumKitFile(File file) throws DaoException {

    	// Object to hold the result.
    	DrumKitConfig result = new DrumKitConfig();
    	result.setFile(file);
       
    	// Check that file exists.
		if (!file.exists()) {
			throw new DaoException("File " + file + " does not exist");
		}

		// Sizes outside 154000..170000 bytes are rejected before the buffer is allocated. This
		// also keeps the int cast below in range.
		if (file.length() < 154000 || file.length() > 170000) {
			throw new DaoException(FILE_CORRUPT);
		}
		
		// Read entire file to buffer.
		bytes = new byte[(int) file.length()];	

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file), 65536);
			in.read(bytes);
			result.setKitList(parseKitList());
		}
        catch (DaoException ex) {
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw ex;
        }
		catch (Exception ex) {
		    // Other failures, such as a read error or a name with no zero byte before the end of
		    // the file, are reported as a corrupt file.
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw new DaoException(FILE_CORRUPT, ex);
		}
		finally {
			FileUtils.close(in);
		}
		
		result.setBytes(bytes);
		return result;
    }
    	
}
