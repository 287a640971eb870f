package se.welratro.kit;

import java.util.ArrayList;
import java.util.List;

/**
 * A kit in a .dkit file: its name, the name of its song, and its drums in file order.
 */
public class DrumKit {

	private String name;
	private String songName;
	private List<Drum> drums = new ArrayList<Drum>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public void add(Drum drum) {
		drums.add(drum);
	}

	public List<Drum> getDrums() {
		return drums;
	}

}
