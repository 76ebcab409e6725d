/*
 * Drives a KISS TNC reached either over a TCP socket or a serial port, chosen by the prefix's
 * .Kiss.socket property. Outgoing payloads go through send, which frames and escapes them and can
 * append a CRC-16 over the raw payload. Incoming bytes, from the socket reader thread or from
 * serial data-available events, all feed process, a state machine sharing one 2048-byte frame
 * buffer. process hands each completed data frame to received, which passes it on to the
 * registered listeners. The sent and received counters count framed wire bytes, escapes included.
 */
package calneto.kiss;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TooManyListenersException;

import calneto.ftl0.CRC;
import calneto.serial.Serial;
import calneto.serial.SerialException;

public class Kiss implements SerialPortEventListener
{
    /**
     * KISS framing bytes written in octal: END is 0xC0, ESC 0xDB, ESC_END 0xDC and ESC_ESC 0xDD;
     * an END or ESC inside a payload travels as ESC followed by ESC_END or ESC_ESC.
     */
    static final byte END = ( byte ) 0300;
    static final byte ESC = ( byte ) 0333;
    static final byte ESC_END = ( byte ) 0334;
    static final byte ESC_ESC = ( byte ) 0335;
    /**
     * Low nibble of the type byte; the high nibble carries the TNC port, as built in send.
     */
    static final byte DATA_FRAME = ( byte ) 0x00;
    
    
    private SerialPort serialPort;
    private Socket socket;
    private String hostname;
    private int port;
    private InputStream         in;
    private OutputStream     out;

    private long received = 0;  // number of bytes received
    private long sent = 0;      // number of bytes sent
    private int tncPort;        // KISS data frame port

    /**
     * When true, send appends the two bytes from CRC.genCRC after the payload, inside the same
     * frame.
     */
    private boolean genCRC = false;

    /**
     * Reads settings named after prefix, so prefix "a" gives keys a.Kiss.socket,
     * a.Kiss.socket.host and so on; setup failures below are rethrown as KissException carrying
     * the cause's message.
     */
    public Kiss (String prefix, Properties props) throws KissException {
	System.out.println ("Kiss: " + prefix);
	genCRC = "true"
	    .equals (props.getProperty ( prefix + ".Kiss.gencrc", "false"));
	if ( "true"
	     .equals (props.getProperty (prefix + ".Kiss.socket", "false")) ) {  
            try {
                hostname = props.getProperty (prefix + ".Kiss.socket.host");
                // A missing or non-numeric port property makes parseInt throw
                // NumberFormatException, which is turned into KissException below.
                port =
                    Integer.parseInt (props.getProperty (prefix + ".Kiss.socket.port"));
		socket = new Socket (hostname, port);
                in = socket.getInputStream ();
                out = socket.getOutputStream ();
		new SocketReader (in);   // has its own processing thread
            } catch (UnknownHostException e) {
		throw new KissException
                    ("Kiss: Socket: " + e.getMessage ());
            } catch (IOException e) {
		throw new KissException
                    ("Kiss: Socket: " + e.getMessage ());
            } catch (NumberFormatException e) {
		throw new KissException
                    ("Kiss: Socket: " + e.getMessage ());
            }
	} else {
	    // Only the serial branch sets tncPort; it selects both the type byte send writes and the
	    // one process accepts.
	    tncPort = Integer.parseInt(props.getProperty ( prefix + ".Kiss.Serial.tncPort", "0"));
	    try {
		// Serial reads its own keys under prefix + ".Kiss", e.g. a.Kiss.Serial.port, and opens the
		// port.
		Serial serial = new Serial ( prefix + ".Kiss", props );
                serialPort = serial.getSerialPort ();
                in = serialPort.getInputStream ();
                out = serialPort.getOutputStream ();
                // Registering the listener is not enough on its own; notifyOnDataAvailable enables
                // the DATA_AVAILABLE events that serialEvent reads.
                serialPort.addEventListener (this);
                serialPort.notifyOnDataAvailable (true);
	    } catch (SerialException e) {
		throw new KissException
                    ("Kiss: Serial: " + e.getMessage ());
	    } catch (TooManyListenersException e) {
		throw new KissException
                    ("Kiss: Serial: " + e.getMessage ());
	    } catch (IOException e) {
		throw new KissException
                    ("Kiss: Serial: " + e.getMessage ());
	    }
        }
    }
    /**
     * Closes both streams and, in serial mode, the port; an IOException is printed rather than
     * thrown.
     */
    public void stop ()
    {
        try {
	    in.close ();
	    out.close ();
	    if (serialPort != null) serialPort.close ();
        } catch (IOException e) {
	    System.out.println ("Kiss: " + e.toString ());
        }
    }

    public long getSent ()
    {  return sent;  }

    public long getReceived ()
    {  return received;  }

    // send this buffer as content a KISS data frame
    public synchronized void send (byte [] fromBuffer)
    {
        // Synchronized so two callers cannot interleave bytes of different frames on out. Example
        // with tncPort 1 and payload {0x01, 0xC0}: the wire bytes are C0 00 01 DB DC C0, and sent
        // grows by 6.
        try {
	    out.write (END);
	    sent++;
            // The type byte is DATA_FRAME with (tncPort-1) shifted into the high nibble: tncPort 1
            // gives 0x00 and tncPort 2 gives 0x10; write(int) sends only the low eight bits.
            out.write (DATA_FRAME | ((tncPort-1)<<4));
	    sent++;
	    System.out.println(fromBuffer.length+" length");
	    for (int i=0; i<fromBuffer.length; i++)
	    {
		switch (fromBuffer[i])
		{
		case END:
		    out.write (ESC);
		    sent++;
		    out.write (ESC_END);
		    sent++;
		    break;
		case ESC:
		    out.write (ESC);
		    sent++;
		    out.write (ESC_ESC);
		    sent++;
		    break;
		default:
		    out.write (fromBuffer[i]);
		    sent++;
		    break;
		}
            }
	    if (genCRC) {
              // The CRC covers the unescaped payload, and its two bytes are then escaped like
              // payload bytes, since either may equal END or ESC.
              byte buf[]=CRC.genCRC (fromBuffer);
	      for (int i=0; i<buf.length; i++)
	      {
		switch (buf[i])
		{
		case END:
		  out.write (ESC);
		  sent++;
		  out.write (ESC_END);
		  sent++;
		  break;
		case ESC:
		  out.write (ESC);
		  sent++;
		  out.write (ESC_ESC);
		  sent++;
		  break;
		default:
		  out.write (buf[i]);
		  sent++;
		  break;
		}
              }
	    }
	    // Closing END; flush pushes the whole frame out before the method returns.
	    out.write (END);
	    out.flush ();
	    sent++;
	} catch (IOException e) {
	    // Write failures are only printed: the caller gets no error, and sent keeps the bytes
	    // counted so far.
	    System.out.println (e.getMessage ());
	}
    }

    /**
     * Holds null, a single listener, or a KissEventMulticaster chain built by add and remove.
     */
    transient KissListener kissListener;

    public synchronized void addKissListener (KissListener l)
    {
        // Synchronized so concurrent add and remove calls cannot lose updates to the chain.
        kissListener = KissEventMulticaster.add (kissListener, l);
    }
    public synchronized void removeKissListener (KissListener l)
    {
        kissListener = KissEventMulticaster.remove (kissListener, l);
    }

    protected void processEvent (KissEvent e)
    {
        processKissEvent (e);
    }
    protected void processKissEvent (KissEvent e)
    {
        if (kissListener != null) {
            kissListener.kissBufferReceived (e);
        }
    }
    
    /**
     * Wraps a finished payload in a KissEvent with id 0 and hands it to the listener chain, on
     * whichever thread called process.
     */
    private synchronized void received (byte [] rcvdBuffer)
    {
        if (kissListener != null)
        {
            kissListener.kissBufferReceived (new KissEvent (this, 0, rcvdBuffer));
        }
    }

    // for reading Kiss device on its serial port
    public void serialEvent(SerialPortEvent event)
    {
        // Line-status and output events are ignored; only DATA_AVAILABLE reads anything.
        switch (event.getEventType()) {

        case SerialPortEvent.BI:
        case SerialPortEvent.OE:
        case SerialPortEvent.FE:
        case SerialPortEvent.PE:
        case SerialPortEvent.CD:
        case SerialPortEvent.CTS:
        case SerialPortEvent.DSR:
        case SerialPortEvent.RI:
        case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
            break;

        case SerialPortEvent.DATA_AVAILABLE:
            // Read buffer 
            try {
                int rcvd;
                // Drains the stream one byte at a time into process until read returns -1.
                for (;;) {
                    rcvd = in.read ();
                    if ( rcvd == -1 )  break;
                    process ((byte) rcvd);
                }
            } catch (IOException e) {
                System.out.println (e.toString ());
            }
            break;
        }
    }
    
    /**
     * Parser states: SYNC_START judges the first byte, SYNC_END skips to the next END, TYPE checks
     * the type byte, DATA collects payload, and ESCAPE decodes the byte after ESC.
     */
    private final int SYNC_START = 0, SYNC_END = 1, TYPE = 2,
        DATA = 3, ESCAPE = 4;
    private int state = SYNC_START;
    /**
     * bytes counts the payload bytes held in buffer; frames longer than the buffer's 2048 bytes
     * are dropped.
     */
    private int bytes = 0;
    private byte[] buffer = new byte[2048];

    /**
     * Feeds one wire byte to the frame parser. state, bytes and buffer persist between calls, so a
     * frame split over several reads still decodes, and received counts every byte, framing
     * included.
     */
    private void process (byte next)
    {
        received++;
        switch (state) {
            case SYNC_START:
                if (next == END) {
                    state = TYPE;
                } else {
                    state = SYNC_END;
                }
                break;

            case SYNC_END:
                // The END that ends the wait may also open the next frame.
                if (next == END) {
                    state = TYPE;
                }
                break;

            case TYPE:
		// Only data frames for the configured TNC port start collecting. A second END keeps
		// waiting for a type byte, and any other type byte drops the frame through SYNC_START.
		if (next == (byte) (DATA_FRAME | ((tncPort-1)<<4)) ) {
                    bytes = 0;
                    state = DATA;
                } else if (next == END) {
                    state = TYPE;
                } else {
                    state = SYNC_START;
                }
                break;

            case DATA:
                if (next == END) {
                    // Copies the payload out because buffer is reused for the next frame; an END
                    // right after the type byte delivers an empty array.
                    byte[] rcvdBuffer = new byte[bytes];
                    System.arraycopy(buffer, 0, rcvdBuffer, 0, bytes);
                    received(rcvdBuffer);
                    bytes = 0;
                    state = TYPE;
                } else if (next == ESC) {
                    state = ESCAPE;
                } else if (bytes >= buffer.length) {
                    bytes = 0;
                    state = SYNC_END;
                } else {
                    buffer[bytes++] = next;
                }
                break;

            case ESCAPE:
                // ESC then ESC_END stores 0xC0, and ESC then ESC_ESC stores 0xDB; any other byte
                // after ESC is an invalid escape and drops the frame.
                if (bytes >= buffer.length) {
                    bytes = 0;
                    state = SYNC_END;
                } else if (next == ESC_ESC) {
                    buffer[bytes++] = ESC;
                    state = DATA;
                } else if (next == ESC_END) {
                    buffer[bytes++] = END;
                    state = DATA;
                } else {
                    state = SYNC_END;
                }
                break;
        }
    }
    
    /**
     * Reads the socket on its own thread, feeding every byte to the enclosing Kiss's process.
     */
    class SocketReader extends Thread
    {
        /**
         * Shadows the outer in field; it wraps the socket stream so the byte-at-a-time reads are
         * buffered.
         */
        private BufferedInputStream in;

        SocketReader (InputStream inStream)
        {
            super ();  // creates a new thread
	    in = new BufferedInputStream (inStream);
            // Starting here means reading begins as soon as Kiss constructs this object.
            this.start ();
        }

        public void run ()
        {
            try {
                for (;;) {
                    int anInt = in.read ();
                    if ( anInt == -1 )  break;   // end of stream; thread dies
                    process ( (byte) (anInt & 0xFF));
                }
            } catch ( IOException e ) {
                // nothing much to do; thread dies
            }
        }
    }
}
