/*
 * Holds the text tokens exchanged with the server. RaxClient sends each token followed by its
 * arguments, and its readMessage reads each reply up to a NUL character.
 */
package edu.umich.engin.rax.libcom;

public class Messages {
	public static String SEND_TELEMETRY = "CLIENT_TRANSMIT_TELEMETRY_SESSION" ;
	public static String SEND_RAWDATA = "CLIENT_TRANSMIT_RAWDATA_SESSION" ;
	public static String SEND_MISSING_FILEPARTS = "SEND_MISSING_FILEPARTS" ;
	public static String PERMIT_SESSION = "SERVER_PERMITS_SESSION" ;
	public static String INVALID_CLIENT = "invalid username/password" ;
	public static String SERVER_ACK = "SERVER_ACK" ;
	public static String UPLINK_REQUEST = "SERVER_REQUEST_UPLINK_SESSION" ;
	public static String MISSING_FILEPARTS_LIST = "MISSING_FILEPARTS_LIST" ;
}
