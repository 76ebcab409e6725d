/*
 * Holds one file's downlink progress: how many parts arrived, the total part count, and a list of
 * missing part numbers. The list is stored and returned as the same object, not copied.
 */
package edu.umich.engin.rax.libcom;

import java.util.ArrayList;

public class FileDownlinkInfo {
	int numDownlinked;
	int totNumParts;
	ArrayList<Integer> missingParts;
	
	public FileDownlinkInfo(int numDownlinked,int totNumParts,ArrayList<Integer> missingParts) {
		this.numDownlinked = numDownlinked;
		this.totNumParts = totNumParts;
		this.missingParts = missingParts;
	}

	public int getNumDownlinked() {
		return this.numDownlinked;
	}

	public void setNumDownlinked(int numDownlinked) {
		this.numDownlinked = numDownlinked;
	}

	public int getTotNumParts() {
		return this.totNumParts;
	}

	public void setTotNumParts(int totNumParts) {
		this.totNumParts = totNumParts;
	}

	public ArrayList<Integer> getMissingParts() {
		return this.missingParts;
	}

	/**
	 * Returns the entry at position i in the list, not part number i. It throws if i is out of
	 * range.
	 */
	public int getMissingPart(int i) {
		return this.missingParts.get(i);
	}

	public void setMissingParts(ArrayList<Integer> missingParts) {
		this.missingParts = missingParts;
	}
}
