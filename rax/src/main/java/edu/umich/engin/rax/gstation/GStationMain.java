/*
 * Starts the ground station. It first builds a test RAP to check the runtime's crypto support,
 * then registers a shutdown hook that closes the Ground instance. It then loads config.props,
 * applies the system look and feel, and constructs Ground with fixed configuration file names and
 * the client.satname property.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.RapCreate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Simple class to instantiate the Ground class.
 */

public class GStationMain {

    /**
     * Static so the shutdown hook can reach it; it stays null until construction finishes, which
     * the hook checks.
     */
    private static Ground g;

    public static void main(String[] args) {
    	// Build a test RAP to verify the JRE supports the required crypto
    	RapCreate rc = new RapCreate();
    	try {
    		rc.buildRAP(new byte[]{1, 2, 3}, 3, (byte) 0);
    	} catch (SignatureException e1) {
    		e1.printStackTrace();
    		System.out.println("There is a problem with your JRE.");
    	} catch (NoSuchAlgorithmException e1) {
    		e1.printStackTrace();
    		System.out.println("There is a problem with your JRE.");
    	}
    	// Also runs on the System.exit call below, and does nothing there because g is still null.
    	Runtime.getRuntime().addShutdownHook(new Thread() {
    		@Override
    		public void run() {
    			if (GStationMain.g != null) {
    				GStationMain.g.close();
    			}
    		}
    	});
    	// All these names are resolved against the working directory.
    	final String telemetry_xml = "telemetry_types.xml", command_xml = "commands.xml", app_specific_xml = "app_specific_types.xml",
    			satellite_xml = "satellites.xml", props_file="config.props", gui_logo_file="header_logo.gif";
    	Properties props = new Properties();
    	try {
    		FileInputStream propInputStream = new FileInputStream(props_file);
    		props.load(propInputStream);
    		propInputStream.close();
    	} catch (FileNotFoundException e) {
    		System.out.println("Error: could not read " + props_file);
    		e.printStackTrace();
    		System.exit(-1);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(GStationMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        

        // getProperty returns null if client.satname is absent from the props file.
        g = new Ground(props, telemetry_xml, command_xml, app_specific_xml,  satellite_xml, gui_logo_file, props.getProperty("client.satname"));
    }
}
