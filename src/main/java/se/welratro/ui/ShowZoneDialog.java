/*
 * Shows a modal dialog listing every layer of one zone in a read-only table. A status bar below
 * the table gives the zone's file size, its longest sample and its longest initial silence. The
 * constructor only stores the zone and takes the sound and sample player from the DSoundControl.
 * open() then fills the table model through updateModel and updateLayer before it builds and shows
 * the window. Selecting a row plays that layer, so row numbers must match the order of the zone's
 * layer list.
 */
package se.welratro.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import se.welratro.domain.DLayer;
import se.welratro.domain.DSound;
import se.welratro.domain.DZone;
import se.welratro.session.DSoundControl;
import se.welratro.session.SamplePlayer;

/**
 * Shows info for all layers in a zone
 */
@SuppressWarnings("unused")
public class ShowZoneDialog extends JDialog {
	/**
	 * Header order must match the row indexes written in updateLayer.
	 */
	private static String[] zoneColumns = {"Layer", "Size", "Length", "Initial silence", "Velocity", "Max volume"};
	private Frame frame;
	private DSoundControl dsndControl;
	private DSound dsnd;
	private DZone zone;
	private SamplePlayer player;
	MyTableModel tableModel = new MyTableModel();

	public ShowZoneDialog(Frame frame, DSoundControl dsndControl, DZone zone) {
		super(frame, "Zone " + zone.getZoneNr() + " " + zone.getName(), true);
		this.frame = frame;
		this.dsndControl = dsndControl;
		this.dsnd = dsndControl.getDsnd();
		this.player = dsndControl.getSamplePlayer();
		this.zone = zone;
	}

	/**
	 * The model is filled before the JTable is built, because the table asks the model for its row
	 * count and data. setVisible on a modal dialog blocks until the dialog is closed.
	 */
	public void open() {
		updateModel();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
        JTable table = new JTable(tableModel);
        table.setPreferredScrollableViewportSize(new Dimension(600, 480));
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        RowListener listener = new RowListener();
        // The listener keeps the table so it can read the selected row when an event arrives.
        listener.table = table;
        table.getSelectionModel().addListSelectionListener(listener);

        //Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);
		StatusBar status = new StatusBar();
		String fileStr = "Zone's file size: " + UIUtils.fileSizeStr(zone.getSampleSizeOnFile());
		long longestSample = 0;
		long maxSilence = 0;
		// Finds the largest sample size and the largest initial silence over all layers.
		for (DLayer layer : zone.getLayers()) {
			long sampleSize = layer.getSampleSizeOnFile();
			if (sampleSize > longestSample)
				longestSample = sampleSize;
			long silence = dsndControl.getInitialSilenceInSamples(layer.getRegion());
			if (silence > maxSilence)
				maxSilence = silence;
		}
		// 44100 * 4 = 176400 / sec
		long millis = longestSample * 10 / 1764;
		long seconds = millis / 1000;
		long tenths = (millis % 1000)/100;
		fileStr += ", longest sample: " + seconds + "." + tenths + " secs";
		String silenceStr = "";
		if (maxSilence > 0)
			silenceStr = String.format(", max initial silence: %1.1f msec", maxSilence/44.1);
		status.setText(fileStr + silenceStr);
		panel.add(status, BorderLayout.SOUTH);
		this.add(panel);
		this.pack();
		this.setLocationRelativeTo(frame);
		setVisible(true);
	}

	public void free() {
		dsnd = null;
		zone = null;
	}

	/**
	 * Fills one row in zoneColumns order. row[0] holds the zero-based layer index as an Integer.
	 */
	private void updateLayer(int rowNr, DLayer layer, Object[] row) {
		row[0] = rowNr;
		row[1] = UIUtils.fileSizeStr(layer.getSampleSizeOnFile());
		long millis = layer.getSampleSizeOnFile() * 10 / 1764;
		long seconds = millis / 1000;
		long tenths = (millis % 1000)/100;
		String len = "" + seconds + "." + tenths + " secs";
		row[2] = len;
		row[3] = "-";
		long s = dsndControl.getInitialSilenceInSamples(layer.getRegion());
		String strSilence = String.format("%1.1f ms", s/44.1);
		// A silence of 2 samples or fewer keeps the "-" placeholder. For example, 441 samples
		// shows as "10.0 ms".
		if (s > 2)
			row[3] = strSilence;
		row[4] = layer.getVelocityAsInMapFile();
		row[5] = layer.getRegion().max16BitVolume();
	}

	/**
	 * Builds a fresh array sized to the layer count, filled in list order, and swaps it into the
	 * model. No table-changed event is fired.
	 */
	private void updateModel() {
		Object[][] data = new Object[zone.getLayers().size()][zoneColumns.length];
		int rowNr = 0;
		for (DLayer layer : zone.getLayers()) {
			updateLayer(rowNr, layer, data[rowNr]);
			rowNr++;
		}
		tableModel.data = data;
	}

	private class RowListener implements ListSelectionListener {
		JTable table;
		public void valueChanged(ListSelectionEvent e) {
	        // Skips intermediate events while a selection is still changing, so each settled
	        // selection plays once.
	        if (e.getValueIsAdjusting()) {
	            return;
	        }
	        int row = table.getSelectedRow();
	        // getSelectedRow gives -1 when the selection is cleared.
	        if (row < 0)
		        return;
	        player.playSample(dsnd, zone, zone.getLayers().get(row));
		}
	}

	/**
	 * Serves the array set by updateModel. getColumnClass takes each column's type from the value
	 * in row 0.
	 */
	class MyTableModel extends AbstractTableModel {
		private String[] columnNames = zoneColumns;
        private Object[][] data;

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /*
         * JTable uses this method to determine the default renderer/editor for
         * each cell.
         */
        @SuppressWarnings("rawtypes")
		public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
	}
}
