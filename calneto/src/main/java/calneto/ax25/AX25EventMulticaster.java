/*
 * Keeps any number of AX25Listener objects as a tree of immutable pairs. add wraps the old tree
 * and the new listener in a new pair, and remove rebuilds only the pairs on the path to the
 * removed one. Delivery calls the first branch before the second, so listeners hear each event in
 * the order they were added.
 */
package calneto.ax25;

/**
 * Immutable pair of listeners, as KissEventMulticaster; a listener may remove itself while an
 * event is being delivered.
 */
public class AX25EventMulticaster implements AX25Listener
{
    protected final AX25Listener first;
    protected final AX25Listener second;

    protected AX25EventMulticaster (AX25Listener a, AX25Listener b)  {
        first = a;
        second = b;
    }

    public void ax25PacketReceived (AX25Event e) {
        first.ax25PacketReceived (e);
        second.ax25PacketReceived (e);
    }

    protected AX25Listener remove (AX25Listener oldl)
    {
        // Only one occurrence goes per pair: with A added twice, add gives pair(A, A), and
        // removing A returns the second A, which stays registered.
        if (oldl == first)
            return second;
        if (oldl == second)
            return first;
        AX25Listener a2 = removeInternal (first, oldl);
        AX25Listener b2 = removeInternal (second, oldl);
        if (a2 == first && b2 == second)
            return this;       // it's not here
        return addInternal (a2, b2);
    }

    public static AX25Listener add (AX25Listener a, AX25Listener b)
    {
        return addInternal (a, b);
    }

    public static AX25Listener remove (AX25Listener l, AX25Listener oldl)
    {
        return removeInternal (l, oldl);
    }

    public static AX25Listener addInternal (AX25Listener a, AX25Listener b)
    {
        if (a == null)  return b;
        if (b == null)  return a;
        return new AX25EventMulticaster (a, b);
    }

    public static AX25Listener removeInternal (AX25Listener l, AX25Listener oldl)
    {
        if (l == oldl || l == null)
            return null;
        if (l instanceof AX25EventMulticaster)
            return ( (AX25EventMulticaster) l).remove (oldl);
        return l;        // it's not here
    }
}
