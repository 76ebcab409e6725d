/*
 * Rebuilds a packet from a byte stream, taking one byte per call and keeping its state in
 * rap.recv_state. States 0 and 1 match the sync bytes, 2 collects the header, 3 the payload, 4 and
 * 5 the payload checksum, and 6 the tag. Each call returns an in-progress code, an error that
 * resets the machine to 0, or success after the fourth tag byte. The tag is stored but not checked
 * here; a caller can use verify_hmac on getRap's result.
 */
package edu.umich.engin.rax.librap;

public class RapDecode {
    private RadioPacket rap;
	public RadioPacket getRap() {
		return rap;
	}
	
	public RapDecode() {
		rap = new RadioPacket();
	}
	
	public int processRAPByte(byte rb) {
		byte[] checksum;
		switch(rap.recv_state) {
			case 0:
				// Waiting for sync_0
				if(rb == Librap.START_SYNC_0) {
					// A fresh packet starts on each sync_0, so getRap keeps returning the last
					// finished packet until a new sync begins.
					rap = new RadioPacket();
					rap.recv_state=1;
					rap.sync_0 = rb;
					rap.index++;
					rap.headerBuffer[0]=rb;
				}
				else { 
					rap.recv_state = 0;
					rap.index=0;
				};
				break;
			case 1:
				// Check sync_1
				if(rb == Librap.START_SYNC_1) {
					rap.recv_state=2;
					rap.sync_1 = rb;
					rap.index++;
					rap.headerBuffer[1]=rb;
				}
				else {
					rap.recv_state = 0; rap.index=0;
				};
				break;
			case 2:
				// Read rest of header into headerBuffer
				if(rap.index <= Librap.RAP_HEAD_LENGTH) {
					rap.recv_state = 2;
					rap.headerBuffer[rap.index] = rb;
					rap.index++;
				};
				// have read in the full header.  Now check the chksum (bytes 9 and 10)
				if(rap.index == Librap.RAP_HEAD_LENGTH) {		
					checksum = Librap.calculate_checksum(rap.headerBuffer,0,9);
					if ((checksum[0] == rap.headerBuffer[9]) 
							&& (checksum[1] == rap.headerBuffer[9+1])) {
						rap.recv_state=3;
						// pid, sid and length are read from offsets 2, 4 and 7, the positions
						// getBytes writes them to.
						rap.pid = Librap.byteArrayToShort(rap.headerBuffer,2);
						rap.sid = Librap.byteArrayToShort(rap.headerBuffer,4);
						rap.length = Librap.byteArrayToShort(rap.headerBuffer,7);
						rap.flag = rap.headerBuffer[6];
						// A packet with an empty payload skips state 3 and goes straight to the
						// payload checksum.
						if(rap.index == (rap.length-Librap.RAP_FOOT_LENGTH)) {
							rap.recv_state=4;
						};
						// keep the header checksum
						rap.chkh_0 = checksum[0];
						rap.chkh_1 = checksum[1];
						return Librap.RAP_HEADER_DECODED;
					}
					else {
						rap.recv_state=0;
						rap.index = 0;
						return Librap.ERROR_RAP_HEADER_CHECKSUM_FAILURE;
					}

				}
				else if (rap.index > Librap.RAP_HEAD_LENGTH) {
					rap.recv_state=0;
					return Librap.ERROR_RAP_HEADER_LENGTH;
				};
				break;
			case 3:
				if(rap.index <= (rap.length-Librap.RAP_FOOT_LENGTH)) {
					rap.recv_state = 3;
					// The payload position is the overall byte count minus the header length.
					rap.data[rap.index-Librap.RAP_HEAD_LENGTH] = rb;
					rap.index++;
				};
				if(rap.index == (rap.length-Librap.RAP_FOOT_LENGTH)) {
					rap.recv_state=4;
				};
				if(rap.index > (rap.length - 2)){
					rap.recv_state = 0;
					return Librap.ERROR_RAP_HEADER_LENGTH;
				};
				break;
			case 4:
					// The checksum bytes do not advance index; only the payload and tag states use
					// it.
					rap.chkd_0 = rb;
					rap.recv_state=5;
					break;
			case 5:
					rap.chkd_1 = rb;
					checksum = Librap.calculate_checksum(rap.data,0,rap.length-Librap.RAP_HEAD_LENGTH-Librap.RAP_FOOT_LENGTH);
					
					if ((checksum[0] == rap.chkd_0) && (checksum[1] == rap.chkd_1)) {
						rap.recv_state=6;
						// index is reset so it can count the four tag bytes in state 6.
						rap.index = 0;
						break;
					}
					else {
						rap.recv_state = 0;
						rap.index=0;
						return Librap.ERROR_RAP_PACKET_CHECKSUM_FAILURE;
					}
			case 6:
				rap.hmac[rap.index++] = rb;
				if(rap.index==4) {
					// Returning to state 0 makes the next byte a candidate sync_0 again.
					rap.recv_state=0;
					rap.index = 0;
					return Librap.RAP_DECODE_SUCCESS;
				}
				break;
			default:
				return Librap.ERROR_RAP_PACKET_STATE_CORRUPTED;				
		};
		return Librap.RAP_DECODE_IN_PROGRESS;
	}
}
