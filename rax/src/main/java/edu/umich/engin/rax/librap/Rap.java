/*
 * Forwards every received RapEvent to the listeners registered on it. Because Rap is itself a
 * RapListener, it can be chained behind another event source.
 */
package edu.umich.engin.rax.librap;

import edu.umich.engin.rax.librap.rapevent.RapEvent;
import edu.umich.engin.rax.librap.rapevent.RapEventMulticaster;
import edu.umich.engin.rax.librap.rapevent.RapListener;

public class Rap implements RapListener
{
	
	transient RapListener rapListener;
	
	public synchronized void addRapListener(RapListener l)
	{
		rapListener = RapEventMulticaster.add(rapListener, l);
	}

	public synchronized void removeRapListener(RapListener l)
	{
		rapListener = RapEventMulticaster.remove(rapListener, l);
	}
	
	protected void processRapEvent(RapEvent e)
	{
		// rapListener stays null until a listener is added, and becomes null again after the last
		// one is removed.
		if (rapListener != null)
		{
			rapListener.RapPacketReceived(e);
		}
	}

	public void RapPacketReceived(RapEvent e)
	{
		processRapEvent(e);
	}
	

}
