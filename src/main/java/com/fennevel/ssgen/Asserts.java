/*
 * Asserts that a count is nonzero; the check runs only when assertions are enabled.
 */
package com.fennevel.ssgen;

public class Asserts {

	public static void checkNonZero(int count, String message) {
		assert count != 0 : message;
	}
	
}
