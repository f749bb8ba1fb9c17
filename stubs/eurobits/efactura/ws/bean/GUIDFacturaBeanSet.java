/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: lista de GUID definitivos */
package eurobits.efactura.ws.bean;

/** Lista de GUID definitivos */
public class GUIDFacturaBeanSet {

  private final boolean error;
  private final String message;
  private final GUIDFacturaBean[] guidFacturaBeans;

  public GUIDFacturaBeanSet(boolean error, String message, GUIDFacturaBean[] guidFacturaBeans) {
    this.error = error;
    this.message = message;
    this.guidFacturaBeans = guidFacturaBeans;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public GUIDFacturaBean[] getGUIDFacturaBeans() { return guidFacturaBeans; }
  public int getSize() { return guidFacturaBeans == null ? 0 : guidFacturaBeans.length; }
}
