package se.welratro.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Patch. Can be multisampled or single-sampled, can have multiple zones.
 */
public class DSound
{
	private String name;
   private Wave wave = new Wave();
   private List<DZone> zones;
   /** Pitch step of the sound; each step below it divides the sample rate by 1.0595. */
	private int pitch;
	private byte[] dsndChunk; // original header chunk, reused when saving

   public DSound()
	{
      wave.setFormat(WaveFormat.DEFAULT_WAVEFORMAT);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

   public Wave getWave()
	{
      return wave;
	}

   public void setWave(Wave wave)
	{
      this.wave = wave;
	}

   public List<DZone> getZones()
   {
      return zones;
   }

   public void setZones(List<DZone> zones)
   {
      this.zones = zones;
   }

	public byte[] getDsndChunk()
	{
      return dsndChunk;
	}

	public void setDsndChunk(byte[] dsndChunk)
	{
      this.dsndChunk = dsndChunk;
	}

   public int getPitch()
	{
      return pitch;
	}

   public void setPitch(int pitch)
   {
      this.pitch = pitch;
   }

   public float getSampleRateAtPitch(int pitch)
   {
      float frequency = 44100;
      // Only steps below this sound's pitch lower the rate. For example, two steps give about
      // 39286, and a pitch at or above it gives 44100.
      for (int i = 0; i < this.getPitch() - pitch; i++)
         frequency /= 1.0595;
      return frequency;
   }

   public void addZone(DZone zone)
   {
      if (zones == null)
         zones = new ArrayList<DZone>();
      zones.add(zone);
   }

   /**
    * Returns zone with specified zone nr. In case of multiple zones with same
    * zone nr, the first one is returned.
    */
   public DZone getZone(int zoneNr)
   {
      // zones must be set; it is null until addZone or setZones is called.
      for (DZone zone : zones)
         if (zone.getZoneNr() == zoneNr)
            return zone;
      return null;
   }

   /**
    * Returns zone with specified zone nr and index within zone.
    */
   public DZone getZoneWithIndex(int zoneNr, int index)
   {
      for (DZone zone : zones)
         if (zone.getZoneNr() == zoneNr)
            if (index == 0)
               return zone;
            else
               index--;
      return null;
   }

   /**
    * Finds a zone, given its zone nr and a velocity (0-127). Takes into account
    * which multiple sample within zone if more than one zone with given zone nr.
    */
   public DZone getZone(int zone, int velocity)
	{
      int nZonesWithZoneNr = getNrZonesWithZoneNr(zone);
      if (nZonesWithZoneNr == 1)
			return getZone(zone);
		else
		{
			if (velocity == 0)
				return getZoneWithIndex(zone, nZonesWithZoneNr - 1);
			// Velocity 127 picks index 0 and low velocities pick the last one. With 3 zones,
			// velocity 64 gives (63 * 2 + 64) / 128 = 1.
			return getZoneWithIndex(zone, ((127 - velocity) * (nZonesWithZoneNr - 1) + 64) / 128);
		}
	}

   public int getNrZonesWithZoneNr(int zoneNr)
   {
      int count = 0;
      for (DZone zone : zones)
         if (zone.getZoneNr() == zoneNr)
            count++;
      return count;
   }

   /**
    * Finds the index (0 to zone->nrZonesWithZoneNr() - 1) of zone within 
    * zones with same zone nr.
    */
   public int getIndexWithinZone(DZone zone)
   {
      int zoneNr = zone.getZoneNr();
      int index = 0;
      for (DZone tempZone : zones)
         if (tempZone == zone)
            break;
         else if (tempZone.getZoneNr() == zoneNr)
            index++;
      return index;
   }

   /**
    * Returns size of the dsnd chunk: 56 header bytes plus 1584 bytes per zone.
    */
   public int getDsndChunkSize()
   {
      // 4 + 2 + 1 + 49 = 56 header bytes. For example, one zone gives 1640.
      return 4 + 2+1584*zones.size() + 1 + 49;
   }

   /** Number of unused bytes following dsnd chunk header, before actual samples
    * occur. Filled with an ASCII watermark followed with zeroes. */
   public int getJunkSize()
   {
      // Pads so that the dsnd chunk, the junk and the 60 bytes of the other
      // headers fill a multiple of 8192 bytes.
      return ByteUtils.align(getDsndChunkSize() + 60, 8192) - getDsndChunkSize() - 60;
   }

   /** Returns size of the whole sample part (excluding RIFF and dsnd headers),
    * each layer aligned to multiples of 8192 bytes. */
   public long getSampleSizeOnFile()
   {
      long size = 0;
      for (DZone zone : zones)
         size += zone.getSampleSizeOnFile();
      return size;
   }

   public void free()
   {
      wave = null;
      if (zones != null)
         for (DZone z : zones)
            z.free();
      zones = null;
   }
}
