/*
 * Starts, once per test JVM, a TCP printer process on a free loopback port and sets up JavaPOS to
 * reach it. The static initializer creates a temporary directory with the recording file out.bin,
 * picks a port, fills the test-jpos.xml resource's placeholders into DIR/jpos.xml, sets the
 * JavaPOS loader properties and launches stubs/PrinterStandIn.java, waiting for its first line.
 * Tests then steer the printer's answers by writing STATE, read what it was sent from OUT through
 * recorded and awaitRecorded, and open and close controls through printer and end. Both polling
 * helpers retry every 20 ms and fail after 10 s.
 */
package com.dravalor.mobilejpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.function.Executable;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;

/**
 * Test support: starts the stand-in printer of stubs/ for this test JVM on a free loopback port,
 * writes test-jpos.xml for it and points the JavaPOS loader there, as an application would.
 */
final class StandIn {
	/**
	 * Holds out.bin, state.txt, jpos.xml, generated bitmaps and socat links.
	 */
	static final Path DIR;
	/**
	 * Appended to by the printer process with every byte it prints.
	 */
	static final Path OUT;
	/**
	 * Read by the printer process at each status request; it may not exist until state is first
	 * called.
	 */
	static final Path STATE;
	static final int PORT;

	static {
		try {
			DIR = Files.createTempDirectory("mobilejpos");
			OUT = Files.createFile(DIR.resolve("out.bin"));
			STATE = DIR.resolve("state.txt");
			// Binding port 0 lets the OS choose a free port, which is released again for the child
			// process to bind.
			try (ServerSocket free = new ServerSocket(0)) {
				PORT = free.getLocalPort();
			}
			String xml;
			// The template comes from the test classpath; if it is missing, in is null and the
			// resulting exception fails class initialisation.
			try (InputStream in = StandIn.class.getResourceAsStream("/test-jpos.xml")) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Path jposXml = DIR.resolve("jpos.xml");
			// Replaces the @PORT@ and @DIR@ placeholders so the entries point at this run's port
			// and directory.
			Files.write(jposXml, xml.replace("@PORT@", "" + PORT).replace("@DIR@", DIR.toString()).getBytes(StandardCharsets.UTF_8));
			// Same three properties an application sets, with the file pointed at the generated
			// jpos.xml.
			System.setProperty("jpos.loader.serviceManagerClass", "jpos.loader.simple.SimpleServiceManager");
			System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
			System.setProperty("jpos.config.populatorFile", jposXml.toString());

			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			// The script path is relative, so the tests must run from the project folder.
			Process printer = new ProcessBuilder(java, "stubs/PrinterStandIn.java", "" + PORT, OUT.toString(), STATE.toString())
					.redirectErrorStream(true).start();
			// Kills the child process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(printer::destroy));
			BufferedReader said = new BufferedReader(new InputStreamReader(printer.getInputStream()));
			// Blocks until the child prints its first line; null means it exited first.
			String first = said.readLine();
			if (first == null || !first.contains("listening"))
				throw new IllegalStateException("the stand-in printer did not start: " + first);
			// Keeps reading the child's output so it cannot block on a full pipe; a daemon thread
			// does not keep the JVM alive.
			Thread drain = new Thread(() -> said.lines().forEach(l -> {}));
			drain.setDaemon(true);
			drain.start();
		} catch (Exception e) {
			// Once initialisation fails, later uses of this class in the JVM fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private StandIn() {
	}

	/** Starts socat to bridge a pseudo-terminal at DIR/link to the stand-in, as the README does. */
	static Process socat(String link) throws Exception {
		Path path = DIR.resolve(link);
		Process socat = new ProcessBuilder("socat", "pty,link=" + path + ",raw,echo=0", "tcp:127.0.0.1:" + PORT)
				.redirectErrorStream(true).start();
		// Returns once socat has created the link, or fails after 10 s.
		await(() -> Files.exists(path), "socat's pseudo-terminal " + path);
		return socat;
	}

	/**
	 * Replaces the whole file, so keys not in lines return to closed or ok, and an empty string
	 * clears them all.
	 */
	static void state(String lines) throws Exception {
		Files.write(STATE, lines.getBytes(StandardCharsets.UTF_8));
	}

	static void clearRecorded() throws Exception {
		// Opening without append truncates the file to zero bytes.
		new FileOutputStream(OUT.toFile()).close();
	}

	static byte[] recorded() throws Exception {
		return Files.readAllBytes(OUT);
	}

	/** Waits until the stand-in has recorded the parts in this order; answers all it recorded. */
	static byte[] awaitRecorded(byte[]... parts) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		byte[] all;
		// fail throws, which ends the loop with the hex dump of what was recorded.
		while (!inOrder(all = recorded(), parts)) {
			if (System.currentTimeMillis() > end)
				fail("the printer did not get the expected bytes; it got " + hex(all));
			Thread.sleep(20);
		}
		return all;
	}

	/**
	 * Each part is searched from just past the end of the previous match; for all "abcab" and
	 * parts "ab", "ab" the matches are at 0 and then 3, so the result is true. No parts gives
	 * true.
	 */
	static boolean inOrder(byte[] all, byte[]... parts) {
		int from = 0;
		for (byte[] part : parts) {
			from = indexOf(all, part, from);
			if (from < 0)
				return false;
			from += part.length;
		}
		return true;
	}

	static int indexOf(byte[] all, byte[] part, int from) {
		// A part longer than what remains gives -1 without comparing, and an empty part matches at
		// from.
		outer: for (int i = from; i <= all.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (all[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Bytes of ints and chars (one byte each), strings (ISO-8859-1) and byte arrays, in order. */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof String)
				b.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
			else if (p instanceof byte[])
				b.writeBytes((byte[]) p);
			else
				b.write(p instanceof Character ? (Character) p : (Integer) p);
		return b.toByteArray();
	}

	static String hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (byte b : data)
			s.append(String.format("%02x ", b));
		return s.toString();
	}

	static void await(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void assertRefused(int errorCode, Executable call) {
		// Fails if the call returns normally or throws anything other than JposException.
		assertEquals(errorCode, assertThrows(JposException.class, call).getErrorCode());
	}

	/** A printer of the named entry, opened, claimed and enabled. */
	static POSPrinter printer(String logicalName) throws Exception {
		POSPrinter printer = new POSPrinter();
		printer.open(logicalName);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		// Fails the test at once if the enable did not take effect.
		assertTrue(printer.getDeviceEnabled());
		return printer;
	}

	/** Disables, releases and closes what is still open. */
	static void end(BaseJposControl... controls) throws Exception {
		// Disable, release, close in that order; null controls are skipped.
		for (BaseJposControl c : controls)
			try {
				if (c == null)
					continue;
				if (c.getDeviceEnabled())
					c.setDeviceEnabled(false);
				if (c.getClaimed())
					c.release();
				c.close();
			} catch (JposException e) {
				// JPOS_E_CLOSED from a control closed earlier is ignored; any other error is
				// rethrown and leaves the remaining controls open.
				if (e.getErrorCode() != JposConst.JPOS_E_CLOSED)
					throw e;
			}
	}
}
