/*
 * Stand-in for the mobile receipt printer (a device, not rebuilt here): a loopback TCP printer.
 * It appends every byte it is sent to <out-file>, except the real-time status requests
 * DLE EOT n, which it answers with one byte read off <state-file> at each request
 * (lines cover=open|closed, paper=ok|near|empty, drawer=open|closed; a missing file or key
 * means closed / ok). Serial, USB and parallel devices are pseudo-terminals that socat bridges
 * to it: socat pty,link=<path>,raw,echo=0 tcp:127.0.0.1:<port>
 *
 * Run: java stubs/PrinterStandIn.java <port> <out-file> <state-file>
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PrinterStandIn {
	private static final int DLE = 0x10, EOT = 0x04;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		FileOutputStream out = new FileOutputStream(args[1], true);
		Path state = Paths.get(args[2]);
		System.out.println("printer stand-in listening on 127.0.0.1:" + args[0]);
		while (true) {
			Socket connection = server.accept();
			new Thread(() -> serve(connection, out, state)).start();
		}
	}

	private static void serve(Socket connection, FileOutputStream out, Path state) {
		try (Socket s = connection) {
			InputStream in = s.getInputStream();
			OutputStream answers = s.getOutputStream();
			byte[] chunk = new byte[8192];
			int held = 0; // how much of DLE EOT has been seen
			for (int n; (n = in.read(chunk)) > 0;) {
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				for (int i = 0; i < n; i++) {
					int b = chunk[i] & 0xFF;
					if (held == 2 && b >= 1 && b <= 4) {
						answers.write(answer(b, state));
						held = 0;
						continue;
					}
					if (held == 1 && b == EOT) {
						held = 2;
						continue;
					}
					if (held > 0) // not a request after all: it was printed data
						printed.write(DLE);
					if (held == 2)
						printed.write(EOT);
					held = b == DLE ? 1 : 0;
					if (held == 0)
						printed.write(b);
				}
				answers.flush();
				synchronized (out) {
					out.write(printed.toByteArray());
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	private static int answer(int n, Path state) throws IOException {
		Properties p = new Properties();
		if (Files.exists(state))
			try (InputStream in = Files.newInputStream(state)) {
				p.load(in);
			}
		int status = 0x12;
		if (n == 1 && "open".equals(p.getProperty("drawer")))
			status |= 0x04;
		if (n == 2 && "open".equals(p.getProperty("cover")))
			status |= 0x04;
		if (n == 4 && "empty".equals(p.getProperty("paper")))
			status |= 0x60;
		if (n == 4 && "near".equals(p.getProperty("paper")))
			status |= 0x0C;
		return status;
	}
}
