/*
 * Checks status events and properties as an application sees them, on an LKP30 printer opened
 * before each test after the state file is emptied. A listener added in setup collects every
 * StatusUpdateEvent status; tests write the printer's state through StandIn.state and poll the
 * collected statuses or the properties until they match. Other tests check property ranges and
 * unit conversions across map modes, checkHealth text, error descriptions, the service's threads
 * ending on close, and the idle state after open.
 */
package com.dravalor.mobilejpos;

import static com.dravalor.mobilejpos.StandIn.assertRefused;
import static com.dravalor.mobilejpos.StandIn.await;
import static com.dravalor.mobilejpos.StandIn.awaitRecorded;
import static com.dravalor.mobilejpos.StandIn.bytes;
import static jpos.JposConst.*;
import static jpos.POSPrinterConst.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.POSPrinter;

/** Jobs 10 to 12: status events and properties, as the application sees them. */
class StatusTest {
	/**
	 * The listener adds from the service's event thread while the test thread reads, so a list
	 * safe for concurrent use is needed.
	 */
	private final List<Integer> statuses = new CopyOnWriteArrayList<>();
	private POSPrinter printer;

	@BeforeEach
	void open() throws Exception {
		StandIn.state("");
		printer = StandIn.printer("LKP30");
		printer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
	}

	@AfterEach
	void end() throws Exception {
		StandIn.end(printer);
	}

	@Test
	void printerStatusReachesTheApplicationAndStopsPrinting() throws Exception {
		List<Integer> outputs = new CopyOnWriteArrayList<>();
		printer.addOutputCompleteListener(e -> outputs.add(e.getOutputID()));

		StandIn.state("cover=open");
		await(() -> statuses.contains(PTR_SUE_COVER_OPEN), "PTR_SUE_COVER_OPEN");
		assertTrue(printer.getCoverOpen());
		// With the cover open, printNormal is refused with JPOS_E_ILLEGAL.
		assertRefused(JPOS_E_ILLEGAL, () -> printer.printNormal(PTR_S_RECEIPT, "refused\n"));

		StandIn.state("paper=empty");
		await(() -> statuses.contains(PTR_SUE_REC_EMPTY), "PTR_SUE_REC_EMPTY");
		assertTrue(printer.getRecEmpty());

		// Emptied so the wait below only counts events from the reset.
		statuses.clear();
		StandIn.state("");
		await(() -> statuses.contains(PTR_SUE_COVER_OK) && statuses.contains(PTR_SUE_REC_PAPEROK), "the printer ready again");
		assertFalse(printer.getCoverOpen());
		assertFalse(printer.getRecEmpty());

		printer.printNormal(PTR_S_RECEIPT, "one\n");
		printer.printNormal(PTR_S_RECEIPT, "two\n");
		await(() -> outputs.size() == 2, "two OutputCompleteEvents");
		// Output IDs of the two prints must be consecutive.
		assertEquals(outputs.get(0) + 1, outputs.get(1));
	}

	@Test
	void paperNearItsEndIsReportedAndCleared() throws Exception {
		StandIn.state("paper=near");
		await(() -> statuses.contains(PTR_SUE_REC_NEAREMPTY), "PTR_SUE_REC_NEAREMPTY");
		assertTrue(printer.getRecNearEnd());
		// Near-end paper does not refuse printing; the text must reach the port once the state
		// clears.
		printer.printNormal(PTR_S_RECEIPT, "still printing\n");

		StandIn.state("");
		await(() -> !printer.getRecNearEnd(), "RecNearEnd false");
		awaitRecorded(bytes("still printing\n"));
	}

	@Test
	void propertiesChangeWhatTheGettersAnswerAndWhatIsSent() throws Exception {
		printer.setRecLineChars(64);
		assertEquals(64, printer.getRecLineChars());
		// 100 characters a line is outside the accepted range.
		assertRefused(JPOS_E_ILLEGAL, () -> printer.setRecLineChars(100));

		printer.setMapMode(PTR_MM_METRIC);
		printer.setRecLineSpacing(400); // 4 mm: 32 dots of 0.125 mm
		assertEquals(400, printer.getRecLineSpacing());
		printer.setMapMode(PTR_MM_TWIPS);
		// 4 mm is 4 / 25.4 inch, and at 1440 twips an inch that is 226.77, answered as 226.
		assertEquals(226, printer.getRecLineSpacing());
		printer.setMapMode(PTR_MM_DOTS);
		assertEquals(32, printer.getRecLineSpacing());
		// 40 dots is refused.
		assertRefused(JPOS_E_ILLEGAL, () -> printer.setRecLineSpacing(40));

		// Printed before the character set changes, é is expected as 0x82; after setting 1252 it
		// is expected as 0xe9.
		printer.printNormal(PTR_S_RECEIPT, "caf\u00e9\n");
		printer.setCharacterSet(1252);
		assertEquals(1252, printer.getCharacterSet());
		printer.printNormal(PTR_S_RECEIPT, "caf\u00e9\n");
		assertRefused(JPOS_E_ILLEGAL, () -> printer.setCharacterSet(1));
		awaitRecorded(bytes("caf", 0x82, "\n"), bytes("caf", 0xe9, "\n"));
	}

	@Test
	void recLineHeightIsAnsweredInTheMapModesUnit() throws Exception {
		// The values agree with one height: 192 twips is 192 / 1440 = 0.1333 inch, answered as 133
		// thousandths, and 3.387 mm, answered as 338 hundredths.
		int[][] heights = { { PTR_MM_TWIPS, 192 }, { PTR_MM_ENGLISH, 133 }, { PTR_MM_METRIC, 338 }, { PTR_MM_DOTS, 24 } };
		for (int[] height : heights) {
			printer.setMapMode(height[0]);
			assertEquals(height[1], printer.getRecLineHeight());
		}
	}

	@Test
	void checkHealthTellsWhetherThePrinterIsReady() throws Exception {
		printer.checkHealth(JPOS_CH_INTERNAL);
		assertEquals("checkHealth (Internal): Successful", printer.getCheckHealthText());
		StandIn.state("cover=open");
		printer.checkHealth(JPOS_CH_EXTERNAL);
		assertEquals("checkHealth (External): Failed", printer.getCheckHealthText());
		// A level of 0 is refused.
		assertRefused(JPOS_E_ILLEGAL, () -> printer.checkHealth(0));
	}

	@Test
	void everyErrorCodeHasADescription() {
		assertEquals("The open method must be called successfully before accessing this property or method.", new POSPrinterException(13).getErrorDescription());
		assertEquals("Basic Error", new POSPrinterException(25).getErrorDescription());
	}

	@Test
	void closingAnEnabledPrinterStopsItsThreads() throws Exception {
		printer.close();
		// Waits until no live thread has a stack frame of a class whose name ends in StatusControl
		// or EventControl; end then meets the closed printer.
		await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().endsWith("StatusControl") || f.getClassName().endsWith("EventControl")), "the printer's threads to end");
	}

	@Test
	void anOpenPrinterIsIdleAndDescribesItself() throws Exception {
		// Right after open, claim and enable, with nothing printing, the state is idle.
		assertEquals(JPOS_S_IDLE, printer.getState());
		assertEquals("JavaPOS POSPrinter Device Service By Examplesoft", printer.getDeviceServiceDescription());
	}
}
