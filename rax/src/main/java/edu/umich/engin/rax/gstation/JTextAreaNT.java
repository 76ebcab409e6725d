package edu.umich.engin.rax.gstation;

import java.awt.KeyboardFocusManager;

import javax.swing.JTextArea;

/**
 * A text area that takes no tab: Tab and Shift-Tab move the focus, as in a text field.
 */
public class JTextAreaNT extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public JTextAreaNT() {
		// Null drops the text area's own traversal keys, so the inherited ones, Tab and Shift-Tab,
		// apply instead.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}
}
