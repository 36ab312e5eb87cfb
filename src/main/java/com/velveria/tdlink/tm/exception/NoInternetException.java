/*
 * Unchecked exception signalling no internet connection, with a fixed message.
 */
package com.velveria.tdlink.tm.exception;

public class NoInternetException extends RuntimeException {

	private static final long serialVersionUID = -4367686906003892334L;

	public NoInternetException(){
		super("No Internet Exception");
	}
}
