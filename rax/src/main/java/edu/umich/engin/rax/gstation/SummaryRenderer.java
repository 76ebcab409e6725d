/*
 * Renders each summary table cell from the BeaconObject held as its value. The column number picks
 * which field of the object becomes the text, and the object's status picks the text colour.
 */
package edu.umich.engin.rax.gstation;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SummaryRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		BeaconObject bo = (BeaconObject)value;
		switch (column) {
			case 0:
				setText(bo.getName());
			break;
			case 1:
				setText(bo.getValueAsText());
			break;
			case 2:
				setText(bo.getUnit());
			break;
		}
		// Any other status keeps the foreground colour set by the superclass call above.
		switch (bo.getStatus()) {
			case BeaconObject.STATUS_NOMINAL: setForeground(Color.GREEN); break;
			case BeaconObject.STATUS_CAUTION: setForeground(Color.YELLOW); break;
			case BeaconObject.STATUS_WARNING: setForeground(Color.RED);     break;
		}
		return c;
	}
}
