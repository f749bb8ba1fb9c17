/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: un adjunto de una factura */
package eurobits.efactura.ws.bean;

/** Un adjunto de una factura */
public class AttachmentFileBean {

  private final String nombre;
  private final String idAdjunto;

  public AttachmentFileBean(String nombre, String idAdjunto) {
    this.nombre = nombre;
    this.idAdjunto = idAdjunto;
  }

  public String getNombre() { return nombre; }
  public String getIdAdjunto() { return idAdjunto; }
}
