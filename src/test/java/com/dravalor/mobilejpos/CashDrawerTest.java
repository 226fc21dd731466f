/*
 * Drives a CashDrawer control against the printer process that StandIn starts, sometimes with a
 * POSPrinter opened on the same port through the LKP30 entry. Tests set the drawer and cover
 * through StandIn.state and read what reached the port through the recording. Before each test the
 * state file is emptied and the recording truncated; after it, StandIn.end disables, releases and
 * closes both controls. openAndWaitForClose is the shared check: it pulses the drawer, waits for
 * the expected pulse bytes, marks the drawer open then closed, and requires that
 * waitForDrawerClose blocks until then and that no second pulse followed.
 */
package com.dravalor.mobilejpos;

import static com.dravalor.mobilejpos.StandIn.await;
import static com.dravalor.mobilejpos.StandIn.awaitRecorded;
import static com.dravalor.mobilejpos.StandIn.bytes;
import static com.dravalor.mobilejpos.StandIn.indexOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import jpos.BaseJposControl;
import jpos.CashDrawer;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

/** Jobs 14 and 15: the cash drawer on its own, and beside the printer on one port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CashDrawerTest {
	/**
	 * Only the two-byte prefix of a pulse, so it matches a pulse whatever its pin and timing
	 * bytes.
	 */
	private static final byte[] PULSE = bytes(0x1b, 'p');
	/**
	 * JUnit creates a new test instance per method by default, so each test gets an unopened
	 * control.
	 */
	private final CashDrawer drawer = new CashDrawer();
	/**
	 * Stays null unless a test opens a printer; StandIn.end skips null controls.
	 */
	private POSPrinter printer;

	@BeforeEach
	void clear() throws Exception {
		// An empty state file has no keys, so the printer process answers drawer closed, cover
		// closed and paper ok.
		StandIn.state("");
		// Truncates the recording so awaitRecorded only matches bytes sent during this test.
		StandIn.clearRecorded();
	}

	@AfterEach
	void end() throws Exception {
		StandIn.end(drawer, printer);
	}

	/**
	 * Opens the jpos.xml entry CashDrawer, claims it with a 1000 ms timeout and enables it, which
	 * the drawer methods below need.
	 */
	private void openDrawer() throws Exception {
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
	}

	/** The drawer opens (as the stand-in's state says), waitForDrawerClose waits until it is closed. */
	private void openAndWaitForClose(byte[] pulse) throws Exception {
		// The state file still says closed here, so the drawer only reads as open once the state
		// is changed below.
		drawer.openDrawer();
		// Keeps the whole recording so the first pulse's position can be found later.
		byte[] all = awaitRecorded(pulse);
		StandIn.state("drawer=open");
		// Polls for up to 10 s so the control has seen the open drawer before the waiting thread
		// starts.
		await(drawer::getDrawerOpened, "DrawerOpened");
		Thread waiter = new Thread(() -> {
			try {
				drawer.waitForDrawerClose(0, 0, 0, 0);
			} catch (JposException e) {
				// If this throws, the thread dies and the isAlive check below fails instead.
				throw new AssertionError(e);
			}
		});
		waiter.start();
		// Gives a wrongly returning waitForDrawerClose 300 ms to end the thread before it is
		// checked.
		Thread.sleep(300);
		assertTrue(waiter.isAlive(), "waitForDrawerClose returned while the drawer was open");
		StandIn.state("drawer=closed");
		waiter.join(10000);
		assertFalse(waiter.isAlive(), "waitForDrawerClose did not return once the drawer closed");
		assertFalse(drawer.getDrawerOpened());
		// Searches the current recording from one byte past the first pulse; for a first pulse at
		// index 10 the search starts at 11, so any later ESC p counts as a second pulse.
		assertEquals(-1, indexOf(StandIn.recorded(), PULSE, indexOf(all, PULSE, 0) + 1), "the drawer was pulsed twice");
	}

	@Test
	void theDrawerOnItsOwnOpensWithItsEntrysPulseAndIsWaitedFor() throws Exception {
		openDrawer();
		openAndWaitForClose(bytes(0x1b, 'p', 1, 50, 150)); // PinNo 5, PulseOnTime 100, PulseOffTime 300
	}

	@Test
	@Order(1) // first in this JVM, so that no printer service was created before it
	void theDrawerOnItsOwnKeepsWorkingAfterThePrinterCoverWasOpen() throws Exception {
		// StandIn.state replaces the whole file, so writing cover=open below drops drawer=open and
		// the drawer must read as closed again.
		openDrawer();
		StandIn.state("drawer=open");
		await(drawer::getDrawerOpened, "DrawerOpened");
		StandIn.state("cover=open");
		await(() -> !drawer.getDrawerOpened(), "DrawerOpened following the drawer while the cover is open");
		// Clears both keys so openAndWaitForClose starts from a closed drawer and cover.
		StandIn.state("");
		openAndWaitForClose(PULSE);
	}

	@ParameterizedTest(name = "with the printer: {0}, printer opened first: {1}")
	@CsvSource({ "false, false", "true, true", "true, false" })
	void theDrawerWorksAgainOnceDisabledAndEnabled(boolean withPrinter, boolean printerFirst) throws Exception {
		// printerFirst decides whether the printer or the drawer opens the shared port first.
		if (withPrinter && printerFirst)
			printer = StandIn.printer("LKP30");
		openDrawer();
		if (withPrinter && !printerFirst)
			printer = StandIn.printer("LKP30");
		// Toggles each control off and on, the printer before the drawer when both are open.
		for (BaseJposControl control : withPrinter ? new BaseJposControl[] { printer, drawer } : new BaseJposControl[] { drawer }) {
			control.setDeviceEnabled(false);
			control.setDeviceEnabled(true);
		}
		if (withPrinter) {
			printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "again\n");
			// The printer must still reach the port after its re-enable.
			awaitRecorded(bytes("again\n"));
		}
		openAndWaitForClose(PULSE);
	}

	@Test
	void disablingAPrinterThatIsNotEnabledLeavesTheDrawerAlone() throws Exception {
		// The printer is opened and claimed but never enabled, so disabling it is a call on a
		// control that is already disabled.
		printer = new POSPrinter();
		printer.open("LKP30");
		printer.claim(1000);
		openDrawer();
		printer.setDeviceEnabled(false);
		assertTrue(drawer.getDeviceEnabled());
		openAndWaitForClose(PULSE);
	}

	@ParameterizedTest(name = "printer opened first: {0}, printer closed first: {1}")
	@CsvSource({ "true, true", "true, false", "false, true", "false, false" })
	void printerAndDrawerShareOnePortInEitherOrder(boolean printerFirst, boolean printerClosedFirst) throws Exception {
		if (!printerFirst)
			openDrawer();
		printer = StandIn.printer("LKP30");
		if (printerFirst)
			openDrawer();

		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "shared\n");
		awaitRecorded(bytes("shared\n"));
		// the printer's status thread pulses when it was first, with its fixed pulse; else the drawer's own
		openAndWaitForClose(printerFirst ? bytes(0x1b, 'p', 0, 100, 200) : bytes(0x1b, 'p', 1, 50, 150));

		// Closes one control; the other must keep working on the port alone.
		StandIn.end(printerClosedFirst ? printer : drawer);
		if (printerClosedFirst) { // the drawer still answers on the port
			StandIn.state("drawer=open");
			await(drawer::getDrawerOpened, "DrawerOpened with the printer closed");
		} else {
			printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "alone\n");
			awaitRecorded(bytes("alone\n"));
		}
		// The control already closed is expected to answer JPOS_E_CLOSED, which StandIn.end skips.
		StandIn.end(drawer, printer);
	}
}
