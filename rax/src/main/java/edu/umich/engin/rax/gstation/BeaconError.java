package edu.umich.engin.rax.gstation;

/**
 * This is the error exception for Beacon items
 */

public class BeaconError extends Exception {
	/**
	 * Carries the message explaining why a beacon value could not be read.
	 */
	private static final long serialVersionUID = 2101532497386730582L;

	public BeaconError(String string) {
		super(string);
	}
}
