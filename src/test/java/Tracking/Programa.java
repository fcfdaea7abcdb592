/*
 * Launches the program in a separate JVM under the emulator's headless runner. It gets its own
 * temporary home, whose A: folder holds settings and logs, and the test plays the three peers it
 * talks to: a console on COM0, a GPS on COM1 and the tracking server. Order matters: construct,
 * optionally edit jad or guardaSalida, then arranca, which connects both COM sockets and waits for
 * #I: LISTO. escribe, gps and urc need that running process, and cierra ends it. Each Extremo
 * collects received text on its own daemon thread, and espera searches only past its last match.
 */
package Tracking;

import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Arranca Tracking_2 como el README (MicroEmulator y el modulo de stubs/) en una carpeta propia,
//y hace de terminal en COM0, de GPS en COM1 y de servidor de seguimiento
class Programa {

	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	final File home;
	/**
	 * The emulator's file root for drive A:, under the folder passed as user.home.
	 */
	final File a;
	/**
	 * Reserved once per Programa and kept across restarts, so the port in the jad and in saved
	 * settings stays the one servidor() listens on.
	 */
	final int puertoServidor = libre();
	/**
	 * Jad text with ServerPort rewritten; tests may edit it further before arranca, which writes
	 * it out on every start.
	 */
	String jad;
	boolean guardaSalida = false;
	Process proceso;
	Extremo com0;
	Socket com1;

	Programa() throws IOException {
		// A fresh folder under target/pruebas for each Programa, so separate instances never share
		// settings or log files.
		home = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "pruebas")), "home").toFile();
		a = new File(home, ".microemulator/filesystem/A:");
		a.mkdirs();
		jad = new String(Files.readAllBytes(Paths.get("Tracking_2.jad")), "ISO-8859-1")
				.replaceAll("ServerPort: \\d+", "ServerPort: " + puertoServidor);
	}

	Programa arranca(String... ajustes) throws Exception {
		// New COM ports on every start, passed to the emulator through comm.COM0 and comm.COM1.
		int p0 = libre(), p1 = libre();
		File fjad = new File(home, "Tracking_2.jad");
		Files.write(fjad.toPath(), jad.getBytes("ISO-8859-1"));
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Duser.home=" + home,
				"-Dcomm.COM0=" + p0, "-Dcomm.COM1=" + p1, "-Di2c.1C=FF00400080FC00"));
		// Extra settings go before -cp, so the JVM reads them as system properties, not as program
		// arguments.
		cmd.addAll(Arrays.asList(ajustes));
		// Under surefire the test class path is in surefire.test.class.path; otherwise the JVM's
		// own class path is used.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"org.microemu.app.Headless", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"--impl", "modulo.Modulo", "--propertiesjad", fjad.getPath(), "--quit", "Tracking.Tracking_2"));
		// Standard error joins standard output, which is kept in salida.txt only with guardaSalida
		// set; standard input stays a pipe so urc can feed modem events.
		proceso = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(guardaSalida ? new File(home, "salida.txt") : new File("/dev/null")).start();
		// conecta retries until the emulator listens; then arranca waits until the program reports
		// it is ready.
		com0 = new Extremo(conecta(p0));
		com1 = conecta(p1);
		com0.espera("#I: LISTO");
		return this;
	}

	/**
	 * Sends a console command ending in CRLF and returns the text matching the answer regex.
	 */
	String escribe(String orden, String respuesta) throws IOException {
		com0.envia(orden + "\r\n");
		return com0.espera(respuesta);
	}

	/**
	 * The modem raises each line read from the process's standard input as an unsolicited event to
	 * its listeners.
	 */
	void urc(String linea) throws IOException {
		proceso.getOutputStream().write((linea + "\n").getBytes("ISO-8859-1"));
		proceso.getOutputStream().flush();
	}

	/**
	 * The NMEA checksum is the XOR of every char between $ and *, written as two hex digits: a
	 * body "AB" gives 0x41^0x42 = 0x03, so "*03".
	 */
	void gps(String cuerpo) throws IOException {
		int crc = 0;
		for (int i = 0; i < cuerpo.length(); i++) crc ^= cuerpo.charAt(i);
		com1.getOutputStream().write(("$" + cuerpo + "*" + String.format("%02X", crc) + "\r\n").getBytes("ISO-8859-1"));
	}

	//Trama $GPRMC en 48.1173000,N,011.5166666,E del 23/03/94
	static String rmc(String hora, char estado, String nudos, String rumbo) {
		return "GPRMC," + hora + "," + estado + ",4807.038,N,01131.000,E," + nudos + "," + rumbo + ",230394,003.1,W";
	}

	//Hace de servidor: espera a que el programa abra el enlace
	Extremo servidor() throws IOException {
		// Binds on loopback with backlog 1, afresh for each call, so a reconnect needs another
		// servidor().
		ServerSocket ss = new ServerSocket(puertoServidor, 1, LOCAL);
		try {
			// accept fails after 60 s, and the listening socket is closed either way once a link
			// is taken.
			ss.setSoTimeout(60000);
			return new Extremo(ss.accept());
		} finally {
			ss.close();
		}
	}

	String archivo(String nombre) throws IOException {
		File f = new File(a, nombre);
		// null when the file is absent, which the tests use to check that a file was deleted.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : null;
	}

	String salida() throws IOException {
		return new String(Files.readAllBytes(new File(home, "salida.txt").toPath()), "ISO-8859-1");
	}

	void cierra() throws Exception {
		// destroy then waitFor, so the caller continues only after the emulator has exited.
		proceso.destroy();
		proceso.waitFor();
	}

	/**
	 * Binding port 0 makes the system pick a free port, which is closed again and handed to the
	 * caller.
	 */
	static int libre() {
		try {
			ServerSocket ss = new ServerSocket(0, 1, LOCAL);
			ss.close();
			return ss.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static Socket conecta(int puerto) throws Exception {
		// Retries every 10 ms for about 3000 attempts, some 30 s plus connect time, then rethrows
		// the last error.
		for (int i = 0;; i++) {
			try {
				return new Socket(LOCAL, puerto);
			} catch (IOException e) {
				if (i > 3000) throw e;
				Thread.sleep(10);
			}
		}
	}

	//Un extremo de un enlace: guarda todo lo que recibe
	static class Extremo extends Thread {
		final Socket s;
		final StringBuffer recibido = new StringBuffer();
		/**
		 * Offset into recibido where the last match ended; it only moves forward.
		 */
		int visto = 0;

		Extremo(Socket s) {
			this.s = s;
			setDaemon(true);
			start();
		}

		/**
		 * Appends each byte as one char until end of stream or error, so ISO-8859-1 text
		 * round-trips byte for byte.
		 */
		public void run() {
			try {
				InputStream in = new BufferedInputStream(s.getInputStream());
				int c;
				while ((c = in.read()) >= 0) recibido.append((char) c);
			} catch (IOException e) {
			}
		}

		void envia(String texto) throws IOException {
			OutputStream out = s.getOutputStream();
			out.write(texto.getBytes("ISO-8859-1"));
			out.flush();
		}

		//Espera el texto (expresion regular) tras lo ya visto y lo devuelve
		String espera(String regex) {
			return espera(regex, 60);
		}

		/**
		 * Every 20 ms matches the regex against the text past visto; on a match visto moves to the
		 * match end, so the same text is never matched twice. fail throws, so the null return is
		 * never reached.
		 */
		String espera(String regex, int segundos) {
			Matcher m = Pattern.compile(regex).matcher("");
			for (long fin = System.currentTimeMillis() + 1000L * segundos; System.currentTimeMillis() < fin;) {
				m.reset(recibido.substring(visto));
				if (m.find()) {
					visto += m.end();
					return m.group();
				}
				try { Thread.sleep(20); } catch (InterruptedException e) { }
			}
			fail("No llega " + regex + " en: " + recibido.substring(visto));
			return null;
		}
	}
}
