package edu.umich.engin.rax.gstation;

import java.net.Socket;

/**
 * Data structure which holds the radio information fields
 * for one ground-station
 */

class RadioData {
	public String radio_name;
	public String radio_type;
	/**
	 * This field is never set by RadioComm.
	 */
	public int radio_index;
	public int radio_port;
	public String radio_address;	
	public Socket radio_socket;
	/**
	 * Used only by C2C radios; matched against the high nibble of the port byte.
	 */
	public byte downstream_id;
	/**
	 * TNC port given to KissParser.encode on send.
	 */
	public int tnc_port;
}
