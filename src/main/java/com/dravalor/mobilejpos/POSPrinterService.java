/*
 * Acts as a JavaPOS POS printer service, or as the cash drawer side of the same device when built
 * with the drawer flag, over a native port that both sides share. open() gets the port from
 * JNativeSharedPort's reference counter, loads a DeviceClass subclass by name and creates this
 * side's event and status controls. claim(), setDeviceEnabled(), release() and close() then keep
 * both sides' flags, PortUsageCount and SequenceIndex in JposSettings, so the port is released or
 * closed only once the other side no longer claims or holds it. Print calls build printer byte
 * commands. They write them to the port at once or, inside a transaction, queue them in
 * vTransactionVector for transactionPrint.
 */
package com.dravalor.mobilejpos;

import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPort;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeCommonPortReferenceCounter;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeSharedPort;
import com.dravalor.mobilejpos.JNativeMobilePort.JNativeSharedPortException;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService12;
import jpos.services.POSPrinterService13;
import jpos.services.POSPrinterService14;
import jpos.services.POSPrinterService15;
import jpos.services.POSPrinterService16;
import jpos.services.POSPrinterService17;
import jpos.services.POSPrinterService18;

/**
 * A common <code>POSPrinterService</code> class with printer and cash drawer
 * properties and methods for mobile printer and cash drawer devices.
 */
public class POSPrinterService implements POSPrinterService12, POSPrinterService13, POSPrinterService14, POSPrinterService15, POSPrinterService16, POSPrinterService17, POSPrinterService18, POSPrinterConst, JposConst, JposServiceInstance, BaseService
{
	// statistics capabilities
	protected boolean m_bCapStatisticsReporting;
	/**
	 * Read by getCapStatisticsReporting and getCapUpdateStatistics; with Java's default both read
	 * false until assigned.
	 */
	protected boolean m_bCapUpdateStatistics;

	// POSPrinter fields
	protected boolean bMapCharacterSet;
	/**
	 * Rebuilt by each printBarCode call to collect the barcode setup commands before the data is
	 * appended.
	 */
	protected ByteBuffer byteBuffer;
	/**
	 * Character count of the last prepared output; printImmediate replaces it with the byte count
	 * that parseProcessData reports and writes only that many bytes.
	 */
	protected int inputDatasize;
	/**
	 * Turns the caller's escape markup into printer bytes: parseProcessData for printImmediate,
	 * and CheckCommandAndGetPrinterCommand for each escape sequence in printNormal.
	 */
	protected ParseData parseData;		
	protected ByteBuffer commonBuffer;
	
	/**
	 * Queue of byte arrays collected while nTransactionStatus equals PTR_TP_TRANSACTION.
	 * transactionPrint and printTransactionData write them in insertion order and then empty it,
	 * and clearOutput discards it. Every element must be a byte[] because the drain loops cast to
	 * that type.
	 */
	protected Vector vTransactionVector;
	protected byte[] asbMessage;
	protected byte logoLocation;
	protected byte[] asbCheckResults;
	/**
	 * Output buffer for printImmediate, sized to the input's character count before parsing.
	 */
	protected byte[] parseOutput;
	protected byte[] lastByte;
	protected byte[] directIODataRecd;
	protected String[] checkHealthStringArray = new String[23] ;
	
	/**
	 * Port used for every write, status read and claim; taken from the reference counter in open,
	 * then closed and dropped in close once PortUsageCount shows this is the last service on the
	 * port.
	 */
	protected JNativeCommonPort jNativeCommonPort;
	/**
	 * Counter from JNativeSharedPort for this port name and settings; close removes this service's
	 * reference from it before closing the port.
	 */
	protected JNativeCommonPortReferenceCounter jNativeCommonPortReferenceCounter;
	protected JNativeCommonPort RealjNativeCommonPort;
	protected JNativeCommonPortReferenceCounter RealjNativeCommonPortReferenceCounter;
	/**
	 * Printer-side status poller, created by open when this instance is the printer. getCoverOpen,
	 * getRecEmpty and getRecNearEnd read its state, and setDeviceEnabled starts and stops its
	 * thread.
	 */
	protected StatusControl statusControl;
	/**
	 * Printer-side event queue; after a successful direct write, print methods push an
	 * output-complete event here, passing the output ID just incremented in jposSettings.
	 */
	protected EventControl	eventControl;
	
	/**
	 * Drawer-side status poller, created in open when this instance serves the cash drawer;
	 * openDrawer, getDrawerOpened and waitForDrawerClose use it for SequenceIndex 2 and 4.
	 */
	protected CashStatusControl cashStatusControl;
	/**
	 * Drawer-side event queue, started and stopped by setDeviceEnabled together with
	 * cashStatusControl.
	 */
	protected CashEventControl cashEventControl;
	
	/**
	 * Bitmap reader; printBitmap and setBitmap each replace it with a new BMP before loading a
	 * file.
	 */
	protected BMP bitImage;
	protected long timeout;
	/**
	 * Paper width in inches, taken from the device class name in open: 2, 3 or 4, or left at 0 for
	 * other names. setMapMode picks the receipt width in dots from it, and printNormal picks the
	 * line start sequence from it. A value of 0 falls to the default cases, which behave like the
	 * 2-inch ones.
	 */
	protected int DeviceInch;
	
	/**
	 * nTransactionStatus holds the last control given to transactionPrint (0 after open), and
	 * every print method uses it to decide between queueing and writing. nTransactionCounter and
	 * nLF are reset when a transaction starts and grown by TransactionHandling.
	 * nTransactionStation records the station passed with PTR_TP_TRANSACTION.
	 */
	protected int nTransactionStatus, nTransactionCounter, nLF, nTransactionStation;
	/**
	 * In cutPaper, printBarCode and printNormal this only picks between two code paths. Both write
	 * to the port inside the call and then queue the output-complete event.
	 */
	protected boolean	asyncMode;

	/**
	 * Bundles loaded in the constructor for the default locale. strResources gives the service
	 * description and the not-claimed and not-enabled texts. ptrResources gives printer messages
	 * such as BadParameter and the check-health texts.
	 */
	protected ResourceBundle strResources;
	protected ResourceBundle ptrResources;
	
	/**
	 * Holds the claimed, opened and enabled flags of both sides, PortUsageCount, SequenceIndex,
	 * PrinterStatus, the output ID and the two bitmap slots. A printer and a drawer instance built
	 * with the same object therefore see each other's state through it.
	 */
	private JposSettings jposSettings;
	/**
	 * Device-specific properties loaded reflectively in open; the capability and line getters read
	 * it directly, so they need open to have run first.
	 */
	private DeviceClass deviceClass = null;
	
	/**
	 * Passed to both event controls when open creates them.
	 */
	private long errorResponseTimeout;
	
	/**
	 * Callbacks stored by open and handed to the event control created there.
	 */
	private EventCallbacks eventCallbacks;
	
	/**
	 * Polling delay and timeout given to the status controls; statusTimeout is also the limit
	 * checkHealth passes to getPrinterStatus.
	 */
	private long statusTimeDelay;
	private long statusTimeout;
	
	/**
	 * Port name and settings copied in the constructor and passed to the status controls; open
	 * itself asks jposSettings again when it fetches the shared port.
	 */
	private String portName;
	private String portSettings;
	
	/**
	 * Chooses which side this instance serves: false for the printer, true for the cash drawer.
	 * Almost every lifecycle method branches on it and reads or writes the matching PRT or CDS
	 * flags in jposSettings.
	 */
	protected boolean cashDrawerServiceProvider;
	
	/**
	 * Passed to both status controls as they are created; false until assigned.
	 */
	private boolean doWaitForFitStation;
	
	// device constants
	private static final String COMPANY_NAME 						= "Example Devices Inc.";
	private static final String DEVICE_NAME_PRINTER 				= "JavaPOS POSPrinter";
	private static final String DEVICE_NAME_CASHDRAWER 				= "JavaPOS CashDrawer";
	private static final String SOBJECT_NAME 						= "Service Object";
	private static final int SOBJECT_VERSION						= 1004013;

	// LOCAL fields
	private String logicalDeviceName;
	/**
	 * Text stored by checkHealth through setCheckHealthText and returned by getCheckHealthText.
	 */
	private String checkHealthText;
	/**
	 * This instance's own claim; the PRT and CDS claim flags in jposSettings are what tell the two
	 * sides about each other.
	 */
	private boolean claimed;
	/**
	 * This instance's own enabled state. setDeviceEnabled(false) does nothing unless it is set, so
	 * a disable call on one side does not stop the other.
	 */
	private boolean deviceEnabled;
	private String deviceServiceDescription;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	/**
	 * Logo text set by setLogo; printNormal puts it in place of the top or bottom logo marker, and
	 * a null value makes printNormal drop the marker.
	 */
	private String topLogo;
	private String bottomLogo;
	
	/**
	 * Pairs a buffer with its size. On construction it adds that size to the outer
	 * nTransactionCounter and counts one more in nLF, so each instance is counted once in the
	 * transaction totals.
	 */
	public class TransactionHandling {
	 	ByteBuffer tempBuffer = null;
		int nSize;
		
		public TransactionHandling(int nSize, ByteBuffer tempBuffer){
	    	this.nSize = nSize;
	    	this.tempBuffer = tempBuffer;
	    	nTransactionCounter += nSize;
	    	nLF++;
	    }
	    
		public ByteBuffer getBuffer(){
			return tempBuffer;
		}
	}
	
	/**
	 * Constructor
	 */
	protected POSPrinterService(JposSettings jposSettings_)
	{
		// Printer-only constructor: the drawer flag is false, so the bitmap slots in jposSettings
		// are reset.
		this(jposSettings_, false);
	}

	/**
	 * Constructor
	 */
	protected POSPrinterService(JposSettings jposSettings_, boolean cashDrawerServiceProvider_)
	{

		// assign properties
		jposSettings = jposSettings_;
		// Copies identity and port values out of the settings, so later reads of these fields
		// return the values held at construction.
		this.logicalDeviceName      = jposSettings.getLogicalDeviceName();
		this.physicalDeviceDescription = jposSettings.getPhysicalDeviceDescription();
		this.physicalDeviceName = jposSettings.getPhysicalDeviceName();
		this.portName = jposSettings.getPortName();
		this.portSettings = jposSettings.getPortSettings();
		this.statusTimeDelay = jposSettings.getStatusTimeDelay();
		this.statusTimeout = jposSettings.getStatusTimeDelay();
		this.cashDrawerServiceProvider = cashDrawerServiceProvider_;
		
		// initialize local fields
		this.parseData		  	= new ParseData(); 
		// Created here so that clearOutput and the transaction calls have a queue before anything
		// is printed.
		vTransactionVector			= new Vector();
		// ResourceBundle.getBundle throws MissingResourceException when a bundle cannot be found,
		// which would stop construction.
		this.strResources 	    = ResourceBundle.getBundle("com.dravalor.mobilejpos.BaseResources", Locale.getDefault());		
		this.ptrResources 	    = ResourceBundle.getBundle("com.dravalor.mobilejpos.POSPrinterResources", Locale.getDefault());
		this.deviceServiceDescription = strResources.getString("POSPrinterDesc");
		
		// Only the printer side resets the two bitmap slots. Index 0 belongs to bitmap number 1
		// and index 1 to bitmap number 2 in setBitmap. A null file name tells printNormal and
		// transactionPrint that no bitmap is stored in that slot.
		if (!cashDrawerServiceProvider_) {			
			jposSettings.m_BitmapDataSize = new int[2];
			jposSettings.m_BitmapFilename1 = null;
			jposSettings.m_BitmapFilename2 = null;
			jposSettings.m_BitmapStation = new int[2]; 
			jposSettings.m_BitmapWidth = new int[2];
			jposSettings.m_BitmapAlignment = new int[2];
			jposSettings.m_BitmapQuality = new boolean[2];
			jposSettings.m_BitmapCtrl = new int[2];
			// Marker and escape strings are built from the settings' byte arrays with the platform
			// default charset; printNormal, printBarCode and the transaction drains search the
			// print data for them.
			jposSettings.SetBitmapStr1 = new String(jposSettings.m_DownImage1);
			jposSettings.SetBitmapStr2 = new String(jposSettings.m_DownImage2);
			jposSettings.EscCommandStr = new String(jposSettings.m_ESCCMD);
			jposSettings.Code128A = new String(jposSettings.m_Code128A);
			jposSettings.Code128B = new String(jposSettings.m_Code128B);
		}
	}
	
	// BaseService Methods
	public void deleteInstance() throws JposException
	{}
	
	/**
	 * Sets CheckHealthText property
	 */
	protected void setCheckHealthText(String checkHealthText_)
	{
		this.checkHealthText = checkHealthText_;
	}

	//--------------------------------------------------------------------------------------------------

	// JposConst Basic Properties
	
	public synchronized String getCheckHealthText() throws JposException
	{
		return checkHealthText;
	}
	
	public synchronized boolean getClaimed() throws JposException
	{
		return claimed;
	}
	
	public int getDeviceServiceVersion() throws JposException
	{
		return SOBJECT_VERSION;
	}

	public synchronized boolean getDeviceEnabled() throws JposException
	{
		return deviceEnabled;
	}
	
	/**
	 * Enabling first needs this side's claim flag in jposSettings, then starts the event and
	 * status threads that open created. SequenceIndex records the order: 1 printer alone, 2 drawer
	 * alone, 4 printer enabled while the drawer was, 3 drawer enabled while the printer was. For
	 * example, enabling the printer gives 1 and then the drawer gives 3; disabling the printer
	 * then leaves 2.
	 */
	public synchronized void setDeviceEnabled(boolean deviceEnabled_) throws JposException
	{
		if(deviceEnabled_){
			if (!cashDrawerServiceProvider) {
				if (jposSettings.getPRTClaimed() == false)
				{
					throw new JposException(JPOS_E_NOTCLAIMED);
				}
			}
			if (cashDrawerServiceProvider) {
				if (jposSettings.getCDSClaimed() == false)
				{
					throw new JposException(JPOS_E_NOTCLAIMED);
				}
			}
			if(!cashDrawerServiceProvider){
				jposSettings.SequenceIndex = jposSettings.getCDSEnabled() ? 4 : 1;
				deviceEnabled = true;
				eventControl.startServiceThread();
				statusControl.startServiceThread();		
				jposSettings.setPRTEnabled(true);
			}
			if(cashDrawerServiceProvider){
				jposSettings.SequenceIndex = jposSettings.getPRTEnabled() ? 3 : 2;
				deviceEnabled = true;
			  	cashEventControl.startServiceThread();
			    cashStatusControl.startServiceThread();
			    jposSettings.setCDSEnabled(true);
			}
		}
		else if (deviceEnabled) {	// a service that is not enabled leaves the other one alone
			// Disabling acts on the current SequenceIndex. With 1 or 2 it stops the only enabled
			// side and resets the index to 0. With 3 or 4 it stops whichever side this instance
			// serves and sets the index to the other side's solo value, so the remaining side's
			// threads keep running.
			switch(jposSettings.SequenceIndex){
				case 1:
					jposSettings.setPRTEnabled(false);
					jposSettings.SequenceIndex = 0;
					deviceEnabled = false;
					eventControl.stopServiceThread();
					statusControl.stopServiceThread();							
				    jposSettings.setPRTEnabled(false);
				    break;
				case 2:
					jposSettings.setCDSEnabled(false);
					jposSettings.SequenceIndex = 0;
					deviceEnabled = false;
				  	cashEventControl.stopServiceThread();
				    cashStatusControl.stopServiceThread();
				    jposSettings.setCDSEnabled(false);
				    break;
				case 3:
				case 4:
					if(!cashDrawerServiceProvider){
						jposSettings.setPRTEnabled(false);
						deviceEnabled = false;
						eventControl.stopServiceThread();
						statusControl.stopServiceThread();		
						jposSettings.setPRTEnabled(false);
					}
					if(cashDrawerServiceProvider){
						jposSettings.setCDSEnabled(false);
						deviceEnabled = false;
					  	cashEventControl.stopServiceThread();
					    cashStatusControl.stopServiceThread();
					}
				    jposSettings.SequenceIndex = cashDrawerServiceProvider ? 1 : 2;	// the other one stays
					break;
			}
		}
	}
	
	public String getDeviceServiceDescription() throws JposException
	{
		return deviceServiceDescription;
	}
	
	/**
	 * Freeze state lives in the printer-side event control, which open creates only for the
	 * printer instance.
	 */
	public synchronized boolean getFreezeEvents() throws JposException
	{
		return eventControl.getFreezeEvents();
	}
	
	public synchronized void setFreezeEvents(boolean freezeEvents_) throws JposException
	{
		eventControl.setFreezeEvents(freezeEvents_);
	}
	
	public synchronized int getOutputID() throws JposException
	{
		return jposSettings.getOutputID();
	}
	
	/**
	 * Power notification is always reported as enabled, whatever setPowerNotify was given.
	 */
	public synchronized int getPowerNotify() throws JposException
	{
		return JPOS_PN_ENABLED;
	}
	
	/**
	 * Accepts any value while disabled and keeps none of them; while enabled every call fails.
	 */
	public synchronized void setPowerNotify(int powerNotify_) throws JposException
	{
		if(deviceEnabled){
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}
	
	public int getCapPowerReporting() throws JposException
	{
		return JPOS_PR_NONE;
	}
	
	/**
	 * Returns JPOS_PS_UNKNOWN whether or not the device is enabled, in line with the JPOS_PR_NONE
	 * capability above.
	 */
	public synchronized int getPowerState() throws JposException
	{
		if(!deviceEnabled){
			return JPOS_PS_UNKNOWN;
		}
		return JPOS_PS_UNKNOWN;
	}
	
	public String getPhysicalDeviceDescription() throws JposException
	{
		return physicalDeviceDescription;
	}
	
	public String getPhysicalDeviceName() throws JposException
	{
		return physicalDeviceName;
	}

	/**
	 * Reports idle when this side's opened flag in jposSettings is set and closed otherwise; busy
	 * and error states are not reported.
	 */
	public synchronized int getState() throws JposException
	{
		return (cashDrawerServiceProvider ? jposSettings.getCDSOpened() : jposSettings.getPRTOpened()) ? JPOS_S_IDLE : JPOS_S_CLOSED;
	}

	
	//--------------------------------------------------------------------------------------------------

	// JposConst Basic Methods
	
	public synchronized void checkHealth(int level_) throws JposException
	{
		// Indexed by level_ - JPOS_CH_INTERNAL, which relies on the three JavaPOS check-health
		// constants being consecutive from JPOS_CH_INTERNAL.
		String[] levels = {"Internal", "External", "Interactive"};
		// Stays -1 if the status read throws, so a port failure shows up as a failed check rather
		// than an exception.
		int status = -1;

		if(level_ != JPOS_CH_INTERNAL && level_ != JPOS_CH_EXTERNAL && level_ != JPOS_CH_INTERACTIVE)
		{
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadCheckHealthLevel"));
		}
		try {
			status = jNativeCommonPort.getPrinterStatus(statusTimeout);
		}
		catch (JNativeSharedPortException e) {
		}
		// Builds the resource key from the level and the outcome; for example, JPOS_CH_EXTERNAL
		// with status 0 reads CheckHealthExternalSuccess, and any non-zero status gives the
		// Failure text.
		setCheckHealthText(ptrResources.getString("CheckHealth" + levels[level_ - JPOS_CH_INTERNAL] + (status == 0 ? "Success" : "Failure")));
	}

	/**
	 * When either side already holds a claim, the port is already claimed, so this side only sets
	 * its own flag. Otherwise it sets its flag and claims the port with timeout_. A non-zero
	 * return undoes the flags and calls close(), which drops this service's port usage, so after a
	 * failed claim the service must be opened again.
	 */
	public synchronized void claim(int timeout_) throws JposException
	{
		boolean bRealPort = true;
		long rtn=0;
		if (jposSettings.getPRTClaimed() || jposSettings.getCDSClaimed()) {
			if (!cashDrawerServiceProvider)
				jposSettings.setPRTClaimed(true);
			if (cashDrawerServiceProvider)
				jposSettings.setCDSClaimed(true);
			claimed = true;
		}
		else {
			// The printer and drawer branches below run the same steps; each sets only the flags
			// of its own side.
			if(!cashDrawerServiceProvider){
				if (claimed == false) {
					try{
						if (!cashDrawerServiceProvider)
							jposSettings.setPRTClaimed(true);
						if (cashDrawerServiceProvider)
							jposSettings.setCDSClaimed(true);
						rtn = jNativeCommonPort.claim(timeout_, bRealPort);
						claimed = true;
					}
					catch (JNativeSharedPortException e)
					{
						throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
					}
				}
				// rtn stays 0 when the port claim was skipped because claimed was already set, so
				// only a fresh claim that returns non-zero fails here.
				if (rtn != 0) {
					if (!cashDrawerServiceProvider) {
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
					}
					if (cashDrawerServiceProvider) {
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}
					claimed = false;
					close();
					throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.");
				}

			}
			if(cashDrawerServiceProvider){
				if (claimed == false) {
					try{
						if (!cashDrawerServiceProvider)
							jposSettings.setPRTClaimed(true);
						if (cashDrawerServiceProvider)
							jposSettings.setCDSClaimed(true);
						rtn = jNativeCommonPort.claim(timeout_, bRealPort);
						claimed = true;
					}
					catch (JNativeSharedPortException e)
					{
						throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
					}
				}
				if (rtn != 0) {
					if (!cashDrawerServiceProvider) {
						jposSettings.setPRTClaimed(false);
						jposSettings.setPRTOpened(false);
					}
					if (cashDrawerServiceProvider) {
						jposSettings.setCDSClaimed(false);
						jposSettings.setCDSOpened(false);
					}
					claimed = false;
					close();
					throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.");
				}
			}
		}
	}

	/**
	 * Discards only queued transaction data; bytes already written to the port are not recalled.
	 */
	public synchronized void clearOutput() throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}
		
		vTransactionVector.removeAllElements();
		nTransactionCounter = 0;
	}
	
	/**
	 * Disables first so this side's threads stop, then clears this side's opened flag.
	 * PortUsageCount, raised once per open, then decides the port's fate. At 1 this is the last
	 * user: all shared flags are cleared, the printer controls dropped and the port closed. Above
	 * 1 only the count drops. For example, printer and drawer open give 2; closing the drawer
	 * leaves 1, and closing the printer then closes the port.
	 */
	public synchronized void close() throws JposException{
		if (deviceEnabled)
			setDeviceEnabled(false);	// stops this service's event and status threads
		if(!cashDrawerServiceProvider){
			jposSettings.setPRTOpened(false);
		}
		if(cashDrawerServiceProvider){
			jposSettings.setCDSOpened(false);
		}
		
		if(jposSettings.PortUsageCount == 1){
			jposSettings.setPRTEnabled(false);
			jposSettings.setCDSEnabled(false);
			jposSettings.setPRTClaimed(false);
			jposSettings.setCDSClaimed(false);
			jposSettings.setPRTOpened(false);
			jposSettings.setCDSOpened(false);

			eventControl = null;
			statusControl = null;
			
	        try
	    	{           	    		
	    		// The reference is removed before the port is closed. The fields are nulled and
	    		// the count lowered only after both calls succeed, so a port exception leaves them
	    		// as they were.
	    		jNativeCommonPortReferenceCounter.deleteReference(jNativeCommonPort);
	    		jNativeCommonPort.close();
	    		jNativeCommonPortReferenceCounter = null;
	    		jNativeCommonPort = null;
	    		jposSettings.PortUsageCount--;
	    		jposSettings.SequenceIndex = 0;
	    	}
	    	catch (JNativeSharedPortException e)
	    	{
	    		throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);	
	    	}       	  	
	    }
		else if(jposSettings.PortUsageCount > 1){
			jposSettings.PortUsageCount--;
		}
	}

	/**
	 * Accepts every command and changes nothing.
	 */
	public synchronized void directIO(int command_, int[] data_, Object object_) throws JposException
	{
	}

	/**
	 * Must run before claim and enable: it stores the callbacks, fetches the shared port, sets
	 * DeviceInch from the class name, loads the device class and creates this side's controls.
	 * Port and reflection failures throw JPOS_E_NOSERVICE before any opened flag or PortUsageCount
	 * changes. The shared flag is read before this side marks itself opened, so it tells whether
	 * the other side opened first.
	 */
	public synchronized void open(String logicalDeviceName_, EventCallbacks eventCallbacks_) throws JposException
	{
		this.logicalDeviceName = logicalDeviceName_;
		this.eventCallbacks = eventCallbacks_;
		
			
		// the second service on the port (4: printer after drawer, 3: drawer after printer) gets its parts too
		boolean shared = jposSettings.getPRTOpened() || jposSettings.getCDSOpened();
		// The port is taken from the reference counter and handed straight back with checkIn;
		// jNativeCommonPort keeps the object for later writes and for close.
		try{
	    	jNativeCommonPortReferenceCounter = JNativeSharedPort.getInstance().getJNativeCommonPortReferenceCounter(jposSettings.getPortName(), jposSettings.getPortSettings());
	    	jNativeCommonPort = jNativeCommonPortReferenceCounter.checkOut();
	    	jNativeCommonPortReferenceCounter.checkIn(jNativeCommonPort);
		}
	    catch (JNativeSharedPortException e)
		{
			throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
		}
			
		// print width in inches by model [2,3,4]
		if (jposSettings.getDeviceClassName().equals("LKP11") || jposSettings.getDeviceClassName().equals("LKP20") || jposSettings.getDeviceClassName().equals("LKP21")){
			DeviceInch = 2;    
		}
		else if (jposSettings.getDeviceClassName().equals("LKP30")){
			DeviceInch = 3;    
		}
		else{
			try{
				if (jposSettings.getDeviceClassName().equals("LKP41"))
					DeviceInch = 4;
			}catch(Exception ee){
				throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", ee);					
			}
		}
		// The class loaded is "Device" plus the configured class name in this package. It needs a
		// public constructor taking two booleans, and both are passed true. A missing class, a
		// missing constructor or a failing constructor all surface as JPOS_E_NOSERVICE.
		String deviceClassName = "com.dravalor.mobilejpos." + "Device" + jposSettings.getDeviceClassName();
		try{
	        @SuppressWarnings("rawtypes")
			Class dynamicDeviceClass = Class.forName(deviceClassName);      
	        @SuppressWarnings("unchecked")
			Constructor constructor = dynamicDeviceClass.getConstructor(new Class[]{Boolean.TYPE, Boolean.TYPE});
	        deviceClass = (DeviceClass)constructor.newInstance(new Object[]{Boolean.TRUE, Boolean.TRUE});
		}
		catch(Exception e){
			throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		}	
			
		// The printer side creates its controls, marks itself opened and sets SequenceIndex to 4
		// if the drawer opened first or 1 otherwise. It also counts one more port user and leaves
		// transaction mode.
		if(!cashDrawerServiceProvider) {
			// create event control for event queing
			eventControl = new EventControl(this, eventCallbacks, errorResponseTimeout, cashDrawerServiceProvider);
			// create statusControl for regular device port polling
			statusControl = new StatusControl(jposSettings, eventControl, deviceClass, jNativeCommonPortReferenceCounter, portName, portSettings, statusTimeDelay, statusTimeout, doWaitForFitStation);
			jposSettings.setPRTOpened(true);
			jposSettings.SequenceIndex = shared ? 4 : 1;
			jposSettings.PortUsageCount++;
			nTransactionStatus = 0;
		}
		// The drawer side does the same with its own controls, using 3 when the printer opened
		// first and 2 otherwise.
		if(cashDrawerServiceProvider) {
			// create event control for event queing
			cashEventControl = new CashEventControl(this, eventCallbacks, errorResponseTimeout, cashDrawerServiceProvider);
			// create statusControl for regular device port polling
			cashStatusControl = new CashStatusControl(jposSettings, cashEventControl, deviceClass, jNativeCommonPortReferenceCounter, portName, portSettings, statusTimeDelay, statusTimeout, doWaitForFitStation);
			jposSettings.setCDSOpened(true);
			jposSettings.SequenceIndex = shared ? 3 : 2;
			jposSettings.PortUsageCount++;
		}
	}
	
	/**
	 * Clears this side's claim flag and releases the port only when the other side holds no claim,
	 * so the side released last frees it. notifyAll wakes any thread in waitForDrawerClose's
	 * wait(100) on this object early.
	 */
	public synchronized void release() throws JposException{

		if(!cashDrawerServiceProvider) {
			jposSettings.setPRTClaimed(false);
            try{
            	if (!jposSettings.getCDSClaimed())	// the drawer on the port still holds it
            		jNativeCommonPort.release();
    		}
			catch (JNativeSharedPortException e)
			{
				throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
			}
		}
			
		if(cashDrawerServiceProvider) {
   			jposSettings.setCDSClaimed(false);
   			try{
   				if (!jposSettings.getPRTClaimed())	// the last one on the port releases it
   					jNativeCommonPort.release();
   			}
   			catch (JNativeSharedPortException e)
   			{
   				throw new JposException(JPOS_E_NOSERVICE, "Can not open the communications port.", e);
   			}
		}

		claimed = false;
		notifyAll();
	}
	
	protected synchronized void resetState()
	{}

	
	// --------------------------------------------------------------------------------------------------

	// POSPrinter Basic Properties

	public synchronized boolean getAsyncMode() throws JposException
	{
		return asyncMode;
	}
	
	/**
	 * Resets the output ID in jposSettings before storing the mode, so output IDs counted after a
	 * mode change start again from that reset value.
	 */
	public synchronized void setAsyncMode(boolean asyncMode_) throws JposException
	{
		jposSettings.ResetOutputID();
		this.asyncMode = asyncMode_;
	}
	
	/**
	 * The capability getters from here on read the DeviceClass instance that open loaded, so they
	 * return whatever that subclass sets and need open to have run first.
	 */
	public int getCapCharacterSet() throws JposException
	{
		return deviceClass.getCapCharacterSet();
	}
	
	public boolean getCapConcurrentJrnRec() throws JposException
	{
		return deviceClass.capConcurrentJrnRec;
	}
	
	public boolean getCapConcurrentJrnSlp() throws JposException
	{
		return deviceClass.capConcurrentJrnSlp;
	}
	
	public boolean getCapConcurrentRecSlp() throws JposException
	{
		return deviceClass.capConcurrentRecSlp;
	}

	public boolean getCapCoverSensor() throws JposException
	{
		return deviceClass.capCoverSensor;
	}

	public boolean getCapJrn2Color() throws JposException
	{
		return deviceClass.capJrn2Color;
	}
	
	public boolean getCapJrnBold() throws JposException
	{
		return deviceClass.capJrnBold;
	}
	
	public boolean getCapJrnDhigh() throws JposException
	{
		return deviceClass.capJrnDhigh;
	}
	
	public boolean getCapJrnDwide() throws JposException
	{
		return deviceClass.capJrnDwide;
	}
	
	public boolean getCapJrnDwideDhigh() throws JposException
	{
		return deviceClass.capJrnDwideDhigh;
	}
	
	public boolean getCapJrnEmptySensor() throws JposException
	{
		return deviceClass.capJrnEmptySensor;
	}
	
	public boolean getCapJrnItalic() throws JposException
	{
		return deviceClass.capJrnItalic;
	}
	
	public boolean getCapJrnNearEndSensor() throws JposException
	{
		return deviceClass.capJrnNearEndSensor;
	}
	
	public boolean getCapJrnPresent() throws JposException
	{
		return deviceClass.capJrnPresent;
	}
	
	public boolean getCapJrnUnderline() throws JposException
	{
		return deviceClass.capJrnUnderline;
	}
	
	public boolean getCapRec2Color() throws JposException
	{
		return deviceClass.capRec2Color;
	}
	
	public boolean getCapRecBarCode() throws JposException
	{
		return deviceClass.capRecBarCode;
	}
	
	public boolean getCapRecBitmap() throws JposException
	{
		return deviceClass.capRecBitmap;
	}
	
	public boolean getCapRecBold() throws JposException
	{
		return deviceClass.capRecBold;
	}
	
	public boolean getCapRecDhigh() throws JposException
	{
		return deviceClass.capRecDhigh;
	}
	
	public boolean getCapRecDwide() throws JposException
	{
		return deviceClass.capRecDwide;
	}
	
	public boolean getCapRecDwideDhigh() throws JposException
	{
		return deviceClass.capRecDwideDhigh;
	}
	
	public boolean getCapRecEmptySensor() throws JposException
	{
		return deviceClass.capRecEmptySensor;
	}
	
	public boolean getCapRecItalic() throws JposException
	{
		return deviceClass.capRecItalic;
	}
	
	public boolean getCapRecLeft90() throws JposException
	{
		return deviceClass.capRecLeft90;
	}
	
	public boolean getCapRecNearEndSensor() throws JposException
	{
		return deviceClass.capRecNearEndSensor;
	}
	
	public boolean getCapRecPapercut() throws JposException
	{
		return deviceClass.capRecPapercut;
	}
	
	public boolean getCapRecPresent() throws JposException
	{
		return deviceClass.capRecPresent;
	}
	
	public boolean getCapRecRight90() throws JposException
	{
		return deviceClass.capRecRight90;
	}
	
	public boolean getCapRecRotate180() throws JposException
	{
		return deviceClass.capRecRotate180;
	}
	
	public boolean getCapRecStamp() throws JposException
	{
		return deviceClass.capRecStamp;
	}
	
	public boolean getCapRecUnderline() throws JposException
	{
		return deviceClass.capRecUnderline;
	}
	
	/**
	 * Transactions are reported as supported; this class handles them itself through
	 * vTransactionVector, not through the device class.
	 */
	public boolean getCapTransaction() throws JposException
	{
		return true;
	}
	
	public synchronized int getCharacterSet() throws JposException
	{
		return deviceClass.getCharacterSet();
	}
	
	/**
	 * Checks claim and enable, then leaves range checking of the character set to the device
	 * class.
	 */
	public synchronized void setCharacterSet(int characterSet_) throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		deviceClass.setCharacterSet(characterSet_);
	}
	
	public String getCharacterSetList() throws JposException
	{
		return deviceClass.getCharacterSetList();
	}
	
	/**
	 * Returns the cover state last recorded by the printer status poller, not a fresh read from
	 * the device.
	 */
	public synchronized boolean getCoverOpen() throws JposException
	{
		return statusControl.getCoverOpen();
	}
	
	/**
	 * ErrorLevel and ErrorStation are fixed at 1 and ErrorString at "error", whatever the device's
	 * state.
	 */
	public synchronized int getErrorLevel() throws JposException
	{
		return 1;
	}
	
	public synchronized int getErrorStation() throws JposException
	{
		return 1;
	}
	
	public synchronized String getErrorString() throws JposException
	{
		return "error";
	}
	
	public synchronized boolean getFlagWhenIdle() throws JposException
	{
		return false;
	}
	
	/**
	 * Ignores the flag; getFlagWhenIdle stays false.
	 */
	public synchronized void setFlagWhenIdle(boolean flagWhenIdle_) throws JposException
	{}
	
	public String getFontTypefaceList() throws JposException
	{
		return deviceClass.fontTypefaceList;
	}
	
	public synchronized boolean getJrnEmpty() throws JposException
	{
		return false;
	}
	
	public synchronized boolean getJrnLetterQuality() throws JposException
	{
		return deviceClass.jrnLetterQuality;
	}
	
	/**
	 * The journal and receipt property setters share one order of checks: claimed, then enabled,
	 * then the station's presence capability, each failing with its own error code.
	 */
	public synchronized void setJrnLetterQuality(boolean jrnLetterQuality_) throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		if(deviceClass.capJrnPresent == false)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}

		deviceClass.jrnLetterQuality = jrnLetterQuality_;
	}
	
	public synchronized int getJrnLineChars() throws JposException
	{
		return deviceClass.jrnLineChars;
	}
	
	public synchronized void setJrnLineChars(int jrnLineChars_) throws JposException
	{
  		if(!claimed)
  		{
  			throw new JposException(JPOS_E_NOTCLAIMED);
 		}

 		if(!deviceEnabled)
  		{
  			throw new JposException(JPOS_E_DISABLED);
  		}
 
 		if(deviceClass.capJrnPresent == false)
 		{
 			throw new JposException(JPOS_E_ILLEGAL);
 		}	
		
		deviceClass.setJrnLineChars(jrnLineChars_);
	}
	
	public String getJrnLineCharsList() throws JposException
	{
		return deviceClass.getJrnLineCharsList();
	}
	
	/**
	 * Converts the device's line height in dots into the current map mode using the journal dot
	 * height; dotsToMapMode holds the arithmetic.
	 */
	public synchronized int getJrnLineHeight() throws JposException
	{
		return dotsToMapMode(deviceClass.getJrnLineHeight(), deviceClass.jrnDotHeight);
	}
	
	public synchronized void setJrnLineHeight(int jrnLineHeight_) throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		if(deviceClass.capJrnPresent == false)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}
	
	public synchronized int getJrnLineSpacing() throws JposException
	{
		return dotsToMapMode(deviceClass.getJrnLineSpacing(), deviceClass.jrnDotHeight);
	}
	
	public synchronized void setJrnLineSpacing(int jrnLineSpacing_) throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		if(deviceClass.capJrnPresent == false)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
		
		// The caller gives map-mode units, and the value is stored in dots.
		deviceClass.setJrnLineSpacing(mapModeToDots(jrnLineSpacing_, deviceClass.jrnDotHeight));
	}
	
	/**
	 * Line width is kept in dots in the device class and converted on every read.
	 */
	public synchronized int getJrnLineWidth() throws JposException
	{
		return dotsToMapMode(deviceClass.jrnLineWidth, deviceClass.jrnDotWidth);
	}
	
	public synchronized boolean getJrnNearEnd() throws JposException
	{
		return false;
	}
	
	public synchronized int getMapMode() throws JposException
	{
		return deviceClass.mapMode;
	}
	
	/**
	 * Validates the mode and computes a spacing in dots. It then stores the mode and replaces the
	 * receipt line width, height and spacing with values in that unit.
	 */
	public synchronized void setMapMode(int mapMode) throws JposException
	{

		double Dot_Spacing=1.00;
		
		// Any value other than the four JavaPOS map modes fails before anything is changed.
		if(mapMode != PTR_MM_DOTS && mapMode != PTR_MM_TWIPS && mapMode != PTR_MM_ENGLISH && mapMode != PTR_MM_METRIC){
			throw new JposException(JPOS_E_ILLEGAL);
		}
		
		// recLineSpacing is read in the requested unit and converted to 0.125 mm dots; the
		// branches below convert it back with rounding. For twips, 30 gives 30/1440*25.4/0.125 =
		// 4.23 dots, and then 4.23*1440/25.4*0.125 + 0.5 truncates to 30.
		if (mapMode == PTR_MM_DOTS)
		{
			Dot_Spacing = deviceClass.recLineSpacing;
		}
		else if (mapMode == PTR_MM_TWIPS)
		{
			// TWIP : 1440 per inch, DOT = 0.125mm
			Dot_Spacing = (deviceClass.recLineSpacing / 1440.0 * 25.4) / 0.125;
		}
		else if (mapMode == PTR_MM_ENGLISH)
		{
			// 0.001 inch = 0.0254mm, DOT = 0.125mm
			Dot_Spacing = (deviceClass.recLineSpacing * 0.0254) / 0.125;
		}
		else if (mapMode == PTR_MM_METRIC)
		{
			// 0.01mm, DOT = 0.125mm
			Dot_Spacing = (deviceClass.recLineSpacing * 0.01) / 0.125;
		}
		deviceClass.mapMode = mapMode;

		// In dots the width depends on paper size: 384, 576 or 832 dots, which at 0.125 mm per dot
		// are 48, 72 and 104 mm. Any other DeviceInch uses 384.
		if (mapMode == PTR_MM_DOTS)
		{
			switch(DeviceInch){
				case 2:
					deviceClass.recLineWidth = 384;	 
					break;
				case 3:
					deviceClass.recLineWidth = 576;	
					break;
				case 4:	
					deviceClass.recLineWidth = 832;	
					break;
				default:
					deviceClass.recLineWidth = 384;	
					break;
			}
			deviceClass.recLineHeight = 24;
			deviceClass.recLineSpacing = (int) Dot_Spacing;
		}
		else if (mapMode == PTR_MM_TWIPS)
		{
			// TWIP
			deviceClass.recLineWidth = 4096;
			// The other units use fixed width and height values whatever DeviceInch is; only the
			// spacing comes from the converted value.
			deviceClass.recLineHeight = 192;
			// Adding 0.5 before the int cast rounds to the nearest unit instead of truncating.
			deviceClass.recLineSpacing = (int)((Dot_Spacing * 1440 / 25.4 * 0.125) + 0.5);
		}
		else if (mapMode == PTR_MM_ENGLISH)
		{
			// 0.0254mm
			deviceClass.recLineWidth = 2844;
			deviceClass.recLineHeight = 133;
			deviceClass.recLineSpacing = (int)((Dot_Spacing / 0.0254 * 0.125) + 0.5);
		}
		else if (mapMode == PTR_MM_METRIC)
		{
			// 0.01mm
			deviceClass.recLineWidth = 7224;
			deviceClass.recLineHeight = 338;
			deviceClass.recLineSpacing = (int)((Dot_Spacing / 0.01 * 0.125) + 0.5);
		}  	
	}
	
	public String getRecBarCodeRotationList() throws JposException
	{
		return deviceClass.getRecBarCodeRotationList();
	}

	/**
	 * Paper-empty and near-end states come from the printer status poller.
	 */
	public synchronized boolean getRecEmpty() throws JposException
	{
		return statusControl.getRecEmpty();
	}
	
	public synchronized boolean getRecLetterQuality() throws JposException
	{
		return deviceClass.recLetterQuality;
	}
	
	public synchronized void setRecLetterQuality(boolean recLetterQuality_) throws JposException
	{
  		if(!claimed)
		{
  			throw new JposException(JPOS_E_NOTCLAIMED);
		}

  		if(!deviceEnabled)
		{
  			throw new JposException(JPOS_E_DISABLED);
		}
		
		if(deviceClass.capRecPresent == false)
		{
		    throw new JposException(JPOS_E_ILLEGAL);
		}

  		deviceClass.recLetterQuality = recLetterQuality_;
	}
	
	/**
	 * printNormal reads this count to choose its line start sequence.
	 */
	public synchronized int getRecLineChars() throws JposException
	{
		return deviceClass.getRecLineChars();
	}
	
	public synchronized void setRecLineChars(int recLineChars_) throws JposException
	{
		if(!claimed)
		{
  			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
  			throw new JposException(JPOS_E_DISABLED);
		}
		
		// Range checks are left to the device class.
		deviceClass.setRecLineChars(recLineChars_);
	}
	
	public String getRecLineCharsList() throws JposException
	{
		return deviceClass.getRecLineCharsList();
	}
	
	public synchronized int getRecLineHeight() throws JposException
	{
		return deviceClass.getRecLineHeight();
	}
	
	public synchronized void setRecLineHeight(int recLineHeight_) throws JposException
	{
		if(!claimed)
		{
  			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
  			throw new JposException(JPOS_E_DISABLED);
		}
		
		if(deviceClass.capRecPresent == false)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}
	
	/**
	 * Spacing is kept in dots and converted with the receipt dot height on each read and write.
	 */
	public synchronized int getRecLineSpacing() throws JposException
	{
		return dotsToMapMode(deviceClass.getRecLineSpacing(), deviceClass.recDotHeight);
	}
	
	public synchronized void setRecLineSpacing(int recLineSpacing_) throws JposException
	{
		if(!claimed)
		{
  			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
  			throw new JposException(JPOS_E_DISABLED);
		}
		
		if(deviceClass.capRecPresent == false)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
		
		deviceClass.setRecLineSpacing(mapModeToDots(recLineSpacing_, deviceClass.recDotHeight));
	}
	
	/**
	 * Without a cutter, the device's lines-to-tear-bar count is returned in its place.
	 */
	public synchronized int getRecLinesToPaperCut() throws JposException
	{
		if(getCapRecPapercut())
		{
			return deviceClass.getRecLinesToPaperCut();
		}
		else
		{
			return deviceClass.getRecLinesToTearBar();
		}
	}
	
	/**
	 * Returned as stored; setMapMode rewrites it in the units of the new map mode.
	 */
	public synchronized int getRecLineWidth() throws JposException
	{
		return deviceClass.recLineWidth;
	}
	
	public synchronized boolean getRecNearEnd() throws JposException
	{
		return statusControl.getRecNearEnd();
	}
	
	public int getRecSidewaysMaxChars() throws JposException
	{
		return deviceClass.recLineCharsRotate90;
	}
	
	public int getRecSidewaysMaxLines() throws JposException
	{
		return deviceClass.getRecLinesRotate90();
	}

	public int getRotateSpecial() throws JposException
	{
		return deviceClass.rotateSpecial;
	}
	
	/**
	 * Every value is refused, so RotateSpecial keeps the device class's value.
	 */
	public void setRotateSpecial(int rotateSpecial_) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	//--------------------------------------------------------------------------------------------------

	// POSPrinter Basic Methods

	public synchronized void beginInsertion(int timeout_) throws JposException
	{}
	
	public synchronized void beginRemoval(int timeout_) throws JposException
	{}
	
	/**
	 * Inside a transaction the cut command is only queued. Otherwise the low four bits of
	 * PrinterStatus must all be clear, and the two bytes are written with timeout argument 10. A
	 * zero write count is an error; success raises the output ID and queues an output-complete
	 * event. Both mode branches run the same steps. Any exception on the write path, including the
	 * JposException for a status fault, is rewrapped as JPOS_E_NOSERVICE.
	 */
	public synchronized void cutPaper(int percentage_) throws JposException
	{
	 	byte cutCommand[] = {0x1b,0x6d}; 
	    String InitialStr = null;
	    int sendlen=0;
	    boolean ExitThis = false;
	    
	    if(nTransactionStatus == PTR_TP_TRANSACTION){
	    	// The bytes go through a String in the default charset and back before they are
	    	// queued.
	    	InitialStr = new String(cutCommand);
			vTransactionVector.add(InitialStr.getBytes());
		}else{
			
			if (asyncMode == true) { 
				try{	
					// Any set bit in the low nibble blocks printing: a status of 0x10 passes, 0x12
					// is refused.
					if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 						
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					
					if (!ExitThis) {
				  		sendlen = jNativeCommonPort.writeData(cutCommand, cutCommand.length, 10);	
					   	if (sendlen == 0) {
					   		throw new JposException(JPOS_E_ILLEGAL);
					   	}
					   	else {	
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					   	}
					}
						
			  	}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			}
			else {
				try {
					  
					if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 						
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					
					if (!ExitThis) {					  
				  		sendlen = jNativeCommonPort.writeData(cutCommand, cutCommand.length, 10);
	
					   	if (sendlen == 0) {
					   		throw new JposException(JPOS_E_ILLEGAL);
					   	}
					   	else {	
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());				   		
					   	}

					}				
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			}
		}
	}
	
	public synchronized void endInsertion() throws JposException
	{}
	
	public synchronized void endRemoval() throws JposException
	{}

	/**
	 * Validates station, width and symbology, converts width and height to dots and picks a module
	 * width for the symbology. It then builds five setup commands followed by the data and queues
	 * or writes them as cutPaper does. The slip station is refused while getCapSlpPresent returns
	 * false, as it does here.
	 */
	public synchronized void printBarCode(int station_, String data_, int symbology_, int height_, int width_, int alignment_, int textPosition_) throws JposException
	{

		int    nDeviceReqID=0, newHeight=0, newWidth=0;
		byte   textPos=0, align=0, symbol=0, rotation=0;
		int    sendlen=0;
		boolean ExitThis = false;
		long   Dot_Width = 0, Dot_Height = 0;
		int barcodeWidth = 2;
		boolean Hit = false;
	    byte[] barCodeData = null;
	    
	    switch(station_){
			case PTR_S_RECEIPT:
				 if(getCapRecPresent() != true){
					 throw new JposException(JPOS_E_ILLEGAL);
				 }
				 else{
					if(getCapRecBarCode() != true){
						throw new JposException(JPOS_E_ILLEGAL);
					}
				 }
			break;
			case PTR_S_SLIP:
				 if(getCapSlpPresent() != true){
					 throw new JposException(JPOS_E_ILLEGAL);
				 }
				 else{
					if(getCapSlpBarCode() != true){
						throw new JposException(JPOS_E_ILLEGAL);
					}
				 }
			break;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
		 		
	    // width_ is compared with recLineWidth before conversion, so both must be in the current
	    // map mode's units.
	    if(width_ > deviceClass.recLineWidth)
	    {
	    	throw new JposException(JPOS_E_ILLEGAL);
	    }
	    
	    // map the symbology to the printer's barcode type
	    switch(symbology_) 
	    {
	    	// The type bytes 65 to 73 chosen here also select the length and width rules below.
	    	// Symbologies grouped with PTR_BCS_TF fail with NotSupported, and unknown values fail
	    	// with BadParameter.
	    	case PTR_BCS_UPCA:
	    		symbol = 65;//UPC-A
	    		break;
	    	case PTR_BCS_UPCE:
	    		symbol = 66;//UPC-E
	    		break;
	    	case PTR_BCS_EAN8:
	    		symbol = 68;//EAN8
	    		break;
	    	case PTR_BCS_EAN13:
	    		symbol = 67;//EAN13
	    		break;
	    	case PTR_BCS_TF:
	    	case PTR_BCS_UPCA_S:
	    	case PTR_BCS_UPCE_S:
	    	case PTR_BCS_UPCD1:
	    	case PTR_BCS_UPCD2:
	    	case PTR_BCS_UPCD3:
	    	case PTR_BCS_UPCD4:
	    	case PTR_BCS_UPCD5:
	    	case PTR_BCS_EAN8_S:
	    	case PTR_BCS_EAN13_S:
	    	case PTR_BCS_EAN128:
	    	case PTR_BCS_OCRA:
	    	case PTR_BCS_OCRB:
	    	case PTR_BCS_PDF417:
	    	case PTR_BCS_MAXICODE:
	    	case PTR_BCS_OTHER:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported") );
	    	case PTR_BCS_ITF:
	    		symbol = 70;//ITF
	    		break;
	    	case PTR_BCS_Codabar:
	    		symbol = 71;//CODABAR
	    		break;
	    	case PTR_BCS_Code39:
	    		symbol = 69;//CODE39
	    		break;
	    	case PTR_BCS_Code93:
	    		symbol = 72;//CODE93  
	    		break;
	    	case PTR_BCS_Code128:
	    		symbol = 73;//CODE128
	    		break;
	    	case PTR_BCS_Code128_Parsed:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported") );
	    	case PTR_BCS_GS1DATABAR:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported") );
	    	case PTR_BCS_GS1DATABAR_E:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NotSupported") );
	    	default:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter") );
	    }
	    
	    // Width in 0.125 mm dots; for example, 2000 in English units (2 inches) is
	    // 2000*0.0254/0.125 = 406.4, rounded to 406 dots.
	    if (getMapMode() == PTR_MM_DOTS) {
	    	Dot_Width = width_;
	    }
	    else if (getMapMode() == PTR_MM_TWIPS) { // Convert from TWIP to DOT, TWIP : 1440, DOT = 0.125mm
	    	Dot_Width = (long)((width_ / 1440.0 * 25.4 / 0.125) + 0.5);
	    }
	    else if (getMapMode() == PTR_MM_ENGLISH) { // Convert from 0.001 inch to DOT, DOT = 0.125mm
			Dot_Width = (long)((width_ * 0.0254 / 0.125) + 0.5);
	    }
	    else if (getMapMode() == PTR_MM_METRIC) { // Convert from 0.01 mm to DOT, DOT = 0.125mm
			Dot_Width = (long)((width_ * 0.01 / 0.125) + 0.5);
	    }

	    // UPC-A takes 11 or 12 characters, and the module width comes from fixed thresholds; 406
	    // dots falls between 380 and 474, giving 4.
	    if (symbol == 65) { // UPC-A
	    	if (data_.length() > 12 || data_.length() < 11) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
	    	if (Dot_Width < 285) {
	    		barcodeWidth = 2;
	    	}
	    	else if (Dot_Width < 380) {
	    		barcodeWidth = 3;
	    	}
	    	else if (Dot_Width < 475) {
	    		barcodeWidth = 4;
	    	}
	    	else {
	    		barcodeWidth = 5;
	    	}
	    	newWidth = barcodeWidth;
	    }
	    else if (symbol == 66) { // UPC-E
	    	// must start with 0
	    	if (!data_.startsWith("0")) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
	    	if (data_.length() > 12 || data_.length() < 11) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
	    	// The UPC-E thresholds are inclusive, unlike the UPC-A and EAN ones, so exactly 66
	    	// dots still gives module width 2.
	    	if (Dot_Width <= 66) {
	    		barcodeWidth = 2;
	    	}
	    	else if (Dot_Width <= 154) {
	    		barcodeWidth = 3;
	    	}
	    	else if (Dot_Width <= 205) {
	    		barcodeWidth = 4;
	    	}
	    	else if (Dot_Width <= 256) {
	    		barcodeWidth = 5;
	    	}
	    	else {
	    		barcodeWidth = 6;
	    	}
	    	newWidth = barcodeWidth;
	    }
	    else if (symbol == 67) { // EAN13
	    	if (data_.length() > 13 || data_.length() < 12) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
	    	if (Dot_Width < 285) {
	    		barcodeWidth = 2;
	    	}
	    	else if (Dot_Width < 380) {
	    		barcodeWidth = 3;
	    	}
	    	else if (Dot_Width < 475) {
	    		barcodeWidth = 4;
	    	}
	    	else {
	    		barcodeWidth = 5;
	    	}
	    	newWidth = barcodeWidth;
	    }
	    else if (symbol == 68) { // EAN8
	    	if (data_.length() > 8 || data_.length() < 7) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
		    // EAN-8 steps every 67 dots from 201: under 201 gives 2, 201 to 267 gives 3, and so on
		    // up to 6 from 402.
		    if (Dot_Width < 201) {
		    	barcodeWidth = 2;
		    }
	    	else if (Dot_Width < 268) {	
	    		barcodeWidth = 3;
	    	}
	    	else if (Dot_Width < 335) {
	    		barcodeWidth = 4;
	    	}
	    	else if (Dot_Width < 402) {
	    		barcodeWidth = 5;
	    	}
	    	else {
	    		barcodeWidth = 6;
	    	}
	    	newWidth = barcodeWidth;
	    }
	    else if (symbol == 69) { // CODE39
	    	// Need To Check Length Max. 15
	    	if (data_.length() > 15) {	    	
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
		    int iTemp = 0;
			// Two extra characters are added to the length estimate.
			int nData = data_.length() + 2;
			long nMinTmp = 9999;		

			// choose the module width whose estimated length fits closest to Dot_Width
		 	for (iTemp = 2; iTemp <= 6; iTemp++) {
				// Each module width has a per-character dot estimate that grows with the width. A
				// fitting width with a larger estimate leaves a smaller remainder and replaces the
				// earlier choice, so the widest fitting module wins. With 10 characters (12
				// counted) and 800 dots, width 2 needs 361, 3 needs 559, 4 needs 768 and 5 needs
				// 1024, so 4 is chosen.
				if (iTemp == 6) {
					if (((int)(nData * 102.4 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 102.4 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 102.4 + 0.5);
						Hit = true;
				 	}
				}
				if (iTemp == 5) {
					if (((int)(nData * 85.333 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 85.333 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 85.333 + 0.5);
						Hit = true;
					 }
				}
				if (iTemp == 4) {
					if ((nData * 64 <= Dot_Width) && (nMinTmp > Dot_Width - nData * 64)) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - nData * 64;
						Hit = true;
					 }
				}
				if (iTemp == 3) {
					if (((int)(nData * 46.545 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 46.545 + 0.5))) {	
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 46.545 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 2) {
					if (((int)(nData * 30.118 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 30.118 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 30.118 + 0.5);
						Hit = true;
					}
				}
			}
		 	// When even the narrowest estimate exceeds Dot_Width, nothing fits and the barcode is
		 	// sent with module width 2.
		 	if (Hit == true) {
		 		newWidth = barcodeWidth;
		    }
		 	else {
		 		newWidth = 2;
		    }	
	    }
	    else if (symbol == 70) { // ITF
	    	// ITF needs an even character count of at most 28, and its estimate counts the
	    	// characters without extras.
	    	if (data_.length() > 28 || (data_.length() % 2) != 0) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
			int iTemp = 0;
			int nData = data_.length();
			long nMinTmp = 9999;	
					
			// choose the module width whose estimated length fits closest to Dot_Width
		    for (iTemp = 2; iTemp <= 6; iTemp++) {
				if (iTemp == 6) {
					if ((nData * 64 <= Dot_Width) && (nMinTmp > Dot_Width - nData * 64)) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - nData * 64;
						Hit = true;
				 	}
				}
				if (iTemp == 5) {
					if (((int)(nData * 51.2 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 51.2 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 51.2 + 0.5);
						Hit = true;
				 	}
				}
				if (iTemp == 4) {
					if (((int)(nData * 36.571 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 36.571 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 36.571 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 3) {
					if (((int)(nData * 28.444 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 28.444 + 0.5))) {	
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 28.444 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 2) {
					if (((int)(nData * 18.286 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 18.286 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 18.286 + 0.5);
						Hit = true;
					}
				}
			}
		 	
			if (Hit == true) {
				newWidth = barcodeWidth;
		    }
		 	else {
		 		newWidth = 2;
		    }	
	    }
	    else if (symbol == 71) { // CODABAR
	    	// Need To Check Length Max. 22
	    	if (data_.length() > 22) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
			int iTemp = 0;
			// Codabar allows at most 22 characters and counts them as they are.
			int nData = data_.length();
			long nMinTmp = 9999;		
			
			// choose the module width whose estimated length fits closest to Dot_Width
		    for (iTemp = 2; iTemp <= 6; iTemp++) {
				if (iTemp == 6) {
					if (((int)(nData * 73.143 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 73.143 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 73.143 + 0.5);
						Hit = true;
				 	}
				}
				if (iTemp == 5) {
					if (((int)(nData * 56.889 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 56.889 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 56.889 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 4) {
					if (((int)(nData * 46.545 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 46.545 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 46.545 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 3) {
					if (((int)(nData * 36.571 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 36.571 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 36.571 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 2) {
					if (((int)(nData * 23.273 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 23.273 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 23.273 + 0.5);
						Hit = true;
					}
				}
			}
		 	
			if (Hit == true) {
				newWidth = barcodeWidth;
		    }
		 	else {
		 		newWidth = 2;
		    }
	    }
	    else if (symbol == 72) { // CODE93
	    	// Need To Check Length Max. 22
	    	if (data_.length() > 22) {
	    		throw new JposException(JPOS_E_ILLEGAL);
	    	}
			int iTemp = 0;
			// Code 93 allows at most 22 characters and adds two to the count, as Code 39 does.
			int nData = data_.length() + 2;
			long nMinTmp = 9999;		
			
			// choose the module width whose estimated length fits closest to Dot_Width
		    for (iTemp = 2; iTemp <= 6; iTemp++) {
				if (iTemp == 6) {
					if (((int)(nData * 85.333 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 85.333 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 85.333 + 0.5);
						Hit = true;
				 	}
				}
				if (iTemp == 5) {
					if ((nData * 64 <= Dot_Width) && (nMinTmp > Dot_Width - nData * 64)) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - nData * 64;
						Hit = true;
					 }
				}
				if (iTemp == 4) {
					if (((int)(nData * 46.545 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 46.545 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 46.545 + 0.5);
						Hit = true;
					 }
				}
				if (iTemp == 3) {
					if (((int)(nData * 34.133 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 34.133 + 0.5))) {	
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 34.133 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 2) {
					if (((int)(nData * 21.333 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 21.333 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 21.333 + 0.5);
						Hit = true;
					}
				}
			}
		 	
			if (Hit == true) {
				newWidth = barcodeWidth;
		    }
		 	else {
		 		newWidth = 2;
		    }
	    }
	    else if (symbol == 73) { // CODE128
			int iTemp = 0;
			long nMinTmp = 9999;	
		    int ExtraSpc = 0;
		    // default to code set A when no code set is given
	    	if (data_.indexOf(jposSettings.Code128A, 0) == -1) {
				// Without a code set A marker, the data gets the literal "{A" prefix, which then
				// also counts in the data length byte sent later.
				data_ = "{A" + data_;
				ExtraSpc++;
	    	}
	    	int Index = 0, NextIndex=0;
	    	// ExtraSpc gets one for the prefix and one for each set A or set B marker found, and
	    	// is subtracted from the length before the 19-character check. Stepping Index by 2
	    	// past a hit assumes two-character markers. For example, 20 characters holding one
	    	// marker and no prefix count as 19 and pass; 21 would fail.
	    	while (Index < data_.length()) {
				Index = data_.indexOf(jposSettings.Code128A, Index); // {A - CODE128 A Type
				if (Index == -1) {
					break;
				}
				else {
					NextIndex = Index + 2;
					Index = NextIndex;
					ExtraSpc++;
				}
			}
	    	Index = 0;
	    	NextIndex = 0;
			while (Index < data_.length()) {
				Index = data_.indexOf(jposSettings.Code128B, Index); // {B - CODE128 B Type
				if (Index == -1) {
					break;
				}
				else {
					NextIndex = Index + 2;
					Index = NextIndex;
					ExtraSpc++;
				}
			}
			if ( (data_.length() - ExtraSpc) > 19) {
				throw new JposException(JPOS_E_ILLEGAL);
			}
			// The width estimate uses the full length, markers included.
			int nData = data_.length();
			
			// choose the module width whose estimated length fits closest to Dot_Width
		    for (iTemp = 2; iTemp <= 6; iTemp++) {
				if (iTemp == 6) {
					if ((nData * 128 <= Dot_Width) && (nMinTmp > Dot_Width - nData * 128)) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - nData * 128;
						Hit = true;
				 	}
				}
				if (iTemp == 5) {
					if (((int)(nData * 85.333 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 85.333 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 85.333 + 0.5);
						Hit = true;
					 }
				}
				if (iTemp == 4) {
					if ((nData * 64 <= Dot_Width) && (nMinTmp > Dot_Width - nData * 64)) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - nData * 64;
						Hit = true;
					 }
				}
				if (iTemp == 3) {
					if (((int)(nData * 42.667 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 42.667 + 0.5))) {	
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 42.667 + 0.5);
						Hit = true;
					}
				}
				if (iTemp == 2) {
					if (((int)(nData * 25.6 + 0.5) <= Dot_Width) && (nMinTmp > (int)(Dot_Width - nData * 25.6 + 0.5))) {
						barcodeWidth = iTemp;
						nMinTmp = Dot_Width - (int)(nData * 25.6 + 0.5);
						Hit = true;
					}
				}
		    }
		 	
			if (Hit == true) {
				newWidth = barcodeWidth;
		    }
		 	else {
		 		newWidth = 2;
		    }
	    }
	   
	    // Height in dots gets one extra dot in every unit; 162 dots gives 163, and 2000 metric
	    // units (20 mm) gives 1 + 160 = 161.
	    if (getMapMode() == PTR_MM_DOTS) {
	    	Dot_Height = height_ + 1;
	    }
	    else if (getMapMode() == PTR_MM_TWIPS) { // Convert from TWIP to DOT, TWIP : 1440, DOT = 0.125mm
	    	Dot_Height = 1 + (long)((height_ / 1440.0 * 25.4 / 0.125) + 0.5);
	    }
	    else if (getMapMode() == PTR_MM_ENGLISH) { // Convert from 0.001 inch to DOT, DOT = 0.125mm
			Dot_Height = 1 + (long)((height_ * 0.0254 / 0.125) + 0.5);
	    }
	    else if (getMapMode() == PTR_MM_METRIC) { // Convert from 0.01 mm to DOT, DOT = 0.125mm
			Dot_Height = 1 + (long)((height_ * 0.01 / 0.125) + 0.5);
	    }

	    // The height travels in a single command byte, so it is capped at 255.
	    if (Dot_Height > 255) {
	    	Dot_Height = 255;
	    }
		newHeight = (int)Dot_Height;
		
		// Alignment and text position each map to one parameter byte of the commands below; any
		// other value fails with BadParameter.
		switch(alignment_) 
	    {
	    	case PTR_BC_RIGHT:       align = 0x32;  break;
	    	case PTR_BC_CENTER:       align = 0x31;  break;
	    	case PTR_BC_LEFT:       align = 0x30;  break;
	    	default:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	    } 	
		
		switch(textPosition_) 
	    {
	    	case PTR_BC_TEXT_BELOW:       textPos = 0x32;  break;
	    	case PTR_BC_TEXT_ABOVE:       textPos = 0x31;  break;
	    	case PTR_BC_TEXT_NONE:       textPos = 0x30;  break;
	    	default:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	    } 
		
		int nWidthToSend = 0;	
		if(nWidthToSend < 0){
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
				
		// The setup order is module width, height, text position, alignment, then the print
		// command with the type byte and the data length. The data appended after it therefore has
		// to be exactly data_.length() characters long.
		byteBuffer = new ByteBuffer(16);
		
		byte barcodeWidESC[] = {0x1D,0x77,(byte)newWidth};
		byteBuffer.addData(barcodeWidESC);
	
		byte barcodeHeiESC[] = {0x1D,0x68,(byte)newHeight};
		byteBuffer.addData(barcodeHeiESC);
	
		byte barcodeTextESC[] = {0x1D,0x48,textPos}; 
		byteBuffer.addData(barcodeTextESC);
	
		byte barcodeAlignESC[] = {0x1B,0x61,align};
		byteBuffer.addData(barcodeAlignESC);
	
		byte barcodePrintESC[] = {0x1D,0x6B,symbol,(byte)data_.length()};
		byteBuffer.addData(barcodePrintESC);
		
		byte[] actualESC = byteBuffer.getData();
		String str = "";
	
		// NUL bytes are sent as '0'
		for (int i = 0; i < actualESC.length; i++) {
			if (actualESC[i] == 0x00) {
				str += '0';
			}
		  	else {
		  		str += (char)actualESC[i];
			}
		}
	
		// inputDatasize is the character count of the whole command string, and it is used as the
		// write length for the encoded bytes.
		str += data_;
		inputDatasize = str.length();
		
		// Inside a transaction the encoded bytes are queued whole. Otherwise both mode branches
		// check status, write, and raise the output-complete event in the same way.
		if(nTransactionStatus == PTR_TP_TRANSACTION){
			try{
				byte[] MidByteArray = str.getBytes(deviceClass.getCP());
				vTransactionVector.add(MidByteArray);
		  	}
			catch(Exception e)
			{
				throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
			}   
		}else{
			if (asyncMode == true) { 
				try{
					
					if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 						
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					
					if (!ExitThis) {
						byte[] MidByteArray = str.getBytes(deviceClass.getCP());							
						sendlen = jNativeCommonPort.writeData(MidByteArray, inputDatasize, 10);			
					   	if (sendlen == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
					   	} else {
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					   	}
					}
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}   
			}
			else{
				try {
					  
					if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 							
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
				  
					if (!ExitThis) {
						byte[] MidByteArray = str.getBytes(deviceClass.getCP());
						sendlen = jNativeCommonPort.writeData(MidByteArray, inputDatasize, 10);
	
						if (sendlen == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
						}
						else {	
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}
				}
				catch(Exception e)
				{
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}   
			}
		}	
	}
	
	private int doWidthCalc(int nWidth, int nSymbology, int nDataLen)
	{
		return 1;
	}
	
	/**
	 * Converts newValue from the current map mode to dots. Twips are multiplied by 0.0176389 mm,
	 * English units by 0.0254 mm and metric units by 0.01 mm, then divided by the dot size in
	 * millimetres and truncated; 1440 twips at 0.125 mm gives 25.4/0.125 = 203 dots. If getMapMode
	 * throws a JposException, dots are assumed; an unknown mode throws POSPrinterException(0).
	 */
	private int convertByMapMode(int newValue, double dotheightwidth) throws POSPrinterException
	{
		int newMapMode = PTR_MM_DOTS;
		try {
			newMapMode = getMapMode();
		} catch (JposException e) {
		}
		int newConvertedValue;
		switch(newMapMode)
		{
			case PTR_MM_DOTS:
				return newValue;
			case PTR_MM_TWIPS:
				newConvertedValue = (int)(0.017638888888888888 * newValue / dotheightwidth);
				break;
			case PTR_MM_ENGLISH:
				newConvertedValue = (int)(0.0254 * newValue / dotheightwidth);
				break;
			case PTR_MM_METRIC:
				newConvertedValue = (int)(0.01 * newValue / dotheightwidth);
				break;
			default:
				throw new POSPrinterException(0);
		}
		return newConvertedValue;
	}
	
	/**
	 * Checks barcode data against per-symbology rules and answers false instead of throwing; null,
	 * empty data and unlisted symbologies give false. UPC-A and UPC-E need 11 or 12 digits, EAN-8
	 * 7 or 8, EAN-13 12 or 13, and ITF an even digit count up to 255.
	 */
	private boolean checkBarCodeDataValidity(String sData, int nSymbology) throws POSPrinterException
	{
		if (sData != null && sData.length() != 0) {
			int dataLen = sData.length();
			switch(nSymbology)
			{
				case PTR_BCS_UPCA:
				case PTR_BCS_UPCE:
					if (dataLen >= 11 && dataLen <= 12) {
						return isNumeric(sData);
					}
					return false;
				case PTR_BCS_EAN8:
					if (dataLen >= 7 && dataLen <= 8) {
						return isNumeric(sData);
					}
					return false;
				case PTR_BCS_EAN13:
					if (dataLen >= 12 && dataLen <= 13) {
						return isNumeric(sData);
					}
					return false;
				case PTR_BCS_ITF:
					if (dataLen >= 1 && dataLen <= 255) {
						if (dataLen % 2 != 0) {
							return false;
						}
						return isNumeric(sData);
					}
					return false;
				// Codabar accepts digits, the letters A to D and the six punctuation characters
				// listed.
				case PTR_BCS_Codabar:
					if (dataLen >= 1 && dataLen <= 255) {
						for (int i = 0; i < dataLen; i++) {
							char ch = sData.charAt(i);
							if (!Character.isDigit(ch) && ch != 'A' && ch != 'B' && ch != 'C' && ch != 'D' && ch != '$'
									&& ch != '+' && ch != '-' && ch != '.' && ch != '/' && ch != ':') {
								return false;
							}
						}
						return true;
					}
					return false;
				case PTR_BCS_Code39:
					if (dataLen >= 1 && dataLen <= 255) {
						for (int i = 0; i < dataLen; i++) {
							char ch = sData.charAt(i);
							int numericVal = ch;
							// An asterisk passes only as the first or last character; any other
							// character must be a digit, an uppercase letter, a space or one of $
							// % + - . /.
							if ((i != 0 && i != dataLen - 1 || ch != '*') && !Character.isDigit(ch)
									&& (numericVal < 65 || numericVal > 90) && numericVal != 32
									&& (ch != '$' & ch != '%') && ch != '+' && ch != '-'
									&& ch != '.' && ch != '/') {
								return false;
							}
						}
						return true;
					}
					return false;
				// Code 93 and Code 128 accept any 7-bit character, and Code 128 needs at least
				// two; PDF417 accepts any character below 256 with no length limit.
				case PTR_BCS_Code93:
					if (dataLen >= 1 && dataLen <= 255) {
						for (int i = 0; i < dataLen; i++) {
							char ch = sData.charAt(i);
							int numericVal = ch;
							if (numericVal < 0 || numericVal > 127) {
								return false;
							}
						}
						return true;
					}
					return false;
				case PTR_BCS_Code128:
					if (dataLen >= 2 && dataLen <= 255) {
						for (int i = 0; i < dataLen; i++) {
							char ch = sData.charAt(i);
							int numericVal = ch;
							if (numericVal < 0 || numericVal > 127) {
								return false;
							}
						}
						return true;
					}
					return false;
				case PTR_BCS_PDF417:
					for (int i = 0; i < dataLen; i++) {
						char ch = sData.charAt(i);
						int numericVal = ch;
						if (numericVal < 0 || numericVal > 255) {
							return false;
						}
					}
					return true;
				default:
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Compares the default-charset bytes with ASCII '0' to '9' (48 to 57); an empty string passes
	 * because nothing in it is rejected.
	 */
	private boolean isNumeric(String str)
	{
		byte[] aS = str.getBytes();
		for (int i = 0; i < aS.length; i++) {
			if (48 > aS[i] || aS[i] > 57) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Loads the file, then writes alignment, the bitmap header, the image bytes and a closing
	 * align-left sequence straight to the port. It does not look at transaction mode or raise an
	 * output-complete event, and only the last write's count is checked.
	 */
	public synchronized void printBitmap(int station_, String fileName_, int width_, int alignment_) throws JposException
	{
		int sendlen=0;
		boolean ExitThis = false;
	    int[] barray = null;
		byte align=0;
		int TotalCount=0;
		String LF="\n"; 
		int[] widthHeight = new int[2];
		  
		bitImage = new BMP();
	    
		if(fileName_ == "" || fileName_ == null)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Define The Name Of Bitmap File For Print Bitmap");
		}

		switch(alignment_) 
		{
			case PTR_BM_RIGHT:     align = 0x32;  break;
			case PTR_BM_CENTER:     align = 0x31;  break;
			case PTR_BM_LEFT:  	 align = 0x30;  break;
			    	
			default:
				throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
		
		int newWidth = width_;
				
		try{
			barray = bitImage.bitmapHandling(fileName_, widthHeight, true);
			// convert width and height from dots to bytes
			for ( int i =0;i<2;i++){
				// Rounds each dimension up to whole bytes of eight dots; a 300 by 100 dot image
				// becomes 38 by 13.
				if (widthHeight[i]%8 != 0){
					widthHeight[i] = (widthHeight[i] / 8) + 1;
				}
				else {
					widthHeight[i] =widthHeight[i]/8;
				}
			}
		}catch(Exception e){
			throw bitmapFileException(e);
		}

	  	byte ThermalAlignESC[] = {0x1b,0x61,align}; // Set Align 
		byte ThermalAlignLeft[] = {0x1D,0x2F,0x30,0x1B,0x61,0x30}; // Set Align Left
	  	byte ThermalBitmapFirst[] = new byte[4];
	  	ThermalBitmapFirst[0] = 0x1D;
	    ThermalBitmapFirst[1] = 0x2A;    // Set Bitmap
	    ThermalBitmapFirst[2] = (byte)widthHeight[0];
	    ThermalBitmapFirst[3] = (byte)widthHeight[1];
		
		byte[] bytearray = new byte[barray.length];
		// bitmapHandling returns ints; each one is narrowed to its low eight bits for sending.
		for (int i =0;i<barray.length;i++){
			bytearray[i] = (byte)barray[i];
		}
		
		try {		
			// The JposException for a status fault is caught by the general catch below and
			// reported as JPOS_E_NOSERVICE.
			if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 					
				ExitThis = true;
				throw new JposException(JPOS_E_ILLEGAL);
			}
			
			if (ExitThis == true) {
				return;
			}
				
			jNativeCommonPort.writeData(ThermalAlignESC, ThermalAlignESC.length, 10);
			jNativeCommonPort.writeData(ThermalBitmapFirst, ThermalBitmapFirst.length, 10);
			jNativeCommonPort.writeData(bytearray, bytearray.length, 10);
			sendlen = jNativeCommonPort.writeData(ThermalAlignLeft, ThermalAlignLeft.length, 10);
			
			if (sendlen == 0) {
				throw new JposException(JPOS_E_ILLEGAL);
			}	
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		}
	   
	}
	
	/**
	 * Parses data_ with parseProcessData into parseOutput, writes the byte count it returns and
	 * raises an output-complete event. It writes at once even inside a transaction.
	 */
	public synchronized void printImmediate(int station_, String data_) throws JposException
	{
	    int sendlen=0;
	    boolean ExitThis = false;

		
		inputDatasize = data_.length();	
		parseOutput = new byte[data_.length()];
		
		inputDatasize = parseData.parseProcessData(data_,parseOutput,inputDatasize);
		// Each parsed byte is printed to standard output as a number before sending.
		for(int i = 0 ; i < parseOutput.length; i++){
			System.out.print(parseOutput[i]);
		}
		
		try {						
			if ((jposSettings.PrinterStatus & 0x0F) > 0) { // Check Printer Status 					
				ExitThis = true;
				throw new JposException(JPOS_E_ILLEGAL);
			}
			
			if (ExitThis == true) {
				return;
			}
			
			jNativeCommonPort.writeData(parseOutput, inputDatasize, 10);

			jposSettings.incrementOutputID();
			eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());			
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		}
	}

	/**
	 * Chooses a 15-byte line start sequence and replaces the logo markers. It then takes one of
	 * three paths: data with a bitmap marker, data with escape sequences, or plain text. Each path
	 * queues inside a transaction and otherwise writes, sending the start sequence first; the
	 * escape path resends it after every line feed. Direct writes end with an output-complete
	 * event.
	 */
	public synchronized void printNormal(int station_, String data_) throws JposException
	{

		// The four sequences differ only in their ninth, tenth and eleventh bytes; which one is
		// used depends on paper width and receipt line characters.
		byte ThermalStartDataLarge[] = {0x1B,0x45,0x30,0x1B,0x2D,0x30,0x1B,0x21,0x46,0x1D,0x42,0x30,0x1B,0x61,0x30};
		byte ThermalStartDataSmall[] = {0x1B,0x45,0x30,0x1B,0x2D,0x30,0x1B,0x21,0x47,0x1D,0x42,0x30,0x1B,0x61,0x30};
		byte DotStartDataLarge[] = {0x1B,0x45,0x30,0x1B,0x2D,0x30,0x1B,0x21,0x46,0x1B,0x72,0x30,0x1B,0x61,0x30};
		byte DotStartDataSmall[] = {0x1B,0x45,0x30,0x1B,0x2D,0x30,0x1B,0x21,0x47,0x1B,0x72,0x30,0x1B,0x61,0x30};
        String InitialStr = null, value = null, resultoutput=null;
        int sendlen=0;
        boolean ExitThis = false;
		// Nine-byte command put in place of a four-byte bitmap marker, which is why the rebuilt
		// arrays below are five bytes longer than the data.
		byte SetBitmapData[] = {0x1b,0x61,0x31,0x1D,0x2F,0x30,0x1b,0x61,0x30};

		int iiData = 0, startx = 0;
		byte[] startData = new byte[15];
		
		// select the line start sequence by paper width and characters per line
		switch(DeviceInch) 
		{
		
			// For 2-inch paper, 32 and 42 characters per line pick the thermal sequences and 33
			// and 40 the dot ones. 3-inch paper uses 48 and 64 for thermal, and 4-inch paper 68
			// and 92. A line character count not listed leaves startData as 15 zero bytes.
			case 2:
				switch(getRecLineChars()) 
			    {
			    	case 32:
			    		System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length); 
			    		break;
			    	case 33:
			    		System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length); 
			    		break;
			    	case 40:
			    		System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length); 	
			    		break;
			    	case 42:
			    		System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length); 	
			    		break;
			    }
				break;
			case 3:
				switch(getRecLineChars()) 
			    {
		    		case 33:
			    		System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length); 
			    		break;
		    		case 40:
			    		System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length); 	
			    		break;
		    		case 48:
			    		System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length); 
			    		break;
			    	case 64:
			    		System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length); 	
			    		break;
			    }
				break;
			case 4:
				switch(getRecLineChars()) 
			    {
			    	case 33:
			    		System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length); 
			    		break;
			    	case 40:
			    		System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length); 	
			    		break;
			    	case 68:
			    		System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length); 
			    		break;
		    		case 92:
		    			System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length); 	
		    			break;
			    }			
				break;
			default:
				switch(getRecLineChars()) 
			    {

			    	case 32:
			    		System.arraycopy(ThermalStartDataLarge, 0, startData, 0, ThermalStartDataLarge.length); 
			    		break;
			    	case 33:
			    		System.arraycopy(DotStartDataLarge, 0, startData, 0, DotStartDataLarge.length); 
			    		break;
			    	case 40:
			    		System.arraycopy(DotStartDataSmall, 0, startData, 0, DotStartDataSmall.length); 	
			    		break;
			    	case 42:
			    		System.arraycopy(ThermalStartDataSmall, 0, startData, 0, ThermalStartDataSmall.length); 	
			    		break;
			    }
				break;
		}		
		
		
		// A logo marker is the escape string followed by tL or bL; an unset logo removes the
		// marker.
		data_ = data_.replace(jposSettings.EscCommandStr + "tL", topLogo == null ? "" : topLogo).replace(jposSettings.EscCommandStr + "bL", bottomLogo == null ? "" : bottomLogo);
		inputDatasize = data_.length();	
		parseOutput = new byte[data_.length()];
		byte[] tmpOutput;
		
		try{
			// tmpOutput is the whole text in the device code page, used as it is by the plain path
			// and by the bitmap path inside a transaction.
			tmpOutput = data_.getBytes(deviceClass.getCP());
		}
		catch(Exception e){
			throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		}
		
		// The escape and plain paths run only when neither bitmap marker appears in the data.
		if (data_.indexOf(jposSettings.SetBitmapStr1) == -1 && data_.indexOf(jposSettings.SetBitmapStr2) == -1) { 
						
		    // The transaction, asynchronous and synchronous copies below parse escapes the same
		    // way and differ only in queueing or writing.
		    if (data_.indexOf(jposSettings.EscCommandStr) != -1) { // Esc Command 
	    		int iData = 0, iEsc = 0, nLetter = 0, nNumber = 0, nFlag = 0, seq = 0, nSize = 0;
			    byte nUpperLetter = 0, nLowerLetter1 = 0, nLowerLetter2 = 0, nData = 0, nEsc = 0;
			    boolean bDisable = false;
			    boolean ending = true;
			    int last = 0;
			    
			    // Inside a transaction every piece goes into vTransactionVector, and the method
			    // returns without an output-complete event.
			    if(nTransactionStatus == PTR_TP_TRANSACTION){
			    	byte[] InitialByteArray;
			    	try{
						// The start sequence goes through a default-charset String and back into
						// the code page before use.
						InitialStr = new String(startData);					
						InitialByteArray = InitialStr.getBytes(deviceClass.getCP());
						vTransactionVector.add(InitialByteArray);
			    	}catch(Exception e){
			    		throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
			    	}
						
					// Text before the first escape is handled only when the data does not start
					// with one.
					int CurIndex = data_.indexOf(jposSettings.EscCommandStr);
					
					if(CurIndex != 0){
						try{
							iiData = 0;
							startx = 0;
							String MidStr = "";
							String PartStr = "";
							
							MidStr = data_.substring(last,CurIndex);
							int iiLen = MidStr.length();
							
							// Splits at each line feed: the line including its LF is sent, then
							// the start sequence, so "ab\ncd" gives "ab\n", the start sequence,
							// then "cd".
							for (; iiData < iiLen; iiData++) {
								byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
								switch(nnData) {
									case 0x0A: // LF, line start sequence follows
										PartStr = MidStr.substring(startx,iiData+1);	
										byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());												
										vTransactionVector.add(MidByteArray);
										vTransactionVector.add(InitialByteArray);												
										startx = iiData + 1;
										break;
									default:
										break;
								}				
							}
							if(startx != iiLen){
								PartStr = MidStr.substring(startx,iiData);	
								byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
								vTransactionVector.add(MidByteArray);
							}
						}catch(Exception e){
							throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					// Only one character after CurIndex is skipped before the delimiter check, so
					// the escape string is treated as one character wide.
					int NextX = CurIndex + 1;
					byte PrinterCommand[] = new byte[5];
					
					// Each pass handles the escape at CurIndex up to the next escape or the end of
					// the data; the last pass runs with NextIndex set to the data length.
					while (ending) {
				    	int NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);
				    	if (NextIndex == -1){
				    		ending = false;
				    		NextIndex = data_.length();
				    	}
				    	nLetter = 0; 
						nUpperLetter = 0; 
						nLowerLetter1 = 0; 
						nLowerLetter2 = 0; 
						nNumber = 0; 
						nFlag = 0; 
						nSize = 0;
						bDisable = false;
			
						// After '|', '!' sets the disable flag and digits build nNumber and set
						// nFlag. The first lowercase letter fills one slot and later ones
						// overwrite the second, and an uppercase letter ends the command. For
						// "|2uC", nNumber is 2, the first slot holds 'u', and 'C' ends the
						// command.
						iEsc = CurIndex + 2;
						if (CurIndex + 1 < data_.length() && (byte)data_.charAt(CurIndex + 1) == 0x7C) { // delimiter "|"
							while (nLetter != 3 && iEsc < NextIndex) {
								nEsc = (byte) data_.charAt(iEsc);
								iEsc++;
								if (nEsc == 0x21) { // !
									bDisable = true;
								}
								else if (nEsc >= 0x30 && nEsc <= 0x39) { // 0-9
									nFlag = 1;
									nNumber *= 10;
									nNumber += (nEsc - 0x30);
								}									
								else if (nEsc >= 0x61 && nEsc <= 0x7A) { // a - z
									if (nLetter == 0) {
										nLowerLetter1 = nEsc;
										nLetter = 1;
									}
									else {
										nLowerLetter2 = nEsc;
										nLetter = 2;
									}
								}
								else if (nEsc >= 0x41 && nEsc <= 0x5A) { // A - Z
									nUpperLetter = nEsc;
									iData = iEsc;
									nLetter = 3;
								}
								else{
									iData++;
								}
							}
							// The parser fills the five-byte PrinterCommand and returns how many
							// of its bytes to send.
							nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter, nLowerLetter1, nLowerLetter2, nFlag, bDisable, PrinterCommand, nSize, nFlag, nNumber);	
							if (seq == 12) {
								iData += nNumber;
							}
							try{
								InitialStr = new String(PrinterCommand, 0, nSize);
								byte[] MidByteArray = InitialStr.getBytes(deviceClass.getCP());
								vTransactionVector.add(MidByteArray);	
							}catch(Exception e){
								throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
							}
							// text up to the next escape sequence
							if(iEsc != NextIndex){
								try{
									iiData = 0;
									startx = 0;
									String MidStr = "";
									String PartStr = "";
									
									MidStr = data_.substring(iEsc,NextIndex);
									int iiLen = MidStr.length();
									
									for (; iiData < iiLen; iiData++) {
										byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
										switch(nnData) {
											case 0x0A: // LF, line start sequence follows
												PartStr = MidStr.substring(startx,iiData+1);	
												byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());											
												vTransactionVector.add(MidByteArray);
												vTransactionVector.add(InitialByteArray);														
												startx = iiData + 1;
												break;
											default:
												break;
										}				
									}
									if(startx != iiLen){
										PartStr = MidStr.substring(startx,iiData);	
										byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
										vTransactionVector.add(MidByteArray);
									}
								}catch(Exception e){
									throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
								}
							}
						}else{
							// Without the '|' delimiter, the escape characters are not read as a
							// command and go out as text with the rest of the segment.
							try{
								iiData = 0;
								startx = 0;
								String MidStr = "";
								String PartStr = "";
								
								MidStr = data_.substring(CurIndex,NextIndex);
								int iiLen = MidStr.length();
								
								for (; iiData < iiLen; iiData++) {
									byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
									switch(nnData) {
										case 0x0A: // LF, line start sequence follows	
											PartStr = MidStr.substring(startx,iiData+1);	
											byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
											vTransactionVector.add(MidByteArray);
											vTransactionVector.add(InitialByteArray);
											startx = iiData + 1;
											break;
										default:
											break;
									}				
								}
								if(startx != iiLen){
									PartStr = MidStr.substring(startx,iiData);	
									byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
									vTransactionVector.add(MidByteArray);
								}
							}catch(Exception e){
								throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
							}
						}
						// Starting the next search one past CurIndex finds the following escape
						// rather than the same one.
						CurIndex = NextIndex;
						NextX = CurIndex + 1;
				    }
					return;
				}

		    	// Outside a transaction, the start sequence is prepared once for resending after
		    	// line feeds.
		    	byte[] InitialByteArray;
		    	try{
			    	InitialStr = new String(startData);
					InitialByteArray = InitialStr.getBytes(deviceClass.getCP());
		    	}catch(Exception e){
		    		throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
		    	}
						
			    // The asynchronous copy does the same direct writes as the synchronous one after
			    // it.
			    if (asyncMode == true) {
					if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}
					
					if (ExitThis == true) {
						return;
					}

					try{
						jNativeCommonPort.writeData(startData, startData.length, 10);
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
					
					int CurIndex = data_.indexOf(jposSettings.EscCommandStr);
					if(CurIndex != 0){
						try{
							iiData = 0;
							startx = 0;
							String MidStr = "";
							String PartStr = "";
							
							MidStr = data_.substring(last,CurIndex);
							int iiLen = MidStr.length();
							
							for (; iiData < iiLen; iiData++) {
								byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
								switch(nnData) {
									case 0x0A: // LF, line start sequence follows
										PartStr = MidStr.substring(startx,iiData+1);	
										byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
										jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
										jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
										startx = iiData + 1;
										break;
									default:
										break;
								}				
							}
							if(startx != iiLen){
								PartStr = MidStr.substring(startx,iiData);	
								byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
								jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
							}
						}catch(Exception e){
							throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					 
			    	int NextX = CurIndex + 1;
					byte PrinterCommand[] = new byte[5];
					
					while (ending) {
				    	int NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);
				    	if (NextIndex == -1){
				    		ending = false;
				    		NextIndex = data_.length();
				    	}
				    	nLetter = 0; 
						nUpperLetter = 0; 
						nLowerLetter1 = 0; 
						nLowerLetter2 = 0; 
						nNumber = 0; 
						nFlag = 0; 
						nSize = 0;
						bDisable = false;
			
						iEsc = CurIndex + 2;
						if (CurIndex + 1 < data_.length() && (byte)data_.charAt(CurIndex + 1) == 0x7C) { // delimiter "|"
							while (nLetter != 3 && iEsc < NextIndex) {
								nEsc = (byte) data_.charAt(iEsc);
								iEsc++;
								if (nEsc == 0x21) { // !
									bDisable = true;
								}
								else if (nEsc >= 0x30 && nEsc <= 0x39) { // 0-9
									nFlag = 1;
									nNumber *= 10;
									nNumber += (nEsc - 0x30);
								}									
								else if (nEsc >= 0x61 && nEsc <= 0x7A) { // a - z
									if (nLetter == 0) {
										nLowerLetter1 = nEsc;
										nLetter = 1;
									}
									else {
										nLowerLetter2 = nEsc;
										nLetter = 2;
									}
								}
								else if (nEsc >= 0x41 && nEsc <= 0x5A) { // A - Z
									nUpperLetter = nEsc;
									iData = iEsc;
									nLetter = 3;
								}
								else{
									iData++;
								}
							}
							nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter, nLowerLetter1, nLowerLetter2, nFlag, bDisable, PrinterCommand, nSize, nFlag, nNumber);	
							if (seq == 12) {
								iData += nNumber;
							}
							try{
								InitialStr = new String(PrinterCommand, 0, nSize);
								byte[] MidByteArray = InitialStr.getBytes(deviceClass.getCP());
								jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
							}catch(Exception e){
								throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
							}
							// text up to the next escape sequence
							if(iEsc != NextIndex){
								try{
									iiData = 0;
									startx = 0;
									String MidStr = "";
									String PartStr = "";
									
									MidStr = data_.substring(iEsc,NextIndex);
									int iiLen = MidStr.length();
									for (; iiData < iiLen; iiData++) {
										byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
										switch(nnData) {
											case 0x0A: // LF, line start sequence follows
												PartStr = MidStr.substring(startx,iiData+1);	
												byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
												jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
												jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
												startx = iiData + 1;
												break;
											default:
												break;
										}				
									}
									if(startx != iiLen){
										PartStr = MidStr.substring(startx,iiData);	
										byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
										jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
									}
								}catch(Exception e){
									throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
								}
							}
						}else{
							try{
								iiData = 0;
								startx = 0;
								String MidStr = "";
								String PartStr = "";
								
								MidStr = data_.substring(CurIndex,NextIndex);
								int iiLen = MidStr.length();
								
								for (; iiData < iiLen; iiData++) {
									byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
									switch(nnData) {
										case 0x0A: // LF, line start sequence follows
											PartStr = MidStr.substring(startx,iiData+1);	
											byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());										
											jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
											jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
											startx = iiData + 1;
											break;
										default:
											break;
									}				
								}
								
								if(startx != iiLen){
									PartStr = MidStr.substring(startx,iiData);
									byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
									jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
								}
							}catch(Exception e){
								throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
							}
						}
						CurIndex = NextIndex;
						NextX = CurIndex + 1;
					}
					try{
						jposSettings.incrementOutputID();
						eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
					return;
				}
				
				// Synchronous copy of the escape path: status check, start sequence, then the same
				// segment handling with direct writes.
				if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
					ExitThis = true;
					throw new JposException(JPOS_E_ILLEGAL);
				}
				
				if (ExitThis == true) {
					return;
				}
				
				try{
					jNativeCommonPort.writeData(startData, startData.length, 10);
				}catch(Exception e){
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			
				int CurIndex = data_.indexOf(jposSettings.EscCommandStr);
				
				if(CurIndex != 0){
					try{
						iiData = 0;
						startx = 0;
						String MidStr = "";
						String PartStr = "";
						
						MidStr = data_.substring(last,CurIndex);
						int iiLen = MidStr.length();
						
						for (; iiData < iiLen; iiData++) {
							byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
							switch(nnData) {
								case 0x0A: // LF, line start sequence follows
									PartStr = MidStr.substring(startx,iiData+1);	
									byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
									jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
									jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
									startx = iiData + 1;
									break;
								default:
									break;
							}				
						}
						if(startx != iiLen){
							PartStr = MidStr.substring(startx,iiData);	
							byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
							jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
						}
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
				 
				int NextX = CurIndex + 1;
				byte PrinterCommand[] = new byte[5];
				while (ending) {
			    	int NextIndex = data_.indexOf(jposSettings.EscCommandStr, NextX);
			    	if (NextIndex == -1){
			    		ending = false;
			    		NextIndex = data_.length();
			    	}
			    	nLetter = 0; 
					nUpperLetter = 0; 
					nLowerLetter1 = 0; 
					nLowerLetter2 = 0; 
					nNumber = 0; 
					nFlag = 0; 
					nSize = 0;
					bDisable = false;
		
					iEsc = CurIndex + 2;
					if (CurIndex + 1 < data_.length() && (byte)data_.charAt(CurIndex + 1) == 0x7C) { // delimiter "|"
						while (nLetter != 3 && iEsc < NextIndex) {
							nEsc = (byte) data_.charAt(iEsc);
							iEsc++;
							if (nEsc == 0x21) { // !
								bDisable = true;
							}
							else if (nEsc >= 0x30 && nEsc <= 0x39) { // 0-9
								nFlag = 1;
								nNumber *= 10;
								nNumber += (nEsc - 0x30);
							}									
							else if (nEsc >= 0x61 && nEsc <= 0x7A) { // a - z
								if (nLetter == 0) {
									nLowerLetter1 = nEsc;
									nLetter = 1;
								}
								else {
									nLowerLetter2 = nEsc;
									nLetter = 2;
								}
							}
							else if (nEsc >= 0x41 && nEsc <= 0x5A) { // A - Z
								nUpperLetter = nEsc;
								iData = iEsc;
								nLetter = 3;
							}
							else{
								iData++;
							}
						}
						nSize = parseData.CheckCommandAndGetPrinterCommand(nUpperLetter, nLowerLetter1, nLowerLetter2, nFlag, bDisable, PrinterCommand, nSize, nFlag, nNumber);	
						if (seq == 12) {
							iData += nNumber;
						}
						try{
							InitialStr = new String(PrinterCommand, 0, nSize);
							byte[] MidByteArray = InitialStr.getBytes(deviceClass.getCP());
							jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
						}catch(Exception e){
							throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
						// text up to the next escape sequence
						if(iEsc != NextIndex){
							try{
								iiData = 0;
								startx = 0;
								String MidStr = "";
								String PartStr = "";
								
								MidStr = data_.substring(iEsc,NextIndex);
								int iiLen = MidStr.length();
								
								for (; iiData < iiLen; iiData++) {
									byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
									switch(nnData) {
										case 0x0A: // LF, line start sequence follows
											PartStr = MidStr.substring(startx,iiData+1);	
											byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
											jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
											jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
											startx = iiData + 1;
											break;
										default:
											break;
									}				
								}
								if(startx != iiLen){
									PartStr = MidStr.substring(startx,iiData);	
									byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
									jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
								}
							}catch(Exception e){
								throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
							}
						}
					}else{
						try{
							iiData = 0;
							startx = 0;
							String MidStr = "";
							String PartStr = "";
							
							MidStr = data_.substring(CurIndex,NextIndex);
							int iiLen = MidStr.length();
							
							for (; iiData < iiLen; iiData++) {
								byte nnData = (byte) (MidStr.charAt(iiData) & 0xFF);
								switch(nnData) {
									case 0x0A: // LF, line start sequence follows	
										PartStr = MidStr.substring(startx,iiData+1);	
										byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
										jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
										jNativeCommonPort.writeData(InitialByteArray, InitialByteArray.length, 10);	
										startx = iiData + 1;
										break;
									default:
										break;
								}				
							}
							if(startx != iiLen){
								PartStr = MidStr.substring(startx,iiData);	
								byte[] MidByteArray = PartStr.getBytes(deviceClass.getCP());
								jNativeCommonPort.writeData(MidByteArray, MidByteArray.length, 10);
							}
						}catch(Exception e){
							throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
						}
					}
					CurIndex = NextIndex;
					NextX = CurIndex + 1;
				}
				try{
					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());					
				}catch(Exception e){
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
				return;
			}
		    
		    // Plain text inside a transaction is queued as two items, start sequence and whole
		    // text; otherwise both are written and an output-complete event follows.
		    if (nTransactionStatus == PTR_TP_TRANSACTION){
		    	try{
					InitialStr = new String(startData);				
					byte[] MidByteArray = InitialStr.getBytes(deviceClass.getCP());
					vTransactionVector.add(MidByteArray);
					vTransactionVector.add(tmpOutput);	
		    	}catch(Exception e){
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
		    }
			else{
				if (asyncMode == true) { // Asynchronous Mode
					
					if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}				
					
					if (ExitThis == true) {
						return;
					}
					
					try{
						jNativeCommonPort.writeData(startData, startData.length, 10);
						jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);
						
						jposSettings.incrementOutputID();
						eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}else{ // Synchronous Mode
					
					if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
						ExitThis = true;
						throw new JposException(JPOS_E_ILLEGAL);
					}				
					
					if (ExitThis == true) {
						return;
					}
					
					try {
						jNativeCommonPort.writeData(startData, startData.length, 10);
						jNativeCommonPort.writeData(tmpOutput, tmpOutput.length, 10);
						
						jposSettings.incrementOutputID();
						eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());					
					}
					catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}	
				}
			}
		}
		else{
			// data contains a bitmap marker
			if (nTransactionStatus != PTR_TP_TRANSACTION){
				// Bitmap path outside a transaction: the start sequence is written first, then the
				// data with its marker replaced or removed.
				if (asyncMode == true) {
					try{
						if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
							ExitThis = true;
							throw new JposException(JPOS_E_ILLEGAL);
						}
						
						if (!ExitThis) {
							sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
							if (sendlen == 0) {
								throw new JposException(JPOS_E_ILLEGAL);
							}
							int nBitmap = data_.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;	// the bitmap whose marker stands in the data
							if ((nBitmap == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
								// download the bitmap once (the printer holds one), then replace the marker with the print command
								if (jposSettings.m_BitmapCtrl[nBitmap] == 0 && jNativeCommonPort.writeData(nBitmap == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2, jposSettings.m_BitmapDataSize[nBitmap], 10) != 0) {
									// Only one slot is marked as downloaded at a time, so printing
									// the other bitmap next downloads it again.
									jposSettings.m_BitmapCtrl[nBitmap] = 1;
									jposSettings.m_BitmapCtrl[1 - nBitmap] = 0;
								}
								// Bytes before the marker are copied, the nine command bytes take
								// the marker's four, and the rest follows. With 20 bytes and the
								// marker at 6, the 25-byte array holds bytes 0 to 5, the command
								// at 6 to 14, and original bytes 10 to 19 at 15 to 24.
								byte TheImageByteArray[] = new byte[data_.length() + 5];
								int Index = data_.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
								int NextIndex = Index + 4;
								// The data here is encoded with the default charset, and only the
								// first occurrence of the marker is replaced.
								byte[] theByteArray = data_.getBytes();
								int ImageLength = theByteArray.length;
								System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);
								System.arraycopy(SetBitmapData, 0, TheImageByteArray, Index, 9);
								System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);
								InitialStr = new String(TheImageByteArray);
								sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
								if (sendlen == 0) {
									throw new JposException(JPOS_E_ILLEGAL);
								}
							}
							else {
								// no bitmap set: drop the marker
								byte TheImageByteArray[] = new byte[data_.length() - 4];
								// Removing the four marker bytes gives an array four bytes shorter
								// than the data.
								int Index = data_.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
								int NextIndex = Index + 4;
								byte[] theByteArray = data_.getBytes();
								int ImageLength = theByteArray.length;
								System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);
								System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
								InitialStr = new String(TheImageByteArray);
								sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
								if (sendlen == 0) {
									throw new JposException(JPOS_E_ILLEGAL);
								}
							}
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
				else {
					try{
						if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
							ExitThis = true;
							throw new JposException(JPOS_E_ILLEGAL);
						}
						
						if (!ExitThis) {
							sendlen = jNativeCommonPort.writeData(startData, startData.length, 10);
							if (sendlen == 0) {
								throw new JposException(JPOS_E_ILLEGAL);
							}
							int nBitmap = data_.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;	// the bitmap whose marker stands in the data
							if ((nBitmap == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {
								// download the bitmap once (the printer holds one), then replace the marker with the print command
								if (jposSettings.m_BitmapCtrl[nBitmap] == 0 && jNativeCommonPort.writeData(nBitmap == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2, jposSettings.m_BitmapDataSize[nBitmap], 10) != 0) {
									jposSettings.m_BitmapCtrl[nBitmap] = 1;
									jposSettings.m_BitmapCtrl[1 - nBitmap] = 0;
								}
								byte TheImageByteArray[] = new byte[data_.length() + 5];
								int Index = data_.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
								int NextIndex = Index + 4;
								byte[] theByteArray = data_.getBytes();
								int ImageLength = theByteArray.length;
								System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);
								System.arraycopy(SetBitmapData, 0, TheImageByteArray, Index, 9);
								System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);
								InitialStr = new String(TheImageByteArray);
								sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
								if (sendlen == 0) {
									throw new JposException(JPOS_E_ILLEGAL);
								}
							}
							else {
								// no bitmap set: drop the marker
								byte TheImageByteArray[] = new byte[data_.length() - 4];
								int Index = data_.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
								int NextIndex = Index + 4;
								byte[] theByteArray = data_.getBytes();
								int ImageLength = theByteArray.length;
								System.arraycopy(theByteArray, 0, TheImageByteArray, 0, Index);
								System.arraycopy(theByteArray, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
								InitialStr = new String(TheImageByteArray);
								sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
								if (sendlen == 0) {
									throw new JposException(JPOS_E_ILLEGAL);
								}
							}
							jposSettings.incrementOutputID();
							eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
						}
					}catch(Exception e){
						throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
					}
				}
			}
			else{
				// Inside a transaction the data is queued with its marker still in it;
				// transactionPrint resolves the marker when the queue is sent.
				try{
					InitialStr = new String(startData);				
					byte[] MidByteArray = InitialStr.getBytes(deviceClass.getCP());
					vTransactionVector.add(MidByteArray);
					vTransactionVector.add(tmpOutput);	
				}catch(Exception e){
					throw new JposException(JPOS_E_NOSERVICE, "Can not instantiate device class.", e);
				}
			}
		}
	}
	
	public synchronized void printTwoNormal(int stations_, String data1_, String data2_) throws JposException
	{}
	
	/**
	 * Only receipt printing with normal or 180-degree rotation is allowed; the third command byte
	 * is 1 for 180 degrees and 0 for normal.
	 */
	public synchronized void rotatePrint(int station_, int rotation_) throws JposException
	{
		byte rotateCommand[] = {0x1b,0x7b,(byte)(rotation_ == PTR_RP_ROTATE180 ? 1 : 0)};

		if(station_ != PTR_S_RECEIPT || (rotation_ != PTR_RP_NORMAL && rotation_ != PTR_RP_ROTATE180))
		{
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("RotationNotSupported"));
		}
		// Queued inside a transaction. A direct write raises no output-complete event, and a port
		// error becomes JPOS_E_FAILURE.
		if(nTransactionStatus == PTR_TP_TRANSACTION){
			vTransactionVector.add(rotateCommand);
			return;
		}
		try {
			jNativeCommonPort.writeData(rotateCommand, rotateCommand.length, 10);
		}
		catch (JNativeSharedPortException e) {
			throw new JposException(JPOS_E_FAILURE, "Can not write to the printer.", e);
		}
	}
	
	/**
	 * Loads a bitmap and sends it to the printer at once as header plus data. It keeps the same
	 * bytes in slot 0 or 1 of jposSettings for bitmap number 1 or 2, so printNormal and
	 * transactionPrint can resend it. Any other bitmap number still writes the image but stores
	 * nothing.
	 */
	public synchronized void setBitmap(int nBitmapNumber_, int nStation_, String sBmpFileName_, int nWidth_, int nAlignment_) throws JposException
	{		
		int sendlen=0;
		int[] barray = null;
		int[] widthHeight = new int[2];
		  
		bitImage = new BMP();
		
		if(!claimed)
	    {
	      throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
	    }

	    if(!deviceEnabled)
	    {
	      throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
	    }
		
		// Station 1 is checked against the slip capabilities, which report no slip, and 2 against
		// the receipt ones; other values fail with BadParameter.
		switch(nStation_)
		{
			case 1:
				if(getCapSlpPresent() == true)
				{
					if(!getCapSlpBitmap() == true)
				    {
						throw new JposException(JPOS_E_ILLEGAL, "Slip Station Not Support print Bitmap Function");
				    }
				}
				else
				{
					throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
				}
				break;
			case 2:
				if(getCapRecPresent() == true)
				{
					if(!getCapRecBitmap() == true)
					{
						throw new JposException(JPOS_E_ILLEGAL, "Receipt Station Not Support print Bitmap Function");
					}
				}
				else
				{
					throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
				}
				break;
			
			default:
				throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}	
	
				    
		// For the class name Dot the call returns after these checks, without loading or storing
		// anything.
		if(jposSettings.getDeviceClassName().equals("Dot"))
		{
			return;
		}	
	    	    
		if (sBmpFileName_ == "" || sBmpFileName_ == null) {
			throw new JposException(JPOS_E_ILLEGAL,"Define The Name Of Bitmap File For Print Bitmap");
		}
		
		switch(nAlignment_) 
	    {
	    	case PTR_BM_RIGHT:
	    	case PTR_BM_CENTER:
	    	case PTR_BM_LEFT:
	    		break;
	    	default:
	    		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	    }
		
		// Widths of 256 or more set scaleFlag, which later stores false in the slot's
		// m_BitmapQuality; smaller widths store true.
		if(nWidth_ < 256){
			jposSettings.scaleFlag = false;
		}
		else {
			jposSettings.scaleFlag = true;
		}
				
		if(nWidth_ == PTR_BM_ASIS){
			int nWidthToSend = nWidth_;
		}
		else if(nWidth_ > 0  && nWidth_ != PTR_BM_ASIS){
			try {
				convertByMapMode(nWidth_,0.125);					
			} catch (POSPrinterException pe) {
				pe.getErrorDescription();
			}
		}
		try{
			barray = bitImage.bitmapHandling(sBmpFileName_, widthHeight, true);
			// convert width and height from dots to bytes
			for ( int i =0;i<2;i++){
				// Dimensions are rounded up to whole bytes, as in printBitmap.
				if (widthHeight[i]%8 != 0){
					widthHeight[i] = (widthHeight[i] / 8 )+1;
				}
				else {
					widthHeight[i] =widthHeight[i]/8;
				}
			}
		}catch(Exception e){
			throw bitmapFileException(e);
		}
		 	 		 	  		
	  	byte ThermalBitmapFirst[] = {0x1D,0x2A,(byte)widthHeight[0],(byte)widthHeight[1]};
	
		byte bytearray[] = new byte[barray.length];
		byte resultarray[] = new byte[barray.length + 4];
		
		for (int i =0;i<barray.length;i++){
			bytearray[i] = (byte)barray[i];
		}
		
		try {
			System.arraycopy(ThermalBitmapFirst,0,resultarray,0,ThermalBitmapFirst.length);
			System.arraycopy(bytearray,0,resultarray,ThermalBitmapFirst.length,barray.length);
			// This write downloads the image. Any failure, including a zero count, becomes
			// JPOS_E_ILLEGAL before any slot is touched.
			sendlen = jNativeCommonPort.writeData(resultarray, bytearray.length + 4, 10);

			if (sendlen == 0) {
				throw new JposException(JPOS_E_ILLEGAL,"Write Error");
			}
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_ILLEGAL,"setBitmap Write Error",e);
		} 
		
		switch(nBitmapNumber_) 
	    {
	    	case 1:    
	    			
				// The slot keeps header and data together with their size, marks itself as the
				// downloaded bitmap and clears the other slot's mark, matching the write just
				// made.
				jposSettings.m_BitmapDataSize[0] = barray.length + 4;
				jposSettings.m_BitmapData1 = new byte[barray.length + 4];
				System.arraycopy(ThermalBitmapFirst,0,jposSettings.m_BitmapData1,0,ThermalBitmapFirst.length);
				System.arraycopy(bytearray,0,jposSettings.m_BitmapData1,ThermalBitmapFirst.length,barray.length);	
				jposSettings.m_BitmapStation[0] = nStation_;
				jposSettings.m_BitmapAlignment[0] = nAlignment_;
				jposSettings.m_BitmapFilename1 = sBmpFileName_;
				jposSettings.m_BitmapWidth[0] = nWidth_;
				jposSettings.m_BitmapCtrl[0] = 1;
				jposSettings.m_BitmapCtrl[1] = 0;
				
				if (jposSettings.scaleFlag == true) {
					jposSettings.m_BitmapQuality[0] = false;
				}
				else {
					jposSettings.m_BitmapQuality[0] = true;
				}

				
				break;
								
			case 2:   	
				
				jposSettings.m_BitmapDataSize[1] = barray.length + 4;
				jposSettings.m_BitmapData2 = new byte[barray.length + 4];
				System.arraycopy(ThermalBitmapFirst,0,jposSettings.m_BitmapData2,0,ThermalBitmapFirst.length);
				System.arraycopy(bytearray,0,jposSettings.m_BitmapData2,ThermalBitmapFirst.length,barray.length);	
				jposSettings.m_BitmapStation[1] = nStation_;
				jposSettings.m_BitmapAlignment[1] = nAlignment_;
				jposSettings.m_BitmapFilename2 = sBmpFileName_;
				jposSettings.m_BitmapWidth[1] = nWidth_;
				jposSettings.m_BitmapCtrl[1] = 1;
				jposSettings.m_BitmapCtrl[0] = 0;
				
				if (jposSettings.scaleFlag == true) {
					jposSettings.m_BitmapQuality[1] = false;
				}
				else {
					jposSettings.m_BitmapQuality[1] = true;
				}
				
	    		break;
						
			default:
				break;
	    }
	}
	
	/**
	 * Stores the logo text raw; printNormal substitutes it at print time, so a later setLogo call
	 * affects only later prints.
	 */
	public synchronized void setLogo(int location_, String logoData_) throws JposException
	{
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}

		switch(location_)
		{
			case PTR_L_TOP:
				this.topLogo = logoData_;
				break;
			case PTR_L_BOTTOM:
				this.bottomLogo = logoData_;
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	/**
	 * PTR_TP_TRANSACTION only switches to queueing and resets the counters. PTR_TP_NORMAL leaves
	 * queueing first and checks the port. It then writes each queued item in order, resolving
	 * bitmap markers as printNormal does, waits for printing to finish and empties the queue.
	 */
	public synchronized void transactionPrint(int station_, int control_) throws JposException
	{
		boolean CompleteFlag = false;
		byte SetBitmapData[] = {0x1b,0x61,0x31,0x1D,0x2F,0x30,0x1b,0x61,0x30};
	   	byte[] USBCheck = new byte[1];
	   	int nDeviceReqID = 0;
	   	int sendlen = 0;
	   	boolean ExitThis = false;
	   	byte[] NulBuf = new byte[16];
	   	
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED);
		}

		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED);
		}
		
		if (control_ != PTR_TP_TRANSACTION && control_ != PTR_TP_NORMAL)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
		 
		// Rejects a repeat of the mode in force; after a finished transaction, a second
		// PTR_TP_NORMAL fails here.
		if (nTransactionStatus == control_)
		{
			throw new JposException(4, "Transaction Status Is Already In Same Condition,In transactionPrint()");
		}										

	    if (control_ != PTR_TP_NORMAL)
	    {
	    	nTransactionStatus = control_;
			nTransactionStation = station_;
			nTransactionCounter = 0;
			nLF = 0;
			return;
	    }
	    
	    // The mode switches before any write, so after a failure below, later prints go to the
	    // port while the queue keeps its data.
	    nTransactionStatus = control_;
		
		if (vTransactionVector.isEmpty()){
			throw new JposException(4, "Transaction Data is Empty");
		}
			
		// For the class name Dot, a block of 16 zero bytes is written first, and a zero write
		// count stops the call.
		if(jposSettings.getDeviceClassName().equals("Dot")){
			try {	
				sendlen = jNativeCommonPort.writeData(NulBuf, NulBuf.length, 10);
			
				if (sendlen == 0) {
					ExitThis = true;
					throw new JposException(JPOS_E_ILLEGAL);
				}	
				
				if (ExitThis == true) {
					return;
				}
			}
			catch(JNativeSharedPortException cf)
		    {
				throw new JposException(JPOS_E_ILLEGAL);
		    }
		}
		else{
			if ((jposSettings.PrinterStatus & 0x0F) > 0){ // Check Printer Status 
				ExitThis = true;
				throw new JposException(JPOS_E_ILLEGAL);
			}
			else{		
				if (ExitThis == true) {
					return;
				}					
			
				// For USB and SOCKET ports one zero byte is written first. Port exceptions from it
				// are ignored, and a zero count matters only when PrinterStatus shows a fault.
				if (jposSettings.getPortName().equals("USB") || jposSettings.getPortName().startsWith("SOCKET")) {
					try {
						sendlen = jNativeCommonPort.writeData(USBCheck, 1,10);

						if (sendlen == 0) {
							if ((jposSettings.PrinterStatus & 0x0F)  > 0) {
								throw new JposException(JPOS_E_ILLEGAL);
							}				
						} 
					}
					catch(JNativeSharedPortException cf)
					{			                 
					}
			    }
			}
		}

		// Each queued item becomes a default-charset String only to look for bitmap markers; items
		// without a marker are written as their original bytes.
		for (int i = 0;i < vTransactionVector.size();i++){
			try{
				byte[] theByteArray = (byte[])vTransactionVector.get(i);					
				String tmp = new String(theByteArray);		
			    if (tmp.indexOf(jposSettings.SetBitmapStr1) != -1 || tmp.indexOf(jposSettings.SetBitmapStr2) != -1) {
			    	int nBitmap = tmp.indexOf(jposSettings.SetBitmapStr1) != -1 ? 0 : 1;	// the bitmap whose marker stands in the data
			    	if ((nBitmap == 0 ? jposSettings.m_BitmapFilename1 : jposSettings.m_BitmapFilename2) != null) {    				
			    		// download the bitmap once (the printer holds one), then replace the marker with the print command
						if (jposSettings.m_BitmapCtrl[nBitmap] == 0 && jNativeCommonPort.writeData(nBitmap == 0 ? jposSettings.m_BitmapData1 : jposSettings.m_BitmapData2, jposSettings.m_BitmapDataSize[nBitmap], 10) != 0)
						{
							jposSettings.m_BitmapCtrl[nBitmap] = 1;
							jposSettings.m_BitmapCtrl[1 - nBitmap] = 0;
						}

						// Marker replacement works as in printNormal: the nine command bytes take
						// the place of the four marker bytes.
						byte TheImageByteArray[] = new byte[tmp.length()+ 5];     											
						int Index = tmp.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
						int NextIndex = Index + 4;
						byte[] theByteArray1 = tmp.getBytes(); 
						int ImageLength = theByteArray1.length;
						
						System.arraycopy(theByteArray1, 0, TheImageByteArray, 0, Index);
						System.arraycopy(SetBitmapData, 0, TheImageByteArray, Index, 9);
						System.arraycopy(theByteArray1, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);					
	   				
						sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
	   					
						if (sendlen  == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
						}	   
			    	}
			    	else {
			    		// no bitmap set: drop the marker
						byte TheImageByteArray[] = new byte[tmp.length() - 4];     											
						int Index = tmp.indexOf(nBitmap == 0 ? jposSettings.SetBitmapStr1 : jposSettings.SetBitmapStr2);
						int NextIndex = Index + 4;
						byte[] theByteArray1 = tmp.getBytes(); 
						int ImageLength = theByteArray1.length;
						
						System.arraycopy(theByteArray1, 0, TheImageByteArray, 0, Index);
						System.arraycopy(theByteArray1, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
					
   									
						sendlen = jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
				   			
						if (sendlen  == 0) {
							throw new JposException(JPOS_E_ILLEGAL);
						}	     	   			
			    	}
			    }
			    else{
			    	try{
			    		sendlen = jNativeCommonPort.writeData(theByteArray, theByteArray.length, 10);
						// A zero write count is an error only when PrinterStatus shows a fault;
						// otherwise the loop goes on to the next item.
						if (sendlen  == 0) {
							if ((jposSettings.PrinterStatus & 0x0F)  > 0) { // Check Printer Status
								ExitThis = true;
								throw new JposException(JPOS_E_ILLEGAL);
							}
							if (ExitThis == true) {
								return;
							}
						}
			    	}catch(JNativeSharedPortException e){
						e.printStackTrace();
						throw new JposException(JPOS_E_FAILURE, "Can not write to the printer.", e);
					}
			    }
			}
			catch(JNativeSharedPortException cf)
		    {
				throw new JposException(JPOS_E_FAILURE, "Can not write to the printer.", cf);
		    }
		}
		
		try{
			// Waits for the port to report finished printing, with limit 100000; a false result
			// fails the call with the queue still holding its data.
			CompleteFlag = jNativeCommonPort.WaitForCompletePrinting(100000);
			if(CompleteFlag == false){
				throw new JposException(JPOS_E_ILLEGAL);
			}
			vTransactionVector.removeAllElements();
			
			nTransactionCounter = 0;
			
			// nTransactionStatus is already PTR_TP_NORMAL here, so the event is raised whenever
			// asyncMode is set.
			if(asyncMode == true && nTransactionStatus != PTR_TP_TRANSACTION){
				jposSettings.incrementOutputID();
				eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
			}
		}catch(JNativeSharedPortException cf){
			throw new JposException(JPOS_E_ILLEGAL);
		}					
		nTransactionStatus = control_;
		nTransactionStation = 0;
	}
	
	/**
	 * Sends the queue as transactionPrint does, but without its claim, enable and status checks,
	 * and port errors for an item are skipped. For any marker it uses bitmap 1's file name, data
	 * and marker. The queue is emptied and an output-complete event raised only when printing
	 * completes; an empty queue only prints a message to standard output.
	 */
	public synchronized void printTransactionData() throws POSPrinterException
	{
		boolean CompleteFlag = false;
		byte SetBitmapData[] = {0x1b,0x61,0x31,0x1D,0x2F,0x30,0x1b,0x61,0x30};
		int nDeviceReqID=0;
	
		if (!vTransactionVector.isEmpty()){
			
			for (int i = 0;i < vTransactionVector.size();i++){
				try{
					String tmp = new String((byte[])vTransactionVector.elementAt(i));

					if (tmp.indexOf(jposSettings.SetBitmapStr1) == -1 && tmp.indexOf(jposSettings.SetBitmapStr2) == -1) 
					{
						byte[] theByteArray = tmp.getBytes();
						jNativeCommonPort.writeData(theByteArray, theByteArray.length, 10);
					}
					else{
						if (jposSettings.m_BitmapFilename1 != null) {    				
							// download the bitmap once, then replace the marker with the print command
							if (jposSettings.m_BitmapCtrl[0] == 0 && jNativeCommonPort.writeData(jposSettings.m_BitmapData1, jposSettings.m_BitmapDataSize[0], 10) != 0)
							{
								jposSettings.m_BitmapCtrl[0] = 1;
							}
	
							byte TheImageByteArray[] = new byte[tmp.length()+ 5];     											
							int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
							int NextIndex = Index + 4;
							byte[] theByteArray1 = tmp.getBytes(); 
							int ImageLength = theByteArray1.length;
							System.arraycopy(theByteArray1, 0, TheImageByteArray, 0, Index);
							System.arraycopy(SetBitmapData, 0, TheImageByteArray, Index, 9);
							System.arraycopy(theByteArray1, NextIndex, TheImageByteArray, Index + 9, ImageLength - NextIndex);					
		   				
							jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
				    	}
						else {
							// no bitmap set: drop the marker
							byte TheImageByteArray[] = new byte[tmp.length() - 4];     											
							int Index = tmp.indexOf(jposSettings.SetBitmapStr1);
							int NextIndex = Index + 4;
							byte[] theByteArray1 = tmp.getBytes(); 
							int ImageLength = theByteArray1.length;
							
							System.arraycopy(theByteArray1, 0, TheImageByteArray, 0, Index);
							System.arraycopy(theByteArray1, NextIndex, TheImageByteArray, Index, ImageLength - NextIndex);
						
		   									
							jNativeCommonPort.writeData(TheImageByteArray, TheImageByteArray.length, 10);
				    	}
					}
				}
				catch(JNativeSharedPortException cf)
			    {
			    }
			    
			}
			
			try{
				CompleteFlag = jNativeCommonPort.WaitForCompletePrinting(100000);
				if(CompleteFlag == true){
					vTransactionVector.removeAllElements();
					
					nTransactionCounter = 0;

					jposSettings.incrementOutputID();
					eventControl.setOutputCompleteEventQueue(jposSettings.getOutputID());
				}	    	
			}catch(JNativeSharedPortException cf){
			}					
		}
		else{
			System.out.println("Vector size is Empty");
		}
	}

	public synchronized void validateData(int station_, String data_) throws JposException
	{}
	
	//--------------------------------------------------------------------------------------------------
	
	// JposConst UPOS Properties
	
	public boolean getCapStatisticsReporting() throws JposException
	{
		return m_bCapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException
	{
		return m_bCapUpdateStatistics;
	}

	//--------------------------------------------------------------------------------------------------

	// JposConst UPOS Methods

	public synchronized void retrieveStatistics(String as[]) throws JposException
	{
		// The statistics calls check claim and enable and reject null input, then return without
		// reporting or changing any statistics.
		if(!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if(!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		if(as[0] == null)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	public synchronized void updateStatistics(String s) throws JposException
	{
		if(!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if(!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		if(s == null)
		{
			throw new JposException(JPOS_E_ILLEGAL);
		} else
		{
			return;
		}
	}
	
	public synchronized void resetStatistics(String s) throws JposException
	{
		if(!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, strResources.getString("NotClaimed"));
		if(!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, strResources.getString("NotEnabled"));
		if(s == null)
			throw new JposException(JPOS_E_ILLEGAL);
	}
	
	/**
	 * Character set mapping is reported as supported; setMapCharacterSet ignores its argument, so
	 * getMapCharacterSet keeps the field's value.
	 */
	public boolean getCapMapCharacterSet() throws JposException {
		return true;
	}
	
	public boolean getMapCharacterSet() throws JposException {
		return bMapCharacterSet;
	}

	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
	}
		
	// Reserved Properties.		
	public int getCapRecCartridgeSensor() throws JposException {
		return 0;
	}
	
	/**
	 * The reserved cartridge properties report 0.
	 */
	public int getCapRecColor() throws JposException {
		return 0;
	}

	public int getRecCartridgeState() throws JposException {
		return 0;
	}

	public int getRecCurrentCartridge() throws JposException {
		return 0;
	}

	/**
	 * Only cartridge value 0x0001 is accepted, and it is not stored.
	 */
	public void setRecCurrentCartridge(int nCartridge) throws JposException {
		if(nCartridge != 0x0001)
		{
			throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
		}
	}

	public String getRecBitmapRotationList() throws JposException {
		return " ";
	}

	/**
	 * The slip properties describe an absent station: capabilities false, counts 0 and lists
	 * empty. The slip setters accept and ignore any value.
	 */
	public boolean getCapSlpPresent() throws JposException {
		return false;
	}
	
	public boolean getCapSlpLeft90() throws JposException {
		return false;
	}

	public boolean getCapSlpRight90() throws JposException {
		return false;
	}

	public boolean getCapSlpRotate180() throws JposException {
		return false;
	}

	public boolean getCapSlpBarCode() throws JposException {
		return false;
	}

	public boolean getCapSlpBitmap() throws JposException {
		return false;
	}

	public boolean getCapSlp2Color() throws JposException {
		return false;
	}

	public boolean getCapSlpBold() throws JposException {
		return false;
	}

	public boolean getCapSlpDhigh() throws JposException {
		return false;
	}

	public boolean getCapSlpDwide() throws JposException {
		return false;
	}

	public boolean getCapSlpDwideDhigh() throws JposException {
		return false;
	}

	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	public boolean getCapSlpFullslip() throws JposException {
		return false;
	}

	public boolean getCapSlpItalic() throws JposException {
		return false;
	}

	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}
	
	public boolean getCapSlpUnderline() throws JposException {
		return false;
	}
	
	public String getSlpBarCodeRotationList() throws JposException {
		return "";
	}
	
	public boolean getSlpEmpty() throws JposException {
		return false;
	}
	
	public boolean getSlpLetterQuality() throws JposException {
		return false;
	}

	public int getSlpLineChars() throws JposException {
		return 0;
	}
	
	public String getSlpLineCharsList() throws JposException {
		return "";
	}
	
	public int getSlpLineHeight() throws JposException {
		return 0;
	}
	
	public int getSlpLineSpacing() throws JposException {
		return 0;
	}
	
	public int getSlpLineWidth() throws JposException {
		return 0;
	}
	
	public int getSlpLinesNearEndToEnd() throws JposException {
		return 0;
	}
	
	public int getSlpMaxLines() throws JposException {
		return 0;
	}
	
	public boolean getSlpNearEnd() throws JposException {
		return false;
	}
	
	public int getSlpSidewaysMaxChars() throws JposException {
		return 0;
	}
	
	public int getSlpSidewaysMaxLines() throws JposException {
		return 0;
	}
	
	public void setSlpLetterQuality(boolean param) throws JposException {
	}
	
	public void setSlpLineChars(int param) throws JposException {
	}
	
	public void setSlpLineHeight(int param) throws JposException {
	}
	
	public void setSlpLineSpacing(int param) throws JposException {
	}  	
	
	public boolean getCapSlpBothSidesPrint() throws JposException {
		return false;
	}
	
	public int getCapSlpCartridgeSensor() throws JposException {
		return 0;
	}
	
	public int getCapSlpColor() throws JposException {
		return 0;
	}
	
	public int getSlpCartridgeState() throws JposException {
		return 0;
	}
	
	public int getSlpCurrentCartridge() throws JposException {
		return 0;
	}
	
	public void setSlpCurrentCartridge(int i) throws JposException {
	}
	
	public int getSlpPrintSide() throws JposException {
		return 0;
	}
	
	public String getSlpBitmapRotationList() throws JposException {
		return "";
	}
	
	/**
	 * Journal cartridge properties fail with NoStation instead of reporting a value.
	 */
	public int getCapJrnCartridgeSensor() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public int getCapJrnColor() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public int getCartridgeNotify() throws JposException {
		return 0;
	}

	public void setCartridgeNotify(int i) throws JposException {
	}

	public int getJrnCartridgeState() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public int getJrnCurrentCartridge() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}

	public void setJrnCurrentCartridge(int i) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoStation"));
	}
	
	/**
	 * Print side changes and mark feeds are refused for every value.
	 */
	public void changePrintSide(int i) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("BadParameter"));
	}

	public int getCapRecMarkFeed() throws JposException 
	{
		return 0;
	}

	public synchronized void markFeed(int Type) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL, ptrResources.getString("NoMarkFeed"));
	}
	
	/**
	 * Converts map-mode units to dots using deviceClass.mapMode, with dotDimension_ in
	 * millimetres, and truncates. For example, 300 metric units (3 mm) with 0.125 mm dots give 24,
	 * and 1000 English units (1 inch) give 25.4/0.125 = 203. Dot mode and any unknown mode pass
	 * the value through.
	 */
	private int mapModeToDots(int map_, double dotDimension_)
	{
	  int rtn=0;
		
	  switch(deviceClass.mapMode)
	  {
	    case PTR_MM_TWIPS:
	    	rtn = (int)((map_ * 0.017638888888888888) / dotDimension_);
	      	break;
	    case PTR_MM_ENGLISH:
	    	rtn = (int)((map_ * 0.0254) / dotDimension_);
	        break;
	    case PTR_MM_METRIC:
	    	rtn = (int)((map_ / 100.0) / dotDimension_);
	        break;
	    default:
	    	rtn = (int)map_;
	      	break;
	  }
	    
	  return rtn;
	}
	
	/**
	 * Reverse of mapModeToDots. Dots times the dot size in millimetres gives millimetres, which
	 * become 56.69 twips, 39.37 thousandths of an inch or 100 hundredths of a millimetre each,
	 * truncated. For example, 24 dots of 0.125 mm give 170 twips, 118 English units or 300 metric
	 * units.
	 */
	private int dotsToMapMode(int dots_, double dotDimension_)
	{
	  int rtn=0;
	    
	  switch(deviceClass.mapMode)
	  {
	    case PTR_MM_TWIPS:
	    	rtn = (int)(dots_ * dotDimension_ * 56.692913385826778);
		    break;
	    case PTR_MM_ENGLISH:
	    	rtn = (int)(dots_ * dotDimension_ * 39.370078740157481);
	        break;
	    case PTR_MM_METRIC:
	      rtn = (int)(dots_ * dotDimension_ * 100);
	      break;
	    default:
	      rtn = (int)dots_;
	      break;
	  }

	  return rtn;
	}
	
	/**
	 * The switch reads deviceClass.characterSet rather than characterSet_. Set 874 goes to
	 * characterSet874Preprocess, and any other set returns data_ unchanged.
	 */
	protected byte[] characterSetPreprocess(int characterSet_, byte data_[])
	{
		switch(deviceClass.characterSet)
		{
			case 874:
		      return characterSet874Preprocess(data_);
		}
		
		return data_;
	}
	
	protected byte[] characterSet874Preprocess(byte data_[])
	{
		byte CRNL[] = new byte[2];
		return CRNL;
	}

	/**
	 * The drawer status capability comes from the device class.
	 */
	protected boolean getCapStatus() throws JposException
	{
	  return deviceClass.capDrawerStatus;
	}
	
	/**
	 * Any non-zero status counts as open.
	 */
	protected synchronized boolean getDrawerOpened() throws JposException
	{
		// the status thread that polls the drawer: the printer's in SequenceIndex 3, else the drawer's own
		return (jposSettings.SequenceIndex == 3 ? jposSettings.getDrawerStatus() : cashStatusControl.getDrawerStatus()) != 0;
	}
		
	/**
	 * The object asked to open the drawer follows SequenceIndex: 1 the printer poller, 2 and 4 the
	 * drawer poller, 3 the shared OpenDrawer flag for the printer's poller. With 2 and 3 the
	 * request is made only when the drawer reads closed, and 0 does nothing.
	 */
	protected synchronized void openDrawer() throws JposException
	{
		switch(jposSettings.SequenceIndex){
			case 1:
				statusControl.setDrawerOpened(true);	
				break;
			case 2:
				if(cashStatusControl.getDrawerStatus() == 0){
					cashStatusControl.setDrawerOpened(true);
				}
				break;
			case 3:
				if(jposSettings.getDrawerStatus() == 0){
					jposSettings.OpenDrawer = true;
				}
				break;
			case 4:
				cashStatusControl.setDrawerOpened(true);
				break;
	 	}	     
	}
	
	/**
	 * Clears the pending open request through the same object openDrawer used, then checks every
	 * 100 ms until getDrawerOpened turns false. wait releases this object's lock, so other
	 * synchronized calls can run between checks and release()'s notifyAll can end a wait early. An
	 * interrupt becomes JPOS_E_FAILURE.
	 */
	protected synchronized void waitForDrawerClose() throws JposException
	{
		if(!deviceEnabled){
			throw new JposException(JPOS_E_DISABLED);
		}
		
		switch(jposSettings.SequenceIndex){
			case 1:
				statusControl.setDrawerOpened(false);	
				break;
			case 2:
				cashStatusControl.setDrawerOpened(false);	
				break;
			case 3:
				jposSettings.OpenDrawer = false;
				break;
			case 4:
				cashStatusControl.setDrawerOpened(false);	
				break;
		}	  
		while(getDrawerOpened()){
			try {
				wait(100);
			}
			catch (InterruptedException e) {
				throw new JposException(JPOS_E_FAILURE, "waitForDrawerClose interrupted", e);
			}
		}
	}
	
	// a bitmap file that is missing, or that is no bitmap this service reads
	private JposException bitmapFileException(Exception e)
	{
		if (e instanceof FileNotFoundException)
			return new JposException(JPOS_E_NOEXIST, "Can not find the bitmap file.", e);
		return new JposException(JPOS_E_EXTENDED, JPOS_EPTR_BADFORMAT, "Can not read the bitmap file.", e);
	}

	private synchronized Image getImageFromFile(String fileName_) throws JposException
	{
		Image image = null;
		return image;
	}
}
