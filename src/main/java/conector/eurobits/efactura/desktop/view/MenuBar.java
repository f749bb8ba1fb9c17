/*
 * Builds the application's menu bar, with every menu item wired to one shared GestorEventos
 * listener created for the frame passed to the constructor. The frame is kept in a static field,
 * so a later MenuBar replaces it for all instances, and build must run after the constructor has
 * set it.
 */
package conector.eurobits.efactura.desktop.view;

import conector.eurobits.efactura.desktop.model.GestorEventos;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * Esta clase implementa la construccion del menú de la interfaz gráfica. Permite realizar operaciones
 * en el sistema
 */

public class MenuBar implements NombresMenus{
	
	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger logger 			= Logger.getLogger(MenuBar.class);									

	/**
	 * Shared by every MenuBar instance and read only inside build, where it is passed to
	 * GestorEventos.
	 */
	private static JFrame frame;
	
	public MenuBar(JFrame frame){	
		MenuBar.frame = frame;
	}

	public JMenuBar build(){
		
		logger.debug("Creado el menú de la interfaz");
		// One listener handles every item in the bar, so it has to tell the options apart from the
		// event it receives.
		GestorEventos ges = new GestorEventos(frame);
		JMenuItem jmenu;
		JMenuBar menuBar = new JMenuBar();
		// This client property only has an effect where the installed look and feel reads it.
		menuBar.putClientProperty("jgoodies.headerStyle", Boolean.TRUE);	

		JMenu menu = new JMenu("Operaciones");
		jmenu = createMenuItem("Tramitar emisión y recepción de facturas", MainScreen.readImageIcon("arrow_up_down.png"), 'A');
		jmenu.addActionListener(ges);
		menu.add(jmenu);
		jmenu = createMenuItem("Tramitar emisión de facturas", MainScreen.readImageIcon("arrow_up.png"), 'E');
		jmenu.addActionListener(ges);
		menu.add(jmenu);
		jmenu = createMenuItem("Tramitar recepción de facturas", MainScreen.readImageIcon("arrow_down.png"), 'R');
		jmenu.addActionListener(ges);
		menu.add(jmenu);
		jmenu = createMenuItem("Recuperar facturas ya tramitadas", MainScreen.readImageIcon("page_white_put.png"), 'T');
		jmenu.addActionListener(ges);
		menu.add(jmenu);		
		menuBar.add(menu);
		menu.add(new JSeparator());		
		menuBar.add(menu);		
		
		// "Salir" goes below the separator at the end of the "Operaciones" menu, apart from the
		// four processing options.
		jmenu = createMenuItem("Salir", MainScreen.readImageIcon("door_out.png"), 'S');
		jmenu.addActionListener(ges);
		menu.add(jmenu);		
		menuBar.add(menu);		
		
		
		
		// The items in "Configuración" and "Ayuda" are created without an icon or mnemonic, unlike
		// those built through createMenuItem.
		menu = new JMenu("Configuración");		
		jmenu = new JMenuItem("Parámetros");
		jmenu.addActionListener(ges);
		menu.add(jmenu);		
		jmenu = new JMenuItem("Personalizar Interfaz");
		jmenu.addActionListener(ges);
		menu.add(jmenu);
		menuBar.add(menu);
		
		menu = new JMenu("Ayuda");	
		jmenu = new JMenuItem("Acerca de");
		jmenu.addActionListener(ges);
		menu.add(jmenu);
		menuBar.add(menu);
		
		return menuBar;
	}
	
    /**
     * The mnemonic char is passed as is, so 'A' lets the keyboard shortcut pick the first
     * "Operaciones" item.
     */
    protected JMenuItem createMenuItem(String text, Icon icon, char mnemonic) {
        JMenuItem menuItem = new JMenuItem(text, icon);
        menuItem.setMnemonic(mnemonic);
        return menuItem;
    }
}
