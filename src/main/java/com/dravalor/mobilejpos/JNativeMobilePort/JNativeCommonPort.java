package com.dravalor.mobilejpos.JNativeMobilePort;

/**
 * JNativeCommonPort Class.
 *
 */
public abstract class JNativeCommonPort implements JNativeCommonPortServiceProvider {

	/**
	 * protected String portName
	 */
	protected String portName;
	/**
	 * protected String portSettings
	 */
	protected String portSettings;

	public JNativeCommonPort(String portName_, String portSettings_) throws JNativeSharedPortException {
		portName = portName_;
		portSettings = portSettings_;
	}

	protected static String installNativeLibrary(String unmappedLibraryName) {
		return "OK";
	}
}
