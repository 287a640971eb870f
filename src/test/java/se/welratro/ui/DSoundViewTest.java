/*
 * Opens a DSoundView on a control that already holds a sound, plays a layer, then clears the view
 * with setDsnd(null); the test passes if none of these calls throws.
 */
package se.welratro.ui;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import se.welratro.TestSounds;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.session.DSoundControl;

public class DSoundViewTest {

	@Test
	public void showsAndPlaysTheSoundTheControlAlreadyHolds() {
		DSoundControl control = new DSoundControl();
		DSound sound = TestSounds.sound();
		control.setDsnd(sound);
		DSoundView view = new DSoundView(new JPanel(), control);

		view.open();

		DZone head = sound.getZones().get(0);
		control.getSamplePlayer().playSample(sound, head, head.getLayers().get(0));
		view.setDsnd(null);
	}
}
