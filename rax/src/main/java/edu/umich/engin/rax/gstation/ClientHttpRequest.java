/*
 * Builds a multipart/form-data body in memory, one part per setParameter call, and sends it as a
 * POST on the connection given to the constructor. post must come after all parameters. It closes
 * the body with the final boundary, sets the method and headers before opening the output stream,
 * and returns the response stream.
 */
package edu.umich.engin.rax.gstation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

/**
 * A multipart/form-data POST on a connection the caller opened: each setParameter adds a field,
 * and post sends them all and returns the response body.
 */
public class ClientHttpRequest
{
	private HttpURLConnection connection;
	/**
	 * The boundary is System.nanoTime in hex; it opens every part and, with a trailing "--",
	 * closes the body.
	 */
	private String boundary = "----rax" + Long.toHexString(System.nanoTime());
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public ClientHttpRequest(HttpURLConnection connection) {
		this.connection = connection;
	}

	private void writeHeader(String name, String extra) throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ extra + "\r\n\r\n").getBytes("UTF-8"));
	}

	public void setParameter(String name, String value) throws IOException {
		writeHeader(name, "");
		body.write(value.getBytes("UTF-8"));
		body.write("\r\n".getBytes("UTF-8"));
	}

	public void setParameter(String name, File file) throws IOException {
		writeHeader(name, "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream");
		// The whole file is read into memory before the request is sent.
		body.write(Files.readAllBytes(file.toPath()));
		body.write("\r\n".getBytes("UTF-8"));
	}

	public InputStream post() throws IOException {
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Closing the stream ends the request body; getInputStream then waits for the response.
		try (OutputStream out = connection.getOutputStream()) {
			body.writeTo(out);
		}
		return connection.getInputStream();
	}
}
