package conector.eurobits.efactura.desktop.test;

import conector.eurobits.efactura.desktop.model.Principal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * An unknown argument prints the usage.
 */
public class PrincipalTest extends TestCase {

	public void testArgumentoDesconocido() {
		// System.err is restored in finally, so a throwing main does not leave later tests writing
		// into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setErr(new PrintStream(salida));
		try {
			Principal.main(new String[] { "-x" });
		} finally {
			System.setErr(err);
		}
		assertTrue(salida.toString().indexOf("java -jar conector.jar -planner") != -1);
	}
}
