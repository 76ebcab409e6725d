package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.libcom.GroundInterface;
import edu.umich.engin.rax.libcom.RaxClient;
import edu.umich.engin.rax.libcom.Telemetry_data;
import edu.umich.engin.rax.libcom.UplinkListener;
import edu.umich.engin.rax.librap.HistoricDataParser;
import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RadioPacket;
import edu.umich.engin.rax.librap.Rap;
import edu.umich.engin.rax.librap.RapDecode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import calneto.ax25.AX25;
import calneto.ax25.AX25Event;
import calneto.ax25.AX25Exception;
import calneto.ax25.AX25Listener;
import calneto.serial.SerialException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/* Ground is the main program behind the ground station. It is responsible for displaying telemetry from a satellite. This Ground is for the Rax Ground Station.
 */

public class Ground extends JFrame implements AX25Listener, ActionListener, ListSelectionListener, UplinkListener, CommandSender, DataListener, GroundInterface{

	private static final long serialVersionUID = 5526115242115715566L;
	private static Rap rap = new Rap();
	private static final boolean public_version = true;
	AX25 ax25;
	int totalSize;
	private SummaryView summary;
	private PktListView pktView;
	private RaxClient client;
	private JPanel demoListView;
	private AppSpecificView appSpecificView;
	private JScrollPane scrollpane;
	private Properties properties;
	private String packet_parser;
	boolean live;
	RapDecode dec = new RapDecode(); // this class decodes the byte arrays into the appropriate segments (e.g. sid, data, etc...)
	private CommandView commandView;
	public RadioComm radioComm;
	private boolean showAllBeacons = true;
	private ArrayList<Integer> listenToTheseSatellites = new ArrayList<Integer>();
	private Vector<SatelliteObject> sats;
	private Vector<String> satGroups = new Vector<String>();
	private JTextField csField;
	private class csHandler implements ActionListener{
		  public void actionPerformed(ActionEvent arg0) {
			  String cs = csField.getText();
			  // Callsigns outside 3 to 7 characters are silently ignored.
			  if(cs.length() >= 3 && cs.length() <=7){
				  System.out.println("Callsign set to: " + cs);
				  radioComm.setCallsign(cs);
			  }  
		 }
	  }
	
		// Constructor sets up the entire GUI, both Client and Local
		public Ground(Properties properties, String beaconFile, String commandFile, String appSpecificFile, 
				String satelliteFile,
				String logoFile, String satName){
			super(satName + " " + "Ground Station Client");
			
			Image im = Toolkit.getDefaultToolkit().getImage(logoFile);
			setIconImage(im);
			

			this.properties = properties;
			setBackground(new Color(0,0,0));
			setResizable(true);
			
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (UnsupportedLookAndFeelException e) {
				e.printStackTrace();
			}
			
			live = true; // start by automatically seeing live data (as opposed to loaded history) 

			// Methods to get the client and server info from the properties (essentially are variables loaded from the config.props)
			String usrname = properties.getProperty("client.username");
			String password = properties.getProperty("client.password");
			String serverIP = properties.getProperty("client.serverIP");
			packet_parser = properties.getProperty("client.parser"); 
			Integer port = Integer.valueOf(properties.getProperty("client.port", "0"));

			// Create the client object (this is for sending stuff to the server)
			client = new RaxClient(usrname, password, serverIP, port, Ground.this);
			System.out.println("MAKING A GROUND OBJECT");
						
			RaxClient.setDapTimeout(10000);
			

			BeaconXMLparser beaconParser = new BeaconXMLparser();
			CommandXMLparser commandParser = new CommandXMLparser();
			AppSpecificXMLparser asParser = new AppSpecificXMLparser();
			SatelliteXMLparser satParser = new SatelliteXMLparser();
			parseXML(beaconParser, beaconFile);
			parseXML(commandParser, commandFile);
			parseXML(asParser, appSpecificFile);
			parseXML(satParser, satelliteFile);
			sats = satParser.getObjects();
			for(int i = 0; i < sats.size(); i++){
				if(!satGroups.contains(sats.get(i).getName())){
					satGroups.add(sats.get(i).getName());
				}
			}
		    PktListModel.setBeaconObjects(beaconParser.getObjects());
		    totalSize = (int) beaconParser.getTotalSize();
		    // Set the PktListModel
		    PktListModel.setPackets(new Vector<RadioPacket>());
		    pktView = new PktListView(logoFile);

		    // Have pktView listen for rapEvents from the local rap object
		    rap.addRapListener(pktView);

			setLayout(new BorderLayout());
			JMenuBar menuBar = GroundMenu.initMenus(this, false);
			JMenu satMenu = new JMenu("Satellites");
			addMenuItem(satMenu, "Listen to all satellites");
			for (String group : satGroups)
				addMenuItem(satMenu, "Listen to all " + group);
			for (SatelliteObject sat : sats)
				addMenuItem(satMenu, "Listen to " + sat.getName() + " " + sat.getVersion());
			for (SatelliteObject sat : sats)
				addMenuItem(satMenu, "Command " + sat.getName() + " " + sat.getVersion());
			menuBar.add(satMenu);
			setJMenuBar(menuBar);
						
			DataSaver.getInstance().setStationID(properties.getProperty("client.id"));
			//start the periodic upload timer
			DataSaver.getInstance().startPeriodicUpload(properties.getProperty("fileupload.address"));

			JTabbedPane tabbedPane = new JTabbedPane();
			// Testing out other demo panels
			summary = new SummaryView();
			demoListView = new JPanel(new BorderLayout());
			
			appSpecificView = new AppSpecificView(asParser.getObjects());
			new JList(PktListModel.getBeaconObjects());
			
			demoListView = new JPanel(new BorderLayout());
			
			BeaconObject [] data = new BeaconObject[PktListModel.getBeaconObjects().size()];
			int row = 0;
			for(BeaconObject O : PktListModel.getBeaconObjects()){
				data[row++] = O;
			}
			SummaryTableModel sm = new SummaryTableModel(data);
			JTable jt = new JTable(sm);
			jt.setDefaultRenderer(BeaconObject.class, new SummaryRenderer());
			jt.setBackground(Color.BLACK);
			jt.setForeground(Color.GREEN);
			jt.setGridColor(Color.white);
			jt.setRowSelectionAllowed(true);
			jt.setShowGrid(true);
			jt.setFocusable(false);
					
			scrollpane = new JScrollPane(jt);
			demoListView.add(scrollpane);
			
			//Summary Panel Section
			tabbedPane.addTab("Summary Panel", summary);
			tabbedPane.addTab("Responses", appSpecificView);
			
			csField = new JTextField(properties.getProperty("client.callsign"), 8);
			csField.addActionListener(new csHandler());
			JPanel csPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			csPanel.add(new JLabel("Callsign: "));
			csPanel.add(csField);
			add(csPanel, BorderLayout.NORTH);
			
			//Client Section
			add(tabbedPane, BorderLayout.CENTER);
			add(pktView, BorderLayout.SOUTH);
			
			try {
				// If the radio cannot open, the station ends: without radioComm, sends, closes and
				// callsign changes would throw.
				radioComm = new RadioComm(false);
				radioComm.addDataListener(this);
				JMenu radioMenu = new JMenu("Radio");
				for (String name : radioComm.getRadioNames())
					addMenuItem(radioMenu, name);
				menuBar.add(radioMenu);
			} catch (AX25Exception e1) {				
				e1.printStackTrace();
				System.exit(-1);
			} catch (SerialException e) {
				e.printStackTrace();
				System.exit(-1);
			}
			
			commandView = new CommandView(commandParser.getObjects(), this, client);
			DataSaver.getInstance().setPropsFile("config.props");
			pack();
			this.setVisible(true);
			
			this.addWindowListener(new WindowAdapter() {
		            public void windowClosing(WindowEvent e) {
		            	System.out.println("CLOSING CLIENT\n");
		            	DataSaver.getInstance().closeDataFile(true);
						System.exit(0);
		            }
		        });

			
		}

		private static void parseXML(DefaultHandler handler, String file) {
			try {
		        XMLReader parser = XMLReaderFactory.createXMLReader();
		        parser.setContentHandler(handler);
		        parser.parse(file);
		    } catch (SAXException e) {
		        System.out.println("Error: SAXException from parse of:" + file);
		        e.printStackTrace();
		    } catch (IOException e) {
		        System.out.println("Error: IOException from parse of:" + file);
		        e.printStackTrace();
		    		       
		        System.exit(-1);
		    } // end catch
		}

		private void addMenuItem(JMenu menu, String title) {
			JMenuItem item = new JMenuItem(title);
			item.addActionListener(this);
			menu.add(item);
		}

		public static byte [] getBytesFromFile(File file) throws IOException {
			try (InputStream is = new FileInputStream(file)) {
				// Get the size of the file
				long length = file.length();
				// You cannot create an array using a long type.
		        // It needs to be an int type.
				byte [] bytes = new byte[(int)length];

		        // Read in the bytes
		        int offset = 0;
		        int numRead = 0;
		        // read returns -1 at end of stream, ending the loop; a file longer than
		        // Integer.MAX_VALUE bytes overflows the int cast.
		        while (offset < bytes.length
		               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		            offset += numRead;
		        }
	 
		        // Ensure all the bytes have been read in
		        if (offset < bytes.length) {
		            throw new IOException("Could not completely read file "+file.getName());
		        }
	 
		        // Return bytes; leaving the try closes the input stream
		        return bytes;
			}
			
		}

		@Override
		public void ax25PacketReceived(AX25Event event) {
		}

		private static byte getBit(byte b, int pos) {
			// Returns 1 if bit pos of b is set, else 0; pos 0 is the least significant bit.
			if ((b & (1 << pos)) == 0)
				return 0;
			else
				return 1;
		}
		
		public void loadCaptured(String fileName){
			File inf = new File(fileName);
			byte[] bytes = null;
			try {
				bytes = getBytesFromFile(inf);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			try {
				processCapturedRap(bytes, new Date(),bytes.length, true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// collect the latest telemetry data of each beacon object
			Telemetry_data send = null;
			// Filled with the latest telemetry of each beacon, keyed by id; ids repeated across
			// beacons keep the last one.
			TreeMap<Integer, Telemetry_data> tmap = new TreeMap<Integer, Telemetry_data>();
			for(BeaconObject O: PktListModel.getBeaconObjects()){
				
				try {
					send = O.getTelemetry_data();
					tmap.put(O.getId(), send);
				} catch (BeaconError e) {
					e.printStackTrace();
				}
				
			}
									
		}

		int dapnum = 0;
		public RadioPacket processCapturedRap(byte [] bytes, Date recvd, int len, boolean live) throws Exception{
			System.out.println("Got this many bytes: " + bytes.length);
			int index = 0;
			int code = 0;
			//this while loop treats all data as a rap (which is binary and has beacon, command, response, etc.)
			while (index < len) {
				// process bytes of a single message; a finished rap leaves index past its last byte
				for (; index < len; index++) {
					code = dec.processRAPByte(bytes[index]);

					if (code == Librap.RAP_DECODE_SUCCESS) {
						index++;
						break;
					} else if (code == Librap.RAP_HEADER_DECODED) {
						System.out.println("Header Done - processCapturedRap");
					} else if (code == Librap.ERROR_WRONG_SID) {
						//This SID does not match the currently selected SID on the client's rap decoder object.
						System.out.println("Non-matching SID detected. Packet ignored.");						
					} else if (code != Librap.RAP_DECODE_IN_PROGRESS) {
						Librap.printError(code);
					}

				}

				// rap completed and has matching SID
				if (dec.getRap().flag == Librap.FLAGS_BEACON && code==Librap.RAP_DECODE_SUCCESS) { //rap has finished and is a beacon
					
					// The satellite number is the high byte of the sid, so a sid of 0x0305 reports
					// 3.
					System.out.println("Recv'd SID: " + dec.getRap().sid/256);

					
					// The same high-byte value is what the "Listen to" menu entries store, so both
					// must use one encoding.
					if(showAllBeacons || listenToTheseSatellites.contains(dec.getRap().sid/256)){
						try {
							parseBeacon(dec.getRap(),recvd);
							System.out.println("Good rap");
						} catch (BeaconError e) {
							
							System.out.println(e.getMessage());
							e.printStackTrace();
						}
					}
						
					
				// we received a response
				} else if (dec.getRap().flag >= 6 && code==Librap.RAP_DECODE_SUCCESS) {

					appSpecificView.processResponse(dec.getRap(), recvd);
					
					
				}
				else if(dec.getRap().flag != Librap.FLAGS_BEACON && code==Librap.RAP_DECODE_SUCCESS){
					System.out.println("Got a packet that was decoded but is not a beacon... send it to the server " + 
							"it has flag: " + dec.getRap().flag + " " + dapnum++);
					if(dec.getRap().flag == Librap.FLAGS_ACK)
						System.out.println("RAX ACK received... Printing rap:");
					Librap.printRAP(dec.getRap());
					FileUpload.dapAckReceived(dec.getRap());
					client.sendPacket(dec.getRap().getBytes(), dec.getRap().flag);
				}
			}
			return null;
		}
		
		//Can be called from usb or serial etc
		public void parseBeacon(RadioPacket radioPacket, Date recvd) throws BeaconError {
			PktListModel.addPacket(radioPacket,recvd);

			//Update pktView
			pktView.update(this);
			
			//update beaconObjects
			updateBeaconObjects(radioPacket.data);
			
			//update summary
			summary.update();
			
			//update demo view			
			updateDemoView();
			
			//resize the frame for the received beacon
			pack();
			
		}

		
		/*
		 * updateBeaconObjects
		 * Updates the beaconObjects values so Summary and Demo List views
		 *  display them properly
		 */
		public static void updateBeaconObjects(byte[] data) {
			byte[] temp;
			for(BeaconObject O: PktListModel.getBeaconObjects()){
				// Equal only when the length is a whole number; fractional lengths take the
				// single-bit branch below.
				if(O.getLength() == (int)O.getLength()){ //No bit spanning to worry about
					temp  = new byte[(int)O.getLength()];
					for(int i = 0; i < O.getLength(); i++){
						// Assumes offset plus length fits inside data; a short beacon throws
						// ArrayIndexOutOfBoundsException here.
						temp[i] = data[i + (int)O.getOffset()];
					}
					O.setData(temp);
				}
				else{// if length is not an exact byte, we need to see if it requires a bit or bit spanning
					double dec = O.getOffset()-(int)O.getOffset(); // gets the decimal portion of the offset
					// The tenths digit of the offset is read as the bit position; an offset of
					// 12.3 gives dec 0.3 and place 3, bit 3 of data[12]. Adding .05 keeps a stored
					// 0.29999 from truncating to 2.
					int place = (int) ((dec+.05)*10);
					temp = new byte[1]; //set size to 1
					temp[0] = getBit(data[(int) O.getOffset()], place);
					O.setData(temp);
				}
			}
			
		}

		public int getCommandRadio(){
			return radioComm.commandRadio;
		}
		/*
		 * actionPerformed
		 * Called when a JMenu object is clicked.
		 * Does the corresponding action
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("Exit")){
				dispose();
				System.exit(0);
			}
			else if(e.getActionCommand().equals("Open")){
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showOpenDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
	                File file = fc.getSelectedFile();
	                System.out.println("Opening: " + file.getName() +  ".");
					System.out.println("Trying to open " + file.getAbsolutePath());
					HistoricDataParser hdp = new HistoricDataParser(file.getAbsolutePath(), 0);
					byte [] line_data;
					while ((line_data = hdp.parseNextLine()) != null) {
						dataReceived(line_data, line_data.length);
					}
				}
				else {
	                System.out.println("Open command cancelled by user.");
	            }
			}
			
			else if(e.getActionCommand().equals("Clear")){
				PktListModel.getPackets().clear();
				pktView.update(this);
				pack();
			}
			
			else if(e.getActionCommand().equals("Toggle Live View")){
				if(live) // currently viewing 'live' data
					live = false;
				else
					live = true;
			}
			
			else if(e.getActionCommand().equals("Toggle Command View")){
				if(commandView.isVisible())
					commandView.setVisible(false);
				else
					commandView.setVisible(true);
			}
			else if (e.getActionCommand().equals("Send Today's Historic Data")) {
				DataSaver.getInstance().sendTodaysData();
			}
			else if (e.getActionCommand().equals("Send All Historic Data")) {
				DataSaver.getInstance().sendAllData();
			}
			else if (e.getActionCommand().equals("Listen to all satellites")) {
				showAllBeacons = true;
				listenToTheseSatellites.clear();
			}
			else if(e.getActionCommand().startsWith("Listen to")){
				for(int i = 0; i < satGroups.size(); i++){
					
					// Group entries are matched first; an exact group title returns before the
					// per-satellite titles are tried.
					if(e.getActionCommand().equals("Listen to all ".concat(satGroups.get(i)))){
						showAllBeacons = false;
						listenToTheseSatellites.clear();
						for(int j = 0; j < sats.size(); j++){
							if(sats.get(j).getName().equals(satGroups.get(i))){
								listenToTheseSatellites.add(sats.get(j).getSid());
							}
						}
						return;
					}
					
					
				}
				for(int i = 0; i < sats.size(); i++){
					String title = "Listen to ";
					title = title.concat(sats.get(i).getName()).concat(" ").concat(sats.get(i).getVersion());
					if (e.getActionCommand().equals(title)) {
						showAllBeacons = false;
						listenToTheseSatellites.clear();
						listenToTheseSatellites.add(sats.get(i).getSid());
					return;
			}
				}
			}
			else if(e.getActionCommand().startsWith("Command")){
				for(int i = 0; i < sats.size(); i++){
					String title = "Command ";
					title = title.concat(sats.get(i).getName()).concat(" ").concat(sats.get(i).getVersion());
					if (e.getActionCommand().equals(title)) {
						Librap.setSid(sats.get(i).getSid());
						return;
					}
				}
			}
			else{
				radioComm.actionPerformed(e);
			}

			
		}

		/* 
		 * valueChanged
		 * Is called when one of the specified JList items are changed
		 * based on the list and the item that is changed to, update the BeaconView
		 * 
		 * Overrides the ListSelectionListener requirement
		 * 
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
		        JList list = (JList) e.getSource();
		        
		        RadioPacket rp = (RadioPacket) list.getSelectedValue();
		        
		        updateBeaconObjects(rp.data);
		        
		        System.out.println("Got beacon");
		        
		        summary.update();
		        pack();
		        updateDemoView();
			}
		}

		/*
		 * updateDemoView
		 * repaints the demoView
		 */
		private void updateDemoView(){
			demoListView.repaint();
		}

		/* (non-Javadoc)
		 * @see edu.umich.engin.rax.libcom.UplinkListener#dataReady()
		 */
		public void dataReady() {
			byte[] bytes = RaxClient.getUplink();
			RapDecode dec = new RapDecode();
			int index = 0;
			Boolean inProgress = true;
			int code = 0;
				while (inProgress) {
					// Runs until the decoder reports done or an error; an uplink that ends mid-rap
					// runs past the array and throws.
					code = dec.processRAPByte(bytes[index++]);

					if (code == Librap.RAP_DECODE_SUCCESS) {
						inProgress = false;
						continue;
					} else if (code == Librap.RAP_HEADER_DECODED) {
						System.out.println("Header Done - dataReady");
						continue;
					} else if (code == Librap.ERROR_WRONG_SID) {
						//This SID does not match the currently selected SID on the client's rap decoder object.
						System.out.println("Error: RAP decoded but ignored (wrong SID)");
						inProgress = false;
					}else if (code != Librap.RAP_DECODE_IN_PROGRESS) {
						inProgress = false;

						Librap.printError(code);
					}
				}
			System.out.println("SENDING ::");
			Librap.printRAP(dec.getRap());
			
			try {
				// The raw uplink bytes are sent whether decoding succeeded, failed or hit a wrong
				// sid.
				sendCommand(bytes);
				System.out.println("Sent a packet to RAX");
			} catch (AX25Exception e) {
				e.printStackTrace();
			}

		}

		/* (non-Javadoc)
		 * @see edu.umich.engin.rax.gstation.CommandSender#sendCommand(byte[])
		 */
		public void sendCommand(byte[] cmd) throws AX25Exception {
			// -1 selects the last radio that received.
			radioComm.send(cmd,-1); //-1 means use last radio received...doesn't really matter for commands since its always all radios
		}

		int numBytesReceived = 0;
		public void dataReceived(byte[] data, int len) {
			numBytesReceived += len;
			try{
				Date rcvd = new Date();
				// Throws NullPointerException if client.parser is missing from the properties.
				if (packet_parser.equals("NONE")) { // treat the incoming byte array as the beacon data itself
					
					// manually create a RadioPacket object for processing
					RadioPacket rap = new RadioPacket();
					rap.data = new byte[data.length];
					System.arraycopy(data, 0, rap.data, 0, data.length);
					rap.setTime(rcvd);
					parseBeacon(rap,rcvd);
				} else {
					// The live argument passed is always true, whatever the live field holds.
					processCapturedRap(data, rcvd, len, true);
				}

			}catch(Exception e){e.printStackTrace();}
		}

		@Override
		public void autoFileDownloadTrigger(int filenum) {
			commandView.autoFileDownloadTrigger(filenum);
		}

		public void close() {
			radioComm.close();
			
		}
		
	}
