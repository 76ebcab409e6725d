package edu.umich.engin.rax.librap;

/**
 * This is the class for a data packet. A
 * DataPacket is contained in a RadioPacket.
 * This class simply gets a byte[] from getData
 * and sets it with setData as well. When this class' 
 * data is set to the RadioPacket data fields a call to 
 * getBytes will return a byte array to be sent in the payload. 
 */
public class DataPacket  {
	
	private byte pid;
	private int length;
	private int fileNum;
	private int filePart;
	private int totalParts;
	
	/**
	 * getBytes copies length minus DAP_HEAD_LENGTH bytes from here, so data must be at least that
	 * long.
	 */
	private byte[] data = new byte[5000];
	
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
	
	public int getFileNum() {
		return fileNum;
	}

	public void setFileNum(int fileNum) {
		this.fileNum = fileNum;
	}
	
	public int getFilePart() {
		return filePart;
	}

	public void setFilePart(int filePart) {
		this.filePart = filePart;
	}

	public int getTotalParts() {
		return totalParts;
	}

	public void setTotalParts(int totalParts) {
		this.totalParts = totalParts;
	}

	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	
	/*
	 * Call this method after all DAP packet fields are assigned.
	 * The return value is the formatted payload to be sent to the robot.
	 */
	public byte[] getBytes()
	{
		// Unlike CommandPacket, there is no checksum footer; the payload follows the header
		// directly.
		int dataLength = this.length - Librap.DAP_HEAD_LENGTH;
		byte[] ret = new byte[this.length];
		ret[0] = this.pid;
		byte[] len = Librap.intToByteArray(this.length);
		ret[1] = len[3];
		ret[2] = len[2];
		byte[] num = Librap.intToByteArray(this.fileNum);
		ret[3] = num[3];
		ret[4] = num[2];
		byte[] part = Librap.intToByteArray(this.filePart);
		ret[5] = part[3];
		ret[6] = part[2];
		byte[] total = Librap.intToByteArray(this.totalParts);
		ret[7] = total[3];
		ret[8] = total[2];
		for(int i=0; i<dataLength; i++)
		{
			ret[i+Librap.DAP_HEAD_LENGTH] = this.data[i];
		}
		return ret;
	}
	
	/*
	 * Decoder for Data Packet payload
	 * @param inData the byte array containing Data Packet.
	 * @param offset the offset into udpPayload
	 * @return index of input buffer where this packet stopped
	 */
	public int dapDecode(byte[] inData, int offset)
	{
		// An index error from a truncated buffer, or a negative array size, is caught and reported
		// as 0 rather than as an error constant.
		try {
			
			this.pid = inData[offset];
			this.length = Librap.byteArrayToShort( inData, offset + 1 );	
			// An over-long declared length also returns 0, the same value as the truncation case
			// below.
			if (this.length > (inData.length
					+ Librap.RAP_HEAD_LENGTH + Librap.DAP_HEAD_LENGTH))
				return 0;
			this.fileNum = Librap.byteArrayToShort( inData, offset + 3);
			this.filePart = Librap.byteArrayToShort( inData, offset + 5);
			this.totalParts = Librap.byteArrayToShort( inData, offset + 7);
			
			// A fresh array always replaces any buffer given through setData.
			this.data = new byte[length - Librap.DAP_HEAD_LENGTH ];
	
			for(int i = 0; i < (length - Librap.DAP_HEAD_LENGTH); i++) {
				this.data[i] = inData[i + offset + Librap.DAP_HEAD_LENGTH];
			}
			
		} catch (Exception e) {
			System.out.println("Discarded truncated dap");
			return 0;
		}
		
		// Offset of the byte following this packet, for decoding the next one.
		return offset+length;
	}
}
