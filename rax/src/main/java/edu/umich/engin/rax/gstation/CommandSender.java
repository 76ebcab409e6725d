/*
 * Declares sending a command's raw bytes, which may fail with AX25Exception, and getCommandRadio.
 */
package edu.umich.engin.rax.gstation;

import calneto.ax25.AX25Exception;

public interface CommandSender 
{
    public void sendCommand(byte[] data) throws AX25Exception;
    public int getCommandRadio();
}
