package conector.eurobits.efactura.desktop.model;

import conector.eurobits.efactura.desktop.view.MenuBar;
import conector.eurobits.efactura.desktop.view.NombresMenus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Configuration class. Concentrates paths and all configurations parameters.
 */

public class Settings implements NombresMenus{
	
	/**
	 * String que indica la version del conector con el que estamos trabajando.
	 */
	private String version = "2.0";
	
	/**
	 * Path where the log configuration is contained.
	 */
	public static final String LOG_PATH = "Config";

	/**
	 * Name of the file where we keep the configuration of logs
	 */
	public static final String LOG_FILE_NAME = "log4j.xml";

	/**
	 * Name of the config file.
	 */
	public static final String CONFIG_FILE_NAME = "config.xml";

	public static final String APPLICATION_CONFIG_FILE_NAME = "application_config.xml";
	
	/**
	 * Name of the key file.
	 */
	public static final String KEY_FILE_NAME = "llaveERP.txt";

	private static Settings settings = null;

	/**
	 * Custom log4j Logger.
	 */
	protected final static Logger logger = Logger.getLogger(Settings.class);

	/**
	 * Main directory name, under the user home.
	 */
	protected static final String BASE_DIRECTORY = "SistemaeFactura";

	/**
	 * AccessKey path, from BASE_DIRECTORY.
	 */
	protected static final String KEY_PATH = "AccessKey";

	/**
	 * Config path, from BASE_FOLDER.
	 */
	protected static final String CONFIG_PATH = "Config";

	/**
	 * DataExchange path, from BASE_FOLDER.
	 */
	protected static final String DATA_PATH = "DataExchange";

	/**
	 * Payload input path, from DATA_PATH.
	 */
	protected static final String RECEIVED_PATH = "Received";

	/**
	 * Payload output path, from DATA_PATH.
	 */
	protected static final String SENT_PATH = "Sent";

	/**
	 * Payload invoices input path, from RECEIVED_PATH.
	 */
	protected static final String INVOICE_RECEIVED_PATH = "Invoices";

	/**
	 * PDF PATH, from INVOICE_RECEIVED_PATH.
	 */
	protected static final String PDF_RECEIVED_PATH = "PDF";

	/**
	 * Signed folder path, from INVOICE_RECEIVED_PATH.
	 */
	protected static final String SIGNED_RECEIVED_PATH = "Signed";

	/**
	 * Pending folder path, from INVOICE_RECEIVED_PATH.
	 */
	protected static final String PENDING_RECEIVED_PATH = "Pending";

	/**
	 * Processed folder path, from INVOICE_RECEIVED_PATH.
	 */
	protected static final String PROCESSED_RECEIVED_PATH = "Processed";

	/**
	 * Recovery folder, from INVOICE_RECEIVED_PATH.
	 */
	protected static final String RECOVERY_RECEIVED_PATH = "Recovery";

	/**
	 * Out Invoice path, from SENT_PATH.
	 */
	protected static final String INVOICE_SENT_PATH = "Invoices";

	/**
	 * Sent PDF PATH, from INVOICE_SENT_PATH.
	 */
	protected static final String PDF_SENT_PATH = "PDF";

	/**
	 * Sent Signed folder path, from INVOICE_SENT_PATH.
	 */
	protected static final String SIGNED_SENT_PATH = "Signed";

	/**
	 * Sent Pending path, from INVOICE_SENT_PATH.
	 */
	protected static final String PENDING_SENT_PATH = "Pending";
	
	/**
	 * Status received folder path. Para guardar en un directorio separado una copia de todos aquellos estados recibidos
	 * de documentos que se han enviado.
	 */
	protected static final String STATUS_RECEIVED_PATH = "Status";
	
	/**
	 * Status pending received folder path.
	 */
	protected static final String STATUS_PENDING_RECEIVED_PATH = "Pending";
	
	/**
	 * Status processed received folder path.
	 */
	protected static final String STATUS_PROCESSED_RECEIVED_PATH = "Processed";
	
	/**
	 * Status sent folder path.Para guardar en un directorio separado una copia de todos aquellos estados recibidos de 
	 * los documentos que se generan.
	 */
	protected static final String STATUS_SENT_PATH = "Status";
	
	/**
	 * Status pending sent folder path.
	 */
	protected static final String STATUS_PENDING_SENT_PATH = "Pending";
	
	/**
	 * Status processed sent folder path.
	 */
	protected static final String STATUS_PROCESSED_SENT_PATH = "Processed";

	/**
	 * Base installation folder.
	 */
	protected File baseFolder = null;
	
	/**
	 * Sent processed folder.
	 */
	protected static final String PROCESSED_SENT_PATH = "Processed";

	/**
	 * Url of the connection.
	 */
	protected String url = "http://frontend.service.example:8780/"
			+ "frontend/services/eFacturaWS";

	/**
	 * Password of the account on the connection.
	 */
	protected String password = "PASSWORD_PLACEHOLDER";

	/**
	 * Port of the proxi.
	 */
	protected String port = "";

	/**
	 * IP of the proxi.
	 */
	protected String ip = "";

	/**
	 * Normal Proxi
	 */
	protected boolean normalProxy = false;

	/**
	 * Advanced proxi.
	 */
	protected boolean advancedProxy = false;

	/**
	 * Advanced proxi user.
	 */
	protected String userProxy = "";

	/**
	 * Advanced proxi password.
	 */
	protected String passwordProxy = "";

	/**
	 * Scheduled Sending flag.
	 */
	protected boolean autoPlanificadorEnvio = false;

	/**
	 * Scheduled Sending delay.
	 */
	protected int tiempoPlanificadorEnvio = 300;

	/**
	 * Scheduled Receiving flag.
	 */
	protected boolean autoPlanificadorRecibir = false;

	/**
	 * Scheduled Receiving delay.
	 */
	protected int tiempoPlanificadorRecibir = 300;

	/**
	 * Tipo de la factura a enviar
	 */
	protected String tipoFacturaEnviar = "UBL10";

	/**
	 * Signed invoices flag for sending.
	 */
	protected boolean autoFirmadaEnvio = false;
	
	/**
	 * Generar todos los PDF Enviados.
	 */
	protected boolean autoPDFEnvio = false;

	/**
	 * Tipo de factura a recibir
	 */
	protected String tipoFacturaRecibir = "UBL10";

	/**
	 * Download successfully signed invoices.
	 */
	protected boolean autoFirmadaRecibir = false;
	
	/**
	 * Preserve the fiscal id of sent documents.
	 */
	protected boolean preservarIdFiscal = false;
	
	/**
	 * Magnitud del planificador de envio. Por defecto minutos.
	 */
	protected String magnitudPlanificadorEnvio = "Minutos";
	
	/**
	 * Magnitud del planificador de recepcion. Por defecto minutos.
	 */
	protected String magnitudPlanificadorRecepcion = "Minutos";
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Generar todos los PDF Recibidos.
	 */
	protected boolean autoPDFRecibir = false;
	
	/**
	 * CIF de la empresa.
	 */
	protected String cif = "";
	
	/**
	 * Folder where key is located.
	 */
	protected String keyFolder = null;

	/**
	 * Folder where data is located.
	 */
	protected String dataFolder = null;

	/**
	 * Folder where logs are located.
	 */
	protected String logFolder = null;

	/**
	 * Folder where configuration is located.
	 */
	protected String configFolder = null;

	/**
	 * Folder where PDF documents are located.
	 */
	protected String pdfReceivedFolder = null;

	/**
	 * Folder where received files are located.
	 */
	protected String inFolder = null;

	/**
	 * Folder where sent files are located.
	 */
	protected String outFolder = null;

	/*
	 * Folder where signed documents are located.
	 */
	protected String signedReceivedFolder = null;

	/*
	 * Folder where we keep the Invoices received from
	 * eInvoice.
	 */
	protected String invoiceReceivedFolder = null;

	/**
	 * Folder where we keep the Pending Invoices received from eInvoice.
	 */
	protected String pendingReceivedFolder = null;

	/**
	 * Folder where we keep the Processed Invoices received from eInvoice.
	 */
	protected String processedReceivedFolder = null;
	
	/**
	 * Folder where we keep the Recovery Invoices received from eInvoice.
	 */
	protected String recoveryReceivedFolder = null;
	
	/**
	 * Folder where we keep the estados recibidos.
	 */
	private String statusReceivedFolder = null;
	
	/**
	 * Folder where we keep the estados pendientes recibidos.
	 */
	private String statusPendingReceivedFolder = null;
	
	/**
	 * Folder where we keep the estados procesados recibidos.
	 */
	private String statusProcessedReceivedFolder = null;
	
	/**
	 * Folder where we keep the estados de los documentos enviados.
	 */
	private String statusSentFolder = null;
	
	/**
	 * Folder where we keep the pending status of the sent documents.
	 */
	private String statusPendingSentFolder = null;
	
	/**
	 * Folder where we keep the processed status of the sent documents.
	 */
	private String statusProcessedSentFolder = null;

	/**
	 * Folder where PDF Sent documents are located.
	 */
	protected String pdfSentFolder = null;

	/**
	 * Folder where Signed Sent documents are located.
	 */
	protected String signedSentFolder = null;

	/**
	 * Folder where Invoices Sent documents are located.
	 */
	protected String invoiceSentFolder = null;

	/**
	 * Folder where Pending Sent documents are located.
	 */
	protected String pendingSentFolder = null;

	/**
	 * Folder where Processed Sent documents are located.
	 */
	protected String processedSentFolder = null;
	
	/**
	 * Folder where Recovery Sent documents are located.
	 */
	protected String recoverySentFolder = null;
	
	/**
	 * Fecha de la última consulta a eFactura sobre cambios en los estados de los documenos.
	 */
	private Date fechaUltimaConsulta;
	
	public boolean isAutoFirmadaRecibir() {
		return autoFirmadaRecibir;
	}

	public boolean isAutoFirmadaEnvio() {
		return autoFirmadaEnvio;
	}

	public void setAutoFirmadaRecibir(boolean autoFirmadaRecibir) {
		this.autoFirmadaRecibir = autoFirmadaRecibir;
	}

	public void setAutoFirmadaEnvio(boolean autoFirmadaEnvio) {
		this.autoFirmadaEnvio = autoFirmadaEnvio;
	}

	public boolean isAutoPDFRecibir() {
		return autoPDFRecibir;
	}

	public boolean isAutoPDFEnvio() {
		return autoPDFEnvio;
	}

	public void setAutoPDFRecibir(boolean autoPDFRecibir) {
		this.autoPDFRecibir = autoPDFRecibir;
	}

	public void setAutoPDFEnvio(boolean autoPDFEnvio) {
		this.autoPDFEnvio = autoPDFEnvio;
	}

	public String getTipoFacturaRecibir() {
		return tipoFacturaRecibir;
	}
	
	public void setTipoFacturaRecibir(String factura) {
		tipoFacturaRecibir = factura;
	}
	
	public String getTipoFacturaEnviar() {
		return tipoFacturaEnviar;
	}
	
	public void setTipoFacturaEnviar(String factura) {
		tipoFacturaEnviar = factura;
	}
	
	/**
	 * Obtiene la fecha de la última consulta sobre cambios en los estados de los documentos.
	 * @return - fecha de la última consulta a eFactura.
	 */
	public Date getFechaUltimaConsulta() {
		return this.fechaUltimaConsulta;
	}
	
	/**
	 * Establece la fecha de la última consulta sobre cambios en los estados de los documentos.
	 * @param fechaUltimaConsulta fecha de la última consulta.
	 */
	public void setFechaUltimaConsulta(Date fechaUltimaConsulta) {
		this.fechaUltimaConsulta = fechaUltimaConsulta;
	}
	
	/**
	 * Obtiene el valor del tiempo del planificador de recibir.
	 * @return El valor del tiempo del planificador de recibir.
	 */
	public int getTiempoPlanificadorRecibir(){
		// The scheduler interval is always stored in minutes; this converts it to the current
		// magnitude with integer division. For example, 300 minutes reads as 5 in "Horas", and 100
		// minutes in "Horas" reads as 1 because the remainder is dropped.
		int tiempo = tiempoPlanificadorRecibir;
		
		if( "Horas".equals(magnitudPlanificadorRecepcion)){
			tiempo = tiempo/60;
		}
		else{
			// Both spellings are accepted; load and setMagnitudPlanificadorRecepcion store "Dias".
			if( "Dias".equals(magnitudPlanificadorRecepcion) || "Días".equals(magnitudPlanificadorRecepcion)){
				tiempo = tiempo/1440;
			}
		}
		
		return tiempo;
	}
	
	/**
     * Obtiene el valor del tiempo para recibir en minutos.
     * @return El valor del tiempo para recibir en minutos.
     */
    public int getTiempoRecepcionEnMinutos(){
        return tiempoPlanificadorRecibir;
    }
	
	/**
	 * Obtiene el valor del tiempo del planificador de envio.
	 * @return El valor del tiempo del planificador de envio.
	 */
	public int getTiempoPlanificadorEnvio(){
		// Same conversion as the receive interval: a stored 2880 minutes reads as 2 when the
		// magnitude is "Dias" or "Días".
		int tiempo = tiempoPlanificadorEnvio;
		
		if( "Horas".equals(magnitudPlanificadorEnvio)){
			tiempo = tiempo/60;
		}
		else{
			if( "Dias".equals(magnitudPlanificadorEnvio) || "Días".equals(magnitudPlanificadorEnvio)){
				tiempo = tiempo/1440;
			}
		}
		
		return tiempo;
	}
	
	/**
     * Obtiene el valor del tiempo  para enviar en minutos.
     * @return El valor del tiempo para enviar en minutos.
     */
    public int getTiempoEnvioEnMinutos(){
        return tiempoPlanificadorEnvio;
    }
	
	/**
	 * Establece el valor del tiempo del planificador de recibir.
	 * @param tiempo El valor del tiempo del planificador.
	 */
	public void setTiempoPlanificadorRecibir(int tiempo) {
		
		// Converts the value back to minutes using the magnitude that is current at call time. Set
		// the magnitude before the time, or the number is read in the old unit. For example, 3 in
		// "Horas" is stored as 180.
		int tiempoRecepcion = tiempo;
		
		if( "Horas".equals(magnitudPlanificadorRecepcion)){
			tiempoRecepcion =  tiempoRecepcion*60;
		}
		else{
			if( "Dias".equals(magnitudPlanificadorRecepcion) || "Días".equals(magnitudPlanificadorRecepcion)){
				tiempoRecepcion =  tiempoRecepcion*1440;
			}
		}
		
		this.tiempoPlanificadorRecibir = tiempoRecepcion;
	}
	
	/**
	 * Establece el valor del tiempo del planificador de envio.
	 * @param tiempo El valor del tiempo del planificador.
	 */
	public void setTiempoPlanificadorEnvio(int tiempo) {
		
		// The value is multiplied into minutes, so 2 in "Días" is stored as 2880. The magnitude
		// must already be set.
		int tiempoEnvio = tiempo;
		
		if( "Horas".equals(magnitudPlanificadorEnvio)){
			tiempoEnvio =  tiempoEnvio*60;
		}
		else{
			if( "Dias".equals(magnitudPlanificadorEnvio) || "Días".equals(magnitudPlanificadorEnvio)){
				tiempoEnvio =  tiempoEnvio*1440;
			}
		}
		
		this.tiempoPlanificadorEnvio = tiempoEnvio;
	}
	
	/**
	 * Establece el planificado para recibir como activado o desactivado.
	 * @param activo Indica si el planificador debe estar activo o desactivado.
	 */
	public void setAutoPlanificadorRecibir(boolean activo) {
		this.autoPlanificadorRecibir = activo;		
	}
	
	/**
	 * Establece el planificado para enviar como activado o desactivado.
	 * @param activo Indica si el planificador debe estar activo o desactivado.
	 */
	public void setAutoPlanificadorEnvio(boolean activo) {
		this.autoPlanificadorEnvio = activo;
	}
	
	protected Settings(){
	}
	

	/**
	 * This method is used for lazy instantiation.
	 * 
	 * @return A instance of the settings
	 */
	public static Settings getSettings() {
		// Lazily creates the one instance that load, loadApplicationInitConfig and the path
		// getters share.
		if (settings == null) {
			settings = new Settings();
		}
		return settings;
	}
	
	/**
	 * Returns true only for a non-null value that matches an entry of TIPOS_FACTURA, ignoring
	 * case. Null or unknown values return false.
	 */
	protected boolean comprobarTipoFactura(String factura){
		boolean valido = false;
		if(factura != null){
			
			for(int i = 0; i<TIPOS_FACTURA.length;++i){
				if(factura.equalsIgnoreCase(TIPOS_FACTURA[i]))
					valido=true;
			}
			
		}
		return valido;
	}

	/**
	 * @param configFile
	 * @throws DocumentException
	 */
	public Settings(File configFile) throws DocumentException {
		// load takes the config file location from the shared instance and stores what it reads in
		// this instance, which saves under the same base folder (-ruta).
		baseFolder = Settings.getSettings().baseFolder;
		load();

	}
	
	/**
	 * @return true si el planificador de recepción está activado
	 */
	public boolean isAutoPlanificadorRecibir() {
		return autoPlanificadorRecibir;
	}

	/**
	 * @return true si el planificador de envío está activado
	 */
	public boolean isAutoPlanificadorEnvio() {
		return autoPlanificadorEnvio;
	}

	/**
	 * @return la configuración del normalProxy
	 */
	public boolean isNormalProxy() {
		return normalProxy;
	}
	
	/**
	 * establece el normal proxy
	 * @param normal_proxy
	 */
	public void setNormalProxy(boolean normal_proxy){
		normalProxy = normal_proxy;
	}
	
	/**
	 * @return la configuración del advancedProxy
	 */
	public boolean isAdvancedProxy() {
		return advancedProxy;
	}

	/**
	 * Establece la configuración para el advancedProxy
	 * @param advanced_proxy
	 */
	public void setAdvancedProxy(boolean advanced_proxy) {
		advancedProxy = advanced_proxy;
	}

	/**
	 * @return el usuario del proxy
	 */
	public String getUserProxy() {
		return userProxy;
	}
	
	/**
	 * Establece el usuario del proxy
	 * @param user_proxy
	 */
	public void setUserProxy(String user_proxy){
		userProxy = user_proxy;
	}
	
	/**
	 * @return la contraseña del proxy
	 */
	public String getPasswordProxy() {
		return passwordProxy;
	}
	
	/**
	 * Establece la password del proxy.
	 * @param password_proxy
	 */
	public void setPasswordProxy(String password_proxy){
		passwordProxy = password_proxy;
	}

	/**
	 * Method that load the file that tell to the application where the rest of
	 * configuration files is located
	 * 
	 * @throws DocumentException
	 */
	public void loadApplicationInitConfig() throws DocumentException {
		getSettings();

		// The file lives under the user-home base directory, never under a configured base folder,
		// so it can be found before any other setting is known.
		File applicationConfigFile = getApplicationInitConfigFile();
		SAXReader reader = new SAXReader();
		Document document = null;
		
		// A "!" in the path means the application runs from inside a jar
		if (applicationConfigFile.getPath().indexOf("!") != -1 || !applicationConfigFile.exists()) {
			// Inside a jar, or on a first start with no file yet, the bundled default config is
			// read.
			document = reader.read(Settings.class.getResourceAsStream("/conector/eurobits/efactura/desktop/view/resources/config.xml"));
		} else {
			document = reader.read(applicationConfigFile);
		}
		
		Element root = document.getRootElement();
		if (root != null){
			Element item = root.element("application_directory");
			if (item != null && item.getText() != null) {
				// A base folder that is already set, for example through setBaseFolder, wins over
				// the file's application_directory.
				if (baseFolder == null) {
					baseFolder = new File(item.getTextTrim());
				}
			}
		}
		
		try{
			// Saving rewrites the pointer file with the base folder now in effect. A failure here
			// is only logged and does not stop loading.
			this.saveSystemApplicationConfig();
		} catch (Exception e) {
			logger.error("Hubo un error al almacenar la ruta de instalación del usuario.");
			logger.error(e);
		}
		
	}

	/**
	 * Brings config.xml, wherever the application config places it, to the latest format and
	 * then loads it.
	 * 
	 * @throws DocumentException
	 */
	public void updateAndLoad() throws DocumentException {
		loadApplicationInitConfig();
		UpdateSettings.updateToLastVersion(getConfigFile());
		load();
	}

	/**
	 * Loads the configuration from config.xml and initializes the logs.
	 * 
	 * @throws DocumentException
	 */
	public void load() throws DocumentException {
		// This must run first: it fixes the base folder, and every default path below, the config
		// file included, is derived from it.
		Settings.getSettings().loadApplicationInitConfig();

		File configFile = Settings.getSettings().getConfigFile();

		SAXReader reader = new SAXReader();
		Document document = null;
		// The bundled config.xml is used when running from a jar or when no user config exists
		// yet, so a first run starts with the default values.
		if (configFile.getPath().indexOf("!") != -1 || !configFile.exists()) {
			document = reader.read(Settings.class.getResourceAsStream("/conector/eurobits/efactura/desktop/view/resources/config.xml"));
		} else {
			document = reader.read(configFile);
		}
		
		Element root = document.getRootElement();
		
		//Obtenemos la versión.
		Element versionNode = root.element("version");
		// A config without a version element is treated as version 2.0.
		if(versionNode != null)
		{
			version = versionNode.getText();
		}
		else{
			version = "2.0";
		}
		
		//Obtenemos la posibles fecha en que se actualizó por última vez la base de datos.
		Element persistenciaNode = root.element("persistencia");
		// The date is read as yyyy-MM-dd, for example "2024-01-31". An empty value, or a missing
		// persistencia element, sets the date to now. An unparseable value is only printed, and
		// the previous date is kept.
		if(persistenciaNode != null){
			//Obtenemos el valor de la fecha.
			String fechaTxt = persistenciaNode.element("parametros").element("ultimaFechaConsultaCambioEstados").getText();
			//Comprobamos que se almacenó una fecha.
			if(fechaTxt != null && fechaTxt.length()>0){
				//Obtenemos la fecha.
			    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
			    try {
			        fechaUltimaConsulta = formatoDelTexto.parse(fechaTxt);
			    } catch (ParseException ex) { ex.printStackTrace(); } 
			}
			else{
				//Se guarda la fecha inicial. El día en este momento.
				fechaUltimaConsulta = new Date();
			}
		}
		else{
			//Memorizamos la fecha actual. Hoy.
			fechaUltimaConsulta = new Date();
		}
		
		// * Efactura connection
		Element server = root.element("efactura-server");
		if(server != null){
			
			Element item = server.element("url");
			if(item != null && item.getText() != null){
				url = item.getTextTrim();
			}
			
			item = server.element("password");
			if((item != null) && (item.getText() != null)){
				password = item.getTextTrim();
			}
		}
		
		// * Proxy
		Element proxy = root.element("proxy");
		// Each boolean flag accepts only "True" or "False", ignoring case. Any other text throws
		// DocumentException and ends the load, so settings read earlier in the file stay applied
		// and later ones are not read.
		if(proxy != null){
			
			Element item = proxy.element("normal-proxy");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					normalProxy = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						normalProxy = false;
					else
						throw new DocumentException("Error en config.xml, en los datos de proxy (normal)");
				}
			}
			
			item = proxy.element("ip");
			if(item != null && item.getText() != null){
				ip = item.getTextTrim();
			}
			
			item = proxy.element("port");
			if(item != null && item.getText() != null){
				port = item.getTextTrim();
			}
			
			item = proxy.element("advanced-proxy");
			if(item != null && item.getText() != null) {
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					advancedProxy = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						advancedProxy = false;
					else
						throw new DocumentException("Error en config.xml, en los datos de proxy (advanced)");
				}
			}
			
			item = proxy.element("user");
			if(item != null && item.getText() != null){
				userProxy = item.getTextTrim();
			}
			
			item = proxy.element("password");
			if(item != null && item.getText() != null){
				passwordProxy = item.getTextTrim();
			}
		}
		
		//Obtenemos las configuraciones del planificador.
		// * Planificador
		Element planificador = root.element("planificador");
		if(planificador != null){
			//Obtenemos la configuración respecto al envío.
			Element item = planificador.element("activo-envio");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					autoPlanificadorEnvio = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						autoPlanificadorEnvio = false;
					else
						throw new DocumentException("Error en los datos del planificador");
				}
			}
			
			//Obtenemos la magnitud.
			item = planificador.element("magnitud-envio");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("Minutos"))
					magnitudPlanificadorEnvio = "Minutos";
				else {
					if(acti.equalsIgnoreCase("Horas"))
						magnitudPlanificadorEnvio = "Horas";
					else
					{
						if(acti.equalsIgnoreCase("Dias"))
							magnitudPlanificadorEnvio = "Dias";
						else
							throw new DocumentException("Error en los datos del planificador");
					}
				}
			}
			
			//Obtenemos las configuraciones respecto al tiempo para enviar
			item = planificador.element("tiempo-envio");
			// The time is taken as minutes exactly as written, with no magnitude conversion; save
			// writes it back the same way. Zero, negative or non-numeric values throw
			// DocumentException. An empty element keeps the default of 300.
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				try {
					if((acti != null) && (acti.length() > 0)) {
						tiempoPlanificadorEnvio = Integer.parseInt(acti);
						//Comprobamos que sea mayor que 0.
						if(tiempoPlanificadorEnvio<=0)
								throw new DocumentException("El tiempo de actualizacion del planificador debe ser mayor que 0");
					}
				} catch (NumberFormatException e) {
					throw new DocumentException("Error en los datos del planificador");
				}
			}
			
			//Obtenemos la configuración respecto al recibir.
				item = planificador.element("activo-recibir");
				if(item != null && item.getText() != null){
					String acti = item.getTextTrim();
					if(acti.equalsIgnoreCase("True"))
						autoPlanificadorRecibir = true;
					else {
						if(acti.equalsIgnoreCase("False"))
							autoPlanificadorRecibir = false;
						else
							throw new DocumentException("Error en los datos del planificador");
					}
				}

				//Obtenemos la magnitud.
				item = planificador.element("magnitud-recibir");
				if(item != null && item.getText() != null){
					String acti = item.getTextTrim();
					if(acti.equalsIgnoreCase("Minutos"))
						magnitudPlanificadorRecepcion = "Minutos";
					else {
						if(acti.equalsIgnoreCase("Horas"))
							magnitudPlanificadorRecepcion = "Horas";
						else
						{
							if(acti.equalsIgnoreCase("Dias"))
								magnitudPlanificadorRecepcion = "Dias";
							else
								throw new DocumentException("Error en los datos del planificador");
						}
					}
				}
				
				// Same rules as tiempo-envio: minutes, greater than 0, and empty keeps the current
				// value.
				item = planificador.element("tiempo-recibir");
				if(item != null && item.getText() != null){
					String acti = item.getTextTrim();
					try {
						if((acti != null) && (acti.length() > 0)) {
							tiempoPlanificadorRecibir = Integer.parseInt(acti);
							//Comprobamos que sea mayor que 0.
							if((tiempoPlanificadorRecibir<=0))
									throw new DocumentException("El tiempo de actualizacion del planificador debe ser mayor que 0");
						}
					} catch (NumberFormatException e) {
						throw new DocumentException("Error en los datos del planificador");
					}
				}
		}
		
		// * Factura
		Element factura = root.element("factura");
		if(factura != null){
			
			Element item = factura.element("autoFirmadaEnvio");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					autoFirmadaEnvio = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						autoFirmadaEnvio = false;
					else
						throw new DocumentException("Error en los datos de descargar factura automaticamente");
				}
			}
			
			item = factura.element("autoPDFEnvio");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					autoPDFEnvio = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						autoPDFEnvio = false;
					else
						throw new DocumentException("Error en los datos de descargar factura automaticamente");
				}
			}
			
			item = factura.element("preservarIdFiscalEnvio");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					preservarIdFiscal = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						preservarIdFiscal = false;
					else
						throw new DocumentException("Error en los datos de descargar factura automaticamente");
				}
			}
			
			item = factura.element("autoFirmadaRecibir");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					autoFirmadaRecibir = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						autoFirmadaRecibir = false;
					else
						throw new DocumentException("Error en los datos de descargar factura automaticamente");
				}
			}
			
			item = factura.element("autoPDFRecibir");
			if(item != null && item.getText() != null){
				String acti = item.getTextTrim();
				if(acti.equalsIgnoreCase("True"))
					autoPDFRecibir = true;
				else {
					if(acti.equalsIgnoreCase("False"))
						autoPDFRecibir = false;
					else
						throw new DocumentException("Error en los datos de descargar factura automaticamente");
				}
			}
			
			// An invoice type not listed in TIPOS_FACTURA is ignored silently, and the previous
			// type, "UBL10" by default, is kept.
			item = factura.element("tipoSend");
			if (item != null && item.getText() != null) {
				String tipoDeFactura = item.getTextTrim();
				//Solo modificamos el tipo de factura si se ha puesto uno correcto.
				if(comprobarTipoFactura(tipoDeFactura))
					tipoFacturaEnviar = tipoDeFactura;
			}
			
			item = factura.element("tipoReceive");
			if (item != null && item.getText() != null) {
				String tipoDeFactura = item.getTextTrim();
				//Solo modificamos el tipo de factura si se ha puesto uno correcto.
				if(comprobarTipoFactura(tipoDeFactura))
					tipoFacturaRecibir = tipoDeFactura;
			}
		}
		
		// * Empresa.
		server = root.element("cif-empresa");
		if(server != null){
			Element item = server.element("cif");
			if (item != null && item.getText() != null) {
				cif = item.getTextTrim();
			}
		}
		// * Folders
		Element folders = root.element("folders");
		// Folder elements that are missing keep the current value, which is null by default. The
		// path getters then fall back to paths derived from the base folder.
		if(folders!= null){
			
			// Key
			Element key = folders.element("key");
			if (key != null) {
				Element item = key.element("key-folder");
				if (item != null && item.getText() != null) {
					keyFolder = item.getTextTrim();
				}
			}
			
			// Log
			Element item = folders.element("log");
			if (item != null && item.getText() != null) {
				item = item.element("log-folder");
				if (item != null && item.getText() != null) {
					logFolder = item.getTextTrim();
				}
			}
			
			// Data
			Element data = folders.element("data");
			if (data != null) {
				item = data.element("data-folder");
				if (item != null && item.getText() != null) {
					dataFolder = item.getTextTrim();
				}
				
				
				//received
				Element miniF = data.element("received");
				if (miniF != null) {
					item = miniF.element("pdf-folder");
					if (item != null && item.getText() != null) {
						pdfReceivedFolder = item.getTextTrim();						
					}
					
					item = miniF.element("signed-folder");
					if (item != null && item.getText() != null) {
						signedReceivedFolder = item.getTextTrim();
					}
					
					item = miniF.element("invoices-folder");
					if (item != null && item.getText() != null) {
						invoiceReceivedFolder = item.getTextTrim();
					}
					
					item = miniF.element("pending-folder");
					if (item != null && item.getText() != null) {
						pendingReceivedFolder = item.getTextTrim();
					}
					
					item = miniF.element("processed-folder");
					if (item != null && item.getText() != null) {
						processedReceivedFolder = item.getTextTrim();
					}
					
					item = miniF.element("recovery-folder");
					if (item != null && item.getText() != null) {
						recoveryReceivedFolder = item.getTextTrim();
					}
					
					item = miniF.element("status-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusReceivedFolder(item.getTextTrim());
					}
					
					item = miniF.element("status-pending-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusPendingReceivedFolder(item.getTextTrim());
					}
					
					item = miniF.element("status-processed-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusProcessedReceivedFolder(item.getTextTrim());
					}
				}
				
				//send
				miniF = data.element("sent");
				if (miniF != null) {
					item = miniF.element("pdf-folder");
					if (item != null && item.getText() != null) {
						pdfSentFolder = item.getTextTrim();
					}
					
					item = miniF.element("signed-folder");
					if (item != null && item.getText() != null) {
						signedSentFolder = item.getTextTrim();
					}
					
					item = miniF.element("invoices-folder");
					if (item != null && item.getText() != null) {
						invoiceSentFolder = item.getTextTrim();
					}
					
					item = miniF.element("pending-folder");
					if (item != null && item.getText() != null) {
						pendingSentFolder = item.getTextTrim();
					}
					
					item = miniF.element("processed-folder");
					if (item != null && item.getText() != null) {
						processedSentFolder = item.getTextTrim();
					}
					
					item = miniF.element("recovery-folder");
					if (item != null && item.getText() != null) {
						recoverySentFolder = item.getTextTrim();
					}
					
					item = miniF.element("status-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusSentFolder(item.getTextTrim());
					}
					item = miniF.element("status-pending-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusPendingSentFolder(item.getTextTrim());
					}
					
					item = miniF.element("status-processed-folder");
					if(item != null && item.getText() != null)
					{
						this.setStatusProcessedSentFolder(item.getTextTrim());
					}
					
					
				}
			}
		}
			
		// * Log
		if (logFolder == null || logFolder.length() == 0) {
			System.out.println("Log cargado desde resources/log4j.xml ");
			DOMConfigurator.configure(MenuBar.class.getResource("resources/log4j.xml"));

		} else {
			System.out.println("Log cargado desde el fichero: " + getLog());
			DOMConfigurator.configure(getLog().endsWith(".xml") ? getLog()
					: getLog() + File.separator + Settings.LOG_FILE_NAME);
		}
		logger.info("Log Inicializado");

	}

	public void setConfigFolder(String configFolder) {
		this.configFolder = configFolder;
	}

	public String getConfigFolder() {
		return configFolder;
	}

	public File getConfigFile() {
		// With no configFolder this resolves to <base>/Config/config.xml.
		return new File(getConfig(), CONFIG_FILE_NAME);
	}

	public File getApplicationInitConfigFile() {
		return new File(getSystemBaseFolder(), APPLICATION_CONFIG_FILE_NAME);
	}

	public File getLogsFile() {
		// A path already ending in "xml" is taken to be the log file itself; anything else is a
		// folder that gets log4j.xml appended.
		if (!getLogs().getAbsolutePath().endsWith("xml")) {
			return new File(getLogs(), Settings.LOG_FILE_NAME);
		}
		return getLogs();
	}

	/**
	 * Writes application_config.xml with the version and the absolute base folder, which
	 * loadApplicationInitConfig reads on the next start. Returns false when the user-home base
	 * directory cannot be created.
	 */
	private boolean saveSystemApplicationConfig() throws IOException {
		if (!makeConfigurationDir()) {
			return false;
		}

		Document document = DocumentHelper.createDocument();

		// Config
		Element root = document.addElement("config");
		
		//Añadimos la versión
		Element version = root.addElement("version");
		if(this.version != null)
			version.addText(this.version);

		// Folder
		Element applicationDirectory = root.addElement("application_directory");
		applicationDirectory.addText(getBaseFolder().getAbsolutePath());

		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(new FileOutputStream(getApplicationInitConfigFile()), format);
		writer.write(document);
		writer.close();
		
		return true;
	}

	/**
	 * Method that write the configuration files.
	 * 
	 * @return false if the directories could not be created, true otherwise.
	 * @throws IOException
	 */
	public boolean save() throws IOException {
		// The pointer file is written before the directory tree is checked, so it is updated even
		// when save returns false.
		saveSystemApplicationConfig();

		if (!makeDirs()) {
			return false;
		}
		File archivoLogs = this.getLogsFile();
		// The bundled log4j.xml is copied byte by byte only when no log configuration exists, so
		// an edited one is never overwritten.
		if (!archivoLogs.exists()) {
			try {
				InputStream in = MenuBar.class.getResourceAsStream("resources/log4j.xml");
				FileOutputStream out = new FileOutputStream(archivoLogs);
				int c;

				while ((c = in.read()) != -1) {
					out.write(c);
				}

				in.close();
				out.close();
				logger.info("Fichero de Configuración de Logs Generado satisfactoriamente...");
			} catch (IOException e) {
				logger
						.error("Hubo un error de entrada/salida creando el Archivo de Logs!!!");
			}
		}

		Document document = DocumentHelper.createDocument();

		// Config
		Element root = document.addElement("config");
		
		//Información de la versión.
		Element version = root.addElement("version");
		version.addText(this.version);
		
		// Swing
		Element swing = root.addElement("swing");
		Element item = swing.addElement("lookAndFeel");
		item.addText("");
		item = swing.addElement("theme");
		item.addText("");
		item = swing.addElement("logo");
		item.addText("");
		item = swing.addElement("window-width");
		item.addText("");
		item = swing.addElement("window-height");
		item.addText("");

		// eFactura
		Element server = root.addElement("efactura-server");
		item = server.addElement("url");
		item.addText(url);
		item = server.addElement("password");
		item.addText(password);

		// Proxi
		Element proxy = root.addElement("proxy");
		item = proxy.addElement("normal-proxy");
		item.addText(normalProxy + "");
		item = proxy.addElement("ip");
		item.addText(ip);
		item = proxy.addElement("port");
		item.addText(port);
		item = proxy.addElement("advanced-proxy");
		item.addText(advancedProxy + "");
		item = proxy.addElement("user");
		item.addText(userProxy);
		item = proxy.addElement("password");
		item.addText(passwordProxy);
		
		//Configuraciones para los planificadores.
		// Planificador
		Element planificador = root.addElement("planificador");
		item = planificador.addElement("activo-envio");
		item.addText(autoPlanificadorEnvio + "");
		item = planificador.addElement("activo-recibir");
		item.addText(autoPlanificadorRecibir + "");
		item = planificador.addElement("tiempo-envio");
		// Times are written in minutes, matching what load reads back.
		item.addText(tiempoPlanificadorEnvio + "");
		item = planificador.addElement("tiempo-recibir");
		item.addText(tiempoPlanificadorRecibir + "");
		//Magnitud
		item = planificador.addElement("magnitud-envio");
		item.addText(magnitudPlanificadorEnvio);
		item = planificador.addElement("magnitud-recibir");
		item.addText(magnitudPlanificadorRecepcion);

		// Factura
		Element factura = root.addElement("factura");
		item = factura.addElement("autoFirmadaEnvio");
		item.addText(autoFirmadaEnvio + "");
		item = factura.addElement("autoPDFEnvio");
		item.addText(autoPDFEnvio + "");
		item = factura.addElement("preservarIdFiscalEnvio");
		item.addText(preservarIdFiscal + "");
		item = factura.addElement("autoFirmadaRecibir");
		item.addText(autoFirmadaRecibir + "");
		item = factura.addElement("autoPDFRecibir");
		item.addText(autoPDFRecibir + "");
		item = factura.addElement("tipoSend");
		item.addText(tipoFacturaEnviar);
		item = factura.addElement("tipoReceive");
		item.addText(tipoFacturaRecibir);
		
		//CIF empresa.
		Element empresa = root.addElement("cif-empresa");
		item = empresa.addElement("cif");
		item.addText(cif);

		// Fecha de la ultima consulta de cambios de estado, como la lee load.
		item = root.addElement("persistencia").addElement("parametros").addElement("ultimaFechaConsultaCambioEstados");
		if (fechaUltimaConsulta != null) {
			item.addText(new SimpleDateFormat("yyyy-MM-dd").format(fechaUltimaConsulta));
		}

		// Files
		Element folders = root.addElement("folders");
		// Log
		if (getLog() != null && getLog().trim().length() != 0
				&& !"resources/log4j.xml".equalsIgnoreCase(getLog().trim())) {
			Element log = folders.addElement("log");
			log.addElement("log-folder").addText(
					this.getFolder(
							getLog().endsWith("xml") ? getLog() : getLog()
									+ File.separator + Settings.LOG_FILE_NAME)
							.getAbsolutePath());
		}

		// Key
		Element key = folders.addElement("key");
		// Every folder is written as an absolute path, so a default derived from the base folder
		// is fixed in config.xml and no longer follows later base folder changes.
		key.addElement("key-folder").addText(
				this.getFolder(getKey()).getAbsolutePath());

		// Payload
		Element data = folders.addElement("data");
		data.addElement("data-folder").addText(
				this.getFolder(getData()).getAbsolutePath());

		// received
		Element received = data.addElement("received");

		received.addElement("invoices-folder").addText(
				this.getFolder(getInvoiceReceived()).getAbsolutePath());
		received.addElement("pending-folder").addText(
				this.getFolder(getPendingReceived()).getAbsolutePath());
		received.addElement("pdf-folder").addText(
				this.getFolder(getPDFReceived()).getAbsolutePath());
		received.addElement("signed-folder").addText(
				this.getFolder(getSignedReceived()).getAbsolutePath());
		received.addElement("processed-folder").addText(
				this.getFolder(getProcessedReceived()).getAbsolutePath());
		received.addElement("recovery-folder").addText(
				this.getFolder(getRecoveryReceived()).getAbsolutePath());
		received.addElement("status-folder").addText(
				this.getFolder(getStatusReceived()).getAbsolutePath());
		received.addElement("status-pending-folder").addText(
				this.getFolder(getStatusPendingReceived()).getAbsolutePath());
		received.addElement("status-processed-folder").addText(
				this.getFolder(getStatusProcessedReceived()).getAbsolutePath());

		// sent
		Element sent = data.addElement("sent");
		sent.addElement("invoices-folder").addText(
				this.getFolder(getInvoiceSent()).getAbsolutePath());
		sent.addElement("pending-folder").addText(
				this.getFolder(getPendingSent()).getAbsolutePath());
		sent.addElement("pdf-folder").addText(
				this.getFolder(getPDFSent()).getAbsolutePath());
		sent.addElement("signed-folder").addText(
				this.getFolder(getSignedSent()).getAbsolutePath());
		sent.addElement("processed-folder").addText(
				this.getFolder(getProcessedSent()).getAbsolutePath());
		sent.addElement("recovery-folder").addText(
				this.getFolder(getRecoverySent()).getAbsolutePath());
		sent.addElement("status-folder").addText(
				this.getFolder(getStatusSent()).getAbsolutePath());
		sent.addElement("status-pending-folder").addText(
				this.getFolder(getStatusPendingSent()).getAbsolutePath());
		sent.addElement("status-processed-folder").addText(
				this.getFolder(getStatusProcessedSent()).getAbsolutePath());

		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(new FileOutputStream(getConfigFile()), format);
		writer.write(document);
		writer.close();
		
		return true;
	}

	/**
	 * Method tht returns the password of the eInvoice Server.
	 * 
	 * @return Password of the eInvoice Server.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password of the eInvoice Server.
	 * 
	 * @param password
	 *            Password of the eInvoice Server.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Method that returns a file with the given folder.
	 * 
	 * @param folder
	 *            Folder to make.
	 * @return The created folder.
	 */
	public File getFolder(String folder) {
		// Absolute paths, and paths starting with the separator, are used as given; anything else
		// is resolved under the base folder. For example, "Keys" becomes <base>/Keys. A null
		// folder is logged and yields new File("").
		try {
			if (new File(folder).isAbsolute()) {
				return new File(folder);
			} else if (folder.startsWith(File.separator)) {
				return new File(folder);
			} else {
				return new File(getBaseFolder(), folder);
			}
		} catch (NullPointerException e) {
			logger.error("Ruta de directorio no valida");
		}
		return new File("");
	}

	/**
	 * Method to obtain the URL of the eInvoice Server from the configuration.
	 * 
	 * @return URL of the eInvoice Server.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Method to set the URL of the eInvoice Server.
	 * 
	 * @param url
	 *            URL of the eInvoice Server.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Method to get the CIF of the company.
	 * @return CIF of the company.
	 */
	public String getCIF() {
		return cif;
	}

	/**
	 * Method to set the CIF of the company.
	 * @param cif CIF of the company.
	 */
	public void setCIF(String cif) {
		this.cif = cif;
	}

	/**
	 * Returns key folder.
	 * 
	 * @return Key folder.
	 */
	public String getKeyFolder() {
		return this.keyFolder;
	}

	/**
	 * Returns data folder.
	 * 
	 * @return Data folder.
	 */
	public String getDataFolder() {
		return this.dataFolder;
	}

	/**
	 * Sets data folder.
	 * 
	 * @param dataFolder
	 *            Data folder.
	 */
	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	/**
	 * Return log's folder.
	 * 
	 * @return Log's folder.
	 */
	public String getLogFolder() {
		return this.logFolder;
	}

	/**
	 * Sets the log folder.
	 * 
	 * @param logFolder
	 *            Log folder.
	 */
	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}

	/**
	 * Return PDF folder.
	 * 
	 * @return PDF path.
	 */
	public String getPdfReceivedFolder() {
		return this.pdfReceivedFolder;
	}

	/**
	 * Sets the PDF Folder.
	 * 
	 * @param pdfFolder
	 *            PDF folder.
	 */
	public void setPdfReceivedFolder(String pdfFolder) {
		this.pdfReceivedFolder = pdfFolder;
	}

	/**
	 * Method that return the received Signed Folder
	 * 
	 * @return String with the received signed folder
	 */
	public String getSignedReceivedFolder() {
		return this.signedReceivedFolder;
	}

	/**
	 * Method that set the received Signed Folder
	 * 
	 * @param signedReceivedFolder
	 *            Signed received folder
	 */
	public void setSignedReceivedFolder(String signedReceivedFolder) {
		this.signedReceivedFolder = signedReceivedFolder;
	}

	/**
	 * Method that gets the invoice received folder
	 * 
	 * @return String with the invoice received folder
	 */
	public String getInvoiceReceivedFolder() {
		return this.invoiceReceivedFolder;
	}

	/**
	 * Method that sets the invoice received folder
	 * 
	 * @param invoiceReceivedFolder
	 *            Invoice received folder
	 */
	public void setInvoiceReceivedFolder(String invoiceReceivedFolder) {
		this.invoiceReceivedFolder = invoiceReceivedFolder;
	}

	/**
	 * Method that gets the pending received folder
	 * 
	 * @return String with the pending received folder
	 */
	public String getPendingReceivedFolder() {
		return this.pendingReceivedFolder;
	}

	public String getRecoveryReceivedFolder() {
		return this.recoveryReceivedFolder;
	}
	
	/**
	 * Method that sets the pending received folder
	 * 
	 * @param pendingReceivedFolder
	 *            Pending received folder
	 */
	public void setPendingReceivedFolder(String pendingReceivedFolder) {
		this.pendingReceivedFolder = pendingReceivedFolder;
	}

	
	public void setRecoveryReceivedFolder(String recoveryReceivedFolder) {
		this.recoveryReceivedFolder = recoveryReceivedFolder;
	}
	
	/**
	 * Method that gets the processed received folder
	 * 
	 * @return String with the processed received folder
	 */
	public String getProcessedReceivedFolder() {
		return this.processedReceivedFolder;
	}

	/**
	 * Method that sets the processed received folder
	 * 
	 * @param processedReceivedFolder
	 *            Processed received folder
	 */
	public void setProcessedReceivedFolder(String processedReceivedFolder) {
		this.processedReceivedFolder = processedReceivedFolder;
	}

	/**
	 * Returns the sent pdf folder.
	 * 
	 * @return Sent pdf folder.
	 */
	public String getPdfSentFolder() {
		return this.pdfSentFolder;
	}

	/**
	 * @param pdfSentFolder
	 *            Sent pdf folder.
	 */
	public void setPdfSentFolder(String pdfSentFolder) {
		this.pdfSentFolder = pdfSentFolder;
	}

	/**
	 * @return Sent signed folder.
	 */
	public String getSignedSentFolder() {
		return this.signedSentFolder;
	}

	/**
	 * @param signedSentFolder
	 *            Sent signed folder.
	 */
	public void setSignedSentFolder(String signedSentFolder) {
		this.signedSentFolder = signedSentFolder;
	}

	/**
	 * Method that gets the invoice sent folder
	 * 
	 * @return String with the invoice sent folder
	 */
	public String getInvoiceSentFolder() {
		return this.invoiceSentFolder;
	}

	/**
	 * Method that sets the invoice sent folder
	 * 
	 * @param invoiceSentFolder
	 *            Invoice sent folder
	 */
	public void setInvoiceSentFolder(String invoiceSentFolder) {
		this.invoiceSentFolder = invoiceSentFolder;
	}

	/**
	 * Method that gets the pending sent folder
	 * 
	 * @return String with the pending sent folder
	 */
	public String getPendingSentFolder() {
		return this.pendingSentFolder;
	}

	/**
	 * Method that sets the pending sent folder
	 * 
	 * @param pendingSentFolder
	 *            Pending sent folder
	 */
	public void setPendingSentFolder(String pendingSentFolder) {
		this.pendingSentFolder = pendingSentFolder;
	}

	/**
	 * Method that gets the processed sent folder
	 * 
	 * @return String with the processed sent folder
	 */
	public String getProcessedSentFolder() {
		return this.processedSentFolder;
	}

	/**
	 * Method that sets the processed sent folder
	 * 
	 * @param processedSentFolder
	 *            Processed sent folder
	 */
	public void setProcessedSentFolder(String processedSentFolder) {
		this.processedSentFolder = processedSentFolder;
	}
	
	public String getRecoverySentFolder() {
		return this.recoverySentFolder;
	}
	
	public void setRecoverySentFolder(String recoverySentFolder) {
		this.recoverySentFolder = recoverySentFolder;
	}

	/**
	 * Returns the received folder.
	 * 
	 * @return Received folder.
	 */
	public String getReceivedFolder() {
		return this.inFolder;
	}

	/**
	 * Sets the received folder.
	 * 
	 * @param inFolder
	 *            Received folder.
	 */
	public void setReceivedFolder(String inFolder) {
		this.inFolder = inFolder;
	}

	/**
	 * Returns the sent folder.
	 * 
	 * @return Sent folder.
	 */
	public String getSentFolder() {
		return this.outFolder;
	}

	/**
	 * Sets the sent folder.
	 * 
	 * @param outFolder
	 *            Sent Folder.
	 */
	public void setSentFolder(String outFolder) {
		this.outFolder = outFolder;
	}

	/**
	 * Returns the key file.
	 * 
	 * @return File with the key.
	 */
	public File getKeyFile() {
		// With no key folder set this is <base>/AccessKey/llaveERP.txt.
		return getFolder(getKey() + File.separator + Settings.KEY_FILE_NAME);
	}

	/**
	 * Set the key folder.
	 * 
	 * @param keyFolder
	 *            Absolute path of key folder.
	 */
	public void setKeyFolder(String keyFolder) {
		this.keyFolder = keyFolder;
	}

	/**
	 * Return key folder.
	 * 
	 * @return Path of the key folder.
	 */
	public String getKey() {
		// A null or blank override falls back to the default. The same rule holds in every path
		// getter below.
		String folder = this.keyFolder;
		String defaultFolder = getBaseFolder() + File.separator + KEY_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Retorna la ruta en la que se encuentra el fichero de logs de la aplicación.
	 * @return ruta de Logs
	 */
	public String getConfigLogs() {
		String folder = this.logFolder;
		// Log settings default to the Config folder, the same place as config.xml.
		String defaultFolder = getBaseFolder() + File.separator + CONFIG_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Return config folder.
	 * 
	 * @return File with the config folder.
	 */
	public File getConfig() {
		String folder = this.configFolder;
		String defaultFolder = getBaseFolder() + File.separator + CONFIG_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return getFolder(folder);
	}

	/**
	 * Returns logs folder.
	 * 
	 * @return File with the logs folder.
	 */
	public File getLogs() {
		String folder = this.logFolder;
		String defaultFolder = getBaseFolder() + File.separator + CONFIG_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return getFolder(folder);
	}

	/**
	 * Returns data folder.
	 * 
	 * @return Path of the data folder.
	 */
	public String getData() {
		String folder = this.dataFolder;
		String defaultFolder = getBaseFolder() + File.separator + DATA_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;

	}

	/**
	 * Returns received folder.
	 * 
	 * @return Path of the received folder.
	 */
	public String getReceived() {
		String defaultFolder = RECEIVED_PATH;
		// A configured data folder becomes the parent, giving <dataFolder>/Received. Otherwise the
		// result is <base>/DataExchange/Received. There is no separate override for this folder.
		if (getDataFolder() != null && getDataFolder().trim().length() != 0) {
			defaultFolder = getDataFolder() + File.separator + defaultFolder;
		} else {
			defaultFolder = getBaseFolder() + File.separator + DATA_PATH
					+ File.separator + defaultFolder;
		}
		return defaultFolder;
	}

	/**
	 * Return sent folder.
	 * 
	 * @return Path of the sent folder.
	 */
	public String getSent() {
		String defaultFolder = SENT_PATH;
		// Same derivation as getReceived, ending in Sent.
		if (getDataFolder() != null && getDataFolder().trim().length() != 0) {
			defaultFolder = getDataFolder() + File.separator + defaultFolder;
		} else {
			defaultFolder = getBaseFolder() + File.separator + DATA_PATH
					+ File.separator + defaultFolder;
		}
		return defaultFolder;
	}

	/**
	 * Returns invoice received folder.
	 * 
	 * @return Path of the invoice received folder.
	 */
	public String getInvoiceReceived() {
		String folder = this.invoiceReceivedFolder;
		// Defaults chain through getReceived, for example <base>/DataExchange/Received/Invoices.
		// The PDF, Signed, Pending, Processed and Recovery defaults are built under this.
		String defaultFolder = getReceived() + File.separator + INVOICE_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Método que obtine la carpeta en la que se guardan las estados recibidos de los
	 * documentos que fueron enviados.
	 * @return ruta de la carpeta.
	 */
	public String getStatusReceived() {
		String folder = this.statusReceivedFolder;
		String defaultFolder = getReceived() + File.separator + STATUS_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Método que obtine la carpeta en la que se guardas los estados recibidos de los
	 * documentos que fueron enviados que aún están pendientes.
	 * @return ruta de la carpeta.
	 */
	public String getStatusPendingReceived() {
		String folder = this.statusPendingReceivedFolder;
		// The default depends on getStatusReceived, so overriding the status folder also moves its
		// Pending and Processed subfolders unless they have their own overrides.
		String defaultFolder = getStatusReceived() + File.separator + STATUS_PENDING_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Método que obtine la carpeta en la que se guardas los estados recibidos de los
	 * documentos que fueron enviados que están procesados.
	 * @return ruta de la carpeta.
	 */
	public String getStatusProcessedReceived() {
		String folder = this.statusProcessedReceivedFolder;
		String defaultFolder = getStatusReceived() + File.separator + STATUS_PROCESSED_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Returns the pdf received folder.
	 * 
	 * @return Pdf received folder.
	 */
	public String getPDFReceived() {
		String folder = this.pdfReceivedFolder;
		String defaultFolder = getInvoiceReceived() + File.separator + PDF_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the signed folder
	 * 
	 * @return String for the signed folder
	 */
	public String getSignedReceived() {
		String folder = this.signedReceivedFolder;
		String defaultFolder = getInvoiceReceived() + File.separator + SIGNED_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the pending folder
	 * 
	 * @return String for the peding folder
	 */
	public String getPendingReceived() {
		String folder = this.pendingReceivedFolder;
		String defaultFolder = getInvoiceReceived() + File.separator + PENDING_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the processed folder
	 * 
	 * @return String for the processed folder
	 */
	public String getProcessedReceived() {
		String folder = this.processedReceivedFolder;
		String defaultFolder = getInvoiceReceived() + File.separator + PROCESSED_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the recovery folder
	 * 
	 * @return String for the recovery folder
	 */
	public String getRecoveryReceived() {
		String folder = this.recoveryReceivedFolder;
		String defaultFolder = getInvoiceReceived() + File.separator
				+ RECOVERY_RECEIVED_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the pdf sent folder
	 * 
	 * @return String for the pdf sent folder
	 */
	public String getPDFSent() {
		String folder = this.pdfSentFolder;
		String defaultFolder = getInvoiceSent() + File.separator + PDF_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the signed folder
	 * 
	 * @return String for the signed folder
	 */
	public String getSignedSent() {
		String folder = this.signedSentFolder;
		String defaultFolder = getInvoiceSent() + File.separator + SIGNED_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the invoice sent folder
	 * 
	 * @return String for the invoice sent folder
	 */
	public String getInvoiceSent() {
		String folder = this.invoiceSentFolder;
		// Defaults to <sent>/Invoices. The sent PDF, Signed, Pending, Processed and Recovery
		// defaults hang under it.
		String defaultFolder = getSent() + File.separator
				+ INVOICE_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the carpeta de estado de los documentos enviados
	 * 
	 * @return String que contiene la ruta para la carpeta de estados de los documentos enviados
	 */
	public String getStatusSent() {
		String folder = this.statusSentFolder;
		String defaultFolder = getSent() + File.separator + STATUS_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the carpeta en la que se deja el estado de los documento enviados 
	 * y que aún estan pendientes de procesar. 
	 * 
	 * @return String que contiene la ruta de la carpeta para el estado de los documentos enviados que están
	 * pendientes.
	 */
	public String getStatusPendingSent() {
		String folder = this.statusPendingSentFolder;
		// Derived from getStatusSent, so it follows an override of the sent status folder.
		String defaultFolder = getStatusSent() + File.separator + STATUS_PENDING_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the carpeta en la que se deja el estado de los documento enviados 
	 * y que YA estan procesados. 
	 * 
	 * @return String que contiene la ruta de la carpeta para el estado de los documentos enviados que están
	 * procesados.
	 */
	public String getStatusProcessedSent() {
		String folder = this.statusProcessedSentFolder;
		String defaultFolder = getStatusSent() + File.separator + STATUS_PROCESSED_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the pending folder
	 * 
	 * @return String for the pending folder
	 */
	public String getPendingSent() {
		String folder = this.pendingSentFolder;
		String defaultFolder = getInvoiceSent() + File.separator + PENDING_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that return the processed folder
	 * 
	 * @return String for the processed folder
	 */
	public String getProcessedSent() {
		String folder = this.processedSentFolder;
		String defaultFolder = getInvoiceSent() + File.separator + PROCESSED_SENT_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	
	/**
	 * Method that return the recovery folder
	 * 
	 * @return String for the recovery folder
	 */
	public String getRecoverySent() {
		String folder = this.recoverySentFolder;
		String defaultFolder = getInvoiceSent() + File.separator
				+ "Recovery";
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}
	/**
	 * Method that return the log folder
	 * 
	 * @return String for the log folder
	 */
	public String getLog() {
		String folder = this.logFolder;
		String defaultFolder = getBaseFolder() + File.separator + CONFIG_PATH;
		folder = (folder != null && folder.trim().length() != 0) ? folder : defaultFolder;
		return folder;
	}

	/**
	 * Method that gets the system's base folder
	 * 
	 * @return File with the path for system's base folder
	 */
	public File getSystemBaseFolder() {
		// Fixed at <user.home>/SistemaeFactura. It holds application_config.xml and is the base
		// folder whenever none is set.
		String userHome = System.getProperty("user.home");
		return new File(new File(userHome), Settings.BASE_DIRECTORY);
	}

	/**
	 * Method that gets the base folder
	 * 
	 * @return File with the path for the base folder
	 */
	public File getBaseFolder() {
		// A null base folder means the system folder under user home.
		if(baseFolder == null){
			return getSystemBaseFolder();
		}
		return baseFolder;
	}

	/**
	 * @return Port of the proxi.
	 */
	public String getPort() {
		return this.port;
	}

	/**
	 * @param port
	 *            Port of the proxi.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return IP of the proxi.
	 */
	public String getIp() {
		return this.ip;
	}

	/**
	 * @param ip
	 *            IP of the proxi.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Method that make a directory
	 * 
	 * @param file
	 *            Directory path
	 * @return true if are created all subdirectories, false if not.
	 */
	protected boolean makeFile(String file) {
		boolean result = true;
		try {
			// A folder that already exists counts as success. Relative names are resolved by
			// getFolder under the base folder.
			if (!getFolder(file).exists()) {
				result = getFolder(file).mkdirs();
			}
		} catch (NullPointerException e) {
			logger.error("Nombre de directorio no valido");
		}
		return result;
	}

	/**
	 * Method for make configuration directory.
	 * 
	 * @return true if the directory exists or was created.
	 */
	public boolean makeConfigurationDir() {
		boolean result = true;

		logger.info("Creando Directorio donde se almacena la configuración del conector genérico: path de configuración.");

		try {
			// Only the user-home base directory is created here, which is enough to write
			// application_config.xml.
			result = makeFile(getSystemBaseFolder().getAbsolutePath());
		} catch (SecurityException e) {
			logger.error("No se tienen permisos para crear el directorio base de configuración y almacenar el path de configuración.");
			result = false;
		}

		logger.info("Fin de la creación del direcgtorio que contiene el path de configuración del conector genérico.");
		return result;
	}

	/**
	 * Method that creates the whole directory tree.
	 * 
	 * @return boolean with the result of the operation.
	 */
	public boolean makeDirs() {
		boolean result = true;
		logger.info("Creando Sistema de archivos");
		try {
			// Every folder is attempted, and one failure does not stop the rest. The result is
			// true only if all of them exist or were created.
			String files[] = { getKey(), getConfigLogs(), getData(),
					getReceived(), getSent(), getInvoiceReceived(),
					getInvoiceSent(), getRecoverySent(), getProcessedReceived(),
					getSignedReceived(), getPendingReceived(),
					getPDFReceived(), getRecoveryReceived(),
					getProcessedSent(),
					getSignedSent(), getPendingSent(), getPDFSent(),
					getStatusReceived(), getStatusPendingReceived(),
					getStatusProcessedReceived(), 
					getStatusSent(), getStatusPendingSent(), getStatusProcessedSent(),
					};

			for (int i = 0; i < files.length; i++) {
				result &= makeFile(files[i]);
			}

			// The config folder is created separately here, because getConfig already returns a
			// File.
			if (!getConfig().exists()) {
				result &= getConfig().mkdirs();
			}
		} catch (SecurityException e) {
			logger.error("No se tienen permisos para crear el sistema de ficheros");
			result = false;
		}
		logger.info("Fin de la creación del sistema de directorios");
		return result;
	}

	public boolean isPreservarIdFiscal() {
		return preservarIdFiscal;
	}

	public void setPreservarIdFiscal(boolean preservarIdFiscal) {
		this.preservarIdFiscal = preservarIdFiscal;
	}

	/**
	 * Retorna el valor de la magnitud del planificador de envio.
	 * @return magnitud del planificador.
	 */
	public String getMagnitudPlanificadorEnvio() {
		// The stored unaccented "Dias" is shown as "Días", so callers always see the accented
		// form.
		if(magnitudPlanificadorEnvio.equals("Dias"))
		{
			return "Días";
		}
		return magnitudPlanificadorEnvio;
	}

	/**
	 * Establece la magnitud seleccionada.
	 * @param magnitud La magnitud.
	 */
	public void setMagnitudPlanificadorEnvio(String magnitud) {
		// The accented form is stored as "Dias". magnitud must not be null, since equals is called
		// on it.
		if(magnitud.equals("Días"))
		{
			magnitudPlanificadorEnvio = "Dias";
		}
		else
		{
			magnitudPlanificadorEnvio = magnitud;
		}
	}

	/**
	 * Retorna el valor de la magnitud del planificador de recepcion.
	 * @return magnitud del planificador.
	 */
	public String getMagnitudPlanificadorRecepcion() {
		if(magnitudPlanificadorRecepcion.equals("Dias"))
		{
			return "Días";
		}
		
		return magnitudPlanificadorRecepcion;
	}

	/**
	 * Establece la magnitud seleccionada.
	 * @param magnitud La magnitud.
	 */
	public void setMagnitudPlanificadorRecepcion(String magnitud) {
		// Same mapping as for sending: "Días" is stored as "Dias", and a null magnitud is not
		// accepted.
		if(magnitud.equals("Días"))
		{
			magnitudPlanificadorRecepcion = "Dias";
		}
		else
		{
			magnitudPlanificadorRecepcion = magnitud;
		}
	}
	
	
	/**
	 * Establece la carpeta de estados recibidos.
	 * @param carpeta
	 */
	public void setStatusReceivedFolder(String carpeta){
		this.statusReceivedFolder = carpeta;
	}
	
	/**
	 * Establece la carpeta de estados pendientes.
	 * @param carpeta
	 */
	public void setStatusPendingReceivedFolder(String carpeta)
	{
		statusPendingReceivedFolder = carpeta;
	}
	
	/**
	 * Establece la carpeta de estados procesada. 
	 * @param carpeta
	 */
	public void setStatusProcessedReceivedFolder(String carpeta)
	{
		statusProcessedReceivedFolder = carpeta;
	}
	

	/**
	 * Establece la carpeta en la que se guardan los estados de los 
	 * documentos que enviamos.
	 * @param carpeta - ruta de la carpeta
	 */
	public void setStatusSentFolder(String carpeta){
		this.statusSentFolder = carpeta;
	}
	
	/**
	 * Establece la carpeta en la que se guardan los estados de los
	 * documentos que están pendientes de procesar.
	 * @param carpeta
	 */
	public void setStatusPendingSentFolder(String carpeta){
		this.statusPendingSentFolder = carpeta;
	}
	
	/**
	 * Establece la carpeta en la que se guardan los estados procesados
	 * de los documentos que enviamos.
	 * @param carpeta
	 */
	public void setStatusProcessedSentFolder(String carpeta){
		this.statusProcessedSentFolder = carpeta;
	}
	
	/**
	 * Establece la carpeta base de la instalación.
	 * @param baseFolder
	 */
	public void  setBaseFolder(File baseFolder){
		this.baseFolder = baseFolder;
	}
	
	public void saveConfigPath(String ruta){
		
		
		// Copies the bundled log4j.xml only when the log file does not exist yet; the ruta
		// argument does not affect which file is written.
		File archivoLogs = this.getLogsFile();
		if (!archivoLogs.exists()) {
			try {
				InputStream in = MenuBar.class.getResourceAsStream("resources/log4j.xml");
				FileOutputStream out = new FileOutputStream(archivoLogs);
				int c;

				while ((c = in.read()) != -1) {
					out.write(c);
				}

				in.close();
				out.close();
				logger.info("Fichero de Configuración de Logs Generado satisfactoriamente...");
			} catch (IOException e) {
				logger
						.error("Hubo un error de entrada/salida creando el Archivo de Logs!!!");
			}
		}
	}
	
}
