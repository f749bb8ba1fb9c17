/*
 * Runs end-to-end checks of OperacionesWS against a file-based service rooted in a "servicio"
 * folder under user.home. setUp empties that folder, writes the options the tests rely on, and
 * registers both companies, leaving PAGADOR as the active one. Invoices are uploaded through the
 * web service client directly as EMISOR, so the active company is not changed. The tests then call
 * the receive or send operations and check, from the file system, which folders the files ended up
 * in.
 */
package conector.eurobits.efactura.desktop.test;

import conector.eurobits.efactura.desktop.controller.Constantes;
import conector.eurobits.efactura.desktop.controller.OperacionesWS;
import conector.eurobits.efactura.desktop.model.Settings;

import eurobits.efactura.ws.clients.erp.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * These tests call the real OperacionesWS singleton and share the global Settings object, so each
 * test sets every option it depends on before calling and leaves them changed for the next test.
 * The settings point at a new base folder under user.home (set by the build) and at the stubs/
 * service, where an issuer and a payer company are registered.
 */
public class OperacionesWSTest extends TestCase {

	/**
	 * These CIFs name the service folders and the key and password files; the text written for
	 * EMISOR is "llave-B11111111" and "clave-B11111111".
	 */
	static final String EMISOR = "B11111111";
	static final String PAGADOR = "B22222222";

	/**
	 * user.home is read on every call, so all the paths below follow the property as it stands at
	 * that moment.
	 */
	static File home() {
		return new File(System.getProperty("user.home"));
	}

	/** Borra la carpeta de usuario de las pruebas; la configuracion de log vuelve a la de serie. */
	static void vaciarHome() {
		borrar(home());
		Settings.getSettings().setLogFolder(null);
	}

	static File servicio() {
		return new File(home(), "servicio");
	}

	/**
	 * Deletes depth-first, because File.delete fails on a folder that still has entries. listFiles
	 * returns null for a plain file or a missing path, so the loop is skipped and only the delete
	 * is tried, and a failed delete is ignored.
	 */
	static void borrar(File f) {
		File[] hijos = f.listFiles();
		for (int i = 0; hijos != null && i < hijos.length; i++) {
			borrar(hijos[i]);
		}
		f.delete();
	}

	/**
	 * mkdirs creates missing parents, such as the Att-F-010 folder, and an existing file is
	 * overwritten.
	 */
	static void escribir(File f, String texto) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(texto.getBytes("UTF-8"));
		out.close();
	}

	/** Da de alta la empresa en el servicio y deja su llave donde la lee el conector. */
	static void usarEmpresa(String cif) throws IOException {
		// Writes the service side first, then points Settings at the company and writes the same
		// key text into the connector's key file, so the credentials match. getKeyFile is read
		// after setCIF has run.
		escribir(new File(new File(servicio(), cif), "llave.txt"), "llave-" + cif);
		escribir(new File(new File(servicio(), cif), "password.txt"), "clave-" + cif);
		Settings.getSettings().setCIF(cif);
		Settings.getSettings().setPassword("clave-" + cif);
		escribir(Settings.getSettings().getKeyFile(), "llave-" + cif);
	}

	/**
	 * For example, factura("F-001", PAGADOR) gives an Invoice with ID F-001, today's IssueDate,
	 * supplier B11111111 and customer B22222222.
	 */
	static String factura(String numero, String cliente) {
		return new StringBuffer()
			.append("<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\"")
			.append(" xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\"")
			.append(" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">")
			.append("<cbc:ID>").append(numero).append("</cbc:ID>")
			.append("<cbc:IssueDate>").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("</cbc:IssueDate>")
			.append("<cac:AccountingSupplierParty><cac:Party><cac:PartyIdentification><cbc:ID>").append(EMISOR)
			.append("</cbc:ID></cac:PartyIdentification></cac:Party></cac:AccountingSupplierParty>")
			.append("<cac:AccountingCustomerParty><cac:Party><cac:PartyIdentification><cbc:ID>").append(cliente)
			.append("</cbc:ID></cac:PartyIdentification></cac:Party></cac:AccountingCustomerParty>")
			.append("</Invoice>").toString();
	}

	/** El emisor sube una factura al servicio para el pagador. */
	static void emitirFactura(String numero) throws Exception {
		File f = new File(home(), numero + ".xml");
		escribir(f, factura(numero, PAGADOR));
		Client client = new Client();
		// Logs in with EMISOR's credentials whatever CIF Settings holds, so tests can upload as
		// issuer while still acting as payer.
		client.login(Settings.getSettings().getUrl(), "llave-" + EMISOR, "clave-" + EMISOR);
		client.sendInvoices("380", "UBL10", new Integer(102), Boolean.FALSE, Boolean.FALSE, null,
				new DataHandler(new FileDataSource(f)));
		client.logout();
	}

	static String[] ficheros(String carpeta) {
		String[] lista = new File(carpeta).list();
		// A folder that was never created counts as empty, so assertEquals(0, ...) holds for it.
		return lista == null ? new String[0] : lista;
	}

	static boolean hayFichero(String carpeta, String extension) {
		String[] lista = ficheros(carpeta);
		for (int i = 0; i < lista.length; i++) {
			if (lista[i].endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/** Descriptores de este proceso abiertos sobre el fichero (Linux, /proc/self/fd). */
	static int abiertos(File f) throws IOException {
		// Each entry in /proc/self/fd links to an open file, and the canonical path resolves that
		// link. Where the folder is missing, listFiles returns null and the count is 0.
		File[] fds = new File("/proc/self/fd").listFiles();
		int n = 0;
		for (int i = 0; fds != null && i < fds.length; i++) {
			if (f.getCanonicalPath().equals(fds[i].getCanonicalPath())) {
				n++;
			}
		}
		return n;
	}

	protected void setUp() throws Exception {
		super.setUp();
		vaciarHome();
		// The options are saved and reloaded before the companies are registered, so they are
		// written to the config file and read back at the start of every test.
		Settings s = Settings.getSettings();
		s.setUrl(servicio().toURI().toString());
		s.setTipoFacturaRecibir("UBL10");
		s.setAutoPDFEnvio(false);
		s.setAutoFirmadaEnvio(false);
		// The last status query date starts at the current time.
		s.setFechaUltimaConsulta(new Date());
		s.save();
		s.load();
		usarEmpresa(EMISOR);
		usarEmpresa(PAGADOR);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRecibirFacturasUBL10() throws Exception {
		emitirFactura("F-001");
		Settings.getSettings().setTipoFacturaEnviar("UBL10");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		// Sin carpeta de estados pendientes no hay estados que enviar.
		borrar(new File(Settings.getSettings().getStatusPendingReceived()));
		// Runs as PAGADOR, the company set last in setUp, so it receives the invoice EMISOR has
		// just uploaded.
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
		// The received file is named after the invoice number: F-001 becomes F-001.xml.
		Assert.assertTrue(new File(Settings.getSettings().getPendingReceived(), "F-001.xml").exists());
	}

	/** With the PDF flag on, the invoice is also downloaded as PDF. */
	public void testRecibirFacturasUBL10PDF() throws Exception {
		emitirFactura("F-002");
		Settings.getSettings().setTipoFacturaEnviar("UBL10EU");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(true);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
		// The PDF's name is not known here, so any .pdf file in the folder is accepted.
		Assert.assertTrue(hayFichero(Settings.getSettings().getPDFReceived(), ".pdf"));
	}

	/** With the signed flag on, the signed copy (.p7b) is also downloaded. */
	public void testRecibirFacturasUBL10Signed() throws Exception {
		emitirFactura("F-003");
		Settings.getSettings().setTipoFacturaEnviar("UBL10EU");
		Settings.getSettings().setAutoFirmadaRecibir(true);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
		Assert.assertTrue(hayFichero(Settings.getSettings().getSignedReceived(), ".p7b"));
	}
	
	public void testRecibirFacturasDateDate() throws Exception {
		emitirFactura("F-004");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Date hoy = new Date();
		// The window runs from 86400000 ms (one day) before now to one day after, so an invoice
		// issued today falls inside it.
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_PLANIFICADOR,
				new Date(hoy.getTime() - 86400000L), new Date(hoy.getTime() + 86400000L),
				Constantes.FACTURA_EMITIDA_COMO_PAGARDOR, false, true));
		// Invoices fetched this way land in Recovery, and Pending must stay empty.
		Assert.assertTrue(new File(Settings.getSettings().getRecoveryReceived(), "F-004.xml").exists());
		Assert.assertEquals(0, ficheros(Settings.getSettings().getPendingReceived()).length);
	}

	public void testRecibirFacturasId() throws Exception {
		emitirFactura("F-005");
		// Switches to the issuer, so the copy fetched by id goes to the Sent recovery folder.
		usarEmpresa(EMISOR);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturasId(Constantes.MODO_PLANIFICADOR,
				"F-005", Constantes.FACTURA_EMITIDA_COMO_EMISOR));
		Assert.assertTrue(new File(Settings.getSettings().getRecoverySent(), "F-005.xml").exists());
	}

	public void testEnviarFacturas() throws Exception {
		usarEmpresa(EMISOR);
		// Three pending entries: an .xml invoice, its Att- folder with an attachment, and an
		// invoice file with no extension.
		escribir(new File(Settings.getSettings().getPendingSent(), "F-010.xml"), factura("F-010", PAGADOR));
		escribir(new File(Settings.getSettings().getPendingSent(), "Att-F-010/anexo.txt"), "anexo");
		escribir(new File(Settings.getSettings().getPendingSent(), "F-011"), factura("F-011", PAGADOR));
		Assert.assertTrue(OperacionesWS.getInstance().enviarFacturas(Constantes.MODO_PLANIFICADOR));
		// Every entry must have left Pending, the Att- folder included.
		Assert.assertEquals(0, ficheros(Settings.getSettings().getPendingSent()).length);
		Assert.assertTrue(new File(Settings.getSettings().getProcessedSent(), "F-011").exists());
		Assert.assertTrue(new File(Settings.getSettings().getProcessedSent(), "F-010.xml").exists());
		Assert.assertTrue(new File(Settings.getSettings().getProcessedSent(), "Att-F-010/anexo.txt").exists());

		// The same attachments must then reach the payer's Received Pending folder next to the
		// invoice.
		usarEmpresa(PAGADOR);
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_PLANIFICADOR));
		Assert.assertTrue(new File(Settings.getSettings().getPendingReceived(), "F-010.xml").exists());
		Assert.assertTrue(new File(Settings.getSettings().getPendingReceived(), "Att-F-010/anexo.txt").exists());
	}

	/** The scheduler sends the invoice and leaves its Att- folder alone. */
	public void testEnviarFacturasPlanificador() throws Exception {
		usarEmpresa(EMISOR);
		escribir(new File(Settings.getSettings().getPendingSent(), "F-012.xml"), factura("F-012", PAGADOR));
		escribir(new File(Settings.getSettings().getPendingSent(), "Att-F-012/anexo.txt"), "anexo");
		Assert.assertTrue(OperacionesWS.getInstance().enviarFacturasPlanificador(Constantes.MODO_PLANIFICADOR));
		// Only the invoice is checked; the Att-F-012 folder is not asserted either way.
		Assert.assertTrue(new File(Settings.getSettings().getProcessedSent(), "F-012.xml").exists());
	}

	/** An invoice the service can't read is not sent and stays pending. */
	public void testEnviarFacturaIlegible() throws Exception {
		usarEmpresa(EMISOR);
		escribir(new File(Settings.getSettings().getPendingSent(), "rota.xml"), "esto no es una factura");
		// The send reports failure, and the unreadable file is left where it was.
		Assert.assertFalse(OperacionesWS.getInstance().enviarFacturas(Constantes.MODO_PLANIFICADOR));
		Assert.assertTrue(new File(Settings.getSettings().getPendingSent(), "rota.xml").exists());
	}

	public void testLoginRechazado() throws Exception {
		// First failure: the password no longer matches the active company.
		Settings.getSettings().setPassword("otra");
		Assert.assertFalse(OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_PLANIFICADOR));

		usarEmpresa(PAGADOR);
		// Second failure: usarEmpresa restores the right password, but the key file is then
		// emptied.
		escribir(Settings.getSettings().getKeyFile(), "");
		Assert.assertFalse(OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_PLANIFICADOR));
	}

	/**
	 * The payer's status file is pushed from Received/Status/Pending; the issuer then gets the
	 * change written into Sent/Status/Pending, and the query date in config.xml moves forward.
	 */
	public void testEstados() throws Exception {
		emitirFactura("F-020");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		String estado = new StringBuffer()
			.append("<ApplicationResponse xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\"")
			.append(" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">")
			.append("<cac:SenderParty><cac:PartyIdentification><cbc:ID>").append(PAGADOR)
			.append("</cbc:ID></cac:PartyIdentification></cac:SenderParty>")
			.append("<cac:DocumentResponse><cac:Response><cbc:ResponseCode>20</cbc:ResponseCode></cac:Response>")
			.append("<cac:DocumentReference><cbc:ID>F-020</cbc:ID></cac:DocumentReference></cac:DocumentResponse>")
			.append("</ApplicationResponse>").toString();
		// As PAGADOR, a status file is placed in Received Status Pending before receiving, and it
		// must move to Status Processed.
		escribir(new File(Settings.getSettings().getStatusPendingReceived(), "F-020-estado.xml"), estado);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_PLANIFICADOR));
		Assert.assertTrue(new File(Settings.getSettings().getStatusProcessedReceived(), "F-020-estado.xml").exists());

		usarEmpresa(EMISOR);
		// Setting the query date five days back and saving it gives the issuer's next run a window
		// that includes the status change just pushed.
		Settings.getSettings().setFechaUltimaConsulta(new Date(System.currentTimeMillis() - 5 * 86400000L));
		Settings.getSettings().save();
		Assert.assertTrue(OperacionesWS.getInstance().enviarFacturas(Constantes.MODO_PLANIFICADOR));
		String[] estados = ficheros(Settings.getSettings().getStatusPendingSent());
		Assert.assertEquals(1, estados.length);
		// A count of 0 shows no descriptor is left open on the written status file or on
		// config.xml once the send returns.
		Assert.assertEquals(0, abiertos(new File(Settings.getSettings().getStatusPendingSent(), estados[0])));
		Assert.assertEquals(0, abiertos(Settings.getSettings().getConfigFile()));
		Document doc = new SAXReader().read(new File(Settings.getSettings().getStatusPendingSent(), estados[0]));
		Assert.assertEquals("20", doc.selectSingleNode("//cbc:ResponseCode").getText());
		String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Settings is saved again before config.xml is read, so the file holds the in-memory query
		// date, which must now be today.
		Settings.getSettings().save();
		doc = new SAXReader().read(Settings.getSettings().getConfigFile());
		Assert.assertEquals(hoy, doc.selectSingleNode("//ultimaFechaConsultaCambioEstados").getText());
	}

}
