/*
 * A serializable pair made of a value and an out-of-bounds flag.
 */
package edu.umich.engin.rax.libcom;

import java.io.Serializable;

public class Telemetry_data implements Serializable {

	private Integer value;
	private Integer outOfBounds = 0;
	
	public Telemetry_data(Integer value_, Integer out_of_bounds) {
		value = value_;
		// Any positive input sets the flag to 1, so 7 gives 1. Zero or a negative input leaves the
		// flag at 0.
		if(out_of_bounds > 0) {
			this.outOfBounds = 1;
		}
	}
	
	public Integer value() {
		return this.value;
	}
	
	public Integer outOfBounds() {
		return this.outOfBounds;
	}
	
	
}
