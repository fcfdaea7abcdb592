// Stand-in for the module (device): loaded by MicroEmulator's --impl option, it registers the
// module's connection schemes: comm (PuertoSerie, one for each -Dcomm.COMn run setting), i2c
// (BusI2C), and socket and http, whose GPRS bearer options (";bearer_type=gprs;...") it drops
// before handing the URL on to MicroEmulator's own connection. It makes the folder of A:/.
package modulo;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

public class Modulo extends ConnectorAdapter implements ImplementationInitialization {

	private final Hashtable puertos = new Hashtable();

	public void registerImplementation(Map parametros) {
		new File(FileSystemFileConnection.getRoot(null), "A:").mkdirs();
		for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
			String nombre = (String) e.nextElement();
			if (!nombre.startsWith("comm.")) continue;
			try {
				puertos.put(nombre.substring(5), new PuertoSerie(Integer.parseInt(System.getProperty(nombre))));
			} catch (IOException err) {
				System.out.println("#MODULO: " + nombre + " " + err);
			}
		}
		ImplFactory.registerGCF("comm", this);
		ImplFactory.registerGCF("i2c", this);
		ImplFactory.registerGCF("socket", this);
		ImplFactory.registerGCF("http", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String nombre, int modo, boolean timeouts) throws IOException {
		// Options such as ;baudrate=9600 on a comm: URL are dropped here too, so they never set
		// the port, unlike a real CommConnection.
		if (nombre.indexOf(';') >= 0) nombre = nombre.substring(0, nombre.indexOf(';'));
		if (nombre.startsWith("i2c:")) return new BusI2C();
		if (!nombre.startsWith("comm:")) return new ConnectorImpl().open(nombre, modo, timeouts);
		PuertoSerie puerto = (PuertoSerie) puertos.get(nombre.substring(5));
		if (puerto == null) throw new ConnectionNotFoundException(nombre);
		return puerto;
	}
}
