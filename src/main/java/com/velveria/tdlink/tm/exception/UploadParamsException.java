/*
 * Unchecked exception for invalid upload parameters; the message never varies, so the TDLinkEnum
 * error code returned by getErrorCode is what tells cases apart.
 */
package com.velveria.tdlink.tm.exception;

import com.velveria.tdlink.tm.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException {

	private static final long serialVersionUID = -6154959608717839835L;
	private TDLinkEnum.UploadParamErrorCode mErrorCode;
	
	public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode){
		super("Upload Params Error Exception");
		mErrorCode = errorCode;
	}
	
	
	public TDLinkEnum.UploadParamErrorCode getErrorCode(){
		return mErrorCode;
	}
}
