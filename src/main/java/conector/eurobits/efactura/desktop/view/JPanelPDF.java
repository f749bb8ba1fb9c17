package conector.eurobits.efactura.desktop.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Panel que muestra como imagen una página de un fichero PDF
 */
public class JPanelPDF extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(JPanelPDF.class);

	/**
	 * Resolución con la que se dibuja la página
	 */
	private static final float DPI = 96f;

	/**
	 * Imagen de la página del PDF
	 */
	private BufferedImage imagen;

	/**
	 * Crea el panel con la página indicada del PDF
	 * @param path ruta del fichero PDF
	 * @param page número de página a mostrar, la primera es la 1
	 * @throws IOException si no se puede leer el fichero o la página
	 */
	public JPanelPDF(String path, int page) throws IOException {
		PDDocument documento = PDDocument.load(new File(path));
		try {
			// The page is 1-based for callers and 0-based for PDFBox. A page out of range becomes
			// an IOException naming the page.
			imagen = new PDFRenderer(documento).renderImageWithDPI(page - 1, DPI);
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("El fichero " + path + " no tiene la página " + page);
		} finally {
			// The document is closed before the image is used. The rendered image does not depend
			// on the open document.
			documento.close();
		}
		// The panel is exactly the size of the image. For example, a 612x792 point page gives
		// 816x1056 pixels.
		setPreferredSize(new Dimension(imagen.getWidth(), imagen.getHeight()));
		logger.debug("Mostrada la página " + page + " del PDF " + path);
	}

	/**
	 * Dibuja la imagen de la página
	 * @param g contexto gráfico
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(imagen, 0, 0, this);
	}
}
