/*
 * Besides the message, carries the type and id of the missing resource as public final fields, so
 * a handler can tell which one failed.
 */
package com.melrerel;

/**
 * Thrown when a resource that the SDK needs is missing from the app.
 */
public class IdentifierNotFoundException extends Exception {

	public final String type;
	public final String id;

	public IdentifierNotFoundException(String message, String type, String id) {
		super(message);
		this.type = type;
		this.id = id;
	}
}
