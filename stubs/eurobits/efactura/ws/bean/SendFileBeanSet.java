/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado de un envio de facturas */
package eurobits.efactura.ws.bean;

/** Resultado de un envio de facturas */
public class SendFileBeanSet {

  private final boolean error;
  private final String message;
  private final SendFileBean[] elementos;

  public SendFileBeanSet(boolean error, String message, SendFileBean[] elementos) {
    this.error = error;
    this.message = message;
    this.elementos = elementos;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public int getSize() { return elementos == null ? 0 : elementos.length; }

  /** Elemento i, o null si esta fuera de rango */
  public SendFileBean getElement(int i) { return (elementos != null && i >= 0 && i < elementos.length) ? elementos[i] : null; }
}
