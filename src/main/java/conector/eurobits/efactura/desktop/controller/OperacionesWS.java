package conector.eurobits.efactura.desktop.controller;

import conector.eurobits.efactura.desktop.model.Settings;
import conector.eurobits.efactura.desktop.view.MainScreen;
import conector.eurobits.efactura.desktop.view.MenuBar;
import conector.eurobits.efactura.desktop.view.NombresMenus;
import conector.eurobits.efactura.desktop.view.VentanaInformacion;

import eurobits.efactura.ws.bean.AttachmentFileBeanSet;
import eurobits.efactura.ws.bean.DataHandlerBean;
import eurobits.efactura.ws.bean.GUIDFacturaBeanSet;
import eurobits.efactura.ws.bean.InvoiceReceivedBean;
import eurobits.efactura.ws.bean.InvoiceReceivedBeanSet;
import eurobits.efactura.ws.bean.InvoiceStatusDataBeanSet;
import eurobits.efactura.ws.bean.LoginBean;
import eurobits.efactura.ws.bean.SendFileBeanSet;
import eurobits.efactura.ws.bean.SendInvoicesWithAttachmentsBean;
import eurobits.efactura.ws.clients.erp.Client;

import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Operaciones de envio y recepcion de facturas contra el servicio web de eFactura
 */
public final class OperacionesWS extends Thread implements NombresMenus {

  /** Logger */
  private static final Logger logger = Logger.getLogger(MenuBar.class); //$NON-NLS-1$
  /**
   * Separate loggers for the receive flow and the send flow, looked up by name, so each can be
   * routed to its own appender.
   */
  private static final Logger loggerInput = Logger.getLogger("Input");
  private static final Logger loggerOutput = Logger.getLogger("Output");

  private static final int NUMERO_HORAS = 20 * 24 * 365 * 10;

  private static final String FICHERO_CONSULTA_ESTADOS = "conector/eurobits/efactura/desktop/view/resources/Fichero_Base_Consulta_Estado.xml"; //$NON-NLS-1$

  /**
   * Single shared instance, created lazily by getInstance and held for the life of the class.
   */
  private static OperacionesWS operaciones = null;

  private OperacionesWS() {
    // Dejar vacio, patron singleton
  }

  /**
   * Si ya existe la instancia la devuelve, en caso contrario la crea y la devuelve.
   * 
   * @return Devuelve la instancia de OperacionesWS
   */
  public static synchronized OperacionesWS getInstance() {
    // The null check and the creation both run under the class lock that getInstance holds, so two
    // threads calling at once still get the same object.
    if (operaciones == null) {
      operaciones = new OperacionesWS();
    }

    return operaciones;

  }
  
  /**
   * Dialogs are shown only in graphic mode. In any other mode, such as the scheduler, the message
   * is dropped here, so callers must log anything that has to be kept.
   */
  private void visualizaError(String modoDeEjecucion,String titulo, String error){
    if(modoDeEjecucion.equals(Constantes.MODO_GRAFICO))
      new VentanaInformacion(titulo, error);
    
  }
  /**
   * Same as the overload above, but passes a delay value through to VentanaInformacion. The
   * receive and send paths pass 0.
   */
  private void visualizaError(String modoDeEjecucion,String titulo, String error, int retardo){
    if(modoDeEjecucion.equals(Constantes.MODO_GRAFICO))
      new VentanaInformacion(titulo, error, retardo);
    
  }

  /**
   * Metodo para recibir las facturas
   * @param modoDeEjecucion   <p>Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @return boolean
   */
  public boolean recibirFacturas(String modoDeEjecucion) {

    // The window is measured back from now using these factors. Worked number: 30.43675 *
    // 8.64054E07 is about 2,629,899,558 ms per "month", so 6 months is about 15,779,397,351 ms,
    // roughly 182.6 days before the current time.
    double DAY_MILLIS = 8.64054E07;
    double MONTH_MILLIS = 30.43675 * DAY_MILLIS;

    // The cast truncates the double to whole milliseconds. The difference stays well inside the
    // long range.
    Date desde = new Date((long) (System.currentTimeMillis() - 6 * MONTH_MILLIS));
    Date hasta = new Date(System.currentTimeMillis());
    // Pending status files are pushed to the service before the new download starts. That call
    // does its own login and logout, separate from the one in the download below.
    actualizarEstados(modoDeEjecucion);
    // The interactive entry always asks as payer, includes pending invoices, and saves to the
    // pending folder rather than the recovery folder.
    return recibirFacturas(modoDeEjecucion, desde, hasta, Constantes.FACTURA_EMITIDA_COMO_PAGARDOR, true, false);

  }

  /**
   * Metodo para recibir las facturas
   * @param modoDeEjecucion   Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @return boolean
   */
  public boolean recibirFacturasPlanificador(String modoDeEjecucion) {

    double DAY_MILLIS = 8.64054E07;
    double MONTH_MILLIS = 30.43675 * DAY_MILLIS;

    Date desde = new Date((long) (System.currentTimeMillis() - 6 * MONTH_MILLIS));
    Date hasta = new Date(System.currentTimeMillis());
    // The scheduler variant skips actualizarEstados and never uses the recovery folder. Compare
    // with recibirFacturas above.
    return recibirFacturasPlanificador(modoDeEjecucion, desde, hasta, Constantes.FACTURA_EMITIDA_COMO_PAGARDOR, true);

  }

  /**
   * Metodo para recibir las facturas
   * @param modoDeEjecucion   Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param id Identificador de la factura a recibir
   * @param emitidaComo Si emitidaComo es pagador o emisor
   * @return boolean
   */
  public boolean recibirFacturasId(String modoDeEjecucion, String id, int emitidaComo) {
    loggerInput.info("Inicio de recibir facturas"); //$NON-NLS-1$
    Client client = null;
    boolean salida = true;
    try {
      String formato = Settings.getSettings().getTipoFacturaRecibir();
      loggerInput.info(Settings.getSettings().getUrl());

      // A failed login throws LoginException, which the first catch below handles, so client is
      // never null past this line.
      client = login();
      // The PDF and signed copies are requested only when the main format download succeeds. A
      // failure in those extra downloads does not change the result of this method.
      if (bajarFacturasFormatoId(modoDeEjecucion, id, emitidaComo, formato, client)) {
        if (Settings.getSettings().isAutoPDFRecibir())
          bajarFacturasFormatoId(modoDeEjecucion, id, emitidaComo, "PDF", client);
        if (Settings.getSettings().isAutoFirmadaRecibir())
          bajarFacturasFormatoId(modoDeEjecucion, id, emitidaComo, "COPIA", client);

        visualizaError(modoDeEjecucion, "Información", "Se han recibido las facturas correctamente."); //$NON-NLS-1$

      }

      // Logout and the tree refresh are skipped whenever any exception escapes the block above. In
      // that case the session is left as the service keeps it.
      client.logout();
      MainScreen.updateTree();
    } catch (LoginException e) {
      salida = false;

      logger.error(e.getMessage());
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().
          append("Error. Ha Habido un fallo en la conexion al servidor (al realizar el login).\n\n"). //$NON-NLS-1$
          append(e.getLocalizedMessage()).toString());
    } catch (IOException e) {
      salida = false;
      logger.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString());
    } catch (SecurityException e) {
      salida = false;
      logger.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString());
    } catch (NullPointerException e) {
      salida = false;
      logger.error("Formato de factura erroneo");
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas al recibir facturas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString());

    } catch (Throwable e) {
      salida = false;
      logger.error("Otros errores en la recepcion de factura");
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Errores al recibir facturas\n" //$NON-NLS-1$      
      ).toString());

    }
    loggerInput.info("Fin de recibir facturas"); //$NON-NLS-1$
    return salida;
  }

  /**
   * Metodo para recibir las facturas
   * @param modoDeEjecucion Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param desde Fecha de inicio de las facturas a descargar
   * @param hasta Fecha de fin de las facturas a descargar
   * @param emitidaComo Si emitidaComo es pagador o emisor
   * @param descargarPendientes Indica al servicio si se descargan las facturas pendientes
   * @param recuperar Si es verdad las facturas se guardan en la carpeta de recuperacion
   * @return boolean
   */
  public boolean recibirFacturas(String modoDeEjecucion, Date desde, Date hasta, int emitidaComo, boolean descargarPendientes, boolean recuperar) {
    loggerInput.info("Inicio de recibir facturas"); //$NON-NLS-1$
    Client client = null;
    boolean salida = true;
    try {
      String formato = Settings.getSettings().getTipoFacturaRecibir();
      loggerInput.info(Settings.getSettings().getUrl());

      client = login();

      // A null result means the service reported an error (see getFacturasFecha). That case takes
      // the else branch below, which reports it as "no invoices in the dates".
      InvoiceReceivedBeanSet facturasRecibidas = getFacturasFecha(descargarPendientes, client, desde, hasta, emitidaComo);
      if (facturasRecibidas != null) {
        if (facturasRecibidas.getError()) {
          logger.error(facturasRecibidas.getMessage());
          visualizaError(modoDeEjecucion, "Error", "Error. Hubo un fallo en la recepción de facturas\n", 0); //$NON-NLS-1$
        } else {
          if (facturasRecibidas.getSize() > 0) {
            loggerInput.info("Bajando Facturas en XML.");

            // Returning early logs out but skips MainScreen.updateTree and the final log line. The
            // caller still gets false.
            if (!bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, formato, emitidaComo,
                recuperar)) {
              logger.error("Problemas al descargar facturas");
              client.logout();
              return false;
            }
            loggerInput.info("Facturas en XML Bajadas.");

            if (Settings.getSettings().isAutoPDFRecibir()) {
              loggerInput.info("Bajando Facturas en PDF.");
              if (!bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, "PDF", emitidaComo,
                  recuperar)) {
                client.logout();
                return false;
              }
              loggerInput.info("Facturas Bajadas en PDF.");
            }
            if (Settings.getSettings().isAutoFirmadaRecibir()) {
              loggerInput.info("Bajando Facturas firmadas.");
              if (!bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, "COPIA", emitidaComo,
                  recuperar)) {
                client.logout();
                return false;
              }
              loggerInput.info("Facturas firmadas Bajadas.");
            }
            // This success message is shown before attachments are fetched, so a later attachment
            // failure can follow an earlier success dialog.
            visualizaError(modoDeEjecucion, "Información",
                new StringBuffer().append(facturasRecibidas.getSize()).append(" Facturas Recibidas correctamente!")
                    .toString(), 0);

            
            // Attachments are looked up one invoice at a time, using its GUID and supplier CIF.
            // They are always stored under the pending received folder, even when recuperar is
            // true.
            AttachmentFileBeanSet listaAdjuntos = null;
            InvoiceReceivedBean factura = null;
            File rutaAjuntos = null;
            for (int i = 0; i < facturasRecibidas.getSize(); i++) {
              factura = facturasRecibidas.getInvoiceReceivedBeans()[i];
              if (factura != null) {
                listaAdjuntos = client.listAttachments(factura.getGuid(), factura.getCifProveedor());
                if (listaAdjuntos != null) {
                  // Folder name is "Att-" followed by the invoice name. Example: invoice "F123"
                  // gives <pending>/Att-F123. enviarFacturas builds paths with the same prefix. A
                  // name that would leave the pending folder is refused by ficheroEnCarpeta.
                  rutaAjuntos = ficheroEnCarpeta(Settings.getSettings().getPendingReceivedFolder(),
                      new StringBuffer().append("Att-").append(factura.getNameInvoice()).toString());
                  // The folder is created only when there is at least one attachment, so invoices
                  // without attachments leave no empty folder behind.
                  if (!rutaAjuntos.exists() && listaAdjuntos.getSize() > 0) {
                    rutaAjuntos.mkdir();
                  }
                  for (int j = 0; j < listaAdjuntos.getSize(); j++) {
                    System.out.println(new StringBuffer().append("Id-Factura : ").append(factura.getNameInvoice()).append("\nAdjunto : ").append(
                        listaAdjuntos.getAttachmentFileBeans()[j].getNombre()).toString());
                    DataHandlerBean adjunto = client.downloadAttachment(factura.getGuid(), listaAdjuntos.getAttachmentFileBeans()[j].getIdAdjunto(),
                        factura.getCifProveedor());
                    // The name comes from the service, so ficheroEnCarpeta inside guardarAdjunto
                    // rejects names that would land outside rutaAjuntos.
                    guardarAdjunto(adjunto.getDataHandler(), listaAdjuntos.getAttachmentFileBeans()[j].getNombre(), rutaAjuntos.getAbsolutePath());
                  }
                }

              }
            }
          } else {

            loggerInput.info("No hay facturas");
            visualizaError(modoDeEjecucion, "Información", "No hay facturas.", 0); //$NON-NLS-1$

          }
        }
      } else
        visualizaError(modoDeEjecucion, "Información", "No había ninguna factura en las fechas establecidas\n", 0); //$NON-NLS-1$

      client.logout();
      MainScreen.updateTree();
    } catch (LoginException e) {
      salida = false;

      loggerInput.error(e.getMessage());
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().
          append("Error. Ha Habido un fallo en la conexion al servidor (al realizar el login).\n\n"). //$NON-NLS-1$
          append(e.getLocalizedMessage()).toString());
    } catch (IOException e) {
      salida = false;
      loggerInput.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString(), 0);
    } catch (SecurityException e) {
      salida = false;
      loggerInput.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString(), 0);
    } catch (NullPointerException e) {
      salida = false;
      loggerInput.error("Formato de factura erroneo");
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas al recibir facturas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).toString(), 0);

    } catch (Throwable e) {
      salida = false;
      loggerInput.error("Otros errores en la recepcion de factura");
      visualizaError(modoDeEjecucion, "Error", "Error. Errores al recibir facturas\n", 0);

    }
    loggerInput.info("Fin de recibir facturas"); //$NON-NLS-1$
    return salida;
  }

  /**
   * Metodo para recibir las facturas desde el planificador
   * @param modoDeEjecucion Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param desde Fecha de inicio de las facturas a descargar
   * @param hasta Fecha de fin de las facturas a descargar
   * @param emitidaComo Si emitidaComo es pagador o emisor
   * @param descargarPendientes Indica al servicio si se descargan las facturas pendientes
   * @return boolean
   */
  public boolean recibirFacturasPlanificador(String modoDeEjecucion, Date desde, Date hasta, int emitidaComo, boolean descargarPendientes) {
    loggerInput.info("Inicio de recibir facturas desde el Planificador"); //$NON-NLS-1$
    Client client = null;
    boolean salida = true;
    try {
      String formato = Settings.getSettings().getTipoFacturaRecibir();
      loggerInput.info(Settings.getSettings().getUrl());

      client = login();

      InvoiceReceivedBeanSet facturasRecibidas = getFacturasFecha(descargarPendientes, client, desde, hasta, emitidaComo);
      if (facturasRecibidas != null) {
        if (facturasRecibidas.getError()) {
          loggerInput.error(facturasRecibidas.getMessage());
          visualizaError(modoDeEjecucion, "Error", "Error. Hubo un fallo en la recepción de facturas desde el Planificador\n"); //$NON-NLS-1$
        } else {
          if (facturasRecibidas.getSize() > 0) {
            loggerInput.info("Bajando Facturas en XML.");

            // Unlike the interactive variant, failures here do not stop the run. The PDF and
            // signed downloads are still tried, and the method can return true.
            if (bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, formato, emitidaComo, false)) {
              loggerInput.info("Facturas en XML Bajadas.");
            }

            if (Settings.getSettings().isAutoPDFRecibir()) {
              loggerInput.info("Bajando Facturas en PDF.");
              bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, "PDF", emitidaComo, false);
              loggerInput.info("Facturas Bajadas en PDF.");
            }
            if (Settings.getSettings().isAutoFirmadaRecibir()) {
              loggerInput.info("Bajando Facturas firmadas.");
              bajarFacturasFormato(modoDeEjecucion, facturasRecibidas, client, "COPIA", emitidaComo, false);
              loggerInput.info("Facturas firmadas Bajadas.");
            }
            visualizaError(modoDeEjecucion, "Información",
                new StringBuffer().append(facturasRecibidas.getSize()).append(" Facturas Recibidas correctamente desde el Planificador!")
                    .toString());

          } else {
            loggerInput.info("No hay facturas");
            visualizaError(modoDeEjecucion, "Información", "No hay facturas que recibir, desde el Planificador"); //$NON-NLS-1$

          }
        }
      } else
        visualizaError(modoDeEjecucion, "Información", "No había ninguna factura en las fechas establecidas, desde el Planificador\n"); //$NON-NLS-1$

      client.logout();
      MainScreen.updateTree();
    } catch (LoginException e) {
      salida = false;

      loggerInput.error(e.getMessage());
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().
          append("Error. Ha Habido un fallo en la conexion al servidor (al realizar el login).\n\n"). //$NON-NLS-1$
          append(e.getLocalizedMessage()).append("\ndesde el Planificador").toString());
    } catch (IOException e) {
      salida = false;
      loggerInput.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).append("\ndesde el Planificador").toString());
    } catch (SecurityException e) {
      salida = false;
      loggerInput.error("Problemas en guardar las facturas recibidas"); //$NON-NLS-1$
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas en guardar las facturas recibidas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).append("\ndesde el Planificador").toString());
    } catch (NullPointerException e) {
      salida = false;
      loggerInput.error("Formato de factura erroneo");
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error. Problemas al recibir facturas\n" //$NON-NLS-1$
      ).append(e.getLocalizedMessage()).append("\ndesde el Planificador").toString());

    } catch (Throwable e) {
      salida = false;
      loggerInput.error("Otros errores en la recepcion de factura");
      visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Error al recibir facturas, desde el Planificador"
      //$NON-NLS-1$      
      ).toString());

    }
    loggerInput.info("Fin de recibir facturas"); //$NON-NLS-1$
    return salida;
  }

  /**
   * Metodo para descargar una factura por id, con boolean por si hubo algun error o no
   * @param modoDeEjecucion Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param id Id de la factura
   * @param emitidaComo si emitidaComo es pagador o emisor
   * @param formato Formato para bajar la factura
   * @param client Instancia del Cliente del Servicio web
   * @return boolean
   * @throws Exception Sale por errores
   */
  private boolean bajarFacturasFormatoId(String modoDeEjecucion, String id, int emitidaComo, String formato, Client client) throws Exception {
    // A single id is sent as a one-element filter, paired with this company's own CIF from
    // Settings.
    boolean salida = true;
    String[] facturas = new String[1];
    facturas[0] = id;
    String[] cifs = new String[1];
    cifs[0] = Settings.getSettings().getCIF();
    DataHandlerBean descarga = client.getInvoicesDataFilter(facturas, cifs, formato, emitidaComo);
    if (descarga.getError()) {
      loggerInput.error(descarga.getMessage());
      logger.error(descarga.getMessage());
      String mensaje = "";
      String titulo = "";
      // The service signals an unknown id with a message ending in "inexistentes". That case is
      // shown as information, not as an error.
      if (descarga.getMessage().endsWith("inexistentes")) {
        mensaje = new StringBuffer().append("No existe ninguna factura con el [Código Identificador = ").append(id).append("] suministrado").toString();
        titulo = "Información";
      } else {
        mensaje = (new StringBuffer().append("Problemas al intentar descargar las facturas en formato ")
            .append(formato.equals("COPIA") ? "FIRMADA" : formato).toString());
        titulo = (new StringBuffer().append("Error Descargando ").append(formato.equals("COPIA") ? "FIRMADA" : formato).toString());
      }

      salida = false;

      visualizaError(modoDeEjecucion, titulo, mensaje, 0);

    } else {
      DataHandler data = descarga.getDataHandler();
      // A successful reply with no data handler saves nothing and still returns true.
      if (data != null) {

        String tipoAccion = null;
        // Paying side maps to the received folders, anything else to the sent folders.
        if (emitidaComo == Constantes.FACTURA_EMITIDA_COMO_PAGARDOR)
          tipoAccion = Constantes.GUARDAR_FACTURA_RECIBIDA;
        else
          tipoAccion = Constantes.GUARDAR_FACTURA_EMITIDA;
        // The single-id path always passes recuperar=true, so an XML download goes to the recovery
        // folder, not the pending one.
        String path = averiguaPathDestino(formato, tipoAccion, true);
        logger.info(path);
        guardarFacturas(data, formato, tipoAccion, path);
      }
    }
    return salida;
  }

  /**
   * Metodo para descargar una factura por guid o por fechas, con boolean por si hubo algun error o no
   * @param modoDeEjecucion Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param facturasRecibidas Set de facturas para bajar por cada guid
   * @param client Instancia del Cliente del Servicio web
   * @param formato Formato para bajar la factura si es XML, PDF O firmada
   * @param emitidaComo Si emitidaComo es pagador o emisor
   * @param recuperar Si es verdad las facturas se guardan en la carpeta de recuperacion
   * @return boolean
   * @throws Exception Salta por errores
   */
  private boolean bajarFacturasFormato(String modoDeEjecucion, InvoiceReceivedBeanSet facturasRecibidas, Client client, String formato, int emitidaComo,
      boolean recuperar) throws Exception {
    boolean salida = true;
    // getFacturas skips invoices whose status code is "30". If every invoice has that code, the
    // request goes out with empty arrays.
    DataHandlerBean descarga = getFacturas(facturasRecibidas, client, formato, emitidaComo);
    if (descarga.getError()) {
      loggerInput.error(descarga.getMessage());
      logger.error(descarga.getMessage());
      salida = false;
      visualizaError(modoDeEjecucion, "Error", "Problemas al descargar las facturas\n");
    } else {
      DataHandler data = descarga.getDataHandler();
      // The set's own error flag is checked again here, although callers have already checked it.
      if (!facturasRecibidas.getError() && data != null) {

        String tipoAccion = null;
        if (emitidaComo == Constantes.FACTURA_EMITIDA_COMO_PAGARDOR)
          tipoAccion = Constantes.GUARDAR_FACTURA_RECIBIDA;
        else
          tipoAccion = Constantes.GUARDAR_FACTURA_EMITIDA;
        String path = averiguaPathDestino(formato, tipoAccion, recuperar);
        guardarFacturas(data, formato, tipoAccion, path);
      }
    }
    return salida;
  }

  /**
   * Metodo para descargar una factura por guid o por fechas, con boolean por si hubo algun error o no
   * @param modoDeEjecucion Modo de ejecucion en el que estamos trabajando, de momento serà grafìco para distinguir entre esta clase con los datos de la
   * ventana o de la clase planificador con los datos del fichero de configuracion 
   * @param facturasEmitidas  Set de facturas para bajar por cada guid
   * @param client Instancia del Cliente del Servicio web
   * @param formato Formato para bajar la factura si es XML, PDF O firmada
   * @return boolean
   * @throws Exception Salta por errores
   */
  private boolean bajarFacturasFormato(String modoDeEjecucion, GUIDFacturaBeanSet facturasEmitidas, Client client, String formato) throws Exception {
    boolean salida = true;
    // Issued invoices are always saved to the processed-sent or format-specific folders, never the
    // recovery one.
    DataHandlerBean descarga = getFacturas(facturasEmitidas, client, formato);
    if (descarga.getError()) {
      loggerInput.error(descarga.getMessage());
      logger.error(descarga.getMessage());
      salida = false;
      visualizaError(modoDeEjecucion, "", "Error. Problemas al obtener las facturas\n");
    } else {
      DataHandler data = descarga.getDataHandler();
      if (!facturasEmitidas.getError() && data != null) {

        String path = averiguaPathDestino(formato, Constantes.GUARDAR_FACTURA_EMITIDA, false);
        logger.info(path);
        guardarFacturas(data, formato, Constantes.GUARDAR_FACTURA_EMITIDA, path);
      }
    }
    return salida;
  }

  /**
   * Metodo interno que carga el protocolo http con el proxy configurado en settings.xml
   * @throws LoginException  Salta por errores
   */
  private void configurarProxy() throws LoginException {
    try {
      logger.info("Entra a Configurar Proxy");
      // Stored as the text "true" or "false" taken from the boolean.
      System.setProperty("http.proxySet", Settings.getSettings().isNormalProxy() + ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      logger.info("Cambia propiedad: http.proxySet, con " + Settings.getSettings().isNormalProxy());
      if (Settings.getSettings().isNormalProxy()) {
        System.setProperty("http.proxyHost", Settings.getSettings().getIp()); //$NON-NLS-1$
        System.setProperty("http.proxyPort", Settings.getSettings().getPort()); //$NON-NLS-1$

        // The connection is only opened and configured here. Nothing reads from or writes to it in
        // this method.
        URL url = new URL(Settings.getSettings().getUrl().trim());
        URLConnection connection = url.openConnection();

        if (Settings.getSettings().isAdvancedProxy()) {
          String password = new StringBuffer().append(Settings.getSettings().getUserProxy()).append(":"). //$NON-NLS-1$
              append(Settings.getSettings().getPasswordProxy()).toString();

          // The value is built as "user:password" and encoded with the Base64 library
          // (net.iharder).
          String encoded = Base64.encodeObject(password);
          connection.setRequestProperty("Proxy-Authorization", encoded); //$NON-NLS-1$

        }

        connection.setDoInput(true);
        connection.setDoOutput(true);

      }

    } catch (SecurityException se) {
      // Every failure is wrapped as a LoginException with the second argument true, so callers
      // only need to handle that one type.
      throw new LoginException("No hay permisos para modificar las opciones del Proxy.", true); //$NON-NLS-1$
    } catch (NullPointerException npe) {
      throw new LoginException(new StringBuffer().append("Formato incorrecto de las opciones del Proxy, "). //$NON-NLS-1$
          append(npe.getLocalizedMessage()).toString(), true);
    } catch (MalformedURLException murle) {
      throw new LoginException(new StringBuffer().append("La url del frontend es incorrecta, "). //$NON-NLS-1$
          append(murle.getLocalizedMessage()).toString(), true);
    } catch (IOException ioe) {
      throw new LoginException(new StringBuffer().append("Error al establecer conexion al frontend , "). //$NON-NLS-1$
          append(ioe.getLocalizedMessage()).toString(), true);
    } catch (Throwable t) {
      throw new LoginException(new StringBuffer().append("Error al crear el proxy, "). //$NON-NLS-1$
          append(t.getLocalizedMessage()).toString(), true);
    }

  }

  /**
   * Inicia el login y devuelve una instancia de results, dependiendo del proxy que sea llama a un cliente u otro.
   * @return Cliente de login
   * @throws FileNotFoundException Salta por errores
   * @throws LoginException  Salta por errores
   */
  private Client login() throws LoginException, FileNotFoundException {

    Client client = null;
    String pathKey = ""; // $NON-NLS-1$
    try {
      logger.info("Inicio del login");

      // configuramos el proxy si es necesario
      if (Settings.getSettings().isNormalProxy()) {
        Properties propiedades = new Properties();
        propiedades.setProperty("http.proxyHost", Settings.getSettings().getIp()); //$NON-NLS-1$
        propiedades.setProperty("http.proxyPort", Settings.getSettings().getPort()); //$NON-NLS-1$
        if (Settings.getSettings().isAdvancedProxy()) {
          propiedades.setProperty("http.proxyUser", Settings.getSettings().getUserProxy()); //$NON-NLS-1$
          propiedades.setProperty("http.proxyPassword", Settings.getSettings().getPasswordProxy()); //$NON-NLS-1$
        }

        client = new Client(propiedades);
      } else
        client = new Client();

      // Comprobamos si la url es correcta
      if ((Settings.getSettings().getUrl() == null) || (Settings.getSettings().getUrl().trim().length() == 0)) {
        throw new LoginException("URL Incorrecta ", true); //$NON-NLS-1$
      }

      // The key file (AccessKey/llaveERP.txt) must already exist. There is no fallback to create it.
      File keyFile = Settings.getSettings().getKeyFile();
      if (!keyFile.exists())
        throw new LoginException(new StringBuffer().append("No existe el fichero  ").append(keyFile.getAbsolutePath()).toString(), true);

      // si conseguimos el fichero leemos la clave
      byte[] bytesCifradosBase64 = new byte[(int) keyFile.length()];
      DataInputStream in = new DataInputStream(new FileInputStream(keyFile));
      in.readFully(bytesCifradosBase64);
      in.close();

      // The buffer is never null. An empty key file makes its length 0 and fails here.
      if ((bytesCifradosBase64 == null) || (bytesCifradosBase64.length == 0))
        throw new LoginException("El fichero de clave esta vacio", true);//$NON-NLS-1$
      // login mediante el Proxy seleccionado
      LoginBean sale = client.login(Settings.getSettings().getUrl(), new String(bytesCifradosBase64), Settings.getSettings().getPassword());

      if (sale.getError())
        throw new LoginException(new StringBuffer().append("Error en la conexion a ").append(Settings.getSettings().getUrl()). //$NON-NLS-1$
            append(" por: ").append(sale.getMessage()).toString(), true); //$NON-NLS-1$
      // si todo es correcto escribimos la clave devuelta en el fichero
      FileOutputStream fos = new FileOutputStream(keyFile);
      fos.write(sale.getLlaveCifrada().getBytes());
      fos.close();

    } catch (FileNotFoundException e) {

      throw new FileNotFoundException(new StringBuffer().append("No encontrado el fichero de clave: '").append(pathKey).append("'").toString());
    } catch (SecurityException e) {
      throw new LoginException(new StringBuffer().append("Problemas de permisos para leer/escribir en el fichero de clave, "). //$NON-NLS-1$
          append(e.getLocalizedMessage()).toString(), true);
    } catch (IOException e) {
      throw new LoginException(new StringBuffer().append("Problemas en la lectura del fichero de clave, "). //$NON-NLS-1$
          append(e.getLocalizedMessage()).toString(), true);
    } catch (Throwable t) {
      throw new LoginException(new StringBuffer().append("Error al crear el cliente "). //$NON-NLS-1$
          append(t.getLocalizedMessage()).toString(), true);
    }
    logger.info("Fin del login");

    return client;
  }

  /**
   * Metodo interno que calcula el directorio de descarga segùn el formato y el tipo de factura
   * @param formato Formato de las facturas a descargar si es PDF=PDF, si es xml=UBL10, o firmada=COPIA
   * @param tipo Tipo de factura a guardar (recibida o emitida)
   * @param recuperar Si es verdad se usa la carpeta de recuperacion
   * @return path de la ruta donde se descarga
   */
  private String averiguaPathDestino(String formato, String tipo, boolean recuperar) {

    String path = "";
    if (Constantes.GUARDAR_FACTURA_RECIBIDA.equals(tipo)) {
      if (formato.equals("PDF"))
        path = Settings.getSettings().getPDFReceived();
      else if (formato.equals("COPIA"))
        path = Settings.getSettings().getSignedReceived();
      else if (recuperar)
        path = Settings.getSettings().getRecoveryReceivedFolder();
      else
        path = Settings.getSettings().getPendingReceivedFolder();
    } else if (Constantes.GUARDAR_FACTURA_EMITIDA.equals(tipo)) {
      if (formato.equals("PDF"))
        path = Settings.getSettings().getPDFSent();
      else if (formato.equals("COPIA"))
        path = Settings.getSettings().getSignedSent();
      else if (recuperar)
        path = Settings.getSettings().getRecoverySentFolder();
      else
        path = Settings.getSettings().getProcessedSentFolder();
    }
    return path;
  }

  /**
   * Metodo para guardar las facturas en sistema local
   * @param data DataHandler con el contenido de las facturas descargadas
   * @param formato Formato de las facturas descaradas
   * @param tipo   Tipo de factura a guardar (recibida o emitida)
   * @param path  Ruta de localizaciòn para guardar 
   * @throws IOException Salta por errores
   */
  private void guardarFacturas(DataHandler data, String formato, String tipo, String path) throws IOException {
    // The fixed temporary name means two saves into the same folder at once would overwrite each
    // other's ZIP.
    File archivoTemp = new File(path, "facturas.zip");
    int BUFFER = 102400;

    BufferedOutputStream salida = new BufferedOutputStream(new FileOutputStream(archivoTemp));

    data.writeTo(salida);
    salida.close();
    loggerInput.debug("Zip creado");

    BufferedOutputStream dest = null;

    FileInputStream fichzip = new FileInputStream(archivoTemp);

    ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(fichzip));

    ZipEntry entry;

    int count = 0;
    byte datos[] = new byte[BUFFER];

    // Directory entries are skipped and every file is written straight into path. An entry name
    // with subfolders only works if those folders already exist.
    while ((entry = zipStream.getNextEntry()) != null) {
      if (!entry.isDirectory()) {
        logger.info(new StringBuffer().append("Bajando factura ").append(entry.getName()).toString());

        // Entry names are checked so that names like "../x.xml" cannot write outside path. A
        // rejected entry throws and ends the whole extraction.
        File destFN = ficheroEnCarpeta(path, entry.getName());
        FileOutputStream fos = new FileOutputStream(destFN);
        dest = new BufferedOutputStream(fos, BUFFER);

        // Each entry is copied in chunks of up to 102400 bytes. read returns -1 at the end of the
        // current entry, not the end of the archive.
        while ((count = zipStream.read(datos, 0, BUFFER)) != -1) {
          dest.write(datos, 0, count);
        }

        dest.flush();
        dest.close();

      }
    }

    zipStream.close();

    // A failed delete is reported as an IOException after all the invoices are already saved.
    // Callers treat it as a save failure.
    if (!archivoTemp.delete()) {
      throw new IOException("Error al borrar el fichero");
    }
    loggerInput.info("Facturas guardadas");

  }

  /*
   * Metodo para guardar las adjuntos en sistema local
   * @param data DataHandler con el contenido del adjunto
   * @param nombre Nombre del adjunto
   * @param path Ruta de localizaciòn para guardar 
   * @throws IOException Salta por errores
  */
  private void guardarAdjunto(DataHandler data, String nombre, String path) throws IOException {
    File archivoTemp = ficheroEnCarpeta(path, nombre);
    loggerInput.info(new StringBuffer().append("Inicia escritua de Adjunto ").append(nombre).append(" guardado").toString());
    BufferedOutputStream salida = new BufferedOutputStream(new FileOutputStream(archivoTemp));
    data.writeTo(salida);
    salida.close();
    loggerInput.info(new StringBuffer().append("Adjunto ").append(nombre).append(" guardado").toString());

  }

  /**
   * Devuelve el fichero con el nombre indicado dentro de la carpeta dada
   * @param path Ruta de la carpeta
   * @param nombre Nombre del fichero
   * @return File dentro de la carpeta
   * @throws IOException Si el fichero queda fuera de la carpeta
   */
  private static File ficheroEnCarpeta(String path, String nombre) throws IOException {
    String rutaBase = new File(path, ".").getCanonicalPath();
    // The trailing separator stops a sibling with a shared prefix from passing. Example: base
    // "/data/in" becomes "/data/in/", so "/data/inbox/x" is refused while "/data/in/x" is
    // accepted.
    if (!rutaBase.endsWith(File.separator)) {
      rutaBase = rutaBase + File.separator;
    }
    File destino = new File(path, nombre);
    // A name that resolves to the folder itself has no trailing separator, so it also fails this
    // check.
    if (!destino.getCanonicalPath().startsWith(rutaBase)) {
      throw new IOException(new StringBuffer().append("Nombre de fichero fuera de la carpeta de destino: ").append(nombre).toString());
    }
    return destino;
  }

  /**
   * Comprobar si una factura es pdf
   * @param name Nombre del fichero
   * @return boolean si es PDF la factura es true otro caso false
   */
  private boolean isPDF(String name) {
    boolean esTipoPDF = false;
    // The result of generarNombreFichero always has the form "<millis>.<ext>", so index 1 is the
    // extension. Example: "a.pdf" gives "1700000000000.pdf", then "pdf".
    String extension = generarNombreFichero(name).split("\\.")[1];

    if (extension.equalsIgnoreCase("PDF"))
      esTipoPDF = true;

    return esTipoPDF;
  }

  /**
   * Comprobar si una factura esta firmada
   * @param name Nombre del fichero
   * @return boolean si es Firmada la factura es true otro caso false
   */

  private boolean isSigned(String name) {
    boolean esTipoSigned = false;
    String extension = generarNombreFichero(name).split("\\.")[1];

    if (extension.equalsIgnoreCase("p7b"))
      esTipoSigned = true;

    return esTipoSigned;
  }

  /**
   * Metodo interno que generará un una cadena con el formato correcto para dar nombre a las facturas desde el sistema local
   * @param name Nombre del fichero de localizaciòn
   * @return String nombre del fichero formateado
  */
  private String generarNombreFichero(String name) {
    String salida = new StringBuffer().append(System.currentTimeMillis()).append(".").append(Settings.getSettings().getTipoFacturaRecibir()).toString();

    if ((name != null) && (name.trim().length() > 0)) {
      if (name.split("\\.").length == 2)
        salida = new StringBuffer().append(System.currentTimeMillis()).append(".").append(name.split("\\.")[1]).toString();
    }

    return salida;
  }

  /**
   * Devuelve el fichero de facturas recibidas segun el tipo especificado
   * @param facturasRecibidas Set de facturas a bajar
   * @param client  Instancia de Cliente de ws de eFactura
   * @param tipo Tipo de fichero a generar, si es PDF = PDF, si es xml = UBL10, si es firmada = COPIA
   * @param emitidaComo  Si emitidaComo es pagador o emisor
   * @return DataHanlerBean Instancia de DataHandlerBean con el contenido del fichero 
  */
  private DataHandlerBean getFacturas(InvoiceReceivedBeanSet facturasRecibidas, Client client, String tipo, int emitidaComo) {
    if (tipo == null) {
      logger.error("Tipo de factura errroneo");
      tipo = "UBL10";
    }
    logger.info("Descargando facturas");
    List listaFacturas = new ArrayList();
    List listaCifs = new ArrayList();
    for (int i = 0; i < facturasRecibidas.getSize(); i++) {
      // Invoices with status code "30" are left out of the download. The log calls that state
      // custody. A null status code would throw here.
      if (!facturasRecibidas.getInvoiceReceivedBeans()[i].getCodigoEstado().equals("30")) {
        logger.debug(facturasRecibidas.getInvoiceReceivedBeans()[i].getGuid());
        listaFacturas.add(facturasRecibidas.getInvoiceReceivedBeans()[i].getGuid());
        listaCifs.add(facturasRecibidas.getInvoiceReceivedBeans()[i].getCifProveedor());
      } else {
        logger.debug(new StringBuffer().append(facturasRecibidas.getInvoiceReceivedBeans()[i].getGuid()).append(" en estado custodia").toString());
      }
    }
    // The GUID and CIF lists are filled in step, so index i of each array refers to the same
    // invoice.
    String[] facturas = (String[]) listaFacturas.toArray(new String[0]);
    String[] cifs = (String[]) listaCifs.toArray(new String[0]);
    return client.getInvoicesDataFilter(facturas, cifs, tipo, emitidaComo);
  }

  /**
   * Devuelve el fichero de facturas emitidas segun el tipo especificado
   * @param facturasEmitidas GUIDFacturaBeanSet a bajar
   * @param client  Instancia de Cliente de ws de eFactura
   * @param tipo Tipo de fichero a generar, si es PDF = PDF, si es xml = UBL10, si es firmada = COPIA
   * @return DataHanlerBean Instancia de DataHandlerBean con el contenido del fichero 
   */
  private DataHandlerBean getFacturas(GUIDFacturaBeanSet facturasEmitidas, Client client, String tipo) {
    if (tipo == null) {
      logger.error("Tipo de factura errroneo");
      tipo = "UBL10";
    }
    logger.info("Descargando facturas");
    // Arrays are sized from the bean array, while the loop runs to getSize(). Slots past getSize()
    // stay null.
    String[] facturas = new String[facturasEmitidas.getGUIDFacturaBeans().length];
    String[] cifs = new String[facturasEmitidas.getGUIDFacturaBeans().length];
    for (int i = 0; i < facturasEmitidas.getSize(); i++) {
      logger.debug(facturasEmitidas.getGUIDFacturaBeans()[i].getGUID());
      facturas[i] = facturasEmitidas.getGUIDFacturaBeans()[i].getGUID();
      // Issued invoices are requested with an empty CIF for each GUID.
      cifs[i] = "";
    }
    return client.getInvoicesData(facturas, cifs, tipo);
  }

  /**
   * Metodo para obtener las facturas segùn fecha
   * @param descargarPendientes Boolean para bajar las descargadas
   * @param client Instancia de Cliente de ws de eFactura
   * @param desde LLimite inferior de las fechas
   * @param hasta Limite superior de las fechas
   * @param emitidaComo Tipo de facturas si emitidaComo es pagador o emisor
   * @return InvoiceReceivedBeanSet Set con todas las facturas de las fechas dadas
  */
  private InvoiceReceivedBeanSet getFacturasFecha(boolean descargarPendientes, Client client, Date desde, Date hasta, int emitidaComo) {

    loggerInput.debug(new StringBuffer().append("Desde:").append(desde).append(", Hasta:").append(hasta).toString());

    // A reply flagged as an error becomes null here. Callers treat null as "no invoices in the
    // dates".
    InvoiceReceivedBeanSet sale = client.getInvoicesReceivedFilter(desde, hasta, descargarPendientes, emitidaComo);
    if (sale.getError()) {
      loggerInput.error("Error en la recepeción de datos");
      sale = null;

    } else {
      loggerInput.debug(new StringBuffer().append("Cuantos: ").append(sale.getInvoiceReceivedBeans().length).toString());
      loggerInput.debug(new StringBuffer().append("Cuantos: ").append(sale).toString());
    }

    return sale;
  }

  /**
   * Crea un lector SAX que no resuelve entidades externas ni DTD externos
   * @return SAXReader configurado
   */
  private static SAXReader crearSAXReader() {
    SAXReader saxReader = new SAXReader();
    try {
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      logger.error(new StringBuffer().append("No se pudo configurar el lector XML ").append(e.getMessage()).toString());
    }
    return saxReader;
  }

  /**
   * Metodo para actualizar los estados de las facturas recibidas
   * @param modoDeEjecucion    Modo de ejecucion desde donde se lanza el proceso (Grafico o Planificador)
   */
  private void actualizarEstados(String modoDeEjecucion) {
    SAXReader saxReader = crearSAXReader();
    File folder = Settings.getSettings().getFolder(Settings.getSettings().getStatusPendingReceived());
    // list() returns null when the folder does not exist or cannot be read; then there is nothing
    // to update.
    String[] ficheros = folder.list();
    String ficheroStatus = null;
    Client client = null;

    // Login happens only when there is at least one file. A login failure is shown and the loop is
    // skipped, leaving every file pending.
    if (ficheros != null && ficheros.length > 0) {
      try {
        client = login();
      } catch (FileNotFoundException fe) {

        loggerOutput.error(fe.getMessage());
        visualizaError(modoDeEjecucion, "Error", "Error al intentar ubicar el fichero de configuraciones ", 0);
      } catch (LoginException le) {

        loggerOutput.error(le.getMessage());
        le.printStackTrace();
        visualizaError(modoDeEjecucion, "Error", "Error. Ha habido un fallo en la conexion al servidor (al realizar el login).\n\n", 0);
      } catch (Throwable t) {

        loggerOutput.error(new StringBuffer().append("Error al Actualizar Estados, ").append(t.getLocalizedMessage()).toString());

        visualizaError(modoDeEjecucion, "Error", "Error al Actualizar Estados\n", 0);
      }
      if (client != null) {
        int statusCode = 0;
        List ids = null;
        boolean todoOk = true;
        for (int i = 0; i < ficheros.length; i++) {

          ficheroStatus = new StringBuffer().append(folder.getAbsolutePath()).append(File.separator).append(ficheros[i]).toString();
          try {
            Document document = saxReader.read(ficheroStatus);

            String cifEmisor = valorNodo(document, "//ApplicationResponse/cac:SenderParty/cac:PartyIdentification/cbc:ID");
            // The receiver ID is read but not used.
            valorNodo(document, "//ApplicationResponse/cac:ReceiverParty/cac:PartyIdentification/cbc:ID");
            String idFiscal = valorNodo(document, "//ApplicationResponse/cac:DocumentResponse/cac:DocumentReference/cbc:ID");
            String txtEstado = valorNodo(document, "//ApplicationResponse/cac:DocumentResponse/cac:Response/cbc:ResponseCode");

            if ((cifEmisor != null) && (idFiscal != null) && (txtEstado != null)) {
              ids = new ArrayList();
              ids.add(idFiscal);
              logger.info("Inicia Actualización de Estados ");
              // The status code is the file's ResponseCode; a non-numeric one ends in the catch
              // below. The id is given as "ID_FISCAL", with the company CIF.
              statusCode = Integer.parseInt(txtEstado.trim());
              InvoiceStatusDataBeanSet resultado = client.setInvoicesDataStatus(statusCode, "ID_FISCAL", ids, Settings.getSettings().getCIF());
              // A failure can be flagged on the set or on its first element. The message prefers
              // the set's own text and falls back to the element's.
              if ((resultado.getError()) || ((resultado.getElement(0)!= null) && (resultado.getElement(0).getError()))) {
                String mensaje = (resultado.getMessage() != null) && resultado.getMessage().length() > 0?resultado.getMessage():resultado.getElement(0).getMessage();
                logger.error(new StringBuffer().append("Error al Actualizar Estados ").append(mensaje).toString());
                visualizaError(modoDeEjecucion, "Error", new StringBuffer().append("Problemas al actualizar Estados\n").append(
                    resultado.getElement(0).getMessage()).toString(), 0);
                todoOk = false;
              } else {
                // This logs the total number of files, not the count updated so far.
                logger.info(new StringBuffer().append("Se han Actualizado ").append(ficheros.length).append(" factruas").toString());
                moverFactura(ficheroStatus, Settings.getSettings().getStatusProcessedReceived());
                MainScreen.updateTree();
              }

            } else {
              logger.debug("El Cif del Proveedor, el IdFiscal o el código de estado son Null o no han sido reportados en el XML");
              visualizaError(modoDeEjecucion, "Error", "El Cif del Proveedor, el IdFiscal o el código de estado son Null o no han sido reportados en el XML", 0);
              todoOk = false;
            }

          } catch (DocumentException ex) {
            logger.debug(new StringBuffer().append("Error al Actualizar Estados ").append(ex.getLocalizedMessage()).toString());
            visualizaError(modoDeEjecucion, "Error", "Error al Actualizar Estados\n", 0);
            todoOk = false;
          } catch (Exception ex) {
            logger.debug(new StringBuffer().append("Error al Actualizar Estados ").append(ex.getLocalizedMessage()).toString());
            visualizaError(modoDeEjecucion, "Error", "Error al Actualizar Estados\n", 0);
            todoOk = false;
          }
        }
        logger.info("Fin de Actualización de Estados ");
        client.logout();
        if (todoOk) {
          // The success dialog appears only if every file went through, and it reports the total
          // number of files.
          visualizaError(modoDeEjecucion, "Información", new StringBuffer().
              append("Se han Actualizado ").append(ficheros.length).append(" factruas").toString(), 0);
        }
      }
    }
  }

  /**
   * Metodo que devuelve el valor del nodo
   * @param document Documento XML
   * @param ruta Ruta XPath del nodo
   * @return Texto del nodo o null si no existe
   */
  private String valorNodo(Document document, String ruta) {
    Element element = getNodo(document, ruta);
    if (element != null) {
      return element.getText();
    }
    return null;
  }

  /**
   * Metodo que devuelve un objeto element con el nodo buscado
   * @param document Documento XML
   * @param ruta Ruta XPath del nodo
   * @return Elemento encontrado o null
   */
  private Element getNodo(Document document, String ruta) {
    return (Element) document.selectSingleNode(ruta);
  }

  /**
   * Consulta al Servicio eFactura para saber si las facturas emitidas ha sufrido algun cambio de estado
   * @param client Conector al servicio web
   * @param modoDeEjecucion modo en que se ejecuta el proceso (Grafico o Planificador)
   */
  private void consultarCambioEstado(Client client, String modoDeEjecucion) {
    logger.info("Inicio de consultas de cambio de estado de facturas");
    try {
      File folder = Settings.getSettings().getFolder(Settings.getSettings().getStatusPendingSent());
      InvoiceReceivedBeanSet resultado = client.getLatestUpdatedInvoicesByRol(Settings.getSettings().getFechaUltimaConsulta(),
          Constantes.FACTURA_EMITIDA_COMO_EMISOR);
      InvoiceReceivedBean[] facturas = resultado.getInvoiceReceivedBeans();
      File ficheroResultado = null;
      InvoiceReceivedBean invoiceReceivedBean = null;
      for (int i = 0; i < facturas.length; i++) {
        invoiceReceivedBean = facturas[i];
        // Each file is named from the GUID with its first "_" removed, plus "-status.xml".
        // Example: "ab_cd_e" gives "abcd_e-status.xml". A later change to the same invoice
        // overwrites the file.
        ficheroResultado = getFileStatus(new StringBuffer().append(folder.getAbsolutePath()).append(File.separator).append(
            invoiceReceivedBean.getGuid().replaceFirst("_", "")).append("-status.xml").toString());
        // crearFicheroEstado logs its own failures and does not throw, so the date below still
        // moves forward even when a file could not be filled.
        crearFicheroEstado(ficheroResultado, invoiceReceivedBean);
      }
      // The date is saved only after the whole loop ends. An exception in the loop keeps the old
      // date, so the same changes are fetched again next time.
      actualizarFechaConsulta();
      MainScreen.updateTree();
      logger.info("Fin de la consultas de cambio de estado de facturas");
    } catch (Exception e) {
      logger.debug(new StringBuffer().append("Error al consultar cambio de Estados ").append(e.getMessage()).toString());
      visualizaError(modoDeEjecucion, "Error", "Error al consultar cambio de Estados", 0);
    }
  }

  /**
   * <p>Metodo que actualiza la fecha de consulta para saber si las facturas emitidas a partir de ese momento han cambiado el estado.</p>
   * @throws Exception Sale por errores
   */
  private void actualizarFechaConsulta() throws Exception {
    SAXReader saxReader = crearSAXReader();
    try {
      logger.info("Inicia Actualización de Fecha  de consultas de cambio de estado de facturas");
      File configFile = Settings.getSettings().getConfigFile();
      Document document = saxReader.read(configFile);
      Element root = document.getRootElement();
      // Buscar los nodos
      Element persistenciaNode = root.element("persistencia");
      // Only the day is stored, so changes made earlier on the same day are fetched again on the
      // next query.
      Calendar calendario = Calendar.getInstance();
      Date fecha = calendario.getTime();
      SimpleDateFormat formatoDeFecha = new SimpleDateFormat("yyyy-MM-dd");
      String fechaTxt = formatoDeFecha.format(fecha);
      // Modificar nodo ultimafecha, persistencia/parametros/
      persistenciaNode.element("parametros").element("ultimaFechaConsultaCambioEstados").setText(fechaTxt);
      Settings.getSettings().setFechaUltimaConsulta(fecha);
      OutputFormat format = OutputFormat.createPrettyPrint();
      // The config file is overwritten in place through this writer.
      XMLWriter writer = new XMLWriter(new FileOutputStream(configFile), format);
      writer.write(document);
      writer.close();
      logger.info("Fecha de consulta de cambio de estados Actualizada Satisfatoriamente!");
    } catch (Exception e) {
      logger.debug(new StringBuffer().append("Error al Actualizar cambio de Estados ").append(e.getMessage()).toString());
      throw new Exception("Problemas al intentar actualizar fecha de consulta de cambio de estados.");
    }

  }

  /**
   * Metodo para crear los ficheros de estados
   * @param statusFile Fichero de texto con el nuevo estado de la factura
   * @param datosInvoiceReceivedBean Instancia de InvoiceReceivedBean con los datos del estado
   */
  private static void crearFicheroEstado(File statusFile, InvoiceReceivedBean datosInvoiceReceivedBean) {
    SAXReader saxReader = crearSAXReader();
    SimpleDateFormat formatoDeFecha = new SimpleDateFormat("yyyy-MM-dd");
    try {
      Document document = saxReader.read(statusFile);

      // Rellenar los datos en el fichero de estado de las facturas emitidas
      String id = datosInvoiceReceivedBean.getGuid().hashCode() < 0?String.valueOf(datosInvoiceReceivedBean.getGuid().hashCode()
          * -1):String.valueOf(datosInvoiceReceivedBean.getGuid().hashCode());
      Element element = (Element) document.selectSingleNode("//ApplicationResponse/cbc:ID");
      element.addText(id);
      element = (Element) document.selectSingleNode("//ApplicationResponse/cbc:IssueDate");
      element.addText(formatoDeFecha.format(datosInvoiceReceivedBean.getFechaEmision()));

      // DOCUMENT TYPE
      if (datosInvoiceReceivedBean.getDocumentType().equals("380")) {
        element = (Element) document.selectSingleNode("//ApplicationResponse/cac:SenderParty/cac:PartyIdentification/cbc:ID");
        element.addText(datosInvoiceReceivedBean.getCifPagador());
        element = (Element) document.selectSingleNode("//ApplicationResponse/cac:ReceiverParty/cac:PartyIdentification/cbc:ID");
        element.addText(datosInvoiceReceivedBean.getCifProveedor());
      } else {
        element = (Element) document.selectSingleNode("//ApplicationResponse/cac:SenderParty/cac:PartyIdentification/cbc:ID");
        element.addText(datosInvoiceReceivedBean.getCifProveedor());
        element = (Element) document.selectSingleNode("//ApplicationResponse/cac:ReceiverParty/cac:PartyIdentification/cbc:ID");
        element.addText(datosInvoiceReceivedBean.getCifPagador());
      }
      
      element = (Element) document.selectSingleNode("//ApplicationResponse/cac:DocumentResponse/cac:Response/cbc:ResponseCode");
      element.addText(datosInvoiceReceivedBean.getCodigoEstado());
      element = (Element) document.selectSingleNode("//ApplicationResponse/cac:DocumentResponse/cac:Response/cbc:Description");
      element.addText(datosInvoiceReceivedBean.getLiteralEstado());
      element = (Element) document.selectSingleNode("//ApplicationResponse/cac:DocumentResponse/cac:DocumentReference/cbc:ID");
      // The document reference uses the same GUID with its first "_" removed as the file name, so
      // actualizarEstados reads the same key back.
      element.addText(datosInvoiceReceivedBean.getGuid().replaceFirst("_", ""));
      element = (Element) document.selectSingleNode("//ApplicationResponse/cac:DocumentResponse/cac:DocumentReference/cbc:DocumentType");
      element.addText(datosInvoiceReceivedBean.getDocumentType());
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(new FileOutputStream(statusFile), format);
      writer.write(document);
      writer.close();
      logger.info(new StringBuffer().append("Se ha generado fichero de actualzición de estado ").append(statusFile.getName()).toString());
    } catch (DocumentException e) {
      logger.error(new StringBuffer().append("Fallo al generar fichero de actualzición de estado ").append(statusFile.getName()).toString());
    } catch (IOException e) {
      logger.error(new StringBuffer().append("Error en operación E/S con el fichero de actualzición de estado ").append(statusFile.getName()).toString());
    }
  }

  /**
   * Metodo que copia la plantilla base de consulta de estado en el fichero indicado
   * @param nombre : String con el nombre y la ruta del fichero
   * @return fichero creado con el contenido de la plantilla recuperada del propio jar
   * @throws IOException
   */
  private File getFileStatus(String nombre) throws IOException {
    // getResourceAsStream returns null if the resource is absent, and the read below would then
    // throw.
    InputStream in = MenuBar.class.getResourceAsStream("resources/Fichero_Base_Consulta_Estado.xml");
    File fichero = new File(nombre);
    FileOutputStream out = new FileOutputStream(fichero);
    int c;
    while ((c = in.read()) != -1)
      out.write(c);

    in.close();
    out.close();
    return fichero;
  }

  /**
   * Metodo generar ficheros en formato ZIP para enviar
   * @param pathFicheros Ruta donde se ubican los adjuntos
   * @param pathFicheroFactura Ruta de la facturas
   * @param ficheroFactura Nombre del fichero factura
   * @return String con el nombre del zip creado
   * @throws IOException Sale por errores
   */
  private String filesToZip(String pathFicheros, String pathFicheroFactura, String ficheroFactura) throws IOException {
    byte[] buf = new byte[1024];
    String ficheros[] = new File(pathFicheros).list();
    // The ZIP is written into the temporary file itself, in the temp folder.
    String ficheroZip = File.createTempFile("out", ".zip").getAbsolutePath();
    // Create the ZIP file
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ficheroZip));

    FileInputStream in = null;
    // Compress the files
    for (int i = 0; i < ficheros.length; i++) {
      // The hidden check looks at the bare name, so it resolves against the working directory, not
      // against pathFicheros.
      if (!new File(ficheros[i]).isHidden()) {
        in = new FileInputStream(new StringBuffer().append(pathFicheros).append(File.separator).append(ficheros[i]).toString());
        // Add ZIP entry to output stream.
        out.putNextEntry(new ZipEntry(ficheros[i]));
        // Transfer bytes from the file to the ZIP file
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        // Complete the entry
        out.closeEntry();
        in.close();
      }
    }

    in = new FileInputStream(new StringBuffer().append(pathFicheroFactura).append(File.separator).append(ficheroFactura).toString());
    out.putNextEntry(new ZipEntry(ficheroFactura));
    // Transfer bytes from the file to the ZIP file
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
    // Complete the entry
    out.closeEntry();
    in.close();

    // Complete the ZIP file
    out.close();
    return ficheroZip;
  }

  /**
   * Metodo para enviar las facturas
   * @param modoDeEjecucion    modo en que se ejecuta el proceso (Grafico o Planificador)
   * @return boolean
   */
  public boolean enviarFacturas(String modoDeEjecucion) {
    Client client = null;
    FileDataSource ficheroEntrada = null;
    SendFileBeanSet result = null;
    HashMap guidsBorrador = new HashMap();

    boolean salida = true;
    loggerInput.info("Inicio de enviar facturas");
    try {

      client = login();
      FileDataSource fds = null;
      DataHandler entrada = null;
      File facturaOrigen;
      File folder = Settings.getSettings().getFolder(Settings.getSettings().getPendingSent());
      // list() returns null when the folder cannot be read. The loop would then throw, and the
      // catch-all below reports it.
      String ficheros[] = folder.list();
      String factura = null;
      if (client != null) {
        // Status changes are checked before sending, using the same session.
        consultarCambioEstado(client, modoDeEjecucion);
        for (int i = 0; i < ficheros.length; i++) {
          factura = new StringBuffer().append(folder.getAbsolutePath()).append(File.separator).append(ficheros[i]).toString();
          // Skips folders and names no longer in Pending (an Att- folder moved with its invoice).
          if (new File(factura).isFile()) {
            // si hay adjuntos obtenemos el nombre del fichero:
            String nombre = new File(factura).getName();
            // The name is cut at its last "." to find the attachment folder; a name with no dot is
            // taken whole.
            String nombreFichero = nombre.lastIndexOf(".") != -1 ? nombre.substring(0, nombre.lastIndexOf(".")) : nombre;
            String rutaAjuntos = new StringBuffer().append(folder.getAbsolutePath()).append(File.separator).append("Att-").append(nombreFichero).toString();
            if ((factura != null) && (factura.trim().length() > 0)) {
              // The attachment folder is found under the same prefix that the receive flow uses.
              if (new File(rutaAjuntos).exists()) {
                // Compress the files
                logger.debug(new StringBuffer().append("Enviando Factura ").append(factura).append(" con ").append(new File(rutaAjuntos).list().length).append(
                    " adjuntos...").toString());
                String ficheroZip = filesToZip(rutaAjuntos, folder.getAbsolutePath(), new File(factura).getName());
                ficheroEntrada = new FileDataSource(ficheroZip);
                entrada = new DataHandler(ficheroEntrada);
                // Invoices with attachments go through a separate service call. The invoice file
                // name is passed as the first argument.
                SendInvoicesWithAttachmentsBean resultAdjuntos = client.sendInvoicesWithAttachments(ficheros[i], "380", Settings.getSettings().getTipoFacturaEnviar(), new Integer(102), new Boolean(false), new Boolean(Settings.getSettings().isPreservarIdFiscal()), null, entrada);
                // Success means no error and an import status that contains "Correcta". Only then
                // are the invoice and its folder moved, and the temporary ZIP deleted.
                if ((resultAdjuntos != null) && !resultAdjuntos.getError() && (resultAdjuntos.getSendInvoiceBean() != null) && (resultAdjuntos.getSendInvoiceBean().getEstadoImportacion().indexOf("Correcta") != -1)) {
                  moverFactura(factura, Settings.getSettings().getProcessedSent());
                  moverFactura(rutaAjuntos, Settings.getSettings().getProcessedSent());
                  new File(ficheroZip).delete();
                  logger.debug(new StringBuffer().append("Factura ").append(factura).append(" enviada").toString());
                  // For attachments, the key stored is the external code. The plain send path
                  // stores the draft GUID instead.
                  guidsBorrador.put(resultAdjuntos.getSendInvoiceBean().getCodExterno(), resultAdjuntos.getSendInvoiceBean().getEstadoImportacion());
                } else {
                  logger.error(new StringBuffer().append("Error al enviar la factura ").append(factura).append("\n, mensaje Error ").append(
                      resultAdjuntos.getMessage()).toString());
                  salida = false;
                }
              } else {
                facturaOrigen = new File(factura);
                // The invoice is copied to a temporary file, and that copy is what gets sent. The
                // copy is deleted once the send has returned.
                File temp = File.createTempFile(ficheros[i], ".txt");

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(facturaOrigen));
                OutputStream out = new FileOutputStream(temp);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                  out.write(buf, 0, len);
                }
                in.close();
                out.close();

                fds = new FileDataSource(temp);

                entrada = new DataHandler(fds);
                result = null;

                // sendInvoices returns null if the call throws, and that case is handled below as
                // a failed send.
                result = sendInvoices(modoDeEjecucion, client, entrada, "380", Settings.getSettings().getTipoFacturaEnviar());
                temp.delete();
                if ((result != null) && !result.getError() && (result.getSize() != 0) && (result.getElement(0).getEstadoImportacion().indexOf("Correcta") != -1)) {
                  moverFactura(factura, Settings.getSettings().getProcessedSent());
                  logger.debug(new StringBuffer().append("Factura ").append(factura).append(" enviada").toString());

                  guidsBorrador.put(result.getElement(0).getGuidBorrador(), result.getElement(0).getEstadoImportacion());
                } else {
                  salida = false;
                  logger.error(new StringBuffer().append("Error al enviar la factura ").append(factura).append("\n, mensaje Error ").append(
                      result != null ? result.getMessage() : null).toString());

                }

              }
            } else {
              salida = false;
              logger.error("Error al obtener la dirección de la factura");
            }
          }
        }
        // The map keys drop duplicate GUIDs. The values are never read again.
        if (guidsBorrador.size() != 0) {
          MainScreen.updateTree();
          // Waits 10 seconds after sending before asking for the definitive GUIDs of the sent
          // drafts.
          Thread.sleep(10000);
          Set guidsBorradorSinDuplicados = guidsBorrador.keySet();
          Iterator iterator = guidsBorradorSinDuplicados.iterator();
          String[] guids = new String[guidsBorrador.size()];
          int i = 0;
          while (iterator.hasNext()) {

            guids[i] = (String) iterator.next();
            i++;
          }

          // The PDF and signed downloads and the final success dialog depend only on this set
          // being non-empty, not on every send having worked.
          GUIDFacturaBeanSet guidFacturaSet = client.getDefinitiveGUIDs(guids);
          if (guidFacturaSet.getSize() != 0) {
            if (Settings.getSettings().isAutoPDFEnvio()) {
              loggerInput.info("Bajando Facturas enviadas en PDF.");
              bajarFacturasFormato(modoDeEjecucion, guidFacturaSet, client, "PDF");
            }
            if (Settings.getSettings().isAutoFirmadaEnvio()) {
              loggerInput.info("Bajando Facturas enviadas firmadas.");
              bajarFacturasFormato(modoDeEjecucion, guidFacturaSet, client, "COPIA");
            }
            visualizaError(modoDeEjecucion, "Información", "El proceso de envío de facturas finalizó correctamente.\n", 0);
          }
        }
      }
      client.logout();
    } catch (FileNotFoundException fe) {
      salida = false;
      loggerOutput.error(fe.getMessage());
      visualizaError(modoDeEjecucion, "Error", "Error al intentar ubicar el fichero de configuraciones ", 0);
    } catch (LoginException le) {
      salida = false;
      loggerOutput.error(le.getMessage());
      le.printStackTrace();
      visualizaError(modoDeEjecucion, "Error", "Error. Ha habido un fallo en la conexion al servidor (al realizar el login).\n\n", 0);
    } catch (SecurityException se) {
      salida = false;
      loggerOutput.error(new StringBuffer().append("Problemas de permisos al guardar/leer las facturas enviadas, "). //$NON-NLS-1$
          append(se.getMessage()).toString());
      visualizaError(modoDeEjecucion, "Error", "Error. Problemas en guardar las facturas recibidas\n", 0);
    } catch (Throwable t) {
      t.printStackTrace();
      salida = false;
      loggerOutput.error(new StringBuffer().append("Error Crítico en enviar factura, "). //$NON-NLS-1$
          append(t.getMessage()).toString());
      visualizaError(modoDeEjecucion, "Error", "Error crítico al enviar facturas\n", 0);
    }
    loggerOutput.info("Fin de recibir facturas"); //$NON-NLS-1$
    return salida;
  }

  /**
   * Metodo para enviar las facturas desde el Planificador
   * @param modoDeEjecucion    modo en que se ejecuta el proceso (Grafico o Planificador)
   * @return boolean
   */
  public boolean enviarFacturasPlanificador(String modoDeEjecucion) {
    Client client = null;
    SendFileBeanSet result = null;
    HashMap guidsBorrador = new HashMap();

    boolean salida = true;
    loggerInput.info("Inicio de enviar facturas desde el Planificador");
    try {

      client = login();
      FileDataSource fds = null;
      DataHandler entrada = null;
      File facturaOrigen;
      File folder = Settings.getSettings().getFolder(Settings.getSettings().getPendingSent());
      String ficheros[] = folder.list();
      String factura = null;
      if (client != null) {
        for (int i = 0; i < ficheros.length; i++) {

          factura = new StringBuffer().append(folder.getAbsolutePath()).append(File.separator).append(ficheros[i]).toString();
          // Folders (such as an Att- attachments folder) are not invoices and are skipped.
          if (new File(factura).isDirectory()) {
            continue;
          }

          if ((factura != null) && (factura.trim().length() > 0)) {
            facturaOrigen = new File(factura);
            File temp = File.createTempFile(ficheros[i], ".txt");

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(facturaOrigen));
            OutputStream out = new FileOutputStream(temp);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }
            in.close();
            out.close();

            fds = new FileDataSource(temp);

            entrada = new DataHandler(fds);
            result = null;

            result = sendInvoices(modoDeEjecucion, client, entrada, "380", Settings.getSettings().getTipoFacturaEnviar());
            temp.delete();
            // Unlike the interactive version, the error flag on the result is not checked. Only
            // the size and the "Correcta" text decide success.
            if ((result != null) && (result.getSize() != 0) && (result.getElement(0).getEstadoImportacion().indexOf("Correcta") != -1)) {
              moverFactura(factura, Settings.getSettings().getProcessedSent());
              logger.debug(new StringBuffer().append("Factura ").append(factura).append(" enviada desde el Planificador").toString());

              guidsBorrador.put(result.getElement(0).getGuidBorrador(), result.getElement(0).getEstadoImportacion());
            } else {
              salida = false;
              logger.debug(new StringBuffer().append("Error al enviar la factura ").append(factura).append(" desde el Planificador.").toString());
            }
          } else {
            salida = false;
            loggerOutput.error("Error al obtener la dirección de la factura desde el planificador.");
          }
        }
        if (guidsBorrador.size() != 0) {
          Thread.sleep(10000);
          Set guidsBorradorSinDuplicados = guidsBorrador.keySet();
          Iterator iterator = guidsBorradorSinDuplicados.iterator();
          String[] guids = new String[guidsBorrador.size()];
          int i = 0;
          while (iterator.hasNext()) {

            guids[i] = (String) iterator.next();
            i++;
          }

          GUIDFacturaBeanSet guidFacturaSet = client.getDefinitiveGUIDs(guids);
          if (guidFacturaSet.getSize() != 0) {
            if (Settings.getSettings().isAutoPDFEnvio()) {
              loggerInput.info("Bajando Facturas enviadas en PDF desde del planificador.");
              bajarFacturasFormato(modoDeEjecucion, guidFacturaSet, client, "PDF");
            }
            if (Settings.getSettings().isAutoFirmadaEnvio()) {
              loggerInput.info("Bajando Facturas enviadas firmadas desde el planificador.");
              bajarFacturasFormato(modoDeEjecucion, guidFacturaSet, client, "COPIA");
            }
          }
          // This dialog is shown whenever at least one send succeeded, even if the definitive GUID
          // set comes back empty.
          visualizaError(modoDeEjecucion, "Información", "El proceso de envío de facturas finalizó correctamente.\n");
        }
      }
      client.logout();
    } catch (FileNotFoundException fe) {
      salida = false;
      loggerOutput.error(fe.getMessage());
      visualizaError(modoDeEjecucion, "Error", "Error al intentar ubicar el fichero de configuraciones ");
    } catch (LoginException le) {
      salida = false;
      loggerOutput.error(le.getMessage());
      le.printStackTrace();
      visualizaError(modoDeEjecucion, "Error", "Error. Ha habido un fallo en la conexion al servidor (al realizar el login).\n");
    } catch (SecurityException se) {
      salida = false;
      loggerOutput.error(new StringBuffer().append("Problemas de permisos al guardar/leer las facturas enviadas, "). //$NON-NLS-1$
          append(se.getMessage()).toString());
      visualizaError(modoDeEjecucion, "Error", "Error. Problemas en guardar las facturas recibidas\n");
    } catch (Throwable t) {

      salida = false;
      loggerOutput.error(new StringBuffer().append("Error Crítico en enviar factura, "). //$NON-NLS-1$
          append(t.getLocalizedMessage()).toString());
      visualizaError(modoDeEjecucion, "Error", "Error crítico al enviar facturas\n");
    }
    loggerOutput.info("Fin de recibir facturas"); //$NON-NLS-1$
    return salida;
  }

  /**
   * Reads the file as text and joins its lines with no separator, so line breaks are lost. On any
   * failure it returns whatever was read so far.
   */
  private String leerFactura(String factura) {
    String linea = "";
    String salida = "";
    try {
      BufferedReader br = new BufferedReader(new FileReader(factura));

      linea = br.readLine();
      while (linea != null) {
        salida = new StringBuffer().append(salida).append(linea).toString();

        linea = br.readLine();
      }
      br.close();
    } catch (IOException ioe) {
      loggerOutput.error(new StringBuffer().append("Error en la lectura de la factura "). //$NON-NLS-1$
          append(factura).append(" al enviar").toString()); //$NON-NLS-1$
    } catch (Throwable t) {
      loggerOutput.error("Error al leer factura");
    }
    return salida;
  }

  /**
   * Moves a file or folder into moverA under the same name. It returns true on success and false
   * when the move fails. Despite its name, error is the success flag.
   */
  public boolean moverFactura(String factura, String moverA) {
    boolean error = true;
    try {
      File fileFactu = new File(factura);

      File direc = new File(new StringBuffer().append(moverA).append(File.separator).append(fileFactu.getName()).toString());

      boolean out;
      // If a file with that name is already in the target, the pending copy is removed, and the
      // result comes from that delete.
      if (direc.exists()) {
        logger.error(new StringBuffer().append("Factura ").append(factura).append(" ya existe en processed. Se borrara de pending").toString());
        fileFactu.renameTo(direc);
        out = fileFactu.delete();
      } else {
        out = fileFactu.renameTo(direc);

      }
      System.out.println(factura);

      if (!out) {
        error = false;
        logger.error("Error moviendo el fichero");
      }

    } catch (SecurityException se) {
      error = false;

      logger.error(new StringBuffer().append("Error al mover la factura ").append(se.getLocalizedMessage()).toString());
    } catch (NullPointerException npe) {
      error = false;
      npe.printStackTrace();
      logger.error(new StringBuffer().append("Nombre erroneo ").append(npe.getLocalizedMessage()).toString());

    } catch (Throwable t) {
      t.printStackTrace();
    }

    // Any other Throwable is printed and the method still returns true.
    return error;

  }

  /**
   * Sends one file. Any failure, including a result with no elements, is logged and returns
   * whatever was assigned, possibly null.
   */
  private SendFileBeanSet sendFile(Client client, DataHandler entrada, String tipoDoc, String formatoDoc) {
    SendFileBeanSet sale = null;
    try {

      sale = client.sendFile(entrada, tipoDoc, formatoDoc);
      loggerOutput.info(sale.getElement(0).getEstadoImportacion());
      if (sale.getElement(0).getEstadoImportacion().indexOf("Incorrecta") != -1)
        loggerOutput.error(new StringBuffer().append("Error de envio de facturas: ").append(sale.getElement(0).getEstadoImportacion()).toString());
      if (sale.getError())
        loggerOutput.error(new StringBuffer().append("Error en el envio de facturas: ").append(sale.getError()).toString());

    } catch (Throwable e) {
      loggerOutput.error("Error");
    }
    return sale;
  }

  /**
   * Sends invoices with the same fixed options as the attachment path. The displayed message comes
   * from the first element's import status. Any exception is swallowed and gives null or a partial
   * result.
   */
  private SendFileBeanSet sendInvoices(String modoDeEjecucion, Client client, DataHandler entrada, String tipoDoc, String formatoDoc) {
    SendFileBeanSet sale = null;
    try {

      sale = client.sendInvoices(tipoDoc, formatoDoc, new Integer(102), new Boolean(false), new Boolean(Settings.getSettings().isPreservarIdFiscal()), null, entrada);
      // A result with no elements throws here, and the catch below then returns the set unchecked.
      loggerOutput.info(sale.getElement(0).getEstadoImportacion());
      if (sale.getElement(0).getEstadoImportacion().indexOf("Incorrecta") != -1) {
        loggerOutput.error(new StringBuffer().append("Error de envio de facturas: ").append(sale.getElement(0).getEstadoImportacion()).toString());
        visualizaError(modoDeEjecucion, "Error de envio de facturas", sale.getElement(0).getEstadoImportacion());
      }
      if (sale.getError()) {
        loggerOutput.error(new StringBuffer().append("Error en el envio de facturas: ").append(sale.getError()).toString());
        visualizaError(modoDeEjecucion, "Error de envio de facturas", sale.getMessage());

      }

    } catch (Throwable e) {
      loggerOutput.error("Error");
    }
    return sale;
  }

}
