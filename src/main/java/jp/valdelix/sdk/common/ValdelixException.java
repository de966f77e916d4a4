/*
 * An Exception that carries a ValdelixErrors.ErrorCode as well as a message.
 */
package jp.valdelix.sdk.common;

public class ValdelixException extends Exception {	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The String constructor leaves this default in place, so getErrorCodeValue then returns 1000.
	 */
	private ValdelixErrors.ErrorCode mErrorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;
	
	public ValdelixException(String _error) {
		super(_error);
	}
	
	public ValdelixException(ValdelixErrors.ErrorCode _errorCode)	{
		// A null code throws NullPointerException here, because getMessage is called on it before
		// the field is set.
		super( getErrorString( _errorCode) );
		this.mErrorCode = _errorCode;
	}
	
	
	public ValdelixErrors.ErrorCode getErrorCode() {
		
		return this.mErrorCode;
	}
	
	public int getErrorCodeValue() {
		
		return this.mErrorCode.getValue();
	}
	
	public static String getErrorString(ValdelixErrors.ErrorCode _errorCode) {
		return _errorCode.getMessage();
	}
}
