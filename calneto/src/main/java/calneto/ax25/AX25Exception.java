package calneto.ax25;

/**
 * Signals a bad address or frame, or a link that could not be opened.
 */
public class AX25Exception extends Exception
{
    /**
     * Package-private, so only classes in calneto.ax25 create it.
     */
    AX25Exception (String s)
    {
	super (s);
    }
}
