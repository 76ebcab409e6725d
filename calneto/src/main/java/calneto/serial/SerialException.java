/*
 * Checked exception Serial throws for missing, invalid or unopenable port settings.
 */
package calneto.serial;

public class SerialException extends Exception
{
    SerialException ()
    {
	super ();
    }
    SerialException (String s)
    {
	super (s);
    }
}
