/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado del envio de una factura */
package eurobits.efactura.ws.bean;

/** Resultado del envio de una factura */
public class SendFileBean {

  private final String estadoImportacion;
  private final String guidBorrador;

  public SendFileBean(String estadoImportacion, String guidBorrador) {
    this.estadoImportacion = estadoImportacion;
    this.guidBorrador = guidBorrador;
  }

  public String getEstadoImportacion() { return estadoImportacion; }
  public String getGuidBorrador() { return guidBorrador; }
}
