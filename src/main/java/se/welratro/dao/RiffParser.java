package se.welratro.dao;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import se.welratro.domain.ByteUtils;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.Wave;
import se.welratro.domain.WaveFormat;

/*
 * Parser for .dsnd and .wav files.
 */
public class RiffParser {

	/** Loggger */
	private static Logger logger = Logger.getLogger("sp.dao");

	/** wave format */
	private WaveFormat format;

	/** bytes in wave file */
	private Wave wave;
	
	/** DSound from dsnd file. */
	private DSound dsnd;
	
	/** chunk set, shared among parse() calls */
	private Set<String> chunkSet;
	

	/** 
	 * Interpret a byte array of length at least 4 as a chunk id.
	 * @param bytes the bytes to interpret; only the first four bytes are looked at
	 * @return a string id of the chunk
	 */
	public String chunkToString(byte[] bytes) {
		// Bytes are cast straight to char, so a byte above 127 sign-extends and never matches the
		// ASCII ids in parse().
		return "" + ((char) bytes[0]) + ((char) bytes[1]) + ((char) bytes[2]) + ((char) bytes[3]); 
	}

		
	/** Log a little-endian 16-bit value */
	private void printShort(String message, byte[] header, int inx) {
		long res = toShort(header, inx);
		logger.fine(message + ", offset: " + inx + ", value:" + res);
	}

	/** Log a little-endian 32-bit value */
	private void printLong(String message, byte[] header, int inx) {
		long res = toLong(header, inx);
		logger.fine(message + ", offset: " + inx + ", value:" + res);
	}
	
	/**
	 * Parse layer#n in a zone. Every layer is of size 12.
	 * <pre>
	 * I 0: velocity     - 1 short
	 * L 4: fileOffset   - 1 long
	 * L 8: length       - 1 long
	 * </pre>
	 */
	private DLayer parseLayer(int layerNr, byte[] header, int layerStart) {
		DLayer layer = new DLayer();
		
		// Basics.
		logger.fine("Sample " + layerNr + ", start at offset " + layerStart); 

		// Velocity.
		layer.setFileVelocity(toShort(header, layerStart));

		// Sample data.
		printLong("fileOffset", header, layerStart+4);
		long byteNr = toLong(header, layerStart+4);
		Wave wave = dsnd.getWave();
		// The file stores a byte offset into the data chunk. It is converted with the shared
		// wave's format as it stands when the dsnd chunk is read.
		long beginSample = wave.byteIndexToSampleNr(byteNr) ;
		long nrSamples = toLong(header, layerStart+8);
		Region region = new Region();
		region.setBeginSample(beginSample);
		region.setNrSamples(nrSamples);
		region.setWave(wave);
		layer.setRegion(region);
		
		return layer;
	}
	
	
	/**
	 * Parse a zone starting from zoneStart in the dsnd chunk.
	 */
	private DZone parseZone(byte[] header, int zoneStart) {
		DZone zone = new DZone();
		
		// Basics
		String name = ByteUtils.toString(header, zoneStart+8);
		zone.setName(name);
		int zoneNr = toShort(header, zoneStart+44);
		// The zone number stored in the file is zero-based and is kept one-based.
		zone.setZoneNr(zoneNr+1);
		logger.fine("Parse zone " + name);

		// Layers
		printShort("nrLayers", header, zoneStart+46); 
		int nrLayers = toShort(header, zoneStart+46); 
		for (int i=0; i<nrLayers; i++) {
			// Layer records are 12 bytes and start at byte 48 of the zone. For example, layer 2 of
			// a zone at 56 starts at 56 + 48 + 24 = 128.
			DLayer layer = parseLayer(i, header, zoneStart+48+12*i);
			zone.addLayer(layer);
		}
		
		return zone;
	}


	/**
	 * Analyze a 'dsnd' chunk.  
	 * Note that this only makes sense for DWave and not for normal .wav files.
	 * Throws DaoException if file is corrupt
	 */
	public void analyzeDsndChunk(byte[] header) {
		// The raw chunk is stored before the check below.
		dsnd.setDsndChunk(header);
		logger.fine("dsnd Analysis: ");
		
		// Get some basic stuff.
		printShort("nrZones", header, 54);
		// The first 16-bit word must be 202, or the chunk is rejected before any zone is read.
		if (toShort(header, 0) != 202) {
			throw new DaoException("File corrupt; dsnd chunk is corrupt");
		}

		// Get the pitch.
		int pitch = toShort(header, 22);
		dsnd.setPitch(pitch);
		
		// An array of zones.
		int ZONE_SIZE = 1584;       // 0x630
		
		// Ok, now here starts the zones.
		int nrZones = toShort(header, 54);
		int zoneStart = 56;
		for (int i=0; i<nrZones; i++) {
			// Zones are fixed 1584-byte records from offset 56. For example, zone 1 starts at 56 +
			// 1584 = 1640.
			DZone zone = parseZone(header, zoneStart+ZONE_SIZE*i);
			dsnd.addZone(zone);
		}

	}

	
	/**
	 * Examine 16 bytes of fmt chunk data to determine the wave format.
     * WAV files are little-endian encoded, i.e. the bytes are ordered from
     * least-significant to most-significant going left to right.
	 * 
	 * @param header a RIFF Wave formatted sample header
	 * @return a WaveFormat object based on the header 
	 */
	public WaveFormat parseFormat(byte[] header) {
		WaveFormat format = new WaveFormat();

		/* audio format */
		format.audioFormat     = toShort(header, 0); 
		/* bits per sample */
        format.bitsPerSample = toShort(header, 14);
        /* number of channels */
        format.nrChannels      = toShort(header, 2);
        format.sampleRate        = (int) toLong(header, 4);

		return format;
	}


	/** Convert to bytes to a 32-bits length, little-endian integer. */
	public long toLength(byte[] header) {
		return ByteUtils.toUnsigned32(header, 0);
	}

	/** Convert to bytes to a 32-bits, unsigned little-endian integer. */
	public long toLong(byte[] header, int idx) {
		return ByteUtils.toUnsigned32(header, idx);
	}

	/** Convert to bytes to a 16-bits, unsigned little-endian integer. */
	public int toShort(byte[] header, int idx) {
		return ByteUtils.toUnsigned16(header, idx);
	}
	
	/** Wrap to ensure exception is caught as soon as possible. */
	private void read(RandomAccessFile in, byte[] header) throws DaoException {
		try {in.read(header);} catch (IOException ex) {throw new DaoException("File read error", ex);} 
	}
	
	/** Wrap to ensure exception is caught as soon as possible. */
	private void seek(RandomAccessFile in, long pos) throws DaoException {
		try {in.seek(pos);} catch (IOException ex) {throw new DaoException("File seek error", ex);} 
	}

	/** Check that len bytes starting at start lie within the file, and return len as a buffer size. */
	private int bufferSize(RandomAccessFile in, long start, long len) throws IOException, DaoException {
		long fileLen = in.length();
		// Rejects negative values, starts past the file end, and lengths running past it. Writing
		// len > fileLen - start avoids overflowing start + len, and the Integer.MAX_VALUE limit
		// keeps the int cast exact.
		if (start < 0 || len < 0 || len > Integer.MAX_VALUE || start > fileLen || len > fileLen - start) {
			throw new DaoException("File corrupt; chunk size exceeds file size");
		}
		return (int) len;
	}

	
	/**
     * Parse the chunks of a RIFF file, starting at the current file position.
     *
     * @param in the file to parse
     * @param parseDsndChunks if true, will try to parse any dsnd chunks found 
     */
    private void parse(RandomAccessFile in, boolean parseDsndChunks) throws DaoException {
		
		// Read the chunk header.
		byte[] header = new byte[4];
		read(in, header);
		String id = chunkToString(header);
		long chunkLen;
		// Every id seen is recorded, handled or not. The callers check this set for the required
		// chunks.
		chunkSet.add(id);

		// Read the chunk length, but only if the id is not wave
		if (id.equals("WAVE")) {
			chunkLen = 0;
		}
		else {
			read(in, header);
			chunkLen = toLength(header);
		}
		logger.fine("Chunk " + id + ", length " + chunkLen);

		// Some types of chunks to do special stuff with.
		try {
			if (id.equals("RIFF")) {
			    // RIFF chunk contains only ascii identifier, so continue parsing
				parse(in, parseDsndChunks);
			}
			else if (id.equals("WAVE")) {
			    // Another identifier; just continue parsing.
				parse(in, parseDsndChunks);
			}
			else if (id.equals("dsnd") && parseDsndChunks) {
				// The chunk is buffered, then the pointer is restored to the chunk start. Every
				// branch must end at pos so the skip below lands on the next chunk.
				long pos = in.getFilePointer();
				byte[] buffer = new byte[bufferSize(in, pos, chunkLen)];
				read(in, buffer);
		        analyzeDsndChunk(buffer);
				seek(in, pos);
			}
			else if (id.equals("fmt ")) {
				long pos = in.getFilePointer();
				byte[] buffer = new byte[bufferSize(in, pos, chunkLen)];
				read(in, buffer);
				format = parseFormat(buffer);
				wave.setFormat(format);
				seek(in, pos);
			}
			else if (id.equals("data")) {
				long pos = in.getFilePointer();
				try {
					// Check if normal .wav file, or a .dsnd file
					if (!parseDsndChunks) {
						byte[] buffer = new byte[bufferSize(in, pos, chunkLen)];
						read(in, buffer);
						wave.setContents(buffer);
					}
					else {
						// Read the data of each layer into a wave of its own.
						Iterator<DZone> zoneI = dsnd.getZones().iterator();
						while (zoneI.hasNext()) {
							DZone zone = zoneI.next();
							Iterator<DLayer> layerI = zone.getLayers().iterator();
							while (layerI.hasNext()) {
								DLayer layer = layerI.next();

								Region region = layer.getRegion();
								long beginSample = region.getBeginSample();
								long sizeInBytes = region.sizeInBytes();
								Wave wave = new Wave();
								wave.setFormat(this.wave.getFormat());
								region.setWave(wave);
							
								// Each layer is copied into a wave of its own, and its region is
								// rebased to sample 0. For example, beginSample 1000 with a 4-byte
								// frame reads from pos + 4000.
								long start = pos + beginSample * wave.getFormat().getFrameSize();
								byte[] buffer = new byte[bufferSize(in, start, sizeInBytes)];
								seek(in, start);
								// Read sample data from corresponding part of the file.
								read(in, buffer);
								wave.setContents(buffer);
								region.setBeginSample(0);
							}
						}
					}
					seek(in, pos);
				}
				catch (OutOfMemoryError err) {
					// A huge chunk is reported as a DaoException rather than an Error escaping to
					// the caller.
					throw new DaoException("There is not enough memory to perform the operation", err);
				}
			}
			
			// RIFF chunks are word-aligned
			long next = in.getFilePointer() + chunkLen;
			// Chunks are padded to an even length. For example, a chunk body ending at 4137 is
			// followed by the next chunk at 4138.
			if ((next & 1) != 0) next += 1;

			// Continue with the next chunk, also after an empty one. RIFF and WAVE have already
			// parsed the chunks that follow them.
			if (next < in.length() && !id.equals("RIFF") && !id.equals("WAVE")) {
				seek(in, next);
				// Each following chunk is parsed by a recursive call, so stack depth grows with
				// the number of chunks.
				parse(in, parseDsndChunks);
			}
		} catch (IOException ex) {
			throw new DaoException("File seek error", ex);
		}
    }

    
    /**
     * Parse a file in '.dsnd' format.
     *
     * @param file the file to parse
     * @throws DaoException if the file could not be successfully parsed
     */
    public DSound parseDsndFile(File file) throws DaoException {

    	// Chunk set used by recursive parse() calls.
    	chunkSet = new HashSet<String>();
    	
    	// DSound to hold the results.
    	dsnd = new DSound();

        // Wave to hold the .wav equivalent data.
        WaveFormat format = new WaveFormat();
		// The default format is 16-bit stereo at 44100 Hz. An fmt chunk replaces it, but a dsnd
		// chunk read before fmt converts layer offsets with these defaults.
		format.bitsPerSample = 16;
		format.nrChannels = 2;
        format.sampleRate = 44100;
    	wave = new Wave();
    	wave.setFormat(format);
    	dsnd.setWave(wave);
       
        // Give DSound a name, based on filename.
    	String name = file.getName();
    	// The name is the text before the first dot. For example, "kick.hard.dsnd" gives "kick".
    	if (file.getName().indexOf('.') >= 0) {
        	name = file.getName().substring(0, file.getName().indexOf('.'));
    	}
    	dsnd.setName(name);

    	// Read chunks one by one
        RandomAccessFile in = null;
        try {
        	in = new RandomAccessFile(file, "r");

			parse(in, true);
			in.close();
		}
        catch (DaoException ex) {
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw ex;
        }
        catch (Exception ex) {
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw new DaoException("File " + file + " is not a dsnd file, or is corrupt", ex);
		}
		finally {
			if (in != null) {try {in.close();} catch (IOException ex) {}}
		}

        // Check that needed identifiers all all there.
        if (!(chunkSet.contains("RIFF") && chunkSet.contains("WAVE") && chunkSet.contains("fmt ") &&
        		chunkSet.contains("data") && chunkSet.contains("dsnd"))) {
        	throw new DaoException("File " + file + " is not a dsnd file, or is corrupt");
        }

		return dsnd;
    }


    /**
     * Load a Wave file. 
     *
     * @param file the wave file to load
     * @throws DaoException if the file could not be successfully completed
     */
    public Wave parseWaveFile(File file) throws DaoException {

    	// Chunk set used by recursive parse() calls.
    	chunkSet = new HashSet<String>();
    	
        // Wave used to hold the resulting wav file contents.
    	wave = new Wave();
       
        RandomAccessFile rin = null;
        try {
        	rin = new RandomAccessFile(file, "r");

        	parse(rin, false);
        	seek(rin, file.length());
        	rin.close();
		}
        catch (DaoException ex) {
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw ex;
        }
        catch (Exception ex) {
		    logger.log(Level.INFO, "Load file " + file + " failed", ex);
		    throw new DaoException("File " + file + " is not a wave file, or is corrupt", ex);
		}
		finally {
			if (rin != null) {try {rin.close();} catch (IOException ex) {}}
		}

        // Check that needed identifiers all all there.
        if (!(chunkSet.contains("RIFF") && chunkSet.contains("WAVE") && chunkSet.contains("fmt ") && chunkSet.contains("data"))) {
        	throw new DaoException("File " + file + " is not a wave file, or is corrupt");
        }
        
		return wave;
    }

    
    /**
     * Debugging entry point: parse all .dsnd and .wav files in a directory.
     */
	public static void main(String[] args) throws Exception {

        // Log messages to a log file.
    	try {
    	    FileHandler fh = new FileHandler("mylog.txt");
    	    fh.setFormatter(new SimpleFormatter());
    	    logger.addHandler(fh);
    	    // FINE level makes the printShort and printLong diagnostics reach the log file.
    	    logger.setLevel(Level.FINE);
    	} catch (SecurityException e) {
    	    e.printStackTrace();
    	} catch (IOException e) {
    	    e.printStackTrace();
       }
    	
		RiffParser parser = new RiffParser(); 
		
	    File f = new File("C:\\dev\\java\\2box");
		File[] files = f.listFiles();
		if (files != null) {
    			for (int i=0; i<files.length; i++) {
				if (files[i].getName().toLowerCase().endsWith(".dsnd")) {
					parser.parseDsndFile(files[i]);
				} else if  (files[i].getName().toLowerCase().endsWith(".wav")) {
    					parser.parseWaveFile(files[i]);
				}
    			}
		}
	}

}
