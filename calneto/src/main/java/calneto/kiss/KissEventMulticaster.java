/*
 * Builds the listener chain as a binary tree of pairs. add joins two listeners into a node, or
 * returns the other one when either is null. kissBufferReceived calls first and then second, so
 * listeners fire in the order they were added.
 */
package calneto.kiss;

public class KissEventMulticaster implements KissListener
{
    protected final KissListener first;
    protected final KissListener second;

    protected KissEventMulticaster (KissListener a, KissListener b)  {
        first = a;
        second = b;
    }
    
    public void kissBufferReceived (KissEvent e) {
        first.kissBufferReceived (e);
        second.kissBufferReceived (e);
    }

    /**
     * Removes oldl from this pair: a direct child returns the other child. Otherwise both subtrees
     * are searched and, if either changed, the node is rebuilt through addInternal, which
     * collapses a null side.
     */
    protected KissListener remove (KissListener oldl)
    {
        if (oldl == first)
            return second;
        if (oldl == second)
            return first;

        KissListener a2 = removeInternal(first, oldl);
        KissListener b2 = removeInternal(second, oldl);
        if (a2 == first && b2 == second)
        {
            return this;       // it's not here
        }
        return addInternal (a2, b2);
    }

    public static KissListener remove (KissListener l, KissListener oldl)
    {
        return removeInternal (l, oldl);
    }


    public static KissListener add (KissListener a, KissListener b)
    {
        return addInternal (a, b);
    }

    public static KissListener addInternal (KissListener a, KissListener b)
    {
        if (a == null)  return b;
        if (b == null)  return a;
        return new KissEventMulticaster (a, b);
    }

    /**
     * Null input or an exact match gives null; matching is by reference (==), not by equals.
     */
    public static KissListener removeInternal (KissListener l, KissListener oldl)
    {
        if (l == oldl || l == null)
	{
            return null;
        } else if (l instanceof KissEventMulticaster) {
            return ( (KissEventMulticaster) l).remove (oldl);
        } else {
            return l;        // it's not here
        }
    }

}
