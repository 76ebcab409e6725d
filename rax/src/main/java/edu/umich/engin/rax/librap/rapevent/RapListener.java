/*
 * Callback invoked for each received packet; Rap and the multicaster both implement it so they can
 * be chained.
 */
package edu.umich.engin.rax.librap.rapevent;

import java.util.EventListener;

public interface RapListener extends EventListener
{
	void RapPacketReceived(RapEvent e);

}
