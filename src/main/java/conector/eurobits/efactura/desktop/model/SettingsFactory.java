package conector.eurobits.efactura.desktop.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.dom4j.DocumentException;

/**
 * Carga y guarda las configuraciones global y visual.
 */
public class SettingsFactory {

	/** Nombre del fichero de configuracion basico, siempre existe. */
	public static final String BASIC_CONFIG = "conector/eurobits/efactura/desktop/view/resources/config.xml";

	/** Nombre del fichero del logo*/
	public static final String BASIC_LOGO = "conector"+File.separator+"eurobits"+File.separator+"efactura"+File.separator+"desktop"+File.separator+"view"+File.separator+"resources"+File.separator+"logo.jpg";

    /** Settings del tipo de configuracion grafico. */
    public static final String VISUAL_SETTINGS = "VISUAL";

    /** Settings del tipo de configuracion global. */
    public static final String GLOBAL_SETTINGS = "GLOBAL";
    
    /**
     * Cargar settings desde un fichero indicado en config.xml
     * @return Settings
     * @throws DocumentException
     * @throws IOException
     */
    public static Settings loadGlobalSettingsFromPath() 
    						throws DocumentException, IOException {
        // Returns the shared instance, so every caller sees the same object.
        Settings result = Settings.getSettings();
        File applicationFile = result.getApplicationInitConfigFile();
        // With no init file on disk the caller falls back to the classpath.
        if (!applicationFile.exists()) {
            return null;
        }
        //Se trata de actualizar el fichero al probar si es la última versión; sin el config.xml que
        // indica, el que llama usa el del classpath.
        result.loadApplicationInitConfig();
        if (!result.getConfigFile().exists()) {
            return null;
        }
        // Brings the configuration file to the latest format, then reads it and saves it back so the
        // file on disk matches what is in memory.
        Settings.getSettings().updateAndLoad();
        Settings.getSettings().save();
        return result;
    }
    
    /**
     * Cargar la configuracion global desde el classpath. 
     * @return Settings
     * @throws DocumentException
     */
    public static Settings loadGlobalSettingsFromClassPath() 
    						throws DocumentException {
        URL configFile = SettingsFactory.class.getClassLoader().
                         getResource(BASIC_CONFIG);
        // Without the bundled config.xml, the shared defaults are returned, never null.
        if (configFile == null) {
            return Settings.getSettings();
        }
        // getFile of a resource inside a jar is not a plain filesystem path; only a resource in a
        // directory gives a readable File.
        Settings result = new Settings(new File(configFile.getFile()));

        return result;
    }
    
    /**
     * Cargar la configuracion visual desde classpath. 
     * @return VisualSettings
     * @throws DocumentException
     */
    public static VisualSettings loadVisualSettingsFromClassPath() 
    						throws DocumentException {
        URL configFile = SettingsFactory.class.getClassLoader().
                         getResource(BASIC_CONFIG);
        if (configFile == null) {
            return VisualSettings.getVisualSettings();
        }
        // The bundled file is only checked for presence; the result is a new default instance, not
        // read from it.
        VisualSettings result = new VisualSettings();

        return result;
    }
    
    /**
     * Cargar setting VisualSettings indicado en config.xml
     * @return VisualSettings
     * @throws FileNotFoundException
     * @throws DocumentException
     */
    public static VisualSettings loadVisualSettingsFromPath() 
    						throws FileNotFoundException, DocumentException {
        VisualSettings result = VisualSettings.getVisualSettings();
        File configFile = result.getApplicationInitConfigFile();
        // Null signals the caller to build the settings and save them.
        if (!configFile.exists()) {
            return null;
        }
        result.load(configFile);
        return result;
    }
    
    /**
     * Metodo para guardar una configuracion (Settings)
     * @param config
     * @return
     * @throws IOException
     */
    public static boolean save(Settings config) throws IOException {
        return config.save();
    }

    /**
     * Metodo para guardar una configuracion (VisualSettings)
     * @param config
     * @return
     * @throws IOException
     */
    public static boolean save(VisualSettings config) throws IOException {
        return config.save();
    }
}
