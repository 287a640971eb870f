/*
 * Holder pairing a zone number and name with a MIDI note.
 */
package se.welratro.viewModel;

public class ZoneInfo {
	public String name;
	public int zoneNr;
	public int midiNote;

	public ZoneInfo() {
	}
	public ZoneInfo(int zoneNr,  String name) {
		this.name = name;
		this.zoneNr = zoneNr;
	}
}
