/*
 * Unchecked exception for a failed upload that keeps the HTTP status code and the response's
 * result code beside the message, so callers can tell failures apart.
 */
package com.velveria.tdlink.tm.exception;

public class UploadException extends RuntimeException {

	private static final long serialVersionUID = 9161189939238995313L;

	private int mHttpResponseStatusCode;
	private String mResponseResultCode;
	
	public UploadException(String errorMessage, int httpResponseStatusCode, String responseResultCode){
		super(errorMessage);
		mHttpResponseStatusCode = httpResponseStatusCode;
		mResponseResultCode = responseResultCode;
	}
	
	public int getHttpResponseStatusCode(){
		return mHttpResponseStatusCode;
	}
	
	public String getResponseResultCode(){
		return mResponseResultCode;
	}
}
