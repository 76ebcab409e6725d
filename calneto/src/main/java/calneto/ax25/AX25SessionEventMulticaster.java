package calneto.ax25;

/**
 * The event multicaster, the class manages a chain of AX25SessionListener
 * event listeners.
 */
public class AX25SessionEventMulticaster implements AX25SessionListener {
  /**
   * The first listener.
   */
  protected final AX25SessionListener first;

  /**
   * The second listener.
   */
  protected final AX25SessionListener second;

  /** Creates a new instance of AX25SessionEventMulticaster */
  protected AX25SessionEventMulticaster(AX25SessionListener a, AX25SessionListener b) {
    first = a;
    second = b;
  }

  /** Handles the ax25SessionStatus event by invoking
   * ax25SessionStatus on both listeners.
   * @param e Status event.
   */
  public void ax25SessionStatus(AX25SessionEvent e) {
    first.ax25SessionStatus(e);
    second.ax25SessionStatus(e);
  }

  /** remove a listener from the internal list */
  protected AX25SessionListener remove(AX25SessionListener oldl) {
    if (oldl == first)
      return second;
    if (oldl == second)
      return first;
    AX25SessionListener a2 = removeInternal(first, oldl);
    AX25SessionListener b2 = removeInternal(second, oldl);
    if (a2 == first && b2 == second)
      return this;// it's not here
    // Either branch may now be null, and addInternal then returns the other one on its own.
    return addInternal(a2, b2);
  }

  /** remove a listener from the internal list */
  public static AX25SessionListener remove(AX25SessionListener l, AX25SessionListener oldl) {
    return removeInternal(l, oldl);
  }

  /** create an event multicaster, linking the two listeners */
  public static AX25SessionListener add(AX25SessionListener a, AX25SessionListener b) {
    return addInternal(a, b);
  }

  /** create an event multicaster, linking the two listeners */
  public static AX25SessionListener addInternal(AX25SessionListener a, AX25SessionListener b) {
    if (a == null)
      return b;
    if (b == null)
      return a;
    return new AX25SessionEventMulticaster(a, b);
  }

  /** remove a listener from the internal list */
  public static AX25SessionListener removeInternal(AX25SessionListener l, AX25SessionListener oldl) {
    // A null chain stays null. Matching the whole chain by identity empties it.
    if (l == oldl || l == null) {
      return null;
    } else if (l instanceof AX25SessionEventMulticaster) {
      return ((AX25SessionEventMulticaster)l).remove(oldl);
    } else {
      return l; // it's not here
    }
  }
};
