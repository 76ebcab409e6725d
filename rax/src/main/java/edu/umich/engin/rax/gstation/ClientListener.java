/*
 * Keeps a client connection to an upstream TCP server and relays its KISS frames to radios,
 * reconnecting without end when the link drops. run connects, then reads one byte at a time into a
 * KissParser; each finished frame loses its port byte, and the payload goes to RadioComm.send with
 * the radio number taken from that byte's high four bits. sendData works the other way,
 * KISS-encoding bytes and writing them to the same socket from the caller's thread. It writes only
 * while socket_open is set, which run keeps in step with the connection.
 */
package edu.umich.engin.rax.gstation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import calneto.ax25.AX25Exception;

class ClientListener implements Runnable
{
	int portNum;
	Socket cur_socket;
	String address;
	RadioComm parentComm;
	InputStream in_socket_stream;
	OutputStream out_socket_stream;
	/**
	 * True only from a successful connect until the connection is lost or the stream ends; the
	 * read loop runs, and sendData writes, only while it is set.
	 */
	boolean socket_open;
	
	public ClientListener(String in_address, int in_port, RadioComm parent) 
	{
		this.address = in_address;
		this.portNum = in_port;
		this.parentComm = parent;
		this.socket_open = false;
	}
	public void run() 
	{
		int in_length;
		int parsed_length;
		
		byte[] in_data = new byte[2000];
		
		while(true)
		{
			try 
			{
				socket_open = false;
				cur_socket = new Socket(address, portNum);
				// With a 10-second read timeout, an idle read throws InterruptedIOException, which
				// the read loop treats as nothing received and retries.
				cur_socket.setSoTimeout(10000);
				socket_open = true;
				
				System.out.println("Incoming connection on: " + cur_socket + "\n");
				
				in_socket_stream = cur_socket.getInputStream();
				out_socket_stream = cur_socket.getOutputStream();
			} catch (SocketException se) {
				System.out.println("Connection lost to upstream server... ");
				try {
					if(out_socket_stream != null)
						out_socket_stream.close();
					if(in_socket_stream != null)
						in_socket_stream.close();
					if(cur_socket != null)
						cur_socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Strip command frames, since only data should be sent out; the parser drops the frame
			// markers, undoes the KISS escapes and keeps a frame that spans several reads.
			KissParser kiss_parser = new KissParser(0x00, false);
			while(socket_open) 
			{
				try {
					// The parser keeps only the last frame of each call, so it gets one byte at a time
					in_length = in_socket_stream.read(in_data, 0, 1);
					
					// A frame is passed on once its closing marker has been read.
					if(in_length > 0 && (parsed_length = kiss_parser.parse(in_data, in_length)) > 0) 
					{
						// After the port byte, the parsed bytes are the payload.
						byte[] real_data = new byte[Math.max(parsed_length - 1, 0)];
						System.arraycopy(kiss_parser.getParsedByteArray(), 1, real_data, 0, real_data.length);
						
						// Masking with 0xFF keeps a port byte of 0x80 or more positive: 0xA0 gives
						// radio 10, and 0x10 gives radio 1.
						byte which_downstream_radio = (byte)((kiss_parser.getCurrentPort() & 0xFF) >> 4);
						
						try 
						{
							parentComm.send(real_data, which_downstream_radio);
						} catch (AX25Exception e) {
							e.printStackTrace();
						}
					} else if(in_length == -1) {
						socket_open = false;
						break;
					}
				} catch (InterruptedIOException e) {
					continue;
				} catch (SocketException se) {
					System.out.println("Connection lost to upstream server.... ");
					socket_open = false;
					try {
						out_socket_stream.close();
						in_socket_stream.close();
						cur_socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				} catch (IOException e) {
					socket_open = false;
					System.out.println("Connection lost to upstream server..... ");
					try {
						out_socket_stream.close();
						in_socket_stream.close();
						cur_socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
			try {
				if(cur_socket != null)
					cur_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the first num_bytes of out_data, KISS-encodes them with port_num + 1 and writes the
	 * result; returns -1 on a write timeout and 0 otherwise, including when nothing was sent.
	 */
	public int sendData(byte[] out_data, int port_num, int num_bytes) 
	{
		if(socket_open && num_bytes > 0)
		{
			try {
				byte[] out_data_resized = new byte[num_bytes];
				System.arraycopy(out_data, 0, out_data_resized, 0, num_bytes);
				
				byte[] out_data_new = KissParser.encode(out_data_resized, port_num + 1);
				out_socket_stream.write(out_data_new);
			} catch (InterruptedIOException e) {
				/* Socket Timeout */
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}

}
