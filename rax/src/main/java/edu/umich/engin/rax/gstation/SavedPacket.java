package edu.umich.engin.rax.gstation;

import java.io.Serializable;
import java.util.Date;

public class SavedPacket implements Serializable
{
	/*
	 * Saved Packet is used for storing data over time,
	 * together with the time it was received
	 */
	private static final long serialVersionUID = 1L;
	private byte[] data;
	/**
	 * The time is stamped when the object is built, not when the bytes came in.
	 */
	private Date timeRecvd = new Date();
	
	public SavedPacket(byte[] data) 
	{
		// Keeps the array it is given rather than a copy, so later writes to it show up here.
		this.data = data;
	}

	public byte[] getData() 
	{
		return data;
	}

	public Date getTimeRecvd() 
	{
		return timeRecvd;
	}
}
