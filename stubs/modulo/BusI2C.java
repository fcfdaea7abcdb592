// Stand-in for the module (device): its I2C bus, i2c:0. A frame "<a" + slave address (odd: read)
// + hex data + ">" is answered when flushed: a write with "{a+}", a read "<aSSnnnn>" with "{a+"
// + the slave's first nnnn bytes in hex + "}", an address that holds nothing with "{a-}". The bytes
// of each slave are set in the run settings by its 7-bit address: -Di2c.1C=<hex bytes>.
package modulo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.cinterion.io.I2cBusConnection;

public class BusI2C implements I2cBusConnection {

	private final StringBuffer tramas = new StringBuffer();
	private final StringBuffer respuestas = new StringBuffer();

	public InputStream openInputStream() {
		return new InputStream() {
			public int available() {
				return respuestas.length();
			}

			public int read() {
				synchronized (respuestas) {
					if (respuestas.length() == 0) return -1;
					char c = respuestas.charAt(0);
					respuestas.deleteCharAt(0);
					return c;
				}
			}
		};
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				tramas.append((char) b);
			}

			public void flush() {
				int fin;
				while ((fin = tramas.indexOf(">")) >= 0) {
					String trama = tramas.substring(tramas.indexOf("<a") + 2, fin);
					tramas.delete(0, fin + 1);
					int direccion = Integer.parseInt(trama.substring(0, 2), 16);
					String datos = System.getProperty("i2c." + Integer.toHexString(0x100 | direccion >> 1).substring(1).toUpperCase());
					if (datos == null) respuestas.append("{a-}");
					else if ((direccion & 1) == 0) respuestas.append("{a+}");
					else respuestas.append("{a+" + datos.substring(0, Math.min(datos.length(), 2 * Integer.parseInt(trama.substring(2), 16))) + "}");
				}
			}
		};
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	public void close() {
	}
}
