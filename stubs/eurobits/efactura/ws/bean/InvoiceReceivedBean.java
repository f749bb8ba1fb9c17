/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: datos de una factura de una lista (recibidas o emitidas) */
package eurobits.efactura.ws.bean;

import java.util.Date;

/** Datos de una factura de una lista (recibidas o emitidas) */
public class InvoiceReceivedBean {

  private final String guid;
  private final String cifProveedor;
  private final String cifPagador;
  private final String nameInvoice;
  private final String codigoEstado;
  private final String literalEstado;
  private final Date fechaEmision;
  private final String documentType;

  public InvoiceReceivedBean(String guid, String cifProveedor, String cifPagador, String nameInvoice, String codigoEstado, String literalEstado, Date fechaEmision, String documentType) {
    this.guid = guid;
    this.cifProveedor = cifProveedor;
    this.cifPagador = cifPagador;
    this.nameInvoice = nameInvoice;
    this.codigoEstado = codigoEstado;
    this.literalEstado = literalEstado;
    this.fechaEmision = fechaEmision;
    this.documentType = documentType;
  }

  public String getGuid() { return guid; }
  public String getCifProveedor() { return cifProveedor; }
  public String getCifPagador() { return cifPagador; }
  public String getNameInvoice() { return nameInvoice; }
  public String getCodigoEstado() { return codigoEstado; }
  public String getLiteralEstado() { return literalEstado; }
  public Date getFechaEmision() { return fechaEmision; }
  public String getDocumentType() { return documentType; }
}
