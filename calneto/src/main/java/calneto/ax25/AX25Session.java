package calneto.ax25;

import java.util.Properties;
import java.util.Vector;

import calneto.util.Util;

public class AX25Session implements AX25Listener {
  /**
   * Values held in state; they differ from the AX25SessionEvent IDs, where CONNECTED is 0 rather
   * than 2.
   */
  public final static int DISCONNECTED = 0;
  public final static int CONNECTING = 1;
  public final static int CONNECTED = 2;
  public final static int DISCONNECTING = 3;

  /**
   * Each session reads these from the properties under its own prefix.
   */
  private int T1_TIME = 1000;
  private int T2_TIME = 250;
  /**
   * Idle timer in ms: process starts it while connected when no T1 or T2 runs, and any frame from
   * the peer cancels it.
   */
  private int T3_TIME = 5000;
  /**
   * retries is incremented before the comparison, so with 10 a connect sends the first SABM plus 9
   * resends, and the tenth expiry gives up.
   */
  private int MAX_RETRIES = 10;

  String source;
  String destination;
  AX25 ax25;
  /**
   * N(S) expected next from the peer, kept in 0..7.
   */
  int nr;
  int ns;
  int state;
  Vector waitingAck = new Vector();
  Timer T1;
  Timer T2;
  Timer T3;
  int retries = 0;
  /**
   * Null when no listener, one listener, or an AX25SessionEventMulticaster chain of them.
   */
  transient AX25SessionListener ax25SessionListener;

  /**
   * The prefix selects the keys, so prefix "p" reads "p.AX25.Session.T1"; a non-numeric value
   * makes Integer.valueOf throw out of the constructor, and with no properties the field defaults
   * stay.
   */
  public AX25Session(String source, String prefix, AX25 ax25) {
    this.source = source;
    destination = null;
    this.ax25 = ax25;
    state = DISCONNECTED;
    Properties prop;

    if ((prop = Util.getProperties()) != null) {
      T1_TIME = Integer.valueOf(prop.getProperty(prefix + ".AX25.Session.T1", "1000")).intValue();
      T2_TIME = Integer.valueOf(prop.getProperty(prefix + ".AX25.Session.T2", "250")).intValue();
      T3_TIME = Integer.valueOf(prop.getProperty(prefix + ".AX25.Session.T3", "5000")).intValue();
      MAX_RETRIES = Integer.valueOf(prop.getProperty(prefix + ".AX25.Session.MAX_RETRIES", "10")).intValue();
    }
  }

  protected void processEvent(AX25SessionEvent e) {
    processAX25SessionEvent(e);
  }

  public synchronized void addAX25SessionListener(AX25SessionListener l) {
    ax25SessionListener = AX25SessionEventMulticaster.add(ax25SessionListener, l);
  }

  public synchronized void removeAX25SessionListener(AX25SessionListener l) {
    ax25SessionListener = AX25SessionEventMulticaster.remove(ax25SessionListener, l);
  }

  protected void processAX25SessionEvent(AX25SessionEvent e) {
    if (ax25SessionListener != null)
      ax25SessionListener.ax25SessionStatus(e);
  }

  /**
   * Registers as listener before the SABM goes out so the UA reply is seen; it returns at once,
   * and the outcome arrives later as a CONNECTED or DISCONNECTED event.
   */
  public void connect(String destination) {
    try {
      this.destination = destination;
      ax25.addAX25Listener(this);
      nr = 0;
      ns = 0;
      retries = 0;
      waitingAck.removeAllElements();
      state = CONNECTING;
      sendSABM();
      // T1 is started after the SABM is sent. If send throws, no timer runs and the connect fails
      // at once with a DISCONNECTED event.
      T1 = new Timer(T1_TIME);
    } catch (AX25Exception e) {
      System.out.println(e.toString());
      state = DISCONNECTED;
      ax25.removeAX25Listener(this);
      if (ax25SessionListener != null) {
        ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
      }
    }
  }

  /**
   * Takes the peer's address from p's source and replies UA; ax25PacketReceived drops frames while
   * destination is null, so this is how an incoming link is taken up. On a send failure the state
   * is unchanged and no event is raised.
   */
  public void accept(AX25Packet p) {
    try {
      destination = p.getSource();
      ax25.addAX25Listener(this);
      // UA
      AX25Packet a = new AX25Packet(source, destination, AX25Packet.UA, (byte)0xF0);
      ax25.send(a);
      nr = 0;
      ns = 0;
      waitingAck.removeAllElements();
      state = CONNECTED;
      if (ax25SessionListener != null) {
        ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.CONNECTED, null));
      }
    } catch (AX25Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * With unsolicited true the link drops locally without sending anything or raising an event;
   * otherwise DISC is sent and a UA or the T1 retries finish it.
   */
  public void disconnect(boolean unsolicited) {
    if (unsolicited) {
      // Immediate disconnect
      System.out.println("upload.disconnect immediate");
      if (T1 != null) {
        T1.interrupt();
        T1 = null;
      }
      state = DISCONNECTED;
      ax25.removeAX25Listener(this);
    }
    else {
      System.out.println("upload.disconnect DISC");
      try {
        // DISC
        AX25Packet p = new AX25Packet(source, destination, AX25Packet.DISC, (byte)0xF0);
        ax25.send(p);
        state = DISCONNECTING;
        // The previous T1 is not interrupted; timerExpired ignores it because it no longer equals
        // T1.
        T1 = new Timer(T1_TIME);
      }
      catch (AX25Exception e) {
        System.out.println(e.toString());
      }
    }
  }

  public int getState() {
    return state;
  }

  public String getDestination() {
    return destination;
  }

  /**
   * Sequence numbers are 3 bits, so ns wraps 7 to 0; while seven frames are outstanding send
   * waits for an acknowledgement, so no N(S) repeats in the queue. Each send replaces T1 without
   * interrupting the previous timer, so the old thread still wakes; timerExpired ignores it
   * because it no longer equals T1.
   */
  public void send(byte[] data) {
    try {
      synchronized (this) {
        // Each wait lasts at most T1_TIME before the size is rechecked, and acked's notifyAll
        // wakes it sooner; the loop also ends once state leaves CONNECTED.
        while (waitingAck.size() >= 7 && state == CONNECTED)
          wait(T1_TIME);
      }
      // I frame
      AX25Packet p = new AX25Packet(source, destination, AX25Packet.I, ns, nr,
                                    (byte)0xF0, data);
      // Wraps after 7, e.g. ns 7 becomes 0.
      ns = (ns + 1) & 7;
      p.setCommandBit(true);
      ax25.send(p);
      System.out.println("AX25Session.send: " + p.toString());
      waitingAck.addElement(p);
      retries = 0;
      T1 = new Timer(T1_TIME);
    }
    catch (AX25Exception | InterruptedException e) {
      System.out.println(e.toString());
    }
  }

  public void ax25PacketReceived(AX25Event event) {
    AX25Packet p = event.getPacket();
    // Only frames sent to source by the current peer count; before connect or accept destination
    // is null, so all are ignored.
    if ( (destination != null) && p.getDestination().equals(source) && p.getSource().equals(destination)) {
      process(p);
    }
  }

  private void sendSABM() throws AX25Exception {
    System.out.println("sendSABM");
    AX25Packet p = new AX25Packet(source, destination, AX25Packet.SABM, (byte)0xF0);
    p.setCommandBit(true);
    ax25.send(p);
  }

  /**
   * Removes every queued frame whose N(S) equals seq, then restarts T1 only if frames are still
   * outstanding. Each acknowledged frame raises a SENT event, and a send waiting for the window
   * is woken.
   */
  private synchronized void acked(int seq) {
    System.out.println("acked " + seq);
    if (T1 != null) {
      T1.interrupt();
      T1 = null;
    }
    int i = 0;
    // i is not advanced after a removal because the next element shifts down into index i.
    while (i < waitingAck.size()) {
      AX25Packet p = (AX25Packet)waitingAck.elementAt(i);
      if (p.getNs() == seq) {
        System.out.println("ACK " + seq);
        waitingAck.removeElementAt(i);
        retries = 0;
        if (ax25SessionListener != null) {
          ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.SENT, null));
        }
      }
      else
        i++;
    }
    if (waitingAck.size() != 0)
      T1 = new Timer(T1_TIME);
    notifyAll();
  }

  /**
   * Acknowledges the sequence numbers below nr down to the oldest queued frame; an N(R) past the
   * frames outstanding, as a resent frame can carry, acknowledges none.
   */
  private void ackedBelow(int nr) {
    if (waitingAck.isEmpty())
      return;
    // Example: oldest N(S) 5, three frames queued, nr 0 gives i = (0-5)&7 = 3, so 7, 6 and 5 are
    // acked in turn. With the same nr but only two frames queued, 3 exceeds the size and none are
    // acked.
    for (int i=(nr - ((AX25Packet)waitingAck.elementAt(0)).getNs()) & 7; i>0 && i<=waitingAck.size(); i--) {
      if (--nr < 0)
        nr = 7;
      acked(nr);
    }
  }

  private void process(AX25Packet p) {
    System.out.println("AX25Session.process: " + p.toString());
    if (T3 != null) {
      T3.interrupt();
      T3 = null;
    }
    try {
      switch (p.getType()) {
        case AX25Packet.RR:
          if (state == CONNECTED) {
            // The peer's N(R) releases every queued frame before it.
            ackedBelow(p.getNr());
            if (waitingAck.isEmpty()) {
              // Nothing to wait for, so stop T1
              if (T1 != null) {
                T1.interrupt();
                T1 = null;
              }
            }
          }
          break;
        case AX25Packet.I:
          if (state == CONNECTED) {
            // Out-of-sequence frames are not delivered but are acked with the N(R) expected, so a
            // frame resent after its ack was lost is acked again; the peer's N(R) still clears the
            // queue.
            if ( (p.getNs() == nr)) {
              // Example: nr 7 with a matching frame becomes 0.
              nr = (nr + 1) & 7;
              // Send an ack
              AX25Packet a = new AX25Packet(p.getDestination(), p.getSource(), AX25Packet.RR,
                      ns, nr, (byte)0xF0);
              a.setResponseBit(true);
              ax25.send(a);
              if (ax25SessionListener != null)
                ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.RECEIVED, p.getData()));
            }
            else {
              AX25Packet a = new AX25Packet(p.getDestination(), p.getSource(), AX25Packet.RR, ns, nr, (byte)0xF0);
              a.setResponseBit(true);
              ax25.send(a);
            }
            ackedBelow(p.getNr());
          }
          break;
        case AX25Packet.SABM:
          // SABM is accepted in any state and, as in accept, drops the queued frames and raises
          // a CONNECTED event.
          p = new AX25Packet(p.getDestination(), p.getSource(), AX25Packet.UA, (byte)0xF0);
          p.setResponseBit(true);
          ax25.send(p);
          ns = nr = 0;
          waitingAck.removeAllElements();
          state = CONNECTED;
          if (ax25SessionListener != null)
            ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.CONNECTED, null));
          break;
        case AX25Packet.DISC:
          // Answered in any state; T1 is not stopped, and a later expiry finds DISCONNECTED and
          // does nothing.
          p = new AX25Packet(p.getDestination(), p.getSource(), AX25Packet.UA, (byte)0xF0);
          p.setResponseBit(true);
          ax25.send(p);
          ax25.removeAX25Listener(this);
          state = DISCONNECTED;
          waitingAck.removeAllElements();
          if (ax25SessionListener != null) {
            ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
          }
          break;
        // DM ends the link in any state, including a connect still in progress.
        case AX25Packet.DM:
          if (T1 != null) {
            T1.interrupt();
            T1 = null;
          }
          state = DISCONNECTED;
          ax25.removeAX25Listener(this);
          if (ax25SessionListener != null) {
            ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
          }
          break;
        case AX25Packet.UA:
          // UA changes the state only in CONNECTING or DISCONNECTING; in other states it is
          // ignored.
          if (state == CONNECTING) {
            if (T1 != null) {
              T1.interrupt();
              T1 = null;
            }
            state = CONNECTED;
            if (ax25SessionListener != null) {
              ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.CONNECTED, null));
            }
          }
          else if (state == DISCONNECTING) {
            if (T1 != null) {
              T1.interrupt();
              T1 = null;
            }
            state = DISCONNECTED;
            ax25.removeAX25Listener(this);
            if (ax25SessionListener != null) {
              ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
            }
          }
          break;
        default:
          break;
      }
      // T3 is restarted only when no T1 or T2 is pending.
      if ( (state == CONNECTED) && (T1 == null) && (T2 == null)) {
        T3 = new Timer(T3_TIME);
      }
    }
    catch (AX25Exception e) {
      System.out.println(e.toString());
    }
  }

  private void T1Expired() {
    try {
      // Cleared first so a restart below is the only live T1.
      T1 = null;
      System.out.println("AX25Session.T1Expired: retries=" + retries);
      // Counts consecutive expiries; send and acked reset it to 0.
      ++retries;
      AX25Packet p;
      switch (state) {
        case CONNECTING:
          System.out.println("AX25Session.T1Expired: CONNECTING");
          if (retries < MAX_RETRIES) {
            sendSABM();
            T1 = new Timer(T1_TIME);
          }
          else {
            state = DISCONNECTED;
            ax25.removeAX25Listener(this);
            waitingAck.removeAllElements();
            if (ax25SessionListener != null) {
              ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
            }
          }
          break;
        case CONNECTED:
          System.out.println("AX25Session.T1Expired: CONNECTED");
          // With nothing queued, T1 is not restarted.
          if (! waitingAck.isEmpty()) {
            System.out.println("AX25Session.T1Expired: CONNECTED: waitingAck");
            if (retries < MAX_RETRIES) {
              // Only the oldest queued frame is resent on each expiry.
              p = (AX25Packet)waitingAck.elementAt(0);
              System.out.println("AX25Session.T1Expired: CONNECTED: resend: " + p.toString());
              ax25.send(p);
              T1 = new Timer(T1_TIME);
            }
            else {
              System.out.println("AX25Session.T1Expired: CONNECTED: waitingAck: MAXRETRIES");
              // After the limit the queue is dropped and a DISC disconnect begins, which counts
              // its own retries from 0.
              waitingAck.removeAllElements();
              retries = 0;
              disconnect(false);
            }
          }
          break;
        case DISCONNECTING:
          System.out.println("AX25Session.T1Expired: DISCONNECTING");
          if (retries < MAX_RETRIES) {
            // DISC
            p = new AX25Packet(source, destination, AX25Packet.DISC, (byte)0xF0);
            ax25.send(p);
            T1 = new Timer(T1_TIME);
          }
          else {
            ax25.removeAX25Listener(this);
            state = DISCONNECTED;
            waitingAck.removeAllElements();
            if (ax25SessionListener != null) {
              ax25SessionListener.ax25SessionStatus(new AX25SessionEvent(this, AX25SessionEvent.DISCONNECTED, null));
            }
          }
          break;
        default:
          break;
      }
    }
    catch (AX25Exception e) {
      System.out.println(e.getMessage());
    }
  }

  private void T2Expired() {
  }

  /**
   * Expiry only clears the field; nothing is sent.
   */
  private void T3Expired() {
    T3 = null;
  }

  /**
   * Runs on the timer thread; a replaced or nulled timer matches no field and does nothing.
   */
  void timerExpired(Timer t) {
    if (t == T1)
      T1Expired();
    else if (t == T2)
      T2Expired();
    else if (t == T3)
      T3Expired();
  }

  /**
   * Each timer is its own thread, started by the constructor. An interrupt during sleep ends it
   * silently. An interrupt that arrives after sleep returns still reaches timerExpired, which
   * ignores it because the field was already cleared or replaced.
   */
  class Timer extends Thread {
    int time;

    Timer(int t) {
      time = t;
      start();
    }

    public void run() {
      try {
        sleep(time);
        timerExpired(this);
      }
      catch(InterruptedException e) {
      }
    }
  }
}
