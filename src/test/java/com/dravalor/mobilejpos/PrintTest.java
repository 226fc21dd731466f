/*
 * Checks which bytes each POSPrinter print method sends, by opening an entry through
 * StandIn.printer, calling the method and waiting for byte sequences to appear in order in the
 * recording. BMP files are generated into StandIn.DIR by the bitmap helpers; IMAGE is the expected
 * download of the default 16 x 8 bitmap and PRINT_IMAGE the centre, print and left-align sequence
 * that prints a downloaded image. Refusals are checked with assertRefused on the JposException
 * error code, and where a refusal must send nothing the recording is compared before and after.
 */
package com.dravalor.mobilejpos;

import static com.dravalor.mobilejpos.StandIn.assertRefused;
import static com.dravalor.mobilejpos.StandIn.awaitRecorded;
import static com.dravalor.mobilejpos.StandIn.bytes;
import static com.dravalor.mobilejpos.StandIn.indexOf;
import static com.dravalor.mobilejpos.StandIn.recorded;
import static jpos.POSPrinterConst.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import jpos.JposConst;
import jpos.POSPrinter;

/** Jobs 3 to 9, 13 and 17: what each print method sends to the printer. */
class PrintTest {
	/**
	 * Opened by each test and closed after it by StandIn.end.
	 */
	private POSPrinter printer;

	@BeforeEach
	void open() throws Exception {
		// Only the recording is cleared here; each test opens its own entry.
		StandIn.clearRecorded();
	}

	@AfterEach
	void end() throws Exception {
		StandIn.end(printer);
	}

	@Test
	void barCodesReachThePrinterAndBadOnesAreRefused() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.printBarCode(PTR_S_RECEIPT, "4901234567894", PTR_BCS_EAN13, 80, 300, PTR_BC_CENTER, PTR_BC_TEXT_BELOW);
		printer.printBarCode(PTR_S_RECEIPT, "{AABC123", PTR_BCS_Code128, 80, 300, PTR_BC_LEFT, PTR_BC_TEXT_NONE);
		printer.printBarCode(PTR_S_RECEIPT, "{BABCDEFGHIJKLMNOPQR", PTR_BCS_Code128, 80, 576, PTR_BC_LEFT, PTR_BC_TEXT_NONE); // {B selects code set B
		// The third bar code's data has 20 characters but is expected as 22 bytes starting with
		// {A, so the service is expected to put {A ahead of the given data.
		awaitRecorded(bytes(0x1d, 'w', 3, 0x1d, 'h', 81, 0x1d, 'H', '2', 0x1b, 'a', '1', 0x1d, 'k', 67, 13, "4901234567894"),
				bytes(0x1d, 'w', 2, 0x1d, 'h', 81, 0x1d, 'H', '0', 0x1b, 'a', '0', 0x1d, 'k', 73, 8, "{AABC123"),
				bytes(0x1d, 'k', 73, 22, "{A{BABCDEFGHIJKLMNOPQR"));

		// Snapshot of the recording; the refused calls below must add no bytes to it.
		byte[] before = recorded();
		assertRefused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(PTR_S_RECEIPT, "12345", PTR_BCS_UPCA, 80, 300, PTR_BC_CENTER, PTR_BC_TEXT_NONE));
		assertRefused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(PTR_S_RECEIPT, "12345", PTR_BCS_Code128_Parsed, 80, 300, PTR_BC_CENTER, PTR_BC_TEXT_NONE));
		assertRefused(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(PTR_S_RECEIPT, "12345", PTR_BCS_OCRA, 80, 300, PTR_BC_CENTER, PTR_BC_TEXT_NONE));
		// Waits 200 ms so that any bytes a refused call had sent would have reached the recording
		// before the comparison.
		Thread.sleep(200);
		assertArrayEquals(before, recorded());
	}

	/** A 16 x 8 1-bit BMP whose left half's top four rows are black: column bytes 0xF0 x 8, then 0x00 x 8. */
	private static String bitmap() throws Exception {
		return bitmap("logo.bmp", 16, BufferedImage.TYPE_BYTE_BINARY, true);
	}

	/** A BMP of the given width and type, height 8, whose top four rows are black left (or right) of column 8. */
	private static String bitmap(String name, int width, int type, boolean left) throws Exception {
		// A pixel is black when it lies on the chosen side of column 8 and in rows 0 to 3; with
		// left true, (3, 2) is black and (10, 2) and (3, 5) are white.
		BufferedImage image = new BufferedImage(width, 8, type);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, (x < 8) == left && y < 4 ? 0x000000 : 0xFFFFFF);
		// Same name each call, so a later call overwrites the earlier file.
		File file = StandIn.DIR.resolve(name).toFile();
		ImageIO.write(image, "bmp", file);
		return file.getPath();
	}

	/**
	 * Sixteen column bytes: eight 0xF0 for the black top half of the left columns, then eight 0
	 * for the empty right columns, as bitmap() draws them.
	 */
	private static final byte[] IMAGE = bytes(0x1d, '*', 2, 1, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0);
	/**
	 * Centres, prints the downloaded image, then returns to left alignment.
	 */
	private static final byte[] PRINT_IMAGE = bytes(0x1b, 'a', '1', 0x1d, '/', '0', 0x1b, 'a', '0');

	@Test
	void printBitmapSendsTheImageInColumnsThenPrintsIt() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.printBitmap(PTR_S_RECEIPT, bitmap(), PTR_BM_ASIS, PTR_BM_CENTER);
		awaitRecorded(bytes(0x1b, 'a', '1'), IMAGE, bytes(0x1d, '/', '0'));
		// A missing file is refused with JPOS_E_NOEXIST both when printing and when registering.
		assertRefused(JposConst.JPOS_E_NOEXIST, () -> printer.printBitmap(PTR_S_RECEIPT, StandIn.DIR.resolve("none.bmp").toString(), PTR_BM_ASIS, PTR_BM_CENTER));
		assertRefused(JposConst.JPOS_E_NOEXIST, () -> printer.setBitmap(1, PTR_S_RECEIPT, StandIn.DIR.resolve("none.bmp").toString(), PTR_BM_ASIS, PTR_BM_CENTER));
	}

	/** Layouts a BMP may have: no image size in its header, pad bytes after the image, 24-bit rows with one pad byte. */
	@ParameterizedTest
	@ValueSource(strings = { "no image size", "pad bytes after the image", "24-bit rows with one pad byte" })
	void everyBitmapLayoutPrints(String layout) throws Exception {
		printer = StandIn.printer("LKP30");
		if (layout.startsWith("24-bit")) {
			// Five 3-byte pixels make a 15-byte row padded to 16, the one pad byte; the expected
			// download has eight column bytes, five 0xF0 then three 0.
			printer.printBitmap(PTR_S_RECEIPT, bitmap("bgr.bmp", 5, BufferedImage.TYPE_3BYTE_BGR, true), PTR_BM_ASIS, PTR_BM_CENTER);
			awaitRecorded(bytes(0x1d, '*', 1, 1, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0, 0, 0), bytes(0x1d, '/', '0'));
			return;
		}
		Path path = Paths.get(bitmap());
		byte[] bmp = Files.readAllBytes(path);
		// ByteBuffer.wrap shares bmp's array, so the putInt below changes bmp itself.
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		int pad = layout.startsWith("pad") ? 2 : 0;
		// Offset 34 of a BMP header holds the image size: it is zeroed for the first layout, or
		// raised by 2 to cover the two bytes appended below.
		header.putInt(34, pad == 0 ? 0 : header.getInt(34) + pad); // the image size
		Files.write(path, Arrays.copyOf(bmp, bmp.length + pad));
		printer.printBitmap(PTR_S_RECEIPT, path.toString(), PTR_BM_ASIS, PTR_BM_CENTER);
		awaitRecorded(IMAGE, bytes(0x1d, '/', '0'));
	}

	@Test
	void aRegisteredBitmapIsSentOnceAndPrintedWhereItsEscapeStands() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.setBitmap(1, PTR_S_RECEIPT, bitmap(), PTR_BM_ASIS, PTR_BM_CENTER);
		printer.printNormal(PTR_S_RECEIPT, "\u001b|1B");
		// The download must come before the centred print that the ESC|1B escape produces.
		byte[] all = awaitRecorded(IMAGE, bytes(0x1b, 'a', '1', 0x1d, '/', '0', 0x1b, 'a', '0'));
		// Searches again from one byte past the first IMAGE; finding another means the bitmap was
		// downloaded twice.
		assertEquals(-1, indexOf(all, IMAGE, indexOf(all, IMAGE, 0) + 1), "the image was sent twice");
		assertRefused(JposConst.JPOS_E_ILLEGAL, () -> printer.setBitmap(1, PTR_S_JOURNAL, bitmap(), PTR_BM_ASIS, PTR_BM_CENTER)); // no such station
	}

	/** The printer holds one downloaded image: each escape downloads its own bitmap when the other one is there. */
	@ParameterizedTest
	@CsvSource({ "false, false", "true, false", "false, true" })
	void theSecondRegisteredBitmapPrintsToo(boolean async, boolean transaction) throws Exception {
		// The download of right.bmp: eight 0 columns, then eight 0xF0 for its black right half.
		byte[] second = bytes(0x1d, '*', 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0);
		printer = StandIn.printer("LKP30");
		printer.setAsyncMode(async);
		printer.setBitmap(1, PTR_S_RECEIPT, bitmap(), PTR_BM_ASIS, PTR_BM_CENTER);
		printer.setBitmap(2, PTR_S_RECEIPT, bitmap("right.bmp", 16, BufferedImage.TYPE_BYTE_BINARY, false), PTR_BM_ASIS, PTR_BM_CENTER);
		// Cleared after both registrations, so the expected sequence starts with the escapes;
		// bitmap 2 was downloaded last.
		StandIn.clearRecorded();
		for (String escape : new String[] { "\u001b|2B", "\u001b|1B", "\u001b|2B" }) {
			// In the transaction case each escape gets its own transaction, so each is sent when
			// it ends.
			if (transaction)
				printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_TRANSACTION);
			printer.printNormal(PTR_S_RECEIPT, escape);
			if (transaction)
				printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_NORMAL);
		}
		// Traced: the first ESC|2B prints the image already held, ESC|1B downloads IMAGE then
		// prints, and the last ESC|2B downloads the second image again before printing.
		awaitRecorded(PRINT_IMAGE, IMAGE, PRINT_IMAGE, second, PRINT_IMAGE);
	}

	@Test
	void logosStandWhereTheirEscapesStand() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.setLogo(PTR_L_TOP, "TOP\n");
		printer.setLogo(PTR_L_BOTTOM, "BOTTOM\n");
		printer.printNormal(PTR_S_RECEIPT, "\u001b|tLbody\n\u001b|bL");
		// The top logo replaces ESC|tL and the bottom logo ESC|bL, around the body text.
		awaitRecorded(bytes("TOP\nbody\nBOTTOM\n"));
	}

	@Test
	void cutPaperAndTheFeedAndCutEscapeCut() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.cutPaper(100);
		printer.printNormal(PTR_S_RECEIPT, "\u001b|100fP");
		// cutPaper sends ESC m, while the feed-and-cut escape inside printNormal sends GS V B 0.
		awaitRecorded(bytes(0x1b, 'm'), bytes(0x1d, 'V', 'B', '0'));
	}

	/** Each escape sends only its own bytes: no NULs, no stale byte of a longer one before it, no disable left over. */
	@ParameterizedTest
	@CsvSource({ "false, false", "true, false", "false, true" })
	void anEscapeSendsOnlyItsOwnBytes(boolean async, boolean transaction) throws Exception {
		printer = StandIn.printer("LKP30");
		printer.setAsyncMode(async);
		if (transaction)
			printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_TRANSACTION);
		// Traced from the expected bytes: ESC|3fP becomes GS V B 0, ESC|bC ESC E 1, ESC|!uC ESC -
		// 0, ESC|uC ESC - 1 and ESC|!iC nothing, each between its own letters.
		printer.printNormal(PTR_S_RECEIPT, "a\u001b|3fPb\u001b|bCc\u001b|!uCd\u001b|uCe\u001b|!iCf\n"); // ESC|iC has no bytes here
		if (transaction)
			printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_NORMAL);
		awaitRecorded(bytes('a', 0x1d, 'V', 'B', '0', 'b', 0x1b, 'E', '1', 'c', 0x1b, '-', '0', 'd', 0x1b, '-', '1', "ef\n"));
	}

	@Test
	void anUnknownOrUnfinishedEscapeIsRefused() throws Exception {
		printer = StandIn.printer("LKP30");
		// An escape with an unknown letter and one cut off at the end of the text both raise
		// JPOS_E_NOEXIST.
		assertRefused(JposConst.JPOS_E_NOEXIST, () -> printer.printNormal(PTR_S_RECEIPT, "\u001b|9Z\n"));
		assertRefused(JposConst.JPOS_E_NOEXIST, () -> printer.printNormal(PTR_S_RECEIPT, "text\u001b|b"));
	}

	@Test
	void aTransactionIsHeldBackUntilItIsPrinted() throws Exception {
		printer = StandIn.printer("LKP30");
		assertRefused(4, () -> printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_NORMAL)); // nothing buffered

		printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_TRANSACTION);
		printer.printNormal(PTR_S_RECEIPT, "first\n");
		printer.printBarCode(PTR_S_RECEIPT, "4901234567894", PTR_BCS_EAN13, 80, 300, PTR_BC_CENTER, PTR_BC_TEXT_BELOW);
		printer.cutPaper(100);
		// Waits 300 ms so that anything sent before the transaction ends would be in the
		// recording.
		Thread.sleep(300);
		assertEquals(-1, indexOf(recorded(), bytes("first"), 0), "printed before the transaction ended");

		printer.transactionPrint(PTR_S_RECEIPT, PTR_TP_NORMAL);
		// Ending the transaction sends the text, the bar code and the cut in the order they were
		// given.
		awaitRecorded(bytes("first\n"), bytes("4901234567894"), bytes(0x1b, 'm'));
	}

	@Test
	void printImmediateTranslatesEscapes() throws Exception {
		printer = StandIn.printer("LKP30");
		printer.printImmediate(PTR_S_RECEIPT, "\u001b|!bCNow\u001b|bC\n");
		printer.printImmediate(PTR_S_RECEIPT, "then");
		awaitRecorded(bytes(0x1b, 'E', '0', "Now", 0x1b, 'E', '1', "\nthen")); // no NULs after the first
	}

	@Test
	void rotatePrintTurnsTheReceiptAndRefusesOtherRotations() throws Exception {
		printer = StandIn.printer("LKP30");
		// The receipt station reports 180-degree rotation, sent as ESC { 1 and undone with ESC {
		// 0; a 90-degree rotation is refused.
		assertTrue(printer.getCapRecRotate180());
		printer.rotatePrint(PTR_S_RECEIPT, PTR_RP_ROTATE180);
		printer.rotatePrint(PTR_S_RECEIPT, PTR_RP_NORMAL);
		awaitRecorded(bytes(0x1b, '{', 1), bytes(0x1b, '{', 0));
		assertRefused(JposConst.JPOS_E_ILLEGAL, () -> printer.rotatePrint(PTR_S_RECEIPT, PTR_RP_LEFT90));
	}

	@Test
	void theDotModelPrintsInTheCharacterSetItIsGiven() throws Exception {
		printer = StandIn.printer("Dot");
		// Under code page 437 the é is sent as the single byte 0x82.
		printer.setCharacterSet(437);
		printer.printNormal(PTR_S_RECEIPT, "caf\u00e9\n");
		awaitRecorded(bytes("caf", 0x82, "\n"));
	}

	/** The 2-inch models take 42 characters a line, from their list, and print in their small font. */
	@ParameterizedTest
	@ValueSource(strings = { "LKP11", "LKP20", "LKP21" })
	void theTwoInchModelsTake42CharactersALine(String entry) throws Exception {
		printer = StandIn.printer(entry);
		assertTrue(printer.getRecLineCharsList().contains("42"));
		// 42 is both in the list and accepted as the line width.
		printer.setRecLineChars(42);
		assertEquals(42, printer.getRecLineChars());
		printer.printNormal(PTR_S_RECEIPT, "small\n");
		awaitRecorded(bytes(0x1b, 'E', '0', 0x1b, '-', '0', 0x1b, '!', 0x47, 0x1d, 'B', '0', 0x1b, 'a', '0', "small\n"));
	}

	/** Each model (and the Thermal factory's entry) prints its text behind the line start it picks. */
	@ParameterizedTest
	@CsvSource({ "LKP11, 1b45301b2d301b21461d42301b6130", "LKP20, 1b45301b2d301b21461d42301b6130",
			"LKP21, 1b45301b2d301b21461d42301b6130", "LKP41, 1b45301b2d301b21461d42301b6130",
			"Thermal, 000000000000000000000000000000", "Dot, 1b45301b2d301b21461b72301b6130",
			"ThermalFactory, 1b45301b2d301b21461d42301b6130" })
	void eachModelPrints(String entry, String lineStart) throws Exception {
		printer = StandIn.printer(entry);
		printer.printNormal(PTR_S_RECEIPT, entry + "\n");
		// Two hex digits per byte: a 30-digit string gives 15 bytes, and "ab" parses to 171,
		// stored as the byte -85.
		byte[] start = new byte[lineStart.length() / 2];
		for (int i = 0; i < start.length; i++)
			start[i] = (byte) Integer.parseInt(lineStart.substring(2 * i, 2 * i + 2), 16);
		awaitRecorded(bytes(start, entry + "\n"));
	}
}
