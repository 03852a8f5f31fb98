/*
 * Holds a half-open run as a start plus a length. getEnd works out the exclusive end, so start 3
 * with length 4 gives 7.
 */
package com.fennevel.ssgen;

/**
 * A run of indexes [start, start + length).
 */
public class IndexRange {

	private final int start;
	private final int length;

	public IndexRange(int start, int length) {
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return start + length;
	}

}
