/*
 * RaxClient's timeout calls this callback with the number of the file whose parts stopped
 * arriving.
 */
package edu.umich.engin.rax.libcom;

public interface GroundInterface {

	public abstract void autoFileDownloadTrigger(int filenum);

}
