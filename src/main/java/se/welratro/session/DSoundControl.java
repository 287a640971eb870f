/*
 * Keeps the editing session around one DSound: the loaded sound, its file, a dirty flag, one
 * VolumeControl per zone, and the demo and sample players. setDsnd rebuilds the per-zone controls,
 * which Bouncer later reads through getVolumeControl. Edits to the sound's layers, such as
 * duplicating layers or trimming initial silence, finish by calling setDirty, which reports the
 * sound and file to every registered SessionListener. The same listeners receive string events
 * through notify, which DemoPlayer uses for start and end of playback. The constructor links the
 * demo player back to this instance.
 */
package se.welratro.session;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;

public class DSoundControl {
	
	public final static int INITIAL_SILENCE_THRESHOLD1 = 150;
	/**
	 * Equals 5 * 150 / 2, the same ratio setInitialSilenceThreshold1 keeps.
	 */
	public final static int INITIAL_SILENCE_THRESHOLD2 = 375;

	/**
	 * Pairs a zone with its volume control; lookups match zones by identity, not equality.
	 */
	private class DZoneInfo {
		DZone zone;
		VolumeControl volumeControl;
	}
	private List<SessionListener> sessionListeners = new LinkedList<SessionListener>();
	private DSound dsnd;
	private boolean dirty;
	private List<DZoneInfo> zoneInfos = new LinkedList<DZoneInfo>();
	private DemoPlayer demoPlayer = new DemoPlayer();
	private SamplePlayer samplePlayer = new SamplePlayer();
	private File file;
	private int initialSilenceThreshold1 = INITIAL_SILENCE_THRESHOLD1;
	private int initialSilenceThreshold2 = INITIAL_SILENCE_THRESHOLD2;
	
	public DSoundControl() {
		demoPlayer.setDsndControl(this);
	}

	public DSound getDsnd() {
		return dsnd;
	}

	public void setDsnd(DSound dsnd) {
		// Setting the same instance again returns early, keeping the existing controls and dirty
		// flag untouched.
		if (dsnd == this.dsnd) {
			return;
		}
		this.dsnd = dsnd;
		clearZoneInfos();
		if (dsnd != null) {
			for (DZone dzone : dsnd.getZones()) {
				DZoneInfo zoneInfo = new DZoneInfo();
				zoneInfo.zone = dzone;
				VolumeControl vctrl = new VolumeControl();
				// Every load starts each zone with a new LEAVE_AS_IS control, so settings from a
				// previous sound are dropped.
				vctrl.setOption(VolumeControl.Options.LEAVE_AS_IS);
				zoneInfo.volumeControl = vctrl;
				zoneInfos.add(zoneInfo);
			}
		}
		// Assigned directly rather than through setDirty, so listeners are not told about the load
		// here.
		dirty = false;
	}
	
	public void unloadDsnd() {
		if (dsnd != null) {
			clearZoneInfos();
			this.dsnd = null;
			// Goes through setDirty, so listeners are told with a null sound.
			setDirty(false);
		}
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Notifies on every call, even when the value does not change.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		for (SessionListener listener : sessionListeners) {
			listener.dsndChanged(dsnd, file);
		}
	}

	public int getInitialSilenceThreshold1() {
		return initialSilenceThreshold1;
	}

	public void setInitialSilenceThreshold1(int initialSilenceThreshold1) {
		this.initialSilenceThreshold1 = initialSilenceThreshold1;
		// There is no separate setter for threshold2; it follows threshold1 at 2.5 times, for
		// example 100 gives 250.
		this.initialSilenceThreshold2 = 5 * initialSilenceThreshold1 / 2;
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}
	
	/**
	 * Returns null for a zone that does not belong to the current sound.
	 */
	public VolumeControl getVolumeControl(DZone zone) {
		for (DZoneInfo dzoneInfo : zoneInfos) {
			if (dzoneInfo.zone == zone) {
				return dzoneInfo.volumeControl;
			}
		}
		return null;
	}
	public void setVolumeControl(DZone zone, VolumeControl volumeControl) {
		for (DZoneInfo dzoneInfo : zoneInfos) {
			if (dzoneInfo.zone == zone) {
				dzoneInfo.volumeControl = volumeControl;
			}
		}
	}
	
	public List<VolumeControl> getVolumeControls() {
		List<VolumeControl> volumeControls = new ArrayList<VolumeControl>();
		for (DZoneInfo dzoneInfo : zoneInfos) {
			volumeControls.add(dzoneInfo.volumeControl);
		}
		return volumeControls;
	}

	public DemoPlayer getDemoPlayer() {
		return demoPlayer;
	}

	public void setDemoPlayer(DemoPlayer demoPlayer) {
		this.demoPlayer = demoPlayer;
	}

	public SamplePlayer getSamplePlayer() {
		return samplePlayer;
	}

	public void setSamplePlayer(SamplePlayer samplePlayer) {
		this.samplePlayer = samplePlayer;
	}

	/**
	 * Without a loaded sound this does nothing; otherwise the session is marked dirty once, after
	 * all zones.
	 */
	public void duplicateLayers(int zoneSize) {
		if (dsnd == null) {
			return;
		}
		for (DZone zone : dsnd.getZones()) {
			duplicateLayers(zone, zoneSize);
		}
		setDirty(true);
	}
	
	/**
	 * Iterates a snapshot because addLayer changes the zone's list. Copies are spaced between each
	 * layer and the next one in list order. Example: velocities 10, 50, 90, 130 with zoneSize 16
	 * give (16 - 1) / 4 = 3 copies each. The copies of the first layer land at 20, 30 and 40, and
	 * the last layer gets 3 copies at its own velocity, for 16 layers in total.
	 */
	public void duplicateLayers(DZone dzone, int zoneSize) {
		List<DLayer> layers = new LinkedList<DLayer>(dzone.getLayers());
		// Zones with one layer, or already at or above zoneSize, are left alone.
		if ((dzone.getLayers().size() <= 1) || (dzone.getLayers().size() >= zoneSize)) {
			return;
		}
		int nrDupPerZone = (zoneSize - 1) / dzone.getLayers().size(); 
		for (int pos = 0; pos < layers.size() - 1; pos++) {
			DLayer curr = layers.get(pos);
			DLayer next = layers.get(pos + 1);
			int offsetMax = next.getVelocity();
			int offsetMin = curr.getVelocity();
			int offsetStep = (offsetMax - offsetMin) / (nrDupPerZone + 1);
			for (int i = 0; i < nrDupPerZone; i++) {
				DLayer dup = new DLayer(curr);
				dup.setVelocity(offsetMin + (i + 1) * offsetStep);
				dzone.addLayer(dup);
			}
		}
		DLayer lastLayer = layers.get(layers.size() - 1);
		for (int i = 0; i < nrDupPerZone; i++) {
			DLayer dup = new DLayer(lastLayer);
			dzone.addLayer(dup);
		}
	}

	/**
	 * Needs a loaded sound. Returns the largest first-non-silent sample index over every layer of
	 * every zone, or 0 if there are none.
	 */
	public long getMaxInitialSilenceInSamples(int threshold1, int threshold2) {
		long maxSilentSamples = 0;
		for (DZone dzone : dsnd.getZones()) {
			for (DLayer layer : dzone.getLayers()) {
				Region region = layer.getRegion();
				long nr = region.firstNonSilentSample(threshold1, threshold2);
				if (nr > maxSilentSamples) {
					maxSilentSamples = nr;
				}
			}
		}
		return maxSilentSamples;
	}
	
	public long getMaxInitialSilenceInSamples() {
		return getMaxInitialSilenceInSamples(initialSilenceThreshold1, initialSilenceThreshold2);
	}
	
	public long getInitialSilenceInSamples(Region region) {
		return region.firstNonSilentSample(initialSilenceThreshold1, initialSilenceThreshold2);
	}

	public void removeInitialSilence(int threshold1, int threshold2) {
		System.out.println("removeInitialSilence");
		boolean dirty = false;
		for (DZone zone : dsnd.getZones()) {
			for (DLayer layer : zone.getLayers()) {
				Region region = layer.getRegion();
				long silentSamples = region.firstNonSilentSample(threshold1, threshold2);
				// Logs only trims longer than 10 samples, but trims any count above 0 by moving
				// the region's begin sample.
				if (silentSamples > 10) {
					System.out.println("removed " + silentSamples + " samples in zone " + zone.getName());
				}
				if (silentSamples > 0) {
					region.changeBeginSample(silentSamples);
					dirty = true;
				}
			}
		}
		// The session is marked dirty, and listeners told, only when at least one region changed.
		if (dirty) {
			setDirty(true);
		}
	}
	
	/**
	 * Uses the thresholds set through setInitialSilenceThreshold1, as getMaxInitialSilenceInSamples
	 * does.
	 */
	public void removeInitialSilence() {
		removeInitialSilence(initialSilenceThreshold1, initialSilenceThreshold2);
	}

	public void notify(String notification) {
		for (SessionListener listener : sessionListeners) {
			listener.eventNotification(notification);
		}
	}

	/**
	 * Zone references are nulled before the list is cleared.
	 */
	private void clearZoneInfos() {
		for (DZoneInfo dzoneInfo : zoneInfos) {
			dzoneInfo.zone = null;
		}
		zoneInfos.clear();
	}
}
