package conector.eurobits.efactura.desktop.model;

import conector.eurobits.efactura.desktop.controller.Constantes;
import conector.eurobits.efactura.desktop.controller.OperacionesWS;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Planificador para gestionar las acciones que se realizan de forma automatica. 
 */
public class Planificador extends Thread{
	
	/** Se inicializa el logger. */
    private static final Logger logger = Logger.getLogger(Planificador.class);
	
	/**
	 * Loop period in ms; each pass subtracts this amount from the pending timers.
	 */
	private final int TIME_REVIEW = 30000; //Tiempo entre comprobacion: 30seg.
	
	/** Tiempo del proximo evento en milisegundos respecto del envio*/
	private long timeUpdateEnvio=-1;
	
	/** Tiempo del proximo evento en milisegundos respecto de la recibir*/
	private long timeUpdateRecibir=-1;
	
	/** Tiempo inicial en milisegundos respecto del envio*/
	private long initialTimeEnvio=-1;
	
	/** Tiempo inicial en milisegundos respecto de la recibir*/
	private long initialTimeRecepcion=-1;
	
	 /**
	  * Funcion main que arranca el conector en modo planificador.
	  * @param args son los argumentos que acompañan al main.
	  */
	 public static void main(String[] args) {
		 Planificador plan=new Planificador();
		 plan.ejecutar();
	 }
        
     /**
      * inicia el conector para lanzar el planificador
      */
     public void ejecutar(){
    	 try {
    		 //Inicializa los settings globales
    		 initSettings();
    		 logger.info("Settings inicializados");
    		 
    		 logger.info("Inicio del planificador");
        	 // Calls run() directly on the current thread, so this call blocks; setDaemon is
        	 // reached only after the loop ends.
        	 Planificador plan=new Planificador();
             plan.run();
             plan.setDaemon(true);  //Thread en segundo plano
         } catch (DocumentException de) {
        	 JOptionPane.showMessageDialog(null, "El fichero config.xml esta mal escrito. " + de.getMessage(),
        			 						 "Error en config.xml", JOptionPane.ERROR_MESSAGE);
         } catch (IOException e) {
        	 JOptionPane.showMessageDialog(null, 
        			 						"No se puede leer el fichero de configuraci\u00f3n. " + e.getMessage(),
        			 						"Error en config.xml", JOptionPane.ERROR_MESSAGE);
         } catch (SecurityException e1){
        	 logger.error("No hay permisos para crear el planificador. " + e1.getMessage());
         } catch (IllegalThreadStateException e2){
        	 logger.error("Ya existia el thread que se esta intentando crear. " + e2.getMessage());
         } catch (Exception e){
        	 logger.error(e.getMessage());
        	 JOptionPane.showMessageDialog(null, 
        			 			"Error Cr\u00edtico", "Error en config.xml",JOptionPane.ERROR_MESSAGE);
         }
     	logger.debug("Fin del planificador");      

     }
	 
     /*** Permite iniciar el conector desde una ruta personalizada
      * @param ruta
      */
     public void ejecutar(String ruta){
     	Settings.getSettings().setBaseFolder(new File(ruta));
     	ejecutar();
     }
     
     /*
      * Carga el fichero de configuracion de settings
      */
     public static Settings initSettings() throws DocumentException, IOException{
    	 Settings settings = SettingsFactory.loadGlobalSettingsFromPath();
         // Unlike the visual settings, the saved copy is not reloaded; the in-memory instance is
         // returned.
         if (settings == null){
                 settings = SettingsFactory.loadGlobalSettingsFromClassPath();
                 if (settings == null){
                         settings = Settings.getSettings();
                 }
                 SettingsFactory.save(settings);
         }             
         return settings;
     }
 
     /**
      * Realiza la operación planificada 
      */
     public void run(){
    	logger.debug("Inicio el Planificador");
    	try{
    		// Reads Settings on every pass, so enabling, disabling or changing intervals takes
    		// effect within one 30 s cycle.
    		while ( true ) {
    			//Tramitacion automatica respecto del envio
    			if (Settings.getSettings().isAutoPlanificadorEnvio()){
    				
	    			//Tiempo de actualizacion en milisegundos
	    			long newTimeUpdateEnvio=Settings.getSettings().getTiempoEnvioEnMinutos()*60000L;
    				//Se verifica los cambios en el tiempo de actualizacion
		    		if(timeUpdateEnvio<=0){
		    			//Inicia el temporizador automatico y realiza el envio
		    			timeUpdateEnvio=newTimeUpdateEnvio;
		    			// Remembers the configured interval to detect later changes.
		    			initialTimeEnvio=newTimeUpdateEnvio;
		    			// Sending runs on the first pass and again each time the timer has counted
		    			// down to 0, that is once per configured interval.
		    			OperacionesWS.getInstance().enviarFacturasPlanificador(Constantes.MODO_PLANIFICADOR);
		    			timeUpdateEnvio=timeUpdateEnvio-TIME_REVIEW;
		    		}else if(newTimeUpdateEnvio!=initialTimeEnvio){
		    			//Se inicia el temporizador por cambio de tiempo en la configuracion
		    			timeUpdateEnvio=newTimeUpdateEnvio;
		    			initialTimeEnvio=newTimeUpdateEnvio;
		    			timeUpdateEnvio=timeUpdateEnvio-TIME_REVIEW;
		    		}else{ //Se descuenta el tiempo transcurrido desde la ultima comprobacion
		    			timeUpdateEnvio=timeUpdateEnvio-TIME_REVIEW;
		    		}
    			}
	    		
    			//Tramitacion automatica respecto del recibir
    			if (Settings.getSettings().isAutoPlanificadorRecibir()){
    				
    				//Tiempo de actualizacion en milisegundos
	    			long newTimeUpdateRecibir=Settings.getSettings().getTiempoRecepcionEnMinutos()*60000L;
    				//Se verifica los cambios en el tiempo de actualizacion
		    		if(timeUpdateRecibir<=0){
		    			//Inicia el temporizador automatico y realiza la recepcion
		    			timeUpdateRecibir=newTimeUpdateRecibir;
		    			initialTimeRecepcion=newTimeUpdateRecibir;
		    			// Same rule as sending: reception runs once per configured interval.
		    			OperacionesWS.getInstance().recibirFacturasPlanificador(Constantes.MODO_PLANIFICADOR);
		    			timeUpdateRecibir=timeUpdateRecibir-TIME_REVIEW;
		    		}else if(newTimeUpdateRecibir!=initialTimeRecepcion){
		    			//Se inicia el temporizador por cambio de tiempo en la configuracion
		    			timeUpdateRecibir=newTimeUpdateRecibir;
		    			initialTimeRecepcion=newTimeUpdateRecibir;
		    			timeUpdateRecibir=timeUpdateRecibir-TIME_REVIEW;
		    		}else{ //Se descuenta el tiempo transcurrido desde la ultima comprobacion
		    			timeUpdateRecibir=timeUpdateRecibir-TIME_REVIEW;
		    		}
    			}
	    		
				logger.debug("Se duerme el planificador");
				Thread.sleep(TIME_REVIEW);
	        }//end while(true)
    	} catch (InterruptedException ie) {
    		logger.error("Este thread ha sido interrumpido. " + ie.getMessage());
    	} catch (Throwable t) {
			t.printStackTrace();
			logger.error("No se han inicializado los settings correctamente. " + t.getMessage());
		}
     }               


}
