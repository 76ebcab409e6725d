package calneto.ax25;

/**
 * One AX.25 frame (modulo 8). Types as AX25Session numbers them: 0 RR, 1 RNR, 2 REJ, 3 I, 4 UI,
 * 5 SABM, 6 DISC, 7 DM, 8 UA. A callsign is written "CALL" or "CALL-N" with N the SSID.
 */
public class AX25Packet
{
    public static final int RR = 0, I = 3, UI = 4, SABM = 5, DISC = 6, DM = 7, UA = 8;

    /** Control bytes of the unnumbered frames, indexed by type - UI. */
    private static final int[] U_CONTROL = { 0x03, 0x2F, 0x43, 0x0F, 0x63 };

    private String source;
    private String destination;
    private int type;
    private int ns;
    private int nr;
    private byte pid;
    private byte[] data = new byte[0];
    private boolean commandBit = false;
    private boolean responseBit = false;

    public AX25Packet (String source, String destination, int type, byte pid) throws AX25Exception
    {
	this (source, destination, type, 0, 0, pid, new byte[0]);
    }

    public AX25Packet (String source, String destination, int type, int ns, int nr, byte pid) throws AX25Exception
    {
	this (source, destination, type, ns, nr, pid, new byte[0]);
    }

    public AX25Packet (String source, String destination, int type, int ns, int nr, byte pid,
		       byte[] data) throws AX25Exception
    {
	// The encoded bytes are dropped here; the calls only make an invalid source or destination
	// throw before any field is set.
	encodeAddress (source, false, false);
	encodeAddress (destination, false, false);
	if (type < RR || type > UA)
	    throw new AX25Exception ("AX25Packet: unknown frame type " + type);
	this.source = source;
	this.destination = destination;
	this.type = type;
	this.ns = ns & 7;
	this.nr = nr & 7;
	this.pid = pid;
	this.data = data;
    }

    /**
     * Decodes a frame as it comes out of a KISS data frame.
     */
    AX25Packet (byte[] frame) throws AX25Exception
    {
	// Fifteen bytes are the two addresses and the control byte, so anything shorter cannot be
	// parsed.
	if (frame.length < 15)
	    throw new AX25Exception ("AX25Packet: frame of " + frame.length + " bytes is too short");
	destination = decodeAddress (frame, 0);
	source = decodeAddress (frame, 7);
	commandBit = (frame[6] & 0x80) != 0;
	responseBit = (frame[13] & 0x80) != 0;
	int control = frame[14] & 0xFF;
	int start = 15;
	if ((control & 0x01) == 0) {
	    type = I;
	    ns = (control >> 1) & 7;
	    nr = (control >> 5) & 7;
	} else if ((control & 0x03) == 0x01) {
	    // Supervisory frames carry their type in bits 2 and 3, giving 0, 1 or 2; an RR with N(R) 1
	    // arrives as 0x21.
	    type = (control >> 2) & 3;
	    nr = (control >> 5) & 7;
	    if (type == 3)
		throw new AX25Exception ("AX25Packet: unknown control byte " + control);
	} else {
	    type = -1;
	    // Bit 4 (the P/F bit) is cleared before comparing, so a frame is recognised whether or not
	    // it is set.
	    for (int t = UI; t <= UA; t++)
		if ((control & ~0x10) == U_CONTROL[t - UI])
		    type = t;
	    if (type == -1)
		throw new AX25Exception ("AX25Packet: unknown control byte " + control);
	}
	if (type == I || type == UI) {
	    if (frame.length < 16)
		throw new AX25Exception ("AX25Packet: frame without PID");
	    pid = frame[15];
	    start = 16;
	}
	data = new byte[frame.length - start];
	System.arraycopy (frame, start, data, 0, data.length);
    }

    private static byte[] encodeAddress (String call, boolean cBit, boolean last) throws AX25Exception
    {
	if (call == null)
	    throw new AX25Exception ("AX25Packet: no callsign");
	String base = call;
	int ssid = 0;
	int dash = call.indexOf ('-');
	if (dash >= 0) {
	    base = call.substring (0, dash);
	    try {
		ssid = Integer.parseInt (call.substring (dash + 1));
	    } catch (NumberFormatException e) {
		ssid = -1;
	    }
	}
	if (base.length () == 0 || base.length () > 6 || ssid < 0 || ssid > 15)
	    throw new AX25Exception ("AX25Packet: invalid callsign " + call);
	byte[] out = new byte[7];
	for (int i = 0; i < 6; i++)
	    out[i] = (byte) ((i < base.length () ? base.charAt (i) : ' ') << 1);
	// Example: "N0CALL-7" as the last address gives 0x60 | 7 << 1 | 1 = 0x6F, with 0x80 added when
	// cBit is set.
	out[6] = (byte) (0x60 | (ssid << 1) | (cBit ? 0x80 : 0) | (last ? 1 : 0));
	return out;
    }

    private static String decodeAddress (byte[] frame, int offset)
    {
	StringBuilder call = new StringBuilder ();
	for (int i = 0; i < 6; i++)
	    call.append ((char) ((frame[offset + i] & 0xFF) >> 1));
	String base = call.toString ().trim ();
	// The SSID bits are masked, so the command/response and last-address bits of this byte do not
	// reach the callsign; an SSID of 0 gives the bare call.
	int ssid = (frame[offset + 6] >> 1) & 0x0F;
	return ssid == 0 ? base : base + "-" + ssid;
    }

    /**
     * The frame that goes inside a KISS data frame: destination, source, control, the PID for I
     * and UI frames, then the data.
     */
    public byte[] getKissData () throws AX25Exception
    {
	boolean hasPid = (type == I || type == UI);
	byte[] frame = new byte[15 + (hasPid ? 1 : 0) + data.length];
	System.arraycopy (encodeAddress (destination, commandBit, false), 0, frame, 0, 7);
	// The source is always marked as the last address, so encoded frames carry no further
	// addresses after it.
	System.arraycopy (encodeAddress (source, responseBit, true), 0, frame, 7, 7);
	int control;
	if (type == I)
	    control = (nr << 5) | (ns << 1);
	else if (type < I)
	    control = (nr << 5) | (type << 2) | 0x01;
	else
	    control = U_CONTROL[type - UI];
	frame[14] = (byte) control;
	int start = 15;
	if (hasPid)
	    frame[start++] = pid;
	System.arraycopy (data, 0, frame, start, data.length);
	return frame;
    }

    public void setCommandBit (boolean b)
    {  commandBit = b;  }

    public void setResponseBit (boolean b)
    {  responseBit = b;  }

    public int getType ()
    {  return type;  }

    public int getNs ()
    {  return ns;  }

    public int getNr ()
    {  return nr;  }

    public String getSource ()
    {  return source;  }

    public String getDestination ()
    {  return destination;  }

    public byte[] getData ()
    {  return data;  }

    /**
     * The new callsign is not checked until getKissData encodes it, and that call throws if it is
     * invalid.
     */
    public void setSource (String source)
    {  this.source = source;  }

    public void setData (byte[] data)
    {  this.data = data;  }

    public String toString ()
    {
	String[] names = { "RR", "RNR", "REJ", "I", "UI", "SABM", "DISC", "DM", "UA" };
	return source + ">" + destination + " " + names[type] + " ns=" + ns + " nr=" + nr
	    + " data=" + data.length;
    }
}
