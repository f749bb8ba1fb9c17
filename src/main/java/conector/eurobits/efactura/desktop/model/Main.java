/*
 * Starts the graphical connector: it loads the visual settings, builds the main screen, then
 * passes the calling thread to the scheduler. Configuration errors are shown in dialogs instead of
 * being thrown. A configuration folder can optionally be set first.
 */
package conector.eurobits.efactura.desktop.model;

import conector.eurobits.efactura.desktop.view.MainScreen;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Clase main del conector genérico.
 */
public class Main {

        /** Se inicializa el logger. */
        private static final Logger logger = Logger.getLogger(Main.class);

        /**
         * Funcion main que arranca el conector que incluye la interfaz grafica.
         * @param args son los argumentos que acompañan al main.
         */
        public static void main(String[] args) {
                Main ma = new Main();
            	ma.ejecutar();
        }
        
        /**
         * Inicia el main para lanzar la interfaz
         */
        public void ejecutar(){
        	// DocumentException is caught before IOException and the general Exception, so a
        	// malformed config.xml, an unreadable file and any other start-up failure each get
        	// their own message.
        	try {
                 initSettings();
				 logger.info("Settings inicializados");
                 
                 logger.info("Inicio del conector generico (Modo gr\u00e1fico)");
                 MainScreen ms = new MainScreen();
                 ms.build();
                 
                 // Planificador.ejecutar calls run() directly, so its endless polling loop runs on
                 // this same thread and this call returns only when that loop stops.
                 Planificador plan=new Planificador();
                 plan.ejecutar();
                 
             } catch (DocumentException e) {
            	 JOptionPane.showMessageDialog(null, 
         					 "El fichero config.xml esta mal escrito. ",
         					 "Error en config.xml", JOptionPane.ERROR_MESSAGE);
            	 System.err.println(e.getMessage());
             } catch (IOException e) {
            	 JOptionPane.showMessageDialog(null, 
						 	 "No se puede leer el fichero de configuraci\u00f3n", 
						 	 "Error en config.xml", JOptionPane.ERROR_MESSAGE);
            	 System.err.println(e.getMessage());
             } catch (Exception e){
            	 e.printStackTrace();
            	 logger.error(e.getMessage());
            	 JOptionPane.showMessageDialog(null, 
	 					 "Error al crear la interfaz: " + e.getMessage(), 
	 					 "Error", JOptionPane.ERROR_MESSAGE);
             }
              
			 // Reached only after the scheduler loop ends or after one of the caught errors.
			 logger.info("Fin del conector generico (Modo gr\u00e1fico)");      

        }
        
        /*** Permite iniciar el conector desde una ruta personalizada
         * @param ruta
         */
        public void ejecutar(String ruta){
        	// The folder is stored in the shared Settings before ejecutar runs, so it is already
        	// set when settings loading starts.
        	Settings.getSettings().setBaseFolder(new File(ruta));
        	ejecutar();
        }
        
        
        /*
         * Carga el fichero de configuracion
         */
        public static VisualSettings initSettings() throws DocumentException, IOException {
            // Fallback chain: the file on disk first, then the classpath copy, then the defaults.
            // Whichever of the last two is used is saved and then read back from disk.
            VisualSettings settings = SettingsFactory.loadVisualSettingsFromPath();
            if (settings == null){
                settings = SettingsFactory.loadVisualSettingsFromClassPath();
                if (settings == null){
                    settings = VisualSettings.getVisualSettings();
                }
                SettingsFactory.save(settings);
                //Se vuelve a cargar
                settings = SettingsFactory.loadVisualSettingsFromPath();
            }
            return settings;
        }   
        
    
}
