package Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

//Un programa sin servidor de seguimiento: la consola en COM0, el GPS, el modem y los servicios web
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerminalTest {

	/**
	 * Shared by every test; the COM0 offset carries over, so each test's waits start after what
	 * earlier tests consumed.
	 */
	static Programa p;

	@BeforeClass
	public static void arranca() throws Exception {
		p = new Programa();
		p.guardaSalida = true;
		p.arranca();
	}

	@AfterClass
	public static void cierra() throws Exception {
		p.cierra();
	}

	@Test
	public void estadoYEventosDelModem() throws Exception {
		// Each urc line reaches the program as a modem event, which it echoes on COM0 and which
		// also changes the #S status line.
		p.urc("+CIEV: rssi,4");
		p.com0.espera("\\+CIEV: rssi,4\r");
		// rssi 4 shows as 24 in the second status field.
		p.com0.espera("#S: \\d,24,0,\\d,\\d,\\d\r");
		p.urc("^SIS: 0, 0, 48, \"Remote peer has closed the connection\"");
		// The peer-closed event sets the first status field to 6.
		p.com0.espera("#S: 6,24,");
		p.urc("+CGREG: 0");
		p.com0.espera("\\+CGREG: 0\r");
		// After +CGREG: 0 the first field reads 0.
		p.escribe("AT#STATUS", "#S: 0,");
		p.urc("+CGREG: 1,\"2B5C\",\"8F1A\"");
		p.com0.espera("\\+CGREG: 1,\"2B5C\",\"8F1A\"\r");
		// salida() holds the program's own messages as well as the modem log.
		assertTrue(p.salida().contains("#I: REGISTRADO EN LA RED 1"));
	}

	@Test
	public void gps() throws Exception {
		String gps = Pattern.quote("2094/03/23,12:35:19,48.1173000,N,011.5166666,E,00545,040,084.40,3");
		// GGA carries the altitude 545.4, which shows as 00545; the RMC after it is what produces
		// the #GPS line.
		p.gps("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
		p.gps(Programa.rmc("123519", 'A', "022.4", "084.40"));
		p.com0.espera("#GPS: " + gps + "\r");
		p.escribe("AT#GPS", "#GPS: " + gps + "\r");
		// VERNMEA=1 echoes raw NMEA on COM0; it is turned off again so later tests see only #GPS
		// lines.
		p.escribe("AT#VERNMEA=1", "#OK");
		p.gps(Programa.rmc("123520", 'A', "022.4", "084.40"));
		p.com0.espera("\\$GPRMC,123520,[^\r]*\\*[0-9A-F]{2}\r");
		p.escribe("AT#VERNMEA=0", "#OK");
	}

	@Test
	public void gpsDescartaTramasMalasYVelocidadImposible() throws Exception {
		OutputStream com1 = p.com1.getOutputStream();
		// Written directly with a wrong checksum *00, then a truncated sentence and a GSV; none of
		// them may give a #GPS line.
		com1.write(("$" + Programa.rmc("111111", 'A', "001.0", "000.00") + "*00\r\n").getBytes());
		com1.write("$GPRMC,1*20\r\n".getBytes());
		p.gps("GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00");
		// 120 knots shows as speed 222 with status 1 instead of 3; the altitude 00545 is still
		// there from the gps test, which runs first by name.
		p.gps(Programa.rmc("222222", 'A', "120.0", "000.00"));
		assertEquals("#GPS: 2094/03/23,22:22:22,48.1173000,N,011.5166666,E,00545,222,000.00,1", p.com0.espera("#GPS: [^\r]*"));
		// Status V gives 0 as the last field.
		p.gps(Programa.rmc("222223", 'V', "001.0", "000.00"));
		p.com0.espera("#GPS: 2094/03/23,22:22:23,[^\r]*,0\r");
	}

	@Test
	public void llamadas() throws Exception {
		p.escribe("AT#CALLBACK", "#NO CALL");
		p.urc("RING");
		p.com0.espera("RING\r");
		// The caller's number from SLCC is reported, and the fourth status field goes to 1.
		p.urc("^SLCC: 1,1,4,0,0,\"600123456\",129");
		p.com0.espera("#CALLID: 600123456\r");
		p.com0.espera("#S: \\d,\\d+,0,1,");
		// CALLBACK hangs up with ATH and dials the stored number; both show in the modem log.
		p.escribe("AT#CALLBACK", "#CALLBACK: 600123456\rOK\r");
		assertTrue(p.salida().contains("#MODEM: ATH -> OK"));
		assertTrue(p.salida().contains("#MODEM: ATD600123456 -> OK"));
		p.urc("+CIEV: call,0");
		p.com0.espera("#S: \\d,\\d+,0,0,");
	}

	@Test
	public void ordenesAlModem() throws Exception {
		Thread.sleep(5000);
		p.escribe("AT+GSN", "351234567890123\r\n\r\nOK");
		// Two identical dials in one write, yet the modem log must show only one.
		p.com0.envia("ATD600999888;\r\nATD600999888;\r\nAT+CCID\r\n");
		p.com0.espera("\\+CCID: 8934071234567890123");
		// split gives one piece more than the number of matches, hence the -1.
		assertEquals(1, p.salida().split("#MODEM: ATD600999888;").length - 1);
	}

	@Test
	public void ordenesErroneas() throws Exception {
		p.escribe("AT#NOEXISTE", "ERROR\r");
		// SERIE takes a type and a serial separated by a comma, as in SERIE=3,777, so a single
		// value is a syntax error.
		p.escribe("AT#SERIE=12", "#ERROR SINTAXIS");
		// With no tracking link open, AT#W is refused.
		p.escribe("AT#W=3", "#W ERROR");
	}

	@Test
	public void sms() throws Exception {
		// The modem logs the text that follows its > prompt as the SMS body, with the quoted
		// number.
		p.escribe("AT#SMS=600123456,Hola mundo", "#SMS :600123456\rOK\r");
		assertTrue(p.salida().contains("#MODEM: SMS a \"600123456\": Hola mundo"));
		// An empty number is refused.
		p.escribe("AT#SMS=,Hola", "ERROR SMS");
		p.escribe("AT#BORRASMS", "OK\r");
	}

	@Test
	public void serviciosDeInternet() throws Exception {
		// FTPON opens service 4; the modem answers AT^SISO with ^SISW: 4, 1, and the status line
		// ends in 4.
		p.escribe("AT#FTPSERVER=127.0.0.1", "OK\r");
		p.escribe("AT#FTPON=1", "#FTP: ON\r");
		p.com0.espera("\\^SISW: 4, 1\r");
		p.com0.espera("#S: \\d,\\d+,0,\\d,0,4\r");
		// WFTP=3 followed by three raw bytes, written on service 4 as AT^SISW=4,3,0.
		p.com0.envia("AT#WFTP=3\r\nabc");
		p.com0.espera("#WFTP OK\r");
		assertTrue(p.salida().contains("#MODEM: AT^SISW=4,3,0 -> ^SISW: 4,3,0"));
		// A SISW event for service 2 is what lets W2 write there.
		p.urc("^SISW: 2, 1");
		p.com0.espera("\\^SISW: 2, 1\r");
		p.com0.envia("AT#W2=3\r\nxyz");
		p.com0.espera("#W2 OK\r");
	}

	@Test
	public void acelerometro() throws Exception {
		// The values come from the i2c.1C bytes set in arranca.
		p.escribe("AT#ACEL", "#I:X:64 Y:128 Z:-1024\r");
	}

	@Test
	public void borraLog() throws Exception {
		// Pre-written log files; BORRALOG reports each deletion, posnt.bak first.
		Files.write(new File(p.a, "posnt.txt").toPath(), "0001,0000,1\r".getBytes());
		Files.write(new File(p.a, "posnt.bak").toPath(), "0001,0000,2\r".getBytes());
		p.escribe("AT#BORRALOG", "#BORRADO: posnt.bak\r#BORRADO: posnt.txt\rOK\r");
		assertNull(p.archivo("posnt.txt"));
		assertNull(p.archivo("posnt.bak"));
	}

	@Test
	public void actualizacion() throws Exception {
		// The update address is handed to the modem inside AT^SJOTAP; AT#UPDATE without an
		// argument then starts the update.
		p.escribe("AT#UPDATE=http://127.0.0.1:8080/Tracking_2.jad", "OK\r");
		assertTrue(p.salida().contains("#MODEM: AT^SJOTAP=,http://127.0.0.1:8080/Tracking_2.jad,a:,,,gprs,internet,,,8.8.8.8 -> OK"));
		p.escribe("AT#UPDATE", "#I: ACTUALIZANDO...\r");
	}

	@Test
	public void serviciosWeb() throws Exception {
		final StringBuffer peticiones = new StringBuffer();
		// Port 0 on loopback lets the system choose a free port, read back below for the URLs.
		HttpServer web = HttpServer.create(new InetSocketAddress(Programa.LOCAL, 0), 0);
		// Reads the whole request body into peticiones, then answers /api with JSON, a request
		// once ConfirmarRecarga appears in peticiones with true, and anything else with two card
		// operations. peticiones keeps every body, so that check also sees earlier requests.
		web.createContext("/", (HttpExchange e) -> {
			byte[] pet = new byte[8000];
			InputStream in = e.getRequestBody();
			for (int n; (n = in.read(pet)) > 0;) peticiones.append(new String(pet, 0, n));
			String r = e.getRequestURI().getPath().equals("/api") ? "{\"vel\":37}"
					: peticiones.indexOf("ConfirmarRecarga") > 0 ? "<r><ConfirmarRecargaTarjetaResult>true</ConfirmarRecargaTarjetaResult></r>"
					: operacion("11", "5.50", "1") + operacion("12", "7.25", "2");
			// The length given is the char count, which equals the byte count for ASCII answers
			// like these.
			e.sendResponseHeaders(200, r.length());
			e.getResponseBody().write(r.getBytes());
			e.close();
		});
		web.start();
		String url = "http://127.0.0.1:" + web.getAddress().getPort();
		try {
			p.escribe("AT#APIREST=" + url + "/api", "\\{\"vel\":37\\}\r");
			// The regex takes the count line and the two operation lines after it.
			p.escribe("AT#GET_OP_RDR=" + url + "/rdr,E1,A1,2,K,U&1,P,CHIP9,5", "OP_TJ_RDR: [^\n]*\n[^\n]*\n[^\n]*\n");
			// Each operation becomes index>id>start>end>balance>type, numbered from 0.
			assertTrue(p.com0.recibido.toString().contains("OP_TJ_RDR: 2\r\nOP_TJ: 0>11>2026-01-01>2026-12-31>5.50>1\r\n"
					+ "OP_TJ: 1>12>2026-01-01>2026-12-31>7.25>2\r\n"));
			// The user name U&1 must reach the server escaped as &amp; in the XML body.
			assertTrue(peticiones.toString().contains("<NombreUsuario>U&amp;1</NombreUsuario>"));
			assertTrue(peticiones.toString().contains("<NumeroChipTarjeta>CHIP9</NumeroChipTarjeta>"));
			p.escribe("AT#CONF_OP_RDR=" + url + "/rdr,E1,A1,2,K,U,P,11", "CONF_OP_RDR: true\r");
		} finally {
			web.stop(0);
		}
		// Once the server is stopped the address no longer answers, so the same command gives
		// ERROR; empty arguments give ERROR SINTAXIS.
		p.escribe("AT#APIREST=" + url + "/api", "ERROR\r");
		p.escribe("AT#APIREST=", "ERROR SINTAXIS\r");
		p.escribe("AT#GET_OP_RDR=", "ERROR SINTAXIS\r");
		p.escribe("AT#CONF_OP_RDR=", "ERROR SINTAXIS\r");
	}

	/**
	 * Builds one card operation element in the form the XML answer carries it.
	 */
	static String operacion(String id, String saldo, String tipo) {
		return "<OperacionTarjeta><Identificador_OperacionTarjeta>" + id + "</Identificador_OperacionTarjeta>"
				+ "<FechaInicioValidez_OperacionTarjeta>2026-01-01</FechaInicioValidez_OperacionTarjeta>"
				+ "<FechaFinalValidez_OperacionTarjeta>2026-12-31</FechaFinalValidez_OperacionTarjeta>"
				+ "<Saldo_OperacionTarjeta>" + saldo + "</Saldo_OperacionTarjeta>"
				+ "<Codigo_TipoOperacionTarjeta>" + tipo + "</Codigo_TipoOperacionTarjeta></OperacionTarjeta>";
	}
}
