/*
 * Plays regions of a DSound's wave through a Java Sound output line, with one background thread
 * per open(dsnd) call. playSample and stopPlaying wrap each request in a SampleToPlay and put it
 * on that DSound's player queue. The player thread takes entries in order, opens the line only
 * when it needs it, writes 16-bit stereo chunks, and cuts a sample short when a newer entry is
 * waiting. After each sample it writes silence for a while and closes the line if nothing new
 * arrived. close(dsnd) queues an entry with no region and blocks until the thread has ended; every
 * other call needs open(dsnd) first.
 */
package se.welratro.session;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import se.welratro.boxException.BoxException;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.Wave;

/**
 * Class to play a sample.
 *
 */
public class SamplePlayer {
	/**
	 * One entry per open(dsnd) call, searched linearly.
	 */
	private List<DSoundInfo> dsndInfos = new LinkedList<DSoundInfo>();

	/**
	 * Matches by identity (==), not equals; returns null for a DSound that was never opened or has
	 * been closed.
	 */
	private DSoundInfo findInfo(DSound dsnd) {
		for (DSoundInfo info : dsndInfos) {
			if (info.dsnd == dsnd) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Identity search among zone entries; null when setVolumeControl was never called for this
	 * zone.
	 */
	private DZoneInfo findInfo(DSoundInfo dsndInfo, DZone zone) {
		for (DZoneInfo info : dsndInfo.zoneInfos) {
			if (info.zone == zone) {
				return info;
			}
		}
		return null;
	}
	/**
	 * A sample queued for playback
	 *
	 */
	private static class SampleToPlay {
		DZoneInfo zoneInfo;
		Region region;
		/**
		 * Number of samples to write; both playSample methods set it to the region's full sample
		 * count.
		 */
		int samplesToPlay;
		/**
		 * When null, run() falls back to the zone entry's volume control.
		 */
		VolumeControl volumeControl;
		CallBackInterface callBack;
	};
	/**
	 * Class that actually does the sample output.
	 * Runs in its own thread.
	 *
	 */
	private class DSoundSamplePlayer implements Runnable {
		DSound dsnd;
		SourceDataLine line;
		/**
		 * Shared by caller threads (producers) and the player thread (consumer); an entry whose
		 * region is null ends run().
		 */
		LinkedBlockingQueue<SampleToPlay> queue = new LinkedBlockingQueue<SampleToPlay>();
		/**
		 * Has no permit until run() has finished and releases one, so close() blocks on it until
		 * then.
		 */
		private Semaphore closedSemaphore = new Semaphore(0);
		/**
		 * Should sound be stopped when a new sample is added to the queue?
		 * Set to <code>false</code> to continue without interruption.
		 */
		private boolean interruptOnNewEvent = true;

		/**
		 * Open the output audio line
		 */
		public void open(){
			// Signed 16-bit, 2 channels, little-endian, so one frame is 4 bytes, the 2*2 factor
			// used throughout run().
			float sampleRate = dsnd.getSampleRateAtPitch(0);
			AudioFormat format = new AudioFormat(sampleRate, 16, 2, true, false);

			line = null;
			javax.sound.sampled.DataLine.Info info =
			  new javax.sound.sampled.DataLine.Info(SourceDataLine.class, format);
			try {
				line = (SourceDataLine) AudioSystem.getLine(info);
				// 256 KiB holds 65536 frames of 4 bytes.
				int bufSize = 256 * 1024;
				line.open(format, bufSize);
			} catch (LineUnavailableException e) {
				throw new BoxException("Cannot open output audio line", e);
			}
			catch (Exception e) {
				throw new BoxException("Internal error", e);
			}
		}

		/**
		 * Add to queue and notify player thread.
		 */
		public void addToQueue(SampleToPlay next) {
			try {
				// The queue is unbounded, so put never waits for space.
				queue.put(next);
			} catch (InterruptedException e) {
				// Should not happen.
				// Wouldn't know what to do if it did.
			}
			// Wakes the player thread from its wait(25) so it reacts before the timeout.
			synchronized (this) {
				notify();
			}
		}
		public void run() {
			boolean opened = false;
			boolean isClosed = false;
			// 4096 frames per chunk, 16384 bytes at 4 bytes per frame.
			int bufferSizeInSamples = 1024*4;
			byte bytes[] = new byte[2*2*bufferSizeInSamples];
			try {
				while (true) {
					SampleToPlay next = queue.take();
					if (next.region == null) {
						break; // last queue message ends the play loop
					}
					VolumeControl volumeControl = next.volumeControl;
					if (volumeControl == null) {
						volumeControl = next.zoneInfo.volumeControl;
					}
					// The line opens on the first sample and opens again after it was closed for
					// idleness.
					if (! opened) {
						open();
						line.start();
						line.flush();
						opened = true;
						isClosed = false;
					}
					Region region = next.region;
					Wave w = region.getWave();

					int currentSample = (int) region.getBeginSample();
					int stopAt = (int) (currentSample + region.getNrSamples());
					int leftToPlay = next.samplesToPlay;
					while (currentSample < stopAt) {
						if (interruptOnNewEvent && queue.peek() != null) {
							// new event on queue - flush & go to next loop step
							line.flush();
							break;
						}
						// Chunks are at most 4096 samples; a 10000-sample region is written as
						// 4096, 4096 and 1808.
						int nowPlaying = bufferSizeInSamples;
						if (leftToPlay < bufferSizeInSamples) {
							nowPlaying = leftToPlay;
						}
						w.fill16BitBuffer(bytes, 0, currentSample, nowPlaying, volumeControl);
						leftToPlay -= nowPlaying;
						currentSample += nowPlaying;
						// Waits until the line can take the whole chunk, polling every 25 ms or
						// waking early on addToQueue's notify.
						while (line.available() < nowPlaying*2*2) {
							synchronized (this) {
								wait(25);
							}
							if (interruptOnNewEvent && queue.peek() != null) {
								line.flush();
								break;
							}
						}
						int bytesDone = 0;
						// write may accept fewer bytes than asked, so it repeats until all
						// 4*nowPlaying bytes are written.
						while (bytesDone < 4*nowPlaying) {
							int written = line.write(bytes, bytesDone, 4*nowPlaying-bytesDone);
							bytesDone += written;
						}
					}
					// Runs on the player thread, also when the sample was cut short by a newer
					// entry.
					if (next.callBack != null) {
						next.callBack.sampleFinished();
					}
					if (queue.peek() == null) {
						// Keep writing silence for a while, unless something new is queued
						Arrays.fill(bytes, (byte)0);
						// 44100/4096 is 10 by integer division, giving 80 writes of 4096 frames,
						// 327680 frames or about 7.4 s at 44100 frames per second.
						int maxSilenceWrites = 4*2*(44100/bufferSizeInSamples);
						int silenceWritten = 0;
						while (queue.peek() == null && silenceWritten<maxSilenceWrites) {
							while (line.available() < bytes.length) {
								if (queue.peek() != null) {
									break;
								}
								synchronized (this) {
									wait(25);
								}
							}
							line.write(bytes, 0, bytes.length);
							silenceWritten++;
						}
						// Drops buffered silence so a newly queued sample starts at once.
						line.flush();
						// Checked again because an entry may have arrived during the silence; then
						// the line stays open and the loop takes it.
						if (queue.peek() == null) {
							// Nothing queued during the silence, close line
							line.drain();
							line.close();
							isClosed = true;
							opened = false;
							System.out.println("SamplePlayer: closed line");
						}
					}
				}
			} catch (InterruptedException | RuntimeException e) {
				// A line that cannot open, or a failing callback, ends the thread here, so close()
				// still returns.
				e.printStackTrace();
			}
			// Reached after the end entry or an exception, so a line still open is released.
			if (opened && ! isClosed) {
				line.flush();
				line.drain();
				line.close();
			}
			dsnd = null;
			// Lets the caller blocked in close() return.
			closedSemaphore.release();
			System.out.println("Stopping player thread");
		}

		public void close() {
			try {
				// a sample without region ends the play loop
				addToQueue(new SampleToPlay());
				// wait until the player thread has finished
				closedSemaphore.acquire();
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * Precomputed volume table, indexed by the top 16 bits of a 32-bit sample value.
	 */
	private class DZoneInfo {
		DZone zone;
		short []volumeMap = new short[64*1024];
		VolumeControl volumeControl;
		public void setVolumeControl(VolumeControl volumeControl) {
			this.volumeControl = volumeControl;
			// Index is i+32768, so i=-32768 fills slot 0 and i=0 fills slot 32768; each value
			// comes from get16BitVolume(i<<16).
			for (long i = -32768; i < 32768; i++) {
				volumeMap[(int) (32768+i)] = (short) volumeControl.get16BitVolume(i<<16);
			}
		}
		/**
		 * smpl must lie in the signed 32-bit range, or the index falls outside the 65536 slots;
		 * smpl = 1<<16 reads slot 32769.
		 */
		public short vol16(long smpl) {
			return volumeMap[(int) ((smpl>>16)+32768)];
		}

	}
	private class DSoundInfo {
		DSound dsnd;
		List<DZoneInfo> zoneInfos = new LinkedList<DZoneInfo>();
		DSoundSamplePlayer player = new DSoundSamplePlayer();
	}

	/**
	 * Starts the thread at once; the audio line opens only when the first sample is taken.
	 */
	public void open(DSound dsnd) {
		System.out.println("samplePlayer.open " + dsnd);
		DSoundInfo dsndInfo = new DSoundInfo();
		dsndInfo.dsnd = dsnd;
		dsndInfos.add(dsndInfo);
		dsndInfo.player.dsnd = dsnd;
		Thread playerThread = new Thread(dsndInfo.player);
		playerThread.setPriority(Thread.NORM_PRIORITY);
		playerThread.start();
	}

	/**
	 * dsnd must be open; the first call for a zone creates its entry and later calls rebuild its
	 * table.
	 */
	public void setVolumeControl(DSound dsnd, DZone zone, VolumeControl volumeControl) {
		DSoundInfo dsndInfo = findInfo(dsnd);
		DZoneInfo dzoneInfo = findInfo(dsndInfo, zone);
		if (dzoneInfo == null) {
			dzoneInfo = new DZoneInfo();
			dzoneInfo.zone = zone;
			dsndInfo.zoneInfos.add(dzoneInfo);
		}
		dzoneInfo.setVolumeControl(volumeControl);
	}

	/**
	 * Uses the zone's volume control, so setVolumeControl must have been called for this zone.
	 */
	public void playSample(DSound dsnd, DZone zone, DLayer layer) {
		DSoundInfo dsndInfo = findInfo(dsnd);
		DZoneInfo dzoneInfo = findInfo(dsndInfo, zone);
		SampleToPlay next = new SampleToPlay();
		next.region = layer.getRegion();
		next.zoneInfo = dzoneInfo;
		next.samplesToPlay = (int) layer.getRegion().getNrSamples();
		next.volumeControl = null;
		dsndInfo.player.addToQueue(next);
	}

	/**
	 * Plays the region with a LEAVE_AS_IS volume control and no zone; callBack may be null.
	 */
	public void playSample(DSound dsnd, Region region, CallBackInterface callBack) {
		DSoundInfo dsndInfo = findInfo(dsnd);
		SampleToPlay next = new SampleToPlay();
		next.region = region;
		next.samplesToPlay = (int) region.getNrSamples();
		next.volumeControl = new VolumeControl();
		next.volumeControl.setOption(VolumeControl.Options.LEAVE_AS_IS);
		next.callBack = callBack;
		dsndInfo.player.addToQueue(next);
	}
	/**
	 * The queued zero-length region makes the player flush the current sample, play nothing, then
	 * fall into its idle silence; the interrupted sample's callback still fires.
	 */
	public void stopPlaying(DSound dsnd) {
		DSoundInfo dsndInfo = findInfo(dsnd);
		SampleToPlay next = new SampleToPlay();
		Region region = new Region();
		region.setWave(new Wave()); // an empty wave
		region.setBeginSample(0);
		region.setNrSamples(0); // region with no samples
		next.region = region;
		next.volumeControl = new VolumeControl();
		next.volumeControl.setOption(VolumeControl.Options.LEAVE_AS_IS);
		dsndInfo.player.addToQueue(next);
	}

	public interface CallBackInterface {
		/**
		 * This method is called when the sample is finished.
		 */
		public void sampleFinished();
	};

	/**
	 * Unknown DSounds are ignored; otherwise references are cleared and the call blocks until the
	 * player thread has ended.
	 */
	public void close(DSound dsnd) {
		System.out.println("samplePlayer.close " + dsnd);
		DSoundInfo dsndInfo = findInfo(dsnd);
		if (dsndInfo == null) {
			return;
		}
		dsndInfos.remove(dsndInfo);
		for (DZoneInfo zoneInfo : dsndInfo.zoneInfos) {
			zoneInfo.zone = null;
			zoneInfo.volumeMap = null;
		}
		dsndInfo.zoneInfos = null;
		dsndInfo.dsnd = null;
		dsndInfo.player.close();
	}
}
