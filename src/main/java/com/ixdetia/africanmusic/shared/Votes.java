/*
 * A serializable record of positive and negative vote counts plus a mine value, each zero at
 * construction.
 */
package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class Votes implements Serializable {
	private static final long serialVersionUID = 8869968758517268100L;
	public int positive;
	public int negative;
	public int mine;
	
	public Votes() {
		negative = positive = mine = 0;
	}
	
}
