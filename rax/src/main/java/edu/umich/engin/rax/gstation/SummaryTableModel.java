package edu.umich.engin.rax.gstation;

import javax.swing.table.AbstractTableModel;

/**
 * Name, Value and Unit columns over beacon objects; every cell is the BeaconObject itself, so
 * SummaryRenderer picks the text for its column.
 */
public class SummaryTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private static final String[] columns = {"Name", "Value", "Unit"};
	/**
	 * Kept as passed in, not copied; one row per element.
	 */
	private BeaconObject[] data;

	public SummaryTableModel(BeaconObject[] data) {
		this.data = data;
	}
	public int getRowCount() {
		return data.length;
	}
	public int getColumnCount() {
		return columns.length;
	}
	public String getColumnName(int column) {
		return columns[column];
	}
	public Class<?> getColumnClass(int column) {
		// Every column reports BeaconObject, so one renderer registered for that class draws all
		// three.
		return BeaconObject.class;
	}
	public Object getValueAt(int row, int column) {
		return data[row];
	}
}
