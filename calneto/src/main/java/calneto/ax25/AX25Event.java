package calneto.ax25;

import java.util.EventObject;

/**
 * Carries one frame received on an AX25 link.
 */
public class AX25Event extends EventObject
{
    private AX25Packet packet;

    /**
     * source is the AX25 link the frame arrived on.
     */
    public AX25Event (AX25 source, AX25Packet packet)
    {
        super(source);
        this.packet = packet;
    }

    public AX25Packet getPacket ()
    {  return packet;  }
}
