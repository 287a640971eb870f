/*
 * Builds two fixed tables of pad descriptions on first use: eleven named pads and six generic pad
 * types. Each entry has a name, a sound length, a shared volume map and per-zone ZoneInfo records.
 * init fills both arrays together, so the first call to either getter creates both. addPads and
 * addPadTypes each point the shared cursor currPadArray/currPad at their target array and append
 * through addPad. Name lookups are linear and return null when nothing matches. getHiHatZoneInfos
 * builds a separate hi-hat zone list on request.
 */
package se.welratro.viewModel;

/**
 *   A list of pad infos.
 */
public class PadInfos {
	/**
	 * Zone number arrays pair by index with the name arrays; for example, cymbalZones 1, 3, 8 go
	 * with bell, bow, edge.
	 */
	private static int[] kickZones = {3};
	private static String[] kickStr = {"head"};
	private static int[] headZones = {3, 8};
	private static String[] headStr = {"head", "rim"};
	// bell zone    1
	// bow zone		3
	// edge zone    8
	//pedal zone    9
	private static int[] cymbalZones = {1, 3, 8};
	private static String[] cymbalStr = {"bell", "bow", "edge"};
	private static String[] hihatStr = {"bow", "edge", "pedal"};
	private static int[] hihatZones = {3,8,9};
	private static int kickSoundLength = 3;
	private static int tomSoundLength = 5;
	private static int snareSoundLength = 5;
	private static int crashSoundLength = 10;
	private static int rideSoundLength = 10;
	private static int hihatSoundLength = 5;
	private static PadInfo[] padInfos = null;
	private static PadInfo[] padTypeInfos = null;
	private static PadInfo[] currPadArray;
	private static int currPad;

	/**
	 * Pads hold these arrays by reference, so changing an element changes the map of every pad
	 * that uses it.
	 */
	public static int[] tomVolumeMap = {107, 152, 140, 292, 200, 360, 300, 430, 400, 475, 512, 512};
	public static int[] cymbalVolumeMap = {107, 152, 120, 250, 140, 310, 160, 343, 200, 390, 300, 450, 400, 483, 512, 512};

	private static void init() {
		// The array sizes, 11 and 6, equal the number of addPad calls in addPads and addPadTypes.
		// Adding a pad means enlarging the matching array.
		padInfos = new PadInfo[11];
		padTypeInfos = new PadInfo[6];
		addPads();
		addPadTypes();
	}
	public static PadInfo[] getPadInfos() {
		if (padInfos == null)
			init();
		return padInfos;
	}

	static public PadInfo[] getPadTypeInfos() {
		if (padTypeInfos == null)
			init();
		return padTypeInfos;
	}

	static public String[] getPadInfoStrings() {
		return getInfoStrings(getPadInfos());
	}

	static public String[] getPadTypeInfoStrings() {
		return getInfoStrings(getPadTypeInfos());
	}

	/**
	 * Returns the names in array order, so list indexes match the PadInfo arrays.
	 */
	static private String[] getInfoStrings(PadInfo[] padInfos) {
		String[] str = new String[padInfos.length];
		for (int i = 0; i < padInfos.length; i++) {
			str[i] = padInfos[i].getName();
		}
		return str;
	}

	static public PadInfo getPadInfo(String name) {
		return getPadInfo(getPadInfos(), name);
	}

	static public PadInfo getPadTypeInfo(String name) {
		return getPadInfo(getPadTypeInfos(), name);
	}

	static private PadInfo getPadInfo(PadInfo[] padInfos, String name) {
		for (int i = 0; i < padInfos.length; i++) {
			if (padInfos[i].getName().equals(name))
				return padInfos[i];
		}
		return null;
	}

	/**
	 * Layout for nr partial steps has 5 + 2*nr entries: Bow Open, nr Bow steps, Bow Closed, Edge
	 * Open, nr Edge steps, Edge Closed, Foot Splash. These entries keep a midiNote of 0.
	 */
	static public ZoneInfo[] getHiHatZoneInfos(int nr) {
		int len = 5 + nr*2;
		ZoneInfo[]zinfos = new ZoneInfo[len];
		zinfos[0] = new ZoneInfo(3, "Bow Open");
		zinfos[1 + nr] = new ZoneInfo(3, "Bow Closed");
		for (int i = 0; i < nr; i++) {
			// Integer percentages fall from open to closed. With nr = 2 they are 66 and 33, giving
			// nine entries in all.
			int percent = 100 * (nr - i)/(nr + 1);
			zinfos[1 + i] = new ZoneInfo(3, "Bow " + percent+" Open");
		}
		zinfos[2 + nr] = new ZoneInfo(8, "Edge Open");
		for (int i = 0; i < nr; i++) {
			int percent = 100 * (nr - i)/(nr + 1);
			zinfos[3 + nr + i] = new ZoneInfo(8, "Edge " + percent+" Open");
		}
		zinfos[zinfos.length - 2] = new ZoneInfo(8, "Edge Closed");
		zinfos[zinfos.length - 1] = new ZoneInfo(9, "Foot Splash");
		// Prints each built name to standard output.
		for(ZoneInfo zinfo : zinfos) {
			System.out.println(zinfo.name);
		}
		return zinfos;
	}

	/**
	 * The order of these calls fixes each pad's index, which SoundComboBox uses to map selections
	 * back.
	 */
	static private void addPads() {
		PadInfo padInfo;
		currPad = 0;
		currPadArray = padInfos;
		padInfo = new PadInfo("Kick");
		padInfo.setSoundLength(kickSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, kickStr, kickZones, new int[] {
	    36,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Snare");
		padInfo.setSoundLength(snareSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    41,
	    42,
		});
		addPad(padInfo);

		padInfo = new PadInfo("HiHat");
		padInfo.setSoundLength(hihatSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, hihatStr, hihatZones, new int[] {
	    45,
	    46,
	    47,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Tom1");
		padInfo.setSoundLength(tomSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    50,
	    51,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Tom2");
		padInfo.setSoundLength(tomSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    53,
	    54,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Tom3");
		padInfo.setSoundLength(tomSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    57,
	    58,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Tom4");
		padInfo.setSoundLength(tomSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    60,
	    61,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Crash");
		padInfo.setSoundLength(crashSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, cymbalStr, cymbalZones, new int[] {
	    64,
	    65,
	    66,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Ride");
		padInfo.setSoundLength(rideSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, cymbalStr, cymbalZones, new int[] {
		71,
		72, 73,
		});
		addPad(padInfo);

		padInfo = new PadInfo("China");
		padInfo.setSoundLength(crashSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, cymbalStr, cymbalZones, new int[] {
		76, 77, 78,
		});
		addPad(padInfo);

		// Percussion reuses the kick's single head zone 3, with note 54, the same note as Tom2's
		// rim.
		padInfo = new PadInfo("Percussion");
		padInfo.setSoundLength(5);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, kickStr, kickZones, new int[] {
	    54,
		});
		addPad(padInfo);
	}

	static private void addPadTypes() {
		PadInfo padInfo;
		// Resets the shared cursor so addPad writes into padTypeInfos from index 0.
		currPad = 0;
		currPadArray = padTypeInfos;
		padInfo = new PadInfo("Kick");
		padInfo.setSoundLength(kickSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, kickStr, kickZones, new int[] {
	    36,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Snare");
		padInfo.setSoundLength(snareSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    41,
	    42,
		});
		addPad(padInfo);

		padInfo = new PadInfo("HiHat");
		padInfo.setSoundLength(hihatSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, hihatStr, hihatZones, new int[] {
	    45,
	    46,
	    47,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Tom");
		padInfo.setSoundLength(tomSoundLength);
		padInfo.volumeMap = tomVolumeMap;
		setZoneInfos(padInfo, headStr, headZones, new int[] {
	    50,
	    51,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Cymbal");
		padInfo.setSoundLength(crashSoundLength);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, cymbalStr, cymbalZones, new int[] {
	    64,
	    65,
	    66,
		});
		addPad(padInfo);

		padInfo = new PadInfo("Percussion");
		padInfo.setSoundLength(5);
		padInfo.volumeMap = cymbalVolumeMap;
		setZoneInfos(padInfo, kickStr, kickZones, new int[] {
	    54,
		});
		addPad(padInfo);
	}

	/**
	 * Writes at the cursor and advances it. The array selected by the caller must still have room.
	 */
	static private void addPad(PadInfo padInfo) {
		currPadArray[currPad] = padInfo;
		currPad++;
	}

	/**
	 * The number of names sets the zone count, and zones and midis are read at the same indexes.
	 * Both must be at least as long as names.
	 */
	private static void setZoneInfos(PadInfo padInfo, String[] names, int[] zones, int[] midis) {
		ZoneInfo[] zoneInfos = new ZoneInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			ZoneInfo zoneInfo = new ZoneInfo();
			zoneInfo.name = names[i];
			zoneInfo.zoneNr = zones[i];
			zoneInfo.midiNote = midis[i];
			zoneInfos[i] = zoneInfo;
		}
		padInfo.setZones(zoneInfos);
	}
}
