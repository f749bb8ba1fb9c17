/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado del cambio de estado de una factura */
package eurobits.efactura.ws.bean;

/** Resultado del cambio de estado de una factura */
public class InvoiceStatusDataBean {

  private final boolean error;
  private final String message;

  public InvoiceStatusDataBean(boolean error, String message) {
    this.error = error;
    this.message = message;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
}
