package calneto.ax25;

import java.util.Arrays;
import java.util.Properties;

import calneto.ftl0.CRC;
import calneto.ftl0.CRCException;
import calneto.kiss.Kiss;
import calneto.kiss.KissEvent;
import calneto.kiss.KissException;
import calneto.kiss.KissListener;
import calneto.util.Util;

/**
 * AX.25 link over a Kiss device: each packet goes out as one KISS data frame, and each frame
 * received is decoded and handed to the listeners.
 */
public class AX25 implements KissListener
{
    private Kiss kiss;
    /**
     * With prefix.Kiss.gencrc the peer appends a CRC to each frame; it is checked and removed here.
     */
    private boolean checkCRC;
    transient AX25Listener ax25Listener;

    public AX25 (String prefix, Properties props) throws AX25Exception
    {
	// Stored through Util for AX25Session, which reads its timer settings from Util.getProperties.
	Util.setProperties (props);
	checkCRC = "true".equals (props.getProperty (prefix + ".Kiss.gencrc", "false"));
	try {
	    kiss = new Kiss (prefix, props);
	} catch (KissException e) {
	    throw new AX25Exception (e.getMessage ());
	}
	kiss.addKissListener (this);
    }

    public void stop ()
    {
	kiss.stop ();
    }

    public void send (AX25Packet p) throws AX25Exception
    {
	kiss.send (p.getKissData ());
    }

    public synchronized void addAX25Listener (AX25Listener l)
    {
	ax25Listener = AX25EventMulticaster.add (ax25Listener, l);
    }

    public synchronized void removeAX25Listener (AX25Listener l)
    {
	ax25Listener = AX25EventMulticaster.remove (ax25Listener, l);
    }

    public void kissBufferReceived (KissEvent e)
    {
	byte[] frame = e.getBuffer ();
	try {
	    if (checkCRC) {
		// Building a CRC checks the frame, and a mismatch throws CRCException, which drops the
		// frame below.
		new CRC (frame);
		// The last two bytes are the CRC. Math.max keeps a frame under two bytes from giving a
		// negative length, and AX25Packet then rejects it as too short.
		frame = Arrays.copyOf (frame, Math.max (0, frame.length - 2));
	    }
	    AX25Packet p = new AX25Packet (frame);
	    // Read once into a local, so an add or remove on another thread cannot change it between
	    // the null check and the call.
	    AX25Listener l = ax25Listener;
	    if (l != null)
		l.ax25PacketReceived (new AX25Event (this, p));
	} catch (CRCException ex) {
	    // A bad CRC or frame is only printed, and no listener sees it.
	    System.out.println ("AX25: " + ex.getMessage ());
	} catch (AX25Exception ex) {
	    System.out.println ("AX25: " + ex.getMessage ());
	}
    }
}
