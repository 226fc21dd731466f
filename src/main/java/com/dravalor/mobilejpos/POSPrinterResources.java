/*
 * Supplies printer error message text as a ListResourceBundle keyed by short names.
 * POSPrinterException.getErrorDescription looks up each name from its errorlist here first with
 * containsKey and falls back to BaseResources for names this table lacks, so "MapMode" resolves
 * here while "DSAlreadyOpen" does not.
 */
package com.dravalor.mobilejpos;

import java.util.ListResourceBundle;

public class POSPrinterResources extends ListResourceBundle 
{
	/**
	 * ListResourceBundle calls this on first lookup to build its key map; it returns the static
	 * table itself, so every instance, including the one each POSPrinterException creates, reads
	 * the same rows.
	 */
	public Object[][] getContents() 
  {
		return contents;
	}

	/**
	 * Each row is a key followed by its message, and keys and values must be non-null. getString
	 * on a key absent here throws MissingResourceException, since no parent bundle is set on this
	 * bundle, which is why callers check containsKey before asking.
	 */
	private static final Object[][] contents = {
		{ "MapMode", "Error In MapMode Conversion or Invalid MapMode" },
		{ "BarCode", "Either BarCode Is Not Valid Or It's Data Is Not valid"},
		{ "BadParameter", "One of the parameters contains an invalid value."},
		{ "NoHardware",   "The printer is either not attached, off or offline."},
		{ "Timeout", "The printer operation failed to complete in the alloted time."},
		{ "NoGraphics", "Graphic printing is not supported on the specified station."},
		{ "NoStation", "The specified station is not present on this printer."},
		{ "NotSupported", "The requested bar code symbology is not supported by this printer."},
		{ "NoColor", "Color printing is not supported on the specified station."},
		{ "NoBarCodes", "Bar Code printing is not supported on the specified station."},
		{ "NoKnife", "The receipt station of this printer does not support cutting paper."},
		{ "Busy", "The printer is busy and cannot process the request now."},
		{ "NotRotated", "PTR_RP_NORMAL invalid while not in rotated print mode."},
		{ "AlreadyRotated", "Only PTR_RP_NORMAL is valid while in rotated print mode."},
		{ "RotationNotSupported", "The rotation mode requested is not supported on the specified station."},
		{ "NoSlipFlip", "The slip station of this printer does not support slip flipping."},
		{ "NoMarkFeed", "The receipt station of this printer does not support mark feeding."},
		{ "TransactionsNotSupported", "Transactions are not supported by this printer."},
		{ "NoSlipInserted", "No slip was detected in the printer during EndInsertion processing."},
		{ "SlipStillInserted", "A slip was still detected in the printer during EndInsertion processing."},
		{ "Failure", "The printer reported a generic failure."},
		{ "CoverOpen", "One or more of the printer covers are open."},
		{ "InvalidSlipAction", "The request slip action is not valid in the present slip insertion/removal mode."},
		{ "ValidationFailed", "Validation of the print data failed at index "},
		{ "SlipEmpty", "There is no form inserted in the slip station."},
		{ "ReceiptEmpty", "The receipt station is out of paper."},
		{ "InvalidTransactionStation", "Invalid station. A different station is set for transaction printing."},
		{ "AlreadyInTransaction", "Station is already in transaction mode."},
		{ "NoRotation", "This operation is not allowed in rotated print mode."},
		{ "NoSideways", "This operation is not allowed in sideways print mode."},
		{ "PrinterBusy", "Printer is busy."},
		{ "BadCheckHealthLevel", "The value of the nLevel parameter is invalid."},
		{ "CheckHealthGeneralFailure", "checkHealth: Failed - checkHealth is invalid at this time."},
		{ "CheckHealthInternalSuccess", "checkHealth (Internal): Successful"},
		{ "CheckHealthInternalFailure", "checkHealth (Internal): Failed"},
		{ "CheckHealthExternalSuccess", "checkHealth (External): Successful"},
		{ "CheckHealthExternalFailure", "checkHealth (External): Failed"},
		{ "CheckHealthInteractiveSuccess", "checkHealth (Interactive): Successful"},
		{ "CheckHealthInteractiveFailure", "checkHealth (Interactive): Failed"},
        { "PrintImmediateError", "Error In printImmediate Function"}
	};
}
