package com.dravalor.mobilejpos.JNativeMobilePort;

import java.io.Closeable;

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

	/**
	 * closes the streams of a native library copy that failed, and makes the exception that fails the port.
	 */
	protected static JNativeSharedPortException libraryLoadFailure(String libName, Closeable is, Closeable os) {
		// Close errors are swallowed so the caller always gets the load-failure exception; either
		// stream may be null if the copy failed before it was opened.
		try {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
		} catch (Exception e) {
		}
		return new JNativeSharedPortException("Can not load the native library " + libName, JNativeSharedPortException.NATIVE_LIBRARY_LOAD_FAILURE);
	}
}
