package conector.eurobits.efactura.desktop.test;

import conector.eurobits.efactura.desktop.model.UpdateSettings;

import java.io.File;

import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * An older config.xml (data/in, data/out, no version, no status folders) brought to the current
 * layout.
 */
public class UpdateSettingsTest extends TestCase {

	public void testActualizarVersionAntigua() throws Exception {
		File base = new File(OperacionesWSTest.home(), "SistemaeFactura");
		// Starts from an empty base folder with the old layout: DataExchange/In and Out.
		OperacionesWSTest.borrar(base);
		String in = new File(base, "DataExchange" + File.separator + "In").getAbsolutePath();
		new File(in, "Invoices").mkdirs();
		File config = new File(base, "Config" + File.separator + "config.xml");
		String out = new File(base, "DataExchange" + File.separator + "Out").getAbsolutePath();
		String[] carpetas = { "invoices", "pending", "pdf", "signed", "processed" };
		// Builds a config with no version and no status folders. Each path ends in its name, for
		// example .../In/pending.
		StringBuffer xml = new StringBuffer().append("<config><folders><data><in>");
		for (int i = 0; i < carpetas.length; i++) {
			xml.append("<").append(carpetas[i]).append("-folder>").append(in).append(File.separator)
				.append(carpetas[i]).append("</").append(carpetas[i]).append("-folder>");
		}
		xml.append("</in><out>");
		for (int i = 0; i < carpetas.length; i++) {
			xml.append("<").append(carpetas[i]).append("-folder>").append(out).append(File.separator)
				.append(carpetas[i]).append("</").append(carpetas[i]).append("-folder>");
		}
		String antigua = xml.append("</out></data></folders></config>").toString();
		OperacionesWSTest.escribir(config, antigua);

		UpdateSettings.updateToLastVersion(config);

		Document doc = new SAXReader().read(config);
		String received = new File(base, "DataExchange" + File.separator + "Received").getAbsolutePath();
		// The In paths are rewritten to the same names under DataExchange/Received.
		assertEquals(received + File.separator + "pending",
				doc.selectSingleNode("//data/received/pending-folder").getText());
		assertTrue(doc.selectSingleNode("//data/sent/processed-folder").getText().endsWith("Sent" + File.separator + "processed"));
		assertNotNull(doc.selectSingleNode("//data/received/recovery-folder"));
		assertNotNull(doc.selectSingleNode("//data/sent/status-pending-folder"));
		assertNotNull(doc.selectSingleNode("//data/received/status-processed-folder"));
		// The update also stamps version 1.0.9 and adds the status and recovery folders and the
		// query date.
		assertEquals("1.0.9", doc.selectSingleNode("//config/version").getText());
		assertNotNull(doc.selectSingleNode("//persistencia/parametros/ultimaFechaConsultaCambioEstados"));
		assertTrue(new File(received, "Invoices").isDirectory());
		// The In folder is moved to Received together with its contents.
		assertFalse(new File(in).exists());

		// With a Received folder already there, In can't be moved and the paths keep pointing at it.
		OperacionesWSTest.borrar(base);
		new File(in, "Invoices").mkdirs();
		// A Received folder that is not empty blocks the move.
		OperacionesWSTest.escribir(new File(received, "otro.txt"), "otro");
		OperacionesWSTest.escribir(config, antigua);
		UpdateSettings.updateToLastVersion(config);
		assertEquals(in + File.separator + "pending",
				new SAXReader().read(config).selectSingleNode("//data/received/pending-folder").getText());
		// In and its contents are kept where they were.
		assertTrue(new File(in, "Invoices").isDirectory());
	}
}
