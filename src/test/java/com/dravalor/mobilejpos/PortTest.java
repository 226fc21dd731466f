/*
 * Prints one line with bold and centering escapes and a cut through four jpos.xml entries: LKP30
 * reaches the printer process directly over TCP, the other three through a socat pseudo-terminal
 * created at DIR/com, DIR/usb or DIR/lpt. The printer is closed before the recording is checked
 * for the translated bytes in order. A second test opens an entry that names no device and expects
 * JPOS_E_NOSERVICE.
 */
package com.dravalor.mobilejpos;

import static com.dravalor.mobilejpos.StandIn.awaitRecorded;
import static com.dravalor.mobilejpos.StandIn.bytes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jpos.JposConst;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

/** Jobs 1, 2 and 16: open a printer on each Linux port type, print text with JavaPOS escapes, cut. */
class PortTest {
	private POSPrinter printer;
	/**
	 * Only set for the pseudo-terminal entries; destroyed after each test.
	 */
	private Process socat;

	@AfterEach
	void end() throws Exception {
		StandIn.end(printer);
		if (socat != null)
			socat.destroy();
	}

	@ParameterizedTest
	@ValueSource(strings = { "LKP30", "COM", "USB", "LPT" })
	void printsTextWithEscapesAndCutsOnEachPortType(String entry) throws Exception {
		if (!entry.equals("LKP30")) // COM:, USB:, LPT: are pseudo-terminals bridged by socat
			socat = StandIn.socat(entry.toLowerCase());
		// Truncated after socat is up, so only this printer's bytes are matched.
		StandIn.clearRecorded();
		printer = StandIn.printer(entry);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|bCBold \u001b|cACentered\n");
		printer.cutPaper(100);
		StandIn.end(printer);

		// The expected bytes show ESC|bC sent as ESC E 1, ESC|cA as ESC a 1 and cutPaper as ESC m,
		// each after the text before it.
		awaitRecorded(bytes(0x1b, 'E', '1'), bytes("Bold "), bytes(0x1b, 'a', '1'), bytes("Centered\n"), bytes(0x1b, 'm'));
	}

	@Test
	void openingAPortThatNamesNoDeviceFailsWithNoService() {
		printer = new POSPrinter();
		StandIn.assertRefused(JposConst.JPOS_E_NOSERVICE, () -> printer.open("NoDevice"));
	}
}
