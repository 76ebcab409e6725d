/*
 * Opens and configures a serial port from the required properties prefix + ".Serial.port",
 * baudrate, parity, databits, stopbits and flowcontrol. Values are read and validated in that
 * order, and the port is opened only after the first five pass. Flow control is applied after the
 * line parameters are set. Failures are rethrown as SerialException; the SerialException and
 * UnsupportedCommOperationException paths close the port if it was already opened.
 */
package calneto.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Used to set up a serial port from properties.
 *
 */
public class Serial
{
    /**
     * portId is resolved first and kept, so the in-use handler can name the port after temp has
     * moved on.
     */
    private CommPortIdentifier  portId;
    private SerialPort          serialPort;
    
    public Serial (String prefix, Properties props) throws SerialException
    {
	String temp;
	// temp is reused for each property in turn, and the catch blocks depend on which value it
	// holds when they run.
	temp = props.getProperty (prefix + ".Serial.port");
	if (temp == null) throw new SerialException (prefix + ".Serial.port not defined");
	try {
	    System.out.println ("Serial port: " + temp);
	    // Throws NoSuchPortException for an unknown name; temp still holds that name, so the
	    // handler below can print it.
	    portId = CommPortIdentifier.getPortIdentifier ( temp );

	    temp = props.getProperty (prefix + ".Serial.baudrate");
	    if (temp == null) throw new SerialException (prefix + ".Serial.baudrate not defined");
	    // A non-numeric rate throws NumberFormatException, which the final catch wraps as
	    // SerialException.
	    int rate = Integer.parseInt (temp);
            System.out.println ("Serial rate: "+rate);

	    temp = props.getProperty (prefix + ".Serial.parity");
	    if (temp == null) throw new SerialException (prefix + ".Serial.parity not defined");
            System.out.println ("Serial parity: "+ temp);
	    int parity = SerialPort.PARITY_NONE;
	    if ( temp.equalsIgnoreCase ("NONE") )
	    {
        	parity = SerialPort.PARITY_NONE;
	    } else
	    if ( temp.equalsIgnoreCase ("EVEN") )
	    {
        	parity = SerialPort.PARITY_EVEN;
	    } else
	    if ( temp.equalsIgnoreCase ("ODD") )
	    {
        	parity = SerialPort.PARITY_ODD;
	    } else
		throw new SerialException (prefix + ".Serial.parity=" + temp + ":  is invalid.");

	    temp = props.getProperty (prefix + ".Serial.databits");
	    if (temp == null) throw new SerialException (prefix + ".Serial.databits not defined");
            System.out.println ("Serial bits: "+ temp);
	    // Only the strings 5 to 8 are accepted; for example "8" gives DATABITS_8.
	    int bits = SerialPort.DATABITS_8;
	    if ( temp.equalsIgnoreCase ("5") )
	    {
		bits = SerialPort.DATABITS_5;
	    } else
	    if ( temp.equalsIgnoreCase ("6") )
	    {
		bits = SerialPort.DATABITS_6;
	    } else
	    if ( temp.equalsIgnoreCase ("7") )
	    {
		bits = SerialPort.DATABITS_7;
	    } else
	    if ( temp.equalsIgnoreCase ("8") )
	    {
		bits = SerialPort.DATABITS_8;
	    } else
		throw new SerialException (prefix + ".Serial.databits=" + temp + ":  is invalid.");

	    temp = props.getProperty (prefix + ".Serial.stopbits");
	    if (temp == null) throw new SerialException (prefix + ".Serial.stopbits not defined");
            System.out.println ("Serial stop: " + temp);
	    int stop = SerialPort.STOPBITS_1;
	    // Stop bits must be written exactly as 1, 1.5 or 2.
	    if ( temp.equalsIgnoreCase("1") )
	    {
		stop = SerialPort.STOPBITS_1;
	    } else
	    if ( temp.equalsIgnoreCase("1.5") )
	    {
		stop = SerialPort.STOPBITS_1_5;
	    } else
	    if ( temp.equalsIgnoreCase("2") )
	    {
		stop = SerialPort.STOPBITS_2;
	    } else
		throw new SerialException (prefix + ".Serial.stopbits=" + temp + ":  is invalid.");

	    // Opens with the owner name prefix + ":calneto.Serial" and a 4096 ms timeout; a port
	    // already owned throws PortInUseException.
	    serialPort = (SerialPort) portId.open (prefix + ":calneto.Serial", 4096);
	    serialPort.setSerialPortParams (rate, bits, stop, parity);

	    temp = props.getProperty (prefix + ".Serial.flowcontrol");
	    if (temp == null) throw new SerialException (prefix + ".Serial.flowcontrol not defined");
            System.out.println ("Serial flowcontrl: "+ temp);
	    // Matched case-insensitively: software enables XON/XOFF and hardware enables RTS/CTS, each
	    // in both directions.
	    if ( temp.equalsIgnoreCase("none") )
	    {
        	serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	    } else
	    if ( temp.equalsIgnoreCase("software") )
	    {
        	serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN |
                                     SerialPort.FLOWCONTROL_XONXOFF_OUT);
	    } else
	    if ( temp.equalsIgnoreCase("hardware") )
	    {
        	serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN |
                                     SerialPort.FLOWCONTROL_RTSCTS_OUT);
	    }
	} catch (NoSuchPortException e) {
	    // Lists every port the library reports, so the log shows valid names before failing.
	    System.out.println ("Port " + temp +" does not exist");
	    System.out.println("Ports:");
	    CommPortIdentifier commPortIdentifier;
	    Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
	    while (portIdentifiers.hasMoreElements())
	    {
		commPortIdentifier = (CommPortIdentifier) portIdentifiers.nextElement();
		System.out.println("    " + commPortIdentifier.getName());
	    }
	    throw new SerialException (prefix + ".Serial.port=" + temp + ": device does not exist.");
	} catch (PortInUseException e) {
	    // By this point temp holds the last property read, so the port name comes from portId.
	    throw new SerialException (prefix + ".Serial.port=" + portId.getName () + ": device already in use.");
	} catch (UnsupportedCommOperationException e) {
	    // setSerialPortParams or setFlowControlMode rejected a setting, so the port opened above
	    // is released before rethrowing.
	    serialPort.close ();
	    throw new SerialException (e.toString());
	} catch (SerialException e) {
	    // Caught before Exception so a SerialException from the checks keeps its own message
	    // instead of being wrapped; the port is closed only if open succeeded.
	    if (serialPort != null) serialPort.close ();
	    throw e;
	} catch (Exception e) {
	    throw new SerialException (e.toString());
	}
    }

    // accessor methods

    public SerialPort getSerialPort () throws SerialException
    {
	// Non-null whenever construction succeeded, since the constructor either opens the port or
	// throws.
	if ( serialPort == null) throw new SerialException ("Serial port is not open");
	return serialPort;
    }
}
