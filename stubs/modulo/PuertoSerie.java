// Stand-in for the module (device): its serial port comm:COMn, a TCP port on 127.0.0.1 set in
// the run settings (-Dcomm.COM0=5000). Whoever connects is the other end of the cable; a new
// connection replaces the old; with nobody connected, what is written is lost and nothing is read.
package modulo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.CommConnection;

public class PuertoSerie implements CommConnection, Runnable {

	private final ServerSocket servidor;
	private volatile Socket cable = null;
	private int baudios = 115200;

	PuertoSerie(int puerto) throws IOException {
		servidor = new ServerSocket(puerto, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		try {
			while (true) {
				Socket nuevo = servidor.accept();
				Socket viejo = cable;
				cable = nuevo;
				if (viejo != null) viejo.close();
			}
		} catch (IOException e) { }
	}

	public int getBaudRate() {
		return baudios;
	}

	public int setBaudRate(int baudrate) {
		int anterior = baudios;
		baudios = baudrate;
		return anterior;
	}

	public InputStream openInputStream() {
		return new InputStream() {
			public int available() {
				try { return cable == null ? 0 : cable.getInputStream().available(); } catch (IOException e) { return 0; }
			}

			// With nobody connected this gives -1 at once, where a real serial port's read blocks.
			public int read() {
				try { return cable == null ? -1 : cable.getInputStream().read(); } catch (IOException e) { return -1; }
			}

			public int read(byte[] b, int off, int len) {
				try { return cable == null ? -1 : cable.getInputStream().read(b, off, len); } catch (IOException e) { return -1; }
			}
		};
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				try { if (cable != null) cable.getOutputStream().write(b, off, len); } catch (IOException e) { }
			}
		};
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Empty here, where a real CommConnection closes.
	 */
	public void close() {
	}
}
