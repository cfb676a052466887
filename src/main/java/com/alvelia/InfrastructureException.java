/*
 * Unchecked exception offering no-argument, message and wrapped-exception constructors, each
 * passing straight to RuntimeException.
 */
package com.alvelia;

public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InfrastructureException() {
		super();
	}
	
	public InfrastructureException(String message) {
		super(message);
	}
	
	public InfrastructureException(Exception ex) {
		super(ex);
	}
}
