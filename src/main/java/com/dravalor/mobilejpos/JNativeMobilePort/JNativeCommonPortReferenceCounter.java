package com.dravalor.mobilejpos.JNativeMobilePort;

/**
 * JNativeCommonPortReferenceCounter Class
 *
 */
public class JNativeCommonPortReferenceCounter {
	
	/**
	 * private Port usage count
	 */
	private int PortUsageCount = 0;
	/**
	 * private String portName
	 */
	private String portName = null;
	/**
	 * private String portSettings
	 */
	private String portSettings = null;
	/**
	 * private JNativeCommonPort jNativeCommonPort
	 */
	private JNativeCommonPort jNativeCommonPort = null;
	/**
	 * private boolean checkedOut
	 */
	private boolean checkedOut = false;

	/**
	 * constructs a JNativeCommonPortReferenceCounter instance with specific name & settings.
	 * @param portName_ The port name (like "COM1", "/COM1", "rfcomm0").
	 * @param portSettings_ The port settings (like baudrate, databits, parity, stopbits, flowcontrol).
	 */
	public JNativeCommonPortReferenceCounter(String portName_, String portSettings_) {
		// The count starts at 1 for the creator of this counter.
		PortUsageCount = 1;
		portName = portName_;
		portSettings = portSettings_;
	}
		
	protected synchronized void incUsageCount() {
		PortUsageCount++;
	}
	
	protected synchronized void decUsageCount() {
		PortUsageCount--;
		
		// At zero the shared port is closed and dropped, so the next checkOut opens a new one;
		// close errors are ignored so the reference is still cleared.
		if (PortUsageCount == 0 && jNativeCommonPort != null) {
	        try {
				jNativeCommonPort.close();
			}
	        catch (Exception e) {
			}
			jNativeCommonPort = null;
		}
	}
	
	protected synchronized int getUsageCount() {
		return PortUsageCount;
	}
	
	/**
	 * gets port name.
	 * @return the port name (like "COM1", "/COM1", "rfcomm0").
	 */
	public String getPortName() {
		return portName;
	}
	
	/**
	 * gets port settings.
	 * @return the port settings (like baudrate, databits, parity, stopbits, flowcontrol).
	 */
	public String getPortSettings() {
		return portSettings;
	}
	
	/**
	 * checks out the common port.
	 * @return the JNativeCommonPort instance.
	 * @throws JNativeSharedPortException This exception will occur when opening the port is failed.
	 */
	public synchronized JNativeCommonPort checkOut() throws JNativeSharedPortException {
		// The port is opened on first checkOut only; a null result leaves checkedOut false.
		if (jNativeCommonPort == null)
			jNativeCommonPort = JNativeSharedPort.getInstance().getJNativeCommonPort(portName, portSettings);
		if (jNativeCommonPort != null)
			checkedOut = true;
		
		return jNativeCommonPort;
	}
	
	/**
	 * checks in your common port.
	 * @param jNativeCommonPort_ the JNativeCommonPort instance to check in.
	 * @see com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPortReferenceCounter#checkOut
	 */
	public synchronized void checkIn(JNativeCommonPort jNativeCommonPort_) {
		if (checkedOut == false)
			return;
		
		// Only the instance this counter holds can be checked in; any other instance, or one
		// already deleted, is ignored.
		if (jNativeCommonPort != jNativeCommonPort_)
			return;
		
		checkedOut = false;
		notify();
	}
	/**
	 * deletes a reference to the JNativeCommonPort
	 * @param jNativeCommonPort_ the JNativeCommonPort instance to delete
	 */
	public synchronized void deleteReference(JNativeCommonPort jNativeCommonPort_) {
		// This closes the port even while the usage count is above zero; the next checkOut opens a
		// new one.
		if (jNativeCommonPort != jNativeCommonPort_)
			return;
		
		if (jNativeCommonPort != null)
			try {
				jNativeCommonPort.close();
			}
        	catch (Exception e) {
			}
		
		jNativeCommonPort = null;
		checkedOut = false;
		notify();
	}

}
