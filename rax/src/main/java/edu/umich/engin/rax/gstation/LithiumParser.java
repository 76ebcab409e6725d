package edu.umich.engin.rax.gstation;

/**
 * The Lithium parser takes data in and puts out Lithium frames
 * 
 * At some point it might make sense to rewrite this and factor out
 * a lot of how this works with kissparser.
 * 
 */
public class LithiumParser 
{
	byte last_byte_received = 0;
	int message_index = 0;
	int message_start_index = 0;
	byte current_port = 0;
	static final byte KISS_FEND	 =      (byte)0xc0;
	static final byte KISS_FESC	 =       (byte)0xdb;
	static final byte KISS_TFEND = (byte)0xdc;
	static final byte KISS_TFESC = (byte)0xdd;
	
	static final byte SYNC_CHAR0 = (byte)'H';
	static final byte SYNC_CHAR1 = (byte)'e';
	static final byte I_MESSAGE_TYPE = (byte)0x10;
	
	static final byte TRANSMIT_DATA = (byte)0x03;
	
	/**
	 * Returns the count unchanged, so LI data reaches listeners exactly as it was read.
	 */
	public int parse(byte[] in_bytes, int num_valid_bytes)
	{
		
		
		return num_valid_bytes;
	}
	
	public byte getCurrentPort()
	{
		return current_port;
	}
	
	static public byte[] encode(byte[] in_data)
	{
		// Frame layout: 2 sync bytes, type, command, 2 length bytes, 2 header checksum bytes, the
		// payload, then 2 payload checksum bytes, so a 5-byte payload gives 15 bytes.
		int outdata_length = 4+6+in_data.length;   // Make room for header and footer
		
		byte[] out_data = new byte[outdata_length];
		
		out_data[0] = SYNC_CHAR0;
		out_data[1] = SYNC_CHAR1;
		out_data[2] = I_MESSAGE_TYPE;
		out_data[3] = TRANSMIT_DATA;
		out_data[4] = (byte)0;
		// Only the low byte of the length is written and byte 4 is always zero, so a payload over
		// 255 bytes gets a wrong length.
		out_data[5] = (byte)in_data.length;
		out_data[6] = 0; out_data[7]=0;
		
		// Checksums
		for (int i=0;i<4;i++) {
			out_data[6] += out_data[i+2];
			out_data[7] += out_data[6];
		}
		
		// Data
		for (int i=0;i<in_data.length;i++)
			out_data[8+i] = in_data[i];
		
		// Checksum on data
		out_data[in_data.length+8]=0; out_data[in_data.length+9]=0;
		// The payload checksum starts at byte 2, so it also covers the header and its checksum
		// bytes, not just the data.
		for (int i=2;i<in_data.length+8;i++) {
			out_data[in_data.length+8]+=out_data[i];
			out_data[in_data.length+9]+=out_data[in_data.length+8];
		}
		
		
		return out_data;
	}
}
