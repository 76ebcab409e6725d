/*
 * Swing panel that shows the packet history in a scrolling black list, with an optional logo on
 * the right. The constructor's model reads the static packet vector, so that vector must be set
 * before the list is measured or drawn. Each call to update replaces the list and its scroll pane.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.rapevent.RapEvent;
import edu.umich.engin.rax.librap.rapevent.RapListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class PktListView extends JPanel implements RapListener
{
	JList list;
	JScrollPane scrollpane = new JScrollPane();
	
	public PktListView(String logoFile) 
	{
		super(new BorderLayout());
		
		list = new JList(new PktListModel());
		
		list.setBackground(Color.gray);

		scrollpane = new JScrollPane(list);

		int pref_height=110;
		scrollpane.setPreferredSize(new Dimension(600, pref_height));
		
		list.setBackground(Color.BLACK);
		list.setForeground(Color.WHITE);
		list.setSelectionBackground(Color.DARK_GRAY);
		list.setSelectionForeground(Color.WHITE);
		
		add(scrollpane,BorderLayout.CENTER);

		Image img = null;
		// If the file cannot be read, img stays null and the panel goes without a logo.
		try {
			img = ImageIO.read(new File(logoFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		if (img != null) {
			// Scales the logo to the list's 110-pixel height and keeps its aspect ratio, so a
			// 400x200 logo becomes 220x110.
			Image resizedImage = img.getScaledInstance(
					(int)(img.getWidth(this)*((double)pref_height/img.getHeight(this))),pref_height, Image.SCALE_SMOOTH
					);
			JLabel logoLabel = new JLabel(new ImageIcon(resizedImage));
			add(logoLabel,BorderLayout.EAST);
		}
		
		setVisible(true);
	}

	public void RapPacketReceived(RapEvent e) {
		System.out.println("Got a new rap packet");
	}
	
	public void update(ListSelectionListener ground){
		// The new list shows the shared packet vector, and selecting the latest packet with
		// scrolling turned on brings it into view.
		list = new JList(PktListModel.getPackets());
		list.addListSelectionListener(ground);
		list.setSelectedValue(PktListModel.getLatestPacket(), true);
		list.setBackground(Color.BLACK);
		list.setForeground(Color.WHITE);
		remove(scrollpane);
		scrollpane = new JScrollPane(list);
		scrollpane.setPreferredSize(new Dimension(600, 110));
		
		scrollpane.getVerticalScrollBar().getMaximum();
		// Setting the maximum and the value to Integer.MAX_VALUE moves the scroll bar to its
		// bottom, because the scroll bar's model keeps the value within its range.
		scrollpane.getVerticalScrollBar().setMaximum(Integer.MAX_VALUE);
		scrollpane.getVerticalScrollBar().setValue(Integer.MAX_VALUE);
		
		// With no constraint given, BorderLayout places the pane in the center, where the old pane
		// was.
		add(scrollpane);
	}
	
	/**
	 * Both selection setters act on the list that update installed most recently.
	 */
	public void setSelectedValue(Object anObject, Boolean shouldScroll){
		list.setSelectedValue(anObject, shouldScroll);
	}
	
	public void setSelectedindex(int i){
		list.setSelectedIndex(i);
	}
}
