/*
 * Builds a Swing GroupLayout from a table of components, aligning them column by column
 * horizontally and row by row vertically. The cells come either from rows queued with
 * addLabeledComponent and addRow, or from a grid sized with setDimension and then filled with
 * setComponent. setGroupLayout uses the grid when one exists and otherwise builds the grid from
 * the queued rows. Empty cells are left out of both groups.
 */
package se.welratro.ui;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

public class GroupLayoutUtils {
    /**
     * Indexed [column][row]. It stays null until setDimension or the first setGroupLayout, which
     * fills it from rows, so rows added after that call no longer affect a layout.
     */
    Component[][] grid;
    List<Component[]> rows = new LinkedList<Component[]>();

    public void addLabeledComponent(String label, Component component) {
        Component[] row = new Component[2];
        row[0] = new JLabel(label);
        row[1] = component;
        rows.add(row);
    }

    public void addRow(Component[] row) {
        rows.add(row);
    }

    public void setDimension(int nrColumns, int nrRows) {
        grid = new Component[nrColumns][nrRows];
    }

    /**
     * Column and row must lie inside the size given to setDimension, which has to be called first.
     */
    public void setComponent(int column, int row, Component component) {
        grid[column][row] = component;
    }

    public void setGroupLayout(GroupLayout layout) {
        // If setDimension hasn't been called, build the grid from the added rows
        if (grid == null) {
            setGroupLayoutUsingLabels(layout);
        } else {
            setGroupLayoutUsingGrid(layout);
        }
    }

    private void setGroupLayoutUsingLabels(GroupLayout layout) {
        // Calculate columns
        int columns = 0;
        for (Component[] row : rows) {
            if (row.length > columns) {
                columns = row.length;
            }
        }
        // The widest row sets the column count, and shorter rows leave null cells at their end.
        // For example, two label rows plus one three-component row give a 3 by 3 grid whose first
        // two rows have no third cell.
        grid = new Component[columns][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Component[] row = rows.get(i);
            for (int column = 0; column < row.length; column++) {
                grid[column][i] = row[column];
            }
        }
        setGroupLayoutUsingGrid(layout);
    }

    private void setGroupLayoutUsingGrid(GroupLayout layout) {
        GroupLayout.SequentialGroup horizontalGroup = layout
                .createSequentialGroup();
        for (int colNr = 0; colNr < grid.length; colNr++) {
            GroupLayout.ParallelGroup columnGroup = layout
                    .createParallelGroup(GroupLayout.Alignment.LEADING);
            for (int rowNr = 0; rowNr < grid[colNr].length; rowNr++) {
                Component component = grid[colNr][rowNr];
                if (component != null) {
                    columnGroup.addComponent(component);
                }
            }
            horizontalGroup.addGroup(columnGroup);
        }

        GroupLayout.SequentialGroup verticalGroup = layout
                .createSequentialGroup();
        // BASELINE alignment lines up a label's text with the text of the component beside it.
        for (int rowNr = 0; rowNr < grid[0].length; rowNr++) {
            GroupLayout.ParallelGroup rowGroup = layout
                    .createParallelGroup(GroupLayout.Alignment.BASELINE);
            for (int colNr = 0; colNr < grid.length; colNr++) {
                Component component = grid[colNr][rowNr];
                if (component != null) {
                    rowGroup.addComponent(component);
                }
            }
            verticalGroup.addGroup(rowGroup);
        }

        layout.setHorizontalGroup(horizontalGroup);
        layout.setVerticalGroup(verticalGroup);

    }

}
