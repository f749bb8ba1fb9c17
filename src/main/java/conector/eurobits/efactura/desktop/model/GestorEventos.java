package conector.eurobits.efactura.desktop.model;

import conector.eurobits.efactura.desktop.controller.Constantes;
import conector.eurobits.efactura.desktop.controller.OperacionesWS;
import conector.eurobits.efactura.desktop.controller.PDFPrint;
import conector.eurobits.efactura.desktop.view.ControlPanel;
import conector.eurobits.efactura.desktop.view.MainScreen;
import conector.eurobits.efactura.desktop.view.NombresMenus;
import conector.eurobits.efactura.desktop.view.ParametrosForm;
import conector.eurobits.efactura.desktop.view.RecuperarFacturasTramitadas;
import conector.eurobits.efactura.desktop.view.VentanaInformacion;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * GestorEventos para gestionar las acciones que se realizan desde la interfaz
 * grafica. Se implementa desde un thread independiente, separado de la interfaz
 * grafica.
 */
public class GestorEventos extends Thread implements ActionListener,
                                                     NombresMenus {
    /** Logger para gestionar la traza. */
    private static final Logger logger = Logger.getLogger(GestorEventos.class);

    /** Operacion asociada al evento. */
    private String operacion = "";

    /** Si esta en el menu, true, si no false. */
    private static volatile boolean enMenu = false;

    
    /**
     * Shared by every instance; set only through the single-argument JFrame constructor and passed
     * as owner to ParametrosForm, so it stays null until that constructor has run.
     */
    private static JFrame frame;
    
    /**
     * Builds a handler with an empty operation; run() on such an instance matches no branch and
     * only toggles the busy flag and cursor.
     */
    public GestorEventos() {
    }
    
    /**
     * Constructor del GestorEventos.
     * @param op la operacion asociada al evento.
     */
    public GestorEventos(String op) {
        operacion = op;
    }
    
    /**
     * Setea el frame principal de la interfaz
     * @param frame
     */
    public GestorEventos(JFrame frame){
    	// Writes the static field, so the latest frame given replaces the one used by every
    	// handler.
    	GestorEventos.frame = frame;
    }

    /**
     * Creación de las acciones a partir del evento. Comprueba que no se pueda
     * realizar dos eventos a la vez en un primer momento, luego comprueba cuales
     * son las acciones de los botones y lanza dichas acciones.
     * @param ae accion a realizar.
     */
    public void actionPerformed(ActionEvent ae) {
        // Guards against a null event; a null action command still throws in the equals calls
        // below.
        if (ae != null && ae.toString() != null &&
                ae.toString().trim().length() > 0) {
            if (ae.getActionCommand().equals("Salir")) {
            	logger.info("Fin de la aplicaci\u00f3n");
                // Ends the JVM at once, including any operation thread or scheduler still running.
                System.exit(0);
            } else if (ae.getActionCommand().equals("Acerca de")) {
                JOptionPane.showMessageDialog(null, "Conector Sistema eFactura EUROBITS v " + 
                									VisualSettings.getSettings().getVersion()+"\n " +
                									"Sistema eFactura Eurobits" ,
                									"Acerca de...", JOptionPane.INFORMATION_MESSAGE);
            } else if (ae.getActionCommand().equals("Imprimir")) {
            	// An empty name means no invoice is shown, so nothing is printed.
            	if(!MainScreen.getFicheroVisualizado().equalsIgnoreCase("")){
	                logger.info("Imprimiendo factura " + MainScreen.getFicheroVisualizado());
	                
	                String file_name =    MainScreen.getFicheroVisualizado();
	    	        // Always takes the first print service; with no printers installed the user is
	    	        // told so and nothing is printed.
	    	        PrintService[] impresoras = PrinterJob.lookupPrintServices();
	    	        if (impresoras.length == 0) {
	    	        	JOptionPane.showMessageDialog(null, "No hay ninguna impresora instalada.",
	    	        			"Imprimir", JOptionPane.ERROR_MESSAGE);
	    	        	return;
	    	        }
	    	        String printerName =  impresoras[0].getName();

	    	        logger.debug("File :"+file_name);
	    	        logger.debug("Printer :"+printerName);
	    	        PDFPrint impresion = new PDFPrint(file_name);
	    	        impresion.printPages();
	    	        System.out.println("End "+printerName);
	    	          
	                
            	}
            } else if (ae.getActionCommand().equals("Actualizar")) {
                MainScreen.updateTree();

            } else if (ae.getActionCommand().equals("Par\u00e1metros") && !enMenu) {
                logger.info("Inicio Configuracion");
                JFrame conf = new ParametrosForm(frame);
                conf.setIconImage(MainScreen.readImageIcon("Eurobits.PNG").getImage());
                conf.show();
                logger.info("Fin Configuracion");
            } else if (ae.getActionCommand().equals("Personalizar Interfaz") && !enMenu) {
            	ControlPanel.main(null);
            }
            	// Runs after every command, including those handled above, so each one also starts
            	// a worker whose run() toggles the busy flag and cursor even when its name matches
            	// no operation.
            	if (!enMenu) {
            		// Set here, on the event thread, so a second quick click is refused.
            		enMenu = true;
                	GestorEventos ges = new GestorEventos(ae.getActionCommand());
                	ges.start();
                } else {
                	// Shown when a worker thread is still running, since enMenu is set for the
                	// whole of run().
                	JOptionPane.showMessageDialog(null, "Operacion no disponible en " + 
                			"este momento . " + ae.getActionCommand() +
                			" en curso", "No disponible",
                			JOptionPane.ERROR_MESSAGE);
                }
	    }
    }
    
    /**
	 * Sirve para visualizar la ventana de error o no.
	 */
	private void visualizaError(String modoDeEjecucion, String titulo, String error, int codigoError) {
		// Only graphical mode opens a window; any other mode leaves the error to the log alone.
		if (modoDeEjecucion.equals(Constantes.MODO_GRAFICO)) {
			new VentanaInformacion(titulo, error,
							codigoError);
		}
	}

    /**
     * Realiza la operación solicitada realizado en el menu.
     */
    public void run() {
        // Static flag, so while any worker runs, Parámetros, Personalizar Interfaz and new
        // operations are refused; actionPerformed has already set it before starting the thread.
        enMenu = true;
        try {
            MainScreen.changeCursor(Cursor.WAIT_CURSOR);

            if (operacion.equals("Tramitar emisi\u00f3n y recepci\u00f3n de facturas")) {
                logger.info("Inicio de Emisi\u00f3n y recepeci\u00f3n de facturas");
                // Receiving still runs when sending fails; each failure gets its own error window.
                if (!OperacionesWS.getInstance().enviarFacturas(Constantes.MODO_GRAFICO)) {
					visualizaError(Constantes.MODO_GRAFICO, "Error",
							"Problemas en el proceso de env\u00edo de facturas, verificar el Log.\n", 0 );
				}
				if (!OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_GRAFICO)) {
					visualizaError(Constantes.MODO_GRAFICO, "Error",
							"Problemas en el proceso de recepeci\u00f3n de facturas, verificar el Log.\n", 0 );
				}
                logger.info("Fin de Emisi\u00f3n y recepeci\u00f3n de facturas");
            } else if(operacion.equals("Tramitar emisi\u00f3n de facturas")) {
                logger.info("Inicio de Tramitar emisi\u00f3n de facturas");
                if(!OperacionesWS.getInstance().enviarFacturas(Constantes.MODO_GRAFICO)){
					visualizaError(Constantes.MODO_GRAFICO, "Error",
							"Problemas en el proceso de envio de facturas, verificar el Log.\n" ,0 );
				}
                logger.info("Fin de Tramitar emisi\u00f3n de facturas");
            } else if(operacion.equals("Tramitar recepci\u00f3n de facturas")){
            	logger.info("Inicio de Tramitar recepci\u00f3n de facturas");
            	if (!OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_GRAFICO)) {
					visualizaError(Constantes.MODO_GRAFICO, "Error",
							"Problemas en el proceso de recepeci\u00f3n de facturas, verificar el Log.\n", 0 );
				}
            	logger.info("Fin de Tramitar recepci\u00f3n de facturas");
            } else if(operacion.equals("Recuperar facturas ya tramitadas")){
            	logger.info("Inicio de Recuperar facturas");
            	// The RecuperarFacturasTramitadas constructor does the work; the instance is not
            	// kept.
            	new RecuperarFacturasTramitadas();
            	logger.info("Fin de Recuperar facturas");
            }
            MainScreen.changeCursor(Cursor.DEFAULT_CURSOR);

        } catch (Throwable t) {
            // Catches Throwable so the busy flag and cursor are always restored and later
            // operations are not blocked.
            JOptionPane.showMessageDialog(null,
            							"Error irrecuperable en al realizar, " +
            							operacion ,
            							"Error Cr\u00edtico", JOptionPane.ERROR_MESSAGE);
            logger.error("Error al solicitar una operaci\u00f3n:" +  t.getMessage());
            logger.debug("Traza:", t);
            if (t.getCause() != null) {
                logger.error(t.getCause().getMessage());
                logger.debug("Traza:", t.getCause());
            }
            MainScreen.changeCursor(Cursor.DEFAULT_CURSOR);
            enMenu = false;
        }
        enMenu = false;
        MainScreen.changeCursor(Cursor.DEFAULT_CURSOR);
    }
}
