/*
 * Reads a text log one record per parseNextLine call and returns its Base64-decoded bytes. A
 * record starts on a line containing "(" then a port number and a comma, and its Base64 text
 * follows on later lines until a line with no Base64 characters. getPortNum gives the port of the
 * last record read. Once the file ends or fails, it is closed and each later call returns null.
 */
package edu.umich.engin.rax.librap;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class HistoricDataParser {

	DataInputStream cur_file_in;
	BufferedReader cur_file_br;
	int cur_portnum;
	boolean file_open = false;

	public HistoricDataParser(String in_filename, long skip) {
		// Open the file stream
		try
		{
			FileInputStream fstream = new FileInputStream(in_filename);
			cur_file_in = new DataInputStream(fstream);
			// The skip acts on the raw stream before the reader wraps it, so it counts bytes, not
			// lines.
			fstream.skip(skip);
			cur_file_br = new BufferedReader(new InputStreamReader(cur_file_in));
			file_open = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException ex)
		{
			System.out.println("File seek problem...");
			// file_open stays false here, so parseNextLine returns null.
			try { cur_file_in.close(); } catch (IOException e) { }
		}
	}
	
	public byte[] parseNextLine()
	{
		if (file_open == false)
			return null;
		
		String str_line;
		int paren_index = -1, comma_index = -1;
		
		try
		{
			// Skip ahead to the next line containing '('
			do
			{
				str_line = cur_file_br.readLine();
				if (str_line != null)
					paren_index = str_line.indexOf('(');
			} while (str_line != null && paren_index == -1);
			if (str_line == null)
			{
				cur_file_in.close();
				file_open = false;
				return null;
			}
			// Grab the port number
			comma_index = str_line.indexOf(',');
			// For a line "(5, 120)" the text between '(' and ',' is "5".
			cur_portnum = Integer.parseInt(str_line.substring(paren_index+1, comma_index));
			
			// Grab the base64 string
			String whole_base64 = new String();
			while ((str_line = cur_file_br.readLine()) != null)
			{
				// Whitespace and other characters are dropped, so a blank line ends the record.
				str_line = str_line.replaceAll("[^a-zA-Z0-9+/=]","");
				if (str_line.length() == 0)
					break;
				whole_base64 += str_line;
			}
			

			// Decode the base64
			return Base64.decode(whole_base64.getBytes());
		}
		catch (IOException | IndexOutOfBoundsException | NumberFormatException e)
		{
			// A read error or a malformed "(port, length)" line ends the file here and closes it.
			e.printStackTrace();
			try { cur_file_in.close(); } catch (IOException ex) { }
			file_open = false;
		}
		
		return null;
	}

	public int getPortNum() {
		return cur_portnum;
	}
}
