package com.dravalor.mobilejpos;

public class POSPrinterException extends java.lang.Exception
{
	private int nErrorCode;
	private Exception originalException;
	/**
	 * Created for each exception instance and used only by getErrorDescription.
	 */
	POSPrinterResources printerResource = new POSPrinterResources();


	// Constructors
	public POSPrinterException() {
		nErrorCode = 0;
		originalException = null;
	}

	/**
	 * Constructor with error code parameter.
	 * @param	nErrCode	Application defined error code
	 */	
	public POSPrinterException(int nErrCode) {
		nErrorCode = nErrCode;
		originalException = null;
	}

	/**
	 * Constructor with error code and original exception parameters.
	 * @param	nErrCode			Application defined error code
	 * @param	exception			The exception that caused this one.
	 */
	public POSPrinterException (int nErrCode, Exception exception) {
		nErrorCode = nErrCode;
		originalException = exception;
	}

	// Public Methods	
	/**
	 * Method to get the value of the error code member.
	 * @return	ErrorCode -	Getter method to return value of the
	 *							ErrorCode Member
	 */
	public int getErrorCode() {
		return nErrorCode;
	}

	/**
	 * Method to get the value of the exception member.
	 * @return	Exception -	Getter method to return value of the
	 *							Exception Member
	 */
	public Exception getOriginalException() {
		return originalException;
	}

	/**
	 * Method to set the value of the error code member.
	 */
	public void setErrorCode( int nErrCode ) {
		nErrorCode = nErrCode;
	}

	/**
	 * Method to set the value of the exception member.
	 */
	public void setOriginalException( Exception exception ) {
		originalException = exception;
	}
	
	public String getErrorDescription() { 
		// Codes outside 0 to errorlist.length - 1 (24 with the list below) get the BASE text.
		if (getErrorCode() < 0 || getErrorCode() >= errorlist.length)
			return new BaseResources().getString("BASE");
		// Example: code 23 maps to "Timeout", which the printer bundle holds. Code 8,
		// "DSAlreadyOpen", is not there and falls through to BaseResources.
		String error = errorlist[getErrorCode()];
		// the names the printer resources lack are the base resources'
		return printerResource.containsKey(error) ? printerResource.getString (error) : new BaseResources().getString(error);
	}

	/**
	 * The index is the error code, so entries must keep their positions. Inserting one shifts
	 * every later code.
	 */
	public String[] errorlist = {
			 "MapMode"
			,"BarCode"                     
			,"CheckHealthInternalSuccess"
			,"CheckHealthInternalFailure"
			,"CheckHealthExternalSuccess"
			,"CheckHealthExternalFailure"
			,"CheckHealthInteractiveSuccess"
			,"CheckHealthInteractiveFailure"
			,"DSAlreadyOpen"          
			,"BadDCVersion"           
			,"EnableFailed"           
			,"DisableFailed"
			,"NoDirectIOs"
			,"NotOpen"
			,"NotClaimed"
			,"NotEnabled"
			,"Enabled"
			,"NotIdle"
			,"NotSupported"
			,"ClaimFailed"
			,"ReleaseFailed"
			,"POSPrinterFailed"
			,"ArrayTooSmall"
			,"Timeout"
			,"PrintImmediateError"
	};
}
