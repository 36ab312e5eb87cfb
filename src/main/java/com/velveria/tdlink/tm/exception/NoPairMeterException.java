/*
 * Unchecked exception signalling that no meter has been paired.
 */
package com.velveria.tdlink.tm.exception;

public class NoPairMeterException extends RuntimeException {
	
	private static final long serialVersionUID = 1588355691711556733L;
	
	public NoPairMeterException(){
		super("no pair meter exception.");
	}
}
