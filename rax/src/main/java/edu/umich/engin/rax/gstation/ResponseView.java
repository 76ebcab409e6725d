package edu.umich.engin.rax.gstation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only black text panel with word wrap, set in a borderless 700x140 scroll pane on the
 * panel's west side; callers fill it through getTextArea.
 */
public class ResponseView extends JPanel {
	public ResponseView() {
		super(new BorderLayout());
	
		ta = new JTextArea();
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setEditable(false);
		
		ta.setBackground(Color.BLACK);
		ta.setForeground(Color.WHITE);
		
		scrollpane = new JScrollPane(ta);
		scrollpane.setPreferredSize(new Dimension(700, 140));
		scrollpane.setBorder(null);
		
		this.add(scrollpane, BorderLayout.WEST);
		setVisible(true);
	}
	
	public JTextArea getTextArea() {
		return ta;
	}
	

	JTextArea ta;
	/**
	 * The constructor replaces this first scroll pane, because field initializers run before the
	 * constructor body.
	 */
	JScrollPane scrollpane=new JScrollPane();
}
