/* Stand-in (stubs/) for the eFactura web service client library, which can't be had here: resultado de una descarga (zip de facturas o adjunto) */
package eurobits.efactura.ws.bean;

import javax.activation.DataHandler;

/** Resultado de una descarga (zip de facturas o adjunto) */
public class DataHandlerBean {

  private final boolean error;
  private final String message;
  private final DataHandler dataHandler;

  public DataHandlerBean(boolean error, String message, DataHandler dataHandler) {
    this.error = error;
    this.message = message;
    this.dataHandler = dataHandler;
  }

  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public DataHandler getDataHandler() { return dataHandler; }
}
