package conector.eurobits.efactura.desktop.controller;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Imprime un fichero PDF en la impresora predeterminada
 */
public class PDFPrint {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(PDFPrint.class);

	/**
	 * Ruta del fichero PDF a imprimir
	 */
	private String fichero;

	/**
	 * Crea la impresión de un fichero
	 * @param file ruta del fichero PDF
	 */
	public PDFPrint(String file) {
		fichero = file;
	}

	/**
	 * Imprime todas las páginas del PDF en la impresora predeterminada. Los errores
	 * se registran en el log y no se propagan
	 */
	public void printPages() {
		PDDocument documento = null;
		try {
			// If loading fails, documento stays null, so the finally block skips close.
			documento = PDDocument.load(new File(fichero));
			PrinterJob trabajo = PrinterJob.getPrinterJob();
			// With no printer available the method returns early, and the finally block still
			// closes the document.
			if (trabajo.getPrintService() == null) {
				logger.error("No hay ninguna impresora disponible para imprimir " + fichero);
				return;
			}
			trabajo.setJobName(new File(fichero).getName());
			// PDFPageable takes the page count and page sizes from the document itself.
			trabajo.setPageable(new PDFPageable(documento));
			trabajo.print();
			logger.info(new StringBuffer().append("Enviado a la impresora ")
					.append(trabajo.getPrintService().getName()).append(" el fichero ").append(fichero));
		} catch (IOException e) {
			logger.error("No se puede leer el fichero a imprimir " + fichero, e);
		} catch (PrinterException e) {
			logger.error("Error al imprimir el fichero " + fichero, e);
		} finally {
			// The document is closed on every path, including after a print error.
			if (documento != null) {
				try {
					documento.close();
				} catch (IOException e) {
					logger.error("No se puede cerrar el fichero " + fichero);
				}
			}
		}
	}
}
