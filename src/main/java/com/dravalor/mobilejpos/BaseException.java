/*
 * An exception that carries an int error code and an optional wrapped exception.
 * getErrorDescription turns the code into a fixed message, and toString joins the class name, that
 * message and the wrapped exception's text.
 */
package com.dravalor.mobilejpos;

public class BaseException extends java.lang.Exception {

	public static final int	EC_BASE				= 0;

	public static final int EC_UNDEFINED		= EC_BASE + 0;
	public static final int EC_FILE_NOT_FOUND	= EC_BASE + 1;
	public static final int EC_MISSING_DATA		= EC_BASE + 2;
	public static final int EC_BAD_DATA_FORMAT	= EC_BASE + 3;
	public static final int EC_LOAD_FAILURE		= EC_BASE + 4;
	
	/**
	 * Indexed by code - EC_BASE, so the entries must stay in the same order as the EC_ constants.
	 */
	private static final String[] asErrorDescriptions = new String[] {
	
		"EC_UNDEFINED: The exact nature of the exception could not be determined.",
		"EC_FILE_NOT_FOUND: The specified file  could not be located.",
		"EC_MISSING_DATA: The specifed property name was not found.",
		"EC_BAD_DATA_FORMAT: The specified property's value is in an invalid format.",
		"EC_LOAD_FAILURE: Properties could not be loaded from the specified file."
	
	};

	private int 		nErrorCode;
	private Exception	originalException;

	public BaseException(){
		
		nErrorCode = EC_UNDEFINED;
		originalException = null;
		
	}

	public BaseException(int nErrorCode_){
		
		nErrorCode = nErrorCode_;
		originalException = null;
		
	}

	public BaseException(int nErrorCode_, Exception originalException_){
		
		nErrorCode = nErrorCode_;
		originalException = originalException_;
		
	}

	public int getErrorCode(){

		return(nErrorCode);
		
	}

	public Exception getOriginalException(){

		return(originalException);
		
	}

	protected void setErrorCode(int nErrorCode_){

		nErrorCode = nErrorCode_;
		
	}

	protected void setOriginalException(Exception originalException_){

		originalException = originalException_;
		
	}

	/**
	 * Returns a fixed name, so subclasses that don't override it report this class name in
	 * toString.
	 */
	public String getClassName(){

		return "com.dravalor.mobilejpos.BaseException";
		
	}

	public String getErrorDescription(){

		int nErrorCode = getErrorCode();
		
		// Codes outside the table fall back to the EC_UNDEFINED text; for example, code 7 gives
		// the first entry.
		return ((nErrorCode < EC_BASE) || (nErrorCode >= (EC_BASE + asErrorDescriptions.length))) ? asErrorDescriptions[EC_UNDEFINED] : asErrorDescriptions[nErrorCode - EC_BASE];
		
	}

	public String toString(){

		StringBuffer buf = new StringBuffer(100);

		buf.append(getClassName());
		buf.append(": nErrorCode = ");
		// Appends the description text, not the numeric code, after the label.
		buf.append(getErrorDescription());

		if(originalException != null){
			
			buf.append(", originalException = ");
			buf.append(originalException.toString());
			
		}
		
		return buf.toString();
		
	}
	
}
