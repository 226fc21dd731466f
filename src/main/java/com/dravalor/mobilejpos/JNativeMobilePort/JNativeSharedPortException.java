/*
 * Carries a port error together with a numeric type code. The single-string constructor expects a
 * fixed-width tag followed by text: it keeps the text after the first TAG_LENGTH characters as the
 * message and sets the type from whichever tag the message starts with. The two-argument
 * constructor sets message and type directly, and callers read the code back with
 * getExceptionType.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

public class JNativeSharedPortException extends Exception {
	public JNativeSharedPortException() {
		super();
	}
	
	public JNativeSharedPortException(String msg) {
		// The message must be at least 29 characters, or substring throws
		// StringIndexOutOfBoundsException; "COMM_FAILURE                 Timeout" stores message
		// "Timeout" and type COMM_FAILURE (8).
		super(msg.substring(TAG_LENGTH));
		
		// If no tag matches, exceptionType keeps its default 0, the same value as
		// NATIVE_FN_CALL_FAILURE, which is also the type left by the no-argument constructor.
		if(msg.startsWith(TAG__NATIVE_FN_CALL_FAILURE)) {
			exceptionType = NATIVE_FN_CALL_FAILURE;
		}
		
		else if(msg.startsWith(TAG__PRINTER_TYPE_NOT_SUPPORTED)) {
			exceptionType = PRINTER_TYPE_NOT_SUPPORTED;
		}
		
		else if(msg.startsWith(TAG__DEVICE_CONNECTION_CLOSED)) {
			exceptionType = DEVICE_CONNECTION_CLOSED;
		}
		
		else if(msg.startsWith(TAG__CAN_NOT_OPEN_DEVICE)) {
			exceptionType = CAN_NOT_OPEN_DEVICE;
		}
		
		else if(msg.startsWith(TAG__JNI_FAULT)) {
			exceptionType = JNI_FAULT;
		}
		
		else if(msg.startsWith(TAG__TOO_MANY_PORTS_ALREADY_OPENED)) {
			exceptionType = TOO_MANY_PORTS_ALREADY_OPENED;
		}
		
		else if(msg.startsWith(TAG__UNSUPPORTED_OPERATION)) {
			exceptionType = UNSUPPORTED_OPERATION;
		}
		
		else if(msg.startsWith(TAG__PORT_SETTINGS_MALFORMED)) {
			exceptionType = PORT_SETTINGS_MALFORMED;
		}
		
		else if(msg.startsWith(TAG__COMM_FAILURE)) {
			exceptionType = COMM_FAILURE;
		}
		
		else if(msg.startsWith(TAG__PORT_NOT_OPENED)) {
			exceptionType = PORT_NOT_OPENED;
		}
	}
	
	public JNativeSharedPortException(String msg, int exceptionType) {
		super(msg);
		this.exceptionType = exceptionType;
	}
	
	public int getExceptionType() {
		return exceptionType;
	}
	
	/**
	 * Assigned only in the constructors; getExceptionType is the sole reader.
	 */
	private int exceptionType;
	
	public static final int NATIVE_FN_CALL_FAILURE = 0;				//native call failed, OS specific exception
	public static final int PRINTER_TYPE_NOT_SUPPORTED = 1;			//printer type not supported
	public static final int DEVICE_CONNECTION_CLOSED = 2;			//Device connection closed
	public static final int CAN_NOT_OPEN_DEVICE = 3;				//can not open device
	public static final int JNI_FAULT = 4;							//JNI system fault
	public static final int TOO_MANY_PORTS_ALREADY_OPENED = 5;		//too many ports already opened
	public static final int UNSUPPORTED_OPERATION = 6;				//unsupported operation
	public static final int PORT_SETTINGS_MALFORMED = 7;			//Port Setting failure
	public static final int COMM_FAILURE = 8;						//Communication Failure
	public static final int PORT_NOT_OPENED = 9;					//Port not opened
	/**
	 * This code and OS_TYPE_NOT_SUPPORTED have no tag string, so only the two-argument constructor
	 * can set them.
	 */
	public static final int NATIVE_LIBRARY_LOAD_FAILURE = 10;		//Native library load failure
	
	
	public static final int OS_TYPE_NOT_SUPPORTED = 11;
	
	/**
	 * Each tag below is padded with spaces to this width; TOO_MANY_PORTS_ALREADY_OPENED is exactly
	 * 29 characters with no padding, so a message body always starts at index 29.
	 */
	private static final int TAG_LENGTH = 29;
	
	public static final String TAG__NATIVE_FN_CALL_FAILURE = 				"NATIVE_FN_CALL_FAILURE       ";
	public static final String TAG__PRINTER_TYPE_NOT_SUPPORTED = 			"PRINTER_TYPE_NOT_SUPPORTED   ";
	public static final String TAG__DEVICE_CONNECTION_CLOSED = 				"DEVICE_CONNECTION_CLOSED     ";
	public static final String TAG__CAN_NOT_OPEN_DEVICE = 					"CAN_NOT_OPEN_DEVICE          ";
	public static final String TAG__JNI_FAULT = 							"JNI_FAULT                    ";
	public static final String TAG__TOO_MANY_PORTS_ALREADY_OPENED = 		"TOO_MANY_PORTS_ALREADY_OPENED";
	public static final String TAG__UNSUPPORTED_OPERATION = 				"UNSUPPORTED_OPERATION        ";
	public static final String TAG__PORT_SETTINGS_MALFORMED = 				"PORT_SETTINGS_MALFORMED      ";
	public static final String TAG__COMM_FAILURE = 							"COMM_FAILURE                 ";
	public static final String TAG__PORT_NOT_OPENED = 						"PORT_NOT_OPENED              ";
}
