package calneto.ax25;

import java.util.EventObject;

/**
 * Status event of an AX.25 session.
 */

public class AX25SessionEvent extends EventObject {
  public static final int CONNECTED = 0;
  public static final int DISCONNECTED = 1;
  public static final int SENT = 2;
  public static final int RECEIVED = 3;

  /**
   * The ID of the event.
   */
  private int id;

  /**
   * Whether or not the event is consumed.
   */
  private boolean consumed = false;

  private byte[] data;

  /**
   * consumed is set to true here, so isConsumed is already true before consume is called.
   */
  public AX25SessionEvent(AX25Session source, int id, byte[] data) {
    super(source);
    this.id = id;
    this.data = data;
    consumed = true;
  }

  /**
   * Returns the ID of the event as an integer.
   */
  public int getID() {
    return(id);
  }

  public byte[] getData() {
    return(data);
  }

  /**
   * Marks the event consumed; this is already the case from construction.
   */
  protected void consume() {
    consumed = true;
  }

  protected boolean isConsumed() {
    return consumed;
  }
}
