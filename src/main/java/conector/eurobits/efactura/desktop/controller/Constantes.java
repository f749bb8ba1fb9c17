package conector.eurobits.efactura.desktop.controller;

/**
 * Constantes compartidas por las operaciones del conector.
 */
public final class Constantes {

	/** Modo de ejecucion con interfaz grafica: los mensajes se muestran en ventanas. */
	public static final String MODO_GRAFICO = "GRAFICO";

	/** Modo de ejecucion del planificador: los mensajes solo van al log. */
	public static final String MODO_PLANIFICADOR = "PLANIFICADOR";

	/** Rol de la empresa como emisora de la factura. */
	public static final int FACTURA_EMITIDA_COMO_EMISOR = 1;

	/** Rol de la empresa como pagadora (receptora) de la factura. */
	public static final int FACTURA_EMITIDA_COMO_PAGARDOR = 2;

	/** Las facturas descargadas se guardan en las carpetas de recibidas. */
	public static final String GUARDAR_FACTURA_RECIBIDA = "RECIBIDA";

	/** Las facturas descargadas se guardan en las carpetas de enviadas. */
	public static final String GUARDAR_FACTURA_EMITIDA = "EMITIDA";

	/**
	 * The class only holds constants, and the private constructor keeps it from being
	 * instantiated.
	 */
	private Constantes() {
	}
}
