/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado de un envio de factura con adjuntos */
package eurobits.efactura.ws.bean;

/** Resultado de un envio de factura con adjuntos */
public class SendInvoicesWithAttachmentsBean {

  private final boolean error;
  private final String message;
  private final SendInvoiceBean sendInvoiceBean;

  public SendInvoicesWithAttachmentsBean(boolean error, String message, SendInvoiceBean sendInvoiceBean) {
    this.error = error;
    this.message = message;
    this.sendInvoiceBean = sendInvoiceBean;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public SendInvoiceBean getSendInvoiceBean() { return sendInvoiceBean; }
}
