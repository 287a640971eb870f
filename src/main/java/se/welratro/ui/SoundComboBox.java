/*
 * Fills a combo box with the names from PadInfos.getPadInfos() in array order, so the selected
 * index maps back to the matching PadInfo.
 */
package se.welratro.ui;

import javax.swing.JComboBox;

import se.welratro.viewModel.PadInfo;
import se.welratro.viewModel.PadInfos;

/**
 * A combo box with all available sounds
 */
public class SoundComboBox extends JComboBox<String> {

	public SoundComboBox() {
		for (PadInfo pad : PadInfos.getPadInfos()) {
			this.addItem(pad.getName());
		}
	}

	public PadInfo getSelectedPad() {
		return PadInfos.getPadInfos()[getSelectedIndex()];
	}
}
