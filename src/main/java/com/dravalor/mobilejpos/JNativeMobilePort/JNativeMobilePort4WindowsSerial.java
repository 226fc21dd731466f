/*
 * Opens a serial-port device through a native library and exposes its port, printer and
 * cash-drawer operations to Java. The constructor works in a fixed order. It chooses a library
 * name from the JVM architecture. It tries the library path and, on failure, an absolute
 * system-folder path derived from the OS name. Only after that does it call the native open. The
 * public methods that follow each forward to the matching underscore-prefixed native method, so
 * the constructor's load must have succeeded before they can run.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class JNativeMobilePort4WindowsSerial extends JNativeCommonPort implements JNativeCommonPortServiceProvider {
	public JNativeMobilePort4WindowsSerial(String portName, String portSettings) throws JNativeSharedPortException {
		super(portName, portSettings);
		
		boolean openfail = true;
		
		String archName;
		String osName;
		String userHome;
		String libName;
		
		InputStream is = null;
		OutputStream os = null;
		boolean b32BIT = true;
		
		// Only an exact "x86" counts as 32-bit; values such as "amd64" or "x86_64" select
		// NativeMobileSerial_x64.
		archName = System.getProperty("os.arch");
		
		if (archName.equals("x86")) {
			b32BIT = true;
			libName = "NativeMobileSerial_x86";	
		}
		else {
			b32BIT = false;
			libName = "NativeMobileSerial_x64";		
		}
		
		osName = System.getProperty("os.name");
		String jhome = System.getProperty("java.home");
		userHome = System.getProperty("user.home");
		String systemhome = System.getProperty("system.home");
			
		try {
			// The first attempt uses java.library.path; a SecurityException is rethrown below, and
			// an UnsatisfiedLinkError switches to loading from a fixed system folder.
			System.loadLibrary(libName);
		}
		
		catch (UnsatisfiedLinkError ule) {
			try {
				String path=null;
				
				// Order matters: the named Windows versions are checked before b32BIT, so Windows
				// XP always maps to system32, and only unlisted OS names use b32BIT to choose
				// system32 (x86) or SysWOW64.
				if(osName.equals("Mac OS X")) {
					path = userHome + "/Library/Java/Extensions/";
					// Creates the folder tree when absent; when it already exists mkdirs returns
					// false without throwing.
					new File(path).mkdirs();
				}
				
				else if(osName.equals("Windows 2000")) {path="/winnt/system32/";}
				else if(osName.equals("Windows NT")) {path="/winnt/system32/";}
				
				else if(osName.equals("Windows Me")) {path="/windows/system/";}
				else if(osName.equals("Windows 98")) {path="/windows/system/";}
				
				else if(osName.equals("Windows XP")) {path="/windows/system32/";}
				else if(b32BIT == true)
				{path="/windows/system32/";}
				else {
				/*  64Bit OS */
					path="/windows/SysWOW64/";
				}
				
				// On Windows this yields the ".dll" file name, which is appended to the chosen
				// folder.
				String newlibName = System.mapLibraryName(libName);
				path+=newlibName;
				File libFile = new File(path);
				
				try {
					if(is!=null) is.close();
				}
				catch (Exception ee){}
				
				try {
					if(os!=null) os.close();
				}
				catch (Exception ee){}
				
				
				String jnativePrinterAPIPath = ("/com/dravalor/mobilejpos/JNativePort/") + newlibName;
		
				String tmpstr;
				// "c:" is used when the system folder exists (C:/Winnt for 2000 and NT, C:/Windows
				// for the rest), otherwise "d:".
				if(osName.equals("Windows 2000"))
				{
					File Dir = new File( "C:/Winnt" );
					if( !Dir.exists() )
						tmpstr="d:";
					else
						tmpstr="c:";
				}
				else if(osName.equals("Windows NT"))
				{
					File Dir = new File( "C:/Winnt" );
					if( !Dir.exists() )
						tmpstr="d:";
					else
						tmpstr="c:";
				}
				else
				{
					File Dir = new File( "C:/Windows" );
					if( !Dir.exists() )
						tmpstr="d:";
					else
						tmpstr="c:";
				}
				
				// Example: 32-bit JVM on Windows 7 with C:/Windows present gives
				// "c:/windows/system32/NativeMobileSerial_x86.dll".
				String systempath = osName.equals("Mac OS X") ? path : tmpstr + path;	// the home folder has no drive letter
		
				// An UnsatisfiedLinkError from System.load is an Error rather than an Exception,
				// so the handler below lets it leave the constructor.
				System.load(systempath);
			}
			
			catch (Exception e){
			}
		}
		
		catch (SecurityException se) {
			throw se;
		}
		
		// Must follow the load because it is the first native call; a JNativeSharedPortException
		// from the native open leaves the constructor.
		openfail = _openPort(portName, portSettings);
	}
	
	/**
	 * From here on, each public method forwards its arguments as they are to the native method
	 * with the same name prefixed by an underscore and returns that result unchanged.
	 */
	public long claim(long timeout, boolean bDevCls) throws JNativeSharedPortException {
		long result =  _claim(timeout, bDevCls);
		return result;
	}
	
	public void release() throws JNativeSharedPortException {
		_release();
	}
	
	public void close() throws JNativeSharedPortException {
		_closePort();
	}
	
	public int readData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException {
		int result = _readData(buffer, length, timeMillis);
		return result;
	}
	
	public int writeData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException {
		int result = _writeData(buffer, length, timeMillis);
		return result;
	}
	
	public int getPrinterStatus(long timeMillis) throws JNativeSharedPortException {
		int result = _getPrinterStatus(timeMillis);
		return result;
	}
	
	public int getCashDrawerStatus(long timeMillis) throws JNativeSharedPortException {
		int result = _getCashDrawerStatus(timeMillis);
		return result;
	}	
	
	public int OpenDrawer(long PinNo, long PulseOnTime, long PulseOffTime) throws JNativeSharedPortException {
		int result = _OpenDrawer(PinNo, PulseOnTime, PulseOffTime);
		return result;
	}	
	
	public int WaitForUntilDrawerClose(boolean WaitClosed) throws JNativeSharedPortException {
		int result = _WaitForUntilDrawerClose(WaitClosed);
		return result;
	}	
	
	public boolean WaitForCompletePrinting(long WaitTime) throws JNativeSharedPortException {
		boolean result =  _WaitForCompletePrinting(WaitTime);
		return result;
	}	
	
	/**
	 * Resolved at call time against loaded native libraries; if no implementation was loaded, the
	 * call throws UnsatisfiedLinkError.
	 */
	public native boolean _openPort(String portName, String portSettings) throws JNativeSharedPortException;
	public native long _claim(long timeout, boolean bDevCls) throws JNativeSharedPortException;
	public native void _release() throws JNativeSharedPortException;
	public native void _closePort() throws JNativeSharedPortException;
	public native int _readData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;
	public native int _writeData(byte[] buffer, int length, long timeMillis) throws JNativeSharedPortException;
	public native int _getPrinterStatus(long timeMillis) throws JNativeSharedPortException;
	public native int _getCashDrawerStatus(long timeMillis) throws JNativeSharedPortException;
	public native int _OpenDrawer(long PinNo, long PulseOnTime, long PulseOffTime) throws JNativeSharedPortException;
	public native int _WaitForUntilDrawerClose(boolean WaitClosed) throws JNativeSharedPortException;
	public native boolean _WaitForCompletePrinting(long WaitTime) throws JNativeSharedPortException;
}
