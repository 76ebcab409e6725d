package edu.umich.engin.rax.libcom;

/* This acts as a communications device between the libcom and whatever uses libcom
 *
 */
public interface UplinkListener {
	
	/* Signals that uplink data is ready.
	 */
	public void dataReady();
}
