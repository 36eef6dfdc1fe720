/*
 * Carries no message or cause, so only its type tells the catcher what went wrong.
 */
package com.melrerel;

/**
 * Thrown when the SDK has no client to reach the Melrerel server with.
 */
public class MelrerelClientException extends Exception {

	public MelrerelClientException() {
		super();
	}
}
