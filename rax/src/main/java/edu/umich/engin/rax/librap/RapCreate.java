/*
 * Builds one outgoing packet into a RadioPacket that is reused on every buildRAP call, filling the
 * header fields, both checksums and the tag in that order.
 */
package edu.umich.engin.rax.librap;

import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class RapCreate {
    private RadioPacket rap;    
	
	public RapCreate () {
		rap = new RadioPacket();
	}
	public RadioPacket getRap() {
		return rap;
	}
	/**
	 * Returns the total packet length, or an error code if it would not fit the 16-bit length
	 * field.
	 */
	public int buildRAP (byte[] data,int data_length,byte flag) throws SignatureException,NoSuchAlgorithmException {
		byte[] checksum= new byte[2];
		byte[] header = new byte[9];
		
		// Check to make sure that the length of an rap is not longer than 65535 bytes
	    int rap_length = data_length+Librap.RAP_HEAD_LENGTH+Librap.RAP_FOOT_LENGTH;
		if( rap_length > 65535 )
			return Librap.RAX_ERROR_PACKET_TOO_BIG;
		
		rap.sync_0 = Librap.START_SYNC_0;
		rap.sync_1 = Librap.START_SYNC_1;    
		
		rap.pid = Librap.PID_1;
		rap.pid|= (Librap.PID_0<<8);
		rap.sid = Librap.getSid();
		rap.length=rap_length;
		rap.flag=flag;
		
		// Header must be created and then used for the checksum
		
		header[0]=Librap.START_SYNC_0;
	    header[1]=Librap.START_SYNC_1;
	    header[2]=Librap.PID_1;
	    header[3]=Librap.PID_0;
	    header[4]=Librap.SID_1;
	    header[5]=Librap.SID_0;
	    header[6]=flag;
	    byte lena[] = Librap.intToByteArray(rap_length);
	    header[7]=lena[3];
	    header[8]=lena[2];
		// The header checksum covers the first 9 header bytes, that is, everything before the
		// checksum itself.
		checksum=Librap.calculate_checksum(header,0,9);
		rap.chkh_0=checksum[0];
		rap.chkh_1=checksum[1];
	    
		// The caller's array is stored by reference, so changing it afterwards changes the
		// packet's payload and invalidates its checksum and tag.
		rap.data=data;
		checksum = Librap.calculate_checksum(rap.data,0,data_length);
	    rap.chkd_0=checksum[0];
	    rap.chkd_1=checksum[1];
	    rap.index=0;
	    // The tag is computed last because it covers both checksums.
	    rap.calculate_hmac();
	    
	    return rap_length;
	}

}
