/*
 * Callback that receives each decoded KISS data frame as a KissEvent.
 */
package calneto.kiss;

import java.util.EventListener;

public interface KissListener extends EventListener
{
    public void kissBufferReceived (KissEvent e);
}
