/*
 * Holds the two Fletcher-16 check bytes that Librap.fletcher16 returns together.
 */
package edu.umich.engin.rax.librap;

/**
 *  fletcher checksum result struct 
 *
 */
public class ChecksumHelper
{	
	byte checkA, checkB;

	public ChecksumHelper(byte checkA, byte checkB)
	{
		this.checkA = checkA;
		this.checkB = checkB;
	}
}
