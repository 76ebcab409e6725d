/*
 * Unwraps KISS frames from a byte stream and builds KISS frames for sending. parse takes chunks in
 * order and keeps its escape, position and buffer state between calls, so one parser must see one
 * stream. A frame is handed out when its closing FEND arrives, and with the source filter on, only
 * if bytes 9 to 14 match the set source id. encode keeps no state and wraps a whole payload in one
 * frame.
 */
package edu.umich.engin.rax.gstation;

import java.io.File;
import java.util.Arrays;

// Decodes KISS framed byte streams and encodes data into KISS frames
public class KissParser {
	byte last_byte_received = 0x00;
	/**
	 * Counts unescaped frame bytes since the last FEND; index 1 is the port byte.
	 */
	int message_index = 0;
	int message_start_index = 0;
	byte current_port = 0;
	byte[] source_id = new byte[6];
	byte[] parsed_source_id = new byte[6];
	boolean source_filter = false;
	boolean valid_message = false;
	/**
	 * Holds the frame being read; a frame with more than 1000 bytes past the start index is
	 * dropped at its closing FEND.
	 */
	byte[] parsed_byte_array = new byte[1000];
	/**
	 * Copy of the last completed frame, so reading the next frame does not change what
	 * getParsedByteArray returns.
	 */
	byte[] filtered_byte_array = new byte[1000];
	int num_packet_bytes = 0;
	boolean frame_overflow = false;

	static final byte KISS_FEND = (byte)0xC0;
	static final byte KISS_FESC = (byte)0xDB;
	static final byte KISS_TFEND = (byte)0xDC;
	static final byte KISS_TFESC = (byte)0xDD;
	
	public KissParser(int message_start_index, boolean do_source_filter) {
	    this.message_start_index = message_start_index;
	    File inStream = new File("in_stream.txt");
	    inStream.delete();
	    File outStream = new File("out_stream.txt");
	    outStream.delete();
	    source_filter = do_source_filter;
	}

	public void setSourceFilter(byte[] in_source_id) {
	    System.arraycopy(in_source_id, 0, source_id, 0, 6);
	}

	/**
	 * Returns the length of the last frame closed in this call, or 0 if none closed; a frame split
	 * across calls is finished in the later call.
	 */
	public int parse(byte[] in_bytes, int num_valid_bytes) {
	    int num_ret_filter_bytes = 0;

	    for (int i = 0; i < num_valid_bytes; i++) {
	        byte cur_byte = in_bytes[i];
	        byte cur_byte_temp = cur_byte;

	        if (cur_byte == KISS_FEND) {
	            message_index = 0;
	            last_byte_received = cur_byte;
	            if (frame_overflow) {
	                // frame did not fit into the buffer; drop it
	                valid_message = false;
	                frame_overflow = false;
	            } else if ((source_filter && valid_message) || !source_filter && num_packet_bytes > 0) {
	                valid_message = false;
	                System.out.println("Got a valid message....");
	                num_ret_filter_bytes = num_packet_bytes;
	                System.arraycopy(parsed_byte_array, 0, filtered_byte_array, 0, num_packet_bytes);
	            }
	            num_packet_bytes = 0;
	        } else if (cur_byte == KISS_FESC) {
	            last_byte_received = cur_byte;
	        } else {
	            // The escape test uses the raw previous byte, so after FESC TFESC a following
	            // TFEND stays literal.
	            if (last_byte_received == KISS_FESC && cur_byte == KISS_TFEND) {
	                cur_byte = KISS_FEND;
	            } else if (last_byte_received == KISS_FESC && cur_byte == KISS_TFESC) {
	                cur_byte = KISS_FESC;
	            }
	            message_index++;
	            last_byte_received = cur_byte_temp;

	            if (message_index == 1) {
	                current_port = cur_byte;
	            }
	            if (message_index >= 9 && message_index <= 14) {
	                parsed_source_id[message_index-9] = cur_byte;
	            }
	            if (message_index == 14) {
	                // A match only sets valid_message; the next FEND clears it, so only frames
	                // whose source matched are reported.
	                if (source_filter && Arrays.equals(source_id, parsed_source_id)) {
	                    valid_message = true;
	                }
	            }
	            if (message_index >= message_start_index) {
	                if (num_packet_bytes < parsed_byte_array.length) {
	                    parsed_byte_array[num_packet_bytes++] = cur_byte;
	                } else {
	                    frame_overflow = true;
	                }
	            }
	        }
	    }

	    return num_ret_filter_bytes;
	}

	public byte[] getParsedByteArray() {
	    return filtered_byte_array;
	}

	public byte getCurrentPort() {
	    return current_port;
	}	

	public static byte[] encode(byte[] in_data, int tnc_port) {
	    int outdata_length = in_data.length;
	    // Adds two FEND delimiters and the port byte; each FEND or FESC in the data adds one more
	    // byte. Example: {0x01, 0xC0} on port 1 gives 6 bytes: C0 00 01 DB DC C0.
	    outdata_length += 2;
	    outdata_length += 1;
	    for (int i = 0; i < in_data.length; i++) {
	        if (in_data[i] == KISS_FEND || in_data[i] == KISS_FESC) {
	            outdata_length++;
	        }
	    }
	    byte[] out_data = new byte[outdata_length]; 
	    out_data[0] = KISS_FEND;
	    // Ports count from 1 and go in the high nibble, so port 2 gives 0x10.
	    out_data[1] = (byte)((tnc_port-1)<<4);

	    int outdata_index = 2;
	    for (int i = 0; i < in_data.length; i++) {
	        if (in_data[i] == KISS_FEND) {
	            out_data[outdata_index++] = KISS_FESC;
	            out_data[outdata_index++] = KISS_TFEND;
	        } else if (in_data[i] == KISS_FESC) {
	            out_data[outdata_index++] = KISS_FESC;
	            out_data[outdata_index++] = KISS_TFESC;
	        } else {
	            out_data[outdata_index++] = in_data[i];
	        }
	    }
	    out_data[outdata_length-1] = KISS_FEND;

	    return out_data;
	}

}
