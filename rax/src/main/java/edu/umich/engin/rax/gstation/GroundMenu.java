package edu.umich.engin.rax.gstation;

import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

//GroundMenu.java

/** 
 * GroundMenu is responsible for initializing the JMenu bar that is inserted into the JFrames
 * Data defined here is used for inserting JMenu items and setting Listeners
 * Whether or not a menuItem is visible when "limited access" or the client view is specified, is defined in GroundMenu
 */
public class GroundMenu {
	private static String[] fileItems = {"Open","Save","Exit"};
	private static boolean[] fileItemsRestricted = {true, true, false};
	private static String[] viewItems = {"Clear","Toggle Command View"};
	private static boolean[] viewItemsRestricted = {false, true};
	private static String[] serverItems = {"Send Today's Historic Data",
            "Send All Historic Data"};
	private static boolean[] serverItemsRestricted = {false, false};
	private static char[] fileShortcuts = {'O','S','E'};
	private static char[] viewShortcuts = {'C','V'};
	
	
	public static JMenuBar initMenus(ActionListener actioner, boolean limited_access){
		JMenuBar menuBar = new JMenuBar();

	    // File Menu Items
	    JMenu fileMenu = new JMenu("File");
	    
	    // View Menu Items
	    JMenu viewMenu = new JMenu("View");
	    
	    // Server Menu Items
	    JMenu serverMenu = new JMenu("Server");
	    JMenuItem item;
	    
	    // Initialize the File menu Items
	    for (int i = 0; i < fileItems.length; i++) {
	    	// Restricted entries are skipped when access is limited; each Restricted array must
	    	// match its items array in length and order.
	    	if(limited_access && fileItemsRestricted[i]){
	    		continue;
	    	}
	    	// Shortcut arrays are indexed with the same i, so they must be at least as long as the
	    	// item arrays.
	    	item = new JMenuItem(fileItems[i], fileShortcuts[i]);
	    	item.setAccelerator(KeyStroke.getKeyStroke(
		        fileShortcuts[i], Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
	    	item.addActionListener(actioner);
	    	fileMenu.add(item);
	    }
	    
	    // Initialize the View menu items
	    for (int i = 0; i < viewItems.length; i++) {
	    	if(limited_access && viewItemsRestricted[i]){
	    		continue;
	    	}
	    	item = new JMenuItem(viewItems[i]);
	    	// Each View item takes the same letter as its accelerator, with the platform menu
	    	// modifier.
	    	item.setAccelerator(KeyStroke.getKeyStroke(
		        viewShortcuts[i], Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
	    	item.addActionListener(actioner);
	    	viewMenu.add(item);
	    }
	    
	    // Initialize the Server Menu Objects
	    for (int i = 0; i < serverItems.length; i++) {
	    	if(limited_access && serverItemsRestricted[i]){
	    		continue;
	    	}
	    	// Server items have no accelerator or mnemonic.
	    	item = new JMenuItem(serverItems[i]);
	    	item.addActionListener(actioner);
	    	serverMenu.add(item);
	    }
	    
	    // Add all of the menu components to the MenuBar object
	    menuBar.add(fileMenu);
	    menuBar.add(viewMenu);
	    menuBar.add(serverMenu);
	    return menuBar;
	}
}
