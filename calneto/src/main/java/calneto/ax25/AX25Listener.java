package calneto.ax25;

import java.util.EventListener;

/**
 * Callback for each AX.25 frame decoded from the link; it runs on the thread that read the bytes.
 */
public interface AX25Listener extends EventListener
{
    /**
     * While this runs, sends from other threads wait, because delivery holds the Kiss lock.
     */
    public void ax25PacketReceived (AX25Event e);
}
