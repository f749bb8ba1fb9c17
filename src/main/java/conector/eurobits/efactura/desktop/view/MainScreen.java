package conector.eurobits.efactura.desktop.view;

import conector.eurobits.efactura.desktop.controller.Factura;
import conector.eurobits.efactura.desktop.model.VisualSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Esta clase implementa la construcción de la pantalla principal de la aplicación. Muestra el menú de la
 * aplicación, el arbol de directorios y el contenido de las facturas electrónicas almacenadas
 */
public final class MainScreen {

	/**
	 * Objeto para mostrar logs
	 */
	private static final Logger	logger				= Logger.getLogger(MainScreen.class);											

	/**
	 * Ventana principal de la aplicación
	 */
	
	private static JFrame																		frame					= null;	

	/**
	 * Arbol de directorios de la interfaz
	 */
	private static JTree																		mTree					= null;

	/**
	 * Nodo raiz del arbol de ficheros
	 */
	private static FileNode																	root;

	/**
	 * Componente gráfico para mostrar información
	 */
	private JPanel																		editor					= null;	

	/**
	 * Ruta relativa de las imágenes de la aplicación
	 */
	private static final String															IMAGES_PATH				= "conector"
																												+ File.separator
																												+ "eurobits"
																												+ File.separator
																												+ "efactura"
																												+ File.separator
																												+ "desktop"
																												+ File.separator
																												+ "view"
																												+ File.separator
																												+ "resources"
																												+ File.separator
																												+ "images";	
	
	/**
	 * Ruta del último fichero visualizado
	 */
	private static String																		ficheroVisualizado			= "";


	/**
	 * Construye y presenta la interfaz gráfica de la aplicación, manteniendo un look&feel determinado
	 *  
	 */
	public void build() {
		// Builds a new MainScreen rather than using this one, so the editor panel set up below
		// belongs to that instance; frame, mTree and root are static and shared by all instances.
		MainScreen main = new MainScreen();
		main.configureUI();
		logger.info("Interfaz principal configurada");
		main.buildInterface();
		logger.info("Interfaz principal creada");
	}

	/**
	 * Definición del look&feel de la aplicación
	 */
	private void configureUI() {
		try {
			// If the look and feel class cannot be loaded, the error is only logged and the
			// default look and feel stays in use.
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		} catch (Exception e) {
			logger.error("No se puede cambiar el look & feel "+ e);
		}
	}

	/**
	 * Genera la interfaz gráfica y la hace visible 
	 */
	private void buildInterface(){
		try {
			frame = new JFrame();			
			// The menu bar is built before the content pane, so MenuBar receives the frame that
			// was just created.
			frame.setJMenuBar(buildMenuBar());			
			frame.setContentPane(buildContentPane());			
			frame.setSize(VisualSettings.getVisualSettings().getWindowSize());			
			// Must run after setSize, because the centring uses the current frame size.
			locateOnScreen(frame);
			String sTitulo = "Conector Sistema eFactura EUROBITS - " + VisualSettings.getSettings().getCIF();
			frame.setTitle(sTitulo);		
			frame.setIconImage(MainScreen.readImageIcon("Eurobits.PNG").getImage());			
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);			
		    
		} catch (HeadlessException e1) {
			logger.info("Sistema no soporta una aplicación gráfica");
			System.exit(-1);
		}
	}

	/**
	 * Sitúa la interfaz grafica en el centro de la pantalla
	 * @param frame interfaz gráfica
	 */
	private void locateOnScreen(Frame frame) {
		Dimension paneSize = frame.getSize();
		Dimension screenSize = frame.getToolkit().getScreenSize();
		// Worked example: a 1024x768 screen and an 800x600 window give a top-left corner of (112,
		// 84). A window larger than the screen gives negative coordinates.
		frame.setLocation((screenSize.width - paneSize.width) / 2,	(screenSize.height - paneSize.height) / 2);
	}

	/**
	 * Genera el menu de opciones de la aplicación
	 * @return menú de la aplicación
	 */
	private JMenuBar buildMenuBar() {		
		MenuBar menu = new MenuBar(frame);
	    return menu.build();
	}

	/**
	 * Organiza la interfaz en tres componentes: barra de herramientas, panel central y barra de estado
	 * @return componente donde se depositará la información del programa
	 */
	private JComponent buildContentPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new ToolBar().buildToolBar(), BorderLayout.NORTH);
		panel.add(buildSplitPane(), BorderLayout.CENTER);
		panel.add(buildStatusBar(),BorderLayout.SOUTH);
		return panel;
	}

	public static String getFicheroVisualizado() {
		return ficheroVisualizado;
	}
	
	/**
	 * Genera un JSplitPane que contiene los paneles con las informaciones del programa
	 * @return panel con todo el contenido
	 */
	private Component buildSplitPane() {						
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildSideBar(),buildMainPanel());
	    // mTree is filled by buildSideBar while the split pane is being constructed, so it is
	    // already set when it is expanded here.
	    expandTree(mTree);	    
	    return splitPane;
	}	
	
	/**
	 * Actualiza la estructura del arbol. Para añadir nuevos elementos.
	 *
	 */
	public static void updateTree(){
		// Sin ventana (planificador, pruebas) no hay arbol que actualizar.
		if (mTree == null) {
			return;
		}
		//Borra los Hijos de la raíz, para actualizar todo
		root.remove(0);
		// Removes the first two children of root, "Received" and "Sent", which crearEstructura
		// then adds again. Throws if root has fewer than two children, and leaves any extra
		// children in place.
		root.remove(0);
		crearEstructura(root);
		//Actualizan el tree y lo expande
		((DefaultTreeModel) mTree.getModel()).reload();
		// reload collapses the tree, so it must be expanded again afterwards.
		expandTree(mTree);
		
	}

	public static void setFicheroVisualizado(String ficheroVisualizado) {
		MainScreen.ficheroVisualizado = ficheroVisualizado;
	}
	
	/**
	 * Cambia la forma del cursor. Permitiendo que se señalice con un relojito de espera
	 * 
	 */
	public static void changeCursor(){
			logger.debug("Cambio en la forma del cursor");
			// Switches between the default and wait cursors. Any other cursor type is reset to the
			// default, so calls must come in pairs to restore the starting state.
			if (frame.getCursor().getType() == Cursor.DEFAULT_CURSOR){
				frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			}
			else{
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
	}

	/**
	 * Cambia a un cursor determinado
	 * @param tipoCursor tipo de cursor a presentar
	 */
	public static void changeCursor(int tipoCursor){
		try{
			Cursor tipo = new Cursor(tipoCursor);			
			frame.setCursor(tipo);			
		}
		catch(Exception e){
			logger.error("Error al cambiar el tipo de cursor");
		}
	}
	
	/**
	 * Genera el arbol de directorios y los asocia al escuchador, para mostrar los documentos de facturas
	 * @return arbol de directorios de la aplicación
	 */
	private Component buildSideBar() {
		mTree = createTreeModel();
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			
			public void valueChanged(TreeSelectionEvent arg0) {
				
				FileNode node =(FileNode) mTree.getLastSelectedPathComponent();
				// The previous content is cleared on every selection change, including a
				// deselection or a directory, which leave the panel empty.
				editor.removeAll();
				
				if (node != null && node.isLeaf()){  
					// The first call shows the wait cursor and the one after the try block
					// restores it, whatever exception is caught in between.
					changeCursor();
					try {
						// Checks the last three characters of the real path, ignoring case. A path
						// shorter than three characters throws, and that exception ends in the
						// generic catch.
						if (node.getPathReal().substring(node.getPathReal().length() - 3).equalsIgnoreCase("pdf")){			
							logger.debug("PDF");
							JPanelPDF pdf = new JPanelPDF(node.getPathReal(), 1);
							editor.add(pdf);
							setFicheroVisualizado(node.getPathReal());							
						}
						else{
							setFicheroVisualizado("");
							logger.debug("HTML/XML");
							// Uses the node's text, not its path, and the check is case sensitive,
							// so "TXT" files go to the XML branch.
							if (node.toString().endsWith("txt")){
								logger.debug("HTML");
								JTextPane jtex = new JTextPane();
								editor.add(jtex);								
								jtex.setContentType("text/html");
								BufferedReader br = new BufferedReader(new FileReader(node.getPathReal()));
		                		String cadena= br.readLine();
		                		String texto ="";
		                		while(cadena != null){
		                			// Each line is followed by <br> so the line breaks survive in
		                			// the text/html pane. The file content is not escaped, so any
		                			// markup in it is rendered.
		                			texto = texto + cadena +"<br>";
		                			cadena = br.readLine();
		                		}
		                		// Skipped if readLine throws, which leaves the reader open.
		                		br.close();	                
		                		jtex.setText(texto);	   
		                		jtex.setEnabled(false);		   
		                		jtex.repaint();
		                		jtex.setCaretPosition(0);
	                		}
	                		else{
	                			logger.debug("XML");
	                			crearZonaXML(node.getPathReal());	                			 
	                		}
						}
					} catch (IOException e1) {
						logger.error("No se puede leer el fichero "+node.getPathReal());
					} catch (SecurityException e) {
						logger.error("No esta permitido leer el fichero " + node.getPathReal());
					} catch (Exception e) {
						logger.error("Error Generico en la visualizacion");
					}
					changeCursor();                					
				}
				editor.validate();
				editor.repaint();
				frame.validate();
				frame.repaint();
				
				
			}
			
		});
		return createStrippedScrollPane(mTree);
	}
	/**
	 * Muestra en el panel la información del fichero XML cargado
	 * @param xmlPath ruta del fichero XML a visualizar
	 * 
	 */
	private void crearZonaXML(String xmlPath) {
		try{
			
			// Only non-blank paths are parsed; a null or blank path shows an error dialog instead.
			if (xmlPath != null && xmlPath.trim().length() != 0){			
				JTextPane textXML = new JTextPane(); 
				Factura f;
				try{
					f = new Factura(xmlPath);
					textXML.setText(f.procesarFichero());
					textXML.setEnabled(false);
					textXML.setCaretPosition(0);
				}
				catch(NullPointerException e){
					logger.error("Error en la lectura del XML");
				}
				editor.add(textXML);	
				
			}
			else{
				logger.error("Error en la lectura del fcihero XML");		
				JOptionPane.showMessageDialog(null,"Error en la lectura del fichero XML", "Error en el fichero XML", JOptionPane.ERROR_MESSAGE);
			}	
					
		}
		catch(Exception e){			
			logger.error("Error fatal al interpretar el xml");
			JOptionPane.showMessageDialog(null,"Error en el procesado del fichero XML", "Error al procesar el fichero XML", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * Expande el arbol de directorios 
	 * @param tree arbol de directorios de la aplicación
	 */
	private static void expandTree(JTree tree) {
		int levels = 0;
		int rows = 0;
	    // Runs 41 passes. Each pass expands the rows visible at its start, which opens one more
	    // level, so nesting deeper than about 41 levels stays collapsed.
	    while (levels <= 40) {
	    	rows = tree.getRowCount();
	        for (int r = 0; r < rows; r++) {	          
	        	tree.expandRow(r);	         
	        }
	        levels ++;
	    }
	  }
	
	/**
	 * Generar el arbol con todos los nodos del sistema de ficheros en disco
	 * @return arbol de directorios de la aplicación
	 */
	private static JTree createTreeModel() {
		
		// The root label is fixed; its real path comes from the data setting.
		root = new FileNode("DataExchange");
		root.setPathReal(VisualSettings.getSettings().getData());		
	    // The children are added before the tree is built, so the tree shows them when it expands.
	    crearEstructura(root);	
	    JTree tree = new JTree(root);
	    // Single selection makes getLastSelectedPathComponent the only selected node.
	    tree.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		logger.debug("Creado Tree de la interfaz");
	    return tree;
	 }
	
	/**
	 * Crea la estructura del Nodo principal
	 * @param root nodo raíz del árbol de directorios
	 */
	private static void crearEstructura(FileNode root) {
		
		// Order matters: updateTree removes exactly two children from root, which matches
		// "Received" and "Sent" added here.
		FileNode inOut = new FileNode("Received");
		inOut.setPathReal(VisualSettings.getSettings().getReceived());		
		root.add(inOut);

		FileNode invoice = new FileNode("Invoices");
		invoice.setPathReal(VisualSettings.getSettings().getInvoiceReceived());		
		inOut.add(invoice);		
		
		FileNode folder = new FileNode("Pending");
		folder.setPathReal(VisualSettings.getSettings().getPendingReceived());		
		// Each leaf folder reads its files from disk through getFolder on the same setting used
		// for its path, so the label and the listed contents stay in step.
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getPendingReceived())));
		
		folder = new FileNode("Processed");
		folder.setPathReal(VisualSettings.getSettings().getProcessedReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getProcessedReceived())));
		
		folder = new FileNode("Signed");
		folder.setPathReal(VisualSettings.getSettings().getSignedReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getSignedReceived())));
		
		// Carpeta de ficheros PDF
		
		folder = new FileNode("PDF");
		folder.setPathReal(VisualSettings.getSettings().getPDFReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getPDFReceived())));

		
		// Carpeta de ficheros de Recovery
		
		folder = new FileNode("Recovery");
		folder.setPathReal(VisualSettings.getSettings().getRecoveryReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getRecoveryReceived())));
		
		/* INICIO CARPETAS ESTADOS */
	
		invoice = new FileNode("Status");
		invoice.setPathReal(VisualSettings.getSettings().getStatusReceived());		
		inOut.add(invoice);
	
		folder = new FileNode("Pending");
		folder.setPathReal(VisualSettings.getSettings().getStatusPendingReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getStatusPendingReceived())));
		
		folder = new FileNode("Processed");
		folder.setPathReal(VisualSettings.getSettings().getStatusProcessedReceived());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getStatusProcessedReceived())));
		
		/* FIN CARPETAS ESTADOS */
		
		inOut = new FileNode("Sent");
		inOut.setPathReal(VisualSettings.getSettings().getSent());		
		root.add(inOut);
		
		invoice = new FileNode("Invoices");	
		invoice.setPathReal(VisualSettings.getSettings().getInvoiceSent());
		inOut.add(invoice);
		
		folder = new FileNode("Pending");
		folder.setPathReal(VisualSettings.getSettings().getPendingSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getPendingSent())));
		
		folder = new FileNode("Processed");
		folder.setPathReal(VisualSettings.getSettings().getProcessedSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getProcessedSent())));
		
		folder = new FileNode("Signed");
		folder.setPathReal(VisualSettings.getSettings().getSignedSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getSignedSent())));
		
		// Carpeta de ficheros PDF
		
		folder = new FileNode("PDF");
		folder.setPathReal(VisualSettings.getSettings().getPDFSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getPDFSent())));		

		// Carpeta de ficheros de Recovery
		
		folder = new FileNode("Recovery");
		folder.setPathReal(VisualSettings.getSettings().getRecoverySent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getRecoverySent())));		
		
		/* INICIO CARPETAS ESTADOS */
	
		invoice = new FileNode("Status");	
		invoice.setPathReal(VisualSettings.getSettings().getStatusSent());
		inOut.add(invoice);
		
		folder = new FileNode("Pending");
		folder.setPathReal(VisualSettings.getSettings().getStatusPendingSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getStatusPendingSent())));
		
		folder = new FileNode("Processed");
		folder.setPathReal(VisualSettings.getSettings().getStatusProcessedSent());		
		invoice.add(importFiles(folder,VisualSettings.getSettings().getFolder(VisualSettings.getSettings().getStatusProcessedSent())));
		
		/* FIN CARPETAS ESTADOS */
		
		
	}

	/**
	 * Añade al nodo los ficheros y directorios de una ruta determinada. Los
	 * directorios seran nodos en donde dependeran otros nodos. Todo en función de la 
	 * clase utilizada para cargar el árbol de directorios
	 * @param node nodo de la actual ruta
	 * @param path fichero con la ruta al directorio a explorar
	 * @return nuevo nodo con el camino completo
	 */
	private static FileNode importFiles(FileNode node, File path) {
		
		// list() returns null when the path is not a readable directory; the loop condition then
		// adds no children.
		String fich[] = path.list();			
		File fichero = null;
		
		FileNode nodoHijo = null;					
		for(int i=0;fich!=null && i<fich.length ;i++){
			// Children are resolved against the node's stored path, not against the path argument,
			// so the two must name the same directory.
			fichero = new File(node.getPathReal() + File.separator + fich[i]);
			
			// Hidden files are skipped, but hidden directories still go through the else branch
			// and are imported.
			if (fichero.isFile()){				
				if (!fichero.isHidden()){
					//Si es fichero visible se añade como hoja
					nodoHijo = new FileNode(fich[i]);
					nodoHijo.setPathReal(node.getPathReal() + File.separator + fich[i]);							
					node.add(nodoHijo);	
				}
			}
			else{			
				//Si es carpeta, se importa su contenido recursivamente
				nodoHijo = new FileNode(fich[i]);
				nodoHijo.setPathReal(node.getPathReal() + File.separator + fich[i]);
				// Recursion follows every subdirectory without limit on depth.
				node.add(importFiles(nodoHijo,fichero));
			}												
		}
		return node;

	}
	
	/**
	 * Crea el panel para mostrar informaciones
	 * @return panel para informaciones
	 */
	private Component buildMainPanel() {		
		editor = new JPanel();			
		logger.debug("Creada parte visual");
		return createStrippedScrollPane(editor);
	}

	/**
	 * Crea la barra de estado en donde mostrar informaciones relevantes sobre el programa
	 * @return barra de estado
	 */
	private Component buildStatusBar() {
		JPanel statusBar = new JPanel(new BorderLayout());
		Component etiqueta = createCenteredLabel("");					
		statusBar.add(etiqueta);	
		return statusBar;
	}

	public void actionPerformed(ActionEvent e) {		
		
	}
	
	/**
	 * Crea un panel de desplazamiento para los componentes
	 */
	private JScrollPane createStrippedScrollPane(Component c) {
		JScrollPane scrollPane = new JScrollPane(c);	
	    scrollPane.setBorder(null);	    
	    return scrollPane;
	}
	
	/**
	 * Crea una etiqueta centrada
	 */
	private Component createCenteredLabel(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(3, 3, 3, 3));
		return label;
	}
	
	/**
	 * Lee un icono de una ruta determinada
	 */
	public static ImageIcon readImageIcon(String filename) {		
		URL url = getResource("images/" + filename);
		
		// A missing resource gives a null URL, and ImageIcon then fails.
		return new ImageIcon(url);
	}

	/**
	 * Obtenemos la ruta donde está ubicado el recurso requerido
	 */
	protected static URL getResource(String filename) {		
		return MenuBar.class.getResource("resources/" + filename);
	}
	
}
