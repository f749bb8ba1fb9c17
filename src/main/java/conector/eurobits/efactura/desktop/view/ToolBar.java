package conector.eurobits.efactura.desktop.view;

import conector.eurobits.efactura.desktop.model.GestorEventos;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * Esta clase implementa la barra de herramientas de la interfaz gráfica, con las
 * operaciones que no están en el menú: imprimir la factura visualizada y actualizar
 * el árbol de directorios
 */
public class ToolBar {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger = Logger.getLogger(ToolBar.class);

	/**
	 * Genera la barra de herramientas
	 * @return barra de herramientas de la aplicación
	 */
	public JToolBar buildToolBar() {
		// One GestorEventos serves both buttons and tells them apart by the action command that
		// createButton sets.
		GestorEventos ges = new GestorEventos();
		JToolBar toolBar = new JToolBar();
		// The bar stays docked and cannot be dragged out into a separate window.
		toolBar.setFloatable(false);

		JButton boton = createButton("Imprimir", MainScreen.readImageIcon("printer.png"),
				"Imprimir la factura PDF visualizada");
		boton.addActionListener(ges);
		toolBar.add(boton);

		boton = createButton("Actualizar", MainScreen.readImageIcon("arrow_refresh.png"),
				"Actualizar el árbol de directorios");
		boton.addActionListener(ges);
		toolBar.add(boton);

		logger.debug("Creada la barra de herramientas de la interfaz");
		return toolBar;
	}

	/**
	 * Crea un botón de la barra de herramientas
	 * @param comando comando de la acción que recibe el GestorEventos
	 * @param icono icono del botón
	 * @param ayuda texto de ayuda del botón
	 * @return botón creado
	 */
	private JButton createButton(String comando, Icon icono, String ayuda) {
		JButton boton = new JButton(comando, icono);
		// The command is set explicitly, so GestorEventos keeps receiving "Imprimir" or
		// "Actualizar" even if the label text is changed later.
		boton.setActionCommand(comando);
		boton.setToolTipText(ayuda);
		// Clicking a toolbar button does not take keyboard focus away from the component the user
		// was working in.
		boton.setFocusable(false);
		return boton;
	}
}
