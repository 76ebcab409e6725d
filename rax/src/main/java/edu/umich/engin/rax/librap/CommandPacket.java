package edu.umich.engin.rax.librap;

/**
 * This is the class for a command packet. A
 * CommandPacket is contained in a RadioPacket.
 * This class simply gets a byte[] from getArgs
 * and sets it with setArgs as well. When this class' 
 * data is set to the RadioPacket data fields a call to 
 * getBytes will return a byte array to be sent in the payload. 
 */

public class CommandPacket {
	// command packet fields
	private byte pid;
	private int length;
	private int refNum;
	private int execTime;
	private int command;
	private byte[] args;
	
	private byte chkd_0;
	private byte chkd_1;
	
	public byte getPid() {
		return pid;
	}

	public void setPid(byte pid) {
		this.pid = pid;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getRefNum() {
		return refNum;
	}

	public void setRefNum(int refNum) {
		this.refNum = refNum;
	}
	
	public int getExecTime() {
		return execTime;
	}

	public void setExecTime(int execTime) {
		this.execTime = execTime;
	}

	public int getCommand()	{
		return command;
	}
	
	public void setCommand(int command)	{
		this.command = command;
	}

	public byte[] getArgs() {
		return args;
	}
	
	public void setArgs(byte[] args) {
		this.args = args;
	}

	public void setCheck() {
		// The checksum covers everything except its own two trailing bytes. Set pid, length,
		// command and args first, because they all feed getBytes here.
		byte[] check = Librap.calculate_checksum(this.getBytes(), 0, this.length-2);
		this.chkd_0 = check[0];
		this.chkd_1 = check[1];
	}
	
	/** Call this method after all command packet fields are assigned.
	 * The return value is the formatted payload to be sent to the robot.
	 * @return Command packet byte array, with checksum appended. Ready to use.
	 */
	public byte[] getBytes() {
		// args must hold at least length minus header and footer bytes.
		int dataLength = length - Librap.CAP_HEAD_LENGTH - Librap.CAP_FOOT_LENGTH;
		byte[] ret = new byte[length];
		ret[0] = pid;
		byte[] len = Librap.intToByteArray(length);
		// Length, refNum and command take two bytes each and execTime takes four. Args start at
		// index 11, which must match CAP_HEAD_LENGTH used by capDecode.
		ret[1] = len[3];
		ret[2] = len[2];
		
		// This overwrites the stored refNum, so getRefNum returns the forced value after any
		// getBytes or setCheck call.
		if(pid == Librap.FLAGS_TAP && (command == 2 || command == 1)) {
			refNum = 28270;
		}
		
		byte[] ref = Librap.intToByteArray(refNum);
		ret[3] = ref[3];
		ret[4] = ref[2];
		byte[] time = Librap.longToByteArray(execTime);
		ret[5] = time[3];
		ret[6] = time[2];
		ret[7] = time[1];
		ret[8] = time[0];
		byte[] com = Librap.intToByteArray(command);
		ret[9] = com[3];
		ret[10] = com[2];
		for(int i = 0; i < dataLength; i++) {
			ret[11+i] = this.args[i];
		}
		// These are whatever setCheck last stored, or zero if it was never called.
		ret[11+dataLength] = chkd_0;
		ret[11+dataLength+1] = chkd_1;
		
		return ret;
	}
	
	/** Decoder for Command Packet payload
	 * No HMAC verification from RAP is done!! Override things as needed...
	 * @param inData the byte array containing Command Packet.
	 * @param offset the offset into udpPayload
	 * @return index of input buffer where this packet stopped
	 */
	public int capDecode(byte[] inData, int offset) {		
		// Returns the offset just past this packet, or an error constant.
		if (offset < 0 || inData.length - offset < Librap.CAP_HEAD_LENGTH)
			return Librap.ERROR_CAP_DATA_TOO_SHORT;
		int packetLength = Librap.byteArrayToShort( inData, offset + 1 );
		// The declared length must cover header and footer and fit in the remaining bytes.
		// Otherwise dataLength would be negative or the copy would read past the buffer.
		if (packetLength < Librap.CAP_HEAD_LENGTH + Librap.CAP_FOOT_LENGTH
				|| packetLength > inData.length - offset)
			return Librap.ERROR_CAP_DATA_TOO_SHORT;
		
		pid = inData[offset];
		length = packetLength;
		refNum = Librap.byteArrayToShort( inData, offset + 3 );
		execTime = Librap.byteArrayToInt( inData, offset + 5);
		command = Librap.byteArrayToShort( inData, offset + 9);
		
		int dataLength = length - Librap.CAP_HEAD_LENGTH - Librap.CAP_FOOT_LENGTH;
		// A large enough args array is reused, so bytes beyond dataLength may be left from an
		// earlier packet.
		if (args == null || args.length < dataLength)
			args = new byte[dataLength];
		for(int i = 0; i < dataLength; i++) {
			args[i] = inData[offset + Librap.CAP_HEAD_LENGTH + i];
		}
		chkd_0 = inData[offset+this.length-2];
		chkd_1 = inData[offset+this.length-1];
		// Verify checksums
		{
			// The checksum runs from offset over the header and args, leaving out the two stored
			// checksum bytes.
			byte[] check = Librap.calculate_checksum(inData, offset, length - Librap.CAP_FOOT_LENGTH);
			if ((chkd_0 == check[0]) && (chkd_1 == check[1]))
				return offset + length;
		}
		
		return Librap.ERROR_CAP_CHECKSUM_FAILURE;
	}
}
