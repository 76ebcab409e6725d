package edu.umich.engin.rax.librap;

/**
 * Contains constants for packet decoding.
 * This class describes the RAP protocol,
 * as decoded by a dumb CPU on a mote.
 * 
 *
 */
public class Librap {

	/** Should the HMAC be created by this instance of the running class? */
	public static final boolean CONSTRUCTS_HMAC = true;
	
	/** Should the receiving side of the RAP be checking the the HMAC value of the RAP packet
	 * against its own HMAC value? This will be used to detect
	 * tampered or corrupted RAPs which do not have a valid HMAC hash value. */
	public static final boolean VERIFIES_HMAC = false;
	public static final byte[] HMAC_KEY_BYTES = {};
	
	/** Should the receiving side of the RAP be checking the SessionID of the RAP packet
	 * against its SID value? This will be used to legitimize each packet received. */
	public static final boolean VERIFIES_SID = false;
	
	
	/**
	 * The packet type sits in the low bits and FLAGS_ACK_REQ in the high bit, so one flag byte can
	 * carry both, e.g. FLAGS_DAP | FLAGS_ACK_REQ is 0x81.
	 */
	public static final byte FLAGS_TAP =					( byte )0b00000000;
	public static final byte FLAGS_DAP =					( byte )0b00000001;
	public static final byte FLAGS_CAP =					( byte )0b00000010;
	public static final byte FLAGS_BEACON =					( byte )0b00000011;
	public static final byte FLAGS_ACK_REQ =				( byte )0b10000000;
	public static final byte FLAGS_ACK =					( byte )0b00000101;
	public static final byte FLAGS_MCUBED_SEQUENTIAL_CAP =	( byte )0b00000110;
	
	/**
	 * Both bytes at -1 make getSid return 0xFFFF until setSid is called.
	 */
	static byte SID_0 = -1;
	static byte SID_1 = -1;
	static byte PID_0 = 0;
	static byte PID_1 = 0;
	
	/**
	 * Keeps only the low 16 bits, high byte first: 0x1234 gives PID_0 0x12 and PID_1 0x34.
	 */
	public static void setPid(int pid) {
		PID_0 = (byte)((pid & 0xFF00) >>> 8);
		PID_1 = (byte)(pid & 0x00FF);
	}
	
	public static void setSid(int sid) {
		SID_0 = (byte)((sid & 0xFF00) >>> 8);
		SID_1 = (byte)(sid & 0x00FF);
	}
	
	public static int getSid() {
		// Masking undoes sign extension, so the result is 0 to 65535; e.g. SID_0 -1 and SID_1 2
		// give 0xFF02.
		return ((SID_0 & 0xFF) << 8) | (SID_1 & 0xFF);
	}
	
	public static boolean hasMatchingSid(int check) {
		if (check == getSid())
			return true;
		else
			return false;
	}
	
	/* Length of various packet fields. MUST BE CONSTANT between all implementors! */
	public static final int RAP_HEAD_LENGTH = 11;
	public static final int RAP_FOOT_LENGTH = 6; //checksum plus MAC
	/**
	 * 256*256 is 65536, one past the largest value the two length bytes can hold.
	 */
	static final int RAP_MAX_LENGTH = 256*256;
	static final int RAP_LENGTH_BYTES = 2;
	
	static final int TAP_HEAD_LENGTH = 7;
	static final int TAP_FOOT_LENGTH = 2; //checksum
	static final int TAP_MAX_LENGTH = 256*256;
	
	public static final int DAP_HEAD_LENGTH = 9;
	public static final int DAP_MAX_LENGTH = 256*256;
	
	public static final int CAP_HEAD_LENGTH = 11;
	public static final int CAP_FOOT_LENGTH = 2;
	public static final int CAP_MAX_LENGTH = 256*256;

	/* RAP constants */
	static final byte START_SYNC_0 = ( byte )0b10101011; // 0xAB;
	static final byte START_SYNC_1 = ( byte )0b11001101; // 0xCD;
	static final byte RAP_PID_UMICH_0 = ( byte )0b00000000; // 0x00;
	static final byte RAP_PID_UMICH_1 = ( byte )0b00000000; // 0x00;

	
	public static final int RAX_ERROR_PACKET_TOO_BIG = -1;
	public static final int ERROR_RAP_HEADER_LENGTH = -2;
	public static final int ERROR_RAP_HEADER_CHECKSUM_FAILURE = -3;
	public static final int ERROR_RAP_LENGTH_MISMATCH = -4;
	public static final int ERROR_RAP_PACKET_CHECKSUM_FAILURE = -5;
	public static final int ERROR_RAP_PACKET_STATE_CORRUPTED = -6;
	public static final int ERROR_PACKET_TOO_LONG_FOR_BUFFER = -7;
	public static final int ERROR_WRONG_SID = -15;
	


	static final int ERROR_TAP_CHECKSUM_FAILURE = -8;
	static final int ERROR_CAP_CHECKSUM_FAILURE = -9;
	static final int ERROR_DAP_CHECKSUM_FAILURE = -10;

	static final int ERROR_TAP_DATA_TOO_SHORT = -11;
	static final int ERROR_CAP_DATA_TOO_SHORT = -12;
	static final int ERROR_DAP_DATA_TOO_SHORT = -13;
	
	static final int ERROR_BAD_FILE = -14;

	public static final int RAP_DECODE_IN_PROGRESS = 0;
	public static final int RAP_DECODE_SUCCESS = 1;
	public static final int RAP_HEADER_DECODED = 2;


	/*
	 * Algorithm: Fletcher
	 * Method: 8 bits per byte, double byte addition.
	 * 21 iterations per modulo.
	 */
	static ChecksumHelper fletcher16( byte[] data, int offset, int len )
	{
		// Both sums start at 255, not 0, and every implementor must use the same start to agree.
		// With len 0 the loop is skipped and both bytes come out 255.
		int sum1 = 255, sum2 = 255;
		int tlen;

		while (len > 0)
		{
			/* if too much data at once, limit number of iterations between modulo calculations */
			tlen = ( len > 21 ? 21 : len );
			len -= tlen;
			do {
				sum1 += (data[offset++] & 0x000000FF);
				sum2 += sum1;
			} while (--tlen > 0);

			/* Calculate partial modulus */
			sum1 = (sum1 & 0x000000FF) + (sum1 >>> 8);
			sum2 = (sum2 & 0x000000FF) + (sum2 >>> 8);
		}

		// final reduction
		sum1 = (sum1 & 0x000000FF) + (sum1 >>> 8);
		sum2 = (sum2 & 0x000000FF) + (sum2 >>> 8);

		return new ChecksumHelper((byte)sum1, (byte)sum2);
	}

	static byte[] calculate_checksum( byte[] message, int offset, int length )
	{
		ChecksumHelper temp = fletcher16( message, offset, length );
		return new byte[] { temp.checkA, temp.checkB };
	}
	
	/**
	 * Utility method to return a 4-element array filled with the
	 * four bytes from the input number.
	 * 
	 * @param value The integer to create a byte array of.
	 * @return An array of four bytes.
	 */
	public static byte[] intToByteArray( int value )
	{
		// Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
		byte[] b = new byte[4];
		for( int i = 0; i < 4; i++ )
		{
		    int offset = (b.length - 1 - i) * 8;
		    b[i] = (byte)((value >>> offset) & 0xFF);
		}
		return b;
	}
	
	/**
	 * Utility method to return a 4-element array filled with the
	 * four bytes from the input number.
	 * 
	 * @param value The long integer to create a byte array of.
	 * @return An array of four bytes.
	 */
	public static byte[] longToByteArray( long value )
	{
		// Only the low 32 bits are kept, so 0x100000005L gives {0, 0, 0, 5}.
		byte[] b = new byte[4];
		for( int i = 0; i < 4; i++ )
		{
		    int offset = (b.length - 1 - i) * 8;
		    b[i] = (byte)((value >>> offset) & 0xFF);
		}
		return b;
	}


	
	/**
	 * Utility method to return a single integer filled with the
	 * four bytes from the input array.
	 * 
	 * @param b An array of at least four bytes to be turned into an int.
	 * @param offset The offset in 'b' to start converting to an int.
	 * @return The integer value of the four bytes.
	 */
	public static int byteArrayToInt( byte[] b, int offset )
	{
		int value = 0;
		// Little-endian, the byte at offset being least significant: {1, 2, 3, 4} gives
		// 0x04030201, the reverse of intToByteArray's order.
		for (int i = 3; i >= 0; i--)
		{
		    int shift = i * 8;
		    value += (b[i+offset] & 0x000000FF) << shift;
		}
		return value;		
	}
	
	/**
	 * Utility method to return a single short filled with the
	 * two bytes from the input array.
	 * 
	 * @param b An array of at least two bytes to be turned into an int.
	 * @param offset The offset in 'b' to start converting to an int.
	 * @return The unsigned 16-bit value of the two bytes.
	 */
	public static int byteArrayToShort( byte[] b, int offset )
	{
		// Little-endian: {0x34, 0x12} gives 0x1234. The final mask drops the sign extension of the
		// high byte, so 0xFF 0xFF gives 65535.
		return ((b[offset+1] << 8) | (b[offset] & 0x00FF)) & 0x0000FFFF;
	}
	


	/**
	 * Prints out the RAP and payload as-is to STDOUT.
	 * No error checking or verification is performed.
	 * 
	 * @param rap The radio packet to print out.
	 */
	public static void printRAP( RadioPacket rap )
	{
		int rap_length = rap.length;
		int data_length = rap_length - RAP_HEAD_LENGTH - RAP_FOOT_LENGTH;
		// Print the RAP header
		System.out.printf( "START_SYNC_0: 0x%02x\n", rap.sync_0 & 0xFF );
		System.out.printf( "START_SYNC_1: 0x%02x\n", rap.sync_1 & 0xFF );
		// pid and sid are 16-bit, so only the low two of the four bytes are printed.
		byte[] pid = intToByteArray( rap.pid );
		System.out.printf( "PID_0:        0x%02x\n", pid[2] & 0xFF );
		System.out.printf( "PID_1:        0x%02x\n", pid[3] & 0xFF );
		byte[] sid = intToByteArray( rap.sid );
		System.out.printf( "SID_0:        0x%02x\n", sid[2] & 0xFF );
		System.out.printf( "SID_1:        0x%02x\n", sid[3] & 0xFF );
		System.out.printf( "Flag:         0x%02x\n", rap.flag & 0xFF );
		System.out.printf( "Length:       0x%04x (%d)\n", rap_length & 0xFFFF, rap_length & 0xFFFF );
		System.out.printf( "Check sum 0   0x%02x\n", rap.chkh_0 & 0xFF );
		System.out.printf( "Check sum 1   0x%02x\n", rap.chkh_1 & 0xFF );
		System.out.printf( "Reprinting RAP contents as 4 byte integers\n\n" );
		System.out.printf( "Byte start pos , Value\n" ); 
		System.out.println();
		System.out.printf( "Check sum 0   0x%x\n", rap.chkd_0 & 0xFF );
		System.out.printf( "Check sum 1   0x%x\n", rap.chkd_1 & 0xFF );
		System.out.printf( "Final Footer   0x" );
		for (int i = 0; i<rap.hmac.length; i++)
		{
			System.out.printf( "%02x", rap.hmac[i] & 0xFF );
		}
		System.out.printf("\n");
	}


	/**
	 * Prints out the error in a friendly way to STDOUT.
	 * 
	 * @param err the error to print. See class constants for values.
	 */
	public static void printError( int err )
	{
		// Only these four codes have messages; every other code, including the TAP, CAP and DAP
		// errors, prints as unknown with its number.
		switch( err )
		{
		case ERROR_RAP_HEADER_CHECKSUM_FAILURE:          System.out.printf( "ERROR: header checksum failed.\n" );			break;
		case ERROR_RAP_LENGTH_MISMATCH:                  System.out.printf( "ERROR: length mismatch.\n" );										break;
		case ERROR_RAP_PACKET_CHECKSUM_FAILURE:          System.out.printf( "ERROR: RAP checksum failed.\n" );									break;
		case ERROR_WRONG_SID:                            System.out.printf( "ERROR: Non-matching SID\n" );										break;
		default:                                         System.out.printf( " Unknown error: %d\n", err );
		}
	}

}
