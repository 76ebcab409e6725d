/*
 * Checked exception Kiss throws when socket or serial setup fails.
 */
package calneto.kiss;

public class KissException extends Exception
{
    KissException ()
    {
	super ();
    }
    KissException (String s)
    {
	super (s);
    }
}
