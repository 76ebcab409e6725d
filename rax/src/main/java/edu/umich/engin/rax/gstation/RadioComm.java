package edu.umich.engin.rax.gstation;

import gnu.io.SerialPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import calneto.ax25.AX25;
import calneto.ax25.AX25Exception;
import calneto.ax25.AX25Packet;
import calneto.serial.SerialException;

/**
 * Radio Communication Class
 *  
 *  Interface between the gstation and the radio
 *  All packets that are received at the gstation come through here
 * 
 * Start reading the packets at RadioListener. That is the 
 * start of the packet processing.
 */
public class RadioComm implements ActionListener 
{
	Vector<AX25> ax25_radios = new Vector<AX25>();
	Vector<SerialPort> raw_radios = new Vector<SerialPort>();
	Vector<RadioData> radios = new Vector<RadioData>();
	Properties props = new Properties();

	public void close() {
	}

	int commandRadio = 0;
	boolean serialOn = false;
	boolean transmit_allowed = false;
	AX25Packet out_packet; 
	ClientListener newClientListener = null;
	
	Set<DataListener> listeners = new CopyOnWriteArraySet<DataListener>();
	 
	String beaconFile;
	String commandFile;

	
	/**
	 * Radio Listener
	 * 
	 * 	The radio listener handles packets comming at a given
	 *  TCP/IP socket and for all the configuration data that
	 *  is associated with that data.
	 */
	class RadioListener extends Thread 
	{
		Socket radio_socket;
		int radio_index;
		String socket_type;
		String radio_address;
		String ax25_source_filter;
		int radio_port;
		InputStream in_radio_stream;
		KissParser kiss_parser;
		LithiumParser lithium_parser;
		boolean running = true;
		
		/**
		 * When the RadioListener thread is onstructed first it
		 * needs to know the following ...
		 * 
		 * @param in_socket The tcp socket from which to recieve data from
		 * @param type string, can be "LI","KISS","C2C" for the protocol of incoming data
		 * @param source_filter Only yield packets with this source (for KISS packets)
		 */
		public RadioListener(Socket in_socket,String type,int radio_index,String radio_address,int radio_port,String source_filter) 
		{
			radio_socket = in_socket;
			socket_type = type;
			ax25_source_filter = source_filter;
			
			this.radio_address = radio_address;
			this.radio_port = radio_port;
			this.radio_index = radio_index;
			
			// KISS frames use parser argument 18 and C2C frames use 2; the filter flag is set only
			// when a source filter is given.
			if (type.equals("KISS")&&source_filter==null) 
				kiss_parser = new KissParser(18,false);
			else if (type.equals("KISS")&&(source_filter!=null)) {
				kiss_parser = new KissParser(18,true);
	
				// Byte array to hold source_filter address, fill it with spaces
				byte[] source_filter_byte_array = new byte[6];
				// The callsign is padded with spaces to 6 bytes; only the first 6 characters of a
				// longer filter are compared.
				System.arraycopy(source_filter.getBytes(),0,source_filter_byte_array,0,Math.min(source_filter.length(),6));
				for (int ii=source_filter.length();ii<6;ii++) source_filter_byte_array[ii]=' ';
				
				// The source_filter is in ax25 address format
				for (int ii=0;ii<6;ii++) source_filter_byte_array[ii]*=2;

				
				kiss_parser.setSourceFilter(source_filter_byte_array);
			}
			else if (type.equals("C2C"))
				kiss_parser = new KissParser(2,false);
			else if (type.equals("LI"))
				lithium_parser = new LithiumParser();
		}
		
		// The main loop for running the radio thread
		public void run() {
			
			// Keep the connection open and reconnect if the connection is broken 
			boolean socket_connection_reset = false;
			while (running) {

				// Buffer size caps one read at 2000 bytes.
				byte[] in_bytes = new byte[2000];

				// Connect to the radio
				// =====================
				while (socket_connection_reset || radio_socket==null || !radio_socket.isConnected())
				{ 
					try { sleep(5000);} catch (InterruptedException ie) {} // Pause a bit before trying again
					try {
						if (radio_socket != null)
							radio_socket.close();
						radio_socket = new Socket(radio_address, radio_port);
						socket_connection_reset=false;
						// Every radio on this address and port sends through the new socket
						for (RadioData r : radios)
							if (r.radio_port==radio_port && r.radio_address.equals(radio_address))
								r.radio_socket = radio_socket;
					} catch (UnknownHostException e) {
						System.out.println("Trouble0 connecting to " + radio_address + ":" + radio_port + "...");
						socket_connection_reset=true;
					} catch (IOException e) {
						System.out.println("Trouble00 connecting to " + radio_address + ":" + radio_port + "...");
						socket_connection_reset=true;
						System.out.println("IOException : " + e);
					}
				}
				
				// Got the socket connection, start listening on it 
				// =================================================
				try {
					in_radio_stream = radio_socket.getInputStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				
				// Main input loop ...
				while (running) {
					try {
						// A KISS parser keeps only the last frame of each call, so it gets one byte at a time
						int num_bytes_read = in_radio_stream.read(in_bytes, 0, kiss_parser != null ? 1 : in_bytes.length);
						if (num_bytes_read > 0) {
							byte[] out_bytes;
							
							// Do the parsing at the right state machine
							if (socket_type.equals("KISS")) {
								num_bytes_read = kiss_parser.parse(in_bytes,num_bytes_read);
								out_bytes = kiss_parser.getParsedByteArray();
							}
							else if (socket_type.equals("C2C")) {
								num_bytes_read = kiss_parser.parse(in_bytes,num_bytes_read);
								out_bytes = kiss_parser.getParsedByteArray();
							
								// A bit of special handling here.
								// Figure out which radio the data came from, using the
								// downstream id carried in the port byte and the socket
								// the data arrived on.
								byte which_downstream_radio = (byte)((kiss_parser.getCurrentPort() & 0xFF) >>> 4);
								for (int i=0;i<radios.size();i++) {
									if ((which_downstream_radio==radios.get(i).downstream_id)&&(radios.get(i).radio_socket==radio_socket)) {
										radio_index=i;
										break;
									}
								}
							}
							else if (socket_type.equals("LI")) {
								num_bytes_read = lithium_parser.parse(in_bytes,num_bytes_read);
								out_bytes = in_bytes;
							}
							else
								out_bytes = in_bytes;
					
							int ret=0;
							// The data is in out_bytes, pass it along to the rest of the application
							if (num_bytes_read>0)
								ret = notifyListeners(out_bytes,num_bytes_read,radio_index);
							
							// Save the packet if valid
							if (num_bytes_read>0)
								DataSaver.getInstance().addPacket(out_bytes,num_bytes_read,radio_index);
							
							// A negative result from the uplink send also drops to the break below
							// and forces a reconnect.
							if (ret>=0) 
								continue;
						}
						else if (num_bytes_read >= 0)
							continue;
						else
							System.out.println("The socket connection has been broken, trying to reconnect...");
					} catch (IOException e) {
						System.out.println("The socket connection has been broken, trying to reconnect...");
					}
					break;
				}
				// Forces the connect loop to open a new socket even if the old one still reports
				// as connected.
				socket_connection_reset=true;
				
			}
		}
	}  // end of RadioListener class

	/** Constructor
	 * 
	 *  Given the configuration, construct a multithreaded radio communications
	 *  This communications setup
	 */
	public RadioComm(boolean transmit_allowed) throws AX25Exception, SerialException 
	{
		this.transmit_allowed=transmit_allowed;
		
		String properties = "config.props";  // File to read properties from

		try (FileInputStream in = new FileInputStream(properties)) {
			props.load(in);
		} catch (FileNotFoundException e) {
			System.out.println("Error: could not read " + properties);
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String station_callsign = props.getProperty("client.callsign");
				
		// Set-up the default output packet
		out_packet = new AX25Packet(station_callsign, "CQ", AX25Packet.UI, (byte) (15<<4));


		// When we use a particular radio, that data is stored in here
		RadioData new_radiodata; 
		
		// Get each of the base-stations that is running
		int i=1;
		// Radios are numbered radio.1, radio.2, ... in order; the first missing name ends the
		// list, so a gap hides every later entry.
		while (true) {

			// The next base station to be read
			String radio_name = props.getProperty("radio." + i + ".name");
			String radio_type = props.getProperty("radio." + i + ".type");

			// If there isn't a next radio, stop listening for config data
			if (radio_name == null) {
				break;
			}

			// First thing we need to do is to instantiate the RadioData object
			// for this particular station.  This will be added to the radios
			// vector if no errors occur.
			new_radiodata = new RadioData();
			new_radiodata.radio_name=radio_name;
			new_radiodata.radio_type=radio_type;
			if (new_radiodata.radio_type.equals("C2C")) {
				// Needed only for C2C radios; a missing key makes parseByte throw and stops
				// construction.
				new_radiodata.downstream_id=Byte.parseByte(props.getProperty("radio." + i + ".downstreamid"));
			}
			
			
			// Get the port of the tcp socket server we are going to connect to
			Integer radio_port =  Integer.parseInt(props.getProperty("radio." + i + ".port"));
			new_radiodata.radio_port = radio_port;

			// Get the address of the tcp socket server
			String radio_address = props.getProperty("radio." + i + ".address");
			new_radiodata.radio_address = radio_address;

			// Get optional source_filter for the incoming packets
			// This is just to check to see if there is anything here or not.
			// The final source filtering is done in the kiss parser
			String source_filter = props.getProperty("radio." + i + ".source_filter");
			
			// Get tncport for the outging packets
			Integer tnc_port = Integer.parseInt(props.getProperty("radio." + i + ".tncport"));
			new_radiodata.tnc_port = tnc_port;
			
			// Check to see if this radio (by address and port) has already been 
			// connected to, if it has just copy that setup to the new radio
			// structure instead of making a new connection
			int matching_radio = -1;
			// radios holds i-1 entries here, so this scans every radio configured so far; a shared
			// address and port reuse one socket and one listener thread.
			for (int ii=0;ii<i-1;ii++) {
				if ((radios.get(ii).radio_port==radio_port)&&(radios.get(ii).radio_address.equals(radio_address)))
					matching_radio=ii;
			}
			
			// If this is a new radio, instatiate the radio socket and listener thread
			if (matching_radio==-1) {
				Socket radio_socket=null;
				try {
					// On a failed connect the socket stays null; the listener then keeps retrying
					// and copies the socket it gets into radios.
					radio_socket = new Socket(radio_address, radio_port);
				} catch (UnknownHostException e) {
					System.out.println("Trouble1 connecting to " + radio_address + ":" + radio_port + "...");
				} catch (IOException e) {
					System.out.println("Trouble11 connecting to " + radio_address + ":" + radio_port + "...");
					System.out.println("IOException : " + e);                            		
				}
				
				new_radiodata.radio_socket =radio_socket;
			
				// Instantiate the radio listener thread
				RadioListener newRadioListener = new RadioListener(radio_socket,radio_type,i-1,radio_address,radio_port,source_filter);
				Thread radio_rcv_thread = new Thread(newRadioListener);
				radio_rcv_thread.start();
			}
			// Just copy in the old socket (which already has a listener process attached to it)
			else {
				RadioData matching_data = radios.get(matching_radio);
				new_radiodata.radio_socket = matching_data.radio_socket;
			}
			
			// Add this data to the radios vector and continue to the next one
			radios.add(new_radiodata);
			
			i++;
		}

		// A missing server.mode key throws here.
		if (!props.getProperty("server.mode").equals("BYPASS")) {
			int uplink_port =  Integer.parseInt(props.getProperty("server.port"));
			String uplink_address = props.getProperty("server.address");

			newClientListener = new ClientListener(uplink_address, uplink_port, this);

			// A port of 0 builds the client but does not start it, and turns auto uploads off
			// instead.
			if(uplink_port != 0){
				Thread socket_thread = new Thread(newClientListener);
				socket_thread.start();
			}
			else {
				DataSaver.getInstance().disableAutoUploads();
			}
		}
	}
	
	public void  setCallsign(String cs) {
		out_packet.setSource(cs);
	}
	
	
	/**
	 * Main function for sending a command to the particular ground-station
	 * 
	 * @param cmd  This is the actual data to transmit
	 * @param which_radio   This is the radio to transmit to (which ground station)
	 * @throws AX25Exception
	 */
	public void send(byte[] cmd,int which_radio) throws AX25Exception 
	{
		out_packet.setData(cmd);
		
		// -1 selects the currently chosen command radio
		if (which_radio==-1)
			which_radio=commandRadio;

		// An index of -1 falls back to commandRadio; any other value must already be a valid index
		// into radios.
		byte[] out_data = KissParser.encode(out_packet.getKissData(),radios.get(which_radio).tnc_port);
		try  
		{ 
			// Write the encoded packet to a file
			FileOutputStream fs = new FileOutputStream("temp_cmd_binfile.dat"); 
			for (int i=0;i<out_data.length;i++) fs.write(out_data[i]);
			fs.close(); 
		} catch (FileNotFoundException e) { e.printStackTrace();  } catch (IOException e) {  e.printStackTrace(); }
		
		try {
			if (transmit_allowed) {
				RadioData config_data = radios.get(which_radio);
				OutputStream radio_os = config_data.radio_socket.getOutputStream();
				if (config_data.radio_type.equals("KISS")) {
					out_packet.setData(cmd);
					radio_os.write(KissParser.encode(out_packet.getKissData(),config_data.tnc_port));
				}
				else if(config_data.radio_type.equals("C2C")) {
					// The data goes out with the downstream id in front of it
					byte[] out_array = new byte[cmd.length+1];
					out_array[0]=radios.get(which_radio).downstream_id;
					System.arraycopy(cmd,0,out_array,1,cmd.length);
					radio_os.write(out_array);
				}
				else
					radio_os.write(cmd);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
        for (int i=0;i<radios.size();i++)
        	if (e.getActionCommand().equals(radios.get(i).radio_name))
        		commandRadio = i;
	}
	
	// This is where we process the parsed data stream
	private int notifyListeners(byte[] data, int len, int portNum) 
	{
		  for (DataListener l : listeners) 
			  l.dataReceived(data,len);

		  // The uplink result is returned so that a negative value can trigger a reconnect.
		  if(newClientListener != null)
			  return newClientListener.sendData(data,portNum,len);
		  else
			  return 0;
	}

	// Add and remove listeners
	public void addDataListener(DataListener l) 
	{
		listeners.add(l);
	}


public void removeDataListener(DataListener l) 
{
	listeners.remove(l);
}

// Return a vector containing all the names of the stations connected
public Vector<String> getRadioNames() 
{
	Vector<String> radio_names = new Vector<String>();
	for (RadioData r : radios)
		radio_names.add(r.radio_name);
	
	return radio_names;
}

}
