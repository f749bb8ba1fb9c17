package conector.eurobits.efactura.desktop.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Ventana no modal para mostrar mensajes de información o de error al usuario en
 * modo gráfico. Se muestra al crearla y, si se indica un retardo, se cierra sola
 */
public class VentanaInformacion {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(VentanaInformacion.class);

	/**
	 * Crea y muestra la ventana, que el usuario cierra
	 * @param titulo título de la ventana; si empieza por "Error" se muestra como error
	 * @param mensaje texto a mostrar, puede contener saltos de línea
	 */
	public VentanaInformacion(String titulo, String mensaje) {
		// A delay of 0 means the dialog never closes on its own.
		this(titulo, mensaje, 0);
	}

	/**
	 * Crea y muestra la ventana
	 * @param titulo título de la ventana; si empieza por "Error" se muestra como error
	 * @param mensaje texto a mostrar, puede contener saltos de línea
	 * @param retardo segundos tras los que la ventana se cierra sola; 0 o menos no la cierra
	 */
	public VentanaInformacion(final String titulo, final String mensaje, final int retardo) {
		logger.debug("Mensaje al usuario: " + titulo + " - " + mensaje);
		// Se crea en el hilo de eventos, porque se llama también desde hilos de trabajo
		Runnable mostrar = new Runnable() {
			public void run() {
				mostrar(titulo, mensaje, retardo);
			}
		};
		// On the event thread the dialog is already visible when the constructor returns. From any
		// other thread it is only queued, so the caller does not wait for it.
		if (SwingUtilities.isEventDispatchThread()) {
			mostrar.run();
		} else {
			SwingUtilities.invokeLater(mostrar);
		}
	}

	/**
	 * Construye el diálogo, lo hace visible y programa su cierre
	 * @param titulo título de la ventana
	 * @param mensaje texto a mostrar
	 * @param retardo segundos hasta el cierre automático
	 */
	private void mostrar(String titulo, String mensaje, int retardo) {
		int tipo = JOptionPane.INFORMATION_MESSAGE;
		// Only a title that starts with "Error", matching case, shows the error icon. A null title
		// shows as information.
		if (titulo != null && titulo.startsWith("Error")) {
			tipo = JOptionPane.ERROR_MESSAGE;
		}
		JOptionPane panel = new JOptionPane(mensaje, tipo);
		final JDialog dialogo = panel.createDialog(null, titulo);
		// createDialog returns a modal dialog. Turning that off keeps setVisible from blocking the
		// event thread until the user closes it.
		dialogo.setModal(false);
		dialogo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialogo.setVisible(true);

		if (retardo > 0) {
			// The delay is in seconds and Timer takes milliseconds, so 5 gives 5000 ms. Values
			// above 2147483 overflow the int.
			Timer temporizador = new Timer(retardo * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dialogo.dispose();
				}
			});
			// The timer fires only once, disposing the dialog a single time.
			temporizador.setRepeats(false);
			temporizador.start();
		}
	}
}
