/*
 * Holds one radio packet's fields and turns them into wire bytes: sync bytes, pid, sid, flag,
 * total length and header checksum, then the payload, the payload checksum and a 4-byte keyed
 * SHA-1 tag. The length field counts the whole packet, so every method that reads data takes
 * payload size as length minus header and footer lengths. getBytes lays the fields out at fixed
 * offsets, calculate_hmac replaces hmac with a freshly computed tag, and verify_hmac compares a
 * stored tag with that recomputation. RapCreate fills the public fields when sending, and
 * RapDecode fills them byte by byte when receiving.
 */
package edu.umich.engin.rax.librap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;

public class RadioPacket {
	public byte sync_0, sync_1,chkh_0,chkh_1,chkd_0,chkd_1;
	/**
	 * recv_state and index are the decoder's position; RapDecode advances them one byte at a time.
	 */
	public int pid,sid,recv_state,length,index;
	public byte flag;
	public byte[] data,hmac,headerBuffer;
	private Date time;
	/**
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}
	/**
	 * @param time the time to set
	 */
	public void setTime(Date time) {
		this.time = time;
	}
	public RadioPacket()
	{
		recv_state = 0; index=0;
		// The payload buffer is allocated at maximum size because the decoder writes payload bytes
		// before anything but the header is known.
		data = new byte[Librap.RAP_MAX_LENGTH];
		headerBuffer = new byte[Librap.RAP_HEAD_LENGTH];
		hmac = new byte[4];
	}
	
	
	public byte[] getBytes()
	{
		int dataLength = length-Librap.RAP_HEAD_LENGTH-Librap.RAP_FOOT_LENGTH;
		byte[] buffer = new byte[length];
		buffer[0]=sync_0;
		buffer[1]=sync_1;
		byte pida[] = Librap.intToByteArray(pid);
		// Only elements 3 and 2 of intToByteArray's result are written, in that order; the same
		// choice is used for sid, length and in calculate_hmac, so all of them must change
		// together.
		buffer[2]=pida[3];
		buffer[3]=pida[2];
	    byte sida[] = Librap.intToByteArray(sid);
	    buffer[4]=sida[3];
	    buffer[5]=sida[2];
	    buffer[6]=flag;
	    byte lena[] = Librap.intToByteArray(length);
	    buffer[7]=lena[3];
	    buffer[8]=lena[2];
	    buffer[9]=chkh_0;
	    buffer[10]=chkh_1;
	    // The payload starts at offset 11, right after the two header checksum bytes.
	    for( int i=0;i<dataLength;i++)
	    	buffer[i+11]=data[i];
	    buffer[11+dataLength]=chkd_0;
	    buffer[11+dataLength+1]=chkd_1;
	    for( int i=0;i<hmac.length;i++)
	    	buffer[11+dataLength+2+i]=hmac[i];
	    	
		return buffer;
	}

	public boolean verify_hmac()
	{
		// The received tag is saved first because calculate_hmac overwrites the hmac field; the
		// mask compares it as an unsigned 32-bit value.
		long hmac_received = Librap.byteArrayToInt(hmac,0) & 0xFFFFFFFFL;
		try {
			// After this call hmac holds the computed tag, so the received one is gone whether or
			// not they matched.
			calculate_hmac();
		} catch (SignatureException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		if( hmac_received == (Librap.byteArrayToInt(hmac,0)& 0xFFFFFFFFL))
			return true;
		else
			return false;
	}
	
    public void calculate_hmac() throws SignatureException,NoSuchAlgorithmException
    {
        // The key must be at most 64 bytes, or the XOR loop below indexes past the pads.
        byte[] keyBytes = Librap.HMAC_KEY_BYTES;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] opad = new byte[64];
        byte[] ipad = new byte[64];
        for(int j=0; j < 64; j++) {
           opad[j] = (byte) 0x5c;
           ipad[j] = (byte) 0x36;
        }
      // XOR the key into the leading bytes of both pads
        for(int i=0; i < keyBytes.length;i++){
           opad[i] = (byte) (opad[i] ^ keyBytes[i]);
           ipad[i] = (byte) (ipad[i] ^ keyBytes[i]);
        }
        md.reset();
        
        
        md.update(ipad);
        
        byte[] pidharr = Librap.intToByteArray(pid);
        byte[] pidt = {pidharr[3],pidharr[2]};
        byte[] sidharr = Librap.intToByteArray(sid);
        byte[] sidt = {sidharr[3],sidharr[2]};
        byte[] lengtharr = Librap.intToByteArray(length);
        byte[] lengtht = {lengtharr[3],lengtharr[2]};
        
        // Fields go into the inner hash in the same order and byte choice as getBytes, covering
        // everything except the tag itself.
        md.update(sync_0);
        md.update(sync_1);
        md.update(pidt);
        md.update(sidt);
        md.update(flag);
        md.update(lengtht);
        md.update(chkh_0);
        md.update(chkh_1);
        md.update(data,0,length-Librap.RAP_HEAD_LENGTH-Librap.RAP_FOOT_LENGTH);
        md.update(chkd_0);
        md.update(chkd_1);
        byte[] rawHmac = md.digest();
        // A new array replaces hmac, so any reference kept to the old array does not see the new
        // tag.
        hmac = new byte[4];
        for( int i=0;i<4;i++)
        	hmac[i]=rawHmac[i];
        md.reset();
        md.update(opad);
        // The outer hash covers opad plus the four inner bytes in reverse order; the final tag is
        // the first four outer digest bytes, also reversed.
        byte[] mdt = {hmac[3],hmac[2],hmac[1],hmac[0]};
        md.update(mdt);
       
        rawHmac = md.digest();
        int j = 0;
        for( int i=3;i>=0;i--) {
        	hmac[j] = rawHmac[i];
        	j++;
        }
    }
    public String toString() {
    	// time must be set before this is called, since nothing here gives it a value.
    	return time.toGMTString();
    }
    public String headerAsString() {
    	String out = new String();
    	out+="Header: ";
    	for( int i=0;i<Librap.RAP_HEAD_LENGTH;i++)
    		out+="0x"+Integer.toHexString(headerBuffer[i]&0xff)+" ";
    	return out;
    }
    public String dataAsString() {
    	String out = new String();
    	out+="Data: ";
    	for( int i=0;i<length-Librap.RAP_HEAD_LENGTH-Librap.RAP_FOOT_LENGTH;i++)
    		out+="0x"+Integer.toHexString(data[i]&0xff)+" ";
    	return out;
    }
}
