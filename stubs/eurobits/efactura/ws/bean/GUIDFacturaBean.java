/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: GUID definitivo de una factura enviada */
package eurobits.efactura.ws.bean;

/** GUID definitivo de una factura enviada */
public class GUIDFacturaBean {

  private final String guid;

  public GUIDFacturaBean(String guid) {
    this.guid = guid;
  }

  public String getGUID() { return guid; }
}
