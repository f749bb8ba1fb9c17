package conector.eurobits.efactura.desktop.model;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Configuracion de la ventana del conector. Los demas datos son los de la configuracion global
 * compartida (Settings.getSettings()).
 */
public class VisualSettings extends Settings {

	/** Ancho de la ventana cuando config.xml no lo indica. */
	private static final int ANCHO_POR_DEFECTO = 1024;

	/** Alto de la ventana cuando config.xml no lo indica. */
	private static final int ALTO_POR_DEFECTO = 768;

	/**
	 * Created on the first call to getVisualSettings and reused after that.
	 */
	private static VisualSettings visualSettings = null;

	/** Tamaño de la ventana principal. */
	private Dimension windowSize = new Dimension(ANCHO_POR_DEFECTO, ALTO_POR_DEFECTO);

	/**
	 * Instancia compartida de la configuracion visual.
	 * @return VisualSettings
	 */
	public static VisualSettings getVisualSettings() {
		if (visualSettings == null) {
			visualSettings = new VisualSettings();
		}
		return visualSettings;
	}

	/**
	 * Actualiza y carga la configuracion global compartida y el tamaño de la ventana (seccion swing de
	 * config.xml).
	 * @param applicationConfigFile fichero que indica donde esta la configuracion
	 * @throws DocumentException
	 */
	public void load(File applicationConfigFile) throws DocumentException {
		// Global settings are loaded first because they give the path of config.xml.
		Settings.getSettings().updateAndLoad();
		File configFile = Settings.getSettings().getConfigFile();
		// If config.xml is missing, the window keeps its current size, 1024x768 by default.
		if (!configFile.exists()) {
			return;
		}
		Document document = new SAXReader().read(configFile);
		// If the swing section is missing, the current size is kept.
		Element swing = document.getRootElement().element("swing");
		if (swing != null) {
			// Width and height fall back independently. For example, width "abc" and height 600
			// give 1024x600.
			windowSize = new Dimension(leerMedida(swing.element("window-width"), ANCHO_POR_DEFECTO),
					leerMedida(swing.element("window-height"), ALTO_POR_DEFECTO));
		}
	}

	/**
	 * Lee una medida de la ventana; vacia o incorrecta da el valor por defecto.
	 */
	private int leerMedida(Element item, int porDefecto) {
		// A missing element and an empty one are treated the same, and neither is logged.
		if (item == null || item.getTextTrim().length() == 0) {
			return porDefecto;
		}
		try {
			return Integer.parseInt(item.getTextTrim());
		} catch (NumberFormatException e) {
			logger.error(new StringBuffer().append("Medida de ventana incorrecta: ").append(item.getTextTrim()).toString());
			return porDefecto;
		}
	}

	/**
	 * Guarda la configuracion global compartida, que tiene la carpeta base en uso.
	 */
	public boolean save() throws IOException {
		return Settings.getSettings().save();
	}

	public Dimension getWindowSize() {
		return windowSize;
	}
}
