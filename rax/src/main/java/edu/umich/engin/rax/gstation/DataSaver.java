/*
 * Keeps a per-day text backup of every received packet and uploads data files to a server by HTTP
 * POST. addPacket writes each packet as a GMT timestamp header plus Base64 text wrapped at 80
 * characters, and also appends the same text to an in-memory string guarded by a lock shared with
 * the periodic upload thread. getFileWriter switches to a new file when the date-based name
 * changes, closing and uploading the previous one unless automatic uploads are disabled. The
 * upload path must be set, through startPeriodicUpload or setFileUploadPath, before any upload can
 * reach a server.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**Stores packets on disk and handles upload of data files. To start uploading, call startPeriodicUpload()
   This function will set up a thread that uploads the collected data.
 * 
 */
public class DataSaver {
	
	/**
	 * Read by getUnsentPackets and written out by markSentTime; no method here inserts into it, so
	 * callers fill it through getPackets.
	 */
	private TreeMap<Date, SavedPacket> packets;
	private String upload_path;
	private boolean received_flag;
	
	/**
	 * Shared with each PeriodicUpload task created in startPeriodicUpload; addPacket takes it
	 * while updating historic_string and received_flag.
	 */
	private Lock historic_lock;
	private String historic_string;
	FileWriter fstream;
	BufferedWriter fhandle;
	String cur_filename, props_file;
	private Date lastSentTime;

    /**
     * Lazily created by getInstance so all callers share one saver and one open data file.
     */
    private static DataSaver instance = null;
    /**
     * Blocks the automatic uploads in setPropsFile and closeDataFile, but not the explicit
     * sendTodaysData and sendAllData.
     */
    boolean auto_upload_disable;
    
    /**
     * Static, so the station id prefixes data file names for every instance, both when files are
     * created and when sendAllData searches for them.
     */
    private static String station_id = "default";
    private static String historic_prefix = "_data_backup_";
    
	protected DataSaver() {
		packets = new TreeMap<Date, SavedPacket>();
		fstream = null;
		fhandle = null;
		cur_filename = null;
		props_file = "default";
		auto_upload_disable = false;
		received_flag = false;
		historic_lock = new ReentrantLock();
		historic_string = new String();

	}
	
	public void resetReceivedFlag() {
		received_flag = false;
	}
	
	public boolean getReceivedFlag() {
		return received_flag;
	}
	
	public void setPropsFile(String in_props) {
		props_file = in_props;
		if(!auto_upload_disable) {
			uploadFile(props_file);
		}
	}

    public static DataSaver getInstance() {
       if(instance == null) {
          instance = new DataSaver();
       }
       return instance;
    }
	
	public TreeMap<Date, SavedPacket> getPackets() {
		return packets;
	}
	
	/**
	 * Each call starts another upload thread; all of them share historic_lock with addPacket.
	 */
	public void startPeriodicUpload(String in_server_prefix) {
		
		upload_path = in_server_prefix;
		
        PeriodicUpload upload_task = new PeriodicUpload(historic_lock, in_server_prefix);
        Thread new_upload_thread = new Thread(upload_task);
        new_upload_thread.start();
	}
	
	/**
	 * Copies only the first packet_len bytes before encoding, so a reused oversized receive buffer
	 * adds nothing extra. For a 200-character encoding, newlines go before indexes 0, 80 and 160,
	 * giving three payload lines under the header.
	 */
	public void addPacket(byte[] packet, int packet_len, int in_radio) {
		byte[] encoded_packet;
		byte[] small_packet;
		String write_string;
		small_packet = new byte[packet_len];
		System.arraycopy(packet, 0, small_packet, 0, packet_len);		
		
		encoded_packet = Base64.encode(small_packet);
		int encoded_packet_len = encoded_packet.length;
		
		Calendar currentTime = Calendar.getInstance();
	    // GMT is used for both the header and the file name, so files roll over at midnight GMT
	    // rather than local midnight.
	    currentTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		BufferedWriter out = getFileWriter(currentTime);
		try {
			
			// The header records the raw, pre-encoding length and the radio number, and
			// write_string collects the same text for the in-memory copy.
			write_string = String.format("%02d/%02d/%04d %02d:%02d:%02d (%d, %d)", 
									currentTime.get(Calendar.MONTH) + 1, 
				                    currentTime.get(Calendar.DAY_OF_MONTH), 
									currentTime.get(Calendar.YEAR), 
								    currentTime.get(Calendar.HOUR), 
									currentTime.get(Calendar.MINUTE), 
									currentTime.get(Calendar.SECOND), 
									in_radio, 
									packet_len);
									
			out.write(write_string);
			// Base64 payload, wrapped every 80 characters
			for(int i = 0; i < encoded_packet_len; i++) {
				if(i%80 == 0) {
					out.write("\n");
					write_string += "\n";
				}
				out.write(encoded_packet[i]);
				write_string += (char) encoded_packet[i];
			}
			out.write("\n\n");
			write_string += "\n\n";
			// Flushing per packet puts each record on disk before the method returns.
			out.flush();			
			
			// Only the in-memory copy and flag are updated under the lock; the file write has
			// already finished.
			historic_lock.lock();
			
			received_flag = true;
			historic_string += write_string;
			historic_lock.unlock();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void resetHistoricString() {
		historic_string = "";
	}
	
	public String getHistoricString() {
		return historic_string;
	}
	
	private BufferedWriter getFileWriter(Calendar in_cal) {
		String filename = getFileName(in_cal);
		// When the name changes, the old file is closed and uploaded first; the next block then
		// opens the new name in append mode, so a restart on the same day continues the existing
		// file.
		if(cur_filename != null && !cur_filename.equals(filename)) {
			closeDataFile(true);
		}
		
		if(cur_filename == null || !cur_filename.equals(filename)) {
			if(cur_filename != null) {
				closeDataFile(false);
			}
			cur_filename = filename;
			try {
				fstream = new FileWriter(cur_filename, true);
				fhandle = new BufferedWriter(fstream);
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return fhandle;
	}
	
	public void setStationID(String in_id) {
		station_id = in_id;
	}
	
	public void setFileUploadPath(String in_path) {
		upload_path = in_path;
	}
	
	/**
	 * The name is station_id, then "_data_backup_", then zero-padded month, day and year from the
	 * calendar, then ".dat", in the working directory.
	 */
	private String getFileName(Calendar in_cal) {

		return String.format(station_id + historic_prefix + "%02d%02d%02d.dat", 
										in_cal.get(Calendar.MONTH), 
										in_cal.get(Calendar.DAY_OF_MONTH),
										in_cal.get(Calendar.YEAR));
	}
	
	public String getStationId() {
		return station_id;
	}
	
	/**
	 * Closing does not null fhandle. With force_upload set and auto uploads enabled, the data file
	 * is uploaded first and then the props file.
	 */
	public void closeDataFile(boolean force_upload) {
		if(fhandle != null) {
			try {
				fhandle.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		if(force_upload) {
			if(!auto_upload_disable && cur_filename != null) {
				uploadFile(cur_filename);
				uploadFile(props_file);
			}
		}
	}
	
	public void sendTodaysData() {
		if(cur_filename != null) {
			uploadFile(cur_filename);
		}
	}
	
	/**
	 * Matches only names strictly longer than the station prefix that start with it, in the
	 * working directory. These uploads go ahead even when auto uploads are disabled.
	 */
	public void sendAllData() {
		File dir = new File("./");
		String[] children = dir.list();
		if (children != null) {
			String search_prefix = station_id + historic_prefix;
			for (int i=0; i<children.length; i++) {
				String filename = children[i];
				if(filename.length() > search_prefix.length() && filename.substring(0, search_prefix.length()).equals(search_prefix)) {

					uploadFile(filename);
				}
			}
		}
	}
	
	public void disableAutoUploads() {
		auto_upload_disable = true;
	}

	/**
	 * Sends the file as the multipart field "filename" to upload_path + "/fileupload.php". An
	 * IOException ends the attempt without reporting anything to the caller.
	 */
	private void uploadFile(String filename) {
		File out_file = new File(filename);

		System.out.println("Uploading " + filename + " to ops servers...");
		try {
			HttpURLConnection conn = null;
			
			String address = upload_path + "/fileupload.php";
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			
		    ClientHttpRequest post_request = new ClientHttpRequest(conn);
		    
		    post_request.setParameter("filename", out_file);
		    post_request.post();
		    				    
		} catch (IOException e) {
			
		}
	}
	
	public ArrayList<SavedPacket> getUnsentPackets() {
		
		// tailMap includes keys equal to lastSentTime, so the result runs from that time onward in
		// ascending date order.
		SortedMap<Date, SavedPacket> updated = packets.tailMap(lastSentTime);
		
		ArrayList<SavedPacket> packets = new ArrayList<SavedPacket>();
		
		for(Map.Entry<Date, SavedPacket> e : updated.entrySet()) {
			packets.add(e.getValue());
		}
		
		return packets;
	}
	
	/**
	 * Overwrites data.out with lastSentTime followed by every stored packet in key order. Any
	 * exception only prints a message.
	 */
	public void markSentTime(Date time) {
		lastSentTime = time;
		try {
			File outFile = new File("data.out");
			
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(outFile));
			
			output.writeObject(lastSentTime);
			
			for(Map.Entry<Date, SavedPacket> e : packets.entrySet()){
				output.writeObject(e.getValue());
			}
			output.close();
			
		} catch (Exception e) {
			System.out.println("Could not write out file");
		}
	}
	

}
