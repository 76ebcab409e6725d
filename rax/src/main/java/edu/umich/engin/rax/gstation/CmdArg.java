/*
 * Holds one command argument, with its name, its type name and its value, and turns the value into
 * bytes for a command packet. The type picks the encoding: Integer32, Integer16 and Integer8 give
 * 4, 2 and 1 bytes taken from Librap.intToByteArray, and String goes through stringBytes. getSize
 * reports the same count that getBytes returns. An Integer32 value may also have the current epoch
 * seconds and a set time added before it is encoded.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.Librap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

public class CmdArg implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String argName, argType;
	private Object arg;
	/**
	 * When true, getBytes adds the current time in whole seconds since the epoch to an Integer32
	 * value.
	 */
	private boolean sys_offset = false;
	private boolean set_offset = false;
	/**
	 * Seconds added to an Integer32 value when set_offset is true; CommandInstance.getBytes sets
	 * it to the command's execution time.
	 */
	private long set_offset_time = 0;
	
	public Object getArg() {
		return arg;
	}
	public void setArg(Object arg) {
		this.arg = arg;
	}
	public String getArgName() {
		return argName;
	}
	
	public void setSysOffset(boolean in_val){
		sys_offset = in_val;
	}
	
	public boolean getSysOffset(){
		return sys_offset;
	}
	
	public void setSetOffset(boolean in_val){
		set_offset = in_val;
	}
	
	public boolean getSetOffset(){
		return set_offset;
	}
	
	public void setSetOffsetTime(long in_val){
		set_offset_time = in_val;
	}

	public void setArgName(String argName) {
		this.argName = argName;
	}
	public String getArgType() {
		return argType;
	}
	public void setArgType(String argType) {
		this.argType = argType;
	}
	@Override
	public String toString() 
	{
		return argName + " = " + arg;
	}
	
	public int getSize()
	{
		if(argType.equals("Integer32"))
		{
			return 4;
		}
		if(argType.equals("Integer16"))
		{
			return 2;
		}
		if(argType.equals("Integer8"))
		{
			return 1;
		}
		if(argType.equals("String"))
		{
			return stringBytes().length;
		}
		
		// Unknown types give size 0 here and null from getBytes.
		return 0;
	}
	
	public byte[] getBytes()
	{
		long offset = 0;
		
		if(sys_offset){
			Calendar c= Calendar.getInstance();
		    c.setTimeZone(TimeZone.getTimeZone("GMT"));
		    offset = c.getTimeInMillis()/1000;
		}
		
		if(set_offset){
			offset += set_offset_time;
		}
		
		if(argType.equals("Integer32"))
		{
			int time = Integer.parseInt((String)arg);
			// Example: arg "30" with set_offset true and set_offset_time 1000 encodes 1030; the
			// long sum is narrowed back to int.
			time += offset;
			
			byte[] argAsInt = Librap.intToByteArray(time);
			// Bytes go out in the reverse of intToByteArray's order; Integer16 and Integer8 keep
			// only its last two bytes or its last byte.
			return new byte[] {argAsInt[3], argAsInt[2], argAsInt[1], argAsInt[0]};
		}
		if(argType.equals("Integer16"))
		{
			byte[] argAsInt = Librap.intToByteArray(Integer.parseInt((String)arg));
			return new byte[] {argAsInt[3], argAsInt[2]};
		}
		if(argType.equals("Integer8"))
		{
			byte[] argAsInt = Librap.intToByteArray(Integer.parseInt((String)arg));
			return new byte[] {argAsInt[3]};
		}
		if(argType.equals("String"))
		{
			return stringBytes();
		}
		
		return null;
	}
	
	/**
	 * Loads the value as a properties entry under key X, so properties escapes in it are undone.
	 * In the loaded text, a backslash, x and two hex digits become one byte, a backslash and z
	 * drops the trailing zero byte, and other characters are copied. Example: loaded text AB\x41
	 * gives 'A', 'B', 0x41 and a closing 0, four bytes.
	 */
	byte[] stringBytes()
	{
		Properties prop = new Properties();
		ArrayList<Byte> returnBytes  = new ArrayList<Byte>();
		try {
			
			prop.load(new ByteArrayInputStream(("X=" + arg).getBytes( "ASCII" )));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String retString = prop.getProperty("X");
		byte[] retStringByte = retString.getBytes();
		
		boolean c_string = true;
		
		for(int i = 0; i < retString.length(); i++)
		{
			String firstTwo = "";
			if(i < retString.length()-1)
				firstTwo = retString.substring(i,i+2);
			if(firstTwo.equals("\\x"))
			{
				// Two characters must follow the \x, or substring throws.
				String hexNum = retString.substring((i+2), (i+4));
				Byte addByte = (byte) Integer.parseInt(hexNum, 16);
				returnBytes.add(addByte);
				i+=3;
			}
			else if(firstTwo.equals("\\z"))
			{
				c_string = false;
				i++;
			}
			else
				returnBytes.add(retStringByte[i]);
		}
		
		byte[] returnByteArray;
		if(c_string)
			returnByteArray = new byte[returnBytes.size()+1]; 
		else
			returnByteArray = new byte[returnBytes.size()];
		
		if(c_string)
			returnByteArray[returnByteArray.length-1] = 0;
		for(int i = 0; i < returnBytes.size(); i++)
		{
			returnByteArray[i] = returnBytes.get(i);
		}
		
		return returnByteArray;
	}
}
