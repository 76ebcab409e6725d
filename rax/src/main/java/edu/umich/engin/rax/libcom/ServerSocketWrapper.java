/*
 * Wraps a ServerSocket that is bound to the given port when constructed, and exposes only blocking
 * accept and close.
 */
package edu.umich.engin.rax.libcom;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerSocketWrapper {
	private ServerSocket socket;

	public ServerSocketWrapper(int port_) throws Exception {
		this.socket = new ServerSocket(port_);
	}
	
	public Socket accept() throws IOException {
		return this.socket.accept();
	}
	
	public void close() throws IOException {
		this.socket.close();
	}
}
