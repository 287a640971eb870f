/*
 * Checks that 32-bit samples are converted to 16 bits for playback. It also checks that a Region's
 * peak volume is measured over its current span after its begin sample is moved.
 */
package se.welratro.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import se.welratro.TestSounds;

public class WaveTest {

	@Test
	public void playsA32BitWaveAt16Bits() {
		WaveFormat format = new WaveFormat();
		format.bitsPerSample = 32;
		byte[] contents = new byte[8];
		// The expected results keep the high 16 bits: 0x40000000 gives 0x4000 = 16384, and
		// 0xe0000000 gives 0xe000, which is -8192 as signed 16-bit.
		ByteUtils.putUnsigned32(contents, 0, 0x40000000L);
		ByteUtils.putUnsigned32(contents, 4, 0xe0000000L);
		Wave wave = new Wave();
		wave.setFormat(format);
		wave.setContents(contents);
		VolumeControl leaveAsIs = new VolumeControl();
		// LEAVE_AS_IS keeps the volume control from changing the converted values.
		leaveAsIs.setOption(VolumeControl.Options.LEAVE_AS_IS);

		byte[] buffer = new byte[4];
		wave.fill16BitBuffer(buffer, 0, 0, 1, leaveAsIs);

		assertEquals(16384, ByteUtils.toSigned16(buffer, 0));
		assertEquals(-8192, ByteUtils.toSigned16(buffer, 2));
	}

	@Test
	public void measuresTheSpanARegionHasNow() {
		Region region = TestSounds.tone(300, 3000, 24000, 1).createRegionSpanningAll();
		assertEquals(24000, region.max16BitVolume());

		// The expected peak is recomputed over samples 2000 to 3299, the rest of the 300 silent
		// plus 3000 tone samples.
		region.changeBeginSample(2000);

		int loudest = 0;
		for (int i = 2000; i < 3300; i++) {
			loudest = Math.max(loudest, region.getWave().get16BitVolume(i));
		}
		assertEquals(loudest, region.max16BitVolume());
	}
}
