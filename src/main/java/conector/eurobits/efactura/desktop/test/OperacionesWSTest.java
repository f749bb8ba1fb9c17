package conector.eurobits.efactura.desktop.test;

import conector.eurobits.efactura.desktop.controller.Constantes;
import conector.eurobits.efactura.desktop.controller.OperacionesWS;
import conector.eurobits.efactura.desktop.model.Settings;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * These tests call the real OperacionesWS singleton and share the global Settings object, so each
 * test sets every option it depends on before calling and leaves them changed for the next test.
 */
public class OperacionesWSTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
		
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRecibirFacturasUBL10() {
		Settings.getSettings().setTipoFacturaEnviar("UBL10");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		// Passes only when recibirFacturas returns true in MODO_PLANIFICADOR; the result depends
		// on the environment the shared settings point to.
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
	}
	public void testRecibirFacturasCCIAEAT() {
		Settings.getSettings().setTipoFacturaEnviar("CCIAEAT");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
	}
	public void testRecibirFacturasUBL10EU() {
		Settings.getSettings().setTipoFacturaEnviar("UBL10EU");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
	}
	/**
	 * Runs with the same settings as testRecibirFacturasUBL10EU, with both auto flags false, so it
	 * exercises nothing beyond that test.
	 */
	public void testRecibirFacturasUBL10PDF() {
		Settings.getSettings().setTipoFacturaEnviar("UBL10EU");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
	}
	/**
	 * Runs with the same settings as testRecibirFacturasUBL10EU; the signed flag stays false.
	 */
	public void testRecibirFacturasUBL10Signed() {
		Settings.getSettings().setTipoFacturaEnviar("UBL10EU");
		Settings.getSettings().setAutoFirmadaRecibir(false);
		Settings.getSettings().setAutoPDFRecibir(false);
		Assert.assertTrue(OperacionesWS.getInstance().recibirFacturas(
				Constantes.MODO_PLANIFICADOR));
	}
	
	public void testRecibirFacturasDateDate() {

	}

	public void testEnviarFacturas() {
		
	}

}
