/*
 * Event listener callback that takes a byte array and a length.
 */
package edu.umich.engin.rax.gstation;

import java.util.EventListener;

public interface DataListener extends EventListener
{
		public void dataReceived(byte[] data, int data_length);
}
