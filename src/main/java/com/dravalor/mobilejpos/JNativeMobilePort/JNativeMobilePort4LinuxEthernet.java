/*
 * Loads a native shared library that ships as a class-path resource, then opens a port through it
 * and forwards every port operation to a matching native method. The constructor copies the
 * resource to a temporary .so file, loads that copy and only then calls _openPort, because native
 * methods can only be bound after their library is loaded. close() shuts the native port and then
 * deletes the temporary copy whose path was kept at load time.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeMobilePort4LinuxEthernet extends JNativeCommonPort implements JNativeCommonPortServiceProvider {

    private JNativeCommonPort jNativeCommonPort;
	private String dllp; 

    /**
     * Any exception while copying or loading the library is turned into a
     * NATIVE_LIBRARY_LOAD_FAILURE exception, after the streams still open at that moment are
     * closed.
     */
    public JNativeMobilePort4LinuxEthernet(String portName, String portSettings) throws JNativeSharedPortException {
		super(portName, portSettings);
		boolean openfail = true;
		
		InputStream is = null;
		OutputStream os = null;
		File temporaryDll = null;

		String libName = "NativeLinuxEthernetMP";

		try {
	        String osName = System.getProperty("os.name");
			System.out.println("os is "+osName);

			String javaHome = System.getProperty("java.home");
			System.out.println("java home is "+javaHome);
				
			String userHome  = System.getProperty("user.home");
			System.out.println("user home is "+userHome);

			String systemHome = System.getProperty("system.home");
			System.out.println("system home is "+systemHome);

			String dllpath = "/com/dravalor/mobilejpos/JNativeMobilePort/"+libName;			
			System.out.println(dllpath);
	        // If the resource is missing, getResource returns null and openStream throws, which
	        // the catch below turns into the load failure; the stream is also kept in is so that
	        // handler can close it.
	        InputStream inputStream = is = this.getClass().getResource(dllpath).openStream();
			System.out.println(dllpath);

	        // We'll first copy the DLL to the temp directory
	        // so we can better control it's deletion.
	        temporaryDll = File.createTempFile(libName, ".so");
	        // Also held in os so a failure during the copy still lets the catch block close the
	        // file.
	        OutputStream outputStream = os = new FileOutputStream(temporaryDll);

	        byte[] array = new byte[8192];
	        // read returns -1 at end of stream, which ends the loop; each pass writes only the
	        // bytes actually read, so a last partial chunk is not padded.
	        for (int read = 0; (read = inputStream.read(array)) > 0;) {
	            outputStream.write(array, 0, read);
	        }
	        // Closing before System.load makes sure the whole library is written to disk before
	        // the loader opens the file.
	        inputStream.close();
	        inputStream = null;
	        outputStream.close();
	        outputStream = null;

	        try {
	        // Clean up
        	    if (is != null) is.close();
	        }
	        catch (Exception e) {
			}
				
	        try {
    	    	if (os != null) os.close();
	        }
	        catch (Exception e) {
			}
				
	        // Removes the copy when the JVM exits, in case close() is never called.
	        temporaryDll.deleteOnExit();

			// Loads by full file path, so java.library.path is not searched.
			System.load(temporaryDll.getPath());
			System.out.println("*********************************");
			System.out.println(temporaryDll.getPath());
			System.out.println("*********************************");

			// The path is kept so close() can delete this same file later.
			dllp = temporaryDll.getPath();
		}
        catch(Exception e) {
        	e.printStackTrace();
			throw libraryLoadFailure(libName, is, os);
        }		

		// Runs only after a successful load; a native failure here surfaces as the exception
		// declared on _openPort.
		openfail = _openPort(portName, portSettings);
    }
	
	public long claim(long timeout, boolean bDevCls) throws JNativeSharedPortException {
		return _claim(timeout, bDevCls);
    }

    public void release() throws JNativeSharedPortException {
		_release();
    }

    /**
     * The native port is closed first, then the library copy is deleted; a failed delete is only
     * reported on standard error and does not throw.
     */
    public void close() throws JNativeSharedPortException {
		File f = new File(dllp);
		_closePort();
		System.out.println("*************temporaryDll********************");
		System.out.println(dllp);		
		System.gc();

		long length = f.length();

		System.out.println(f.getName() + "의 크기는 " + length + "bytes 입니다.");

	    // The file size is printed before the delete, and the outcome goes to standard output or
	    // standard error.
	    if(f.delete())
	    { 
        System.out.println("파일 또는 디렉토리를 성공적으로 지웠습니다: "+ dllp);
	    } 
	    else
	    { 
        System.err.println("파일 또는 디렉토리 지우기 실패: "+ dllp); 
    	} 
    }

    public int readData(byte[] buffer, int numBytes, long timeout) throws JNativeSharedPortException {
    	return _readData(buffer, numBytes, timeout);
    }

    public int writeData(byte[] data, int sizeInBytes, long timeout) throws JNativeSharedPortException {
		return _writeData(data, sizeInBytes, timeout);
    }

    public int getPrinterStatus(long timeout) throws JNativeSharedPortException {
		return _getPrinterStatus(timeout);
    }

    public int getCashDrawerStatus(long timeout) throws JNativeSharedPortException {
		return _getCashDrawerStatus(timeout);
    }

    public int OpenDrawer(long PinNo, long PulseOnTime, long PulseOffTime) throws JNativeSharedPortException {
		return _OpenDrawer(PinNo, PulseOnTime, PulseOffTime);
    }

    public int WaitForUntilDrawerClose(boolean WaitClosed) throws JNativeSharedPortException {
		return _WaitForUntilDrawerClose(WaitClosed);
    }

    public boolean WaitForCompletePrinting(long WaitTime) throws JNativeSharedPortException {
		return _WaitForCompletePrinting(WaitTime);
    }

    /**
     * Bound by JNI to the library loaded in the constructor; calling any of these before that load
     * fails with UnsatisfiedLinkError.
     */
    public native boolean _openPort(String portName, String portSettings) throws JNativeSharedPortException;

    public native long _claim(long timeout, boolean bDevCls) throws JNativeSharedPortException;

    public native void _release() throws JNativeSharedPortException;

    public native void _closePort() throws JNativeSharedPortException;

    public native int _readData(byte[] buffer, int numBytes, long timeout) throws JNativeSharedPortException;

    public native int _writeData(byte[] data, int sizeInBytes, long timeout) throws JNativeSharedPortException;
	
    public native int _getPrinterStatus(long timeout) throws JNativeSharedPortException;

    public native int _getCashDrawerStatus(long timeout) throws JNativeSharedPortException;

    public native int _OpenDrawer(long PinNo, long PulseOnTime, long PulseOffTime) throws JNativeSharedPortException;

    public native int _WaitForUntilDrawerClose(boolean WaitClosed) throws JNativeSharedPortException;

    public native boolean _WaitForCompletePrinting(long WaitTime) throws JNativeSharedPortException;
}
