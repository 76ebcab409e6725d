/*
 * Builds a grid of titled black panels, one for each panel name found among the beacon objects
 * flagged for the summary, and fills each panel with a table of its objects. The datas and panels
 * TreeMaps are keyed by the same names, so panels are added in sorted name order. update()
 * repaints every panel so that its table redraws.
 */
package edu.umich.engin.rax.gstation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class SummaryView extends JPanel implements TableModelListener {

	private static final long serialVersionUID = 1L;
	TreeMap<String,JPanel> panels = new TreeMap<String,JPanel>();

	public SummaryView() {
		TreeMap<String,ArrayList<BeaconObject>> datas = new TreeMap<String,ArrayList<BeaconObject>>();
		for (BeaconObject O: PktListModel.getBeaconObjects()) {
			if (O.getSummary()) {
				if (!this.panels.containsKey(O.getSummaryPanel())) {
					datas.put(O.getSummaryPanel(),new ArrayList<BeaconObject>());
					JPanel pan = new JPanel();
					pan.setName(O.getSummaryPanel());
					TitledBorder title = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, new Color(255, 255, 255), new Color(200, 255, 255)), O.getSummaryPanel(), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(null, Font.PLAIN, 12), new Color(255, 255, 255));
					pan.setBorder(title);
					pan.setBackground(new Color(0,0,0));
					this.panels.put(O.getSummaryPanel(),pan);
				}
				datas.get(O.getSummaryPanel()).add(O);
			}
		}
		for (JPanel p: this.panels.values()) {
			this.add(p);
		}
		// Uses two rows. When the row count is nonzero, GridLayout works out the columns from the
		// number of components, so five panels give three columns.
		this.setLayout(new GridLayout(2,(int)Math.ceil(this.panels.size()/2)));
		for (ArrayList<BeaconObject> list: datas.values()) {
			BeaconObject data[] = new BeaconObject[list.size()];
			int row = 0;
			for (BeaconObject O: list) {
				if (O.getSummary()) {
					data[row++] = O;
				}
			}
			SummaryTableModel sm = new SummaryTableModel(data);
			sm.addTableModelListener(this);
			JTable jt = new JTable(sm);
			// JTable uses this renderer only for columns whose model class is BeaconObject.
			jt.setDefaultRenderer(BeaconObject.class,new SummaryRenderer());
			jt.getColumnModel().getColumn(0).setPreferredWidth(jt.getColumnModel().getColumn(0).getPreferredWidth() + 40);
			jt.getColumnModel().getColumn(2).setPreferredWidth(jt.getColumnModel().getColumn(2).getPreferredWidth() - 15);
			jt.getColumnModel().getColumn(1).setPreferredWidth(jt.getColumnModel().getColumn(1).getPreferredWidth() - 20);
			jt.setBackground(Color.BLACK);
			jt.setForeground(Color.GREEN);
			jt.setGridColor(Color.white);
			jt.setRowSelectionAllowed(false);
			jt.setShowGrid(true);
			jt.setFocusable(false);
			// Each list gets its first object as soon as it is created, so it is never empty and
			// get(0) gives its panel name.
			JPanel container = this.panels.get(list.get(0).getSummaryPanel());
			container.setLayout(new BorderLayout());
			// The header is added by hand because the table is not inside a JScrollPane, which
			// would otherwise place the header.
			container.add(jt.getTableHeader(),BorderLayout.PAGE_START);
			container.add(jt,BorderLayout.CENTER);
		}
	}
	public void update() {
		for (JPanel p: this.panels.values()) {
			p.repaint();
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
	}
}
