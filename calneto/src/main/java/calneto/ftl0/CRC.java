package calneto.ftl0;

public class CRC
{
  /**
   * Check CRC of this buffer
   *   if the last two bytes are CRC, then the output will be zero
   */
    public CRC (byte [] buffer) throws CRCException
    {
	// The register is an int that grows past 16 bits through the left shifts; only the low 16 bits
	// count, so they alone are masked before the check.
	int crc =0;
        for (int k=0; k<buffer.length; k++){
            // Each byte enters the top of the 16-bit register, MSB first, and is then shifted out
            // one bit at a time.
            crc ^= (buffer[k]&0xff) << 8 ;
            for (int i=0; i<8; i++) {
                if ( (crc&0x8000)==0x8000) {
		    crc = (crc<<1)^0x1021;
                } else {
		    crc = crc <<1;
                }
	    }
	}
	System.out.println("CRC: "+Integer.toHexString((crc>>8)&0xff)+Integer.toHexString(crc&0xff));
	// A buffer ending in its own genCRC output leaves a zero remainder, so a nonzero low half
	// means corruption.
	if ((crc & 0xffff) != 0) throw new CRCException("CRC error");
    }

  /**
   * Generate CRC for this array (16 bits, polynomial 0x1021),
   *   returned high byte first
   */
    public static byte [] genCRC (byte [] buffer)
    {
	int crc =0;
        for (int k=0; k<buffer.length; k++){
            // Same register arithmetic as the checking constructor; the two must stay identical or
            // generated CRCs will not verify.
            crc ^= (buffer[k]&0xff) << 8 ;
            for (int i=0; i<8; i++) {
                if ( (crc&0x8000)==0x8000) {
		    crc = (crc<<1)^0x1021;
                } else {
		    crc = crc <<1;
                }
	    }
	}
	System.out.println("genCRC: "+Integer.toHexString((crc>>8)&0xff)+Integer.toHexString(crc&0xff));
	byte [] out = new byte[2];
        // High byte first, so appending these two bytes to the buffer makes the CRC constructor
        // see zero.
        out[0]=(byte)((crc>>8)&0xff);
        out[1]=(byte)(crc&0xff);
	return out;
    }
}
