package se.welratro.domain;

/** Table matching midi notes to zones. */
public class MidiNoteMap
{
   public static final MidiNoteMap DEFAULT_MAP = new MidiNoteMap();

   /** Note -> zone array. */
   private int[] noteToZone = new int[128];

   /** Creates the default map. */
   public MidiNoteMap()
   {
      initDefault();
   }

   /** Returns the zone for the given midi note. */
   public int getZone(int note)
   {
      // note must be 0 to 127.
      return noteToZone[note];
   }

   /** Returns the first note mapped to zone, or 0 if there is none. */
   public int getNoteWithZone(int zone)
   {
      for (int i = 0; i < noteToZone.length; i++)
         if (noteToZone[i] == zone)
            return i;
      // 0 is also returned when note 0 itself maps to zone. With the default map, zone 3 gives 0.
      return 0;
   }

   /** Maps all notes to zone 3, except a few special notes. */
   private void initDefault()
   {
      for (int i = 0; i < noteToZone.length; i++)
         noteToZone[i] = 3;
      noteToZone[73] = 8;
      noteToZone[71] = 1;
      noteToZone[58] = 8;
      noteToZone[47] = 9;
      noteToZone[42] = 8;
   }
}
