package edu.umich.engin.rax.libcom;

import edu.umich.engin.rax.librap.DataPacket;
import edu.umich.engin.rax.librap.Librap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Ground-side client: queues uplinks read from the server, writes received DAP parts to files and
 * asks the server for missing parts.
 */
public class RaxClient {
	private final String username;
	private final String password;
	private final String serverAddress;
	private final int port;
	/**
	 * Static, so every client instance shares one queue; access is guarded by the RaxClient class
	 * lock.
	 */
	private static Queue<Byte[]> uplinks = new LinkedList<Byte[]>();
	/**
	 * Static, so only the listener given to the last constructed client receives timeouts;
	 * DapTimeout.run casts it to GroundInterface.
	 */
	private static UplinkListener parent = null;

	/**
	 * Removes the oldest uplink and unboxes it; returns null when none is waiting.
	 */
	public static synchronized byte[] getUplink() {
		if (uplinks.isEmpty()) {
			System.out.println("Uplinks queue is empty");
			return null;
		}
		Byte Bytes[] = uplinks.remove();
		byte bytes[] = new byte[Bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Bytes[i];
		}
		return bytes;
	}

	private Socket connect() throws IOException {
		Socket sock = new Socket(InetAddress.getByName(this.serverAddress), this.port);
		// Reads block at most 300000 ms, five minutes, before throwing SocketTimeoutException.
		sock.setSoTimeout(300000);
		return sock;
	}

	public RaxClient(String username_, String password_, String serverAddress_, int port_, UplinkListener parent) {
		this.serverAddress = serverAddress_;
		this.port = port_;
		this.username = username_;
		this.password = password_;

		RaxClient.parent = parent;
	}

	public boolean sendPacket(byte packet[], byte flag) throws Exception {
		// FLAGS_ACK_REQ is the top bit, so it is masked off to compare the packet type alone; e.g.
		// 0x81 gives 0x01, a DAP.
		int packet_id = (byte)(flag & 0x7F);
		Socket socket = null;
		try {
			//If it's a data packet, write its data into a part file
			if (packet_id == Librap.FLAGS_DAP){
				//Prepare the data packet and decode it from the data received
				DataPacket dap = new DataPacket();
				dap.dapDecode(packet,11);
				
				//Get the file number and file part of the packet just received
				int filenum = dap.getFileNum();
				int filepart = dap.getFilePart();
				
				//Start or reset the dap timeout. The timeout value is by default 30000ms but can be changed
				DapTimeout.restart(filenum);
				
				//If the directory that the file should be put in has not yet been made, make it
				String dir = "file_" + filenum;
				File f = new File(dir);
				// mkdir returns false when the directory already exists, so later parts of the
				// same file go into it.
				f.mkdir();
				
				//Get the file_part file
				f = new File(dir + "/part_"+ String.format("%04d",filepart));
				
				//Write the data into the part file
				try (FileOutputStream fos = new FileOutputStream(f)) {
					fos.write(dap.getData());
				}
			}
		}
		finally {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		return false;
	}

	/** Reads one message of the server, up to the '\0' that ends it. */
	private static String readMessage(BufferedReader fromServer) throws IOException {
		Character ch;
		String response = "";
		// read returns -1 at end of stream, which the char cast turns into 0xFFFF; that is what
		// the next check catches.
		while((ch = ((char)fromServer.read())) != '\0') {
			if (ch == (char) -1)
				throw new IOException("Connection closed by the server");
			response = response + ch;
		}
		return response;
	}

	public boolean sendMissingFilepartsRequest(int filenum,Vector<Integer> ranges) throws Exception {
		Socket socket = null;
		PrintWriter toServer = null;
		BufferedReader fromServer = null;
		try {
			//Starting timer
			DapTimeout.restart(filenum);

			// A new connection for each request; the finally block closes it on every path,
			// including the error throws.
			socket = connect();
			System.out.println("Connected");
			fromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			System.out.println("Requesting missing file parts for file number" + filenum);
			toServer = new PrintWriter(socket.getOutputStream(),true);
			// Fields are space-separated and the request ends with '\0', the same terminator
			// readMessage expects back.
			toServer.print(Messages.SEND_MISSING_FILEPARTS + " "+ username + " " + password + " " + filenum + "\0");
			toServer.flush();
			//Get response
			String response = readMessage(fromServer);
			if (!response.equals(Messages.PERMIT_SESSION)) {
				String error_msg = "";
				if (response.endsWith(Messages.INVALID_CLIENT)) {
					error_msg = Messages.INVALID_CLIENT;
				} else {
					error_msg = "Unknown error occurred";
				}
				throw new Exception(error_msg);
			}
			//Get missing file parts list
			response = readMessage(fromServer);
			if (response.startsWith(Messages.MISSING_FILEPARTS_LIST)) {
				System.out.println("Got the fileparts list. Printing it out");
				System.out.println(response);
				System.out.println("Missing Fileparts Session Done");
				// Splits on runs of '-' and newline, takes token 0 as the list header and adds
				// every later token as an integer; e.g. "X\n3-5\n9" adds 3, 5 and 9. A non-numeric
				// token throws NumberFormatException.
				String tokens[] = (response.split("[-\n]+"));
				for (int i = 1; i < tokens.length; i++) {
					ranges.add(Integer.parseInt(tokens[i]));
				}
				// ranges is appended to, not cleared, so entries the caller passed in also keep
				// the timeout running.
				if (ranges.size() == 0) {
					DapTimeout.off();
				}
			}
			else {
				throw new Exception("Unknown error occurred");
			}

		}
		finally {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}

		return false;
	}

	/**
	 * This takes in ms
	 * @param t
	 */
	public static void setDapTimeout (long t) {
		DapTimeout.newTimeout(t);


	}
	/**
	 * One static timer shared by all clients, ticking every length ms. A tick arms trigger and the
	 * next tick fires unless a restart cleared it in between. E.g. with 30000 ms and a last packet
	 * at 5000 ms, the tick at 30000 arms and the one at 60000 fires.
	 */
	public static class DapTimeout extends TimerTask {
		static long length = 30000;
		static Timer timeout = null;
		static int dapfilenum = 0;
		static boolean trigger = false;
		static DapTimeout dapTimeout = null;

		public DapTimeout() {
			// Replaces the static Timer; restart only gets here after off or run has cancelled the
			// previous one.
			timeout = new Timer();

			System.out.println("Instantiated");
		}

		public static void newTimeout (long newtimeout) {
			System.out.println("Dap Timeout set to "+newtimeout+"ms");
			// Only timers started after this call use the new length; a running timer keeps its
			// period.
			length = newtimeout;
		}
		public static void off() {
			if (dapTimeout != null) {
				dapTimeout = null;
				timeout.cancel();
			}
		}
		public static void restart(int filenum) {
			if (dapTimeout == null) {
				dapfilenum = filenum;
				dapTimeout = new DapTimeout();
				timeout.scheduleAtFixedRate(dapTimeout,0,length);
			}
			// Clearing trigger on every packet is what postpones the timeout.
			trigger = false;
		}
		public void run () {
			//If timer ran with no updates (i.e. timer was not turned off/restarted
			if (trigger) {
				System.out.println("Timed out! Trigger the missing parts check");
				//Cancel current timer and null the dap timeout
				timeout.cancel();
				dapTimeout = null;

				((GroundInterface)parent).autoFileDownloadTrigger(dapfilenum);
			}
			trigger = true;
		}
	}

	public void acquireUplinkData(int uplinkSize,BufferedReader fromServer) throws Exception {
		System.out.println("In requestUplink");
		Byte uplink[] = new Byte[uplinkSize];
		char data_in[] = new char[uplinkSize];
		// Loops because read may return fewer chars than asked; end of stream before uplinkSize
		// chars throws.
		for (int got, n = 0; n < uplinkSize; n += got)
			if ((got = fromServer.read(data_in, n, uplinkSize - n)) == -1)
				throw new IOException("Uplink data ended early");
		for (int i = 0; i < uplinkSize; i++) {
			// Each char keeps only its low 8 bits, e.g. 0x20AC becomes 0xAC.
			uplink[i] = (byte) data_in[i];
		}
		synchronized (RaxClient.class) {
			uplinks.add(uplink);
		}
		System.out.println("client side uplink finished");
	}
}
