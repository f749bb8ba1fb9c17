/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado de un cambio de estados (un elemento por identificador) */
package eurobits.efactura.ws.bean;

/** Resultado de un cambio de estados (un elemento por identificador) */
public class InvoiceStatusDataBeanSet {

  private final boolean error;
  private final String message;
  private final InvoiceStatusDataBean[] elementos;

  public InvoiceStatusDataBeanSet(boolean error, String message, InvoiceStatusDataBean[] elementos) {
    this.error = error;
    this.message = message;
    this.elementos = elementos;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }

  /** Elemento i, o null si esta fuera de rango */
  public InvoiceStatusDataBean getElement(int i) { return (elementos != null && i >= 0 && i < elementos.length) ? elementos[i] : null; }
}
