package edu.umich.engin.rax.gstation;

import java.awt.BorderLayout;

import javax.swing.JFrame;

//GroundProtoView.java

/** 
 * GroundProtoView is responsible for displaying the pieces of the Ground JFrame
 */
public class GroundProtoView extends JFrame {
	
	/**
	 * Constructs the necessary panels for the Ground JFrame and displays them
	 * @param pktView - the packet list panel is passed in the constructor so that Ground can link the RapListeners to its panel as well
	 */
	public GroundProtoView(PktListView pktView){
		// The packet list panel is placed at the bottom; a Swing component has one parent, so
		// adding it here detaches it from any other frame.
		super("PktView");
		
		setLayout(new BorderLayout());
		
		add(pktView, BorderLayout.SOUTH);
		
		//Show the result
		pack();
		this.setVisible(true);
	}
}
