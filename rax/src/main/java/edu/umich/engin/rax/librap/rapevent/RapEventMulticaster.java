/*
 * Builds an immutable tree of listeners in which each node dispatches to first and then second, so
 * listeners are called in the order they were added. add returns the non-null argument when one
 * side is null and a new node otherwise. Removal rebuilds only the branches that change, so a
 * listener stored in a field must be reassigned from the returned value.
 */
package edu.umich.engin.rax.librap.rapevent;

public class RapEventMulticaster implements RapListener
{

	protected final RapListener first;
	protected final RapListener second;

	protected RapEventMulticaster(RapListener first, RapListener second)
	{
		this.first = first;
		this.second = second;
	}

	public void RapPacketReceived(RapEvent e)
	{
		first.RapPacketReceived(e);
		second.RapPacketReceived(e);
	}
	
	/**
	 * If oldl is a direct child, the other child is returned in place of this node; otherwise both
	 * branches are searched recursively.
	 */
	protected RapListener remove(RapListener oldl)
	{
		if (oldl == first)
			return second;
		if (oldl == second)
			return first;
		RapListener firstRest = removeInternal(first, oldl);
		RapListener secondRest = removeInternal(second, oldl);
		// When neither branch changed, this node is returned as it is instead of allocating a new
		// one.
		if (firstRest == first && secondRest == second)
			return this;
		else
			return addInternal(firstRest, secondRest);
	}

	public static RapListener remove(RapListener l, RapListener oldl)
	{
		return removeInternal(l, oldl);
	}

	public static RapListener add(RapListener a, RapListener b)
	{
		return addInternal(a, b);
	}

	public static RapListener addInternal(RapListener a, RapListener b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		else
			return new RapEventMulticaster(a, b);
	}

	public static RapListener removeInternal(RapListener l, RapListener oldl)
	{
		// Listeners are matched by identity, not by equals.
		if (l == oldl || l == null)
			return null;
		if (l instanceof RapEventMulticaster)
			return ((RapEventMulticaster) l).remove(oldl);
		else
			return l;
	}

}
