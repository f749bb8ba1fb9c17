package conector.eurobits.efactura.desktop.controller;

/**
 * Error al conectar con el servicio eFactura (login, proxy o fichero de clave).
 */
public class LoginException extends Exception {

	/**
	 * @param mensaje descripcion del error
	 * @param critico true si la operacion no puede continuar (todas las llamadas lo son)
	 */
	public LoginException(String mensaje, boolean critico) {
		// Only the message is kept. The critico flag is not stored anywhere.
		super(mensaje);
	}
}
