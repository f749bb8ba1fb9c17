package conector.eurobits.efactura.desktop.view;

import conector.eurobits.efactura.desktop.model.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Ventana de Configuración › Parámetros. Muestra los parámetros de config.xml (servidor eFactura,
 * empresa, proxy, planificador y facturas) agrupados como en el fichero, y los guarda en la
 * configuración global (Settings.getSettings()) y en config.xml. Las carpetas no se muestran.
 */
public class ParametrosForm extends JFrame implements NombresMenus {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(ParametrosForm.class);

	/** Magnitudes del planificador, con los nombres que usa Settings. */
	private static final String[] MAGNITUDES = { "Minutos", "Horas", "Días" };

	/** Minutos de cada magnitud, en el mismo orden. */
	private static final int[] MINUTOS = { 1, 60, 1440 };

	/* Servidor eFactura y empresa */
	private JTextField url = new JTextField(40);
	private JPasswordField password = new JPasswordField(40);
	private JTextField cif = new JTextField(15);

	/* Proxy */
	private JCheckBox normalProxy = new JCheckBox("Usar proxy");
	private JTextField ip = new JTextField(15);
	private JTextField port = new JTextField(6);
	private JCheckBox advancedProxy = new JCheckBox("Proxy con autenticación");
	private JTextField userProxy = new JTextField(15);
	private JPasswordField passwordProxy = new JPasswordField(15);

	/* Planificador */
	private JCheckBox activoEnvio = new JCheckBox("Activo");
	private JTextField tiempoEnvio = new JTextField(6);
	private JComboBox<String> magnitudEnvio = new JComboBox<String>(MAGNITUDES);
	private JCheckBox activoRecibir = new JCheckBox("Activo");
	private JTextField tiempoRecibir = new JTextField(6);
	private JComboBox<String> magnitudRecibir = new JComboBox<String>(MAGNITUDES);

	/* Facturas */
	private JComboBox<String> tipoEnviar = new JComboBox<String>(TIPOS_FACTURA);
	private JCheckBox pdfEnvio = new JCheckBox("Generar copia en PDF");
	private JCheckBox firmadaEnvio = new JCheckBox("Descargar copia firmada");
	private JCheckBox preservarIdFiscal = new JCheckBox("Preservar el identificador fiscal");
	private JComboBox<String> tipoRecibir = new JComboBox<String>(TIPOS_FACTURA);
	private JCheckBox pdfRecibir = new JCheckBox("Generar copia en PDF");
	private JCheckBox firmadaRecibir = new JCheckBox("Descargar copia firmada");

	/**
	 * Crea la ventana con los valores actuales de la configuración.
	 * @param owner ventana principal, sobre la que se centra (puede ser null)
	 */
	public ParametrosForm(JFrame owner) {
		super("Parámetros");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JTabbedPane pestanas = new JTabbedPane();
		pestanas.addTab("Servidor eFactura", crearPanelServidor());
		pestanas.addTab("Proxy", crearPanelProxy());
		pestanas.addTab("Planificador", crearPanelPlanificador());
		pestanas.addTab("Facturas", crearPanelFacturas());

		JButton guardar = new JButton("Guardar");
		guardar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				guardar();
			}
		});
		JButton cancelar = new JButton("Cancelar");
		cancelar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botones.add(guardar);
		botones.add(cancelar);

		getContentPane().add(pestanas, BorderLayout.CENTER);
		getContentPane().add(botones, BorderLayout.SOUTH);
		// Pressing Enter in any field runs Guardar.
		getRootPane().setDefaultButton(guardar);

		cargarValores();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Panel del servidor eFactura y del CIF de la empresa.
	 */
	private JPanel crearPanelServidor() {
		JPanel servidor = crearGrupo("Servidor eFactura");
		anadirFila(servidor, "URL:", url);
		anadirFila(servidor, "Contraseña:", password);
		JPanel empresa = crearGrupo("Empresa");
		anadirFila(empresa, "CIF:", cif);
		return apilar(servidor, empresa);
	}

	/**
	 * Panel del proxy normal y del proxy avanzado (con usuario).
	 */
	private JPanel crearPanelProxy() {
		JPanel normal = crearGrupo("Proxy normal");
		// Rows without a label still get an empty label, so every row adds exactly two components.
		anadirFila(normal, "", normalProxy);
		anadirFila(normal, "IP:", ip);
		anadirFila(normal, "Puerto:", port);
		JPanel avanzado = crearGrupo("Proxy avanzado");
		anadirFila(avanzado, "", advancedProxy);
		anadirFila(avanzado, "Usuario:", userProxy);
		anadirFila(avanzado, "Contraseña:", passwordProxy);
		return apilar(normal, avanzado);
	}

	/**
	 * Panel del planificador de envío y de recepción.
	 */
	private JPanel crearPanelPlanificador() {
		JPanel envio = crearGrupo("Envío automático");
		anadirFila(envio, "", activoEnvio);
		anadirFila(envio, "Cada:", tiempoEnvio);
		anadirFila(envio, "Unidad:", magnitudEnvio);
		JPanel recepcion = crearGrupo("Recepción automática");
		anadirFila(recepcion, "", activoRecibir);
		anadirFila(recepcion, "Cada:", tiempoRecibir);
		anadirFila(recepcion, "Unidad:", magnitudRecibir);
		return apilar(envio, recepcion);
	}

	/**
	 * Panel de los formatos y copias de las facturas enviadas y recibidas.
	 */
	private JPanel crearPanelFacturas() {
		JPanel envio = crearGrupo("Envío");
		anadirFila(envio, "Formato:", tipoEnviar);
		anadirFila(envio, "", pdfEnvio);
		anadirFila(envio, "", firmadaEnvio);
		anadirFila(envio, "", preservarIdFiscal);
		JPanel recepcion = crearGrupo("Recepción");
		anadirFila(recepcion, "Formato:", tipoRecibir);
		anadirFila(recepcion, "", pdfRecibir);
		anadirFila(recepcion, "", firmadaRecibir);
		return apilar(envio, recepcion);
	}

	/**
	 * Crea un panel con borde con título para un grupo de parámetros.
	 */
	private JPanel crearGrupo(String titulo) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(titulo));
		return panel;
	}

	/**
	 * Añade una fila etiqueta + campo al final de un grupo.
	 */
	private void anadirFila(JPanel panel, String etiqueta, JComponent campo) {
		GridBagConstraints c = new GridBagConstraints();
		// Each row adds two components, so the count divided by two is the next row number. For
		// example, after two rows there are 4 components and the new row goes at gridy 2. Only
		// anadirFila may add components to these panels.
		c.gridy = panel.getComponentCount() / 2;
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(etiqueta), c);
		// Extra width goes to the field column, and labels keep their natural width.
		c.weightx = 1;
		panel.add(campo, c);
	}

	/**
	 * Pone los grupos uno debajo de otro.
	 */
	private JPanel apilar(JPanel primero, JPanel segundo) {
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(primero, BorderLayout.NORTH);
		panel.add(segundo, BorderLayout.CENTER);
		// Placing the stack at the top of another BorderLayout keeps the groups from stretching to
		// the height of the tab.
		JPanel arriba = new JPanel(new BorderLayout());
		arriba.add(panel, BorderLayout.NORTH);
		return arriba;
	}

	/**
	 * Rellena los campos con los valores de la configuración global.
	 */
	private void cargarValores() {
		Settings s = Settings.getSettings();
		url.setText(s.getUrl());
		password.setText(s.getPassword());
		cif.setText(s.getCIF());
		normalProxy.setSelected(s.isNormalProxy());
		ip.setText(s.getIp());
		port.setText(s.getPort());
		advancedProxy.setSelected(s.isAdvancedProxy());
		userProxy.setText(s.getUserProxy());
		passwordProxy.setText(s.getPasswordProxy());
		activoEnvio.setSelected(s.isAutoPlanificadorEnvio());
		// If the stored magnitude is not in the list, the combo keeps its current selection, which
		// is the first entry, Minutos. Magnitude is set before time, as in guardar.
		magnitudEnvio.setSelectedItem(s.getMagnitudPlanificadorEnvio());
		tiempoEnvio.setText(String.valueOf(s.getTiempoPlanificadorEnvio()));
		activoRecibir.setSelected(s.isAutoPlanificadorRecibir());
		magnitudRecibir.setSelectedItem(s.getMagnitudPlanificadorRecepcion());
		tiempoRecibir.setText(String.valueOf(s.getTiempoPlanificadorRecibir()));
		tipoEnviar.setSelectedItem(s.getTipoFacturaEnviar());
		pdfEnvio.setSelected(s.isAutoPDFEnvio());
		firmadaEnvio.setSelected(s.isAutoFirmadaEnvio());
		preservarIdFiscal.setSelected(s.isPreservarIdFiscal());
		// An invoice type not listed in TIPOS_FACTURA leaves the first format selected.
		tipoRecibir.setSelectedItem(s.getTipoFacturaRecibir());
		pdfRecibir.setSelected(s.isAutoPDFRecibir());
		firmadaRecibir.setSelected(s.isAutoFirmadaRecibir());
	}

	/**
	 * Lee un tiempo del planificador: un entero mayor que 0 que, pasado a minutos con la
	 * magnitud elegida, quepa en un int. Si no lo es, avisa y devuelve -1.
	 */
	private int leerTiempo(JTextField campo, JComboBox<String> magnitud, String planificador) {
		String texto = campo.getText().trim();
		try {
			int tiempo = Integer.parseInt(texto);
			// The product is computed as a long, so it cannot overflow. For example, 1,500,000
			// Días is 2,160,000,000 minutes, which is above Integer.MAX_VALUE, so it is rejected.
			long minutos = (long) tiempo * MINUTOS[magnitud.getSelectedIndex()];
			// Zero and negative values are rejected, so -1 can never be a valid result.
			if (tiempo > 0 && minutos <= Integer.MAX_VALUE) {
				return tiempo;
			}
		} catch (NumberFormatException e) {
			// Se avisa abajo
		}
		JOptionPane.showMessageDialog(this, new StringBuffer().append("El tiempo del planificador de ")
				.append(planificador).append(" debe ser un número entero mayor que 0: '")
				.append(texto).append("'").toString(), "Parámetros incorrectos", JOptionPane.ERROR_MESSAGE);
		// Focus goes to the wrong field, so the user can correct it directly.
		campo.requestFocusInWindow();
		return -1;
	}

	/**
	 * Valida los tiempos, guarda todos los valores en la configuración global y en config.xml,
	 * y cierra la ventana. Si algún tiempo no es válido no se cambia nada.
	 */
	private void guardar() {
		// Both times are validated before any setter runs, so a bad value leaves the settings
		// untouched.
		int envio = leerTiempo(tiempoEnvio, magnitudEnvio, "envío");
		if (envio < 0) {
			return;
		}
		int recibir = leerTiempo(tiempoRecibir, magnitudRecibir, "recepción");
		if (recibir < 0) {
			return;
		}

		Settings s = Settings.getSettings();
		// Text fields are trimmed. Passwords are kept exactly as typed, spaces included.
		s.setUrl(url.getText().trim());
		s.setPassword(new String(password.getPassword()));
		s.setCIF(cif.getText().trim());
		s.setNormalProxy(normalProxy.isSelected());
		s.setIp(ip.getText().trim());
		s.setPort(port.getText().trim());
		s.setAdvancedProxy(advancedProxy.isSelected());
		s.setUserProxy(userProxy.getText().trim());
		s.setPasswordProxy(new String(passwordProxy.getPassword()));
		// La magnitud antes que el tiempo: el tiempo se pasa a minutos con la magnitud vigente.
		s.setAutoPlanificadorEnvio(activoEnvio.isSelected());
		s.setMagnitudPlanificadorEnvio((String) magnitudEnvio.getSelectedItem());
		s.setTiempoPlanificadorEnvio(envio);
		s.setAutoPlanificadorRecibir(activoRecibir.isSelected());
		s.setMagnitudPlanificadorRecepcion((String) magnitudRecibir.getSelectedItem());
		s.setTiempoPlanificadorRecibir(recibir);
		s.setTipoFacturaEnviar((String) tipoEnviar.getSelectedItem());
		s.setAutoPDFEnvio(pdfEnvio.isSelected());
		s.setAutoFirmadaEnvio(firmadaEnvio.isSelected());
		s.setPreservarIdFiscal(preservarIdFiscal.isSelected());
		s.setTipoFacturaRecibir((String) tipoRecibir.getSelectedItem());
		s.setAutoPDFRecibir(pdfRecibir.isSelected());
		s.setAutoFirmadaRecibir(firmadaRecibir.isSelected());

		try {
			// When save fails, the window stays open with the typed values so the user can retry.
			// The in-memory settings are already changed at this point.
			if (!s.save()) {
				logger.error("No se pudieron crear las carpetas de la configuración");
				JOptionPane.showMessageDialog(this, "No se pudieron crear las carpetas de la configuración.",
						"Error al guardar", JOptionPane.ERROR_MESSAGE);
				return;
			}
			logger.info("Parámetros guardados en " + s.getConfigFile());
		} catch (IOException e) {
			logger.error("Error al guardar los parámetros: " + e.getMessage());
			JOptionPane.showMessageDialog(this, new StringBuffer().append("No se pudo guardar la configuración.\n")
					.append(e.getMessage()).toString(), "Error al guardar", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The window is only closed after a successful save.
		dispose();
	}
}
