/*
 * Holds one application-specific response kind: its name, numeric tag, data-type label and the
 * ResponseView that shows its text. AppSpecificView fills in the view and routes packets here by
 * tag.
 */
package edu.umich.engin.rax.gstation;

import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AppSpecificObject
{
	private String name;
	private int tag;
	private String data_type;
	public ResponseView associated_listview;
	
	/** Get **/
	public String getName()
	{
		return name;
	}
	public int getTag()
	{
		return tag;
	}
	public String getDataType()
	{
		return data_type;
	}
	
	/** Set **/
	public void setName(String in_str)
	{
		name = in_str;
	}
	public void setTag(int in_int)
	{
		tag = in_int;
	}
	public void setDataType(String in_str)
	{
		data_type = in_str;
	}
	
	/**
	 * Needs associated_listview set first. Appends the text, then scrolls both the text area and
	 * the scroll bar to the bottom so the newest text stays visible.
	 */
	public void displayResponse(String in_str) {
		JTextArea ta = associated_listview.getTextArea();
		JScrollPane scrollpane = associated_listview.scrollpane;
		ta.append(in_str);
		ta.scrollRectToVisible(new Rectangle(0, ta.getHeight()-2, 1, 1));
		scrollpane.getVerticalScrollBar().setValue(scrollpane.getVerticalScrollBar().getMaximum());
	}
}
