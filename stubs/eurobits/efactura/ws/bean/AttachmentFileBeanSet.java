/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: lista de adjuntos de una factura */
package eurobits.efactura.ws.bean;

/** Lista de adjuntos de una factura */
public class AttachmentFileBeanSet {

  private final AttachmentFileBean[] attachmentFileBeans;

  public AttachmentFileBeanSet(AttachmentFileBean[] attachmentFileBeans) {
    this.attachmentFileBeans = attachmentFileBeans;
  }

  public AttachmentFileBean[] getAttachmentFileBeans() { return attachmentFileBeans; }
  public int getSize() { return attachmentFileBeans == null ? 0 : attachmentFileBeans.length; }
}
