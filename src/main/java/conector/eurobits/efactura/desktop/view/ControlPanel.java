package conector.eurobits.efactura.desktop.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import de.muntjak.tinylookandfeel.Theme;
import de.muntjak.tinylookandfeel.ThemeDescription;
import de.muntjak.tinylookandfeel.TinyLookAndFeel;

/**
 * Configuración › Personalizar Interfaz. Lista los temas de TinyLaF, aplica el elegido a todas
 * las ventanas abiertas y lo guarda como Default.theme en la carpeta del usuario, donde TinyLaF
 * lo busca al arrancar.
 */
public class ControlPanel extends JFrame {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(ControlPanel.class);

	/** Lista de temas disponibles. */
	private JList<ThemeDescription> temas = new JList<ThemeDescription>(Theme.getAvailableThemes());

	/**
	 * Abre la ventana de personalización de la interfaz.
	 * @param args no se usan
	 */
	public static void main(String[] args) {
		// The window is built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ControlPanel().setVisible(true);
			}
		});
	}

	/**
	 * Crea la ventana con la lista de temas y los botones Aplicar y Cerrar.
	 */
	public ControlPanel() {
		super("Personalizar Interfaz");
		// Closing this window only disposes it. It does not end the application.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		temas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		temas.setVisibleRowCount(8);

		JButton aplicar = new JButton("Aplicar");
		aplicar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aplicar();
			}
		});
		JButton cerrar = new JButton("Cerrar");
		cerrar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botones.add(aplicar);
		botones.add(cerrar);

		JScrollPane lista = new JScrollPane(temas);
		lista.setBorder(BorderFactory.createTitledBorder("Temas"));
		// Fixed preferred size of the list, 260x200 pixels, used by pack.
		lista.setPreferredSize(new Dimension(260, 200));
		getContentPane().add(lista, BorderLayout.CENTER);
		getContentPane().add(botones, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Carga el tema elegido, lo guarda para el próximo arranque y redibuja las ventanas abiertas.
	 */
	private void aplicar() {
		ThemeDescription tema = temas.getSelectedValue();
		if (tema == null) {
			JOptionPane.showMessageDialog(this, "Seleccione un tema de la lista.", "Personalizar Interfaz",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// If the theme cannot be loaded, nothing is saved or applied.
		if (!Theme.loadTheme(tema)) {
			logger.error("No se pudo cargar el tema " + tema.getName());
			JOptionPane.showMessageDialog(this, "No se pudo cargar el tema " + tema.getName(), "Personalizar Interfaz",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Se guarda antes de instalar el look&feel: si TinyLaF aún no estaba instalado, al
		// instalarse lee Default.theme y debe encontrar ya el tema elegido.
		File destino = new File(System.getProperty("user.home"), Theme.DEFAULT_THEME);
		// A failed save is only reported. The theme is still applied for this session.
		if (!Theme.saveTheme(destino.getAbsolutePath())) {
			logger.error("No se pudo guardar el tema en " + destino);
			JOptionPane.showMessageDialog(this, "El tema se aplica, pero no se pudo guardar en " + destino,
					"Personalizar Interfaz", JOptionPane.ERROR_MESSAGE);
		}
		try {
			// If installing the look and feel fails, no window is redrawn, even though the theme
			// may already be saved.
			UIManager.setLookAndFeel(new TinyLookAndFeel());
		} catch (Exception e) {
			logger.error("No se puede cambiar el look & feel " + e);
			return;
		}
		// Every window of the application is updated, not just this one, so they all change theme
		// together.
		Window[] ventanas = Window.getWindows();
		for (int i = 0; i < ventanas.length; i++) {
			SwingUtilities.updateComponentTreeUI(ventanas[i]);
			ventanas[i].repaint();
		}
		logger.info(new StringBuffer().append("Tema aplicado: ").append(tema.getName()).append(", guardado en ")
				.append(destino).toString());
	}
}
