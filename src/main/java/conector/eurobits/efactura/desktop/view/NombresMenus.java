package conector.eurobits.efactura.desktop.view;

/**
 * Nombres compartidos por el menu, los eventos y la configuracion.
 */
public interface NombresMenus {

	/** Formatos de factura que se pueden enviar y recibir. */
	String[] TIPOS_FACTURA = { "UBL10", "UBL10EU", "CCIAEAT" };
}
