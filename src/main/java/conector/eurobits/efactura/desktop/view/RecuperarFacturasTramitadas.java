package conector.eurobits.efactura.desktop.view;

import conector.eurobits.efactura.desktop.controller.Constantes;
import conector.eurobits.efactura.desktop.controller.OperacionesWS;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Operaciones › Recuperar facturas ya tramitadas. El constructor pide, en un diálogo modal, un
 * rango de fechas o el identificador de una factura, y el papel de la empresa (pagadora o
 * emisora), y descarga esas facturas de eFactura. Se ejecuta en el thread de GestorEventos, no
 * en el de la interfaz.
 */
public class RecuperarFacturasTramitadas {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(RecuperarFacturasTramitadas.class);

	/** Formato de las fechas que se escriben. */
	private static final String FORMATO_FECHA = "dd/MM/yyyy";

	/** Título del diálogo. */
	private static final String TITULO = "Recuperar facturas ya tramitadas";

	private JRadioButton porFechas = new JRadioButton("Por fechas", true);
	private JRadioButton porId = new JRadioButton("Por identificador");
	private JTextField desde = new JTextField(10);
	private JTextField hasta = new JTextField(10);
	private JTextField id = new JTextField(20);
	private JRadioButton comoPagador = new JRadioButton("Recibidas (la empresa es pagadora)", true);
	private JRadioButton comoEmisor = new JRadioButton("Emitidas (la empresa es emisora)");

	/** Filas ya añadidas al panel. */
	private int filas = 0;

	/**
	 * Pide los datos hasta que son correctos o se cancela, y recupera las facturas.
	 */
	public RecuperarFacturasTramitadas() {
		JPanel panel = crearPanel();
		String[] opciones = { "Recuperar", "Cancelar" };
		// The same panel is shown again each time, so typed values are kept until they are valid
		// or the user cancels.
		while (true) {
			int opcion = JOptionPane.showOptionDialog(null, panel, TITULO, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, opciones, opciones[0]);
			// Both Cancel (1) and closing the dialog (-1) end the operation.
			if (opcion != 0) {
				logger.info("Recuperación de facturas cancelada");
				return;
			}
			int rol = comoPagador.isSelected() ? Constantes.FACTURA_EMITIDA_COMO_PAGARDOR
					: Constantes.FACTURA_EMITIDA_COMO_EMISOR;
			if (porFechas.isSelected()) {
				Date fechaDesde = leerFecha(desde.getText());
				Date fechaHasta = leerFecha(hasta.getText());
				if (fechaDesde == null || fechaHasta == null) {
					error("Fecha no válida: escríbala como dd/mm/aaaa, por ejemplo 31/01/2024.");
					continue;
				}
				// The end date is moved to the end of its day before comparing. For example,
				// 31/01/2024 to 31/01/2024 covers 00:00:00.000 to 23:59:59.999 and is valid.
				fechaHasta = finDelDia(fechaHasta);
				if (fechaDesde.after(fechaHasta)) {
					error("La fecha desde no puede ser posterior a la fecha hasta.");
					continue;
				}
				logger.info(new StringBuffer().append("Recuperando facturas del ").append(desde.getText().trim())
						.append(" al ").append(hasta.getText().trim()).append(", rol ").append(rol).toString());
				OperacionesWS.getInstance().recibirFacturas(Constantes.MODO_GRAFICO, fechaDesde, fechaHasta, rol,
						false, true);
			} else {
				String identificador = id.getText().trim();
				if (identificador.length() == 0) {
					error("Escriba el identificador de la factura.");
					continue;
				}
				logger.info(new StringBuffer().append("Recuperando la factura ").append(identificador)
						.append(", rol ").append(rol).toString());
				OperacionesWS.getInstance().recibirFacturasId(Constantes.MODO_GRAFICO, identificador, rol);
			}
			// Only one recovery is made per dialog.
			return;
		}
	}

	/**
	 * Crea el panel del diálogo, con las fechas de hace un mes a hoy ya escritas.
	 */
	private JPanel crearPanel() {
		SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA);
		Calendar hoy = Calendar.getInstance();
		hasta.setText(formato.format(hoy.getTime()));
		// Calendar keeps the day within the shorter month. For example, 31/03 minus one month
		// gives the last day of February.
		hoy.add(Calendar.MONTH, -1);
		desde.setText(formato.format(hoy.getTime()));

		ButtonGroup modo = new ButtonGroup();
		modo.add(porFechas);
		modo.add(porId);
		ButtonGroup rol = new ButtonGroup();
		rol.add(comoPagador);
		rol.add(comoEmisor);
		// Solo se editan los campos del modo elegido.
		porFechas.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				desde.setEnabled(porFechas.isSelected());
				hasta.setEnabled(porFechas.isSelected());
				id.setEnabled(!porFechas.isSelected());
			}
		});
		// The listener only fires on changes, and porFechas starts selected, so the identifier
		// field is disabled here by hand.
		id.setEnabled(false);

		JPanel panel = new JPanel(new GridBagLayout());
		anadir(panel, porFechas, null);
		anadir(panel, new JLabel("Desde (dd/mm/aaaa):"), desde);
		anadir(panel, new JLabel("Hasta (dd/mm/aaaa):"), hasta);
		anadir(panel, porId, null);
		anadir(panel, new JLabel("Identificador:"), id);
		anadir(panel, new JLabel("Facturas:"), comoPagador);
		anadir(panel, new JLabel(""), comoEmisor);
		return panel;
	}

	/**
	 * Añade una fila al panel: un componente solo, o etiqueta y campo (sangrados).
	 */
	private void anadir(JPanel panel, JComponent primero, JComponent segundo) {
		GridBagConstraints c = new GridBagConstraints();
		// Rows are numbered by the filas counter, in the order anadir is called.
		c.gridy = filas++;
		c.anchor = GridBagConstraints.WEST;
		if (segundo == null) {
			c.gridwidth = 2;
			c.insets = new Insets(4, 4, 2, 4);
			panel.add(primero, c);
			return;
		}
		// A 24-pixel left inset indents labeled rows under the radio button of their group.
		c.insets = new Insets(2, 24, 2, 4);
		panel.add(primero, c);
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(segundo, c);
	}

	/**
	 * Lee una fecha dd/MM/yyyy estricta. Devuelve null si no se puede leer.
	 */
	private Date leerFecha(String texto) {
		String fecha = texto.trim();
		// The pattern requires a 4-digit year. Without it, SimpleDateFormat would accept "1/1/24"
		// as year 24.
		if (!fecha.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
			return null;
		}
		SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA);
		// Non-lenient parsing rejects impossible dates such as 31/02/2024 instead of rolling them
		// over into March.
		formato.setLenient(false);
		ParsePosition posicion = new ParsePosition(0);
		Date resultado = formato.parse(fecha, posicion);
		// The parse must consume the whole text. A failed parse returns null.
		return posicion.getIndex() == fecha.length() ? resultado : null;
	}

	/**
	 * Devuelve la fecha a las 23:59:59.999, para incluir el día entero.
	 */
	private Date finDelDia(Date fecha) {
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(fecha);
		calendario.set(Calendar.HOUR_OF_DAY, 23);
		calendario.set(Calendar.MINUTE, 59);
		calendario.set(Calendar.SECOND, 59);
		calendario.set(Calendar.MILLISECOND, 999);
		return calendario.getTime();
	}

	/**
	 * Muestra un mensaje de error de los datos escritos.
	 */
	private void error(String mensaje) {
		JOptionPane.showMessageDialog(null, mensaje, TITULO, JOptionPane.ERROR_MESSAGE);
	}
}
