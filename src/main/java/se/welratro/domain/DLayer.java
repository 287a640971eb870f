package se.welratro.domain;

import se.welratro.boxException.BoxException;

/** A velocity layer within a zone of a DSound. */
public class DLayer implements Comparable<DLayer>
{
   /** Maximum value of velocity, which determines loudness. */
   public static final int MAX_VELOCITY = 0x200;
   public static final int MAX_VELOCITY_IN_MAP_FILE = 360;

   public static int[] DEFAULT_VOLUME_MAP
         = new int[] {107,152, 140,292, 200,360, 300,430, 400,475, 512,512};

   private int velocity;
   private Region region;

	public DLayer()
	{
	}

	public DLayer(DLayer that)
	{
      this.velocity = that.velocity;
      this.region = that.region;
	}

   public Region getRegion()
   {
      return region;
   }

   public void setRegion(Region region)
   {
      this.region = region;
   }

   /** For use in the application. Max value is MAX_VELOCITY. */
   public int getVelocity()
   {
      return velocity;
   }

   /** For use in the application. Max value is MAX_VELOCITY. */
   public void setVelocity(int velocity)
   {
      if (velocity > MAX_VELOCITY)
         throw new BoxException("Too high velocity: " + velocity);
      this.velocity = velocity;
   }

   public void setMaxVelocity()
   {
      velocity = MAX_VELOCITY;
   }

   public int getMaxVelocity()
   {
      return MAX_VELOCITY;
   }

   /** For setting from values read from file. Maps 65024-
    * 65535 to 0-511, and 0 to 512. */
   public void setFileVelocity(int value)
   {
      if (value == 0)
         velocity = MAX_VELOCITY;
      else
         velocity = value - 65535 + 511;
   }

   /** For information saved to file. Maps 0-511 to 65024-65535, and 512 to 0. */
   public int getFileVelocity()
   {
      // Velocity 511 becomes 65535, 0 becomes 65024, and 512 wraps to 0.
      int mapped = velocity - MAX_VELOCITY + 65536;
      return mapped == 65536 ? 0 : mapped;
   }

   public int getVelocityAsInMapFile()
   {
      // Shifts so that MAX_VELOCITY, 512, becomes MAX_VELOCITY_IN_MAP_FILE, 360.
      return velocity - MAX_VELOCITY + MAX_VELOCITY_IN_MAP_FILE;
   }

   @Override
   public int compareTo(DLayer that)
	{
      // Reversed so that sorting puts the highest velocity first.
      return that.velocity - velocity;
	}

   /** Nr of samples in this layer rounded up to a multiple of 512. */
   public long getAlignedNrSamples()
   {
      // MAX_VELOCITY is used as the 512 granularity. For example, 1000 samples give 1024.
      return ByteUtils.align(region.getNrSamples(), MAX_VELOCITY);
   }

   /** Returns the number of bytes this layer occupies within the file,
    * 4 bytes per sample aligned to multiples of 8192. */
   public long getSampleSizeOnFile()
   {
      // For example, 3000 samples give 12000 bytes, which round up to 16384.
      return ByteUtils.align(region.getNrSamples()*4, 8192);
   }

   public void free()
   {
		region.free();
      region = null;
   }


   /** Maps value relative to max onto volumeMap, a list of (division, volume)
    * pairs, interpolating linearly between neighbouring pairs.
    * @param value Value to map.
    * @param max Maximum value for calibrating.
    * @param volumeMap Pairs of division and volume, ascending by division.
    */
   public static int getVolume(int value, int max, int[] volumeMap)
   {
      // Scales value from 0..max onto 100..512. With DEFAULT_VOLUME_MAP and value max/2, division
      // is 306, giving 430 + 45 * 6 / 100 = 432.
      int division = (int) (100.0 + 412.0 * ((double) value / max));

      if (division < volumeMap[0])
         return volumeMap[0];
      else if (division >= volumeMap[volumeMap.length - 2])
         return volumeMap[volumeMap.length - 1];
      else
         for (int i = 0; i < volumeMap.length - 2; i += 2)
         {
            if (division >= volumeMap[i] && division < volumeMap[i + 2])
            {
               return volumeMap[i + 1] + (volumeMap[i + 3] - volumeMap[i + 1]) * (division - volumeMap[i]) /
               (volumeMap[i + 2] - volumeMap[i]);

            }
         }

      return volumeMap[volumeMap.length - 1];
   }
}
