/*
 * Loads a native serial-port library and opens a port through it. The constructor streams the
 * library out of a class-path resource into a temporary .so file, loads it with System.load,
 * stores the path in dllp, and then calls the native _openPort. All other public methods delegate
 * directly to the matching native method with a leading underscore and return its result. Any such
 * call therefore depends on the constructor having loaded the library. close() closes the port
 * natively and then removes the temporary library file.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeMobilePort4LinuxSerial extends JNativeCommonPort implements
		JNativeCommonPortServiceProvider {

	private JNativeCommonPort jNativeCommonPort;
	/**
	 * Holds the temporary library path once System.load has succeeded. close() deletes the file at
	 * this path.
	 */
	private String dllp;
	
	/**
	 * <p>
	 * Constructs a NativeCommonPort object bound to the desired Linux Serial port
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
	public JNativeMobilePort4LinuxSerial (String portName, String settings)
		throws JNativeSharedPortException
	{
		// The superclass is initialised before any native code is loaded. The port itself is
		// opened natively only at the end of this constructor.
		super(portName, settings);
		
		boolean openfail = true;

		InputStream is = null;
		OutputStream os = null;
		String libName = "NativeLinuxSerialMP";
		System.out.println("Enter in JNativeMobilePort4LinuxSerial");
		// Create a temporary native library, and load it into memory
		try {
			String osName = System.getProperty("os.name");
			System.out.println("os is " + osName);
			String javaHome = System.getProperty("java.home");
			System.out.println("java home is " + javaHome);
			String userHome = System.getProperty("user.home");
			System.out.println("user home is " + userHome);
			String systemHome = System.getProperty("system.home");
			System.out.println("system home is " + systemHome);
			// The resource path is absolute and has no file extension. A missing resource makes
			// getResource return null, so openStream throws and control goes to the catch below.
			String dllpath = new StringBuffer().append("/com/dravalor/mobilejpos/JNativeMobilePort/").append(libName).toString();
			System.out.println(dllpath);
			is = getClass().getResource(dllpath).openStream();
			System.out.println(dllpath);
			// Each call creates a new, uniquely named file in the default temporary directory, so
			// separate port objects never overwrite each other's library.
			File temporaryDll = File.createTempFile(libName, ".so");
			os = new FileOutputStream(temporaryDll);
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			// The loop ends when read returns -1 at end of stream. For example, 10000 bytes are
			// written as 8192 and then 1808.
			while ((bytesRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
			}
	
			// Closing and nulling both streams before loading means the whole library is on disk.
			// A later failure then hands null streams to libraryLoadFailure.
			is.close();
			is = null;
			os.close();
			os = null;
	
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
	
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
	
			// Schedules removal at JVM exit in case close() is skipped or cannot delete the file.
			temporaryDll.deleteOnExit();
	
			// After this call the native methods declared in this class resolve against the copied
			// library.
			System.load(temporaryDll.getPath());
			System.out.println("*********************************");
			System.out.println(temporaryDll.getPath());
			System.out.println("*********************************");
			dllp = temporaryDll.getPath();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Every exception in the load sequence is printed first. The constructor then throws
			// whatever libraryLoadFailure returns for this library name and the remaining stream
			// references.
			throw libraryLoadFailure(libName, is, os);
		}
		// Take a shot at opening the port
		openfail = _openPort (portName, settings);
	}

	/**
	 * Hands the delay and nonblock flag to native code and returns its long result as is.
	 */
	public long claim(long delay, boolean nonblock)
			throws JNativeSharedPortException {
		return _claim (delay, nonblock);
	}

	public void release() throws JNativeSharedPortException {
		_release ();
	}

	/**
	 * Reads dllp into a File first, then closes the port natively, and deletes the library file
	 * only after that close.
	 */
	public void close() throws JNativeSharedPortException {
		
    	File f = new File(dllp);

		_closePort ();
		System.out.println("*************temporaryDll********************");
		System.out.println(dllp);
		// Requests a garbage collection before the file's size is read and the file is deleted.
		System.gc();
		
		// The length is 0 when the file is already gone.
		long fileSize = f.length();

		System.out.println(f.getName() + "의 크기는 " + fileSize + "bytes 입니다.");

        // The outcome goes to standard output on success and to standard error on failure. If
        // deletion fails, deleteOnExit still applies.
        if ( f.delete() ) {
        	System.out.println("파일 또는 디렉토리를 성공적으로 지웠습니다: " + dllp);
        } else {
            System.err.println("파일 또는 디렉토리 지우기 실패: " + dllp);
        }
	}

	/**
	 * Resolved from the library loaded in the constructor. Any call made without that library
	 * throws UnsatisfiedLinkError.
	 */
	public native boolean _openPort(String portName, String portSettings)
			throws JNativeSharedPortException;

	public native long _claim(long delay, boolean nonblock)
			throws JNativeSharedPortException;

	public native void _release() throws JNativeSharedPortException;

	public native void _closePort() throws JNativeSharedPortException;

	/**
	 * Like the other public device methods, this is a direct pass-through to its native
	 * counterpart, with no checks on the arguments or the result.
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
	 * Pin number and timings in milliseconds go to native code as given.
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
