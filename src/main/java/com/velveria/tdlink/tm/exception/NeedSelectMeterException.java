/*
 * Unchecked exception signalling that no meter was selected for import in settings.
 */
package com.velveria.tdlink.tm.exception;

public class NeedSelectMeterException extends RuntimeException {

	private static final long serialVersionUID = -6262437209123761970L;
	
	public NeedSelectMeterException(){
		super("need select one meter to import in setting function.");
	}

}
