/*
 * A JPanel subclass that adds only a serialization id, with no fields or drawing.
 */
package edu.umich.engin.rax.gstation;

import javax.swing.JPanel;

/*
 * A BeaconObject graphically displayed
 */
public class BeaconObjectView extends JPanel {

	private static final long serialVersionUID = -6129353482530843079L;
	
}
