/*
 * Holds no members; the private constructor blocks instantiation.
 */
package com.lorrelio.dmodule;

public final class Constants {
	
	private Constants() {
	}
	
}
