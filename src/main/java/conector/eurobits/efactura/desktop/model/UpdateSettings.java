/*
 * Upgrades the application's XML configuration file in place to the layout later versions expect,
 * one step per version. The public entry point runs the 1.0.8, 1.0.9 and 2.0.0 steps in that
 * order. Each step re-reads the file from disk, configures log4j through initLog, edits the dom4j
 * tree, and writes it back through escribirConfig only if it changed something. Every step first
 * checks whether its change is already present, so running the chain on an up-to-date file
 * rewrites nothing. Parsing and I/O errors are logged and swallowed, so a failed step does not
 * stop the later ones, which read the file afresh.
 */
package conector.eurobits.efactura.desktop.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import conector.eurobits.efactura.desktop.view.MenuBar;

public class UpdateSettings {
	
	/**
	 * Home directory of the running user; every folder path in this class is built beneath it as
	 * USER_HOME/SistemaeFactura/...
	 */
	private static final String USER_HOME = System.getProperty("user.home");
	/**
	 * Platform path separator used to join segments, so a built path compares equal only to stored
	 * text that uses the same separator.
	 */
	private static final String SLASH = System.getProperty("file.separator");
	
	/**
	 * The logger is registered under the Settings class, so these messages appear in that class's
	 * log category.
	 */
	private static Logger logger = Logger.getLogger(Settings.class);

	/**
	 * Rewrites one path element from the In tree to the Received tree. The text is tested by
	 * containment but replaced by prefix length:
	 * USER_HOME/SistemaeFactura/DataExchange/In/Invoices becomes
	 * USER_HOME/SistemaeFactura/DataExchange/Received/Invoices. Text that does not contain the In
	 * path is left as it is.
	 */
	private static void moveInFolderAndChangePath(Document config, String xPath) {
		
		String IN_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "In";
		String RECEIVED_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Received";
		
		// The xPath must name an existing element; if it does not, elementoPath is null and the
		// next call throws.
		Element elementoPath = (Element) config.selectSingleNode(xPath);
		if (elementoPath.getText().indexOf(IN_PATH) != -1) {
			File folderIn = new File(IN_PATH);
			if (folderIn.exists()) {
				File folderReceived = new File(RECEIVED_PATH);
				// If the folder is not moved the path keeps pointing at In, where the data still
				// is. Once In has been renamed, the later calls find it missing and only rewrite
				// their paths.
				if (!folderIn.renameTo(folderReceived)) {
					return;
				}
			}
			String oldPath = elementoPath.getText();
			// Keeps everything after the old base, including its leading separator, and appends it
			// to the new base.
			String newPath = RECEIVED_PATH + oldPath.substring(IN_PATH.length(),oldPath.length());
			elementoPath.setText(newPath);
		}
	}

	/**
	 * Same migration as moveInFolderAndChangePath, for the Out tree, which becomes Sent. The first
	 * successful call renames the folder itself; later calls find Out gone and only rewrite their
	 * element text.
	 */
	private static void moveOutFolderAndChangePath(Document config, String xPath) {
		
		String OUT_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Out";
		String SENT_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Sent";

		Element elementoPath = (Element) config.selectSingleNode(xPath);
		if (elementoPath.getText().indexOf(OUT_PATH) != -1) {
			File folderOut = new File(OUT_PATH);
			if (folderOut.exists()) {
				File folderSent = new File(SENT_PATH);
				// A failed rename leaves this element pointing at Out, where the data still is.
				if (!folderOut.renameTo(folderSent)) {
					return;
				}
			}
			String oldPath = elementoPath.getText();
			String newPath = SENT_PATH + oldPath.substring(OUT_PATH.length(),oldPath.length());
			elementoPath.setText(newPath);
		}
	}
	
	
	/**
	 * Migrates configs whose data folders sit under in and out elements. Each is renamed to
	 * received or sent, given a recovery-folder child, and has its folder paths redirected. The
	 * work runs only while an in or out element remains, so an already migrated file is not
	 * rewritten.
	 */
	private static void updateVersion_1_0_8(File configFile) {
		
		//Rutas necesarias
		String RECOVERY_RECEIVED_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Received" + SLASH + "Invoices" + SLASH + "Recovery";
		String RECOVERY_SENT_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Sent" + SLASH + "Invoices" + SLASH + "Recovery";
		
		SAXReader saxReader = new SAXReader();
		Document config;
		boolean hayCambios = false;
		
		try {
			config = saxReader.read(configFile);
			initLog(config, "//config/folders/log-folder");
			
			Element elementoErp = (Element)config.selectSingleNode("//config/folders/data/in");
			
			if (elementoErp != null) {
				
				// The rename must happen before the five move calls, because their XPaths already
				// address received; under the old name they would match nothing.
				elementoErp.setName("received");

				Element recovery = elementoErp.addElement("recovery-folder");
				recovery.addText(RECOVERY_RECEIVED_PATH);
				
				// The first call moves the In folder to Received; the following four find In gone
				// and only rewrite their paths.
				moveInFolderAndChangePath(config, "//config/folders/data/received/invoices-folder");
				moveInFolderAndChangePath(config, "//config/folders/data/received/pending-folder");
				moveInFolderAndChangePath(config, "//config/folders/data/received/pdf-folder");
				moveInFolderAndChangePath(config, "//config/folders/data/received/signed-folder");
				moveInFolderAndChangePath(config, "//config/folders/data/received/processed-folder");

				// mkdir creates only the last directory, so Recovery appears only if
				// Received/Invoices exists after the move above.
				File recoveryFolder = new File(RECOVERY_RECEIVED_PATH);
				recoveryFolder.mkdir();
				
				hayCambios = true;
			}
			
			elementoErp = (Element) config.selectSingleNode("//config/folders/data/out");
			
			// The out branch is independent of the in branch; either one can run when only it
			// remains unmigrated.
			if (elementoErp != null) {
				elementoErp.setName("sent");

				Element recovery = elementoErp.addElement("recovery-folder");
				recovery.addText(RECOVERY_SENT_PATH);
				
				moveOutFolderAndChangePath(config, "//config/folders/data/sent/invoices-folder");
				moveOutFolderAndChangePath(config, "//config/folders/data/sent/pending-folder");
				moveOutFolderAndChangePath(config, "//config/folders/data/sent/pdf-folder");
				moveOutFolderAndChangePath(config, "//config/folders/data/sent/signed-folder");
				moveOutFolderAndChangePath(config, "//config/folders/data/sent/processed-folder");

				File recoveryFolder = new File(RECOVERY_SENT_PATH);
				recoveryFolder.mkdir();
				
				hayCambios = true;
			}

			// Actualizar cambios
			if (hayCambios) {
				// A single write after both branches saves the in and out changes together.
				escribirConfig(config, configFile);
				// The version in this message is read from Settings, not from the file being
				// updated.
				logger.info(
					"Se ha realizaco una actualizaci\u00F3n de la configuraci\u00F3n a la versi\u00F3n."
					+ Settings.getSettings().getVersion());
			}
		} catch (DocumentException e) {
			logger.error(
				"Fallo al actualizar cambios del fichero de configuraci\u00F3n para la versi\u00F3n " 
				+ Settings.getSettings().getVersion());
		} catch (IOException e) {
			// Only escribirConfig throws this here, after the tree was changed in memory and
			// folders may already have been moved on disk.
			logger.error(
				"Error en operaci\u00F3n E/S con el fichero de configuraci\u00F3n en la actualizaci\u00F3n para la versi\u00F3n " 
				+ Settings.getSettings().getVersion());
		}
	}

	/**
	 * Adds a version element holding 1.0.9 to configs that lack one. An existing version element
	 * is kept whatever its text, and no step in this class changes it afterwards.
	 */
	private static void updateVersion_1_0_9(File configFile) {
		
		SAXReader saxReader = new SAXReader();
		Document config;
		boolean hayCambios = false;
		
		try {
			config = saxReader.read(configFile);
			initLog(config, "//config/folders/log-folder");
			
			// Agregar en caso de no estar campo versión
			Element elementoVersion = (Element)config.selectSingleNode("//config/version");
			if (elementoVersion == null) {
				Element elementoRoot = (Element)config.selectSingleNode("//config");
				elementoVersion = elementoRoot.addElement("version");
				elementoVersion.addText("1.0.9");
				hayCambios = true;
			}

			// Actualizar cambios
			if (hayCambios) {
				escribirConfig(config, configFile);
				logger.info(
					"Se ha realizaco una actualizaci\u00F3n de la configuraci\u00F3n a la versi\u00F3n "
					+ Settings.getSettings().getVersion());
			}
		} catch (DocumentException e) {
			logger.error(
				"Fallo al actualizar cambios del fichero de configuraci\u00F3n para la versi\u00F3n " 
				+ Settings.getSettings().getVersion());
		} catch (IOException e) {
			logger.error(
				"Error en operaci\u00F3n E/S con el fichero de configuraci\u00F3n en la actualizaci\u00F3n para la versi\u00F3n " 
				+ Settings.getSettings().getVersion());
		}
	}
	
	
	/**
	 * Adds status folders, each a base folder with Pending and Processed inside it, under both
	 * sent and received, creating them on disk. It also adds a persistencia block whose date
	 * starts as today. Each of the three parts is checked and added on its own.
	 */
	private static void updateVersion_2_0_0(File configFile) {
		SAXReader saxReader = new SAXReader();
		Document config;
		boolean hayCambios = false;
	
		String STATUS_RECEIVED_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Received" + SLASH + "Status";
		String STATUS_RECEIVED_PENDING_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Received" + SLASH + "Status" + SLASH + "Pending";
		String STATUS_RECEIVED_PROCESSED_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Received" + SLASH + "Status" + SLASH + "Processed";
		String STATUS_SENT_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Sent" + SLASH + "Status";
		String STATUS_SENT_PENDING_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Sent" + SLASH + "Status" + SLASH + "Pending";
		String STATUS_SENT_PROCESSED_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "DataExchange" + SLASH + "Sent" + SLASH + "Status" + SLASH + "Processed";
		
		try {
			
			config = saxReader.read(configFile);
			initLog(config, "//config/folders/log-folder");
		
			// Agregar carpetas de estado en sent si no existen
			Element elementoSent = (Element)config.selectSingleNode("//config/folders/data/sent/status-folder");
			if (elementoSent == null) {
				// Relies on the sent element produced by the 1.0.8 step.
				elementoSent = (Element)config.selectSingleNode("//config/folders/data/sent");
				Element statusElementoSent = elementoSent.addElement("status-folder");
				statusElementoSent.addText(STATUS_SENT_PATH);
				File status = new File(STATUS_SENT_PATH);
				// The base Status folder is made before its two subfolders because mkdir creates
				// one level at a time.
				status.mkdir();
				
				Element pending = elementoSent.addElement("status-pending-folder");
				pending.addText(STATUS_SENT_PENDING_PATH);
				status = new File(STATUS_SENT_PENDING_PATH);
				status.mkdir();
				
				Element processed = elementoSent.addElement("status-processed-folder");
				processed.addText(STATUS_SENT_PROCESSED_PATH);
				status = new File(STATUS_SENT_PROCESSED_PATH);
				status.mkdir();
				
				hayCambios = true;
			}
			
			// Agregar carpetas de estado en received si no existen
			Element elementoReceived = (Element)config.selectSingleNode("//config/folders/data/received/status-folder");
			if (elementoReceived == null) {
				elementoReceived = (Element)config.selectSingleNode("//config/folders/data/received");
				Element statusElementoRecib = elementoReceived.addElement("status-folder");
				statusElementoRecib.addText(STATUS_RECEIVED_PATH);
				File status = new File(STATUS_RECEIVED_PATH);
				status.mkdir();
				
				// Same order as for sent: Status first, then Pending and Processed inside it.
				Element pending = elementoReceived.addElement("status-pending-folder");
				pending.addText(STATUS_RECEIVED_PENDING_PATH);
				status = new File(STATUS_RECEIVED_PENDING_PATH);
				status.mkdir();
				
				Element processed = elementoReceived.addElement("status-processed-folder");
				processed.addText(STATUS_RECEIVED_PROCESSED_PATH);
				status = new File(STATUS_RECEIVED_PROCESSED_PATH);
				status.mkdir();
				
				hayCambios = true;
			}
			
			// Si no existe etiqueta de persistencia agregarla
			Element persistencia = (Element)config.selectSingleNode("//config/persistencia");
			if (persistencia == null) {
				Element configNode = (Element)config.selectSingleNode("//config");
				// Setear elemento en la config
				Calendar calendario = Calendar.getInstance();
				Date fecha = calendario.getTime();
				SimpleDateFormat formatoDeFecha = new SimpleDateFormat("yyyy-MM-dd");
				// Today's date in the default time zone, formatted as year, month and day with
				// four, two and two digits.
				String fechaTxt = formatoDeFecha.format(fecha);
				// Builds three nested elements in one chain; only the innermost one receives the
				// date.
				Element nodeElemento = configNode.addElement("persistencia").addElement("parametros").addElement("ultimaFechaConsultaCambioEstados");
				nodeElemento.addText(fechaTxt);
				
				hayCambios = true;
			}
			
			// Actualizar cambios
			if (hayCambios) {
				escribirConfig(config, configFile);
				logger.info("Se ha realizado una actualizaci\u00F3n de la configuraci\u00F3n a la versi\u00F3n 2.0.0.");
			}
		
		} catch (DocumentException e) {
			logger.error("Fallo al actualizar cambios del fichero de configuraci\u00F3n para la versi\u00F3n 2.0.0");
		} catch (IOException e) {
			logger.error("Error en operaci\u00F3n E/S con el fichero de configuraci\u00F3n en la actualizaci\u00F3n para la versi\u00F3n 2.0.0");
		}
	}
	
	/**
	 * Writes the document to the config file. It is serialised in memory first, so a failure there
	 * leaves the config file untouched.
	 */
	private static void escribirConfig(Document config, File configFile) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Pretty printing re-indents the whole document, so every write reformats the entire file,
		// not only the changed parts.
		XMLWriter writer = new XMLWriter(buffer, OutputFormat.createPrettyPrint());
		writer.write(config);
		// Closing the writer flushes its output into the buffer, which must be complete before
		// toByteArray reads it.
		writer.close();
		// Opening this stream empties the existing file, so a failure from here on can leave it
		// partly written.
		FileOutputStream out = new FileOutputStream(configFile);
		out.write(buffer.toByteArray());
		out.close();
	}
	
	private static void initLog(Document config, String XPath) {
		String LOG_PATH = USER_HOME + SLASH + "SistemaeFactura" + SLASH + "Config";
		String LOG_FILE_NAME = "log4j.xml";
		
		 // The lookup uses this fixed path. Only whether the element has non-blank text matters;
		 // the text itself is not used as the log location.
		 Element elementoPath = (Element)config.selectSingleNode("//config/folders/log/log-folder");
		 if(elementoPath == null || elementoPath.getTextTrim().length()==0) {
			 System.out.println("Log cargado desde resources/log4j.xml ");
			 // Fallback: log4j.xml is resolved on the classpath, relative to the package of
			 // MenuBar.
			 DOMConfigurator.configure(MenuBar.class.getResource("resources/log4j.xml"));
		 } else {
		
			// Otherwise the configuration is read from USER_HOME/SistemaeFactura/Config/log4j.xml;
			// LOG_PATH has no .xml ending, so the file name is always appended.
			String logPath = LOG_PATH;
			if (!logPath.endsWith(".xml")) {
				logPath = logPath + File.separator + LOG_FILE_NAME;
			}
			System.out.println("Log cargado desde el fichero: " + logPath);
			DOMConfigurator.configure(logPath);
		 } 
		 // Every update step calls initLog, so log4j is reconfigured once per step, up to three
		 // times in one update run.
		 logger.info("Log Inicializado ... comprobando si es necesaria una actualizaci\u00F3n.");
    }
	
	// Metodo para actualizar la configuracion a la última versión
	public static void updateToLastVersion (File configFile) {
		// Actualizar si sobre 1.0.8
		updateVersion_1_0_8(configFile);
		
		// Actualizar si sobre 1.0.9
		updateVersion_1_0_9(configFile);
		
		// Actualizar sobre versión 2.0.0
		updateVersion_2_0_0(configFile);
	}
	
}
