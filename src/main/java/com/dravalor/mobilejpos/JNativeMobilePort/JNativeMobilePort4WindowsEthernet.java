/*
 * Opens an Ethernet port through a native library picked by the JVM's architecture: the exact
 * os.arch value "x86" selects the _x86 library and any other value selects _x64. The constructor
 * first tries System.loadLibrary, which searches java.library.path. If that throws
 * UnsatisfiedLinkError, it builds an absolute path in an OS-dependent system folder, adds a drive
 * letter on non-Mac systems, and loads that file with System.load. Either way, it then calls the
 * native _openPort. The other public methods delegate to native methods of the same name with a
 * leading underscore. close() only closes the port, since no temporary file is created.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeMobilePort4WindowsEthernet extends JNativeCommonPort implements
		JNativeCommonPortServiceProvider {


	/**
	 * <p>
	 * Constructs a NativeCommonPort object bound to the desired Windows Ethernet port
	 * asset that best matches portName and opened with the desired settings
	 * using openPort().
	 * </p>
	 * 
	 * @param portName
	 * Name of the desired port, such as "LPT1", "COM1", etc. 
	 * 
	 * @param settings
	 * Desired port settings for the opening of the port, such as "baud=19200,bits=8,parity=N,stop=1,xmit=XON/XOFF,recv=RTS/CTS".
	 * Check platform-specific JavaDoc API for more information.
	 * 
	 * @throws
	 * JNativeSharedPortException if there are problems claiming or opening
	 * the port.
	 */

	public JNativeMobilePort4WindowsEthernet (String portName, String settings)
		throws JNativeSharedPortException
	{
		// The superclass is set up before the library is loaded. The port is opened natively at
		// the end of this constructor.
		super(portName, settings);
		
		boolean openfail = true;

		InputStream is = null;
		OutputStream os = null;
		boolean b32BIT = true;
		String libName;

		// Load native library
		String archName = System.getProperty("os.arch");
		// Only the exact string "x86" counts as 32-bit. Values such as "amd64" select the _x64
		// library and set b32BIT to false, which later chooses SysWOW64 for Windows names not
		// listed below.
		if ( archName.equals("x86") ) {
			b32BIT = true;
			libName = "NativeMobileEthernet_x86";
		} else {
			b32BIT = false;
			libName = "NativeMobileEthernet_x64";
		}
		
		String osName = System.getProperty("os.name");		// Query OS version
		String javaHome = System.getProperty("java.home");
		String userHome = System.getProperty("user.home");
		String systemHome = System.getProperty("system.home");
		
		try
		{
		    // loadLibrary maps the base name to the platform file name, for example
		    // NativeMobileEthernet_x64.dll on Windows, and searches java.library.path for it.
		    System.loadLibrary(libName);
		}
		catch (UnsatisfiedLinkError f)
		{
			// Fall back to loading the library from the system directory
	        try {	        
		        String destDir = null;
			    // The folder is chosen by exact os.name match. Mac OS X uses
			    // Library/Java/Extensions under the user home, created if absent, and the listed
			    // older Windows names map to winnt or windows system folders. Any other name gets
			    // system32 for a 32-bit JVM and SysWOW64 otherwise, so "Windows 10" on a 64-bit
			    // JVM gives /windows/SysWOW64/.
			    if (osName.equals("Mac OS X")) {
					destDir = new StringBuffer().append(userHome).append("/Library/Java/Extensions/").toString();
					new File(destDir).mkdirs();
				} else if (osName.equals("Windows 2000")) {
					destDir = "/winnt/system32/";
				} else if (osName.equals("Windows NT")) {
					destDir = "/winnt/system32/";
				} else if (osName.equals("Windows Me")) {
					destDir = "/windows/system/";
				} else if (osName.equals("Windows 98")) {
					destDir = "/windows/system/";
				} else if (osName.equals("Windows XP")) {
					destDir = "/windows/system32/";
				} else if ( b32BIT == true ) {
					destDir = "/windows/system32/";
				} else {
					destDir = "/windows/SysWOW64/";
				}
	
		        // Adds the platform prefix and suffix, so on Windows "NativeMobileEthernet_x86"
		        // becomes "NativeMobileEthernet_x86.dll". The next line appends this name to the
		        // folder to form the full file path.
		        libName = System.mapLibraryName(libName);
		        destDir = new StringBuffer().append(destDir).append(libName).toString();
		        File outputFile = new File(destDir);
		        try {
					if (is != null)
						is.close();
		        } catch (Exception ex) {
		        }
		        String jPath = destDir;
		        try {
					if (os != null)
						os.close();
		        } catch (Exception ex) {
		        }
	
		        String s;
		        String jsrcPath;
		        jsrcPath = new StringBuffer().append("/com/dravalor/mobilejpos/JNativePort/").append(libName).toString();
		        // Sets the drive letter to "c:" if C:/Winnt exists for Windows 2000 or NT, or if
		        // C:/Windows exists for every other name, and to "d:" otherwise.
		        if (osName.equals("Windows 2000")) {
		        	File Dir = new File("C:/Winnt");
					if(!Dir.exists()){
						s = "d:";
					} else {
						s = "c:";
					}
				} else if (osName.equals("Windows NT")) {
		        	File Dir = new File("C:/Winnt");
					if(!Dir.exists()){
						s = "d:";
					} else {
						s = "c:";
					}
				} else {
		        	File Dir = new File("C:/Windows");
					if(!Dir.exists()){
						s = "d:";
					} else {
						s = "c:";
					}
				}
		        // Example: Windows 10 on a 64-bit JVM with C:/Windows present loads
		        // c:/windows/SysWOW64/NativeMobileEthernet_x64.dll.
		        String systempath = osName.equals("Mac OS X") ? jPath : new StringBuffer().append(s).append(jPath).toString();	// the home folder has no drive letter
			    // Exceptions in this fallback are dropped by the empty catch below. An
			    // UnsatisfiedLinkError from System.load is an Error, not an Exception, so it is
			    // not caught there and propagates out of the constructor.
			    System.load(systempath);
	        } catch (Exception ex){
	        }
		}
		catch (SecurityException f)
		{
			// A SecurityException from loadLibrary propagates unchanged, and the fallback path is
			// not attempted.
			throw f;
		}
	
		// Take a shot at opening the port
		openfail = _openPort (portName, settings);
	}

	/**
	 * Returns the native _claim result as is.
	 */
	public long claim(long delay, boolean nonblock)
			throws JNativeSharedPortException {
		return _claim (delay, nonblock);
	}

	public void release() throws JNativeSharedPortException {
		_release ();
	}

	/**
	 * Only the native port close runs. The loaded library file is left where it is.
	 */
	public void close() throws JNativeSharedPortException {
		_closePort ();
	}

	/**
	 * Backed by whichever library the constructor loaded. If neither load succeeded, calling them
	 * throws UnsatisfiedLinkError.
	 */
	public native boolean _openPort(String portName, String portSettings)
			throws JNativeSharedPortException;

	public native long _claim(long delay, boolean nonblock)
			throws JNativeSharedPortException;

	public native void _release() throws JNativeSharedPortException;

	public native void _closePort() throws JNativeSharedPortException;

	/**
	 * Like every public device method here, this passes its arguments to the native method
	 * unchanged and returns its result unchecked.
	 */
	public int readData(byte[] buffer, int numBytes, long timeout)
			throws JNativeSharedPortException {
		return _readData (buffer, numBytes, timeout);
	}

	public int writeData(byte[] buffer, int numBytes, long timeout)
			throws JNativeSharedPortException {
		return _writeData (buffer, numBytes, timeout);
	}

	public int getPrinterStatus(long timeout) throws JNativeSharedPortException {
		return _getPrinterStatus(timeout);
	}

	public int getCashDrawerStatus(long timeout)
			throws JNativeSharedPortException {
		return _getCashDrawerStatus(timeout);
	}

	/**
	 * Pin number and on and off times in milliseconds reach native code with no range check.
	 */
	public int OpenDrawer(long nPinNo, long nOnTimeMsec, long nOffTimeMsec)
			throws JNativeSharedPortException {
		return _OpenDrawer(nPinNo, nOnTimeMsec, nOffTimeMsec);
	}

	public int WaitForUntilDrawerClose(boolean bDrawerOpenClose)
			throws JNativeSharedPortException {
		return _WaitForUntilDrawerClose(bDrawerOpenClose);
	}

	public boolean WaitForCompletePrinting(long nTimeOutMsec)
			throws JNativeSharedPortException {
		return _WaitForCompletePrinting(nTimeOutMsec);
	}
	
	public native int _readData(byte[] buffer, int numBytes, long timeout)
			throws JNativeSharedPortException;
	
	public native int _writeData(byte[] buffer, int numBytes, long timeout)
			throws JNativeSharedPortException;
	
	public native int _getPrinterStatus(long timeout)
			throws JNativeSharedPortException;
	
	public native int _getCashDrawerStatus(long timeout)
			throws JNativeSharedPortException;
	
	public native int _OpenDrawer(long nPinNo, long nOnTimeMsec, long nOffTimeMsec)
			throws JNativeSharedPortException;
	
	public native int _WaitForUntilDrawerClose(boolean bDrawerOpenClose)
			throws JNativeSharedPortException;
	
	public native boolean _WaitForCompletePrinting(long nTimeOutMsec)
			throws JNativeSharedPortException;
	
}
