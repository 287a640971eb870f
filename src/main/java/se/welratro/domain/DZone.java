/*
 * Holds a numbered, named zone's velocity layers, which addLayer keeps in descending velocity
 * order with unique velocities. It answers lookups for the layer that serves a velocity, the
 * zone's total sample bytes on file, and its loudest 16-bit volume, which is cached until
 * setLayers or addLayer changes the list.
 */
package se.welratro.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Zone in a DSound, holding layers sorted by descending velocity. */
public class DZone
{
	private String name;
   private int zoneNr;
   private List<DLayer> layers;
   /**
    * -1 means not yet computed. Changing the layers resets it.
    */
   private int cachedMax16BitVolume = -1;

   public List<DLayer> getLayers()
   {
      return layers;
   }

   public void setLayers(List<DLayer> layers)
   {
      this.layers = layers;
      cachedMax16BitVolume = -1;
   }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

   public int getZoneNr()
   {
      return zoneNr;
   }

   public void setZoneNr(int zoneNr)
   {
      this.zoneNr = zoneNr;
   }

   public void addLayer(DLayer layer)
   {
      if (layers == null)
         layers = new ArrayList<DLayer>(100);
      layers.add(layer);
      // DLayer.compareTo orders by descending velocity, so the loudest layer comes first.
      Collections.sort(layers);
      this.guaranteeUniqueVelocities();
      cachedMax16BitVolume = -1;
   }

   public long getSampleSizeOnFile()
   {
      long size = 0;
      for (DLayer layer : layers)
         size += layer.getSampleSizeOnFile();
      return size;
   }

   /**
    * Returns the lowest-velocity layer whose velocity is still at least the given one; for layers
    * 512, 300 and 100, velocity 200 gives the 300 layer, and a velocity above 512 gives null.
    */
   public DLayer getLayerAtVelocity(int velocity)
   {
      DLayer lastLayer = null;
      for (DLayer layer : layers)
         if (layer.getVelocity() < velocity)
            break;
         else
            lastLayer = layer;
      return lastLayer;
   }

   /** Makes velocities strictly descending and drops layers whose velocity
    * falls below zero. */
   public void guaranteeUniqueVelocities()
   {
      // Walks forward and lowers only later layers; for 512, 512, 400 the result is 512, 511, 400.
      // Layers pushed below zero can only be at the end, so trimming from the tail removes them
      // all.
      for (int i = 1; i < layers.size(); i++)
      {
         DLayer prev = layers.get(i - 1);
         DLayer curr = layers.get(i);
         if (curr.getVelocity() >= prev.getVelocity())
            curr.setVelocity(prev.getVelocity() - 1);
      }
      while (layers.size() > 0
            && layers.get(layers.size() - 1).getVelocity() < 0)
         layers.remove(layers.size() - 1);
   }

   public int max16BitVolume()
   {
      if (cachedMax16BitVolume >= 0)
         return cachedMax16BitVolume;
      int max = 0;
      for (DLayer layer : layers)
      {
         int volume = layer.getRegion().max16BitVolume();
         if (volume > max)
            max = volume;
      }
      cachedMax16BitVolume = max;
      return max;
   }

   public void free()
   {
      for (DLayer layer : layers)
         layer.free();
      layers = null;
   }
}
