/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: lista de facturas devuelta por el servicio */
package eurobits.efactura.ws.bean;

/** Lista de facturas devuelta por el servicio */
public class InvoiceReceivedBeanSet {

  private final boolean error;
  private final String message;
  private final InvoiceReceivedBean[] invoiceReceivedBeans;

  public InvoiceReceivedBeanSet(boolean error, String message, InvoiceReceivedBean[] invoiceReceivedBeans) {
    this.error = error;
    this.message = message;
    this.invoiceReceivedBeans = invoiceReceivedBeans;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public InvoiceReceivedBean[] getInvoiceReceivedBeans() { return invoiceReceivedBeans; }
  public int getSize() { return invoiceReceivedBeans == null ? 0 : invoiceReceivedBeans.length; }
}
