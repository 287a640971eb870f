/*
 * Writes audio as RIFF/WAVE files in three ways: a region's raw bytes copied in its own format, a
 * region converted through WaveOutputStream to the default format, and a whole DSound. For a
 * DSound the file holds the RIFF header, a dsnd chunk describing each zone and layer, a JUNK
 * chunk, a default fmt chunk, and then every layer's samples padded to its allocated size. The
 * dsnd header is copied from the sound's original chunk when one is present; otherwise it is built
 * from the zoneToChunk table or from defaults. The fileOffset field links the two passes, because
 * the layer offsets written into the dsnd chunk follow the same zone and layer order in which the
 * samples are written later.
 */
package se.welratro.dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.welratro.domain.ByteUtils;
import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.Region;
import se.welratro.domain.VolumeControl;
import se.welratro.domain.WaveFormat;
import se.welratro.domain.WaveOutputStream;

/** Saves a wave file with the RIFF/WAVE format, and also a DSound in the homebrewed dsnd chunk format. */
public class RiffSaver
{
	/**
	 * ASCII bytes written at the start of the JUNK chunk, only when that chunk is at least this
	 * long.
	 */
	private static final byte[] WATERMARK = toBytes("Created with DSoundTool");
	/**
	 * Keyed by the zone numbers of a sound concatenated as decimal digits in list order, for
	 * example zones 3, 8, 9 give 389; each value is a string of 10 hex-digit characters copied
	 * into the dsnd header.
	 */
	private static Map<Long,String> zoneToChunk = new HashMap<Long,String>();
	private long fileOffset; // is incremented for each layer when dsound is saved

   /**
    * Fills the table of known zone layouts with the header bytes to write
    * for them.
    */
   static {
      addInfo();
   }

   private static void addInfo(long zones, String chunk)
   {
      zoneToChunk.put(zones, chunk);
   }

   private static void addInfo()
   {
      // zones (concatenated zone numbers), followed by bytes of interest
      addInfo(1L, "0000000001");
      addInfo(13L, "0011111111");
      addInfo(19L, "0000000011");
      addInfo(138L, "0011111221");

      addInfo(3L, "0000000001");
      addInfo(38L, "0000000111");
      addInfo(39L, "0000000011");
      addInfo(389L, "0000000121");
      addInfo(33889L, "0000000241");
      addInfo(3338889L, "0000000361");
      addInfo(333388889L, "0000000481");
      addInfo(33333888889L, "00000005a1");
      addInfo(3333338888889L, "00000006c1");
      addInfo(333333388888889L, "00000007e1");

      addInfo(8L,  "0000000001");
   }

   /**
    * Keeps only the low 8 bits of each char, one byte per char, which suits the ASCII chunk IDs
    * and the watermark.
    */
   private static byte[] toBytes(String s)
   {
      byte[] buf = new byte[s.length()];
      for (int i = 0; i < buf.length; i++)
         buf[i] = (byte) s.charAt(i);
      return buf;
   }

   /**
    * Writes a 24-byte fmt chunk with a 16-byte body; for 44100 Hz stereo 16-bit the byte rate is
    * 44100*2*16/8 = 176400 and the block align is 4.
    */
   private void saveFormat(OutputStream out, WaveFormat format) throws Exception
   {
      out.write(toBytes("fmt "));
      byte[] sizeBuf = new byte[4];
      ByteUtils.putUnsigned32(sizeBuf, 0, 16);
      out.write(sizeBuf);
      byte[] dataBuf = new byte[16];
      ByteUtils.putUnsigned16(dataBuf, 0, format.audioFormat);
      ByteUtils.putUnsigned16(dataBuf, 2, format.nrChannels);
      ByteUtils.putUnsigned32(dataBuf, 4, format.sampleRate);
      ByteUtils.putUnsigned32(dataBuf, 8, format.sampleRate * format.nrChannels * format.bitsPerSample / 8);
      ByteUtils.putUnsigned16(dataBuf, 12, format.nrChannels * format.bitsPerSample / 8);
      ByteUtils.putUnsigned16(dataBuf, 14, format.bitsPerSample);
      out.write(dataBuf);
   }

   /**
    * Fills one 12-byte layer record: file velocity at +0, the layer's start offset within the
    * sample data at +4, and the sample count rounded up to a multiple of 512 at +8.
    */
   private void addLayerInfo(byte[] buf, int offset, DLayer layer)
   {
      ByteUtils.putUnsigned16(buf, offset, layer.getFileVelocity());
      ByteUtils.putUnsigned32(buf, offset + 4, fileOffset);
      // 32 bits of sample length, set to aligned nr of samples
      ByteUtils.putUnsigned32(buf, offset + 8, layer.getAlignedNrSamples());
   }

   /**
    * Fills one 1584-byte zone record and advances fileOffset past each layer's allocated bytes, so
    * the next layer, including one in a later zone, is given the following offset.
    */
   private void addZoneInfo(byte[] buf, int offset, DZone zone)
   {
      // The first 8 bytes are ASCII text padded with spaces: zone number in columns 0-1 and layer
      // count in columns 4-5, so zone 7 becomes " 7" and zone 13 becomes "13".
      for (int i = 0; i < 8; i++)
         buf[offset + i] = ' ';
      int nZone = zone.getZoneNr();
      if (nZone >= 10)
         buf[offset] = (byte) ('0' + nZone / 10);
      buf[offset + 1] = (byte) ('0' + nZone % 10);
      int nLayers = zone.getLayers().size();
      if (nLayers >= 10)
         buf[offset + 4] = (byte) ('0' + nLayers / 10);
      buf[offset + 5] = (byte) ('0' + nLayers % 10);
      ByteUtils.putString(buf, offset + 8, zone.getName());
      // After the name come the zero-based zone number at byte 44 and the layer count at byte 46;
      // layer records start at byte 48, 12 bytes apart.
      ByteUtils.putUnsigned16(buf, offset + 8 + 2 * 18, zone.getZoneNr() - 1);
      ByteUtils.putUnsigned16(buf, offset + 8 + 2 * 19, zone.getLayers().size());
      for (int i = 0; i < zone.getLayers().size(); i++)
      {
         DLayer layer = zone.getLayers().get(i);
         addLayerInfo(buf, offset + 8 + 2 * 20 + i * 12, layer);
         fileOffset += layer.getSampleSizeOnFile();
      }
   }

   /**
    * The buffer is sized by getDsndChunkSize, 56 header bytes plus 1584 per zone, so each zone
    * record fits at 56 + i*1584.
    */
   private void saveDsnd(OutputStream out, DSound sound) throws Exception
   {
      out.write(toBytes("dsnd"));
      byte[] sizeBuf = new byte[4];
      ByteUtils.putUnsigned32(sizeBuf, 0, sound.getDsndChunkSize());
      out.write(sizeBuf);
      byte[] buf = new byte[sound.getDsndChunkSize()];
      byte[] chunk = sound.getDsndChunk();
      // An original chunk is reused only for its 56-byte header; zone records are always rebuilt
      // from the current zones below.
      if (chunk != null && chunk.length > 56) // original chunk must contain header.
      {
         for (int i = 0; i < 56; i++)
            buf[i] = chunk[i];
      }
      else
      {
         // create new chunk, will probably differ from original file
         // 56 bytes for the common header, 1584 for each zone.
         buf[0] = ByteUtils.toByte(0xca);
         int nrZones = sound.getZones().size();
         int first = 0;
         // first is 1 when any zone has number 1, and 0 otherwise; it is used only by the fallback
         // header below.
         if (sound.getZone(1) != null)
            first = 1;
         long zones = 0;
         long lastZone = -1;

         // Builds the table key digit by digit: zones 3, 8, 9 give 3, then 38, then 389.
         for (DZone z : sound.getZones())
         {
            long nZone = z.getZoneNr();
            zones = zones * 10 + nZone;
            lastZone = nZone;
         }
         String info = zoneToChunk.get(zones);
         if (info != null)
         {
            // Each character becomes a value from 0 to 15 stored in the low byte of the 16-bit
            // slot at 2 + 2*i, filling slots 2 through 20 for a 10-character string; the high
            // bytes stay zero from the new array.
            for (int i = 0; i < info.length(); i++)
            {
					char ch = info.charAt(i);
					int val;
					if (ch >= '0' && ch <= '9')
						val = ch - '0';
					else
						val = 10 + ch - 'a';
               buf[2 + 2 * i] = (byte) val;
            }
         }
         else
         {
            // Used when the zone layout has no table entry.
            ByteUtils.putUnsigned16(buf, 6, first);
            ByteUtils.putUnsigned16(buf, 8, first);
            ByteUtils.putUnsigned16(buf, 10, first);
            ByteUtils.putUnsigned16(buf, 12, first);
            ByteUtils.putUnsigned16(buf, 14, first);
            ByteUtils.putUnsigned16(buf, 16, nrZones - 1);
            ByteUtils.putUnsigned16(buf, 18, nrZones - 1);
            ByteUtils.putUnsigned16(buf, 20, 1);
         }
         ByteUtils.putUnsigned16(buf, 22, sound.getPitch());

         // The zone count goes in the last 16-bit slot of the 56-byte header.
         ByteUtils.putUnsigned16(buf, 54, nrZones);
      }
      // This loop also sets fileOffset, so it must run before any sample data is written.
      for (int i = 0; i < sound.getZones().size(); i++)
         addZoneInfo(buf, 56 + i * 1584, sound.getZones().get(i));
      out.write(buf);
   }

   /**
    * The chunk length from getJunkSize makes the dsnd chunk, the junk and the 60 bytes of other
    * headers fill a multiple of 8192, so the samples start on a boundary; with one zone the result
    * is 8192 - 1640 - 60 = 6492 bytes.
    */
   private void saveJunk(OutputStream out, DSound sound) throws Exception
   {
      out.write(toBytes("JUNK"));
      byte[] sizeBuf = new byte[4];
      ByteUtils.putUnsigned32(sizeBuf, 0, sound.getJunkSize());
      out.write(sizeBuf);
      int size = sound.getJunkSize();
      if (size >= WATERMARK.length)
      {
         out.write(WATERMARK);
         size -= WATERMARK.length;
      }
      out.write(new byte[size]);
   }

   /**
    * Writes the samples of a region through a WaveOutputStream, applying the
    * given volume control, in blocks of 256 samples.
    */
   private void saveDataToTargetFormat(OutputStream out, Region region, VolumeControl volumeControl) throws Exception
   {
		// Write to intermediate buffer (write() works on that).
      byte[] buf = new byte[1024];
      // 1024 bytes hold 256 samples at the 4 bytes per sample this method assumes, so each pass
      // requests 256 samples and writes nrWritten*4 bytes.
      WaveOutputStream waveOut = new WaveOutputStream();
      waveOut.setOutput(buf);
      waveOut.setRegion(region);
      waveOut.setVolumeControl(volumeControl);
      int sampleNr = 0;
      int toDo = (int) region.getNrSamples();
      int doNow = buf.length / 4;
      while (toDo > 0)
      {
         int nrWritten = waveOut.write(sampleNr, doNow);
         toDo -= doNow;
         sampleNr += nrWritten;
         out.write(buf, 0, nrWritten * 4);
      }

   }

   /**
    * Copies the region's bytes straight from the wave contents without conversion, behind a
    * 44-byte header in the wave's own format.
    */
   public void save(File file, Region region) throws DaoException
   {
      FileOutputStream out = null;
      try
      {
         out = new FileOutputStream(file);
         out.write(toBytes("RIFF"));
         WaveFormat format = region.getWave().getFormat();
         long chunkSize = region.getNrSamples() * format.nrChannels * format.bitsPerSample / 8;
         byte[] sizeBuf = new byte[4];
         // The RIFF size counts "WAVE" (4), the fmt chunk (8 + 16) and the data header (8) plus
         // the data; 1000 stereo 16-bit samples give 4000 + 36 = 4036.
         ByteUtils.putUnsigned32(sizeBuf, 0, 4 + 8 + 16 + 8 + chunkSize);
         out.write(sizeBuf); // RIFF size
         out.write(toBytes("WAVE"));

         saveFormat(out, format);

         out.write(toBytes("data"));
         ByteUtils.putUnsigned32(sizeBuf, 0, chunkSize);
         out.write(sizeBuf);

         long firstByte = region.getWave().sampleNrToIndex(region.getBeginSample());
         long nrBytes = region.getWave().sampleNrToIndex(region.getNrSamples());
         out.write(region.getWave().getContents(), (int) firstByte, (int) nrBytes);

         out.close();
      }
      catch (Exception e)
      {
         throw new DaoException("Cannot save " + file.getName(), e);
      }
      finally
      {
         FileUtils.close(out);
      }
   }

   /**
    * Saves a region as a RIFF/WAV file using {@link WaveFormat#DEFAULT_WAVEFORMAT}.
    * @param file File to save to.
    * @param region Region to save.
    * @throws DaoException If I/O error.
    */
	public void saveToDefaultFormat(File file, Region region) throws DaoException
	{
      OutputStream out = null;
      try
      {
         out = new BufferedOutputStream(new FileOutputStream(file), 65536);
         out.write(toBytes("RIFF"));
         WaveFormat format = WaveFormat.DEFAULT_WAVEFORMAT;
         long chunkSize = region.getNrSamples() * format.nrChannels * format.bitsPerSample / 8;
         byte[] sizeBuf = new byte[4];
         ByteUtils.putUnsigned32(sizeBuf, 0, 4 + 8 + 16 + 8 + chunkSize);
         out.write(sizeBuf); // RIFF size
         out.write(toBytes("WAVE"));

         saveFormat(out, format);

         VolumeControl volumeControl = new VolumeControl();
         volumeControl.setOption(VolumeControl.Options.LEAVE_AS_IS);
         out.write(toBytes("data"));
         ByteUtils.putUnsigned32(sizeBuf, 0, region.getNrSamples() * format.nrChannels * format.bitsPerSample / 8);
         out.write(sizeBuf);
         saveDataToTargetFormat(out, region, volumeControl);

      }
      catch (Exception e)
      {
         throw new DaoException("Cannot save " + file.getName(), e);
      }
      finally
      {
			FileUtils.close(out);
      }
   }

    /**
    * Saves a wave file with the RIFF/WAVE format, and also a DSound in the homebrewed dsnd chunk format.
    * @param file File to save to.
    * @param sound DSound to save.
    * @throws DaoException If I/O error.
    */
	public void save(File file, DSound sound) throws DaoException
	{
      VolumeControl volumeControl = new VolumeControl();
      volumeControl.setOption(VolumeControl.Options.LEAVE_AS_IS);
      save(file, sound, volumeControl);
	}

	/**
	 * The same volume control object is applied to every zone.
	 */
	public void save(File file, DSound sound, VolumeControl volumeControl) throws DaoException
	{
      List<VolumeControl> volumeControls = new ArrayList<VolumeControl>();
      for	(int i=0; i<sound.getZones().size(); i++)
         volumeControls.add(volumeControl);
		save(file, sound, volumeControls);
	}

    /**
    * Saves a wave file with the RIFF/WAVE format, and also a DSound in the homebrewed dsnd chunk format.
    * @param file File to save to.
    * @param sound DSound to save.
    * @param volumeControls Volume control for each zone.
    * @throws DaoException If I/O error.
    */
	public void save(File file, DSound sound, List<VolumeControl> volumeControls) throws DaoException
	{
      OutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(file),65536);
			out.write(toBytes("RIFF"));
			WaveFormat format = sound.getWave().getFormat();
			long chunkSize = sound.getDsndChunkSize() + sound.getJunkSize() + sound.getSampleSizeOnFile();
			byte[] sizeBuf = new byte[4];
			ByteUtils.putUnsigned32(sizeBuf, 0, 4 + 4 + 8 + chunkSize + 36);
			out.write(sizeBuf); // RIFF size
			out.write(toBytes("WAVE"));

			// Chunk order matters: saveDsnd fills in the layer offsets, and the data loop below
			// must write the layers in the same zone and layer order.
			saveDsnd(out, sound);
			saveJunk(out, sound);
			saveFormat(out, WaveFormat.DEFAULT_WAVEFORMAT);

			out.write(toBytes("data"));
			ByteUtils.putUnsigned32(sizeBuf, 0, sound.getSampleSizeOnFile());
			out.write(sizeBuf);

			for	(int nZone=0; nZone<sound.getZones().size(); nZone++)
			{
				DZone zone = sound.getZones().get(nZone);
				for (DLayer layer : zone.getLayers())
				{
               Region region = layer.getRegion();
               saveDataToTargetFormat(out, region, volumeControls.get(nZone));
               long used = region.getNrSamples() * 4;
               long allocated = layer.getSampleSizeOnFile();
               // Pads each layer with zeros to its allocated size, a multiple of 8192 bytes; 3000
               // samples use 12000 bytes, are allocated 16384, and are padded with 4384.
               if (used < allocated)
                  out.write(new byte[(int) (allocated - used)]);
            }
			}
		}
      catch (Exception e)
      {
         throw new DaoException("Cannot save " + file.getName(), e);
      }
      finally
      {
			FileUtils.close(out);
      }
	}

}
