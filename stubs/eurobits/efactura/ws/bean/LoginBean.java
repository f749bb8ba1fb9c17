/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado del login (error, mensaje y llave que el conector guarda para el siguiente login) */
package eurobits.efactura.ws.bean;

/** Resultado del login (error, mensaje y llave que el conector guarda para el siguiente login) */
public class LoginBean {

  private final boolean error;
  private final String message;
  private final String llaveCifrada;

  public LoginBean(boolean error, String message, String llaveCifrada) {
    this.error = error;
    this.message = message;
    this.llaveCifrada = llaveCifrada;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public String getLlaveCifrada() { return llaveCifrada; }
}
