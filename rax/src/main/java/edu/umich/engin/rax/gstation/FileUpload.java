/*
 * Sends a file over the radio link in 180-byte parts, one part at a time, and uses returned
 * acknowledgements to decide which parts are done. loadFile splits the file into static arrays,
 * and upload sends the part at curpart through the CommandSender, keeping that packet's HMAC.
 * dapAckReceived marks the part whose HMAC matches an ack and calls upload for the next one, while
 * UploadTimeout calls upload again when no progress happens for a timer period. All state is
 * static, so only one transfer exists at a time, and setCommandSender and loadFile must come
 * before upload.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.DataPacket;
import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RadioPacket;
import edu.umich.engin.rax.librap.RapCreate;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

class FileUpload {
	/**
	 * Parts are cut at this size: a 400-byte file gives two full parts plus a 40-byte remainder,
	 * so 3 parts with the last one 40 bytes long.
	 */
	private static int max_partsize = 180;
	
	/**
	 * Indexed from zero, while part numbers on the wire start at 1 (setFilePart(i+1)).
	 */
	static byte[][] fileparts;
	static int[] fileparts_lengths;
	static boolean[] confirmedparts;
	static byte[][] hmacs;
	
	static int length_of_last;
	static int num_of_parts;
	static int cur_filenum;
	static long filelength;
	static int curnum;
	static CommandSender commandSender;
	/**
	 * True while upload is building and sending, so a timer tick does not start a second send at
	 * the same time.
	 */
	static boolean sending = false;
	/**
	 * Index of the next part to consider; it persists across calls and is reset by stop and after
	 * the last part.
	 */
	static int curpart = 0;
	
	static boolean loadFile(File file) {
		
		try {
			filelength = file.length();
			if(filelength == 0) {
				return false;
			}
			
			length_of_last = (int) (filelength % max_partsize);
			num_of_parts = (int) (filelength / max_partsize) + (length_of_last == 0 ? 0 : 1);
			fileparts = new byte[num_of_parts][max_partsize];
			fileparts_lengths = new int[num_of_parts];
			confirmedparts = new boolean[num_of_parts];
			hmacs = new byte[num_of_parts][max_partsize];
	
			System.out.println("Opening ze file, " + filelength + " bytes long, in " + num_of_parts + " parts");
			
			FileInputStream fis = new FileInputStream(file);
			int bytecount = 0;
			for(int i = 0; i < num_of_parts; i++) {
				// Only the final read count is checked after the loop; for the 400-byte example
				// the last read returns 40, which matches length_of_last.
				bytecount = fis.read(fileparts[i]);
				if(i == num_of_parts - 1 && length_of_last != 0) {
					fileparts_lengths[i] = length_of_last;
				} else {
					fileparts_lengths[i] = max_partsize;
				}
				confirmedparts[i] = false;
			}
			if(bytecount == fileparts_lengths[num_of_parts - 1]) {
				System.out.println("Success! Now do something");
			} else {
				System.out.println("Fail :(, In: " + bytecount + " Calc'd: " + fileparts_lengths[num_of_parts - 1]);
				return false;
			}
			return true;	
		} catch(Exception e) {
			return false;
		}
	}
	
	static void setCommandSender(CommandSender cs) {
		commandSender = cs;
	}
	
	/**
	 * Part numbers below start and above end are marked confirmed: start=3, end=5 marks parts 1, 2
	 * and 6 onward, leaving parts 3 to 5. The recursive calls pass 0,0, which marks nothing.
	 */
	static void upload(int filenum, int start, int end) {
		cur_filenum = filenum;
		for(int i = 1; i < start; i++) {
			confirmedparts[i - 1] = true;
		}
		if(end != 0) {
			for(int i = end; i < num_of_parts; i++) {
				confirmedparts[i] = true;
			}
		}
		if(num_of_parts == 0) {
			return;
		}
		
		if(end == 0) {
			end = num_of_parts;
		}
		
		System.out.println("Told to upload from: " + (start+1) + " to " + end);
		
		DataPacket dap = new DataPacket();
		
		RadioPacket rap;
		dap.setPid((byte) 0);
		dap.setFileNum(filenum);
		dap.setTotalParts(num_of_parts);
		
		curnum = 0;
		int numsent = 0;
		sending = true;
		int i = curpart;
		// Sends one unconfirmed part per call; skips parts that are already acknowledged
		if(curpart < num_of_parts) {
			// Already-acknowledged parts advance curpart through a recursive call, so a run of
			// confirmed parts adds one stack frame each.
			if(confirmedparts[i] == true) {
				curpart++;
				upload(filenum, 0, 0);
				return;
			} else {
				dap.setFilePart(i+1);
				dap.setData(fileparts[i]);
				dap.setLength(fileparts_lengths[i]+Librap.DAP_HEAD_LENGTH);
				RapCreate rc = new RapCreate();
				try {
					System.out.println("Length of file part " + (i+1) + ": " + fileparts_lengths[i] + " Header: " + Librap.DAP_HEAD_LENGTH + " DAP: " + dap.getBytes().length);
					rc.buildRAP(dap.getBytes(), fileparts_lengths[i] + Librap.DAP_HEAD_LENGTH, (byte) 0x81);
					try {
						rap = rc.getRap();
						// The HMAC is kept so that dapAckReceived can match an incoming ack to
						// this part.
						hmacs[i] = rap.hmac;
						System.out.print("HMAC: 0x");
						for(int k = 0; k < 4; k++) {
							System.out.printf("%x", rap.hmac[k]);
						}
						System.out.println("");
						commandSender.sendCommand(rap.getBytes());
					} catch (Exception e) {
						e.getStackTrace();
					}
				} catch (Exception e1) {
				}
			}
			numsent++;
		}
		sending = false;
		// Zeroing num_of_parts makes later acks get ignored and makes the timer stop itself on its
		// next tick.
		if(curpart >= num_of_parts) {
			System.out.println("Done! Numsent=0");
			num_of_parts = 0;
			curpart = 0;
		} else {
			UploadTimeout.restart(0);
		}
		System.out.println("Done with upload flood. Sent " + numsent + " parts");
	}
	
	static public void stop() {
		UploadTimeout.stop();
		curpart = 0;
	}
	
	/**
	 * The first part whose stored HMAC matches the ack's first four bytes is confirmed, and upload
	 * is called right away to send the next part.
	 */
	static void dapAckReceived(RadioPacket ack) {
		if(num_of_parts == 0) 
			return;
		System.out.print("We have an ack, checking: 0x");
		for(int k = 0; k < 4; k++) {
			System.out.printf("%x", ack.data[k]);
		}
		System.out.println("");
		int i, k;
		// Match the first 4 bytes of the ack against the stored HMACs
		for(i = 0; i < hmacs.length; i++) {
			for(k = 0; k < 4; k++) {
				if(hmacs[i][k] != ack.data[k])
					break;
			}
			if(k == 4) {
				//Valid!
				confirmedparts[i] = true;
				System.out.println("YESSSSS. FILE PART " + (i+1) + " ACK!!!!!");
				upload(cur_filenum, 0, 0);
				break;
			}
		}
		if(i == hmacs.length) {
			System.out.println("RECEIVED ACK, NO MATCH.");
		}
	}
	
	/**
	 * Runs every 4000 ms. One tick arms trigger, and the next tick resends if no send cleared it
	 * in between, so a resend comes 4 to 8 seconds after the last send.
	 */
	static class UploadTimeout extends TimerTask {
		static long length = 4000L;
		static Timer timeout = null;
		static int dapfilenum;
		static boolean trigger = false;
		static UploadTimeout dapTimeout;
		
		public UploadTimeout() {
			timeout = new Timer();
			System.out.println("Instantiated");
		}
		/**
		 * A Timer is created only when none exists and parts remain; otherwise the call just
		 * clears trigger, restarting the wait.
		 */
		public static void restart(int filenum) {
			if(dapTimeout == null || timeout == null) {
				if(num_of_parts > 0) {
					dapTimeout = new UploadTimeout();
					timeout.scheduleAtFixedRate(dapTimeout, 0L, length);					
					System.out.println("Timer starting, triggering every " + length + "ms");
				}
			}
			dapfilenum = filenum;
			trigger = false;
			System.out.println("Restarting timer: " + num_of_parts + " parts");
		}
		
		public static void stop() {
			if(timeout != null) {
				timeout.cancel();
			}
			dapTimeout = null;
			timeout = null;
			trigger = false;
		}
		
		@Override
		public void run() {
			if(num_of_parts == 0) {
				stop();
			} else if(trigger && !sending) {
				System.out.println("Upload timed out! Trigger to upload non confirmed parts");
				// The task drops its own timer before calling upload, so upload's restart call
				// builds a fresh Timer.
				timeout.cancel();
				dapTimeout = null;
				timeout = null;
				trigger = false;
				upload(cur_filenum, 0, 0);
			} else {
				trigger = true;
			}
		}
	}
}
