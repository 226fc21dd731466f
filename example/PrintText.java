/*
 * The application's part, and no more: prints the text given on the command line on the
 * jpos.xml entry "POSPrinter", then cuts the paper.
 * Run from the project folder: java -cp "target/classes:target/lib/*" example/PrintText.java "Hello"
 */
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class PrintText {
	public static void main(String[] args) throws Exception {
		System.setProperty("jpos.loader.serviceManagerClass", "jpos.loader.simple.SimpleServiceManager");
		System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
		System.setProperty("jpos.config.populatorFile", "jpos.xml");

		POSPrinter printer = new POSPrinter();
		printer.open("POSPrinter");
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, String.join(" ", args) + "\n");
		printer.cutPaper(100);
		printer.setDeviceEnabled(false);
		printer.release();
		printer.close();
	}
}
