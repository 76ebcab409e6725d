package calneto.example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import calneto.ax25.AX25;
import calneto.ax25.AX25Event;
import calneto.ax25.AX25Exception;
import calneto.ax25.AX25Listener;
import calneto.ax25.AX25Packet;
import calneto.ax25.AX25Session;
import calneto.ax25.AX25SessionEvent;
import calneto.ax25.AX25SessionListener;

/**
 * Example of the library: with a callsign to connect to, it connects and sends each line typed on
 * standard input, disconnecting at end of input; without one, it accepts a connect and prints what
 * arrives. Session events are printed either way.
 */
public class Chat implements AX25SessionListener, AX25Listener
{
    private AX25Session session;
    private String callsign;
    private int acked = 0;

    Chat (AX25Session session, String callsign)
    {
	this.session = session;
	this.callsign = callsign;
    }

    public void ax25SessionStatus (AX25SessionEvent e)
    {
	String[] names = { "CONNECTED", "DISCONNECTED", "SENT", "RECEIVED" };
	// The session raises SENT once per acknowledged frame, so acked counts lines delivered.
	if (e.getID () == AX25SessionEvent.SENT)
	    acked++;
	System.out.println ("EVENT " + names[e.getID ()] + " " + session.getDestination ()
			    + (e.getData () == null ? "" : ": " + new String (e.getData ())));
    }

    public void ax25PacketReceived (AX25Event e)
    {
	AX25Packet p = e.getPacket ();
	// The session is added as a listener during this delivery. The listener pair in use is
	// immutable, so the session does not see this SABM itself.
	if (p.getType () == AX25Packet.SABM && p.getDestination ().equals (callsign)
	    && session.getState () == AX25Session.DISCONNECTED)
	    session.accept (p);
    }

    public static void main (String[] args) throws Exception
    {
	if (args.length < 3) {
	    System.out.println ("usage: Chat <properties file> <prefix> <callsign> [callsign to connect to]");
	    System.exit (1);
	}
	Properties props = new Properties ();
	try (FileInputStream in = new FileInputStream (args[0])) {
	    props.load (in);
	}
	AX25 ax25 = new AX25 (args[1], props);
	AX25Session session = new AX25Session (args[2], args[1], ax25);
	Chat chat = new Chat (session, args[2]);
	session.addAX25SessionListener (chat);
	if (args.length < 4) {
	    // main returns here, and receiving continues on the Kiss reader thread.
	    ax25.addAX25Listener (chat);
	    return;
	}
	try {
	    // an invalid callsign ends connect in DISCONNECTED, so check them first to exit with the error
	    new AX25Packet (args[2], args[3], AX25Packet.SABM, (byte) 0xF0);
	} catch (AX25Exception e) {
	    System.out.println (e.toString ());
	    System.exit (1);
	}
	session.connect (args[3]);
	// Polls until a UA, a DM or the SABM retries end the connect.
	while (session.getState () == AX25Session.CONNECTING)
	    Thread.sleep (100);
	BufferedReader stdin = new BufferedReader (new InputStreamReader (System.in));
	String line;
	int sent = 0;
	// Each send can block while seven lines are waiting for acknowledgement.
	while (session.getState () == AX25Session.CONNECTED && (line = stdin.readLine ()) != null) {
	    session.send (line.getBytes ());
	    sent++;
	}
	// lines still unacknowledged are resent by T1 until their SENT events arrive
	while (session.getState () == AX25Session.CONNECTED && chat.acked < sent)
	    Thread.sleep (100);
	if (session.getState () == AX25Session.CONNECTED)
	    session.disconnect (false);
	// After the DISC, this waits for a UA, a DM or the DISC retries to end the session.
	while (session.getState () != AX25Session.DISCONNECTED)
	    Thread.sleep (100);
	System.exit (0);
    }
}
