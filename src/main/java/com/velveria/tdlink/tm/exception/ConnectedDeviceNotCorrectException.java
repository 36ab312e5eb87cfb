/*
 * Unchecked exception signalling that the connected meter differs from the one chosen in settings.
 */
package com.velveria.tdlink.tm.exception;

public class ConnectedDeviceNotCorrectException extends RuntimeException{

	private static final long serialVersionUID = 5046671185256764853L;
	
	public ConnectedDeviceNotCorrectException(){
		super("connected meter is not the same in setting function.");
	}
	
}
