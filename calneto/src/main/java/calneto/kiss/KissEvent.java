/*
 * Carries one decoded KISS payload from a Kiss source to listeners. Kiss's received passes id 0
 * and a freshly copied array, which getBuffer returns as stored.
 */
package calneto.kiss;

import java.util.EventObject;

public class KissEvent extends EventObject
{
    private int id=0;
    private boolean consumed=false;
    private byte [] buffer;

    public KissEvent (Kiss source, int id, byte [] fromBuffer)
    {
        super(source);
        this.id = id;
        this.buffer = fromBuffer;
        consumed = true;
    }
    public int getID ()
    {  return this.id;  }

    public byte [] getBuffer ()
    {  return this.buffer;  }

    protected void consume ()
    {
        consumed = true;
    }
    protected boolean isConsumed ()
    {
        return consumed;
    }
}
