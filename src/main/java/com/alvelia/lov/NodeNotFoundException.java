/*
 * Unchecked exception whose no-argument constructor uses the default "Node not found" message.
 */
package com.alvelia.lov;

public class NodeNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_MSG = "Node not found";
	
	public NodeNotFoundException () {
		super(DEFAULT_MSG);
	}
	
	public NodeNotFoundException(String message) {
		super(message);
	}
	
}
