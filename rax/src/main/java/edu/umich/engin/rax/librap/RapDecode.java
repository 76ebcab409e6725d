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
				if(rb == (byte) 0xAB) {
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
				if(rb == (byte) 0xCD) {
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
				if(rap.index <= 11) {
					rap.recv_state = 2;
					rap.headerBuffer[rap.index] = rb;
					rap.index++;
				};
				// have read in the full header.  Now check the chksum (bytes 9 and 10)
				if(rap.index == 11) {		
					checksum = Librap.calculate_checksum(rap.headerBuffer,0,9);
					if ((checksum[0] == rap.headerBuffer[9]) 
							&& (checksum[1] == rap.headerBuffer[9+1])) {
						rap.recv_state=3;
						rap.pid = Librap.byteArrayToShort(rap.headerBuffer,2);
						rap.sid = Librap.byteArrayToShort(rap.headerBuffer,4);
						rap.length = Librap.byteArrayToShort(rap.headerBuffer,7);
						rap.flag = rap.headerBuffer[6];
						if(rap.index == (rap.length-6)) {
							rap.recv_state=4;
						};
						// keep the header checksum
						rap.chkh_0 = checksum[0];
						rap.chkh_1 = checksum[1];
						return 2;
					}
					else {
						rap.recv_state=0;
						rap.index = 0;
						return -3;
					}

				}
				else if (rap.index > 11) {
					rap.recv_state=0;
					return -2;
				};
				break;
			case 3:
				if(rap.index <= (rap.length-6)) {
					rap.recv_state = 3;
					rap.data[rap.index-11] = rb;
					rap.index++;
				};
				if(rap.index == (rap.length-6)) {
					rap.recv_state=4;
				};
				if(rap.index > (rap.length - 2)){
					rap.recv_state = 0;
					return -2;
				};
				break;
			case 4:
					rap.chkd_0 = rb;
					rap.recv_state=5;
					break;
			case 5:
					rap.chkd_1 = rb;
					checksum = Librap.calculate_checksum(rap.data,0,rap.length-11-6);
					
					if ((checksum[0] == rap.chkd_0) && (checksum[1] == rap.chkd_1)) {
						rap.recv_state=6;
						rap.index = 0;
						break;
					}
					else {
						rap.recv_state = 0;
						rap.index=0;
						return -5;
					}
			case 6:
				rap.hmac[rap.index++] = rb;
				if(rap.index==4) {
					rap.recv_state=0;
					rap.index = 0;
					return 1;
				}
				break;
			default:
				return -6;				
		};
		return 0;
	}
}
