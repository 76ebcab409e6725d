/*
 * Edits one command argument. It shows a label naming the argument and its type, a text field
 * prefilled from the current value, and two checkboxes for adding system time or offset time.
 * getArg reads these controls into a fresh CmdArg and leaves the one passed to the constructor
 * unchanged.
 */
package edu.umich.engin.rax.gstation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ArgPanel extends JPanel{
	private CmdArg arg;
    private JLabel argNameAndType;
    private JTextArea argValue;
	private JCheckBox systime_checkbox;
	private JCheckBox offsettime_checkbox;
    private JPanel offset_additions; 

    private static final long serialVersionUID = 1L;
    
    public ArgPanel (CmdArg arg)
    {
        super(new BorderLayout());
        this.arg = arg;
        
        argNameAndType = new JLabel("Enter " + arg.getArgName() + " as a " + arg.getArgType());
        argNameAndType.setForeground(Color.BLACK);
        
        argValue = new JTextAreaNT();
        
        systime_checkbox = new JCheckBox("+ System Time");
        offsettime_checkbox = new JCheckBox("+ Offset Time");
        
        // A null value leaves the field empty rather than showing the text null.
        if(arg.getArg() != null)
        	argValue.setText(arg.getArg().toString());
        
        offsettime_checkbox.setSelected(arg.getSetOffset());
        systime_checkbox.setSelected(arg.getSysOffset());
        
        argValue.setName(arg.getArgName());
        argValue.setBorder(BorderFactory.createEtchedBorder());
        
        add(argNameAndType, BorderLayout.WEST);
        add(argValue, BorderLayout.CENTER);
        
        offset_additions = new JPanel(new BorderLayout());
        
        offset_additions.add(systime_checkbox, BorderLayout.WEST);
        offset_additions.add(offsettime_checkbox, BorderLayout.EAST);
        add(offset_additions, BorderLayout.EAST);
        
    }
    
    public void setListener(ActionListener listener)
    {
    }
    
    /**
     * Only the exact text "String" is written into the field; any other input is ignored.
     */
    public void setText (String string)
    {
        if ( "String".equals(string) ) {
            argValue.setText(string);
        }
    }
    
    // builds a new CmdArg from the values currently entered in the panel
    public CmdArg getArg ()
    {
    	CmdArg ret = new CmdArg();
    	ret.setArgName(arg.getArgName());
    	ret.setArgType(arg.getArgType());
    	// The value comes back as raw field text, whatever type the label names.
    	ret.setArg(argValue.getText());
    	ret.setSetOffset(offsettime_checkbox.isSelected());
    	ret.setSysOffset(systime_checkbox.isSelected());
    	return ret;
    }
}
