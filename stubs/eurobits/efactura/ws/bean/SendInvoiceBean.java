/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado del envio de una factura con adjuntos */
package eurobits.efactura.ws.bean;

/** Resultado del envio de una factura con adjuntos */
public class SendInvoiceBean {

  private final String estadoImportacion;
  private final String codExterno;

  public SendInvoiceBean(String estadoImportacion, String codExterno) {
    this.estadoImportacion = estadoImportacion;
    this.codExterno = codExterno;
  }

  public String getEstadoImportacion() { return estadoImportacion; }
  public String getCodExterno() { return codExterno; }
}
