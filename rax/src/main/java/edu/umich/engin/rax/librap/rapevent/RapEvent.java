/*
 * A packet-received event that carries only its source object.
 */
package edu.umich.engin.rax.librap.rapevent;

import java.util.EventObject;

public class RapEvent extends EventObject
{
	public RapEvent(Object source)
	{
		super(source);
	}
}
