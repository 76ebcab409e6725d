package calneto.ax25;

import java.util.EventListener;

/**
 * The listener interface for receiving AX.25 session
 * status events.
 */

public interface AX25SessionListener extends EventListener {

  /**
   * Called when the session status changes.
   */

  public void ax25SessionStatus (AX25SessionEvent e);
}
