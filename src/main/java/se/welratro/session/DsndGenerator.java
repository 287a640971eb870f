/*
 * Builds a DSound from zones registered with addZone. Each zone is either copied from an existing
 * .dsnd file or built from wave audio. genDsnd walks the zones in insertion order. A wave zone is
 * made either by splitting one recording into regions by volume thresholds or by taking every .wav
 * in the file's directory as one region each. Each region then gets a velocity and becomes one
 * DLayer. Settings must be in place before genDsnd, which also records the highest peak volume
 * seen.
 */
package se.welratro.session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;

import se.welratro.boxException.BoxException;
import se.welratro.dao.RiffParser;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.Wave;
import se.welratro.domain.WaveFormat;

/**
 * Generates a Dsnd object. The file given in each call to addZone is split up
 * in several layers (velocities). To use the saved values (those that are in
 * a .dsnd file), add the zone with VelocityAssignment.FROM_DSND.
 */
public class DsndGenerator {

	/**
	 * Upper bound on regions or .wav files per zone; both wave paths reject a zone with more than
	 * this.
	 */
	public static final int MAX_NR_VELOCITY_LAYERS = 99;

	public static final int MAX_SAMPLE_LENGTH_SECONDS = 25;

	/**
	 * Allowed range of the number before the colon in velocities.map. setVelocitiesFromMapFile
	 * shifts it so the top value lands on DLayer.MAX_VELOCITY and lower values keep their distance
	 * below it.
	 */
	public static final int MAX_VELOCITY_IN_MAP_FILE = 360;
	public static final int MIN_VELOCITY_IN_MAP_FILE = -100;

	/**
	 * Handed to WaveSplitter.split in one-file mode only; directory mode and .dsnd zones never
	 * read them.
	 */
	private int lowVolumeThreshold = 20;
	private int highVolumeTreshold = 100;
	private int[] volumeMap = DLayer.DEFAULT_VOLUME_MAP;
	/**
	 * Read only for FROM_MIDI zones in one-file mode, where it must be non-null. Its TARGET_VOLUME
	 * option makes those zones count toward highest16BitVolumeInDsnd.
	 */
	private VolumeControl volumeControl;

	/** Keeps track of the highest 16-bit volume among the zones handled in the last genDsnd. */
	private int highest16BitVolumeInDsnd = -1;

	/**
	 * Whether all samples of a zone are in one file, or there is one file per
	 * sample in the directory of the given file. This choice does not affect
	 * the handling of dsnd files.
	 */
	private SampleOrganization sampleOrganization = SampleOrganization.ALL_SAMPLES_IN_ONE_FILE;

	private RiffParser riffParser = new RiffParser();

	/**
	 * Zones are generated in the order addZone was called. Only clear removes them, so a second
	 * genDsnd without clear processes them again, into zones that hold the new layers alone.
	 */
	private List<ZoneInfo> zoneInfos = new LinkedList<ZoneInfo>();

	/**
	 * Pending zone: a fresh DZone holding the number and name from addZone, plus the input file
	 * and the velocity rule. For FROM_DSND only the zone number is used; the zone read from the
	 * file is added instead, with the file's own name.
	 */
	private static class ZoneInfo {
		DZone zone;
		File file;
		VelocityAssignment velocityAssignment;
	}

	/**
	 * FROM_MIDI matters only in one-file mode; parseWaveDirectory assigns velocities the same way
	 * whatever is chosen here.
	 */
	public enum VelocityAssignment {
		FROM_MIDI,
		AUTOMATIC,
		FROM_DSND
	}

	public enum SampleOrganization {
		ALL_SAMPLES_IN_ONE_FILE,
		ONE_SAMPLE_PER_FILE
	}

	/** Returns true if this program may read the format. */
	private static boolean isSupportedFormat(WaveFormat format) {
		// Format code and sample rate must equal the default format's; 16 or 24 bits and one or
		// two channels pass. Both wave paths apply this check to every file they read.
		WaveFormat defaultFormat = WaveFormat.DEFAULT_WAVEFORMAT;
		return format.audioFormat == defaultFormat.audioFormat &&
			(format.bitsPerSample == 16 || format.bitsPerSample == 24) &&
			format.sampleRate == defaultFormat.sampleRate &&
			format.nrChannels <= 2;
	}

	public int getHighVolumeTreshold() {
		return highVolumeTreshold;
	}

	public void setHighVolumeTreshold(int highVolumeTreshold) {
		this.highVolumeTreshold = highVolumeTreshold;
	}

	public int getLowVolumeThreshold() {
		return lowVolumeThreshold;
	}

	public void setLowVolumeThreshold(int lowVolumeThreshold) {
		this.lowVolumeThreshold = lowVolumeThreshold;
	}

	public int[] getVolumeMap() {
		return volumeMap;
	}

	public void setVolumeMap(int[] volumeMap) {
		this.volumeMap = volumeMap;
	}

	public VolumeControl getVolumeControl() {
		return volumeControl;
	}

	public void setVolumeControl(VolumeControl volumeControl) {
		this.volumeControl = volumeControl;
	}

	public SampleOrganization getSampleOrganization() {
		return sampleOrganization;
	}

	public void setSampleOrganization(SampleOrganization sampleOrganization) {
		this.sampleOrganization = sampleOrganization;
	}

	/** Returns the highest 16-bit volume found in the last genDsnd, or -1 if none was found. */
	public int highest16BitVolumeInDsnd() {
		return highest16BitVolumeInDsnd;
	}

	public void clear() {
		zoneInfos.clear();
	}

	/** Called once for each zone. See also clear. */
	public void addZone(int zoneNr, String name, File file, VelocityAssignment velocityAssignment) {
		// Nothing is read here; the file is first opened in genDsnd, so a missing or bad file only
		// fails there.
		DZone zone = new DZone();
		zone.setName(name);
		zone.setZoneNr(zoneNr);
		ZoneInfo info = new ZoneInfo();
		info.zone = zone;
		info.file = file;
		info.velocityAssignment = velocityAssignment;
		zoneInfos.add(info);
	}

	/** Generates the actual sound object based on the information given in calls to addZone. */
	public DSound genDsnd() throws BoxException {
		// Reset so the value reflects this run alone. A run with only FROM_DSND zones leaves it at
		// -1, because the code that raises it lies in the wave paths.
		highest16BitVolumeInDsnd = -1;
		DSound sound = new DSound();
		for(ZoneInfo info: zoneInfos) {
			if(info.velocityAssignment == VelocityAssignment.FROM_DSND) {
				// The .dsnd file is parsed again on every run and for every FROM_DSND zone, even
				// when several zones name the same file.
				DSound parsed = riffParser.parseDsndFile(info.file);
				DZone zone0 = parsed.getZone(info.zone.getZoneNr());
				if(zone0 == null) {
					throw new BoxException(info.file.getName() + " has no zone " +
							info.zone.getZoneNr());
				}
				sound.addZone(zone0);
			}
			else {
				// sampleOrganization matters only for zones built from wave files. The zone gets
				// the layers of this run only.
				info.zone.setLayers(null);
				if(sampleOrganization == SampleOrganization.ALL_SAMPLES_IN_ONE_FILE) {
					parseOneWaveFile(info);
				}
				else {
					parseWaveDirectory(info);
				}
				sound.addZone(info.zone);
			}
		}
		return sound;
	}

	public void genDsnd(File file) {
		// If building throws a BoxException, nothing is written.
		DSound sound = genDsnd();
		new RiffSaver().save(file, sound);
	}

	private void parseOneWaveFile(ZoneInfo info) {
		WaveSplitter waveSplitter = new WaveSplitter();
		Wave wave = riffParser.parseWaveFile(info.file);
		if(!isSupportedFormat(wave.getFormat())) {
			throw new BoxException("File " + info.file.getName() + " has " +
					"unsupported format; must be 44.1 KHz, mono or stereo, 16 or 24 bits");
		}
		// Limits in milliseconds for WaveSplitter: minimum gap between samples, and shortest and
		// longest accepted sample.
		int minSamplesSeparationMs = 300;
		int minSampleMs = 50;
		int maxSampleMs = 25000;
		int closeButNotWithinRegionThresholdMs = 100;
		List<Region> regions = waveSplitter.split(wave, highVolumeTreshold, lowVolumeThreshold, minSamplesSeparationMs, minSampleMs,
				maxSampleMs);
		System.out.println("Found " + regions.size() + " regions in " +
				info.file);
		// Requiring at least one region also guarantees that get(0) at the end of this method
		// finds a layer.
		if(regions.size() < 1) {
			throw new BoxException(info.file.getName() + " does not contain any detectable samples");
		}
		if(regions.size() > MAX_NR_VELOCITY_LAYERS) {
			throw new BoxException(info.file.getName() + " contains " + regions.size() + " samples; " +
				DsndGenerator.MAX_NR_VELOCITY_LAYERS + " is max");
		}
		/* Look for a lower threshold that still does not split up regions. */
		int threshold = this.lowVolumeThreshold;
		int thresholdLower = 0;
		System.out.println("base nr regions in " + info.file + ": nr samples = " + regions.size() + " at low threshold " + lowVolumeThreshold);
		for(int i=0; i<0; i++) {
			int newThreshold = (threshold + thresholdLower) / 2;
			List<Region> regions2 = waveSplitter.split(wave, highVolumeTreshold, newThreshold, closeButNotWithinRegionThresholdMs,
					30, maxSampleMs);
			int size2 = regions2.size();
			if(size2 == regions.size()) {
				threshold = newThreshold;
				regions = regions2;
				System.out.println("  Found better low threshold " + threshold);
			}
			else {
				System.out.println("  Did not work at threshold " + newThreshold + ", nr samples = " + size2);
				thresholdLower = newThreshold;
			}
		}
		// Find a part near the beginning of each region where there is low volume, and then start region there.
		for(Region region: regions) {
			long pos = region.firstNonSilentSample(DSoundControl.INITIAL_SILENCE_THRESHOLD1,
					DSoundControl.INITIAL_SILENCE_THRESHOLD2);
			region.changeBeginSample(pos);
		}
		// velocities[i] belongs to regions.get(i), and layers are added in that order, so the
		// earliest region in the recording becomes layer 0.
		int[] velocities = new int[regions.size()];
		if(info.velocityAssignment == VelocityAssignment.FROM_MIDI) {
			setVelocitiesFromMidi(velocities, regions);
			// MIDI velocities do not need the peak volume, so it is computed separately and only
			// when the volume control targets a volume.
			if(volumeControl.getOption() == VolumeControl.Options.TARGET_VOLUME) {
				int highVolume = calcHighestVolume(regions);
				if(highVolume > highest16BitVolumeInDsnd) {
					highest16BitVolumeInDsnd = highVolume;
				}
			}
		}
		else {
			setVelocitiesAutomatically(velocities, regions);
		}
		for(int i=0; i<regions.size(); i++) {
			Region region = regions.get(i);
			DLayer layer = new DLayer();
			layer.setRegion(region);
			layer.setVelocity(velocities[i]);
			info.zone.addLayer(layer);
		}
		// Only the first layer is marked, whatever velocity it was given.
		info.zone.getLayers().get(0).setMaxVelocity();
	}

	private void parseWaveDirectory(ZoneInfo info) {
		// Every file ending in .wav, in any letter case, in the directory of info.file is used,
		// not just that file. listFiles promises no order, so layer order, and which file is layer
		// 0, follows whatever order it returns.
		File dir = info.file.getParentFile();
		File[] files = dir.listFiles();
		List<File> wavFiles = new LinkedList<File>();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				if(file.getName().toLowerCase().endsWith(".wav")) {
					wavFiles.add(file);
				}
			}
		}
		if(wavFiles.isEmpty()) {
			throw new BoxException(dir + " does not contain any .wav files");
		}
		if(wavFiles.size() > MAX_NR_VELOCITY_LAYERS) {
			throw new BoxException("Too many .wav files in " + dir + "; max supported is  " + MAX_NR_VELOCITY_LAYERS);
		}
		List<Region> regions = new LinkedList<Region>();
		for(File file: wavFiles) {
			Wave wave = riffParser.parseWaveFile(file);
			if(!isSupportedFormat(wave.getFormat())) {
				throw new BoxException("File " + file.getName() + " has " +
						"unsupported format; must be 44.1 KHz, mono or stereo, 16 or 24 bits");
			}
			// Each file becomes one region covering the whole wave, with no splitting or silence
			// trimming.
			regions.add(wave.createRegionSpanningAll());
		}
		System.out.println("Found " + regions.size() + " wave files in " +
				info.file);
		int[] velocities = new int[regions.size()];
		// Automatic velocities come first; the map file then overwrites the entries of the files
		// it names, so unnamed files keep their computed velocity.
		setVelocitiesAutomatically(velocities, regions);
		setVelocitiesFromMapFile(dir, velocities, wavFiles);
		for(int i=0; i<regions.size(); i++) {
			Region region = regions.get(i);
			DLayer layer = new DLayer();
			layer.setRegion(region);
			layer.setVelocity(velocities[i]);
			info.zone.addLayer(layer);
		}
		info.zone.getLayers().get(0).setMaxVelocity();
	}

	/** Sets velocities according to velocities.map file, ignoring files
	 * not mentioned in that. The velocities need not be in increasing
	 * volume order. */
	private void setVelocitiesFromMapFile(File dir, int[] velocities, List<File> regions) {
		System.out.println("setVelocitiesFromMapFile");
		File file = new File(dir, "velocities.map");
		if(file.exists()) {
			// Each line has the form velocity: name.wav. After trimming, blank lines and lines
			// starting with # are skipped. getLineNumber gives the 1-based number of the line just
			// read, which every error message reports.
			try(LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
				for(String line = reader.readLine(); line != null; line = reader.readLine()) {
					System.out.println("line: " + line);
					line = line.trim();
					if(line.startsWith("#") || line.isEmpty()) {
						continue;
					}
					int colonIndex = line.indexOf(':');
					if(colonIndex < 0) {
						throw new BoxException("Error in " + file + " at line " +
							reader.getLineNumber() + ": line does not contain ':'");
					}
					String velocityStr = line.substring(0, colonIndex).trim();
					if(velocityStr.isEmpty()) {
						throw new BoxException("Error in " + file + " at line " +
								reader.getLineNumber() + ": no volume is present");
					}
					String filenameStr = line.substring(colonIndex + 1).trim();
					if(filenameStr.isEmpty()) {
						throw new BoxException("Error in " + file + " at line " +
								reader.getLineNumber() + ": no file name is present");
					}
					if(!filenameStr.toLowerCase().endsWith(".wav")) {
						throw new BoxException("Error in " + file + " at line " +
								reader.getLineNumber() + ": file name '" + filenameStr + "' does not end on .wav");
					}
					try {
						int velocity = Integer.parseInt(velocityStr);
						if(velocity < MIN_VELOCITY_IN_MAP_FILE || velocity > MAX_VELOCITY_IN_MAP_FILE) {
							throw new BoxException("Error in " + file + " at line " +
									reader.getLineNumber() + ": incorrect volume " + velocity + " (must be between " +
									MIN_VELOCITY_IN_MAP_FILE + " and " + MAX_VELOCITY_IN_MAP_FILE + ")");
						}
						boolean found = false;
						for(int i=0; i<regions.size(); i++) {
							// Compares with the bare file name, ignoring case, so a path in the
							// map never matches. Every matching file gets the velocity, and a
							// later line for the same file overwrites an earlier one.
							if(regions.get(i).getName().equalsIgnoreCase(filenameStr)) {
								found = true;
								// the highest map file volume corresponds to velocity 512
								velocities[i] = velocity - MAX_VELOCITY_IN_MAP_FILE + DLayer.MAX_VELOCITY; 
								System.out.println("Found file, assigned velocity");
							}
						}
						if(!found) {
							throw new BoxException("Error in " + file + " at line " +
									reader.getLineNumber() + ": file name '" + filenameStr + "' not found");
						}
					}
					catch(NumberFormatException e) {
						throw new BoxException("Error in " + file + " at line " +
								reader.getLineNumber() + ": " + velocityStr +
								" is not a number");
					}
				}
			}
			catch(FileNotFoundException e) {
				// ignore
			}
			catch(IOException e) {
				// Other read errors are wrapped. A FileNotFoundException, raised if the file
				// exists but cannot be opened, is treated as if there were no map.
				throw new BoxException("Error opening " + file + ": " + e.getMessage(), e);
			}
		}
		else {
			System.out.println("" + file + " does not exist");
		}
	}

	private void setVelocitiesFromMidi(int[] velocities, List<Region> regions) {
		MidiSequenceGenerator midiGenerator = new MidiSequenceGenerator();
		for(int i=0; i<velocities.length; i++) {
			// Scales the table volume 0..127 onto 100..512, multiplying before the integer
			// division. Table value 127 gives 512, and 60 gives 100 + 24720/127 = 294.
			velocities[i] = 100 +
					412 *
						midiGenerator.getVolume(i, velocities.length) / 127;
		}
	}

	private void setVelocitiesAutomatically(int[] velocities, List<Region> regions) {
		int highVolume = 0;
		int[] volumes = new int[regions.size()];
		for(int i=0; i<regions.size(); i++) {
			// Each region's peak is measured against the zone's own highest peak in
			// DLayer.getVolume, and that highest peak also raises the generator-wide maximum.
			volumes[i] = regions.get(i).max16BitVolume();
			if(volumes[i] > highVolume) {
				highVolume = volumes[i];
			}
		}
		if(highVolume > highest16BitVolumeInDsnd) {
			highest16BitVolumeInDsnd = highVolume;
		}
		for(int i=0; i<velocities.length; i++) {
			velocities[i] = DLayer.getVolume(volumes[i], highVolume, volumeMap);
		}
	}

	private int calcHighestVolume(List<Region> regions) {
		// Same peak scan as setVelocitiesAutomatically, but no velocities are set; an empty list
		// gives 0.
		int highVolume = 0;
		for(int i=0; i<regions.size(); i++) {
			int maxVolume = regions.get(i).max16BitVolume();
			if(maxVolume > highVolume) {
				highVolume = maxVolume;
			}
		}
		return highVolume;
	}
}
