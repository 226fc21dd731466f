/*
 * Keeps one process-wide registry of reference counters, one per port name, and builds the
 * platform-specific port object for a port name. getInstance returns the single instance created
 * when the class loads. The counter lookup adds a counter for a new port name, or increments the
 * existing one when its settings string matches. getJNativeCommonPort maps a name prefix to a port
 * class.
 */
package com.dravalor.mobilejpos.JNativeMobilePort;

import java.util.Vector;

public class JNativeSharedPort {
	private JNativeSharedPort() {}
	
	protected synchronized JNativeCommonPort getJNativeCommonPort(String portName, String portSettings) throws JNativeSharedPortException {
		// Any OS name other than exactly "Linux" takes the Windows class; prefixes are
		// case-sensitive, so "COM3" gives a serial port while "com3" reaches the exception.
		boolean linux = System.getProperty("os.name").equals("Linux");
		if(portName.startsWith("COM"))				//Windows system
			return linux ? new JNativeMobilePort4LinuxSerial(portName, portSettings) : new JNativeMobilePort4WindowsSerial(portName, portSettings);
		else if(portName.startsWith("LPT"))			//Windows system
			return linux ? new JNativeMobilePort4LinuxParallel(portName, portSettings) : new JNativeMobilePort4WindowsParallel(portName, portSettings);
		else if(portName.startsWith("USB"))			//USB port
			return linux ? new JNativeMobilePort4LinuxUSB(portName, portSettings) : new JNativeMobilePort4WindowsUSB(portName, portSettings);
		else if(portName.startsWith("SOCKET:")) 	//Ethernet port
			return linux ? new JNativeMobilePort4LinuxEthernet(portName, portSettings) : new JNativeMobilePort4WindowsEthernet(portName, portSettings);
		else 
			throw new JNativeSharedPortException("Port type specified is not supported", 
												 JNativeSharedPortException.PRINTER_TYPE_NOT_SUPPORTED);
	}
	
	public synchronized JNativeCommonPortReferenceCounter getJNativeCommonPortReferenceCounter(String portName, String portSettings) throws JNativeSharedPortException {
		JNativeCommonPortReferenceCounter rtnReferenceCounter=null;
		JNativeCommonPortReferenceCounter indexedReferenceCounter=null;
		
		// Linear search by exact port name; names are added only when no match exists, so each
		// name appears at most once.
		for(int i=0; i<referenceCounters.size(); i++) {
			indexedReferenceCounter = (JNativeCommonPortReferenceCounter) referenceCounters.elementAt(i);
			
			if(portName.equals(indexedReferenceCounter.getPortName())) {
				rtnReferenceCounter = indexedReferenceCounter;
				break;
			}
		}
			
		if(rtnReferenceCounter == null) {
			rtnReferenceCounter = new JNativeCommonPortReferenceCounter(portName, portSettings);
			referenceCounters.addElement(rtnReferenceCounter);
		}
		else {
			// Sharing a port requires an identical settings string; a different string throws and
			// leaves the existing count unchanged.
			if(portSettings.equals(rtnReferenceCounter.getPortSettings())) {
				rtnReferenceCounter.incUsageCount();
			}
			else { 
				throw new JNativeSharedPortException("Port already opened using different settings", 
													 JNativeSharedPortException.PORT_SETTINGS_MALFORMED);
			}
		}
			
		return rtnReferenceCounter;
	}
	
	public static synchronized JNativeSharedPort getInstance() {
		return jNativeSharedPort;
	}
	
	private static JNativeSharedPort jNativeSharedPort = new JNativeSharedPort();
	
	/**
	 * Holds JNativeCommonPortReferenceCounter objects; the methods above read and change it while
	 * holding this instance's lock.
	 */
	protected Vector referenceCounters = new Vector();
}
