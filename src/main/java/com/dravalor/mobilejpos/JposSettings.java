/*
 * Holds configuration and runtime state for the printer and cash drawer services: device and port
 * strings, timing values, drawer pulse parameters, open/claimed/enabled flags for each device,
 * bitmap and command byte settings, and an output ID counter. Most values are plain fields behind
 * unsynchronized getters and setters, and several are also public, so direct writes bypass the
 * accessors. The output ID, error code, error level, error string and drawer status accessors are
 * synchronized, so threads read and update them under one lock.
 */
package com.dravalor.mobilejpos;

import jpos.JposConst;
import jpos.JposException;

public class JposSettings implements JposConst {
	private	String	deviceCategory;
	private	String	deviceClassName;
	private	String	portName;
	private	String	portSettings;
	private	String	logicalDeviceName;
	private	String	physicalDeviceDescription;
	private	String	physicalDeviceName;
	private long 	statusTimeDelay;
	private long	statusTimeout;
	private long	timeout;
	private long	errorResponseTimeout;

	// Properties
	protected String getDeviceCategory() { return deviceCategory; }
	protected void  setDeviceCategory(String deviceCategory_) throws JposException {
    deviceCategory = deviceCategory_;
	}

	protected String getDeviceClassName() { return deviceClassName; }
	protected void  setDeviceClassName(String deviceClassName_) throws JposException {
    deviceClassName = deviceClassName_;
  }

	protected String getPortName() { return portName; }
	protected void  setPortName(String portName_) throws JposException {
    portName = portName_;
  }

	protected String getPortSettings() { return portSettings; }
	protected void  setPortSettings(String portSettings_) throws JposException {
    portSettings = portSettings_;
  }

	protected long  getStatusTimeDelay() { return statusTimeDelay; }
	protected void  setStatusTimeDelay(long statusTimeDelay_) throws JposException { 
    statusTimeDelay = statusTimeDelay_;
  }

	protected String getLogicalDeviceName() { return logicalDeviceName; }
	protected void  setLogicalDeviceName(String logicalDeviceName_) { 
    logicalDeviceName = logicalDeviceName_;
  }

	protected String getPhysicalDeviceDescription() { return physicalDeviceDescription; }
	/**
	 * Writes the field read by getPhysicalDeviceDescription; the setter and getter names differ
	 * but refer to the same value.
	 */
	protected void  setProductDescription(String productDescription_) {
    physicalDeviceDescription = productDescription_;
  }

	protected String getPhysicalDeviceName() { return physicalDeviceName; }
	/**
	 * Writes the field read by getPhysicalDeviceName, despite the different name.
	 */
	protected void  setProductName(String productName_) { 
    physicalDeviceName = productName_;
  }
    
    /**
     * Fixed byte sequences kept as public arrays, so any holder of this object can change their
     * contents in place.
     */
    public byte[] m_DownImage1 = new byte[]{27, 124, 49, 66};
    public byte[] m_DownImage2 = new byte[]{27, 124, 50, 66};
    public byte[] m_ESCCMD = new byte[]{27, 124};

    public String Code128A;

    public String Code128B;
    public byte[] m_Code128A = new byte[]{123, 65};
    public byte[] m_Code128B = new byte[]{123, 66};
    /**
     * These bitmap arrays start null and must be assigned before use; only m_BitmapCtrl is
     * allocated here, with two elements.
     */
    public int[] m_BitmapDataSize;
    public byte[] m_BitmapData1;
    public byte[] m_BitmapData2;
    public String m_BitmapFilename1;
    public String m_BitmapFilename2;
    public int[] m_BitmapStation;
    public int[] m_BitmapWidth;
    public int[] m_BitmapAlignment;
    public boolean[] m_BitmapQuality; 
    public int[] m_BitmapCtrl = new int[2];
	private long PinNo;
	private long PulseOnTime;
    private long PulseOffTime;
    
    /**
     * Public flags that the protected accessors below also read and write; a direct write and a
     * setter call change the same field.
     */
    public boolean prtopened, cdropened, prtclaimed, cdrclaimed, prtenabled, cdrenabled;

    /**
     * Only doWaitForFitStation gets a value here; every other field keeps its initializer or the
     * Java default of null, zero or false.
     */
    public JposSettings() {
        doWaitForFitStation = true;
    }
    
    public String SetBitmapStr1;
    public String SetBitmapStr2;
    public String EscCommandStr;
    
    protected long getPinNo() { return PinNo; }
	protected void  setPinNo(long PinNo_) {
        PinNo = PinNo_;
	}
    
    protected long getPulseOnTime() { return PulseOnTime; }
	protected void  setPulseOnTime(long PulseOnTime_) {
        PulseOnTime = PulseOnTime_;
	}
    
    protected long getPulseOffTime() { return PulseOffTime; }
	protected void  setPulseOffTime(long PulseOffTime_) {
        PulseOffTime = PulseOffTime_;
	}

    protected boolean getCDSOpened() { return cdropened; }
    protected void setCDSOpened(boolean cdropened_) {
        cdropened = cdropened_;
    }

    protected boolean getPRTOpened() { return prtopened; }
    protected void setPRTOpened(boolean prtopened_) {
        prtopened = prtopened_;
    }

    protected boolean getCDSClaimed() { return cdrclaimed; }
    protected void setCDSClaimed(boolean cdrclaimed_) {
        cdrclaimed = cdrclaimed_;
    }

    protected boolean getPRTClaimed() { return prtclaimed; }
    protected void setPRTClaimed(boolean prtclaimed_) {
        prtclaimed = prtclaimed_;
    }

    protected boolean getCDSEnabled() { return cdrenabled; }
    protected void setCDSEnabled(boolean cdrenabled_) {
        cdrenabled = cdrenabled_;
    }

    protected boolean getPRTEnabled() { return prtenabled; }
    protected void setPRTEnabled(boolean prtenabled_) {
        prtenabled = prtenabled_;
    }
    
    /**
     * Synchronized so a read cannot interleave with incrementOutputID. ResetOutputID sets 0, so a
     * reset followed by two increments reads 2, and incrementing past Integer.MAX_VALUE wraps to a
     * negative value.
     */
    protected synchronized int getOutputID() {
        return outputID;
    }
    protected synchronized void ResetOutputID() {
        outputID = 0;
    }

    protected synchronized void incrementOutputID() {
        outputID++;
    }
    protected synchronized int getErrorCode() { 
        return errorCode;
    }
    protected synchronized void setErrorCode(int errorCode_) {
        errorCode = errorCode_;
    }
    protected synchronized int getErrorLevel() {
        return errorLevel;
    }
    protected synchronized String getErrorString() {
        return errorString;
    }
    //--------------------------------------------------------------------------
    protected synchronized void setDrawerStatus(int cdsts_) {
        // DrawerStatus is also public, so writes made directly to the field do not take this lock.
        DrawerStatus = cdsts_;
    }
    protected synchronized int getDrawerStatus() {
        return DrawerStatus;
    }
        
    public int SequenceIndex;

    public boolean OpenDrawer;

    /**
     * Current Printer Status
     */
    public int  PrinterStatus;

    /**
     * Port Usage Count
     */
    public int  PortUsageCount;

    public boolean scaleFlag;

    /**
     * Counter behind the synchronized output ID methods; starts at 0.
     */
    private int outputID;

    /**
     * Error code information
     */
    private int	errorCode;
    private int errorLevel;
    private String  errorString;
    public int DrawerStatus;

    private boolean    doWaitForFitStation;


} //class
