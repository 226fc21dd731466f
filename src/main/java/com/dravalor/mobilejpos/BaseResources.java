/*
 * Supplies English texts for message keys through the standard ResourceBundle lookup. getContents
 * hands the key-value table to ListResourceBundle, which answers getString and getObject by key.
 * The keys name device states and failures of the cash drawer and printer services.
 */
package com.dravalor.mobilejpos;

import java.util.ListResourceBundle;

public class BaseResources extends ListResourceBundle 
{
	/**
	 * Overides method getContents of java.util.ListResourceBundle.
	 * 
	 * @return Key-message pair list in a two-dimensional array
	 */
	public Object[][] getContents() 
	{
		// Returns the shared static array itself, not a copy; ListResourceBundle reads it to build
		// its key table.
		return (contents);
	}

	/**
	 * Each row pairs a key with its message. An unknown key makes ResourceBundle.getString throw
	 * MissingResourceException. The messages are plain text with no format placeholders.
	 */
	private static final Object[][] contents =
	{ 
		{"BASE", "Basic Error"},
		{"DSAlreadyOpen", "The Device Service is already opened. This indicates that the Device Control has a bug."},
		{"BadDCVersion", "The JavaPOS device control must support at least specification level 1.2.0"},
		{"NoPowerNotification", "This device does not support power notification. Check the CapPowerReporting property before accessing this property."},
		{"EnableFailed", "The device could not be enabled successfuly."},
		{"DisableFailed", "The device could not be disabled successfully."},
		{"NoDirectIOs", "This device does not support any DirectIO commands."},
		{"NotOpen", "The open method must be called successfully before accessing this property or method."},
		{"NotClaimed", "The claim method must be called successfully before accessing this property or method."},
		{"NotEnabled", "The DeviceEnabled property must be set to true before accessing this property or method."},
		{"Enabled", "The DeviceEnabled property must be false before accessing this property or method."},
		{"NotIdle", "The device state must be idle before accessing this property or method."},
		{"NotSupported", "The requested property or method is not supported by this device."},
		{"ClaimFailed", "Exclusive access to the device could not be obtained."},
		{"ReleaseFailed", "Exclusive access to the device could not be relinquished."},
		{"CashDrawerDesc", "JavaPOS CashDrawer Device Service"},
		{"POSPrinterDesc", "JavaPOS POSPrinter Device Service By Examplesoft"},
		{"CashDrawerFailed", "Failed to communicate with CashDrawer SO"},
		{"POSPrinterFailed", "Failed to communicate with POSPrinter SO"},
		{"ArrayTooSmall", "Array is too small for return data"},
		{"Timeout", "Timeout value < -1"},
		{"NoOSSupport", "Invalid Operating System"},
		{"StatisticsFailed", "Statistics Object is not created"},
		{"NoModelName", "Model Not Defined"}
	};
}
