/*
 * Checked exception that the CRC check throws when the residue is nonzero.
 */
package calneto.ftl0;

public class CRCException extends Exception
{
	  public CRCException(){ super(); }

	  public CRCException (String s) { super(s); }
}
