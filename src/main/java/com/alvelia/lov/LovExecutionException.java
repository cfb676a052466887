/*
 * Unchecked exception for LOV runtime failures; its no-argument constructor uses a fixed message
 * about missing parameters.
 */
package com.alvelia.lov;

public class LovExecutionException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_MESSAGE = "Lov execution exception. Application suspended due to missing parameters";

	public LovExecutionException () {
		super(DEFAULT_MESSAGE);
	}
	
	public LovExecutionException(String message) {
		super(message);
	}
	
}
