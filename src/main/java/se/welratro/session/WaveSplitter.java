/*
 * Finds sounding regions in a Wave by comparing 16-bit volumes against thresholds, with
 * millisecond arguments converted to sample counts using the wave's sample rate. split2 works
 * sample by sample. split first reduces the wave to peak volumes per 150 ms slice and detects
 * regions on those slices, then extends each kept region's end to the quietest sample of the quiet
 * stretch that follows. Both open a region at a volume of at least minVolume and close it once
 * volume stays at or below startTolerance for minSilenceTime, keeping it only if its length fits
 * the sample-time bounds. splitDsnd writes each layer of a DSound to a .wav file in per-zone
 * directories, together with a velocities.map.
 */
package se.welratro.session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import se.welratro.dao.DaoException;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.Wave;

public class WaveSplitter {
	private static final int NOISE_LEVEL = 0;
	/**
	 * When false, log() prints nothing.
	 */
	private static final boolean log = false;

	public List<Region> split2(Wave wave, int minVolume, int startTolerance, int minSilenceTime, int minSampleTime, int maxSampleTime) {
		int smplsPerSec = wave.getFormat().sampleRate;
		// Integer division: 44100 gives 44 per ms, and rates below 1000 give 0, which makes all
		// derived lengths 0.
		int smplsPerMsec = smplsPerSec / 1000;
		int minSilenceSamples = minSilenceTime*smplsPerMsec;
		int minSampleSamples = minSampleTime*smplsPerMsec;
		int maxSampleSamples = maxSampleTime*smplsPerMsec;
		List<Region> result = new LinkedList<Region>();
		long nrSamples = wave.getNrOfSamples();
		Region currentRegion = null;
		int silencePeriodStart = 0;
		for (int i = 0; i < nrSamples; i++) {
			int vol = wave.get16BitVolume(i);
			if (currentRegion == null) {
				if (vol >= minVolume) {
					// This is the beginning of region, go back a little and
					// find the first non-silent sample
					currentRegion = new Region();
					currentRegion.setWave(wave);
					// Looks back 2 ms (88 samples at 44 per ms) for the first sample above
					// startTolerance; if none is found, the region starts at i.
					int firstNonNoisyLoc = i-(2*smplsPerMsec);
					if (firstNonNoisyLoc < 0) {
						firstNonNoisyLoc = 0;
					}
					int beginSample = i;
					for (int j = firstNonNoisyLoc; j <= i; j++) {
						if (wave.get16BitVolume(j) > startTolerance) {
							beginSample = j;
							break;
						}
					}
					currentRegion.setBeginSample(beginSample);
				}
			}
			else {
				if (vol <= startTolerance) {
					// A value of 0 marks that no silence is in progress.
					if (silencePeriodStart == 0) {
						silencePeriodStart = i;
					}
					else {
						// At 44 samples per ms, a minSilenceTime of 100 ends the region after 4400
						// quiet samples.
						if (i - silencePeriodStart >= minSilenceSamples) {
							// Only the length up to the silence start is checked, but the stored
							// length runs to i and so includes the silence.
							long actualRegionLengthInSamples = silencePeriodStart - currentRegion.getBeginSample();
							if (actualRegionLengthInSamples >= minSampleSamples &&
									actualRegionLengthInSamples < maxSampleSamples) {
								currentRegion.setNrSamples(i-currentRegion.getBeginSample());
								result.add(currentRegion);
							}
							currentRegion = null;
							silencePeriodStart = 0;
						}
					}
				}
				else {
					silencePeriodStart = 0;
				}
			}
		}
		if (currentRegion != null) {
			// A region still open at the end runs to the last sample; here the lower bound is
			// exclusive (>), unlike the >= above.
			currentRegion.setNrSamples(nrSamples - currentRegion.getBeginSample());
			if (currentRegion.getNrSamples() > minSampleSamples &&
					currentRegion.getNrSamples() < maxSampleSamples) {
				result.add(currentRegion);
			}
		}
		return result;
	}

	public List<Region> split(Wave wave, int minVolume, int startTolerance, int minSilenceTime, int minSampleTime, int maxSampleTime) {
		int smplsPerSec = wave.getFormat().sampleRate;
		int smplsPerMsec = smplsPerSec / 1000;
		int minSilenceSamples = minSilenceTime*smplsPerMsec;
		int minSampleSamples = minSampleTime*smplsPerMsec;
		int maxSampleSamples = maxSampleTime*smplsPerMsec;
		List<Region> result = new LinkedList<Region>();
		long nrSamples = wave.getNrOfSamples();
		// 150 ms is 6600 samples at 44 per ms.
		int sliceLengthInSamples = 150*smplsPerMsec;
		// Rounds up, so the last slice may be shorter: 10000 samples make 2 slices.
		int nrSlices = (int) ((nrSamples+sliceLengthInSamples-1)/sliceLengthInSamples);
		int []sliceAmplitudes = new int[nrSlices];
		for (int slice = 0; slice < sliceAmplitudes.length; slice++) {
			int fromSample = slice*sliceLengthInSamples;
			int toSample = fromSample + sliceLengthInSamples;
			if (toSample > nrSamples) {
				toSample = (int) nrSamples;
			}
			int maxAmplitude = 0;
			for (int i = fromSample; i < toSample; i++) {
				int vol = wave.get16BitVolume(i);
				if (vol > maxAmplitude) {
					maxAmplitude = vol;
				}
			}
			sliceAmplitudes[slice] = maxAmplitude;
		}
		Region currentRegion = null;
		int silencePeriodStart = 0;
		for (int i = 0; i < sliceAmplitudes.length; i++) {
			int fromSample = i*sliceLengthInSamples;
			int toSample = fromSample + sliceLengthInSamples;
			if (toSample > nrSamples) {
				toSample = (int) nrSamples;
			}
			int amplitude = sliceAmplitudes[i];
			if (currentRegion == null) {
				if (amplitude >= minVolume) {
					// This is the beginning of region, find the first non-silent sample
					log("start high volume");
					currentRegion = new Region();
					currentRegion.setWave(wave);
					// Starts at the first sample in the slice above startTolerance.
					currentRegion.setBeginSample(findFirstHighVolumeSample(wave, fromSample, toSample, startTolerance));
				}
			}
			else {
				if (amplitude <= startTolerance) {
					if (silencePeriodStart == 0) {
						// Silence is measured in slice starts, never at sample 0, because a region
						// begins in an earlier slice.
						silencePeriodStart = fromSample;
						log("first low volume");
					}
					else {
						// Counted in whole slices: with minSilenceTime 100, the second quiet slice
						// gives 6600 >= 4400 and ends the region.
						if (fromSample - silencePeriodStart >= minSilenceSamples) {
							long actualRegionLengthInSamples = silencePeriodStart - currentRegion.getBeginSample();
							if (actualRegionLengthInSamples >= minSampleSamples &&
									actualRegionLengthInSamples < maxSampleSamples) {
								// Unlike split2, the stored length stops at the silence start; the
								// loop below then extends it.
								currentRegion.setNrSamples(silencePeriodStart-currentRegion.getBeginSample());
								result.add(currentRegion);
								log("end of region");
							}
							currentRegion = null;
							silencePeriodStart = 0;
						}
					}
				}
				else {
					silencePeriodStart = 0;
				}
			}
		}
		if (currentRegion != null) {
			currentRegion.setNrSamples(nrSamples - currentRegion.getBeginSample());
			if (currentRegion.getNrSamples() > minSampleSamples &&
					currentRegion.getNrSamples() < maxSampleSamples) {
				result.add(currentRegion);
			}
		}
		// Now extend each region up to the quietest point of the following silence.
		for (int i = 0; i < result.size(); i++) {
			Region r = result.get(i);
			// The slice that contains the region's end.
			int fromSlice = (int) (r.getBeginSample()+r.getNrSamples())/sliceLengthInSamples;
			int lowestSlice = fromSlice;
			// The search stops at the next region's starting slice, or at the end of the wave for
			// the last region.
			int nextHighVolumeSlice = sliceAmplitudes.length;
			if (i < result.size()-1) {
				// region borders next region
				nextHighVolumeSlice = (int) (result.get(i+1).getBeginSample()/sliceLengthInSamples);
			}
			// Walks quiet slices after the end, stopping at the first above startTolerance; strict
			// < keeps the earlier slice on ties.
			for (int e = fromSlice+1; e < nextHighVolumeSlice; e++) {
				if (sliceAmplitudes[e] > startTolerance) {
					break; // next hi vol slice found
				}
				if (sliceAmplitudes[e] < sliceAmplitudes[lowestSlice] && sliceAmplitudes[lowestSlice] >= 0) {
					lowestSlice = e;
				}
			}
			long newEnd;
			// The last slice may be shorter, so its search stops at nrSamples.
			if (lowestSlice >= sliceAmplitudes.length-1) {
				// at end
				newEnd = findMinVolumeSample(wave, (sliceAmplitudes.length-1)*sliceLengthInSamples, (int) nrSamples);
			}
			else {
				newEnd = findMinVolumeSample(wave, lowestSlice*sliceLengthInSamples, (lowestSlice+1)*sliceLengthInSamples);
			}
			// Ends the region at the quietest sample found.
			long newLength = newEnd-r.getBeginSample();
			log("Extended region " + i + " with " + (newLength-r.getNrSamples()) + " samples, ends at slice " + lowestSlice);
			r.setNrSamples(newLength);
		}
		return result;
	}


	/**
	 * Returns 0, the wave start, when no sample in the range exceeds startTolerance.
	 */
	private int findFirstHighVolumeSample(Wave wave, int fromSample, int toSample, int startTolerance) {
		for (int i = fromSample; i < toSample; i++) {
			if (wave.get16BitVolume(i) > startTolerance) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 100000 is above any 16-bit volume; <= picks the last of equally quiet samples; an empty
	 * range returns 0.
	 */
	private int findMinVolumeSample(Wave wave, int fromSample, int toSample) {
		int bestLoc = 0;
		int bestVol = 100000;
		for (int i = fromSample; i < toSample; i++) {
			int vol = wave.get16BitVolume(i);
			if (vol <= bestVol) {
				bestVol = vol;
				bestLoc = i;
			}
		}
		return bestLoc;
	}

	public void splitDsnd(File parentDir, DSound dsnd) throws DaoException {
		// mkdir creates one level only, so parentDir's parent must exist; existing directories are
		// reused.
		if (! (parentDir.exists() || parentDir.mkdir())) {
			throw new DaoException("Cannot create directory " + parentDir);
		}
		String dsndName = dsnd.getName();
		// The name is cut at its first dot, so "kick.dsnd" becomes "kick".
		int position = dsndName.indexOf('.');
		if (position >= 0) {
			dsndName = dsndName.substring(0, position);
		}
		File dsndDir = new File(parentDir, dsndName);
		if (! (dsndDir.exists() || dsndDir.mkdir())) {
			throw new DaoException("Cannot create directory " + dsndDir);
		}
		RiffSaver saver = new RiffSaver();
		for (DZone zone : dsnd.getZones()) {
			String zoneDirName = "zone" + zone.getZoneNr() + "_" + zone.getName();
			// When several zones share a number, the index within that zone number is added,
			// giving for example "zone3_1_Snare" instead of "zone3_Snare".
			if (dsnd.getNrZonesWithZoneNr(zone.getZoneNr()) > 1) {
				zoneDirName = "zone" + zone.getZoneNr() + "_" + dsnd.getIndexWithinZone(zone) + "_" + zone.getName();
			}
			File zoneDir = new File(dsndDir, zoneDirName);
			if (! (zoneDir.exists() || zoneDir.mkdir())) {
				throw new DaoException("Cannot create directory " + zoneDir);
			}
			File velocityFile = new File(zoneDir, "velocities.map");
			PrintStream out = null;
			try {
				out = new PrintStream(velocityFile);
				out.println("# This file can be used to explicitly assign a velocity to a sample. It must have name 'velocities.map'");
				out.println("");
				out.println("# Every line must be of format <velocity>:< file name>");
				out.println("# where volume is a value between -100 (minimum velocity) and 360 (max velocity)");
				out.println("# and file name is a .wav file containing a sample");
				out.println();
				out.println("# Note: all .wav files in this directory end up in the .dsnd file, also those not mentioned in this file");
				out.println("# The velocity of .wav files not mentioned in this file is calculated automatically");
				out.println();
				for (int i = 0; i < zone.getLayers().size(); i++) {
					DLayer layer = zone.getLayers().get(i);
					// Layer files are numbered by position in the zone, for example "kick_0.wav".
					File layerFile = new File(zoneDir, dsndName + "_" + i + ".wav");
					saver.saveToDefaultFormat(layerFile, layer.getRegion());
					int velocityInFileName = layer.getVelocityAsInMapFile();
					// One "velocity:fileName" line per layer, the format described in the header.
					out.println("" + velocityInFileName+ ":" + layerFile.getName());
				}
			} catch (FileNotFoundException e) {
				throw new DaoException("Cannot create file " + velocityFile, e);
			}
			finally {
				// Closes the map file also when saving a layer throws.
				if (out != null) {
					out.close();
				}
			}
		}
	}

	private static void log(String info) {
		if (! log) {
			return;
		}
		System.out.println(info);
	}
}
