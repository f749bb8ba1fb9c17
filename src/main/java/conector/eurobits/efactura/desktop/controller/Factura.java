package conector.eurobits.efactura.desktop.controller;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Factura XML almacenada en disco, presentada como texto legible en el visor.
 */
public class Factura {

	/** Logger */
	private static final Logger logger = Logger.getLogger(Factura.class);

	/** Ruta del fichero de la factura. */
	private String path;

	/**
	 * @param path ruta del fichero XML de la factura
	 */
	public Factura(String path) {
		this.path = path;
	}

	/**
	 * Lee la factura, sin resolver entidades ni DTD externos, y la devuelve como texto: una linea
	 * por elemento con su nombre y su valor, sangrada segun su nivel.
	 * @return texto legible de la factura
	 * @throws DocumentException si el fichero no es XML
	 */
	public String procesarFichero() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External entities and external DTD loading are turned off, so reading an invoice
			// never opens other files or URLs.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If the parser does not support a feature, the error is logged and the file is still
			// read with the reader's default settings.
			logger.error(new StringBuffer().append("No se pudo configurar el lector XML ").append(e.getMessage()).toString());
		}
		Document document = reader.read(new File(path));
		StringBuffer texto = new StringBuffer();
		escribirElemento(document.getRootElement(), "", texto);
		return texto.toString();
	}

	/**
	 * Añade al texto el elemento y, sangrados, sus hijos.
	 */
	private void escribirElemento(Element elemento, String sangria, StringBuffer texto) {
		texto.append(sangria).append(elemento.getName());
		// Elements with only whitespace or child elements show just their name, with no colon.
		String valor = elemento.getTextTrim();
		if (valor.length() > 0) {
			texto.append(": ").append(valor);
		}
		texto.append("\n");
		// Each level adds four spaces. For example, a root Invoice with a child ID holding 5 gives
		// "Invoice\n    ID: 5\n".
		for (Iterator it = elemento.elementIterator(); it.hasNext();) {
			escribirElemento((Element) it.next(), sangria + "    ", texto);
		}
	}
}
