/*
 * Builds and refreshes a Swing view of one sound's zones. setDsnd swaps the sound in the sample
 * player, creates one VelocityPanelListener per zone and calls fillPanel, which empties the panel
 * and rebuilds it. Each zone row shows an info panel, a volume slider and a velocity bar; clicking
 * the bar plays a layer, and releasing a slider writes a target volume to both the player and the
 * DSoundControl. Builders look up listeners by zone index, and open() must run first because every
 * update uses the panel it creates.
 */
package se.welratro.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.domain.VolumeControl;
import se.welratro.session.DSoundControl;
import se.welratro.session.SamplePlayer;

/**
 * Shows zones and samples of a .dsnd file
 */
public class DSoundView {

	private static Logger logger = Logger.getLogger("sp.ui");

	private DSoundControl dsndControl;
	private DSound dsnd;
	private File file; // .dsnd file name

	private JPanel parent;
	private JPanel panel; // the panel containing all fields

	private static String[] zonePanelColumns = { "Zone", "Name", "Nr layers",
			"Size", "Longest layer" };
	private JLabel totalSizeLabel = new JLabel();
	private JLabel pitchLabel = new JLabel();

	/**
	 * Cleared at the start of every fillPanel call; each slider built for a zone is appended here.
	 */
	private List<JSlider> volumeSliders = new ArrayList<JSlider>();

	private StatusBar statusBar;

	MyTableModel tableModel = new MyTableModel();
	/**
	 * One listener per zone of the current sound, in dsnd.getZones() order; fillPanel and the zone
	 * builders fetch entries by zone index and bind them to the widgets they create.
	 */
	private List<VelocityPanelListener> velocityPanelListeners = new ArrayList<VelocityPanelListener>();
	private SamplePlayer player;

	/**
	 * Height in pixels used both as the maximum height of a zone row and as the minimum height of
	 * its velocity bar.
	 */
	private static final int ZONE_VERT_SIZE = 50;

	/**
	 * Constructs the view for the sound of the given control, which open() shows
	 */
	public DSoundView(JPanel parent, DSoundControl dsndControl) {
		this.dsndControl = dsndControl;
		this.parent = parent;
		player = dsndControl.getSamplePlayer();
	}

	/**
	 * Creates and shows the GUI for this object
	 */
	public void open() {
		// Creates the panel that fillPanel later empties and refills; setDsnd at the end needs it
		// to exist.
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(totalSizeLabel);
		panel.add(pitchLabel);
		parent.add(panel);
		setDsnd(dsndControl.getDsnd());
	}

	public DSound getDsnd() {
		return dsnd;
	}

	public void setDsnd(DSound dsnd) {
		// Closes the previous sound in the player and frees it before the swap, and clears the
		// dsnd reference its listeners hold.
		if (this.dsnd != null) {
			player.close(this.dsnd);
			this.dsnd.free();

			for (VelocityPanelListener listener : velocityPanelListeners) {
				listener.dsnd = null;
			} 
		}
		velocityPanelListeners.clear();
		this.dsnd = dsnd;
		// Opens the new sound and pushes each zone's stored volume control to the player, adding
		// exactly one listener per zone so that listener index equals zone index.
		if (dsnd != null) {
			player.open(dsnd);
			for (DZone zone : dsnd.getZones()) {
				player.setVolumeControl(dsnd, zone, dsndControl.getVolumeControl(zone));
				VelocityPanelListener velocityPanelListener = new VelocityPanelListener();
				velocityPanelListeners.add(velocityPanelListener);
			}
		}
		fillPanel();
		panel.repaint();
	}

	public void updateDsnd() {
		logger.fine("updateDsnd");
		fillPanel();
		panel.repaint();
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	private void fillPanel() {
		panel.removeAll();
		volumeSliders.clear();
		statusBar = new StatusBar();
		if (dsnd != null) {
			JPanel tablePanel = new JPanel();
			// The file size in the status bar is the sum of sample data, the dsnd chunk and the
			// junk size.
			long size = dsnd.getSampleSizeOnFile() + dsnd.getDsndChunkSize()
					+ dsnd.getJunkSize();

			long samplesMaxInitialSilence = dsndControl
					.getMaxInitialSilenceInSamples();

			String maxSilenceInfo = "";
			// Silence is reported only above 8 samples and converted at 44.1 samples per
			// millisecond, so 441 samples shows as 10.0 ms.
			if (samplesMaxInitialSilence > 8) {
				maxSilenceInfo = String.format("   There is a layer with %1.1f ms initial silence", samplesMaxInitialSilence / 44.1);
			}
			statusBar.setText("File size: " + UIUtils.fileSizeStr(size)
					+ "  Tune: " + dsnd.getPitch() + ".0" + maxSilenceInfo);
			// Must run before the JTable is built, because the table reads the model's data array.
			updateTableModel();
			JTable table = new JTable(tableModel);
			table.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			// table setup
			table.setFillsViewportHeight(true);
			// one row can be selected at a time
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// create the selection listener
			RowListener rowListener = new RowListener();
			rowListener.table = table;
			table.getSelectionModel().addListSelectionListener(rowListener);
			JScrollPane zonesTableScrollPane = new JScrollPane(table);
			zonesTableScrollPane.setPreferredSize(new Dimension(parent
					.getWidth(), parent.getHeight() / 4));

			zonesTableScrollPane
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			zonesTableScrollPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			tablePanel.add(zonesTableScrollPane);

			JPanel zonesPanel = new JPanel();
			GroupLayout layout = new GroupLayout(zonesPanel);
			zonesPanel.setLayout(layout);
			layout.setAutoCreateGaps(true);
			layout.setAutoCreateContainerGaps(true);
			GroupLayoutUtils groupLayoutUtils = new GroupLayoutUtils();
			// Inside this loop the local variable panel is a VelocityPanel and shadows the view's
			// panel field; after the loop, panel refers to the field again.
			for (int zoneIndex = 0; zoneIndex < dsnd.getZones().size(); zoneIndex++) {
				DZone zone = dsnd.getZones().get(zoneIndex);
				VolumeControl volumeControl = dsndControl.getVolumeControl(zone);
				VelocityPanel panel = new VelocityPanel();
				panel.zone = zone;
				panel.setPreferredSize(new Dimension(200, 30));

				VelocityPanelListener velocityPanelListener = velocityPanelListeners
						.get(zoneIndex);
				velocityPanelListener.dsnd = dsnd;
				velocityPanelListener.zone = zone;
				velocityPanelListener.panel = panel;
				velocityPanelListener.volumeControl = volumeControl;
				panel
						.addMouseListener(velocityPanelListeners.get(zoneIndex));
				// The slider starts at the zone's highest 16-bit volume unless the stored control
				// already holds a target volume, which then takes precedence.
				int volume = zone.max16BitVolume();
				if (volumeControl.getOption() == VolumeControl.Options.TARGET_VOLUME) {
					volume = volumeControl.getTargetVolume();
				}
				JSlider slider = new JSlider(SwingConstants.HORIZONTAL, 0, 0x8001,
						volume);
				slider.addChangeListener(velocityPanelListeners.get(zoneIndex));
				
				slider.setMajorTickSpacing(4096);
				slider.setPaintTicks(true);
				
				// Marks the start value with a | label between Min at 0 and Max at 0x8000; keys
				// can collide, so at volume 0 the | entry replaces Min, and at 0x8000 the later
				// Max entry replaces |.
				Hashtable labelTable = new Hashtable();
				labelTable.put(new Integer( 0 ), new JLabel("Min") );
				labelTable.put(new Integer( volume ), new JLabel("|") );
				labelTable.put(new Integer( 0x8000 ), new JLabel("Max") );
				slider.setLabelTable( labelTable );

				slider.setPaintLabels(true);
				volumeSliders.add(slider);		
				slider.setPreferredSize(new Dimension(100, 20));
				groupLayoutUtils.addRow(new Component[] { new JLabel("Zone "
						+ zone.getZoneNr() + ", " + zone.getName()), slider, panel });
			}
			groupLayoutUtils.setGroupLayout(layout);

			JScrollPane zonePanelScroll = new JScrollPane(zonesPanel);
			zonePanelScroll.setPreferredSize(new Dimension(parent.getWidth(),
					3 * parent.getHeight() / 5));
			zonePanelScroll
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			JPanel zonePanelParent = new JPanel();
			zonePanelParent.add(zonePanelScroll);
			// The view's panel receives the box from createZonePanels in the BorderLayout centre,
			// with the status bar at the bottom.
			panel.add(createZonePanels());
			panel.add(statusBar, BorderLayout.SOUTH);
		} else {
			totalSizeLabel.setText("");
			pitchLabel.setText("");
		}
		panel.validate();
		panel.repaint();
	}

	/**
	 * Stacks one row per zone with a 1-pixel gap, then glue so that spare height collects below
	 * the rows, all inside a scroll pane.
	 */
	private Component createZonePanels() {
		Box box = Box.createVerticalBox();
		for (int zoneIndex = 0; zoneIndex < dsnd.getZones().size(); zoneIndex++) {
			DZone zone = dsnd.getZones().get(zoneIndex);
			box.add(createZonePanel(zone, zoneIndex));
			box.add(Box.createRigidArea(new Dimension(0, 1)));
		}
		box.add(Box.createVerticalGlue());
		box.add(new JLabel(""));
		JScrollPane pane = new JScrollPane(box);
		return pane;
	}

	private JPanel createZonePanel(DZone zone, int zoneIndex) {
		JPanel panel = new JPanel(new BorderLayout());
		// Caps the row height at ZONE_VERT_SIZE so the vertical box does not stretch rows to fill
		// the window, while the width cap of 10000 lets rows widen freely.
		panel.setMaximumSize(new Dimension(10000, ZONE_VERT_SIZE));
		panel.add(createVelocityPanel(zone, zoneIndex), BorderLayout.CENTER);
		panel.add(createZoneInfoPanel(zone, zoneIndex), BorderLayout.WEST);
		return panel;
	}

	private Box createZoneInfoPanel(DZone zone, int zoneIndex) {
		Box infoPanel = Box.createHorizontalBox();
		JPanel leftPanel = createZoneLeftPanel(zone, zoneIndex);
		JPanel volumeSliderPanel = createVolumeSliderPanel(zone, zoneIndex);
		infoPanel.add(leftPanel);
		infoPanel.add(volumeSliderPanel);
		return infoPanel;
	}

	/**
	 * Left part of a zone row: the bold zone number and name on top, file size and layer count
	 * below. A click opens the zone dialog through ZonePanelListener.
	 */
	private JPanel createZoneLeftPanel(DZone zone, int zoneIndex) {
		JPanel panel = new GradientPanel();
		panel.setLayout(new BorderLayout());
		panel.setPreferredSize(new Dimension(180, 50));
		final JLabel zoneLabel = new JLabel("Zone " + zone.getZoneNr() + ": "
				+ zone.getName());
		zoneLabel.setFont(new Font(zoneLabel.getFont().getName(), Font.BOLD,
				zoneLabel.getFont().getSize()));
		panel.add(zoneLabel, BorderLayout.NORTH);
		JLabel sizeLayersLabel = new JLabel(UIUtils.fileSizeStr(zone
				.getSampleSizeOnFile())
				+ ", " + zone.getLayers().size() + " layers");
		panel.add(sizeLayersLabel, BorderLayout.SOUTH);
		ZonePanelListener listener = new ZonePanelListener();
		listener.zone = zone;
		panel.addMouseListener(listener);
		return panel;
	}

	private JPanel createVolumeSliderPanel(DZone zone, int zoneIndex) {
		JPanel panel = new JPanel();
		// Shares the zone's listener with the velocity bar, so slider releases update that zone's
		// volume control.
		VelocityPanelListener listener = velocityPanelListeners.get(zoneIndex);
		VolumeControl volumeControl = dsndControl.getVolumeControl(zone);
		int volume = zone.max16BitVolume();
		if (volumeControl.getOption() == VolumeControl.Options.TARGET_VOLUME) {
			volume = volumeControl.getTargetVolume();
		}
		JSlider slider = new JSlider(SwingConstants.HORIZONTAL, 0, 0x8001,
				volume);
		slider.addChangeListener(listener);
		slider.setMajorTickSpacing(4096);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		volumeSliders.add(slider);
		panel.add(slider);
		return panel;
	}

	private JPanel createVelocityPanel(DZone zone, int zoneIndex) {
		VolumeControl volumeControl = dsndControl.getVolumeControl(zone);
		VelocityPanel panel = new VelocityPanel();
		panel.zone = zone;
		panel.setMinimumSize(new Dimension(200, ZONE_VERT_SIZE));
		// Rebinds the zone's listener to this panel, overwriting the binding made in fillPanel's
		// loop; mousePressed uses this panel's width to pick a layer.
		VelocityPanelListener listener = velocityPanelListeners.get(zoneIndex);
		listener.dsnd = dsnd;
		listener.zone = zone;
		listener.panel = panel;
		listener.volumeControl = volumeControl;
		panel.addMouseListener(listener);
		return panel;
	}

	private void updateInitialSilence() {
		long samplesMaxInitialSilence = dsndControl
				.getMaxInitialSilenceInSamples();
		double ms = samplesMaxInitialSilence / 44.1;
		String msStr = String.format("%1.1f", ms);
	}

	private void fillZoneData(DZone zone, Object[] zoneArr) {
		zoneArr[0] = "" + zone.getZoneNr();
		zoneArr[1] = zone.getName();
		zoneArr[2] = "" + zone.getLayers().size();
		long zoneSize = zone.getSampleSizeOnFile();
		zoneArr[3] = "" + UIUtils.fileSizeStr(zoneSize);
		long longestLayerSize = 0;
		for (DLayer layer : zone.getLayers()) {
			long size = layer.getSampleSizeOnFile();
			if (size > longestLayerSize)
				longestLayerSize = size;
		}
		// Converts the largest layer byte count to milliseconds at 44100*2*2 = 176400 bytes per
		// second, then truncates to whole seconds and tenths. For example, 441000 bytes gives 2500
		// ms, shown as 2.5 secs, and a zone without layers shows 0.0 secs.
		long ms = 1000 * longestLayerSize / (44100 * 2 * 2);
		int tenths = (int) ((ms % 1000) / 100);
		int secs = (int) (ms / 1000);
		zoneArr[4] = "" + secs + "." + tenths + " secs";
	}

	private void updateTableModel() {
		// Rows follow dsnd.getZones() order, which lets RowListener map a selected row straight
		// back to a zone index.
		Object zoneArr[][] = new Object[dsnd.getZones().size()][zonePanelColumns.length];
		int zoneIndex = 0;
		for (DZone zone : dsnd.getZones()) {
			fillZoneData(zone, zoneArr[zoneIndex]);
			zoneIndex++;
		}
		tableModel.data = zoneArr;
	}

	/**
	 * Listens for selection changes and pops up a ShowZoneDialog
	 * 
	 * 
	 */
	private class RowListener implements ListSelectionListener {
		JTable table;

		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			int row = table.getSelectedRow();
			System.out.println("row selected, row = " + row);
			// A row below 0 means nothing is selected; this also happens on the event fired by
			// clearSelection below.
			if (row < 0)
				return;
			ShowZoneDialog showZoneDialog = new ShowZoneDialog(JOptionPane
					.getFrameForComponent(parent), dsndControl, dsnd.getZones()
					.get(row));
			showZoneDialog.open();
			showZoneDialog.free();
			// Clearing the selection lets the same row be picked again to reopen its dialog.
			table.clearSelection();
		}
	}

	/**
	 * A table model that just reads the zone values from the array, not more
	 * 
	 * 
	 */
	class MyTableModel extends AbstractTableModel {
		private String[] columnNames = zonePanelColumns;
		private Object[][] data;

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		@Override
		public Class getColumnClass(int column) {
			// Reports the class of the value in row 0 of the column, so the model needs at least
			// one row whenever the table asks for column classes.
			return getValueAt(0, column).getClass();
		}
	}

	/**
	 * Listens for selections on the zone panel
	 * 
	 * 
	 */
	class ZonePanelListener extends MouseAdapter {
		DZone zone;

		/**
		 * Opens the zone dialog owned by the top-level container of the parent panel; the cast
		 * requires that root to be a JFrame.
		 */
		public void mouseClicked(MouseEvent e) {
			ShowZoneDialog showZoneDialog = new ShowZoneDialog(
					(JFrame) SwingUtilities.getRoot(parent), dsndControl, zone);
			showZoneDialog.open();
			showZoneDialog.free();
		}
	}

	/**
	 * Listener for changes on the velocity panel and the volume slider
	 * 
	 */
	class VelocityPanelListener implements MouseListener, ChangeListener {
		DSound dsnd;
		DZone zone;
		JPanel panel;
		VolumeControl volumeControl;

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		/**
		 * Maps the x position to a layer in reverse order. With 4 layers and width 200, x=30 gives
		 * 4*30/200=0 and layer 3, x=190 gives 3 and layer 0, and x equal to the width gives -1, so
		 * nothing plays.
		 */
		public void mousePressed(MouseEvent e) {
			int layerIndex = zone.getLayers().size() - (zone.getLayers().size()
					* e.getX() / panel.getWidth()) - 1;
			if (layerIndex < 0)
				return;
			player.playSample(dsnd, zone, zone.getLayers().get(
					layerIndex));
		}

		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			JSlider src = (JSlider) e.getSource();
			if (src.getValueIsAdjusting())
				return;
			int targetVolume = src.getValue();
			// Switches the zone to target-volume mode, recording the zone's peak and the chosen
			// target. It then applies the control to the player and stores it in DSoundControl so
			// that rebuilt sliders start from it.
			volumeControl.setOption(VolumeControl.Options.TARGET_VOLUME);
			volumeControl.setHighestVolume(zone.max16BitVolume());
			volumeControl.setTargetVolume(targetVolume);
			player.setVolumeControl(dsnd, zone, volumeControl);
			dsndControl.setVolumeControl(zone, volumeControl);
		}
	}

	/**
	 * Draws a velocity bar: a horizontal gradient from green through yellow to red, inset V_INSET
	 * pixels at top and bottom, with gray lines splitting it into one slot per layer.
	 */
	class VelocityPanel extends JPanel {
		public void paintComponent(Graphics paintGraphics) {
			super.paintComponent(paintGraphics);
			Graphics2D graphics = (Graphics2D) paintGraphics;
			Color red = new Color(0xcc0000);
			Color green = new Color(0x66ff00);
			Color yellow = new Color(0xffff66);
			float[] fracs = { 0.0f, 0.5f, 1.0f };
			graphics.setPaint(new LinearGradientPaint(0, 0,
					getWidth(), 0, fracs, new Color[] { green, yellow, red }));
			int width = getWidth();
			int height = height();
			graphics.fillRect(0, V_INSET, width, height - 2 * V_INSET);
			int layerCount = zone.getLayers().size();
			graphics.setColor(Color.gray);
			// The divider for layer k sits at k*width/layerCount, the same boundaries mousePressed
			// uses. For example, 3 layers on 300 pixels give lines at 100 and 200, and a single
			// layer draws none.
			for (int layer = 1; layer < layerCount; layer++) {
				int layerWidth = layer * width / layerCount;
				graphics.drawLine(layerWidth, V_INSET, layerWidth, height
						- V_INSET);
			}
		}

		public int height() {
			return getHeight();
		}

		DZone zone;
		private static final int V_INSET = 5;
	}

}
