package conector.eurobits.efactura.desktop.test;

import conector.eurobits.efactura.desktop.model.Planificador;
import conector.eurobits.efactura.desktop.model.Settings;

import java.io.File;
import java.text.SimpleDateFormat;

import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Settings saved and read again, and the scheduler's start on a new and on a configured home.
 */
public class SettingsTest extends TestCase {

	/**
	 * Reads config.xml from disk, not Settings in memory. A missing node throws
	 * NullPointerException.
	 */
	private String leer(String xpath) throws DocumentException {
		Document doc = new SAXReader().read(Settings.getSettings().getConfigFile());
		return doc.selectSingleNode(xpath).getText();
	}

	protected void setUp() throws Exception {
		super.setUp();
		// Each test starts from an emptied home and the default log configuration.
		OperacionesWSTest.vaciarHome();
	}

	/** An interval in days and the status query date survive a save and two loads. */
	public void testGuardarYLeer() throws Exception {
		Settings s = Settings.getSettings();
		// "Días" has an accented character, so it must survive the file's encoding on every round
		// trip.
		s.setMagnitudPlanificadorEnvio("Días");
		s.setTiempoPlanificadorEnvio(2);
		s.setMagnitudPlanificadorRecepcion("Días");
		s.setFechaUltimaConsulta(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-15"));
		s.save();
		// Two extra load and save rounds expose a value that changes a little on each round trip.
		for (int i = 0; i < 2; i++) {
			s.load();
			s.save();
		}
		assertEquals("Días", s.getMagnitudPlanificadorEnvio());
		assertEquals("Días", s.getMagnitudPlanificadorRecepcion());
		// Neither configuration file may be left open (checked only on Linux).
		assertEquals(0, OperacionesWSTest.abiertos(s.getConfigFile()));
		assertEquals(0, OperacionesWSTest.abiertos(s.getApplicationInitConfigFile()));
		assertEquals(2, s.getTiempoPlanificadorEnvio());
		// 2 days × 1440 minutes = 2880.
		assertEquals(2880, s.getTiempoEnvioEnMinutos());
		assertEquals("2026-03-15", new SimpleDateFormat("yyyy-MM-dd").format(s.getFechaUltimaConsulta()));
		assertEquals("2026-03-15", leer("//ultimaFechaConsultaCambioEstados"));
	}

	/** A non-numeric interval in config.xml is refused by load. */
	public void testIntervaloNoNumerico() throws Exception {
		Settings.getSettings().save();
		File config = Settings.getSettings().getConfigFile();
		Document doc = new SAXReader().read(config);
		// Load must reject this with a DocumentException carrying exactly this message.
		doc.selectSingleNode("//tiempo-recibir").setText("abc");
		OperacionesWSTest.escribir(config, doc.asXML());
		try {
			Settings.getSettings().load();
			fail("Intervalo no numerico aceptado");
		} catch (DocumentException e) {
			assertEquals("Error en los datos del planificador", e.getMessage());
		}
	}

	/** A first -planner start creates the configuration; a later one keeps what it says. */
	public void testArranquePlanificador() throws Exception {
		// A first start on an empty home creates config.xml and the data folders.
		Planificador.initSettings();
		File config = Settings.getSettings().getConfigFile();
		assertTrue(config.exists());
		assertTrue(new File(Settings.getSettings().getPendingSent()).isDirectory());

		Document doc = new SAXReader().read(config);
		doc.selectSingleNode("//cif").setText("B33333333");
		doc.selectSingleNode("//url").setText("file:/srv/efactura");
		OperacionesWSTest.escribir(config, doc.asXML());
		// Clears the CIF in memory, so the assertion proves the second start read it from the
		// file.
		Settings.getSettings().setCIF("");
		Planificador.initSettings();
		assertEquals("B33333333", Settings.getSettings().getCIF());
		// The URL written to the file is kept and not replaced by a default.
		assertEquals("file:/srv/efactura", leer("//url"));
	}
}
