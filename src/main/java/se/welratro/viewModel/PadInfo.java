/*
 * Mutable description of one pad: a display name, its zones, a sound length and a volume map.
 * findZone scans the zones in order and returns the first one with the given number, or null.
 * getVolume passes the velocity, the hit count and this pad's map to DLayer.getVolume.
 */
package se.welratro.viewModel;

import se.welratro.domain.DLayer;

public class PadInfo {
	private String name;
	private ZoneInfo[] zones;
	private int soundLength;
	public int[] volumeMap;

	public PadInfo(String name) {
		setName(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ZoneInfo[] getZones() {
		return zones;
	}

	public void setZones(ZoneInfo[] zones) {
		this.zones = zones;
	}

	public int getSoundLength() {
		return soundLength;
	}

	public void setSoundLength(int soundLength) {
		this.soundLength = soundLength;
	}


	public int[] getVolumeMap() {
		return volumeMap;
	}

	public void setVolumeMap(int[] volumeMap) {
		this.volumeMap = volumeMap;
	}

	public ZoneInfo findZone(int zoneNr) {
		for (int i = 0; i < zones.length; i++) {
			if (zones[i].zoneNr == zoneNr)
				return zones[i];
		}
		return null;
	}
	
	public int getVolume(int velocity, int nrOfHits) {
		return DLayer.getVolume(velocity, nrOfHits, volumeMap);
	}

	
}
