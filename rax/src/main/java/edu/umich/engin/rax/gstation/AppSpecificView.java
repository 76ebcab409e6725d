/*
 * Shows one titled black panel per configured object, each holding its own ResponseView, stacked
 * in a one-column grid. The constructor links each object to its view and indexes it by tag.
 * processResponse then finds the object by the packet's flag byte and appends a timestamped block,
 * rendered as text or hex by the object's data type.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RadioPacket;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class AppSpecificView extends JPanel implements TableModelListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by tag. A later object with a duplicate tag replaces the earlier one here, though the
	 * earlier object's panel is still shown.
	 */
	TreeMap<Integer, AppSpecificObject> asObjects;
	Vector<JPanel> panels = new Vector<JPanel>();
	
	public AppSpecificView (Vector<AppSpecificObject> inObjects)
	{
		asObjects = new TreeMap<Integer, AppSpecificObject>();
		for(AppSpecificObject O: inObjects) {
			JPanel pan = new JPanel();
			panels.add(pan);
			pan.setName( O.getName() );
			TitledBorder title = BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(
							EtchedBorder.RAISED, new Color(255,255,255), new Color(200,255,255)),
							O.getName(),
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION,
							new Font(null, Font.PLAIN, 12),
							new Color(255,255,255));
			pan.setBorder(title);
			pan.setBackground( new Color( 0, 0, 0 ) );

			ResponseView sp = new ResponseView();
			pan.add(sp);
			O.associated_listview = sp;
			asObjects.put(O.getTag(),O);
		}
		for(JPanel p : panels) {
			this.add(p);
		}
		// One row per object, so each panel gets an equal share of the height.
		this.setLayout(new GridLayout(inObjects.size(),1));
	}
	public void update() {
		for(JPanel p : panels) {
			p.repaint();
		}
	}
	@Override
	public void tableChanged(TableModelEvent e)
	{
	}
	
	public void processResponse(RadioPacket in_rap, Date in_date) {
		byte flag = in_rap.flag;
		byte[] response_data = in_rap.data;
		// payload size without packet header and trailer
		int data_size = Math.max(0, Math.min(in_rap.length - Librap.RAP_HEAD_LENGTH - Librap.RAP_FOOT_LENGTH, response_data.length));
		String response_data_string = new String(response_data, 0, data_size);
		// The flag byte is widened with its sign, so flags 0x80 and above look up negative tags.
		// Flags with no matching object are silently dropped.
		AppSpecificObject ao = asObjects.get((int)flag);
		if (ao == null) {
			return;
		}
		ao.associated_listview.getTextArea();
		
		// Data types other than these two labels produce no output.
		if ("String".equals(ao.getDataType())) {
			ao.displayResponse((new StringBuilder())
																.append("----").append(in_date.toString()).append("----\n")
																.append(response_data_string).append("\n")
																.append("\n")
																.toString());
		}
		else if ("Hex String".equals(ao.getDataType())) {
			ao.displayResponse((new StringBuilder())
																.append("----").append(in_date.toString()).append("----\n")
																.append(getHex(response_data, data_size)).append("\n")
																.append("\n")
																.toString());
		}
	}
	private static String getHex(byte[] raw, int data_size) {
		String result = "";
		for (int i=0;i<data_size;i++) {
		    result += "0x";
		    // Adding 0x100 forces three hex digits, and dropping the first leaves a zero-padded
		    // pair: 0x0A becomes 10a, then 0a.
		    result += Integer.toString( ( raw[i] & 0xff ) + 0x100, 16).substring( 1 );
		    result += " ";
		}
		return result;
	}
}
