package conector.eurobits.efactura.desktop.view;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Nodo del árbol de directorios de la interfaz. Guarda la etiqueta que se muestra
 * y la ruta real en disco del fichero o carpeta que representa.
 */
public class FileNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Ruta real en disco del fichero o carpeta
	 */
	private String pathReal = "";

	/**
	 * Crea un nodo con la etiqueta indicada
	 * @param etiqueta texto que se muestra en el árbol
	 */
	public FileNode(String etiqueta) {
		super(etiqueta);
	}

	/**
	 * Devuelve la ruta real en disco del nodo
	 * @return ruta del fichero o carpeta
	 */
	public String getPathReal() {
		return pathReal;
	}

	/**
	 * Asigna la ruta real en disco del nodo
	 * @param pathReal ruta del fichero o carpeta
	 */
	public void setPathReal(String pathReal) {
		this.pathReal = pathReal;
	}

	/**
	 * Un nodo es hoja sólo si su ruta es un fichero, así una carpeta vacía no se
	 * intenta abrir como factura
	 * @return true si la ruta del nodo es un fichero
	 */
	public boolean isLeaf() {
		// The disk is checked on every call, so a file deleted after the tree was built stops
		// being a leaf. A null path is never a leaf.
		return pathReal != null && new File(pathReal).isFile();
	}

	/**
	 * Texto que se muestra en el árbol
	 * @return etiqueta del nodo
	 */
	public String toString() {
		// String.valueOf shows "null" instead of throwing when there is no user object.
		return String.valueOf(getUserObject());
	}
}
